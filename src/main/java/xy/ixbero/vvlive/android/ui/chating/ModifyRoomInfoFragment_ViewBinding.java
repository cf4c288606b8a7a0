/*
 * Binds ModifyRoomInfoFragment's room name input, tag RecyclerView and commit button, and clears
 * them on unbind. It uses the same room_name and list ids as CreateRoomActivity's binding.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class ModifyRoomInfoFragment_ViewBinding implements Unbinder {
  private ModifyRoomInfoFragment target;

  public ModifyRoomInfoFragment_ViewBinding(ModifyRoomInfoFragment target, View source) {
    this.target = target;

    target.roomName = Utils.findRequiredViewAsType(source, R.id.room_name, "field 'roomName'", EditText.class);
    target.tagList = Utils.findRequiredViewAsType(source, R.id.list, "field 'tagList'", RecyclerView.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @Override
  public void unbind() {
    ModifyRoomInfoFragment target = this.target;
    // The null check guards against unbinding twice: the first call clears target, so a second
    // call throws instead of touching fields already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.roomName = null;
    target.tagList = null;
    target.commit = null;
  }
}
