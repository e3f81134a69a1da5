/*
 * Points a MediaMetadataRetriever at a URL on the worker thread and reports its tags through
 * TrackInfoTask.
 */
package com.evretec.robot.sounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound on the web.
 */
class UrlTrackInfoTask extends TrackInfoTask<String> {

    UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers map is empty; a source that fails is only logged, so reportTags still
            // runs and reports nulls.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        reportTags(retriever);
        return null;
    }
}
