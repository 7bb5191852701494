/*
 * Tells Dagger how to build a PreferencesManager from the Activity, then a BluetoothDeviceManager
 * from that Activity plus the PreferencesManager, both scoped as singletons within the component.
 */
package apk.ontrack.connect.dependency;

import android.app.Activity;

import apk.ontrack.connect.bluetooth.interactor.BluetoothDeviceManager;
import apk.ontrack.connect.utils.PreferencesManager;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class PreferenceModule {

    //First Provide the Middleware: PreferencesManager
    @Provides @Singleton PreferencesManager preferencesManager(Activity activity){
        return new PreferencesManager(activity);
    }

    //Second Provide BluetoothDeviceManager
    @Provides
    @Singleton
    BluetoothDeviceManager bluetoothDeviceManager(Activity activity, PreferencesManager preferencesManager){
        // The PreferencesManager argument is resolved through the binding above, so both managers
        // share one instance per component.
        return new BluetoothDeviceManager(activity, preferencesManager);
    }

}
