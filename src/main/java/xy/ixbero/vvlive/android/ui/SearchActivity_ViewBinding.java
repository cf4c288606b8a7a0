/*
 * Butter Knife binding for SearchActivity: the constructor finds the refresh layout, result list,
 * search EditText and toolbar under source and stores them on the activity; unbind drops the
 * reference to the activity and nulls those four fields.
 */
package xy.ixbero.vvlive.android.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;
import xy.ixbero.vvlive.android.view.loadingstate.SwipeRefreshLoadingStateLayout;

public final class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    this.target = target;

    target.refresher = Utils.findRequiredViewAsType(source, R.id.refresh, "field 'refresher'", SwipeRefreshLoadingStateLayout.class);
    // The list id fills resultList, and titleBar comes from the titleBar id; a missing id or a
    // view of another class makes the lookup throw.
    target.resultList = Utils.findRequiredViewAsType(source, R.id.list, "field 'resultList'", RecyclerView.class);
    target.searchInput = Utils.findRequiredViewAsType(source, R.id.search_input, "field 'searchInput'", EditText.class);
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'titleBar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refresher = null;
    target.resultList = null;
    target.searchInput = null;
    target.titleBar = null;
  }
}
