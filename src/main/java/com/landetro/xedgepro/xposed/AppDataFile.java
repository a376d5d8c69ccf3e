/*
 * Reads files through the Xposed app-data file service and exposes them as a DataSource.
 * registerFactory installs a factory so later DataSource.create calls return these objects. Each
 * read converts failures into neutral values instead of throwing.
 */
package com.landetro.xedgepro.xposed;

import android.os.Build;

import de.robv.android.xposed.SELinuxHelper;
import de.robv.android.xposed.services.BaseService;

import app.util.DataSource;
import app.util.Logger;

import java.io.FileNotFoundException;

class AppDataFile extends DataSource {

    private final String path;
    private final BaseService fileService;

    private AppDataFile(String path) {
        this.path = path;
        fileService = SELinuxHelper.getAppDataFileService();
    }

    /**
     * Installs the factory only below API 28 and only when SELinux is enforcing. Errors are
     * logged.
     */
    static void registerFactory() {
        try {
            if (Build.VERSION.SDK_INT < 28 && SELinuxHelper.isSELinuxEnforced()) DataSource.setFactory(new AppDataFileFactory());
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    @Override
    public boolean exists() {
        // Any failure reads as a missing file; lastModified likewise gives 0.
        try {
            return fileService.checkFileExists(path);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public long lastModified() {
        try {
            return fileService.getFileModificationTime(path);
        } catch (Throwable t) {
            return 0;
        }
    }

    @Override
    public byte[] readBytes() {
        // A missing file is logged and other failures are silent. Both return EMPTY_BYTES rather
        // than null.
        try {
            return fileService.readFile(path);
        } catch (FileNotFoundException e) {
            Logger.error(e);
        } catch (Throwable ignored) {}

        return EMPTY_BYTES;
    }


    private static class AppDataFileFactory extends DataSourceFactory {
        @Override
        public DataSource create(String path) {
            return new AppDataFile(path);
        }
    }
}
