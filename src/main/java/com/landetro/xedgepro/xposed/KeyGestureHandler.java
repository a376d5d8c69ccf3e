/*
 * Turns key presses into single-tap, double-tap and long-press actions by holding back the hook
 * parameters of DOWN and UP events. It later either runs a mapped action or replays the held
 * events. A first DOWN of a mapped key is kept in pendingDown and may start a long-press wait. The
 * last UP then chooses between quick tap and long press, and a quick tap with a double-tap mapping
 * keeps pendingUp and waits for another DOWN. handleTimeout and cancelPending end those waits. The
 * handlers return true for events they keep or consume and false for events left alone.
 */
package com.landetro.xedgepro.xposed;

import app.core.Action;
import app.core.ModuleSettings;
import app.util.Constants;
import app.util.IntentBuilder;
import app.util.Logger;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import de.robv.android.xposed.XC_MethodHook;

class KeyGestureHandler extends KeyEventBase {
	/**
	 * A running action kept by executeAction; handleRepeatDown and handleKeyUp cancel it on the
	 * next key event.
	 */
	interface PendingAction {
		void start();
		void cancel();
	}

	private XC_MethodHook.MethodHookParam pendingDown = null;  // DOWN, pending dispatch (null = already passed through)
	private XC_MethodHook.MethodHookParam pendingUp = null;  // UP after first tap, waiting for second tap or timeout
	private boolean consumed = false;  // an action was dispatched — block all subsequent events
	private boolean sequenceActive = false;  // a gesture sequence was initiated (for UP matching)
	private boolean passThrough = false;  // events of the sequence are replayed as copies

	private int pressCount = 0;  // number of keys currently held down
	/**
	 * Together with pressedDeviceId, marks the press that started the count. A DOWN from the same
	 * key and device while it is held is auto-repeat and is not counted again. Both are reset to 0
	 * and -1 on every UP.
	 */
	private int pressedKeyCode = 0;
	private int pressedDeviceId = -1;

	private long downTime = 0;  // event time of first DOWN
	/**
	 * Both timeouts are reloaded from settings on each first DOWN of a mapped key; these values
	 * only apply before that.
	 */
	private long longPressTimeout = 500;
	private long doubleTapTimeout = 300;

	private PendingAction pendingAction = null;  // running successive adjustment, cancelled by the next key event

	private final PhoneWindowHook hookManager;
	private final ModuleSettings settings;

	KeyGestureHandler(PhoneWindowHook hookManager, KeyEventDispatcher dispatcher, Handler handler) {
		super(dispatcher, handler);
		this.hookManager = hookManager;
		settings = hookManager.getSettings();
	}

	/**
	 * Called at the last UP when the key was held at least longPressTimeout. Without a long-press
	 * action, the held DOWN is replayed before this UP passes, so the order stays DOWN then UP.
	 * With one, the action runs and the held DOWN is dropped.
	 */
	private boolean dispatchLongPress(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		// press type 2: long press
		Action action = findKeyAction(keyEvent.getKeyCode(), 2);
		if (action.actionId == 0) {
			if (pendingDown != null) {
				replayEvent(pendingDown);
				pendingDown = null;
			}
			return passThroughEvent(mhp);
		} else {
			consumed = true;
			pendingDown = null;
			hookManager.runAction(action);
			return true;
		}
	}

	/**
	 * Handles a DOWN of another key or device while one is held. In an unconsumed sequence, a
	 * second key at once cancels the timeout, replays the held DOWN and ends the sequence, so both
	 * keys reach the system.
	 */
	private boolean handleRepeatDown(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		if (pendingAction != null) {
			pendingAction.cancel();
			pendingAction = null;
		}

		++pressCount;

		if (sequenceActive) {
			if (consumed) {
				return true;
			} else if (pressCount == 2) {
				cancelTimeout();
				replayEvent(pendingDown);
				pendingDown = null;
				sequenceActive = false;
			}
		}

		// With copies in use, the event is replayed as a copy and blocked; otherwise the original
		// passes.
		return passThrough ? passThroughEvent(mhp) : false;
	}

	/**
	 * Example with doubleTapTimeout 300: the same key pressed 250 ms after the first UP is a
	 * double tap. At 300 ms, or with another key, the first tap resolves as a single tap and this
	 * DOWN starts a new sequence.
	 */
	private boolean handleSecondTap(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		cancelWaitTimer();
		KeyEvent firstUp = (KeyEvent)pendingUp.args[0];
		int firstKeyCode = firstUp.getKeyCode();
		boolean singleTap = keyEvent.getKeyCode() != firstKeyCode || (keyEvent.getEventTime() - firstUp.getEventTime()) >= doubleTapTimeout;
		if (singleTap) {
			resolvePendingDown();
			return handleFirstDown(mhp, keyEvent);
		} else
			return handleDoubleTapAction(mhp, keyEvent);
	}

