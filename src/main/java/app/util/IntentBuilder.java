package app.util;

import android.content.Intent;
import android.os.Bundle;

import app.core.Action;

import java.util.Arrays;

/**
 * Carries stream fields in Intent or Bundle extras: they are written into a DataBuffer whose bytes
 * go into one byte[] extra under KEY, and read back from it, so the receiver gets exactly what was
 * written. Reads without a payload return 0, "" or null.
 */
public class IntentBuilder implements ParcelStream {
    private static final String KEY = "payload";

    private final Intent intent;
    private final Bundle bundle;
    private final DataBuffer data = new DataBuffer();

    public IntentBuilder(Intent intent) {
        this.intent = intent;
        this.bundle = null;
    }

    public IntentBuilder(Bundle bundle) {
        this.intent = null;
        this.bundle = bundle;
    }

    /**
     * The action held by a bundle written with writeAction or writeFields, or null without one.
     */
    public static Action unpack(Bundle bundle) {
        IntentBuilder in = new IntentBuilder(bundle);
        Action action = in.beginRead() ? in.readAction() : null;
        in.endRead();
        return action;
    }

    public IntentBuilder beginWrite() {
        data.beginWrite();
        return this;
    }

    /**
     * Puts the fields written since beginWrite into the extras.
     */
    public void endWrite() {
        byte[] bytes = Arrays.copyOf(data.getBuffer(), data.getPosition());
        if (intent != null)
            intent.putExtra(KEY, bytes);
        else
            bundle.putByteArray(KEY, bytes);
        data.discard();
    }

    /**
     * False when the extras hold no payload.
     */
    public boolean beginRead() {
        byte[] bytes = intent != null ? intent.getByteArrayExtra(KEY) : bundle.getByteArray(KEY);
        data.write(bytes);
        return bytes != null;
    }

    public void endRead() {
        data.discard();
    }

    @Override
    public int readInt() {
        return data.readInt();
    }

    @Override
    public String readString() {
        return data.readString();
    }

    @Override
    public String readNullableString() {
        return data.readNullableString();
    }

    @Override
    public IntentBuilder writeInt(int value) {
        data.writeInt(value);
        return this;
    }

    @Override
    public IntentBuilder writeString(String value) {
        data.writeString(value);
        return this;
    }

    @Override
    public IntentBuilder writeNullableString(String value) {
        data.writeNullableString(value);
        return this;
    }

    @Override
    public IntentBuilder writeAction(Action action) {
        (action == null ? Action.getDefaultAction() : action).writeFields(this);
        return this;
    }
}
