package xy.ixbero.vvlive.android;

/**
 * The styleable arrays that the custom views (AvatarView, LabelLayout, LabelEditLayout, UserBadgesView,
 * SwipeRefreshLoadingStateLayout) pass to obtainStyledAttributes; the views read the values by index.
 */
public final class ResourceIds {

    public static final class Styleable {

        public static final int[] AvatarView = R.styleable.AvatarView;
        public static final int[] LabelEditLayout = R.styleable.LabelEditLayout;
        public static final int[] LabelLayout = R.styleable.LabelLayout;
        public static final int[] SwipeRefreshLoadingStateLayout = R.styleable.SwipeRefreshLoadingStateLayout;
        public static final int[] UserBadgesView = R.styleable.UserBadgesView;
    }
}
