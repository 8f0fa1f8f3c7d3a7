/*
 * Tests how AudioCacheService loads, merges, saves and deletes cache files, checking the files in
 * the app's private storage. It drives AudioCacheLoader and AudioCacheSaver through commands and
 * started intents. Cache files are written by hand in the saved JSON form, and awaitFile polls
 * until a file appears or disappears.
 */
package com.quabevo.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

public class CacheFilesTest extends ServiceTestCase {
    private static final String ONE = "http://host/a/one.mp3";
    private static final String TWO = "http://host/a/two.mp3";

    private void writeFile(String name, String json) throws Exception {
        try (OutputStream out = this.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private void awaitFile(final String name, final boolean exists) throws Exception {
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getFileStreamPath is where openFileOutput and openFileInput put a file of that
                // name.
                return CacheFilesTest.this.app.getFileStreamPath(name).exists() == exists;
            }
        });
    }

    @Test
    public void openingAFileMergesWhatWasSetWhileItLoaded() throws Exception {
        // Each entry is [key, file name, downloaded]. TWO is saved as downloaded under
        // old-two.mp3.
        this.writeFile("open", "[[\"" + ONE + "\",\"one.mp3\",true],[\"" + TWO + "\",\"old-two.mp3\",true]]");
        File oldTwo = new File(this.service.currentMap.getDirectory(), "old-two.mp3");
        // The old file must exist for its deletion by the merge to be observed.
        assertTrue(oldTwo.getParentFile().mkdirs() && oldTwo.createNewFile());
        this.service.setCurrentFile("open", false);
        // The load intent is held rather than run, so the changes below happen while the file is
        // loading.
        Intent load = shadowOf(this.app).getNextStartedService();
        // Set while the load is under way.
        this.service.setStatus(ONE, CacheItem.Status.QUEUED);
        this.service.download(TWO);
        shadowOf(this.app).clearStartedServices();
        // TWO is now downloaded in memory as two.mp3, a different name from the one in the file.
        this.service.setPinned(TWO, true);
        this.app.startService(load);
        this.awaitBroadcast("LOADED");
        assertEquals("open", this.broadcast("LOADED").getStringExtra("com.quabevo.newalbum.extra.FILENAME"));
        assertTrue(this.service.isDownloaded(ONE));
        assertTrue(this.service.getFilePath(ONE).endsWith("/one.mp3"));
        // ONE takes its file and downloaded flag from the file but keeps the status set during the
        // load.
        assertEquals(CacheItem.Status.QUEUED, this.service.getItem(ONE).status);
        assertTrue(this.service.getFilePath(TWO).endsWith("/two.mp3"));
        // The file's TWO entry under old-two.mp3 gives way to the in-memory two.mp3, and the old
        // file is deleted.
        this.awaitBroadcast("DELETED");
        assertEquals(oldTwo.getPath(), this.broadcast("DELETED").getStringExtra("com.quabevo.newalbum.extra.TO_PATH"));
        assertFalse(oldTwo.exists());

        // Loading a file that doesn't exist is expected to end in ERROR.
        this.command("LOAD_CACHE", new Intent().putExtra("com.quabevo.newalbum.extra.FILENAME", "missing"));
        this.awaitBroadcast("ERROR");
    }

    @Test
    public void saveCacheWritesTheNamedOrCurrentFileWhenAsked() throws Exception {
        this.service.setCurrentFile("current", false);
        // current has no file yet, so its load ends in ERROR first.
        this.awaitBroadcast("ERROR");
        this.service.setPinned(ONE, true);
        this.service.setStatus(ONE, CacheItem.Status.READY);
        this.command("SAVE_CACHE", new Intent().putExtra("com.quabevo.newalbum.extra.FILENAME", "named"));
        this.awaitBroadcast("SAVED");
        assertEquals("named", this.broadcast("SAVED").getStringExtra("com.quabevo.newalbum.extra.FILENAME"));
        assertTrue(AudioCacheLoader.read(this.app, "named").isDownloaded(ONE));

        // Nothing changed since the last save, so no saver is started.
        this.command("SAVE_CACHE", new Intent().putExtra("com.quabevo.newalbum.extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(this.app).peekNextStartedService());
        this.command("SAVE_CACHE", new Intent());
        // Changed once the save has started: it is saved again.
        Thread.sleep(2);
        // Made after the pause, this change is later in time than the start of the save.
        this.service.setStatus(TWO, CacheItem.Status.QUEUED);
        // Dropping earlier broadcasts makes the wait below catch this save's SAVED.
        this.broadcasts.clear();
        this.awaitBroadcast("SAVED");
        // Without FILENAME, the current file is written.
        assertTrue(AudioCacheLoader.read(this.app, "current").isDownloaded(ONE));
        this.command("SAVE_CACHE", new Intent().putExtra("com.quabevo.newalbum.extra.ONLY_IF_CHANGED", true));
        // The change made after the save began still counts, so a saver starts.
        assertNotNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void destroySavesAChangedMap() throws Exception {
        this.service.setCurrentFile("destroyed", false);
        this.service.setPinned(ONE, true);
        this.service.setStatus(ONE, CacheItem.Status.READY);
        // Destroying the service writes the changed map. The file is polled for since the write
        // runs in the background.
        this.controller.destroy();
        this.awaitFile("destroyed", true);
        assertTrue(AudioCacheLoader.read(this.app, "destroyed").isDownloaded(ONE));
    }

    @Test
    public void aLoadAskedForDuringTheSaveRunsAfterSaved() throws Exception {
        this.service.setCurrentFile("busy", false);
        this.awaitBroadcast("ERROR");
        this.service.setStatus(ONE, CacheItem.Status.READY);
        this.command("SAVE_CACHE", new Intent());
        this.command("LOAD_CACHE", new Intent());
        List<Intent> waiting = shadowOf(this.app).getAllStartedServices();
        // Only the saver was started, and the load waits for it.
        assertEquals(1, waiting.size());
        assertEquals(AudioCacheSaver.class.getName(), waiting.get(0).getComponent().getClassName());
        this.awaitBroadcast("LOADED");
        // The order in the broadcasts list shows the load ran only after the save finished.
        assertTrue(this.broadcasts.indexOf(this.broadcast("SAVED")) < this.broadcasts.indexOf(this.broadcast("LOADED")));
    }

    @Test
    public void mergingAnotherFileDeletesItAndFlagsItNotFound() throws Exception {
        this.writeFile("other", "[[\"" + ONE + "\",\"one.mp3\",true]]");
        this.service.setCurrentFile("main", false);
        this.service.setStatus(TWO, CacheItem.Status.QUEUED);
        // Started directly with MERGE_AND_DELETE, the loader's result is merged into the current
        // map rather than registered under other.
        this.app.startService(new Intent(this.app, AudioCacheLoader.class).putExtra("com.quabevo.newalbum.extra.FILENAME", "other").putExtra("com.quabevo.newalbum.extra.MERGE_AND_DELETE", true));
        this.awaitBroadcast("LOADED");
        assertEquals("other", this.broadcast("LOADED").getStringExtra("com.quabevo.newalbum.extra.FILENAME"));
        assertTrue(this.service.isDownloaded(ONE));
        assertTrue(this.service.isInCache(TWO));
        // After the merge, other is flagged not found, has no registered map, and has its file
        // deleted.
        assertTrue(AudioCacheService.isNotFound(this.app, "other"));
        assertNull(AudioCacheService.getCache("other"));
        this.awaitFile("other", false);

        // A missing file with MERGE_AND_DELETE is flagged not found as well.
        this.app.startService(new Intent(this.app, AudioCacheLoader.class).putExtra("com.quabevo.newalbum.extra.FILENAME", "gone").putExtra("com.quabevo.newalbum.extra.MERGE_AND_DELETE", true));
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioCacheService.isNotFound(CacheFilesTest.this.app, "gone");
            }
        });
    }
}
