/*
 * Tracks count as the same by uri and title alone. artist, album and year are not set by the
 * constructor but travel through the parcel with the rest. The parcel holds seven strings in a
 * fixed order, which CREATOR reads back in that same order, with the type written as its enum
 * name.
 */
package com.mivorio.dev781143.app1025427;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (relative to the playlist's folder), a file, a URL, a live
 * stream, or a playlist file that the PlaylistExpander expands into tracks.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, written in lower case in a screen's track types array.
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        boolean isLive() {
            return this == STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType source;

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * A placeholder that matches no track.
     */
    static AudioItem empty() {
        // With a null uri it fails matches against everything, itself included.
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    /**
     * Null-safe for both arguments.
     */
    static boolean areSame(AudioItem item, AudioItem other) {
        return (item != null) && item.matches(other);
    }

    /**
     * The same track: the same uri and title.
     */
    boolean matches(AudioItem other) {
        // A null uri never matches, not even another null uri, while two null titles do count as
        // equal.
        return (other != null) && (uri != null) && uri.equals(other.uri)
                && ((title == null) ? (other.title == null) : title.equals(other.title));
    }

    boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * Fetched over the network: a URL or a live stream.
     */
    boolean isRemote() {
        return (source == TrackType.URL) || (source == TrackType.STREAM);
    }

    /**
     * The uri is a web address that can be shared.
     */
    boolean isUrl() {
        // The prefix test is case-sensitive, so an uppercase scheme does not count.
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // source must be set, since its name() is written; the other strings may be null.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is null only until the lines below set it; the reads must stay in the order
            // of writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
