/*
 * Reads RunningTaskInfo values whose location changes across API levels, by reflection, caching
 * each Field or Method in a static field on first use. The display, user and windowing-mode reads
 * log failures and return a default. getStackId instead rethrows its failure unchecked, and
 * isFreeform catches it. isFreeform uses the windowing mode on API 28+ and the stack id on API
 * 24–27.
 */
package com.landetro.xedgepro.xposed;

import android.app.ActivityManager;
import android.app.TaskInfo;
import android.os.Build;
import android.view.Display;

import app.util.Logger;
import app.util.UserHelper;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class TaskInfoHelper {

    // displayId
    private static Field displayIdField;
    static int getDisplayId(ActivityManager.RunningTaskInfo taskInfo) {
        // Both the API check and DisplayTracker.isApi29 must pass; otherwise the default display
        // is assumed.
        if (Build.VERSION.SDK_INT < 29 || !DisplayTracker.isApi29) {
            return Display.DEFAULT_DISPLAY;
        }
        try {
            if (displayIdField == null) {
                displayIdField = XposedHelpers.findField(TaskInfo.class, "displayId");
            }
            final int displayId = displayIdField.getInt(taskInfo);
            // A displayId of −1 is reported as the default display.
            return displayId == -1 ? Display.DEFAULT_DISPLAY : displayId;
        } catch (Throwable ex) {
            Logger.error(ex);
        }

        return Display.DEFAULT_DISPLAY;
    }

    // stackId
    static private Field stackIdField;
    static int getStackId(final ActivityManager.RunningTaskInfo task) {
        try {
            if (stackIdField == null) stackIdField = XposedHelpers.findField(ActivityManager.RunningTaskInfo.class, "stackId");
            return stackIdField.getInt(task);
        } catch (Throwable ex) {
            // The original exception, checked or not, reaches the caller unwrapped. The throw
            // keyword only satisfies the compiler, because rethrowUnchecked never returns.
            throw rethrowUnchecked(ex);
        }
    }

    // userId
    static private Field userIdField;
    static int getUserId(final ActivityManager.RunningTaskInfo task) {
        // Below API 29, or when the field read fails, the current user id stands in for the task's
        // own user.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                if (userIdField == null) userIdField = XposedHelpers.findField(TaskInfo.class, "userId");
                return userIdField.getInt(task);
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }
        return UserHelper.getCurrentUserId();
    }

    private static Field configurationField;
    static private Field windowConfigurationField;
    private static Method windowConfigWindowingModeMethod;
    static private Method windowingModeMethod;

    static int getWindowingMode(final ActivityManager.RunningTaskInfo task) {
        try {
            // API 31+ exposes getWindowingMode on TaskInfo. API 28–30 reach it through
            // configuration.windowConfiguration, whose classes come from the found fields' types,
            // so no hidden class names are needed.
            if (Build.VERSION.SDK_INT >= 31) {
                if (windowingModeMethod == null) {
                    windowingModeMethod = XposedHelpers.findMethodExact(TaskInfo.class, "getWindowingMode");
                }
                return (int)windowingModeMethod.invoke(task);
            } else if (Build.VERSION.SDK_INT >= 28) {
                if (configurationField == null) {
                    configurationField = XposedHelpers.findField(ActivityManager.RunningTaskInfo.class, "configuration");
                }

                if (windowConfigurationField == null) {
                    windowConfigurationField = XposedHelpers.findField(configurationField.getType(), "windowConfiguration");
                }

                if (windowConfigWindowingModeMethod == null) {
                    windowConfigWindowingModeMethod = XposedHelpers.findMethodExact(windowConfigurationField.getType(), "getWindowingMode");
                }

                final Object configuration = configurationField.get(task);
                final Object windowConfiguration = windowConfigurationField.get(configuration);
                return (int)windowConfigWindowingModeMethod.invoke(windowConfiguration);
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }

        // in API < Pie, getWindowingMode() method is absent
        return 0;
    }

    static boolean isFreeform(final ActivityManager.RunningTaskInfo task) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                // True for windowing mode 5 on API 28+ or stack id 2 on API 24–27. It is false
                // below 24 or when the lookup throws.
                return getWindowingMode(task) == 5;
            } else if (Build.VERSION.SDK_INT >= 24) {
                return getStackId(task) == 2;
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        }

        return false;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException. The cast is erased at runtime, so
        // any Throwable is thrown without being declared.
        throw (T) thrown;
    }

}
