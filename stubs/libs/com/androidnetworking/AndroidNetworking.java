/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no registry
 * reachable here serves. Only what this app calls: download(url, dir, name).build().startDownload(listener)
 * fetches the file over HTTP on a background thread, writes it to dir/name and calls back on the main thread.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidNetworking {

    public static DownloadBuilder download(String url, String dirPath, String fileName) {
        return new DownloadBuilder(url, new File(dirPath, fileName));
    }

    public static class DownloadBuilder {
        private final String url;
        private final File file;

        DownloadBuilder(String url, File file) {
            this.url = url;
            this.file = file;
        }

        /**
         * Returns the same builder here, while the library's build() returns a separate request
         * object on which startDownload is called.
         */
        public DownloadBuilder build() {
            return this;
        }

        public void startDownload(final DownloadListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                public void run() {
                    ANError error = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new java.io.IOException("HTTP " + connection.getResponseCode());
                        }
                        file.getParentFile().mkdirs();
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    } catch (Exception e) {
                        error = new ANError(e);
                    }
                    final ANError result = error;
                    main.post(new Runnable() {
                        public void run() {
                            if (result == null) {
                                listener.onDownloadComplete();
                            } else {
                                listener.onError(result);
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
