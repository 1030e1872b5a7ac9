/*
 * Serializable record of one cached audio URI. A new one starts in NONE, not stored, with empty
 * name and path and zero size.
 */
package com.prilato.OneDirection.popularsong;

import java.io.Serializable;

/**
 * What the download cache records for one audio URI: its state, whether its file is stored, the
 * file's name in the cache folder, its size and its temporary path.
 */
public class CacheItem implements Serializable
{
    /**
     * Fixed at 1, so serialized records still read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean stored;
    public String fileName = "";
    public int size;
    public String tempPath = "";

    // a new record: nothing downloaded, state NONE
    public static CacheItem GetDefault()
    {
        return new CacheItem();
    }
}
