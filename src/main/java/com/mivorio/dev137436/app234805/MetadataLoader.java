/*
 * Reads a stream's listener statistics in the background: doInBackground derives the /7.html
 * address from the stream URL, reads that page while the task is not cancelled, and parse turns
 * its text into a ListenerStats. Any failure along the way (bad URL, no connection, a non-200
 * reply, too few fields or a non-numeric field) gives the shared ListenerStats.empty() rather than
 * an exception. The outcome reaches the callback given to the constructor, through
 * onStatsCompleted or onStatsCancelled.
 */
package com.mivorio.dev137436.app234805;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from the Shoutcast-style /7.html page of the stream's
 * server, whose body is "current,status,peak,max,unique,bitrate,song title". A server that gives
 * no such page, or cannot be reached, gives ListenerStats.empty().
 */
final class MetadataLoader extends TrackInfoTask<String, ListenerStats> {

    private static final int TIMEOUT_MILLIS = 10000;

    MetadataLoader(final StatsCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(final String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUris[0]);
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ListenerStats.empty();
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // The cancel check comes before each read, so a cancelled task stops reading at
                // the next line rather than at the end of the page.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so a page split over several lines reads
                    // as one run of text.
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return ListenerStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // The page's text without its tags holds the seven values; the song title may hold commas
    private static ListenerStats parse(final String page) {
        // The limit of 7 keeps any commas after the sixth in the title:
        // "<body>12,1,40,100,9,128,Artist, Song</body>" gives "Artist, Song" as values[6].
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return ListenerStats.empty();
        }
        try {
            // Each of the first six fields must parse as an int after trimming; one bad field
            // gives the empty instance for the whole page.
            return new ListenerStats(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
    }

    @Override
    protected void onPostExecute(final ListenerStats stats) {
        callback.onStatsCompleted(stats);
    }

    @Override
    protected void onCancelled(final ListenerStats stats) {
        callback.onStatsCancelled();
    }
}
