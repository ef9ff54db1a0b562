package net.mivorio.dev127586.app689033;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Streams a web address into a file, reporting progress after every chunk.
 */
public final class UrlDownloader {

    public interface ProgressListener {
        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    /**
     * Downloads url into toFile. An answer of one of the unacceptable MIME types is refused with an
     * IOException. A download stopped by the listener returns normally; it and a failed one leave
     * no partial file behind.
     */
    public static void download(String url, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // The request is sent here; only 200 is accepted, so 206 and other 2xx answers are
            // refused too.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing: "audio/mpeg; charset=x" becomes
                // "audio/mpeg".
                String mimeType = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException(url + " is " + mimeType + ", not audio");
                    }
                }
            }
            // An unknown length is -1, which is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long written = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    // Progress is reported once a chunk's worth has gathered since the last
                    // report; with 8192-byte reads and a chunk of 10000 that happens at 16384,
                    // 32768 and so on.
                    if (written - reported >= listener.getChunkSize()) {
                        reported = written;
                        stopped = listener.onProgress(written);
                    }
                }
            }
            // A final report covers trailing bytes that have not yet been reported; stopping there
            // still counts as incomplete and deletes the file.
            complete = !stopped && (written == reported || !listener.onProgress(written));
        } finally {
            connection.disconnect();
            if (!complete) {
                // Runs after any exception as well as after a stop; the result of delete is
                // ignored.
                toFile.delete();
            }
        }
    }
}
