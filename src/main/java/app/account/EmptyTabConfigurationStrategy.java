package app.account;

public final class EmptyTabConfigurationStrategy implements com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy {

    /**
     * Shared instance; the class holds no state, so one suffices.
     */
    public static final EmptyTabConfigurationStrategy instance = new EmptyTabConfigurationStrategy();

    @Override
    public void onConfigureTab(com.google.android.material.tabs.TabLayout.Tab tab, int position) {
    }
}
