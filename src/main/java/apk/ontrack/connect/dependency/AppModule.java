/*
 * Holds the Activity passed in at construction and offers it to Dagger as a singleton binding for
 * dependent providers.
 */
package apk.ontrack.connect.dependency;

import android.app.Activity;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class AppModule {

    Activity mActivity;
    public AppModule(Activity mActivity){
        this.mActivity = mActivity;
    }

    @Provides @Singleton Activity providesActivity() {
        return mActivity;
    }
}
