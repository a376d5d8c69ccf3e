/*
 * Sends a file's name, modification time and bytes through a Parcel and rebuilds them on the
 * receiving side, where the DataSource methods answer from those stored fields.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A settings file's bytes as the binder hands them to the system side, read there as a
 * DataSource. A null buffer stands for a missing file.
 */
public class FileEntry extends DataSource implements Parcelable {
    public final String name;
    private final long lastModified;
    private final byte[] buffer;

    public FileEntry(String name, long lastModified, byte[] buffer) {
        this.name = name;
        this.lastModified = lastModified;
        this.buffer = buffer;
    }

    @Override
    public byte[] readBytes() {
        // Returns the held array itself, so a caller that changes it changes this entry.
        return buffer;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public boolean exists() {
        return buffer != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of name, time and bytes must match the read order in createFromParcel.
        dest.writeString(name);
        dest.writeLong(lastModified);
        // A null array stays null after createByteArray, so exists() is still false on the
        // receiving side.
        dest.writeByteArray(buffer);
    }

    public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>() {
        @Override
        public FileEntry createFromParcel(Parcel in) {
            return new FileEntry(in.readString(), in.readLong(), in.createByteArray());
        }

        @Override
        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };
}
