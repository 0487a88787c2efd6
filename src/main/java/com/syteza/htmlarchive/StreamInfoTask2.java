package com.syteza.htmlarchive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Live stream track info: fetches the Shoutcast server's "7.html" status page and parses it
 * into a StreamInfo. A page that is no status page (status -1) or an HTTP error (status -3)
 * counts as a bad page: the callback gets null stream info and onBadHtml(url), a Listener gets
 * onError(url, status). No connection is a failure (TrackInfoTask2.onFailure; a Listener gets
 * status -2, a callback without a failure handler null stream info but no onBadHtml).
 */
public class StreamInfoTask2 extends TrackInfoTask2<String> {
    static final int BAD_PAGE = -1;
    static final int NO_CONNECTION = -2;
    static final int HTTP_ERROR = -3;
    private static final int MAX_PAGE_BYTES = 64 * 1024;
    private static final int TIMEOUT_MILLIS = 15000;

    /** The screens' stream callback. */
    public interface Callback extends TrackInfoTask2.Callback {
        default void onStreamInfo(StreamInfo info) {}
        default void onStart(StreamInfoTask2 task) {}
    }

    /** The screens' TrackInfoListener helpers. Status -1 or -3: the page was bad, remember its URL. */
    public interface Listener {
        void onStreamInfo(StreamInfo info);
        void onError(String html, int status);
    }

    private final Listener listener;
    private volatile String url;
    private volatile int errorStatus;

    public StreamInfoTask2(TrackInfoTask2.Callback cb) {
        super(cb);
        this.listener = null;
    }

    public StreamInfoTask2(StreamInfoTask2.Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback instanceof Callback) {
            ((Callback) callback).onStart(this);
        }
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast serves the stream itself, not its pages, to players
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorStatus = HTTP_ERROR;
                return null;
            }
            StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
            if (info == null) {
                errorStatus = BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorStatus = NO_CONNECTION;
            failure = messageOf(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    void onResult(Object result) {
        StreamInfo info = (StreamInfo) result;
        if (listener != null) {
            if (info != null) {
                listener.onStreamInfo(info);
            } else {
                listener.onError(url, errorStatus);
            }
        }
        if (callback != null && info == null && errorStatus != NO_CONNECTION) {
            callback.onBadHtml(url);
        }
        deliverStreamInfo(info);
    }
}
