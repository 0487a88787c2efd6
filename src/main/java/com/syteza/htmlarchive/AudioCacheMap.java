package com.syteza.htmlarchive;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by source URL. Each entry keeps the downloaded file's name (inside
 * getDirectory()), the keep-offline flag, the state and the saved playback position. The map is
 * persisted as JSON by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_DIRECTORY = "audio_cache";
    private static String directory;

    public DeleteListener deleteListener;
    public AudioCacheApiListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    /** Sets the cache directory, inside the app's private files directory. */
    public static void init(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), CACHE_DIRECTORY).getAbsolutePath();
    }

    public String getDirectory() {
        return directory != null ? directory : "";
    }

    /** A file-system-safe name for the download of url: a hash of the URL plus its last path segment. */
    public synchronized String createFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        segment = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        String hash = Integer.toHexString(url.hashCode());
        return segment.length() > 0 ? hash + "_" + segment : hash;
    }

    /** The path of the entry's file when key is a URL in the map, otherwise key is taken as a file name in getDirectory(). */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0)
            return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return getDirectory() + "/" + name;
    }

    /** The stored entry, or an empty one that is not added to the map. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized void setCached(String url, boolean cached) {
        obtain(url).cached = cached;
    }

    public synchronized void setFileName(String url, String name) {
        obtain(url).fileName = name;
    }

    public synchronized void setProgress(String url, int ms) {
        obtain(url).progress = ms;
    }

    /** Tells statusListener when the state changes. */
    public void setStatus(String url, CacheItem.CacheState s) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.state != s;
            item.state = s;
        }
        AudioCacheApiListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(url, s);
    }

    /** Copies the other map's entries into this one, replacing entries with the same URL. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.state = from.state;
        item.cached = from.cached;
        item.fileName = from.fileName;
        item.progress = from.progress;
        return item;
    }

    /** Reads a map written by write(OutputStream). */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.isNull("fileName") ? null : o.getString("fileName");
                item.cached = o.optBoolean("cached");
                item.progress = o.optInt("progress");
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                map.items.put(o.getString("url"), item);
            }
        } catch (JSONException e) {
            throw new IOException("Invalid audio cache file: " + e.getMessage(), e);
        }
        return map;
    }

    /** Writes the entries as JSON: {"items":[{"url","fileName","cached","state","progress"}, ...]}. */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject o = new JSONObject();
                o.put("url", entry.getKey());
                o.put("fileName", item.fileName != null ? item.fileName : JSONObject.NULL);
                o.put("cached", item.cached);
                o.put("state", item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
                o.put("progress", item.progress);
                array.put(o);
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
