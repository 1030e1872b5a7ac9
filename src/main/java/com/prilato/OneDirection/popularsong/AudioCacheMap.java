/*
 * Keys are audio URIs, and every item's file sits in the one static folder under a name from
 * generateFileName. Setters go through obtainItem, which creates a record on first use, so a
 * setter call alone adds a URI and may evict another. Getters fall back to a default item and
 * never add one. setItemStatus reports each change to statusListener, and entryRemoved reports
 * each eviction to entryRemovedListener; either listener may be null.
 */
package com.prilato.OneDirection.popularsong;

import android.support.v4.util.LruCache;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Map;

/**
 * The download cache of one cache file: a {@link CacheItem} for each audio URI, holding at most
 * maxSize items. The least recently used item is dropped when it is full, and its file deleted.
 */
public class AudioCacheMap extends LruCache<String, CacheItem>
{
    public interface EntryRemovedListener
    {
        void onEntryRemoved(String key, String path, boolean success);
    }

    /**
     * Stands for "no cache"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap nullCacheMap = new AudioCacheMap(1, null);

    /**
     * The folder all downloads go to, whichever cache file lists them; AudioCacheService sets it
     * in onCreate.
     */
    static String folder = "";

    /**
     * Null means evictions still delete files but nobody is told.
     */
    public EntryRemovedListener entryRemovedListener;
    public StatusListener statusListener;

    public AudioCacheMap(int maxSize, EntryRemovedListener entryRemovedListener)
    {
        super(maxSize);
        this.entryRemovedListener = entryRemovedListener;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, CacheItem oldValue, CacheItem newValue)
    {
        // Only an item dropped for room loses its file; a replaced item keeps it.
        if (evicted)
        {
            // The path is rebuilt from the key rather than read from the removed item's fileName.
            String path = getItemPath(key);
            File file = new File(path);
            // A file that is already gone counts as removed, so success is false only when delete
            // fails on a file that exists.
            boolean success = !file.exists() || file.delete();
            if (entryRemovedListener != null)
                entryRemovedListener.onEntryRemoved(key, path, success);
        }
    }

    /**
     * A key with no '/' is taken as a cache file name already, so that a CacheItem's fileName
     * gives the same path as its URI. Other keys become the hex hash of the URI plus its extension.
     */
    static String generateFileName(String key)
    {
        // Example: "a1b2.mp3" comes back unchanged, while a URL ending in "/song.mp3" becomes the
        // hex of its hashCode plus ".mp3".
        if (key.indexOf('/') < 0)
            return key;
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // getFileExtensionFromUrl gives an empty string when the URL has no extension, and then no
        // dot is added.
        return Integer.toHexString(key.hashCode()) + (extension.length() > 0 ? "." + extension : "");
    }

    // the item for key, added as a new record if there is none

    private CacheItem obtainItem(String key)
    {
        // get also marks an existing key as most recently used.
        CacheItem item = get(key);
        if (item == null)
        {
            item = CacheItem.GetDefault();
            item.fileName = generateFileName(key);
            // On a full map this put evicts the least recently used item and so deletes that
            // item's file.
            put(key, item);
        }
        return item;
    }

    public final String getPath()
    {
        return folder;
    }

    public final boolean containsItem(String key)
    {
        return get(key) != null;
    }

    public final CacheItem getItem(String key)
    {
        CacheItem item = get(key);
        // The default item is not stored, so asking about an unknown URI never adds it to the map.
        return item != null ? item : CacheItem.GetDefault();
    }

    public final CacheItem.CacheState getItemStatus(String key)
    {
        return getItem(key).state;
    }

    public final boolean isCached(String key)
    {
        // Unknown URIs report whatever stored value the default item carries.
        return getItem(key).stored;
    }

    public final String getItemPath(String key)
    {
        return new File(folder, generateFileName(key)).getAbsolutePath();
    }

    public final String getItemTempPath(String key)
    {
        return getItem(key).tempPath;
    }

    public final String generateItemTempPath(String key)
    {
        // Example: a final path ending in "abc.mp3" gives a temp path ending in "abc.mp3.tmp".
        // setItemTempPath stores whichever path the caller chose.
        return getItemPath(key) + ".tmp";
    }

    public final void setItemTempPath(String key, String tempPath)
    {
        obtainItem(key).tempPath = tempPath;
    }

    public final void setItemSize(String key, int size)
    {
        obtainItem(key).size = size;
    }

    public final void setItemDownloaded(String key, boolean downloaded)
    {
        obtainItem(key).stored = downloaded;
    }

    public final void setItemStatus(String key, CacheItem.CacheState state)
    {
        obtainItem(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState state)
    {
        obtainItem(key).size = size;
        setItemStatus(key, state);
    }

    /**
     * Puts every item of the other map into this one; where both have a URI, the other map's item
     * is kept.
     */
    public final void mergeCaches(AudioCacheMap other)
    {
        // snapshot copies the other map first, so its least-to-most-recent order is replayed here.
        // Puts beyond this map's capacity evict this map's oldest items and delete their files.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
            put(entry.getKey(), entry.getValue());
    }
}
