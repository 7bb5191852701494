/*
 * Stand-in for the vehicle tracker, for Robolectric runs and tests. It advertises to the app's LE
 * scans, answers pairing with the bond-state broadcasts that Android would send, and on a GATT
 * connection offers its service, reports the link, holds one driver id and its output values and
 * answers each write with the protocol's status (Constants); it can also drop the link.
 */
package apk.ontrack.connect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import apk.ontrack.connect.utils.Constants;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

public class FakeTracker {
    public final BluetoothDevice device;
    /** The one driver id that it accepts. */
    public String driverId = "1234";
    public boolean driverIdLocked;
    public boolean acceptsLink = true;
    /** Outputs that are set up; a write to any other is answered "not configured". */
    public final Set<String> configured = new HashSet<>(Arrays.asList("DOUT_1", "DOUT_2", "Business_Private"));
    /** When set, the next write is answered with this status instead of the tracker's verdict. */
    public Integer nextWriteStatus;

    private final Map<String, byte[]> values = new HashMap<>();
    private final BluetoothGattService service =
            new BluetoothGattService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt gatt;

    public FakeTracker(String address, String name, int bondState) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        for (String key : Constants.KEY_PROTOCOLS.keySet()) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(Constants.KEY_PROTOCOLS.get(key)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            setValue(key, 1);
        }
    }

    /** The first byte of a characteristic's value, as the tracker holds it. */
    public byte value(String name) {
        return values.get(name)[0];
    }

    public void setValue(String name, int value) {
        values.put(name, new byte[]{(byte) value});
        service.getCharacteristic(UUID.fromString(Constants.KEY_PROTOCOLS.get(name))).setValue(values.get(name));
    }

    public void advertise() {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device, null, -50, 0));
        }
    }

    /** Starts bonding at once and ends it, bonded or refused, a second later. */
    public void pair(final boolean accept) {
        bondState(BluetoothDevice.BOND_BONDING);
        new Handler(Looper.getMainLooper()).postDelayed(() -> bondState(accept ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE), 1000);
    }

    private void bondState(int state) {
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        this.gatt = gatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.addDiscoverableService(service);
        // Robolectric answers every write with success: this callback puts the tracker's verdict in.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Robolectric only adds connection states: clearing them drops this link's.
                    ShadowBluetoothManager.reset();
                }
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                app.onCharacteristicRead(gatt, characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String name = Constants.KEY_PROTOCOLS.getKey(characteristic.getUuid().toString());
                int verdict = verdict(name, characteristic.getValue());
                if (verdict == BluetoothGatt.GATT_SUCCESS) {
                    values.put(name, characteristic.getValue());
                } else {
                    characteristic.setValue(values.get(name));
                }
                app.onCharacteristicWrite(gatt, characteristic, verdict);
            }
        });
        // The link comes up after connectGatt has returned, as it does on a device.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (acceptsLink) {
                BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadowGatt.notifyConnection(device.getAddress());
            } else {
                shadowGatt.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private int verdict(String name, byte[] value) {
        if (nextWriteStatus != null) {
            int status = nextWriteStatus;
            nextWriteStatus = null;
            return status;
        }
        if ("DRIVER_ID".equals(name)) {
            if (driverIdLocked) {
                return Constants.STATUS_DRIVER_ID_LOCKED;
            }
            String id = new String(value, StandardCharsets.US_ASCII).replace("\0", "");
            return id.equals(driverId) ? BluetoothGatt.GATT_SUCCESS : Constants.STATUS_DRIVER_ID_NOT_VALID;
        }
        return "ALERTS".equals(name) || configured.contains(name) ? BluetoothGatt.GATT_SUCCESS : Constants.STATUS_IO_NOT_CONFIGURED;
    }
}
