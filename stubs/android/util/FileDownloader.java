// Stand-in for the vendor web-chat SDK (53KF) that the chat library com/example/weblibrary is built on: no registry
// serves it. Only the members the library calls, written from its call sites. Downloads over HTTP on a worker thread
// per file, into a .part file that is renamed when complete.
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import download.listener.DownloadListener;

public class FileDownloader {

    public static class Holder {
        public static final FileDownloader INSTANCE = new FileDownloader();
    }

    /** url → local path of the downloads in progress. */
    public final Map<String, String> downloadTasks = new ConcurrentHashMap<>();

    public void download(final String url, final String path, final DownloadListener listener) {
        if (downloadTasks.putIfAbsent(url, path) != null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                File part = new File(path + ".part");
                try {
                    fetch(url, file, part, listener);
                    downloadTasks.remove(url);
                    listener.onSuccess(path);
                } catch (IOException e) {
                    LogUtils.debug("download failed: " + url + ": " + e);
                    part.delete();
                    downloadTasks.remove(url);
                    listener.onFailure();
                }
            }
        }, "FileDownloader").start();
    }

    private static void fetch(String url, File file, File part, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long max = connection.getContentLengthLong();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = max > 0 ? (int) (done * 100 / max) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent, max);
                    }
                }
            }
            if (max > 0 && done != max) throw new IOException("short download: " + done + " of " + max);
            if (file.exists() && !file.delete() || !part.renameTo(file)) throw new IOException("cannot write " + file);
        } finally {
            connection.disconnect();
        }
    }
}
