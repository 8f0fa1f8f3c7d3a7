/*
 * Runs an Android service that keeps one current in-memory audio cache map and reports progress as
 * local broadcasts. It starts downloads, loads and saves of cache files through separate services.
 * Requests arrive as intents in onStartCommand or as calls through the bound controller interface.
 * Work goes to FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and their
 * result broadcasts come back to the four inner receivers registered in onCreate. Those receivers
 * update the current map, the pending-key set and the active-download counter, and the counter
 * decides when the service leaves the foreground. Maps are shared through the static registry
 * keyed by cache file name, and lastUpdateTime compared with lastSaveTime decides whether the
 * current map still needs saving.
 */
package com.quabevo.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the controller calls by forwarding them to currentMap, and returns empty or false
 * results once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file whose map is currentMap; it starts empty and only setCurrentFile
     * changes it. Download intents carry it, and the downloader receiver compares it to tell
     * results for the current file from results for others.
     */
    String currentFile = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * File whose load is in flight. load() skips a second request for it, and the loader receiver
     * reacts to CANCELLED, FILE_NOT_FOUND and ERROR only for this name, resetting it to empty then
     * and after a LOADED for the current file.
     */
    private String loadingFile;
    /**
     * File whose save is in flight. startSave refuses a second save of it, and the saver receiver
     * ignores results for any other name. Only one save is tracked: starting a save of another
     * file replaces both this and savingTime.
     */
    private String savingFile;
    /**
     * A load asked for while that same file was being saved; it is started once the saver reports
     * SAVED, CANCELLED or ERROR for that file.
     */
    private String pendingLoad = "";
    /**
     * Wall-clock times in milliseconds. lastUpdateTime moves on every status change and after a
     * load. lastSaveTime moves only on a confirmed save, and then to the savingTime recorded when
     * that save started.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private long savingTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Keys of downloads that were queued here or seen DOWNLOADING and have not finished yet. It is
     * null whenever empty, because each removal sets it to null once the set becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests holding the service in the foreground. Each startDownload call
     * that passes the pending check raises it by one, and endRequest or a finishing receiver
     * lowers it, never below 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheController.StatusListener listener;
    /**
     * Static registry of maps by cache file name, shared within the process and outliving each
     * service instance. putCache creates it lazily, so it stays null until the first put.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast that names
     * the failing path. It is declared before currentMap because field initializers run in text
     * order, so the map built below receives a non-null listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Map for currentFile. statusListener is declared after this field and is still null at this
     * point, so onCreate attaches it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(this.deleteListener);

    /**
     * Each status change of the attached map passes through here. It stamps lastUpdateTime, which
     * keeps hasChanged() true until a later save, rebroadcasts STATUS_CHANGE with the status name
     * and key, and forwards to listener when one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.STATUS_CHANGE").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.STATUS", status.name()).putExtra("com.quabevo.newalbum.extra.FILE", key));
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers the map for filename, or removes it when cache is null. Null or empty names are
     * ignored and never create the registry.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null) {
            if (filename.length() <= 0) {
                return;
            }
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Reports whether markNotFound has flagged filename in the private preferences, under
     * notfound_ followed by the name; an empty name gives false. This class only ever writes true
     * to that flag.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() <= 0) {
            return false;
        }
        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return false;
        }
        return preferences.getBoolean("notfound_" + filename, false);
    }

    /**
     * Starts a save of the current map to currentFile only when something changed since the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (this.hasChanged()) {
            this.startSave(this.currentFile, this.currentMap);
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for filename. A null or empty name, a null
     * map, or a save already running for the same name makes it do nothing. The intent carries
     * only the file name, so the map is first registered under that name in the static registry,
     * and savingTime records the start for the SAVED handling.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (map != null && !filename.equals(this.savingFile)) {
                    final Intent service = new Intent(this, AudioCacheSaver.class);
                    putCache(filename, map);
                    service.putExtra("com.quabevo.newalbum.extra.FILENAME", filename);
                    this.savingFile = filename;
                    this.savingTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, service);
                }
            }
        }
    }

    /**
     * Looks up a registered map; it returns null for a null or empty name, before any put, or when
     * nothing is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (caches != null) {
                    return caches.get(filename);
                }
            }
        }
        return null;
    }

    /**
     * Sets the notfound_ flag for filename through apply(), which writes asynchronously; null or
     * empty names are skipped. The loader receiver calls it for a merged-away cache file and for a
     * missing merge source.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null) {
            return;
        }
        if (filename.length() <= 0) {
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putBoolean("notfound_" + filename, true);
        edit.apply();
    }

    // True when the cache was modified after the last completed save.
    private boolean hasChanged() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Builds the download notification once and reuses it, so PROGRESS updates change only the
     * text and the bar. It uses the audio_cache channel, which onCreate creates on Android O and
     * later, and it alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Adds key to the pending set, recreating the set if a receiver has nulled it; adding a key
     * that is already present has no effect.
     */
    private void addPending(String key) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message, for failures that have no
     * text to report.
     */
    final void broadcastError() {
        this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FILE", ""));
    }

    /**
     * Always saves currentMap whatever filename is given, so a SAVE_CACHE request with another
     * name writes the current entries under that name.
     */
    final void save(String filename) {
        this.startSave(filename, this.currentMap);
    }

    /**
     * Does nothing after onDestroy has cleared currentMap, and setStatus below behaves the same
     * way.
     */
    public final void setProgress(String key, int progress) {
        if(this.currentMap != null) {
            this.currentMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if(this.currentMap != null) {
            this.currentMap.setStatus(key, status);
        }
    }

    /**
     * Announces a finished download from fromUri to toPath; both the downloader receiver and the
     * updater receiver send it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FROM_URI", fromUri).putExtra("com.quabevo.newalbum.extra.TO_PATH", toPath));
    }

    /**
     * Makes filename the current cache file. If no map is registered for filename, a fresh empty
     * map is registered and a load is started. The loader's LOADED broadcast later calls back here
     * with merge = true. If a map is already registered, it takes over the listeners and, when
     * merge is set, absorbs the entries of the previous current map.
     */
    final void setCurrentFile(String filename, boolean merge) {
        // The registry entry decides between a first open, which starts a load from storage, and a
        // reopen or a finished load, which reuses the registered map.
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            this.currentMap = new AudioCacheMap(this.deleteListener);
            this.currentMap.statusListener = this.statusListener;
            putCache(filename, this.currentMap);
            this.load(filename);
        }
        else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            // When LOADED calls back with merge set, the registered map can differ from
            // currentMap, which held the entries made while the load ran, and those entries are
            // merged in. The identity check keeps a map from merging into itself, and a switch
            // with merge false leaves the old map untouched.
            if((merge) && this.currentMap != null && cache != this.currentMap) {
                cache.merge(this.currentMap);
            }
            this.currentMap = cache;
        }
        this.currentFile = filename;
    }

    /**
     * Queues a download of key into the current cache file. It returns true if the key is already
     * pending, already cached or queued now, and false when there is no current map, the key is
     * empty or storage is unavailable. overwrite only disables the already-in-cache shortcut,
     * because the downloader itself is always told not to overwrite.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending is not queued twice and does not raise the counter.
        if(this.isPending(key)) {
            return true;
        }
        // The counter is raised and the service goes to the foreground before any check. Each
        // receiver path that finishes a download lowers the counter and leaves the foreground once
        // it reaches 0; a request that queues no download lowers it before it returns.
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
        if(this.currentMap != null && key != null && key.length() > 0) {
            // Example: a key downloaded earlier whose file is still present gets status READY and
            // an ALREADY_IN_CACHE broadcast, the counter goes back down, and the call returns
            // true. If the file has gone, the code falls through and downloads the key again.
            if(!overwrite && this.currentMap.isDownloaded(key)) {
                String filePath = this.currentMap.getFilePath(key);
                if(new File(filePath).exists()) {
                    this.currentMap.setStatus(key, CacheItem.Status.READY);
                    this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FROM_URI", key).putExtra("com.quabevo.newalbum.extra.TO_PATH", filePath));
                    this.endRequest();
                    return true;
                }
            }
            if(StorageUtils.isStorageAvailable()) {
                this.currentMap.setStatus(key, CacheItem.Status.QUEUED);
                new File(this.currentMap.getDirectory()).mkdirs();
                // The status becomes QUEUED before the service starts. The directory is created
                // and the name from createFileName is stored, so getFilePath returns the target
                // that is sent as TO_PATH.
                this.currentMap.setFileName(key, this.currentMap.createFileName(key));
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.quabevo.newalbum.extra.FROM_URI", key);
                service.putExtra("com.quabevo.newalbum.extra.TO_PATH", this.currentMap.getFilePath(key));
                service.putExtra("com.quabevo.newalbum.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.quabevo.newalbum.extra.AUTOPLAY", autoplay);
                // Records the current cache file at request time, so the receiver can recognise
                // results that belong to a cache file the service has since switched away from.
                service.putExtra("com.quabevo.newalbum.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                service.putExtra("com.quabevo.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    service.putExtra("com.quabevo.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                service.putExtra("com.quabevo.newalbum.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                service.putStringArrayListExtra("com.quabevo.newalbum.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(service);
                // The counter stays raised until a DOWNLOADED, CANCELLED or ERROR result from the
                // downloader or the updater lowers it.
                this.addPending(key);
                return true;
            }
        }

        this.endRequest();
        return false;
    }

    /**
     * Lowers the counter and clamps it at 0. At 0 the service leaves the foreground, and
     * stopForeground(true) also removes the notification.
     */
    private void endRequest() {
        if(--this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that file is already loading. A deferred request
     * for the same name is cleared because this load covers it.
     */
    final void load(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.quabevo.newalbum.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(service);
            if(filename.equals(this.pendingLoad)) {
                this.pendingLoad = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FROM_URI", fromUri).putExtra("com.quabevo.newalbum.extra.TO_PATH", toPath));
    }

    /**
     * Sets the map's downloaded flag for key directly; no file is touched.
     */
    public final void setPinned(String key, boolean pinned) {
        if(this.currentMap != null) {
            this.currentMap.setDownloaded(key, pinned);
        }
    }

    final void broadcastErrorMessage(String key, String message) {
        this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.ERROR_MESSAGE", message).putExtra("com.quabevo.newalbum.extra.FILE", key));
    }

    /**
     * Returns false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    public final boolean download(String key) {
        return this.startDownload(key, false, false, null);
    }

    /**
     * Deletes the stored file for a downloaded key in the current map. It returns false when the
     * map is gone, the key is empty, storage is unavailable or the key is not downloaded, and true
     * otherwise. A file that exists is removed later on a task, and the outcome is reported only
     * by broadcast.
     */
    public final boolean delete(final String key) {
        if(this.currentMap != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() && this.currentMap.isDownloaded(key)) {
            final String filePath = this.currentMap.getFilePath(key);
            if(filePath != null && filePath.length() > 0) {
                if(new File(filePath).exists()) {
                    // The map is kept, as onDestroy may clear currentMap before the task ends.
                    final AudioCacheMap map = this.currentMap;
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if(result) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, filePath);
                                return;
                            }

                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so the entry is only reset to not downloaded and
                    // READY, and no DELETED broadcast is sent.
                    this.currentMap.setDownloaded(key, false);
                    this.currentMap.setStatus(key, CacheItem.Status.READY);
                }

                return true;
            }

            // An empty stored path still counts as handled, and nothing is changed.
            return true;
        }

        return false;
    }

    /**
     * The read accessors fall back to an empty item, false or an empty path once onDestroy has
     * cleared currentMap.
     */
    public final CacheItem getItem(String key) {
        return this.currentMap != null ? this.currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isInCache(String key) {
        return this.currentMap != null ? this.currentMap.isInCache(key) : false;
    }

    public final boolean isDownloaded(String key) {
        return this.currentMap != null ? this.currentMap.isDownloaded(key) : false;
    }

    public final String getFilePath(String key) {
        return this.currentMap != null ? this.currentMap.getFilePath(key) : "";
    }

    final void broadcastLoaded(String filename) {
        this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename) {
        this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.CANCELLED").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FILENAME", filename));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder wrapping this service for in-process callers.
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map and the four result
     * receivers. Each receiver is registered only when its field is null, so each one is
     * registered once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This comes first because every broadcast and receiver registration below goes through
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O onward. The download notification is low importance and
        // hidden on the lock screen, with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or the shared EMPTY map is replaced, so this service works on a map of its
        // own.
        if(this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(this.deleteListener);
        }

        // This is done here rather than in the field initializer because statusListener is
        // initialized after currentMap.
        this.currentMap.statusListener = this.statusListener;
        IntentFilter intentFilter;
        if(this.downloaderReceiver == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.quabevo.newalbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quabevo.newalbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quabevo.newalbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quabevo.newalbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quabevo.newalbum.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if(this.saverReceiver == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Save tracking and load tracking start empty, so no earlier file counts as being
            // saved or loaded.
            this.savingFile = "";
        }

        if(this.loaderReceiver == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            this.loadingFile = "";
        }

        if(this.updaterReceiver == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.quabevo.newalbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers first, so no late result reaches the map being released. Clearing
     * savingFile lets the final saveIfChanged start even when a save of the same file was still in
     * flight.
     */
    @Override
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save runs while currentMap is still set.
        this.saveIfChanged();
        // The map can stay in the static registry, so its listeners are detached to stop it
        // calling into this destroyed service.
        if(this.currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }

        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by intent action. START and SET_ITEM do nothing, SAVE_CACHE and LOAD_CACHE
     * default to currentFile when no name is given, and DOWNLOAD and DELETE read FROM_URI.
     * START_NOT_STICKY means the system does not recreate the service after its process is killed
     * unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        if(!intentAction.equals("com.quabevo.newalbum.AudioCache.action.START")) {
            if(intentAction.equals("com.quabevo.newalbum.AudioCache.action.SAVE_CACHE")) {
                String filenameFromIntent = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                if((filenameFromIntent == null || filenameFromIntent.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    filenameFromIntent = this.currentFile;
                }

                // With ONLY_IF_CHANGED set, the save runs only if hasChanged(); without the flag
                // it always runs. Example: with lastUpdateTime 5000 and lastSaveTime 5000 there is
                // no save when the flag is set, and a save when it is not.
                if(!intent.getBooleanExtra("com.quabevo.newalbum.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                    this.save(filenameFromIntent);
                }
            }
            else if(intentAction.equals("com.quabevo.newalbum.AudioCache.action.LOAD_CACHE")) {
                String filenameFromIntent = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                if((filenameFromIntent == null || filenameFromIntent.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    filenameFromIntent = this.currentFile;
                }

                // A file that is being saved is read once the save has ended.
                if(filenameFromIntent != null && filenameFromIntent.equals(this.savingFile)) {
                    this.pendingLoad = filenameFromIntent;
                }
                else {
                    this.load(filenameFromIntent);
                }
            }
            // SET_ITEM is accepted but needs no handling here.
            else if(!intentAction.equals("com.quabevo.newalbum.AudioCache.action.SET_ITEM")) {
                if(intentAction.equals("com.quabevo.newalbum.AudioCache.action.DOWNLOAD")) {
                    // The result of startDownload is not used, since outcomes reach clients as
                    // broadcasts.
                    this.startDownload(intent.getStringExtra("com.quabevo.newalbum.extra.FROM_URI"), intent.getBooleanExtra("com.quabevo.newalbum.extra.OVERWRITE", false), intent.getBooleanExtra("com.quabevo.newalbum.extra.AUTOPLAY", false), intent.getParcelableExtra("com.quabevo.newalbum.extra.AUTOPLAY_INTENT"));
                }
                else if(intentAction.equals("com.quabevo.newalbum.AudioCache.action.DELETE")) {
                    this.delete(intent.getStringExtra("com.quabevo.newalbum.extra.FROM_URI"));
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. For a key that is still pending, this is where the download ends and the
     * counter drops. Otherwise SAVED only rebroadcasts DOWNLOADED, and CANCELLED or ERROR are
     * ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if("com.quabevo.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.quabevo.newalbum.extra.KEY");
                if(key != null) {
                    if(key.length() > 0) {
                        String path = intent.getStringExtra("com.quabevo.newalbum.extra.PATH");
                        // The autoplay intent is sent before the pending check, and a cancelled
                        // PendingIntent is ignored.
                        if(intent.getBooleanExtra("com.quabevo.newalbum.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quabevo.newalbum.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // A key that is still pending has not been finished by the downloader
                        // receiver, as when it was downloaded for another cache file and the
                        // current map did not hold it.
                        if(AudioCacheService.this.isPending(key)) {
                            if(AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            AudioCacheService.this.broadcastDownloaded(key, path);
                            // Example: with two downloads pending the counter is 2. This result
                            // brings it to 1 and the service stays in the foreground. The next
                            // finishing result brings it to 0, starts a save if anything changed
                            // and removes the notification.
                            --AudioCacheService.this.activeDownloads;
                            if(AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }

                            return;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else {
                // CANCELLED and ERROR only end a pending key, without any broadcast, and they
                // follow the same counter rule as SAVED.
                if("com.quabevo.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                    String key = intent.getStringExtra("com.quabevo.newalbum.extra.KEY");
                    if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                else if("com.quabevo.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                    String key = intent.getStringExtra("com.quabevo.newalbum.extra.KEY");
                    if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results to the current map when the download's cache file is current
     * or the current map already holds the key. DOWNLOADED for another file is also forwarded to
     * the updater, and CANCELLED or ERROR still end a pending key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.quabevo.newalbum.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name counts as not current.
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFile);
            if("com.quabevo.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quabevo.newalbum.extra.FROM_URI");
                // Example: for a download requested under cache file a after a switch to b,
                // isCurrentFile is false, so the map for b is touched only if it already holds the
                // key.
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isInCache(fromUri))) {
                    String toPath = intent.getStringExtra("com.quabevo.newalbum.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the key pending even when this instance did not queue it, so later
                    // results for it are handled as an active download.
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.DOWNLOADING").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FROM_URI", fromUri).putExtra("com.quabevo.newalbum.extra.TO_PATH", toPath));
                }
            }

            if("com.quabevo.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quabevo.newalbum.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isInCache(fromUri))) {
                    String toPath = intent.getStringExtra("com.quabevo.newalbum.extra.TO_PATH");
                    // The downloaded flag makes isDownloaded true, which lets a later
                    // startDownload take the already-in-cache shortcut while the file exists.
                    AudioCacheService.this.currentMap.setDownloaded(fromUri, true);
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    if(intent.getBooleanExtra("com.quabevo.newalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quabevo.newalbum.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Computed before the key is removed below, so a pending key still counts. The
                    // counter drops only for the current file or for a key this service has
                    // pending.
                    boolean finishDownload = isCurrentFile || AudioCacheService.this.isPending(fromUri);
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    if(finishDownload) {
                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file; let the updater record it there.
                if(!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.quabevo.newalbum.extra.TO_PATH");
                    if(cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        // A download finished for another cache file is handed to
                        // AudioCacheUpdater with all original extras plus KEY and PATH, and the
                        // updater reports back to the updater receiver. This also runs when the
                        // current map already took the result above.
                        Intent updaterIntent = new Intent("com.quabevo.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra("com.quabevo.newalbum.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.quabevo.newalbum.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.quabevo.newalbum.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                return;
            }

            // PROGRESS only refreshes the shared notification with the target file name and a bar
            // of byte counts.
            if("com.quabevo.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.quabevo.newalbum.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isInCache(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.quabevo.newalbum.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.quabevo.newalbum.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.quabevo.newalbum.extra.TO_PATH");
                    String fileName = "";
                    if(toPath != null) {
                        // Show only the file name part of the target path.
                        int index = toPath.lastIndexOf('/');
                        // Example: /storage/music/track.mp3 gives track.mp3, and a path with
                        // neither kind of separator is shown whole.
                        if(index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }

                        fileName = toPath;
                        if(index >= 0) {
                            fileName = toPath.substring(index + 1);
                        }
                    }

                    // The byte counts are narrowed to int for the bar. The id matches the one
                    // passed to startForeground, so this replaces the foreground notification.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if("com.quabevo.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quabevo.newalbum.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isInCache(fromUri) || AudioCacheService.this.isPending(fromUri))) {
                    // A pending key of a cache file switched away from ends here but stays out of
                    // the current map.
                    if(isCurrentFile || AudioCacheService.this.currentMap.isInCache(fromUri)) {
                        AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // The counter drops for a result for the current file or for a pending key. A
                    // key found only in the current map gets its status but leaves the counter
                    // alone.
                    if(isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if("com.quabevo.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quabevo.newalbum.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.currentMap.isInCache(fromUri) || AudioCacheService.this.isPending(fromUri))) {
                    // A pending key of a cache file switched away from ends here but stays out of
                    // the current map.
                    if(isCurrentFile || AudioCacheService.this.currentMap.isInCache(fromUri)) {
                        AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    }
                    // The error is broadcast whether or not the current map holds the key, and the
                    // downloader's message is used when one is present.
                    String errorMessage = intent.getStringExtra("com.quabevo.newalbum.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Same counter rule as for CANCELLED above.
                    if(isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal load counts only when it is for the current file,
     * and its failures only when they are for loadingFile. A MERGE_AND_DELETE load folds another
     * cache file into the current one and retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.quabevo.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.quabevo.newalbum.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded cache into the current one, then delete its file.
                    if (filename.equals(AudioCacheService.this.currentFile)) {
                        return;
                    }
                    // The map loaded for filename is looked up in the registry; when none is
                    // registered, nothing happens and no broadcast is sent.
                    final AudioCacheMap cache = AudioCacheService.getCache(filename);
                    if (cache != null) {
                        cache.deleteListener = AudioCacheService.this.deleteListener;
                        cache.statusListener = AudioCacheService.this.statusListener;
                        // The current entries are merged into the loaded map, which then replaces
                        // currentMap and is registered under currentFile. Example: with b current
                        // and a loaded, the registry afterwards maps b to the merged map and has
                        // no entry for a.
                        if (cache != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                            cache.merge(AudioCacheService.this.currentMap);
                        }
                        AudioCacheService.this.currentMap = cache;
                        AudioCacheService.putCache(AudioCacheService.this.currentFile, AudioCacheService.this.currentMap);
                        // The source file lives in the app's private files directory. It is
                        // deleted on a task whose result is ignored, then flagged not found and
                        // dropped from the registry.
                        final File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                        final String absolutePath = fileStreamPath.getAbsolutePath();
                        if (fileStreamPath.exists()) {
                            new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public final void onComplete(final boolean deleted) {
                                }
                            }).execute(absolutePath);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (AudioCacheService.caches != null) {
                            AudioCacheService.caches.remove(filename);
                        }
                        // Stamping lastUpdateTime makes hasChanged() true, so the next
                        // saveIfChanged writes the merged map to currentFile. The LOADED broadcast
                        // names the merged-away file, not currentFile.
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(AudioCacheService.this.currentFile)) {
                    // merge true pulls in entries made in the fresh map while the load ran. A
                    // plain LOADED for a file that is no longer current is ignored.
                    AudioCacheService.this.setCurrentFile(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingLoad)) {
                        AudioCacheService.this.pendingLoad = "";
                    }
                    // After a load, lastUpdateTime is stamped so hasChanged() is true and the next
                    // saveIfChanged writes the map back, including any merged entries.
                    AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    // Clearing loadingFile lets a later load of the same file start.
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.quabevo.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.quabevo.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                // A missing merge source is flagged not found and nothing is broadcast. A missing
                // normal load reports a generic error only if it is the file being loaded.
                if (intent.getBooleanExtra("com.quabevo.newalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.quabevo.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                // A failed merge load is dropped without a broadcast.
                if (!intent.getBooleanExtra("com.quabevo.newalbum.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save being tracked. Each end state clears savingFile
     * and then starts any load that was deferred because it targeted the file being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.quabevo.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                // A result for any other name is ignored, including a result for an earlier save
                // that a newer one replaced.
                if (filename == null || !filename.equals(AudioCacheService.this.savingFile)) {
                    return;
                }
                // Only a confirmed save advances lastSaveTime, to the time that save started, so a
                // change made while it ran leaves hasChanged() true. Cancelled or failed saves
                // leave hasChanged() true so the data is saved again later.
                AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.quabevo.newalbum.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.quabevo.newalbum.extra.FILENAME", filename));
                AudioCacheService.this.savingFile = "";
                // Example: a LOAD_CACHE for a while a is being saved sets pendingLoad to a, and
                // this SAVED for a then starts that load.
                if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                    AudioCacheService.this.load(AudioCacheService.this.pendingLoad);
                    AudioCacheService.this.pendingLoad = "";
                }
            }
            else if ("com.quabevo.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                // Cancellation is rebroadcast with the file name before the deferred load runs.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            }
            else if ("com.quabevo.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.quabevo.newalbum.extra.FILENAME");
                // A failed save becomes a generic ERROR broadcast without a file name.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            }
        }
    }
}
