/*
 * A plain result holder; all counters start at 0 and the title at "", so unset fields read as zero
 * or empty.
 */
package com.mivorio.mgynapp.lagureligi;

/**
 * What a track information lookup found: the figures of a SHOUTcast server's /7.html for a live
 * stream, or the title and bitrate read from a file.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared instance that means "nothing found".
     */
    public static TrackMetadata empty() {
        // Every call returns the same object, so a caller can compare with == to tell that nothing
        // was found.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
