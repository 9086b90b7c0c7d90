/*
 * Robolectric tests of the track info dialog, which is opened from a row's long-press menu. Asset
 * tracks get their tags from ShadowMediaMetadataRetriever. The live stream at position 3 is
 * pointed at a local HttpServer that serves its status page and counts each hit in requests. Each
 * test launches the screen, opens the dialog through trackInfo and checks the text and visibility
 * of its views. stopServer shuts the server down after every test.
 */
package com.mivorio.disney.song;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final AppHost host = new AppHost();
    /**
     * Counts every hit on the status page, so a test can prove that a failed page is not fetched a
     * second time.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Stays null unless serveStream ran, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        // stop(0) returns at once without waiting for exchanges to finish.
        if (server != null)
            server.stop(0);
    }

    /**
     * Long-presses the row, picks Track info from its context menu and waits for the info dialog.
     */
    private Dialog trackInfo(Audio370489 activity, int position) throws Exception
    {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must be a row the screen shows.
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press opens the menu as an AlertDialog list, and item 0 of that list is taken
        // to be Track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Waits for the activity's own flag, because the latest dialog can still be the menu until
        // the info dialog is shown.
        host.runUntil(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Serves the status page of a stream at 127.0.0.1 and points the live stream's item there.
     */
    private void serveStream(Audio370489 activity, int code, String page) throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The item's URL ends in /live, so the app is expected to request 7.html under it. Any
        // other path gets the server's 404 and is not counted.
        server.createContext("/live/7.html", exchange -> {
            // The count goes up before the reply, so 404 replies are counted too.
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        // Item 3 is the live stream, and its URL is rewritten with the port the server actually
        // bound.
        server.start();
        ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(3).url =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * shown=false expects GONE, not INVISIBLE.
     */
    private static void assertShown(Dialog dialog, boolean shown, int... ids)
    {
        for (int id : ids)
            assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception
    {
        // Each opening of an asset has a new descriptor, so an asset is known by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio370489 activity = host.launchScreen();
        DataSource track;
        // Opens the same asset the app plays, so that the offset, and with it the key the metadata
        // is stored under, matches the one the app produces.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio370489/playlist_837741_670689_370489/track_1.ogg"))
        {
            track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Row 0 is expected to be track_1.ogg.
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Tagged Title", text(dialog, R.id.title_text));
        assertEquals("An Artist", text(dialog, R.id.artist_text));
        assertEquals("An Album", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertShown(dialog, true, R.id.artist_heading, R.id.album_line, R.id.year_text);
        assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception
    {
        Audio370489 activity = host.launchScreen();
        // The body parses as current listeners 12, status 1 (online), peak 30, max 100, unique 9
        // and bitrate 128. The rest, commas included, is the title, so only the first six fields
        // may be split off.
        serveStream(activity, 200, "<html><head></head><body>12,1,30,100,9,128,Band, The - Song, Part 2</body></html>");

        Dialog dialog = trackInfo(activity, 3);
        String lines = System.lineSeparator();
        // The item's name, a blank line, then the stream title.
        assertEquals("Live Radio" + lines + lines + "Band, The - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + lines
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + lines
                + activity.getString(R.string.metadata_peak_listeners, 30) + lines
                + activity.getString(R.string.metadata_max_listeners, 100) + lines
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertShown(dialog, true, R.id.shoutcast_heading, R.id.shoutcast_line);
        assertShown(dialog, false, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    @Test
    public void secondTrackInfoInTheSameScreenShowsTheSecondTrack() throws Exception
    {
        Audio370489 activity = host.launchScreen();
        serveStream(activity, 200, "<html><body>12,1,30,100,9,128,Band - Song</body></html>");

        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Track Two", text(dialog, R.id.title_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The dialog reused from row 1 must be refilled. That requires onPrepareDialog to run
        // again on the second show, as ShowDialogShadow makes it do.
        dialog = trackInfo(activity, 3);
        String lines = System.lineSeparator();
        assertEquals("Live Radio" + lines + lines + "Band - Song", text(dialog, R.id.title_text));
        assertShown(dialog, true, R.id.shoutcast_heading, R.id.shoutcast_line);
    }

    @Test
    public void failedStatusPageShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception
    {
        Audio370489 activity = host.launchScreen();
        serveStream(activity, 404, "not found");

        Dialog dialog = trackInfo(activity, 3);
        // After a failed fetch the title holds only the item's name, with no blank line.
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        dialog = trackInfo(activity, 3);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        // Two openings with a single hit show that the failure is remembered for the item.
        assertEquals(1, requests.get());
    }
}
