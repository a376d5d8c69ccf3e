/*
 * Builds an AccessibilityService inside the host process that borrows the system accessibility
 * manager service's bridge connection id, so getRootInActiveWindow can read window content.
 * queryNodeAt is the entry point. It filters the point through the overlay windows, then either
 * reads the active root at once when accessibility is enabled, or turns client state on and polls
 * on the host handler. Client state is forced on by the hooks from hookClientState or, failing
 * those, by UI automation flags. clientStateOverride and hooksInstalled are static, so every
 * instance shares them. Answers are delivered through NodeCallback.
 */
package com.landetro.xedgepro.xposed;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import app.util.Logger;
import app.util.RepeatingTask;

import java.lang.reflect.Field;

class AccessibilityServiceProxy extends AccessibilityService {

    interface NodeCallback {
        void onResult(boolean success, String resourceName);
    }

    private static boolean hooksInstalled;
    private static boolean clientStateOverride;

    private final PhoneWindowHook host;
    private final Object managerService;
    private final AccessibilityManager accessibilityManager;

    /**
     * Copies the bridge's connection id into the superclass's mConnectionId so the inherited
     * window-content calls go through that connection, then attaches the host context as the
     * service's base context.
     */
    AccessibilityServiceProxy(PhoneWindowHook host) {
        super();

        this.host = host;

        Context context = host.getContext();
        accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        managerService = findService(accessibilityManager);
        XposedHelpers.setIntField(this, "mConnectionId", getConnectionId(managerService));
        attachBaseContext(context);
    }

    /**
     * Prefers the manager's cached mService. When it is null, getServiceLocked is called while
     * holding the manager's mLock, as its name requires. Any reflection failure is logged and the
     * service comes from ServiceLocator instead.
     */
    private static Object findService(AccessibilityManager manager) {
        Object service = null;

        try {
            service = XposedHelpers.getObjectField(manager, "mService");
            if (service == null) {
                Object mLock = XposedHelpers.getObjectField(manager, "mLock");
                //noinspection SynchronizationOnLocalVariableOrMethodParameter
                synchronized (mLock) {
                    service = XposedHelpers.callMethod(manager, "getServiceLocked");
                }
            }
        } catch (Throwable t) {
            Logger.error(t);
            service = ServiceLocator.getAccessibilityService();
        }

        return service;
    }

