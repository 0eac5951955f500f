/*
 * Keeps per-track download state keyed by track URL in an access-ordered LinkedHashMap, so reads
 * through get count as use and the eldest entry is the least recently used. Every accessor locks
 * the map, and setters create a missing item through track. Eviction happens inside put: it
 * deletes the item's file from the shared external directory and tells the eviction listener.
 * write and read give the binary form that the cache loader, saver and updater exchange through
 * private files.
 */
package com.ralbedor.songs.beehits;

import android.os.Environment;

import com.ralbedor.songs.beehits.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks by key (the track URL), holding at most the given number of items: the least
 * recently used one is evicted and its file deleted.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String filename, boolean deleted);
    }

    /**
     * With capacity 0 every item that is added is evicted at once, so this map never holds
     * anything.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    EvictionListener evictionListener;
    AudioCacheStatusListener statusListener;

    /**
     * The third constructor argument true makes the order follow access rather than insertion.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with capacity 2, adding a third key evicts the least
                // recently used one.
                if (size() <= capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        File file = new File(getDirectory(), item.fileName);
        // An item with no file name, a file that is already gone or a delete that succeeds all
        // count as deleted. The listener is told while the lock is still held, because evict runs
        // inside put.
        boolean deleted = item.fileName.length() == 0 || file.delete() || !file.exists();
        if (evictionListener != null)
            evictionListener.onEvicted(key, file.getPath(), deleted);
    }

    private CacheItem track(String key) {
        // get moves the key to the most recently used end, while containsKey in isTracked does
        // not.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets an empty item rather than null, and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            CacheItem item = track(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        // The listener is called outside the lock, only when the status really changed, and
        // receives the item key.
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        track(key).fileName = fileName;
    }

    /**
     * A file name for the key: the hash of the key before the last part of its path.
     */
    public String generateFileName(String key) {
        // For a key ending in "/audio/my song.mp3?t=1" the query is cut, "my song.mp3" becomes
        // "my_song.mp3", and the hex hash of the whole key, query included, goes in front. Tracks
        // with equal names therefore differ by their prefix.
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public String getPath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + BuildConfig.APPLICATION_ID + "/files/audio_cache").getPath();
    }

    /**
     * Takes over the items of another cache; an item cached here stays unless it is cached there.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        // The other map is copied under its own lock and then applied under this one, so the two
        // locks are never held together.
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // An item cached here is replaced only by one cached there; all other items are
                // taken over. The same CacheItem objects then belong to both maps, and each put
                // can evict as usual.
                if (item == null || !item.cached || entry.getValue().cached)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Format: the item count, then for each item its key, file name, cached flag, status name
        // and progress; read takes them in the same order.
        out.writeInt(items.size());
        // Entries go out least recently used first and read re-adds them in that order, so the
        // order of use survives a save and load.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // Items are merged into what the map already holds, and capacity evictions apply while
        // reading.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = track(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            // valueOf throws IllegalArgumentException for an unknown name, leaving the items read
            // so far in the map.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }
}
