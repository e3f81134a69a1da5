/*
 * Holds one sound's URL, tags and source kind, and is passed between components as a Parcelable.
 * equals compares every field and hashCode only the URL, while isSameTrack gives a looser,
 * case-insensitive match on the normalized URL.
 */
package com.evretec.robot.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: an asset, a file at a URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the sound comes from. The track-type arrays name these constants.
     */
    public enum SourceType {
        ASSET,
        URL,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    /**
     * Items are assets unless set otherwise.
     */
    SourceType sourceType = SourceType.ASSET;

    public AudioItem() {
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean hasUrl() {
        // An empty string counts as no URL.
        return (url != null) && (url.length() > 0);
    }

    /**
     * Anything not bundled as an asset can be fetched into the cache; callers leave live streams out.
     */
    boolean isDownloadable() {
        return hasUrl() && (sourceType != SourceType.ASSET);
    }

    boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /**
     * Trims the URL and drops its fragment, which never changes what is fetched.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        int fragment = result.indexOf('#');
        return (fragment >= 0) ? result.substring(0, fragment) : result;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.url != null) && (b.url != null)
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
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
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && (sourceType == other.sourceType);
    }

    @Override
    public int hashCode() {
        // This agrees with equals, because equal items always share a URL; items that differ only
        // in their tags get the same hash.
        return (url != null) ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the fields in exactly this order, so the two must change
        // together.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum is written by name, and valueOf on the reading side throws for a name it does
        // not know.
        dest.writeString(sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
