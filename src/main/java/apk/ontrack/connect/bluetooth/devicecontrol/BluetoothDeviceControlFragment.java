/*
 * Shows the connected tracker's name, two output switches, a business or private trip choice, a
 * panic button and a disconnect button, and passes each tap to the host activity through
 * FragmentCommunicationInterface. onCreate takes the host, onCreateView finds the views, and
 * onResume fills in the name and asks the host to read the tracker's parameters. The host then
 * reports the answers back through the DeviceControlView setters. Writes leave only on user taps,
 * and the states shown come only from reads.
 */
package apk.ontrack.connect.bluetooth.devicecontrol;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.FragmentCommunicationInterface;

import butterknife.ButterKnife;

public class BluetoothDeviceControlFragment extends Fragment implements DeviceControlView, View.OnClickListener {

    private TextView connectedDeviceName;
    private Switch dout1Switch, dout2Switch;
    private RadioButton businessTrip, privateTrip;
    private Button panicButton;
    private FragmentCommunicationInterface fragmentCommunicationInterface;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement FragmentCommunicationInterface; any other host fails
        // here with a ClassCastException.
        fragmentCommunicationInterface = (FragmentCommunicationInterface) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bluetooth_device_control_layout, container, false);
        connectedDeviceName = ButterKnife.findById(view, R.id.connected_device_name);
        dout1Switch = ButterKnife.findById(view, R.id.dout1_switch);
        dout2Switch = ButterKnife.findById(view, R.id.dout2_switch);
        businessTrip = ButterKnife.findById(view, R.id.business_trip);
        privateTrip = ButterKnife.findById(view, R.id.private_trip);
        panicButton = ButterKnife.findById(view, R.id.panic_button);

        // Click listeners fire only on a user's tap, so a state shown from a read writes nothing
        // back.
        dout1Switch.setOnClickListener(this);
        dout2Switch.setOnClickListener(this);
        businessTrip.setOnClickListener(this);
        privateTrip.setOnClickListener(this);
        panicButton.setOnClickListener(this);
        ButterKnife.findById(view, R.id.disconnect_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the states shown are read again each time rather
        // than kept.
        connectedDeviceName.setText(fragmentCommunicationInterface.getConnectedDeviceName());
        fragmentCommunicationInterface.readControlPanelParameters();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dout1_switch) {
            // A Switch has already toggled when its click listener runs, so isChecked gives the
            // new state: tapping an off switch writes 0x00.
            fragmentCommunicationInterface.engageDout1(flagFor(dout1Switch.isChecked()));
        } else if (v.getId() == R.id.dout2_switch) {
            fragmentCommunicationInterface.engageDout2(flagFor(dout2Switch.isChecked()));
        } else if (v.getId() == R.id.business_trip) {
            // Business writes 0x00 and private writes 0x01, whatever the buttons showed before.
            fragmentCommunicationInterface.selectTripType(flagFor(true));
        } else if (v.getId() == R.id.private_trip) {
            fragmentCommunicationInterface.selectTripType(flagFor(false));
        } else if (v.getId() == R.id.panic_button) {
            fragmentCommunicationInterface.activatePanic();
        } else {
            // The disconnect button is the only other view given this listener.
            fragmentCommunicationInterface.disconnectFromGatt();
        }
    }

    /**
     * The tracker reads a first byte 00 as on, so that is the byte an on state writes.
     */
    private static byte flagFor(boolean activated) {
        return activated ? (byte) 0x00 : (byte) 0x01;
    }

    /**
     * Checks business for true and private for false; it never unchecks a button itself.
     */
    @Override
    public void setTrip(boolean activated) {
        (activated ? businessTrip : privateTrip).setChecked(true);
    }

    @Override
    public void setDout1(boolean activated) {
        dout1Switch.setChecked(activated);
    }

    @Override
    public void setDout2(boolean activated) {
        dout2Switch.setChecked(activated);
    }

    @Override
    public void setPanicActivated() {
        // Only the label changes, and nothing in this fragment sets it back.
        panicButton.setText(R.string.panic_activated);
    }
}
