/*
 * Records a touch MotionEvent as a time offset, an action and integer pointer positions, so it can
 * be written to a Parcel or ParcelStream and later replayed as a new MotionEvent. The ParcelStream
 * constructor reads the fields in the same order writeFields writes them: event time, action,
 * pointer count, then id, x and y for each pointer. Times are stored relative to a start time
 * given by the caller, so toMotionEvent can move them onto a different start.
 */
package editor.decor;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.util.ParcelStream;
import app.util.ParcelWrapper;

public class TouchEventData implements Parcelable {
    public final int eventTime;
    public final int action;
    public final PointerSample[] pointers;

    public static class PointerSample {
        public int pointerId;
        /**
         * Coordinates are truncated toward zero, so 12.9 becomes 12. When read back, the stored
         * ints pass through the float constructor unchanged.
         */
        public int posX, posY;

        public PointerSample(int pointerId, float posX, float posY) {
            this.pointerId = pointerId;
            this.posX = (int) posX;
            this.posY = (int) posY;
        }
    }

    public TouchEventData(MotionEvent touch, long startTime) {
        // Offset in milliseconds from startTime, narrowed to int. For example, an event at 5250
        // with a start of 5000 stores 250.
        eventTime = (int) (touch.getEventTime() - startTime);
        // getAction keeps the pointer index bits together with the action code, and toMotionEvent
        // replays them as they are.
        action = touch.getAction();
        pointers = new PointerSample[touch.getPointerCount()];
        for (int i = 0; i < pointers.length; ++i)
            pointers[i] = new PointerSample(touch.getPointerId(i), touch.getX(i), touch.getY(i));
    }

    public TouchEventData(ParcelStream fin) {
        eventTime = fin.readInt();
        action = fin.readInt();
        pointers = new PointerSample[fin.readInt()];
        for (int i = 0; i < pointers.length; ++i)
            pointers[i] = new PointerSample(fin.readInt(), fin.readInt(), fin.readInt());
    }

    // Reused buffers for building motion events with up to ten pointers
    private static final MotionEvent.PointerProperties[] pointerProperties = {
            new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(),
            new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(),
            new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties(),
            new MotionEvent.PointerProperties()
    };

    private static final MotionEvent.PointerCoords[] pointerCoords = {
            new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(),
            new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(),
            new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords(),
            new MotionEvent.PointerCoords()
    };

    public MotionEvent toMotionEvent(long startTime, long currTime) {
        // Fills the shared static buffers in place. Only the first pointers.length entries are set
        // and passed to obtain.
        for (int i = 0; i < pointers.length; ++i) {
            pointerProperties[i].id = pointers[i].pointerId;
            pointerProperties[i].toolType = 1;
            pointerCoords[i].x = pointers[i].posX;
            pointerCoords[i].y = pointers[i].posY;
        }
        // Down time is currTime and event time is startTime plus the stored offset, so a start of
        // 9000 with an offset of 250 gives 9250. Meta state, buttons, device id, edge flags and
        // flags are zero, and both precisions are 1.
        return MotionEvent.obtain(currTime, startTime + eventTime, action, pointers.length, pointerProperties, pointerCoords, 0, 0, 1.0F, 1.0F, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    public static final Parcelable.Creator<TouchEventData> CREATOR = new Parcelable.Creator<TouchEventData>() {
        @Override
        public TouchEventData createFromParcel(Parcel in) {
            ParcelWrapper fin = new ParcelWrapper(in);
            // The reads are wrapped in beginRead and endRead, which match the beginWrite and
            // endWrite pair in writeToParcel.
            fin.beginRead();
            TouchEventData event = new TouchEventData(fin);
            fin.endRead();
            return event;
        }

        @Override
        public TouchEventData[] newArray(int size) {
            return new TouchEventData[size];
        }
    };

    public void writeFields(ParcelStream fout) {
        fout.writeInt(eventTime).writeInt(action).writeInt(pointers.length);
        for (PointerSample pointer : pointers)
            fout.writeInt(pointer.pointerId).writeInt(pointer.posX).writeInt(pointer.posY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelWrapper fout = new ParcelWrapper(out).beginWrite();
        writeFields(fout);
        fout.endWrite();
    }
}
