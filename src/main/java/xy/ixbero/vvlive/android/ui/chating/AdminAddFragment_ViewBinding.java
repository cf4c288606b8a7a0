/*
 * Connects AdminAddFragment's views to its fields: a search text input, a clear control, a
 * swipe-refresh layout and a result list, all looked up in the given source view. unbind nulls all
 * four fields and drops the target, so a second unbind throws IllegalStateException.
 */
package xy.ixbero.vvlive.android.ui.chating;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class AdminAddFragment_ViewBinding implements Unbinder {
  private AdminAddFragment target;

  public AdminAddFragment_ViewBinding(AdminAddFragment target, View source) {
    this.target = target;

    target.searchInput = Utils.findRequiredViewAsType(source, R.id.search_input, "field 'searchInput'", EditText.class);
    // clearKey is bound as a plain View, so only its presence is checked here, not its type.
    target.clearKey = Utils.findRequiredView(source, R.id.clear, "field 'clearKey'");
    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    target.resultList = Utils.findRequiredViewAsType(source, R.id.list, "field 'resultList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AdminAddFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchInput = null;
    target.clearKey = null;
    target.refresher = null;
    target.resultList = null;
  }
}
