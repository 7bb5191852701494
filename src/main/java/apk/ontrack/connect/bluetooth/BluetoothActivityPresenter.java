/*
 * Connects the Bluetooth screen to the device manager and relays the manager's results back to the
 * screen. Calls from the screen go down to the manager, usually only after checking that the
 * adapter is on or that a connection is open. The manager's callbacks come back through the
 * overridden methods and are forwarded to the fragment interface. The constructor must run
 * injection before it registers itself as the manager's callback. `rememberMe` is the only state
 * kept between calls: `startConnection` sets it and `onConnectionSucces` reads it.
 */
package apk.ontrack.connect.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.interactor.BluetoothDeviceManager;
import apk.ontrack.connect.bluetooth.interactor.BluetoothDeviceManagerInterface;
import apk.ontrack.connect.utils.PreferencesManager;

import javax.inject.Inject;

public class BluetoothActivityPresenter implements BluetoothDeviceManagerInterface.BluetoothCommunication {

    /**
     * Captured in startConnection and read later in onConnectionSucces to decide whether the
     * driver id is stored; it keeps the last value passed and starts false.
     */
    private boolean rememberMe;
    @Inject
    PreferencesManager preferencesManager;
    @Inject
    BluetoothDeviceManager deviceManager;
    private FragmentCommunicationInterface fragmentCommunicationInterface;

    /**
     * The context is cast to BluetoothActivity, so any other Context throws ClassCastException;
     * both injected fields are null until the inject call on the next line.
     */
    BluetoothActivityPresenter(Context context, FragmentCommunicationInterface fragmentCommunicationInterface) {
        this.fragmentCommunicationInterface = fragmentCommunicationInterface;
        ((BluetoothActivity) context).getmPrefComponent().inject(this);
        // Must follow injection because deviceManager is only set there; from here on the
        // manager's results arrive through this object's overridden methods.
        deviceManager.setBluetoothCommunicationCallback(this);
    }

    void bindService() {
        deviceManager.bindService();
    }

    void registerToBroadCastReceiver() {
        if (deviceManager != null) {
            deviceManager.registerReceiver();
        }
    }

    void unRegisterToBroadCastReceiver() {
        if (deviceManager != null) {
            deviceManager.unRegisterReceiver();
        }
    }

    /**
     * Nothing happens, and no callback is made, while the adapter is off; a true status clears the
     * shown list first so only this scan's results appear, and either value is passed on to the
     * manager.
     */
    void startScanLeDevices(boolean status) {
        // Queries the adapter state separately from the guard below, only for the log.
        Log.i("statusOfBT", String.valueOf( deviceManager.checkIfBluetoothAdapterIsOn() ));
        if ( deviceManager.checkIfBluetoothAdapterIsOn() ) {
            if (status) {
                fragmentCommunicationInterface.clearAdapter();
            }
                deviceManager.scanLeDevice(status, this);

        }

    }

    /**
     * Returns null in three cases: there is no manager, no last paired device is known, or that
     * device reports no name.
     */
    String getConnectedDeviceName() {
        if (deviceManager != null) {
            BluetoothDevice device = deviceManager.getLastPairedInRangeDevice();
            if (device != null) {
                String connectedDeviceName = device.getName();
                if (connectedDeviceName != null) {
                    return connectedDeviceName;
                }
            }
        }
        return null;
    }

    /**
     * When a connection is open it is closed before the list screen is shown; otherwise the screen
     * is shown directly.
     */
    void onNavigateToSearchListClicked() {
        if(deviceManager.getConnectionStatus()) {
            if (deviceManager != null) {
                deviceManager.disconnectFromGatt();
                fragmentCommunicationInterface.navigateToDeviceListScreen();
            }
        }else {
            fragmentCommunicationInterface.navigateToDeviceListScreen();
        }
    }

    String getSavedDriversId() {
        return preferencesManager.getClientId();
    }

    boolean needRememberMeStatus() {
        return preferencesManager.getRememberMeStatus();
    }

