/*
 * Static helpers that read the current system state on each call for DeviceStateMonitor's getters.
 * They use Settings values, platform managers or reflective calls to hidden manager methods.
 * Transitional states such as turning on or enabling count as enabled.
 */
package com.landetro.xedgepro.xposed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import de.robv.android.xposed.XposedHelpers;

import app.util.Logger;

class SystemStates {
    static boolean isScreenBrightnessAuto(Context context) {
        // A nonzero brightness mode means automatic; a missing setting defaults to 0 and reads as
        // manual.
        return SettingsHelper.SystemSettings.getInt(context.getContentResolver(), "screen_brightness_mode", 0) != 0;
    }

    static boolean isAutoRotationEnabled(Context context) {
        return SettingsHelper.SystemSettings.getInt(context.getContentResolver(), "accelerometer_rotation", 0) != 0;
    }

    static boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, as on a device without Bluetooth, reads as disabled.
        if (adapter == null) return false;
        final int state = adapter.getState();
        return state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
    }

    static boolean isLocationEnabled(Context context) {
        return SettingsHelper.SecureSettings.getInt(context.getContentResolver(), "location_mode", 0) != 0; // LOCATION_MODE_OFF == 0
    }

    static boolean isMobileDataEnabled(Context context) {
        try {
            // Before Lollipop, the hidden getMobileDataEnabled on ConnectivityManager is called;
            // from Lollipop on, the hidden getDataEnabled on TelephonyManager is called. A null
            // manager or a failing call gives false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // 21
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) return (Boolean) XposedHelpers.callMethod(manager, "getMobileDataEnabled");
            } else {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) return (Boolean) XposedHelpers.callMethod(manager, "getDataEnabled");
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        return false;
    }

    @SuppressLint("WrongConstant")
    static boolean isNfcEnabled(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // A missing NFC manager or adapter reads as disabled.
        if (manager == null) return false;
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter == null) return false;
        // getAdapterState is called by reflection, and STATE_TURNING_ON counts as on, as it does
        // for Bluetooth above.
        int state = (Integer) XposedHelpers.callMethod(adapter, "getAdapterState");
        return state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_TURNING_ON;
    }

    static boolean isMasterSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    @SuppressLint("WrongConstant")
    static boolean isWifiApEnabled(Context context) {
        final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int state = (Integer) XposedHelpers.callMethod(manager, "getWifiApState");
        return state == 12 || state == 13; // enabling or enabled
    }

    @SuppressLint("WrongConstant")
    static boolean isWifiEnabled(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return false;

        int state = manager.getWifiState();
        return state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
    }

}
