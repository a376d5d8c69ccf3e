/*
 * Adds a single receiver object to the class reflector, used for field reads, instance method
 * calls and original-method invocations. The object comes from a constructor or setInstance.
 * Otherwise getInstance builds it lazily through createInstance, whose default throws, so
 * subclasses override it or callers set the object first. An object stored through setInstance or
 * created by getInstance is checked against the target class; a mismatch logs an error and clears
 * it.
 */
package com.landetro.xedgepro.xposed;

import app.util.Logger;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class ObjectReflector extends ClassReflector {
    /**
     * Volatile because getInstance reads it outside the lock as part of double-checked creation.
     */
    private volatile Object instance = null;

    ObjectReflector(Class<?> cls) {
        super(cls);
    }

    /**
     * Stores obj without the type check that setInstance and getInstance apply.
     */
    ObjectReflector(Class<?> cls, Object obj) {
        super(cls);
        instance = obj;
    }

    ObjectReflector(String className, ClassLoader classLoader) {
        super(className, classLoader);
    }

    /**
     * isInstance is false for null, so a null instance also logs an error, naming the object
     * "null". Clearing the field lets the next getInstance call try createInstance again.
     */
    private void checkInstance() {
        if (!getTargetClass().isInstance(instance)) {
            Object wrong = instance;
            instance = null;
            Logger.error(new RuntimeException("Object " + (wrong != null ? wrong.getClass().getName() : "null")
                    + " not instance of " + getTargetClass().getName()));
        }
    }

    /**
     * Calls the named method with a dynamic proxy as its first argument, followed by args. The
     * proxy implements that method's first parameter type and routes every call to handler;
     * Proxy.newProxyInstance requires that type to be an interface. Up to five extra args are
     * passed directly, while larger counts build an array. For example, six args give a
     * seven-element params array with the proxy at index 0.
     */
    @SuppressWarnings("SameParameterValue")
    final void callWithProxy(String methodName, InvocationHandler handler, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        Method callMethod = getMethodByName(methodName);
        Class<?> cls = callMethod.getParameterTypes()[0];
        Object proxy = Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, handler);
        Object obj = getInstance();

        switch (args.length) {
            case 0: callMethod.invoke(obj, proxy); break;
            case 1: callMethod.invoke(obj, proxy, args[0]); break;
            case 2: callMethod.invoke(obj, proxy, args[0], args[1]); break;
            case 3: callMethod.invoke(obj, proxy, args[0], args[1], args[2]); break;
            case 4: callMethod.invoke(obj, proxy, args[0], args[1], args[2], args[3]); break;
            case 5: callMethod.invoke(obj, proxy, args[0], args[1], args[2], args[3], args[4]); break;
            default:
                Object[] params = new Object[args.length + 1];
                params[0] = proxy;
                System.arraycopy(args, 0, params, 1, args.length);
                callMethod.invoke(obj, params);
        }
    }

    /**
     * Ignores null and keeps the first object once one is set, so later calls with a different
     * object have no effect.
     */
    void setInstance(Object obj) {
        if (obj == null) return;
        if (instance != null) return;

        instance = obj;
        checkInstance();
    }

    /**
     * The overload is chosen from the runtime classes of args. Any Throwable is rethrown unchanged
     * through sneakyThrow, so a checked InvocationTargetException reaches callers undeclared.
     */
    final Object callMethod(String name, Object... args) {
        try {
            return XposedHelpers.findMethodBestMatch(getTargetClass(), name, args).
                    invoke(getInstance(), args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    final int getIntField(String name) {
        return XposedHelpers.getIntField(getInstance(), name);
    }

    final long getLongField(String name) {
        return XposedHelpers.getLongField(getInstance(), name);
    }

    final Object getObjectField(String name) {
        return XposedHelpers.getObjectField(getInstance(), name);
    }

    /**
     * Creation happens under the lock so that only one thread calls createInstance. The type check
     * runs after the lock is released and may clear the field, in which case this returns null.
     */
    final Object getInstance() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = createInstance();
                }
            }
            checkInstance();
        }

        return instance;
    }

    /**
     * Calls method on the current instance while bypassing any installed hooks.
     */
    final Object invokeOriginalMethod(Member method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        return XposedBridge.invokeOriginalMethod(method, getInstance(), args);
    }

    /**
     * Subclasses override this to supply the receiver on demand; the default always throws.
     */
    protected Object createInstance() {
        throw new NullPointerException("Instance not got for " + getTargetClass().getName());
    }

    /**
     * Unlike getInstance, never creates an object and may return null.
     */
    final Object peekInstance() {
        return instance;
    }

    // Rethrows checked exceptions from reflective calls without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
