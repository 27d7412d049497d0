package com.lannotra.suara.kucing.mp3.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP(S) GET of a URI into a file, reporting progress to a Listener.
 */
public final class DownloadHelper
{
    public interface Listener
    {
        /**
         * Bytes between two onProgress calls. Read after setTotalBytes.
         */
        int progressInterval();

        /**
         * The Content-Length of the reply, or -1 when the server sends none.
         */
        void setTotalBytes(long bytes);

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long progress);
    }

    /**
     * Throws an IOException for an HTTP error status or a reply whose content type is in
     * unacceptableMimeTypes. A stopped transfer deletes the partly written file.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            long interval = listener.progressInterval();
            long received = 0;
            long nextReport = interval;
            boolean stopped = false;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (received >= nextReport) {
                        nextReport = received + interval;
                        stopped = listener.onProgress(received);
                    }
                }
            }
            if (stopped) {
                file.delete();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
