/*
 * Opens one GET and rejects a bad status or a banned content type. It then streams the body to
 * disk while the listener learns the expected length and periodic byte counts, and any of those
 * reports can stop the copy. The connection is disconnected on every exit path, including thrown
 * exceptions.
 */
package com.evretec.robot.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with HttpURLConnection.
 */
final class HttpDownloader {

    public interface ProgressListener {
        int getChunkSize();

        /**
         * @return true to cancel the download
         */
        boolean reportProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Writes the body of a GET to the file. An error status or an unacceptable content type throws
     * IOException; a cancel from the listener removes the partial file.
     *
     * @return the file, or null when cancelled
     */
    static File download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 fails before the file is created, so an error page is
            // never written to disk.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            // Reported before any bytes are read; HttpURLConnection gives -1 when the length is
            // unknown.
            listener.setTotalBytes(connection.getContentLengthLong());

            File dir = to.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                long nextReport = listener.getChunkSize();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytesSoFar += n;
                    // Reports come at chunk boundaries rounded up to read sizes. With a chunk size
                    // of 65536 and full 8192-byte reads, the first report is at 65536 bytes and
                    // the next at 131072.
                    if (bytesSoFar >= nextReport) {
                        nextReport = bytesSoFar + listener.getChunkSize();
                        if (listener.reportProgress(bytesSoFar)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                // A final report always follows a complete read, so small files still get one.
                // Returning true here also discards the fully written file.
                if (!cancelled) {
                    cancelled = listener.reportProgress(bytesSoFar);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // Both streams are already closed, so the partial file can be removed.
                to.delete();
                return null;
            }
            return to;
        } finally {
            connection.disconnect();
        }
    }
}
