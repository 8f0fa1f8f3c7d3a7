/*
 * Tests AudioCacheService through its controller methods and its commands, checking item state,
 * broadcasts and files on disk. downloaded builds a downloaded entry without any transfer. The
 * delete tests create or block the file at its path to reach each outcome.
 */
package com.quabevo.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.io.File;

public class AudioCacheServiceTest extends ServiceTestCase {
    // A downloaded entry, as a finished download leaves it; returns its file path.
    private String downloaded(String key) {
        this.service.download(key);
        // Drops the start intents that download recorded, so later checks of started services
        // begin empty.
        shadowOf(this.app).clearStartedServices();
        this.service.setPinned(key, true);
        return this.service.getFilePath(key);
    }

    @Test
    public void setStatusProgressAndPinnedChangeTheItem() {
        String key = "http://host/a/song.mp3";
        assertFalse(this.service.isInCache(key));
        this.service.setStatus(key, CacheItem.Status.QUEUED);
        this.service.setProgress(key, 40);
        this.service.setPinned(key, true);
        CacheItem item = this.service.getItem(key);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(40, item.progress);
        assertTrue(this.service.isInCache(key));
        // Pinning alone counts as downloaded, though no file name was ever set, so the path stays
        // empty.
        assertTrue(this.service.isDownloaded(key));
        assertEquals("", this.service.getFilePath(key));
        // Runs what is queued on the main looper before the STATUS_CHANGE broadcast is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = this.broadcast("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.quabevo.newalbum.extra.STATUS"));
        assertEquals(key, change.getStringExtra("com.quabevo.newalbum.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String key = "http://host/a/song.mp3";
        String path = this.downloaded(key);
        // The file is named after the URI's last segment.
        assertTrue(path.endsWith("/song.mp3"));
        // Marking the entry downloaded creates no file, so the test makes one for the delete to
        // remove.
        assertTrue(new File(path).createNewFile());
        this.command("DELETE", new Intent().putExtra("com.quabevo.newalbum.extra.FROM_URI", key));
        this.awaitBroadcast("DELETED");
        assertEquals(path, this.broadcast("DELETED").getStringExtra("com.quabevo.newalbum.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(this.service.isDownloaded(key));

        // A delete still under way when the service is destroyed ends all the same.
        String other = "http://host/a/other.mp3";
        String otherPath = this.downloaded(other);
        assertTrue(new File(otherPath).createNewFile());
        // Clearing the first DELETED makes the wait below see only the second.
        this.broadcasts.clear();
        assertTrue(this.service.delete(other));
        this.controller.destroy();
        this.awaitBroadcast("DELETED");
        assertEquals(otherPath, this.broadcast("DELETED").getStringExtra("com.quabevo.newalbum.extra.TO_PATH"));
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void deleteResetsAGoneFileAndReportsAFailure() throws Exception {
        String gone = "http://host/a/gone.mp3";
        this.downloaded(gone);
        // No file was created at gone's path, yet the delete still clears the entry.
        assertTrue(this.service.delete(gone));
        assertFalse(this.service.isDownloaded(gone));

        // A folder that is not empty can't be deleted.
        String stuck = "http://host/a/stuck.mp3";
        File folder = new File(this.downloaded(stuck));
        // A child turns the path into a folder that File.delete can't remove. An ERROR with the
        // unable_to_delete_file message therefore comes instead of DELETED, and the entry stays
        // downloaded.
        assertTrue(new File(folder, "inside").mkdirs());
        assertTrue(this.service.delete(stuck));
        this.awaitBroadcast("ERROR");
        assertEquals(this.app.getString(R.string.unable_to_delete_file, folder.getPath()), this.broadcast("ERROR").getStringExtra("com.quabevo.newalbum.extra.ERROR_MESSAGE"));
        assertNull(this.broadcast("DELETED"));
        assertTrue(this.service.isDownloaded(stuck));
    }
}
