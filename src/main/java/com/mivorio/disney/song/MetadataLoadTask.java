/*
 * Fetches a SHOUTCAST v1 server's 7.html status page in the background and turns the
 * comma-separated body into a TrackDetails. Null stands for any failure: a connection error, a
 * reply other than 200, missing body tags, too few fields or a count that is not a number.
 */
package com.mivorio.disney.song;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page into TrackDetails.
 */
public class MetadataLoadTask extends TrackInfoLoader<String, TrackDetails>
{
    public interface AudioDataListener
    {
        void onDetailsLoaded(TrackDetails trackDetails);

        void onCodeReceived(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    MetadataLoadTask(AsyncTaskCompletionListener listener)
    {
        super(listener);
    }

    /**
     * Fetches "<stream URL>/7.html", the SHOUTCAST v1 status page. Null when the page cannot be
     * had or read.
     */
    @Override
    protected TrackDetails doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(urls[0] + "/7.html").openConnection();
            // The tasks share one executor, so a page that never comes must not hold up the others.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives null instead of parsing an error page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole page is gathered in memory before parsing, since the body tags can
            // straddle two reads.
            while ((n = in.read(buffer)) > 0)
                page.write(buffer, 0, n);
            return parse(page.toString("UTF-8"));
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The body holds current listeners, stream status, peak listeners, max listeners, unique
     * listeners, bitrate and song title, comma-separated; the title may itself hold commas.
     */
    private static TrackDetails parse(String page)
    {
        // end is searched from start, so a "</body>" that comes before "<body>" is never used; a
        // missing tag gives null.
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;
        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives "A, B" as its
        // last field.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return null;
        try
        {
            TrackDetails details = new TrackDetails();
            // Each number is trimmed before parsing, so spaces around it are allowed; one field
            // that is not a number makes the whole result null.
            details.currentListeners = Integer.parseInt(fields[0].trim());
            details.status = Integer.parseInt(fields[1].trim());
            details.peakListeners = Integer.parseInt(fields[2].trim());
            details.maxListeners = Integer.parseInt(fields[3].trim());
            details.uniqueListeners = Integer.parseInt(fields[4].trim());
            details.bitrate = Integer.parseInt(fields[5].trim());
            details.songTitle = fields[6].trim();
            return details;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
