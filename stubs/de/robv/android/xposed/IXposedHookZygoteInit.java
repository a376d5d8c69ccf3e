// Stand-in for the Xposed framework API, written for this project from its callers; not the real framework.
package de.robv.android.xposed;

/**
 * A module that runs when the zygote starts. The framework (or a caller playing it) builds the
 * StartupParam and calls initZygote once, before any package is loaded.
 */
public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    final class StartupParam {
        public String modulePath;
        public boolean startsSystemServer;

        public StartupParam() {
        }
    }
}
