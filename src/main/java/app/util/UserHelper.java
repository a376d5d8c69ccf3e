/*
 * Keeps the current user id, first derived from this process's uid and later changeable through
 * setCurrentUserId. UserHandle objects for given ids are built by writing the id into a Parcel.
 * getUserIds lists the profile ids of the current user, preferring a hidden UserManager method
 * found by reflection on API 24 and above. Handles for user 0 and for all users are created once
 * and cached.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.UserHandle;
import android.os.UserManager;

import java.lang.reflect.Method;
import java.util.List;

public class UserHelper {
    public static final int[] EMPTY_IDS = new int[0];

    /**
     * Computed once, when the class loads.
     */
    private static int currentUserId = computeUserId();

    public static int getCurrentUserId() {
        return currentUserId;
    }

    public static int[] getUserIds(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                if (userManager == null)
                    return EMPTY_IDS;

                int len;
                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        // The hidden method is looked up once and reused; any failure is logged
                        // and the public getUserProfiles path is used instead.
                        if (enabledProfilesMethod == null)
                            enabledProfilesMethod = ReflectionUtils.findMethod(UserManager.class, "getEnabledProfileIds", int.class);
                        return (int[]) enabledProfilesMethod.invoke(userManager, currentUserId);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }

                // Reached on API 21 to 23, or when the reflective call failed.
                List<UserHandle> userHandles = userManager.getUserProfiles();
                len = userHandles.size();
                int[] userIds = new int[len];
                while (--len >= 0)
                    userIds[len] = userHandles.get(len).hashCode();
                return userIds;
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
        // Below API 21, or after any failure, the result is EMPTY_IDS.
        return EMPTY_IDS;
    }

    public static int getUserIdFromUid(int uid) {
        // Android gives each user a range of 100000 uids, e.g. uid 1010123 belongs to user 10 and
        // uid 10123 to user 0.
        return uid / 100000;
    }

    public static int computeUserId() {
        return getUserIdFromUid(android.os.Process.myUid());
    }

    private static UserHandle createUserHandle(int userId) {
        Parcel p = Parcel.obtain();
        p.writeInt(userId);
        // Rewinds so the UserHandle constructor reads back the id just written; the parcel is
        // recycled once the handle exists.
        p.setDataPosition(0);
        UserHandle result = new UserHandle(p);
        p.recycle();
        return result;
    }

    public static void setCurrentUserId(int userId) {
        // Setting the same id again does nothing and logs nothing.
        if (userId == currentUserId)
            return;
        currentUserId = userId;

        String msg;
        if (userId == 0)
            msg = "Switching to main user.";
        else
            msg = "Switching to user " + userId + ", multi-user not full supported.";
        Logger.warn(msg);
    }

    private static UserHandle allUsersHandle;
    public static UserHandle getAllUsersHandle() {
        if (allUsersHandle == null)
            allUsersHandle = createUserHandle(-1);
        return allUsersHandle;
    }

    public static UserHandle getUserHandle(int userIdentifier) {
        if (userIdentifier == 0)
            return getMainUserHandle();
        // Ids other than 0 get a new handle on each call.
        return createUserHandle(userIdentifier);
    }

    private static UserHandle mainUserHandle;
    public static UserHandle getMainUserHandle() {
        if (mainUserHandle == null)
            mainUserHandle = createUserHandle(0);
        return mainUserHandle;
    }

    private static Method enabledProfilesMethod;
}
