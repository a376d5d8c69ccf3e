/*
 * Sets and steps screen brightness through one abstract API with two backends. One is a table of
 * integer SCREEN_BRIGHTNESS values written through SettingsHelper. The other, on API 31+ only, is
 * a float 0..1 backend that calls hidden DisplayManager getBrightness/setBrightness by reflection.
 * Both map levels to brightness quadratically, so the steps are finer at the dim end. getInstance
 * lazily builds and caches a default backend with 16 levels and an alternate, interactive one with
 * 32 table or 64 float levels. Any float-backend failure calls resetBackend, which disables float
 * brightness for the process and clears both caches, so the next getInstance builds table
 * backends.
 */
package com.landetro.xedgepro.xposed;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;

import app.util.LevelHelper;
import app.util.Logger;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;

abstract class BrightnessController {
    private static final boolean useFloatBrightness = Build.VERSION.SDK_INT >= 30;
    /**
     * Starts true on API 30+ and is only ever set false, by resetBackend. createBackend also
     * requires API 31, so on API 30 this flag alone never selects the float backend.
     */
    private static boolean floatBrightnessEnabled = useFloatBrightness;

    private static class TableBrightnessController extends BrightnessController {
        private final int[] brightnessTable;
        private static final int minBrightness = LevelHelper.MIN_BRIGHTNESS;
        private static final int maxBrightness = LevelHelper.MAX_BRIGHTNESS;

        TableBrightnessController(final boolean interactive) {
            // The table holds levelCount + 1 entries, so getMaxLevel returns 32 or 16.
            final int levelCount = interactive ? 32 : 16;
            brightnessTable = buildBrightnessTable(levelCount);
        }

        /**
         * Rounds up: it returns the first entry at or above the given brightness. A brightness
         * between entries 4 and 5 maps to 5, and one above the last entry maps to the last index.
         */
        private int indexForBrightness(final int brightness) {
            for (int i = 0; i < brightnessTable.length; ++i) {
                if (brightnessTable[i] >= brightness) {
                    return i;
                }
            }

            return brightnessTable.length - 1;
        }

        private static int[] buildBrightnessTable(final int levelCount) {
            int[] result = new int[levelCount + 1];

            // Entry i is k·i² + min with k = (max − min)/n², so the middle level n/2 sits only a
            // quarter of the range above min, and the steps widen toward max.
            final float k = (float) (maxBrightness - minBrightness) / (levelCount * levelCount);

            // compute brightness non-linearly
            result[0] = minBrightness;
            result[levelCount] = maxBrightness;
            for (int i = 1; i < levelCount; ++i) {
                final int brightness = (int)(k * i * i + minBrightness);
                // Truncating to int can give an entry equal to or below the one before it. Bumping
                // it to previous + 1 keeps entries 0..n−1 strictly increasing, so adjacent levels
                // never share a value.
                result[i] = brightness <= result[i - 1] ? (result[i - 1] + 1) : brightness;
            }
            return result;
        }

        private int brightnessAtLevel(final int level) {
            // Levels outside the table are clamped to the first or last entry. Stepping past
            // either end therefore yields an unchanged value, which the step methods detect.
            if (level <= 0) return brightnessTable[0];
            if (level >= brightnessTable.length) return brightnessTable[brightnessTable.length - 1];
            return brightnessTable[level];
        }

        @Override
        public int getMaxLevel() {
            return brightnessTable.length - 1;
        }

        @Override
        public void setBrightnessLevel(final Context context, final int level) {
            final int brightness = brightnessAtLevel(level);
            SettingsHelper.SystemSettings.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        }

        @Override
        public void stepBrightness(final Context context, final boolean brighter) {
            final ContentResolver resolver = context.getContentResolver();
            // If the setting is missing, the current brightness is taken to be the middle table
            // entry.
            final int currentBrightness = SettingsHelper.SystemSettings.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightnessTable[brightnessTable.length / 2]);
            int currentLevel = indexForBrightness(currentBrightness);
            int newBrightness;

