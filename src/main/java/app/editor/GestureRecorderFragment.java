/*
 * Records one touch stroke on a full-screen canvas and returns it as an InjectGestureAction. Each
 * touch event becomes a TouchEventData measured from the stroke's first down time, and is both
 * stored and drawn. touching and keyHeld track whether a finger is down and whether a key was
 * released during the touch. The stroke is sent when a key other than Back is released after the
 * finger lifts, or when the finger lifts after a key was released mid-touch. Back during a touch
 * sets points to null, so that stroke closes without a result.
 */
package app.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.Action;
import app.ui.ElemActivity;
import app.util.Logger;
import editor.decor.GestureCanvasView;
import editor.decor.TouchEventData;

import com.landetro.xedgepro.R;

import java.util.ArrayList;

public class GestureRecorderFragment extends ElemActivity.ElemFragment {
    /**
     * Set to null after sending, or after Back during a touch. From then on events are neither
     * kept nor drawn, and finishStroke sends nothing.
     */
    private ArrayList<TouchEventData> points = new ArrayList<>(256);
    private boolean keyHeld = false;
    private boolean touching = false;

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed here; handleKeyUp decides what it does.
        return true;
    }

    private void finishStroke() {
        // With no points recorded, such as a key released before any touch, the fragment closes
        // without a result.
        if ((points != null) && !points.isEmpty()) {
            try {
                // The orientation is taken when the stroke is sent and stored in the action with
                // the points.
                boolean isLandscapeMode = getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                Action action = new Action.InjectGestureAction(points, isLandscapeMode, getAppContext());
                sendParcelableResult("result", action);
            }
            catch (Throwable e) {
                Logger.error(e);
            }
            points = null;
        }
        closeSelf();
    }

    private void cancelStroke() {
        // Closes without sending anything, so the caller gets no result.
        touching = false;
        closeSelf();
    }

    @Override
    protected boolean handleKeyUp(int keyCode, KeyEvent event) {
        if(!touching) {
            if(keyCode != KeyEvent.KEYCODE_BACK) {
                finishStroke();
            } else {
                cancelStroke();
            }
        } else {
            // A key released during the touch defers finishing to ACTION_UP. Back also drops the
            // points, so that ACTION_UP closes without a result.
            keyHeld = true;
            if(keyCode == KeyEvent.KEYCODE_BACK)
                points = null;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = (container != null) ? container.getContext() : getAppContext();
        final int margin = getMainSizes().padding;

        final FrameLayout root = new FrameLayout(context);
        final TextView hintView = new TextView(context);
        hintView.setText(R.string.get_gesture_hint);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        root.addView(hintView, layoutParams);

        GestureCanvasView canvasView = new GestureCanvasView(context, 0xff0097a7) {
            // Stays -1 until the first event. That event's down time becomes the base for every
            // recorded point, and the hint text is removed at the same moment.
            long downTime = -1;

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                int buttonState = ev.getButtonState();
                // A press with any button other than the primary one, such as a secondary mouse
                // button, cancels the recording.
                if((buttonState != 0) && (buttonState != MotionEvent.BUTTON_PRIMARY)) {
                    cancelStroke();
                    return true;
                }
                if(downTime == -1) {
                    downTime = ev.getDownTime();
                    root.removeView(hintView);
                }
                int action = ev.getActionMasked();
                if(action == MotionEvent.ACTION_DOWN) {
                    // A new down while a touch is still marked active cancels instead of starting
                    // a second stroke.
                    if(touching) {
                        cancelStroke();
                        return true;
                    }
                    touching = true;
                    // If a key was released during an earlier touch, a new down sends the recorded
                    // stroke instead of starting another.
                    if(keyHeld) {
                        finishStroke();
                        return true;
                    }
                }
                TouchEventData data = new TouchEventData(ev, downTime);
                if(points != null) {
                    points.add(data);
                    addEvent(data);
                }
                if(action == MotionEvent.ACTION_UP) {
                    touching = false;
                    if(keyHeld) {
                        finishStroke();
                        return true;
                    }
                }
                else if(action == MotionEvent.ACTION_CANCEL) {
                    cancelStroke();
                    return true;
                }
                invalidate();
                return true;
            }
        };
        canvasView.setOffset(0, 0, false);
        root.addView(canvasView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return root;
    }
}
