/*
 * Connects a BluetoothDeviceListFragment to its layout: the constructor fills the fragment's list
 * field and forwards the list's item clicks to the fragment's onItemClick, and unbind undoes both,
 * only once.
 */
package apk.ontrack.connect.bluetooth.devicelist.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import apk.ontrack.connect.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the device list into a BluetoothDeviceListFragment and wires its item click.
 */
public class BluetoothDeviceListFragment_ViewBinding<T extends BluetoothDeviceListFragment> implements Unbinder {
    protected T target;

    private View bluetoothDeviceListView;

    @UiThread
    public BluetoothDeviceListFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Throws if the layout lacks this id; the description string only names the field and
        // method in that error.
        view = Utils.findRequiredView(source, R.id.Bluetooth_device_list, "field 'bluetoothDeviceList' and method 'onItemClick'");
        target.bluetoothDeviceList = Utils.castView(view, R.id.Bluetooth_device_list, "field 'bluetoothDeviceList'", ListView.class);
        // Kept so unbind can still clear the listener after the fragment's field is nulled.
        bluetoothDeviceListView = view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
                target.onItemClick(p0, p1, p2, p3);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind fails here, since the first set target to null.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        target.bluetoothDeviceList = null;

        ((AdapterView<?>) bluetoothDeviceListView).setOnItemClickListener(null);
        bluetoothDeviceListView = null;

        this.target = null;
    }
}
