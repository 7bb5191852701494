/*
 * Runs the login screen for a Bluetooth unit. It fills the driver ID field and the remember-me
 * checkbox from values the host activity holds, and sends each login attempt (the typed ID plus
 * the checkbox state) back to that activity. The activity must implement
 * FragmentCommunicationInterface, since onCreate casts it. onCreateView then reads the saved
 * values through it, and onResume asks it to look for devices in range. Results come back through
 * the BluetoothLoginView methods, which show an ID error or the found device's name and status.
 */
package apk.ontrack.connect.bluetooth.authentication;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.FragmentCommunicationInterface;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

public class BluetoothLoginFragment extends Fragment implements BluetoothLoginView {


    /**
     * Looked up by id in onCreateView rather than bound with the checkbox; every method that reads
     * the ID or shows its error uses it.
     */
    TextInputLayout driverId;
    @BindView(R.id.remember_me_checkBox)
    CheckBox rememberMeCheckbox;

    private TextView deviceName, deviceStatus;
    private FragmentCommunicationInterface fragmentCommunicationInterface;
    /**
     * Mirrors the checkbox: it starts from the activity's stored status and onCheckedChanged keeps
     * it current. It is sent with each login.
     */
    private boolean rememberMe;
    /**
     * Elapsed-realtime of the last accepted login tap. Starting at 0 lets the first tap through,
     * because elapsedRealtime counts from boot.
     */
    private long mLastClickTime = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity does not implement
        // FragmentCommunicationInterface. It must run before onCreateView, which calls into it.
        fragmentCommunicationInterface = (FragmentCommunicationInterface) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bluetooth_login_layout, container, false);
        // Attaches the checked-change listener before setChecked below runs. A restored true
        // status therefore passes through onCheckedChanged, which leaves rememberMe at the same
        // value.
        ButterKnife.bind(this, view);
        deviceName = ButterKnife.findById(view, R.id.device_name);
        deviceStatus = ButterKnife.findById(view, R.id.device_status);
        driverId = view.findViewById(R.id.input_layout_client_id);

        String savedDriverId = fragmentCommunicationInterface.getSavedDriverId();
        rememberMe = fragmentCommunicationInterface.getRememberMeStatus();
        rememberMeCheckbox.setChecked(rememberMe);
        driverId.getEditText().setText(savedDriverId);

        // Starts with the error hidden and its space collapsed under the field.
        resetError();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the in-range device is looked up again, for example after
        // coming back from the device list.
        fragmentCommunicationInterface.searchForinRangeDevices();
    }

    @OnClick({R.id.device_searching_constraint_layout, R.id.login_button})
    public void onClick(View v) {
        if (v.getId() == R.id.device_searching_constraint_layout) {
            fragmentCommunicationInterface.goToListFragmentWithConnectivityCheck();
        } else if (v.getId() == R.id.login_button && SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
            // Reached only when at least 1000 ms have passed since the last accepted tap. A tap at
            // 5000 ms after one at 4500 ms gives 500 and is dropped. The device-search tap has no
            // such limit.
            mLastClickTime = SystemClock.elapsedRealtime();
            // Hides the previous error before the new attempt; the activity can show a fresh one
            // through setDriversIdError.
            resetError();
            // Sends the raw text, which may be empty, together with the checkbox state. This
            // fragment does no check on the ID itself.
            fragmentCommunicationInterface.startConnecting(driverId.getEditText().getText().toString(), rememberMe);
        }
    }

    private void resetError() {
        driverId.setError(null);
        driverId.setErrorEnabled(false);
    }

    @OnCheckedChanged(R.id.remember_me_checkBox)
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // If it is checked then set to remember
        if (isChecked) {
            rememberMe = true;
        } else
            // If it is unchecked then don't remember
            rememberMe = false;
    }

    @Override
    public void setDriversIdError(int res) {

        // Enables the error area before setting the text, so the message gets room under the
        // field. res is a string resource id.
        driverId.setErrorEnabled(true);
        driverId.setError(getString(res));
    }

    @Override
    public void showPairedInRangeDevice(String name, String status) {
        deviceName.setText(name);
        deviceStatus.setText(status);
    }

    @Override
    public void showDeviceNotFoundMessage(int res) {
        // res is a string resource. Only the name line changes, so the status line keeps its
        // earlier text.
        deviceName.setText(res);
    }
}
