/*
 * Each start intent is queued and downloaded on the single worker thread. download broadcasts
 * DOWNLOADING and throttled PROGRESS itself from that thread, and returns the DOWNLOADED reply,
 * which the queue broadcasts on the main thread. Every failure is thrown and reported by the queue
 * as ERROR: an HTTP status outside 2xx, an unacceptable content type, a cancel or a failed rename.
 */
package com.quabevo.newalbum;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one start intent after another. It broadcasts
 * DOWNLOADING, PROGRESS and then DOWNLOADED, ERROR or CANCELLED, each with all the extras of its
 * start intent.
 */
public class FileDownloader extends HelperService {
    // PROGRESS is sent at most this often.
    private static final long PROGRESS_INTERVAL_MS = 500;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        this.queue(intent, startId, new Callable<Runnable>() {
            @Override
            public final Runnable call() throws IOException {
                return FileDownloader.this.broadcasting(FileDownloader.this.download(intent));
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * The body is written beside TO_PATH and takes its place only when it is whole, so that no
     * partial file stays.
     */
    private Intent download(Intent request) throws IOException {
        this.broadcast(this.reply(request, "DOWNLOADING"));
        String toPath = request.getStringExtra("com.quabevo.newalbum.extra.TO_PATH");
        File part = new File(toPath + ".part");
        // A URI that isn't http or https fails this cast, and the queue reports that as ERROR too.
        HttpURLConnection connection = (HttpURLConnection)new URL(request.getStringExtra("com.quabevo.newalbum.extra.FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra("com.quabevo.newalbum.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps only the class of the status: 404 gives 4 and is rejected,
            // while 206 gives 2 and passes.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.quabevo.newalbum.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // A prefix match, so text/html also rejects text/html; charset=UTF-8.
                    if (contentType.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }
            // getContentLength gives -1 when the size is unknown. Once clamped, TOTAL_BYTES is
            // then 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long nextProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // onDestroy sets the flag, so a cancel stops the copy within one read. Its
                    // CANCELLED comes from onDestroy, not from this exception.
                    if (this.destroyed) {
                        throw new IOException("Cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() >= nextProgress) {
                        // With chunks at 1000, 1200 and 1600 ms, PROGRESS goes out at 1000 and
                        // 1600 only. The last bytes may thus go unreported before DOWNLOADED.
                        nextProgress = System.currentTimeMillis() + PROGRESS_INTERVAL_MS;
                        this.broadcast(this.reply(request, "PROGRESS").putExtra("com.quabevo.newalbum.extra.PROGRESS_BYTES", done).putExtra("com.quabevo.newalbum.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            return this.reply(request, "DOWNLOADED");
        }
        finally {
            // After a successful rename the part file is gone and this does nothing. On failure it
            // removes the partial body.
            part.delete();
            connection.disconnect();
        }
    }

    @Override
    Intent reply(Intent request, String result) {
        // Copying every request extra lets a receiver match the broadcast to its request by
        // FROM_URI or TO_PATH.
        return new Intent("com.quabevo.newalbum.FileDownloader.broadcast." + result).putExtras(request);
    }
}
