/*
 * Callers run initialize, then connect with an address; a connection starts service discovery, and
 * ACTION_GATT_SERVICES_DISCOVERED tells them the characteristics can now be read and written.
 * Reads and writes go through request into the requests queue. nextRequest sends one at a time,
 * and each GATT answer calls requestAnswered, which sends the next. The queue and
 * requestInProgress are shared between callers and the GATT callback and change only while the
 * service's lock is held. A disconnect empties the queue, and unbinding closes the link.
 */
package apk.ontrack.connect.bluetooth.model;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Pair;

import apk.ontrack.connect.utils.Constants;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Bound service that holds the GATT link to the tracker. GATT takes one request at a time, so
 * reads and writes wait in a queue until the one before them is answered. Every answer is turned
 * into one of the broadcasts that MyBroadcastReceiver handles.
 */
public class BluetoothLeService extends Service {

    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DOUT1_AVAILABLE = "com.example.bluetooth.le.ACTION_DOUT1_AVAILABLE";
    public final static String ACTION_DOUT2_AVAILABLE = "com.example.bluetooth.le.ACTION_DOUT2_AVAILABLE";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_AUTHORIZATION_VALID = "android.bluetooth.ACTION_GATT_AUTHORIZATION_VALID";
    public final static String ACTION_GATT_PANIC_ACTIVATED = "android.bluetooth.ACTION_GATT_PANIC_ACTIVATED";
    public final static String ACTION_GATT_AUTHORIZATION_NOT_VALID = "com.example.bluetooth.le.ACTION_GATT_AUTHORIZATION_NOT_VALID";
    public final static String ACTION_GATT_RESPONSE_TIMEOUT = "com.example.bluetooth.le.ACTION_GATT_RESPONSE_TIMEOUT";
    public final static String ACTION_GATT_DRIVER_ID_LOCKED = "com.example.bluetooth.le.ACTION_GATT__DRIVER_ID_LOCKED";
    public final static String ACTION_GATT_UNKNOW_ERROR = "com.example.bluetooth.le.ACTION_GATT_UNKNOW_ERROR";
    public final static String ACTION_IO_NOT_ENABLE = "com.example.bluetooth.le.ACTION_IO_NOT_ENABLE";
    /**
     * Carries a read value as hex text, two digits and a space per byte.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Carries the raw GATT status of a failed write that matches none of the Constants statuses.
     */
    public final static String STATUS_CODE = "STATUS_CODE";
    /**
     * Carries the characteristic name that nameOf gives for the rejected write.
     */
    public final static String IO_NAME = "IO_NAME";

