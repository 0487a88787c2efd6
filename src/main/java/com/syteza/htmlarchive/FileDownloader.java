/*
 * Runs downloads one at a time on the IntentService worker thread. It reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries the request's extras plus the source URI. Cancel requests are handled on the main thread
 * in onStartCommand, which sets the volatile cancelled flags of the service and of the current
 * ProgressReporter while the worker is still inside the download. The url and timestamp fields
 * describe the download in progress, so a cancel can be matched against it. onCreate must run
 * before any broadcast because it sets the broadcast manager.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the worker and read by onStartCommand on the main thread, which is why these
     * fields are volatile.
     */
    private volatile String url;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download and kept here so that a cancel or onDestroy can stop the transfer
     * in progress.
     */
    volatile ProgressReporter progressReporter;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called on the main thread for every start request before it is queued, so a cancel takes
     * effect at once instead of waiting behind the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (action != null && action.equals("com.syteza.twiy6.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra("com.syteza.twiy6.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.syteza.twiy6.extra.TIMESTAMP", 0);
                // A cancel is stale only when both timestamps are set and the cancel's is older.
                // With current 200 and cancel 100 this gives false; a cancel of 0 or a current of
                // 0 gives true.
                boolean timestampOK = !(intentTimestamp != 0 && timestamp != 0 && intentTimestamp < timestamp);

                // A cancel without a URI stops whatever is running. One with a URI must name the
                // current url, be non-empty and not be stale.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && timestampOK)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent discards it when it reaches the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // extract information from intent

        if ("com.syteza.twiy6.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset for each request, so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        url = intent.getStringExtra("com.syteza.twiy6.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.syteza.twiy6.extra.TIMESTAMP", 0);
        String filePath = intent.getStringExtra("com.syteza.twiy6.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.syteza.twiy6.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.syteza.twiy6.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.syteza.twiy6.extra.OVERWRITE", true);

        // download file

        if (url != null && filePath != null) {

            File file = downloadFile(url, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the file result, so a cancelled transfer reports CANCELLED and never
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(url, intent);
                return;
            }

            // A null file means an IOException was already broadcast as ERROR. An existing file
            // kept because overwrite is off also counts as downloaded.
            if (file != null) {
                broadcastDownloaded(url, file.getAbsolutePath(), intent);
            }
        }
        else {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String uri, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (uri == null || filePath == null) {
            return null;
        }

        // prepare local file

        File outputFile = new File(filePath);

        // A directory target gets a name guessed from the URL; for example, a URL ending in
        // report.pdf is written as report.pdf inside that directory.
        if (outputFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, filename);
        }

        if (!overwrite && outputFile.exists()) {
            return outputFile; // do not overwrite existing file.
        }

        // acquire wifi lock to keep the network available during the transfer

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {

            if (wl != null) {

                // Not reference counted, so the single release in the finally block frees the lock
                // outright.
                wl.setReferenceCounted(false);

                // If acquire throws UnsupportedOperationException, the download goes on without
                // the lock.
                try {
                    wl.acquire();
                }
                catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }

            // download file

            String toPath = outputFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.syteza.twiy6.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                // The start intent's extras come first so that the explicit FROM_URI and TO_PATH
                // below override them.
                broadcastIntent.putExtras(intent.getExtras());
            }

            broadcastIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.syteza.twiy6.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The reporter gets its own copy of the request intent, which it uses for its progress
            // broadcasts.
            progressReporter = new ProgressReporter(uri, new Intent(intent));

            HttpDownloader.download(uri, outputFile, acceptHeader, unacceptableMimeTypes, progressReporter);

            return outputFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), intent);
            return null;
        }
        finally {
            // Released only if held, because acquire may have failed or been skipped.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }

    private void broadcastDownloaded(String uri, String toPath, Intent intent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteza.twiy6.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.syteza.twiy6.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String uri, Intent intent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteza.twiy6.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String message, Intent intent) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syteza.twiy6.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.syteza.twiy6.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {

        // Signals a download still running on the worker thread that the service is going away.
        cancelled = true;

        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    private final class ProgressReporter implements HttpDownloader.ProgressListener {

        /**
         * Set from the main thread by a cancel or by onDestroy, and read on the worker in
         * onProgress.
         */
        volatile boolean cancelled;

        private String url;
        private long totalBytes;
        private Intent intent;

        ProgressReporter(String uri, Intent fromIntent) {
            super();
            url = uri;
            intent = fromIntent;
        }

        // progress interval: 5% of the total size, but no less than 2 MB
        @Override
        public final int getChunkSize() {
            // For 100 MB (104857600 bytes), 5% is 5242880, which beats the 2 MB floor. For 10 MB,
            // 5% is 524288, so 2097152 is used. With totalBytes still 0, the result is 2 MB.
            return Math.max((int)(this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {

            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {

                String uri = url;
                long totalBytes = this.totalBytes;
                Intent fromIntent = intent;

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syteza.twiy6.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (fromIntent != null) {
                    broadcastIntent.putExtras(fromIntent.getExtras());
                }

                broadcastIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.syteza.twiy6.extra.PROGRESS_BYTES", downloadedBytes);
                broadcastIntent.putExtra("com.syteza.twiy6.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Returning the flag to the caller is how a cancel reaches the download through its
            // progress callback.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until set, in which case the broadcasts carry TOTAL_BYTES 0.
            this.totalBytes = totalBytes;
        }
    }
}
