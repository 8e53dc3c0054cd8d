/*
 * Describes one playlist track and carries it between components: toJson and fromJson for storage,
 * the Parcelable methods for intents and bundles. The type decides handling: ASSET is read from
 * the app's assets, and only an http(s) URL whose type isn't LIVE counts as cacheable. Playback
 * identity is by URL alone through isSame, while equals and hashCode compare every field.
 */
package com.mivorio.mgynapp.lagureligi;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset file, a remote file, a live stream, or a remote m3u list that
 * expansion replaces by its entries.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of the screens' track_types arrays.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE,
        M3U;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType fromString(String type) {
            // Trims and upper-cases with Locale.US, so " live" becomes LIVE whatever the device
            // language; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Every empty() call returns this one object, and its fields are public, so a change to it is
     * seen by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String lower = url == null ? "" : url.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        // An M3U item with an http(s) URL counts as cacheable; LIVE never does.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * The URL without surrounding blanks or a trailing '/'.
     */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether both items name the same URL, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, every field must match, so the same URL with another title is a different
        // item.
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{url, title, description, artist, album, year, type});
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // url and type are required; missing text fields come back as null, matching what toJson
        // leaves out for null values.
        AudioItem item = new AudioItem(json.getString("url"), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in createFromParcel; the two must change together.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type comes last in the parcel, so it is passed as null here and set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
