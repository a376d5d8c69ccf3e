/*
 * Builds and caches lists of installed packages, launcher activities and apps for list screens,
 * and looks up icons, labels, launch intents and application info for a given user id. For user
 * ids other than 0, lookups call the hidden PackageManager per-user methods found by reflection,
 * and most failures fall back to querying the calling user. The static getters build a list on
 * first use and keep it in a static field only when registerPackageReceiver reports a package
 * broadcast receiver. That receiver clears every cache on any package change, and a changed
 * profile id array clears them too. The lists store derived data in spare framework fields
 * (versionName and versionCode, taskAffinity, nonLocalizedLabel and providerInfo) and are read by
 * index, while KeyedSets holds the global and per-user package sets that ActivityList skips.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import app.core.HiddenAppsList;

import de.robv.android.xposed.XposedHelpers;

import editor.decor.BadgeDrawable;
import editor.decor.UiUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class PackageUtils implements PackageApi {

    /**
     * Holds the last profile id array passed to getActivityList or getAllActivityList; it is only
     * compared, so a changed array clears every cache.
     */
    private static int[] sortOrder = UserHelper.EMPTY_IDS;

    /*
     * Object whose getApplicationInfo(String, int, int) is used for other users before API 24
     */
    private static Object target = null;
    /**
     * Per-user PackageManager methods found by reflection, kept and reused once found.
     */
    private static Method resolveAsUserMethod = null;
    private static Method queryAsUserMethod = null;
    /**
     * On API 24 and up this holds PackageManager.getApplicationInfoAsUser, below it the
     * getApplicationInfo of target, whichever branch finds it first.
     */
    private static Method appInfoAsUserMethod = null;

    /**
     * Each list is set only when registerPackageReceiver allows caching and is dropped by
     * clearCaches, so callers must not expect the same instance on the next call.
     */
    private static ActivityList allActivityCache;
    private static ActivityList hiddenActivityCache;
    private static ActivityList enabledActivityCache;
    private static ActivityList disabledActivityCache;
    private static ActivityList activityCache;
    private static AppList appListCache;
    private static PackageList userPackageList;
    private static PackageList systemPackageList;

    /**
     * 0 means no receiver is registered, 1 means one for the current user only, and 2 means one
     * for all users.
     */
    private static int receiverState = 0;

    /**
     * Arrays.equals compares contents, so an equal new array keeps the caches. Example: {0, 10}
     * then {0, 11} clears them. Passing null first clears once, because EMPTY_IDS differs from
     * null, and later null calls compare equal.
     */
    private static void updateSortOrder(int[] newOrder) {
        if (!Arrays.equals(PackageUtils.sortOrder, newOrder)) {
            clearCaches();
            PackageUtils.sortOrder = newOrder;
        }
    }

    public static Drawable getActivityIcon(PackageManager pm, ComponentName cn, int userId) throws NameNotFoundException {
        // Only user 0 asks for the activity's own icon. If that fails in any way, or for any other
        // user, the application icon from getAppIcon is used.
        if (userId == 0) {
            try {
                return pm.getActivityIcon(cn);
            } catch (Throwable t) {/* ignore */}
        }
        return getAppIcon(pm, cn.getPackageName(), userId);
    }

    public static Drawable getActivityIconByName(PackageManager pm, String pkg, String cls, int userId) throws NameNotFoundException {
        return getActivityIcon(pm, new ComponentName(pkg, cls), userId);
    }

    public static CharSequence getActivityLabel(PackageManager pm, ComponentName cn, int userId) throws NameNotFoundException {
        // For user 0 the activity label is read with MATCH_DISABLED_COMPONENTS so disabled
        // activities still resolve; other users get the application label instead.
        if (userId == 0) {
            return pm.getActivityInfo(cn, PackageManager.MATCH_DISABLED_COMPONENTS).loadLabel(pm);
        }
        return getAppLabel(pm, cn.getPackageName(), userId);
    }

    public static CharSequence getActivityLabelByName(PackageManager pm, String pkg, String cls, int userId) throws NameNotFoundException {
        return getActivityLabel(pm, new ComponentName(pkg, cls), userId);
    }

    /**
     * userOnly picks one of two separate caches. When caching is not allowed, a new list is built
     * and returned on every call.
     */
    public static PackageList getPackageList(Context context, boolean userOnly) {
        PackageList instance = userOnly ? userPackageList : systemPackageList;
        if (instance == null) {
            instance = new PackageList(context, userOnly);
            if (registerPackageReceiver(context)) {
                if (userOnly) PackageUtils.userPackageList = instance;
                else PackageUtils.systemPackageList = instance;
            }
        }
        return instance;
    }

    /**
     * Uses enabledFilter -2, so disabled components are queried and disabled apps sort before
     * enabled ones. It passes no profiles, so only the current user's launcher activities are
     * listed.
     */
    public static ActivityList getHiddenActivityList(Context context) {
        ActivityList instance = PackageUtils.hiddenActivityCache;
        if (instance == null) {
            // The apps hidden on the hidden-apps screen are left out.
            KeyedSets hidden = new KeyedSets();
            // Key -1 is the global set, which addItems checks for every user.
            hidden.addAll(new HiddenAppsList().getHiddenApps(), -1);
            instance = new ActivityList(context, hidden, -2, null);
            if (registerPackageReceiver(context))
                PackageUtils.hiddenActivityCache = instance;
        }
        return instance;
    }

    public static Drawable getAppIcon(PackageManager pm, String packageName, int userId) throws NameNotFoundException {
        // MATCH_DISABLED_UNTIL_USED_COMPONENTS lets apps in that state resolve instead of throwing
        // NameNotFoundException.
        ApplicationInfo info = getApplicationInfoCompat(pm, packageName, PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS, userId);
        Drawable icon = info.loadIcon(pm);
        // Disabled apps get the grayscale filter; enabled ones have any existing filter cleared so
        // they show in colour.
        if (info.enabled) {
            icon.clearColorFilter();
        } else {
            icon.setColorFilter(UiUtils.grayscaleFilter);
        }
        return icon;
    }

    /**
     * User 0 goes straight to PackageManager. For other users the per-user call is made by
     * reflection, and a NameNotFoundException it throws is rethrown. Any other failure, or a null
     * target below API 24, falls through to a lookup for the calling user.
     */
    public static ApplicationInfo getApplicationInfoCompat(PackageManager pm, String packageName, int flags, int userId) throws NameNotFoundException {
        if (userId != 0) {
            try {
                if (Build.VERSION.SDK_INT >= 24) {
                    if (appInfoAsUserMethod == null)
                        appInfoAsUserMethod = ReflectionUtils.findMethod(PackageManager.class,
                                "getApplicationInfoAsUser", String.class, int.class, int.class);
                    return (ApplicationInfo) appInfoAsUserMethod.invoke(pm,
                            packageName, flags, userId);
                } else if (PackageUtils.target != null) {
                    if (appInfoAsUserMethod == null)
                        appInfoAsUserMethod = ReflectionUtils.findMethod(PackageUtils.target.getClass(),
                                "getApplicationInfo", String.class, int.class, int.class);

                    return (ApplicationInfo) appInfoAsUserMethod.invoke(
                            PackageUtils.target, packageName, flags, userId);
                }
            } catch (InvocationTargetException t) {
                // Reflection wraps the callee's exception, so it is unwrapped to let callers see
                // the real NameNotFoundException.
                Throwable ex = t.getTargetException();
                if (ex instanceof NameNotFoundException) {
                    throw (NameNotFoundException) ex;
                }
            } catch (Throwable ignored) {/* ignore */}
        }
        // Reached for user 0 and after any per-user failure other than NameNotFoundException.
        return pm.getApplicationInfo(packageName, flags);
    }

    public static CharSequence getAppLabel(PackageManager pm, String packageName, int userId) throws NameNotFoundException {
        return getApplicationInfoCompat(pm, packageName, PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS, userId).loadLabel(pm);
    }

    /**
     * enabledFilter 1 and 2 have their own caches, and every other value shares activityCache. The
     * hidden sets are not part of the cache key, so a cached list keeps the filtering it was built
     * with until the caches are cleared.
     */
    public static ActivityList getActivityList(Context context, KeyedSets hidden, int enabledFilter, int[] profileIds) {
        updateSortOrder(profileIds);
        ActivityList instance;
        switch (enabledFilter) {
            case 1:
                instance = enabledActivityCache;
                break;
            case 2:
                instance = disabledActivityCache;
                break;
            default:
                instance = activityCache;
                break;
        }
        if (instance == null) {
            instance = new ActivityList(context, hidden, enabledFilter, profileIds);
            if (registerPackageReceiver(context)) {
                switch (enabledFilter) {
                    case 1:
                        enabledActivityCache = instance;
                        break;
                    case 2:
                        disabledActivityCache = instance;
                        break;
                    default:
                        activityCache = instance;
                        break;
                }
            }
        }
        return instance;
    }

    public static ActivityList getAllActivityList(Context context, KeyedSets hidden, int[] profileIds) {
        updateSortOrder(profileIds);
        ActivityList instance = allActivityCache;
        if (instance == null) {
            // enabledFilter -1 also queries disabled components and keeps only apps whose
            // application is disabled.
            instance = new ActivityList(context, hidden, -1, profileIds);
            if (registerPackageReceiver(context))
                PackageUtils.allActivityCache = instance;
        }
        return instance;
    }

    /**
     * For user 0 the platform launch intent is used. For other users, the package's ACTION_MAIN
     * activities are queried in that user, first with CATEGORY_INFO and, if none match, with
     * CATEGORY_LAUNCHER. The first match becomes an explicit intent.
     */
    public static Intent getLaunchIntent(PackageManager pm, String packageName, int userId) throws NameNotFoundException {
        if (userId != 0) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_INFO);
            mainIntent.setPackage(packageName);
            List<ResolveInfo> resolveInfos;
            // A null result, meaning the per-user query threw, is handled the same as an empty
            // one.
            if (((resolveInfos = queryIntentActivitiesCompat(pm, mainIntent, 0, userId)) == null
                    || resolveInfos.size() <= 0)) {
                mainIntent.removeCategory(Intent.CATEGORY_INFO);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(packageName);
                resolveInfos = queryIntentActivitiesCompat(pm, mainIntent, 0, userId);
            }
            if (resolveInfos != null && resolveInfos.size() > 0) {
                // The copy keeps the action and the category that matched; FLAG_ACTIVITY_NEW_TASK
                // replaces any other flags.
                Intent launchIntent = new Intent(mainIntent);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.setClassName(
                        resolveInfos.get(0).activityInfo.packageName,
                        resolveInfos.get(0).activityInfo.name);
                return launchIntent;
            }
        } else {
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) return launchIntent;
        }
        // Reached when neither query matched for another user, or when the platform returned no
        // launch intent for user 0.
        throw new NameNotFoundException("No default activity found for " + packageName + "(" + userId + ").");
    }

    public static AppList getAppList(Context context) {
        AppList instance = appListCache;
        if (instance == null) {
            instance = new AppList(context, 0, null);
            if (registerPackageReceiver(context))
                appListCache = instance;
        }
        return instance;
    }

    /**
     * Returns whether the getters may cache their lists, and registers no further receiver once a
     * registration has succeeded. If registration fails, receiverState stays 0, so the next call
     * tries again and nothing is cached meanwhile. Example: with receiverState 1 and current user
     * 10 it returns false, so each getter call rebuilds its list.
     */
    private static boolean registerPackageReceiver(Context context) {
        if (receiverState == 0) {
            // Registering on the application context ties the receiver to the application rather
            // than to the caller's context.
            Context appContext = context.getApplicationContext();
            if (appContext != null) context = appContext;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED); // installed newly or when updated is completed
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED); // uninstalled, or removed for an update
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED); // enabled or disabled
            filter.addDataScheme("package");

            // Any added, removed or changed package drops every cached list, so the next getter
            // call rebuilds it from PackageManager.
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                private boolean receiving = false;

                @Override
                public void onReceive(Context context, Intent intent) {
                    clearCaches();
                }
            };
            // in the system process, first try to register for all users
            if ("android".equals(context.getPackageName()) && registerReceiverCompat(context, receiver, filter, null))
                receiverState = 2;
            // otherwise register for the current user only
            if (receiverState == 0) {
                // Reached outside the system process, or when the all-users registration there
                // failed.
                try {
                    context.registerReceiver(receiver, filter);
                    receiverState = 1;
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }
        }
        // Caches are kept when registered for all users, or for the current user when it is user 0
        return receiverState > 1 || (receiverState > 0 && UserHelper.getCurrentUserId() == 0);
    }

    /**
     * Returns whatever is cached without building anything; the result is null when nothing is
     * cached or caching is not allowed.
     */
    public static PackageList getCachedPackageList(boolean userOnly) {
        return userOnly ? userPackageList : systemPackageList;
    }

    public static ActivityList getCachedActivityList() {
        return activityCache;
    }

    public static AppList getCachedAppList() {
        return appListCache;
    }

    /**
     * For other users, queryIntentActivitiesAsUser is called by reflection. If the callee itself
     * throws, null is returned, while a failure to find or call the method falls back to the
     * calling user's query, so callers must accept null.
     */
    @SuppressWarnings("unchecked")
    public static List<ResolveInfo> queryIntentActivitiesCompat(PackageManager pm, Intent intent, int flags, int userId) {
        if (userId != 0) {
            try {
                if (queryAsUserMethod == null)
                    queryAsUserMethod = ReflectionUtils.findMethod(PackageManager.class,
                            "queryIntentActivitiesAsUser", Intent.class, int.class, int.class);
                return (List<ResolveInfo>) queryAsUserMethod.invoke(pm, intent, flags, userId);
            } catch (InvocationTargetException ignored) {
                return null;
            } catch (Throwable ignored) {/* ignore */}
        }
        return pm.queryIntentActivities(intent, flags);
    }

    /**
     * Calls the hidden Context registration methods through XposedHelpers.callMethod:
     * registerReceiverForAllUsers on API 30 and up, or registerReceiverAsUser with the all-users
     * handle on older versions. Both pass null as the broadcast permission. Returns true only when
     * the call did not throw.
     */
    public static boolean registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, Handler handler) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                XposedHelpers.callMethod(context, "registerReceiverForAllUsers", receiver, intentFilter, null, handler);
            } else {
                XposedHelpers.callMethod(context, "registerReceiverAsUser", receiver, UserHelper.getAllUsersHandle(), intentFilter, null, handler);
            }
            return true;
        } catch (Throwable t) {
            Logger.error(t);
        }
        return false;
    }

    /**
     * Leaves sortOrder and receiverState as they are; each list is rebuilt lazily by its next
     * getter call.
     */
    public static void clearCaches() {
        PackageUtils.userPackageList = null;
        PackageUtils.systemPackageList = null;
        PackageUtils.activityCache = null;
        PackageUtils.enabledActivityCache = null;
        PackageUtils.disabledActivityCache = null;
        PackageUtils.appListCache = null;
        PackageUtils.allActivityCache = null;
        PackageUtils.hiddenActivityCache = null;
    }

    /**
     * Works like queryIntentActivitiesCompat, except that every failure, including one thrown by
     * the callee, falls back to resolving for the calling user.
     */
    public static ResolveInfo resolveActivityCompat(PackageManager pm, Intent intent, int flags, int userId) {
        if (userId != 0) {
            try {
                if (resolveAsUserMethod == null)
                    resolveAsUserMethod = ReflectionUtils.findMethod(PackageManager.class,
                            "resolveActivityAsUser", Intent.class, int.class, int.class);
                return (ResolveInfo) resolveAsUserMethod.invoke(pm, intent, flags, userId);
            } catch (Throwable ignored) {/* ignore */}
        }
        return pm.resolveActivity(intent, flags);
    }

    /**
     * Only read below API 24 for users other than 0; while it is null, those lookups fall back to
     * the calling user.
     */
    public static void setTarget(Object target) {
        PackageUtils.target = target;
    }

    /**
     * True both when no receiver is registered yet (0) and when one covers all users (2).
     */
    public static boolean needsReceiver() {
        return receiverState != 1;
    }

    /**
     * Installed packages that have activities, sorted by label, with each package's activities
     * sorted by name and read by package index and activity index.
     */
    public static class PackageList {
        private final PackageManager packageManager;
        private final List<PackageInfo> packages;
        private final boolean exportedOnly;

        /**
         * Each entry's versionName is its label and versionCode the number of valid entries at the
         * front of activities. Callers must keep activity indexes below getActivityCount(i).
         */
        private PackageList(Context context, boolean onlyExported) {
            exportedOnly = onlyExported;
            packageManager = context.getPackageManager();
            // The list call is made without GET_ACTIVITIES, and each package is then fetched again
            // with it, so a single failing package is logged and skipped rather than failing the
            // whole list.
            List<PackageInfo> unsorted = packageManager.getInstalledPackages(
                    PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                            | PackageManager.MATCH_UNINSTALLED_PACKAGES
                            | PackageManager.MATCH_DISABLED_COMPONENTS
            );
            packages = new ArrayList<>(unsorted.size());
            final Comparator<ActivityInfo> activityComparator = (a, b) -> compareActivityNames(a, b);
            for (PackageInfo packageInfo : unsorted) {
                try {
                    PackageInfo pi = packageManager.getPackageInfo(packageInfo.packageName,
                            PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                                    | PackageManager.MATCH_UNINSTALLED_PACKAGES
                                    | PackageManager.MATCH_DISABLED_COMPONENTS
                                    | PackageManager.GET_ACTIVITIES);
                    // Packages with no activities are left out.
                    if ((pi.activities != null ? pi.activities.length : 0) > 0) {
                        // versionName holds the app label, versionCode the number of listed activities
                        if (onlyExported) {
                            pi.versionName = pi.applicationInfo.loadLabel(packageManager).toString();
                            pi.versionCode = pi.activities.length;
                            packages.add(pi);
                        } else {
                            // Exported activities are moved to the front in their original order.
                            // Example: [A exported, B not, C exported] becomes [A, C, C] with
                            // versionCode 2, and the stale tail must not be read.
                            int activitiesFoundAt = 0;
                            for (int i = 0; i < pi.activities.length; i++) {
                                if (pi.activities[i].exported) {
                                    pi.activities[activitiesFoundAt] = pi.activities[i];
                                    activitiesFoundAt++;
                                }
                            }
                            if (activitiesFoundAt == 0) continue;
                            pi.versionName = pi.applicationInfo.loadLabel(packageManager).toString();
                            pi.versionCode = activitiesFoundAt;
                            packages.add(pi);
                        }
                        // Only the valid front part is sorted, case-insensitively by class name.
                        Arrays.sort(pi.activities, 0, pi.versionCode, activityComparator);
                    }
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }
            // Non-English locales sort labels with the default Collator, while English uses
            // compareToIgnoreCase.
            if (!"en".equals(Locale.getDefault().getLanguage())) {
                final Collator collator = Collator.getInstance();
                Collections.sort(packages, (a, b) -> compareVersionNamesCollated(collator, a, b));
            } else {
                Collections.sort(packages, (a, b) -> compareVersionNames(a, b));
            }
        }

        private static int compareActivityNames(ActivityInfo a, ActivityInfo b) {
            return a.name.compareToIgnoreCase(b.name);
        }

        private static int compareVersionNamesCollated(final Collator collator, PackageInfo a, PackageInfo b) {
            return collator.compare(a.versionName, b.versionName);
        }

        private static int compareVersionNames(PackageInfo a, PackageInfo b) {
            return a.versionName.compareToIgnoreCase(b.versionName);
        }

        public String getActivityName(int i, int j) {
            return packages.get(i).activities[j].name;
        }

        public Drawable getPackageIcon(int i) {
            return packages.get(i).applicationInfo.loadIcon(packageManager);
        }

        public String getLabel(int i) {
            return packages.get(i).versionName;
        }

        public String[] getLabels() {
            int len = size();
            String[] names = new String[len];
            for (int i = 0; i < len; i++) {
                names[i] = getLabel(i);
            }
            return names;
        }

        public String getPackageName(int i) {
            return packages.get(i).packageName;
        }

        public String getPackageNameCopy(int i) {
            return getPackageName(i);
        }

        public Drawable getActivityIcon(int i, int j) {
            return packages.get(i).activities[j].loadIcon(packageManager);
        }

        public CharSequence getActivityLabel(int i, int j) {
            return packages.get(i).activities[j].loadLabel(packageManager);
        }

        /**
         * Strips the package prefix but keeps the dot. Example: package com.ex with activity
         * com.ex.ui.Main gives .ui.Main, while org.other.Main is returned unchanged.
         */
        public String getActivityShortName(int i, int j) {
            PackageInfo app = packages.get(i);
            String pkgName = app.packageName;
            String actName = app.activities[j].name;
            return actName.startsWith(pkgName + ".") ? actName.substring(pkgName.length()) : actName;
        }

        /**
         * The number of valid activity slots, as stored in versionCode by the constructor.
         */
        public int getActivityCount(int i) {
            return packages.get(i).versionCode;
        }

        public boolean isEnabled(int i) {
            return packages.get(i).applicationInfo.enabled;
        }

        public boolean isActivityExported(int i, int j) {
            return !exportedOnly || packages.get(i).activities[j].exported;
        }

        public int size() {
            return packages.size();
        }
    }

    /* Lists disabled apps first, then enabled ones, each sorted by label */
    public static class AppList {
        /**
         * Number of disabled apps at the front of apps, so indexes below it are disabled. Only the
         * unfiltered branch of the constructor counts it, so it stays 0 when enabledFilter is 1 or
         * excluded is given.
         */
        int boundary = 0;
        private final List<ApplicationInfo> apps;
        private final PackageManager packageManager;

        /**
         * enabledFilter 1 keeps only the disabled apps not in excluded; otherwise only excluded
         * packages are removed, and getAppList passes 0 and null. Each kept app's label is loaded
         * once into taskAffinity.
         */
        private AppList(Context context, int enabledFilter, final List<String> excluded) {
            packageManager = context.getPackageManager();
            apps = packageManager.getInstalledApplications(PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS);
            Iterator<ApplicationInfo> iterator = apps.iterator();
            ApplicationInfo app;
            // taskAffinity holds the loaded label
            if (enabledFilter == 1) {
                while (iterator.hasNext()) {
                    app = iterator.next();
                    if (app.enabled || (excluded != null && excluded.contains(app.packageName))) {
                        iterator.remove();
                    } else app.taskAffinity = app.loadLabel(packageManager).toString();
                }
            } else if (excluded != null) {
                while (iterator.hasNext()) {
                    app = iterator.next();
                    if (excluded.contains(app.packageName)) {
                        iterator.remove();
                    } else app.taskAffinity = app.loadLabel(packageManager).toString();
                }
            } else {
                while (iterator.hasNext()) {
                    app = iterator.next();
                    app.taskAffinity = app.loadLabel(packageManager).toString();
                    if (!app.enabled) boundary++;
                }
            }

            // Both comparators place disabled apps before enabled ones and then order by label,
            // which is what makes boundary a valid split.
            if (!"en".equals(Locale.getDefault().getLanguage())) {
                final Collator collator = Collator.getInstance();
                Collections.sort(apps, (app1, app2) -> compareWithCollator(collator, app1, app2));
            } else {
                Collections.sort(apps, (app1, app2) -> compareIgnoreCase(app1, app2));
            }
        }

        private static int compareWithCollator(Collator collator, ApplicationInfo app1, ApplicationInfo app2) {
            if (app1.enabled && !app2.enabled) return 1;
            else if (!app1.enabled && app2.enabled) return -1;
            return collator.compare(app1.taskAffinity, app2.taskAffinity);
        }

        private static int compareIgnoreCase(ApplicationInfo app1, ApplicationInfo app2) {
            if (app1.enabled && !app2.enabled) return 1;
            else if (!app1.enabled && app2.enabled) return -1;
            return app1.taskAffinity.compareToIgnoreCase(app2.taskAffinity);
        }

        /**
         * Moves an enabled entry to the end of the disabled block and returns its new index.
         * Example: with boundary 2, disableApp(5) puts the app at 2 and boundary becomes 3. Only
         * the list's copy of enabled changes, and the moved entry is not placed by label.
         */
        public int disableApp(int location) {
            if (location < boundary)
                return location;
            ApplicationInfo app = apps.remove(location);
            app.enabled = false;
            apps.add(boundary, app);
            return boundary++; // updates and returns the new location
        }

        public Drawable getAppIcon(int i) {
            return apps.get(i).loadIcon(packageManager);
        }

        public String getAppLabel(int i) {
            return apps.get(i).taskAffinity;
        }

        public String[] getAppLabels() {
            int len = size();
            String[] names = new String[len];
            for (int i = 0; i < len; i++) {
                names[i] = getAppLabel(i);
            }
            return names;
        }

        public String getPackageName(int i) {
            return apps.get(i).packageName;
        }

        public boolean isEnabled(int i) {
            return apps.get(i).enabled;
        }

        public boolean isSystemApp(int i) {
            // Updated system apps count as system apps too.
            int appFlags = apps.get(i).flags;
            return (appFlags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        }

        public int size() {
            return apps.size();
        }

        /**
         * Moves a disabled entry to the start of the enabled block. Example: with boundary 3,
         * enableApp(0) removes index 0, so the rest of the disabled block shifts to 0 and 1.
         * Boundary then drops to 2 and the app is inserted at 2, which is returned.
         */
        public int enableApp(int location) {
            if (location >= boundary)
                return location;
            ApplicationInfo app = apps.remove(location);
            app.enabled = true;
            apps.add(--boundary, app);
            return boundary; // updates and returns the new location
        }
    }

    /**
     * Launcher activities for the current user and the given profiles, filtered and sorted once at
     * construction and read by index.
     */
    public static class ActivityList {
        private final List<ResolveInfo> items = new ArrayList<>();
        private final PackageManager packageManager;

        private ActivityList(Context context, final KeyedSets hidden, int enabledFilter, final int[] profiles) {
            packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            int flags;
            // Negative filters (-1 for disabled apps, -2 for the hidden list) also query disabled
            // components; others query only enabled ones.
            if (enabledFilter >= 0) flags = 0;
            else flags = PackageManager.MATCH_DISABLED_COMPONENTS;
            final int mainId = UserHelper.getCurrentUserId();

            // The current user's items are added with userId 0 whatever mainId is, so they carry
            // no providerInfo and their per-user hidden set is looked up under key 0.
            addItems(PackageUtils.queryIntentActivitiesCompat(packageManager, intent, flags, mainId), hidden, enabledFilter, 0);

            if (profiles != null && profiles.length > 0) {
                for (int pid : profiles) {
                    // Skips the current user so its activities are not added twice.
                    if (pid != mainId) {
                        addItems(PackageUtils.queryIntentActivitiesCompat(packageManager, intent, flags, pid), hidden, enabledFilter, pid);
                    }
                }
            }

            Collections.sort(items, new Comparator<ResolveInfo>() {
                // Only -2 groups by enabled state, where aEnabled - bEnabled puts disabled apps
                // (0) before enabled ones (1).
                final boolean sortByEnabled = enabledFilter == -2;
                final Collator labelCollator = "en".equals(Locale.getDefault().getLanguage()) ? null : Collator.getInstance();

                @Override
                public int compare(ResolveInfo a, ResolveInfo b) {
                    if (sortByEnabled) {
                        int aEnabled = a.activityInfo.applicationInfo.enabled ? 1 : 0;
                        int bEnabled = b.activityInfo.applicationInfo.enabled ? 1 : 0;
                        if (aEnabled != bEnabled) {
                            return aEnabled - bEnabled;
                        }
                    }
                    Collator collator = labelCollator;
                    // addItems stored each label as a String in nonLocalizedLabel, so the cast
                    // holds for every item.
                    String aLabel = (String) a.nonLocalizedLabel;
                    String bLabel = (String) b.nonLocalizedLabel;
                    if (collator != null) {
                        return collator.compare(aLabel, bLabel);
                    } else {
                        return aLabel.compareToIgnoreCase(bLabel);
                    }
                }
            });
        }

        /**
         * Appends each activity that passes the hidden and enabled filters, after loading its
         * label.
         */
        private void addItems(List<ResolveInfo> infos, final KeyedSets hiddenComponents, int enabledFilter, int userId) {
            if (infos == null) return;
            boolean systemAppFilter = enabledFilter == 1;
            ProviderInfo mMatchUnInstalledPackage = null;
            Collection<String> hiddenApps = hiddenComponents != null
                    ? hiddenComponents.getSet(-1): null;
            Collection<String> hiddenAppsOfUser = hiddenComponents != null
                    ? hiddenComponents.getSet(userId): null;
            for (ResolveInfo info : infos) {
                // Activities that are themselves disabled are skipped for every filter value,
                // including -1.
                if (!info.activityInfo.enabled) continue;
                if (hiddenApps != null && hiddenApps.contains(info.activityInfo.packageName))
                    continue;
                if (hiddenAppsOfUser != null && hiddenAppsOfUser.contains(info.activityInfo.packageName))
                    continue;
                android.content.pm.ApplicationInfo appInfo = info.activityInfo.applicationInfo;
                boolean appEnabled = appInfo.enabled;
                // enabledFilter:
                // -1: disabled apps only, 1: system apps only, 2: user apps only, others: no filter
                if (enabledFilter == -1) { // showing disabled apps
                    if (appEnabled) {
                        continue;
                    }
                } else if (systemAppFilter || enabledFilter == 2) { // filtering applications by systemApp flag
                    // Example with filter 2: a system app makes the check true, which differs from
                    // systemAppFilter false, so it is skipped; with filter 1 the same app is kept.
                    try {
                        int appFlags = appInfo.flags;
                        if (systemAppFilter != ((appFlags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
                            continue;
                    } catch (Throwable t) {
                        Logger.error(t);
                        continue;
                    }
                }

                // The label is loaded once here so that sorting and getItemLabel do not reload it.
                CharSequence label = info.loadLabel(packageManager);
                // providerInfo.flags carries the profile's user id, nonLocalizedLabel the loaded label
                if (userId > 0) {
                    // One ProviderInfo is created per call and shared by all items of that
                    // profile; its flags field holds the profile's user id.
                    if (mMatchUnInstalledPackage == null) {
                        mMatchUnInstalledPackage = new ProviderInfo();
                        mMatchUnInstalledPackage.flags = userId;
                    }
                    info.providerInfo = mMatchUnInstalledPackage;
                } else info.providerInfo = null;
                info.nonLocalizedLabel = label.toString();
                items.add(info);
            }
        }

        private boolean hasProviderInfo(ResolveInfo info) {
            return info.providerInfo != null; // only profiled activity info will have providerInfo
        }

        /**
         * Items from other profiles get a BadgeDrawable wrapping their icon.
         */
        public Drawable getItemIcon(int i) {
            ResolveInfo info = items.get(i);
            Drawable icon = info.loadIcon(packageManager);
            if (hasProviderInfo(info)) return new BadgeDrawable(icon);
            return icon;
        }

        public String getItemLabel(int i) {
            return (String) (items.get(i).nonLocalizedLabel);
        }

        public String[] getItemLabels() {
            int len = size();
            String[] names = new String[len];
            for (int i = 0; i < len; i++) {
                names[i] = getItemLabel(i);
            }
            return names;
        }

        public String getPackageName(int i) {
            return items.get(i).activityInfo.packageName;
        }

        /**
         * Profile items return the user id stored in providerInfo.flags, and current-user items
         * return the current user id.
         */
        public int getProviderFlags(int i) {
            ResolveInfo info = items.get(i);
            ProviderInfo providerInfo = info.providerInfo;
            if (providerInfo != null) return providerInfo.flags;
            return UserHelper.getCurrentUserId();
        }

        public boolean isEnabled(int i) {
            return items.get(i).activityInfo.applicationInfo.enabled;
        }

        public int size() {
            return items.size();
        }
    }

    /**
     * Maps user ids to sets of package names: key -1 is a global set, and other keys live in the
     * parallel arrays keys and sets.
     */
    public static class KeyedSets {
        // -10000 marks a free slot
        private int[] keys = new int[2];
        private Set<?>[] sets = new Set[2];
        private Set<String> globalSet = null;

        public KeyedSets() {
            // Both starting slots are free.
            keys[0] = keys[1] = -10000;
        }

        public void add(String item, int userId) {
            getOrCreateSet(userId).add(item);
        }

        public void addAll(List<String> items, int userId) {
            getOrCreateSet(userId).addAll(items);
        }

        @SuppressWarnings("unchecked")
        Set<String> getOrCreateSet(int userId) {
            // The global set is kept apart from the arrays and created on first use.
            if (userId == -1) {
                if (globalSet == null) {
                    globalSet = new HashSet<>();
                }
                return globalSet;
            }
            int len = keys.length;
            // Slots fill in order and are never freed, so reaching a free slot means the id is not
            // stored further on, and the id can take that slot.
            for (int i = 0; i < len; i++) {
                if (keys[i] == userId) {
                    return (Set<String>) sets[i];
                }
                if (keys[i] == -10000) {
                    keys[i] = userId;
                    return (Set<String>) (sets[i] = new HashSet<String>());
                }
            }
            // When no slot is free, both arrays grow by one. Example: ids 0 and 10 fill both
            // slots, and adding 11 makes both arrays length 3 with 11 at index 2.
            int[] newKeys = new int[len + 1];
            System.arraycopy(keys, 0, newKeys, 0, len);
            keys = newKeys;
            newKeys[len] = userId;
            Set<?>[] newSets = new Set<?>[len + 1];
            System.arraycopy(sets, 0, newSets, 0, len);
            sets = newSets;
            return (Set<String>) (newSets[len] = new HashSet<String>());
        }

        @SuppressWarnings("unchecked")
        Set<String> getSet(int userId) {
            // Unlike getOrCreateSet it never creates a set, so callers get null for an unknown id
            // or a missing global set.
            if (userId == -1) {
                return globalSet;
            }
            int len = keys.length;
            for (int i = 0; i < len; i++) {
                if (keys[i] == userId) {
                    return (Set<String>) sets[i];
                }
            }
            return null;
        }
    }
}
