package android.support.v7.b;

public final class R {
    public static final class color {
        public static final int cardview_dark_background = 2131099688;
        public static final int cardview_light_background = 2131099689;
        public static final int cardview_shadow_end_color = 2131099690;
        public static final int cardview_shadow_start_color = 2131099691;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165258;
        public static final int cardview_default_elevation = 2131165259;
        public static final int cardview_default_radius = 2131165260;
    }

    public static final class style {
        public static final int Base_CardView = 2131755023;
        public static final int CardView = 2131755182;
        public static final int CardView_Dark = 2131755183;
        public static final int CardView_Light = 2131755184;
    }

    /**
     * Each CardView_* int is an index into CardView. For example, CardView_cardElevation = 4 picks
     * the fifth entry. The indices cover 0..12, matching the array's 13 entries.
     */
    public static final class styleable {
        public static final int[] CardView = new int[]{16843071, 16843072, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130968657, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692};
        /**
         * Indices follow array order, not declaration order. minWidth is 0 and minHeight is 1.
         */
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
    }
}
