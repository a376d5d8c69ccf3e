/*
 * Carries commit requests from a sender to a handler: actions for the collection, shell commands,
 * recorded gestures, service launches, stop-all and config reads. A sender packs an action name
 * with a Parcelable. dispatch then picks one of three routes: the remote key-value binder, an
 * intent to AdapterService, or an activity intent to ActivityPerformAction. On the receiving side,
 * handleCommitIntent and RemoteBinder.putParcelable both end in dispatchAction, which switches on
 * the name. commitMode and commandPending are static state shared across the process.
 */
package com.landetro.xedgepro.service;

import app.core.Action;
import app.core.Action.InjectGestureAction;
import app.core.Action.ShellCommandAction;
import app.core.CollectionStore;
import app.core.ConfigSync;
import app.core.RemoteKeyValueService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Process;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.Toast;

import com.landetro.xedgepro.ApplicationMain;
import com.landetro.xedgepro.R;
import com.landetro.xedgepro.ui.ActivityPerformAction;

import app.util.CommandRunner;
import app.util.Constants;
import app.util.DataSource;
import app.util.FileEntry;
import app.util.HookHandler;
import app.util.IntentBuilder;
import app.util.Logger;
import app.util.UserHelper;

import editor.decor.TouchEventData;

import java.util.ArrayList;
import java.util.List;

public class BinderService extends Service implements Constants {
    private static final String remoteAccessAction = ACTION_PREFIX + "REMOTE_ACCESS";
    public static final String commitAction = PACKAGE_NAME + ".action.COMMIT";

    private static final String STOP_ALL = "STOP_ALL";
    private static final String COMMIT_ACTION = "COMMIT_ACTION";
    private static final String COMMIT_GESTURE = "COMMIT_GESTURE";
    private static final String COMMIT_COMMAND = "COMMIT_COMMAND";
    private static final String CHECK_SERVICE = "CHECK_SERVICE";
    private static final String COMMIT_SERVICE = "COMMIT_SERVICE";

    private static final Parcelable emptyParcel = Bundle.EMPTY;

    /**
     * Selects the route in dispatch and commitService. setMode sets only 0 (activity intent) or 2
     * (AdapterService); 1 selects the binder.
     */
    private static int commitMode = 0;
    /**
     * Set by commitCommand and consumed by stopAllIfPending, so STOP_ALL is sent at most once per
     * pending command.
     */
    private static boolean commandPending = false;

    public static void setMode(boolean oldMode) { commitMode = oldMode ? 2 : 0; }

    public static void launchAction(Context context, Intent intent) {
        intent.setComponent(new ComponentName(PACKAGE_NAME, ActivityPerformAction.class.getName()));
        // NEW_TASK lets non-activity contexts start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    public static void stopAllIfPending(Context context, Handler h) {
        if (commandPending) {
            commandPending = false;
            dispatch(context, h, STOP_ALL, emptyParcel);
        }
    }

    private static void stopAll() {
        CommandRunner.stopAll();
    }

    private static Bundle toBundle(Action action) {
        Bundle b = new Bundle();
        // The action writes its fields between beginWrite and endWrite. unpackBundle reads them
        // back with IntentBuilder.unpack.
        IntentBuilder ib = new IntentBuilder(b);
        ib.beginWrite();
        action.writeFields(ib);
        ib.endWrite();
        return b;
    }

    static void showToast(final Context context, final int resId) {
        // Posted to the HookHandler handler, so the toast is shown on that handler's thread
        // whatever thread the caller is on.
        HookHandler.getHandler().post(() -> toast(context, resId));
    }

    private static Intent buildIntent(String action, Parcelable data) {
        Intent i = new Intent(commitAction);
        // Single-entry arrays under the same extras as a batch, so handleCommitIntent reads both
        // alike.
        i.putExtra("actions", new String[] { action });
        i.putExtra("data", new Parcelable[]{ data });
        return i;
    }

    private static Intent buildIntentBatch(List<Pair<String, Parcelable>> batch) {
        Intent i = new Intent(commitAction);
        final int len = batch.size();
        // An empty batch yields an intent with no extras, which handleCommitIntent logs as "No
        // data commit." and then ignores.
        if (len > 0) {
            String[] actions = new String[len];
            Parcelable[] data = new Parcelable[len];

            for (int n = 0; n < len; n++) {
                Pair<String, Parcelable> p = batch.get(n);
                actions[n] = p.first;
                data[n] = p.second;
            }

            i.putExtra("actions", actions);
            i.putExtra("data", data);
        }

        return i;
    }

    public static boolean checkService(Context context) {
        return sendToAdapter(context, CHECK_SERVICE, emptyParcel);
    }

