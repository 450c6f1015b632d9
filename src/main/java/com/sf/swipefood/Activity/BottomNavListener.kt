/*
 * Maps each bottom navigation item id to a MainActivity tab index from 0 to 3.
 */
package com.sf.swipefood.Activity

import android.view.MenuItem
import com.google.android.material.navigation.NavigationBarView
import com.sf.swipefood.R

/**
 * Shows the tab of the bottom navigation item that was selected.
 */
class BottomNavListener(val activity: MainActivity) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navHome -> activity.showTab(0)
            R.id.navCategory -> activity.showTab(1)
            R.id.navSearch -> activity.showTab(2)
            R.id.navAccount -> activity.showTab(3)
        }
        // Returning true makes the navigation bar show the item as selected, even for an id that
        // none of the branches above matched.
        return true
    }
}
