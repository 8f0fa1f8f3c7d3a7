package com.quabevo.newalbum;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the services that AudioCacheService drives. The work of each start intent runs off the
 * main thread, one intent after another. Its result is handled on the main thread, where the
 * service stops itself once no work is left. Work still unfinished when the service is destroyed
 * ends with a CANCELLED broadcast instead.
 */
abstract class HelperService extends Service {
    /**
     * One thread, so the work of start intents runs one at a time, in the order queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Touched on the main thread only.
    private final List<Intent> unfinished = new ArrayList<Intent>();
    volatile boolean destroyed;

    /**
     * The broadcast that reports result ("SAVED", "ERROR", ...) for the start intent request.
     */
    abstract Intent reply(Intent request, String result);

    /**
     * Runs work off the main thread. What it returns is then run on the main thread, unless the
     * service was destroyed first. An exception that it throws is broadcast as ERROR, with its
     * message in ERROR_MESSAGE.
     */
    final void queue(final Intent intent, final int startId, final Callable<Runnable> work) {
        // Added on the main thread from onStartCommand, before the work can finish.
        this.unfinished.add(intent);
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                Runnable result;
                try {
                    result = work.call();
                }
                catch (Exception ex) {
                    // String.valueOf turns a null message into "null".
                    result = HelperService.this.broadcasting(HelperService.this.reply(intent, "ERROR").putExtra("com.quabevo.newalbum.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage())));
                }
                final Runnable finish = result;
                HelperService.this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // If onDestroy ran first, the intent is gone: its result is dropped and
                        // CANCELLED already went out.
                        if (HelperService.this.unfinished.remove(intent)) {
                            finish.run();
                            // stopSelf(startId) stops the service only when no later start has
                            // arrived.
                            HelperService.this.stopSelf(startId);
                        }
                    }
                });
            }
        });
    }

    final void broadcast(Intent intent) {
        // Each category of a broadcast must be in a receiver's filter, so receivers of these
        // broadcasts need DEFAULT in theirs.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory("android.intent.category.DEFAULT"));
    }

    final Runnable broadcasting(final Intent intent) {
        return new Runnable() {
            @Override
            public final void run() {
                HelperService.this.broadcast(intent);
            }
        };
    }

    // A service started with startForegroundService must call this at once.
    final void goForeground(int notificationId) {
        // Every service uses the "audio_cache" channel and the saving title, downloads included.
        this.startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache").setContentTitle(this.getString(R.string.saving_audio_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    @Override
    public void onDestroy() {
        // Set before shutdownNow, so a running download loop stops at its next read.
        this.destroyed = true;
        this.executor.shutdownNow();
        // CANCELLED goes out for each intent whose result has not run on the main thread.
        for (Intent intent : this.unfinished) {
            this.broadcast(this.reply(intent, "CANCELLED"));
        }
        this.unfinished.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
