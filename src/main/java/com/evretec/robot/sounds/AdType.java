/*
 * Holds int codes for ad kinds; only AdMob is defined.
 */
package com.evretec.robot.sounds;

/**
 * Ad kinds, as ints.
 */
final class AdType {
    static final int ADMOB = 1;

    private AdType() {
    }
}
