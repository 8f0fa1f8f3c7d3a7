package com.quabevo.newalbum;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a key, the URI of an audio, to its CacheItem. It is used on the main thread. Its saved form
 * is a JSON array of [key, file name, downloaded] entries.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean deleted);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here and creates the entry. Setting only a progress is enough to
     * make isInCache true.
     */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    void setStatus(String key, CacheItem.Status status) {
        this.item(key).status = status;
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int progress) {
        this.item(key).progress = progress;
    }

    void setDownloaded(String key, boolean downloaded) {
        this.item(key).downloaded = downloaded;
    }

    void setFileName(String key, String fileName) {
        this.item(key).fileName = fileName;
    }

    boolean isInCache(String key) {
        return this.items.containsKey(key);
    }

    boolean isDownloaded(String key) {
        return this.getItem(key).downloaded;
    }

    /**
     * This never returns null. For a key with no entry it returns a fresh item that is not stored,
     * so changes to it are lost.
     */
    CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // The one folder for downloaded audio, the same for every map.
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "NewAlbum").getPath();
    }

    String getFilePath(String key) {
        String fileName = this.getItem(key).fileName;
        // An entry with no file name gives "", not the bare directory.
        return fileName.length() > 0 ? this.getDirectory() + "/" + fileName : "";
    }

    /**
     * The URI's last segment, "http://h/a/song.mp3" giving "song.mp3". A key keeps the name it
     * has, and a name that another key uses gets a number: "song_1.mp3".
     */
    String createFileName(String key) {
        String own = this.getItem(key).fileName;
        if (own.length() > 0) {
            return own;
        }
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not taken as an extension: ".mp3" becomes ".mp3_1". Only the last
        // dot splits, so "a.tar.gz" becomes "a.tar_1.gz".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Counts up until a name is free. With "song.mp3" and "song_1.mp3" both taken, the result
        // is "song_2.mp3".
        for (int n = 1; this.isFileNameUsed(name); n++) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : this.items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes over other's entries. A downloaded file of this map is never forgotten: an entry of
     * other that is not downloaded keeps it, and one downloaded under another name has it deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = this.items.get(key);
            // Only a downloaded file of this map needs protecting. Otherwise other's entry simply
            // wins.
            if (mine != null && mine.downloaded) {
                if (!theirs.downloaded) {
                    // Other's entry takes over this map's file, so the file stays recorded.
                    theirs.fileName = mine.fileName;
                    theirs.downloaded = true;
                }
                else if (!theirs.fileName.equals(mine.fileName)) {
                    // The path must be taken before the put below. After it, getFilePath would
                    // give other's file name, not the old file.
                    final String path = this.getFilePath(key);
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onDeleteResult(key, path, deleted);
                            }
                        }
                    }).execute(path);
                }
            }
            // Other's CacheItem object itself goes in, so status and progress come from other and
            // the item is shared with other.
            this.items.put(key, theirs);
        }
    }

    String toJson() {
        JSONArray json = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // Status and progress are not saved. A loaded entry starts READY with progress 0.
            json.put(new JSONArray().put(entry.getKey()).put(entry.getValue().fileName).put(entry.getValue().downloaded));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray json = new JSONArray(text);
        for (int i = 0; i < json.length(); i++) {
            JSONArray entry = json.getJSONArray(i);
            // A repeated key keeps the values of its last entry. An entry with fewer than three
            // elements throws JSONException.
            map.setFileName(entry.getString(0), entry.getString(1));
            map.setDownloaded(entry.getString(0), entry.getBoolean(2));
        }
        return map;
    }
}
