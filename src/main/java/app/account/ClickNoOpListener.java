package app.account;

public final class ClickNoOpListener implements com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy {

    /**
     * Shared instance; the class holds no state, so one suffices.
     */
    public static final ClickNoOpListener instance = new ClickNoOpListener();

    @Override
    public void onConfigureTab(com.google.android.material.tabs.TabLayout.Tab tab, int position) {
    }
}
