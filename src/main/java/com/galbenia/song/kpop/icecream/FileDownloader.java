/*
 * Downloads run one at a time on the IntentService worker thread. onHandleIntent opens the
 * connection, turns a non-2xx code or a listed content type into an IOException, then streams the
 * body into the target file while sending throttled progress broadcasts. onDestroy sets the
 * volatile cancelled flag on the main thread, and the copy loop checks it before each read, so
 * stopping the service ends the copy after at most one more buffer. Every outcome goes through
 * result and broadcast.
 */
package com.galbenia.song.kpop.icecream;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries
 * the extras of the intent that asked for the download.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.galbenia.song.kpop.icecream.FileDownloader.broadcast.";

    private static final String EXTRA_PREFIX = "com.galbenia.song.kpop.icecream.extra.";

    // PROGRESS goes out at most this often.
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Set on the main thread when the service is stopped; the download in progress then ends as
     * CANCELLED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent carries no URI or path, so nothing is downloaded or broadcast.
        if (intent == null)
            return;

        String fromURI = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));

        broadcast(result(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();

            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();

            // Only 2xx counts as success. For example, a 404 becomes an IOException, so the file
            // is deleted and ERROR is sent.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromURI);

            // "text/html; charset=utf-8" counts as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

            // Only the response side is lowercased, so entries in the list must already be lower
            // case. For example, "Image/PNG; q=1" becomes "image/png".
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + contentType + ": " + fromURI);

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS, since now - 0 is far above
            // 250.
            long lastProgress = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // The flag is tested before each read, so a cancel takes effect between buffers
                // and never in the middle of a write.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();

                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgress = now;
                        broadcast(result(intent, "PROGRESS")
                                  .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes)
                                  .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancelled download leaves a partial file, so it is removed before CANCELLED is
            // sent.
            if (cancelled) {
                file.delete();
                broadcast(result(intent, "CANCELLED"));
            }
            else
                broadcast(result(intent, "DOWNLOADED"));

        } catch (IOException e) {
            // No partial file is left behind.
            file.delete();
            broadcast(result(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        } finally {
            // The connection is released on every path, including errors thrown before the stream
            // was opened.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent result(Intent request, String name) {
        // Copying the request's extras lets receivers match a broadcast to its request by FROM_URI
        // or TO_PATH.
        return new Intent(BROADCAST_PREFIX + name)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
