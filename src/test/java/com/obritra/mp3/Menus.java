/*
 * Helpers that open a screen's context menu or options menu and act on one entry. After acting,
 * they hand the service host a condition that already holds, so the host gets one turn after the
 * click.
 */
package com.obritra.mp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does with a screen's menus in tests.
 */
final class Menus {

    private Menus() {
    }

    /** Long-presses the view and picks the context-menu entry with that title. */
    static void contextMenu(View view, String title, ServiceHost host) {
        // A long click that nothing handles returns false, which here means no context menu was
        // shown.
        assertTrue(view.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by the text of their adapter items, so the title must be the
            // displayed string, such as one from getString.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
                host.runUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** The options menu's item, as the screen prepares it when the menu opens. */
    static MenuItem item(Activity activity, int id) {
        // Idling first lets posted updates reach the screen before item visibility is worked out.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    static void select(Activity activity, int id, ServiceHost host) {
        activity.onOptionsItemSelected(item(activity, id));
        host.runUntil(() -> true);
    }
}
