/*
 * Asks a stream's server for its status page and turns the comma-separated body into a
 * TrackMetadata. doInBackground builds the page URL, fetches it with ten-second timeouts and hands
 * the text to parse. Any failure along the way, whether a bad URL, a network error, a non-200
 * status or a malformed body, yields TrackMetadata.empty() instead of an exception.
 */
package com.mivorio.mgynapp.lagureligi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html at the host and port of a live stream's URL. Its body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class MetadataTask extends TrackInfoTask<String> {
    public MetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)url.openConnection();
            // SHOUTcast servers answer /7.html only to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-200 answer counts as no data, not as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (Exception ex) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The text between the body tags holds the seven fields; the song title is everything after
     * the sixth comma, so it may contain commas itself.
     */
    static TrackMetadata parse(String page) {
        String body = page;
        // The search runs on a lower-cased copy, so <BODY> matches too, while the cut is made in
        // the original text.
        int start = body.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            body = body.substring(start + 6);
        }
        int end = body.toLowerCase().indexOf("</body>");
        if (end >= 0) {
            body = body.substring(0, end);
        }
        // The limit of 7 keeps any later commas in the title: "5,1,9,32,7,128,Song, Live" gives
        // "Song, Live" as fields[6].
        String[] fields = body.trim().split(",", 7);
        // Six fields or fewer, such as an error page, give empty metadata.
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // The title is passed on without trimming.
            metadata.setSongTitle(fields[6]);
            return metadata;
        } catch (NumberFormatException ex) {
            // One non-numeric count discards the whole page.
            return TrackMetadata.empty();
        }
    }
}
