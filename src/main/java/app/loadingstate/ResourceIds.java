/*
 * Holds fixed integer resource ids for the loading-state view. ViewIds are assigned to the data,
 * empty, error and loading children and compared in the click handler; AttrIds include the default
 * style attribute used by the shorter constructors, along with further attribute ids.
 */
package app.loadingstate;

public final class ResourceIds {

    public static final class ViewIds {

        /**
         * These values must stay distinct, since the click handler tells the empty and error views
         * apart only by comparing ids.
         */
        public static final int ls__data = 2131231036;
        public static final int ls__empty = 2131231037;
        public static final int ls__error = 2131231038;
        public static final int ls__loading = 2131231039;

    }

    public static final class AttrIds {

        public static final int loadingStateStyle = 2130903396;
        public static final int lsDataView = 2130903411;
        public static final int lsEmptyIcon = 2130903412;
        public static final int lsEmptyText = 2130903414;
        public static final int lsEmptyView = 2130903415;
        public static final int lsErrorIcon = 2130903416;
        public static final int lsErrorText = 2130903418;
        public static final int lsErrorView = 2130903419;
        public static final int lsLoadingView = 2130903420;
        public static final int lsProgress = 2130903421;
        public static final int lsProgressDuration = 2130903422;
        public static final int lsStateBackground = 2130903423;
        public static final int lsStateTextColor = 2130903424;
        public static final int lsStateTextSize = 2130903425;
    }
}
