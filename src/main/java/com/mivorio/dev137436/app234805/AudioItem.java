package com.mivorio.dev137436.app234805;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a live stream, a .pls or .m3u playlist entry (expanded by
 * Playlist.Builder), an audio file in the app's assets or a remote audio file.
 */
public class AudioItem implements Parcelable {

    /** What an entry of a *_track_types array is; the array holds the lower-case names. */
    public enum Type {
        STREAM, PLAYLIST, ASSET, FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a *_track_types entry; an unknown name is a remote file. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no address and no texts. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** True when both are null, or both are the same entry (address, type and title). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matches(b) && a.type == b.type && TextUtils.equals(a.title, b.title);
    }

    /** True when the other item plays the same address. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** True when the item is played from a network address, which can be shared. */
    public boolean isStream() {
        return type != Type.ASSET && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote file, which the audio cache can download. */
    public boolean isDownloadable() {
        return type == Type.FILE && isStream();
    }

    /** True for a file in the app's assets, relative to the playlist's folder. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
