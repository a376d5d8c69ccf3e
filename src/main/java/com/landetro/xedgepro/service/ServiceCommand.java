/*
 * Builds explicit intents addressed to this service and routes the ones it receives back through
 * dispatchAction, which picks a branch by matching the action string against the private ACTION_
 * constants. Payloads travel either through IntentData, whose write order in each sender must
 * match the read order in dispatchAction, or as plain extras. Reading a file is a round trip: the
 * caller registers a one-shot receiver filtered on the file name, the service reads the file and
 * broadcasts an intent whose action is that same name. Gestures are checked before sending and
 * again after decoding, and travel as a count followed by their points.
 */
package com.landetro.xedgepro.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.Toast;

import com.landetro.xedgepro.R;
import com.landetro.xedgepro.data.Action;
import com.landetro.xedgepro.data.ActionCollection;
import com.landetro.xedgepro.motion.MotionPoint;
import com.landetro.xedgepro.util.Constants;
import com.landetro.xedgepro.util.DataBuffer;
import com.landetro.xedgepro.util.FileUtils;
import com.landetro.xedgepro.util.IntentData;
import com.landetro.xedgepro.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServiceCommand extends BaseService {
    /**
     * The intent carries no action, so dispatchAction matches none of its branches for it.
     */
    public static void launchService(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(Constants.PACKAGE_NAME, ServiceCommand.class.getName()));
        ServiceCommand.start(context, intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///// Intents collect
    private static final String ACTION_COLLECT = Constants.ACTION_PREFIX + "COLLECT_ACTION";

    public static void sendCollect(Context context, Action action) {
        Intent intent = new Intent(ACTION_COLLECT);
        intent.setComponent(new ComponentName(Constants.PACKAGE_NAME, ServiceCommand.class.getName()));
        IntentData wrapper = new IntentData(intent);
        // dispatchAction reads this back with readAction and adds it to the collection only when
        // its type is not 0.
        wrapper.writeAction(action);
        start(context, intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///// Intents RUN
    private static final String ACTION_RUN_COMMAND = Constants.ACTION_PREFIX + "RUN_COMMAND";

    public static void sendRunCommand(Context context, Action action, boolean logDuration, boolean assistant) {
        Intent intent = new Intent(ACTION_RUN_COMMAND);
        intent.setComponent(new ComponentName(Constants.PACKAGE_NAME, ServiceCommand.class.getName()));
        IntentData wrapper = new IntentData(intent);
        wrapper.writeAction(action);
        // Booleans are encoded as 1 or 0; dispatchAction reads logDuration first and assistant
        // second, so these two writes must keep this order.
        wrapper.writeInt(logDuration ? 1 : 0);
        wrapper.writeInt(assistant ? 1 : 0);
        start(context, intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///// Intents read file
    private static final String ACTION_READ_FILE = Constants.ACTION_PREFIX + "READ_FILE";

    private static void broadcastFile(Context context, String fileName) {
        FileUtils.FileContent fileData = new FileUtils.FileContent(fileName);
        byte[] buffer = fileData.getData();
        // Using the file name as the action lets the IntentFilter registered in readFileAsync
        // match this reply.
        Intent intent = new Intent(fileName);
        intent.putExtra("buffer", buffer);
        intent.putExtra("last_modified", fileData.lastModified());
        // Delivery is limited to receivers registered in the package named android.
        intent.setPackage("android");
        context.sendBroadcast(intent);
    }

    public interface ReadCallback {
        void onFileRead(String fileName, byte[] buffer, long lastModified);
    }

    /**
     * The receiver is registered before the request is sent, so the reply cannot arrive before
     * anything is listening for it. If registration fails, the error is logged and the request is
     * still sent, but its reply is not received.
     */
    public static void readFileAsync(String fileName, final Context context, final ReadCallback callback) {
        BroadcastReceiver receiver = null;
        try {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context1, Intent intent) {
                    String fileName = intent.getAction();
                    byte[] buffer = intent.getByteArrayExtra("buffer");
                    // The default of -1 marks a missing extra; the callback runs only when both
                    // extras are present.
                    long lastModified = intent.getLongExtra("last_modified", -1);
                    if ((buffer != null) && (lastModified != -1)) try {
                        callback.onFileRead(fileName, buffer, lastModified);
                    } catch (Throwable t) {
                        Logger.error(t);
                    }

                    // The receiver unregisters itself after the first matching broadcast, whether
                    // or not the callback ran or threw.
                    try {
                        context1.unregisterReceiver(this);
                    } catch (Throwable t) {
                        Logger.error(t);
                    }
                }
            };
            try {
                context.registerReceiver(receiver, new IntentFilter(fileName));
            } catch (Throwable t) {
                Logger.error(t);
            }

            Intent intent = new Intent(ACTION_READ_FILE);
            intent.setComponent(new ComponentName(Constants.PACKAGE_NAME, ServiceCommand.class.getName()));
            intent.putExtra("file", fileName);
            start(context, intent);
        } catch (Throwable t) {
            // If building or sending the request fails, the receiver is removed here so it does
            // not stay registered waiting for a reply.
            Logger.error(t);
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (Throwable t1) {
                    Logger.error(t1);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///// Intents gesture
    private static final String ACTION_MOTION_DATA = Constants.ACTION_PREFIX + "MOTION_DATA";

    /**
     * Only gestures that pass isValidGesture are sent, so invalid input never reaches the service.
     */
    public static void sendGestures(Context context, ArrayList<MotionPoint> gestures) {
        if (isValidGesture(gestures)) {
            Intent intent = new Intent(ACTION_MOTION_DATA);
            intent.putExtra("data", serializeGestures(gestures));
            intent.setComponent(new ComponentName(Constants.PACKAGE_NAME, ServiceCommand.class.getName()));
            start(context, intent);
        } else Logger.log("Invalid gesture!");
    }

    private static void saveGestureData(Context context, byte[] data) {
        if ((data == null) || (data.length == 0)) return;
        // 128 is only an initial capacity; the list grows if count is larger.
        ArrayList<MotionPoint> gestures = new ArrayList<>(128);

        DataBuffer reader = new DataBuffer();
        reader.wrap(data);
        // The layout mirrors serializeGestures: an int count, then that many points, each read in
        // order from the same reader.
        int count = reader.readInt();
        for (int i = 0; i < count; ++i) gestures.add(new MotionPoint(reader));
        reader.finishRead();

        // The decoded data is validated again, because the service can receive bytes that did not
        // pass through sendGestures.
        if (isValidGesture(gestures)) {
            // The landscape flag is true only when the current configuration orientation is
            // landscape.
            new Action.Gesture(gestures, context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            Toast.makeText(context, R.string.saved, Toast.LENGTH_LONG).show();
        } else Logger.log("Invalid gesture!");
    }

    // A gesture must start with a down event and end with an up event.
    private static boolean isValidGesture(List<MotionPoint> gestures) {
        if (gestures == null) return false;
        int size = gestures.size();
        // Only the low 8 bits of the action are compared, matching MotionEvent ACTION_DOWN (0) and
        // ACTION_UP (1). For example, 0x0105 masks to 5 and fails either check. A single point
        // fails because size must be greater than 1.
        return (size > 1) && ((gestures.get(0).action & 0x00FF) == 0) && ((gestures.get(size - 1).action & 0x00FF) == 1);
    }

    private static byte[] serializeGestures(ArrayList<MotionPoint> gestures) {
        DataBuffer writer = new DataBuffer();
        // The count is written first so the reader knows how many points follow.
        writer.startWrite().writeInt(gestures.size());
        for (MotionPoint gesture : gestures) gesture.writeTo(writer);
        return writer.toByteArray();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///// Intents utils
    private static void addToCollection(Context context, Action action) {
        ActionCollection.getInstance().add(context, action);
        Toast.makeText(context, R.string.added_to_collection, Toast.LENGTH_SHORT).show();
    }

    private static final String ACTION_WRITE_FILE = Constants.ACTION_PREFIX + "WRITE_FILE";

    /**
     * The buffer is appended to any existing file, not written over it. The call returns without
     * writing if either extra is missing.
     */
    private static void writeFile(Context context, Intent intent) throws IOException {
        String fileName = intent.getStringExtra("file");
        byte[] buffer = intent.getByteArrayExtra("buffer");
        if ((fileName == null) || (buffer == null)) return;
        File file = new File(fileName);
        File dir = file.getParentFile();
        // mkdir creates only the last directory level; if a higher level is missing, it fails and
        // nothing is written.
        if (!dir.exists() && !dir.mkdir()) return;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file, true);
            os.write(buffer, 0, buffer.length);
            // The optional toast is shown only after the write has succeeded.
            CharSequence text = intent.getCharSequenceExtra("toast");
            if (text != null) Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    static void dispatchAction(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (ACTION_RUN_COMMAND.equals(action)) {
                IntentData wrapper = new IntentData(intent);
                // The cast assumes the packed action is a Command; any other type throws
                // ClassCastException, which the catch below handles.
                Action.Command cmd = (Action.Command) wrapper.readAction();
                // Java evaluates arguments left to right, so the first readInt is logDuration and
                // the second is assistant, matching the write order in sendRunCommand.
                if (cmd != null) cmd.execute(context.getApplicationContext(), new Handler(), wrapper.readInt() == 1, wrapper.readInt() == 1);
            } else if (ACTION_COLLECT.equals(action)) {
                Action cmd = new IntentData(intent).readAction();
                // Actions with type 0 are not added to the collection.
                if (cmd.type != 0) addToCollection(context, cmd);
            } else if (ACTION_READ_FILE.equals(action)) {
                String fileName = intent.getStringExtra("file");
                broadcastFile(context, fileName);
            } else if (ACTION_WRITE_FILE.equals(action)) {
                writeFile(context, intent);
            } else if (ACTION_MOTION_DATA.equals(action)) {
                byte[] data = intent.getByteArrayExtra("data");
                saveGestureData(context, data);
            }
        } catch (Throwable t) {
            Logger.error(t);
            Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean onHandleIntent(Intent intent) {
        // Every intent the service receives goes through dispatchAction with the service itself as
        // the context.
        ServiceCommand.dispatchAction(this, intent);
        return false;
    }
}
