package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files on a background thread. The progress
 * and the outcome of each download are reported through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel requests are acted on in onStartCommand on the main thread. The request is queued as
     * well, so that the start ids stay in order, and onHandleIntent passes over it.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev781143.app1025427.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev781143.app1025427.extra.FROM_URI";
    // tracks the time at which the download task was requested
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev781143.app1025427.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev781143.app1025427.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev781143.app1025427.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev781143.app1025427.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev781143.app1025427.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev781143.app1025427.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev781143.app1025427.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1025427.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1025427.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev781143.app1025427.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1025427.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1025427.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1025427.FileDownloader.broadcast.ERROR";

    /*
     * The following fields relate to the download task currently being handled, and are read
     * from other threads when a cancellation request arrives
     */
    private volatile String sourceUri;
    /**
     * Zero means the request carried no timestamp, which makes any cancel match on time.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    DownloadListener listener;

    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the Uri to disk and returns the resulting file, or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File to = null;
        if (fromUri != null && toPath != null) {
            to = new File(toPath);
            // When the target is a directory, the file name is guessed from the URI; a null guess
            // throws instead of returning null.
            if (to.isDirectory()) {
                String guessedName = URLUtil.guessFileName(fromUri, null, null);
                if (guessedName != null) {
                    to = new File(to, guessedName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file counts as success without any download or
            // DOWNLOADING broadcast.
            if (!overwrite && to.exists()) {
                return to;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Keeps WiFi on while the download runs
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Just in case, no need to crash the app & alert because of this
                        e.printStackTrace();
                    }
                }
                try {
                    String actualToPath = to.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null) {
                        // Caller extras are copied first so the FROM_URI and TO_PATH put
                        // afterwards replace any caller values.
                        broadcastIntent.putExtras(sourceIntent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, actualToPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // The listener is stored before the download starts so onDestroy and a cancel
                    // request can flag it mid-transfer.
                    listener = new DownloadListener(fromUri, new Intent(sourceIntent));
                    // Only IOException is caught here; anything else propagates, while the finally
                    // block still releases the WiFi lock.
                    Downloader.download(fromUri, to, acceptHeader, unacceptableMimeTypes, listener);
                    return to;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                }
            } finally {
                // Checked because acquire may have thrown, leaving nothing to release.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        // Null covers both missing parameters and a failed download whose error was already
        // broadcast.
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the task cancelled so onHandleIntent reports CANCELLED rather than DOWNLOADED.
        cancelled = true;
        // Stop any downloads in progress
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These fields are reassigned per intent on the worker thread, and onStartCommand compares
        // a cancel request against them. A cancel of an earlier download does not carry over.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri != null && toPath != null) {
            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence, even if downloadFile returned a file.
            if (cancelled) {
                // The download was cancelled while it was being handled
                broadcastCancelled(sourceUri, intent);
            } else if (file != null) {
                String extraFromUri = sourceUri;
                String extraToPath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, extraFromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, extraToPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String extraFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Zero when the cancel request carries no timestamp.
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Either one of the two is missing or unset, or the user-requested cancellation
                // came after the current download task was started
                boolean matchesTime = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // Only stop if no Uri was given, or the cancellation matches the current download.
                // onHandleIntent reports it once the download has stopped, and then goes on with
                // the queued requests.
                if (extraFromUri == null || (extraFromUri.length() > 0 && extraFromUri.equals(sourceUri) && matchesTime)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadListener implements Downloader.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MiB. A 100,000,000 byte file gives
            // 5,000,000. A 10,000,000 byte file gives 500,000, so 2,097,152 is used. Before
            // setTotalBytes runs, the total is 0 and 2 MiB is used.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long readBytes) {
            // No progress broadcast once cancelled.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, readBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // The current cancel flag is returned on every call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
