/*
 * Holds one process-wide map from ad network name to an on/off flag, which AdBanner reads through
 * getInstance.
 */
package com.evretec.robot.sounds;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks are on, by network name. A network that is not listed is on.
 */
final class AdConfig {

    private static final AdConfig instance = new AdConfig();

    final Map<String, Boolean> networkEnabled = new HashMap<>();

    private AdConfig() {
    }

    static AdConfig getInstance() {
        return instance;
    }
}
