package com.evretec.robot.sounds;

/**
 * A playlist load in progress. Audio366375 only keeps and clears a reference to one; loading is done
 * by Audio366375_PlaylistManager.
 */
final class PlaylistLoadTask {
}
