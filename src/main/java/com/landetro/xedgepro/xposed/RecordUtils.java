/*
 * Reads a framework task object's id, user id, intent and display id by reflection. Each accessor
 * looks up its Field or Method on the class of the first task it is given, keeps it in a static,
 * and reuses it for every later task. Any failure is logged and a fallback is returned: -1, 0,
 * null, or the default display.
 */
package com.landetro.xedgepro.xposed;

import android.content.Intent;
import android.os.Build;
import android.view.Display;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.util.Logger;

/**
 * The task-record counterpart of RecordAccessor (Task from Q on, TaskRecord before). Fields and
 * methods are cached from the class of the first task seen.
 */
class RecordUtils {

	private static Field taskIdField;
	private static Field userIdField;
	private static Field intentField;
	private static Method getDisplayIdMethod;

	/**
	 * Picks the field names: mTaskId and mUserId when the SDK is at least Q, taskId and userId
	 * below it.
	 */
	private static final boolean isQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

	static int getTaskId(Object task) {
		try {
			if (taskIdField == null) taskIdField = XposedHelpers.findField(task.getClass(), isQ ? "mTaskId" : "taskId");
			return taskIdField.getInt(task);
		} catch (Throwable t) {
			Logger.error(t);
			return -1;
		}
	}

	static int getUserId(Object task) {
		try {
			if (userIdField == null) userIdField = XposedHelpers.findField(task.getClass(), isQ ? "mUserId" : "userId");
			return userIdField.getInt(task);
		} catch (Throwable t) {
			Logger.error(t);
			return 0;
		}
	}

	static Intent getIntent(Object task) {
		try {
			if (intentField == null) intentField = XposedHelpers.findField(task.getClass(), "intent");
			return (Intent) intentField.get(task);
		} catch (Throwable t) {
			Logger.error(t);
			return null;
		}
	}

	static int getDisplayId(Object task) {
		// When DisplayTracker.isApi29 is false, no lookup is made and the default display is
		// returned.
		if (DisplayTracker.isApi29) {
			try {
				if (getDisplayIdMethod == null) getDisplayIdMethod = HookBase.findMethod(task.getClass(), "getDisplayId");
				int displayId = (Integer) getDisplayIdMethod.invoke(task);
				// An invalid display id falls back to the default display, as a failed invoke
				// does.
				return (displayId != Display.INVALID_DISPLAY) ? displayId : Display.DEFAULT_DISPLAY;
			} catch (Throwable t) {
				Logger.error(t);
			}
		}
		return Display.DEFAULT_DISPLAY;
	}
}
