package com.quabevo.newalbum;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

/**
 * Records a download in a cache file other than the current one: KEY is downloaded at PATH in
 * the file named AUDIO_CACHE_FILENAME. It broadcasts SAVED with the extras it got, or ERROR or
 * CANCELLED.
 */
public class AudioCacheUpdater extends HelperService {
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        this.goForeground(R.id.audio_cache_updater_notification);
        final String name = intent.getStringExtra("com.quabevo.newalbum.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.quabevo.newalbum.extra.KEY");
        final String path = intent.getStringExtra("com.quabevo.newalbum.extra.PATH");
        // A registered map changes on the main thread; otherwise the file is read off it.
        final AudioCacheMap registered = AudioCacheService.getCache(name);
        // A registered map is changed right away, on the main thread, and its JSON is taken here.
        // The worker then only writes it.
        final String json = registered != null ? setDownloaded(registered, key, path).toJson() : null;
        this.queue(intent, startId, new Callable<Runnable>() {
            @Override
            public final Runnable call() throws Exception {
                String text = json;
                if (text == null) {
                    AudioCacheMap map;
                    try {
                        map = AudioCacheLoader.read(AudioCacheUpdater.this, name);
                    }
                    catch (FileNotFoundException ex) {
                        // A missing file starts an empty map, so the file written holds just this
                        // entry.
                        map = new AudioCacheMap(null);
                    }
                    // The read, change and write all run on this service's single worker thread,
                    // so two updates in a row never interleave.
                    text = setDownloaded(map, key, path).toJson();
                }
                AudioCacheSaver.write(AudioCacheUpdater.this, name, text);
                return AudioCacheUpdater.this.broadcasting(AudioCacheUpdater.this.reply(intent, "SAVED"));
            }
        });
        return START_NOT_STICKY;
    }

    private static AudioCacheMap setDownloaded(AudioCacheMap map, String key, String path) {
        // Only the last path part is kept: ".../NewAlbum/song_1.mp3" gives "song_1.mp3".
        // getFilePath rebuilds the directory from getDirectory.
        map.setFileName(key, new File(path).getName());
        map.setDownloaded(key, true);
        return map;
    }

    // Carries every extra of the request: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
    @Override
    Intent reply(Intent request, String result) {
        return new Intent("com.quabevo.newalbum.AudioCacheUpdater.broadcast." + result).putExtras(request);
    }
}
