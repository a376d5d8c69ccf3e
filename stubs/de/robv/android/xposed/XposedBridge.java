// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nothing is patched in this host: hooks are recorded per method, and invokeHooked runs a call
 * through them as the framework would when the hooked method is called.
 */
public final class XposedBridge {
    // Guarded by itself. Each list is ordered by priority, higher first; equal ones keep hook order.
    private static final Map<Member, List<XC_MethodHook>> callbacks = new HashMap<>();

    private XposedBridge() {
    }

    public static XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
        if (!(method instanceof Method)) throw new IllegalArgumentException("Only methods can be hooked: " + method);
        if (Modifier.isAbstract(method.getModifiers())) throw new IllegalArgumentException("Cannot hook abstract method: " + method);
        if (callback == null) throw new IllegalArgumentException("callback is null");
        synchronized (callbacks) {
            List<XC_MethodHook> list = callbacks.computeIfAbsent(method, m -> new ArrayList<>());
            if (!list.contains(callback)) {
                int i = 0;
                while (i < list.size() && list.get(i).priority >= callback.priority) i++;
                list.add(i, callback);
            }
        }
        return callback.new Unhook(method);
    }

    static void unhookMethod(Member method, XC_MethodHook callback) {
        synchronized (callbacks) {
            List<XC_MethodHook> list = callbacks.get(method);
            if (list != null && list.remove(callback) && list.isEmpty()) callbacks.remove(method);
        }
    }

    /** Hooks every non-abstract method declared in the class under that name. */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Method m : hookClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && !Modifier.isAbstract(m.getModifiers())) unhooks.add(hookMethod(m, callback));
        }
        return unhooks;
    }

    /** Calls the method itself, past any hooks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws NullPointerException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (!(method instanceof Method)) throw new IllegalArgumentException("Not a method: " + method);
        Method m = (Method) method;
        m.setAccessible(true);
        return m.invoke(thisObject, args);
    }

    /** For callers playing the framework: the methods that have at least one callback. */
    public static Set<Member> getHookedMethods() {
        synchronized (callbacks) {
            return new LinkedHashSet<>(callbacks.keySet());
        }
    }

    /**
     * For callers playing the framework: calls the method as if hooked. Before steps run in
     * priority order until one sets a result or throwable; then the original runs unless skipped,
     * and the after steps of the callbacks that ran go in reverse order. A callback that throws is
     * reported on stderr and its change undone, as the framework does. Returns the result or
     * throws the throwable.
     */
    public static Object invokeHooked(Member method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook[] hooks;
        synchronized (callbacks) {
            List<XC_MethodHook> list = callbacks.get(method);
            hooks = (list == null) ? new XC_MethodHook[0] : list.toArray(new XC_MethodHook[0]);
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;

        int ran = 0;
        while (ran < hooks.length && !param.returnEarly) {
            try {
                hooks[ran++].beforeHookedMethod(param);
            } catch (Throwable t) {
                t.printStackTrace();
                param.setResult(null);
                param.returnEarly = false;
            }
        }

        if (!param.returnEarly) {
            try {
                param.setResult(invokeOriginalMethod(method, thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }

        for (int i = ran - 1; i >= 0; i--) {
            Object result = param.getResult();
            Throwable throwable = param.getThrowable();
            try {
                hooks[i].afterHookedMethod(param);
            } catch (Throwable t) {
                t.printStackTrace();
                if (throwable == null) param.setResult(result);
                else param.setThrowable(throwable);
            }
        }
        return param.getResultOrThrowable();
    }
}
