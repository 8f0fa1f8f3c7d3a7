package com.quabevo.newalbum;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache of the current cache file.
 */
public interface AudioCacheController {
    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    void setPinned(String key, boolean pinned);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    /**
     * AudioCacheMap.setStatus calls this on every status set, even when the status is the one
     * already held.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
