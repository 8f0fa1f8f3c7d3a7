/*
 * Tests AudioCacheService downloads against an in-process HTTP server on a loopback port, whose
 * response body is the UTF-8 bytes of the request path, so each stored file can be checked against
 * its own URL. Paths starting with /page are served as text/html, /missing with status 404, and
 * /slow declare twice the body length and hold back the second half until the release latch opens.
 * Each test picks a cache file name, starts downloads through a DOWNLOAD command or a direct call,
 * then polls through the base class's await until a status or broadcast appears. It then checks
 * files, broadcasts, request counts and that the service left the foreground.
 */
package com.quabevo.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadsTest extends ServiceTestCase {
    private HttpServer server;
    /**
     * Counts every request handled, across all handler threads; the first test uses it to show
     * that a key already in the cache is not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened once, either by a test or by stopServer, so a /slow handler waiting on it always gets
     * to finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    // /slow.mp3 sends half of its body, then waits for release.
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets a handler blocked on release run alongside the handlers for other requests.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                DownloadsTest.this.requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                byte[] body = path.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // For /slow the declared length is two bodies, so the client sees a partial
                // download until the latch opens: /slow.mp3 is 9 bytes, so 18 are declared.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 2 * body.length : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                    if (path.startsWith("/slow")) {
                        // Pushes the first half to the client before blocking, so the download is
                        // under way and can report progress.
                        out.flush();
                        DownloadsTest.this.release.await();
                        out.write(body);
                    }
                }
                catch (InterruptedException ex) {
                    // handle may only throw IOException, so the interruption is wrapped.
                    throw new java.io.IOException(ex);
                }
            }
        });
        this.server.start();
    }

    @After
    public void stopServer() {
        // Counts down before stopping, so a handler still waiting on /slow is not left blocked.
        this.release.countDown();
        this.server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /**
     * Polls until the item for key in the current cache file has the given status.
     */
    private void awaitStatus(final String key, final CacheItem.Status status) throws Exception {
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloadsTest.this.service.getItem(key).status == status;
            }
        });
    }

    @Test
    public void downloadStoresEachBodyThenSavesAndLeavesTheForeground() throws Exception {
        this.service.setCurrentFile("downloads", false);
        String one = this.url("/a/one.mp3");
        // The same last segment: each key gets a file of its own.
        String two = this.url("/b/one.mp3");
        // Only the first download asks for autoplay; the checks below show this intent was the
        // only broadcast on the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        this.command("DOWNLOAD", new Intent().putExtra("com.quabevo.newalbum.extra.FROM_URI", one).putExtra("com.quabevo.newalbum.extra.AUTOPLAY", true).putExtra("com.quabevo.newalbum.extra.AUTOPLAY_INTENT", autoplay));
        this.command("DOWNLOAD", new Intent().putExtra("com.quabevo.newalbum.extra.FROM_URI", two));
        // SAVED means the cache map was written under the current file name.
        this.awaitBroadcast("SAVED");
        assertEquals("downloads", this.broadcast("SAVED").getStringExtra("com.quabevo.newalbum.extra.FILENAME"));
        assertTrue(AudioCacheLoader.read(this.app, "downloads").isDownloaded(two));
        assertTrue(shadowOf(this.service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(this.app).getBroadcastIntents().size());
        // broadcast returns the last intent of an action, so DOWNLOADING and DOWNLOADED here
        // belong to the second key.
        assertEquals(two, this.broadcast("DOWNLOADING").getStringExtra("com.quabevo.newalbum.extra.FROM_URI"));
        assertEquals(this.service.getFilePath(two), this.broadcast("DOWNLOADED").getStringExtra("com.quabevo.newalbum.extra.TO_PATH"));
        for (String key : new String[] {one, two}) {
            assertTrue(this.service.isDownloaded(key));
            assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(key).status);
            // Each body is its own path, e.g. /b/one.mp3, so equal bytes show that the two keys
            // did not share one file.
            assertArrayEquals(new URL(key).getPath().getBytes("UTF-8"), Files.readAllBytes(new File(this.service.getFilePath(key)).toPath()));
        }

        // A finished key still returns true, but no service is started and ALREADY_IN_CACHE is
        // sent; the request count staying at 2 shows nothing was fetched.
        assertTrue(this.service.download(one));
        assertNull(shadowOf(this.app).peekNextStartedService());
        this.awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(one, this.broadcast("ALREADY_IN_CACHE").getStringExtra("com.quabevo.newalbum.extra.FROM_URI"));
        assertEquals(2, this.requests.get());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void htmlAnd404EndInErrorAndNoStorageInFalse() throws Exception {
        this.service.setCurrentFile("errors", false);
        String page = this.url("/page.mp3");
        String missing = this.url("/missing.mp3");
        // The page has an .mp3 name but an HTML content type, and the error message names that
        // type.
        this.service.download(page);
        this.awaitStatus(page, CacheItem.Status.ERROR);
        assertEquals(page, this.broadcast("ERROR").getStringExtra("com.quabevo.newalbum.extra.FILE"));
        assertTrue(this.broadcast("ERROR").getStringExtra("com.quabevo.newalbum.extra.ERROR_MESSAGE").contains("text/html"));
        this.service.download(missing);
        this.awaitStatus(missing, CacheItem.Status.ERROR);
        assertTrue(this.broadcast("ERROR").getStringExtra("com.quabevo.newalbum.extra.ERROR_MESSAGE").contains("404"));
        // Neither failure leaves a partial file behind.
        assertFalse(new File(this.service.getFilePath(page)).exists());
        assertFalse(new File(this.service.getFilePath(missing)).exists());
        assertTrue(shadowOf(this.service).isForegroundStopped());

        // One that fails after a switch to another cache file ends all the same.
        final String failed = this.url("/missing/b.mp3");
        // The switch comes straight after the download starts, so the request may still be running
        // when the cache file changes.
        this.service.download(failed);
        this.service.setCurrentFile("switched", false);
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DownloadsTest.this.service.isPending(failed);
            }
        });
        assertTrue(shadowOf(this.service).isForegroundStopped());

        // With storage removed, download returns false at once and the service is still out of the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(this.service.download(this.url("/a/one.mp3")));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        this.service.setCurrentFile("first", false);
        String one = this.url("/a/one.mp3");
        this.service.download(one);
        // Switching while the download runs; the result must still land in the map it was started
        // for.
        this.service.setCurrentFile("second", false);
        this.awaitBroadcast("DOWNLOADED");
        assertEquals(one, this.broadcast("DOWNLOADED").getStringExtra("com.quabevo.newalbum.extra.FROM_URI"));
        AudioCacheMap first = AudioCacheLoader.read(this.app, "first");
        assertTrue(first.isDownloaded(one));
        assertTrue(new File(first.getFilePath(one)).exists());
        // The new current map does not hold the key.
        assertFalse(this.service.isInCache(one));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void stoppingTheDownloaderCancelsAndLeavesNoFile() throws Exception {
        this.service.setCurrentFile("cancel", false);
        final String slow = this.url("/slow.mp3");
        this.service.download(slow);
        // The wait below watches the download notification until it shows the file name from the
        // URL.
        final NotificationManager notifications = (NotificationManager)this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // PROGRESS shows the file name in the download notification.
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                return notification != null && "slow.mp3".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
        // started is keyed by class name and filled by runStarted during the waits, so this stops
        // the running downloader.
        this.started.get(FileDownloader.class.getName()).destroy();
        this.awaitStatus(slow, CacheItem.Status.CANCELLED);
        // Released only after cancellation, so the server thread can finish its reply.
        this.release.countDown();
        assertFalse(new File(this.service.getFilePath(slow)).exists());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }
}
