/*
 * Task that reads a stream's stats page and turns its comma-separated body into a FetchResult.
 * doInBackground stores the uri and an error code in fields, which onPostExecute later reads to
 * tell the listener. readStatsPage builds the page URL from the stream URL and decodes the body as
 * UTF-8. parse strips tags and splits the body into seven fields. errorCode stays 0 unless a step
 * fails.
 */
package com.mivorio.dev781143.app1025427;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener statistics from its server's stats page, /7.html on the stream's host and port,
 * whose body is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class Fetcher extends TrackInfoTask<String, FetchResult> {

    /**
     * Told on the main thread: onError first when the fetch fails, then always onFetched (with FetchResult.empty()
     * on failure).
     */
    interface FetchListener {
        void onFetched(FetchResult result);

        /**
         * @param uri  the stream whose statistics could not be had
         * @param code -1 for a bad HTTP status or a failed connection, -3 for a page that can't be read
         */
        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final FetchListener listener;
    private String uri;
    private int errorCode;

    Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... params) {
        // Only the first parameter is used, and it is kept so that onError can report it.
        uri = params[0];
        String page;
        try {
            // A malformed uri throws MalformedURLException, an IOException, so it also ends in the
            // -1 case.
            page = readStatsPage(new URL(uri));
        } catch (IOException e) {
            page = null;
        }
        // A null page covers both a non-200 status and any I/O failure, and both map to -1.
        if (page == null) {
            errorCode = -1;
            return FetchResult.empty();
        }
        FetchResult result = parse(page);
        if (result == null) {
            // Reaching this point means the page was read but not parsed, which the listener sees
            // as -3.
            errorCode = -3;
            return FetchResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        listener.onFetched(result);
    }

    /**
     * The stats page's body, or null for a status other than 200.
     */
    private static String readStatsPage(URL stream) throws IOException {
        // The stream's scheme, host and port are kept, and the path and query are replaced by
        // /7.html. A port of -1, meaning none in the URL, makes the scheme's default port apply.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers answer the stats page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, including other 2xx codes, returns null and so ends as
            // error -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The whole body is buffered before decoding, so a UTF-8 character split across two
            // reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static FetchResult parse(String page) {
        // Tags are removed first, and the limit of 7 keeps commas inside the song title:
        // "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the body is not in the stats format.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The fields map in page order as current, status, peak, max, unique and bitrate. A
            // non-number in any of them makes the whole page unreadable.
            FetchResult result = new FetchResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
