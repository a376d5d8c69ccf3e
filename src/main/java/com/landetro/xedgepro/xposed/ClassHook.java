/*
 * Hooks the input receiver of each window in the process so that a scroll event whose vertical
 * scroll value equals MARKER_VALUE is swallowed and treated as a request to read the text under
 * that point. The hook finishes the event itself and then posts a lookup to the window's root
 * view. showTextAt first tries NodeFinder's direct match and falls back to accessibility nodes
 * when the match gives a view but no text. If accessibility is off, it is switched on through
 * private AccessibilityManager fields for a retry task and switched off again when that task
 * finishes.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import app.util.Constants;
import app.util.HookHandler;
import app.util.Logger;
import app.util.RepeatingTask;
import app.util.UserHelper;

import app.core.Action;

class ClassHook extends HookBase {

    /**
     * This value is compared with == against the vertical scroll axis, so the sender must use this
     * exact float for the matching build flavor; any other value, such as an ordinary scroll of
     * 1.0, passes through untouched.
     */
    static final float MARKER_VALUE = Constants.FULL_VERSION ? 1.2321e-6f : 1.234321e-6f;

    ClassHook(ClassLoader classLoader) {
        try {
            Class<?> wirClass = XposedHelpers.findClass("android.view.ViewRootImpl$WindowInputEventReceiver", classLoader);
            XC_MethodHook hook = new XC_MethodHook() {
                View findView(Object receiver) {
                    // WindowInputEventReceiver is an inner class of ViewRootImpl, so its enclosing
                    // instance is the ViewRootImpl, and mView is that window's root view.
                    Object viewRoot = XposedHelpers.getSurroundingThis(receiver);
                    return (View) XposedHelpers.getObjectField(viewRoot, "mView");
                }

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    boolean intercepted = false;
                    if (param.args[0] instanceof MotionEvent) {
                        MotionEvent event = (MotionEvent) param.args[0];
                        // A scroll event carrying the marker value is a request, not real input
                        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL && event.getAxisValue(MotionEvent.AXIS_VSCROLL) == MARKER_VALUE) {
                            try {
                                View view = findView(param.thisObject);
                                if (view != null) postTextLookup(view, event);
                            } catch (Throwable ignored) {
                            }
                            // This is set even when the view is null or the lookup throws, so a
                            // marker event never reaches the app as a scroll.
                            intercepted = true;
                        }
                    }

                    if (intercepted) {
                        // Finishing the event as handled and then calling setResult(null) skips
                        // the original onInputEvent, so the event is not dispatched or finished
                        // twice.
                        XposedHelpers.callMethod(param.thisObject, "finishInputEvent", param.args[0], true);
                        param.setResult(null);
                    }
                }
            };

            XposedBridge.hookAllMethods(wirClass, "onInputEvent", hook);
        } catch (Throwable e) {
            logError(e);
        }
    }

    private void postTextLookup(View view, MotionEvent event) {
        // The coordinates are copied now because the event is finished right after this returns,
        // while the lambda runs later.
        int x = (int) event.getRawX(), y = (int) event.getRawY();
        view.post(() -> showTextAt(view, x, y));
    }

    private static void setAccessibilityEnabled(Context context, boolean enableState) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if(manager.isEnabled() == enableState) return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            XposedHelpers.setBooleanField(manager, "mIsEnabled", enableState);
            XposedHelpers.callMethod(manager, "notifyAccessibilityStateChanged");
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            XposedHelpers.setBooleanField(manager, "mIsEnabled", enableState);
            XposedHelpers.callMethod(manager, "handleNotifyAccessibilityStateChanged");
        } else {
            Object handler = XposedHelpers.getObjectField(manager, "mHandler");
            // Before Lollipop, the flag is flipped and the notify call is made while holding the
            // manager's mHandler object as the lock.
            synchronized(handler) {
                XposedHelpers.setBooleanField(manager, "mIsEnabled", enableState);
                XposedHelpers.callMethod(manager, "notifyAccessibilityStateChangedLh");
            }
        }
    }

    // x and y are screen coordinates
    private void showTextAt(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // findNodeAt takes view-local coordinates: a raw point (500, 900) in a view placed at (0,
        // 100) becomes (500, 800). The accessibility lookups still take raw x and y.
        int localX = x - location[0], localY = y - location[1];

        Context context = view.getContext();
        CharSequence content = null;
        // The do/while(false) is a breakable block: each break falls through to the final
        // speakText with whatever content holds, which is null if nothing was found.
        do {
            NodeFinder.NodeMatch matched = NodeFinder.findNodeAt(view, localX, localY);
            if (matched == null) break;

            CharSequence result = matched.text;
            if (result != null) {
                content = result;
                break;
            } else if (matched.view == null) break;

            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager == null || !manager.isEnabled()) {
                try {
                    // Temporarily enable accessibility so the node can be looked up
                    setAccessibilityEnabled(context, true);
                    // The task is given 3 and 150L on the shared hook handler. tick returns true
                    // only while the lookup still gives a view instead of text, and false once the
                    // view is detached or a result has been spoken.
                    new RepeatingTask(HookHandler.getHandler(), 3, 150L) {
                        @Override
                        protected boolean tick(int count) {
                            if (!matched.view.isAttachedToWindow()) {
                                return false;
                            }

                            NodeFinder.NodeMatch current = NodeFinder.findAccessibilityNode(matched, x, y);

                            if (current != null) {
                                if (current.view != null) {
                                    return true;
                                }
                                speakText(context, current.text);
                            } else {
                                speakText(context, null);
                            }

                            return false;
                        }

                        @Override
                        protected void finish() {
                            setAccessibilityEnabled(context, false);
                        }
                    }.start();
                    // Returning here skips the final speakText, because the task speaks the result
                    // itself.
                    return;
                } catch (Throwable e) {
                    Logger.error(e);
                }
                // This is reached only when enabling accessibility or starting the task threw;
                // null content is then spoken.
                break;
            }

            try {
                NodeFinder.NodeMatch resolved = NodeFinder.findAccessibilityNode(matched, x, y);
                if (resolved != null) content = resolved.text;
            } catch (Throwable e) {
                Logger.error(e);
            }
        } while (false);

        speakText(context, content);
    }

    private void speakText(Context context, CharSequence text) {
        // The text is converted by NodeFinder.toText, wrapped in an internal command action with
        // id 20 and broadcast for the user id from UserHelper.
        Action action = new Action.InternalCommandAction(20, NodeFinder.toText(text));
        Action.sendBroadcast(context, action, UserHelper.computeUserId());
    }
}
