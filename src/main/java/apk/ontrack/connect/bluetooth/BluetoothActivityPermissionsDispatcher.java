/*
 * Gates the activity's two location-dependent actions, scanning and in-range search, behind the
 * coarse location runtime permission. Each WithCheck method runs its action at once when the
 * permission is held and otherwise requests it under its own request code.
 * onRequestPermissionsResult maps that code back to the action or to the activity's denied and
 * never-ask callbacks. Only the scan path carries an argument, so it is saved in a static pending
 * request and replayed after a grant; the search path calls the activity directly.
 */
package apk.ontrack.connect.bluetooth;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class BluetoothActivityPermissionsDispatcher {
  /**
   * Codes 0 and 1 tell onRequestPermissionsResult which action a result belongs to, even though
   * both ask for the same permission.
   */
  private static final int REQUEST_SCANDEVICESPERMISSION = 0;

  /**
   * Holds at most one scan waiting for a result; each new request replaces it.
   */
  private static GrantableRequest PENDING_SCANDEVICESPERMISSION;

  private static final String[] PERMISSION_SCANDEVICESPERMISSION = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};

  private static final int REQUEST_SEARCHFORINRANGEDEVICESPERMISSIONS = 1;

  private static final String[] PERMISSION_SEARCHFORINRANGEDEVICESPERMISSIONS = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};

  private BluetoothActivityPermissionsDispatcher() {
  }

  static void scanDevicesPermissionWithCheck(BluetoothActivity target, boolean status) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCANDEVICESPERMISSION)) {
      target.scanDevicesPermission(status);
    } else {
      // Stored before requesting so the result callback can replay the scan with the same status.
      PENDING_SCANDEVICESPERMISSION = new ScanDevicesPermissionPermissionRequest(target, status);
      ActivityCompat.requestPermissions(target, PERMISSION_SCANDEVICESPERMISSION, REQUEST_SCANDEVICESPERMISSION);
    }
  }

  static void searchForinRangeDevicesPermissionsWithCheck(BluetoothActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SEARCHFORINRANGEDEVICESPERMISSIONS)) {
      target.searchForinRangeDevicesPermissions();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SEARCHFORINRANGEDEVICESPERMISSIONS, REQUEST_SEARCHFORINRANGEDEVICESPERMISSIONS);
    }
  }

  static void onRequestPermissionsResult(BluetoothActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SCANDEVICESPERMISSION:
      // When the target SDK is below 23 and the permission is missing, the result counts as a
      // denial without reading grantResults.
      if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SCANDEVICESPERMISSION))) {
        target.showDeniedForOpenChooser();
        break;
      } else {
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_SCANDEVICESPERMISSION != null) {
            PENDING_SCANDEVICESPERMISSION.grant();
          }
        } else {
          // After a denial, a false rationale flag is taken as never-ask-again; otherwise it is a
          // plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCANDEVICESPERMISSION)) {
            target.showNeverAskForOpenChooser();
          } else {
            target.showDeniedForOpenChooser();
          }
          }
      }
      // Reached on every path of this case except the early break for SDK below 23, which leaves
      // the pending request in place.
      PENDING_SCANDEVICESPERMISSION = null;
        break;
      case REQUEST_SEARCHFORINRANGEDEVICESPERMISSIONS:
      if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SEARCHFORINRANGEDEVICESPERMISSIONS))) {
        target.showDeniedForOpenChooser();
      } else {
        if (PermissionUtils.verifyPermissions(grantResults)) {
          // No pending state is kept for the search, so a grant calls the activity method
          // directly.
          target.searchForinRangeDevicesPermissions();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SEARCHFORINRANGEDEVICESPERMISSIONS)) {
            target.showNeverAskForOpenChooser();
          } else {
            target.showDeniedForOpenChooser();
          }
          }
      }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the activity weakly so a pending scan does not keep it alive; each callback returns
   * silently once it has been collected.
   */
  private static final class ScanDevicesPermissionPermissionRequest implements GrantableRequest {
    private final WeakReference<BluetoothActivity> weakTarget;

    private final boolean status;

    private ScanDevicesPermissionPermissionRequest(BluetoothActivity target, boolean status) {
      this.weakTarget = new WeakReference<>(target);
      this.status = status;
    }

    @Override
    public void proceed() {
      BluetoothActivity target = weakTarget.get();
      if (target == null) return;
      // Asks again with the same permission and scan request code, so the result comes back
      // through the scan case.
      ActivityCompat.requestPermissions(target, PERMISSION_SCANDEVICESPERMISSION, REQUEST_SCANDEVICESPERMISSION);
    }

    @Override
    public void cancel() {
      BluetoothActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForOpenChooser();
    }

    @Override
    public void grant() {
      BluetoothActivity target = weakTarget.get();
      if (target == null) return;
      // Replays the scan with the status captured when permission was first requested.
      target.scanDevicesPermission(status);
    }
  }
}
