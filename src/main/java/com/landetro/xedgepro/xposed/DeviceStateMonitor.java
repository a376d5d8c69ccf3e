/*
 * Keeps a cached picture of device state fed by one high-priority broadcast receiver, and turns
 * each change into a numbered trigger. onReceive routes each broadcast to a setter that compares
 * it with a cached field and acts only on a real change. A change calls a PhoneWindowHook callback
 * and/or dispatchState, which performs the trigger action configured in ModuleSettings. Call state
 * is a small state machine built from ringing, off-hook, outgoing and precise-call broadcasts. The
 * getters either return these cached fields or read live system state through SystemStates on each
 * call.
 */
package com.landetro.xedgepro.xposed;

import app.core.Action;
import app.core.ModuleSettings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import app.util.Constants;
import app.util.Logger;
import app.util.PackageUtils;
import app.util.AppUtils;

class DeviceStateMonitor implements ModuleSettings.StateProvider {
    /**
     * These actions are registered in every build; SMS_ACTIONS and the precise call state are
     * added only in the full version.
     */
    private static final String[] ACTIONS = {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_BATTERY_LOW,
            Intent.ACTION_BATTERY_OKAY,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            WifiManager.NETWORK_STATE_CHANGED_ACTION,
            ConnectivityManager.CONNECTIVITY_ACTION,
            Intent.ACTION_AIRPLANE_MODE_CHANGED,
            Intent.ACTION_HEADSET_PLUG,
            "android.hardware.usb.action.USB_STATE",
            Intent.ACTION_REBOOT,
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            "android.intent.action.USER_SWITCHED"
    };

    private static final String[] SMS_ACTIONS = {
            "android.provider.Telephony.SMS_RECEIVED",
            Intent.ACTION_NEW_OUTGOING_CALL,
            TelephonyManager.ACTION_PHONE_STATE_CHANGED,
    };

    /**
     * A batteryScale of 0 means the scale has not been read yet. batteryLevel starts at 0, so a
     * first reading at or above the low level, e.g. 80 against 15, passes 6 as a low-to-okay
     * crossing.
     */
    private int batteryLevel = 0;
    private int batteryScale = 0;
    private int lowBatteryLevel = 0;

    /**
     * screenOn starts true, so a first SCREEN_ON broadcast changes nothing. pendingUserPresent
     * also starts true, so the first USER_PRESENT is acted on.
     */
    private boolean screenOn = true;
    private boolean pendingUserPresent = true;
    private boolean powerConnected = false;
    private boolean wifiConnected = false;
    private boolean connected = false;
    private boolean airplaneMode = false;
    private boolean headsetPlugged = false;
    private boolean usbConnected = false;
    // 0 idle, 3 ringing, 4 incoming call answered, 6 dialing, 7 outgoing call answered
    private int callState = 0;

    private final ModuleSettings settings;
    private final PhoneWindowHook listener;

    private final Context context;

