/*
 * Tests BluetoothActivity from launch to scanning. It covers which screen opens for each
 * FIRST_TIME extra, finishing without BLE or Bluetooth, and the enable prompt. It checks how scan
 * results fill the device list and how the refresh icon, pause, resume and a timeout start and
 * stop the scan. It also covers the location permission answers, back navigation and recreation.
 * The scan is observed through the callbacks registered with Robolectric's shadow scanner.
 */
package apk.ontrack.connect.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import apk.ontrack.connect.FakeTracker;
import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.authentication.BluetoothLoginFragment;
import apk.ontrack.connect.bluetooth.devicelist.view.BluetoothDeviceListFragment;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class LaunchAndScanTest extends AppTestCase {

    @Test
    public void opensDeviceListByDefaultAndLoginWhenNotFirstTime() {
        // No extra opens the device list; FIRST_TIME false opens login.
        launch(null);
        assertTrue(shows(BluetoothDeviceListFragment.class));
        launch(false);
        assertTrue(shows(BluetoothLoginFragment.class));
    }

    @Test
    public void withoutBleOrBluetoothToastsAndFinishes() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create runs, since the activity finishes with its toast during onCreate.
        Activity started = Robolectric.buildActivity(BluetoothActivity.class).create().get();
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(started.isFinishing());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // BLE is back on, so this second case checks missing Bluetooth on its own.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        started = Robolectric.buildActivity(BluetoothActivity.class).create().get();
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(started.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableAndCancelFinishes() {
        // With the adapter off, launch starts an ACTION_REQUEST_ENABLE prompt for a result instead
        // of finishing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch(null);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertFalse(activity.isFinishing());
        // Cancelling the prompt finishes the activity.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsNamedDevicesOnceWithBondedFirst() {
        launch(null);
        FakeTracker unbonded = new FakeTracker("00:11:22:33:44:01", "Tracker A", BluetoothDevice.BOND_NONE);
        FakeTracker bonded = new FakeTracker("00:11:22:33:44:02", "Tracker B", BluetoothDevice.BOND_BONDED);
        FakeTracker unnamed = new FakeTracker("00:11:22:33:44:03", null, BluetoothDevice.BOND_NONE);
        // Tracker A advertises twice and the unnamed device once, yet the list expects one row for
        // A and none for the unnamed device.
        unbonded.advertise();
        bonded.advertise();
        unbonded.advertise();
        unnamed.advertise();

        ListView list = view(R.id.Bluetooth_device_list);
        // One row precedes the devices, so two devices give a count of 3, with bonded Tracker B
        // listed before Tracker A.
        assertEquals(1 + 2, list.getAdapter().getCount());
        assertEquals("Tracker B Paired", row(list, 1));
        assertEquals("Tracker A Not connected", row(list, 2));
    }

    @Test
    public void aBondStateChangingAmongManyListedDevicesKeepsTheList() {
        launch(null);
        // Addresses run from 00 to 21 in hex: i = 17 gives 00:11:22:33:44:11.
        FakeTracker[] trackers = new FakeTracker[34];
        for (int i = 0; i < trackers.length; i++) {
            trackers[i] = new FakeTracker(String.format("00:11:22:33:44:%02X", i), "Tracker " + i, BluetoothDevice.BOND_NONE);
        }
        for (int i = 0; i < 33; i++) {
            trackers[i].advertise();
        }
        // Tracker 17's bond state changes after 33 devices are listed and before the 34th
        // advertises.
        shadowOf(trackers[17].device).setBondState(BluetoothDevice.BOND_BONDING);
        trackers[33].advertise();

        ListView list = view(R.id.Bluetooth_device_list);
        // All 34 devices stay listed, and tracker 17 moves to the top.
        assertEquals(1 + 34, list.getAdapter().getCount());
        assertEquals("Tracker 17 Not connected", row(list, 1));
        assertEquals("Tracker 0 Not connected", row(list, 2));
    }

    @Test
    public void refreshIconSpinsWhileScanningAndTogglesTheScan() {
        launch(null);
        ImageView icon = view(R.id.refresh_icon);
        // Launch starts one scan with the icon animating.
        assertNotNull(icon.getAnimation());
        assertEquals(1, scanCallbacks().size());

        // Each click on the frame flips between stopped and scanning, animation included.
        click(R.id.refresh_icon_frame);
        assertNull(icon.getAnimation());
        assertTrue(scanCallbacks().isEmpty());

        click(R.id.refresh_icon_frame);
        assertNotNull(icon.getAnimation());
        assertEquals(1, scanCallbacks().size());

        // Pausing stops the scan and resuming starts it again.
        controller.pause();
        assertTrue(scanCallbacks().isEmpty());
        controller.resume();
        assertEquals(1, scanCallbacks().size());
        // Within ten seconds the scan ends on its own, and the animation ends with it.
        idleFor(10);
        assertNull(icon.getAnimation());
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void locationPermissionGrantedScansDeniedAndNeverAskToast() {
        // With location denied, launch starts no scan; a grant reported to
        // onRequestPermissionsResult starts one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch(null);
        assertTrue(scanCallbacks().isEmpty());
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scanCallbacks().size());

        // A denial while the rationale may still be shown gives one toast; a denial with the
        // rationale off gives the never-ask toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_dienied), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_dienied_never_ask), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishesOnLoginOrTheFirstScreenAndPopsElsewhere() {
        // Pressing back on the first screen finishes the activity at once.
        launch(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        launch(false);
        // Opening the device list from login puts it on the back stack, so back returns to login
        // and only a second back finishes.
        click(R.id.device_searching_constraint_layout);
        assertTrue(shows(BluetoothDeviceListFragment.class));
        activity.onBackPressed();
        idleFor(1);
        assertTrue(shows(BluetoothLoginFragment.class));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheShownScreenAndTheStack() {
        launch(false);
        click(R.id.device_searching_constraint_layout);
        // recreate builds a new activity; the device list is still shown, still receives scan
        // results, and the back stack still leads to login.
        activity = controller.recreate().get();
        assertTrue(shows(BluetoothDeviceListFragment.class));
        new FakeTracker(ADDRESS, "Tracker", BluetoothDevice.BOND_NONE).advertise();
        assertEquals(1 + 1, ((ListView) view(R.id.Bluetooth_device_list)).getAdapter().getCount());

        activity.onBackPressed();
        idleFor(1);
        assertTrue(shows(BluetoothLoginFragment.class));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * An empty set means no scan is running.
     */
    private static Set<ScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row; the name and status are joined
        // with a space.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.device_name)).getText() + " " + ((TextView) row.findViewById(R.id.device_status)).getText();
    }
}
