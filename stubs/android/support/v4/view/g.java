// Stand-in for the support library's MenuItemCompat under its short name "g", as the first commit
// calls it: b expands the item's collapsible action view (the refresh item's progress display)
// and a collapses it again. Both hand on to the served MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
