/*
 * Turns drawer menu picks into screens. Each handled item first closes the drawer, then either
 * puts the settings screen on the framework back stack or shows the logout confirmation dialog
 * through the support fragment manager given to the constructor. The returned boolean tells
 * NavigationView whether the pick was handled. closeDrawer looks up the drawer and the navigation
 * view in the activity on each call, so the activity's layout must contain both ids.
 */
package co.zenvafen.messenger;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import co.zenvafen.messenger.preferences.LogoutConfirmationDialog;
import co.zenvafen.messenger.preferences.SettingsFragment;

/**
 * Handles the drawer menu: Settings shows the settings screen, Log out asks for confirmation.
 */
public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    private final Activity activity;
    /**
     * The support fragment manager is used only for the logout dialog. Settings go through the
     * activity's framework manager instead.
     */
    private final FragmentManager fragmentManager;

    public NavigationItemListener(Activity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.navigation_settings:
                closeDrawer();
                // SettingsFragment is a framework PreferenceFragment, so it goes through the
                // activity's framework fragment manager.
                activity.getFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, new SettingsFragment(), SettingsFragment.TAG)
                        .addToBackStack(SettingsFragment.NAME)
                        .commit();
                // True tells NavigationView the selection was handled.
                return true;
            case R.id.navigation_logout:
                closeDrawer();
                new LogoutConfirmationDialog().show(fragmentManager, LogoutConfirmationDialog.TAG);
                return true;
            default:
                // Any other id returns false, leaving the selection unhandled.
                return false;
        }
    }

    private void closeDrawer() {
        // Both views are looked up on each call, so this only works once the activity's content
        // view holding them is set.
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_container);
        drawerLayout.closeDrawer(activity.findViewById(R.id.navigation));
    }
}