            if (brighter) {
                ++currentLevel;
                newBrightness = brightnessAtLevel(currentLevel);
                // At the top level the clamped value equals the current brightness, so nothing is
                // written.
                if (newBrightness <= currentBrightness) return;
            } else {
                // step one level further down if the current level does not lower the brightness
                newBrightness = brightnessAtLevel(currentLevel);
                // Example: a brightness between entries 4 and 5 gives index 5, whose entry is
                // higher, so entry 4 is written. At level 0, level −1 clamps to entry 0, which is
                // not lower, so the method returns without writing.
                if (newBrightness >= currentBrightness) newBrightness = brightnessAtLevel(--currentLevel);
                if (newBrightness >= currentBrightness) return;
            }

            SettingsHelper.SystemSettings.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newBrightness);
        }
    }

    private abstract static class ScaledBrightnessBase extends BrightnessController {
        private final int maxLevel;

        ScaledBrightnessBase(final int maxLevel) {
            this.maxLevel = maxLevel;
        }

        private int levelFromBrightness(final float brightness) {
            // This inverts brightness = (level/max)² and truncates. With maxLevel 16 and
            // brightness 0.3, levelSquare is 76.8, its square root is about 8.76, and the level
            // becomes 8.
            final float levelSquare = brightness * maxLevel * maxLevel;
            return clampLevel((int) Math.sqrt(levelSquare));
        }

        private float brightnessFromLevel(final int level) {
            // level·level is computed in int before the float division. The upper clamp matters
            // when stepping past the top: level 17 of 16 gives 289/256, which is clamped to 1.0.
            final float brightness = (float) (level * level) / (maxLevel * maxLevel);
            return brightness <= 0 ? 0 : (brightness >= 1.0f ? 1.0f : brightness);
        }

        protected abstract float readBrightness(final Context context);

        protected abstract void writeBrightness(final Context context, final float brightness);

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public void setBrightnessLevel(final Context context, final int level) {
            writeBrightness(context, brightnessFromLevel(level));
        }

        @Override
        public void stepBrightness(final Context context, final boolean up) {
            final float currentBrightness = readBrightness(context);
            // The level rounds down here, unlike the table backend. Example with 16 levels at 0.3:
            // up gives level 9 = 0.316 and writes it, down gives level 8 = 0.25 and writes it. At
            // exactly 0.25, down skips level 8 and writes level 7 = 0.191.
            int currentLevel = levelFromBrightness(currentBrightness);
            if (up) {
                ++currentLevel;
                float newBrightness = brightnessFromLevel(currentLevel);
                if (newBrightness <= currentBrightness) return;
                writeBrightness(context, newBrightness);
            } else {
                float newBrightness = brightnessFromLevel(currentLevel);
                if (newBrightness >= currentBrightness) newBrightness = brightnessFromLevel(--currentLevel);
                if (newBrightness >= currentBrightness) return;
                writeBrightness(context, newBrightness);
            }
        }
    }

    private static class DisplayManagerBrightness extends ScaledBrightnessBase {
        private final Method setBrightnessMethod;
        private final Method getBrightnessMethod;

        DisplayManagerBrightness(final boolean interactive) {
            // 64 levels for the interactive (alternate) instance, 16 otherwise.
            super(interactive ? 64 : 16);

            // findMethodExact throws when either hidden method is absent. createBackend catches
            // that and falls back to the table backend.
            getBrightnessMethod = XposedHelpers.findMethodExact(DisplayManager.class, "getBrightness", int.class);
            setBrightnessMethod = XposedHelpers.findMethodExact(DisplayManager.class, "setBrightness", int.class, float.class);
        }

        @Override
        protected float readBrightness(final Context context) {
            final DisplayManager dManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (dManager != null) {
                try {
                    return (float) getBrightnessMethod.invoke(dManager, Display.DEFAULT_DISPLAY);
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }

            // When the manager is null or the call fails, the backend is disabled for future
            // instances, and 0.5 is returned so the current step can still finish.
            resetBackend();
            return .5f;
        }

        @Override
        protected void writeBrightness(final Context context, final float brightness) {
            final DisplayManager dManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (dManager != null) {
                try {
                    setBrightnessMethod.invoke(dManager, Display.DEFAULT_DISPLAY, brightness);
                    final float newBrightness = readBrightness(context);
                    // The value is read back and compared by exact float equality. Any mismatch
                    // disables this backend for later getInstance calls, although the write has
                    // already been sent.
                    if (newBrightness != brightness) {
                        // we failed to set brightness, switch to legacy(table) brightness
                        resetBackend();
                        Logger.log("Failed to set brightness to " + brightness + ", brightness: " + newBrightness);
                    }
                    return;
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }

            // failed, reset me
            resetBackend();
        }
    }

    /**
     * Writes the given integer directly, with no level mapping, whichever backend is active.
     */
    public static void setRawBrightness(final Context context, final int level) {
        final ContentResolver resolver = context.getContentResolver();
        SettingsHelper.SystemSettings.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level);
    }

    public abstract void setBrightnessLevel(final Context context, final int level);

    /**
     * Increase or decrease brightness level by one
     * @param brighter increase if true, decrease otherwise
     */
    public abstract void stepBrightness(final Context context, final boolean brighter);

    public abstract int getMaxLevel();

    public boolean isAutoBrightness(final Context context) {
        // A missing mode setting counts as manual.
        return SettingsHelper.SystemSettings.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public void setAutoBrightness(final Context context, final boolean enabled) {
        if (isAutoBrightness(context) == enabled) return;

        final int newMode = enabled ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        SettingsHelper.SystemSettings.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, newMode);
    }

    /**
     * Clamps to 0..getMaxLevel(). levelFromBrightness relies on this to keep square-root results
     * in range.
     */
    int clampLevel(final int level) {
        final int maxLevel = getMaxLevel();
        return level <= 0 ? 0 : (level >= maxLevel ? maxLevel : level);
    }

    /**
     * volatile so the double-checked locking in getInstance publishes fully built instances to
     * other threads.
     */
    private static volatile BrightnessController defaultInstance = null;
    private static volatile BrightnessController alternateInstance = null;

    private static BrightnessController createBackend(final Context context, final boolean interactive) {
        if (floatBrightnessEnabled && Build.VERSION.SDK_INT >= 31) {
            try {
                // use modern interface if applicable
                final DisplayManagerBrightness ctrler = new DisplayManagerBrightness(interactive);
                final float brightness = ctrler.readBrightness(context);
                // A float above 1.0 is treated as invalid. Float brightness is then disabled, and
                // the table backend is built below.
                if (brightness > 1.0f) {
                    Logger.log("Invalid brightness float: " + brightness);
                    // createBackend runs inside getInstance's lock on this class, and the lock is
                    // re-entrant. resetBackend clears both caches, after which the caller stores
                    // the table backend returned here.
                    resetBackend();
                } else {
                    return ctrler;
                }
            } catch (final Throwable ex) {
                Logger.error(ex);
                resetBackend();
            }
        }

        return new TableBrightnessController(interactive);
    }

    private static void resetBackend() {
        synchronized(BrightnessController.class) {
            floatBrightnessEnabled = false;
            defaultInstance = null;
            alternateInstance = null;
        }
    }

    static BrightnessController getInstance(final Context context, final boolean alternate) {
        if (!alternate) {
            // get default backend instance
            BrightnessController instance = defaultInstance;
            // The volatile field is read once into a local, so the lock is taken only while the
            // instance is missing. The field is read again under the lock so that two racing
            // threads do not both build a backend.
            if (instance == null) synchronized (BrightnessController.class) {
                if ((instance = defaultInstance) == null) {
                    defaultInstance = instance = createBackend(context, false);
                }
            }
            return instance;
        }

        // get alternate backend instance
        BrightnessController instance = alternateInstance;
        if (instance == null) synchronized (BrightnessController.class) {
            if ((instance = alternateInstance) == null) {
                alternateInstance = instance = createBackend(context, true);
            }
        }
        return instance;
    }
}
