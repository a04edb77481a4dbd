package com.ralneria.takteriong.insurance.xxmix;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI. The cached files themselves live in one
 * directory on external storage. The map is read by the saver's thread while the service changes
 * it, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface MapCallback {
        void onFileDeleted(String fileName, String cachePath, boolean deleted);
    }

    /**
     * Placeholder for "no map"; a service replaces it with its own map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapCallback mapCallback;
    CacheListener.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    /**
     * Copies every entry of other into this map; an entry of other replaces one with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * The item of fromURI, created when the map has none.
     */
    private CacheItem item(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The listener is told outside the lock, so it may call back into the map.
     */
    public void setStatus(String fromURI, CacheItem.CacheState status) {
        synchronized (this) {
            item(fromURI).state = status;
        }
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromURI, status);
        }
    }

    public synchronized void setCached(String fromURI, boolean cached) {
        item(fromURI).cached = cached;
    }

    public synchronized boolean isCached(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    /**
     * CacheItem.empty() when the map has no item for fromURI.
     */
    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of a cached file. The key is a URI of the map (its item's file name is used) or a
     * bare file name such as an item's localFilename; a URI the map has no file for gives the path
     * createPath would give it.
     */
    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.localFilename.length() > 0) {
            return new File(getDirectory(), item.localFilename).getPath();
        }
        return createPath(key);
    }

    public synchronized void setProgress(String fromURI, int progress) {
        item(fromURI).progress = progress;
    }

    /**
     * The cache directory on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in the cache directory named after the last segment of the URI, without its query
     * or fragment. A bare file name keeps its name.
     */
    public String createPath(String fromURI) {
        String name = fromURI;
        int index = name.indexOf('#');
        if (index >= 0) {
            name = name.substring(0, index);
        }
        index = name.indexOf('?');
        if (index >= 0) {
            name = name.substring(0, index);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Records the file of fromURI; only its name is kept, as the file lies in the cache directory.
     */
    public synchronized void setPath(String fromURI, String path) {
        item(fromURI).localFilename = new File(path).getName();
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeBoolean(item.permanent);
            out.writeUTF(item.localFilename);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.permanent = in.readBoolean();
            item.localFilename = in.readUTF();
            items.put(key, item);
        }
    }
}
