package app.util;

import app.core.Action;

/**
 * The read/write API shared by every format that holds actions, conditions and touch events
 * (files, hex strings, Parcels, Intent extras). Writes chain; implementations narrow the return
 * type. writeAction(a) writes exactly what a.writeFields(this) writes (a null action as the
 * default action), and readAction reads it back.
 */
public interface ParcelStream {
    int readInt();
    String readString();
    String readNullableString();

    default Action readAction() {
        return Action.readAction(this);
    }

    ParcelStream writeInt(int value);
    ParcelStream writeString(String value);
    ParcelStream writeNullableString(String value);
    ParcelStream writeAction(Action action);
}
