/*
 * Gets and puts Parcelable values by string key across a Binder. BinderStub is the service side:
 * onTransact checks the caller's uid, then sends code 1 to getParcelable and code 2 to
 * putParcelable. Proxy packs the same calls on the client side. ServiceConnector binds to the
 * remote service on demand and queues puts and runnables while it is unbound. It replays the
 * queued work once a connection arrives and unbinds after sixty seconds without use.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Pair;

import com.landetro.xedgepro.service.BinderService;

import app.util.Constants;
import app.util.FileUtils;
import app.util.Logger;
import app.util.UserHelper;

import java.util.ArrayList;
import java.util.List;

public interface RemoteKeyValueService extends IInterface {

    /**
     * Through Proxy, null is returned when the transaction fails or throws.
     */
    Parcelable getParcelable(String key);

    void putParcelable(String key, Parcelable val);

    /**
     * Transaction code 1 is get and code 2 is put; Proxy and onTransact must agree on codes and
     * field order.
     */
    abstract class BinderStub extends Binder implements RemoteKeyValueService {
        private static final String DESCRIPTOR = Constants.DESCRIPTOR_PREFIX + ".BinderInterface";

        static class Proxy implements RemoteKeyValueService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Parcelable getParcelable(String key) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // onTransact checks this token with enforceInterface before reading the key.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    // Flags 0 makes a blocking call, so reply is filled when transact returns.
                    boolean transacted = remote.transact(1, data, reply, 0);
                    if (transacted) {
                        // Rethrows an exception the service wrote to the reply; it is caught below
                        // and null is returned.
                        reply.readException();
                        return reply.readParcelable(getClass().getClassLoader());
                    } else {
                        Logger.warn("Failed to read " + key);
                    }
                } catch (Throwable tr) {
                    Logger.error(tr);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return null;
            }

            @Override
            public void putParcelable(String key, Parcelable val) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(key);
                    data.writeParcelable(val, 0);

                    // One-way: no reply parcel, the call does not wait, and errors on the service
                    // side never come back here.
                    boolean transacted = remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                    if (!transacted) {
                        Logger.warn("Failed to commit: " + key);
                    }
                } catch (Throwable tr) {
                    Logger.error(tr);
                } finally {
                    data.recycle();
                }
            }
        }

        protected BinderStub() {
            // Lets queryLocalInterface return this object, so callers in the same process skip
            // Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteKeyValueService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof RemoteKeyValueService) {
                // A local binder is returned as is.
                return (RemoteKeyValueService) iface;
            }

            // Otherwise wrap the remote binder in a proxy that performs the transactions.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * -1 means not looked up yet. A lookup failure returns 0 without caching it, so the next
         * call looks up again; 0 turns off the caller check in onTransact for that call.
         */
        private static int uid = -1;

        /**
         * The first successful lookup of the owner of DATA_PATH is cached, for example 10123, and
         * later calls return it without touching the file system.
         */
        protected int getAppUid() {
            final int curUid = uid;
            if (curUid >= 0) return curUid;
            int result;
            try {
                uid = result = FileUtils.getUid(Constants.DATA_PATH);
            } catch (Throwable tr) {
                Logger.error(tr);
                result = 0;
            }
            return result;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This local holds the caller's uid and hides the static uid field.
            int uid = Binder.getCallingUid();
            final int appUid = getAppUid();
            // Callers below uid 10000 always pass. With appUid 10123, a caller of 10200 is refused
            // and a caller of 10123 passes; appUid 0 lets every caller through.
            if (uid >= 10000 && appUid > 0 && appUid != uid) {
                Logger.warn("Unsupported caller uid: " + uid);
                return false;
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1: { // get
                    data.enforceInterface(DESCRIPTOR);
                    Parcelable val;
                    try {
                        String key = data.readString();
                        val = getParcelable(key);
                        reply.writeNoException();
                    } catch (Throwable tr) {
                        Logger.error(tr);
                        return false;
                    }
                    // Written after writeNoException, matching Proxy, which calls readException
                    // before readParcelable.
                    reply.writeParcelable(val, 0);
                    return true;
                }
                case 2: { // put
                    data.enforceInterface(DESCRIPTOR);
                    try {
                        String key = data.readString();
                        Parcelable val = data.readParcelable(getClass().getClassLoader());
                        putParcelable(key, val);
                        // Reply is null for the one-way put sent by Proxy.
                        if (reply != null) reply.writeNoException();
                        return true;
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                    return false;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * The connection state lives in plain fields. The queued work is replayed and the connection
     * dropped through tasks run on the given handler.
     */
    final class ServiceConnector {
        /**
         * getInstance keeps the context and handler from its first call and ignores the ones
         * passed later.
         */
        private static ServiceConnector instance;

        private final Context context;
        private final Handler handler;

        private ServiceConnection serviceConnection = null;
        private RemoteKeyValueService service = null;
        /**
         * Work waiting for a connection; putValue and runWhenConnected add to these lists and
         * handleConnected empties them.
         */
        private final List<Runnable> pendingRunnables = new ArrayList<>();
        private final List<Pair<String, Parcelable>> pendingParcels = new ArrayList<>();

        public ServiceConnector(Context ctx, Handler handler) {
            this.context = ctx;
            this.handler = handler;
        }

        public static ServiceConnector getInstance(Context ctx, Handler handler) {
            if (instance == null) {
                instance = new ServiceConnector(ctx, handler);
            }
            return instance;
        }

        /**
         * Each use moves the unbind sixty seconds later, so a busy connection stays bound.
         */
        private void scheduleUnbind() {
            try {
                handler.removeCallbacks(disconnectTask);
                handler.postDelayed(disconnectTask, 60_000);
            } catch (Throwable tr) {
                Logger.error(tr);
            }
        }

        private final Runnable disconnectTask = new Runnable() {
            @Override
            public void run() {
                if (serviceConnection != null) {
                    try {
                        context.unbindService(serviceConnection);
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                    serviceConnection = null;
                    service = null;
                }
            }
        };

        private void bind() {
            // At most one binding is in progress; items queued meanwhile wait for it.
            if (serviceConnection != null) return;
            serviceConnection = new ServiceConnection() {
                private void handleConnected(IBinder binder) {
                    try {
                        service = BinderStub.asInterface(binder);
                        if (service != null) {
                            // Queued runnables run newest first, and only then are the queued puts
                            // sent, in the order they were added.
                            for (int i = pendingRunnables.size() - 1; i >= 0; --i) {
                                pendingRunnables.get(i).run();
                            }
                            pendingRunnables.clear();

                            for (Pair<String, Parcelable> item : pendingParcels) {
                                service.putParcelable(item.first, item.second);
                            }
                            pendingParcels.clear();
                        }
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    } finally {
                        // The idle unbind is scheduled even when asInterface returned null or the
                        // replay threw.
                        scheduleUnbind();
                    }
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The replay is posted so that it runs on the handler's thread.
                    handler.post(() -> handleConnected(binder));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The binding stays registered until unbound; a later bind() makes a new one.
                    disconnectTask.run();
                    service = null;
                    serviceConnection = null;
                }
            };
            // On failure the connection is cleared so the next call tries again. For user 0 the
            // queued puts are sent as one batch through BinderService instead. For other users
            // they stay queued, and queued runnables stay queued in both cases.
            if (!BinderService.RemoteBinder.bindRemote(context, serviceConnection)) {
                serviceConnection = null;
                if (UserHelper.getCurrentUserId() == 0) {
                    BinderService.sendBatch(context, pendingParcels);
                    pendingParcels.clear();
                } else {
                    Logger.warn("Failed to bind service!");
                }
            }
        }

        /**
         * A binder that is no longer alive is cleared here, so the next bind() starts fresh.
         */
        private RemoteKeyValueService getService() {
            final IInterface iface = service;
            if (iface != null) {
                IBinder binder = iface.asBinder();
                if (binder != null && binder.isBinderAlive()) {
                    return service;
                } else {
                    // Unbinding and dropping the dead connection lets the next bind() create a new one.
                    disconnectTask.run();
                    service = null;
                    serviceConnection = null;
                }
            }
            return null;
        }

        /**
         * When not connected, the value is queued and a bind is started; it is sent when the
         * connection comes up.
         */
        public void putValue(String key, Parcelable val) {
            RemoteKeyValueService service = getService();
            if (service != null) {
                service.putParcelable(key, val);
            } else {
                pendingParcels.add(new Pair<>(key, val));
                bind();
            }
        }

        /**
         * Nothing is queued and no bind is started, so this returns null while unbound.
         */
        public Parcelable getValue(String key) {
            Parcelable result = null;
            RemoteKeyValueService service = getService();
            if (service != null) {
                result = service.getParcelable(key);
            }
            scheduleUnbind();
            return result;
        }

        /**
         * Runs at once when connected; otherwise the runnable is queued and runs later in
         * handleConnected.
         */
        public void runWhenConnected(Runnable r) {
            if (r == null) return;
            RemoteKeyValueService service = getService();
            if (service != null) {
                try {
                    r.run();
                } finally {
                    scheduleUnbind();
                }
            } else {
                pendingRunnables.add(r);
                bind();
            }
        }
    }
}
