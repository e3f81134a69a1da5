/*
 * Downloads one URL per request to a local file on the IntentService worker thread, and reports
 * each stage as a local broadcast: downloading, progress, downloaded, error or cancelled. Each
 * broadcast copies the request's extras. onHandleIntent reads the request, and downloadFile holds
 * a WiFi lock while it hands the transfer to HttpDownloader with a ProgressReporter; the outcome
 * is then broadcast. Cancel intents are handled in onStartCommand on the main thread, which sets
 * the volatile cancelled flags that the worker and the reporter read; onDestroy sets the same
 * flags. onCreate must run first, because every broadcast goes through broadcastManager.
 */
package com.evretec.robot.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() { super("FileDownloader"); }

    /** Broadcast messages. */
    private static final String BROADCAST_DOWNLOADING = "com.evretec.robot.sounds.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS    = "com.evretec.robot.sounds.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED  = "com.evretec.robot.sounds.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR       = "com.evretec.robot.sounds.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED   = "com.evretec.robot.sounds.FileDownloader.broadcast.CANCELLED";

    /** Action this IntentService should perform. */
    private static final String ACTION_CANCEL = "com.evretec.robot.sounds.FileDownloader.action.CANCEL";

    /** Intent extras. */
    private static final String EXTRA_FROM_URI              = "com.evretec.robot.sounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH               = "com.evretec.robot.sounds.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER         = "com.evretec.robot.sounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evretec.robot.sounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP             = "com.evretec.robot.sounds.extra.TIMESTAMP";
    /**
     * Extras set by ProgressReporter on PROGRESS broadcasts only.
     */
    private static final String EXTRA_PROGRESS_BYTES        = "com.evretec.robot.sounds.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES           = "com.evretec.robot.sounds.extra.TOTAL_BYTES";
    /**
     * Set only on ERROR broadcasts, next to FROM_URI.
     */
    private static final String EXTRA_ERROR_MESSAGE         = "com.evretec.robot.sounds.extra.ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE             = "com.evretec.robot.sounds.extra.OVERWRITE";

    /** Local broadcast manager */
    LocalBroadcastManager broadcastManager;

    /** ProgressReporter implemented to report HTTP fetch progress */
    ProgressReporter progressReporter; // holder of current one

    /** Flag to indicate that a cancel was received */
    private volatile boolean cancelled;
    /** Details needed to verify cancel */
    private volatile String fromUri;
    /**
     * Zero means the request carried no timestamp. onStartCommand then skips the age check and
     * treats a cancel for the same URI as current.
     */
    private volatile long timestamp;

    @Override
    protected void onHandleIntent(Intent intent) {

        // Read the request parameters
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // fromUri and timestamp go into fields rather than locals because onStartCommand reads
        // them from the main thread to match an incoming cancel against this download.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath   = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is fetched again unless the request sets
        // it to false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Validate the urls:
        if (fromUri == null || toPath == null) {
            // fromUri may itself be null in this error broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Null comes back after an IOException, which downloadFile has already broadcast as an
        // error, so no downloaded broadcast follows.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Check for cancel
        if (this.cancelled) {
            // A cancel wins over the result: even when a file was returned, the request is
            // reported as cancelled, not downloaded.
            broadcastCancelled(fromUri, intent);
        } else {
            // Inform any observers we've completed:
            if (file != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras are copied first, so the explicit FROM_URI and TO_PATH below
                // override them. TO_PATH becomes the resolved file path, which differs from the
                // request when it named a directory.
                if (intent != null) broadcast.putExtras(intent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
        // busy on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel older than the current download does not apply to it
                boolean isCurrent = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
                // A missing URI cancels whatever is being downloaded
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && isCurrent) {
                    this.cancelled = true;
                    // reportProgress returns the reporter's own flag to HttpDownloader, which lets
                    // the transfer in progress see the cancel.
                    if (progressReporter != null) progressReporter.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent is still passed on, so IntentService queues it as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // set cancelled to abort HTTP fetch if it's underway
        this.cancelled = true;
        // Same flags that onStartCommand sets, so a download still running on the worker thread
        // sees the service going away.
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * @param baseIntent : the intent from the incoming service request
     * @return file, if successful, or null
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {
        // If either argument is null, nothing is done and null is returned.
        if (from != null && to != null) {
            File file = new File(to);
            // A directory target gets a file name derived from the source URL; an ordinary path is
            // used as given.
            if (file.isDirectory()) {
                // The name is guessed from the source URL.
                String filename = URLUtil.guessFileName(from, null, null);
                // This is thrown before the try below, so no error broadcast is sent for it.
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, filename);
            }

            // Use overwrite to force download

            if (!overwrite && file.exists()) {

                // An existing file is returned untouched, with no downloading broadcast, and
                // onHandleIntent still reports it as downloaded.
                return file;

            } else {

                // Hold a WiFi lock so the download can continue in the background
                WifiManager.WifiLock wifiLock = null;
                try {

                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                    if (wifiLock != null) {

                        // Not reference counted, so the single release in finally frees the lock
                        // whatever happened to acquire.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Continue without the lock
                            e.printStackTrace();
                        }
                    }

                    // Tell any observers that we've started downloading
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (baseIntent != null) intent.putExtras(baseIntent.getExtras());
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                    broadcastManager.sendBroadcast(intent);

                    // Start downloading
                    progressReporter = new ProgressReporter(from, new Intent(baseIntent));
                    // Download the file
                    HttpDownloader.download(from, file, acceptHeader, unacceptableMimeTypes, progressReporter);

                    // Reached once HttpDownloader returns, also after a cancel. onHandleIntent
                    // checks the flag to choose the broadcast. The reporter stays in the field, so
                    // onStartCommand and onDestroy can flag it.
                    return file;

                } catch (IOException e) {

                    e.printStackTrace();
                    broadcastError(from, e.getMessage(), baseIntent);
                    return null;

                } finally {

                    // Runs on every exit from the try, including a thrown IOException, so the lock
                    // does not outlive this call.
                    if (wifiLock != null) if (wifiLock.isHeld()) wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastError(String fromUri, String errorMsg, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras with an Intent copies that intent's extras, the same effect as the getExtras
        // copy used elsewhere.
        if (baseIntent != null) intent.putExtras(baseIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) intent.putExtras(baseIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports download progress and carries the cancel flag.
     */
    final class ProgressReporter implements HttpDownloader.ProgressListener {

        /**
         * Written by onStartCommand and onDestroy on the main thread and read on the download
         * thread, hence volatile.
         */
        volatile boolean cancelled;  // True if a cancel/destroy has been received

        /**
         * Stays 0 until setTotalBytes is called; progress broadcasts sent before then carry 0 as
         * the total.
         */
        private long totalBytes;
        private String url; // URL being downloaded
        private Intent baseIntent;  // Base intent -- any properties set into this are preserved

        ProgressReporter(String url, Intent baseIntent) {
            this.url = url;
            this.baseIntent = baseIntent;
        }

        /**
         * @return 5% of the total size, but at least 2 MB
         */
        @Override
        public final int getChunkSize() {
            // Example: for 100 MB (104,857,600 bytes), 5% is 5,242,880, so chunks are 5 MB. For 10
            // MB, 5% is 524,288, below 2,097,152, so 2 MB is used. It is also 2 MB while
            // totalBytes is still 0.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        /**
         * @param bytesSoFar
         * @return True if a cancellation has occurred
         */
        @Override
        public final boolean reportProgress(long bytesSoFar) {
            // After a cancel, no more progress is broadcast; only the flag is returned.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null) intent.putExtras(baseIntent.getExtras());

                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesSoFar);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        /** @param totalBytes Total number of bytes for the file being downloaded. */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