    private static void dispatch(Context context, Handler h, String action, Parcelable parcel) {
        // A non-zero current user always goes through the binder, whatever the mode. For example,
        // user 10 in mode 2 still uses putValue.
        if ((commitMode == 1) || (UserHelper.getCurrentUserId() != 0)) {
            RemoteKeyValueService.ServiceConnector.getInstance(context, h).putValue(action, parcel);
        } else if (commitMode == 2) {
            sendToAdapter(context, action, parcel);
        } else {
            send(context, action, parcel);
        }
    }

    public static void commit(Context context, Handler h, Action action) {
        dispatch(context, h, COMMIT_ACTION, toBundle(action));
    }

    private static void handleCommitAction(Context context, Bundle b) {
        Action action = unpackBundle(b);
        // Unpacked actions with actionId 0 are not added to the collection.
        if (action != null && action.actionId != 0) {
            CollectionStore.getInstance().add(context, action);
            showToast(context, R.string.added_to_collection);
        }
    }

    private static void handleCheckService(Context context) {
        ConfigSync.importOnce(context);
    }

    public static void commitCommand(Context context, Handler h, ShellCommandAction action,
                                     boolean showToast, boolean toastOutput) {
        Bundle b = toBundle(action);
        b.putBoolean("show_toast", showToast);
        b.putBoolean("toast_output", toastOutput);
        dispatch(context, h, COMMIT_COMMAND, b);
        // Flagged after dispatch, so a later stopAllIfPending sends STOP_ALL.
        commandPending = true;
    }

    private static void handleCommand(Context context, Bundle b) {
        ShellCommandAction action = (ShellCommandAction)unpackBundle(b);
        if (action != null) {
            boolean showToast = b.getBoolean("show_toast", false);
            boolean toastOutput = b.getBoolean("toast_output", false);
            CommandRunner.runCommand(action, context, HookHandler.getHandler(),
                    showToast, toastOutput);
        }
    }

    public static void commitGesture(Context context, Handler h, boolean landscape,
                              ArrayList<TouchEventData> gestures) {
        // Invalid gestures are dropped before packing. The receiver validates them again after
        // unpacking.
        if (!isValidGesture(gestures)) {
            Logger.log("Invalid gesture!");
            return;
        }

        Bundle b = new Bundle();
        b.putBoolean("landscape", landscape);

        IntentBuilder ib = new IntentBuilder(b);
        ib.beginWrite();
        final int len = gestures.size();
        // The count is written first. handleGesture reads the count, then that many TouchEventData
        // entries, in the same order.
        ib.writeInt(len);
        for (int n = 0; n < len; n++)
            gestures.get(n).writeFields(ib);
        ib.endWrite();

        dispatch(context, h, COMMIT_GESTURE, b);
    }

    private static void handleGesture(Context context, Bundle b) {
        if (b == null) return;

        IntentBuilder ib = new IntentBuilder(b);

        ArrayList<TouchEventData> gestures = null;
        // If beginRead fails, gestures stays null and validation rejects the bundle. endRead still
        // runs.
        if (ib.beginRead()) {
            final int len = ib.readInt();
            gestures = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                gestures.add(new TouchEventData(ib));
            }
        }

        ib.endRead();

        if (!isValidGesture(gestures)) {
            Logger.log("Invalid gesture!");
            return;
        }

        // Without a landscape key, the receiver's current orientation is used.
        boolean landscape = b.getBoolean("landscape",
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        new InjectGestureAction(gestures, landscape, context);
        showToast(context, R.string.saved);
    }

    private static void dispatchAction(Context context, String action, Parcelable data) {
        if (action == null) {
            Logger.log("action == null");
            return;
        }

        // data is cast to the type each sender used: a Bundle for actions, commands and gestures,
        // and an Intent for services.
        switch (action) {
            case COMMIT_ACTION:
                handleCommitAction(context, (Bundle)data);
                break;
            case CHECK_SERVICE:
                handleCheckService(context);
                break;
            case STOP_ALL:
                stopAll();
                break;
            case COMMIT_COMMAND:
                handleCommand(context, (Bundle)data);
                break;
            case COMMIT_GESTURE:
                handleGesture(context, (Bundle)data);
                break;
            case COMMIT_SERVICE:
                handleService(context, (Intent)data);
                break;
            default:
                // Config-read requests are matched in the default branch; anything else is logged
                // as unknown.
                if (ConfigSync.READ_FILES_ACTION.equals(action)) {
                    handleReadFiles(context);
                    break;
                }
                Logger.log("Unknown action: " + action);
        }
    }

    public static void commitService(Context context, Handler h, Intent service) {
        // Unlike dispatch, this ignores the current user id. In mode 2 it launches the service
        // directly instead of going through AdapterService.
        if (commitMode == 1) {
            RemoteKeyValueService.ServiceConnector.getInstance(context, h).putValue(COMMIT_SERVICE, service);
        } else if (commitMode == 2) {
            BaseService.launch(context, service);
        } else {
            send(context, COMMIT_SERVICE, service);
        }
    }

