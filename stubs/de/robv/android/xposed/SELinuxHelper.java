// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed;

import de.robv.android.xposed.services.BaseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This host has no SELinux, so it is never enforced and app data files are read directly.
 */
public final class SELinuxHelper {
    private static final BaseService appDataFileService = new DirectFileService();

    private SELinuxHelper() {
    }

    public static boolean isSELinuxEnforced() {
        return false;
    }

    public static BaseService getAppDataFileService() {
        return appDataFileService;
    }

    private static final class DirectFileService extends BaseService {
        @Override
        public boolean checkFileExists(String filename) {
            return new File(filename).exists();
        }

        @Override
        public long getFileModificationTime(String filename) throws IOException {
            File file = new File(filename);
            if (!file.exists()) throw new FileNotFoundException(filename);
            return file.lastModified();
        }

        @Override
        public byte[] readFile(String filename) throws IOException {
            // FileInputStream throws FileNotFoundException for a missing file or a directory.
            try (FileInputStream in = new FileInputStream(filename)) {
                return in.readAllBytes();
            }
        }
    }
}
