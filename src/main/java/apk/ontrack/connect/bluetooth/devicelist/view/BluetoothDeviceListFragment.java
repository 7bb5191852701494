/*
 * Lists the Bluetooth devices found by scanning and lets the user pick one. The host activity must
 * implement FragmentCommunicationInterface. It is asked to scan while the fragment is resumed and
 * to stop on pause. addDevice, clearAdapter and the two refresh-animation methods let results and
 * scan progress reach the list and its header icon. Tapping the icon starts or stops a scan
 * depending on whether it is spinning, and tapping a row hands that device to the activity's
 * createBound.
 */
package apk.ontrack.connect.bluetooth.devicelist.view;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import apk.ontrack.connect.R;
import apk.ontrack.connect.bluetooth.FragmentCommunicationInterface;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

public class BluetoothDeviceListFragment extends Fragment implements View.OnClickListener {

    @BindView(R.id.Bluetooth_device_list)
    ListView bluetoothDeviceList;
    private BluetoothDeviceListAdapter bluetoothDeviceListAdapter;
    private ImageView refreshIcon;
    private RotateAnimation rotate;
    private FragmentCommunicationInterface fragmentComunicationInterface;
    private FrameLayout refreshIconFrame;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so the device list belongs to the fragment rather than to the view
        // that onCreateView builds again.
        bluetoothDeviceListAdapter = new BluetoothDeviceListAdapter(getActivity(), R.layout.bluetooth_list_row);
        fragmentComunicationInterface = (FragmentCommunicationInterface) getActivity();

        // Spins from 360 to 0 degrees about the icon's center at one second per turn. With 13
        // repeats it plays 14 times, 14 seconds in all, unless cleared sooner.
        rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(13);
        rotate.setInterpolator(new LinearInterpolator());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bluetooth_list_fragment, container, false);
        ButterKnife.bind(this, view);

        // The list is passed as parent only for layout parameters; the header is not attached
        // here, and addHeaderView attaches it.
        View header = inflater.inflate(R.layout.bluetooth_list_header, bluetoothDeviceList, false);

        refreshIcon = ButterKnife.findById(header, R.id.refresh_icon);
        refreshIconFrame = ButterKnife.findById(header, R.id.refresh_icon_frame);
        refreshIconFrame.setOnClickListener(this);

        // Added before setAdapter, as older Android versions require. false makes the header
        // unselectable. The header shifts every row position by one, which onItemClick undoes.
        bluetoothDeviceList.addHeaderView(header, null, false);

        bluetoothDeviceList.setAdapter(bluetoothDeviceListAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanning follows the fragment's visibility: it starts on every resume and stops on every
        // pause.
        fragmentComunicationInterface.scanDevices(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        fragmentComunicationInterface.scanDevices(false);
    }

    public void addDevice(BluetoothDevice device) {
        bluetoothDeviceListAdapter.addDevice(device);
    }

    public void clearAdapter() {
        bluetoothDeviceListAdapter.clear();
    }

    public void startRefreshAnimation() {
        refreshIcon.startAnimation(rotate);
    }

    public void stopRefreshAnimation() {
        refreshIcon.clearAnimation();
    }

    @Override
    public void onClick(View view) {
        // The icon's animation is the scan flag here: with no animation a tap starts a scan,
        // otherwise it stops the running one.
        if (refreshIcon.getAnimation() == null) {
            fragmentComunicationInterface.scanDevices(true);
        } else {
            fragmentComunicationInterface.scanDevices(false);
        }
    }

    @OnItemClick(R.id.Bluetooth_device_list)
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Example: with one header, the first device row has position 1, which gives index 0 in
        // the adapter.
        int deviceIndex = position - bluetoothDeviceList.getHeaderViewsCount();

        BluetoothDevice device = bluetoothDeviceListAdapter.getDevice(deviceIndex);
        fragmentComunicationInterface.createBound(device);
    }
}
