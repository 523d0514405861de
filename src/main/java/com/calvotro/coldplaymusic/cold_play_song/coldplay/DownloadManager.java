/*
 * Fetches one HTTP resource into a file in a single blocking call, so it must run off the main
 * thread. download checks the answer before any file is opened, then copy writes it buffer by
 * buffer, and fill makes every buffer full except the last. The DownloadListener picks the buffer
 * size, receives the total and each running count, and can stop the transfer.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a resource over HTTP into a file.
 */
final class DownloadManager
{
    private DownloadManager()
    {
    }

    /**
     * Downloads uri into file with a GET. Throws IOException for an answer other than 2xx or a
     * content type listed in unacceptableMimeTypes. The file is written in buffers of the
     * listener's size, with progress reported after each; a partial file is removed, including
     * when onProgress asks to stop.
     */
    static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
    {
        // openConnection does not connect. getResponseCode below sends the request, so the Accept
        // header has to be set before that call.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Any code outside 200 to 299, such as 404 or 304, fails before a file is opened.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + uri);
            }
            // getContentLength gives -1 when the length is unknown or does not fit an int.
            listener.setTotalBytes(connection.getContentLength());
            copy(connection.getInputStream(), file, listener);
        } finally {
            // disconnect runs on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File file, DownloadListener listener) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        boolean complete = false;
        try {
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytesDownloaded = 0;
            int length;
            while ((length = fill(in, buffer)) > 0) {
                out.write(buffer, 0, length);
                bytesDownloaded += length;
                // With a 65536-byte buffer and a 153600-byte file, progress is reported at 65536,
                // 131072 and 153600.
                if (listener.onProgress(bytesDownloaded)) {
                    return;
                }
            }
            // Set only when the stream ends normally. An early return or an exception leaves it
            // false, so the finally block removes the partial file.
            complete = true;
        } finally {
            out.close();
            // Both streams are closed on every path, and out is closed before the delete.
            in.close();
            if (!complete) {
                file.delete();
            }
        }
    }

    /** Reads until the buffer is full or the stream ends; returns the bytes read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException
    {
        int length = 0;
        int read;
        // One read may return fewer bytes than asked for, so reading repeats until the buffer is
        // full or read returns -1.
        while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) >= 0) {
            length += read;
        }
        return length;
    }

    interface DownloadListener
    {
        /** The size in bytes of the buffer written at a time. */
        int getBufferSize();

        /** Reports the bytes downloaded so far; returns true to stop the download. */
        boolean onProgress(long bytesDownloaded);

        /** The size of the resource, or -1 when the answer does not tell. */
        void setTotalBytes(long total);
    }
}
