/*
 * Fills a device-list ViewHolder's two text fields from a row view and clears them on unbind. The
 * status view is looked up as optional, so a row layout without it leaves mStatus null, while a
 * missing name view throws.
 */
package apk.ontrack.connect.bluetooth.devicelist.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import apk.ontrack.connect.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BluetoothDeviceListAdapter$ViewHolder_ViewBinding<T extends BluetoothDeviceListAdapter.ViewHolder> implements Unbinder {
    protected T target;

    @UiThread
    public BluetoothDeviceListAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.mStatus = Utils.findOptionalViewAsType(source, R.id.device_status, "field 'mStatus'", TextView.class);
        target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceName'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // Calling unbind twice throws, because the first call nulls target.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        target.mStatus = null;
        target.mDeviceName = null;

        this.target = null;
    }
}
