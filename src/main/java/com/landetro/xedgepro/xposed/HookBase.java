package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.content.ContextWrapper;

import app.util.Constants;
import app.util.ReflectionUtils;
import app.util.Logger;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Shared state of the hooks in the system process: the class loader of the system classes, the
 * module's folders there and the log. All members are static.
 */
class HookBase {
    /** /data/ on a device; follows the data root, so tests move it with xedge.data.root. */
    static final String SYSTEM_ROOT = new File(Constants.DATA_ROOT).getParent() + "/";
    /** The system server's own folder, writable by it. */
    static final String DATA_DIR = SYSTEM_ROOT + "system/";
    /** The module's folder under it. */
    static final String STORAGE_DIR = DATA_DIR + Constants.FILE_SUFFIX + "/";

    private static ClassLoader classLoader;
    private static Context appContext;

    static void init(ClassLoader loader) {
        classLoader = loader;
    }

    /** The loader of the system-server classes given to init. */
    static ClassLoader getClassLoader() {
        return classLoader;
    }

    static void log(String msg) {
        Logger.log(msg);
    }

    static void logError(Throwable t) {
        Logger.error(t);
    }

    /** The declared method of cls or of a superclass, made accessible; null when there is none. */
    static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return ReflectionUtils.findMethod(cls, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** A context of the module's package, so its resources resolve; the given one if that fails. */
    static synchronized Context getAppContext(Context context) {
        if (appContext == null) {
            try {
                appContext = context.createPackageContext(Constants.PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
            } catch (Throwable t) {
                logError(t);
                return context;
            }
        }
        return appContext;
    }

    /** The context under the module's package name, for calls that load its resources by package (window animations). */
    static Context wrapContext(Context context) {
        return new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return Constants.PACKAGE_NAME;
            }
        };
    }
}
