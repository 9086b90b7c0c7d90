/*
 * Holds an ordered list of AudioItems with a cursor (currentIndex), shuffle and repeat modes and
 * string maps, and moves the cursor on next and previous according to those modes. A list comes
 * from Builder or Expander out of parallel resource arrays, or from FileTask, which saves it as
 * one JSON object and reads it back through toJson and fromJson; the Playlist(FileTask, Context)
 * constructor then adopts the loaded copy. Cursor moves go through playPosition and trackAt, which
 * map between an item index and a place in play order.
 */
package com.mivorio.disney.song;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The screen's list of tracks, shared with AudioService. The id is the playlist folder, so a list
 * built again from the same resources is the same list (isSameAs). currentIndex is an index into
 * items; order holds the shuffled play order and is followed only in SHUFFLE mode.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { AUTOMATIC }

    /**
     * MANUAL is a user's next or previous; COMPLETED is the end of a track, where the repeat mode
     * decides.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists and created lazily by ensureInitialized, so shuffle() calls that
     * first.
     */
    private static Random random;

    String id;
    String name;
    String title;
    Type type = Type.AUTOMATIC;
    String ownerClassName;
    String folder;
    Builder.Source source = Builder.Source.RESOURCES;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> order = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State state = AudioService.State.Stopped;
    Map<String, String> settings = new HashMap<>();
    Map<String, String> metadata = new HashMap<>();
    Map<String, String> options = new HashMap<>();
    Map<String, String> extras = new HashMap<>();
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Rebuilds the playlist that a FileTask loaded from its file.
     */
    Playlist(FileTask task, Context context)
    {
        // The lists and maps are taken over by reference, so this playlist and the task's copy
        // share them.
        Playlist saved = task.playlist;
        id = saved.id;
        name = saved.name;
        title = saved.title;
        type = saved.type;
        ownerClassName = saved.ownerClassName;
        folder = saved.folder;
        source = saved.source;
        items = saved.items;
        order = saved.order;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        state = saved.state;
        settings = saved.settings;
        metadata = saved.metadata;
        options = saved.options;
        extras = saved.extras;
        currentIndex = saved.currentIndex;
    }

    static void ensureInitialized()
    {
        if (random == null)
            random = new Random();
    }

    /**
     * A list with remote tracks or streams is loaded through Audio370489_PlaylistManager and can be
     * refreshed, since what a server offers may change; a list of assets alone is built at once.
     */
    static boolean isExpandable(Context context)
    {
        // A single non-ASSET type makes the list expandable; valueOf throws
        // IllegalArgumentException for a name that is not a TrackType.
        for (String type : context.getResources().getStringArray(R.array.Audio370489_track_types))
        {
            if (AudioItem.TrackType.valueOf(type) != AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
        List<AudioItem> list = new ArrayList<>();
        // files sets the length; a missing title or description becomes "" and a missing type
        // ASSET, e.g. 3 files with 2 titles give the third an empty title.
        for (int i = 0; i < files.length; i++)
        {
            list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    i < trackTypes.length ? AudioItem.TrackType.valueOf(trackTypes[i]) : AudioItem.TrackType.ASSET));
        }
        return list;
    }

    private void resetOrder()
    {
        // A new list rather than clearing the old one, so anything still holding the previous
        // order keeps it.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    boolean isSameAs(Playlist other)
    {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    private boolean followsOrder()
    {
        // An order whose size no longer matches items is ignored, and item order is used instead
        // of indexing past its end.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
    }

    private int playPosition()
    {
        // Where the current track sits in play order; indexOf gives -1 when currentIndex is -1 or
        // absent from order, so next then starts at position 0.
        return followsOrder() ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position)
    {
        // Turns a play position back into an item index, e.g. with order [2, 0, 1] position 1 is
        // item 0.
        return followsOrder() ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it, and OFF
     * stops after the last one (false); otherwise the list wraps to its first track.
     */
    boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // Repeating one track holds the cursor only at the end of a track; a manual next still
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // Example in SHUFFLE with order [2, 0, 1] and currentIndex 0: the position is 1 + 1 = 2,
        // so the new index is order[2] = 1.
        int position = playPosition() + 1;
        if (position >= items.size())
        {
            // Only a track ending with repeat OFF stops at the end; ALL_TRACKS and any manual next
            // wrap to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    boolean previous()
    {
        if (items.isEmpty())
            return false;
        // With no current track playPosition is -1, so the position -2 wraps to the last track.
        int position = playPosition() - 1;
        if (position < 0)
            position = items.size() - 1;
        currentIndex = trackAt(position);
        return true;
    }

    void shuffle()
    {
        ensureInitialized();
        resetOrder();
        // Only the order is shuffled; items and currentIndex stay as they are, so the current
        // track keeps playing and the shuffle mode decides whether the new order is used.
        Collections.shuffle(order, random);
    }

    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // org.json's put drops a key whose value is null, which is why fromJson reads the optional
        // fields with optString and a null fallback.
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("type", type.name());
        json.put("ownerClassName", ownerClassName);
        json.put("folder", folder);
        json.put("source", source.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("state", state.name());
        json.put("currentIndex", currentIndex);
        // order is saved even when shuffle is off, so switching shuffle on after a reload uses the
        // same order.
        json.put("order", new JSONArray(order));
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("description", item.description);
            track.put("trackType", item.trackType.name());
            array.put(track);
        }
        json.put("items", array);
        json.put("settings", new JSONObject(settings));
        json.put("metadata", new JSONObject(metadata));
        json.put("options", new JSONObject(options));
        json.put("extras", new JSONObject(extras));
        return json;
    }

    private static Map<String, String> toMap(JSONObject json) throws JSONException
    {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            // getString turns every value into a string, so the maps always come back mapping
            // strings to strings.
            map.put(key, json.getString(key));
        }
        return map;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist p = new Playlist();
        // id, type, source, modes, state, currentIndex, order, items and the four maps are
        // required; a missing one throws JSONException, and an unknown enum name makes valueOf
        // throw IllegalArgumentException.
        p.id = json.getString("id");
        p.name = json.optString("name", null);
        p.title = json.optString("title", null);
        p.type = Type.valueOf(json.getString("type"));
        p.ownerClassName = json.optString("ownerClassName", null);
        p.folder = json.optString("folder", null);
        p.source = Builder.Source.valueOf(json.getString("source"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.state = AudioService.State.valueOf(json.getString("state"));
        p.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.getJSONArray("order");
        for (int i = 0; i < order.length(); i++)
            p.order.add(order.getInt(i));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject track = array.getJSONObject(i);
            // Each track needs url and trackType; its other fields may be absent and then come
            // back null.
            AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            p.items.add(item);
        }
        p.settings = toMap(json.getJSONObject("settings"));
        p.metadata = toMap(json.getJSONObject("metadata"));
        p.options = toMap(json.getJSONObject("options"));
        p.extras = toMap(json.getJSONObject("extras"));
        return p;
    }

    /**
     * Builds a playlist from the resource arrays. The folder path is also the playlist's id.
     */
    public static class Builder
    {
        public enum Source { RESOURCES }

        String path;
        Source source = Source.RESOURCES;
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> items = new ArrayList<>();

        Builder(Context context)
        {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            items = makeItems(files, titles, descriptions, trackTypes);
            return this;
        }

        Playlist build()
        {
            Playlist p = new Playlist();
            // path becomes id, name and folder at once, so isSameAs treats two builds from the
            // same folder as the same list.
            p.id = path;
            p.name = path;
            p.folder = path;
            p.source = source;
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            // The builder's list is handed over, not copied.
            p.items = items;
            // The shuffled order is followed only in SHUFFLE mode, which a screen may switch on later.
            p.shuffle();
            return p;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's private storage. The file is the
     * playlist as JSON text with a "timestamp" field: the time it was written, in milliseconds.
     */
    public static class FileTask
    {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;
        private Playlist playlist;

        FileTask()
        {
        }

        FileTask(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException
        {
            try
            {
                JSONObject json = playlist.toJson();
                // The timestamp is taken just before writing and kept on the task, so the caller
                // can compare it with the one load reads back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // The playlist is written as one UTF-8 JSON text with no length prefix, so load
                // reads it to end of file.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when the file is absent. A file that is not a saved
         * playlist leaves the task FAILED.
         */
        void load(Context context, String fileName) throws IOException
        {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName))
            {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked between 8 KiB chunks, so a cancel stops the read at the
                // next chunk and the partial text is never parsed.
                while ((count = in.read(buffer)) > 0 && !isCancelled())
                    bytes.write(buffer, 0, count);
            }
            if (isCancelled())
                return;
            try
            {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                // A cancel that arrives during parsing wins: the state stays CANCELLED even though
                // playlist has already been replaced.
                if (!isCancelled())
                    state = State.FINISHED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // IllegalArgumentException covers an unknown enum name in the file, so unreadable
                // content ends as FAILED instead of being thrown.
                state = State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist again from the resource arrays, keeping the original's id and name; the
     * id is the folder its assets are in.
     */
    public static class Expander
    {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.PENDING;
        Map<String, String> settings;
        Map<String, String> metadata;
        Map<String, String> options;
        Map<String, String> extras;
        private final String id;
        private final String name;
        private List<AudioItem> items = new ArrayList<>();

        Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Once cancelled, further tracks are ignored and the state stays CANCELLED.
            if (!isCancelled())
            {
                state = State.RUNNING;
                // Tracks are appended, so tracks from several arrays keep the order in which they
                // were added.
                items.addAll(makeItems(files, titles, descriptions, trackTypes));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build()
        {
            if (isCancelled())
                return null;
            // Builder's constructor does nothing with its context, so null is accepted; building
            // through it gives the same id, folder and shuffled-order rules as a first build.
            Builder builder = new Builder(null);
            builder.path = id;
            builder.items = items;
            Playlist p = builder.build();
            // Set after build because Builder makes the name equal to the path.
            p.name = name;
            // Each map is replaced only when set; otherwise the playlist keeps the new empty one
            // it was built with.
            if (settings != null) p.settings = settings;
            if (metadata != null) p.metadata = metadata;
            if (options != null) p.options = options;
            if (extras != null) p.extras = extras;
            // A cancel during build still returns the built playlist, but the state stays
            // CANCELLED.
            if (!isCancelled())
                state = State.FINISHED;
            return p;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
