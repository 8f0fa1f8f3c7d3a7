/*
 * Loads a saved audio cache off the main thread and registers it on the main thread. The queued
 * job parses the file through read. A missing file becomes FILE_NOT_FOUND, and any other exception
 * becomes ERROR through the queue.
 */
package com.quabevo.newalbum;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Reads the cache file named by FILENAME into a map and registers it with AudioCacheService
 * before it broadcasts LOADED; FILE_NOT_FOUND, ERROR and CANCELLED end it otherwise.
 */
public class AudioCacheLoader extends HelperService {
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String name = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
        this.queue(intent, startId, new Callable<Runnable>() {
            @Override
            public final Runnable call() throws IOException, JSONException {
                final AudioCacheMap map;
                try {
                    map = read(AudioCacheLoader.this, name);
                }
                catch (FileNotFoundException ex) {
                    return AudioCacheLoader.this.broadcasting(AudioCacheLoader.this.reply(intent, "FILE_NOT_FOUND"));
                }
                return new Runnable() {
                    @Override
                    public final void run() {
                        // Registering before the broadcast lets a receiver of LOADED find the map
                        // at once.
                        AudioCacheService.putCache(name, map);
                        AudioCacheLoader.this.broadcast(AudioCacheLoader.this.reply(intent, "LOADED"));
                    }
                };
            }
        });
        // Not sticky, so the service is never restarted with a null intent, which onStartCommand
        // would dereference.
        return START_NOT_STICKY;
    }

    // Throws FileNotFoundException when there is no such cache file.
    static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(name)) {
            // The \A delimiter makes the whole stream one token. An empty file makes next throw
            // NoSuchElementException, which the queue reports as ERROR.
            return AudioCacheMap.fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Override
    Intent reply(Intent request, String result) {
        // MERGE_AND_DELETE is echoed, false when absent, so the receiver knows how the loaded map
        // is meant to be used.
        return new Intent("com.quabevo.newalbum.AudioCacheLoader.broadcast." + result).putExtra("com.quabevo.newalbum.extra.FILENAME", request.getStringExtra("com.quabevo.newalbum.extra.FILENAME")).putExtra("com.quabevo.newalbum.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.quabevo.newalbum.extra.MERGE_AND_DELETE", false));
    }
}
