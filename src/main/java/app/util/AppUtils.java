/*
 * Static helpers used across the app: localized labels for click kinds and key codes, framework
 * resource lookups by name, a check of another package's declared permissions, small array and
 * integer utilities, a hex codec whose two directions mirror each other, and activity launches
 * whose failures are logged or swallowed instead of thrown. The only mutable state is
 * xposedStatus, which getXposedStatus fills on its first call and then returns unchanged.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import com.landetro.xedgepro.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Implements Constants so the shared constants resolve without qualification; every member is
 * static.
 */
public class AppUtils implements Constants {
    /**
     * Shared charset for callers that convert between strings and bytes.
     */
    public static final Charset charset = StandardCharsets.UTF_8;

    public static String getClickLabel(Context context, int click) {
        int id;
        // Click kinds are 0 for a single click, 1 for a double click and 2 for a long press; any
        // other value yields null instead of a label.
        switch (click) {
            case 0:
                id = R.string.key_click;
                break;
            case 1:
                id = R.string.key_double_click;
                break;
            case 2:
                id = R.string.key_long_press;
                break;
            default:
                return null;
        }
        return context.getString(id);
    }

    public static String getKeyLabel(Context context, int keyCode) {
        int id;
        // Only the listed hardware keys have app strings; every other code falls back to the
        // platform's constant name, e.g. a camera key gives "KEYCODE_CAMERA".
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                id = R.string.key_power;
                break;
            case KeyEvent.KEYCODE_HOME:
                id = R.string.key_home;
                break;
            case KeyEvent.KEYCODE_BACK:
                id = R.string.key_back;
                break;
            case KeyEvent.KEYCODE_MENU:
                id = R.string.key_menu;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                id = R.string.key_volume_up;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                id = R.string.key_volume_down;
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
                id = R.string.key_headset_hook;
                break;
            case KeyEvent.KEYCODE_APP_SWITCH:
                id = R.string.key_recent_apps;
                break;
            default:
                return KeyEvent.keyCodeToString(keyCode);
        }
        return context.getString(id);
    }

    public static String getTimestamp() {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        // The pattern gives eight date digits, an underscore and six time digits, so names built
        // from it sort in time order.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    public static int getSystemInteger(String name, int defVal) {
        Resources r = Resources.getSystem();
        // getIdentifier returns 0 when the framework has no integer of that name, so defVal covers
        // resources that differ between Android builds.
        int id = r.getIdentifier(name, "integer", "android");
        if (id > 0)
            return r.getInteger(id);
        return defVal;
    }

    public static int getSystemDimen(String name) {
        Resources r = Resources.getSystem();
        // A missing dimension yields 0 pixels, which callers cannot tell apart from a real zero
        // size.
        int id = r.getIdentifier(name, "dimen", "android");
        if (id > 0)
            return r.getDimensionPixelSize(id);
        return 0;
    }

    public static String getSystemString(String name) {
        Resources r = Resources.getSystem();
        // A missing string yields null.
        int id = r.getIdentifier(name, "string", "android");
        if (id > 0)
            return r.getString(id);
        return null;
    }

    public static boolean hasPermission(Context context, String targetPackage, String permission) {
        // Null arguments return false without touching PackageManager.
        if (context == null || targetPackage == null || permission == null)
            return false;
        try {
            // Compares against the permissions the package requests in its manifest, not the ones
            // actually granted.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(targetPackage, PackageManager.GET_PERMISSIONS);
            for (String pn : packageInfo.requestedPermissions) {
                if (permission.equals(pn))
                    return true;
            }
        } catch(Throwable e) {
            // An unknown package, or any other failure while reading its info, is logged and
            // counts as not having the permission.
            Logger.error(e);
        }
        return false;
    }

    public static int currentTimeSeconds() {
        // Dividing milliseconds by 1000 truncates to whole seconds before the narrowing cast to
        // int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int randomInt() {
        // A fresh Random is used per call; the value spans the whole int range, negatives
        // included.
        return new Random().nextInt();
    }

    public static int indexOfInt(int[] array, int element) {
        // Linear scan returning the first matching index, or -1 when the element is absent or the
        // array is empty.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element)
                return i;
        }
        return -1;
    }

    public static int indexOfObject(Object[] objects, Object obj, int len) {
        int i = 0;
        // Only the first len slots are searched, so a partly filled array can be passed with its
        // used length. A null obj is matched by identity; otherwise equals is called on obj, never
        // on the elements, so null slots are harmless.
        if (obj != null) {
            while (i < len) {
                if (obj.equals(objects[i]))
                    return i;
                i++;
            }
        } else {
            while (i < len) {
                if (objects[i] == null)
                    return i;
                i++;
            }
        }
        return -1;
    }

    public static void moveElement(Object[] array, int from, int to) {
        // Shifts the elements between the two positions by one slot and drops the moved one into
        // the gap; the array length never changes.
        if (from == to)
            return;
        Object obj = array[from];
        if (from > to) {
            // Moving left, e.g. [A,B,C,D] with from 3 and to 1: B and C shift right to give
            // [A,B,B,C], then slot 1 gets D, giving [A,D,B,C].
            System.arraycopy(array, to, array, to + 1, from - to);
        } else {
            // Moving right, e.g. [A,B,C,D] with from 0 and to 2: B and C shift left to give
            // [B,C,C,D], then slot 2 gets A, giving [B,C,A,D].
            System.arraycopy(array, from + 1, array, from, to - from);
        }
        array[to] = obj;
    }

    public static int clamp(int x, int min, int max) {
        // The lower bound is tested first, e.g. clamp(12, 0, 10) gives 10 and clamp(-3, 0, 10)
        // gives 0.
        if (x < min) {
            return min;
        } else if (x > max) {
            return max;
        }
        return x;
    }

    // Detects the hooking framework from the classes on the current stack trace.
    public static int getXposedStatus() {
        // xposedStatus is -1 until the first call, so the stack is walked only once and later
        // calls return the cached code.
        if (xposedStatus == -1) {
            // A new Throwable captures the current call stack, so the class names of any hook
            // frames between the caller and this method are visible.
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            boolean result = false;
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                String className = stackTraceElement.getClassName();
                // The first frame matching this test returns 3 at once, and the first matching the
                // next test returns 2, whichever comes earlier on the stack.
                if (className.contains("LspHooker") || className.contains("lsposed")) {
                    xposedStatus = 3;
                    return 3;
                } else if (className.contains("elderdrivers")) {
                    xposedStatus = 2;
                    return 2;
                } else if (!result && className.startsWith("de.robv.android.xposed")) {
                    result = true;
                }
            }
            // No matching frame at all yields 0.
            if (result) {
                xposedStatus = 1;
            } else {
                xposedStatus = 0;
            }
        }
        return xposedStatus;
    }

    public static String decrement(String varName) {
        // Parses the string as a decimal int, e.g. "7" gives "6"; null passes through, and a
        // non-numeric string throws NumberFormatException.
        return varName == null ? null : Integer.toString(Integer.parseInt(varName) - 1);
    }

    private static final byte[] EMPTY_BYTES = new byte[0];
    // Each byte is encoded as two hex digits, low nibble first.
    public static byte[] hexToBytes(String s) {
        if (s == null || s.length() == 0)
            return EMPTY_BYTES;
        // An odd trailing character is ignored, e.g. "A1B" decodes only "A1".
        int len = s.length()/2;
        byte[] bytes = new byte[len];
        int v, d;
        for (int i = 0; i < len; ++i) {
            v = s.charAt(i*2);
            // Only digits and uppercase A-F are accepted; lowercase letters throw
            // InvalidParameterException like any other character.
            if (v >= 0x30 && v <= 0x39) {// 0-9
                d = v - 0x30;
            } else if (v >= 0x41 && v <= 0x46) {// A-F
                d = v - 0x41 + 10;
            } else {
                throw new InvalidParameterException("Invalid data: " + s);
            }
            v = s.charAt(i*2+1);
            if (v >= 0x30 && v <= 0x39) {// 0-9
                // The second digit becomes the high nibble, e.g. "A1" gives 10 + (1 << 4) = 26,
                // i.e. 0x1A.
                d += (v - 0x30) << 4;
            } else if (v >= 0x41 && v <= 0x46) {// A-F
                d += (v - 0x41 + 10) << 4;
            } else {
                throw new InvalidParameterException("Invalid data: " + s);
            }
            bytes[i] = (byte) d;
        }

        return bytes;
    }

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    public static String bytesToHex(byte[] bytes) {
        // Null and empty input both give an empty string, which hexToBytes turns back into an
        // empty array.
        if (bytes == null || bytes.length == 0)
            return "";
        else {
            StringBuilder r = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                // The low nibble is written first to mirror hexToBytes, e.g. byte 0x1A becomes
                // "A1".
                r.append(HEX_DIGITS[b & 0x0f]);
                // Masking after the shift discards sign extension, so negative bytes still produce
                // two digits in range.
                r.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            }
            return r.toString();
        }
    }

    public static String increment(String varName) {
        // Parses like decrement, e.g. "7" gives "8".
        return varName == null ? null : Integer.toString(Integer.parseInt(varName) + 1);
    }

    public static void startActivitySafely(Context context, Intent intent) {
        // NEW_TASK lets a non-Activity context start the activity, and SINGLE_TOP reuses an
        // instance already on top. The caller's intent object is modified.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // A missing target activity or a refused start is logged, never thrown to the caller.
            context.startActivity(intent);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static void launchApp(Context context, String packageName) {
        // The launch intent is null when the package is not installed or has no launcher activity;
        // that case is only logged.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launcher != null)
            startActivitySafely(context, launcher);
        else
            Logger.warn("Main activity not found: " + packageName);
    }

    public static void openAppSettings(Context context, String packageName) {
        // The package: URI selects the system's application details page for that package.
        startActivitySafely(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    public static void openInStore(Activity self, String packageName) {
        // The market: scheme is tried first; the flags open the store page as its own task, kept
        // out of this app's history.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // When the target is the PLAY_STORE_PACKAGE constant itself, the intent is pinned to the
        // Play Store app.
        if (Constants.PLAY_STORE_PACKAGE.equals(packageName))
            intent.setPackage("com.android.vending");
        try {
            self.startActivity(intent);
        } catch (Throwable e) {
            try {
                // If no app handles market: URIs, the same page is opened over http, which a
                // browser can handle; a failure there is silently ignored.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                self.startActivity(intent);
            } catch (Throwable e2) {
            }
        }
    }

    /**
     * Hook framework code cached by getXposedStatus: -1 not yet checked, 0 none found, 1
     * de.robv.android.xposed, 2 elderdrivers, 3 LspHooker or lsposed.
     */
    private static int xposedStatus = -1;
}