    /**
     * Asks the manager to look for the stored last used device while no last paired device is
     * known; otherwise the known device is shown directly.
     */
    void searchForinRangeDevices() {
        if ( deviceManager.checkIfBluetoothAdapterIsOn() ) {
            // Nothing is shown to the screen in this branch itself; the stored last used device id
            // is handed to the manager for the lookup.
            if(deviceManager.isLastPairedInRangeDeviceUnknown()) {
                deviceManager.checkIfLastPairedDeviceIsInRange(preferencesManager.getLastUsedDevice());
            }else {
                BluetoothDevice device = deviceManager.getLastPairedInRangeDevice();
                if (fragmentCommunicationInterface != null) {
                    fragmentCommunicationInterface.showPairedInRangeDevice(device.getName(),
                                deviceManager.getBluetoothDeviceStatus(device));
                    }
            }

        }
    }

    /**
     * Does nothing while the adapter is off; otherwise the scan is called with false before the
     * bond request, so pairing does not run alongside the scan.
     */
    void createBound(BluetoothDevice device) {
        if (deviceManager.checkIfBluetoothAdapterIsOn() ) {
            deviceManager.scanLeDevice(false, this);
            deviceManager.createBond(device);
        }
    }

    /**
     * An empty or null driverId reports an error and starts nothing. When a link is already open,
     * only authentication runs. Otherwise a GATT connection is opened with the id.
     */
    void startConnection(String driverId, boolean rememberMeStatus) {
        if (deviceManager.checkIfBluetoothAdapterIsOn() ) {
            if (!TextUtils.isEmpty(driverId)) {
                Log.i("connectionStatus", String.valueOf( deviceManager.getConnectionStatus() ));
                // Stored before the branch so that onConnectionSucces sees the choice made for
                // this attempt.
                rememberMe = rememberMeStatus;
                if(deviceManager.getConnectionStatus()) {
                    deviceManager.startAuthentication(driverId);
                }else {
                    deviceManager.connectToGattServer(driverId);
                }
            } else {
                fragmentCommunicationInterface.onDriverIdError(R.string.please_enter_id);
            }

        }
    }

    /**
     * With no open connection, onDisconnect is called directly so the screen still runs its
     * disconnection handling.
     */
    void disconnectFromGatt() {
        if(deviceManager.getConnectionStatus()) {
            if (deviceManager != null) {
                deviceManager.disconnectFromGatt();
            }
        }else {
            onDisconnect();
        }
    }

    /**
     * Closes the GATT link before unbinding the service.
     */
    void onActivityDestroyed() {
        if (deviceManager != null) {
            deviceManager.disconnectFromGatt();
            deviceManager.unBindService();
        }
    }

    private void setLastPairedDevice(BluetoothDevice device) {
        if (deviceManager != null) {
            deviceManager.setLastPairedInRangeDevice(device);
        }
    }

    /**
     * Each panel command below uses this same shape: act on the manager only while connected, and
     * otherwise fall back to onDisconnect so the screen reacts to the lost link and the request is
     * not dropped silently.
     */
    void initialiseDevicePanel() {
        if(deviceManager.getConnectionStatus()) {
            deviceManager.initPanelState();
        }else {
            onDisconnect();
        }
    }

    /**
     * Panic always writes the fixed value 0x01 to the "ALERTS" characteristic; the other commands
     * pass the caller's flag.
     */
    void activatePanic() {
        if(deviceManager.getConnectionStatus()) {
            deviceManager.writeFlagToCharacteristic("ALERTS", ((byte) 0x01));
        }else {
            onDisconnect();
        }
    }

    void selectTrip(byte flag) {
        Log.i("Statusas", String.valueOf(deviceManager.getConnectionStatus()));
        if(deviceManager.getConnectionStatus()) {
            deviceManager.writeFlagToCharacteristic("Business_Private", flag);
        }else {
            onDisconnect();
        }
    }

    void engageDout1(byte flag) {
        Log.i("Statusas", String.valueOf(deviceManager.getConnectionStatus()));
        if(deviceManager.getConnectionStatus()) {
            deviceManager.writeFlagToCharacteristic("DOUT_1", flag);
        }else {
            onDisconnect();
        }
    }

    void engageDout2(byte flag) {
        if(deviceManager.getConnectionStatus()) {
            deviceManager.writeFlagToCharacteristic("DOUT_2", flag);
        }else {
            onDisconnect();
        }
    }

