/*
 * Wraps the default SharedPreferences to read and write a client id, a remember-me flag and the
 * last used Bluetooth device address. A single editor is created up front, and both save methods
 * reuse it, each committing synchronously.
 */
package apk.ontrack.connect.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {


    private static final String KEY_PREFS_CLIENTID = "driversId";
    private static final String KEY_PREFS_REMEMBERME = "rememberMe";
    private static final String KEY_PREFS_LASTUSEDDEVICE = "bluetoothDevice";

    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mPrefsEditor;

    public PreferencesManager(Context context){
        mSharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        mPrefsEditor = mSharedPrefs.edit();
    }


    public String getClientId() {
        // Returns null until saveUser has stored an id.
        return mSharedPrefs.getString(KEY_PREFS_CLIENTID, null);
    }

    public boolean getRememberMeStatus(){
        return mSharedPrefs.getBoolean(KEY_PREFS_REMEMBERME, false);
    }



    public String getLastUsedDevice() {
        return mSharedPrefs.getString(KEY_PREFS_LASTUSEDDEVICE, null);
    }


    //Store User details
    public void saveUser(String clientId, boolean rememberMeStatus) {
        mPrefsEditor.putBoolean(KEY_PREFS_REMEMBERME, rememberMeStatus);
        mPrefsEditor.putString(KEY_PREFS_CLIENTID, clientId);
        // commit writes to storage synchronously on the calling thread, so both values are
        // persisted together in one write.
        mPrefsEditor.commit();
    }


    public void saveLastPairedDevice(String macAddress) {
        mPrefsEditor.putString(KEY_PREFS_LASTUSEDDEVICE, macAddress);
        // Overwrites any earlier address under the same key.
        mPrefsEditor.commit();
    }

}
