/*
 * Keeps file entries in memory by path and puts a factory in front of the existing DataSource
 * factory so cached entries are served first. Entries arrive by intent through storeFromIntent or
 * from RemoteKeyValueService. A path the remote service lacks is queued and fetched again once the
 * connection is up, and meanwhile the caller gets the fallback's source. All state is static, and
 * install wires the factory in once.
 */
package com.landetro.xedgepro.xposed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.core.RemoteKeyValueService;
import app.util.DataSource;
import app.util.FileEntry;

import java.util.ArrayList;
import java.util.HashMap;

class ClientStateCache {

    private static final HashMap<String, FileEntry> cache = new HashMap<>();
    private static boolean dataReceived = false;

    static void clearCache() {
        cache.clear();
    }

    /**
     * Intents without a name extra are ignored. A missing last_modified becomes 0, and a missing
     * buffer is null. dataReceived turns true only after a named entry is stored.
     */
    static void storeFromIntent(Intent intent) {
        String name = intent.getStringExtra("name");
        if (name != null) {
            long lastModified = intent.getLongExtra("last_modified", 0L);
            byte[] buffer = intent.getByteArrayExtra("buffer");
            putEntry(name, new FileEntry(name, lastModified, buffer));
            dataReceived = true;
        }
    }

    private static void putEntry(String path, FileEntry entry) {
        cache.put(path, entry);
    }

    private static FileEntry getEntry(String path) {
        return cache.get(path);
    }

    static boolean isDataReceived() {
        return dataReceived;
    }

    private static CacheLoader loader = null;

    /**
     * Later calls return early, so the factory chain is wrapped only once, with the previous
     * factory kept as the fallback.
     */
    static void install(Context context, Handler handler) {
        if (loader != null) return;
        DataSource.setFactory(loader = new CacheLoader(DataSource.getFactory(), context, handler));
    }

    private static class CacheLoader extends DataSource.DataSourceFactory implements Runnable {

        private final DataSource.DataSourceFactory fallback;
        private final Context context;
        private final Handler handler;

        CacheLoader(DataSource.DataSourceFactory fallback, Context context, Handler handler) {
            this.fallback = fallback;
            this.context = context;
            this.handler = handler;
        }

        private final ArrayList<String> pendingPaths = new ArrayList<>();

        @Override
        public DataSource create(String path) {
            FileEntry entry = ClientStateCache.getEntry(path);
            if (entry != null) return entry;

            entry = (FileEntry)RemoteKeyValueService.ServiceConnector.getInstance(context, handler).getValue(path);
            if (entry != null) {
                ClientStateCache.putEntry(path, entry);
                return entry;
            }

            pendingPaths.add(path);
            scheduleRun(this);

            return fallback != null ? fallback.create(path) : super.create(path);
        }

        void scheduleRun(Runnable runnable) {
            RemoteKeyValueService.ServiceConnector.getInstance(context, handler).runWhenConnected(runnable);
        }

        @Override
        public void run() {
            for (String path : pendingPaths) {
                FileEntry entry = (FileEntry)RemoteKeyValueService.ServiceConnector.getInstance(context, handler).getValue(path);
                if (entry != null) ClientStateCache.putEntry(path, entry);
            }
            pendingPaths.clear();
        }
    }
}