	private Action findDoubleTapAction(int keyCode) {
		Action action = settings.getKeyAction(keyCode, 1);
		return hookManager.resolveAction(action, true);
	}

	/**
	 * Id 86 is cast to SuccessiveAdjustAction and kept as a running task so the next key event can
	 * cancel it; any other action runs once.
	 */
	private void executeAction(Action action) {
		if (action.actionId == 86) {
			pendingAction = hookManager.createGestureTask((Action.SuccessiveAdjustAction)action);
			pendingAction.start();
		} else
			hookManager.runAction(action);
	}

	private Action findKeyAction(int keyCode, int pressType) {
		Action action = settings.getKeyAction(keyCode, pressType);
		return hookManager.resolveAction(action, false);
	}

	private boolean isKeyMapped(int keyCode) {
		return settings.hasKeyMapping(keyCode);
	}

	/**
	 * Changes the param in place. With copyEvents set, args[0] becomes a new KeyEvent built from
	 * the old one, so the held param owns its event. The same param is returned either way.
	 */
	private XC_MethodHook.MethodHookParam copyKeyEvent(XC_MethodHook.MethodHookParam methodHookParam) {
		if (copyEvents) {
			Object[] args = methodHookParam.args;
			args[0] = new KeyEvent((KeyEvent)args[0]);
		}
		return methodHookParam;
	}

	private boolean passThroughEvent(XC_MethodHook.MethodHookParam mhp) {
		if (copyEvents) {
			replayEvent(copyKeyEvent(mhp));
			return true;
		}
		return false;
	}

	/* Dispatch the deferred DOWN as a single-tap action; if no action mapped, replay both DOWN+UP events */
	private void resolvePendingDown() {
		if (pendingDown == null) return;
		KeyEvent firstKeyEvent = (KeyEvent)pendingDown.args[0];
		Action action = findKeyAction(firstKeyEvent.getKeyCode(), 0);
		if (action.actionId == 0) {
			replayEvent(pendingDown);
			replayEvent(pendingUp);
		} else {
			consumed = true;
			hookManager.runAction(action);
		}
		pendingDown = null;
		pendingUp = null;
	}

	/**
	 * Handles a last UP that came before longPressTimeout. The double-tap mapping is checked first
	 * because a double tap must delay the single tap. Only when there is none does the single tap
	 * run at once.
	 */
	private boolean handleQuickTap(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		Action action = findDoubleTapAction(keyCode);
		if (action.actionId == 0) {
			// short tap without double tap: check for single tap action
			action = findKeyAction(keyCode, 0);
			if (action.actionId == 0) {
				// if no single tap action, play down event
				if (pendingDown != null) {
					replayEvent(pendingDown);
					pendingDown = null;
				}
				return passThroughEvent(mhp);
			} else {
				pendingDown = null;
				pendingUp = null;
				hookManager.runAction(action);
				return true;
			}
		} else {
			// wait second tap
			pendingUp = copyKeyEvent(mhp);
			waitForSecondTap(doubleTapTimeout);
			// fallback timeout a little longer than the double-tap wait
			hookManager.scheduleTimeout(doubleTapTimeout + 200);
			// The UP is blocked now and is later replayed or consumed when the wait ends.
			return true;
		}
	}

	/**
	 * Without a double-tap action, both held first-tap events are replayed and this DOWN passes.
	 * With one, the sequence is marked consumed, so the rest of the second tap, including its UP,
	 * is swallowed.
	 */
	private boolean handleDoubleTapAction(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		Action action = findKeyAction(keyEvent.getKeyCode(), 1);
		if (action.actionId == 0) {
			replayEvent(pendingDown);
			replayEvent(pendingUp);
			sequenceActive = false;
			consumed = false;
			pendingDown = null;
			pendingUp = null;
			return false;
		} else {
			sequenceActive = true;
			consumed = true;
			pendingDown = null;
			pendingUp = null;
			executeAction(action);
			return true;
		}
	}

