/*
 * Entries live in an access-ordered LinkedHashMap, so every put, and every get of a present key,
 * moves a URI to the recent end, while contains does not; removeEldestEntry evicts from the old
 * end. The setters create a missing entry through item(), which can itself push out the eldest
 * one. Save and load share one record layout: a count, then for each entry the URI, file name,
 * path, downloaded flag, state name and progress.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of cached source URIs: for each one its local file, downloaded flag, state and
 * progress. It holds at most capacity entries and drops the least recently used one beyond that,
 * deleting its downloaded file. It is saved to and loaded from an app-private file. The service
 * uses it on the main thread while the loader and saver run on workers, so every access is
 * synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fileUri, String filePath, boolean result);
    }

    /**
     * Built when the class loads, with the service's capacity at that moment and no delete
     * callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Told after setStatus and setProgressAndStatus; null means no one is told.
     */
    AudioCacheInterface.StatusListener statusListener;
    /**
     * Told of each eviction that tries to delete a file, with File.delete's result; null skips the
     * report but not the delete.
     */
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // true selects access order. Example with capacity 2: put A, put B, get A, put C; the size
        // becomes 3 and the eldest is now B, so B is evicted and A stays.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    // An evicted entry loses its downloaded file too; an entry never downloaded,
                    // or with neither path nor file name, is dropped with nothing deleted.
                    evict(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void evict(String uri, CacheItem item) {
        if (item.downloaded) {
            String path = filePath(item);
            if (path.length() > 0) {
                boolean result = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(uri, path, result);
                }
            }
        }
    }

    /**
     * Any setter on an unknown URI creates its entry here, and that put counts against capacity.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    private String filePath(CacheItem item) {
        // A full path set by setPath wins; otherwise the file name is resolved in getDirectory();
        // with neither the answer is empty.
        if (item.path.length() > 0) {
            return item.path;
        }
        if (item.fileName.length() > 0) {
            return new File(getDirectory(), item.fileName).getPath();
        }
        return "";
    }

    /**
     * Reads the entries saved under filename into this map. A missing file throws
     * FileNotFoundException; a cancelled load stops where it is.
     */
    public void load(Context context, String filename, CancelToken token) throws IOException {
        // FileNotFoundException from openFileInput is not caught here and reaches the caller as
        // is.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            // The token is checked before each record, so a cancel leaves the entries read so far
            // in the map.
            for (int i = 0; i < count && !token.isCancelled(); i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported below as a corrupt file, the same as a short read.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Each put takes the lock on its own and goes through the capacity rule. A file
                // with more records than capacity therefore keeps only the last capacity of them,
                // and the earlier ones are evicted together with their downloaded files.
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        } catch (EOFException | IllegalArgumentException e) {
            throw new IOException("Corrupt cache file " + filename, e);
        }
    }

    /**
     * Writes the entries to filename. The file is replaced only by a save that was not cancelled.
     */
    public void save(Context context, String filename, CancelToken token) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        // Only the entry list is copied under the lock and the writing runs without it, so the map
        // stays usable during a save; the CacheItem objects written are still the live ones.
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        // Writing into a .part file first means an existing save is never left half overwritten.
        String partName = filename + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            // The full count is written first; a cancelled save writes fewer records, but that
            // part file is deleted below and never renamed.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (token.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        File part = context.getFileStreamPath(partName);
        if (token.isCancelled()) {
            part.delete();
        } else if (!part.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /** Copies the entries of other into this map, replacing entries for the same URI. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : new ArrayList<>(other.items.entrySet())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** Returns CacheItem.empty() for an unknown URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    /** Returns null for an unknown URI. */
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : null;
    }

    /**
     * The listener is called after the lock is released, so it never runs while this map is held.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized void setProgress(String uri, int percentage) {
        item(uri).progress = percentage;
    }

    public void setProgressAndStatus(String uri, int percentage, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = percentage;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    /** Downloads go to a folder in the shared Music folder, so other apps can play them too. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /** A name made from the URI's own file name, prefixed with the URI's hash to keep it unique. */
    public String createFileName(String uri) {
        // guessFileName, given no MIME type or disposition, takes the name from the URI's path.
        // The hex hash prefix keeps two URIs with the same last segment apart unless their hashes
        // collide.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized void setFileName(String uri, String fileName) {
        CacheItem item = item(uri);
        item.fileName = fileName;
        // Clears the path so filePath resolves the new name in getDirectory().
        item.path = "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : "";
    }

    /** Returns "" when the URI has no file. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? filePath(item) : "";
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.path = path;
        // The file name follows the path, so getFileName still answers after setPath.
        item.fileName = new File(path).getName();
    }
}
