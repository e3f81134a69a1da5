/*
 * Reads the chosen player type from the app's default shared preferences.
 */
package com.evretec.robot.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The "PlayerType" preference, STREAM when it is not set.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
