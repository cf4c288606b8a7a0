package xy.ixbero.vvlive.android.ui.user;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.Unbinder;

import xy.ixbero.vvlive.android.R;

/**
 * Binds six views of LoginEnterFragment; unbind nulls them and throws if this binding was already
 * cleared.
 */
public final class LoginEnterFragment_ViewBinding implements Unbinder {
  private LoginEnterFragment target;

  public LoginEnterFragment_ViewBinding(LoginEnterFragment target, View source) {
    this.target = target;

    // weixin and qq are fetched without a class argument, while the other four pass their widget
    // class.
    target.weixin = butterknife.a.a_2.a(source, R.id.weixin, "field 'weixin'");
    target.qq = butterknife.a.a_2.a(source, R.id.qq, "field 'qq'");
    // login comes from R.id.phone_login, not from an id named login.
    target.login = butterknife.a.a_2.b(source, R.id.phone_login, "field 'login'", Button.class);
    target.register = butterknife.a.a_2.b(source, R.id.register, "field 'register'", Button.class);
    target.backVideo = butterknife.a.a_2.b(source, R.id.back_video, "field 'backVideo'", VideoView.class);
    target.backImage = butterknife.a.a_2.b(source, R.id.back_img, "field 'backImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    LoginEnterFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.weixin = null;
    target.qq = null;
    target.login = null;
    target.register = null;
    target.backVideo = null;
    target.backImage = null;
  }
}
