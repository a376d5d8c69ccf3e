package com.landetro.xedgepro.xposed;

import android.hardware.display.DisplayManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * Robolectric's display service keeps no brightness (it reads 0 and drops what is set); this
 * shadow keeps the default display's brightness (0 to 1) as the display service would.
 */
@Implements(DisplayManager.class)
public class DisplayBrightness extends ShadowDisplayManager {
    static float brightness = 0.5f;

    @Implementation
    protected float getBrightness(int displayId) {
        return brightness;
    }

    @Implementation
    protected void setBrightness(int displayId, float value) {
        brightness = value;
    }
}
