/*
 * Runs the Bluetooth connection flow inside one fragment container, swapping between a device
 * list, a login screen and a device control screen. The fragments call in through
 * FragmentCommunicationInterface. Most calls are forwarded to BluetoothActivityPresenter, and the
 * presenter's results are routed back to the fragment that owns that view. Scan and search
 * requests first pass through BluetoothActivityPermissionsDispatcher, which checks coarse
 * location. The presenter's service is bound in onCreate, and its broadcast receiver is registered
 * in onStart and unregistered in onStop. A full-screen dialog with a spinning icon covers the UI
 * while a connection is in progress.
 */
package apk.ontrack.connect.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.authentication.BluetoothLoginFragment;
import apk.ontrack.connect.bluetooth.devicecontrol.BluetoothDeviceControlFragment;
import apk.ontrack.connect.bluetooth.devicelist.view.BluetoothDeviceListFragment;
import apk.ontrack.connect.dependency.AppModule;
import apk.ontrack.connect.dependency.DaggerPrefComponent;
import apk.ontrack.connect.dependency.PrefComponent;

import butterknife.ButterKnife;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class BluetoothActivity extends AppCompatActivity implements FragmentCommunicationInterface {
    /**
     * Request code matched in onActivityResult so that only a cancelled Bluetooth-enable prompt
     * finishes the activity.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private BluetoothActivityPresenter bluetoothActivityPresenter;
    /**
     * The three fragments are created once in onCreate and reused on every navigation, so
     * presenter results can always be forwarded to these same instances.
     */
    private BluetoothLoginFragment bluetoothLoginFragment;
    private BluetoothDeviceListFragment bluetoothDeviceListFragment;
    private BluetoothDeviceControlFragment bluetoothDeviceControlFragment;
    /**
     * Built once in onCreate and reused for every connection attempt; shown and hidden by the
     * progress animation methods.
     */
    private Dialog animationDialog;
    private ImageView connectingIcon;
    /**
     * Endless one-second rotation applied to connectingIcon while animationDialog is visible.
     */
    private Animation rotate;
    /**
     * Built in onCreate from an AppModule bound to this activity and exposed to other code through
     * getmPrefComponent.
     */
    private PrefComponent mPrefComponent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null default adapter means the device has no Bluetooth, so the user is told and the
        // activity is finished.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.bluetooth_connection_activity);

        // The transparent background and MATCH_PARENT size make the dialog cover the whole window,
        // with only its layout content visible.
        animationDialog = new Dialog(this);
        animationDialog.setContentView(R.layout.pairing_animation_dialog_box);
        animationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        animationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        connectingIcon = ButterKnife.findById(animationDialog, R.id.connecting);
        // Rotating from 360 to 0 degrees around the view's centre (0.5, 0.5 relative to itself)
        // turns the icon counter-clockwise about its middle.
        rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);

        AppModule appModule = new AppModule(this);
        mPrefComponent = DaggerPrefComponent.builder().appModule(appModule).build();

        // The presenter receives this activity both as context and as the callback target, and its
        // service is bound right away so later connection calls have it available.
        bluetoothActivityPresenter = new BluetoothActivityPresenter(this, this);
        bluetoothActivityPresenter.bindService();

        // The fragments must exist before the navigation call below, which commits one of them
        // into the container. After a recreation the fragment manager has restored the screens
        // and their stack under their tags: those are kept and nothing is navigated.
        FragmentManager fm = getSupportFragmentManager();
        Fragment restored = fm.findFragmentByTag(BluetoothDeviceListFragment.class.getName());
        bluetoothDeviceListFragment = restored != null ? (BluetoothDeviceListFragment) restored : new BluetoothDeviceListFragment();
        restored = fm.findFragmentByTag(BluetoothLoginFragment.class.getName());
        bluetoothLoginFragment = restored != null ? (BluetoothLoginFragment) restored : new BluetoothLoginFragment();
        restored = fm.findFragmentByTag(BluetoothDeviceControlFragment.class.getName());
        bluetoothDeviceControlFragment = restored != null ? (BluetoothDeviceControlFragment) restored : new BluetoothDeviceControlFragment();

        if (savedInstanceState != null) {
            return;
        }
        // A missing FIRST_TIME extra defaults to true and opens the device list; only an explicit
        // false opens the login screen.
        if (getIntent().getBooleanExtra("FIRST_TIME", true)) {
            navigateToDeviceListScreen();
        } else {
            navigateToLoginScreen();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so turning Bluetooth off while away brings up the system enable
        // prompt again; the answer arrives in onActivityResult.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so presenter broadcasts reach the activity only
        // while it is started.
        bluetoothActivityPresenter.registerToBroadCastReceiver();
    }

    @Override
    protected void onDestroy() {
        // The presenter is told before super.onDestroy, while the activity is still intact. There
        // is none when onCreate finished early for missing Bluetooth or BLE.
        if (bluetoothActivityPresenter != null) {
            bluetoothActivityPresenter.onActivityDestroyed();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bluetoothActivityPresenter.unRegisterToBroadCastReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled enable request closes the activity; any other result, including other
        // request codes, goes to the default handling.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the dispatcher for a plain denial, and also when the target SDK is below 23 and
     * the permission is missing.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
    void showDeniedForOpenChooser() {
        Toast.makeText(this, R.string.location_dienied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the dispatcher when the request was denied and no rationale may be shown, which
     * means the user chose never to be asked again.
     */
    @OnNeverAskAgain(Manifest.permission.ACCESS_COARSE_LOCATION)
    void showNeverAskForOpenChooser() {
        Toast.makeText(this, R.string.location_dienied_never_ask, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher so it can run the pending scan or the search, or
        // report the denial.
        BluetoothActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Runs only while coarse location is held. It is reached either directly from scanDevices or
     * after a grant through the dispatcher's pending request, which keeps the original status.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void scanDevicesPermission(boolean status) {
        //location request successfully granted
        bluetoothActivityPresenter.startScanLeDevices(status);
    }

    /**
     * Reached directly from searchForinRangeDevices or from the dispatcher once the permission
     * result grants access.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void searchForinRangeDevicesPermissions() {
        bluetoothActivityPresenter.searchForinRangeDevices();
    }

    /**
     * Scan results from the presenter are forwarded straight to the device list fragment.
     */
    @Override
    public void addDevice(BluetoothDevice device) {
        bluetoothDeviceListFragment.addDevice(device);
    }

    @Override
    public void clearAdapter() {
        bluetoothDeviceListFragment.clearAdapter();
    }

    @Override
    public void startRefreshAnimation() {
        bluetoothDeviceListFragment.startRefreshAnimation();
    }

    @Override
    public void stopRefreshAnimation() {
        bluetoothDeviceListFragment.stopRefreshAnimation();
    }


    @Override
    public void startBluetoothProgressAnimation() {
        // The dialog is shown before the rotation starts, so the icon is attached to a visible
        // window.
        animationDialog.show();
        connectingIcon.startAnimation(rotate);
    }

    @Override
    public void stopBluetoothProgressAnimation() {
        // Guards against a call before animationDialog is created; when it does exist, dismissing
        // it and clearing the rotation stops the spinner.
        if (animationDialog != null) {
            animationDialog.dismiss();
            connectingIcon.clearAnimation();
        }
    }

    @Override
    public void navigateToLoginScreen() {
        // Replaces whatever is in the container and pushes the change under the class name. The
        // same name is used as the fragment tag, which onBackPressed looks up.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.bluetooth_fragment_container, bluetoothLoginFragment, BluetoothLoginFragment.class.getName()).addToBackStack(BluetoothLoginFragment.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    public void navigateToDeviceListScreen() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.bluetooth_fragment_container, bluetoothDeviceListFragment, BluetoothDeviceListFragment.class.getName()).addToBackStack(BluetoothDeviceListFragment.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    public void navigateToDeviceControlScreen() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.bluetooth_fragment_container, bluetoothDeviceControlFragment, BluetoothDeviceControlFragment.class.getName()).addToBackStack(BluetoothDeviceControlFragment.class.getName());
        fragmentTransaction.commit();
    }


    @Override
    public void startConnecting(String driverId, boolean rememberMe) {
        // Driver id and remember-me choice from the login screen go to the presenter, which starts
        // the connection.
        bluetoothActivityPresenter.startConnection(driverId, rememberMe);
    }

    @Override
    public void showPairedInRangeDevice(String name, String bondState) {
        bluetoothLoginFragment.showPairedInRangeDevice(name, bondState);
    }

    @Override
    public void deviceNotFoundMessage(int resource) {
        bluetoothLoginFragment.showDeviceNotFoundMessage(resource);
    }

    @Override
    public void scanDevices(boolean status) {
        // Goes through the dispatcher rather than the presenter so the scan runs only with coarse
        // location granted.
        BluetoothActivityPermissionsDispatcher.scanDevicesPermissionWithCheck(this, status);
    }

    @Override
    public void createBound(BluetoothDevice device) {
        bluetoothActivityPresenter.createBound(device);
    }

    @Override
    public void searchForinRangeDevices() {
        BluetoothActivityPermissionsDispatcher.searchForinRangeDevicesPermissionsWithCheck(this);
    }

    @Override
    public void onDriverIdError(int resource) {
        bluetoothLoginFragment.setDriversIdError(resource);
    }

    @Override
    public void readControlPanelParameters() {
        bluetoothActivityPresenter.initialiseDevicePanel();

    }

    @Override
    public void engageDout1(byte flag) {
        bluetoothActivityPresenter.engageDout1(flag);
    }

    @Override
    public void engageDout2(byte flag) {
        bluetoothActivityPresenter.engageDout2(flag);
    }


    @Override
    public void selectTripType(byte flag) {
        bluetoothActivityPresenter.selectTrip(flag);
    }

    @Override
    public void activatePanic() {
        bluetoothActivityPresenter.activatePanic();
    }

    @Override
    public void setPanicButtonActivted() {
        bluetoothDeviceControlFragment.setPanicActivated();
    }


    @Override
    public void setTripSelectionType(boolean status) {
        bluetoothDeviceControlFragment.setTrip(status);
    }

    @Override
    public void setDout1Status(boolean status) {
        bluetoothDeviceControlFragment.setDout1(status);
    }

    @Override
    public void setDout2Status(boolean status) {
        bluetoothDeviceControlFragment.setDout2(status);
    }

    @Override
    public void disconnectFromGatt() {
        bluetoothActivityPresenter.disconnectFromGatt();
    }

    @Override
    public void manageGattDisconnection(boolean status) {
        // The outcome depends on the visible screen and the status. On the control screen, false
        // shows an alert that returns to login on Ok, while true returns to login at once. On the
        // login screen, false stops the spinner and shows a failure toast. Every other combination
        // does nothing.
        if (bluetoothDeviceControlFragment.isVisible() && !status) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.notIntentional_disconnection_label);
            alertDialogBuilder.setMessage(R.string.notIntentional_disconnection_message);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    navigateToLoginScreen();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (bluetoothDeviceControlFragment.isVisible() && status) {
            navigateToLoginScreen();
        } else if (bluetoothLoginFragment.isVisible() && !status) {
            Log.i("status", String.valueOf(status));
            stopBluetoothProgressAnimation();
            Toast.makeText(this, R.string.unsuccessful_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToastBluetoothActivity(int resource) {
        Toast.makeText(this, resource, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getConnectedDeviceName() {
        // Each getter here only asks the presenter, so their values come from its state.
        return bluetoothActivityPresenter.getConnectedDeviceName();
    }

    @Override
    public String getSavedDriverId() {
        return bluetoothActivityPresenter.getSavedDriversId();
    }

    @Override
    public boolean getRememberMeStatus() {
        return bluetoothActivityPresenter.needRememberMeStatus();
    }

    @Override
    public void goToListFragmentWithConnectivityCheck() {
        // The presenter decides whether to move to the device list, based on its connectivity
        // check.
        bluetoothActivityPresenter.onNavigateToSearchListClicked();
    }

    @Override
    public void showErrorDialog(String message) {
        // The message is shown as given under a fixed title, and Ok only dismisses the dialog
        // without navigating.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.Gatt_error);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public PrefComponent getmPrefComponent() {
        return mPrefComponent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // With entries on the stack, the activity finishes when login is visible or only the first
        // screen is left, and the top entry is popped in every case. With an empty stack, the
        // default back behaviour applies.
        if (fm.getBackStackEntryCount() > 0) {
            Fragment loginFragment = fm.findFragmentByTag(BluetoothLoginFragment.class.getName());
            if ((loginFragment != null && loginFragment.isVisible()) || fm.getBackStackEntryCount() == 1) {
                finish();
            }
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }


}
