/*
 * Wraps one target class so hook code can look up, call and hook its methods through the Xposed
 * helpers without passing the class each time. The class is fixed at construction, either given
 * directly or resolved by name from a class loader. When that lookup throws, the error goes to
 * logError and targetClass stays null. Name-based lookups share one lazily filled array of
 * declared methods.
 */
package com.landetro.xedgepro.xposed;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.Set;

class ClassReflector extends HookBase {
    private Class<?> targetClass = null;
    /**
     * Declared methods of targetClass, excluding inherited ones, filled by the first
     * getMethodByName or findLongestMethod call and reused afterwards.
     */
    private Method[] methodCache = null;

    ClassReflector(Class<?> cls) {
        targetClass = cls;
    }

    /**
     * Any Throwable from the lookup, Errors included, is caught and logged rather than thrown to
     * the caller.
     */
    ClassReflector(String className, ClassLoader classLoader) {
        try {
            targetClass = XposedHelpers.findClass(className, classLoader);
        } catch (Throwable t) {
            logError(t);
        }
    }

    final Object callStaticMethod(String name, Object... args) {
        return XposedHelpers.callStaticMethod(targetClass, name, args);
    }

    /**
     * Returns the first declared method with this name in array order, so overloads are not told
     * apart. setAccessible lets private methods be invoked, and a missing name throws
     * NoSuchMethodError.
     */
    final Method getMethodByName(String name) {
        if (methodCache == null) methodCache = targetClass.getDeclaredMethods();
        for (Method m : methodCache) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }

        throw new NoSuchMethodError(targetClass.getName() + '.' + name);
    }

    final Method findBestMethod(String name, Class<?>... parameterTypes) {
        return XposedHelpers.findMethodBestMatch(targetClass, name, parameterTypes);
    }

    final Method findExactMethod(String name, Class<?>... parameterTypes) {
        return XposedHelpers.findMethodExact(targetClass, name, parameterTypes);
    }

    /**
     * Picks the overload with the most parameters; because the comparison is strict, a tie keeps
     * the earlier one in the array. Example: foo(), foo(int) and foo(int, String) move
     * parameterCount from -1 to 0, 1 and then 2, choosing the two-parameter method. Starting at -1
     * lets a zero-parameter method win when it is the only match.
     */
    final Method findLongestMethod(String name) {
        if (methodCache == null) methodCache = targetClass.getDeclaredMethods();
        Method longest = null;
        int parameterCount = -1;
        for (Method m : methodCache) {
            if (m.getName().equals(name)) {
                int len = m.getParameterTypes().length;
                if (len > parameterCount) {
                    longest = m;
                    parameterCount = len;
                }
            }
        }

        if (longest == null) throw new NoSuchMethodError(targetClass.getName() + '.' + name);

        longest.setAccessible(true);
        return longest;
    }

    final Class<?> getTargetClass() {
        return targetClass;
    }

    /**
     * Hooks every method of that name, overloads included, and returns one unhook handle per
     * hooked method.
     */
    final Set<XC_MethodHook.Unhook> hookAllMethods(String methodName, XC_MethodHook callback) {
        return XposedBridge.hookAllMethods(targetClass, methodName, callback);
    }

    final XC_MethodHook.Unhook hookMethodByName(String name, XC_MethodHook callback) {
        return XposedBridge.hookMethod(getMethodByName(name), callback);
    }

    /**
     * The varargs follow the Xposed convention: parameter types first, with the callback as the
     * last element.
     */
    final XC_MethodHook.Unhook findAndHookMethod(String methodName, Object... parameterTypesAndCallback) {
        return XposedHelpers.findAndHookMethod(targetClass, methodName, parameterTypesAndCallback);
    }

    final XC_MethodHook.Unhook hookLongestMethod(String name, XC_MethodHook callback) {
        return XposedBridge.hookMethod(findLongestMethod(name), callback);
    }
}
