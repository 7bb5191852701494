/*
 * BluetoothLeService maps a characteristic UUID back to its name through KEY_PROTOCOLS and
 * compares write statuses against the STATUS constants. GATT_UPDATE_INTENT_FILTER collects the
 * actions that service broadcasts, plus bond state changes, for the receiver to register with.
 */
package apk.ontrack.connect.utils;

import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import apk.ontrack.connect.bluetooth.model.BluetoothLeService;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * The tracker's protocol: the names of its characteristics with their UUIDs, and the GATT statuses
 * that it answers a write with besides success.
 */
public class Constants {

    /**
     * Characteristic name to UUID, written in lower case as UUID.toString() gives it.
     */
    public static final BidiMap<String, String> KEY_PROTOCOLS = new DualHashBidiMap<>();

    static {
        // As a BidiMap, the values must be unique as well as the keys: putting a UUID already
        // present under another name would remove that earlier name.
        KEY_PROTOCOLS.put("DRIVER_ID", "0000ff01-0000-1000-8000-00805f9b34fb");
        KEY_PROTOCOLS.put("ALERTS", "0000ff02-0000-1000-8000-00805f9b34fb");
        KEY_PROTOCOLS.put("Business_Private", "0000ff03-0000-1000-8000-00805f9b34fb");
        KEY_PROTOCOLS.put("DOUT_1", "0000ff04-0000-1000-8000-00805f9b34fb");
        KEY_PROTOCOLS.put("DOUT_2", "0000ff05-0000-1000-8000-00805f9b34fb");
    }

    /**
     * All four lie above GATT_SUCCESS (0) and are told apart in onCharacteristicWrite; for
     * example, 0x81 becomes ACTION_GATT_DRIVER_ID_LOCKED.
     */
    public static final int STATUS_DRIVER_ID_NOT_VALID = 0x80;
    public static final int STATUS_DRIVER_ID_LOCKED = 0x81;
    public static final int STATUS_RESPONSE_TIMEOUT = 0x82;
    public static final int STATUS_IO_NOT_CONFIGURED = 0x83;

    /**
     * Every action that MyBroadcastReceiver handles.
     */
    public static IntentFilter GATT_UPDATE_INTENT_FILTER() {
        // Each call builds a new filter, so changing one leaves other registrations untouched.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DOUT1_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DOUT2_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_AUTHORIZATION_VALID);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_AUTHORIZATION_NOT_VALID);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DRIVER_ID_LOCKED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_RESPONSE_TIMEOUT);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_UNKNOW_ERROR);
        intentFilter.addAction(BluetoothLeService.ACTION_IO_NOT_ENABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_PANIC_ACTIVATED);
        return intentFilter;
    }
}
