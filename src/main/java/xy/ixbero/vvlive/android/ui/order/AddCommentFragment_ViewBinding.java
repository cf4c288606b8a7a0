/*
 * Attaches the comment screen's views to an AddCommentFragment: the constructor resolves nine ids
 * under source into the fragment's fields, and unbind() clears them. All lookups are required, so
 * each id must exist in the layout with a matching type or construction throws. unbind() may run
 * only once, because it nulls target and throws when target is already null.
 */
package xy.ixbero.vvlive.android.ui.order;

import android.support.annotation.CallSuper;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import xy.ixbero.vvlive.android.R;

public final class AddCommentFragment_ViewBinding implements Unbinder {
  private AddCommentFragment target;

  public AddCommentFragment_ViewBinding(AddCommentFragment target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    // name and talentName come from R.id.name and R.id.talent; renaming either id in the layout
    // breaks this binding at construction.
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.talentName = Utils.findRequiredViewAsType(source, R.id.talent, "field 'talentName'", TextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", TextView.class);
    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", TextView.class);
    target.spend = Utils.findRequiredViewAsType(source, R.id.spend, "field 'spend'", TextView.class);
    // The view under R.id.rating must be an AppCompatRatingBar or a subclass of it, or the lookup
    // throws.
    target.rating = Utils.findRequiredViewAsType(source, R.id.rating, "field 'rating'", AppCompatRatingBar.class);
    target.comment = Utils.findRequiredViewAsType(source, R.id.comment, "field 'comment'", EditText.class);
    target.commit = Utils.findRequiredViewAsType(source, R.id.commit, "field 'commit'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    AddCommentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.name = null;
    target.talentName = null;
    target.price = null;
    target.count = null;
    target.spend = null;
    target.rating = null;
    target.comment = null;
    target.commit = null;
  }
}
