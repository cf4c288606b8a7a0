/*
 * Binds the toolbar, refresh layout and list of ConversationFragment and clears them on unbind,
 * which may be called only once.
 */
package xy.ixbero.vvlive.android.ui.im;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class ConversationFragment_ViewBinding implements Unbinder {
	private ConversationFragment target;

	public ConversationFragment_ViewBinding(ConversationFragment target, View source) {
		this.target = target;
		// The field is named toolbar, but it is found under the titleBar id, the same id the chat
		// and preview bindings use.
		target.toolbar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'toolbar'", Toolbar.class);
		target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
		target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
	}

	@Override
	public void unbind() {
		ConversationFragment target = this.target;
		// The target is read and cleared before the views are nulled, so a second unbind fails at
		// once.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.toolbar = null;
		target.refresher = null;
		target.list = null;

	}

}
