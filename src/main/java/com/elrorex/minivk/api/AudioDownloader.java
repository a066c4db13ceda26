/*
 * Resolves file names inside the shared Music directory, reports whether external storage is
 * mounted and whether a name is already present there, and downloads a URL to such a file on a new
 * thread for each call. The file's existence is the only cache record, so a failed download
 * deletes whatever it wrote. Listener methods are called on the download thread, not the UI
 * thread.
 */
package com.elrorex.minivk.api;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Saves tracks into the public Music folder on a worker thread.
 */
public class AudioDownloader {
    public interface AudioDownloadProgressListener {
        void onSuccess();

        void onError(String msg);
    }

    private static AudioDownloader current;

    public static AudioDownloader getCurrent() {
        if (current == null)
            current = new AudioDownloader();

        return current;
    }

    private File getFile(String fileName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), fileName);
    }

    public boolean isDownloadStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isCached(String fileName) {
        return getFile(fileName).exists();
    }

    public void beginDownload(final String url, final String fileName, final AudioDownloadProgressListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = getFile(fileName);

                try {
                    // Creates the Music folder if it is absent; if that fails, the error surfaces
                    // when the output stream is opened.
                    file.getParentFile().mkdirs();
                    InputStream in = new URL(url).openStream();
                    FileOutputStream out = new FileOutputStream(file);
                    VK.copy(in, out);
                    out.close();
                    listener.onSuccess();
                } catch (Exception e) {
                    file.delete();
                    listener.onError(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}
