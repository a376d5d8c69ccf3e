package app.util;

import java.lang.reflect.Method;

/**
 * Reflective lookup of hidden framework methods, usable without the Xposed runtime.
 */
public class ReflectionUtils {
    /** The declared method of cls or of a superclass, made accessible; NoSuchMethodException when absent. */
    public static Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
