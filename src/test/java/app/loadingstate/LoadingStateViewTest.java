/*
 * Exercises LoadingStateView's handling of its empty, error, loading and data views, with a
 * Context from Robolectric. The tests set, replace or clear these views, then check their parents,
 * ids, layout params and click handling. retries records which retry callback each click reached,
 * and listen installs the listener only at the point from which clicks should count.
 */
package app.loadingstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadingStateViewTest {

    /**
     * Its init does nothing, so the tests see only the views that the setters attach.
     */
    static class ListView extends LoadingStateView<View> {
        ListView(Context context) {
            super(context);
        }

        @Override
        protected void init(Context context, AttributeSet attrs, int defStyle) {
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ListView view = new ListView(context);
    /**
     * Names of the retry callbacks in the order the clicks triggered them.
     */
    private final List<String> retries = new ArrayList<>();

    private void listen() {
        view.setReloadingListener(new LoadingStateView.ReloadingListener() {
            @Override
            public void onErrorRetry() {
                retries.add("error");
            }

            @Override
            public void onEmptyRetry() {
                retries.add("empty");
            }
        });
    }

    @Test
    public void clicksOnTheEmptyAndErrorViewsAskForTheirRetry() {
        View empty = new View(context);
        View error = new View(context);
        View loading = new View(context);
        view.setEmptyView(empty);
        view.setErrorView(error);
        view.setLoadingView(loading);

        empty.performClick();           // no listener yet: nothing happens
        listen();
        empty.performClick();
        error.performClick();
        loading.performClick();

        // Only clicks after listen count. The loading view's click adds nothing, and that view
        // ends up not clickable.
        assertEquals(Arrays.asList("empty", "error"), retries);
        assertFalse(loading.isClickable());
        // the ids the click handler compares are the ones R gives to layouts
        assertEquals(xy.ixbero.vvlive.android.R.id.ls__empty, empty.getId());
        assertEquals(xy.ixbero.vvlive.android.R.id.ls__error, error.getId());
        assertEquals(xy.ixbero.vvlive.android.R.id.ls__loading, loading.getId());
    }

    @Test
    public void aReplacedStateViewIsDetachedAndNoLongerRetries() {
        listen();
        View oldError = new View(context);
        View newError = new View(context);
        view.setErrorView(oldError);
        // The second error view replaces the first: the old one is removed from the view, and its
        // clicks no longer reach the listener.
        view.setErrorView(newError);

        assertNull(oldError.getParent());
        assertSame(view, newError.getParent());
        oldError.performClick();
        newError.performClick();
        assertEquals(Arrays.asList("error"), retries);
    }

    @Test
    public void stateViewsWithoutParamsAreCentred() {
        View empty = new View(context);
        view.setEmptyView(empty);
        // The cast succeeds only because the base class gives a view added without params
        // RelativeLayout params that wrap content and centre it in the parent.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) empty.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, lp.width);
    }

    @Test
    public void aNewDataViewFillsTheViewAndKeepsTheOldVisibility() {
        View first = new View(context);
        view.setDataView(first);
        // The first data view is hidden before it is replaced, to show that the replacement takes
        // over its visibility as well as the ls__data id and the full width.
        first.setVisibility(View.GONE);
        View second = new View(context);
        view.setDataView(second);

        assertNull(first.getParent());
        assertEquals(View.GONE, second.getVisibility());
        // The data view's id comes from ResourceIds.ViewIds, whereas the state views' ids come
        // from R.
        assertEquals(ResourceIds.ViewIds.ls__data, second.getId());
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, second.getLayoutParams().width);
        assertSame(second, view.getDataView());
    }

    @Test
    public void clearingAStateViewDetachesIt() {
        listen();
        View empty = new View(context);
        view.setEmptyView(empty);
        // Null removes the current empty view and leaves none; clicks on the removed view do
        // nothing.
        view.setEmptyView(null);
        assertNull(empty.getParent());
        empty.performClick();
        assertEquals(0, retries.size());
    }
}
