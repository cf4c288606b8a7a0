/*
 * Binds the list, chat input, toolbar and name text of SystemChatFragment and clears them on
 * unbind. It reuses the list, chat_input and titleBar ids that ChatFragment_ViewBinding binds, but
 * it does not look up container or main_content, so only these four ids are required of its
 * layout.
 */
package xy.ixbero.vvlive.android.ui.im;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class SystemChatFragment_ViewBinding implements Unbinder {
  private SystemChatFragment target;

  public SystemChatFragment_ViewBinding(SystemChatFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.input = Utils.findRequiredViewAsType(source, R.id.chat_input, "field 'input'", ChatInputView.class);
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'titleBar'", Toolbar.class);
    // nameText comes from the name id, which the other chat binding does not look up.
    target.nameText = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameText'", TextView.class);
  }

  @Override
  public void unbind() {
    SystemChatFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.input = null;
    target.titleBar = null;
    target.nameText = null;
  }
}
