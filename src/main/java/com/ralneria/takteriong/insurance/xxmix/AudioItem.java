/*
 * An immutable value for one playlist track, passed between components as a Parcelable. Its type
 * decides how the track is played and whether it may be downloaded. equals and hashCode cover all
 * seven fields, so two items match only when the url, every text field and the type all agree. The
 * builder makes items without artist, album or year, while the parcel round trip keeps all seven
 * fields.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset file, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum AudioItemType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class AudioItemBuilder {
        public String url;
        public String title;
        public String description;
        public AudioItemType type;

        public AudioItem build() {
            // Artist, album and year stay null here. Only the full constructor sets them, for
            // example when an item is read from a parcel.
            return new AudioItem(url, title, description, null, null, null, type);
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final AudioItemType type;

    public AudioItem(String url, String title, String description, String artist, String album,
            String year, AudioItemType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * An item with no url, title or type.
     */
    public static AudioItem empty() {
        // Every field is null, type included, so isAsset, isWebUrl and isDownloadable all return
        // false.
        return new AudioItem(null, null, null, null, null, null, null);
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    public boolean isWebUrl() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A remote audio file can be downloaded to the cache; assets and live streams cannot.
     */
    public boolean isDownloadable() {
        // A REMOTE_FILE item whose url is a local path is not downloadable.
        return type == AudioItemType.REMOTE_FILE && isWebUrl();
    }

    /**
     * The last path segment of a URL or path, without any query: "http://h/a/b.mp3?x=1" gives "b.mp3".
     */
    public static String getFileName(String url) {
        // url must not be null.
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // With no '/', lastIndexOf gives -1 and the whole string is kept. A trailing '/' gives "".
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same item, but a null and a non-null item do not.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Objects.equals treats two null fields as equal, so items built by empty() equal each
        // other.
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // This hashes the same fields equals compares, so equal items hash alike.
        return Objects.hash(url, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by its name, or as null. createFromParcel must read the seven
        // strings in this same order.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String type = in.readString();
            // valueOf turns the stored name back into the constant. A name that AudioItemType does
            // not declare throws IllegalArgumentException.
            return new AudioItem(url, title, description, artist, album, year,
                    type == null ? null : AudioItemType.valueOf(type));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
