/*
 * Wraps the system audio service for the volume, ringer, media-key and sound-effect actions that a
 * PhoneWindowHook owner triggers. The constructor takes the AudioManager from the owner's context
 * and, by reflection, the binder audio service and its playSoundEffect method. Later calls try
 * those reflective paths first and fall back to public AudioManager calls when reflection fails.
 * Media play requests go out as key events. On API 21+ a one-second recheck is posted on the
 * owner's handler, and playOrResumeMusic then tries the first active media session, or else sends
 * a media-button broadcast to the music app.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.util.Logger;
import app.util.UserHelper;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.List;

class AudioKeyController {
    private final PhoneWindowHook owner;
    private final Handler handler;

    private Object audioService = null;
    private AudioManager audioManager;
    private Method playSoundEffectMethod = null;

    AudioKeyController(final PhoneWindowHook owner) {
        this.owner = owner;
        handler = owner.getHandler();

        try {
            audioManager = (AudioManager) owner.getContext().getSystemService(Context.AUDIO_SERVICE);
            // If any step here throws, the later fields stay null and the error is only logged.
            // playSoundEffect then uses AudioManager directly, and getActiveStream falls into its
            // catch branch.
            audioService = XposedHelpers.callStaticMethod(AudioManager.class, "getService");
            playSoundEffectMethod = audioService.getClass().getDeclaredMethod("playSoundEffect", int.class);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    void adjustVolume(final int stream, final int direction, final int flags) {
        // A negative stream means no explicit stream, so AudioManager chooses which stream to
        // adjust, for example -1 goes to adjustVolume.
        if (stream >= 0) audioManager.adjustStreamVolume(stream, direction, flags);
        else audioManager.adjustVolume(direction, flags);
    }

    void sendMediaKey(final int keyCode) {
        // The down time is set 10 ms in the past so that the UP event, stamped 10 ms later,
        // carries the current uptime.
        final long eventTime = SystemClock.uptimeMillis() - 10;
        audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime + 10, KeyEvent.ACTION_UP, keyCode, 0));

        if (Build.VERSION.SDK_INT < 21) return;

        // The same Runnable instance is always used, so this removes any pending recheck by
        // identity. A newer key, even a non-PLAY one, cancels an older play retry.
        handler.removeCallbacks(mediaPlayRunnable);
        // Music may not be active yet right after dispatch. The delayed playOrResumeMusic returns
        // early if playback has started by then.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && !isMusicPlaying()) {
            // make sure music is really playing
            handler.postDelayed(mediaPlayRunnable, 1000);
        }
    }

    int getActiveStream() {
        try {
            // Any reflective failure, including a null audioService, falls back to music when
            // music is active and to ring otherwise.
            return (Integer) XposedHelpers.callMethod(audioService, "getActiveStreamType", Integer.MIN_VALUE);
        } catch (Throwable t) {
            return audioManager.isMusicActive() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING;
        }
    }

    int getRingerMode() {
        return audioManager.getRingerMode();
    }

    int getStreamMaxVolume(final int stream) {
        return audioManager.getStreamMaxVolume(stream);
    }

    int[] getStreamVolumeAlias() {
        try {
            // The alias table is read straight from the service's internal field. Callers must
            // handle a null result when the read fails.
            return (int[]) XposedHelpers.getObjectField(audioService, "mStreamVolumeAlias");
        } catch (Throwable t) {
            Logger.error(t);
            return null;
        }
    }

    /**
     * Kept as one field so that removeCallbacks in sendMediaKey can match the instance it posted
     * earlier.
     */
    private final Runnable mediaPlayRunnable = this::playOrResumeMusic;

    boolean isMusicPlaying() {
        return audioManager.isMusicActive();
    }

    void playOrResumeMusic() {
        if (Build.VERSION.SDK_INT < 21 || isMusicPlaying()) {
            return;
        }

        final int currentUser = UserHelper.getCurrentUserId();
        try {
            final MediaSessionManager mediaSessionManager = (MediaSessionManager) owner.getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            // User 0 uses the public getActiveSessions. Other users need the hidden per-user
            // variant, called by reflection.
            final List<MediaController> controllers = (currentUser == 0) ? mediaSessionManager.getActiveSessions(null) :
                    ((List) XposedHelpers.callMethod(mediaSessionManager, "getActiveSessionsForUser", null, currentUser));

            // Only the first controller in the returned list is told to play. The broadcast path
            // below runs only when no session exists.
            if (controllers.size() > 0) {
                final MediaController mediaController = controllers.get(0);
                mediaController.getTransportControls().play();
                return;
            }

            final TaskManagerHook helper = owner.getTaskManager();
            final String musicPackage = helper.queryHomePackage(Intent.CATEGORY_APP_MUSIC, false);
            // With no package for the music category there is nothing to send to, so the method
            // stops silently.
            if (musicPackage == null) return;

            final long now = SystemClock.uptimeMillis() - 10;

            final Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            downIntent.setPackage(musicPackage);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even when it is in
            // the stopped state. The DOWN/UP pair uses the same 10 ms timing as sendMediaKey.
            downIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
            helper.broadcastToCurrentUser(downIntent);

            final Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            upIntent.setPackage(musicPackage);
            upIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now + 10, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
            helper.broadcastToCurrentUser(upIntent);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    void playSoundEffect(final int effectType) {
        if (playSoundEffectMethod != null) {
            try {
                playSoundEffectMethod.invoke(audioService, effectType);
                return;
            } catch (Throwable t) {
                Logger.error(t);
                // After the first failure the reflective method is dropped, so this call and all
                // later calls go straight to AudioManager.
                playSoundEffectMethod = null;
            }
        }

        audioManager.playSoundEffect(effectType);
    }

    void setRingerMode(final int mode) {
        audioManager.setRingerMode(mode);
    }

    void setStreamVolume(final int stream, final int volume, final int flags) {
        audioManager.setStreamVolume(stream, volume, flags);
    }
}
