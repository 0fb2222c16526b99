/*
 * Gives each audio screen a common creation sequence: the subclass supplies its layout, the
 * optional toolbar becomes the action bar, the toolbar colours are reported after creation, and
 * the ad load is posted to run later. Up navigation finds the first parent class name that is a
 * declared activity of this package, returns to it with CLEAR_TOP and finishes this screen.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: sets the screen's layout through the setContentView() hook, the toolbar with an Up
 * arrow when the parent is reachable, and hands the toolbar colours and the delayed ad load to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent classes is an activity of this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(MivorioActivity activity, String flavour) {
            // The flavour argument is not used; reachability depends only on whether
            // getParentClass finds a declared parent activity.
            return activity.getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is built, with the toolbar's background colour and the colour for the controls on it
     * (-1 when there is none).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Called after the screen is shown, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, because findViewById searches
        // the content set here. A layout without R.id.toolbar leaves the screen without an action
        // bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // After setSupportActionBar, the support action bar wraps this toolbar, so it is
                // not null here.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is always the theme's colorPrimary with -1 for the controls' colour.
        // Subclasses receive it after onStart, since onPostCreate follows it.
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        // Posting defers the ad load to a later turn of the main thread, after the creation
        // callbacks return. If the screen finished in the meantime, the load is skipped.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens inflate their own menu and end here; there are no common items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // CLEAR_TOP reuses a parent instance already in the task and closes the screens
                // above it. finish() closes this screen even when the parent was started fresh.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the parent class names that is an activity of this app, or null.
     */
    Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            // resolveActivity answers only for activities declared in the manifest, so
            // Class.forName is tried only for a registered name. A class that cannot be loaded
            // moves the search on to the next name.
            Intent intent = new Intent().setClassName(this, name);
            if (intent.resolveActivity(getPackageManager()) != null) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this build: try the next one
                }
            }
        }
        return null;
    }
}
