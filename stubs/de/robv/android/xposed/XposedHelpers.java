// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

/**
 * Reflection helpers. Lookups make the member accessible; missing ones throw ClassNotFoundError,
 * NoSuchFieldError or NoSuchMethodError.
 */
public final class XposedHelpers {
    private static final Class<?>[] PRIMITIVES = {boolean.class, byte.class, short.class, char.class,
            int.class, long.class, float.class, double.class};
    private static final Class<?>[] BOXES = {Boolean.class, Byte.class, Short.class, Character.class,
            Integer.class, Long.class, Float.class, Double.class};

    private XposedHelpers() {
    }

    /** Thrown by findClass when the class is not there. */
    public static final class ClassNotFoundError extends RuntimeException {
        public ClassNotFoundError(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * A null loader means the boot class path on a device; here it is the loader that holds this
     * class (the system loader on a plain JVM, the sandbox under Robolectric).
     */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        if (classLoader == null) classLoader = XposedHelpers.class.getClassLoader();
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundError(e);
        }
    }

    /** Searches the class, then its superclasses. */
    public static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + '#' + fieldName);
    }

    /** A method declared in the class itself with exactly these parameter types. */
    public static Method findMethodExact(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + '#' + methodName + Arrays.toString(parameterTypes) + "#exact");
        }
    }

    /**
     * The method in the class or a superclass whose parameters accept these types (primitives and
     * their boxes match, primitives widen; a null type matches any reference). The nearest class
     * wins, and within it the most specific parameters.
     */
    public static Method findMethodBestMatch(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Method best = null;
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(methodName) || m.isBridge() || !accepts(m.getParameterTypes(), parameterTypes)) continue;
                if (best == null || (accepts(best.getParameterTypes(), m.getParameterTypes())
                        && !Arrays.equals(best.getParameterTypes(), m.getParameterTypes()))) best = m;
            }
            if (best != null) {
                try {
                    best.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // a closed JDK module; public members still work
                }
                return best;
            }
        }
        throw new NoSuchMethodError(clazz.getName() + '#' + methodName + Arrays.toString(parameterTypes) + "#bestmatch");
    }

    /** As above, with the types of the given arguments (null matches any reference type). */
    public static Method findMethodBestMatch(Class<?> clazz, String methodName, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = (args[i] == null) ? null : args[i].getClass();
        return findMethodBestMatch(clazz, methodName, types);
    }

    /**
     * Hooks the method declared in the class. The last argument is the callback; the others are
     * the parameter types, as Class objects or class names resolved through the class's loader.
     */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        if (n < 0 || !(parameterTypesAndCallback[n] instanceof XC_MethodHook))
            throw new IllegalArgumentException("no callback defined");
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) {
            Object type = parameterTypesAndCallback[i];
            if (type instanceof Class) types[i] = (Class<?>) type;
            else if (type instanceof String) types[i] = findClass((String) type, clazz.getClassLoader());
            else throw new IllegalArgumentException("parameter type must be a Class or a class name: " + type);
        }
        return XposedBridge.hookMethod(findMethodExact(clazz, methodName, types), (XC_MethodHook) parameterTypesAndCallback[n]);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static long getLongField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getLong(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            findField(obj.getClass(), fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            findField(obj.getClass(), fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getStaticIntField(Class<?> clazz, String fieldName) {
        try {
            return findField(clazz, fieldName).getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    /** The enclosing instance of an inner-class object. */
    public static Object getSurroundingThis(Object obj) {
        return getObjectField(obj, "this$0");
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(findMethodBestMatch(obj.getClass(), methodName, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(findMethodBestMatch(clazz, methodName, args), null, args);
    }

    // Unchecked failures of the target are rethrown as they are; checked ones are wrapped.
    private static Object invoke(Method method, Object obj, Object[] args) {
        try {
            return method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new UndeclaredThrowableException(cause);
        }
    }

    private static boolean accepts(Class<?>[] params, Class<?>[] types) {
        if (params.length != types.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (!accepts(params[i], types[i])) return false;
        }
        return true;
    }

    private static boolean accepts(Class<?> param, Class<?> type) {
        if (type == null) return !param.isPrimitive();
        if (!param.isPrimitive()) return param.isAssignableFrom(box(type));
        Class<?> p = type.isPrimitive() ? type : unbox(type);
        if (p == param) return true;
        // Primitive widening: nothing to or from boolean, nothing to char, char only to int and up.
        int from = Arrays.asList(PRIMITIVES).indexOf(p), to = Arrays.asList(PRIMITIVES).indexOf(param);
        if (from <= 0 || to <= 0 || to == 3) return false;
        return (from == 3) ? to >= 4 : from < to;
    }

    private static Class<?> box(Class<?> type) {
        int i = Arrays.asList(PRIMITIVES).indexOf(type);
        return (i < 0) ? type : BOXES[i];
    }

    private static Class<?> unbox(Class<?> type) {
        int i = Arrays.asList(BOXES).indexOf(type);
        return (i < 0) ? null : PRIMITIVES[i];
    }
}
