/*
 * Holds one track's URL, tag fields and TrackType, together with helpers that classify the URL and
 * a Parcel form. isRemote decides by the URL prefix alone: isAsset is its complement and
 * isCacheable repeats it. Equality compares every field, while the hash uses only the URL, so
 * equal items always hash alike.
 */
package com.mivorio.disney.song;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable because the screen keeps it in its saved state and
 * hands it to SetRingtoneService in an Intent. An asset track's url is relative to the playlist
 * folder; a remote track or live stream has a full http(s) URL.
 */
public class AudioItem implements Parcelable
{
    /**
     * Names match the values of the Audio370489_track_types array.
     */
    public enum TrackType
    {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    String url;
    String title;
    String artist;
    String album;
    String year;
    String description;
    TrackType trackType = TrackType.ASSET;

    AudioItem(String url, String title, String description, TrackType trackType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    boolean isRemote()
    {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isAsset()
    {
        return !isRemote();
    }

    /**
     * Only remote files can be downloaded into the cache; the caller also leaves out live streams.
     */
    boolean isCacheable()
    {
        return isRemote();
    }

    /**
     * Trims the URL and drops one trailing slash, so that "http://a/b/" and " http://a/b" match.
     */
    static String normalizeUrl(String url)
    {
        String s = url.trim();
        if (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    static boolean sameItem(AudioItem a, AudioItem b)
    {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode()
    {
        // Equal items have equal URLs, so hashing the URL alone keeps the equals and hashCode
        // contract; items that differ only in their tags share a hash.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The order of these writes must match the reads in CREATOR; trackType is written by name
        // and restored with valueOf.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The constructor takes only the first string, the url; the remaining fields are read
            // afterwards in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), null, null, TrackType.ASSET);
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
