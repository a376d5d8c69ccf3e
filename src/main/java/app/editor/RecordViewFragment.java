/*
 * Replays a stored gesture record on a canvas view, adding its touch points one at a time with the
 * recorded gaps between them. The record is passed in the fragment's arguments, and without one an
 * empty view is shown. Playback starts one second after the view is built, and a tap draws all
 * remaining points at once.
 */
package app.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.core.Action.InjectGestureAction;
import app.ui.ElemActivity;
import editor.decor.GestureCanvasView;
import editor.decor.TouchEventData;
import editor.decor.UiUtils;

import java.util.List;

public class RecordViewFragment extends ElemActivity.ElemFragment {

    public RecordViewFragment setRecord(InjectGestureAction record) {
        getArgs().putParcelable("data", record);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();
        InjectGestureAction record = getArgs().getParcelable("data");
        return record == null ? new View(context) : new RecordPlayerView(context, record);
    }

    private static class RecordPlayerView extends GestureCanvasView implements Runnable {
        /**
         * May be null when the record has no gesture, and then pointCount is 0 and neither run nor
         * a tap adds anything.
         */
        private final List<TouchEventData> points;
        private final int pointCount;
        /**
         * Index of the next point to add, shared by run and onTouchEvent, so a tap finishes from
         * wherever timed playback stopped.
         */
        private int cursor = 0;
        private final float startRotation;
        private final float pivot;

        public RecordPlayerView(Context context, InjectGestureAction record) {
            super(context, 0xFF0097A7);

            setOffset(0, 0, false);

            points = record.loadGesture();
            pointCount = points == null ? 0 : points.size();

            final boolean recordedLandscape = record.isLandscape();
            final boolean isLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            Point size = UiUtils.getScreenSize(context, new Point());
            // Rotate the replay when the record's orientation differs from the current one
            if (recordedLandscape == isLandScape) {
                startRotation = 0;
                pivot = 0;
            }
            else if (isLandScape) {
                startRotation = -90;
                pivot = (float) size.y / 2f;
            }
            else {
                startRotation = 90;
                pivot = (float) size.x / 2f;
            }

            // The first point is added after 1000 ms, and each run then schedules the next one.
            postDelayed(this, 1000L);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (startRotation == 0) {
                super.onDraw(canvas);
            }
            else {
                canvas.save();
                canvas.rotate(startRotation, pivot, pivot);
                super.onDraw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The pending step is cancelled first, so run does not fire again after the
                    // loop has moved cursor to the end.
                    removeCallbacks(this);
                    for (; cursor < pointCount; ++cursor) {
                        addEvent(points.get(cursor));
                    }
                    invalidate();
                    break;
            }

            // Returning true for every action claims the whole gesture, so its later events also
            // come to this view.
            return true;
        }

        @Override
        public void run() {
            if (cursor < pointCount) {
                TouchEventData point = points.get(cursor);
                addEvent(point);
                TouchEventData next;
                cursor++;
                if (cursor < pointCount) {
                    next = points.get(cursor);
                }
                else {
                    next = null;
                }
                if (next != null) {
                    // Waits the recorded gap between this point and the next, so eventTime 100
                    // then 140 gives a 40 ms delay. After the last point nothing is posted, and
                    // playback ends.
                    postDelayed(this, next.eventTime - point.eventTime);
                }
                invalidate();
            }
        }
    }
}
