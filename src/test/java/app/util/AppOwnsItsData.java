package app.util;

import android.os.Process;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * On a device the app's data folder belongs to the app's uid; the host's stat says uid 0 for every
 * file. Set for all tests in robolectric.properties, so the binder's caller check (which reads the
 * owner of Constants.DATA_PATH once per process) sees the same owner in every test.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class AppOwnsItsData extends ShadowLinux {
    /** Set to make the next stat of the data folder fail once, as a read failure on a device. */
    public static boolean failOnce;

    @Override
    @Implementation
    public StructStat stat(String path) throws ErrnoException {
        if (failOnce && path.startsWith(Constants.DATA_PATH)) {
            failOnce = false;
            throw new ErrnoException("stat", OsConstants.EIO);
        }
        StructStat s = super.stat(path);
        int uid = path.startsWith(Constants.DATA_PATH) ? Process.myUid() : 0;
        return new StructStat(s.st_dev, s.st_ino, s.st_mode, s.st_nlink, uid, uid, s.st_rdev, s.st_size,
                s.st_atime, s.st_mtime, s.st_ctime, s.st_blksize, s.st_blocks);
    }
}
