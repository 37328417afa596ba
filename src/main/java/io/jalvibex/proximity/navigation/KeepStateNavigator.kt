package io.jalvibex.proximity.navigation

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator

/**
 * Navigator for the bottom navigation tabs (<keep_state_fragment> destinations in
 * mobile_navigation). Each destination's fragment is created once, tagged with its destination id,
 * and then only hidden and shown again, so a tab keeps its views, scroll position and loaded data
 * when the user switches away and back. FragmentNavigator would replace the fragment each time.
 *
 * Nothing is put on the FragmentManager back stack: the NavController keeps the back stack, and
 * popping only switches which fragment is visible.
 */
@Navigator.Name("keep_state_fragment")
class KeepStateNavigator(
    private val context: Context,
    private val manager: FragmentManager,
    private val containerId: Int
) : FragmentNavigator(context, manager, containerId) {

    private val TAG = "KeepStateNavigator"

    /**
     * The NavController passes the entries to add in order; each one is shown on top of the
     * previous.
     */
    override fun navigate(
        entries: List<NavBackStackEntry>,
        navOptions: NavOptions?,
        navigatorExtras: Navigator.Extras?
    ) {
        // Same rule as FragmentNavigator: no transaction can run once the state is saved.
        if (manager.isStateSaved) {
            Log.d(TAG, "navigate() :: ignored, state already saved")
            return
        }
        for (entry in entries) {
            showFragment(entry)
            state.push(entry)
        }
    }

    /**
     * Reselecting the tab on top (or coming back to the start tab, which navigates with
     * launchSingleTop) shows the kept fragment instead of creating a new one.
     */
    override fun onLaunchSingleTop(backStackEntry: NavBackStackEntry) {
        if (manager.isStateSaved) {
            Log.d(TAG, "onLaunchSingleTop() :: ignored, state already saved")
            return
        }
        showFragment(backStackEntry)
        state.onLaunchSingleTop(backStackEntry)
    }

    /**
     * Shows the fragment of the entry under popUpTo. The popped fragments stay in the manager,
     * hidden, and are shown again when their tab is selected.
     */
    override fun popBackStack(popUpTo: NavBackStackEntry, savedState: Boolean) {
        if (manager.isStateSaved) {
            Log.d(TAG, "popBackStack() :: ignored, state already saved")
            return
        }
        val backStack = state.backStack.value
        val incomingEntry = backStack.getOrNull(backStack.indexOf(popUpTo) - 1)
        if (incomingEntry != null) {
            showFragment(incomingEntry)
        }
        state.pop(popUpTo, savedState)
    }

    /**
     * Hides the visible fragment and shows the one of this entry, creating it the first time.
     */
    private fun showFragment(entry: NavBackStackEntry) {
        val destination = entry.destination as Destination
        val tag = destination.id.toString()
        val transaction = manager.beginTransaction()

        val currentFragment = manager.primaryNavigationFragment
        var fragment: Fragment? = manager.findFragmentByTag(tag)

        if (currentFragment != null && currentFragment != fragment) {
            transaction.hide(currentFragment)
        }

        if (fragment == null) {
            Log.d(TAG, "showFragment() :: create ${destination.className}")
            fragment = manager.fragmentFactory.instantiate(context.classLoader, destination.className)
            fragment.arguments = entry.arguments
            transaction.add(containerId, fragment, tag)
        } else {
            transaction.show(fragment)
        }

        transaction.setPrimaryNavigationFragment(fragment)
        transaction.setReorderingAllowed(true)
        transaction.commitNow()
    }
}
