/*
 * Tests the classes the screens share, each against a fake source: Fetcher against a one-page
 * loopback server, FileTrackInfoTask against tags registered with Robolectric's metadata shadow,
 * and TimeFormatter on plain numbers. The background tasks hand their results to the main looper,
 * so each test idles it in a short polling loop until the results arrive.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the classes the screens share: the stream statistics fetch, the tag reading and the time format.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedTest {

    /**
     * Runs a Fetcher against a server answering the stats page with the status and body, and returns what its
     * listener was told, in order.
     */
    private static List<String> fetch(int status, String page) throws Exception {
        // Port zero lets the system choose a free port, so these tests never compete with
        // StartApp's fixed one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final List<String> told = new ArrayList<>();
        // The Fetcher is given a stream URI; the server only answers /7.html on the same host, so
        // the Fetcher must find the stats page from the stream's host and port.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            new Fetcher(new Fetcher.FetchListener() {
                @Override
                public void onFetched(FetchResult result) {
                    // Success becomes one comma-joined line; the page "3,1,5,100,2,128,…" reads
                    // back as status 1, current 3, unique 2, peak 5, max 100 and bitrate 128, and
                    // the title keeps its own commas.
                    told.add(result == FetchResult.empty() ? "empty"
                            : result.status + "," + result.currentListeners + "," + result.uniqueListeners + ","
                            + result.peakListeners + "," + result.maxListeners + "," + result.bitrate + ","
                            + result.getSongTitle());
                }

                @Override
                public void onError(String failed, int code) {
                    // Errors become the code and whether the failed URI is the one that was passed
                    // in, joined by a space.
                    told.add(code + " " + failed.equals(uri));
                }
            }).execute(uri);
            // The wait goes on while the list is empty or its last entry contains a space, so an
            // error entry alone does not end it before the empty result that follows.
            for (int i = 0; i < 500 && (told.isEmpty() || told.get(told.size() - 1).contains(" ")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            server.stop(0);
        }
        return told;
    }

    @Test
    public void fetcherReadsTheStatsPageAndTellsItsFailuresByCode() throws Exception {
        assertEquals("[1,3,2,5,100,128,Song, with a comma]",
                fetch(200, "<html><body>3,1,5,100,2,128,Song, with a comma</body></html>").toString());
        // A 404 gives code -1 and a page without the numbers gives -3; in both cases the listener
        // then receives the empty result.
        assertEquals("[-1 true, empty]", fetch(404, "gone").toString());
        assertEquals("[-3 true, empty]", fetch(200, "<html><body>no statistics</body></html>").toString());
    }

    @Test
    public void fileTaskHandsOnTheTagsOrNullForATrackItCantRead() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/a.mp3"),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
                new IllegalArgumentException());
        final List<AlbumInfo> infos = new ArrayList<>();
        InfoCallback callback = new InfoCallback() {
            @Override
            public void onInfo(AlbumInfo info) {
                infos.add(info);
            }
        };
        new FileTrackInfoTask(callback).execute("file:///music/a.mp3");
        new FileTrackInfoTask(callback).execute("/music/bad.mp3");
        for (int i = 0; i < 500 && infos.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Artist", infos.get(0).artist);
        // A tag that is missing comes back as "", while a file that can't be read gives null.
        assertEquals("", infos.get(0).album);
        assertNull(infos.get(1));
    }

    @Test
    public void timeFormatterShowsHoursOnlyFromAnHour() {
        // Negative times show as zero; 65999 ms is cut down to 65 s, giving "1:05", and 3725000 ms
        // is one hour, two minutes and five seconds.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
