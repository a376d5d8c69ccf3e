package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.util.Logger;

/**
 * Starts a Wi-Fi scan when built and hands the SSIDs found (each once, hidden ones left out) to
 * onScanResult. When no scan can start, onScanResult gets an empty list.
 */
public abstract class WifiScanner extends BroadcastReceiver {
    private final Context context;
    private boolean registered = false;

    protected WifiScanner(Context context) {
        this.context = context.getApplicationContext();
        WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        boolean started = false;
        try {
            this.context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            registered = true;
            started = manager != null && manager.startScan();
        } catch (Throwable e) {
            Logger.error(e);
        }
        // Posted, so the creator has its reference before the answer arrives.
        if (!started) new Handler(Looper.getMainLooper()).post(() -> onScanResult(new String[0]));
    }

    protected abstract void onScanResult(String[] ssids);

    @Override
    public void onReceive(Context c, Intent intent) {
        ArrayList<String> ssids = new ArrayList<>();
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            for (ScanResult result : manager.getScanResults()) {
                if (result.SSID != null && !result.SSID.isEmpty() && !ssids.contains(result.SSID)) ssids.add(result.SSID);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
        onScanResult(ssids.toArray(new String[0]));
    }

    /** Stops listening; results that arrive later are dropped. */
    public void release() {
        if (!registered) return;
        registered = false;
        context.unregisterReceiver(this);
    }
}
