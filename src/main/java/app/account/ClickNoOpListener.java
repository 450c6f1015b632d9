package app.account;

public final class ClickNoOpListener implements j.c.b.c.c0.e.b {

    /**
     * Shared instance; the class holds no state, so one suffices.
     */
    public static final ClickNoOpListener instance = new ClickNoOpListener();
}
