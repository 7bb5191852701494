/*
 * Callbacks a device control screen offers to show trip, setDout1, setDout2 and panic states.
 */
package apk.ontrack.connect.bluetooth.devicecontrol;

public interface DeviceControlView {

    void setTrip(boolean activated);

    void setDout1(boolean activated);

    void setDout2(boolean activated);

    void setPanicActivated();
}
