/*
 * On a background thread, points a MediaMetadataRetriever at the byte range of a bundled sound's
 * descriptor, hands it to reportTags and then closes the descriptor.
 */
package com.evretec.robot.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read, and its offset and length select the sound inside
            // the packed asset file. A failure here is only logged, and reportTags is still
            // called.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        reportTags(retriever);
        try {
            fds[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
