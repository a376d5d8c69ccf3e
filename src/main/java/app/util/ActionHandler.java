package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Parcelable;

import app.core.Action;
import com.landetro.xedgepro.ui.ActivityPerformAction;
import editor.decor.UiUtils;

/**
 * Launcher shortcuts that perform an action: the action travels as the hex form of
 * Action.serialize in the "data" extra of an intent for ActivityPerformAction.
 */
public class ActionHandler implements Constants {
    private static final ComponentName PERFORMER = new ComponentName(PACKAGE_NAME, ActivityPerformAction.class.getName());

    public static Intent createIntent(Action action) {
        Intent intent = new Intent(Action.performName);
        intent.setComponent(PERFORMER);
        intent.putExtra("data", Action.serialize(action));
        return intent;
    }

    /** The action of a shortcut intent; the default action (id 0) when it holds none. */
    public static Action fromIntent(Intent intent) {
        return Action.parse(intent == null ? null : intent.getStringExtra("data"));
    }

    /** The shortcut an app's ACTION_CREATE_SHORTCUT activity returned, or null. */
    public static Action fromShortcutIntent(Intent data, Context context) {
        if (data == null) return null;
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent == null) return null;
        String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Parcelable icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (icon instanceof Bitmap)
            return new Action.ShortcutAction(intent, label, (Bitmap) icon, context);
        Parcelable res = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (res instanceof Intent.ShortcutIconResource)
            return new Action.ShortcutAction(intent, label, (Intent.ShortcutIconResource) res);
        return new Action.ShortcutAction(intent, label);
    }

    /** Asks the launcher to pin a shortcut that performs the action; false when it can't. */
    public static boolean putOnLauncher(Context context, Action action) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) return false;
        CharSequence title = action.getTitle(context);
        ShortcutInfo info = new ShortcutInfo.Builder(context, "action_" + Action.serialize(action).hashCode())
                .setIntent(createIntent(action))
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(Icon.createWithBitmap(UiUtils.toBitmap(action.getIcon(context))))
                .build();
        return manager.requestPinShortcut(info, null);
    }
}
