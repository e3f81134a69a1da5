/*
 * Has a single constant, so STREAM is the only value a switch can meet.
 */
package com.evretec.robot.sounds;

/**
 * How sounds from the web are played.
 */
enum PlayerType {
    STREAM
}
