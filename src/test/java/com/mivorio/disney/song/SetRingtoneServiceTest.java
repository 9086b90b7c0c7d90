/*
 * Sets tracks as the ringtone, notification sound or alarm sound from a row's long-press menu.
 * Each result is checked in RingtoneManager's defaults and in the MediaStore rows they point to.
 * start mounts storage, sets the write-settings app op and optionally grants the storage
 * permission, listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, then launches
 * the screen. A choice is made by long-pressing a row and clicking a menu title, and awaitResult
 * takes the broadcasts one at a time in order. A local HTTP server serves the remote track's
 * bytes. The refusal test walks through the write-settings dialog, the storage permission request,
 * the live-stream toast, a device without telephony and a failed copy.
 */
package com.mivorio.disney.song;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Asset folder of the local tracks, which are read here to compare bytes.
     */
    private static final String FOLDER = "Audio370489/playlist_837741_670689_370489";
    /**
     * Prefix shared by the service's action names and extra names.
     */
    private static final String SERVICE = "com.mivorio.disney.song.SetRingtoneService.";

    private final AppHost host = new AppHost();
    /**
     * The service's broadcasts in arrival order; awaitResult consumes them from the front.
     */
    private List<Intent> results;
    private HttpServer server;

    /**
     * Mounts storage, sets the write-settings grant and the storage permission, starts the screen
     * and collects what SetRingtoneService broadcasts.
     */
    private Audio370489 start(boolean canWriteSettings, boolean storagePermission) throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(canWriteSettings);
        if (storagePermission)
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        results = host.heard(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
        return host.launchScreen();
    }

    private void setCanWriteSettings(boolean allowed)
    {
        // Sets the WRITE_SETTINGS app op for this uid and package to MODE_ALLOWED or MODE_ERRORED.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Long-presses the track's row and returns the titles of the context menu it shows.
     */
    private static List<String> longPress(Audio370489 activity, int position)
    {
        // performLongClick returns true only when the long click was handled, so this assertion
        // fails if the row has no handler.
        assertTrue(activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        return titles;
    }

    private static void choose(Audio370489 activity, int position, int title)
    {
        // Finds the item by its displayed title, so the index stays right when items are left out;
        // indexOf gives -1 if the title is absent.
        int index = longPress(activity, position).indexOf(activity.getString(title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private Intent awaitResult(String action) throws InterruptedException
    {
        // Waits for at least one result. If the action differs from the one expected, the error
        // message becomes the failure text.
        host.runUntil(() -> !results.isEmpty());
        Intent result = results.remove(0);
        assertEquals(result.getStringExtra(SERVICE + "ERROR_MESSAGE"), action, result.getAction());
        return result;
    }

    /**
     * Checks that the type's default sound is a MediaStore audio row in the type's shared folder,
     * flagged for the type, and returns its bytes.
     */
    private byte[] defaultSound(int type, String directory, String flag) throws Exception
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Removing the id must leave the external audio content URI, so the default has to point
        // at a MediaStore audio row.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null))
        {
            assertTrue(row.moveToFirst());
            // Any trailing slash on RELATIVE_PATH is stripped before comparing it with the folder
            // name.
            assertEquals(directory, row.getString(0).replaceAll("/$", ""));
            // The flag column for the type must read 1.
            assertEquals(1, row.getInt(1));
        }
        return read(resolver.openInputStream(uri));
    }

    private static byte[] read(InputStream in) throws Exception
    {
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }

    /**
     * Serves the bytes at /remote_song.ogg on 127.0.0.1 and points the remote track there.
     */
    private void serveRemoteTrack(Audio370489 activity, byte[] data) throws Exception
    {
        // Port 0 picks a free port; stopServer shuts the server down after the test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote_song.ogg", exchange ->
        {
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(data);
            }
        });
        // Once the server runs, the url of the shown playlist's item at index 2 is replaced, so
        // the service copies from this server.
        server.start();
        ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(2).url =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_song.ogg";
    }

    @After
    public void stopServer()
    {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void menuSetsTheTrackAsEachSound() throws Exception
    {
        Audio370489 activity = start(true, true);
        // Expected bytes of the first track, compared with what each default sound holds.
        byte[] asset = read(host.app.getAssets().open(FOLDER + "/track_1.ogg"));

        // Each choice must end in RINGTONE_SET before the next one, because awaitResult reads
        // results in order.
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        awaitResult(SERVICE + "RINGTONE_SET");
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        awaitResult(SERVICE + "RINGTONE_SET");
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        awaitResult(SERVICE + "RINGTONE_SET");
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_RINGTONE,
                Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM));

        // A remote track is copied from its URL.
        byte[] remote = read(host.app.getAssets().open(FOLDER + "/track_2.ogg"));
        // Index 2 is the remote track, and its URL now points to the local server.
        serveRemoteTrack(activity, remote);
        choose(activity, 2, R.string.audio_context_menu_alarm_sound);
        awaitResult(SERVICE + "RINGTONE_SET");
        assertArrayEquals(remote, defaultSound(RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void refusalsAndFailuresSetNothing() throws Exception
    {
        // Neither the grant nor the permission is given, so the first request passes through both
        // prompts.
        Audio370489 activity = start(false, false);

        // Without the write-settings grant the dialog asks for it and OK opens the settings screen.
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK starts the system write-settings screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());

        // Once granted, the storage permission is asked for; denied, nothing is set.
        setCanWriteSettings(true);
        // Returns from that screen with the grant now set, which leads to a storage permission
        // request with code 2.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is delivered directly, and no service start follows it.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The live stream is refused with a toast.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Index 3 is a live stream, refused with a toast before any service start.
        choose(activity, 3, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Without telephony there is no ringtone entry, and the notification sound is still set.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With phone type NONE, the ringtone title is left out of the long-press menu.
        assertFalse(longPress(activity, 0).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        awaitResult(SERVICE + "RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // A copy that fails is reported with a message and sets nothing.
        serveRemoteTrack(activity, new byte[0]);
        // Removing the route makes the copy request fail, so the service sends ERROR with a
        // message.
        server.removeContext("/remote_song.ogg");
        choose(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(awaitResult(SERVICE + "ERROR").getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // The failed copy leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
