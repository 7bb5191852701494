/*
 * Creates a PreferencesManager on each get call by fetching the Activity from its provider and
 * handing it to PreferenceModule.preferencesManager, refusing a null result.
 */
package apk.ontrack.connect.dependency;

import android.app.Activity;

import apk.ontrack.connect.utils.PreferencesManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceModule_PreferencesManagerFactory implements Factory<PreferencesManager> {
  private final PreferenceModule module;

  private final Provider<Activity> activityProvider;

  public PreferenceModule_PreferencesManagerFactory(
      PreferenceModule module, Provider<Activity> activityProvider) {
    assert module != null;
    this.module = module;
    assert activityProvider != null;
    this.activityProvider = activityProvider;
  }

  @Override
  public PreferencesManager get() {
        // The Activity provider is queried on every call and nothing is stored here, so repeated
        // calls build separate managers unless an outer provider caches the result.
        return Preconditions.checkNotNull(
        module.preferencesManager(activityProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PreferencesManager> create(
      PreferenceModule module, Provider<Activity> activityProvider) {
    return new PreferenceModule_PreferencesManagerFactory(module, activityProvider);
  }
}
