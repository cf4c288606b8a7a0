package xy.ixbero.vvlive.android.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import xy.ixbero.vvlive.android.R;

public final class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  /**
   * Keeps target so that unbind clears exactly the fields assigned here.
   */
  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    this.target = target;

    target.name = butterknife.a.a_2.b(source, R.id.name, "field 'name'", TextView.class);
    target.version = butterknife.a.a_2.b(source, R.id.version, "field 'version'", TextView.class);
  }

  /**
   * Only the first call succeeds. target is nulled before the fields, so a later call throws
   * IllegalStateException.
   */
  @Override
  public void unbind() {
    AboutActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.version = null;
  }
}
