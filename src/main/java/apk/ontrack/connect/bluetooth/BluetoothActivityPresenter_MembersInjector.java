/*
 * Fills the presenter's two injected fields from providers. injectMembers takes one value from
 * each provider on every call and assigns it straight to the presenter's package-private fields.
 * The static helpers set one field each from the provider passed in.
 */
package apk.ontrack.connect.bluetooth;

import apk.ontrack.connect.bluetooth.interactor.BluetoothDeviceManager;
import apk.ontrack.connect.utils.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BluetoothActivityPresenter_MembersInjector
    implements MembersInjector<BluetoothActivityPresenter> {
  private final Provider<BluetoothDeviceManager> deviceManagerProvider;
  private final Provider<PreferencesManager> preferencesManagerProvider;

  /**
   * The null checks are Java asserts, which run only when assertions are enabled; with them off, a
   * null provider is stored and fails later, when injection calls get on it.
   */
  public BluetoothActivityPresenter_MembersInjector(
      Provider<BluetoothDeviceManager> deviceManagerProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    assert deviceManagerProvider != null;
    this.deviceManagerProvider = deviceManagerProvider;
    assert preferencesManagerProvider != null;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static MembersInjector<BluetoothActivityPresenter> create(
      Provider<BluetoothDeviceManager> deviceManagerProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new BluetoothActivityPresenter_MembersInjector(
        deviceManagerProvider, preferencesManagerProvider);
  }

  @Override
  public void injectMembers(BluetoothActivityPresenter instance) {
    // A null instance is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.deviceManager = deviceManagerProvider.get();
    instance.preferencesManager = preferencesManagerProvider.get();
  }

  public static void injectDeviceManager(
      BluetoothActivityPresenter instance, Provider<BluetoothDeviceManager> deviceManagerProvider) {
    instance.deviceManager = deviceManagerProvider.get();
  }

  public static void injectPreferencesManager(
      BluetoothActivityPresenter instance,
      Provider<PreferencesManager> preferencesManagerProvider) {
    instance.preferencesManager = preferencesManagerProvider.get();
  }
}
