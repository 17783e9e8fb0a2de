/*
 * Runs each download request in turn on the service's one worker thread and reports its steps as
 * local broadcasts named DOWNLOADING, PROGRESS, CANCELLED, DOWNLOADED or ERROR. A cancel takes two
 * paths: onStartCommand notes its uri in cancelled on the main thread at once, so the copy loop in
 * onHandleIntent can see it mid-download, and later the same intent reaches onHandleIntent, where
 * it only clears the note. Any IOException, including a non-2xx status or a refused content type,
 * deletes the partial file and becomes an ERROR broadcast.
 */
package com.zalveto.bash;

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
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another. Every broadcast carries the
 * request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). The
 * file is written beside TO_PATH and moved there only when complete, so a file at TO_PATH is
 * always whole.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.zalveto.bash.FileDownloader.action.CANCEL";

    /**
     * Uris whose download is to stop. A cancel is noted as soon as it arrives, so the download in
     * progress sees it; the cancel then waits in the queue behind that download and clears the
     * note.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs before the intent joins the worker's queue, which is why a cancel is noted here;
     * passing it on to super still queues it in order.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every extra of the request is copied onto the event so listeners can match it to their
     * download; progress and total are byte counts, with total 0 when the length is unknown.
     */
    private void broadcast(Intent request, String event, long progress, long total) {
        Intent intent = new Intent("com.zalveto.bash.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra("com.zalveto.bash.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.zalveto.bash.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.zalveto.bash.extra.FROM_URI");
        if (fromUri == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        // A cancel that arrived before this request's turn stops it before any connection is
        // opened, and removing the uri uses up the note.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED", 0, 0);
            return;
        }
        broadcast(intent, "DOWNLOADING", 0, 0);
        String toPath = intent.getStringExtra("com.zalveto.bash.extra.TO_PATH");
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.zalveto.bash.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so 200 to 299 pass while 304 or 404
            // throw.
            if ((code / 100) != 2) {
                throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
            }
            // The type without its parameters, such as "text/html" of "text/html; charset=utf-8".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zalveto.bash.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type)) {
                throw new IOException(getString(R.string.download_unacceptable_type, type));
            }
            // getContentLength gives -1 when the server sends no length, which becomes 0 here.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgressTime = 0;
            boolean isCancelled = false;
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per buffer read, so a cancel takes effect when the next
                    // chunk arrives, and that chunk is not written.
                    if (cancelled.remove(fromUri)) {
                        isCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most twice a second.
                    long now = System.currentTimeMillis();
                    // Because lastProgressTime starts at 0, the first chunk always sends a
                    // PROGRESS event.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcast(intent, "PROGRESS", bytes, total);
                    }
                }
            } finally {
                // Closing in finally also runs when a read or write throws, so the catch below can
                // delete the part file.
                out.close();
                in.close();
            }
            if (isCancelled) {
                part.delete();
                broadcast(intent, "CANCELLED", bytes, total);
                return;
            }
            File file = new File(toPath);
            // The old file is deleted first because File.renameTo does not replace an existing
            // file on every platform; a failed rename becomes an ERROR.
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException(toPath);
            }
            broadcast(intent, "DOWNLOADED", bytes, total);
        } catch (IOException e) {
            part.delete();
            // The error extra goes on a copy, so the request intent itself is left as it was.
            Intent error = new Intent(intent);
            // Some exceptions have no message, so the text falls back to toString.
            error.putExtra("com.zalveto.bash.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            broadcast(error, "ERROR", 0, 0);
        } finally {
            // This runs on every path once the connection exists, including the early return after
            // a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
