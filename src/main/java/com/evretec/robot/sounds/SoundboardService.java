/*
 * Keeps all of AudioService's behaviour and changes only the prefix of its action names.
 */
package com.evretec.robot.sounds;

/**
 * The AudioService the sound board binds; it answers to its own action names.
 */
public class SoundboardService extends AudioService {

    @Override
    String getActionPrefix() {
        return "com.evretec.robot.sounds.soundboard.action.";
    }
}
