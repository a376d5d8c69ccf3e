/*
 * Records one touch gesture at a time as TouchEventData and hands the list to BinderService when
 * it ends. recordEvent must start with ACTION_DOWN, which opens the gesture and captures
 * orientation and the overlay setting. Later events are appended until finishRecording commits or
 * discards them, and the shared list is then cleared. When the overlay setting is on, each event
 * is also drawn through an OverlayDispatcher in track mode.
 */
package com.landetro.xedgepro.xposed;

import android.content.res.Configuration;
import android.view.MotionEvent;

import app.util.Logger;

import com.landetro.xedgepro.service.BinderService;

import editor.decor.TouchEventData;

import java.util.ArrayList;

class MotionRecorder {
    private boolean recording = false;
    private boolean overlayActive = false;
    private boolean landscape = false;

    private final OverlayDispatcher overlay;
    private final PhoneWindowHook host;
    private final ArrayList<TouchEventData> records = new ArrayList<>(128);
    private long downTime;

    MotionRecorder(final PhoneWindowHook host) {
        this.host = host;
        overlay = new OverlayDispatcher(host.getContext(), host.getHandler(), true);
    }

    void finishRecording(final boolean discard) {
        // Does nothing when no gesture is open, so a second call after finishing has no effect.
        if (!recording) return;

        recording = false;
        host.stopTracking();

        if (overlayActive) {
            overlayActive = false;
            overlay.hideOverlay();
        }

        if (!discard) {
            try {
                // Commit errors are only logged. The records are cleared either way.
                BinderService.commitGesture(host.getContext(), host.getHandler(), landscape, records);
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
        records.clear();
    }

    void recordEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        if (!recording) {
            // An event without an open gesture is logged and dropped. The next ACTION_DOWN starts
            // a fresh gesture.
            if (action != MotionEvent.ACTION_DOWN) {
                Logger.error(new IllegalStateException("Recording MotionEvent while not downed!"));
                return;
            }

            recording = true;

            // The orientation and overlay setting are read once per gesture. The first DOWN's
            // downTime is reused for every event in the gesture.
            downTime = event.getDownTime();
            landscape = host.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            overlayActive = host.getSettings().getBoolean(6);
            if (overlayActive) {
                overlay.showOverlay();
            }
        }

        // Every record is built with the first DOWN's downTime, not the event's own.
        final TouchEventData data = new TouchEventData(event, downTime);
        records.add(data);

        if (overlayActive) overlay.postEvent(data);
    }
}
