/*
 * Checks, through Robolectric, how the track screen looks on launch, how its shuffle and repeat
 * switches behave and what its share actions send. Each test launches the screen through AppHost.
 * The list rows, action bar, options menu, toasts, dialogs and started intents are all read
 * through Robolectric shadows.
 */
package com.mivorio.disney.song;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio370489Test
{
    private final AppHost host = new AppHost();

    /**
     * Reads the row's android.R.id.text1 text. The view holder must already be laid out at that
     * position, or the call chain throws a NullPointerException.
     */
    private static String rowTitle(RecyclerView list, int position)
    {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void screenOpensWithTheShippedTracks() throws Exception
    {
        Audio370489 activity = host.launchScreen();
        assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio370489_track_titles);
        // There is one row per entry of the title array, in the same order.
        assertEquals(titles.length, activity.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(activity.recyclerView, i));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Only the presence of these items is checked, not their visibility or checked state.
        for (int id : new int[]{R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode})
            assertNotNull(menu.findItem(id));
    }

    @Test
    public void shuffleAndRepeatSwitchAndAreKeptAcrossARestart() throws Exception
    {
        Audio370489 activity = host.launchScreen();
        // Each indicator click switches its mode and confirms the change with a toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Destroys the screen, so the next launch has to read the modes back instead of reusing
        // them.
        host.controller.pause().stop().destroy();

        Audio370489 restarted = host.launchScreen();
        Menu menu = shadowOf(restarted).getOptionsMenu();
        // Called directly so the checked states are applied to the menu before it is read.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Repeat all, set last from the menu, replaces the single-track repeat chosen through the
        // indicator.
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception
    {
        Audio370489 activity = host.launchScreen();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With no track playing, the share text names the screen title, "Songs".
        assertEquals("Listening to Songs", sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Track info, Ringtone, Notification sound, Alarm sound, Share
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // The dialog lists five items, so index 4 is Share.
        assertEquals(5, items.getCount());
        assertEquals(activity.getString(R.string.audio_context_menu_share), ((MenuItem) items.getItem(4)).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing from a row names that row's track instead of the screen title.
        assertEquals("Listening to Track One", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
