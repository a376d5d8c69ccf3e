// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed.callbacks;

/**
 * Only holds LoadPackageParam, which the caller playing the framework fills in.
 */
public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;

        public LoadPackageParam() {
        }
    }
}
