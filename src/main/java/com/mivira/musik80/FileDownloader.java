package com.mivira.musik80;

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

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its worker thread. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES of TOTAL_BYTES) and then DOWNLOADED, ERROR with an ERROR_MESSAGE, or CANCELLED
 * when the service is stopped during the download. Every broadcast carries the extras the
 * download was started with; a failed or cancelled download keeps no file.
 */
public class FileDownloader extends IntentService {
    private static final int PROGRESS_STEP = 64 * 1024;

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
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("com.mivira.musik80.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.mivira.musik80.extra.TO_PATH"));
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.mivira.musik80.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.mivira.musik80.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast(intent, "ERROR", "Unacceptable MIME type " + type);
                return;
            }
            long total = connection.getContentLengthLong();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress - reported >= PROGRESS_STEP || progress == total) {
                        reported = progress;
                        intent.putExtra("com.mivira.musik80.extra.PROGRESS_BYTES", progress);
                        intent.putExtra("com.mivira.musik80.extra.TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", null);
                    }
                }
            }
        } catch (IOException e) {
            file.delete();
            broadcast(intent, "ERROR", e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancelled) {
            file.delete();
            broadcast(intent, "CANCELLED", null);
        } else {
            broadcast(intent, "DOWNLOADED", null);
        }
    }

    /**
     * Sends the broadcast named by what with every extra of the request.
     */
    private void broadcast(Intent request, String what, String error) {
        Intent intent = new Intent("com.mivira.musik80.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (error != null) {
            intent.putExtra("com.mivira.musik80.extra.ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
