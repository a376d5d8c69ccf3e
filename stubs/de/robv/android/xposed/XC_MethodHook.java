// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed;

import java.lang.reflect.Member;

/**
 * A callback around a hooked method. Callbacks with a higher priority run their before step
 * first and their after step last.
 */
public abstract class XC_MethodHook {
    private static final int DEFAULT_PRIORITY = 50;

    final int priority;

    public XC_MethodHook() {
        this(DEFAULT_PRIORITY);
    }

    public XC_MethodHook(int priority) {
        this.priority = priority;
    }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /**
     * One call of a hooked method. Setting a result or a throwable in a before step skips the
     * original method; in an after step it replaces the outcome.
     */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;

        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        MethodHookParam() {
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }

        public Object getResultOrThrowable() throws Throwable {
            if (throwable != null) throw throwable;
            return result;
        }
    }

    /**
     * Returned by the hook calls; unhook() removes this callback from that one method.
     */
    public class Unhook {
        private final Member hookMethod;

        Unhook(Member hookMethod) {
            this.hookMethod = hookMethod;
        }

        public void unhook() {
            XposedBridge.unhookMethod(hookMethod, XC_MethodHook.this);
        }
    }
}
