/*
 * Base for the app's screens that fixes the start-up order: onCreate first lets the subclass
 * install its layout through the setContentView hook and only then searches it for R.id.toolbar,
 * because the lookup finds nothing before a content view exists. Subclasses answer fixed questions
 * about toolbar use, analytics title and type, window colour, parent classes and detail status,
 * and setToolbarTitle writes to whichever title holder is present.
 */
package com.prilato.OneDirection.popularsong;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate sets the screen's own content view and, when the screen
 * asks for it, makes the layout's toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether a screen's parent activity, named in the manifest, can be reached with the given
     * theme family.
     */
    static class ParentHelper {
        boolean isReachable(Activity activity, String theme) {
            // Only whether NavUtils finds a parent activity name in the manifest decides the
            // result; the theme argument is not read.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // A layout without a toolbar view is tolerated: no action bar is installed, and
            // setToolbarTitle then falls back to setTitle.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screen has inflated its menu with the inflater; the menu is shown when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Called when the ads may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and text colours; -1 when there is no colour.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();
}
