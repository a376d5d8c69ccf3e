package app.util;

import android.os.Parcel;

import app.core.Action;

/**
 * Frames one object in a Parcel: MARKER, the byte size of the fields, then the fields. endRead
 * moves to the end of the frame, so fields a reader leaves unread do not shift what follows. The
 * Parcel belongs to the caller and is never recycled here.
 */
public class ParcelWrapper implements ParcelStream {
    private static final int MARKER = 0x58456467;

    private final Parcel parcel;
    private int sizePosition = -1;
    private int end = -1;

    public ParcelWrapper(Parcel parcel) {
        this.parcel = parcel;
    }

    public ParcelWrapper beginWrite() {
        parcel.writeInt(MARKER);
        sizePosition = parcel.dataPosition();
        parcel.writeInt(0);
        return this;
    }

    public void endWrite() {
        int position = parcel.dataPosition();
        parcel.setDataPosition(sizePosition);
        parcel.writeInt(position - sizePosition - 4);
        parcel.setDataPosition(position);
    }

    /**
     * False when the parcel does not hold a frame at its position.
     */
    public boolean beginRead() {
        if (parcel.readInt() != MARKER)
            return false;
        int size = parcel.readInt();
        end = parcel.dataPosition() + size;
        return true;
    }

    public void endRead() {
        if (end >= 0)
            parcel.setDataPosition(end);
        end = -1;
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public String readNullableString() {
        return parcel.readString();
    }

    @Override
    public ParcelWrapper writeInt(int value) {
        parcel.writeInt(value);
        return this;
    }

    @Override
    public ParcelWrapper writeString(String value) {
        parcel.writeString(value);
        return this;
    }

    @Override
    public ParcelWrapper writeNullableString(String value) {
        parcel.writeString(value);
        return this;
    }

    @Override
    public ParcelWrapper writeAction(Action action) {
        (action == null ? Action.getDefaultAction() : action).writeFields(this);
        return this;
    }
}