    /**
     * Picks the bridge accessor by API level. O and later call getInteractionBridge without a
     * lock. Lollipop through N call getInteractionBridgeLocked under mLock. Older releases call
     * getQueryBridge and read mId instead of mConnectionId. Failures here are not caught and reach
     * the constructor's caller.
     */
    private static int getConnectionId(Object service) {
        Object bridge;
        String idField;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bridge = XposedHelpers.callMethod(service, "getInteractionBridge");
            } else {
                synchronized (XposedHelpers.getObjectField(service, "mLock")) {
                    bridge = XposedHelpers.callMethod(service, "getInteractionBridgeLocked");
                }
            }
            idField = "mConnectionId";
        } else {
            synchronized (XposedHelpers.getObjectField(service, "mLock")) {
                bridge = XposedHelpers.callMethod(service, "getQueryBridge");
            }
            idField = "mId";
        }

        return XposedHelpers.getIntField(bridge, idField);
    }


    private static final Rect tmpBounds = new Rect();

    /**
     * Below API 24 every point passes. Otherwise the overlay window found at (x, y) decides
     * through TouchHelper.shouldQuery. An error is logged and returns true, so the query still
     * goes ahead.
     */
    private boolean checkPoint(float x, float y) {
        if (Build.VERSION.SDK_INT < 24) return true;

        try {
            return TouchHelper.shouldQuery(host.getOverlayManager().findWindowAt(x, y));
        } catch (Throwable t) {
            Logger.error(t);
            return true;
        }
    }

    /**
     * Does nothing before O. On R and later, the hook sets the first argument of
     * getClientStateLocked to true while the override is on. On O through Q, it ORs bit 1 into the
     * returned state: 4 becomes 5, and 5 is left as is. hooksInstalled records success so
     * setFlagsEnabled can skip its fallback.
     */
    static void hookClientState(ClassLoader xposedClassLoader) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        ClassReflector clsReflector;
        String methodName;
        XC_MethodHook methodHook;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                clsReflector = new ClassReflector("com.android.server.accessibility.AccessibilityUserState", xposedClassLoader);
                methodName = "getClientStateLocked";
                methodHook = new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (clientStateOverride) {
                            try {
                                param.args[0] = true;
                            } catch (Throwable t) {
                                Logger.error(t);
                            }
                        }
                    }
                };
            } else {
                clsReflector = new ClassReflector("com.android.server.accessibility.AccessibilityManagerService$UserState", xposedClassLoader);
                methodName = "getClientState";
                methodHook = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (clientStateOverride) {
                            try {
                                int mClientState = (int) param.getResult();
                                if ((mClientState & 1) == 0) {
                                    param.setResult(mClientState | 1);
                                }
                            } catch (Throwable t) {
                                Logger.error(t);
                            }
                        }
                    }
                };
            }
            clsReflector.hookMethodByName(methodName, methodHook);
            hooksInstalled = true;
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Stores the flag that the hooks read. Only on S and later, and only when the hooks failed, it
     * sets or clears bit 2 of mUiAutomationFlags. For example, 1 becomes 3 when enabled and goes
     * back to 1 when disabled, and other bits are kept.
     */
    private void setFlagsEnabled(boolean enabled) {
        clientStateOverride = enabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hooksInstalled) {
            try {
                Object uiAutomationManager = XposedHelpers.getObjectField(managerService, "mUiAutomationManager");
                //noinspection JavaReflectionMemberAccess
                Field flagsField = XposedHelpers.findField(uiAutomationManager.getClass(), "mUiAutomationFlags");
                int flags = flagsField.getInt(uiAutomationManager);
                flagsField.setInt(uiAutomationManager, enabled ? flags | 2
                        : flags & ~2);
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
    }

    /**
     * After the flag changes, asks the service to push a fresh client state to the current user's
     * clients. S and later call the unlocked methods; earlier releases call the Locked variants
     * while holding the service's mLock.
     */
    private void updateClients(boolean enabled) {
        setFlagsEnabled(enabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Object mUserState = XposedHelpers.callMethod(managerService, "getCurrentUserState");
            XposedHelpers.callMethod(managerService, "scheduleUpdateClientsIfNeeded", mUserState);
        } else {
            synchronized (XposedHelpers.getObjectField(managerService, "mLock")) {
                Object mUserState = XposedHelpers.callMethod(managerService, "getCurrentUserStateLocked");
                XposedHelpers.callMethod(managerService, "scheduleUpdateClientsIfNeededLocked", mUserState);
            }
        }
    }

    void queryNodeAt(float x, float y, NodeCallback callback) {
        // Below O, or when checkPoint rejects the point, the callback gets (false, null) and
        // nothing else runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !checkPoint(x, y)) {
            callback.onResult(false, null);
            return;
        }

        try {
            String resId = null;

            // With accessibility already on, the root is read once and client state is left alone.
            // Success is reported even when no node matches, with a null name.
            if (accessibilityManager.isEnabled()) {
                AccessibilityNodeInfo node = getRootInActiveWindow();
                if (node == null) {
                    callback.onResult(false, null);
                    return;
                }
                NodeFinder.NodeMatch match = NodeFinder.findNodeAt(node, (int)x, (int)y);
                if (match != null) resId = match.getResourceName();

                callback.onResult(true, resId);
                return;
            }

            // Otherwise client state is enabled only for the duration of the retries. An attempt
            // returning true asks RepeatingTask for another try.
            updateClients(true);
            // found records that a root was seen at least once. responded stops finish from
            // calling back a second time after a tick has already answered.
            new RepeatingTask(host.getHandler(), 3, 150) {
                private boolean found = false;
                private boolean responded = false;

                @Override
                protected boolean tick(int times) {
                    AccessibilityNodeInfo node = getRootInActiveWindow();
                    // A null root means the forced client state has not reached this process yet,
                    // so another try is requested.
                    if (node == null) return true;

                    found = true;
                    NodeFinder.NodeMatch match = NodeFinder.findNodeAt(node, (int)x, (int)y);
                    if (match != null) {
                        // A hit on a Layout or WebView class is treated as not yet populated and
                        // retried. If the tries run out, finish answers with no name.
                        if (match.className.contains("Layout") || match.className.contains("WebView")) return true;
                        responded = true;
                        callback.onResult(true, match.getResourceName());
                    } else {
                        responded = true;
                        callback.onResult(true, null);
                    }

                    // Returning false ends the repetition after an answer has been given.
                    return false;
                }

                @Override
                protected void finish() {
                    // Client state is switched off first, and a failure there is only logged so
                    // the callback still runs. With no answer yet, success mirrors whether any
                    // root appeared: only Layout or WebView hits give (true, null), and no root at
                    // all gives (false, null).
                    try {
                        updateClients(false);
                    } catch (Throwable t) {
                        Logger.error(t);
                    }
                    if (!responded) callback.onResult(found, null);
                }
            }.start();
        } catch (Throwable t) {
            // Failures before the task starts, such as in updateClients, are reported as (false,
            // null).
            Logger.error(t);
            callback.onResult(false, null);
        }
    }

    /**
     * Window content is pulled on demand through queryNodeAt, so events and interrupts are
     * ignored.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}
}
