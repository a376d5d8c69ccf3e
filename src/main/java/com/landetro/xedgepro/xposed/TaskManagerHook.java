/*
 * Tracks and drives app tasks inside the system server by hooking ActivityManagerService and
 * related classes through Xposed and reflection. Activity starts and removals come from activity
 * record or stack hooks below API 26, or else from an EventLog.writeEvent hook, and feed a
 * per-package, per-user reference counter; the counter's first acquire and last release notify the
 * host for the current user. A pending-stop list holds packages that were enabled only so they
 * could be launched, and those packages are disabled again once their last activity goes or
 * releasePendingStops runs. Starts aimed at ActivityPerformAction are intercepted and run as host
 * actions instead. init must supply a context and handler before most methods run, and until
 * enableHooks is called the hooks only capture the service instances.
 */
package com.landetro.xedgepro.xposed;

import app.core.Action;
import app.core.ModuleSettings;
import app.util.ActionHandler;
import app.util.AppUtils;
import app.util.ClipEntry;
import app.util.Constants;
import app.util.Logger;
import app.util.PackageUtils;
import app.util.UserHelper;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.util.EventLog;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;

import com.landetro.xedgepro.ui.ActivityPerformAction;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import editor.decor.BadgeDrawable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Extends ObjectReflector bound to ActivityManagerService's class, so callMethod, getInstance,
 * getTargetClass and the hook helpers all act on that service object.
 */
class TaskManagerHook extends ObjectReflector
{
    /**
     * Fallback package name returned by getLauncherPackage when no home activity resolves; the
     * value differs above and below API 28.
     */
    private static final String LAUNCHER_PACKAGE = Build.VERSION.SDK_INT >= 28 ? "com.android.launcher3" : "com.android.launcher2";

    private Context context = null;
    private Handler handler = null;

    private final PhoneWindowHook host;
    private final DisplayTracker displayTracker;
    private final ModuleSettings settings;
    /**
     * Counts live activities per package and user: an acquire that returns 1 triggers
     * onPackageStarted, and a release that returns 0 or less triggers onPackageExited.
     */
    private final PackageRefCounter pkgRefCounter = new PackageRefCounter();
    /**
     * Packages that this class enabled so it could launch them; forgetPackage, onPackageExited and
     * releasePendingStops disable them again, and isPackageStopped reports membership here.
     */
    private final PendingStopList pendingStops = new PendingStopList();
    /**
     * Cache of task id to user id, filled by resolveUserId and getTaskUserIdOf and pruned by
     * EventLog tag 31003; every access synchronizes on the array itself.
     */
    private final SparseIntArray taskUserIds = new SparseIntArray();
    private int currentUserId = 0;
    /**
     * Starts false and becomes true on the first setCurrentUser that changes the user, and nothing
     * sets it back; until then matchesUserFilter lets every user through.
     */
    private boolean userChanged = false;
    private ActivityManager activityManager = null;
    private PackageManager packageManager = null;
    /**
     * When true, EventLog user ids are replaced by resolveUserId(taskId); the EventLog hook turns
     * it on for good as soon as an event reports a user id above 1000.
     */
    private boolean useUserIdMapping;
    /**
     * Until enableHooks sets this, the handleAppDiedLocked and startActivityAsUser hooks only
     * capture the service objects and onAppDied, onPackageExited and the start interception do
     * nothing.
     */
    private boolean hooksReady = false;

    private Method killBackgroundMethod = null;
    private Method removeTaskMethod = null;

    /**
     * Order tasks by task id; switchToTask uses these to cycle through tasks in a stable order
     * that does not depend on recency.
     */
    private final Comparator<ActivityManager.RunningTaskInfo> ascendingById = (a, b) -> compareAscending(a, b);
    private final Comparator<ActivityManager.RunningTaskInfo> descendingById = (a, b) -> compareDescending(a, b);

    private Object packageManagerService = null;

    private Field focusedActivityField = null;
    private String homePackage = null;

    /**
     * A negative value means the static field has not been read yet; getCachedEmptyProcState fills
     * it once.
     */
    private int cachedEmptyProcState = -1;  // ActivityManager#PROCESS_STATE_CACHED_EMPTY
    private Method packageProcStateMethod = null;
    private Method uidProcStateMethod = null;

    private Method recentTaskForIdMethod = null;
    private Object stackSupervisor = null;
    private Object rootContainer = null;
    private Method anyTaskForIdMethod = null;
    private Method topActivityMethod = null;
    /**
     * On API 29+ this may already be set by the startActivityAsUser hook before hooksReady;
     * otherwise getActivityTaskManager looks it up on first use.
     */
    private Object activityTaskManager = null;
    /**
     * Lock object held around reflective reads of task and stack structures, chosen per API level
     * by getGlobalLock.
     */
    private Object globalLock = null;
    /**
     * User 0 uses one shared map and other users get maps created on first use; each ClipEntry's
     * value field serves as the mutable count, and the public methods are synchronized so counts
     * change atomically.
     */
    private static class PackageRefCounter {
        private final Map<String, ClipEntry> globalMap = new HashMap<>();
        private final SparseArray<Map<String, ClipEntry>> userMaps = new SparseArray<>();

        /**
         * Creates and stores an empty map for a user id not seen before, so even count() can add a
         * map; it relies on its synchronized callers for thread safety.
         */
        private Map<String, ClipEntry> mapForUser(int userId) {
            if (userId == 0) return globalMap;
            Map<String, ClipEntry> map = userMaps.get(userId);
            if (map == null) {
                map = new HashMap<>();
                userMaps.put(userId, map);
            }
            return map;
        }

        /**
         * Decrements and drops the entry at zero, so two acquires then two releases return 1 and
         * then 0. An unknown package is logged and returns 0, which onPackageActivityRemoved
         * treats as the package having exited.
         */
        synchronized int release(String packageName, int userId) {
            Map<String, ClipEntry> map = mapForUser(userId);
            ClipEntry entry = map.get(packageName);
            if (entry == null) {
                Logger.info("Removing package not added! " + packageName + "(" + userId + ").");
                return 0;
            }
            int count = entry.value - 1;
            entry.value = count;
            if (count <= 0) {
                map.remove(packageName);
                return 0;
            }
            return count;
        }

        synchronized int count(String packageName, int userId) {
            ClipEntry entry = mapForUser(userId).get(packageName);
            return entry != null ? entry.value : 0;
        }

        /**
         * Returns the count after incrementing; a new entry starts at 1, which callers take as the
         * package's first running activity.
         */
        synchronized int acquire(String packageName, int userId) {
            Map<String, ClipEntry> map = mapForUser(userId);
            ClipEntry entry = map.get(packageName);
            if (entry == null) {
                map.put(packageName, new ClipEntry(1));
                return 1;
            }
            return ++entry.value;
        }
    }

    /**
     * Key for the pending-stop list, ordered by user id first and then by package name; equality
     * and hashing use both fields.
     */
    static final class PackageUserKey implements Comparable<PackageUserKey> {
        final String packageName;
        final int userId;

        PackageUserKey(String packageName, int userId) {
            this.packageName = packageName;
            this.userId = userId;
        }

        @Override
        public int compareTo(PackageUserKey other) {
            if (userId != other.userId) return Integer.compare(userId, other.userId);
            return packageName.compareTo(other.packageName);
        }

        /**
         * Uses Objects.equals so a null package name compares without throwing.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean matches(String packageName, int userId) {
            return (userId == this.userId) && Objects.equals(packageName, this.packageName);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if ((obj == null) || (PackageUserKey.class != obj.getClass())) return false;
            PackageUserKey other = (PackageUserKey) obj;
            return (userId == other.userId) && Objects.equals(packageName, other.packageName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(packageName, userId);
        }
    }

    /**
     * Synchronized list of PackageUserKey with no duplicates; lookups scan from the newest entry
     * backwards, so the collect and list methods also return the newest first.
     */
    private static class PendingStopList {
        private final List<PackageUserKey> entries = new ArrayList<>();

