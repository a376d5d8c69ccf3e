/*
 * An IBinder that does nothing. transact, ping, alive and unlink calls report success, there is no
 * local interface, and dump and death-link calls are ignored.
 */
package com.landetro.xedgepro.xposed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.io.FileDescriptor;

class NoOpBinder implements IBinder {

    @Override
    public String getInterfaceDescriptor() {
        return "";
    }

    @Override
    public boolean isBinderAlive() {
        return true;
    }

    @Override
    public boolean pingBinder() {
        return true;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public void dump(FileDescriptor fileDescriptor, String[] strings) {}

    @Override
    public void dumpAsync(FileDescriptor fileDescriptor, String[] strings) {}

    /**
     * Nothing is registered, so no recipient is ever notified of death.
     */
    @Override
    public void linkToDeath(DeathRecipient deathRecipient, int flags) {}

    /**
     * Returns true without reading data or writing reply, so callers see a completed call with the
     * reply parcel as they passed it.
     */
    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) {
        return true;
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient deathRecipient, int flags) {
        return true;
    }
}
