package com.landetro.xedgepro.xposed;

import android.hardware.input.InputManager;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's InputManager answers injectInputEvent with true and keeps nothing; this shadow
 * keeps the events, as the input system would receive them from the system process.
 */
@Implements(InputManager.class)
public class InjectedEvents extends ShadowInputManager {
    static final List<InputEvent> events = new ArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        events.add(event);
        return true;
    }
}
