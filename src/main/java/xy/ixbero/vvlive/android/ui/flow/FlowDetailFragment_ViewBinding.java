/*
 * Finds the refresh layout, list, reply editor, send button, voice toggle and voice stub of
 * FlowDetailFragment, assigns them to its fields, and nulls all six on unbind. Lookups run against
 * the given source view, so it must already hold the inflated layout. A missing id or a wrong type
 * fails at construction rather than later, when the field is used.
 */
package xy.ixbero.vvlive.android.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class FlowDetailFragment_ViewBinding implements Unbinder {

	private FlowDetailFragment target;

	public FlowDetailFragment_ViewBinding(FlowDetailFragment target, View source) {
		this.target = target;
		target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
		target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
		target.replayEdit = Utils.findRequiredViewAsType(source, R.id.replay, "field 'replayEdit'", EditText.class);
		target.send = Utils.findRequiredViewAsType(source, R.id.send, "field 'send'", Button.class);
		target.voiceToggle = Utils.findRequiredViewAsType(source, R.id.voice, "field 'voiceToggle'", ImageButton.class);
		// Only the stub is bound here, not the view it inflates into, so code that needs that view
		// must inflate the stub itself.
		target.recodeStub = Utils.findRequiredViewAsType(source, R.id.voice_replay_stub, "field 'recodeStub'", ViewStub.class);
	}

	@Override
	public void unbind() {
		FlowDetailFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.refresher = null;
		target.list = null;
		target.replayEdit = null;
		target.send = null;
		target.voiceToggle = null;
		target.recodeStub = null;

	}

}
