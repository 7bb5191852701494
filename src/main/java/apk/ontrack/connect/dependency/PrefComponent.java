/*
 * Dagger singleton component joining AppModule and PreferenceModule; inject fills the injectable
 * members of a BluetoothActivityPresenter from those bindings.
 */
package apk.ontrack.connect.dependency;

import apk.ontrack.connect.bluetooth.BluetoothActivityPresenter;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = { AppModule.class, PreferenceModule.class })
public interface PrefComponent {


    void inject(BluetoothActivityPresenter presenter);

}
