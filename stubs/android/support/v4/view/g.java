// Stand-in: the support library's menu-item helper under the renamed name that the app's code
// calls. It hands on to MenuItemCompat: the refresh item's action view is an indeterminate
// ProgressBar, shown while expanded.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Hides the item's spinner (collapses its action view). */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the item's spinner (expands its action view). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