    /**
     * This callback and the simple ones below only forward to the screen, and do nothing when the
     * fragment interface is null.
     */
    @Override
    public void onScanresultRetrieved(BluetoothDevice device) {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.addDevice(device);
        }
    }

    @Override
    public void startRefreshAnimation() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.startRefreshAnimation();
        }
    }

    @Override
    public void stopRefreshAnimation() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.stopRefreshAnimation();
        }
    }

    @Override
    public void onBondStartet() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.startBluetoothProgressAnimation();
        }
    }

    @Override
    public void onBondFailed() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.showToastBluetoothActivity(R.string.unsuccessful_pair);
        }
    }

    /**
     * Remembers the bonded device before navigating, so a later searchForinRangeDevices shows it
     * directly instead of starting a lookup.
     */
    @Override
    public void onBondSucces(BluetoothDevice device) {
        setLastPairedDevice(device);
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.navigateToLoginScreen();
        }
    }

    @Override
    public void onConnectionStarted() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.startBluetoothProgressAnimation();
        }
    }

    /**
     * The manager's record of whether the disconnect was requested decides how the screen handles
     * it.
     */
    @Override
    public void onDisconnect() {
        boolean intentionalDisconnectStatus = deviceManager.checkIfDisconnectedIntentionaly();
        fragmentCommunicationInterface.manageGattDisconnection(intentionalDisconnectStatus);
    }

    /**
     * Example: startConnection("123", true) leads to saveUser("123", true); with false, the stored
     * user is overwritten with saveUser(null, false).
     */
    @Override
    public void onConnectionSucces(String driverId) {
        if (rememberMe) {
            preferencesManager.saveUser(driverId, rememberMe);
        } else {
            preferencesManager.saveUser(null, false);
        }
        if (fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.navigateToDeviceControlScreen();
        }
    }

    /**
     * Records the device as the last paired device in range, then shows its name and the status
     * string the manager gives for it.
     */
    @Override
    public void onDeviceIsInRange(BluetoothDevice device) {
            setLastPairedDevice(device);
            if(fragmentCommunicationInterface != null) {
                fragmentCommunicationInterface.showPairedInRangeDevice(device.getName(),
                    deviceManager.getBluetoothDeviceStatus(device));
            }
    }

    @Override
    public void checkIfDeviceIsNotFound() {
        // The not-found message is shown only while no last paired device has been found in range.
        if (deviceManager.isLastPairedInRangeDeviceUnknown() && fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.deviceNotFoundMessage(R.string.device_not_found);
        }
    }

    @Override
    public void onPanicButtonActivted() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.setPanicButtonActivted();
        }
    }

    @Override
    public void onTripSelectionRead(boolean status) {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.setTripSelectionType(status);
        }
    }

    @Override
    public void onDout1Read(boolean status) {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.setDout1Status(status);
        }
    }

    @Override
    public void onDout2Read(boolean status) {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.setDout2Status(status);
        }
    }

    @Override
    public void onBluetoothNotEnabled() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.showToastBluetoothActivity(R.string.BT_not_enable);
        }
    }

    /**
     * Each error handler from here on stops the progress animation before it shows its message, so
     * the spinner does not stay visible behind the error.
     */
    @Override
    public void showBadDriverIdError() {
        if(fragmentCommunicationInterface != null) {
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.onDriverIdError(R.string.driver_id_not_found);
        }
    }

    @Override
    public void manageDeviceLockError() {
        if (fragmentCommunicationInterface != null){
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.onDriverIdError(R.string.device_lock);
        }
    }

    /**
     * The code is shown as-is in the message; for example, 5 gives "ERROR: 5".
     */
    @Override
    public void manageUnknowError(int errorCode) {
        if (fragmentCommunicationInterface != null){
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.showErrorDialog("ERROR: "+String.valueOf(errorCode));
        }
    }

    @Override
    public void manageResponseTimeoutError() {
        if (fragmentCommunicationInterface != null){
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.showErrorDialog("response timeout error");
        }
    }

    /**
     * For example, "DOUT_1" gives "DOUT_1 not configured, please configure before usage".
     */
    @Override
    public void manageIoNotEnableError( String IoName) {
        if (fragmentCommunicationInterface != null){
            fragmentCommunicationInterface.stopBluetoothProgressAnimation();
            fragmentCommunicationInterface.showErrorDialog(IoName +" not configured, please configure before usage");
        }
    }
}
