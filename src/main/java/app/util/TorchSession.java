package app.util;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

/**
 * The torch of the first camera with a flash unit, through CameraManager. The listener hears
 * when the torch has come on and when it went off by other means than stop (another app, the
 * camera being opened).
 */
public class TorchSession extends CameraManager.TorchCallback {
    public interface Listener {
        void onStart();
        void onStop();
    }

    private final Handler handler;
    private final CameraManager manager;
    private final Listener listener;
    private String cameraId = null;
    private boolean active = false;
    private boolean lit = false;

    private TorchSession(Handler handler, Context context, Listener listener) {
        this.handler = handler;
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.listener = listener;
    }

    public static TorchSession create(Handler handler, Context context, Listener listener) {
        return new TorchSession(handler, context, listener);
    }

    /** Turns the torch on; false when the device has none or it cannot be turned on. */
    public boolean start() {
        try {
            if (cameraId == null) {
                for (String id : manager.getCameraIdList()) {
                    if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        cameraId = id;
                        break;
                    }
                }
                if (cameraId == null) return false;
            }
            manager.registerTorchCallback(this, handler);
            manager.setTorchMode(cameraId, true);
            active = true;
            return true;
        } catch (Throwable e) {
            Logger.error(e);
            manager.unregisterTorchCallback(this);
            return false;
        }
    }

    public void stop() {
        if (!active) return;
        active = lit = false;
        manager.unregisterTorchCallback(this);
        try {
            manager.setTorchMode(cameraId, false);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onTorchModeChanged(String id, boolean enabled) {
        if (!id.equals(cameraId)) return;
        if (enabled && !lit) {
            lit = true;
            listener.onStart();
        } else if (!enabled && lit) {
            active = lit = false;
            manager.unregisterTorchCallback(this);
            listener.onStop();
        }
    }
}
