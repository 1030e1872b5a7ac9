/*
 * A Parcelable track record. The constructor sets title, description, uri and source; artist,
 * album and year start null and are filled in later. matches compares only the uri, areEqual adds
 * source, title and description, and matches treats the shared none() item as matching nothing,
 * not even itself. writeToParcel and CREATOR must keep the same field order.
 */
package com.prilato.OneDirection.popularsong;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is its file name under the playlist's folder in the
 * assets; a remote file's or a live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named in the playlist's track types array as "asset", "remote" or
     * "live".
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Any type other than "remote" or "live" is an asset.
         */
        static Source fromType(String type) {
            // Case is ignored, so "Live" and "LIVE" are both live. A null or unknown type falls
            // through to ASSET.
            if ("live".equalsIgnoreCase(type)) {
                return LIVE;
            } else if ("remote".equalsIgnoreCase(type)) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    /**
     * There is a single instance, so matches can recognise it by identity.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * The item that stands for no track; it matches no playlist item.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * True when both are null, or both have the same uri, source, title and description.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls give true; one null and one item give false.
            return a == b;
        }
        return a.matches(b) && a.source == b.source
                && TextUtils.equals(a.title, b.title)
                && TextUtils.equals(a.description, b.description);
    }

    /**
     * True when the other item is the same track, that is it has the same uri.
     */
    public boolean matches(AudioItem other) {
        // TextUtils.equals counts two null uris as equal.
        return other != null && other != NONE && this != NONE && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        // LIVE counts as remote here, so isRemote and isDownloadable are true for live streams
        // too.
        return source != Source.ASSET;
    }

    /**
     * Remote items can be downloaded into the audio cache; callers leave live streams out.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source travels as its constant name, and CREATOR reads it back with valueOf, so both
        // sides depend on the names matching.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes the fields in parcel order. The source is read last, so null
            // stands in for it until it is set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
