/*
 * vibrate() reads a mode from settings. Mode 0 does nothing, mode 1 plays a timed vibration whose
 * length comes from settings, capped at 100 ms, and any other mode goes through the fallback
 * chain. The reflective Method objects are looked up on first use and cached in fields.
 * vibrateMillis can also be called directly and does nothing without a vibrator.
 */
package com.landetro.xedgepro.xposed;

import app.core.ModuleSettings;
import app.util.Constants;
import app.util.Logger;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;

/**
 * Gives feedback through the window policy by trying system haptic feedback first, then a
 * predefined VibrationEffect, then a timed vibration. Does nothing when the device has no vibrator.
 */
class VibrationHelper extends ClassReflector {
    /**
     * The window policy object on which the haptic feedback method is invoked reflectively.
     */
    private final Object policy;
    private final Vibrator vibrator;
    /**
     * Built only on API 21 and up when a vibrator exists, and otherwise null, which is passed on
     * as is.
     */
    private final AudioAttributes audioAttributes;
    private final ModuleSettings settings;

    /**
     * Found on the first performHaptic call through the ClassReflector helpers, and which method
     * it holds depends on the API level.
     */
    private Method performHapticMethod = null;
    private Method vibrationEffectMethod = null;

    VibrationHelper(Object policy, Class<?> policyClass, Context context, ModuleSettings settings) {
        super(policyClass);

        this.policy = policy;
        this.settings = settings;

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            this.vibrator = null;
            this.audioAttributes = null;
            Logger.log("No vibrator.");
        } else {
            this.vibrator = vibrator;
            if (android.os.Build.VERSION.SDK_INT >= 21)
                this.audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build();
            else
                this.audioAttributes = null;
        }
    }

    private boolean performHaptic(int tactile) {
        // haptic feedback constant handed to the system's performHapticFeedback
        int hapticFeedback;
        switch (tactile) {
            case 3:
                // The constant depends on both mode and API level. For example, mode 3 gives 17 on
                // API 30 but 3 on API 27.
                hapticFeedback = (android.os.Build.VERSION.SDK_INT >= 28) ? 17 : 3;
                break;
            case 4:
                hapticFeedback = (android.os.Build.VERSION.SDK_INT >= 21) ? 4 : 3;
                break;
            case 5: hapticFeedback = 0; break;
            default: hapticFeedback = 3; break;
        }

        try {
            // From Android 10 the three-argument performHapticFeedback with a reason string is
            // used, and before that performHapticFeedbackLw with a null first argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (performHapticMethod == null)
                    performHapticMethod = findBestMethod("performHapticFeedback", int.class, boolean.class, String.class);
                // The returned Boolean decides whether vibrate() falls back, and any exception is
                // logged and counts as false.
                return (Boolean) performHapticMethod.invoke(policy, hapticFeedback, true, Constants.HAPTIC_REASON);
            } else {
                if (performHapticMethod == null)
                    performHapticMethod = getMethodByName("performHapticFeedbackLw");
                return (Boolean) performHapticMethod.invoke(policy, null, hapticFeedback, true);
            }
        } catch (Throwable tr) {
            Logger.error(tr);
        }
        return false;
    }

    private void vibrateByType(int tactile) {
        int millis;
        switch (tactile) {
            case 3:
            case 4:
            // Mode 5 gets 50 ms, while modes 3, 4 and any other value get 20 ms.
            default: millis = 20; break;
            case 5: millis = 50; break;
        }
        vibrateMillis(millis);
    }

    private void vibrateBySetting() {
        int millis = settings.getInt(6, 50);
        // Caps the stored length at 100 ms. For example, 250 becomes 100, and the default of 50
        // stays 50.
        vibrateMillis((millis <= 100) ? millis : 100);
    }

    private void vibratePredefined(int tactile) throws Throwable {
        // The effect stays 0 for mode 4 below API 27, mode 5 below API 28 and any unlisted mode.
        int effect = 0;
        switch (tactile) {
            case 3:
                effect = 1;
                break;
            case 4:
                if (Build.VERSION.SDK_INT >= 27)
                    effect = 2;
                break;
            case 5:
                if (Build.VERSION.SDK_INT >= 28)
                    effect = 5;
                break;
        }
        VibrationEffect vibrEffect;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Q, VibrationEffect.get(int) is found through XposedHelpers and cached, because
            // createPredefined arrives with API 29.
            vibrEffect = VibrationEffect.createPredefined(effect);
        } else {
            if (vibrationEffectMethod == null)
                vibrationEffectMethod = XposedHelpers.findMethodExact(VibrationEffect.class, "get", int.class);
            vibrEffect = (VibrationEffect) vibrationEffectMethod.invoke(null, effect);
        }
        // Any exception from here goes to vibrate(), which then falls back to vibrateByType.
        vibrator.vibrate(vibrEffect, audioAttributes);
    }

    void vibrate() {
        if (vibrator == null) return;

        int tactile = settings.getInt(34, 0);
        if (tactile == 0) return;
        if (tactile == 1) {
            vibrateBySetting();
            return;
        }

        // The predefined and timed fallbacks run only when performHaptic returns false, and the
        // predefined effect is tried only from API 26.
        if (!performHaptic(tactile)) {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                try {
                    vibratePredefined(tactile);
                    return;
                } catch (Throwable tr) {
                    // fall back to a plain vibration
                }
            }
            vibrateByType(tactile);
        }
    }

    void vibrateMillis(int millis) {
        // Below API 26 the plain millisecond vibrate is used, without audio attributes.
        if (vibrator == null) return;
        if (android.os.Build.VERSION.SDK_INT >= 26)
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes);
        else
            vibrator.vibrate(millis);
    }
}
