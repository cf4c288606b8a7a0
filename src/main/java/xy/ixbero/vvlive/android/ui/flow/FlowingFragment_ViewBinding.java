/*
 * Adds the type tab lookup on top of the four views bound by AbsFlowingFragment_ViewBinding. The
 * superclass constructor runs first, so those four fields are set before typeTab.
 */
package xy.ixbero.vvlive.android.ui.flow;

import android.view.View;
import android.view.ViewGroup;

import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class FlowingFragment_ViewBinding extends AbsFlowingFragment_ViewBinding {

	private FlowingFragment target;

	public FlowingFragment_ViewBinding(FlowingFragment target, View source) {
		super(target, source);
		this.target = target;
		target.typeTab = Utils.findRequiredViewAsType(source, R.id.type_tab, "field 'typeTab'", ViewGroup.class);
	}

}
