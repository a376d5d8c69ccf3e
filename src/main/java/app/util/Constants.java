package app.util;

/**
 * Package names, intent prefixes, paths and build flags shared by the app and the module.
 * The data root is /data/data/ on a device; the system property "xedge.data.root" points it
 * elsewhere (tests and the start commands use a temp folder).
 */
public interface Constants {
    String PACKAGE_NAME = "com.landetro.xedgepro";
    String APP_PACKAGE = PACKAGE_NAME;
    String COMPANION_PACKAGE = PACKAGE_NAME;
    String FREE_PACKAGE_NAME = "com.landetro.xedgefree";
    String LEGACY_PACKAGE = FREE_PACKAGE_NAME;
    String PLAY_STORE_PACKAGE = "com.android.vending";
    String STORE_PACKAGE = PLAY_STORE_PACKAGE;
    String APP_NAME = PACKAGE_NAME;
    String MODULE_INFO = "Module " + PACKAGE_NAME;

    String ACTION_PREFIX = PACKAGE_NAME + ".";
    String SYSTEM_ACTION_PREFIX = PACKAGE_NAME + ".system";
    String DESCRIPTOR_PREFIX = PACKAGE_NAME;
    String HAPTIC_REASON = PACKAGE_NAME;
    String BACKUP_SIGNATURE = PACKAGE_NAME + ".backup";

    String DATA_ROOT = System.getProperty("xedge.data.root", "/data/data/");
    String DATA_PATH = DATA_ROOT + PACKAGE_NAME;
    String DATA_DIR = DATA_PATH + "/";
    String BASE_PATH = DATA_DIR;
    String LEGACY_BASE_PATH = DATA_ROOT + LEGACY_PACKAGE + "/";
    String PREFS_DIR = DATA_DIR + "prefs/";
    String SHARED_PREFS_DIR = DATA_DIR + "shared_prefs/";
    String FILES_DIR = DATA_DIR + "files/";
    String CACHE_DIR = DATA_DIR + "cache/";
    String FILE_PREFIX = PREFS_DIR;
    String PREFS_PREFIX = PREFS_DIR;
    String FILE_SUFFIX = "xedge";
    String GESTURES_PATH = DATA_DIR + "gestures/";

    /** The paid build's flags: this build answers unpaid. */
    boolean isPro = false;
    boolean PRO_BUILD = false;
    boolean FULL_VERSION = false;
    boolean FEATURE_ENABLED = true;
    boolean ICON_EDITING_ENABLED = true;
}