    private static void handleService(Context context, Intent action) {
        if (action == null) return;
        BaseService.launch(context, action);
    }

    public static void send(Context context, String action, Parcelable data) {
        launchAction(context, buildIntent(action, data));
    }

    public static void sendBatch(Context context, List<Pair<String, Parcelable>> batch) {
        launchAction(context, buildIntentBatch(batch));
    }

    private static boolean sendToAdapter(Context context, String action, Parcelable data) {
        Intent intent = buildIntent(action, data);
        intent.setComponent(new ComponentName(PACKAGE_NAME, AdapterService.class.getName()));
        return BaseService.launch(context, intent);
    }

    public static boolean handleCommitIntent(Context context, Intent intent) {
        // Any intent with the commit action is reported as consumed (true), even when its data is
        // malformed. Other intents return false.
        if (commitAction.equals(intent.getAction())) {
            ApplicationMain.markModuleActive();

            // The application context is used so that handlers do not depend on the lifetime of
            // the calling component.
            context = context.getApplicationContext();

            String actions[] = intent.getStringArrayExtra("actions");
            Parcelable[] data = intent.getParcelableArrayExtra("data");

            // Both arrays must be non-empty and of equal length. For example, 2 actions with 1
            // data entry dispatches nothing.
            if (actions == null || data == null || actions.length <= 0
                    || actions.length != data.length) {
                Logger.log("No data commit.");
                return true;
            }

            // Entries are dispatched in order, pairing actions[i] with data[i].
            for (int i = 0; i < actions.length; i++) {
                dispatchAction(context, actions[i], data[i]);
            }

            return true;
        }

        return false;
    }

    /**
     * Binder returned by onBind. Remote callers reach dispatchAction through putParcelable and
     * read files through getParcelable.
     */
    public static class RemoteBinder extends RemoteKeyValueService.BinderStub {
        private final BinderService service;

        RemoteBinder(BinderService service) {
            this.service = service;

            int expectedUid = getAppUid();
            // Logs when the process uid differs from a positive uid reported by getAppUid.
            if (expectedUid > 0 && expectedUid != Process.myUid()) {
                Action.InternalCommandAction.sendLog(service, "BinderService running on uid " + Process.myUid()
                        + ", but package uid " + expectedUid + ".");
            }
        }

        public static boolean bindRemote(Context context, ServiceConnection sc) {
            Intent i = new Intent(remoteAccessAction);
            i.setComponent(new ComponentName(PACKAGE_NAME, BinderService.class.getName()));
            i.setPackage(PACKAGE_NAME);

            // Lets the intent match the package even while it is stopped. BIND_AUTO_CREATE creates
            // the service if it is not running.
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            return context.bindService(i, sc, Context.BIND_AUTO_CREATE);
        }

        private static void forwardAction(Context context, String action, Parcelable data) {
            BinderService.dispatchAction(context, action, data);
        }

        @Override
        public Parcelable getParcelable(String key) {
            DataSource ds = new DataSource.FileDataSource(key);

            // A missing file gives null bytes, but a FileEntry carrying the key and lastModified
            // is still returned.
            byte[] data = ds.exists() ? ds.readBytes() : null;
            return new FileEntry(key, ds.lastModified(), data);
        }

        @Override
        public void putParcelable(final String key, final Parcelable value) {
            final Context context = service.getApplicationContext();

            try {
                // Commands and stop-all run directly on the calling thread. Every other key is
                // posted to the HookHandler handler and goes through dispatchAction.
                switch (key) {
                    case COMMIT_COMMAND:
                        handleCommand(context, (Bundle)value);
                        break;
                    case STOP_ALL:
                        stopAll();
                        break;
                    default:
                        HookHandler.getHandler().post(() -> forwardAction(context, key, value));
                }
            } catch (Throwable e) {
                // Errors are logged instead of being propagated back to the caller.
                Logger.error(e);
            }
        }
    }

    private static Action unpackBundle(Bundle b) {
        return b == null ? null : IntentBuilder.unpack(b);
    }

    // A gesture must begin with ACTION_DOWN and end with ACTION_UP.
    private static boolean isValidGesture(List<TouchEventData> gestures) {
        if (gestures == null) return false;
        final int len = gestures.size();
        // Requires at least two events. ACTION_MASK keeps the low byte, so pointer-index bits do
        // not affect the check.
        return len > 1 && (gestures.get(0).action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
                && (gestures.get(len - 1).action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
    }

    private static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void requestReadFiles(Context context) {
        // Always takes the activity route, whatever commitMode is.
        send(context, ConfigSync.READ_FILES_ACTION, emptyParcel);
    }

    private static void handleReadFiles(Context context) {
        ConfigSync.importOnce(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RemoteBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }
}
