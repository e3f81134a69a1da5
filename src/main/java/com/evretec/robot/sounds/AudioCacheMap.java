/*
 * Keeps the cache's URL-to-CacheItem table under the object's lock and names each entry's file
 * after the last path segment of its URL. State changes stamp lastUsed and notify listener;
 * reaching DOWNLOADED triggers trim, which deletes files through FileDeleteTask without holding
 * the lock. save and load turn the table into a JSON array in the app's private files and back;
 * the loader, saver and updater services use them.
 */
package com.evretec.robot.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: URL to CacheItem. Files live in one folder on external storage; their names come
 * from the last segment of the URL. The size limit is kept by deleting the files of the least
 * recently used unpinned entries, each result reported through mapListener.
 */
public class AudioCacheMap {

    public interface AudioCacheMapListener {
        void onFileDeleteResult(String url, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setState, and always called after the lock is released.
     */
    AudioCacheApi.AudioCacheListener listener;
    AudioCacheMapListener mapListener;

    private final long maxSizeBytes;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(int maxSizeMb, AudioCacheMapListener mapListener) {
        // The long factors keep the product from overflowing int: 100 MB gives 104,857,600 bytes.
        this.maxSizeBytes = maxSizeMb * 1024L * 1024L;
        this.mapListener = mapListener;
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String url) {
        return items.containsKey(url);
    }

    /**
     * True for an entry whose download finished: it is pinned or still marked DOWNLOADED.
     */
    synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return (item != null) && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Accepts a URL or a file name; a file name maps to itself.
     */
    String getFilePath(String url) {
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    synchronized String getFileName(String urlFileName) {
        CacheItem item = items.get(urlFileName);
        // A stored name wins, so an entry keeps the file name it was created with.
        if (item != null && item.fileName != null) {
            return item.fileName;
        }
        String name = (urlFileName != null) ? urlFileName : "";
        int end = name.length();
        for (char c : new char[]{'?', '#'}) {
            int index = name.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    String getDirectory() {
        Context context = AndromoApplication.getInstance();
        // getExternalFilesDir returns null when external storage is unavailable; an audio_cache
        // folder under the internal files is used instead.
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getPath();
    }

    String getTempPath(String url) {
        return getFilePath(url) + ".part";
    }

    synchronized void setTempPath(String url, String tempPath) {
        obtain(url).tempPath = tempPath;
    }

    void setState(String url, CacheItem.CacheState state) {
        // Only the table update holds the lock; the listener and trim run after it is released, so
        // listener code never runs while the map is locked.
        synchronized (this) {
            // obtain creates a missing entry, so a state change for an unknown URL adds it.
            CacheItem item = obtain(url);
            item.state = state;
            item.lastUsed = System.currentTimeMillis();
        }
        if (listener != null) {
            listener.onStateChanged(url, state);
        }
        // Only DOWNLOADED triggers trim. The NONE that trim's delete callback sets does not, so
        // trim never recurses through its own callbacks.
        if (state == CacheItem.CacheState.DOWNLOADED) {
            trim();
        }
    }

    synchronized void setPinned(String url, boolean pinned) {
        obtain(url).pinned = pinned;
    }

    synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    void setProgressWithState(String url, int progress, CacheItem.CacheState state) {
        setProgress(url, progress);
        setState(url, state);
    }

    /**
     * Adds the entries of other that this map does not have.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copies other's table under other's lock and then inserts under this lock, so the two
            // locks are never held at the same time. The CacheItem objects are shared between the
            // maps, not copied.
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Every caller already holds the lock. A new entry starts as a fresh CacheItem whose file name
     * is fixed when it is created.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileName(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * Deletes the files of unpinned entries, least recently used first, until the files of all
     * entries fit in the size limit.
     */
    private void trim() {
        final List<String> victims = new ArrayList<>();
        synchronized (this) {
            // Sums the files of all entries, pinned ones too; a missing file has length 0.
            long total = 0;
            List<Map.Entry<String, CacheItem>> unpinned = new ArrayList<>();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                total += new File(getDirectory(), entry.getValue().fileName).length();
                if (!entry.getValue().pinned) {
                    unpinned.add(entry);
                }
            }
            // Oldest lastUsed first. With a 10 MB limit and 14 MB in total, unpinned A (used
            // earlier, 3 MB) is taken, leaving 11 MB, then B (2 MB) is taken, leaving 9 MB, which
            // fits. Pinned files are never taken, so the total can stay above the limit.
            java.util.Collections.sort(unpinned, (a, b) -> Long.compare(a.getValue().lastUsed, b.getValue().lastUsed));
            for (Map.Entry<String, CacheItem> entry : unpinned) {
                if (total <= maxSizeBytes) {
                    break;
                }
                total -= new File(getDirectory(), entry.getValue().fileName).length();
                victims.add(entry.getKey());
            }
        }
        // Deletion runs without the lock in FileDeleteTask. Only a successful delete resets the
        // entry to NONE, and the entry itself stays in the table.
        for (final String url : victims) {
            final String path = getFilePath(url);
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (success) {
                        setState(url, CacheItem.CacheState.NONE);
                    }
                    if (mapListener != null) {
                        mapListener.onFileDeleteResult(url, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Writes every entry to the named file in the app's private files.
     */
    void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock covers only building the JSON; the file is written without it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                            .put("state", item.state.name()).put("pinned", item.pinned)
                            .put("progress", item.progress).put("lastUsed", item.lastUsed));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(fileName);
        // The text goes to a .tmp file that is then renamed over the target, so the target is
        // replaced only after the full text is on disk; a failed rename throws.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; the > 0 test also stops on a read of 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A loaded map takes the current size limit from AudioCacheService and starts with no
        // listeners.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.pinned = object.getBoolean("pinned");
                item.progress = object.getInt("progress");
                item.lastUsed = object.getLong("lastUsed");
                map.items.put(object.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }
}
