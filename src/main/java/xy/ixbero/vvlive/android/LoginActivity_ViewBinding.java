/*
 * Binds LoginActivity's two text inputs and its login view from the source layout by id, and
 * unbind clears them. A second unbind throws because target is already null.
 */
package xy.ixbero.vvlive.android;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    // Looked up as a plain View with no class check, so any widget type under R.id.login fits.
    target.login = Utils.findRequiredView(source, R.id.login, "field 'login'");
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.username = null;
    target.password = null;
    target.login = null;
  }
}