    DeviceStateMonitor(ModuleSettings settings, PhoneWindowHook listener, Context context, Handler handler) {
        this.settings = settings;
        this.listener = listener;
        this.context = context;

        try {
            // A registration failure is only logged; the monitor then keeps its initial values.
            registerReceiver(context, handler);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void onUserPresent() {
        // User presence is handled once per screen-off cycle: setScreenOn(false) re-arms the flag,
        // so repeated USER_PRESENT broadcasts in between are ignored.
        if (pendingUserPresent) {
            pendingUserPresent = false;
            listener.onUserPresent();
            dispatchState(3);
        }
    }

    private void dispatchState(int type) {
        // Trigger actions run only in the full version; state tracking and listener callbacks
        // happen in both versions.
        if (!Constants.FULL_VERSION) return;
        Action action = settings.getTriggerAction(type);
        int id = action.actionId;
        if (id == 1 || id == 0) return;
        listener.performAction(action);
    }

    @SuppressLint("NewApi")
    private void registerReceiver(Context context, Handler handler) {
        IntentFilter filter = new IntentFilter();
        // The priority matters only for ordered broadcasts; other broadcasts reach every
        // registered receiver regardless of priority.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        for (String action : ACTIONS) {
            filter.addAction(action);
        }

        if (Constants.FULL_VERSION) {
            for (String sms : SMS_ACTIONS) {
                filter.addAction(sms);
            }

            // The PRECISE_CALL_STATE action is added only from Lollipop up; its foreground_state
            // extra drives the call-active step of setCallState.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filter.addAction("android.intent.action.PRECISE_CALL_STATE");
            }
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    // A null action is ignored, and an action not named in the switch has no
                    // effect.
                    if (action == null) return;

                    switch (action) {
                        case Intent.ACTION_BOOT_COMPLETED:
                            listener.onBootCompleted();
                            break;

                        case Intent.ACTION_SCREEN_ON:
                            setScreenOn(true);
                            break;
                        case Intent.ACTION_SCREEN_OFF:
                            setScreenOn(false);
                            break;
                        case Intent.ACTION_USER_PRESENT:
                            onUserPresent();
                            break;

                        case Intent.ACTION_BATTERY_CHANGED:
                            // The scale and the system low-battery warning level (default 15) are
                            // read only on the first broadcast.
                            if (batteryScale == 0) {
                                batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                                lowBatteryLevel = AppUtils.getSystemInteger("config_lowBatteryWarningLevel", 15);
                            }
                            // When the extra is absent, the cached level is used, so no change is
                            // reported.
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, batteryLevel);
                            if (level != batteryLevel) setBatteryLevel(level);
                            break;

                        case Intent.ACTION_POWER_CONNECTED:
                            setPowerConnected(true);
                            break;

                        case Intent.ACTION_POWER_DISCONNECTED:
                            setPowerConnected(false);
                            break;

                        case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            if (networkInfo != null) {
                                NetworkInfo.State wifi = networkInfo.getState();
                                // Only CONNECTED and DISCONNECTED update the flag; intermediate
                                // states such as CONNECTING leave it as it was.
                                if (wifi == NetworkInfo.State.CONNECTED) {
                                    setWifiConnected(true);
                                } else if (wifi == NetworkInfo.State.DISCONNECTED) {
                                    setWifiConnected(false);
                                }
                            }
                            break;

                        case ConnectivityManager.CONNECTIVITY_ACTION:
                            // A missing EXTRA_NO_CONNECTIVITY counts as connected.
                            setConnected(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                            break;

                        case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                            setAirplaneMode(intent.getBooleanExtra("state", false));
                            break;

                        case Intent.ACTION_HEADSET_PLUG:
                            boolean plugged = true;
                            // The state extra is read as an int first; -1 means it is absent or
                            // not an int, and it is then read as a boolean. An int of 0 means
                            // unplugged, and any other int, e.g. 1, means plugged.
                            int plugState = intent.getIntExtra("state", -1);
                            if (plugState == -1) {
                                plugged = intent.getBooleanExtra("state", false);
                            } else if (plugState == 0) {
                                plugged = false;
                            }
                            setHeadsetPlugged(plugged);
                            break;

                        case "android.hardware.usb.action.USB_STATE":
                            boolean connected = intent.getBooleanExtra("connected", false);
                            setUsbConnected(connected);
                            break;

                        case Intent.ACTION_NEW_OUTGOING_CALL:
                            setCallState(6);
                            break;

                        case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                            // OFFHOOK maps to 1. Anything else, including IDLE or a missing extra,
                            // maps to 0, which reaches setCallState's default branch.
                            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                                setCallState(3);
                            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                                setCallState(1);
                            } else {
                                setCallState(0);
                            }
                            break;

                        case "android.intent.action.PRECISE_CALL_STATE":
                            // foreground call became active
                            if (intent.getIntExtra("foreground_state", -1) == 1) {
                                setCallState(2);
                            }
                            break;

                        case "android.provider.Telephony.SMS_RECEIVED":
                            dispatchState(22);
                            break;

                        case Intent.ACTION_REBOOT:
                        case Intent.ACTION_SHUTDOWN:
                            listener.onShutdown();
                            break;

                        case Intent.ACTION_LOCALE_CHANGED:
                            listener.onLocaleChanged();
                            break;

                        case Intent.ACTION_TIME_CHANGED:
                        case Intent.ACTION_TIMEZONE_CHANGED:
                            listener.onTimeChanged();
                            break;

                        case "android.intent.action.USER_SWITCHED":
                            // A missing or negative user handle is ignored.
                            int userId = intent.getIntExtra("android.intent.extra.user_handle", -1);
                            if (userId >= 0) {
                                listener.onUserSwitched(userId);
                            }
                            break;
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        };

        // When the compat helper returns false, registration falls back to the plain
        // registerReceiver with no permission and the given handler.
        if (!PackageUtils.registerReceiverCompat(context, receiver, filter, handler)) {
            context.registerReceiver(receiver, filter, null, handler);
        }
    }

    /**
     * Each toggle setter below dispatches only on an actual change and uses one trigger number per
     * direction; for example, airplane mode on passes 13 and off passes 14.
     */
    private void setAirplaneMode(boolean state) {
        if (airplaneMode != state) {
            airplaneMode = state;
            dispatchState(state ? 13 : 14);
        }
    }