    /**
     * Hands this same service object to clients bound in the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connect and cleared by close; while it is null, queued requests are dropped instead
     * of sent.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Requests waiting for their turn: a write holds the value to write, a read holds null.
     */
    private final Queue<Pair<BluetoothGattCharacteristic, byte[]>> requests = new LinkedList<>();
    /**
     * True from the moment GATT accepts a request until its answer or a disconnect; it keeps
     * request from sending a second one meanwhile.
     */
    private boolean requestInProgress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT link, so no connection outlives the bound client.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, which returns false while no adapter is set.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // autoConnect false asks for one direct attempt; connection changes and answers arrive on
        // mGattCallback.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps the BluetoothGatt object; the disconnected state then reaches
            // onConnectionStateChange, and close is still needed to release it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null before connect and after close.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A null value is what marks a read in the queue.
        request(characteristic, null);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte flag) {
        // Wraps one byte: a flag of 0x01, for example, becomes the value {0x01}.
        writeCharacteristic(characteristic, new byte[]{flag});
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        request(characteristic, value);
    }

    private synchronized void request(BluetoothGattCharacteristic characteristic, byte[] value) {
        // A null characteristic is ignored, so asking for one the tracker lacks does nothing.
        if (characteristic != null) {
            requests.add(Pair.create(characteristic, value));
            // While a request is in progress, the new one waits until requestAnswered sends it.
            if (!requestInProgress) {
                nextRequest();
            }
        }
    }

    /**
     * Sends the oldest waiting request; one that GATT does not take is dropped for the next.
     */
    private synchronized void nextRequest() {
        Pair<BluetoothGattCharacteristic, byte[]> request = requests.poll();
        // An empty queue leaves this false. So does a missing GATT link, and in that case the
        // request just polled is lost.
        requestInProgress = request != null && mBluetoothGatt != null;
        if (requestInProgress) {
            boolean sent;
            if (request.second == null) {
                sent = mBluetoothGatt.readCharacteristic(request.first);
            } else {
                // The write sends whatever value the characteristic holds, so that value must be
                // set first.
                request.first.setValue(request.second);
                sent = mBluetoothGatt.writeCharacteristic(request.first);
            }
            if (!sent) {
                // Each rejected request has already been removed, so this recursion ends once GATT
                // accepts one or the queue runs out.
                nextRequest();
            }
        }
    }

    private synchronized void requestAnswered() {
        // Called after every read and write answer, failed or not, so one failure does not stall
        // the queue.
        requestInProgress = false;
        nextRequest();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery comes first; the characteristics are unknown until it finishes.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Takes the same lock that request and nextRequest hold, since callbacks can run
                // on a different thread than callers. Requests meant for the lost link are dropped
                // here.
                synchronized (BluetoothLeService.this) {
                    requests.clear();
                    requestInProgress = false;
                }
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String action;
                // nameOf returns an empty string for an unknown UUID, never null, so the switch
                // cannot throw; unknown names fall to ACTION_DATA_AVAILABLE.
                switch (nameOf(characteristic)) {
                    case "DOUT_1":
                        action = ACTION_DOUT1_AVAILABLE;
                        break;
                    case "DOUT_2":
                        action = ACTION_DOUT2_AVAILABLE;
                        break;
                    default:
                        action = ACTION_DATA_AVAILABLE;
                }
                StringBuilder data = new StringBuilder();
                for (byte b : characteristic.getValue()) {
                    // Each byte becomes two upper-case hex digits and a space: {0x01, 0xAB} gives
                    // "01 AB ".
                    data.append(String.format("%02X ", b));
                }
                sendBroadcast(new Intent(action).putExtra(EXTRA_DATA, data.toString()));
            }
            // A failed read broadcasts nothing but still frees the queue.
            requestAnswered();
        }

        /**
         * The tracker gives its verdict on a write as the GATT status; a written output or trip
         * type is read back, so the screen shows the tracker's own state.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String name = nameOf(characteristic);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if ("DRIVER_ID".equals(name)) {
                    sendBroadcast(new Intent(ACTION_GATT_AUTHORIZATION_VALID));
                } else if ("ALERTS".equals(name)) {
                    sendBroadcast(new Intent(ACTION_GATT_PANIC_ACTIVATED));
                } else {
                    // The read-back joins the queue while this write still counts as in progress,
                    // so it is sent only after requestAnswered below.
                    readCharacteristic(characteristic);
                }
            } else if (status == Constants.STATUS_DRIVER_ID_NOT_VALID) {
                sendBroadcast(new Intent(ACTION_GATT_AUTHORIZATION_NOT_VALID));
            } else if (status == Constants.STATUS_DRIVER_ID_LOCKED) {
                sendBroadcast(new Intent(ACTION_GATT_DRIVER_ID_LOCKED));
            } else if (status == Constants.STATUS_RESPONSE_TIMEOUT) {
                sendBroadcast(new Intent(ACTION_GATT_RESPONSE_TIMEOUT));
            } else if (status == Constants.STATUS_IO_NOT_CONFIGURED) {
                // For example, a status of 0x83 on DOUT_2 broadcasts with IO_NAME "DOUT_2".
                sendBroadcast(new Intent(ACTION_IO_NOT_ENABLE).putExtra(IO_NAME, name));
            } else {
                sendBroadcast(new Intent(ACTION_GATT_UNKNOW_ERROR).putExtra(STATUS_CODE, status));
            }
            requestAnswered();
        }
    };

    private static String nameOf(BluetoothGattCharacteristic characteristic) {
        // getKey looks the UUID up among the map's values, which hold the lower-case form that
        // UUID.toString gives.
        String name = Constants.KEY_PROTOCOLS.getKey(characteristic.getUuid().toString());
        return name == null ? "" : name;
    }
}
