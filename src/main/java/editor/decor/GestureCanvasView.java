package editor.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the traces of touch events: one line per finger from its down to its up. Events are added
 * one by one, as recorded or as replayed; the view does not take touches itself.
 */
public class GestureCanvasView extends View {
    private final Paint linePaint;
    private final ArrayList<Path> paths = new ArrayList<>();
    // The open trace of each finger that is down, by pointer id, with its last point.
    private final SparseArray<Path> openPaths = new SparseArray<>();
    private final SparseArray<float[]> lastPoints = new SparseArray<>();
    private int offsetX = 0, offsetY = 0;
    private boolean showPointers = false;

    public GestureCanvasView(Context context, int color) {
        super(context);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Event positions are drawn moved by (x, y). With showPointers, a circle marks each finger that
     * is down.
     */
    public void setOffset(int x, int y, boolean showPointers) {
        offsetX = x;
        offsetY = y;
        this.showPointers = showPointers;
        invalidate();
    }

    /**
     * Extends the traces by one event: a finger going down starts a trace, a move extends it and
     * its up ends it. The caller invalidates.
     */
    public void addEvent(TouchEventData event) {
        int action = event.action & MotionEvent.ACTION_MASK;
        // The index of the finger that goes down or up, for the pointer down and up actions.
        int actionIndex = (event.action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < event.pointers.length; ++i) {
            TouchEventData.PointerSample pointer = event.pointers[i];
            Path path = openPaths.get(pointer.pointerId);
            if (path == null) {
                path = new Path();
                path.moveTo(pointer.posX, pointer.posY);
                // A single point still shows as a dot.
                path.lineTo(pointer.posX, pointer.posY);
                paths.add(path);
                openPaths.put(pointer.pointerId, path);
            } else {
                path.lineTo(pointer.posX, pointer.posY);
            }
            lastPoints.put(pointer.pointerId, new float[] {pointer.posX, pointer.posY});
            boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP && i == actionIndex);
            if (up) {
                openPaths.remove(pointer.pointerId);
                lastPoints.remove(pointer.pointerId);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        for (Path path : paths) canvas.drawPath(path, linePaint);
        if (showPointers) {
            for (int i = 0; i < lastPoints.size(); ++i) {
                float[] point = lastPoints.valueAt(i);
                canvas.drawCircle(point[0], point[1], linePaint.getStrokeWidth() * 4, linePaint);
            }
        }
        canvas.restore();
    }
}
