package com.mivorio.dev137436.app234805;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL over HTTP and saves the response to a file, reporting progress as it goes. */
public final class DownloadHelper {

    /** Told the size, then the bytes saved so far every step; returns true to stop the download. */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressStep();

        boolean onProgress(long downloadedBytes);
    }

    private DownloadHelper() {
    }

    /** Opens a GET request for the URL, accepting the given type; the user agent is sent when not null. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return (HttpURLConnection) connection;
    }

    /** True when the response's content type is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        return types.contains(type);
    }

    /**
     * Saves the response body to the file. Progress is reported every step and at the end; when the
     * listener asks to stop, this returns with the file as far as it got.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            listener.setTotalBytes(connection.getContentLengthLong());
            long step = listener.getProgressStep();
            long saved = 0;
            long next = step;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                saved += read;
                if (saved >= next) {
                    next += step;
                    if (listener.onProgress(saved)) {
                        return;
                    }
                }
            }
            listener.onProgress(saved);
        } finally {
            connection.disconnect();
        }
    }
}
