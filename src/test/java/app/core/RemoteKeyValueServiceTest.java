/*
 * Checks BinderService's key-value binder from the caller's side: calls go through the Proxy, and
 * ShadowBinder sets which uid the service sees as the caller. A read returns a FileEntry for the
 * path, or null when the caller is refused.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.landetro.xedgepro.service.BinderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import app.util.AppOwnsItsData;
import app.util.Constants;
import app.util.DataSource;
import app.util.FileEntry;

/**
 * The system side reads settings files through the binder: it gets the binder's Proxy, as a
 * caller in another process does, so every call goes through Parcels and onTransact. The data
 * folder belongs to the app's uid (AppOwnsItsData), as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyValueServiceTest {

    /**
     * The service is created and bound once per test instance; the Proxy wraps its binder.
     */
    private final IBinder binder = Robolectric.buildService(BinderService.class).create().get().onBind(new Intent());
    private final RemoteKeyValueService remote = new RemoteKeyValueService.BinderStub.Proxy(binder);

    @Test
    public void binderServesSettingsFileBytesToTheSystemSide() throws IOException {
        File file = new File(Constants.PREFS_DIR + "settings");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // The read below is made as uid 1000.
        ShadowBinder.setCallingUid(1000);
        // The entry carries the file's bytes and modification time back across the binder.
        DataSource entry = (FileEntry) remote.getParcelable(file.getPath());
        assertTrue(entry.exists());
        assertArrayEquals(new byte[] { 1, 2, 3 }, entry.readBytes());
        assertEquals(file.lastModified(), entry.lastModified());

        FileEntry missing = (FileEntry) remote.getParcelable(Constants.PREFS_DIR + "none");
        assertFalse(missing.exists());
        // A path with no file still gives an entry, which reports not existing and null bytes.
        assertNull(missing.readBytes());
    }

    @Test
    public void binderRefusesOtherAppsButNotItsOwnPackage() {
        String path = Constants.PREFS_DIR + "settings";
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        // The caller uid is in the app range, so it counts as another app.
        assertTrue(Process.myUid() + 1 >= 10000);
        assertNull(remote.getParcelable(path));
        ShadowBinder.setCallingUid(Process.myUid());
        assertTrue(remote.getParcelable(path) instanceof FileEntry);
    }

    @Test
    public void aFailedOwnerLookupIsTriedAgainSoTheCheckStaysOn() throws Exception {
        // The owner uid is cached in a static field; -1 clears it so the next call looks it up
        // again.
        Field cached = RemoteKeyValueService.BinderStub.class.getDeclaredField("uid");
        cached.setAccessible(true);
        cached.set(null, -1);
        AppOwnsItsData.failOnce = true;  // the owner lookup fails once
        ShadowBinder.setCallingUid(1000);
        // This call's lookup fails; its result is not checked.
        remote.getParcelable(Constants.PREFS_DIR + "settings");
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        // The refusal must still hold, so the failed lookup was not kept and this call looked
        // again.
        assertNull(remote.getParcelable(Constants.PREFS_DIR + "settings"));
    }
}
