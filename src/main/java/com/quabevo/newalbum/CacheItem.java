package com.quabevo.newalbum;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, whether that file
 * is downloaded, and the entry's status and progress.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * "" means no file and is never null. getFilePath and isFileNameUsed call methods on it.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item of a key that has no entry: READY, not downloaded, no file.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
