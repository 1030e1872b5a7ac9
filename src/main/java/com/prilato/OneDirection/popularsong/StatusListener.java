/*
 * Callback for cache status changes, given the item's key and each new CacheState.
 */
package com.prilato.OneDirection.popularsong;

/**
 * Told of every status set on an item of an {@link AudioCacheMap}.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
