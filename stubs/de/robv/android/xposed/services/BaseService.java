// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed.services;

import java.io.IOException;

/**
 * File access on behalf of a module. Missing files make getFileModificationTime and readFile throw
 * FileNotFoundException.
 */
public abstract class BaseService {
    protected BaseService() {
    }

    public abstract boolean checkFileExists(String filename);

    public abstract long getFileModificationTime(String filename) throws IOException;

    public abstract byte[] readFile(String filename) throws IOException;
}
