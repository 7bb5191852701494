package apk.ontrack.connect.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import apk.ontrack.connect.FakeTracker;
import apk.ontrack.connect.R;
import apk.ontrack.connect.utils.PreferencesManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

/** Starts BluetoothActivity on a Robolectric host with Bluetooth on, BLE and location granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String ADDRESS = "00:11:22:33:44:55";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<BluetoothActivity> controller;
    BluetoothActivity activity;

    @Before
    public void setUpHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric otherwise ends a view animation at once, repeats and all.
        ShadowView.setUseRealViewAnimations(true);
    }

    /** Ends the activity started before, if any, and starts a new one; null gives no FIRST_TIME extra. */
    void launch(Boolean firstTime) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent intent = new Intent(app, BluetoothActivity.class);
        if (firstTime != null) {
            intent.putExtra("FIRST_TIME", firstTime);
        }
        controller = Robolectric.buildActivity(BluetoothActivity.class, intent).setup();
        activity = controller.get();
        // A second passes, as on a device, before the login button takes a click.
        idleFor(1);
    }

    /** A bonded tracker, saved as the last paired one. */
    FakeTracker pairedTracker() {
        new PreferencesManager(app).saveLastPairedDevice(ADDRESS);
        return new FakeTracker(ADDRESS, "Tracker", BluetoothDevice.BOND_BONDED);
    }

    /** A paired tracker that the login screen of a new launch has found. */
    FakeTracker trackerOnLoginScreen() {
        FakeTracker tracker = pairedTracker();
        launch(false);
        tracker.advertise();
        return tracker;
    }

    void logIn(String driverId) {
        ((TextInputLayout) view(R.id.input_layout_client_id)).getEditText().setText(driverId);
        click(R.id.login_button);
    }

    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idleFor(1);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shows(Class<? extends Fragment> fragment) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(fragment.getName());
        return shown != null && shown.isVisible();
    }

    boolean spinning() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.connecting) != null;
    }

    String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
