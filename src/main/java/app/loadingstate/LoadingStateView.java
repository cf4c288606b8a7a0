/*
 * Abstract RelativeLayout hosting one data view of type T plus optional loading, error and empty
 * views, each given a fixed id from ResourceIds when installed. Subclasses build content in init,
 * which each constructor calls before removeStateViews. Every setter detaches the previous view,
 * assigns the id, adds the new child through addDataView or addStateView and marks a layout pass
 * pending. Clicks on the error or empty view reach the ReloadingListener as retry calls, while the
 * current State is only stored.
 */
package app.loadingstate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

public abstract class LoadingStateView<T extends View> extends RelativeLayout {

    protected T dataView;
    protected View loadingView;
    protected View errorView;
    protected View emptyView;

    private ReloadingListener reloadingListener;
    private StateChangedListener stateChangedListener;
    private State state = State.NORMAL;

    /**
     * Set whenever a child is swapped in; onMeasure consumes it to run one extra measure pass.
     */
    private boolean layoutPending = true;

    public enum State {
        NORMAL, LOADING, EMPTY, ERROR
    }

    public interface ReloadingListener {
        public void onErrorRetry();

        public void onEmptyRetry();
    }

    public interface StateChangedListener {
    }

    public LoadingStateView(final Context context) {
        super(context);
        // The shorter constructors pass the loadingStateStyle attribute as the default style.
        init(context, null, ResourceIds.AttrIds.loadingStateStyle);
        removeStateViews();
    }

    public LoadingStateView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, ResourceIds.AttrIds.loadingStateStyle);
        removeStateViews();
    }

    public LoadingStateView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
        removeStateViews();
    }

    protected abstract void init(Context context, AttributeSet attrs, int defStyle);

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The flag is cleared before the second pass, so later measures run once until another
        // child is swapped in.
        if (layoutPending) {
            layoutPending = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setReloadingListener(final ReloadingListener listener) {
        reloadingListener = listener;
    }

    public void setOnStateChangedListener(final StateChangedListener listener) {
        stateChangedListener = listener;
    }

    /**
     * Field initializers run right after the superclass constructor, so this listener already
     * exists when init may call addStateView.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
            if (reloadingListener != null) {
                final int id = view.getId();
                // Dispatch uses the ids that setEmptyView and setErrorView assign; clicks on any
                // other view, or with no listener set, do nothing.
                if (id == ResourceIds.ViewIds.ls__empty) {
                    reloadingListener.onEmptyRetry();
                } else if (id == ResourceIds.ViewIds.ls__error) {
                    reloadingListener.onErrorRetry();
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected static void detachView(final View view) {
        if (view != null) {
            // AdapterView throws if setOnClickListener is called on it, so clearing the listener
            // is skipped for that type.
            if (!(view instanceof AdapterView<?>)) {
                view.setOnClickListener(null);
            }

            final ViewParent parent = view.getParent();
            // Removing the view from its parent lets it be added to another layout, since a view
            // that still has a parent cannot be added again.
            if (parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setDataView(final T newDataView) {
        // -1 marks that there was no previous view; visibility constants are 0, 4 and 8, so it
        // cannot collide.
        final int oldViewVisibility = dataView == null ? -1 : dataView.getVisibility();
        detachView(dataView);

        dataView = newDataView;
        if (dataView != null) {
            layoutPending = true;
            dataView.setId(ResourceIds.ViewIds.ls__data);
            // Carrying the old visibility over keeps a hidden state across swaps: a GONE old view
            // makes the new one GONE too.
            if (oldViewVisibility != -1) {
                newDataView.setVisibility(oldViewVisibility);
            }
            addDataView(dataView);
        }
    }

    public T getDataView() {
        return dataView;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setLoadingView(final View newLoadingView) {
        detachView(loadingView);

        loadingView = newLoadingView;
        if (loadingView != null) {
            layoutPending = true;
            loadingView.setId(ResourceIds.ViewIds.ls__loading);
            addStateView(loadingView, ResourceIds.ViewIds.ls__loading);
        }
    }

    public View getLoadingView() {
        return loadingView;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setErrorView(final View newErrorView) {
        detachView(errorView);

        errorView = newErrorView;
        if (errorView != null) {
            layoutPending = true;
            errorView.setId(ResourceIds.ViewIds.ls__error);
            addStateView(errorView, ResourceIds.ViewIds.ls__error);
        }
    }

    public View getErrorView() {
        return errorView;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setEmptyView(final View newEmptyView) {
        detachView(emptyView);

        emptyView = newEmptyView;
        if (emptyView != null) {
            layoutPending = true;
            emptyView.setId(ResourceIds.ViewIds.ls__empty);
            addStateView(emptyView, ResourceIds.ViewIds.ls__empty);
        }
    }

    public View getEmptyView() {
        return emptyView;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean addDataView(final T dataView) {
        if (dataView != null) {
            RelativeLayout.LayoutParams rlp =
                (RelativeLayout.LayoutParams) dataView.getLayoutParams();
            if (rlp == null) {
                // By default, the data view takes up the entire space
                rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            }

            addView(dataView, rlp);
            return true;
        }

        return false;
    }

    /**
     * Adds the view with its own params, or centered at wrap-content size, and wires clicks for
     * every state id except loading.
     */
    protected boolean addStateView(final View stateView, final int stateId) {
        if (stateView != null) {
            RelativeLayout.LayoutParams rlp =
                (RelativeLayout.LayoutParams) stateView.getLayoutParams();
            // State views without params wrap their content and are centered.
            if (rlp == null) {
                rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }
            addView(stateView, rlp);

            // The loading view gets no click listener, so taps only trigger retries from the error
            // and empty views.
            if (stateId != ResourceIds.ViewIds.ls__loading) {
                stateView.setFocusable(true);
                stateView.setClickable(true);
                stateView.setOnClickListener(clickListener);
            }

            return true;
        }

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void removeStateViews() {
        // Called from every constructor after init: state views set there leave the hierarchy and
        // lose their click listener, while the fields still refer to them.
        detachView(emptyView);
        detachView(errorView);
        detachView(loadingView);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void setState(final State newState) {
        // Only records the value; no child visibility is changed here.
        state = newState;
    }

    public State getState() {
        return state;
    }
}
