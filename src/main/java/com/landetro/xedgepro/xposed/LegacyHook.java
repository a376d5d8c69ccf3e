/*
 * Replaces isModuleActivated on the module's own ApplicationMain with a method that returns true,
 * but only when the computed user id is 0; a lookup or hook failure is logged and otherwise
 * ignored.
 */
package com.landetro.xedgepro.xposed;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedHelpers;

import app.util.Constants;
import app.util.Logger;
import app.util.UserHelper;

// Makes the app's own main class report the module as active
class LegacyHook extends HookBase {
    LegacyHook(ClassLoader classLoader) {
        if (UserHelper.computeUserId() != 0) return;

        try {
            XposedHelpers.findAndHookMethod(XposedHelpers.findClass(Constants.PACKAGE_NAME + ".ApplicationMain", classLoader),
                    "isModuleActivated", XC_MethodReplacement.returnConstant(true));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
