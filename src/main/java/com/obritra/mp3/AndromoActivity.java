/*
 * Gives every screen the same start: the subclass lays out its content, an enabled R.id.toolbar
 * becomes the action bar, and the up arrow shows when isParentReachable says so. ParentHelper
 * turns the names from getParentClassNamesArray into the first declared activity of this package,
 * and onOptionsItemSelected goes back there. After creation, the theme's primary colour goes to
 * onToolbarSwatchReady and onDelayedAdLoad is queued to run once the create callbacks are done.
 * Subclasses fill in the abstract hooks, and the other hooks default to empty, false or no
 * parents.
 */
package com.obritra.mp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import unnamed.ThemeColors;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar as the action bar, and up
 * navigation to a parent screen named in getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a detail screen has a parent it can go up to. */
    public static class ParentHelper {
        /** The first parent named for the activity, other than itself, that the app declares; or null. */
        public ComponentName findParent(AndromoActivity activity) {
            // Names are tried in array order, each taken relative to the package, so "Main"
            // becomes <package>.Main. The screen's own class is skipped so that up never leads
            // back to itself.
            for (String name : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, activity.getPackageName() + "." + name);
                try {
                    if (!parent.getClassName().equals(activity.getClass().getName())) {
                        // The returned info is not kept. The call only proves the activity is
                        // declared, and it throws NameNotFoundException when it is not, which
                        // moves the loop on to the next name.
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }

        public boolean isParentReachable(AndromoActivity activity, String style) {
            // True only for a detail screen whose names yield a declared parent.
            return activity.isDetailActivity() && findParent(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * The default keeps the up arrow hidden and leaves the home item to the framework. A subclass
     * that answers true needs names that findParent can resolve, because the home handler starts
     * whatever it returns.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once the toolbar's colours are known; -1 for a colour the toolbar has not. */
    protected void onToolbarSwatchReady(int color, int accent) {
    }

    /** Called once the screen has been laid out, when a banner may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup so that the subclass's layout, and any R.id.toolbar in
        // it, already exists.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        // This may be the theme's own action bar, or null, when no toolbar was installed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeColors.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view queues the call on the main thread, so onDelayedAdLoad runs
        // after onPostCreate has returned rather than inside it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the screen's menu; the menu is shown when it has items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = new ParentHelper().findParent(this);
            // CLEAR_TOP finishes any screens above an existing instance of the parent in the task
            // instead of stacking a new copy, and finish() then drops this screen as well.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
