/*
 * Binds the login entry screen's two sign-in views, the phone login and register buttons, the
 * background video and the background image onto the fragment, then clears all six on unbind.
 */
package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class LoginEnterFragment_ViewBinding implements Unbinder {
  private LoginEnterFragment target;

  public LoginEnterFragment_ViewBinding(LoginEnterFragment target, View source) {
    this.target = target;

    // The two sign-in entries are looked up as plain Views with no class check, so the layout may
    // use any view type for them.
    target.weixin = Utils.findRequiredView(source, R.id.weixin, "field 'weixin'");
    target.qq = Utils.findRequiredView(source, R.id.qq, "field 'qq'");
    target.login = Utils.findRequiredViewAsType(source, R.id.phone_login, "field 'login'", Button.class);
    target.register = Utils.findRequiredViewAsType(source, R.id.register, "field 'register'", Button.class);
    // backVideo must be a VideoView in the layout, or the typed lookup throws.
    target.backVideo = Utils.findRequiredViewAsType(source, R.id.back_video, "field 'backVideo'", VideoView.class);
    target.backImage = Utils.findRequiredViewAsType(source, R.id.back_img, "field 'backImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    LoginEnterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw.
    this.target = null;

    target.weixin = null;
    target.qq = null;
    target.login = null;
    target.register = null;
    target.backVideo = null;
    target.backImage = null;
  }
}
