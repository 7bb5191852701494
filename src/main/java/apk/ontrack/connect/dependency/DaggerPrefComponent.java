/*
 * Builds the objects that BluetoothActivityPresenter needs: the Activity from AppModule, a
 * PreferencesManager made from that Activity, and a BluetoothDeviceManager made from both.
 * initialize wires the providers in that order, because each later provider takes the earlier
 * ones. inject then hands them to a presenter through its members injector. The Builder must be
 * given an AppModule before build; it makes the PreferenceModule itself.
 */
package apk.ontrack.connect.dependency;

import android.app.Activity;

import apk.ontrack.connect.bluetooth.BluetoothActivityPresenter;
import apk.ontrack.connect.bluetooth.BluetoothActivityPresenter_MembersInjector;
import apk.ontrack.connect.bluetooth.interactor.BluetoothDeviceManager;
import apk.ontrack.connect.utils.PreferencesManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * PrefComponent in the form Dagger gives it: each Singleton provides method is wrapped in
 * DoubleCheck, so one component hands out one Activity, one PreferencesManager and one
 * BluetoothDeviceManager.
 */
public final class DaggerPrefComponent implements PrefComponent {
  private Provider<Activity> providesActivityProvider;

  private Provider<PreferencesManager> preferencesManagerProvider;

  private Provider<BluetoothDeviceManager> bluetoothDeviceManagerProvider;

  private MembersInjector<BluetoothActivityPresenter> bluetoothActivityPresenterMembersInjector;

  private DaggerPrefComponent(Builder builder) {
    // Checked only when assertions are enabled; build always passes a builder.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    final AppModule appModule = builder.appModule;
    // A null from providesActivity throws here instead of reaching the managers.
    this.providesActivityProvider =
        DoubleCheck.provider(
            new Provider<Activity>() {
              @Override
              public Activity get() {
                return Preconditions.checkNotNull(
                    appModule.providesActivity(),
                    "Cannot return null from a non-@Nullable @Provides method");
              }
            });

    // Must follow the assignment of providesActivityProvider, or the factory would receive null.
    this.preferencesManagerProvider =
        DoubleCheck.provider(
            PreferenceModule_PreferencesManagerFactory.create(
                builder.preferenceModule, providesActivityProvider));

    this.bluetoothDeviceManagerProvider =
        DoubleCheck.provider(
            PreferenceModule_BluetoothDeviceManagerFactory.create(
                builder.preferenceModule, providesActivityProvider, preferencesManagerProvider));

    // Uses the cached providers, so every presenter injected by this component shares the same
    // managers.
    this.bluetoothActivityPresenterMembersInjector =
        BluetoothActivityPresenter_MembersInjector.create(
            bluetoothDeviceManagerProvider, preferencesManagerProvider);
  }

  @Override
  public void inject(BluetoothActivityPresenter presenter) {
    bluetoothActivityPresenterMembersInjector.injectMembers(presenter);
  }

  public static final class Builder {
    private AppModule appModule;

    private PreferenceModule preferenceModule;

    private Builder() {}

    public PrefComponent build() {
      // Building without an appModule throws IllegalStateException.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      this.preferenceModule = new PreferenceModule();
      return new DaggerPrefComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // A null module throws at once rather than at build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
