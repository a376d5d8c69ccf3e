// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * A module that is told about each package as it loads (package "android" is the system server).
 */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
