/*
 * Swaps the item's action view; while it is set it shows in place of the icon, and clearing it
 * brings the icon back.
 */
package unnamed;

import android.view.MenuItem;

import com.obritra.mp3.R;

/**
 * Shows a spinning progress in place of a menu item's icon while it refreshes.
 */
public final class MenuItemActions {

    private MenuItemActions() {
    }

    public static void startRefresh(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void stopRefresh(MenuItem item) {
        item.setActionView(null);
    }
}
