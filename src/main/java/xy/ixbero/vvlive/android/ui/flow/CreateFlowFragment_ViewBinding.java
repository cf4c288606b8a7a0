/*
 * Binds the text editor, picture list, voice panel and tag container of CreateFlowFragment from
 * its layout, and releases them on unbind. Each lookup fails if the id is absent or the view has a
 * different type, and unbind throws if it is called twice.
 */
package xy.ixbero.vvlive.android.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.flexbox.FlexboxLayout;

import xy.ixbero.vvlive.android.R;

public final class CreateFlowFragment_ViewBinding implements Unbinder {

	private CreateFlowFragment target;

	public CreateFlowFragment_ViewBinding(CreateFlowFragment target, View source) {
		this.target = target;
		target.textContent = Utils.findRequiredViewAsType(source, R.id.text, "field 'textContent'", EditText.class);
		target.picsList = Utils.findRequiredViewAsType(source, R.id.pics, "field 'picsList'", RecyclerView.class);
		// The voice panel is kept as a plain View, so only its presence is checked, not its type.
		target.voicePanel = Utils.findRequiredView(source, R.id.voice_panel, "field 'voicePanel'");
		target.tagsContainer = Utils.findRequiredViewAsType(source, R.id.tags, "field 'tagsContainer'", FlexboxLayout.class);
	}

	@Override
	public void unbind() {
		CreateFlowFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.textContent = null;
		target.picsList = null;
		target.voicePanel = null;
		target.tagsContainer = null;

	}

}
