/*
 * Binds CreateRoomActivity's root view, room name input, tag list and create button, and nulls all
 * four on unbind.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class CreateRoomActivity_ViewBinding implements Unbinder {
  private CreateRoomActivity target;

  public CreateRoomActivity_ViewBinding(CreateRoomActivity target, View source) {
    this.target = target;

    // rootView is taken as a plain View, unlike the typed lookups below, which also check the
    // class.
    target.rootView = Utils.findRequiredView(source, R.id.rootView, "field 'rootView'");
    target.roomName = Utils.findRequiredViewAsType(source, R.id.room_name, "field 'roomName'", EditText.class);
    target.tagList = Utils.findRequiredViewAsType(source, R.id.list, "field 'tagList'", RecyclerView.class);
    target.create = Utils.findRequiredViewAsType(source, R.id.create, "field 'create'", Button.class);
  }

  @Override
  public void unbind() {
    CreateRoomActivity target = this.target;
    // A second unbind finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.roomName = null;
    target.tagList = null;
    target.create = null;
  }
}
