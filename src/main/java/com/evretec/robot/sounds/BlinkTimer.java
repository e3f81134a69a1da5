/*
 * Keeps one Runnable, fixed at construction, as its only state.
 */
package com.evretec.robot.sounds;

/**
 * Holds the action that blinks the current time. Nothing starts it yet.
 */
final class BlinkTimer {
    private final Runnable action;

    BlinkTimer(Runnable action) {
        this.action = action;
    }
}
