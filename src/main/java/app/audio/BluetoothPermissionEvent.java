package app.audio;

import callbacks.DataOutput;

/**
 * Callback that only logs the grant at level 5; it changes no other state.
 */
public final class BluetoothPermissionEvent extends DataOutput {
    @Override // callbacks.DataOutput
    public final void onGranted() {
        AppFlags.getInstance().log(5, "EVENT, bluetooth permission granted", false);
    }
}
