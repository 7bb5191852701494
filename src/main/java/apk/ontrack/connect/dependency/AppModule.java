package apk.ontrack.connect.dependency;

import android.app.Activity;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class AppModule {

    Activity mApplication;
    public AppModule(Activity mApplication){
        this.mApplication = mApplication;
    }

    /**
     * Singleton scope takes effect only in a Singleton-scoped component such as PrefComponent.
     */
    @Provides @Singleton Activity providesApplication() {
        return mApplication;
    }
}
