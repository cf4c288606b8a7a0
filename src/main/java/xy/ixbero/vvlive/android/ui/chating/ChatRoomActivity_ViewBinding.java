/*
 * Binds ChatRoomActivity's header views from the source view: toolbar, content container,
 * locked-room marker, title and subtitle. It nulls them all on unbind. The constructor must run
 * before the activity uses these fields, and unbind works once only: a second call throws
 * IllegalStateException.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class ChatRoomActivity_ViewBinding implements Unbinder {
  private ChatRoomActivity target;

  public ChatRoomActivity_ViewBinding(ChatRoomActivity target, View source) {
    this.target = target;

    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolBar'", Toolbar.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);
    // roomLockedFlag is typed only as View, so any view with this id is accepted.
    target.roomLockedFlag = Utils.findRequiredView(source, R.id.locker, "field 'roomLockedFlag'");
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.subtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatRoomActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolBar = null;
    target.container = null;
    target.roomLockedFlag = null;
    target.titleView = null;
    target.subtitleView = null;
  }
}
