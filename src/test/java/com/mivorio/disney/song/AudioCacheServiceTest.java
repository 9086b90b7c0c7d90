/*
 * Exercises AudioCacheService against a local com.sun HttpServer on a free port. The server has
 * one route per case: a complete song, an HTML page and a slow stream that can be cancelled
 * partway through. Downloads are started with service intents and observed by polling each
 * CacheItem's status through host.runUntil. The broadcasts that host.heard collects into received
 * supply the messages and paths. Other tests save and load the cache's state file in a second
 * service instance, and check how a screen start opens the shared file and merges the old
 * per-screen file. setUp creates the server and tearDown stops it, so each test gets its own port.
 */
package com.mivorio.disney.song;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Cache file names: SHARED is the one the screen's service opens, OLD an older per-screen file
     * that gets merged in, and SAVED a name used for explicit save and load.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Audio370489_cache.dat";
    private static final String SAVED = "saved.dat";
    private static final String FILE_DOWNLOADER_ERROR = "com.mivorio.disney.song.FileDownloader.broadcast.ERROR";
    private static final String LOADER_FILE_NOT_FOUND = "com.mivorio.disney.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    /**
     * 23 ASCII characters repeated 1000 times give a 23000-byte body, which is read back byte for
     * byte after download.
     */
    private static final byte[] SONG = "OggS not really a song ".repeat(1000).getBytes(StandardCharsets.US_ASCII);

    private AppHost host;
    private HttpServer server;
    private String base;
    /**
     * The Accept header of each request to the song and page routes, in arrival order.
     */
    private final List<String> accepts = new ArrayList<>();
    private List<Intent> received;

    @Before
    public void setUp() throws IOException
    {
        host = new AppHost();

        // Port 0 lets the system choose a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", exchange -> reply(exchange, "audio/ogg", SONG));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/slow.ogg", exchange ->
        {
            // 1 MB announced, 1 KB sent every 20 ms for at most ten seconds
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Announces 1 << 20 = 1048576 bytes but writes 500 chunks of 1024 bytes, 20 ms apart.
            // That is 512000 bytes over about ten seconds, so the transfer is still running when
            // the cancel arrives.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int i = 0; i < 500; i++)
                {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            }
            catch (IOException | InterruptedException e)
            {
                // the download was stopped
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Collects only these four actions; received then finds one by action and an optional
        // extra.
        received = host.heard(AudioCacheService.BROADCAST_MESSAGE_DOWNLOADED, AudioCacheService.BROADCAST_MESSAGE_SAVED,
                FILE_DOWNLOADER_ERROR, LOADER_FILE_NOT_FOUND);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void reply(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        // Records the Accept header so a test can check which type the service asked for.
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Intent received(String action, String extra, String value)
    {
        // Returns the first matching intent, or null. When extra is null, value is never read and
        // the action alone decides the match.
        for (Intent intent : received)
            if (action.equals(intent.getAction()) && (extra == null || value.equals(intent.getStringExtra(extra))))
                return intent;
        return null;
    }

    private void startCacheService(String action, String extra, String value)
    {
        // An explicit intent to the service that carries the action plus one string extra.
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class).putExtra(extra, value));
    }

    private void writeAppFile(String name, String text) throws IOException
    {
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadWritesTheServedFileAndDeleteRemovesIt() throws Exception
    {
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = base + "/song.ogg";
        startCacheService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        // Polls the item until its status becomes DOWNLOADED.
        host.runUntil(() -> cache.getItem(url).status == CacheItem.CacheStatus.DOWNLOADED);

        CacheItem item = cache.getItem(url);
        assertTrue(item.cached);
        // The file is named after the URL's last path segment and placed inside the cache
        // directory.
        assertEquals(new File(AudioCacheMap.getDirectory(), "song.ogg").getPath(), item.path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertEquals(item.path, received(AudioCacheService.BROADCAST_MESSAGE_DOWNLOADED, AudioCacheService.EXTRA_FROM_URI, url)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // Delete removes the file and returns the item to READY; the item itself is kept.
        startCacheService(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        host.runUntil(() -> !cache.isCached(url));
        assertFalse(new File(item.path).exists());
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(url).status);
    }

    @Test
    public void saveAndLoadBringTheStateBackInANewServiceInstance() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = base + "/song.ogg";
        // Every field is set directly, with no download, so the saved file has to carry them all.
        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        cache.setCached(url, true);
        cache.setMerged(url, true);
        cache.setProgress(url, 1500);
        cache.currentMap.setPath(url, "/music/song.ogg");
        startCacheService(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, SAVED);
        host.runUntil(() -> received(AudioCacheService.BROADCAST_MESSAGE_SAVED, null, null) != null);

        // a new process has no maps; the new instance loads the file, which is not its open one,
        // and loads it again when asked a second time, then opens it
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        for (int load = 1; load <= 2; load++)
        {
            // Passing null to registerMap empties the slot, so runUntil waits for the map that
            // this round's load registers. The start id counts the rounds.
            AudioCacheService.registerMap(SAVED, null);
            fresh.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, SAVED), 0, load);
            host.runUntil(() -> AudioCacheService.getCacheMap(SAVED) != null);
        }
        // getItem reads from the loaded map only after that file has been selected.
        fresh.selectFile(SAVED, false);

        CacheItem item = fresh.getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached && item.merged);
        assertEquals(1500, item.progress);
        assertEquals("/music/song.ogg", item.path);
        // fileName comes from the stored path's last segment.
        assertEquals("song.ogg", item.fileName);
        fresh.onDestroy();
    }

    @Test
    public void failedRefusedOfflineAndCancelledDownloadsLeaveNoFile() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Each pair is a route and a text that the error message must contain. The unregistered
        // route answers 404, and the page is refused for its HTML content type.
        String[][] cases = {{"/missing.ogg", "404"}, {"/page.html", "text/html"}};
        for (String[] error : cases)
        {
            String url = base + error[0];
            startCacheService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
            host.runUntil(() -> cache.getItem(url).status == CacheItem.CacheStatus.ERROR);
            String message = received(FILE_DOWNLOADER_ERROR, AudioCacheService.EXTRA_FROM_URI, url).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            // The message also serves as the assertion's failure text.
            assertTrue(message, message.contains(error[1]));
        }

        // NetworkGate asks the connectivity manager: with no network nothing is queued
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The shadow reports no active network; the saved info is put back afterwards for the
        // cancel case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startCacheService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, base + "/song.ogg");
        host.run();
        // With no network the URL is not tracked at all, and the service has stopped its
        // foreground state.
        assertFalse(cache.isTracked(base + "/song.ogg"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // the screen's cancel reaches the running download
        String slow = base + "/slow.ogg";
        startCacheService(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, slow);
        // The cancel is sent only once the item reports DOWNLOADING, so it reaches a running
        // transfer.
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        // The cancel goes to FileDownloader, keyed by the same URL extra.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, slow));
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        // The partial file is removed, which leaves the cache directory empty.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
    }

    @Test
    public void screenStartOpensTheSharedFileMergesTheOldOneOnceAndMarksThePlayingTrack() throws Exception
    {
        // The third entry of the array is remote. The old file's single row for it is tab
        // separated: URL, STOPPED, two false flags, 4200 and an empty last field.
        String remote = host.app.getResources().getStringArray(R.array.Audio370489_track_files)[2];
        writeAppFile(OLD, "AudioCacheMap 1\n" + remote + "\tSTOPPED\tfalse\tfalse\t4200\t\n");
        Audio370489 activity = host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits until the row is merged into the service, the old file is deleted and the list is
        // shown.
        host.runUntil(() -> cache.isTracked(remote) && !host.app.getFileStreamPath(OLD).exists()
                && activity.recyclerView.getAdapter() != null);
        // The service's open file is the shared one, not the old one.
        assertEquals(SHARED, cache.currentFile);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem(remote).status);
        assertEquals(4200, cache.getItem(remote).progress);

        // The old file turns up again, and the remote track plays. The next start merges nothing
        // and its sync marks the track.
        String other = base + "/other.ogg";
        // A second old file with a different URL; if it were merged, other would become tracked.
        writeAppFile(OLD, "AudioCacheMap 1\n" + other + "\tSTOPPED\tfalse\tfalse\t0\t\n");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Index 2 is the remote track, registered above with 5000 ms of media so it can play.
        activity.onTrackClick(2);
        host.runUntil(() -> host.service(AudioService.class).isPlaying());
        // Stopping and then starting runs the screen's start path again without recreating the
        // activity.
        host.controller.stop().start();
        host.runUntil(() -> cache.getItem(remote).status == CacheItem.CacheStatus.STREAMING);
        // the loader works in order, so once a later request is answered a merge would be done
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "none.dat"));
        host.runUntil(() -> received(LOADER_FILE_NOT_FOUND, AudioCacheService.EXTRA_FILENAME, "none.dat") != null);
        // The second old file is left in place and its URL is never merged.
        assertFalse(cache.isTracked(other));
        assertTrue(host.app.getFileStreamPath(OLD).exists());
    }
}
