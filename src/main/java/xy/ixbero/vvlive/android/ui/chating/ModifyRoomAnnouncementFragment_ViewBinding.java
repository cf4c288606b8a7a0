/*
 * Binds ModifyRoomAnnouncementFragment's announcement EditText and commit Button from the source
 * view, and nulls both on unbind, which may run only once.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class ModifyRoomAnnouncementFragment_ViewBinding implements Unbinder {
  private ModifyRoomAnnouncementFragment target;

  public ModifyRoomAnnouncementFragment_ViewBinding(ModifyRoomAnnouncementFragment target,
      View source) {
    this.target = target;

    // Each lookup throws, naming the field in its message, if its id is absent or its view has
    // another type, so the layout must contain both views.
    target.announce = Utils.findRequiredViewAsType(source, R.id.announcement, "field 'announce'", EditText.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @Override
  public void unbind() {
    ModifyRoomAnnouncementFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.announce = null;
    target.commit = null;
  }
}
