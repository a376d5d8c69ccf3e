/*
 * Defines the user-assignable actions as parcelable value objects: each subclass has a numeric id,
 * a title and icon resource and its own parameters, and can describe, draw and write itself.
 * writeFields puts the id first and then the subclass fields, and readAction reads the id and
 * calls the matching stream constructor, turning some ids into other classes as it reads. The
 * write order of each class must therefore match the read order of its stream constructor. Actions
 * are performed by packing them into a broadcast aimed at the system process, and parse, serialize
 * and toAdbCommand reuse the same ParcelBuffer format as hex text. Static helpers build the
 * catalog of selectable actions, filtered per flag, and manage the icon and gesture files that
 * some actions point to.
 */
package app.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.landetro.xedgepro.R;

import app.util.AppUtils;
import app.util.ClipEntry;
import app.util.Constants;
import app.util.DataSource;
import app.util.FileStore;
import app.util.GestureStore;
import app.util.HookHandler;
import app.util.IntentBuilder;
import app.util.LazyValue;
import app.util.LevelHelper;
import app.util.Logger;
import app.util.PackageUtils;
import app.util.ParcelBuffer;
import app.util.ParcelStream;
import app.util.ParcelWrapper;
import app.util.ProOnlyAction;
import app.util.Expression;
import app.util.UserHelper;
import app.util.VolumeStreams;

import editor.decor.BadgeDrawable;
import editor.decor.ConditionalIconDrawable;
import editor.decor.CornerOverlayDrawable;
import editor.decor.DrawableWrapper;
import editor.decor.MultiIconDrawable;
import editor.decor.TileGridDrawable;
import editor.decor.TouchEventData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Root of every action class. The id written by writeFields decides which class readAction builds,
 * and unwrap, sendBroadcast, filterActions and ConditionalAction compare ids directly. Giving a
 * class another id would make stored data read back as something else.
 */
public abstract class Action implements Constants, Parcelable {
    /**
     * Intent action of the broadcast that sendBroadcast builds; the system-side receiver picks the
     * action out of its extras.
     */
    public static final String performActionName = ACTION_PREFIX + "PERFORM_ACTION";
    /**
     * Intent action named in the shell command from toAdbCommand, whose "data" extra holds the hex
     * text that serialize produces.
     */
    public static final String performName = ACTION_PREFIX + "PERFORM";

    /**
     * Written first by writeFields and read first by readAction to pick the class; it also feeds
     * the id checks in sendBroadcast and filterActions.
     */
    public final int actionId;
    /**
     * Package-private so subclasses such as ShellCommandAction and ExecCommandAction can read the
     * category title directly, bypassing their own getTitle overrides.
     */
    final int titleRes;
    /**
     * Drawable resource for the category icon; the base getIcon loads it, and subclasses fall back
     * to it when their own lookup fails.
     */
    public final int iconRes;

