package com.syteza.htmlarchive;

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
 * Downloads one URL to a file over HTTP(S). The body goes to a temporary file next to the target,
 * which is renamed to the target only when the transfer completed, so a failed or stopped download
 * leaves no partial file at the target.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        void setTotalBytes(long total);

        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long done);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader as Accept, follows redirects, and throws an IOException for a non-2xx answer
     * or a Content-Type listed in unacceptableMimeTypes. The listener is given the Content-Length (0
     * when unknown), then the byte count after every chunk and at the end; when it asks to stop, the
     * partial file is deleted and the method returns normally.
     */
    public static void download(String url, File out, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener l) throws IOException {
        HttpURLConnection connection = open(url, acceptHeader);
        File temp = null;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("Download of " + url + " failed: HTTP " + code
                        + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : ""));
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US)))
                        throw new IOException("Download of " + url + " failed: unacceptable content type " + mimeType);
                }
            }
            long total = Math.max(0, connection.getContentLength());
            if (l != null)
                l.setTotalBytes(total);
            long chunk = l != null ? Math.max(1, l.getChunkSize()) : Long.MAX_VALUE;

            File dir = out.getAbsoluteFile().getParentFile();
            temp = File.createTempFile(out.getName() + ".", ".part", dir);
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream os = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        os.write(buffer, 0, n);
                        done += n;
                        if (l != null && done - reported >= chunk) {
                            reported = done;
                            if (l.onProgress(done))
                                return;
                        }
                    }
                } finally {
                    os.close();
                }
            } finally {
                in.close();
            }
            if (l != null && done != reported && l.onProgress(done))
                return;
            if (out.exists() && !out.delete())
                throw new IOException("Unable to replace " + out);
            if (!temp.renameTo(out))
                throw new IOException("Unable to move the download to " + out);
            temp = null;
        } finally {
            if (temp != null)
                temp.delete();
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        if (acceptHeader != null && acceptHeader.length() > 0)
            connection.setRequestProperty("Accept", acceptHeader);
        return connection;
    }
}