        private int indexOf(String packageName, int userId) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).matches(packageName, userId)) return i;
            }
            return -1;
        }

        /**
         * Adding a package and user pair that is already present does nothing, so launching the
         * same disabled package twice keeps one entry.
         */
        synchronized void add(String packageName, int userId) {
            if (indexOf(packageName, userId) < 0) {
                entries.add(new PackageUserKey(packageName, userId));
            }
        }

        synchronized boolean contains(String packageName, int userId) {
            return indexOf(packageName, userId) >= 0;
        }

        /**
         * Copies and clears under the same lock, so a concurrent add lands either in the returned
         * list or in the emptied list, never lost.
         */
        synchronized List<PackageUserKey> drain() {
            List<PackageUserKey> result = new ArrayList<>(entries);
            entries.clear();
            return result;
        }

        synchronized void collectForUser(PackageUtils.KeyedSets sink, int userId) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PackageUserKey entry = entries.get(i);
                if (entry.userId == userId) {
                    sink.add(entry.packageName, userId);
                }
            }
        }

        synchronized void listForUser(List<PackageUserKey> sink, int userId) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PackageUserKey entry = entries.get(i);
                if (entry.userId == userId) sink.add(entry);
            }
        }

        /**
         * Keeps entries whose user id appears in userIds; AppUtils.indexOfInt returning a negative
         * value means the user is absent.
         */
        synchronized void collectForUsers(PackageUtils.KeyedSets sink, int[] userIds) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PackageUserKey entry = entries.get(i);
                if (AppUtils.indexOfInt(userIds, entry.userId) >= 0) {
                    sink.add(entry.packageName, entry.userId);
                }
            }
        }

        synchronized void listForUsers(List<PackageUserKey> sink, int[] userIds) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                PackageUserKey entry = entries.get(i);
                if (AppUtils.indexOfInt(userIds, entry.userId) >= 0) {
                    sink.add(entry);
                }
            }
        }

        /**
         * Returns whether an entry was removed; forgetPackage uses this to disable only packages
         * that were in the list.
         */
        synchronized boolean remove(String packageName, int userId) {
            int index = indexOf(packageName, userId);
            if (index >= 0) {
                entries.remove(index);
                return true;
            }
            return false;
        }
    }

    /**
     * One entry of the task UI, built from a RunningTaskInfo, from an activity record object, or
     * from just a package name for pending-stop entries; which of record and taskInfo is non-null
     * decides how finish, bringToFront, isTopTask and hasActivity behave.
     */
    static class TaskEntry
    {
        final int userId;

        private final TaskManagerHook owner;
        private final Object record;
        private final ActivityManager.RunningTaskInfo taskInfo;
        private final ApplicationInfo appInfo;
        private Intent intent;
        private ComponentName componentName;
        private CharSequence label;
        private Drawable icon;

        /**
         * Takes the base intent only on API 29+ when the task holds exactly one activity;
         * otherwise intent stays null and the component comes from taskInfo.topActivity.
         */
        TaskEntry(TaskManagerHook owner, int userId,
                           ActivityManager.RunningTaskInfo taskInfo, ApplicationInfo appInfo,
                           CharSequence label, Drawable icon) {
            this.owner = owner;
            this.userId = userId;
            this.taskInfo = taskInfo;
            this.record = null;
            this.appInfo = appInfo;
            this.componentName = taskInfo.topActivity;
            this.intent = (Build.VERSION.SDK_INT >= 29) && (taskInfo.numActivities == 1)
                ? taskInfo.baseIntent : null;
            this.label = label;
            this.icon = icon;
        }

        /**
         * Reads user id and intent from the record and resolves ApplicationInfo for the intent's
         * package for that user, throwing NameNotFoundException if it is missing; label and icon
         * load lazily.
         */
        TaskEntry(TaskManagerHook owner, Object activityRecord) throws PackageManager.NameNotFoundException {
            this.owner = owner;
            record = activityRecord;
            taskInfo = null;
            userId = RecordAccessor.getUserId(activityRecord);
            intent = RecordAccessor.getIntent(activityRecord);
            appInfo = PackageUtils.getApplicationInfoCompat(
                owner.getPackageManager(), TaskManagerHook.getPackageOf(intent),
                512, userId);
        }

        /**
         * Package-only entry with no record, task info or intent, so hasActivity is false, finish
         * only logs an error, and bringToFront launches the package.
         */
        TaskEntry(TaskManagerHook owner, String packageName, int userId) throws PackageManager.NameNotFoundException {
            this.owner = owner;
            this.userId = userId;
            record = null;
            taskInfo = null;
            appInfo = PackageUtils.getApplicationInfoCompat(
                owner.getPackageManager(), packageName, 512, userId);
        }

        /**
         * A user other than 0 and other than the current one gets a user-qualified action; for
         * example, user 10 while user 0 is current yields ActivityComponentAction with user 10.
         * Returns null when no component is known.
         */
        Action getComponentKey()
        {
            ComponentName componentName = getComponent();
            if (null == componentName) return null;
            if ((userId != 0) && (userId != UserHelper.getCurrentUserId())) {
                return new Action.ActivityComponentAction(componentName.getPackageName(), componentName.getClassName(), userId);
            }
            else {
                return new Action.ActivityAction(componentName.getPackageName(), componentName.getClassName());
            }
        }

        /**
         * Same user rule as getComponentKey, but keyed on the entry's intent, and null when there
         * is none.
         */
        Action getIntentKey()
        {
            Intent intent = getIntent();
            if (null == intent) return null;
            if ((userId != 0) && (userId != UserHelper.getCurrentUserId())) {
                return new Action.ActivityUserAction(intent, userId);
            }
            else {
                return new Action.ActivityIntentAction(intent);
            }
        }

        /**
         * With multi-display support any user's package may be stopped; without it only the
         * current user's, and in both cases isKillable must allow the package.
         */
        boolean isStoppable()
        {
            return (owner.supportsMultiDisplay() || (userId == UserHelper.getCurrentUserId()))
                && owner.isKillable(appInfo.packageName);
        }

        /**
         * Needs a record or task info, and excludes entries whose intent is a home intent of the
         * launcher; getIntent is called first so a record's intent is loaded before the field is
         * read.
         */
        boolean hasActivity()
        {
            return !((null == record) && (null == taskInfo))
                && ((getIntent() == null) || !owner.isHomeTask(intent));
        }

        /**
         * Requires an enabled, unprotected app; entries with a record or task count as running,
         * and package-only entries count only when both their uid and package report a process
         * state up to cached-empty.
         */
        boolean isRunnable()
        {
            return appInfo.enabled && owner.isNotProtected(appInfo.packageName)
                && ((null != record) || (null != taskInfo)
                    || (owner.isUidForeground(appInfo.uid) && owner.isPackageForeground(appInfo.packageName)));
        }

        /**
         * Record entries finish that activity, task entries go through finishTask, which may
         * remove the whole task, and package-only entries just log an error.
         */
        void finish() throws IllegalAccessException, InvocationTargetException
        {
            if (null != record) {
                owner.finishActivityRecord(record);
            }
            else if (null != taskInfo) {
                owner.finishTask(taskInfo);
            }
            else {
                Logger.error(new RuntimeException("Finish activity with out an activity info."));
            }
        }

        void forceStop()
        {
            owner.forceStopPackage(appInfo.packageName, userId);
        }

        ComponentName getComponent()
        {
            if (componentName == null) {
                Intent intent = getIntent();
                if (intent != null) componentName = intent.getComponent();
            }
            return componentName;
        }

        /**
         * Loads the icon once, wrapping it in a BadgeDrawable when the entry's user differs from
         * the current user.
         */
        Drawable getIcon()
        {
            if (icon == null) {
                icon = appInfo.loadIcon(owner.getPackageManager());
                if (userId != UserHelper.getCurrentUserId()) icon = new BadgeDrawable(icon);
            }
            return icon;
        }

        /**
         * Loads a record's intent lazily; a failure is logged and returns null, and the next call
         * tries again because the field stays null.
         */
        Intent getIntent()
        {
            if (intent == null && record != null) {
                try {
                    intent = RecordAccessor.getIntent(record);
                } catch (Throwable ex) {
                    Logger.error(ex);
                }
            }
            return intent;
        }

        CharSequence getLabel()
        {
            if (label == null) {
                label = appInfo.loadLabel(owner.getPackageManager());
            }
            return label;
        }

        String getPackageName()
        {
            return appInfo.packageName;
        }

        CharSequence getShortComponentName()
        {
            try {
                ComponentName componentName = getComponent();
                if (componentName != null) {
                    return componentName.flattenToShortString();
                }
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
            return null;
        }

        /**
         * Compares task ids for task entries, record identity for record entries, and package
         * names otherwise; any exception is logged and gives false.
         */
        boolean isTopTask()
        {
            try {
                if (taskInfo != null) {
                    return owner.getTopTask().id == taskInfo.id;
                }
                else if (record != null) {
                    return record == owner.getTopActivityRecord();
                }
                else {
                    return owner.getTopPackage().equals(getPackageName());
                }
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
            return false;
        }

        boolean isDisabled()
        {
            return !appInfo.enabled || owner.isPackageStopped(appInfo.packageName, userId);
        }

        /**
         * Prefers moving the known task; a record with a negative task id, or a package-only
         * entry, falls back to launching the package, which may enable it first.
         */
        void bringToFront(Bundle transitionOptions) throws PackageManager.NameNotFoundException
        {
            if (taskInfo != null) {
                owner.moveTaskToFront(taskInfo, transitionOptions);
                return;
            }
            if (record != null) {
                int taskId = RecordAccessor.getTaskId(record);
                if (taskId >= 0) {
                    owner.moveTaskToFrontById(taskId, transitionOptions);
                    return;
                }
            }
            owner.startPackageOrFallback(appInfo.packageName, transitionOptions, userId);
        }

        void setStopped(boolean state)
        {
            owner.setPackageStopped(appInfo.packageName, userId, state);
        }

        /**
         * Opens the system app-details screen for this package, started under the entry's own
         * user.
         */
        void openSettings()
        {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
            owner.startActivityOnUser(intent, false, null, userId);
        }

        /**
         * Opens the store listing through a market URI under the current user, pinned to a fixed
         * store package when the target is Constants.STORE_PACKAGE; if that start fails it retries
         * once with a web URL and logs any second failure.
         */
        void openStorePage()
        {
            String packageName = getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            if (Constants.STORE_PACKAGE.equals(packageName)) {
                intent.setPackage("com.android.vending");
            }
            try {
                owner.startActivityOnUser(intent, false, null, UserHelper.getCurrentUserId());
            }
            catch (Throwable ex) {
                Logger.error(ex);
                try {
                    intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                    owner.startActivityOnUser(intent, false, null, UserHelper.getCurrentUserId());
                }
                catch (Throwable ex2) {
                    Logger.error(ex2);
                }
            }
        }
    }

    /**
     * Lightweight entry for the recents list that holds only task info and user, resolving
     * ApplicationInfo from baseActivity's package on first need.
     */
    static class RecentTaskItem
    {
        final ActivityManager.RunningTaskInfo taskInfo;
        final int userId;

        private final TaskManagerHook owner;
        private ApplicationInfo appInfo;
        private CharSequence label;
        private Drawable icon;

        RecentTaskItem(TaskManagerHook owner, ActivityManager.RunningTaskInfo taskInfo, int userId)
        {
            this.owner = owner;
            this.taskInfo = taskInfo;
            this.userId = userId;
        }

        private ApplicationInfo getAppInfo() throws PackageManager.NameNotFoundException
        {
            if (appInfo == null) {
                appInfo = PackageUtils.getApplicationInfoCompat(
                    owner.getPackageManager(), taskInfo.baseActivity.getPackageName(), 0, userId);
            }
            return appInfo;
        }

        Drawable getIcon() throws PackageManager.NameNotFoundException
        {
            if (icon == null) {
                icon = getAppInfo().loadIcon(owner.getPackageManager());
                if (userId != UserHelper.getCurrentUserId()) icon = new BadgeDrawable(icon);
            }
            return icon;
        }

        CharSequence getLabel() throws PackageManager.NameNotFoundException
        {
            if (label == null) {
                label = getAppInfo().loadLabel(owner.getPackageManager());
            }
            return label;
        }

        String getPackageName()
        {
            return taskInfo.baseActivity.getPackageName();
        }

        void bringToFront(Bundle transitionOptions)
        {
            owner.moveTaskToFront(taskInfo, transitionOptions);
        }

        /**
         * Carries over any label and icon already loaded (possibly null) so TaskEntry does not
         * load them again.
         */
        TaskEntry toEntry() throws PackageManager.NameNotFoundException
        {
            return new TaskEntry(owner, userId, taskInfo, getAppInfo(), label, icon);
        }
    }

    TaskManagerHook(ClassLoader xpClassLoader, ModuleSettings settings, PhoneWindowHook host,
                    DisplayTracker displayTracker, boolean useUserIdMapping)
    {
        super("com.android.server.am.ActivityManagerService", xpClassLoader);
        this.settings = settings;

        this.host = host;
        this.displayTracker = displayTracker;

        this.useUserIdMapping = useUserIdMapping;

        // Below API 26 both record and stack hooks are tried, and success stays true if either
        // installs; the EventLog hook is used when neither does or on API 26+.
        try {
            boolean success = false;
            if (Build.VERSION.SDK_INT < 26) {
                success = new ActivityRecordHook(xpClassLoader).installHooks();
                success = new ActivityStackHook(xpClassLoader).installHooks() || success;
            }
            if (!success) hookEventLog();
        }
        catch (Throwable ex) {
            HookBase.logError(ex);
        }

        try {
            // Before hooksReady this only captures the ActivityManagerService object; afterwards
            // it reads the dead process's package and user and forwards them to onAppDied,
            // ignoring any reflection failure.
            hookMethodByName("handleAppDiedLocked", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    if (!hooksReady) {
                        setInstance(param.thisObject);
                        return;
                    }

                    try {
                        Object processRecord = param.args[0];
                        ApplicationInfo appInfo = (ApplicationInfo)XposedHelpers.getObjectField(processRecord, "info");
                        int userId = XposedHelpers.getIntField(processRecord, "userId");
                        onAppDied(appInfo.packageName, userId);
                    }
                    catch (Throwable ignored) {}
                }
            });
        }
        catch (Throwable ex) {
            HookBase.logError(ex);
        }

        try {
            // Priority 10000 makes this run ahead of lower-priority Xposed hooks on the same
            // method, so the interception can stop the start before others see it.
            XC_MethodHook startActivityHook = new XC_MethodHook(10000) {
                final ComponentName component = new ComponentName(Constants.PACKAGE_NAME, ActivityPerformAction.class.getName());
                // The Intent argument's position is found on the first call and reused, which
                // assumes every hooked call has the same signature.
                int intentIndex = -1;

                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Before hooksReady the call only records the service object:
                    // ActivityManagerService below API 29, ActivityTaskManagerService at 29 and
                    // above.
                    if (!hooksReady) {
                        if (Build.VERSION.SDK_INT < 29) {
                            setInstance(param.thisObject);
                        }
                        else {
                            activityTaskManager = param.thisObject;
                        }
                        return;
                    }

                    try {
                        if (intentIndex < 0) {
                            for (int i = 0; i < param.args.length; i += 1) {
                                if (param.args[i] instanceof Intent) {
                                    intentIndex = i;
                                    break;
                                }
                            }
                            if (intentIndex < 0) return;
                        }
                        Intent intent = (Intent) param.args[intentIndex];
                        // Only intents whose component is this module's ActivityPerformAction are
                        // handled; every other start passes through untouched.
                        if (!component.equals(intent.getComponent())) return;

                        Action action = ActionHandler.fromIntent(intent);
                        // Action ids 0 and 1 go on to the real start; any other id runs through
                        // the host, and setResult skips the original method and hands 4 back to
                        // its caller.
                        if ((0 != action.actionId) && (1 != action.actionId)) {
                            host.performAction(action);
                            param.setResult(4);
                        }
                    }
                    catch (Throwable ex) {
                        Logger.error(ex);
                    }
                }
            };
            // On API 29+ startActivityAsUser lives on ActivityTaskManagerService, so the hook
            // targets that class; below 29 it targets this reflector's class.
            if (Build.VERSION.SDK_INT >= 29) {
                (new ClassReflector("com.android.server.wm.ActivityTaskManagerService", xpClassLoader))
                    .hookLongestMethod("startActivityAsUser", startActivityHook);
            }
            else {
                hookLongestMethod("startActivityAsUser", startActivityHook);
            }
        }
        catch (Throwable ex) {
            HookBase.logError(ex);
        }
    }

    private static int compareAscending(ActivityManager.RunningTaskInfo a,
        ActivityManager.RunningTaskInfo b)
    {
        return a.id - b.id;
    }

    private static int compareDescending(ActivityManager.RunningTaskInfo a,
        ActivityManager.RunningTaskInfo b)
    {
        return b.id - a.id;
    }

    @Override
    protected Object createInstance()
    {
        // Supplies the activity service from ServiceLocator as the object this reflector calls
        // into.
        return ServiceLocator.getActivityService();
    }

    /**
     * Only on API 29+ with more than one display are tasks filtered, keeping those on the default
     * display or with an invalid display id; if reading a display id throws, the tasks collected
     * so far are returned.
     */
    private List<ActivityManager.RunningTaskInfo> filterVisibleTasks(List<ActivityManager.RunningTaskInfo> sourceTasks)
    {
        if ((Build.VERSION.SDK_INT < 29) || !displayTracker.hasMultipleDisplays()) {
            return sourceTasks;
        }

        int taskCount = sourceTasks.size();
        List<ActivityManager.RunningTaskInfo> result = new ArrayList<>(taskCount);
        ActivityManager.RunningTaskInfo taskInfo;

        try {
            for (int i = 0; i < taskCount; i += 1) {
                taskInfo = sourceTasks.get(i);
                int displayId = TaskInfoHelper.getDisplayId(taskInfo);
                if ((displayId != Display.DEFAULT_DISPLAY) && (displayId != Display.INVALID_DISPLAY)) continue;
                result.add(taskInfo);
            }
        }
        catch (Throwable th) {
            Logger.error(th);
        }

        return result;
    }

    /**
     * Reads ActivityManager.PROCESS_STATE_CACHED_EMPTY once by reflection, since the field is not
     * public API; isPackageForeground and isUidForeground compare against it.
     */
    private int getCachedEmptyProcState()
    {
        if (cachedEmptyProcState < 0) {
            cachedEmptyProcState = XposedHelpers.getStaticIntField(ActivityManager.class, "PROCESS_STATE_CACHED_EMPTY");
        }
        return cachedEmptyProcState;
    }

    /**
     * The root container field is mRootWindowContainer above API 29 and mRootActivityContainer at
     * 29; the result is cached.
     */
    private Object getRootContainer()
    {
        if (rootContainer == null) {
            rootContainer = XposedHelpers.getObjectField(getActivityTaskManager(),
                (Build.VERSION.SDK_INT > 29) ? "mRootWindowContainer" : "mRootActivityContainer");
        }
        return rootContainer;
    }

    private void removeTaskUserId(int taskId)
    {
        synchronized (taskUserIds) {
            taskUserIds.delete(taskId);
        }
    }

    /**
     * Resolves a MIME type for content URIs through getProviderMimeType when the intent has none,
     * then calls the service's startActivityAsUser directly; a lookup failure is logged and the
     * start goes ahead with a null type.
     */
    private boolean tryStartActivity(Intent intent, int startFlags, Bundle options, int callerUserId)
    {
        String resolvedType = intent.getType();
        if (resolvedType == null) {
            Uri uri = intent.getData();
            if ((uri != null) && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try {
                    resolvedType = (String)callMethod("getProviderMimeType", intent.getData(), callerUserId);
                }
                catch (Throwable ex) {
                    Logger.error(ex);
                }
            }
        }

        // API 21+ and older signatures differ by one extra null argument before options.
        int startResult = (Build.VERSION.SDK_INT >= 21)
            ? (int)callMethod("startActivityAsUser", null, null,
                intent, resolvedType, null, null, 0, startFlags, null,
                options, callerUserId)
            : (int)callMethod("startActivityAsUser", null, null,
                intent, resolvedType, null, null, 0, startFlags, null,
                null, options, callerUserId);

        // Result codes 0 to 4 count as a successful start and anything else as failure, which
        // startActivityOnUser turns into ActivityNotFoundException.
        switch (startResult) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;

            default:
                return false;
        }
    }

    private int getTaskUserId(int taskId)
    {
        synchronized (taskUserIds) {
            return taskUserIds.get(taskId, -1);
        }
    }

    private void startPackageAsUser(String packageName, Bundle options, int userId) throws PackageManager.NameNotFoundException
    {
        Intent intent = PackageUtils.getLaunchIntent(getPackageManager(), packageName, userId);
        startActivityOnUser(intent, true, options, userId);
    }

    /**
     * Below API 29 the ActivityManagerService object itself is the lock; from 29 the
     * ActivityTaskManagerService mGlobalLock field is used.
     */
    private Object getGlobalLock()
    {
        if (globalLock == null) {
            globalLock = (Build.VERSION.SDK_INT < 29) ? getInstance()
                : XposedHelpers.getObjectField(getActivityTaskManager(), "mGlobalLock");
        }
        return globalLock;
    }

    /**
     * Caches a system-only home resolution; a null result is not cached, so the query repeats on
     * the next call.
     */
    private String getHomePackage()
    {
        if (homePackage == null) {
            homePackage = queryHomePackage(Intent.CATEGORY_HOME, true);
        }
        return homePackage;
    }

    /**
     * Enables the package first, then posts the launch 250 ms later through the handler from init;
     * if no launch intent exists the package is disabled again and the NameNotFoundException
     * propagates.
     */
    private void startPackageDelayed(String packageName, Intent intent, Bundle options, int userId) throws PackageManager.NameNotFoundException
    {
        setPackageEnabled(packageName, userId, true);
        try {
            if (intent == null) {
                intent = PackageUtils.getLaunchIntent(getPackageManager(), packageName, userId);
            }
            Intent finalIntent = intent;
            handler.postDelayed(() -> launchAndTrack(finalIntent, options, userId, packageName), 250L);
        }
        catch (PackageManager.NameNotFoundException ex) {
            try {
                setPackageEnabled(packageName, userId, false);
            }
            catch (Throwable ex2) {
                Logger.error(ex2);
            }
            throw ex;
        }
    }

    /**
     * Returns PackageUtils.needsReceiver(); when true, other users' packages may be stopped and
     * getUserFilter uses the host's user list.
     */
    private boolean supportsMultiDisplay()
    {
        return PackageUtils.needsReceiver();
    }

    /**
     * Watches EventLog.writeEvent(int, Object[]) after each call. Tags 30005 and 30001 carry user
     * id at index 0, task id at index 2 and a flattened component at index 3, and are counted as
     * an activity added or removed; tag 31003 carries a task id at index 0 and drops its cached
     * user.
     */
    private void hookEventLog()
    {
        XC_MethodHook hook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    int tag = (Integer) param.args[0];
                    Object[] values = (Object[]) param.args[1];
                    switch (tag) {
                        case 30001:
                        case 30005: {
                            int userId = (Integer) values[0];
                            ComponentName component = ComponentName.unflattenFromString((String) values[3]);
                            if (component != null) {
                                int taskId = (Integer) values[2];
                                // A user id above 1000 turns mapping on permanently, so this and
                                // later events take their user from the task instead.
                                if (!useUserIdMapping && (userId > 1000)) {
                                    useUserIdMapping = true;
                                    Logger.info("Invalid user id: " + userId);
                                }
                                if (useUserIdMapping) {
                                    userId = resolveUserId(taskId);
                                }
                                if (tag == 30005) {
                                    onPackageActivityAdded(component.getPackageName(), userId);
                                }
                                else {
                                    onPackageActivityRemoved(component.getPackageName(), userId);
                                }
                            }
                            break;
                        }
                        case 31003: {
                            int taskId = (Integer) values[0];
                            removeTaskUserId(taskId);
                            break;
                        }
                    }
                }
                catch (Throwable th) {
                    Logger.error(th);
                }
            }
        };
        XposedHelpers.findAndHookMethod(EventLog.class, "writeEvent",
            int.class, Object[].class, hook);
    }

    /**
     * Finds the task, then looks up its top-activity method once (topRunningActivityLocked, else
     * getTopNonFinishingActivity on API 30+ or getTopActivity), and invokes it under the global
     * lock; any failure is logged and gives null.
     */
    private Object getTopActivity(int taskId)
    {
        try {
            Object task = getTaskRecord(taskId);
            if (task == null) return null;
            if ((topActivityMethod == null)
                && ((topActivityMethod = HookBase.findMethod(task.getClass(), "topRunningActivityLocked")) == null)) {
                topActivityMethod = (Build.VERSION.SDK_INT >= 30)
                    ? HookBase.findMethod(task.getClass(), "getTopNonFinishingActivity")
                    : HookBase.findMethod(task.getClass(), "getTopActivity");
            }
            if (topActivityMethod != null) {
                synchronized (getGlobalLock()) {
                    return topActivityMethod.invoke(task);
                }
            }
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
        return null;
    }

    /**
     * Before any user switch every user matches. After one, the current user always matches and
     * others only if listed; with current user 0 and userIds {10}, user 10 matches and user 11
     * does not.
     */
    private boolean matchesUserFilter(int[] userIds, int userId)
    {
        if ((userId != currentUserId) && userChanged) {
            for (int id : userIds) {
                if (id == userId) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Skips the task's user lookup entirely until the user has changed once.
     */
    private boolean matchesTaskFilter(int[] userIds, ActivityManager.RunningTaskInfo taskInfo)
    {
        return !userChanged || matchesUserFilter(userIds, getTaskUserIdOf(taskInfo));
    }

    /**
     * Requires ACTION_MAIN, HOME as the only category, and no data or type; an intent with an
     * extra category does not count as home.
     */
    static boolean isHomeIntent(Intent intent)
    {
        return Intent.ACTION_MAIN.equals(intent.getAction())
            && intent.hasCategory(Intent.CATEGORY_HOME) && (intent.getCategories().size() == 1)
            && (intent.getData() == null) && (intent.getType() == null);
    }

    /**
     * Looks the task up by id through the root container (API 29+), the stack supervisor (21 to
     * 28) or the recents lookup (older), caching the method and invoking under the global lock;
     * failures propagate unchecked through rethrow.
     */
    private Object getTaskRecord(int taskId)
    {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                Object root = getRootContainer();
                if (anyTaskForIdMethod == null) {
                    anyTaskForIdMethod = XposedHelpers.findMethodExact(
                        root.getClass(), "anyTaskForId", int.class, int.class);
                }

                synchronized (getGlobalLock()) {
                    return anyTaskForIdMethod.invoke(root, taskId, 0);
                }
            }
            else if (Build.VERSION.SDK_INT >= 21) {
                if (stackSupervisor == null) {
                    stackSupervisor = XposedHelpers.getObjectField(getInstance(),
                        "mStackSupervisor");
                }
                if (anyTaskForIdMethod == null) {
                    anyTaskForIdMethod = HookBase.findMethod(
                        stackSupervisor.getClass(), "anyTaskForIdLocked", int.class);
                }

                synchronized (getGlobalLock()) {
                    return anyTaskForIdMethod.invoke(stackSupervisor, taskId);
                }
            }
            else {
                if (recentTaskForIdMethod == null) {
                    recentTaskForIdMethod = XposedHelpers.findMethodExact(getTargetClass(),
                        "recentTaskForIdLocked", int.class);
                }

                synchronized (getGlobalLock()) {
                    return recentTaskForIdMethod.invoke(getInstance(), taskId);
                }
            }
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(ex).
        throw (T) thrown;
    }

    /**
     * Clears any pending-stop entry first, which disables the package if it was enabled only for a
     * launch. Non-zero users use the service's user-aware method, falling back to the public
     * ActivityManager call, which takes no user id.
     */
    private void killBackgroundProcess(String packageName, int userId)
    {
        forgetPackage(packageName, userId);

        if (userId != 0) {
            try {
                if (killBackgroundMethod == null) {
                    killBackgroundMethod = findExactMethod("killBackgroundProcesses",
                        String.class, int.class);
                }
                killBackgroundMethod.invoke(getInstance(), packageName, userId);
                return;
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        getActivityManager().killBackgroundProcesses(packageName);
    }

    /**
     * Calls the service's broadcastIntentLocked while holding the service object's lock, with one
     * argument list per API band (31+, 30, 29, 23 to 28, older); true only when the call returns
     * 0.
     */
    private boolean broadcastIntentLocked(Intent intent, boolean ordered, boolean sticky, int userId)
        throws InvocationTargetException
    {
        if (Build.VERSION.SDK_INT >= 29) {
            intent.addFlags(0x00400000); // Intent.FLAG_RECEIVER_FROM_SHELL
        }

        synchronized (getInstance()) {
            int broadcastResult = (Build.VERSION.SDK_INT >= 31)
                ? (Integer)(callMethod("broadcastIntentLocked",
                    null, null, null, intent, null, null, 0, null, null, null, null,
                    -1, null, ordered, sticky, 0, 0, 0, 0, userId))
                : (Build.VERSION.SDK_INT >= 30)
                    ? (Integer)(callMethod("broadcastIntentLocked",
                        null, null, null, intent, null, null, 0, null, null, null,
                        -1, null, ordered, sticky, 0, 0, 0, 0, userId))
                    : (Build.VERSION.SDK_INT >= 29)
                        ? (Integer)(callMethod("broadcastIntentLocked",
                            null, null, intent, null, null, 0, null, null, null,
                            -1, null, ordered, sticky, 0, 0, 0, 0, userId))
                        : (Build.VERSION.SDK_INT >= 23)
                            ? (Integer)(callMethod("broadcastIntentLocked",
                                null, null, intent, null, null, 0, null, null, null,
                                -1, null, ordered, sticky, 0, 0, userId))
                            : (Integer)callMethod("broadcastIntentLocked",
                                null, null, intent, null, null, 0, null, null, null,
                                -1, ordered, sticky, 0, 0, userId);
            return (0 == broadcastResult);
        }
    }

    /**
     * Runs one second after an exit, so a package that started a new activity meanwhile has a
     * positive count and is left enabled.
     */
    private void removePackageIfUnused(String packageName, int userId)
    {
        if (pkgRefCounter.count(packageName, userId) <= 0) {
            forgetPackage(packageName, userId);
        }
    }

    /**
     * A package joins the pending-stop list only after its start succeeds; on failure it is
     * disabled again so it does not stay enabled.
     */
    private void launchAndTrack(Intent intent, Bundle options, int userId, String packageName)
    {
        try {
            startActivityOnUser(intent, true, options, userId);
            pendingStops.add(packageName, userId);
        }
        catch (Throwable ex) {
            Logger.error(ex);
            setPackageEnabled(packageName, userId, false);
        }
    }

    /**
     * Tries the last-resumed activity field first, then the top activity of the focused stack
     * under the global lock, with field and method names chosen per API level; every failure is
     * swallowed and yields null.
     */
    private Object getFocusedActivity()
    {
        Object focusedActivity = null;

        if (Build.VERSION.SDK_INT >= 29) {
            try {
                Object atms = getActivityTaskManager();
                if (focusedActivityField == null) {
                    focusedActivityField = XposedHelpers.findField(atms.getClass(), "mLastResumedActivity");
                }
                focusedActivity = focusedActivityField.get(atms);
                if (focusedActivity != null) return focusedActivity;

                synchronized (getGlobalLock()) {
                    Object focusedStack = XposedHelpers.callMethod(atms, "getTopDisplayFocusedStack");
                    if (focusedStack != null) {
                        focusedActivity = XposedHelpers.callMethod(focusedStack,
                            (Build.VERSION.SDK_INT > 29) ? "topRunningActivity" : "getTopActivity");
                    }

                    return focusedActivity;
                }
            }
            catch (Throwable ignored) {}
        }
        else {
            try {
                if (focusedActivityField == null) {
                    focusedActivityField = XposedHelpers.findField(getTargetClass(),
                        (Build.VERSION.SDK_INT < 26) ? "mFocusedActivity" : "mLastResumedActivity");
                }
                focusedActivity = focusedActivityField.get(getInstance());
                if (focusedActivity != null) return focusedActivity;
            }
            catch (Throwable ignored) {}

            try {
                synchronized (getGlobalLock()) {
                    Object focusedStack = callMethod("getFocusedStack");
                    if (focusedStack != null) {
                        focusedActivity = XposedHelpers.callMethod(focusedStack,
                            (Build.VERSION.SDK_INT >= 28)
                                ? "getTopActivity" : "topActivity");
                    }
                }
            }
            catch (Throwable ignored) {}
        }

        return focusedActivity;
    }

    /**
     * Returns -1 when the task cannot be found or read, which callers treat as unknown.
     */
    private int getTaskRecordUserId(int taskId)
    {
        try {
            return RecordUtils.getUserId(getTaskRecord(taskId));
        }
        catch (Throwable ex) {
            Logger.error(ex);
            return -1;
        }
    }

    /**
     * Disables a package only if it was in the pending-stop list, so packages this class never
     * enabled keep their state.
     */
    private void forgetPackage(String packageName, int userId)
    {
        if (pendingStops.remove(packageName, userId)) {
            setPackageEnabled(packageName, userId, false);
        }
    }

    /**
     * With home in front, the first non-launcher task in recency order that passes the user filter
     * is brought forward. Otherwise tasks are sorted by id and the search starts after the
     * foreground task, then wraps. Example: ids 5 (foreground), 9, 3, 7; ascending gives 3,5,7,9,
     * trying 7, 9, then 3; descending gives 9,7,5,3, trying 3, then 9 and 7.
     */
    private void switchToTask(boolean descending, Bundle options)
    {
        List<ActivityManager.RunningTaskInfo> allTasks = getVisibleTasks();
        int taskCount = allTasks.size();
        if (taskCount <= 1) return;

        List<String> launcherPackages = getLauncherPackages();

        ActivityManager.RunningTaskInfo fgTaskInfo = allTasks.get(0);
        int[] userIds = host.getState().getUserIds();

        if (launcherPackages.contains(fgTaskInfo.baseActivity.getPackageName())) {
            // current foreground task is home
            // move the top activity in history to front
            ActivityManager.RunningTaskInfo taskInfo;
            for (int i = 1; i < taskCount; i += 1) {
                taskInfo = allTasks.get(i);
                if (launcherPackages.contains(taskInfo.baseActivity.getPackageName())
                    || !matchesTaskFilter(userIds, taskInfo)) continue;
                // moveTaskToFront returns false for freeform tasks or on failure, so the loop goes
                // on to the next candidate.
                if (moveTaskToFront(taskInfo, options)) return;
            }
            return;
        }

        Collections.sort(allTasks, descending ? descendingById : ascendingById);
        int foregroundPos = allTasks.indexOf(fgTaskInfo);

        ActivityManager.RunningTaskInfo taskInfo;
        for (int i = foregroundPos + 1; i < taskCount; i += 1) {
            taskInfo = allTasks.get(i);
            if (launcherPackages.contains(taskInfo.baseActivity.getPackageName())
                || !matchesTaskFilter(userIds, taskInfo)) continue;
            if (moveTaskToFront(taskInfo, options)) return;
        }

        for (int i = 0; i < foregroundPos; i += 1) {
            taskInfo = allTasks.get(i);
            if (launcherPackages.contains(taskInfo.baseActivity.getPackageName())
                || !matchesTaskFilter(userIds, taskInfo)) continue;
            if (moveTaskToFront(taskInfo, options)) return;
        }
    }

    /**
     * From API 31 the root task is moved to the display; earlier the task's base intent is
     * relaunched on that display, read from the task record below API 29.
     */
    private void moveTaskToFrontWithDisplay(ActivityManager.RunningTaskInfo taskInfo, Bundle options, int displayId)
    {
        if (Build.VERSION.SDK_INT >= 31) {
            moveRootTaskToDisplay(taskInfo.taskId, displayId);
            return;
        }

        int userId = getTaskUserIdOf(taskInfo);
        Intent intent = new Intent((Build.VERSION.SDK_INT >= 29)
            ? taskInfo.baseIntent : RecordUtils.getIntent(getTaskRecord(taskInfo.id)));
        startIntentOnDisplay(intent, options, userId, displayId);
    }

    /**
     * Same display move as moveTaskToFrontWithDisplay, but task id, user and intent come from a
     * task or activity record object.
     */
    private void moveRecordToFrontWithDisplay(Object taskOrRecord, Bundle options, int displayId)
    {
        if (Build.VERSION.SDK_INT >= 31) {
            moveRootTaskToDisplay(RecordUtils.getTaskId(taskOrRecord), displayId);
            return;
        }

        int userId = RecordUtils.getUserId(taskOrRecord);
        Intent intent = new Intent(RecordUtils.getIntent(taskOrRecord));
        startIntentOnDisplay(intent, options, userId, displayId);
    }

    private void moveRootTaskToDisplay(int taskId, int displayId)
    {
        XposedHelpers.callMethod(getActivityTaskManager(), "moveRootTaskToDisplay", taskId, displayId);
    }

    /**
     * On multi-display setups a task not on the default display is moved through its display;
     * lookup failures are logged and the plain moveTaskToFront call follows.
     */
    private void moveTaskToFrontById(int taskId, Bundle options)
    {
        if (displayTracker.hasMultipleDisplays()) {
            try {
                Object taskOrRecord = getTaskRecord(taskId);
                int displayId = RecordUtils.getDisplayId(taskOrRecord);
                if (displayId != Display.DEFAULT_DISPLAY) {
                    moveRecordToFrontWithDisplay(taskOrRecord, options, displayId);
                    return;
                }
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        try {
            getActivityManager().moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION, options);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Reads mActivityTaskManager from the service, falling back to ServiceLocator when the field
     * is missing; the result is cached.
     */
    private Object getActivityTaskManager()
    {
        if (activityTaskManager == null) {
            try {
                activityTaskManager = getObjectField("mActivityTaskManager");
            }
            catch (Throwable ex) {
                Logger.error(ex);
                activityTaskManager = ServiceLocator.getActivityTaskService();
            }
        }
        return activityTaskManager;
    }

    /**
     * A process dying with no counted activities for its package clears and disables any
     * pending-stop entry for it.
     */
    private void onAppDied(String packageName, int userId)
    {
        if (!hooksReady) return;

        if (pkgRefCounter.count(packageName, userId) <= 0) {
            forgetPackage(packageName, userId);
        }
    }

    private void onPackageStarted(String packageName, int userId)
    {
        if (userId == currentUserId) host.onPackageStarted(packageName);
    }

    /**
     * The host is told only for the current user. A delayed cleanup is scheduled only when hooks
     * are live, the boolean setting with id 29 is off, and the package is in the pending-stop
     * list.
     */
    private void onPackageExited(String packageName, int userId)
    {
        if (userId == currentUserId) host.onPackageExited(packageName);

        if (!hooksReady || settings.getBoolean(29)
            || !isPackageStopped(packageName, userId)) {
            return;
        }

        handler.postDelayed(() -> removePackageIfUnused(packageName, userId), 1000);
    }

    private void onActivityRemoved(Object activityRecord)
    {
        String packageName = RecordAccessor.getPackageName(activityRecord);
        if (packageName != null) {
            onPackageActivityRemoved(packageName, RecordAccessor.getUserId(activityRecord));
        }
    }

    /**
     * Exit is reported when the counter drops to zero or below, including for a package that was
     * never counted.
     */
    private void onPackageActivityRemoved(String packageName, int userId)
    {
        if ((packageName != null) && (pkgRefCounter.release(packageName, userId) <= 0)) {
            onPackageExited(packageName, userId);
        }
    }

    /**
     * A focused activity on a non-default display is ignored, and the host state's top activity is
     * used instead.
     */
    private Object getTopActivityRecord()
    {
        Object activityRecord = getFocusedActivity();
        if ((activityRecord != null) && (RecordAccessor.getDisplayId(activityRecord) != Display.DEFAULT_DISPLAY)) {
            activityRecord = null;
        }

        return (activityRecord == null) ? host.getState().getTopActivity() : activityRecord;
    }

    private void onActivityStarted(Object activityRecord)
    {
        String packageName = RecordAccessor.getPackageName(activityRecord);
        if (packageName != null) {
            onPackageActivityAdded(packageName, RecordAccessor.getUserId(activityRecord));
        }
    }

    /**
     * Start is reported only for the first counted activity of a package and user.
     */
    private void onPackageActivityAdded(String packageName, int userId)
    {
        if ((packageName != null) && (pkgRefCounter.acquire(packageName, userId) == 1)) {
            onPackageStarted(packageName, userId);
        }
    }

    private void cacheTaskUserId(int taskId, int userId)
    {
        synchronized (taskUserIds) {
            taskUserIds.put(taskId, userId);
        }
    }

    /**
     * Builds the packages treated as home when switching: the resolved launcher, the system home
     * package on API 28+ when distinct and not "android", plus "android" and
     * "com.android.systemui".
     */
    private List<String> getLauncherPackages()
    {
        List<String> launcherPackages = new ArrayList<>();
        String launcherPackage = getLauncherPackage();
        launcherPackages.add(launcherPackage);

        String homePackage;

        if (Build.VERSION.SDK_INT >= 28) {
            homePackage = getHomePackage();
            if ((homePackage != null) && !homePackage.equals(launcherPackage)
                && !homePackage.equals("android")) {
                launcherPackages.add(homePackage);
            }
        }

        launcherPackages.add("android");
        launcherPackages.add("com.android.systemui");

        return launcherPackages;
    }

    //----------------------------------------------------------------------------------------------

    static String getPackageOf(Intent intent)
    {
        // The explicit package wins, then the component's package; a null intent or one with
        // neither gives null.
        if (intent == null) return null;

        String packageName = intent.getPackage();
        if (packageName == null) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null) packageName = componentName.getPackageName();
        }

        return packageName;
    }

    /**
     * On any start failure, a package that is still enabled rethrows the error; a disabled one is
     * enabled and launched after a delay, joining the pending-stop list.
     */
    void startPackageOrFallback(String packageName, Bundle options, int userId) throws PackageManager.NameNotFoundException
    {
        try {
            startPackageAsUser(packageName, options, userId);
        }
        catch (Throwable ex) {
            if (isPackageEnabled(packageName, userId)) throw ex;
            startPackageDelayed(packageName, null, options, userId);
        }
    }

    /**
     * Looks up the cache, then the task record (caching a found id), and finally assumes the
     * current user without caching.
     */
    int resolveUserId(int taskId)
    {
        // try get cached user id
        int userId = getTaskUserId(taskId);
        if (userId >= 0) return userId;

        // try get user id of the task record
        userId = getTaskRecordUserId(taskId);
        if (userId >= 0) {
            cacheTaskUserId(taskId, userId);
            return userId;
        }

        return currentUserId;
    }

    void startIntentOnCurrentUser(Intent intent)
    {
        startActivityOnUser(intent, false, null, currentUserId);
    }

    /**
     * Tries the cache, then the user in TaskInfo on API 29+, then the task record; a found id is
     * cached and the current user is the last resort.
     */
    int getTaskUserIdOf(ActivityManager.RunningTaskInfo taskInfo)
    {
        int userId = getTaskUserId(taskInfo.id);
        if (userId >= 0) return userId;

        if (Build.VERSION.SDK_INT >= 29) {
            userId = TaskInfoHelper.getUserId(taskInfo);
            if (userId >= 0) {
                cacheTaskUserId(taskInfo.taskId, userId);
                return userId;
            }
        }

        userId = getTaskRecordUserId(taskInfo.id);
        if (userId >= 0) {
            cacheTaskUserId(taskInfo.id, userId);
        }
        else {
            userId = currentUserId;
        }
        return userId;
    }

    /**
     * Must run before any method that uses context or handler, such as getActivityManager,
     * getPackageManager or startPackageDelayed.
     */
    void init(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Flag 512 is passed to the lookup along with the user; a missing package throws
     * NameNotFoundException.
     */
    boolean isPackageEnabled(String packageName, int userId) throws PackageManager.NameNotFoundException
    {
        return PackageUtils.getApplicationInfoCompat(getPackageManager(), packageName, 512, userId).enabled;
    }

    /**
     * Any lookup failure, including a missing package, returns def instead of throwing.
     */
    boolean isPackageEnabledOr(String packageName, int userId, boolean def)
    {
        try {
            return isPackageEnabled(packageName, userId);
        }
        catch (Throwable ex) {
            return def;
        }
    }

    /**
     * A home intent with no component counts as the launcher's; one with a component counts only
     * if that component belongs to the resolved launcher package.
     */
    boolean isHomeTask(Intent intent)
    {
        if (!isHomeIntent(intent)) return false;
        ComponentName componentName = intent.getComponent();
        return (componentName == null) || getLauncherPackage().equals(componentName.getPackageName());
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "RedundantSuppression"})
    boolean isServiceRunning(String serviceClass)
    {
        List<ActivityManager.RunningServiceInfo> serviceList = getActivityManager().getRunningServices(100);
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            if ((serviceClass == null)
                ? (Constants.PACKAGE_NAME.equals(service.service.getPackageName()) && service.started)
                : serviceClass.equals(service.service.getClassName())) {
                return service.started;
            }
        }
        return false;
    }

    /**
     * An empty user filter means the current user's pending-stop packages only.
     */
    void collectPackages(PackageUtils.KeyedSets sink)
    {
        int[] userIds = getUserFilter();
        if (userIds.length == 0) {
            pendingStops.collectForUser(sink, currentUserId);
        }
        else {
            pendingStops.collectForUsers(sink, userIds);
        }
    }

    /**
     * Prefers the top activity record's intent; without one, a single-activity top task whose base
     * activity belongs to the launcher counts as home. Errors give false.
     */
    boolean isTopTaskHome()
    {
        try {
            Object topActivityRecord = getTopActivityRecord();
            if (topActivityRecord != null) {
                return isHomeIntent(RecordAccessor.getIntent(topActivityRecord));
            }
            ActivityManager.RunningTaskInfo taskInfo = getTopTask();
            return (taskInfo.numActivities == 1)
                && getLauncherPackage().equals(taskInfo.baseActivity.getPackageName());
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
        return false;
    }

    /**
     * On API 23+ a process state from 0 up to the cached-empty value counts as running and a
     * negative one does not; if that call fails, package importance up to IMPORTANCE_CACHED
     * counts. Below 23, or when both fail, it returns true.
     */
    boolean isPackageForeground(String packageName)
    {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (packageProcStateMethod == null) {
                    packageProcStateMethod = XposedHelpers.findMethodExact(getTargetClass(), "getPackageProcessState",
                        String.class, String.class);
                }
                int procState = (Integer) packageProcStateMethod.invoke(getInstance(), packageName, "android");
                if ((procState >= 0) && (procState <= getCachedEmptyProcState())) return true;
                return false;
            }
            catch (Throwable ignored) {}
            try {
                int importance = (Integer) XposedHelpers.callMethod(getActivityManager(), "getPackageImportance", packageName);
                return importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            }
            catch (Throwable ignored) {}
        }
        return true;
    }

    boolean broadcastIntent(Intent intent, int userId) throws Throwable
    {
        return sendBroadcastSafe(intent, false, false, userId);
    }

    /**
     * Reports pending-stop membership, not the platform's stopped-package flag.
     */
    boolean isPackageStopped(String packageName, int userId)
    {
        return pendingStops.contains(packageName, userId);
    }

    /**
     * Errors thrown inside the reflected call are unwrapped and rethrown; any other failure, such
     * as the method not being found, falls back to the matching Context broadcast API, and true is
     * then returned regardless of delivery.
     */
    boolean sendBroadcastSafe(Intent intent, boolean ordered, boolean sticky, int userId) throws Throwable
    {
        try {
            return broadcastIntentLocked(intent, ordered, sticky, userId);
        }
        catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
        catch (Throwable ex) {
            Logger.error(ex);
            if (ordered) {
                if (sticky) {
                    context.sendStickyOrderedBroadcastAsUser(intent, UserHelper.getUserHandle(userId), null, null, -1, null, null);
                }
                else {
                    context.sendOrderedBroadcastAsUser(intent, UserHelper.getUserHandle(userId), null, null, null, -1, null, null);
                }
            }
            else {
                if (sticky) {
                    context.sendStickyBroadcastAsUser(intent, UserHelper.getUserHandle(userId));
                }
                else {
                    context.sendBroadcastAsUser(intent, UserHelper.getUserHandle(userId));
                }
            }
        }
        return true;
    }

    /**
     * Same rule as isPackageForeground but per uid, and only on API 26+; older levels always
     * return true.
     */
    boolean isUidForeground(int uid)
    {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                if (uidProcStateMethod == null) {
                    uidProcStateMethod = XposedHelpers.findMethodExact(getTargetClass(), "getUidProcessState",
                        int.class, String.class);
                }
                int procState = (Integer) uidProcStateMethod.invoke(getInstance(), uid, "android");
                if ((procState >= 0) && (procState <= getCachedEmptyProcState())) return true;
                return false;
            }
            catch (Throwable ignored) {}
            try {
                int importance = (Integer) XposedHelpers.callMethod(getActivityManager(), "getUidImportance", uid);
                return importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            }
            catch (Throwable ignored) {}
        }
        return true;
    }

    boolean broadcastToCurrentUser(Intent intent) throws Throwable
    {
        return sendBroadcastSafe(intent, false, false, currentUserId);
    }

    /**
     * Refuses this module's own package, "android", "com.android.systemui", the system home
     * package on API 28+ and the resolved launcher.
     */
    boolean isKillable(String packageName)
    {
        if (Constants.PACKAGE_NAME.equals(packageName) || "android".equals(packageName)
            || "com.android.systemui".equals(packageName)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            String homePackage = getHomePackage();
            if ((homePackage != null) && homePackage.equals(packageName)) return false;
        }
        return !getLauncherPackage().equals(packageName);
    }

    /**
     * Protects "android", "com.android.systemui" and the resolved launcher only; unlike isKillable
     * it does not exclude this module or the system home package.
     */
    boolean isNotProtected(String packageName)
    {
        return !"android".equals(packageName) && !"com.android.systemui".equals(packageName)
            && !getLauncherPackage().equals(packageName);
    }

    /**
     * Returns the growth in available memory in whole MiB, or 0 when memory did not grow. For
     * example, 800 MiB available before and 1000 MiB after gives 200.
     */
    int killAllBackgroundProcesses()
    {
        ActivityManager am = getActivityManager();
        boolean killSucceeded = false;
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        long avail = memInfo.availMem;
        try {
            callMethod("killAllBackgroundProcesses");
            killSucceeded = true;
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
        // When the service-wide kill fails, each app process of any user that is less important
        // than visible and not a core process has its packages killed one by one.
        if (!killSucceeded) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                // The uid modulo 100000 gives the per-user app id, so processes outside the
                // application uid range of every user are skipped.
                if ((appProcess.uid % 100000 < Process.FIRST_APPLICATION_UID) || (appProcess.uid % 100000 > Process.LAST_APPLICATION_UID)) continue;

                if (appProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    continue;
                if (appProcess.processName.equals("com.android.systemui")
                    || appProcess.processName.equals("android")) {
                    continue;
                }

                if (appProcess.pkgList == null) continue;
                int userId = UserHelper.getUserIdFromUid(appProcess.uid);
                for (String pkgName : appProcess.pkgList) {
                    killBackgroundProcess(pkgName, userId);
                }
            }
        }
        am.getMemoryInfo(memInfo);
        long free = memInfo.availMem - avail;
        long freeMb = 0;
        if (free > 0) freeMb = free / 1048576;
        Logger.info("Memory released: " + freeMb + " M.");
        return (int) freeMb;
    }

    /**
     * Moves forward through recency order starting at index 1; a direction outside 0..3 selects
     * transition 0. Launcher packages and tasks failing the user filter are skipped.
     */
    void switchToNextTask(int direction)
    {
        List<ActivityManager.RunningTaskInfo> taskList = getVisibleTasks();
        List<String> homePackages = getLauncherPackages();

        int taskCount = taskList.size();
        if (taskCount <= 1) return;

        Bundle options = TransitionOptions.getTransitionBundle(this,
            (direction < 0) || (direction > 3) ? 0 : direction);

        int[] userIds = host.getState().getUserIds();

        ActivityManager.RunningTaskInfo taskInfo;
        for (int i = 1; i < taskCount; i += 1) {
            taskInfo = taskList.get(i);
            if (homePackages.contains(taskInfo.baseActivity.getPackageName())
                || !matchesTaskFilter(userIds, taskInfo)) continue;
            if (moveTaskToFront(taskInfo, options)) return;
        }
    }

    /**
     * Does nothing for null records or home tasks; otherwise finishes through the record's
     * appToken with an empty result intent, using the finishActivity signature for each API band.
     */
    void finishActivityRecord(Object activityRecord)
    {
        if (activityRecord == null) return;

        Intent intent = RecordAccessor.getIntent(activityRecord);
        if ((intent != null) && isHomeTask(intent)) return;

        Object token = XposedHelpers.getObjectField(activityRecord, "appToken");
        if (Build.VERSION.SDK_INT >= 24) {
            callMethod("finishActivity", token, 0, new Intent(), 0);
        }
        else if (Build.VERSION.SDK_INT >= 21) {
            callMethod("finishActivity", token, 0, new Intent(), false);
        }
        else {
            callMethod("finishActivity", token, 0, new Intent());
        }
    }

    void finishTopActivity() throws IllegalAccessException, InvocationTargetException
    {
        Object activityRecord = getTopActivityRecord();
        if (activityRecord != null) {
            finishActivityRecord(activityRecord);
        }
        else {
            finishTask(getTopTask());
        }
    }

    /**
     * A task with more than one activity loses only its top activity; a single-activity task, or
     * one whose top activity cannot be found, is removed whole.
     */
    void finishTask(ActivityManager.RunningTaskInfo taskInfo) throws IllegalAccessException, InvocationTargetException
    {
        if (taskInfo.numActivities != 1) {
            try {
                Object activityRecord = getTopActivity(taskInfo.id);
                if (activityRecord != null) {
                    finishActivityRecord(activityRecord);
                    return;
                }
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }
        removeTask(taskInfo.id);
    }

    /**
     * Uses the focused record's package and user when there is one, else the top task's top
     * activity and its resolved user.
     */
    void forceStopTopApp()
    {
        Object activityRecord = getTopActivityRecord();
        if (activityRecord != null) {
            forceStopRecord(activityRecord);
        }
        else {
            ActivityManager.RunningTaskInfo taskInfo = getTopTask();
            String packageName = taskInfo.topActivity.getPackageName();
            int userId = getTaskUserIdOf(taskInfo);
            forceStopPackage(packageName, userId);
        }
    }

    void forceStopRecord(Object activityRecord)
    {
        String packageName = RecordAccessor.getPackageName(activityRecord);
        if (packageName != null) forceStopPackage(packageName, RecordAccessor.getUserId(activityRecord));
    }

    /**
     * Protected packages are skipped; user 0 uses forceStopPackage and other users
     * forceStopPackageAsUser, both through reflection on ActivityManager.
     */
    void forceStopPackage(String packageName, int userId)
    {
        if (!isNotProtected(packageName)) return;

        if (userId != 0) {
            XposedHelpers.callMethod(getActivityManager(), "forceStopPackageAsUser", packageName, userId);
        }
        else {
            XposedHelpers.callMethod(getActivityManager(), "forceStopPackage", packageName);
        }
    }

    /**
     * Returns false for freeform tasks or when every move attempt throws; a task on another
     * display is moved through its display, and display lookup failures fall through to the plain
     * move.
     */
    boolean moveTaskToFront(ActivityManager.RunningTaskInfo taskInfo, Bundle options)
    {
        if (TaskInfoHelper.isFreeform(taskInfo)) return false;

        if (displayTracker.hasMultipleDisplays()) {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    int displayId = TaskInfoHelper.getDisplayId(taskInfo);
                    if (displayId != Display.DEFAULT_DISPLAY) {
                        moveTaskToFrontWithDisplay(taskInfo, options, displayId);
                        return true;
                    }
                }
                else {
                    Object taskOrRecord = getTaskRecord(taskInfo.id);
                    int displayId = RecordUtils.getDisplayId(taskOrRecord);
                    if (displayId != Display.DEFAULT_DISPLAY) {
                        moveRecordToFrontWithDisplay(taskOrRecord, options, displayId);
                        return true;
                    }
                }
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        try {
            getActivityManager().moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_NO_USER_ACTION, options);
            return true;
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }

        return false;
    }

    /**
     * The removeTask method is found by name once; API 21+ passes only the task id, older levels
     * pass an extra 0.
     */
    void removeTask(int taskId) throws IllegalAccessException, InvocationTargetException
    {
        if (removeTaskMethod == null) {
            removeTaskMethod = getMethodByName("removeTask");
        }
        if (Build.VERSION.SDK_INT >= 21) {
            removeTaskMethod.invoke(getInstance(), taskId);
        }
        else {
            removeTaskMethod.invoke(getInstance(), taskId, 0);
        }
    }

    /**
     * Needs the context from init; the service handle is cached.
     */
    ActivityManager getActivityManager()
    {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    /**
     * Cycles in ascending id order; a direction outside 0..3 selects transition 1.
     */
    void switchToPreviousTask(int direction)
    {
        switchToTask(false, TransitionOptions.getTransitionBundle(this,
            (direction < 0) || (direction > 3) ? 1 : direction));
    }

    /**
     * Index 0, the foreground task, is skipped, as are launcher packages and users outside the
     * filter; items keep recency order.
     */
    List<RecentTaskItem> getTopEntries()
    {
        List<ActivityManager.RunningTaskInfo> taskList = getVisibleTasks();
        List<String> launcherPackages = getLauncherPackages();
        int taskCount = taskList.size();
        List<RecentTaskItem> result = new ArrayList<>(taskCount);

        int[] userIds = host.getState().getUserIds();

        ActivityManager.RunningTaskInfo taskInfo;
        int userId;
        RecentTaskItem item;

        for (int i = 1; i < taskCount; i += 1) { // i = 1: skip foreground app
            taskInfo = taskList.get(i);
            if (launcherPackages.contains(taskInfo.baseActivity.getPackageName())) continue;
            userId = getTaskUserIdOf(taskInfo);
            if (!matchesUserFilter(userIds, userId)) continue;
            item = new RecentTaskItem(this, taskInfo, userId);
            result.add(item);
        }

        return result;
    }

    Context getContext()
    {
        return context;
    }

    /**
     * An empty array tells callers to use only the current user.
     */
    int[] getUserFilter() {
        return supportsMultiDisplay()
            ? host.getState().getUserIds() : UserHelper.EMPTY_IDS;
    }

    /**
     * On API 24+ systemOnly swaps MATCH_DEFAULT_ONLY for MATCH_SYSTEM_ONLY. Any failure, including
     * nothing resolving, is logged and gives null.
     */
    String queryHomePackage(String category, boolean systemOnly)
    {
        try {
            PackageManager pm = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            int flags = PackageManager.MATCH_DEFAULT_ONLY;
            if (systemOnly && (Build.VERSION.SDK_INT >= 24)) {
                flags = PackageManager.MATCH_SYSTEM_ONLY;
            }
            return PackageUtils.resolveActivityCompat(
                pm, intent, flags, currentUserId).activityInfo.packageName;
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }

        return null;
    }

    /**
     * Falls back to the top task's top activity when the record path yields no package or throws.
     */
    String getTopPackage()
    {
        try {
            Object topActivityRecord = getTopActivityRecord();
            String topPackage = (topActivityRecord != null)
                ? RecordAccessor.getPackageName(topActivityRecord) : null;
            if (topPackage != null) return topPackage;
        }
        catch (Throwable ignored) {}

        ActivityManager.RunningTaskInfo topTask = getTopTask();
        return topTask.topActivity.getPackageName();
    }

    /**
     * With one display this is the first running task; with several it is the first task on the
     * default display, or the first task overall when none is there.
     */
    ActivityManager.RunningTaskInfo getTopTask()
    {
        if (!displayTracker.hasMultipleDisplays()) return getActivityManager().getRunningTasks(1).get(0);

        List<ActivityManager.RunningTaskInfo> allTasks = getRunningTasks();
        List<ActivityManager.RunningTaskInfo> topTasks = filterVisibleTasks(allTasks);
        return topTasks.isEmpty() ? allTasks.get(0) : topTasks.get(0);
    }

    /**
     * Cycles in descending id order; a direction outside 0..3 selects transition 0.
     */
    void switchToAdjacentTask(int direction)
    {
        switchToTask(true, TransitionOptions.getTransitionBundle(this,
            (direction < 0) || (direction > 3) ? 0 : direction));
    }

    /**
     * Tries the focused record, then a single-activity top task on API 29+, then the task's top
     * activity record, and finally the task info itself.
     */
    TaskEntry getTopEntry() throws PackageManager.NameNotFoundException {
        Object activityRecord = getTopActivityRecord();
        if (activityRecord != null) {
            return new TaskEntry(this, activityRecord);
        }
        ActivityManager.RunningTaskInfo taskInfo = getTopTask();
        if ((Build.VERSION.SDK_INT >= 29) && (taskInfo.numActivities == 1)) {
            return new RecentTaskItem(this, taskInfo,
                getTaskUserIdOf(taskInfo)).toEntry();
        }
        Object topActivity = getTopActivity(taskInfo.id);
        if (topActivity != null) {
            return new TaskEntry(this, topActivity);
        }
        else {
            return new RecentTaskItem(this, taskInfo,
                getTaskUserIdOf(taskInfo)).toEntry();
        }
    }

    /**
     * Disables every pending package and empties the list; returns whether anything was released.
     */
    boolean releasePendingStops()
    {
        List<PackageUserKey> toStop = pendingStops.drain();
        for (PackageUserKey entry : toStop) {
            setPackageEnabled(entry.packageName, entry.userId, false);
        }
        return toStop.size() > 0;
    }

    /**
     * Non-zero users go through the package manager service with a user id; on failure, or for
     * user 0, the public PackageManager call is used.
     */
    void setPackageEnabled(String packageName, int userId, boolean enabled)
    {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        if (userId != 0) {
            try {
                XposedHelpers.callMethod(getPackageManagerService(),
                    "setApplicationEnabledSetting",
                    packageName, state, 0, userId, "android");
                return;
            }
            catch (Throwable ex) {
                Logger.error(ex);
            }
        }

        getPackageManager().setApplicationEnabledSetting(packageName, state, 0);
    }

    PackageManager getPackageManager()
    {
        if (packageManager == null) packageManager = context.getPackageManager();
        return packageManager;
    }

    /**
     * Hiding disables a killable, enabled package and confirms it really became disabled before
     * answering true; already pending or already disabled answers true. Unhiding drops any pending
     * entry and re-enables if needed. Exceptions give false.
     */
    boolean setPackageStopped(String packageName, int userId, boolean hide)
    {
        try {
            if (hide) {
                if (isPackageStopped(packageName, userId)) return true;
                if (!isPackageEnabledOr(packageName, userId, true)) return true;
                if (!isKillable(packageName)) return false;
                setPackageEnabled(packageName, userId, false);
                if (isPackageEnabled(packageName, userId)) return false;
                pendingStops.remove(packageName, userId);
                return true;
            }
            else {
                pendingStops.remove(packageName, userId);
                if (isPackageEnabledOr(packageName, userId, true)) return true;
                setPackageEnabled(packageName, userId, true);
                return true;
            }
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
        return false;
    }

    Object getPackageManagerService()
    {
        if (packageManagerService == null) {
            packageManagerService = ServiceLocator.getPackageManager();
        }
        return packageManagerService;
    }

    /**
     * A real change sets userChanged, which turns on user filtering, and clears PackageUtils
     * caches.
     */
    void setCurrentUser(int userId) {
        if (userId != currentUserId) {
            currentUserId = userId;
            userChanged = true;
            PackageUtils.clearCaches();
        }
    }

    void enableHooks()
    {
        hooksReady = true;
    }

    /**
     * User 0 starts through the context and only ActivityNotFoundException escapes; other
     * failures, and all other users, go through tryStartActivity, which throws
     * ActivityNotFoundException when it fails. newTask adds FLAG_ACTIVITY_SINGLE_TOP and passes
     * start flag 1.
     */
    void startActivityOnUser(Intent intent, boolean newTask, Bundle options, int userId)
    {
        Objects.requireNonNull(intent, "intent == null");

        // On multi-display setups the options gain the default display so the start does not land
        // elsewhere.
        if (displayTracker.hasMultipleDisplays()) {
            options = TransitionOptions.addDefaultDisplay(options);
        }

        intent.addFlags(newTask
            ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            : Intent.FLAG_ACTIVITY_NEW_TASK);

        if (userId == 0) {
            try {
                context.startActivity(intent, options);
                return;
            }
            catch (ActivityNotFoundException ex) {
                throw ex;
            }
            catch (Throwable ignored) {}
        }

        if (!tryStartActivity(intent, newTask ? 1 : 0, options, userId)) {
            throw new ActivityNotFoundException("Unable to start " + intent + " for user " + userId);
        }
    }

    List<ActivityManager.RunningTaskInfo> getRunningTasks()
    {
        return getActivityManager().getRunningTasks(100);
    }

    /**
     * Turns the pending-stop packages for the filtered users into package-only entries, newest
     * first; packages that no longer resolve are skipped.
     */
    List<TaskEntry> getRecentTasks()
    {
        int[] userIds = getUserFilter();
        List<PackageUserKey> entries = new ArrayList<>();
        if (userIds.length == 0) {
            pendingStops.listForUser(entries, currentUserId);
        }
        else {
            pendingStops.listForUsers(entries, userIds);
        }
        int count = entries.size();
        List<TaskEntry> result = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            PackageUserKey entry = entries.get(i);
            try {
                result.add(new TaskEntry(this, entry.packageName, entry.userId));
            }
            catch (Throwable ignored) {}
        }

        return result;
    }

    /**
     * Same fallback as startPackageOrFallback, but relaunches this intent rather than the
     * package's launch intent once the package is enabled.
     */
    void startIntentOnUser(Intent intent, Bundle options, int userId, boolean newTask) throws PackageManager.NameNotFoundException
    {
        String packageName = getPackageOf(intent);
        try {
            startActivityOnUser(intent, newTask, options, userId);
        }
        catch (Throwable ex) {
            if (isPackageEnabled(packageName, userId)) throw ex;
            startPackageDelayed(packageName, intent, options, userId);
        }
    }

    /**
     * Default or invalid display ids go through startActivityOnUser; other displays start through
     * a display context, reflectively as the user when the user is not 0.
     */
    void startIntentOnDisplay(Intent intent, Bundle options, int userId, int displayId)
    {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if ((displayId == Display.DEFAULT_DISPLAY) || (displayId == Display.INVALID_DISPLAY)) {
            startActivityOnUser(intent, true, options, userId);
            return;
        }

        options = TransitionOptions.addDisplayId(options, displayId);

        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Context ctx = context.createDisplayContext(dm.getDisplay(displayId));
        if (userId == 0) {
            ctx.startActivity(intent, options);
        }
        else {
            XposedHelpers.callMethod(ctx, "startActivityAsUser",
                intent, options, UserHelper.getUserHandle(userId));
        }
    }

    /**
     * Queried on every call without caching, so a change of default home is picked up at once.
     */
    String getLauncherPackage()
    {
        String packageName = queryHomePackage(Intent.CATEGORY_HOME, false);
        return (packageName == null) ? LAUNCHER_PACKAGE : packageName;
    }

    List<ActivityManager.RunningTaskInfo> getVisibleTasks()
    {
        return filterVisibleTasks(getRunningTasks());
    }

    /**
     * Counts activities through stack methods; on API 24 and 25 addConfigOverride is tried first
     * as the start hook, and if no start hook installs, the removal hook is undone so removals are
     * never counted without starts.
     */
    private class ActivityStackHook extends ClassReflector
    {
        ActivityStackHook(ClassLoader xpClassLoader) { super("com.android.server.am.ActivityStack", xpClassLoader); }

        boolean installHooks()
        {
            XC_MethodHook.Unhook unhook = null;
            try {
                unhook = hookMethodByName("removeActivityFromHistoryLocked", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // Once the record hook has fired, suppressRemoval is true and these stack
                        // events are ignored, so records are not counted twice.
                        if (!suppressRemoval) {
                            onActivityRemoved(param.args[0]);
                        }
                    }
                });
            }
            catch (Throwable ex) {
                Logger.error(ex);
                return false;
            }

            try {
                XC_MethodHook hook = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (!suppressRemoval) {
                            onActivityStarted(param.args[0]);
                        }
                    }
                };

                if ((Build.VERSION.SDK_INT >= 24) && (Build.VERSION.SDK_INT < 26)) {
                    try {
                        hookMethodByName("addConfigOverride", hook);
                        return true;
                    }
                    catch (Throwable ignored) {}
                }

                hookMethodByName("startActivityLocked", hook);
            } catch (Throwable ex) {
                Logger.error(ex);
                unhook.unhook();
                return false;
            }
            return true;
        }
    }

    // com.android.server.am.ActivityRecord.takeFromHistory()
    // com.android.server.am.ActivityRecord.putInHistory()
    private class ActivityRecordHook extends ClassReflector
    {
        ActivityRecordHook(ClassLoader xpClassLoader) { super("com.android.server.am.ActivityRecord", xpClassLoader); }

        /**
         * Hooks takeFromHistory as removal and createWindowContainer (API 26+) or putInHistory as
         * start; if the start hook fails the removal hook is undone and false is returned.
         */
        boolean installHooks()
        {
            try {
                XC_MethodHook.Unhook unhook = findAndHookMethod("takeFromHistory",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            onActivityRemoved(param.thisObject);
                        }
                    });

                try {
                    findAndHookMethod((Build.VERSION.SDK_INT >= 26) ? "createWindowContainer" : "putInHistory",
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (!suppressRemoval) {
                                    suppressRemoval = true;
                                }
                                onActivityStarted(param.thisObject);
                            }
                    });
                    return true;
                }
                catch (Throwable th) {
                    Logger.error(th);
                    unhook.unhook();
                }
            }
            catch (Throwable th) {
                HookBase.logError(th);
            }
            return false;
        }
    }

    /**
     * Set by the first start seen through ActivityRecordHook and never cleared; while true,
     * ActivityStackHook ignores its own start and removal events.
     */
    private boolean suppressRemoval = false;
}
