/*
 * Keeps the set of hidden package names, persisted one per line in a file and shared with other
 * processes through broadcasts. hide, unhide and showAll change the list in place, rewrite the
 * file and send the change through IntentHandler. handleIntent applies a received change by
 * swapping in a new list and then clears PackageUtils caches. A Parcel carries only the list, and
 * an instance rebuilt from one does not reload the file.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Constants;
import app.util.FileStore;
import app.util.IntentBuilder;
import app.util.Logger;
import app.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class HiddenAppsList extends IntentHandler implements Parcelable
{
    private static final String PREFS_FILE = Constants.DATA_DIR + "hidden_apps";
    private static final String ACTION = Constants.ACTION_PREFIX + "HIDDEN_APPS";

    private final FileStore storage;
    /**
     * Replaced wholesale by handleIntent and load, but changed in place by hide, unhide and
     * showAll.
     */
    private ArrayList<String> hiddenApps;

    public HiddenAppsList()
    {
        super(ACTION);
        storage = new FileStore(PREFS_FILE);
        hiddenApps = new ArrayList<>();
        // Reads the stored file immediately, so a new instance starts with the persisted list.
        load();
    }

    private HiddenAppsList(@NonNull Parcel in)
    {
        super(ACTION);
        storage = new FileStore(PREFS_FILE);
        // Does not call load; the list comes only from the parcel, while storage still points at
        // the same file.
        hiddenApps = in.createStringArrayList();
    }

    /**
     * Persists the whole list and drops this process's cached app lists first, then broadcasts the
     * type (1 hidden, 2 shown, 3 all shown) and the package name, which is null for type 3.
     */
    private void broadcastChange(@NonNull Context context, int type, @Nullable String pkgName)
    {
        storage.beginWrite();
        for (String packageName : hiddenApps) { storage.writeLine(packageName); }
        storage.commit();
        PackageUtils.clearCaches();

        final Intent intent = new Intent();
        new IntentBuilder(intent).beginWrite().writeInt(type).writeString(pkgName).endWrite();
        sendIntent(context, intent);
    }

    @Override
    protected void handleIntent(@NonNull Intent intent)
    {
        IntentBuilder extras = new IntentBuilder(intent);

        int type = -1;
        String pkgName = null;

        // Missing extras leave type at -1, which returns below without touching the list or the
        // caches.
        if (extras.beginRead())
        {
            type = extras.readInt();
            pkgName = extras.readString();
        }

        // Called whether or not beginRead succeeded.
        extras.endRead();

        switch (type)
        {
            case 1: // hidden
            {
                // Copy, then swap, so a list obtained earlier from getHiddenApps keeps its old
                // contents.
                ArrayList<String> newList = new ArrayList<>(hiddenApps);
                newList.add(pkgName);
                hiddenApps = newList;
                break;
            }

            case 2: // shown
            {
                ArrayList<String> newList = new ArrayList<>(hiddenApps);
                // ArrayList.remove drops only the first matching entry.
                newList.remove(pkgName);
                hiddenApps = newList;
                break;
            }

            case 3: // all shown
            {
                hiddenApps = new ArrayList<>();
                break;
            }

            default:
            {
                return;
            }
        }

        // Reached only for types 1 to 3.
        PackageUtils.clearCaches();
    }

    public void hide(@NonNull Context context, @NonNull String pkgName)
    {
        // A package that is already hidden causes no write and no broadcast.
        if (hiddenApps.contains(pkgName)) { return; }
        hiddenApps.add(pkgName);
        broadcastChange(context, 1, pkgName);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void showAll(@NonNull Context context)
    {
        // Clears, writes and broadcasts even when the list is already empty.
        hiddenApps.clear();
        broadcastChange(context, 3, null);
    }

    public boolean isHidden(@NonNull String pkgName)
    {
        return hiddenApps.contains(pkgName);
    }

    public List<String> getHiddenApps()
    {
        // Returns the live list, so callers see the in-place changes from hide, unhide and
        // showAll, but not the swaps done by handleIntent and load.
        return hiddenApps;
    }

    public boolean isEmpty()
    {
        return hiddenApps.isEmpty();
    }

    public void load()
    {
        ArrayList<String> newList = new ArrayList<>();

        try
        {
            // When readFile returns false, no lines are read and the list becomes empty; blank
            // lines are skipped.
            if (storage.readFile())
            {
                String line;
                while ((line = storage.readLine()) != null)
                    if (line.length() > 0) {newList.add(line);}
            }

            storage.discard();
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }

        // If reading throws partway, the lines collected before the error become the list.
        hiddenApps = newList;
    }

    public void unhide(@NonNull Context context, @NonNull String pkgName)
    {
        // remove returns false when the name is absent, so nothing is written or sent.
        if (!hiddenApps.remove(pkgName)) { return; }
        broadcastChange(context, 2, pkgName);
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags)
    {
        // Only the list crosses the parcel; CREATOR rebuilds the object through the private parcel
        // constructor.
        out.writeStringList(hiddenApps);
    }

    public static final Parcelable.Creator<HiddenAppsList> CREATOR = new Parcelable.Creator<HiddenAppsList>()
    {
        @Override
        public HiddenAppsList createFromParcel(Parcel in)
        {
            return new HiddenAppsList(in);
        }

        @Override
        public HiddenAppsList[] newArray(int size)
        {
            return new HiddenAppsList[size];
        }
    };
}
