/*
 * Streams an HTTP GET response body into a file in 64 KiB reads. Status and content type are
 * checked before the file is opened. The callback is told the total length, then gets onProgress
 * each time the byte count passes the next chunk boundary, and once more at the end. A true answer
 * ends the download. The partial flag links file removal to the finally block.
 */
package com.mivorio.dev781143.app1025427;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI into a file with an HTTP GET, reporting progress to a ProgressCallback.
 */
public class Downloader {

    public interface ProgressCallback {
        /** The number of bytes to read between two onProgress calls. */
        int getChunkSize();

        /** Reports the bytes read so far; returns true to stop the download. */
        boolean onProgress(long readBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Throws an IOException for a failed request or a content type in unacceptableMimeTypes
     * (e.g. an HTML error page). A download stopped by the callback returns normally. The file is
     * removed when a started download did not complete.
     */
    public static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Set once the file is opened, and cleared again when the download completes.
        boolean partial = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division accepts any 2xx code: 206 / 100 = 2 passes, while 301 / 100 = 3
            // throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters is compared, in lowercase: "Text/HTML;
                // charset=utf-8" becomes "text/html", so the set's entries must be lowercase.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // getContentLength gives -1 when the length is unknown, which is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[64 * 1024];
            long readBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                // This is set only after both streams opened, so a failure to connect or to create
                // the file leaves any existing file untouched.
                partial = true;
                long chunkEnd = callback.getChunkSize();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    readBytes += n;
                    // With a chunk size of 100000, the first report comes when the count reaches
                    // 131072 after two full reads, and the next boundary becomes 231072.
                    if (readBytes >= chunkEnd) {
                        if (callback.onProgress(readBytes)) {
                            // Returning here leaves partial true, so finally deletes the bytes
                            // written so far.
                            return;
                        }
                        chunkEnd = readBytes + callback.getChunkSize();
                    }
                }
                // This final report carries the full count. A true answer here also deletes the
                // finished file.
                if (callback.onProgress(readBytes)) {
                    return;
                }
            }
            partial = false;
        } finally {
            connection.disconnect();
            if (partial) {
                to.delete();
            }
        }
    }
}
