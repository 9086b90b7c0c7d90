/*
 * Follows the saved playlist through PlaylistManager's local broadcasts. A receiver registered
 * before each test records every broadcast's name, plus its status extra, in heard. start launches
 * the screen, runs the host until PLAYLIST_SAVED arrives and then compares the whole sequence.
 * Tests age the saved JSON file by rewriting its timestamp, which steers the next launch between
 * loading the file and expanding the list again. One test writes the manager's preference to
 * simulate a load in progress. The receiver reads the current activity's refresh item, so the
 * controller has to be live whenever an expansion is heard.
 */
package com.mivorio.disney.song;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved playlist from the screen's start: expanded and saved, loaded by the next screen,
 * expanded again when stale or refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370489_PlaylistManagerTest
{
    /**
     * Prefix of every action the manager sends; the receiver strips it and keeps only the name.
     */
    private static final String BROADCAST = "com.mivorio.disney.song.Audio370489.PlaylistManager.broadcast.";
    private final AppHost host = new AppHost();
    /** The manager's broadcasts in order; an expansion notes whether the spinner showed till then. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String name = intent.getAction().substring(BROADCAST.length());
            String status = intent.getStringExtra("com.mivorio.disney.song.PlaylistManager.extra.STATUS");
            if (status != null)
                name += " " + status;
            // While work runs, the refresh item's action view is a ProgressBar. Seeing one at the
            // moment of expansion shows the spinner stayed up until then, and start later checks
            // that it was cleared.
            if (name.equals("PLAYLIST_EXPANDED") && refresh((Audio370489) host.controller.get()).getActionView() instanceof ProgressBar)
                name += " after spinner";
            heard.add(name);
        }
    };

    @Before
    public void listen() throws Exception
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // The filter carries the default category as well as the five actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
    }

    @After
    public void stop()
    {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
        // Closing is skipped when the controller is still null.
        if (host.controller != null)
            closeScreen();
    }

    private static MenuItem refresh(Audio370489 activity)
    {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    private static Playlist shown(Audio370489 activity)
    {
        // Reads the adapter's playlist field directly, so tests can compare lists by identity and
        // by content.
        return ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    /**
     * Starts a screen and runs the host until the manager has saved the list.
     */
    private Audio370489 start(String... expected) throws Exception
    {
        // Clears earlier broadcasts so that expected covers only this launch.
        heard.clear();
        Audio370489 activity = host.launch();
        host.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList(expected), heard);
        // Every start ends with four tracks shown and the spinner removed.
        assertEquals(4, shown(activity).size());
        assertNull(refresh(activity).getActionView());
        return activity;
    }

    private void closeScreen()
    {
        host.controller.pause().stop().destroy();
    }

    private static JSONObject read(File file) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Makes the saved file as old as given, as if it was written that long ago.
     */
    private static void age(File file, long millis) throws Exception
    {
        JSONObject saved = read(file);
        // The timestamp is in epoch milliseconds, so subtracting makes the save look that much
        // older.
        saved.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savedListIsLoadedByANewScreenWithTheStoredModes() throws Exception
    {
        // A first launch finds no file (status NOT_FOUND), expands the list and then saves it.
        Audio370489 first = start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED after spinner", "PLAYLIST_SAVED");
        File file = new File(first.getFilesDir(), "Audio370489_playlist.json");
        assertTrue(file.exists());
        shadowOf(first).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first).clickMenuItem(R.id.repeat_mode_single);
        closeScreen();
        // One hour short of a day, so the file is still fresh and will be loaded rather than
        // expanded.
        age(file, Audio370489.ONE_DAY - 3600000);

        // A fresh file is loaded and saved again, with no expansion in between.
        Audio370489 second = start("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        Playlist loaded = shown(second);
        // The loaded list has the same content as the first screen's list, and the modes set
        // before closing are restored and written back to the file.
        assertTrue(loaded.isSameAs(shown(first)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        JSONObject saved = read(file);
        assertEquals("SHUFFLE", saved.getString("shuffleMode"));
        assertEquals("ONE_TRACK", saved.getString("repeatMode"));
    }

    @Test
    public void fileOlderThanADayIsStaleAndExpandedAgain() throws Exception
    {
        Audio370489 first = start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED after spinner", "PLAYLIST_SAVED");
        closeScreen();
        // One minute past a day makes the file stale, which gives status STALE and a new
        // expansion.
        age(new File(first.getFilesDir(), "Audio370489_playlist.json"), Audio370489.ONE_DAY + 60000);

        start("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED after spinner", "PLAYLIST_SAVED");
    }

    @Test
    public void screenMadeAgainWhileALoadRunsShowsTheManagersList() throws Exception
    {
        start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED after spinner", "PLAYLIST_SAVED");
        // the manager marks a load as under way when it begins one; the screen is then rotated
        host.app.getSharedPreferences("com.mivorio.disney.song.Audio370489.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // The preference written above marks a load as under way. After recreate, the adapter must
        // still hold the four-track list instead of being left empty.
        host.controller.recreate();
        Audio370489 activity = (Audio370489) host.controller.get();
        assertNotNull(activity.recyclerView.getAdapter());
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void refreshFromTheMenuExpandsAgainAndHidesTheSpinner() throws Exception
    {
        Audio370489 activity = start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED after spinner", "PLAYLIST_SAVED");
        Playlist before = shown(activity);
        heard.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner replaces the refresh icon as soon as the item is clicked.
        assertTrue(refresh(activity).getActionView() instanceof ProgressBar);
        host.runUntil(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED after spinner", "PLAYLIST_SAVED"), heard);
        // The result is a new Playlist object with the same content as before.
        assertNotSame(before, shown(activity));
        assertTrue(shown(activity).isSameAs(before));
        assertEquals(4, shown(activity).size());
        assertNull(refresh(activity).getActionView());
    }
}
