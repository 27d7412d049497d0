package com.lannotra.suara.kucing.mp3.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable; built with a Builder.
 */
public class AudioItem implements Parcelable {

    /**
     * LOCAL is a file bundled in the app's assets under the playlist folder, REMOTE a file at a URL
     * that can be downloaded to the cache, STREAM a live stream.
     */
    public enum Type {
        LOCAL,
        REMOTE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(Builder b) {
        uri = b.uri;
        title = b.title;
        description = b.description;
        type = b.type;
        artist = b.artist;
        album = b.album;
        year = b.year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isLocal() {
        return type == Type.LOCAL;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * A bundled file's name means nothing outside the app, so only URLs are shown or shared.
     */
    public boolean isDisplayable() {
        return type != null && type != Type.LOCAL && uri != null && uri.length() > 0;
    }

    /**
     * A bundled item's asset: the playlist folder plus its uri, or the uri alone without a folder.
     */
    public String assetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri));
    }

    /**
     * The file name a uri is cached under: its last path segment, e.g. "http://x/a/meow.mp3" gives
     * "meow.mp3".
     */
    public static String cacheName(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem i = (AudioItem) o;
        return Equality.equal(uri, i.uri) && Equality.equal(title, i.title)
                && Equality.equal(description, i.description) && type == i.type
                && Equality.equal(artist, i.artist) && Equality.equal(album, i.album)
                && Equality.equal(year, i.year);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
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
        dest.writeString(type == null ? null : type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder b = new Builder();
            b.uri = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            String type = in.readString();
            b.type = type == null ? null : Type.valueOf(type);
            b.artist = in.readString();
            b.album = in.readString();
            b.year = in.readString();
            return b.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
