/*
 * Reads and writes integer settings in the System, Global and Secure tables, and sends content
 * change notifications, for the user reported by UserHelper.getCurrentUserId. For user 0 it uses
 * the public Settings and ContentResolver calls directly. For any other user it calls hidden
 * per-user variants reflectively; if that throws, it logs the error and falls back to the public
 * call. Each nested class repeats the same pattern for one table.
 */
package com.landetro.xedgepro.xposed;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import app.util.Logger;
import app.util.UserHelper;

import de.robv.android.xposed.XposedHelpers;

class SettingsHelper {
    /**
     * For a non-zero user, strips the user id from the URI and notifies through the hidden
     * per-user notifyChange overload, returning early on success.
     */
    static void notifyChangeAllUsers(ContentResolver cr, Uri url, ContentObserver observer) {
        if (UserHelper.getCurrentUserId() != 0) {
            Uri urlWithoutUserId = url;
            try {
                urlWithoutUserId = (Uri) XposedHelpers.callStaticMethod(
                        ContentProvider.class, "getUriWithoutUserId", url);
                // -2 is UserHandle.USER_CURRENT
                XposedHelpers.callMethod(cr, "notifyChange",
                        urlWithoutUserId, observer, true, -2);
                return;
            } catch (Throwable t) {
                Logger.error(t);
            }
            // If stripping succeeded but notifying failed, the fallback uses the stripped URI. If
            // stripping itself threw, urlWithoutUserId still holds the original URI.
            url = urlWithoutUserId;
        }

        cr.notifyChange(url, observer);
    }

    static class SystemSettings {
        /**
         * Returns the stored value or def. A reflective failure, such as the hidden method being
         * absent, leads to the public read below instead of an exception.
         */
        static int getInt(ContentResolver cr, String name, int def) {
            int userId = UserHelper.getCurrentUserId();
            if (userId != 0) try {
                return (Integer) XposedHelpers.callStaticMethod(
                        Settings.System.class, "getIntForUser", cr, name, def, userId);
            } catch (Throwable t) {
                Logger.error(t);
            }

            // The public call takes no user id, unlike the per-user branch above.
            return Settings.System.getInt(cr, name, def);
        }

        /**
         * Returns the Boolean result of the write, taken from the per-user call when it succeeds
         * and from the public putInt otherwise.
         */
        static boolean putInt(ContentResolver cr, String name, int value) {
            int userId = UserHelper.getCurrentUserId();
            if (userId != 0) try {
                return (Boolean) XposedHelpers.callStaticMethod(
                        Settings.System.class, "putIntForUser", cr, name, value, userId);
            } catch (Throwable t) {
                Logger.error(t);
            }
            return Settings.System.putInt(cr, name, value);
        }
    }

    static class GlobalSettings {
        /**
         * Same per-user-then-public pattern as SystemSettings, applied to the Global table.
         */
        static int getInt(ContentResolver cr, String name, int def) {
            int userId = UserHelper.getCurrentUserId();
            if (userId != 0) try {
                return (Integer) XposedHelpers.callStaticMethod(
                        Settings.Global.class, "getIntForUser", cr, name, def, userId);
            } catch (Throwable t) {
                Logger.error(t);
            }
            return Settings.Global.getInt(cr, name, def);
        }

        static boolean putInt(ContentResolver cr, String name, int value) {
            int userId = UserHelper.getCurrentUserId();
            if (userId != 0) try {
                return (Boolean) XposedHelpers.callStaticMethod(
                        Settings.Global.class, "putIntForUser", cr, name, value, userId);
            } catch (Throwable t) {
                Logger.error(t);
            }
            return Settings.Global.putInt(cr, name, value);
        }
    }

    static class SecureSettings {
        /**
         * Same pattern for the Secure table; for user 0 the reflective call is skipped entirely.
         */
        static int getInt(ContentResolver cr, String name, int def) {
            int userId = UserHelper.getCurrentUserId();
            if (userId != 0)  try {
                return (Integer) XposedHelpers.callStaticMethod(
                        Settings.Secure.class, "getIntForUser", cr, name, def, userId);
            } catch (Throwable t) {
                Logger.error(t);
            }
            return Settings.Secure.getInt(cr, name, def);
        }

        static boolean putInt(ContentResolver cr, String name, int value) {
            int userId = UserHelper.getCurrentUserId();
            if (userId != 0) try {
                return (Boolean) XposedHelpers.callStaticMethod(
                        Settings.Secure.class, "putIntForUser", cr, name, value, userId);
            } catch (Throwable t) {
                Logger.error(t);
            }
            return Settings.Secure.putInt(cr, name, value);
        }
    }
}
