/*
 * Looks up a screen's title from its position in the activity_000_classes string array by building
 * a resource name from that entry, and falls back to the app name when none is found.
 */
package com.evretec.robot.sounds;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The string "<class>_activity_title" of that screen, or the app name for an unknown index.
     */
    static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // For the entry "home" this looks for the string resource home_activity_title;
            // getIdentifier returns 0 when no such resource exists.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
