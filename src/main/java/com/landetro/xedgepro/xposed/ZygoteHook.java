/*
 * Installs before-hooks on onGenericMotionEvent of ScrollView, AbsListView and WebView so that a
 * vertical-scroll event carrying one of two sentinel axis values jumps the view to its top or
 * bottom. Events with any other value pass through to the normal handling. When a sentinel is
 * handled, setResult(true) skips the original method and reports the event as consumed. All three
 * hooks are installed from the constructor inside one try block.
 */
package com.landetro.xedgepro.xposed;

import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ScrollView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;

class ZygoteHook extends HookBase {
    ZygoteHook() {
        // A vertical scroll axis value of +100000 means "scroll to top", -100000 means "scroll to bottom".
        try {
            // ScrollView
            XposedHelpers.findAndHookMethod(ScrollView.class, "onGenericMotionEvent", MotionEvent.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    MotionEvent event = (MotionEvent) param.args[0];
                    float axisValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    // Exact float equality is reliable here because 100000 is an integer below
                    // 2^24 and so is represented exactly as a float.
                    if (axisValue == 100000.0f || axisValue == -100000.0f) {
                        ScrollView sv = (ScrollView) param.thisObject;

                        if (axisValue == 100000.0f)
                            sv.smoothScrollTo(0, 0);
                        else {
                            // computeVerticalScrollRange is protected, so it is reached through
                            // reflection. Scrolling to y equal to the range targets the end of the
                            // content.
                            Method computeVerticalScrollRange = XposedHelpers.findMethodBestMatch(ScrollView.class,
                                    "computeVerticalScrollRange");
                            int range = (Integer) computeVerticalScrollRange.invoke(sv);
                            sv.smoothScrollTo(0, range);
                        }

                        param.setResult(true);
                    }
                }
            });

            // ListView, GridView, ExpandableListView
            XposedHelpers.findAndHookMethod(AbsListView.class, "onGenericMotionEvent", MotionEvent.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    MotionEvent event = (MotionEvent) param.args[0];
                    float axisValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    if (axisValue == 100000.0f || axisValue == -100000.0f) {
                        AbsListView listView = (AbsListView) param.thisObject;

                        if (axisValue == 100000.0f) {
                            // For a GridView, scrolling to position 0 with a zero top offset
                            // aligns the first row with the top edge; other lists use plain
                            // smoothScrollToPosition.
                            if (listView instanceof GridView)
                                listView.smoothScrollToPositionFromTop(0, 0);
                            else
                                listView.smoothScrollToPosition(0);
                        } else {
                            // The last adapter position is the target for the bottom sentinel.
                            listView.smoothScrollToPosition(listView.getCount() - 1);
                        }

                        param.setResult(true);
                    }
                }
            });

            // WebView
            XposedHelpers.findAndHookMethod(WebView.class, "onGenericMotionEvent", MotionEvent.class, new XC_MethodHook() {
                // The fling velocity grows roughly with the square root of the distance, and the
                // zero check avoids dividing by sqrt(0). Example: a distance of 10000 gives sqrt
                // 100, so 200 * 10000 / 100 = 20000.
                int scrollAmount(int distance) {
                    return distance == 0 ? 0 : 200 * distance / (int) Math.sqrt(distance);
                }

                @Override
                protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                    MotionEvent event = (MotionEvent) param.args[0];
                    float axisValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    if (axisValue == 100000.0f || axisValue == -100000.0f) {
                        WebView wv = (WebView) param.thisObject;

                        Method computeVerticalScrollOffset = XposedHelpers.findMethodBestMatch(WebView.class,
                                "computeVerticalScrollOffset");
                        // The current scroll offset is the distance to the top; for the bottom,
                        // the remaining distance is range minus offset.
                        int offset = (Integer) computeVerticalScrollOffset.invoke(wv);

                        int amount;
                        // The scroll amount is negated so the fling moves upward, toward offset 0.
                        if (axisValue == 100000.0f)
                            amount = -scrollAmount(offset);
                        else {
                            Method computeVerticalScrollRange = XposedHelpers.findMethodBestMatch(WebView.class,
                                    "computeVerticalScrollRange");
                            int range = (Integer) computeVerticalScrollRange.invoke(wv);
                            amount = scrollAmount(range - offset);
                        }

                        // At an edge the amount is 0, so no fling starts, but the event is still
                        // consumed below.
                        if (amount != 0) wv.flingScroll(0, amount);

                        param.setResult(true);
                    }
                }
            });
        } catch (Throwable t) {
            // Because one try block covers all three hooks, a failure installing an earlier hook
            // skips the later ones, while hooks already installed stay in place.
            logError(t);
        }
    }
}
