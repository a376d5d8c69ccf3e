package com.landetro.xedgepro.xposed;

import android.os.Handler;
import android.view.KeyEvent;

import de.robv.android.xposed.XC_MethodHook;

/**
 * A key handler's timers on the system handler, and the way back into the input system for the
 * events it holds. The dispatcher calls handleKeyEvent holding this object's lock; the timers take
 * the same lock, so the handler sees one event or timeout at a time.
 */
abstract class KeyEventBase {
	/** Held events keep a copy of their KeyEvent, since the system recycles the one it passed. */
	protected boolean copyEvents = true;

	private final KeyEventDispatcher dispatcher;
	private final Handler handler;

	private final Runnable longPressTimer = () -> {
		synchronized (this) {
			handleTimeout();
		}
	};

	private final Runnable secondTapTimer = () -> {
		synchronized (this) {
			cancelPending();
		}
	};

	KeyEventBase(KeyEventDispatcher dispatcher, Handler handler) {
		this.dispatcher = dispatcher;
		this.handler = handler;
	}

	/** Sends a held event on to the system as an injected copy, which the dispatcher lets pass. */
	protected void replayEvent(XC_MethodHook.MethodHookParam param) {
		if (param != null) dispatcher.inject((KeyEvent) param.args[0]);
	}

	/** handleTimeout runs after timeout ms unless cancelTimeout comes first. */
	protected void waitForLongPress(long timeout) {
		handler.postDelayed(longPressTimer, timeout);
	}

	/** cancelPending runs after timeout ms unless cancelWaitTimer comes first. */
	protected void waitForSecondTap(long timeout) {
		handler.postDelayed(secondTapTimer, timeout);
	}

	protected void cancelTimeout() {
		handler.removeCallbacks(longPressTimer);
	}

	protected void cancelWaitTimer() {
		handler.removeCallbacks(secondTapTimer);
	}

	/** True drops the event: the system does not pass it on. */
	protected abstract boolean handleKeyEvent(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent);

	/** The wait for a second tap is over. */
	protected abstract void cancelPending();

	/** The key was held for the long-press time. */
	protected abstract void handleTimeout();
}
