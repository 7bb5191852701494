/*
 * Two contracts: the outer methods are the events that MyBroadcastReceiver delivers into
 * BluetoothDeviceManager from bond and GATT broadcasts. BluetoothCommunication is what the manager
 * calls back on the UI side, mostly one to one, with raw string flags turned into booleans for the
 * read events.
 */
package apk.ontrack.connect.bluetooth.interactor;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceManagerInterface {

    /**
     * The device's current bond state decides which UI callback fires.
     */
    void onBondStateChange(BluetoothDevice bluetoothDevice);

    /**
     * Also called by the manager itself once a DRIVER_ID characteristic is discovered.
     */
    void startAuthentication(String driverId);

    void onAuthenticationValid();

    void onAuthenticationNotValid();

    void onDeviceLock();

    void onUnknowError(int status);

    void onResponseTimeout();

    void IoNotEnbaleError(String IoName);

    void onTripSelectionRead(String flag);

    void onDout1Read(String flag);

    void onDout2Read(String flag);

    void onDisconected();

    void onPanicButtonActivted();

    ///////////////// CALLBACKS INTERFACE ///////////////////////////////////

    interface BluetoothCommunication {

        /**
         * Called when the in-range scan period ends, whether or not onDeviceIsInRange fired.
         */
        void checkIfDeviceIsNotFound();

        void onDeviceIsInRange(BluetoothDevice lastPairedDevice);

        void onBluetoothNotEnabled();

        void onConnectionStarted();

        void onScanresultRetrieved(BluetoothDevice device);

        void onBondStartet();

        void onBondSucces(BluetoothDevice bluetoothDevice);

        void onBondFailed();

        void manageIoNotEnableError(String IoName);

        void startRefreshAnimation();

        void stopRefreshAnimation();

        void onPanicButtonActivted();

        void onDisconnect();

        void onConnectionSucces(String driverId);

        void showBadDriverIdError();

        void manageDeviceLockError();

        void manageResponseTimeoutError();

        void manageUnknowError(int status);

        /**
         * True when the read flag starts with "00".
         */
        void onTripSelectionRead(boolean status);

        void onDout1Read(boolean status);

        void onDout2Read(boolean status);

    }
}
