/*
 * Gives AsyncTask subclasses one shared way to read title, album, artist and year from a
 * MediaMetadataRetriever and pass them to a listener. A subclass prepares the retriever in
 * doInBackground and calls reportTags there, as UrlTrackInfoTask does, which is why the listener
 * runs on the worker thread. The result type is Void, so nothing goes through onPostExecute.
 */
package com.evretec.robot.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable lookup of a track's details.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    interface Listener {
        /**
         * Called on the task's worker thread; a tag that was not found is null.
         */
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;

    /**
     * A subclass that passes null here, as ShoutcastInfoTask does, must never call reportTags.
     */
    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the tags of the retriever's source, whose setDataSource may have failed, releases it
     * and reports them unless cancelled.
     */
    void reportTags(MediaMetadataRetriever retriever) {
        // Tags start as null, so any tag not read before an exception is reported as null.
        String title = null, album = null, artist = null, year = null;
        try {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The retriever is released whether or not extraction threw, and a failure in release
            // is caught so the report still goes out.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A task cancelled while it was reading reports nothing.
        if (!isCancelled()) {
            listener.onTrackInfo(title, album, artist, year);
        }
    }
}
