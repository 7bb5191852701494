/*
 * Callbacks a login screen offers for showing ID errors and the device found in range.
 */
package apk.ontrack.connect.bluetooth.authentication;

public interface BluetoothLoginView {
    void setDriversIdError(int res);

    void showDeviceNotFoundMessage(int res);

    void showPairedInRangeDevice(String name, String state);
}
