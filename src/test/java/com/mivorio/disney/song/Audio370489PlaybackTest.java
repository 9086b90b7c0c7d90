/*
 * Drives the track screen end to end against Robolectric's shadow MediaPlayer. start registers one
 * MediaInfo for every entry of the track array, then launches the screen and fetches the
 * AudioService. The helpers tap rows, click views and advance the main looper's clock, and each
 * one finishes with host.run() so the assertions that follow see its effects. Timing assertions
 * depend on idleFor moving simulated time, not real time. Every helper uses the activity field,
 * which start sets, so start has to come first in each test.
 */
package com.mivorio.disney.song;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the screen's list through AudioService on Robolectric's MediaPlayer, which knows each
 * track's duration from the media info registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio370489PlaybackTest
{
    /**
     * Each test instance gets its own host, and closeScreen tears down that host's controller
     * after the test.
     */
    private final AppHost host = new AppHost();
    private Audio370489 activity;

    @After
    public void closeScreen()
    {
        // Pauses, stops and destroys the screen, so the next test launches a fresh one.
        host.controller.pause().stop().destroy();
    }

    private AudioService start(ShadowMediaPlayer.MediaInfo info) throws Exception
    {
        // Asset-relative folder for the local track files; remote entries in the array skip it.
        String folder = "Audio370489/playlist_837741_670689_370489/";
        // Entries starting with "http" are registered by URL and the rest as asset file
        // descriptors. Every track, local or remote, therefore gets the same duration and error
        // schedule from info.
        for (String file : host.app.getResources().getStringArray(R.array.Audio370489_track_files))
            ShadowMediaPlayer.addMediaInfo(file.startsWith("http") ? DataSource.toDataSource(file)
                    : DataSource.toDataSource(host.app.getAssets().openFd(folder + file)), info);
        // Media info is registered before launch because the shadow player looks it up when a data
        // source is set.
        activity = host.launchScreen();
        return host.service(AudioService.class);
    }

    private void tap(int row)
    {
        // Measures and lays out the list at 480 by 800 so the row's view holder exists; without a
        // layout pass findViewHolderForAdapterPosition returns null.
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 800);
        activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void idle(int millis)
    {
        // Advances the main looper's clock by the given amount, which fires delayed posts such as
        // progress updates and track completion, then runs the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Play and pause share one slot: exactly one of them is VISIBLE and the other GONE.
     */
    private void assertPlayButton(boolean shown)
    {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTappedTrackPlaysAndEachControlActsOnThePlayer() throws Exception
    {
        // Every track lasts 5000 ms, with the second argument set to 0.
        AudioService service = start(new ShadowMediaPlayer.MediaInfo(5000, 0));
        tap(0);
        assertEquals("Track One", text(R.id.track_title));
        assertPlayButton(false);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar max equals the duration in milliseconds, so 5000 ms is shown as "0:05".
        assertEquals(5000, seekBar.getMax());
        assertEquals("0:05", text(R.id.time_total));

        // Calls the listener directly with fromUser true, as a drag would. The player then sits at
        // 2000 ms, with 100 ms of drift allowed, and the label shows "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service.getCurrentPosition(), 100);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertPlayButton(true);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Play resumes the paused track where it was
        click(R.id.play);
        assertPlayButton(false);
        assertEquals(2000, service.getCurrentPosition(), 100);

        // While playing, next and prev move the index and keep playback going.
        click(R.id.next);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Stop from the menu clears the title and brings back the play button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals("No track", text(R.id.track_title));
        assertPlayButton(true);

        // Stopped, next and prev only move to the neighbouring track
        click(R.id.prev);
        // From index 0, prev wraps to 3, the last of the four tracks, and next then wraps back to
        // 0 without starting playback.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aFinishedTrackIsFollowedByTheRepeatAndShuffleModes() throws Exception
    {
        // Tracks last 1000 ms, so one idle(1000) runs a track to completion.
        AudioService service = start(new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(0);
        // With repeat off, a finished track moves on to the next one, index 1.
        idle(1000);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Repeat OFF stops after the last track
        tap(3);
        // Index 3 is the last track, and once it finishes the service stops.
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // One-track repeat replays index 1 instead of moving on.
        tap(1);
        idle(1000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Repeat all wraps from index 3 back to index 0.
        tap(3);
        idle(1000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.indicator_shuffle);
        // With shuffle on, order holds the play sequence of indices. Starting at its third entry,
        // playback moves to the fourth and then, because repeat all is still on, wraps to the
        // first.
        List<Integer> order = service.getPlaylist().order;
        tap(order.get(2));
        idle(1000);
        assertEquals(order.get(3), (Integer) service.getPlaylist().getCurrentIndex());
        idle(1000);
        assertEquals(order.get(0), (Integer) service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayerErrorIsRetriedAndThenShownAsTheTitle() throws Exception
    {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // Every playback of Track One hits an unknown error 500 ms in.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AudioService service = start(info);
        tap(0);
        // Each error within the limit restarts the track: retryCount rises through 1, 2 and 3, and
        // the service keeps playing.
        for (int retry = 1; retry <= 3; retry++)
        {
            idle(500);
            assertEquals(retry, service.retryCount);
            assertTrue(service.isPlaying());
        }
        // The fourth error exceeds the three retries, so the service gives up. The title reads
        // "Unable to play Track One" and the service stops.
        idle(500);
        assertEquals("Unable to play Track One", text(R.id.track_title));
        assertPlayButton(true);
        assertTrue(service.isStopped());
    }
}
