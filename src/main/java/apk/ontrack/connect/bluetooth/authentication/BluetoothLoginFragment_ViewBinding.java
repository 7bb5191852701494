/*
 * Connects BluetoothLoginFragment to its inflated view. The constructor finds the remember-me
 * checkbox, the device-search area and the login button, stores the checkbox in the fragment, and
 * routes checked changes and clicks to the fragment's handlers. unbind reverses this by detaching
 * each listener and clearing the fragment's field, and it may run only once per binding.
 */
package apk.ontrack.connect.bluetooth.authentication;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import apk.ontrack.connect.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BluetoothLoginFragment_ViewBinding<T extends BluetoothLoginFragment> implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind; a null value marks the binding as already
     * cleared.
     */
    protected T target;

    /**
     * These three views are kept only so unbind can remove their listeners.
     */
    private View rememberMeView;
    private View deviceSearchingView;
    private View loginButtonView;

    @UiThread
    public BluetoothLoginFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Throws if the id is missing from the layout. The text names the field and method that
        // need the view, so the error points at them.
        view = Utils.findRequiredView(source, R.id.remember_me_checkBox, "field 'rememberMeCheckbox' and method 'onCheckedChanged'");
        target.rememberMeCheckbox = Utils.castView(view, R.id.remember_me_checkBox, "field 'rememberMeCheckbox'", CheckBox.class);
        rememberMeView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onCheckedChanged(p0, p1);
            }
        });
        view = Utils.findRequiredView(source, R.id.device_searching_constraint_layout, "method 'onClick'");
        deviceSearchingView = view;
        // Clicks pass through the debouncing listener before reaching onClick. The login branch
        // there adds its own one-second limit on top.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.login_button, "method 'onClick'");
        loginButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A second call throws, because the first one nulls target.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        target.rememberMeCheckbox = null;

        ((CompoundButton) rememberMeView).setOnCheckedChangeListener(null);
        rememberMeView = null;
        deviceSearchingView.setOnClickListener(null);
        deviceSearchingView = null;
        loginButtonView.setOnClickListener(null);
        loginButtonView = null;

        this.target = null;
    }
}
