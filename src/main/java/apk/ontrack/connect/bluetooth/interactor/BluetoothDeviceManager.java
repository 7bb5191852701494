/*
 * Runs the app side of a Bluetooth LE link to a paired tracker: scanning for devices, pairing,
 * finding the last paired device in range, connecting through a bound BluetoothLeService,
 * discovering characteristics and authenticating with a driver id. Before scanning or connecting,
 * the caller must set the BluetoothCommunication callback, bind the service and register the
 * receiver, because most paths use them. Results come back asynchronously: the service broadcasts
 * intents, MyBroadcastReceiver turns them into calls on this class's interface methods, and those
 * forward to the UI callback. The shared state is the target device, the bound service, the
 * characteristic map and the driver id kept between connect and authentication.
 */
package apk.ontrack.connect.bluetooth.interactor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import apk.ontrack.connect.bluetooth.model.BluetoothLeService;
import apk.ontrack.connect.utils.Constants;
import apk.ontrack.connect.utils.PreferencesManager;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BluetoothDeviceManager implements BluetoothDeviceManagerInterface {

    private PreferencesManager preferencesManager;
    private Context context;

    private BluetoothManager mBluetoothManager;

    /**
     * Scan length in milliseconds, used by both the general scan and the in-range check. Each of
     * them posts a Handler task that stops its scan after this delay.
     */
    private long SCAN_PERIOD = 10000; // Stops scanning after 10 seconds.

    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Keeps the in-range scan callback so that both connectToGattServer and the timeout can stop
     * the same scan, since stopScan needs the callback object that started it.
     */
    private ScanCallback checkIfLastCallBack;

    /**
     * Target device for connecting and for connection checks. It is set only from outside, through
     * setLastPairedInRangeDevice.
     */
    private BluetoothDevice lastPairedInRangeDevice;

    private MyBroadcastReceiver myBroadcastReceiver;

    private BluetoothLeService bluetoothLeService;
    /**
     * Maps protocol names from Constants.KEY_PROTOCOLS, such as DRIVER_ID or DOUT_1, to the
     * characteristics found on the connected device. getGattServices fills it, and entries are
     * only added or replaced.
     */
    private HashMap<String, BluetoothGattCharacteristic> mGattCharacteristic = new HashMap<>();

    /**
     * Set to false by connectToGattServer and to true by disconnectFromGatt, so callers can use
     * checkIfDisconnectedIntentionaly to tell a requested disconnect from a lost link.
     */
    private boolean intentionalDisconnect;


    private BluetoothDeviceManagerInterface.BluetoothCommunication bluetoothCommunicationCallback;

    /**
     * Saved by connectToGattServer and used after service discovery, both to authenticate and to
     * report success.
     */
    private String driverId;

    public BluetoothDeviceManager(Context context, PreferencesManager preferencesManager) {
        this.context = context;
        this.preferencesManager = preferencesManager;
        this.myBroadcastReceiver = new MyBroadcastReceiver(this);

        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

    }

    public String getBluetoothDeviceStatus(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
            return "Paired";
        else return "Not connected";
    }

    public void setBluetoothCommunicationCallback(BluetoothCommunication bluetoothConnection) {
        this.bluetoothCommunicationCallback = bluetoothConnection;
    }

    /**
     * True while no last paired device has been found in range.
     */
    public boolean isLastPairedInRangeDeviceUnknown() {
        return lastPairedInRangeDevice == null;
    }

    /**
     * With enable true, starts an LE scan and posts a stop after SCAN_PERIOD; with false, stops
     * the scan at once. new Handler() binds to the calling thread's Looper, so this must be called
     * from a thread that has one. Each scanner call is skipped while the adapter is off, and the
     * check also fires onBluetoothNotEnabled.
     */
    public void scanLeDevice(final boolean enable, final BluetoothCommunication bluetoothConnection) {
        BluetoothAdapter.getDefaultAdapter().startDiscovery();

        if (bluetoothLeScanner == null)
            bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        if (enable) {

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothConnection.stopRefreshAnimation();
                    if (bluetoothLeScanner != null && checkIfBluetoothAdapterIsOn())
                        bluetoothLeScanner.stopScan(scanCallback);
                }
            }, SCAN_PERIOD);

            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            bluetoothConnection.startRefreshAnimation();
            if (bluetoothLeScanner != null && checkIfBluetoothAdapterIsOn())
                bluetoothLeScanner.startScan(scanCallback);
        } else {
            bluetoothConnection.stopRefreshAnimation();
            if (bluetoothLeScanner != null && checkIfBluetoothAdapterIsOn())
                bluetoothLeScanner.stopScan(scanCallback);
        }

    }

    /**
     * Scans for the bonded device with the given address and reports every matching result through
     * onDeviceIsInRange, which can fire more than once. After SCAN_PERIOD the scan stops and
     * checkIfDeviceIsNotFound is called whether or not a match arrived.
     */
    public void checkIfLastPairedDeviceIsInRange(final String macAddress) {

        if (bluetoothLeScanner == null)
            bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (bluetoothLeScanner != null && checkIfBluetoothAdapterIsOn())
                    bluetoothLeScanner.stopScan(checkIfLastCallBack);
                bluetoothCommunicationCallback.checkIfDeviceIsNotFound();
            }
        }, SCAN_PERIOD);

        if (bluetoothLeScanner != null && checkIfBluetoothAdapterIsOn())
            bluetoothLeScanner.startScan(checkIfLastCallBack = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    BluetoothDevice device = result.getDevice();
                    if (device.getAddress().equals(macAddress) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bluetoothCommunicationCallback.onDeviceIsInRange(device);
                    }
                }
            });

    }

    /**
     * Acts only when the target device is bonded and the service is bound; otherwise it returns
     * silently. It stops the in-range scan and asks the service to connect. Authentication follows
     * later, when the services-discovered broadcast reaches getGattServices.
     */
    public void connectToGattServer(String driverId) {
        if (lastPairedInRangeDevice != null && lastPairedInRangeDevice.getBondState() == BluetoothDevice.BOND_BONDED && bluetoothLeService != null) {
            this.driverId = driverId;
            intentionalDisconnect = false;
            bluetoothLeScanner.stopScan(checkIfLastCallBack);
            bluetoothLeService.connect(lastPairedInRangeDevice.getAddress());
            bluetoothCommunicationCallback.onConnectionStarted();

        }
    }


    public boolean getConnectionStatus() {
        Log.i("connectedDevice",String.valueOf(lastPairedInRangeDevice != null));
        // Asks the system BluetoothManager for the GATT profile state of the target device.
        return (mBluetoothManager.getConnectionState(lastPairedInRangeDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED);
    }


    public void bindService() {
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. bluetoothLeService stays null until
        // onServiceConnected runs, so the null-guarded calls before then do nothing.
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    public void unBindService() {
        context.unbindService(mServiceConnection);

    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service fails to initialize, the hosting screen is closed; the cast means
            // this path expects context to be an Activity.
            if (!bluetoothLeService.initialize()) {
                ((Activity) context).finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results without an advertised name are dropped, so only named devices reach the UI.
            if (result.getDevice().getName() != null) {
                bluetoothCommunicationCallback.onScanresultRetrieved(result.getDevice());
            }
        }
    };

    /**
     * Runs on the services-discovered broadcast. It checks every characteristic of every service
     * and keeps those whose UUID string appears as a value in KEY_PROTOCOLS, stored under its
     * protocol name. Authentication starts only if a DRIVER_ID characteristic is among them.
     */
    void getGattServices() {

        List<BluetoothGattService> supportedGattServices = bluetoothLeService.getSupportedGattServices();
        if (supportedGattServices != null) {
            for (BluetoothGattService gattService : supportedGattServices) {

                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                    String uuid = gattCharacteristic.getUuid().toString();
                    if (Constants.KEY_PROTOCOLS.containsValue(uuid)) {
                        mGattCharacteristic.put(Constants.KEY_PROTOCOLS.getKey(uuid), gattCharacteristic);
                    }
                }
            }

            if (mGattCharacteristic.containsKey("DRIVER_ID")) {

                startAuthentication(driverId);
            }
        }
    }

    /**
     * Returns false when the default adapter is off and calls onBluetoothNotEnabled at the same
     * time, so every guarded scanner call can also raise that notice.
     */
    public boolean checkIfBluetoothAdapterIsOn() {
        boolean isBluetoothAdapterOn = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                isBluetoothAdapterOn = false;
                bluetoothCommunicationCallback.onBluetoothNotEnabled();

            }
        }

        return isBluetoothAdapterOn;

    }

    public boolean checkIfDisconnectedIntentionaly() {
        return intentionalDisconnect;
    }

    /**
     * For an unbonded device, starts pairing and leaves the result to the bond-state broadcast
     * handled in onBondStateChange. An already bonded device is saved and reported at once. A
     * device still bonding gets no action.
     */
    public void createBond(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_NONE)
            device.createBond();
        else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

            preferencesManager.saveLastPairedDevice(device.getAddress());
            bluetoothCommunicationCallback.onBondSucces(device);
        }
    }


    public void setLastPairedInRangeDevice(BluetoothDevice lastPairedInRangeDevice) {
        this.lastPairedInRangeDevice = lastPairedInRangeDevice;
    }

    public BluetoothDevice getLastPairedInRangeDevice() {
        return lastPairedInRangeDevice;
    }

    public void registerReceiver() {
        // From TIRAMISU on, a receiver for non-system broadcasts must declare whether it is
        // exported; RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(myBroadcastReceiver, Constants.GATT_UPDATE_INTENT_FILTER(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(myBroadcastReceiver, Constants.GATT_UPDATE_INTENT_FILTER());
        }

    }

    public void unRegisterReceiver() {
        context.unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Requests three reads, and the replies arrive later as broadcasts that the receiver passes to
     * the on...Read methods. A name missing from the map passes null to readCharacteristic, so
     * call this only after getGattServices has run.
     */
    public void initPanelState() {
        if (bluetoothLeService != null) {
            bluetoothLeService.readCharacteristic(mGattCharacteristic.get("DOUT_1"));
            bluetoothLeService.readCharacteristic(mGattCharacteristic.get("DOUT_2"));
            bluetoothLeService.readCharacteristic(mGattCharacteristic.get("Business_Private"));
        }
    }

    /**
     * The write is skipped when the service is unbound or the name was not discovered on the
     * device.
     */
    public void writeFlagToCharacteristic(String characteristicName, byte flag) {
        if (bluetoothLeService != null && mGattCharacteristic.containsKey(characteristicName)) {
            bluetoothLeService.writeCharacteristic(mGattCharacteristic.get(characteristicName), flag);
        }
    }

    /**
     * Sets the flag before asking the service to disconnect, so it is already true when the
     * disconnect broadcast arrives.
     */
    public void disconnectFromGatt() {

        if (bluetoothLeService != null) {
            intentionalDisconnect = true;
            bluetoothLeService.disconnect();
        }
    }

    //////////////////////// GATT / BROADCAST CALLBAKS ///////////////////////////////////////////////
    @Override
    public void onBondStateChange(BluetoothDevice bluetoothDevice) {
        // Maps the new bond state to UI callbacks. For a bonded device it also saves the address
        // as the last paired device, as createBond does for an existing bond.
        switch (bluetoothDevice.getBondState()) {
            case BluetoothDevice.BOND_BONDING:
                Log.i("bonding", "bond_bonding");
                bluetoothCommunicationCallback.onBondStartet();
                break;
            case BluetoothDevice.BOND_BONDED:
                Log.i("bonding", "bond_bonded");
                preferencesManager.saveLastPairedDevice(bluetoothDevice.getAddress());
                bluetoothCommunicationCallback.onBondSucces(bluetoothDevice);
                break;
            case BluetoothDevice.BOND_NONE:
                Log.i("bonding", "bond_none");
                bluetoothCommunicationCallback.onBondFailed();
                break;

        }

    }

    @Override
    public void startAuthentication(String driverId) {

        // With a null driver id nothing is written, so no authorization broadcast follows.
        if (driverId != null) {
            byte[] mAutherisation = fillZerosAtStartArray(driverId);
            bluetoothLeService.writeCharacteristic(mGattCharacteristic.get("DRIVER_ID"), mAutherisation);
        }
    }

    // Right-aligns the driver id bytes in an 8-byte buffer, zero-padded at the start; a longer id
    // is sent whole, for the tracker to judge.
    private byte[] fillZerosAtStartArray(String driverId) {
        // Example: "1234" in a charset such as UTF-8 gives 4 bytes, so the buffer is 8 long,
        // PADDING_SIZE is 4, and the result is four zero bytes followed by '1','2','3','4'. A
        // 10-byte id gives PADDING_SIZE 0 and is copied as it is.
        byte[] driverIdBytes = driverId.getBytes(Charset.defaultCharset());
        byte[] fullAuthorisationByteArray = new byte[Math.max(8, driverIdBytes.length)];
        Arrays.fill(fullAuthorisationByteArray, (byte) 0);
        int PADDING_SIZE = fullAuthorisationByteArray.length - driverIdBytes.length;

        for (int i = PADDING_SIZE; i < fullAuthorisationByteArray.length; i++) {
            fullAuthorisationByteArray[i] = driverIdBytes[i - PADDING_SIZE];
        }

        return fullAuthorisationByteArray;

    }

    @Override
    public void onAuthenticationValid() {
        bluetoothCommunicationCallback.onConnectionSucces(driverId);
    }

    @Override
    public void onPanicButtonActivted() {
        bluetoothCommunicationCallback.onPanicButtonActivted();
    }

    @Override
    public void onDisconected() {
        // The UI is told first, then the service's close is called.
        bluetoothCommunicationCallback.onDisconnect();
        bluetoothLeService.close();
    }


    @Override
    public void onAuthenticationNotValid() {
        bluetoothCommunicationCallback.showBadDriverIdError();
    }

    @Override
    public void onDeviceLock() {
        bluetoothCommunicationCallback.manageDeviceLockError();
    }

    @Override
    public void onResponseTimeout() {
        bluetoothCommunicationCallback.manageResponseTimeoutError();
    }

    @Override
    public void onUnknowError(int status) {
        bluetoothCommunicationCallback.manageUnknowError(status);
    }

    @Override
    public void IoNotEnbaleError(String IoName) {
        bluetoothCommunicationCallback.manageIoNotEnableError(IoName);
    }

    @Override
    public void onTripSelectionRead(String flag) {
        flag = flag.trim();
        // The status is read from the first two characters of the trimmed flag: " 00 01 " trims to
        // "00 01", starts with "00", and gives true; any other start gives false. The flag must
        // keep at least two characters after trimming.
        boolean status = flag.substring(0, 2).equals("00");
        bluetoothCommunicationCallback.onTripSelectionRead(status);
    }

    @Override
    public void onDout1Read(String flag) {
        flag = flag.trim();
        // Uses the same "00" rule as onTripSelectionRead, here for the first output.
        boolean status = flag.substring(0, 2).equals("00");
        bluetoothCommunicationCallback.onDout1Read(status);
    }

    @Override
    public void onDout2Read(String flag) {
        flag = flag.trim();
        boolean status = flag.substring(0, 2).equals("00");
        bluetoothCommunicationCallback.onDout2Read(status);
    }
}
