/*
 * Runs on IntentService's worker thread, one intent at a time. The intent carries the AudioItem,
 * an optional asset folder and a RingtoneManager type. The type picks the shared directory; then
 * the track's stream is opened, a MediaStore row is inserted, the bytes are copied into it, and
 * the new row becomes the type's default. The result goes out only through LocalBroadcastManager,
 * so only receivers in this process hear it.
 */
package com.mivorio.disney.song;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio into the shared
 * folder for that type, registers the copy with MediaStore, makes it the type's default and
 * broadcasts RINGTONE_SET, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Starts as the success broadcast with no extras; the catch below replaces it, so exactly
        // one broadcast leaves per intent.
        Intent result = new Intent("com.mivorio.disney.song.SetRingtoneService.RINGTONE_SET");
        try
        {
            AudioItem item = intent.getParcelableExtra("com.mivorio.disney.song.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.disney.song.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("com.mivorio.disney.song.SetRingtoneService.RINGTONE_TYPE", -1);
            String directory;
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    // A missing type extra reads as -1 and lands here; because it is thrown inside
                    // the try, it becomes an ERROR broadcast whose message names the type.
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            // Asset paths are relative to the playlist folder when one is set. The track is opened
            // first, so a track that cannot be had leaves nothing in MediaStore.
            String assetPath = item.url;
            // For example, folder songs and url a.mp3 give songs/a.mp3; a null or empty folder
            // leaves the url as the asset path.
            if (folder != null && !("".equals(folder)))
                assetPath = folder + "/" + assetPath;
            // Remote items ignore the folder and are read from their URL; the stream stays open
            // until the copy below ends.
            try (InputStream in = item.isRemote() ? new URL(item.url).openStream() : getAssets().open(assetPath))
            {
                // The display name is the url's last segment, and its extension picks the MIME
                // type, so a.mp3 gives audio/mpeg.
                String name = Uri.parse(item.url).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE,
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
                // Exactly one of the three flags is true, matching the chosen type.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // From Android 10 MediaStore makes the file in the shared folder it is given.
                // Before, the file's path in that folder is registered: the folder may be new, and
                // a row left by an earlier copy to that path would block the insert.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                else
                {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    String path = new File(dir, name).getAbsolutePath();
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    values.put(MediaStore.MediaColumns.DATA, path);
                }
                // The returned row is both where the bytes go and what becomes the default.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri))
                {
                    // Copies in 8192-byte chunks until read returns -1; out is closed before the
                    // default is set.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        }
        catch (Exception e)
        {
            result = new Intent("com.mivorio.disney.song.SetRingtoneService.ERROR");
            result.putExtra("com.mivorio.disney.song.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        // Receivers must list CATEGORY_DEFAULT in their filter to match this intent, as
        // AppHost.heard does.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
