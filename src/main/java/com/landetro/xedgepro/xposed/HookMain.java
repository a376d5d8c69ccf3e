/*
 * Installs this module's Xposed hooks, either at zygote startup or when a package loads.
 * handleLoadPackage sends the system server ("android") on Lollipop and later to hookSystem, and
 * sends the module's own package below Oreo to LegacyHook. Before Lollipop, initZygote calls
 * hookSystem itself. The first initServices call builds the settings, hidden-app list, app states,
 * schedules and bundles, and hookSystem passes these shared objects into PhoneWindowHook. A static
 * flag makes initHooks install its two hooks only on its first call.
 */
package com.landetro.xedgepro.xposed;

import app.core.AppStateStore;
import app.core.Action;
import app.core.HiddenAppsList;
import app.core.ResourceBundleHolder;
import app.core.Schedule;
import app.core.ModuleSettings;
import app.util.AppUtils;
import app.util.Constants;
import app.util.FileUtils;
import app.util.Logger;

import android.content.ClipData;
import android.os.Build;
import android.os.Process;
import android.view.View;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.SELinuxHelper;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;

public class HookMain extends HookBase implements IXposedHookZygoteInit, IXposedHookLoadPackage {
	/**
	 * Static, so it is shared by every HookMain instance; it guards initHooks only.
	 */
	private static boolean initialized = false;

	private ModuleSettings settings;
	private HiddenAppsList hiddenApps;
	private AppStateStore appStates;
	private Schedule.SystemScheduleList shortcuts;
	private ResourceBundleHolder bundles;

	private void initHooks(ClassLoader classLoader) {
		if (initialized) return;
		initialized = true;

		new ZygoteHook();
		new ClassHook(classLoader);
	}

	/**
	 * Returns early if the marker file exists. Otherwise it logs, initialises HookBase with the
	 * loader, creates the services unless they already exist, and builds PhoneWindowHook with
	 * them.
	 */
	private void hookSystem(ClassLoader classLoader) {
		// a marker file switches all system hooks off
		if (new File(SYSTEM_ROOT + "system_de/disable_xedge").exists()) {
			Logger.log("Found file " + SYSTEM_ROOT + "system_de/disable_xedge, disable hook!!!");
			return;
		}

		logStartup();
		logEnvironment();
		HookBase.init(classLoader);

		// settings stays null until initServices runs, so services already built as root in
		// initZygote are reused rather than rebuilt.
		if (settings == null) initServices();

		new PhoneWindowHook(classLoader, settings, appStates, hiddenApps, shortcuts, bundles);

		Logger.log("System hooked.");

		final int ver = Build.VERSION.SDK_INT;
		// Matches SDK 21 to 23 and SDK 29 only; on 29 the hooked method is startDragAndDrop and on
		// 21 to 23 it is startDrag, both with the same four parameter types.
		if ((ver == 29) || ((ver >= 21) && (ver <= 23))) {
			final String methodName = ver >= 24 ? "startDragAndDrop" : "startDrag";
			// view drags always fail on these versions
			XposedHelpers.findAndHookMethod(
					View.class, methodName, ClipData.class, View.DragShadowBuilder.class, Object.class, int.class,
					XC_MethodReplacement.returnConstant(false)
			);
		}
	}

	/**
	 * Registers the AppDataFile factory and checks the data folder on Lollipop and later, then
	 * creates the five holders and resets the stored actions and gestures. A failed settings load
	 * is only logged, and setup continues with the new ModuleSettings object.
	 */
	private void initServices() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AppDataFile.registerFactory();

			try {
				final String path = Constants.DATA_PATH;
				final int mode = FileUtils.getMode(path);
				// execute bit for others is missing
				if ((mode & 1) == 0) {
					// The folder's mode is changed only as root with SELinux not enforcing, and
					// otherwise the problem is just logged. For example, mode 0771 has bit 1 set
					// and is skipped. setExecutable(true, false) grants execute to everyone, not
					// only the owner.
					if (!SELinuxHelper.isSELinuxEnforced() && (Process.myUid() == 0)) {
						Logger.log(new File(path).setExecutable(true, false) ? "Set app data folder executable."
								: "Failed to set app data folder executable.");
					} else {
						log(path + " not executable!");
					}
				}
			} catch (Throwable e) {
				// A failure in the mode check is logged, and the settings are still created below.
				logError(e);
			}
		}

		settings = new ModuleSettings();
		if (!settings.load()) log("Cannot load settings!");

		hiddenApps = new HiddenAppsList();
		appStates = new AppStateStore();
		shortcuts = new Schedule.SystemScheduleList();
		bundles = new ResourceBundleHolder();
		Action.CustomPanelAction.store();
		Action.SavedMultiAction.store();
		Action.InjectGestureAction.clearGestures();
	}

	/**
	 * Any failure while probing reads as not enforced, and before Lollipop the answer is always
	 * false.
	 */
	private boolean isSelinuxEnforced() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				return SELinuxHelper.isSELinuxEnforced();
			} catch (Throwable e) {
				return false;
			}
		} else
			return false;
	}

	/**
	 * Within one instance, the banner prints only before the services exist, so hookSystem after
	 * initZygote's setup does not print it again.
	 */
	private void logStartup() {
		if (settings == null)
			Logger.log("---------------------------------------- Starting " + Constants.APP_NAME + " ----------------------------------------");
	}

	private void logEnvironment() {
		Logger.startSection();

		StringBuilder sb = new StringBuilder(256);
		sb.append(Constants.MODULE_INFO);
		// Status 1 adds just a period, 2 and 3 name the framework, and any other value appends a
		// question mark.
		switch (AppUtils.getXposedStatus()) {
			case 1: sb.append(". "); break;
			case 2: sb.append(", activated by EdXposed. "); break;
			case 3: sb.append(", activated by LSPosed. "); break;
			default: sb.append("? ");
		}
		sb.append("\n    ").append(Build.MANUFACTURER).append('-').append(Build.MODEL).append(", ")
				.append(Build.DEVICE).append(", Android ").append(Build.VERSION.RELEASE).append(", SDK ").append(Build.VERSION.SDK_INT)
				.append(", ROM: ").append(Build.DISPLAY).append('(').append(Build.ID).append(')');
		if (isSelinuxEnforced())
			sb.append(", SELinux enforced.");
		else
			sb.append('.');

		log(sb.toString());
	}

	/**
	 * Every other package is ignored, and any throwable is logged so it never escapes into the
	 * package load.
	 */
	public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
		try {
			final int ver = Build.VERSION.SDK_INT;
			if ((ver >= Build.VERSION_CODES.LOLLIPOP) && "android".equals(lpparam.packageName))
				hookSystem(lpparam.classLoader);
			else if (Constants.PACKAGE_NAME.equals(lpparam.packageName) && (ver < Build.VERSION_CODES.O))
				new LegacyHook(lpparam.classLoader);
		} catch (Throwable t) {
			logError(t);
		}
	}

	/**
	 * As root, initZygote builds the services early for hookSystem to reuse. Before Lollipop the
	 * system hooks go in here, because handleLoadPackage skips them on those versions. The
	 * one-time hooks are installed last.
	 */
	@Override public void initZygote(StartupParam startupParam) {
		try {
			if ((settings == null) && (Process.myUid() == 0)) {
				logStartup();
				initServices();
			}

			final ClassLoader classLoader = HookMain.class.getClassLoader();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				hookSystem(classLoader);
			initHooks(classLoader);
		} catch (Throwable t) {
			logError(t);
		}
	}
}
