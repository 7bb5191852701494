package apk.ontrack.connect.dependency;

import android.app.Activity;

import apk.ontrack.connect.utils.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceModule_PreferencesManagerFactory implements Factory<PreferencesManager> {
  private final PreferenceModule module;

  private final Provider<Activity> applicationProvider;

  public PreferenceModule_PreferencesManagerFactory(
      PreferenceModule module, Provider<Activity> applicationProvider) {
    assert module != null;
    this.module = module;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public PreferencesManager get() {
        // A null from preferencesManager() throws NullPointerException with this message rather
        // than being injected.
        return Preconditions.checkNotNull(
        module.preferencesManager(applicationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns an unscoped factory; each get() builds a new PreferencesManager unless the component
   * wraps it.
   */
  public static Factory<PreferencesManager> create(
      PreferenceModule module, Provider<Activity> applicationProvider) {
    return new PreferenceModule_PreferencesManagerFactory(module, applicationProvider);
  }
}
