/*
 * Declares a Dagger component built from AppModule that exposes no bindings.
 */
package apk.ontrack.connect.dependency;

import dagger.Component;

@Component(modules = AppModule.class)
public interface AppComponent {
}
