/*
 * Connects LoginScreenActivity's two text fields and its login button to views found under the
 * source view, and undoes this in unbind.
 */
package com.example.pgbleex.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tratagroup.irxretailerdemo.R;

public class LoginScreenActivity_ViewBinding implements Unbinder {
  private LoginScreenActivity target;

  private View loginButton;

  public LoginScreenActivity_ViewBinding(final LoginScreenActivity target, View source) {
    this.target = target;

    View view;
    target.input_username = Utils.findRequiredViewAsType(source, R.id.input_username, "field 'input_username'", EditText.class);
    target.input_password = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'input_password'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "method 'login'");
    loginButton = view;
    // ButterKnife's debouncing listener ignores taps that come right after another, so a double
    // tap does not start two logins.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.login();
      }
    });
  }

  @Override
  public void unbind() {
    LoginScreenActivity target = this.target;
    // unbind works once only: the first call clears target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.input_username = null;
    target.input_password = null;

    // Removing the listener drops the button's reference to the activity.
    loginButton.setOnClickListener(null);
    loginButton = null;
  }
}