    private void setBatteryLevel(int level) {
        // This check comes first, so reaching the scale, e.g. 100 of 100, passes 4 and skips the
        // crossing checks. Dropping below the low level, e.g. from 16 to 14 against 15, passes 5,
        // and climbing back to or above it passes 6. A level that stays on one side passes
        // nothing.
        if (level == batteryScale) {
            dispatchState(4);
        } else if (level < lowBatteryLevel && batteryLevel >= lowBatteryLevel) {
            dispatchState(5);
        } else if (level >= lowBatteryLevel && batteryLevel < lowBatteryLevel) {
            dispatchState(6);
        }
        // The level is stored only after the checks, because they compare the new level with the
        // previous one.
        batteryLevel = level;
    }

    private void setHeadsetPlugged(boolean hasHeadset) {
        if (headsetPlugged != hasHeadset) {
            headsetPlugged = hasHeadset;
            dispatchState(hasHeadset ? 15 : 16);
        }
    }

    private void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            dispatchState(connected ? 11 : 12);
        }
    }

    private void setPowerConnected(boolean connected) {
        if (powerConnected != connected) {
            powerConnected = connected;
            dispatchState(connected ? 7 : 8);
        }
    }

    private void setScreenOn(boolean state) {
        if (screenOn != state) {
            screenOn = state;
            if (state) {
                listener.onScreenOn();
                dispatchState(1);
            } else {
                // This re-arms user-present handling for the next unlock.
                pendingUserPresent = true;
                listener.onScreenOff();
                dispatchState(2);
            }
        }
    }

    private void setUsbConnected(boolean connected) {
        if (usbConnected != connected) {
            usbConnected = connected;
            dispatchState(connected ? 17 : 18);
        }
    }

    private void setWifiConnected(boolean connected) {
        if (wifiConnected != connected) {
            wifiConnected = connected;
            dispatchState(connected ? 9 : 10);
        }
    }

    // state: 0 idle, 1 off hook, 2 call active, 3 ringing, 6 outgoing call
    private void setCallState(int state) {
        // Incoming call: RINGING sets 3 and passes 23, OFFHOOK sets 4 and passes 24, and IDLE
        // passes 25 and resets to 0. Outgoing call: NEW_OUTGOING_CALL sets 6 and passes 26,
        // OFFHOOK is ignored because the state is not 3, an active precise state sets 7 and passes
        // 27, and IDLE passes 28.
        switch (state) {
            case 3:
                // Repeated ringing broadcasts are ignored.
                if (callState == 3) return;
                callState = 3;
                dispatchState(23);
                break;

            case 1:
                // Off-hook counts only as answering an incoming call that is ringing.
                if (callState != 3) return;
                callState = 4;
                dispatchState(24);
                break;

            case 2:
                if (callState == 3) {
                    callState = 4;
                    dispatchState(24);
                } else if (callState == 6) {
                    callState = 7;
                    dispatchState(27);
                }
                break;

            case 6:
                if (callState == 6) return;
                callState = 6;
                dispatchState(26);
                break;

            default:
                // Any other value, 0 included, ends the call; an idle signal while already idle
                // keeps 0 and passes nothing.
                if (callState == 3 || callState == 4) {
                    dispatchState(25);
                } else if (callState == 6 || callState == 7) {
                    dispatchState(28);
                }
                callState = 0;
                break;
        }
    }

    boolean isNfcEnabled() {
        return SystemStates.isNfcEnabled(context);
    }

    boolean isInCall() {
        // This is true for any state other than idle, including dialing before the call is
        // answered.
        return callState != 0;
    }

    boolean isPowerConnected() {
        return powerConnected;
    }

    boolean isRinging() {
        return callState == 3;
    }

    boolean isMasterSyncEnabled() {
        return SystemStates.isMasterSyncEnabled();
    }

    boolean isUsbConnected() {
        return usbConnected;
    }

    boolean isWifiApEnabled() {
        return SystemStates.isWifiApEnabled(context);
    }

    boolean isWifiConnected() {
        return wifiConnected;
    }

    boolean isWifiEnabled() {
        return SystemStates.isWifiEnabled(context);
    }

    int getBatteryLevel() {
        return batteryLevel;
    }

    boolean isAirplaneMode() {
        return airplaneMode;
    }

    boolean isAutoBrightness() {
        return SystemStates.isScreenBrightnessAuto(context);
    }

    boolean isAutoRotate() {
        return SystemStates.isAutoRotationEnabled(context);
    }

    boolean isBluetoothEnabled() {
        return SystemStates.isBluetoothEnabled();
    }

    boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    boolean isPendingUserPresent() {
        return pendingUserPresent;
    }

    boolean isLocationEnabled() {
        return SystemStates.isLocationEnabled(context);
    }

    boolean isMobileDataEnabled() {
        return SystemStates.isMobileDataEnabled(context);
    }

    boolean isConnected() {
        return connected;
    }
}
