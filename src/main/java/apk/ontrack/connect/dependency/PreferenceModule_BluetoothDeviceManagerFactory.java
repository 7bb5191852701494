/*
 * Builds a BluetoothDeviceManager on request by pulling an Activity and a PreferencesManager from
 * their providers and passing both to PreferenceModule.bluetoothDeviceManager. The factory keeps
 * no instance of its own, so each get call runs the module method again and returns a new manager;
 * reuse has to come from a caching provider wrapped around it.
 */
package apk.ontrack.connect.dependency;

import android.app.Activity;

import apk.ontrack.connect.bluetooth.interactor.BluetoothDeviceManager;
import apk.ontrack.connect.utils.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceModule_BluetoothDeviceManagerFactory implements Factory<BluetoothDeviceManager> {
  private final PreferenceModule module;

  private final Provider<Activity> activityProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  public PreferenceModule_BluetoothDeviceManagerFactory(
      PreferenceModule module,
      Provider<Activity> activityProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    assert module != null;
    this.module = module;
    assert activityProvider != null;
    this.activityProvider = activityProvider;
    assert preferencesManagerProvider != null;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  @Override
  public BluetoothDeviceManager get() {
    // Providers are read in argument order, Activity first; a null from the module method becomes
    // a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        module.bluetoothDeviceManager(
            activityProvider.get(), preferencesManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equal to the constructor but typed as the Factory interface.
   */
  public static Factory<BluetoothDeviceManager> create(
      PreferenceModule module,
      Provider<Activity> activityProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new PreferenceModule_BluetoothDeviceManagerFactory(
        module, activityProvider, preferencesManagerProvider);
  }
}
