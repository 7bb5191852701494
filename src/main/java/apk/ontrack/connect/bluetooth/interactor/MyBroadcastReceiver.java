/*
 * Turns broadcasts into calls on a single BluetoothDeviceManager. It matches the system bond-state
 * action and the GATT service's own actions by action string, reads any extra they carry (device,
 * data flag, status code, IO name) and passes it along. Actions not listed are ignored. Only
 * intents allowed by the filter given in registerReceiver reach onReceive, so each action handled
 * here must also be in that filter.
 */
package apk.ontrack.connect.bluetooth.interactor;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private BluetoothDeviceManager deviceManager;


    public MyBroadcastReceiver(BluetoothDeviceManager blueToothDeviceManager) {
        this.deviceManager = blueToothDeviceManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            deviceManager.onBondStateChange(bluetoothDevice);

        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            deviceManager.onDisconected();

        } else if ("com.example.bluetooth.le.ACTION_DOUT1_AVAILABLE".equals(action)) {
            // All three read actions carry their value under the same EXTRA_DATA key, so only the
            // action tells which output the value belongs to.
            String flag = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            deviceManager.onDout1Read(flag);

         } else if ("com.example.bluetooth.le.ACTION_DOUT2_AVAILABLE".equals(action)) {
            String flag = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            deviceManager.onDout2Read(flag);

        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            String flag = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
            // The general data-available action is handled as the trip-selection read.
            deviceManager.onTripSelectionRead(flag);

        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            deviceManager.getGattServices();

        } else if ("android.bluetooth.ACTION_GATT_AUTHORIZATION_VALID".equals(action)) {
            deviceManager.onAuthenticationValid();

        }else if ("android.bluetooth.ACTION_GATT_PANIC_ACTIVATED".equals(action)) {
            deviceManager.onPanicButtonActivted();

        }
        else if ("com.example.bluetooth.le.ACTION_GATT_AUTHORIZATION_NOT_VALID".equals(action)) {
            deviceManager.onAuthenticationNotValid();

        } else if ("com.example.bluetooth.le.ACTION_GATT_RESPONSE_TIMEOUT".equals(action)) {
            deviceManager.onResponseTimeout();

        }  else if ("com.example.bluetooth.le.ACTION_GATT__DRIVER_ID_LOCKED".equals(action)) {
            deviceManager.onDeviceLock();

        }  else if ("com.example.bluetooth.le.ACTION_GATT_UNKNOW_ERROR".equals(action)) {
            // A missing status code arrives as 0.
            int errorStatus = intent.getIntExtra("STATUS_CODE",0);
            deviceManager.onUnknowError(errorStatus);

        } else if ("com.example.bluetooth.le.ACTION_IO_NOT_ENABLE".equals(action)) {
            // A missing IO name arrives as null and is passed on unchanged.
            String IoName = intent.getStringExtra("IO_NAME");
            deviceManager.IoNotEnbaleError(IoName);

        }


    }

}
