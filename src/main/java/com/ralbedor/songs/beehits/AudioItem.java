/*
 * Holds one playlist track's URL, text and tags, and passes it between components as a Parcelable.
 * The URL decides where the track plays from: a bundled asset when it has no scheme, or a remote
 * source for an http or https URL. sameTrack compares only the normalized URLs and ignores case,
 * whereas equals and hashCode compare every field exactly.
 */
package com.ralbedor.songs.beehits;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset name (relative to the playlist's folder) or a URL.
 */
public class AudioItem implements Parcelable {

    /** The track type, as written in the track list's Audio523943_track_types. */
    public enum Type {
        FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or missing type counts as a file. */
        static Type parse(final String name) {
            for (final Type type : values()) {
                // Matching ignores case and surrounding spaces, so " stream " gives STREAM, while
                // null or "podcast" gives FILE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(final String url, final String title, final String description, final Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null type is stored as FILE, so type is never null after construction;
        // createFromParcel relies on this before it sets the real type.
        this.type = type == null ? Type.FILE : type;
    }

    static AudioItem emptyItem() {
        return new AudioItem("", "", "", Type.FILE);
    }

    boolean isRemote() {
        // Case is ignored, so "HTTPS:" counts as remote.
        final String lower = normalizeUrl(url).toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A track without a scheme is a bundled asset. */
    boolean isAsset() {
        // For example "songs/a.mp3" is an asset, while anything with a colon such as "file:" or
        // "http:" is not; empty or null is neither.
        return url != null && url.length() > 0 && !url.contains(":");
    }

    boolean hasShareableUrl() {
        return isRemote();
    }

    /** Never null: a trimmed URL without trailing slashes. */
    static String normalizeUrl(final String url) {
        String result = url == null ? "" : url.trim();
        // For example " a/b// " becomes "a/b".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static boolean sameTrack(final AudioItem a, final AudioItem b) {
        // A null item on either side gives false; two items with the same URL but different titles
        // are the same track.
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        final AudioItem other = (AudioItem) o;
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The field order here must match the reads in createFromParcel exactly.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact name, which writeToParcel writes.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