    protected Action(int id, int titleRes, int iconRes) {
        this.actionId = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    /**
     * Shared zero-length result for an unknown flag, so callers of getActionsForFlag get an empty
     * array instead of null.
     */
    private static final Action[] emptyActions = new Action[0];
    /**
     * Filled on the first call to getDefaultAction. After that, the catalog, parse, readAction and
     * CREATOR all hand out this same instance for id 0.
     */
    private static DefaultAction defaultAction = null;
    /**
     * Catalog built once by getAllActions and shared by every filterActions call; the filtered
     * arrays are new, but the action objects in them are these shared instances.
     */
    private static Action[] allActions = null;

    /**
     * Lazily creates the single DefaultAction and returns that same object on every later call.
     * Because of this, code may compare against it by identity as well as by id 0.
     */
    public static DefaultAction getDefaultAction() {
        if(defaultAction == null) defaultAction = new DefaultAction();
        return defaultAction;
    }

    /**
     * Reverses serialize: hex text becomes bytes, the bytes go into a ParcelBuffer, and readAction
     * is applied. A null string gives the default action without touching the buffer, and an
     * unknown id inside gives the default through readAction's fallback. endRead runs after the
     * read to close the buffer's framing.
     */
    public static Action parse(String str) {
        if(null == str) return getDefaultAction();

        byte[] data = AppUtils.hexToBytes(str);
        ParcelBuffer buffer = new ParcelBuffer();
        buffer.setData(data);
        Action action = buffer.readAction();
        buffer.endRead();

        return action;
    }

    /**
     * Produces a command of the form "am broadcast -a <performName> -e data <hex>", where the hex
     * text is exactly what parse accepts.
     */
    public static String toAdbCommand(Action action) {
        String actionString = serialize(action);
        return "am broadcast -a " + performName + " -e data " + actionString;
    }

    /**
     * Writes the action into a fresh ParcelBuffer and hex-encodes the bytes; parse on the result
     * rebuilds an equal action, as long as the class's writeFields and stream constructor agree.
     */
    public static String serialize(Action action) {
        return AppUtils.bytesToHex(new ParcelBuffer().beginWrite().writeAction(action).toBytes());
    }

    /**
     * Flags 0 and 5 return the whole catalog. Each other flag removes a list of actionIds. For
     * example, flag 2 drops DelayAction (54) and AbortAction (102), and flag 7 drops DefaultAction
     * (0), NoneAction (1) and CollectionAction (79). An unknown flag logs a warning and returns
     * the shared empty array.
     */
    public static Action[] getActionsForFlag(int flag) {
        switch(flag) {
            case 0:
            case 5: return filterActions(null);
            case 1: return filterActions(new int[] { 51, 68, 106, 107, 54, 102 });
            case 2: return filterActions(new int[] { 54, 102 });
            case 3: return filterActions(new int[] { 0, 1, 51, 68, 106, 107, 86, 78, 54, 102 });
            case 4: return filterActions(new int[] { 0, 1, 51, 68, 106, 107, 86 });
            case 6: return filterActions(new int[] { 0, 51, 68, 106, 107, 54, 102 });
            case 7: return filterActions(new int[] { 0, 1, 79 });
            default: Logger.warn("Unknown flag!"); return emptyActions;
        }
    }

    /**
     * Builds the catalog once. The trailing numbers on the entries are positions in this array,
     * not actionIds; position 2, for instance, holds SubGesturesAction with id 107. The SDK
     * decides positions 12 and 13: split screen is null below N, and screenshots use
     * LegacyScreenshotAction there.
     */
    private static Action[] getAllActions() {
        if(allActions == null) {
            int sdk = Build.VERSION.SDK_INT;
            // Catalog entries use their unset parameter (-1, 0 or null), so each shows the
            // category title and icon until an editor picks a level or target.
            allActions = new Action[] {
                                    getDefaultAction(),                                                         //  0
                                    getNoneAction(),                                                            //  1
                                    new SubGesturesAction(),                                                    //  2
                                    new BackAction(),                                                           //  3
                                    new HomeAction(),                                                           //  4
                                    new RecentAppsAction(),                                                     //  5
                                    new MenuAction(),                                                           //  6
                                    new SleepWakeAction(),                                                      //  7
                                    new DismissKeyguardAction(),                                                //  8
                                    new MediaControlAction(-1),                                                 //  9
                                    new NotificationsPanelAction(),                                             // 10
                                    new QuickSettingsPanelAction(),                                             // 11
                                    sdk >= Build.VERSION_CODES.N ? new SplitScreenAction() : null,              // 12
                                    sdk >= Build.VERSION_CODES.N ? new ScreenshotAction(0) : new LegacyScreenshotAction(), // 13
                                    new FastScrollAction(),                                                     // 14
                                    new RotateScreenAction(),                                                   // 15
                                    new SoftKeyboardAction(0),                                                  // 16
                                    new ContentAction(-1),                                                      // 17
                                    new ClipboardAction(),                                                      // 18
                                    new UniversalCopyAction(),                                                  // 19
                                    new RingerModeAction(),                                                     // 20
                                    new AutoBrightnessAction(0),                                                // 21
                                    new AutoRotationAction(0),                                                  // 22
                                    new WifiAction(0),                                                          // 23
                                    new MobileDataAction(0),                                                    // 24
                                    new LocationAction(0),                                                      // 25
                                    new BluetoothAction(0),                                                     // 26
                                    new NfcAction(0),                                                           // 27
                                    new SyncAction(0),                                                          // 28
                                    new WifiApAction(0),                                                        // 29
                                    new AirplaneModeAction(0),                                                  // 30
                                    new ImmersiveStatusBarAction(0),                                            // 31
                                    new ImmersiveNavBarAction(0),                                               // 32
                                    new KeepScreenOnAction(0),                                                  // 33
                                    new TorchAction(0),                                                         // 34
                                    new ScreenFilterAction(0),                                                  // 35
                                    new GestureRecordAction(0),                                                 // 36
                                    new GestureEnabledAction(0),                                                // 37
                                    new KeyEnabledAction(0),                                                    // 38
                                    new GameModeAction(0),                                                      // 39
                                    new LastAppAction(),                                                        // 40
                                    new PreviousAppAction(),                                                    // 41
                                    new NextAppAction(),                                                        // 42
                                    new FinishActivityAction(),                                                 // 43
                                    new KillForegroundAppAction(),                                              // 44
                                    new KillAppAction(null),                                                    // 45
                                    new AppOptionMenuAction(),                                                  // 46
                                    new ClearBackgroundAppsAction(),                                            // 47
                                    new RefreezeAction(),                                                       // 48
                                    new PowerMenuAction(),                                                      // 49
                                    new RebootAction(),                                                         // 50
                                    new SoftRebootAction(),                                                     // 51
                                    new ShutdownAction(),                                                       // 52
                                    new ShortcutsPanelAction(),                                                 // 53
                                    new CustomPanelAction(),                                                    // 54
                                    new AppsDrawerAction(),                                                     // 55
                                    new FreezerDrawerAction(),                                                  // 56
                                    new RunningAppsDrawerAction(),                                              // 57
                                    new SideBarAction(-1),                                                      // 58
                                    new FloatingWidgetAction(),                                                 // 59
                                    new InjectKeyEventAction(),                                                 // 60
                                    new InjectGestureAction(),                                                  // 61
                                    new InjectTextAction(),                                                     // 62
                                    new VibrateAction(),                                                        // 63
                                    new PlaySoundAction(),                                                      // 64
                                    new NotifyAction(),                                                         // 65
                                    new ToastAction(),                                                          // 66
                                    new SpeechAction(),                                                         // 67
                                    new ReadClipboardAction(),                                                  // 68
                                    new PenAction(),                                                            // 69
                                    new PieAction(),                                                            // 70
                                    new SlideAdjustAction(-1),                                                  // 71
                                    new GesturePointerAction(0),                                                // 72
                                    new SuccessiveAdjustAction(),                                               // 73
                                    new AdjustAction(),                                                         // 74
                                    new AppAction(),                                                            // 75
                                    new ActivityAction(),                                                       // 76
                                    new ShortcutAction(),                                                       // 77
                                    new DelayAction(),                                                          // 78
                                    new ShellCommandAction(),                                                   // 79
                                    new SetVariableAction(),                                                    // 80
                                    new AbortAction(),                                                          // 81
                                    new StopAllAction(),                                                        // 82
                                    new RepeatAction(),                                                         // 83
                                    new ConditionalAction(),                                                    // 84
                                    new MultiAction(),                                                          // 85
                                    new SavedMultiAction(),                                                     // 86
                                    new CollectionAction(),                                                     // 87
                                    new EditableAction(),                                                       // 88
            };
        }
        // Repeated calls return the same array object, so callers must not change its entries.
        return allActions;
    }

    /**
     * Null or empty exclusions keep every non-null entry; otherwise an entry is kept only when its
     * actionId is missing from the list. Null slots, which is split screen below N, are dropped in
     * both branches. A new array is built on each call, sized to the kept entries.
     */
    private static Action[] filterActions(int[] excludeActions) {
        Action[] all = getAllActions();
        ArrayList<Action> res = new ArrayList<Action>(all.length);

        if(null == excludeActions || 0 == excludeActions.length) {
            for(Action action : all) {
                if(null != action) res.add(action);
            }

        } else {
            for(Action action : all) {
                // indexOfInt returning -1 means the id is not excluded; for example, with { 54,
                // 102 }, DelayAction (54) is skipped and BackAction (2) is kept.
                if(action != null && -1 == AppUtils.indexOfInt(excludeActions, action.actionId))
                    res.add(action);
            }
        }

        return res.toArray(new Action[res.size()]);
    }

    /**
     * Called from the Runnable in performDelayed so the delayed path reaches perform the same way
     * as a direct call.
     */
    private static void performDirect(final Context context, final Action action) {
        perform(context, action);
    }

    // Strips any number of editable wrappers.
    public static Action unwrap(Action action) {
        // The loop keeps peeling while the id is 72 (EditableAction), so a wrapper around a
        // wrapper yields the innermost action. The argument must be non-null, and every wrapper
        // reached must hold a non-null action, because the loop reads actionId of whatever it
        // lands on.
        Action a = action;
        while(a.actionId == 72) {
            a = ((EditableAction)a).action;
        }
        return a;
    }

    private static NoneAction noneAction = null;

    /**
     * Same lazy single instance pattern as getDefaultAction. The catalog, RepeatAction,
     * ConditionalAction and SubGesturesAction defaults all share this NoneAction.
     */
    public static NoneAction getNoneAction() {
        if(noneAction == null) noneAction = new NoneAction();
        return noneAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Entry point for the text form: it starts with an empty indent, and container subclasses pass
     * longer indents down through appendDescription.
     */
    public final StringBuilder describe(Context context) {
        return appendDescription(new StringBuilder(), context, "");
    }

    /**
     * The base form is the indent plus the title with no trailing newline; containers add the
     * newlines between children themselves.
     */
    protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
        out.append(indent).append(getTitle(context));
        return out;
    }

    /**
     * Reads the id and then lets the chosen constructor read the rest in that class's write order.
     * Several ids turn into other classes here: 41 becomes AppsDrawerAction level 0 without
     * reading more, 49 and 69 become ShortcutAction, 50 reads a hex id and becomes
     * SavedMultiAction, and 60 reads stream and level and becomes AdjustAction. Ids with no case
     * are logged and give the default action.
     */
    public static Action readAction(ParcelStream src) {
        int id = src.readInt();
        switch(id) {
            case     0: return getDefaultAction();
            case     1: return getNoneAction();
            case     2: return new BackAction();
            case     3: return new HomeAction();
            case     4: return new RecentAppsAction();
            case     5: return new MenuAction();
            case     6: return new SleepWakeAction(src.readInt());
            // Ids 7 and 8 carry no further fields; they build an AdjustVolumeAction with stream -1
            // and level -1 or -2. That object writes itself as id 60, so a later read turns it
            // into AdjustAction(2, -1) or AdjustAction(2, -2).
            case     7: return new AdjustVolumeAction(-1, -1);
            case     8: return new AdjustVolumeAction(-1, -2);
            case     9: return new MediaPlayPauseAction();
            case    10: return new MediaStopAction();
            case    11: return new MediaPreviousAction();
            case    12: return new MediaNextAction();
            case    13: return new BrightnessUpAction();
            case    14: return new BrightnessDownAction();
            case    15: return new NotificationsPanelAction();
            case    16: return new QuickSettingsPanelAction();
            case    17: return new LegacyScreenshotAction();
            case    18: return new RingerModeAction();
            case    19: return new AutoBrightnessAction(src.readInt());
            case    20: return new AutoRotationAction(src.readInt());
            case    21: return new WifiAction(src.readInt());
            case    22: return new MobileDataAction(src.readInt());
            case    23: return new LocationAction(src.readInt());
            case    24: return new BluetoothAction(src.readInt());
            case    25: return new NfcAction(src.readInt());
            case    26: return new SyncAction(src.readInt());
            case    27: return new WifiApAction(src.readInt());
            case    28: return new AirplaneModeAction(src.readInt());
            case    29: return new ImmersiveNavBarAction(src.readInt());
            case    30: return new KeepScreenOnAction(src.readInt());
            case    31: return new GestureRecordAction(src.readInt());
            case    32: return new TorchAction(src.readInt());
            case    33: return new ScreenFilterAction(src.readInt());
            case    34: return new GestureEnabledAction(src.readInt());
            case    35: return new KeyEnabledAction(src.readInt());
            case    36: return new LastAppAction();
            case    37: return new KillForegroundAppAction();
            case    38: return new ClearBackgroundAppsAction();
            case    39: return new PenAction();
            case    40: return new ShortcutsPanelAction();
            case    41: return new AppsDrawerParcel().toAppsDrawerAction();
            case    42: return new FreezerDrawerAction();
            case    43: return new PowerMenuAction();
            case    44: return new RebootAction();
            case    45: return new SoftRebootAction();
            case    46: return new ShutdownAction();
            case    47: return new AppAction(src);
            case    48: return new ActivityAction(src);
            case    49: return new ShortcutBaseAction(src).toShortcut();
            // The stored value is a hex id string. For example, "1f" becomes SavedMultiAction(31),
            // while text that is not hex makes Integer.parseInt throw out of this method.
            case    50: return new LegacySavedMultiAction(src.readString()).resolve();
            case    51: return new PieAction();
            case    52: return new LegacyKeyEventAction(src).toKeyAction();
            case    53: return new InjectGestureAction(src);
            case    54: return new DelayAction(src);
            case    55: return new RunningAppsDrawerAction();
            case    56: return new InjectTextParcel(src).toInjectText();
            case    57: return new NotifyParcel(src).toNotifyAction();
            case    58: return new SpeechParcel(src).toSpeechAction();
            case    59: return new ReadClipboardAction();
            case    60: return new AdjustVolumeAction(src).toLevelAction();
            case    61: return new ExecCommandAction(src);
            case    62: return new ConditionalAction(src);
            case    63: return new MultiAction(src);
            case    64: return new FastScrollAction(src.readInt());
            case    65: return new SideBarAction(src.readInt());
            case    66: return new PreviousAppAction();
            case    67: return new NextAppAction();
            case    68: return new SlideAdjustAction(src.readInt());
            case    69: return new ShortcutWithArgsAction(src).toShortcut();
            case    70: return new RingerModeAction(src.readInt());
            case    71: return new AppOptionMenuAction();
            case    72: return new EditableAction(src);
            case    73: return new ImmersiveStatusBarAction(src.readInt());
            case    74: return new RotateScreenAction(src.readInt());
            case    75: return new DismissKeyguardAction();
            case    76: return new ActivityIntentAction(src);
            case    77: return new KillAppAction(src.readString());
            case    78: return new ShortcutAction(src);
            case    80: return new GesturePointerAction(0);
            case    81: return new RefreezeAction();
            case    82: return new AppsDrawerAction(src.readInt());
            case    83: return new CustomPanelAction(src.readInt());
            case    84: return new SavedMultiAction(src.readInt());
            case    85: return new SoftKeyboardAction(src.readInt());
            case    86: return new SuccessiveAdjustAction(src.readInt(), 0 != src.readInt());
            case    87: return new ContentAction(src.readInt());
            case    88: return new SetVariableAction(src);
            case    89: return new AdjustAction(src.readInt(), src.readInt());
            case    90: return new ClipboardAction();
            case    91: return new ToastParcel(src).toToastAction();
            case    92: return new VibrateAction(src.readInt());
            case    93: return new PlaySoundAction(src);
            case    94: return new FloatingWidgetAction(src.readInt());
            case    95: return new ScreenshotAction(src.readInt());
            case    96: return new SplitScreenAction();
            case    97: return new GameModeAction(src.readInt());
            case    98: return new UniversalCopyAction();
            case    99: return new FinishActivityAction();
            case   100: return new ShellCommandAction(src);
            case   101: return new RepeatAction(src);
            case   102: return new AbortAction();
            case   104: return new MediaControlAction(src.readInt());
            case   105: return new InjectKeyEventAction(src);
            case   106: return new GesturePointerAction(src.readInt());
            case   107: return new SubGesturesAction(src);
            case   108: return new InjectTextAction(src);
            case   109: return new NotifyAction(src);
            case   110: return new SpeechAction(src);
            case   111: return new ToastAction(src);
            case   112: return new StopAllAction();
            case   113: return new ActivityComponentAction(src);
            case   114: return new ActivityUserAction(src);
            // 65535 is the id of InternalCommandAction, which carries a command code and an
            // optional message.
            case 65535: return new InternalCommandAction(src);
        }

        Logger.warn("Unknown action id: " + id);
        return getDefaultAction();
    }

    /**
     * Sends for user 0, so sendBroadcast takes the plain sendBroadcast path.
     */
    public static void perform(Context context, Action action) {
        sendBroadcast(context, action, 0);
    }

    /**
     * Ids 0, 1, 51, 54, 68, 106 and 107 (DefaultAction, NoneAction, PieAction, DelayAction,
     * SlideAdjustAction, GesturePointerAction, SubGesturesAction) return without sending anything.
     * Every other action is written into an intent for the system package.
     */
    public static void sendBroadcast(Context context, Action action, int user) {
        switch(action.actionId) {
            case 0:
            case 1:
            case 51:
            case 54:
            case 68:
            case 106:
            case 107: return;
        }

        Intent intent = new Intent(performActionName);
        // Limits delivery to receivers in the "android" package, that is, the system process that
        // runs the action.
        intent.setPackage("android");

        // IntentBuilder frames the written action inside the intent extras; the receiver has to
        // read it back with the matching framing.
        new IntentBuilder(intent).beginWrite().writeAction(action).endWrite();
        // Any non-zero user sends to the main user handle from UserHelper, not to a handle built
        // from the given number. If that call throws, the error is logged and the plain
        // sendBroadcast below runs instead.
        if(user != 0) {
            try {
                context.sendBroadcastAsUser(intent, UserHelper.getMainUserHandle());
                return;
            } catch(Throwable e) {
                Logger.warn(e.toString());
            }
        }
        context.sendBroadcast(intent);
    }

    /**
     * Posts to the handler from HookHandler and performs the action once the delay in milliseconds
     * has passed, on that handler's thread. The context and action are held until then.
     */
    public static void performDelayed(final Context context, final Action action, final long delay) {
        HookHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                performDirect(context, action);
            }
        }, delay);
    }

    /**
     * Loads the category drawable. Subclasses override this to show parameter-specific icons and
     * fall back here.
     */
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(iconRes);
    }

    /**
     * Category title from titleRes; subclasses override it to add their parameters, for example
     * "<title>: <text>".
     */
    public CharSequence getTitle(Context context) {
        return context.getText(titleRes);
    }

    /**
     * Menu icon. By default it equals getIcon, but CustomPanelAction, SavedMultiAction,
     * MultiAction and ConditionalAction return the plain category icon, which keeps composite
     * icons from nesting inside other composites.
     */
    public Drawable getIconForMenu(Context context) {
        return getIcon(context);
    }

    /**
     * Reads titleRes directly, so the menu title stays the category name even for subclasses whose
     * getTitle shows their parameters.
     */
    public CharSequence getTitleForMenu(Context context) {
        return context.getText(titleRes);
    }

    @Override
    public String toString() {
        // Shows only the id, for example "Action<63>" for a MultiAction, and no fields.
        return "Action<" + actionId + ">";
    }

    /**
     * The fields are written between beginWrite and endWrite on the wrapper. CREATOR relies on
     * that framing through beginRead.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWrapper wrapped = new ParcelWrapper(dest).beginWrite();
        writeFields(wrapped);
        wrapped.endWrite();
    }

    /**
     * The base class writes just the id. Each override calls this first and then appends its
     * fields in the order its stream constructor reads them, which readAction depends on.
     */
    public void writeFields(ParcelStream out) {
        out.writeInt(actionId);
    }

    /**
     * When beginRead reports no framed data, the default action is returned. endRead runs in both
     * cases to close the frame that writeToParcel opened.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            ParcelWrapper in = new ParcelWrapper(source);
            Action res = in.beginRead() ? readAction(in) : getDefaultAction();
            in.endRead();
            return res;
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    /**
     * Editors offer the levels 0 to getLevelCount() - 1, label each with getLevelLabel, and create
     * the chosen variant with withLevel.
     */
    public interface LevelProvider {
        CharSequence getLevelLabel(Context context, int level);
        int getLevelCount();
        Action withLevel(int level);
    }

    /**
     * Base for on/off settings. state 0 toggles, 1 turns on and 2 turns off, and level numbers map
     * one-to-one onto state values.
     */
    public static abstract class ToggleAction extends Action implements Cloneable, LevelProvider {
        public final int state;

        protected ToggleAction(int id, int titleRes, int iconRes, int state) {
            super(id, titleRes, iconRes);
            this.state = state;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            // Level 1 shows turn on, level 2 shows turn off, and any other value shows toggle.
            return context.getText(level == 1 ? R.string.turn_on : level == 2 ? R.string.turn_off : R.string.toggle);
        }

        @Override
        public int getLevelCount() {
            return 3;
        }

        /**
         * Goes through createWithLevel, so the result has the caller's concrete subclass and can
         * be null if reflection fails.
         */
        @Override
        public Action withLevel(int level) {
            return createWithLevel(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            // For state 1 or 2, the category icon gets an on or off corner badge through
            // CornerOverlayDrawable with factor 0.8; other states keep the plain icon.
            Drawable iconRes = super.getIcon(context);
            if(state == 1) return new CornerOverlayDrawable(iconRes, context.getResources().getDrawable(R.drawable.ic_on_corner), 0.8f);
            else if(state == 2) return new CornerOverlayDrawable(iconRes, context.getResources().getDrawable(R.drawable.ic_off_corner), 0.8f);
            return iconRes;
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Fills the turn_on_f or turn_off_f format string with the category title, so a
            // WifiAction with state 1 reads as the "turn on" phrase around its title.
            if(state == 1) return context.getString(R.string.turn_on_f, super.getTitle(context));
            else if(state == 2) return context.getString(R.string.turn_off_f, super.getTitle(context));
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            // The state follows the id, matching the single int that readAction reads for every
            // toggle id (19 to 35, 73 and 97).
            super.writeFields(out);
            out.writeInt(state);
        }

        /**
         * Reflection needs a public (int) constructor. Every ToggleAction subclass here declares
         * one. On failure the error is logged and null is returned, so callers of withLevel must
         * handle null.
         */
        public ToggleAction createWithLevel(int level) {
            try {
                return getClass().getConstructor(int.class).newInstance(level);

            } catch(Throwable e) {
                Logger.error(e);
                return null;
            }
        }
    }

    /*
     * Actions for nil.
     */

    public static final class NoneAction extends Action {
        /**
         * Id 1 stands for "nothing assigned". sendBroadcast never sends it, and ConditionalAction
         * treats a branch with this id as empty.
         */
        public NoneAction() {
            super(1, R.string.action_none, R.drawable.ic_none);
        }
    }

    public static final class DefaultAction extends Action {
        /**
         * Id 0 is also the fallback result of parse, readAction and CREATOR when there is nothing
         * valid to read.
         */
        public DefaultAction() {
            super(0, R.string.action_as_default, R.drawable.ic_as_default);
        }
    }

    public static final class PlaceholderAction extends Action {
        public PlaceholderAction() {
            // readAction has no case for 65537, so a written placeholder reads back as the default
            // action.
            super(65537, 0, 0);
        }
    }

    /*
     * Android actions.
     */

    public static final class BackAction extends Action {
        /**
         * Private constructor: instances come only from the catalog and from readAction id 2; the
         * class carries no fields beyond the id.
         */
        private BackAction() {
            super(2, R.string.action_back, R.drawable.ic_back);
        }
    }

    public static final class HomeAction extends Action {
        private HomeAction() {
            super(3, R.string.action_home, R.drawable.ic_home);
        }
    }

    public static final class RecentAppsAction extends Action {
        private RecentAppsAction() {
            super(4, R.string.action_recent_apps, R.drawable.ic_recent_apps);
        }
    }

    public static final class MenuAction extends Action {
        private MenuAction() {
            super(5, R.string.action_menu, R.drawable.ic_menu);
        }
    }

    public static final class SleepWakeAction extends Action implements LevelProvider {
        /**
         * 0 switches between sleep and wake, 1 sleeps and 2 wakes, matching getLevelLabel.
         */
        public final int state;

        private SleepWakeAction() {
            this(0);
        }

        /**
         * Public because readAction builds it for id 6 with the int it reads next.
         */
        public SleepWakeAction(int state) {
            super(6, R.string.action_sleep_wake, R.drawable.ic_sleep_wake);
            this.state = state;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            return context.getText(level == 1 ? R.string.sub_action_sleep : level == 2 ? R.string.sub_action_wake_up : R.string.sub_action_switch);
        }

        @Override
        public int getLevelCount() {
            return 3;
        }

        @Override
        public Action withLevel(int level) {
            return new SleepWakeAction(level);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // State 0, or any value other than 1 and 2, shows the category title instead of a
            // sub-action label.
            return context.getText(state == 1 ? R.string.sub_action_sleep : state == 2 ? R.string.sub_action_wake_up : R.string.action_sleep_wake);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(state);
        }
    }

    public static final class AdjustVolumeAction extends Action {
        /**
         * Stream value used as the key for VolumeStreams labels; -2 makes getIcon and getTitle
         * fall back to the category forms.
         */
        public final int volumeStream;
        /**
         * -1 means up, -2 means down, 0 means mute, and any other value is shown as a number by
         * volumeLabel.
         */
        public final int volumeLevel;

        public AdjustVolumeAction(int stream, int level) {
            super(60, R.string.action_adjust_volume, R.drawable.ic_volume_up);
            this.volumeStream = stream;
            this.volumeLevel = level;
        }

        private AdjustVolumeAction(ParcelStream in) {
            this(in.readInt(), in.readInt());
        }

        /**
         * For example, level 7 gives "7", and level -1 gives the adjust_up text.
         */
        public static CharSequence volumeLabel(Context context, int level) {
            switch(level) {
                case  0: return context.getString(R.string.mute);
                case -1: return context.getString(R.string.adjust_up);
                case -2: return context.getString(R.string.adjust_down);
            }
            return Integer.toString(level);
        }

        /**
         * The stream is shifted by 3 into an AdjustAction level, for example stream 1 becomes
         * level 4; the level value carries over unchanged.
         */
        public AdjustAction toLevelAction() {
            return new AdjustAction(volumeStream + 3, volumeLevel);
        }

        @Override
        public Drawable getIcon(Context context) {
            // Unless the stream is -2, level -2 picks the down icon and level 0 the mute icon;
            // every other case, including up, uses the category icon (the volume-up drawable).
            if(volumeStream != -2) {
                if(volumeLevel == -2)
                    return context.getResources().getDrawable(R.drawable.ic_volume_down);
                else if(volumeLevel == 0)
                    return context.getResources().getDrawable(R.drawable.ic_volume_mute);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(volumeStream == -2) return super.getTitle(context);
            // Joins the stream label and level label with a space, for example "<stream label> 5"
            // for level 5.
            return VolumeStreams.getStreamLabel(context, volumeStream) + " " + volumeLabel(context, volumeLevel);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(volumeStream).writeInt(volumeLevel);
        }
    }

    public static final class InternalCommandAction extends Action {
        /**
         * Extra and action names built from ACTION_PREFIX, shared with the receiver side of these
         * internal commands.
         */
        public static final String keycodeKey = ACTION_PREFIX + "KEYCODE";
        public static final String wifiListKey = ACTION_PREFIX + "WIFI_LIST";
        public static final String volumeAliasKey = ACTION_PREFIX + "VOLUME_STREAM_ALIAS";
        /** Signature permission (manifest) a volumeAliasKey sender needs; the system process has it. */
        public static final String volumeAliasPermission = ACTION_PREFIX + "permission.MODULE_REPLY";
        public static final String logsKey = ACTION_PREFIX + "LOGS";

        /**
         * Command number read by the receiver; sendLog uses 27.
         */
        public final int code;
        /**
         * Optional text payload; null is written through writeString as it is.
         */
        public final String message;

        public InternalCommandAction(int code) {
            this(code, null);
        }

        public InternalCommandAction(int code, String message) {
            super(65535, 0, 0);
            this.code = code;
            this.message = message;
        }

        private InternalCommandAction(ParcelStream in) {
            this(in.readInt(), in.readString());
        }

        /**
         * Prefixes the message with the caller's uid, so uid 10123 sends "[u10123]<message>".
         * Every Throwable is swallowed, so logging can never fail the caller.
         */
        public static void sendLog(Context context, String message) {
            try {
                perform(context, new InternalCommandAction(27, "[u" + android.os.Process.myUid() + "]" + message));
            } catch(Throwable e) {}
        }

        @Override
        public CharSequence getTitle(Context context) {
            // The empty title keeps this internal command invisible wherever titles are listed.
            return "";
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(code).writeString(message);
        }
    }

    /*
     * Notifications and quick settings panel actions.
     */

    public static final class NotificationsPanelAction extends Action {
        private NotificationsPanelAction() {
            super(15, R.string.action_expand_notifications_panel, R.drawable.ic_notifications_panel);
        }
    }

    public static final class QuickSettingsPanelAction extends Action {
        private QuickSettingsPanelAction() {
            super(16, R.string.action_expand_quick_settings_panel, R.drawable.ic_quick_settings_panel);
        }
    }

    /*
     * Media control actions.
     */

    public static final class MediaControlAction extends Action implements LevelProvider {
        /**
         * 0 play, 1 play/pause, 2 stop, 3 previous, 4 next; the catalog's -1 shows the category
         * title and icon.
         */
        public final int mediaCommand;

        private MediaControlAction(int command) {
            super(104, R.string.action_media_control, R.drawable.ic_media_play_pause);
            this.mediaCommand = command;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            // Levels outside 0 to 4 fall back to the category title; getTitle reuses this method
            // with mediaCommand, which makes -1 show the category.
            switch(level) {
                case 0: return context.getText(R.string.action_media_play);
                case 1: return context.getText(R.string.action_media_play_pause);
                case 2: return context.getText(R.string.action_media_stop);
                case 3: return context.getText(R.string.action_media_previous);
                case 4: return context.getText(R.string.action_media_next);
            }
            return super.getTitle(context);
        }

        @Override
        public int getLevelCount() {
            return 5;
        }

        @Override
        public Action withLevel(int level) {
            return new MediaControlAction(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            int icon;
            switch(mediaCommand) {
                case 0: icon = R.drawable.ic_media_play; break;
                case 1: icon = R.drawable.ic_media_play_pause; break;
                case 2: icon = R.drawable.ic_media_stop; break;
                case 3: icon = R.drawable.ic_media_previous; break;
                case 4: icon = R.drawable.ic_media_next; break;
                default: return super.getIcon(context);
            }
            return context.getResources().getDrawable(icon);
        }

        @Override
        public CharSequence getTitle(Context context) {
            return getLevelLabel(context, mediaCommand);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(mediaCommand);
        }
    }

    public static final class MediaNextAction extends Action {
        private MediaNextAction() {
            // Id 12 from readAction keeps this class as it is; it is not turned into
            // MediaControlAction.
            super(12, R.string.action_media_next, R.drawable.ic_media_next);
        }
    }

    public static final class MediaPreviousAction extends Action {
        private MediaPreviousAction() {
            super(11, R.string.action_media_previous, R.drawable.ic_media_previous);
        }
    }

    public static final class MediaStopAction extends Action {
        private MediaStopAction() {
            super(10, R.string.action_media_stop, R.drawable.ic_media_stop);
        }
    }

    public static final class MediaPlayPauseAction extends Action {
        private MediaPlayPauseAction() {
            super(9, R.string.action_media_play_pause, R.drawable.ic_media_play_pause);
        }
    }

    /*
     * 'Adjust level' actions.
     */

    public static final class BrightnessUpAction extends Action {
        private BrightnessUpAction() {
            // Ids 13 and 14 are kept by readAction as separate classes with no fields.
            super(13, R.string.action_brightness_up, R.drawable.ic_brightness_up);
        }
    }

    public static final class BrightnessDownAction extends Action {
        private BrightnessDownAction() {
            super(14, R.string.action_brightness_down, R.drawable.ic_brightness_down);
        }
    }

    /*
     * Screenshot actions.
     */

    public static final class LegacyScreenshotAction extends Action {
        public LegacyScreenshotAction() {
            // Catalog entry below N and readAction id 17; it has no mode field, unlike
            // ScreenshotAction.
            super(17, R.string.action_screenshot, R.drawable.ic_screenshot);
        }
    }

    public static final class ScreenshotAction extends Action implements LevelProvider {
        /**
         * 0 is the catalog default, 1 is fullscreen, 2 is a selected region; only 2 changes the
         * icon and title.
         */
        public final int mode;

        public ScreenshotAction(int mode) {
            super(95, R.string.action_screenshot, R.drawable.ic_screenshot);
            this.mode = mode;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            return context.getText(level == 1
                    ? R.string.screenshot_selected_region : R.string.screenshot_fullscreen);
        }

        @Override
        public int getLevelCount() {
            return 2;
        }

        @Override
        public Action withLevel(int level) {
            // Level 0 (fullscreen label) maps to mode 1 and every other level to mode 2, so mode 0
            // only ever comes from the catalog or from stored data.
            return new ScreenshotAction(level == 0 ? 1 : 2);
        }

        @Override
        public Drawable getIcon(Context context) {
            if(mode == 2)
                return context.getResources().getDrawable(R.drawable.ic_screenshot_selected_region);
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(mode == 2)
                return context.getText(R.string.screenshot_selected_region);
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(mode);
        }
    }

    /*
     * Split screen action.
     */

    public static final class SplitScreenAction extends Action {
        public SplitScreenAction() {
            // Built by the catalog only on N or later, where getAllActions puts it at position 12.
            super(96, R.string.action_split_screen, R.drawable.ic_split_screen);
        }
    }

    /*
     * Settings actions.
     */

    public static final class WifiAction extends ToggleAction {
        public WifiAction(int state) {
            // Every toggle subclass only supplies its id, title and icon; state handling lives in
            // ToggleAction.
            super(21, R.string.action_wifi, R.drawable.ic_wifi, state);
        }
    }

    public static final class MobileDataAction extends ToggleAction {
        public MobileDataAction(int state) {
            super(22, R.string.action_mobile_data, R.drawable.ic_mobile_data, state);
        }
    }

    public static final class LocationAction extends ToggleAction {
        public LocationAction(int state) {
            super(23, R.string.action_location, R.drawable.ic_location, state);
        }
    }

    public static final class BluetoothAction extends ToggleAction {
        public BluetoothAction(int state) {
            super(24, R.string.action_bluetooth, R.drawable.ic_bluetooth, state);
        }
    }

    public static final class NfcAction extends ToggleAction {
        public NfcAction(int state) {
            super(25, R.string.action_nfc, R.drawable.ic_nfc, state);
        }
    }

    public static final class SyncAction extends ToggleAction {
        public SyncAction(int state) {
            super(26, R.string.action_sync, R.drawable.ic_sync, state);
        }
    }

    public static final class WifiApAction extends ToggleAction {
        public WifiApAction(int state) {
            super(27, R.string.action_wifi_ap, R.drawable.ic_wifi_ap, state);
        }
    }

    public static final class AirplaneModeAction extends ToggleAction {
        public AirplaneModeAction(int state) {
            super(28, R.string.action_airplane_mode, R.drawable.ic_airplane_mode, state);
        }
    }

    public static final class ImmersiveNavBarAction extends ToggleAction {
        public ImmersiveNavBarAction(int state) {
            super(29, R.string.action_immersive_nav_bar, R.drawable.ic_immersive_nav_bar, state);
        }
    }

    public static final class ImmersiveStatusBarAction extends ToggleAction {
        public ImmersiveStatusBarAction(int state) {
            super(73, R.string.action_immersive_status_bar, R.drawable.ic_immersive_status_bar, state);
        }
    }

    public static final class KeepScreenOnAction extends ToggleAction {
        public KeepScreenOnAction(int state) {
            super(30, R.string.action_keep_screen_on, R.drawable.ic_keep_screen_on, state);
        }
    }

    public static final class GameModeAction extends ToggleAction {
        public GameModeAction(int state) {
            super(97, R.string.action_game_mode, R.drawable.ic_game_mode, state);
        }
    }

    public static final class TorchAction extends ToggleAction {
        public TorchAction(int state) {
            super(32, R.string.action_torch, R.drawable.ic_torch, state);
        }
    }

    public static final class ScreenFilterAction extends ToggleAction {
        public ScreenFilterAction(int state) {
            super(33, R.string.action_screen_filter, R.drawable.ic_screen_filter, state);
        }
    }

    public static final class GestureRecordAction extends ToggleAction {
        public GestureRecordAction(int state) {
            super(31, R.string.action_gesture_record, R.drawable.ic_gesture_record, state);
        }
    }

    public static final class GestureEnabledAction extends ToggleAction {
        public GestureEnabledAction(int state) {
            super(34, R.string.action_gesture_enabled, R.drawable.ic_gesture_enabled, state);
        }
    }

    public static final class KeyEnabledAction extends ToggleAction {
        public KeyEnabledAction(int state) {
            super(35, R.string.action_key_enabled, R.drawable.ic_key_enabled, state);
        }
    }

    public static final class AutoRotationAction extends ToggleAction {
        public AutoRotationAction(int state) {
            super(20, R.string.action_auto_rotation, R.drawable.ic_auto_rotation, state);
        }
    }

    public static final class AutoBrightnessAction extends ToggleAction {
        public AutoBrightnessAction(int state) {
            super(19, R.string.action_auto_brightness, R.drawable.ic_auto_brightness, state);
        }
    }

    public static final class LastAppAction extends Action {
        private LastAppAction() {
            // Id 36. PreviousAppAction (66) and NextAppAction (67) below are separate ids with the
            // same no-field layout.
            super(36, R.string.action_last_app, R.drawable.ic_last_app);
        }
    }

    public static final class PreviousAppAction extends Action {
        private PreviousAppAction() {
            super(66, R.string.action_previous_app, R.drawable.ic_previous_app);
        }
    }

    public static final class NextAppAction extends Action {
        private NextAppAction() {
            super(67, R.string.action_next_app, R.drawable.ic_next_app);
        }
    }

    public static final class FinishActivityAction extends Action {
        private FinishActivityAction() {
            super(99, R.string.action_finish_activity, R.drawable.ic_finish_activity);
        }
    }

    public static final class KillForegroundAppAction extends Action {
        private KillForegroundAppAction() {
            super(37, R.string.action_kill_foreground_app, R.drawable.ic_kill_app);
        }
    }

    public static final class KillAppAction extends Action {
        /**
         * Null in the catalog entry; when set, getIcon and getTitle look the app up for the
         * current user.
         */
        public final String packageName;

        public KillAppAction(String packageName) {
            super(77, R.string.action_kill_app, R.drawable.ic_kill_custom_app);
            this.packageName = packageName;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(packageName != null)
                try {
                    // The app icon gets a kill badge in the corner (factor 0.7). A failed lookup
                    // falls through to the category icon.
                    Drawable icon = PackageUtils.getAppIcon(context.getPackageManager(), packageName, UserHelper.getCurrentUserId());
                    return new CornerOverlayDrawable(icon, context.getResources().getDrawable(R.drawable.ic_kill), 0.7f);
                } catch(Throwable e) {}
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(packageName != null)
                try {
                    // Shows "<category>: <app label>", or the raw package name when the label
                    // lookup throws.
                    return super.getTitle(context) + ": " + PackageUtils.getAppLabel(context.getPackageManager(), packageName, UserHelper.getCurrentUserId());
                } catch(Throwable e) {
                    return super.getTitle(context) + ": " + packageName;
                }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeString(packageName);
        }
    }

    public static final class AppOptionMenuAction extends Action {
        private AppOptionMenuAction() {
            super(71, R.string.action_app_option_menu, R.drawable.ic_app_option_menu);
        }
    }

    public static final class ClearBackgroundAppsAction extends Action {
        private ClearBackgroundAppsAction() {
            super(38, R.string.action_clear_background_apps, R.drawable.ic_clear_background_apps);
        }
    }

    public static final class RefreezeAction extends Action {
        private RefreezeAction() {
            super(81, R.string.action_refreeze, R.drawable.ic_refreeze);
        }
    }

    /*
     * Power menu actions.
     */

    public static final class PowerMenuAction extends Action {
        private PowerMenuAction() {
            super(43, R.string.action_power_menu, R.drawable.ic_power_menu);
        }
    }

    public static final class RebootAction extends Action {
        private RebootAction() {
            super(44, R.string.action_reboot, R.drawable.ic_reboot);
        }
    }

    public static final class SoftRebootAction extends Action {
        private SoftRebootAction() {
            super(45, R.string.action_soft_reboot, R.drawable.ic_soft_reboot);
        }
    }

    public static final class ShutdownAction extends Action {
        private ShutdownAction() {
            super(46, R.string.action_shutdown, R.drawable.ic_shut_down);
        }
    }

    /*
     * Panel actions.
     */

    public static final class ShortcutsPanelAction extends Action {
        private ShortcutsPanelAction() {
            super(40, R.string.action_shortcuts_panel, R.drawable.ic_shortcuts_panel);
        }
    }

    public static final class CustomPanelAction extends Action {
        /**
         * Lazily creates the repository of custom panels from a broadcast key and a preferences
         * name; it is reached only through store().
         */
        private static final LazyValue<ActionRepository> panelStore = new LazyValue<ActionRepository>() {
            @Override
            protected ActionRepository create() {
                return new ActionRepository(ACTION_PREFIX + "CUSTOM_PANELS", PREFS_PREFIX + "panels");
            }
        };

        /**
         * -1 means no panel chosen; non-negative values are keys into store().
         */
        public final int panelId;

        private CustomPanelAction() {
            this(-1);
        }

        public CustomPanelAction(int panelId) {
            super(83, R.string.action_custom_panel, R.drawable.ic_custom_panel);
            this.panelId = panelId;
        }

        /**
         * Every access in this class goes through this synchronized block, so concurrent first
         * calls get the same repository from the LazyValue.
         */
        public static ActionRepository store() {
            synchronized(panelStore) {
                return panelStore.get();
            }
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            // A panel found by its id is written as "<panel name>(<category>): " followed by its
            // actions, one per line and indented four more spaces. An unset id (-1) uses the base
            // form.
            if(panelId >= 0) {
                ActionGroup panel = store().get(panelId);
                if(null != panel) {
                    out.append(indent).append(getTitle(context)).append('(').append(super.getTitle(context)).append("): ");

                    // Past MultiAction.maxIndentLength (40), for example at 44 spaces after eleven
                    // nested levels, only a "..." line is written, which bounds panels that
                    // contain themselves.
                    if(indent.length() > MultiAction.maxIndentLength) {
                        out.append('\n').append(indent).append("    ").append("...");
                        return out;
                    }

                    Action[] actions = panel.actions;
                    if(null != actions) {
                        String innerIndent = indent + "    ";
                        for(Action action : actions) {
                            out.append('\n');
                            action.appendDescription(out, context, innerIndent);
                        }
                    }
                }
                return out;
            }
            return super.appendDescription(out, context, indent);
        }

        @Override
        public Drawable getIcon(Context context) {
            if(panelId >= 0) {
                // A found panel with actions is drawn as a tile grid of its actions' icons.
                ActionGroup panel = store().get(panelId);
                if(null != panel && null != panel.actions)
                    return new TileGridDrawable(context, panel.actions, null);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Returns the stored panel name. A missing id logs a warning and shows the category
            // title.
            CharSequence categoryTitle = super.getTitle(context);
            if(panelId >= 0) {
                ActionGroup panel = store().get(panelId);
                if(null != panel)
                    return panel.name;
                else
                    Logger.warn("Panel id not found: " + panelId);
            }
            return categoryTitle;
        }

        @Override
        public Drawable getIconForMenu(Context context) {
            // Plain category icon for menus instead of the tile grid.
            return super.getIcon(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(panelId);
        }

        /**
         * Throws RuntimeException when the id is not in the store, so callers must catch it for
         * deleted panels.
         */
        public Action[] getPanelActions() {
            ActionGroup panel = store().get(panelId);
            if(null == panel) throw new RuntimeException("Panel not exists!");
            return panel.actions;
        }
    }

    public static final class AppsDrawerAction extends Action implements LevelProvider {
        /**
         * 0 is all apps (category title), 1 is system apps and 2 is downloaded apps.
         */
        public final int panel;

        private AppsDrawerAction() {
            this(0);
        }

        private AppsDrawerAction(int panel) {
            super(82, R.string.action_apps_drawer, R.drawable.ic_apps_panel);
            this.panel = panel;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            switch(level) {
                case 1: return context.getText(R.string.system_apps_drawer);
                case 2: return context.getText(R.string.download_apps_drawer);
            }
            return super.getTitle(context);
        }

        @Override
        public int getLevelCount() {
            return 3;
        }

        @Override
        public Action withLevel(int level) {
            // Private constructor but reachable here; any level value is kept as given, and values
            // outside 1 and 2 show the category title.
            return new AppsDrawerAction(level);
        }

        @Override
        public CharSequence getTitle(Context context) {
            return getLevelLabel(context, panel);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(panel);
        }
    }

    private static final class AppsDrawerParcel extends Action {
        private AppsDrawerParcel() {
            super(41, R.string.action_apps_drawer, R.drawable.ic_apps_panel);
        }

        /**
         * readAction id 41 reads nothing more and always yields the level 0 drawer.
         */
        public AppsDrawerAction toAppsDrawerAction() {
            return new AppsDrawerAction();
        }
    }

    public static final class FreezerDrawerAction extends Action {
        private FreezerDrawerAction() {
            super(42, R.string.action_freezer_drawer, R.drawable.ic_freezer_panel);
        }
    }

    public static final class RunningAppsDrawerAction extends Action {
        private RunningAppsDrawerAction() {
            super(55, R.string.action_running_apps_drawer, R.drawable.ic_running_apps_panel);
        }
    }

    public static final class SideBarAction extends Action implements LevelProvider {
        /**
         * 0 is the left bar and 1 the right bar; the catalog's -1 shows the category title and
         * icon.
         */
        public final int side;

        private SideBarAction(int side) {
            super(65, R.string.action_side_bar, R.drawable.ic_left_side_bar);
            this.side = side;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            return context.getText(level == 1 ? R.string.side_right : R.string.side_left);
        }

        @Override
        public int getLevelCount() {
            return 2;
        }

        @Override
        public Action withLevel(int level) {
            return new SideBarAction(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            switch(side) {
                case 0: return context.getResources().getDrawable(R.drawable.ic_left_side_bar);
                case 1: return context.getResources().getDrawable(R.drawable.ic_right_side_bar);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            switch(side) {
                case 0: return context.getText(R.string.left_side_bar);
                case 1: return context.getText(R.string.right_side_bar);
            }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(side);
        }
    }

    public static final class FloatingWidgetAction extends Action {
        /**
         * 0 means no widget chosen; other values are app widget ids for AppWidgetManager.
         */
        public final int widgetId;

        public FloatingWidgetAction() {
            this(0);
        }

        public FloatingWidgetAction(int id) {
            super(94, R.string.action_floating_widget, R.drawable.ic_floating_widget);
            this.widgetId = id;
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Looks the widget up and appends its label. From LOLLIPOP on it uses loadLabel,
            // before that the label field. Errors are logged and give the category title.
            if(0 != widgetId) {
                try {
                    AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
                    if(null != info) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            return super.getTitle(context) + ": " + info.loadLabel(context.getPackageManager());
                        }
                        return super.getTitle(context) + ": " + info.label;
                    }

                } catch(Throwable e) {
                    Logger.error(e);
                }
            }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(widgetId);
        }
    }

    /*
     * Inject actions.
     */

    public static final class InjectKeyEventAction extends Action {
        /**
         * 0 means unset, and getTitle then shows the category title.
         */
        public final int keyCode;
        /**
         * 0 click, 1 double click, 2 long press; any other value shows the category title.
         */
        public final int pressType;
        /**
         * KeyEvent meta-state bits; each one set adds a named suffix to the title.
         */
        public final int modifiers;

        private InjectKeyEventAction() {
            this(0, 0, 0);
        }

        public InjectKeyEventAction(int keyCode, int pressType, int modifiers) {
            super(105, R.string.action_inject_key_event, R.drawable.ic_inject_key_event);
            this.keyCode = keyCode;
            this.pressType = pressType;
            this.modifiers = modifiers;
        }

        private InjectKeyEventAction(ParcelStream in) {
            this(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(0 == keyCode) return super.getTitle(context);

            // Strips the "KEYCODE_" prefix (a key without a name is shown as its number).
            String label = KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "");
            String res;

            switch (pressType) {
                case 0: res = context.getString(R.string.key_click_f, label);        break;
                case 1: res = context.getString(R.string.key_double_click_f, label); break;
                case 2: res = context.getString(R.string.key_long_press_f, label);   break;
                default: return super.getTitle(context);
            }
            // Names are appended in the order Shift, Alt, Ctrl, Meta, Fn, Sym regardless of bit
            // value; META_SHIFT_ON | META_CTRL_ON gives "... + Shift + Ctrl".
            if(modifiers == 0) return res;

            StringBuilder sb = new StringBuilder(res);
            if(0 != (modifiers & KeyEvent.META_SHIFT_ON))   sb.append(" + Shift");
            if(0 != (modifiers & KeyEvent.META_ALT_ON))     sb.append(" + Alt");
            if(0 != (modifiers & KeyEvent.META_CTRL_ON))    sb.append(" + Ctrl");
            if(0 != (modifiers & KeyEvent.META_META_ON))    sb.append(" + Meta");
            if(0 != (modifiers & KeyEvent.META_FUNCTION_ON))sb.append(" + Fn");
            if(0 != (modifiers & KeyEvent.META_SYM_ON))     sb.append(" + Sym");
            return sb.toString();
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(keyCode).writeInt(pressType).writeInt(modifiers);
        }
    }

    public static final class LegacyKeyEventAction extends Action {
        public final int keyCode;
        public final int pressType;

        public LegacyKeyEventAction(int keyCode, int pressType) {
            // Id 52; readAction always turns it into InjectKeyEventAction with no modifiers
            // through toKeyAction.
            super(52, R.string.action_inject_key_event, R.drawable.ic_inject_key_event);
            this.keyCode = keyCode;
            this.pressType = pressType;
        }

        private LegacyKeyEventAction(ParcelStream in) {
            this(in.readInt(), in.readInt());
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(0 != keyCode) {
                // Drops the first eight characters, the length of "KEYCODE_", so "KEYCODE_BACK"
                // becomes "BACK".
                String label = KeyEvent.keyCodeToString(keyCode).substring(8);

                switch (pressType) {
                    case 0: return context.getString(R.string.key_click_f, label);
                    case 1: return context.getString(R.string.key_double_click_f, label);
                    case 2: return context.getString(R.string.key_long_press_f, label);
                }
            }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(keyCode).writeInt(pressType);
        }

        InjectKeyEventAction toKeyAction() {
            return new InjectKeyEventAction(keyCode, pressType, 0);
        }
    }

    public static final class InjectTextAction extends Action {
        /**
         * Null means unset and shows the category title; the text is written as a nullable string.
         */
        public final String text;

        private InjectTextAction() {
            this((String)null);
        }

        private InjectTextAction(ParcelStream in) {
            this(in.readNullableString());
        }

        public InjectTextAction(String text) {
            super(108, R.string.action_inject_text, R.drawable.ic_inject_text);
            this.text = text;
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(text != null) return super.getTitle(context) + ": " + text;
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeNullableString(text);
        }
    }

    private static final class InjectTextParcel extends Action {
        public final String text;

        private InjectTextParcel(ParcelStream in) {
            // Id 56 stores the text Uri-encoded, so it is decoded here before turning into
            // InjectTextAction.
            this(Uri.decode(in.readString()));
        }

        private InjectTextParcel(String text) {
            super(56, R.string.action_inject_text, R.drawable.ic_inject_text);
            this.text = text;
        }

        private InjectTextAction toInjectText() {
            return new InjectTextAction(text);
        }
    }

    public static final class InjectGestureAction extends Action {
        public static final String gesturesDir = GESTURES_PATH;
        /**
         * Lazily opens the name index for gesture files under gesturesDir. It is shared by all
         * instances and dropped by clearGestures.
         */
        private static final LazyValue<GestureStore> gestureStore = new LazyValue<GestureStore>() {
            @Override
            protected GestureStore create() {
                return new GestureStore(InjectGestureAction.gesturesDir);
            }
        };

        /**
         * Events read by loadGesture, kept per instance so repeated getDuration or playback calls
         * avoid rereading the file.
         */
        private List<TouchEventData> cachedEvents = null;
        /**
         * Also encoded in the stored name's first character, 'l' or 'p', which listAll reads back.
         */
        private final boolean landscape;
        /**
         * File name returned by the store when the gesture was saved; null for the catalog entry.
         */
        private final String fileName;

        private InjectGestureAction() {
            this(null, false);
        }

        private InjectGestureAction(ParcelStream in) {
            // The landscape flag is bit 0 of the stored int; other bits are ignored.
            this(in.readString(), (in.readInt() & 1) != 0);
        }

        private InjectGestureAction(String fileName, boolean landscape) {
            super(53, R.string.action_inject_gesture, R.drawable.ic_gesture);
            this.landscape = landscape;
            this.fileName = fileName;
        }

        /**
         * Writes the events to a new file first and then passes the file path to
         * ConfigSync.importPath when a name came back.
         */
        public InjectGestureAction(List<TouchEventData> events, boolean landscape, Context context) {
            this(saveGesture(events, landscape), landscape);
            if(null != fileName) ConfigSync.importPath(context, gesturesDir + fileName);
        }

        // Stored names are prefixed with 'l' or 'p' to keep the landscape flag.
        public static List<InjectGestureAction> listAll() {
            GestureStore store = gestureStore.get();
            Set<String> keys = store.keys();
            ArrayList<InjectGestureAction> res = new ArrayList<InjectGestureAction>(keys.size());
            for(String key : keys) {
                // The stored display name keeps the orientation in its first character, so
                // "lswipe" lists as landscape.
                res.add(new InjectGestureAction(key, store.get(key).charAt(0) == 'l'));
            }
            return res;
        }

        public static void remove(InjectGestureAction action) {
            // Null actions or unsaved actions (no file name) are ignored; the change lasts only in
            // memory until save() runs.
            if(null != action && null != action.fileName) gestureStore.get().remove(action.fileName);
        }

        public static void moveUp(InjectGestureAction action) {
            if(null != action && null != action.fileName) gestureStore.get().moveUp(action.fileName);
        }

        public static void save() {
            // Persists the store's current order and names after remove, moveUp, moveDown or
            // rename.
            gestureStore.get().save();
        }

        /** Drops the loaded gesture list, so it is read again from its index on next use. */
        public static void clearGestures() {
            gestureStore.reset();
        }

        public static void moveDown(InjectGestureAction action) {
            if(null != action && null != action.fileName) gestureStore.get().moveDown(action.fileName);
        }

        private static String saveGesture(List<TouchEventData> events, boolean landscape) {
            // For example, a portrait gesture is named 'p' followed by the timestamp. The store's
            // add returns the file name under which the events are written.
            String name = new StringBuilder().append(landscape ? 'l' : 'p').append(AppUtils.getTimestamp()).toString();
            String fileName = gestureStore.get().add(name);
            FileStore file = new FileStore(gesturesDir + fileName);
            file.beginWrite();
            // Each event writes its fields followed by endEntry; commit finishes the file only
            // after all events are written.
            for(TouchEventData event : events) {
                event.writeFields(file);
                file.endEntry();
            }
            file.commit();
            return fileName;
        }

        /**
         * The duration is the time of the last event. A missing file, or one that loads as an
         * empty list (a single record), gives 0.
         */
        public int getDuration() {
            List<TouchEventData> events = loadGesture();
            return events == null || events.isEmpty() ? 0 : events.get(events.size() - 1).eventTime;
        }

        public List<TouchEventData> loadGesture() {
            // A null file name, as in the catalog entry, logs a warning and returns null, which
            // getDuration turns into 0.
            if(null == fileName) {
                Logger.warn("File of gesture: null");
                return null;
            }
            List<TouchEventData> events = cachedEvents;
            // Reloads when nothing is cached or fewer than two events were loaded, so a short or
            // empty result is retried on the next call instead of being kept.
            if(null == events || events.size() < 2) cachedEvents = DataSource.loadList(gesturesDir + fileName);
            return cachedEvents;
        }

        public boolean isLandscape() {
            return landscape;
        }

        /**
         * Keeps the orientation prefix, so the flag survives a rename.
         */
        public void rename(String name) {
            gestureStore.get().set(fileName, new StringBuilder().append(landscape ? 'l' : 'p').append(name).toString());
        }

        @Override
        public CharSequence getTitle(Context context) {
            return null != fileName ? super.getTitle(context) + ": " + getName() : super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            // The landscape flag goes out as 1 or 0, which the stream constructor reads back
            // through bit 0.
            out.writeString(fileName).writeInt(landscape ? 1 : 0);
        }

        /**
         * Strips the one-character orientation prefix; a name the store does not know shows as "-".
         */
        public String getName() {
            String name = gestureStore.get().get(fileName);
            return null != name ? name.substring(1) : "-";
        }
    }

    public static class ShortcutBaseAction extends CustomIconAction {
        /**
         * Set only when this process has the system uid, so other callers build a new wrapper on
         * each getIcon.
         */
        private Drawable cachedIcon = null;
        public final Intent intent;
        protected final String label;
        /**
         * Either a resource name inside iconPackage or, when iconPackage is null, a file name in
         * the icons directory.
         */
        protected String iconName;
        protected String iconPackage;

        protected ShortcutBaseAction(int id, Intent intent, String label, String iconRes, String iconPackage) {
            super(id, R.string.action_shortcut, R.drawable.ic_shortcut);
            this.intent = intent;
            this.label = label;
            this.iconName = iconRes;
            this.iconPackage = iconPackage;
            // The icon file counts as in use, so the name is taken out of the loadCache set and
            // clearCache will not delete it. Only file icons, those without a package, take part.
            if(null != iconFiles && iconPackage == null && iconRes != null)
                iconFiles.remove(iconRes);
        }

        private ShortcutBaseAction(Intent intent, String label, String iconRes, String iconPackage) {
            this(49, intent, label, iconRes, iconPackage);
        }

        private ShortcutBaseAction(ParcelStream in) {
            // Reads the intent uri, the Uri-encoded label, the icon name and the icon package, the
            // same order ShortcutBaseAction.writeFields uses.
            this(readIntent(in), Uri.decode(in.readString()), in.readString(), in.readString());
        }

        /**
         * Any failure, such as an unparsable or null uri, is logged and gives a null intent
         * instead of an exception.
         */
        protected static Intent readIntent(ParcelStream in) {
            try {
                return Intent.parseUri(in.readString(), 0);
            } catch(Throwable e) {
                Logger.error(e);
                return null;
            }
        }

        /**
         * Same data under id 78; readAction calls this for id 49.
         */
        public ShortcutAction toShortcut() {
            return new ShortcutAction(intent, label, iconName, iconPackage);
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            // With no intent only the title is written; otherwise a second, indented line shows
            // the intent's toString.
            if(null == intent)
                return super.appendDescription(out, context, indent);

            out.append(indent).append(getTitle(context)).append('\n');
            out.append(indent).append("    ").append(intent.toString());
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(cachedIcon != null) return cachedIcon;

            Drawable icon = null;
            // With a package, the icon name is looked up in that app's resources. A name that does
            // not resolve uses the package's app icon for user 0 instead, wrapped but not cached.
            if(null != iconPackage) {
                PackageManager pm = context.getPackageManager();
                try {
                    Resources res = pm.getResourcesForApplication(iconPackage);
                    int resId = res.getIdentifier(iconName, null, null);
                    if(resId != 0) icon = res.getDrawable(resId);
                    if(null == icon) return new DrawableWrapper(PackageUtils.getAppIcon(pm, iconPackage, 0));
                } catch(Throwable e) {}

            } else if(null != iconName) {
                // Without a package, the name is a file in iconsDir loaded through DataSource.
                icon = DataSource.loadDrawable(iconsDir + iconName);
            }

            if(icon != null) {
                DrawableWrapper wrapped = new DrawableWrapper(icon);
                // Only the system uid process keeps the wrapper, matching the rule on cachedIcon.
                if(DataSource.isSystemUid) cachedIcon = wrapped;
                return wrapped;
            }

            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            return label != null ? label : super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            // Errors while writing, such as a null intent, are logged, with the intent dumped when
            // present, and not thrown.
            try {
                out.writeString(intent.toUri(0)).writeString(Uri.encode(label)).writeString(iconName).writeString(iconPackage);
            } catch(Throwable e) {
                if(null != intent) Logger.logIntent(intent);
                Logger.error(e);
            }
        }
    }

    public static class CustomIconAction extends Action {
        /**
         * Directory for bitmap icons saved by saveIcon; EditableAction and ShortcutBaseAction
         * store only file names relative to it.
         */
        static final String iconsDir = BASE_PATH + "icons/";
        /**
         * Null unless loadCache ran. While set, it holds the icon files not yet claimed by any
         * constructed action, and clearCache deletes what is left.
         */
        protected static Set<String> iconFiles = null;

        protected CustomIconAction(int id, int titleRes, int iconRes) {
            super(id, titleRes, iconRes);
        }

        /**
         * Draws random ints until the hex name with ".png" is free in iconsDir, for example
         * "1a2b3c4d.png".
         */
        private static String randomName() {
            String fileName;
            do {
                fileName = Integer.toHexString(AppUtils.randomInt()) + ".png";
            } while(new File(iconsDir + fileName).exists());
            return fileName;
        }

        /**
         * Meant to run after loadCache and after every stored action has been constructed: files
         * still in the set were claimed by none and are deleted. The set is reset to null either
         * way.
         */
        public static void clearCache() {
            if(iconFiles != null && iconFiles.size() != 0) {
                for(String fileName : iconFiles) {
                    new File(iconsDir + fileName).delete();
                }
            }
            iconFiles = null;
        }

        /**
         * Creates the directory and makes it executable for everyone, writes the bitmap as PNG at
         * quality 100 under a fresh name, and makes the file readable for everyone. Any failure
         * returns null, which callers treat as having no icon.
         */
        protected static String saveIcon(Bitmap icon) {
            File dir = new File(iconsDir);
            if(!dir.exists() && (!dir.mkdir() || !dir.setExecutable(true, false))) return null;
            String fileName = randomName();
            File file = new File(iconsDir + fileName);
            try (FileOutputStream os = new FileOutputStream(file)) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, os);

            } catch(Throwable e) {
                Logger.error(e);
                return null;
            }
            file.setReadable(true, false);
            return fileName;
        }

        /**
         * Takes a snapshot of every file name in iconsDir as the starting set of unclaimed icons;
         * a missing directory leaves iconFiles unchanged.
         */
        public static void loadCache() {
            String[] files = new File(iconsDir).list();
            if(null != files) Collections.addAll(iconFiles = new HashSet<String>(files.length), files);
        }
    }

    public static final class ShortcutAction extends ShortcutBaseAction {
        private ShortcutAction() {
            // Catalog entry with no intent, label or icon, so title and icon fall back to the
            // category.
            this((Intent)null, (String)null, (String)null, (String)null);
        }

        public ShortcutAction(Intent intent, String label) {
            this(intent, label, (String)null, (String)null);
        }

        public ShortcutAction(Intent intent, String label, Intent.ShortcutIconResource icon) {
            // A ShortcutIconResource keeps its resource name and package, so the icon is later
            // looked up in that package's resources.
            this(intent, label, icon.resourceName, icon.packageName);
        }

        public ShortcutAction(Intent intent, String label, Bitmap icon, Context context) {
            // The bitmap is saved to a new icon file first. When saving worked, the file path goes
            // to ConfigSync.importPath.
            this(intent, label, saveIcon(icon), null);
            if(null != iconName) ConfigSync.importPath(context, iconsDir + iconName);
        }

        private ShortcutAction(Intent intent, String label, String iconRes, String iconPackage) {
            super(78, intent, label, iconRes, iconPackage);
        }

        private ShortcutAction(ParcelStream in) {
            // The intent is read as a nullable string, unlike ShortcutBaseAction, matching the
            // nullable write in writeFields below.
            this(readNullableIntent(in), Uri.decode(in.readString()), in.readString(), in.readString());
        }

        private static Intent readNullableIntent(ParcelStream in) {
            try {
                return Intent.parseUri(in.readNullableString(), 0);
            } catch(Throwable e) {
                Logger.error(e);
                return null;
            }
        }

        @Override
        public void writeFields(ParcelStream out) {
            try {
                // Writes the id itself instead of calling ShortcutBaseAction.writeFields, so a
                // null intent goes out as a nullable string that readNullableIntent accepts.
                out.writeInt(actionId).writeNullableString(null != intent ? intent.toUri(0) : null).writeString(Uri.encode(label)).writeString(iconName).writeString(iconPackage);
            } catch(Throwable e) {
                Logger.error(e);
            }
        }
    }

    public static final class ShortcutWithArgsAction extends ShortcutBaseAction {
        private ShortcutWithArgsAction(Intent intent, String label, String iconRes, String iconPackage) {
            super(69, intent, label, iconRes, iconPackage);
        }

        private ShortcutWithArgsAction(ParcelStream in) {
            // Id 69 is always turned into ShortcutAction by readAction after this constructor
            // rebuilds the intent.
            this(readIntentWithArgs(in), Uri.decode(in.readString()), in.readString(), in.readString());
        }

        // Buffers store the intent uri split at spaces, preceded by the count of spaces.
        private static Intent readIntentWithArgs(ParcelStream in) {
            // For example, count 2 followed by the pieces "a", "b" and "c" is joined back into "a
            // b c" before parsing.
            boolean isBuffer = in instanceof ParcelBuffer;
            try {
                if(isBuffer) {
                    int argCount = in.readInt();
                    StringBuilder sb = new StringBuilder(in.readString());
                    for(int i = 0; i < argCount; ++i) {
                        sb.append(' ').append(in.readString());
                    }
                    return Intent.parseUri(sb.toString(), 0);
                }
                return Intent.parseUri(in.readString(), 0);
            } catch(Throwable e) {
                Logger.error(e);
                return null;
            }
        }

        @Override
        public void writeFields(ParcelStream out) {
            try {
                String uri = intent.toUri(0);
                // Only ParcelBuffer output carries the space count. Other streams write the uri
                // alone, which matches the non-buffer branch of readIntentWithArgs.
                if(out instanceof ParcelBuffer) {
                    int argCount = 0;
                    // Each found space moves the search one past it, so "a b c" counts 2 and a uri
                    // without spaces counts 0.
                    for(int lastIndex = 0; (lastIndex = uri.indexOf(' ', lastIndex)) != -1; ++lastIndex) {
                        ++argCount;
                    }
                    out.writeInt(actionId).writeInt(argCount).writeString(uri).writeString(Uri.encode(label)).writeString(iconName).writeString(iconPackage);

                } else {
                    out.writeInt(actionId).writeString(uri).writeString(Uri.encode(label)).writeString(iconName).writeString(iconPackage);
                }
            } catch(Throwable e) {
                Logger.error(e);
            }
        }
    }

    public static final class AppAction extends Action {
        /**
         * Null in the catalog entry; when set, the app's label and launcher icon are looked up for
         * the current user.
         */
        public final String packageName;

        private AppAction() {
            this((String)null);
        }

        private AppAction(ParcelStream in) {
            this(in.readString());
        }

        public AppAction(String packageName) {
            super(47, R.string.action_app, R.drawable.ic_app);
            this.packageName = packageName;
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            // Two lines: the title, then the package name indented four spaces, written even when
            // the package is null.
            out.append(indent).append(getTitle(context)).append('\n');
            out.append(indent).append("    ").append(packageName);
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(packageName != null)
                try {
                    return new DrawableWrapper(PackageUtils.getAppIcon(context.getPackageManager(), packageName, UserHelper.getCurrentUserId()));
                } catch(Throwable e) {}
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(packageName != null)
                try {
                    // A failed label lookup shows "<category>: <package>" instead.
                    return PackageUtils.getAppLabel(context.getPackageManager(), packageName, UserHelper.getCurrentUserId());
                } catch(Throwable e) {
                    return super.getTitle(context) + ": " + packageName;
                }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeString(packageName);
        }
    }

    public static class ActivityAction extends Action {
        public final String packageName;
        public final String className;

        private ActivityAction() {
            this((String)null, null);
        }

        private ActivityAction(ParcelStream in) {
            this(in.readString(), in.readString());
        }

        public ActivityAction(String packageName, String className) {
            super(48, R.string.action_activity, R.drawable.ic_activity);
            this.packageName = packageName;
            this.className = className;
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            if(null == className) return super.appendDescription(out, context, indent);
            // Drops the package prefix from a class inside it, keeping the dot: package "a.b" with
            // class "a.b.Main" gives ".Main", while an outside class stays whole.
            String _className = className.startsWith(packageName + ".") ? className.substring(packageName.length()) : className;
            out.append(indent).append(getTitle(context)).append('\n');
            out.append(indent).append("    ").append(packageName).append('/').append(_className);
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            // Icon and label are looked up by package and class name for the current user;
            // failures fall back to the category.
            if(className != null)
                try {
                    return new DrawableWrapper(PackageUtils.getActivityIconByName(context.getPackageManager(), packageName, className, UserHelper.getCurrentUserId()));
                } catch(Throwable e) {}
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(className != null)
                try {
                    return PackageUtils.getActivityLabelByName(context.getPackageManager(), packageName, className, UserHelper.getCurrentUserId());
                } catch(Throwable e) {
                    String _className = className.startsWith(packageName + ".") ? className.substring(packageName.length()) : className;
                    return super.getTitle(context) + ": " + packageName + "/" + _className;
                }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeString(packageName).writeString(className);
        }
    }

    public static class ActivityIntentAction extends Action {
        /**
         * Nullable; its component drives the icon and label lookups, and it is written as a
         * nullable uri string.
         */
        public final Intent intent;

        public ActivityIntentAction(Intent intent) {
            super(76, R.string.action_activity, R.drawable.ic_activity);
            this.intent = intent;
        }

        private ActivityIntentAction(ParcelStream in) {
            this(ShortcutAction.readNullableIntent(in));
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            if(null == intent)
                return super.appendDescription(out, context, indent);

            out.append(indent).append(getTitle(context)).append('\n');
            out.append(indent).append("    ").append(intent.toString());
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(intent != null)
                try {
                    return new DrawableWrapper(PackageUtils.getActivityIcon(context.getPackageManager(), intent.getComponent(), UserHelper.getCurrentUserId()));
                } catch(Throwable e) {}
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(intent != null)
                try {
                    return PackageUtils.getActivityLabel(context.getPackageManager(), intent.getComponent(), UserHelper.getCurrentUserId());
                } catch(Throwable e) {}
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeNullableString(null != intent ? intent.toUri(0) : null);
        }

        /**
         * Returns an ActivityAction for the intent's component, or null when there is no intent or
         * no explicit component.
         */
        public Action toComponentAction() {
            if(null != intent) {
                ComponentName componentName = intent.getComponent();
                if(null != componentName) {
                    return new ActivityAction(componentName.getPackageName(), componentName.getClassName());
                }
            }
            return null;
        }
    }

    public static final class ActivityUserAction extends Action {
        public final Intent intent;
        /**
         * User whose activity is meant. The icon and label use this id, and non-zero ids get a
         * BadgeDrawable on the icon.
         */
        public final int userId;

        public ActivityUserAction(Intent intent, int userId) {
            super(114, R.string.action_activity, R.drawable.ic_activity);
            this.intent = intent;
            this.userId = userId;
        }

        private ActivityUserAction(ParcelStream in) {
            this(ShortcutAction.readNullableIntent(in), in.readInt());
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            if(null == intent)
                return super.appendDescription(out, context, indent);

            out.append(indent).append(getTitle(context)).append('\n');
            out.append(indent).append("    ").append(intent.toString()).append('\n');
            out.append(indent).append("    ").append("User id: ").append(userId);
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(intent != null)
                try {
                    Drawable icon = PackageUtils.getActivityIcon(context.getPackageManager(), intent.getComponent(), userId);
                    if(userId != 0) icon = new BadgeDrawable(icon);
                    return new DrawableWrapper(icon);
                } catch(Throwable e) {}
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(intent != null)
                try {
                    return PackageUtils.getActivityLabel(context.getPackageManager(), intent.getComponent(), userId);
                } catch(Throwable e) {}
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeNullableString(null != intent ? intent.toUri(0) : null).writeInt(userId);
        }

        /**
         * Same conversion as in ActivityIntentAction, but it keeps the user id by building an
         * ActivityComponentAction.
         */
        public Action toComponentAction() {
            if(null != intent) {
                ComponentName componentName = intent.getComponent();
                if(null != componentName) {
                    return new ActivityComponentAction(componentName.getPackageName(), componentName.getClassName(), userId);
                }
            }
            return null;
        }
    }

    public static final class ActivityComponentAction extends Action {
        public final String packageName;
        public final String className;
        public final int userId;

        private ActivityComponentAction(ParcelStream in) {
            this(in.readString(), in.readString(), in.readInt());
        }

        /**
         * Id 113 with package, class and user. The description adds a "User id:" line, and
         * non-zero users get a badged icon.
         */
        public ActivityComponentAction(String packageName, String className, int userId) {
            super(113, R.string.action_activity, R.drawable.ic_activity);
            this.packageName = packageName;
            this.className = className;
            this.userId = userId;
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            if(null == className) return super.appendDescription(out, context, indent);
            String _className = className.startsWith(packageName + ".") ? className.substring(packageName.length()) : className;
            out.append(indent).append(getTitle(context)).append('\n');
            out.append(indent).append("    ").append(packageName).append('/').append(_className).append('\n');
            out.append(indent).append("    ").append("User id: ").append(userId);
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(className != null)
                try {
                    Drawable icon = PackageUtils.getActivityIconByName(context.getPackageManager(), packageName, className, userId);
                    if(userId != 0) icon = new BadgeDrawable(icon);
                    return new DrawableWrapper(icon);
                } catch(Throwable e) {}
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(className != null)
                try {
                    return PackageUtils.getActivityLabelByName(context.getPackageManager(), packageName, className, userId);
                } catch(Throwable e) {
                    String _className = className.startsWith(packageName + ".") ? className.substring(packageName.length()) : className;
                    return super.getTitle(context) + ": " + packageName + "/" + _className;
                }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeString(packageName).writeString(className).writeInt(userId);
        }
    }

    public static final class PenAction extends Action {
        public PenAction() {
            // Id 39 has no fields.
            super(39, R.string.action_pen, R.drawable.ic_pen);
        }
    }

    public static final class PieAction extends Action {
        private PieAction() {
            // Id 51; filterActions removes it for flags 1, 3, 4 and 6, and sendBroadcast never
            // sends it.
            super(51, R.string.action_pie, R.drawable.ic_pie);
        }
    }

    public static final class VibrateAction extends Action {
        /**
         * Zero or less counts as unset; a positive value is appended to the description, for
         * example ": 200".
         */
        public final int durationMs;

        private VibrateAction() {
            this(0);
        }

        public VibrateAction(int durationMs) {
            super(92, R.string.action_vibrate, R.drawable.ic_vibrate);
            this.durationMs = durationMs;
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            if(durationMs <= 0) return super.appendDescription(out, context, indent);

            out.append(indent).append(getTitle(context)).append(": ").append(durationMs);
            return out;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(durationMs);
        }
    }

    public static final class PlaySoundAction extends Action {
        /**
         * Ringtone title cached after the first lookup in getTitle, including the "-" placeholder
         * after a failure.
         */
        private CharSequence ringtoneTitle = null;
        /**
         * Null is unset, an empty string means stop playback, and anything else is parsed as a
         * ringtone uri.
         */
        public final String soundUri;
        public final int volume;
        public final boolean repeat;

        private PlaySoundAction() {
            this(null, 0, false);
        }

        private PlaySoundAction(ParcelStream in) {
            // The repeat flag is stored as an int and counts as true only when it is exactly 1.
            this(in.readNullableString(), in.readInt(), in.readInt() == 1);
        }

        public PlaySoundAction(String soundUri, int volume, boolean repeat) {
            super(93, R.string.action_play_sound, R.drawable.ic_play_sound);
            this.soundUri = soundUri;
            this.volume = volume;
            this.repeat = repeat;
        }

        @Override
        public Drawable getIcon(Context context) {
            // An empty uri shows the stop icon, otherwise repeat shows the repeat icon; a null uri
            // without repeat uses the category icon.
            if(soundUri != null && soundUri.length() == 0)
                return context.getResources().getDrawable(R.drawable.ic_stop_play_sound);
            else if(repeat)
                return context.getResources().getDrawable(R.drawable.ic_play_sound_repeat);
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(soundUri == null)
                return super.getTitle(context);
            else if(soundUri.length() == 0)
                return context.getText(R.string.stop_play_sound);

            // The first lookup stores the result; a failure logs and stores "-", so the failing
            // lookup is not retried on every call.
            if(null == ringtoneTitle)
                try {
                    ringtoneTitle = RingtoneManager.getRingtone(context, Uri.parse(soundUri)).getTitle(context);
                } catch(Throwable e) {
                    Logger.error(e);
                    ringtoneTitle = "-";
                }
            return super.getTitle(context) + ": " + ringtoneTitle;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeNullableString(soundUri).writeInt(volume).writeInt(repeat ? 1 : 0);
        }
    }

    public static final class NotifyAction extends Action {
        /**
         * Notification id handed over with the text; null text shows the category title.
         */
        public final int notifyId;
        public final String notifyText;

        private NotifyAction() {
            this(0, null);
        }

        public NotifyAction(int notifyId, String notifyText) {
            super(109, R.string.action_notify, R.drawable.ic_notify);
            this.notifyId = notifyId;
            this.notifyText = notifyText;
        }

        private NotifyAction(ParcelStream in) {
            this(in.readInt(), in.readNullableString());
        }

        @Override
        public CharSequence getTitle(Context context) {
            return null == notifyText ? super.getTitle(context) : super.getTitle(context) + ": " + notifyText;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(notifyId).writeNullableString(notifyText);
        }
    }

    private static final class NotifyParcel extends Action {
        public final int notifyId;
        public final String notifyText;

        private NotifyParcel(int notifyId, String notifyText) {
            super(57, R.string.action_notify, R.drawable.ic_notify);
            this.notifyId = notifyId;
            this.notifyText = notifyText;
        }

        private NotifyParcel(ParcelStream in) {
            // Id 57 stores the text Uri-encoded, and a null string becomes "" before conversion to
            // NotifyAction.
            this(in.readInt(), readText(in));
        }

        private static String readText(ParcelStream src) {
            String text = src.readString();
            // For example, "a%20b" decodes to "a b".
            return null != text ? Uri.decode(text) : "";
        }

        private NotifyAction toNotifyAction() {
            return new NotifyAction(notifyId, notifyText);
        }
    }

    public static final class ToastAction extends Action {
        /**
         * Null shows the category title; otherwise the title reads "<category>: <text>".
         */
        public final String text;

        private ToastAction() {
            this((String)null);
        }

        private ToastAction(ParcelStream in) {
            this(in.readNullableString());
        }

        public ToastAction(String text) {
            super(111, R.string.action_toast, R.drawable.ic_toast);
            this.text = text;
        }

        @Override
        public CharSequence getTitle(Context context) {
            return null == text ? super.getTitle(context) : super.getTitle(context) + ": " + text;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeNullableString(text);
        }
    }

    private static final class ToastParcel extends Action {
        public final String text;

        private ToastParcel(ParcelStream in) {
            // Id 91 turns into ToastAction with the decoded text, or "" when nothing was stored.
            this(readText(in));
        }

        private ToastParcel(String text) {
            super(91, R.string.action_toast, R.drawable.ic_toast);
            this.text = text;
        }

        private static String readText(ParcelStream src) {
            String text = src.readString();
            return null != text ? Uri.decode(text) : "";
        }

        private ToastAction toToastAction() {
            return new ToastAction(text);
        }
    }

    public static final class SpeechAction extends Action {
        /**
         * Null is unset, and an empty string means stop speaking, which has its own icon and
         * title.
         */
        public final String speechText;

        private SpeechAction() {
            this((String)null);
        }

        private SpeechAction(ParcelStream in) {
            this(in.readNullableString());
        }

        public SpeechAction(String text) {
            super(110, R.string.action_speech, R.drawable.ic_speech);
            this.speechText = text;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(null != speechText && speechText.length() == 0)
                return context.getResources().getDrawable(R.drawable.ic_stop_speech);
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(null == speechText) return super.getTitle(context);
            if(speechText.length() == 0) return context.getText(R.string.stop_speech);
            return super.getTitle(context) + ": " + speechText;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeNullableString(speechText);
        }
    }

    private static final class SpeechParcel extends Action {
        public final String speechText;

        private SpeechParcel(ParcelStream in) {
            // Id 58 turns into SpeechAction with the decoded text, or "" when the stored string
            // was null.
            this(readText(in));
        }

        private SpeechParcel(String text) {
            super(58, R.string.action_speech, R.drawable.ic_speech);
            this.speechText = text;
        }

        private static String readText(ParcelStream src) {
            String text = src.readString();
            return null != text ? Uri.decode(text) : "";
        }

        private SpeechAction toSpeechAction() {
            return new SpeechAction(speechText);
        }
    }

    public static final class ReadClipboardAction extends Action {
        public ReadClipboardAction() {
            super(59, R.string.action_read_clipboard, R.drawable.ic_read_clipboard);
        }
    }

    public static final class SubGesturesAction extends Action implements ProOnlyAction {
        /**
         * Slot titles for the five sub-gestures, in the same order as the actions array: hold,
         * swipe left, right, up, down.
         */
        public static final int[] titles = new int[] {
            R.string.gesture_hold,
            R.string.gesture_swipe_left,
            R.string.gesture_swipe_right,
            R.string.gesture_swipe_up,
            R.string.gesture_swipe_down
        };

        /**
         * Five references to the shared NoneAction. The no-argument constructor keeps this array
         * itself instead of copying it.
         */
        public static final Action[] defaultActions = new Action[] {
                Action.getNoneAction(),
                Action.getNoneAction(),
                Action.getNoneAction(),
                Action.getNoneAction(),
                Action.getNoneAction()
        };

        /**
         * One action per slot in titles order. The reader expects exactly five entries, each
         * written and read with its id first.
         */
        public final Action[] actions;

        public SubGesturesAction() {
            this(defaultActions);
        }

        private SubGesturesAction(ParcelStream in) {
            // Reads the five slot actions in order, matching the loop in writeFields.
            this(new Action[] { in.readAction(), in.readAction(), in.readAction(), in.readAction(), in.readAction() });
        }

        public SubGesturesAction(Action[] actions) {
            super(107, R.string.action_sub_gestures, R.drawable.ic_sub_gesture);
            this.actions = actions;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            for(Action action : actions) {
                // Each slot is written through its own writeFields, which starts with that
                // action's id.
                action.writeFields(out);
            }
        }
    }

    public static final class GesturePointerAction extends Action implements LevelProvider {
        /**
         * 0 is unset and shows only the category title; other values pick a label from the
         * Settings.LabelIds table.
         */
        public final int pointer;

        private GesturePointerAction(int pointer) {
            super(106, R.string.action_gesture_pointer, R.drawable.ic_gesture_pointer);
            this.pointer = pointer;
        }

        public static CharSequence pointerLabel(Context context, int level) {
            int[] ids = Settings.LabelIds.labelIds;
            // A level at or past the table's end uses entry 0's label.
            return context.getText(ids[level >= ids.length ? 0 : level]);
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            return pointerLabel(context, level);
        }

        @Override
        public int getLevelCount() {
            return Settings.LabelIds.labelIds.length;
        }

        @Override
        public Action withLevel(int level) {
            return new GesturePointerAction(level);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(pointer == 0) return super.getTitle(context);
            return super.getTitle(context) + ": " + pointerLabel(context, pointer);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(pointer);
        }
    }

    private static final class CollectionAction extends Action {
        private CollectionAction() {
            // Id 79 is private and reached only through the catalog; flag 7 removes it from the
            // filtered list.
            super(79, R.string.action_action_collection, R.drawable.ic_action_collection);
        }
    }

    public static final class EditableAction extends CustomIconAction implements ProOnlyAction {
        /**
         * Set only in the system uid process, like ShortcutBaseAction.cachedIcon.
         */
        private Drawable cachedIcon = null;
        /**
         * Wrapped action; readAction rebuilds it before the label and icon fields.
         */
        public final Action action;

        private final String label;
        /**
         * Drawable resource name looked up in this app's own package.
         */
        private final String iconResName;
        /**
         * File name in iconsDir; the constructor takes it out of the unclaimed set so clearCache
         * keeps it.
         */
        private final String iconFile;

        private EditableAction() {
            this(null, null, null, null);
        }

        public EditableAction(Action action) {
            this(action, null, null, null);
        }

        private EditableAction(Action action, String label, String iconResName, String iconFile) {
            super(72, R.string.action_editable_action, R.drawable.ic_edit);
            this.action = action;
            this.label = label;
            this.iconResName = iconResName;
            this.iconFile = iconFile;
            if(null != iconFiles && iconFile != null) iconFiles.remove(iconFile);
        }

        private EditableAction(ParcelStream in) {
            this(in.readAction(), Uri.decode(in.readString()), in.readString(), in.readString());
        }

        public boolean hasIcon() {
            return iconResName != null || iconFile != null;
        }

        public boolean hasLabel() {
            return label != null;
        }

        /**
         * Keeps only one wrapper level when the new action is itself an EditableAction. This label
         * wins unless null, and this icon wins if set, otherwise the other's is kept. For example,
         * this with label "X" and no icon plus another with label "Y" and icon file "f.png" gives
         * label "X" with "f.png".
         */
        public EditableAction withAction(Action action) {
            if(action.actionId == 72) {
                EditableAction another = (EditableAction)action;
                return iconResName != null || iconFile != null
                        ? new EditableAction(another.action, label == null ? another.label : label, iconResName, iconFile)
                        : new EditableAction(another.action, label == null ? another.label : label, another.iconResName, another.iconFile);

            } else {
                return new EditableAction(action, label, iconResName, iconFile);
            }
        }

        public EditableAction withoutIcon() {
            // Clears both icon fields, so getIcon falls back to the wrapped action's icon.
            return new EditableAction(action, label, null, null);
        }

        public EditableAction withBitmapIcon(Bitmap icon, Context context) {
            // Saves the bitmap as a new icon file; when saving succeeds, the path goes to
            // ConfigSync.importPath. A failed save leaves the result without an icon.
            EditableAction res = new EditableAction(action, label, null, saveIcon(icon));
            if(null != res.iconFile) ConfigSync.importPath(context, iconsDir + res.iconFile);
            return res;
        }

        public EditableAction withIconFile(String fileName) {
            return new EditableAction(action, label, null, fileName);
        }

        public EditableAction withIconRes(String resName) {
            return new EditableAction(action, label, resName, null);
        }

        public EditableAction withLabel(String label) {
            return new EditableAction(action, label, iconResName, iconFile);
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            // Describes the wrapped action directly, so the custom label does not appear in the
            // text form.
            return action != null ? action.appendDescription(out, context, indent) : super.appendDescription(out, context, indent);
        }

        @Override
        public Drawable getIcon(Context context) {
            if(cachedIcon != null) return cachedIcon;

            // Order of lookup: named resource, then icon file, then the wrapped action's icon,
            // then the category icon. An unresolved name or a missing file just moves on to the
            // next source.
            if(null != iconResName) {
                Resources res = context.getResources();
                int resId = res.getIdentifier(iconResName, "drawable", PACKAGE_NAME);
                if(resId > 0) {
                    Drawable icon = res.getDrawable(resId);
                    if(null != icon) return icon;
                }
            }

            if(null != iconFile) {
                Drawable icon = DataSource.loadDrawable(iconsDir + iconFile);
                if(null != icon) {
                    Drawable res = new DrawableWrapper(icon);
                    if(DataSource.isSystemUid) cachedIcon = res;
                    return res;
                }
            }

            if(null != action)
                return action.getIcon(context);
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Custom label first, then the wrapped action's title, then the category title.
            return label != null ? label : null != action ? action.getTitle(context) : super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            // The nested action is written through writeAction and the label Uri-encoded, matching
            // the stream constructor's decode.
            out.writeAction(action).writeString(Uri.encode(label)).writeString(iconResName).writeString(iconFile);
        }
    }

    public static class ShellCommandAction extends CommandAction {
        /**
         * Cached split of command, built on the first getLines call.
         */
        private String[] lines = null;
        /**
         * Only changes the description prefix here, "#: " when set and "$: " otherwise.
         */
        public final boolean hidden;
        public final String command;

        private ShellCommandAction() {
            this(false, false, null);
        }

        /**
         * Private path that lets the id vary while sharing the field layout.
         */
        private ShellCommandAction(int id, boolean enabled, boolean hidden, String command) {
            super(id, enabled);
            this.hidden = hidden;
            this.command = command;
        }

        private ShellCommandAction(ParcelStream in) {
            // Reads enabled (written by CommandAction), hidden and the nullable command, in the
            // order of the writeFields chain.
            this(in.readInt() != 0, in.readInt() != 0, in.readNullableString());
        }

        public ShellCommandAction(boolean enabled, boolean hidden, String command) {
            this(100, enabled, hidden, command);
        }

        /**
         * Splits on CR and LF; StringTokenizer drops empty tokens, so "a\r\n\r\nb" gives ["a",
         * "b"]. A null command returns null.
         */
        public String[] getLines() {
            if(null != command && lines == null) {
                StringTokenizer st = new StringTokenizer(command, "\r\n");
                int length = st.countTokens();
                lines = new String[length];
                for(int i = 0; i < length; ++i) lines[i] = st.nextToken();
            }
            return lines;
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            String[] lines = getLines();
            // Uses titleRes directly to avoid getTitle, which would repeat the whole command after
            // the title.
            out.append(indent).append(context.getText(titleRes));
            if(null != lines && lines.length > 0) {
                out.append(hidden ? " #: " : " $: ").append(lines[0]);
                if(lines.length > 1) {
                    for(int i = 1; i < lines.length; ++i)
                        out.append('\n').append(indent).append("    ").append(lines[i]);
                }
            }
            return out;
        }

        @Override
        public CharSequence getTitle(Context context) {
            return command == null ? super.getTitle(context) : super.getTitle(context) + ": " + command;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(hidden ? 1 : 0).writeNullableString(command);
        }

        public String getCommand() {
            return command;
        }
    }

    public static final class ExecCommandAction extends CommandAction {
        /**
         * Cached by splitLines; lines are trimmed, unlike ShellCommandAction.getLines.
         */
        private String[] lines = null;
        public final String script;

        private ExecCommandAction(ParcelStream in) {
            // Id 61 holds the script Uri-encoded after the enabled flag; readAction keeps this
            // class, and toShellAction converts it.
            this(in.readInt() != 0, Uri.decode(in.readString()));
        }

        private ExecCommandAction(boolean enabled, String script) {
            super(61, enabled);
            this.script = script;
        }

        public ShellCommandAction toShellAction() {
            // Converts with hidden false and the script as the command.
            return new ShellCommandAction(enabled, false, script);
        }

        String[] splitLines() {
            if(null != script && lines == null) {
                StringTokenizer st = new StringTokenizer(script, "\r\n");
                int length = st.countTokens();
                lines = new String[length];
                // For example, "  ls \n\n pwd" becomes ["ls", "pwd"].
                for(int i = 0; i < length; ++i) lines[i] = st.nextToken().trim();
            }
            return lines;
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            String[] lines = splitLines();
            out.append(indent).append(context.getText(titleRes));
            if(null != lines && lines.length > 0) {
                out.append(": ").append(lines[0]);
                if(lines.length > 1) {
                    for(int i = 1; i < lines.length; ++i)
                        out.append('\n').append(indent).append("    ").append(lines[i]);
                }
            }
            return out;
        }

        @Override
        public CharSequence getTitle(Context context) {
            return script == null ? super.getTitle(context) : super.getTitle(context) + ": " + script;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeString(Uri.encode(script));
        }
    }

    public static abstract class CommandAction extends Action implements ProOnlyAction {
        /**
         * Written right after the id, ahead of the subclass fields.
         */
        public final boolean enabled;

        protected CommandAction(int id, boolean enabled) {
            super(id, R.string.action_command, R.drawable.ic_command);
            this.enabled = enabled;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(enabled ? 1 : 0);
        }
    }

    public static final class DelayAction extends Action implements ProOnlyAction {
        /**
         * -1 means unset; other values are milliseconds and shown as "<n>ms".
         */
        public final int delayMs;

        private DelayAction() {
            this(-1);
        }

        public DelayAction(int delayMs) {
            super(54, R.string.action_delay, R.drawable.ic_delay);
            this.delayMs = delayMs;
        }

        private DelayAction(ParcelStream in) {
            this(in.readInt());
        }

        @Override
        public CharSequence getTitle(Context context) {
            return delayMs == -1 ? super.getTitle(context) : super.getTitle(context) + ": " + delayMs + "ms";
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(delayMs);
        }
    }

    public static final class AbortAction extends Action implements ProOnlyAction {
        private AbortAction() {
            super(102, R.string.action_abort, R.drawable.ic_abort);
        }
    }

    public static final class StopAllAction extends Action {
        private StopAllAction() {
            super(112, R.string.action_stop_all, R.drawable.ic_stop_all);
        }
    }

    public static final class RepeatAction extends Action implements ProOnlyAction {
        /**
         * -1 means unset and shows only the category title; values above 0 add the repeat badge to
         * the body's icon.
         */
        public final int count;
        /**
         * Never null from the stream constructor's readAction or from the no-argument constructor,
         * since appendDescription, getIcon and getTitle use it without checks.
         */
        public final Action body;

        private RepeatAction() {
            this(-1, Action.getNoneAction());
        }

        public RepeatAction(int count, Action body) {
            super(101, R.string.action_repeat, R.drawable.ic_repeat);
            this.count = count;
            this.body = body;
        }

        private RepeatAction(ParcelStream in) {
            this(in.readInt(), in.readAction());
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            // For example, count 3 gives "<category>(3)", then "{", the body indented four spaces,
            // and "}".
            out.append(indent).append(super.getTitle(context)).append('(').append(count).append(")\n");
            out.append(indent).append("{\n");
            body.appendDescription(out, context, indent + "    ").append('\n');
            out.append(indent).append('}');
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            if(count <= 0) return super.getIcon(context);
            return new CornerOverlayDrawable(body.getIcon(context), context.getResources().getDrawable(R.drawable.ic_repeat_corner), 0.8f);
        }

        @Override
        public CharSequence getTitle(Context context) {
            return count == -1 ? super.getTitle(context) : super.getTitle(context) + ": " + body.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(count).writeAction(body);
        }
    }

    public static final class SavedMultiAction extends Action implements ProOnlyAction {
        /**
         * Lazily creates the repository of saved multi-actions, reached only through store().
         */
        private static final LazyValue<ActionRepository> multiActionStore = new LazyValue<ActionRepository>() {
            @Override
            protected ActionRepository create() {
                return new ActionRepository(ACTION_PREFIX + "MULTI_ACTION", PREFS_PREFIX + "multi_actions");
            }
        };

        /**
         * -1 means unset; non-negative values are keys into store().
         */
        public final int multiActionId;

        private SavedMultiAction() {
            this(-1);
        }

        public SavedMultiAction(int multiActionId) {
            super(84, R.string.action_saved_multi_action, R.drawable.ic_saved_multi_action);
            this.multiActionId = multiActionId;
        }

        /**
         * Synchronized the same way as CustomPanelAction.store, so all callers share one
         * repository.
         */
        public static ActionRepository store() {
            synchronized(multiActionStore) {
                return multiActionStore.get();
            }
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            if(multiActionId >= 0) {
                ActionGroup group = store().get(multiActionId);
                if(null != group) {
                    out.append(indent).append(getTitle(context)).append('(').append(super.getTitle(context)).append("): ");

                    // Past maxIndentLength only a "..." line follows the header, so groups that
                    // reference each other do not recurse without end.
                    if(indent.length() > MultiAction.maxIndentLength) {
                        out.append('\n').append(indent).append("    ").append("...");
                        return out;
                    }

                    Action[] actions = group.actions;
                    if(null != actions) {
                        String innerIndent = indent + "    ";
                        for(Action action : actions) {
                            out.append('\n');
                            action.appendDescription(out, context, innerIndent);
                        }
                    }
                    return out;
                }
            }
            return super.appendDescription(out, context, indent);
        }

        @Override
        public Drawable getIcon(Context context) {
            if(multiActionId >= 0) {
                ActionGroup group = store().get(multiActionId);
                // A found group with actions gets a MultiIconDrawable of its members with a small
                // save badge.
                if(null != group && null != group.actions)
                    return new MultiIconDrawable(context, group.actions, context.getResources().getDrawable(R.drawable.ic_save_small));
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(multiActionId >= 0) {
                ActionGroup group = store().get(multiActionId);
                // Stored group name; a missing id logs a warning and shows the category title.
                if(null != group) return group.name;
                Logger.warn("Saved multi-action id not found: " + multiActionId);
            }
            return super.getTitle(context);
        }

        @Override
        public Drawable getIconForMenu(Context context) {
            return super.getIcon(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(multiActionId);
        }

        /**
         * Throws RuntimeException when the id is not stored, for example after the group was
         * deleted.
         */
        public Action[] getActions() {
            ActionGroup group = store().get(multiActionId);
            if(null == group) throw new RuntimeException("Multi-action not exists!");
            return group.actions;
        }
    }

    public static final class LegacySavedMultiAction extends Action implements ProOnlyAction {
        /**
         * Directory name kept as a constant; resolve does not read it.
         */
        private static final String listsDir = BASE_PATH + "lists/";
        private final String hexId;

        private LegacySavedMultiAction(String hexId) {
            super(50, R.string.action_saved_multi_action, R.drawable.ic_saved_multi_action);
            this.hexId = hexId;
        }

        Action resolve() {
            // Parses the hex id, so "1f" gives SavedMultiAction(31); a null id gives NoneAction.
            return null != hexId ? new SavedMultiAction(Integer.parseInt(hexId, 16)) : Action.getNoneAction();
        }
    }

    public static final class MultiAction extends Action implements ProOnlyAction {
        // Nested descriptions deeper than this are cut short.
        static final int maxIndentLength = 40;
        /**
         * Run order is array order. Null from the no-argument constructor is written as count 0
         * and reads back as an empty array.
         */
        public final Action[] actions;

        private MultiAction() {
            this((Action[])null);
        }

        private MultiAction(ParcelStream in) {
            this(readActions(in));
        }

        public MultiAction(List<Action> actions) {
            this(actions.toArray(new Action[actions.size()]));
        }

        public MultiAction(Action[] actions) {
            super(63, R.string.action_multi_action, R.drawable.ic_multi_action);
            this.actions = actions;
        }

        /**
         * A count of zero or less gives an empty array; otherwise that many actions are read in
         * order.
         */
        private static Action[] readActions(ParcelStream in) {
            int count = in.readInt();
            if(count <= 0) return new Action[0];
            ArrayList<Action> res = new ArrayList<Action>();
            for(int i = 0; i < count; ++i) res.add(in.readAction());
            return res.toArray(new Action[res.size()]);
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            if(null != actions) {
                // Children share the caller's indent, one per line. Past maxIndentLength only the
                // category title is written.
                if(indent.length() > maxIndentLength) {
                    out.append(indent).append(super.getTitle(context));
                    return out;
                }
                for(int i = 0; i < actions.length; ++i) {
                    if(i != 0) out.append('\n');
                    actions[i].appendDescription(out, context, indent);
                }
            }
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            // Non-empty lists draw a combined icon of their members; empty or null lists use the
            // category icon.
            if(null != actions && actions.length != 0) return new MultiIconDrawable(context, actions);
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Joins child titles inside brackets, so two children titled A and B give "[ A B ]".
            if(null != actions && actions.length != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append('[');
                for(Action action : actions) {
                    sb.append(' ').append(action.getTitle(context));
                }
                return sb.append(" ]");
            }
            return super.getTitle(context);
        }

        @Override
        public Drawable getIconForMenu(Context context) {
            return super.getIcon(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            if(null != actions) {
                out.writeInt(actions.length);
                for(Action action : actions) out.writeAction(action);
            } else {
                // Writing 0 for a null list keeps the count the reader expects.
                out.writeInt(0);
            }
        }
    }

    public static final class ConditionalAction extends Action implements ProOnlyAction {
        private static final Condition.InvalidCondition emptyCondition = new Condition.InvalidCondition();

        public final Condition condition;
        public final Action thenAction;
        public final Action elseAction;

        private ConditionalAction() {
            this(null, null, null);
        }

        public ConditionalAction(Condition condition, Action thenAction, Action elseAction) {
            super(62, R.string.action_conditional, R.drawable.ic_conditional);
            // Null parts are replaced by emptyCondition and NoneAction, which lets every other
            // method use the three fields without null checks.
            this.condition = condition != null ? condition : emptyCondition;
            this.thenAction = thenAction != null ? thenAction : Action.getNoneAction();
            this.elseAction = elseAction != null ? elseAction : Action.getNoneAction();
        }

        private ConditionalAction(ParcelStream in) {
            // Reads the condition first, then the then and else actions, the same order
            // writeFields uses.
            this(Condition.read(in), in.readAction(), in.readAction());
        }

        @Override
        protected StringBuilder appendDescription(StringBuilder out, Context context, String indent) {
            // Writes "if <condition>" and a braced then block indented four spaces; the else block
            // is added only when the else branch is not NoneAction.
            out.append(indent).append("if ").append(condition.describe(context)).append('\n');
            out.append(indent).append("{\n");
            thenAction.appendDescription(out, context, indent + "    ").append('\n');
            out.append(indent).append('}');
            if(elseAction.actionId != 1) {
                out.append('\n');
                out.append(indent).append("else\n");
                out.append(indent).append("{\n");
                elseAction.appendDescription(out, context, indent + "    ").append('\n');
                out.append(indent).append('}');
            }
            return out;
        }

        @Override
        public Drawable getIcon(Context context) {
            // Puts the branches' menu icons into the two halves of a ConditionalIconDrawable and
            // leaves null where a branch is NoneAction. With both branches empty, the category
            // icon is used.
            if(thenAction.actionId != 1) {
                if(elseAction.actionId != 1)
                    return new ConditionalIconDrawable(null,
                            thenAction.getIconForMenu(context), null,
                            elseAction.getIconForMenu(context),
                            context.getResources().getDrawable(R.drawable.ic_conditional_half));

                return new ConditionalIconDrawable(null,
                        thenAction.getIconForMenu(context), null, null,
                        context.getResources().getDrawable(R.drawable.ic_conditional_half));

            } else if(elseAction.actionId != 1) {
                return new ConditionalIconDrawable(null,
                        null, null,
                        elseAction.getIconForMenu(context),
                        context.getResources().getDrawable(R.drawable.ic_conditional_half));
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Uses the category title when the condition has no name resource or both branches are
            // NoneAction.
            if(condition.nameRes == 0
                    || thenAction.actionId == 1 && elseAction.actionId == 1) return super.getTitle(context);

            // For example, "if <cond> { A }" without an else branch, and "if <cond> { A } else { B
            // }" with one.
            return elseAction.actionId == 1
                    ? "if " + condition.describe(context)
                    + " { " + thenAction.getTitle(context) + " }"
                    : "if " + condition.describe(context)
                    + " { " + thenAction.getTitle(context)
                    + " } else { " + elseAction.getTitle(context) + " }";
        }

        @Override
        public Drawable getIconForMenu(Context context) {
            return super.getIcon(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            // The condition writes itself through Condition.write, and Condition.read in the
            // stream constructor must read the same layout.
            condition.write(out);
            out.writeAction(thenAction).writeAction(elseAction);
        }
    }

    public static final class SuccessiveAdjustAction extends Action {
        /**
         * 0 is screen filter alpha, 1 is brightness, 2 to 12 are volume streams at level - 3, 13
         * is scrolling and 14 is the caret; -1 is unset.
         */
        public final int level;
        /**
         * Direction; for the caret, true means left.
         */
        public final boolean increase;

        private SuccessiveAdjustAction() {
            this(-1, false);
        }

        public SuccessiveAdjustAction(int level, boolean increase) {
            super(86, R.string.action_successive_adjust, R.drawable.ic_successive_adjust);
            this.level = level;
            this.increase = increase;
        }

        /**
         * Level 13 gives scroll up or down, level 14 caret left or right, and any other level
         * adjust up or down.
         */
        public static CharSequence adjustLabel(Context context, int level, boolean increase) {
            switch(level) {
                case 13:
                    return context.getText(increase ? R.string.scroll_up : R.string.scroll_down);
                case 14:
                    return context.getText(increase ? R.string.caret_left : R.string.caret_right);
            }
            return context.getText(increase ? R.string.adjust_up : R.string.adjust_down);
        }

        public static CharSequence levelLabel(Context context, int level) {
            switch(level) {
                case 0:  return context.getText(R.string.adjust_screen_filter_alpha);
                case 1:  return context.getText(R.string.adjust_brightness);
                case 13: return context.getText(R.string.adjust_scroll);
                case 14: return context.getText(R.string.adjust_caret);
            }
            // Other levels are streams shifted by 3, so level 5 gives the label of stream 2.
            return VolumeStreams.getStreamLabel(context, level - 3);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Levels 0 to 12 fill the up_f or down_f format with levelLabel; 13 and 14 have direct
            // labels; anything else, including -1, shows the category title.
            switch(level) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return increase ? context.getString(R.string.up_f, levelLabel(context, level))
                            : context.getString(R.string.down_f, levelLabel(context, level));

                case 13: return context.getText(increase ? R.string.scroll_up : R.string.scroll_down);
                case 14: return context.getText(increase ? R.string.caret_left : R.string.caret_right);
            }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(level).writeInt(increase ? 1 : 0);
        }
    }

    public static final class FastScrollAction extends Action implements LevelProvider {
        /**
         * 0 scrolls to top, 1 to bottom; the catalog's -1 shows the category title and icon.
         */
        public final int direction;

        private FastScrollAction() {
            this(-1);
        }

        public FastScrollAction(int direction) {
            super(64, R.string.action_fast_scroll, R.drawable.ic_fast_scroll);
            this.direction = direction;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            return context.getText(level == 0 ? R.string.scroll_to_top : R.string.scroll_to_bottom);
        }

        @Override
        public int getLevelCount() {
            return 2;
        }

        @Override
        public Action withLevel(int level) {
            // Level 0 gives 0 and every other level gives 1.
            return new FastScrollAction(level == 0 ? 0 : 1);
        }

        @Override
        public Drawable getIcon(Context context) {
            switch(direction) {
                case 0: return context.getResources().getDrawable(R.drawable.ic_scroll_to_top);
                case 1: return context.getResources().getDrawable(R.drawable.ic_scroll_to_bottom);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            switch(direction) {
                case 0: return context.getText(R.string.scroll_to_top);
                case 1: return context.getText(R.string.scroll_to_bottom);
            }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(direction);
        }
    }

    // Levels: 0 screen filter alpha, 1 brightness, from 2 on volume streams (level - 3).
    public static final class AdjustAction extends Action {
        /**
         * Kind of value adjusted, as in the level list above the class; -1 is unset.
         */
        public final int level;
        /**
         * -1 steps up, -2 steps down, and any other number is a target value shown after the
         * label.
         */
        public final int value;

        private AdjustAction() {
            this(-1, 0);
        }

        public AdjustAction(int level, int value) {
            super(89, R.string.action_adjust, R.drawable.ic_adjust);
            this.level = level;
            this.value = value;
        }

        /**
         * Level 0 tops out at 15, level 1 at LevelHelper.MAX_BRIGHTNESS, level 2 at 0, and streams
         * at their own maximum volume for level - 3.
         */
        public static int getMaxLevel(Context context, int level) {
            switch(level) {
                case 0: return 15;
                case 1: return LevelHelper.MAX_BRIGHTNESS;
                case 2: return 0;
                default: return VolumeStreams.getMaxVolume(context, level - 3);
            }
        }

        /**
         * The screen filter starts at 1, brightness at LevelHelper.MIN_BRIGHTNESS, and all others
         * at 0; with getMaxLevel, level 0 spans 1 to 15.
         */
        public static int getMinLevel(int level) {
            switch(level) {
                case 0: return 1;
                case 1: return LevelHelper.MIN_BRIGHTNESS;
                default: return 0;
            }
        }

        public static CharSequence levelText(Context context, int level) {
            switch(level) {
                case 0: return context.getText(R.string.adjust_screen_filter_alpha);
                case 1: return context.getText(R.string.adjust_brightness);
            }
            return VolumeStreams.getStreamLabel(context, level - 3);
        }

        public static int getModeCount(int level) {
            // Level 2 offers two modes, up and down, with no set-level mode; every other level
            // offers three.
            return level != 2 ? 3 : 2;
        }

        public static CharSequence modeLabel(Context context, int mode) {
            // Mode 0 is up, mode 1 is down, and any other mode means set a level.
            switch(mode) {
                case 0: return context.getText(R.string.adjust_up);
                case 1: return context.getText(R.string.adjust_down);
            }
            return context.getText(R.string.set_level);
        }

        public static int getCurrentLevel(Context context, int level) {
            // Levels 0 and 2 report -1 because no current value is read for them; brightness and
            // streams are read live.
            switch(level) {
                case 0:
                case 2:
                    return -1;
                case 1:
                    return LevelHelper.getBrightness(context);
                default:
                    return VolumeStreams.getVolume(context, level - 3);
            }
        }

        @Override
        public Drawable getIcon(Context context) {
            if(level < 0) return super.getIcon(context);

            switch(level) {
                case 0: return context.getResources().getDrawable(R.drawable.ic_screen_filter);
                // Brightness shows the down icon only when value is -2; up and set-level share the
                // up icon.
                case 1: return context.getResources().getDrawable(value == -2 ? R.drawable.ic_brightness_down : R.drawable.ic_brightness_up);
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    // Stream levels show the down icon for -2, the mute icon for 0, and the up
                    // icon otherwise, including targets above zero.
                    switch(value) {
                        case -2: return context.getResources().getDrawable(R.drawable.ic_volume_down);
                        case 0:  return context.getResources().getDrawable(R.drawable.ic_volume_mute);
                        default: return context.getResources().getDrawable(R.drawable.ic_volume_up);
                    }
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(level < 0)     return super.getTitle(context);
            if(value == -2)   return context.getString(R.string.down_f, levelText(context, level));
            if(value == -1)   return context.getString(R.string.up_f, levelText(context, level));

            // A target value is shown after the label, so level 1 with value 120 gives
            // "<brightness label>: 120".
            return levelText(context, level) + ": " + value;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(level).writeInt(value);
        }
    }

    public static final class SetVariableAction extends Action implements ProOnlyAction {
        /**
         * Parsed form of expression, built on the first evaluate and reused afterwards.
         */
        private Expression compiled = null;
        public final String variable;
        /**
         * One of "=", "+=" or "-=". Any other value makes apply throw.
         */
        public final String operator;
        public final String expression;

        private SetVariableAction() {
            this(null, null, null);
        }

        private SetVariableAction(ParcelStream in) {
            this(in.readString(), in.readString(), in.readNullableString());
        }

        public SetVariableAction(String variable, String operator, String expression) {
            super(88, R.string.action_set_variable, R.drawable.ic_set_variable);
            this.variable = variable;
            this.operator = operator;
            this.expression = expression;
        }

        private int evaluate(Expression.VariableContext context) {
            // Parses only once per instance; later calls reuse the parsed form with new variable
            // values.
            if(null == compiled) compiled = Expression.parse(expression);
            return compiled.evaluate(context);
        }

        /**
         * Looks the variable up in the context and updates its value in place. If the expression
         * evaluates to 2 on a value of 5, "=" gives 2, "+=" gives 7 and "-=" gives 3. A missing
         * variable or an unknown operator throws RuntimeException.
         */
        public int apply(Expression.VariableContext context) {
            ClipEntry entry = context.find(variable);
            if(null == entry) throw new RuntimeException("Variable not exists: " + variable);
            switch(operator) {
                case "=":  entry.value =  evaluate(context); break;
                case "+=": entry.value += evaluate(context); break;
                case "-=": entry.value -= evaluate(context); break;
                default: throw new RuntimeException("Invalid operator: " + operator);
            }
            return entry.value;
        }

        @Override
        public CharSequence getTitle(Context context) {
            if(null == variable) return super.getTitle(context);
            // Shows the assignment as written, for example "x += y + 1".
            return variable + " " + operator + " " + expression;
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeString(variable).writeString(operator).writeNullableString(expression);
        }
    }

    public static final class ContentAction extends Action implements LevelProvider {
        /**
         * Undo and redo, levels 4 and 5, are offered only from M on; older systems get four
         * levels.
         */
        private static final int itemCount = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 6 : 4;
        /**
         * 0 cut, 1 copy, 2 paste, 3 select all, 4 undo, 5 redo; the catalog's -1 shows the
         * category title and icon.
         */
        public final int index;

        private ContentAction(int index) {
            super(87, R.string.action_content, R.drawable.ic_content);
            this.index = index;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            switch(level) {
                case 0: return context.getText(android.R.string.cut);
                case 1: return context.getText(android.R.string.copy);
                case 2: return context.getText(android.R.string.paste);
                case 3: return context.getText(android.R.string.selectAll);
                case 4: return context.getText(R.string.undo);
                case 5: return context.getText(R.string.redo);
            }
            return super.getTitle(context);
        }

        @Override
        public int getLevelCount() {
            return itemCount;
        }

        @Override
        public Action withLevel(int level) {
            return new ContentAction(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            switch(index) {
                case 0: return context.getResources().getDrawable(R.drawable.ic_content_cut);
                case 1: return context.getResources().getDrawable(R.drawable.ic_content_copy);
                case 2: return context.getResources().getDrawable(R.drawable.ic_content_paste);
                case 3: return context.getResources().getDrawable(R.drawable.ic_content_select_all);
                case 4: return context.getResources().getDrawable(R.drawable.ic_content_undo);
                case 5: return context.getResources().getDrawable(R.drawable.ic_content_redo);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            return getLevelLabel(context, index);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(index);
        }
    }

    public static final class ClipboardAction extends Action {
        private ClipboardAction() {
            super(90, R.string.action_clipboard, R.drawable.ic_clipboard);
        }
    }

    public static final class UniversalCopyAction extends Action {
        public UniversalCopyAction() {
            super(98, R.string.action_universal_copy, R.drawable.ic_universal_copy);
        }
    }

    public static final class RingerModeAction extends Action implements LevelProvider {
        /**
         * 0 switches mode, 1 is silent, 2 vibrate, 3 normal. getLevelLabel returns null for any
         * other value.
         */
        public final int ringerMode;

        private RingerModeAction() {
            this(0);
        }

        private RingerModeAction(int mode) {
            super(70, R.string.action_ringer_mode, R.drawable.ic_ringer_mode);
            this.ringerMode = mode;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            switch(level) {
                case 0: return context.getText(R.string.sub_action_switch);
                case 1: return context.getText(R.string.ringer_mode_silent);
                case 2: return context.getText(R.string.ringer_mode_vibrate);
                case 3: return context.getText(R.string.ringer_mode_normal);
            }
            return null;
        }

        @Override
        public int getLevelCount() {
            return 4;
        }

        @Override
        public Action withLevel(int level) {
            return new RingerModeAction(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            // Only silent and vibrate have their own icons; normal and switch use the category
            // icon.
            switch(ringerMode) {
                case 1: return context.getResources().getDrawable(R.drawable.ic_ringer_mode_silent);
                case 2: return context.getResources().getDrawable(R.drawable.ic_ringer_mode_vibrate);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Mode 0 shows the category title; other modes append their label, for example
            // "<category>: <silent label>".
            return ringerMode == 0 ? super.getTitle(context) : super.getTitle(context) + ": " + getLevelLabel(context, ringerMode);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(ringerMode);
        }
    }

    public static final class SoftKeyboardAction extends Action implements LevelProvider {
        /**
         * 0 toggles; 1 shows, 2 hides, 3 opens the input method menu, and 4 switches to the last
         * input method.
         */
        public final int index;

        public SoftKeyboardAction(int index) {
            super(85, R.string.action_soft_keyboard, R.drawable.ic_soft_keyboard);
            this.index = index;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            switch(level) {
                case 1: return context.getText(R.string.show_soft_keyboard);
                case 2: return context.getText(R.string.hide_soft_keyboard);
                case 3: return context.getText(R.string.input_method_menu);
                case 4: return context.getText(R.string.last_input_method);
            }
            return context.getText(R.string.toggle);
        }

        @Override
        public int getLevelCount() {
            return 5;
        }

        @Override
        public Action withLevel(int level) {
            return new SoftKeyboardAction(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            switch(index) {
                case 1: return context.getResources().getDrawable(R.drawable.ic_show_soft_keyboard);
                case 2: return context.getResources().getDrawable(R.drawable.ic_hide_soft_keyboard);
                case 3: return context.getResources().getDrawable(R.drawable.ic_input_method_menu);
                case 4: return context.getResources().getDrawable(R.drawable.ic_last_input_method);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            switch(index) {
                case 1: return context.getText(R.string.show_soft_keyboard);
                case 2: return context.getText(R.string.hide_soft_keyboard);
                case 3: return context.getText(R.string.input_method_menu);
                case 4: return context.getText(R.string.last_input_method);
            }
            return super.getTitle(context);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(index);
        }
    }

    public static final class DismissKeyguardAction extends Action {
        public DismissKeyguardAction() {
            // Id 75 has no fields.
            super(75, R.string.action_dismiss_keyguard, R.drawable.ic_dismiss_keyguard);
        }
    }

    public static final class RotateScreenAction extends Action implements LevelProvider {
        /**
         * 0 is unset; 1 to 4 are named orientations and 5 to 7 turn by 90, 180 or 270.
         */
        public final int rotation;

        private RotateScreenAction() {
            this(0);
        }

        private RotateScreenAction(int rotation) {
            super(74, R.string.action_rotate_screen, R.drawable.ic_rotate_screen);
            this.rotation = rotation;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            switch(level) {
                case 1: return context.getText(R.string.rotate_portrait);
                case 2: return context.getText(R.string.rotate_landscape);
                case 3: return context.getText(R.string.rotate_upside_down);
                case 4: return context.getText(R.string.rotate_seascape);
                case 5: return context.getText(R.string.rotate_90);
                case 6: return context.getText(R.string.rotate_180);
                case 7: return context.getText(R.string.rotate_270);
            }
            return super.getTitle(context);
        }

        @Override
        public int getLevelCount() {
            return 8;
        }

        @Override
        public Action withLevel(int level) {
            return new RotateScreenAction(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            // Upside down (3) shares the portrait icon and seascape (4) the landscape icon; the
            // turn levels use the category icon.
            switch(rotation) {
                case 1: return context.getResources().getDrawable(R.drawable.ic_rotate_portrait);
                case 2: return context.getResources().getDrawable(R.drawable.ic_rotate_landscape);
                case 3: return context.getResources().getDrawable(R.drawable.ic_rotate_portrait);
                case 4: return context.getResources().getDrawable(R.drawable.ic_rotate_landscape);
            }
            return super.getIcon(context);
        }

        @Override
        public CharSequence getTitle(Context context) {
            return getLevelLabel(context, rotation);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(rotation);
        }
    }

    public static final class SlideAdjustAction extends Action implements LevelProvider {
        /**
         * 0 is screen filter, 1 brightness, 2 to 12 volume streams at level - 3, 13 caret; -1 is
         * unset. getLevelCount of 14 covers 0 to 13.
         */
        public final int level;

        private SlideAdjustAction(int level) {
            super(68, R.string.action_slide_adjust, R.drawable.ic_swipe_adjust);
            this.level = level;
        }

        @Override
        public CharSequence getLevelLabel(Context context, int level) {
            switch(level) {
                case 0:  return context.getText(R.string.adjust_screen_filter_alpha);
                case 1:  return context.getText(R.string.adjust_brightness);
                case 13: return context.getText(R.string.adjust_caret);
            }
            // Levels outside 0, 1 and 13 are read as streams, so level 4 gives the label of stream
            // 1.
            return VolumeStreams.getStreamLabel(context, level - 3);
        }

        @Override
        public int getLevelCount() {
            return 14;
        }

        @Override
        public Action withLevel(int level) {
            return new SlideAdjustAction(level);
        }

        @Override
        public Drawable getIcon(Context context) {
            int iconRes;
            switch(level) {
                case 0:  iconRes = R.drawable.ic_swipe_adjust_screen_filter; break;
                case 1:  iconRes = R.drawable.ic_swipe_adjust_brightness; break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12: iconRes = R.drawable.ic_swipe_adjust_volume; break;
                case 13: iconRes = R.drawable.ic_caret; break;
                default: return super.getIcon(context);
            }
            return context.getResources().getDrawable(iconRes);
        }

        @Override
        public CharSequence getTitle(Context context) {
            // Joins with a space, not a colon, for example "<category> <stream label>".
            return level == -1 ? super.getTitle(context) : super.getTitle(context) + " " + getLevelLabel(context, level);
        }

        @Override
        public void writeFields(ParcelStream out) {
            super.writeFields(out);
            out.writeInt(level);
        }
    }

    public static final class IconFileAction extends CustomIconAction {
        /**
         * Snapshot of the icon directory taken at construction; files added later are not seen by
         * this instance.
         */
        private final String[] files;

        public IconFileAction() {
            // Id 65536 has no case in readAction, so this helper is used only in memory for
            // browsing saved icons.
            super(65536, 0, 0);
            File iconDir = new File(CustomIconAction.iconsDir);
            if(iconDir.exists()) {
                files = iconDir.list();
            } else {
                // A missing directory gives an empty list, so getCount returns 0.
                files = new String[0];
            }
        }

        public static Drawable loadIcon(String fileName) {
            return DataSource.loadDrawable(iconsDir + fileName);
        }

        public int getCount() {
            return files.length;
        }

        public Drawable iconAt(int index) {
            // Indexes into the snapshot; the index must be below getCount().
            return DataSource.loadDrawable(iconsDir + files[index]);
        }

        public String nameAt(int index) {
            return files[index];
        }
    }
}