	/**
	 * In game mode, game keys are consumed with no action, and unmapped keys pass untouched. A
	 * mapped key's DOWN is held, passThrough follows copyEvents, and the long-press wait starts
	 * only when the hook manager has it armed.
	 */
	private boolean handleFirstDown(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		int keyCode = keyEvent.getKeyCode();
		passThrough = false;

		if (hookManager.isGameModeActive() && settings.isGameKey(keyCode)) {
			sequenceActive = true;
			consumed = true;
			return true;
		}

		if (!isKeyMapped(keyCode)) {
			sequenceActive = false;
			consumed = false;
			return false;
		}

		downTime = keyEvent.getEventTime();
		pendingDown = copyKeyEvent(mhp);
		passThrough = copyEvents;
		sequenceActive = true;
		consumed = false;

		// 0 means the system default timeout
		longPressTimeout = settings.getInt(13, 0);
		if (longPressTimeout == 0) longPressTimeout = ViewConfiguration.getLongPressTimeout();
		doubleTapTimeout = settings.getInt(12, 0);
		if (doubleTapTimeout == 0) doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

		if (hookManager.isLongPressArmed()) waitForLongPress(longPressTimeout);
		return true;
	}

	/**
	 * pressCount below 1 marks a fresh press. Key capture comes first: the code is broadcast to
	 * the companion package and the sequence is consumed, so its UP is swallowed too.
	 */
	private boolean handleKeyDown(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		if (pressCount < 1) {  // DOWN: new key press
			pressCount = 1;
			pressedKeyCode = keyEvent.getKeyCode();
			pressedDeviceId = keyEvent.getDeviceId();

			if (hookManager.isKeyCaptureActive()) {
				// key capture: report the pressed key code to the app
				hookManager.stopKeyCapture();
				sequenceActive = true;
				consumed = true;
				Intent intent = new Intent(Action.InternalCommandAction.keycodeKey);
				intent.setPackage(Constants.COMPANION_PACKAGE);
				new IntentBuilder(intent).beginWrite().writeInt(pressedKeyCode).endWrite();
				try {
					hookManager.getTaskManager().broadcastIntent(intent, 0);
				} catch (Throwable e) {
					Logger.error(e);
				}
				return true;
			}

			if (pendingUp == null)
				return handleFirstDown(mhp, keyEvent);
			else
				return handleSecondTap(mhp, keyEvent);
		} else {  // repeat DOWNs before UP
			// Auto-repeat of the held key is blocked while a sequence or pass-through is active,
			// and otherwise passes.
			if ((keyEvent.getKeyCode() == pressedKeyCode) && (keyEvent.getDeviceId() == pressedDeviceId))
				return sequenceActive || passThrough;
			else
				return handleRepeatDown(mhp, keyEvent);
		}
	}

	/**
	 * Every UP ends a running adjustment and lowers pressCount. Example with longPressTimeout 500:
	 * a last UP 420 ms after the first DOWN is a quick tap, while one at 600 ms is a long press.
	 * An UP while other keys are still held falls to the pass-through rule.
	 */
	private boolean handleKeyUp(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		if (pendingAction != null) {
			pendingAction.cancel();
			pendingAction = null;
		}
		pressedKeyCode = 0;
		pressedDeviceId = -1;
		--pressCount;

		if (sequenceActive) {
			if (consumed) {
				return true;
			} else if (pressCount == 0) {  // Last UP: final decision point
				cancelTimeout();
				if (keyEvent.getEventTime() - downTime < longPressTimeout)
					return handleQuickTap(mhp, keyEvent);
				else
					return dispatchLongPress(mhp, keyEvent);
			}
		}

		return passThrough ? passThroughEvent(mhp) : false;
	}

	@Override
	protected boolean handleKeyEvent(XC_MethodHook.MethodHookParam mhp, KeyEvent keyEvent) {
		switch (keyEvent.getAction()) {
			case KeyEvent.ACTION_DOWN:
				return handleKeyDown(mhp, keyEvent);
			case KeyEvent.ACTION_UP:
				return handleKeyUp(mhp, keyEvent);
		}
		return false;
	}

	/* Resolve the waiting tap as a single tap */
	@Override
	protected void cancelPending() {
		resolvePendingDown();
	}

	/**
	 * When the wait ends with a DOWN still held, the long-press action runs and is marked consumed
	 * so the later UP is swallowed. With no such action, the held DOWN is replayed late.
	 */
	@Override
	protected void handleTimeout() {
		if (pendingDown == null) return;
		final KeyEvent keyEvent = (KeyEvent)pendingDown.args[0];  // first DOWN event
		// press type 2: long press
		Action action = findKeyAction(keyEvent.getKeyCode(), 2);
		if (action.actionId == 0) {
			if (pendingDown != null) {
				replayEvent(pendingDown);
				pendingDown = null;
			}
		} else {
			consumed = true;
			executeAction(action);
		}
		pendingDown = null;
	}
}
