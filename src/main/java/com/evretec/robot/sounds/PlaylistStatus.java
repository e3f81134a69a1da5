/*
 * Lists every state Audio366375_PlaylistManager can report, covering loading, expanding and
 * saving, each with its own error and cancelled states.
 */
package com.evretec.robot.sounds;

/**
 * Status of Audio366375_PlaylistManager. The name is stored in preferences and sent with the
 * manager's broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
