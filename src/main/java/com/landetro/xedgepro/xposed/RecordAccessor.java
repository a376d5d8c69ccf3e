/*
 * Reads members of an activity record by reflection, caching each Field or Method in a static on
 * first use. The record's class at that first call decides the member used for all later calls.
 * Failures are logged and answered with a fallback: the default display, a null task, user 0, or
 * the intent's package. getIntent is the exception, as it rethrows the original throwable
 * unchecked.
 */
package com.landetro.xedgepro.xposed;

import android.content.Intent;
import android.os.Build;
import android.view.Display;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.util.Logger;

class RecordAccessor {

	private static Field intentField;
	private static Field packageNameField;
	private static Field taskField;
	private static Field userIdField;

	private static Method getDisplayIdMethod;


	/**
	 * The record is asked only on Oreo and later with DisplayTracker.isApi29 set; INVALID_DISPLAY
	 * and any failure map to DEFAULT_DISPLAY.
	 */
	static int getDisplayId(Object activityRecord) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && DisplayTracker.isApi29) {
			try {
				if (getDisplayIdMethod == null)
					getDisplayIdMethod = HookBase.findMethod(activityRecord.getClass(), "getDisplayId");
				int displayId = (Integer)getDisplayIdMethod.invoke(activityRecord);
				return (displayId != Display.INVALID_DISPLAY) ? displayId : Display.DEFAULT_DISPLAY;
			} catch (Throwable e) {
				Logger.error(e);
			}
		}

		return Display.DEFAULT_DISPLAY;
	}

	static Intent getIntent(Object activityRecord) {
		try {
			if (intentField == null) {
				intentField = XposedHelpers.findField(activityRecord.getClass(), "intent");
			}
			return (Intent)intentField.get(activityRecord);
		} catch (Throwable t) {
			// sneakyThrow never returns; the throw statement lets the catch block end without a
			// return value.
			throw sneakyThrow(t);
		}
	}

	static String getPackageName(Object activityRecord) {
		try {
			if (packageNameField == null) {
				packageNameField = XposedHelpers.findField(activityRecord.getClass(), "packageName");
			}
			return (String)packageNameField.get(activityRecord);
		} catch (Throwable t) {
			Logger.error(t);

			try {
				// fall back to the package of the record's intent
				return TaskManagerHook.getPackageOf(RecordAccessor.getIntent(activityRecord));
			} catch (Throwable e) {
				Logger.error(e);
				return null;
			}
		}
	}

	private static Object getTask(Object activityRecord) {
		try {
			if (taskField == null) {
				taskField = XposedHelpers.findField(activityRecord.getClass(), "task");
			}
			return taskField.get(activityRecord);
		} catch (Throwable t) {
			Logger.error(t);
			return null;
		}
	}

	/**
	 * A failed task lookup passes null on to RecordUtils.getTaskId.
	 */
	static int getTaskId(Object activityRecord) {
		return RecordUtils.getTaskId(getTask(activityRecord));
	}

	static int getUserId(Object activityRecord) {
		try {
			if (userIdField == null) {
				// The field is mUserId above Pie and userId up to Pie.
				userIdField = XposedHelpers.findField(activityRecord.getClass(), (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) ? "mUserId" : "userId");
			}
			return userIdField.getInt(activityRecord);
		} catch (Throwable t) {
			Logger.error(t);
		}
		return 0;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Casting to the inferred type parameter makes the throw unchecked, so checked exceptions
		// leave without a throws clause.
		throw (T) thrown;
	}
}
