package editor.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the traces of touch events: one line per finger from its down to its up. Events are added
 * one by one, as recorded or as replayed; the view does not take touches itself. Made with a list
 * of colours it is the pen's canvas instead: the first finger draws strokes in the chosen style,
 * which undo and redo take away and bring back.
 */
public class GestureCanvasView extends View {
    private final Paint linePaint;
    private final ArrayList<Path> paths = new ArrayList<>();
    // The open trace of each finger that is down, by pointer id, with its last point.
    private final SparseArray<Path> openPaths = new SparseArray<>();
    private final SparseArray<float[]> lastPoints = new SparseArray<>();
    private int offsetX = 0, offsetY = 0;
    private boolean showPointers = false;
    // The pen: its colours (0 erases), the finished strokes with their paints, and the undone ones.
    private int[] colors;
    private final ArrayList<Paint> paints = new ArrayList<>();
    private final ArrayList<Path> undonePaths = new ArrayList<>();
    private final ArrayList<Paint> undonePaints = new ArrayList<>();
    private Path stroke;

    public GestureCanvasView(Context context, int color) {
        super(context);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public GestureCanvasView(Context context, int[] colors) {
        this(context, colors[0]);
        this.colors = colors;
    }

    /** The pen's next strokes: width in dp, a colour of the list, filled or outlined. */
    public void setStyle(int width, int colorIndex, boolean filled) {
        int color = colors[colorIndex];
        linePaint.setColor(color);
        linePaint.setXfermode(color == 0 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        linePaint.setStrokeWidth(width * getResources().getDisplayMetrics().density * (color == 0 ? 8 : 1));
        linePaint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colors == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke = new Path();
                stroke.moveTo(event.getX(), event.getY());
                stroke.lineTo(event.getX(), event.getY());
                paths.add(stroke);
                paints.add(new Paint(linePaint));
                undonePaths.clear();
                undonePaints.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) stroke.lineTo(event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stroke = null;
                break;
        }
        invalidate();
        return true;
    }

    public boolean canUndo() {
        return !paths.isEmpty();
    }

    public boolean canRedo() {
        return !undonePaths.isEmpty();
    }

    public void undo() {
        if (!canUndo()) return;
        undonePaths.add(paths.remove(paths.size() - 1));
        undonePaints.add(paints.remove(paints.size() - 1));
        invalidate();
    }

    public void redo() {
        if (!canRedo()) return;
        paths.add(undonePaths.remove(undonePaths.size() - 1));
        paints.add(undonePaints.remove(undonePaints.size() - 1));
        invalidate();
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
        for (int i = 0; i < paths.size(); ++i) canvas.drawPath(paths.get(i), colors != null ? paints.get(i) : linePaint);
        if (showPointers) {
            for (int i = 0; i < lastPoints.size(); ++i) {
                float[] point = lastPoints.valueAt(i);
                canvas.drawCircle(point[0], point[1], linePaint.getStrokeWidth() * 4, linePaint);
            }
        }
        canvas.restore();
    }
}
