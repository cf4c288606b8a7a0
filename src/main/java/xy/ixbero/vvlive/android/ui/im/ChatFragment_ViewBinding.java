/*
 * Binds the container, message list, input view, toolbar and main content layout onto
 * ChatFragment's fields, and clears them on unbind. Each lookup checks both the id and the
 * expected type. A layout that puts another class at chat_input, for instance, fails as soon as
 * the binding is built.
 */
package xy.ixbero.vvlive.android.ui.im;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class ChatFragment_ViewBinding implements Unbinder {
  private ChatFragment target;

  public ChatFragment_ViewBinding(ChatFragment target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    // ChatInputView is a view type from this package, so the layout must declare that class, or a
    // subclass of it, at chat_input.
    target.input = Utils.findRequiredViewAsType(source, R.id.chat_input, "field 'input'", ChatInputView.class);
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'titleBar'", Toolbar.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ChatFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.list = null;
    target.input = null;
    target.titleBar = null;
    target.mainContent = null;
  }
}
