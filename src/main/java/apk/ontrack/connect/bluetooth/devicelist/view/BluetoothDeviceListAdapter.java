/*
 * Backs the Bluetooth device list with its own list instead of ArrayAdapter's storage, overriding
 * getCount, clear and getView to use it. addDevice ignores a device already present, re-sorts with
 * compare after each insert and refreshes the list. getView turns each device into a row showing
 * its name and a Paired or Not connected label, reusing row views through a ViewHolder kept in the
 * view's tag.
 */
package apk.ontrack.connect.bluetooth.devicelist.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import apk.ontrack.connect.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class BluetoothDeviceListAdapter extends ArrayAdapter<BluetoothDevice> implements Comparator<BluetoothDevice> {

    /**
     * Used in place of the superclass list, which stays empty; callers read devices through
     * getDevice.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices;
    private int resource;
    private Context context;

    BluetoothDeviceListAdapter(Context context, int resource) {
        super(context, resource);
        bluetoothDevices = new ArrayList<>();
        this.context = context;
        this.resource = resource;
    }

    void addDevice(BluetoothDevice device) {

        // contains relies on BluetoothDevice.equals, which compares hardware addresses, so a
        // device a scan reports twice is added once.
        if (!bluetoothDevices.contains(device)) {
            bluetoothDevices.add(device);
            // Re-sorts the whole list on each insert, so a newly found bonded device moves ahead
            // of all unbonded ones.
            Collections.sort(bluetoothDevices, this);
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        bluetoothDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bluetoothDevices.size();
    }

    /**
     * position is an index into this list, not a ListView position that counts header rows. An
     * index out of range throws IndexOutOfBoundsException.
     */
    public BluetoothDevice getDevice(int position) {
        return bluetoothDevices.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder stored in the tag for reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        BluetoothDevice device = bluetoothDevices.get(position);
        String deviceName = device.getName();
        // Only BOND_BONDED counts as Paired; a device that is still bonding shows Not connected.
        String status = (device.getBondState() == BluetoothDevice.BOND_BONDED) ? "Paired" : "Not connected";

        holder.mDeviceName.setText(deviceName);
        holder.mStatus.setText(status);

        return convertView;
    }

    /**
     * The arguments are swapped: if o1 is bonded and o2 is not, Integer.compare(o2 state, o1
     * state) is negative, so o1 sorts first.
     */
    @Override
    public int compare(BluetoothDevice o1, BluetoothDevice o2) {
        // Higher bond states first; equal ones keep the order in which they were found.
        return Integer.compare(o2.getBondState(), o1.getBondState());
    }

    /**
     * Caches a row's two text views so recycled rows skip the lookups. mStatus is nullable for row
     * layouts that have no status view.
     */
    static class ViewHolder {
        @Nullable
        @BindView(R.id.device_status)
        TextView mStatus;
        @BindView(R.id.device_name)
        TextView mDeviceName;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
