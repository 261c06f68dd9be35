package com.mivorio.dev750002.app913480;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache table: track URI to CacheItem, with the files in one cache directory. It is used from
 * the main thread and from the loader, saver and updater threads, so every access holds its lock;
 * listeners are called outside it. Saved as a JSON object, URI to {state, fileName, downloaded,
 * progress}, in an app-private file.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    /** Stands for "no map"; it never gets listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache directory (Android sets java.io.tmpdir to it when the app starts) plus
     * "audio_cache".
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A path for a new file in the directory, with the URI's extension. */
    public String createFilePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return new File(getDirectory(), UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "")).getPath();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return null != item && item.downloaded;
    }

    public synchronized boolean isPending(String uri) {
        return items.containsKey(uri);
    }

    /** The path of the URI's file; a key that is no URI here is taken as a file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = null != item ? item.fileName : key;
        return null == name || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * A new file for the URI is not downloaded yet; the old one is deleted and reported to the
     * DeleteListener.
     */
    public void setFilePath(String uri, String path) {
        String name = new File(path).getName();
        File old;
        synchronized (this) {
            CacheItem item = item(uri);
            if (name.equals(item.fileName)) {
                return;
            }
            old = new File(getDirectory(), item.fileName);
            item.fileName = name;
            item.downloaded = false;
        }
        DeleteListener listener = deleteListener;
        if (old.isFile()) {
            boolean deleted = old.delete();
            if (null != listener) {
                listener.onDelete(uri, old.getPath(), deleted);
            }
        }
    }

    /** A copy of the URI's entry, or a blank one. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        CacheItem copy = new CacheItem();
        if (null != item) {
            copy.state = item.state;
            copy.fileName = item.fileName;
            copy.downloaded = item.downloaded;
            copy.progress = item.progress;
            copy.playbackPosition = item.playbackPosition;
        }
        return copy;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return null != item ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setPlaybackPosition(String uri, int position) {
        item(uri).playbackPosition = position;
    }

    /** Copies the other map's entries into this one, replacing entries for the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (String uri : other.items.keySet()) {
                copies.put(uri, other.getItem(uri));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("fileName", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("progress", item.progress)
                            .put("playbackPosition", item.playbackPosition));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Throws FileNotFoundException when the file is missing. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.fileName = entry.getString("fileName");
                item.downloaded = entry.getBoolean("downloaded");
                item.progress = entry.getInt("progress");
                item.playbackPosition = entry.optInt("playbackPosition");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (null == item) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
