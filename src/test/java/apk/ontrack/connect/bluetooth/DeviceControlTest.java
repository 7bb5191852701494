/*
 * Tests the device control screen against a FakeTracker after logging in. It covers the states
 * shown after login, each control's write and the state read back, an output that is not
 * configured, panic, and the two ways back to login. Every test starts from the same @Before,
 * which leaves the tracker with DOUT_2, trip type and alerts at 0.
 */
package apk.ontrack.connect.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;

import apk.ontrack.connect.FakeTracker;
import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.authentication.BluetoothLoginFragment;
import apk.ontrack.connect.bluetooth.devicecontrol.BluetoothDeviceControlFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DeviceControlTest extends AppTestCase {
    private FakeTracker tracker;

    @Before
    public void logInOnTracker() {
        tracker = trackerOnLoginScreen();
        // 0 is the byte the app treats as on, so DOUT_2 and the business trip start checked.
        tracker.setValue("DOUT_2", 0);
        tracker.setValue("Business_Private", 0);
        tracker.setValue("ALERTS", 0);
        logIn("1234");
        assertTrue(shows(BluetoothDeviceControlFragment.class));
    }

    @Test
    public void showsTheTrackerNameAndItsStates() {
        assertEquals("Tracker", text(R.id.connected_device_name));
        // DOUT_1 was not set in @Before, so it shows whatever the fake starts with, which the test
        // expects to read as off.
        assertFalse(checked(R.id.dout1_switch));
        assertTrue(checked(R.id.dout2_switch));
        assertTrue(checked(R.id.business_trip));
    }

    @Test
    public void switchesReachTheTrackerAndShowItsState() {
        // Turning DOUT_1 on writes 0, and the checked state asserted next is what the tracker
        // reports back.
        click(R.id.dout1_switch);
        assertEquals(0, tracker.value("DOUT_1"));
        assertTrue(checked(R.id.dout1_switch));
        // DOUT_2 started on, so this tap turns it off and writes 1.
        click(R.id.dout2_switch);
        assertEquals(1, tracker.value("DOUT_2"));
        assertFalse(checked(R.id.dout2_switch));
        click(R.id.private_trip);
        assertEquals(1, tracker.value("Business_Private"));
        assertTrue(checked(R.id.private_trip));
        assertFalse(checked(R.id.business_trip));
    }

    @Test
    public void outputNotConfiguredShowsTheDialog() {
        // With DOUT_2 no longer configured, the fake rejects the write, so the value stays 0 and
        // the dialog names the output.
        tracker.configured.remove("DOUT_2");
        click(R.id.dout2_switch);
        assertEquals("DOUT_2 not configured, please configure before usage", dialogMessage());
        assertEquals(0, tracker.value("DOUT_2"));
    }

    @Test
    public void panicReachesTheTrackerAndShowsRaised() {
        click(R.id.panic_button);
        assertEquals(1, tracker.value("ALERTS"));
        assertEquals(app.getString(R.string.panic_activated), text(R.id.panic_button));
    }

    @Test
    public void disconnectReturnsToLogin() {
        // A chosen disconnect returns to login with no dialog, unlike the dropped link below.
        click(R.id.disconnect_button);
        assertTrue(shows(BluetoothLoginFragment.class));
        assertNull(dialogMessage());
    }

    @Test
    public void droppedLinkShowsTheAlertWhoseOkReturnsToLogin() {
        // The control screen stays until the alert's OK button is pressed.
        tracker.dropLink();
        idleFor(1);
        assertEquals(app.getString(R.string.notIntentional_disconnection_message), dialogMessage());
        assertTrue(shows(BluetoothDeviceControlFragment.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(1);
        assertTrue(shows(BluetoothLoginFragment.class));
    }

    /**
     * CompoundButton covers both the switches and the radio buttons.
     */
    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }
}
