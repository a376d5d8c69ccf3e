/*
 * Resolves system service objects inside the hooked process, mostly by reflection on hidden
 * framework classes. Most getters first try a direct framework accessor and otherwise fall back to
 * lookupService. lookupService maps a service name to its binder interface name, fetches the raw
 * binder from ServiceManager and wraps it with the interface's Stub.asInterface, unless the binder
 * already implements the interface. The LocalServices and ServiceManager classes are looked up
 * once and cached in static fields. A failure in a first attempt is logged; a failure in the last
 * fallback reaches the caller.
 */
package com.landetro.xedgepro.xposed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import app.util.Logger;

import de.robv.android.xposed.XposedHelpers;

class ServiceLocator extends HookBase {
    static Object getAccessibilityService() {
        return lookupService("accessibility");
    }

    static Object getActivityService() {
        // API 26+ asks ActivityManager.getService. On an older API, or if that call fails, the
        // "activity" binder is looked up instead.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                return XposedHelpers.callStaticMethod(ActivityManager.class, "getService");
            } catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        return lookupService("activity");
    }

    static Object getActivityTaskService() {
        // Throws below API 29. On reflection failure it returns the IActivityTaskManager proxy
        // from "activity_task".
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                return XposedHelpers.callStaticMethod(ActivityManager.class, "getTaskService");
            } catch (Throwable ex) {
                Logger.error(ex);
                return lookupService("activity_task");
            }
        }

        // Reached only below API 29.
        throw new UnsupportedOperationException();
    }

    static Object getInputService() {
        return lookupService("input");
    }

    static Object getInputMethodService() {
        return lookupService("input_method");
    }

    @SuppressWarnings("SameParameterValue")
    private static Object lookupService(final String name) {
        // pairs of service name and binder interface name
        final String serviceTable[] = {
                Context.ACTIVITY_SERVICE,           "android.app.IActivityManager",
                "activity_task",                    "android.app.IActivityTaskManager",
                Context.WINDOW_SERVICE,             "android.view.IWindowManager",
                "package",                          "android.content.pm.IPackageManager",
                Context.INPUT_SERVICE,              "android.hardware.input.IInputManager",
                Context.INPUT_METHOD_SERVICE,       "com.android.internal.view.IInputMethodManager",
                Context.ACCESSIBILITY_SERVICE,      "android.view.accessibility.IAccessibilityManager",
                "statusbar",                        "com.android.internal.statusbar.IStatusBarService",
                Context.USAGE_STATS_SERVICE,        "android.app.usage.IUsageStatsManager",
        };

        // The loop advances by two, through the extra ++i below, so only names at even indexes are
        // compared and i + 1 is their interface. For example, "input" at index 8 pairs with
        // IInputManager at 9.
        for (int i = 0; i < serviceTable.length; ++i) {
            if (serviceTable[i].equals(name)) {
                return getBinderProxy(serviceTable[i + 1], name);
            }
            ++i;
        }

        // Any name missing from the table throws.
        throw new IllegalArgumentException("Interface name not added for: " + name);
    }

    static Object getBinderProxy(final String interfaceName, final String serviceName) {
        final IBinder binder = getServiceBinder(serviceName);
        final Class<?> interfaceClass = XposedHelpers.findClass(interfaceName, getClassLoader());
        // Within the same process the registered binder may already be the interface object, and
        // it is then returned unwrapped. Otherwise the generated Stub.asInterface builds a proxy.
        // A null binder makes asInterface return null.
        if (interfaceClass.isInstance(binder)) return binder;
        return XposedHelpers.callStaticMethod(XposedHelpers.findClass(interfaceName + ".Stub", getClassLoader()),
                "asInterface", binder);
    }

    private static Class<?> localServicesClass = null;
    static Object getLocalService(final Class<?> type) {
        // The class is resolved with the requested type's class loader and then cached. Later
        // calls reuse it whatever type they pass.
        if (localServicesClass == null)
            localServicesClass = XposedHelpers.findClass("com.android.server.LocalServices", type.getClassLoader());
        return XposedHelpers.callStaticMethod(localServicesClass, "getService", type);
    }

    static Object getLocalServiceByName(final String typeName) {
        return getLocalService(XposedHelpers.findClass(typeName, getClassLoader()));
    }

    static Object getPackageManager() {
        try {
            // Usual case: AppGlobals.getPackageManager()
            return XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("android.app.AppGlobals", PackageManager.class.getClassLoader()),
                    "getPackageManager");
        } catch (Throwable ex) {
            Logger.error(ex);
            return lookupService("package");
        }
    }

    private static Class<?> serviceManagerClass = null;
    static IBinder getServiceBinder(final String serviceName) {
        if (serviceManagerClass == null)
            serviceManagerClass = XposedHelpers.findClass("android.os.ServiceManager", getClassLoader());
        return (IBinder) XposedHelpers.callStaticMethod(serviceManagerClass, "getService", serviceName);
    }

    static Object getStatusBarService() {
        return lookupService("statusbar");
    }

    @SuppressWarnings("SameParameterValue")
    static Object getServiceOuter(String typeName) {
        // The registered local service is an inner-class instance, and getSurroundingThis returns
        // its enclosing object rather than the service itself.
        return XposedHelpers.getSurroundingThis(getLocalServiceByName(typeName));
    }

    static Object getWindowService() {
        // On API 21+ the order is: the outer object of WindowManagerInternal, then
        // WindowManagerGlobal.getWindowManagerService, then the "window" binder proxy. Below 21 it
        // goes straight to the binder proxy.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // WindowManagerInternal is in android.view on API21-27,
                // but in com.android.server.wm on API28+.
                final String typeName = Build.VERSION.SDK_INT < 28 ? "android.view.WindowManagerInternal"
                        : "com.android.server.wm.WindowManagerInternal";
                return getServiceOuter(typeName);
            } catch (Throwable ex) {
                Logger.error(ex);
                try {
                    final Class<?> wmgClass = XposedHelpers.findClass("android.view.WindowManagerGlobal", getClassLoader());
                    return XposedHelpers.callStaticMethod(wmgClass, "getWindowManagerService");
                } catch (Throwable ex2) {
                    Logger.error(ex2);
                }
            }
        }

        return lookupService(Context.WINDOW_SERVICE);
    }
}
