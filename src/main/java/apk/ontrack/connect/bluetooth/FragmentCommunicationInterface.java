/*
 * Lists the calls the presenter and screen code use to drive the Bluetooth screen: list and
 * animation updates, navigation, showing device and panel state, and error reporting. Some methods
 * mirror the presenter's own requests, such as scanning, bonding, connecting and panel commands.
 * Most errors are passed as string resource ids; showErrorDialog takes ready-made text.
 */
package apk.ontrack.connect.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface FragmentCommunicationInterface {
    void scanDevices(boolean enable);

    void clearAdapter();

    void addDevice(BluetoothDevice device);

    void createBound(BluetoothDevice device);

    void startRefreshAnimation();

    void stopRefreshAnimation();

    void stopBluetoothProgressAnimation();

    void startBluetoothProgressAnimation();

    void goToListFragmentWithConnectivityCheck();

    void startConnecting(String deviceId, boolean rememberMeStatus);

    /**
     * The flag comes from the manager's intentional-disconnect check. The presenter also calls
     * this when a command is issued while no connection is open.
     */
    void manageGattDisconnection(boolean intentionalDisconnectStatus);

    void navigateToDeviceControlScreen();

    void navigateToDeviceListScreen();

    void navigateToLoginScreen();

    void disconnectFromGatt();

    void readControlPanelParameters();

    /**
     * The status string is the manager's description of the device, given as it is.
     */
    void showPairedInRangeDevice(String deviceName, String deviceStatus);

    void deviceNotFoundMessage(int resourceInt);

    boolean getRememberMeStatus();

    String getSavedDriverId();

    void searchForinRangeDevices();

    String getConnectedDeviceName();

    void activatePanic();

    void selectTripType(byte flag);

    void engageDout1(byte flag);

    void engageDout2(byte flag);

    void setTripSelectionType(boolean status);

    void setDout1Status(boolean status);

    void setDout2Status(boolean status);

    void setPanicButtonActivted();

    void showToastBluetoothActivity(int resourceInt);

    /**
     * Receives resource ids for three cases: an empty driver id, a driver id that was not found,
     * and a locked device.
     */
    void onDriverIdError(int resourceInt);

    void showErrorDialog(String text);
}
