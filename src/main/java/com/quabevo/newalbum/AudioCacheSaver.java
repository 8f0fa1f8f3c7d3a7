/*
 * Saves an audio cache in two steps. The map is turned into JSON on the main thread when the
 * command arrives, and the queued job writes that text off the main thread and returns the SAVED
 * broadcast.
 */
package com.quabevo.newalbum;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file and
 * broadcasts SAVED, or ERROR or CANCELLED.
 */
public class AudioCacheSaver extends HelperService {
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        this.goForeground(R.id.audio_cache_saver_notification);
        final String name = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
        // The saved form is taken here, on the main thread, where the map changes.
        final AudioCacheMap map = AudioCacheService.getCache(name);
        final String json = map != null ? map.toJson() : null;
        this.queue(intent, startId, new Callable<Runnable>() {
            @Override
            public final Runnable call() throws IOException {
                // A missing map is thrown inside the job, so the queue turns it into an ERROR
                // broadcast carrying this message.
                if (json == null) {
                    throw new IllegalStateException("No audio cache named " + name);
                }
                write(AudioCacheSaver.this, name, json);
                return AudioCacheSaver.this.broadcasting(AudioCacheSaver.this.reply(intent, "SAVED"));
            }
        });
        return START_NOT_STICKY;
    }

    static void write(Context context, String name, String json) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Override
    Intent reply(Intent request, String result) {
        // Only FILENAME is echoed, which is how a receiver tells saves of different files apart.
        return new Intent("com.quabevo.newalbum.AudioCacheSaver.broadcast." + result).putExtra("com.quabevo.newalbum.extra.FILENAME", request.getStringExtra("com.quabevo.newalbum.extra.FILENAME"));
    }
}
