package com.landetro.xedgepro.xposed;

import android.view.KeyEvent;
import android.view.WindowManagerPolicyConstants;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

/**
 * Hooks PhoneWindowManager.interceptKeyBeforeQueueing, where the system first sees each key event,
 * and hands the events to the key handler while keys are on. A handled event is dropped (result
 * 0, not passed to the user). Events the handler holds go back later as injected copies; injected
 * events pass here untouched, so neither a replay nor a key action's own key is mapped again.
 */
class KeyEventDispatcher {
	private final PhoneWindowHook host;
	private KeyEventBase keyHandler;

	KeyEventDispatcher(PhoneWindowHook host, ClassLoader classLoader) {
		this.host = host;
		XposedHelpers.findAndHookMethod(XposedHelpers.findClass("com.android.server.policy.PhoneWindowManager", classLoader),
				"interceptKeyBeforeQueueing", KeyEvent.class, int.class, new XC_MethodHook() {
					@Override
					protected void beforeHookedMethod(MethodHookParam param) {
						try {
							if (dispatch(param)) param.setResult(0);
						} catch (Throwable t) {
							HookBase.logError(t);
						}
					}
				});
	}

	void setHandler(KeyEventBase keyHandler) {
		this.keyHandler = keyHandler;
	}

	private boolean dispatch(XC_MethodHook.MethodHookParam param) {
		KeyEventBase h = keyHandler;
		int policyFlags = (Integer) param.args[1];
		if (h == null || !host.isKeysEnabled() || (policyFlags & WindowManagerPolicyConstants.FLAG_INJECTED) != 0) return false;
		synchronized (h) {
			return h.handleKeyEvent(param, (KeyEvent) param.args[0]);
		}
	}

	void inject(KeyEvent event) {
		host.injectEvent(event);
	}
}
