/*
 * Robolectric tests drive the app's pairing and driver login against a FakeTracker, from tapping a
 * scanned device through to the control screen. Each test launches the app, makes the tracker
 * advertise or answer, then moves the main looper on with idleFor and checks the spinner, toasts,
 * field errors, dialogs and the fragment shown. The tracker's public fields pick its next answer,
 * so setting them before a login chooses which error path runs.
 */
package apk.ontrack.connect.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.ListView;

import apk.ontrack.connect.FakeTracker;
import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.authentication.BluetoothLoginFragment;
import apk.ontrack.connect.bluetooth.devicecontrol.BluetoothDeviceControlFragment;
import apk.ontrack.connect.bluetooth.devicelist.view.BluetoothDeviceListFragment;
import apk.ontrack.connect.utils.Constants;
import apk.ontrack.connect.utils.PreferencesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PairAndLoginTest extends AppTestCase {

    @Test
    public void pairingRefusedToastsBondedOpensLoginAndBondedDeviceOpensLoginAtOnce() {
        launch(null);
        FakeTracker tracker = new FakeTracker(ADDRESS, "Tracker", BluetoothDevice.BOND_NONE);
        tracker.advertise();

        tapFirstDevice();
        // pair() reports bonding at once and the refusal only 1000 ms later, so the spinner is
        // still turning after idleFor(0) and has stopped after idleFor(1).
        tracker.pair(false);
        idleFor(0);
        assertTrue(spinning());
        idleFor(1);
        assertFalse(spinning());
        assertEquals(app.getString(R.string.unsuccessful_pair), ShadowToast.getTextOfLatestToast());

        tapFirstDevice();
        tracker.pair(true);
        idleFor(1);
        assertFalse(spinning());
        assertTrue(shows(BluetoothLoginFragment.class));
        assertEquals(ADDRESS, new PreferencesManager(app).getLastUsedDevice());
        assertEquals("Tracker", text(R.id.device_name));
        assertEquals("Paired", text(R.id.device_status));

        // Back on the device list the scan starts again, so the tracker advertises once more;
        // being bonded now, it opens login without waiting on a pairing.
        click(R.id.device_searching_constraint_layout);
        tracker.advertise();
        tapFirstDevice();
        idleFor(0);
        assertTrue(shows(BluetoothLoginFragment.class));
    }

    @Test
    public void loginScreenFindsTheLastPairedTrackerOrSaysNotFound() {
        // The first launch gets no advertisement and times out to "not found"; the second finds
        // the same paired tracker once it advertises.
        FakeTracker tracker = pairedTracker();
        launch(false);
        idleFor(10);
        assertEquals(app.getString(R.string.device_not_found), text(R.id.device_name));

        launch(false);
        tracker.advertise();
        idleFor(10);
        assertEquals("Tracker", text(R.id.device_name));
        assertEquals("Paired", text(R.id.device_status));
    }

    @Test
    public void validDriverIdConnectsWithSpinnerAndOpensControlScreen() {
        trackerOnLoginScreen();
        ((TextInputLayout) view(R.id.input_layout_client_id)).getEditText().setText("1234");
        view(R.id.login_button).performClick();
        assertTrue(spinning());
        idleFor(1);
        assertFalse(spinning());
        assertTrue(shows(BluetoothDeviceControlFragment.class));
    }

    @Test
    public void driverIdErrorsShowOnTheFieldAndTrackerErrorsInTheDialog() {
        FakeTracker tracker = trackerOnLoginScreen();
        logIn("");
        assertEquals(app.getString(R.string.please_enter_id), fieldError());
        // Both "99" and "123456789" differ from the tracker's one accepted id, 1234, and each
        // leaves the not-found error on the field with no spinner.
        logIn("99");
        assertFalse(spinning());
        assertEquals(app.getString(R.string.driver_id_not_found), fieldError());
        logIn("123456789");
        assertEquals(app.getString(R.string.driver_id_not_found), fieldError());
        // A locked tracker rejects even the correct id, giving the lock message instead of
        // not-found.
        tracker.driverIdLocked = true;
        logIn("1234");
        assertEquals(app.getString(R.string.device_lock), fieldError());

        tracker.driverIdLocked = false;
        // nextWriteStatus overrides only the next write and is then cleared, so each status needs
        // setting again.
        tracker.nextWriteStatus = Constants.STATUS_RESPONSE_TIMEOUT;
        logIn("1234");
        assertEquals("response timeout error", dialogMessage());
        // Status 5 has no message of its own, so the dialog shows the raw code.
        tracker.nextWriteStatus = 5;
        logIn("1234");
        assertEquals("ERROR: 5", dialogMessage());
        assertTrue(shows(BluetoothLoginFragment.class));

        // The link is still up: going back to the device list drops it.
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The fake adds the device to the GATT connected list on connect and clears that list when
        // it disconnects, so an empty list proves the back navigation closed the link.
        assertEquals(1, manager.getConnectedDevices(BluetoothProfile.GATT).size());
        click(R.id.device_searching_constraint_layout);
        assertTrue(shows(BluetoothDeviceListFragment.class));
        assertTrue(manager.getConnectedDevices(BluetoothProfile.GATT).isEmpty());
    }

    @Test
    public void failedLinkStopsTheSpinnerWithToast() {
        FakeTracker tracker = trackerOnLoginScreen();
        // With the link refused, the fake reports a disconnection with status 133 instead of a
        // connection.
        tracker.acceptsLink = false;
        logIn("1234");
        assertFalse(spinning());
        assertEquals(app.getString(R.string.unsuccessful_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(BluetoothLoginFragment.class));
    }

    @Test
    public void rememberMeKeepsTheDriverIdForANewLaunchOnlyWhenTicked() {
        FakeTracker tracker = trackerOnLoginScreen();
        ((CheckBox) view(R.id.remember_me_checkBox)).setChecked(true);
        logIn("1234");
        launch(false);
        assertEquals("1234", fieldText());
        assertTrue(((CheckBox) view(R.id.remember_me_checkBox)).isChecked());

        // The new launch's scan sees the tracker only once it advertises again.
        tracker.advertise();
        ((CheckBox) view(R.id.remember_me_checkBox)).setChecked(false);
        logIn("1234");
        assertTrue(shows(BluetoothDeviceControlFragment.class));
        launch(false);
        assertEquals("", fieldText());
        assertFalse(((CheckBox) view(R.id.remember_me_checkBox)).isChecked());
    }

    private void tapFirstDevice() {
        ListView list = view(R.id.Bluetooth_device_list);
        list.performItemClick(null, 1, 0);
    }

    private String fieldError() {
        CharSequence error = ((TextInputLayout) view(R.id.input_layout_client_id)).getError();
        // A missing error comes back as null, so assertions can tell it from an empty message.
        return error == null ? null : error.toString();
    }

    private String fieldText() {
        return ((TextInputLayout) view(R.id.input_layout_client_id)).getEditText().getText().toString();
    }
}
