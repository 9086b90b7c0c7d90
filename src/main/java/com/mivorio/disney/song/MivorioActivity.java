/*
 * Runs the lifecycle steps every screen shares: the layout is set first, then the action bar
 * either shows an up arrow or is hidden, and after creation the toolbar colour is passed to the
 * screen through onToolbarSwatchReady. Screens change this behaviour by overriding the boolean
 * hooks rather than the lifecycle methods.
 */
package com.mivorio.disney.song;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. A screen supplies its layout through setContentView() and answers
 * the hooks below; this class sets up the action bar and hands the toolbar colours to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Theme switches, kept in the app preferences as "theme_<name>"; all are off by default.
     */
    public static class ThemeHelper
    {
        boolean isEnabled(Context context, String name)
        {
            // Reads a private preferences file; a missing key, or a file never written, reads as
            // false.
            return context.getSharedPreferences("com.mivorio.disney.song.ThemeHelper", Context.MODE_PRIVATE)
                    .getBoolean("theme_" + name, false);
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar colours are known; -1 for a colour that is not set.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before the action bar is looked up, so whatever the screen's layout sets up is
        // already in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // With the toolbar on, the up arrow shows only for a screen whose parent is reachable
            // and that is not a detail screen; with it off, the bar is hidden.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && !isDetailActivity());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes the theme's primary colour; the status bar colour is left to the screen.
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up simply closes this screen, returning to whatever is below it on the back stack,
        // rather than starting a parent screen.
        finish();
        return true;
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }
}
