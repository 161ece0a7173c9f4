package android.support.v7.e;

public final class R {
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165261;
        public static final int compat_button_inset_vertical_material = 2131165262;
        public static final int compat_button_padding_horizontal_material = 2131165263;
        public static final int compat_button_padding_vertical_material = 2131165264;
        public static final int compat_control_corner_material = 2131165265;
        public static final int fastscroll_default_thickness = 2131165307;
        public static final int fastscroll_margin = 2131165308;
        public static final int fastscroll_minimum_range = 2131165309;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165317;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165318;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165319;
        public static final int notification_action_icon_size = 2131165320;
        public static final int notification_action_text_size = 2131165321;
        public static final int notification_big_circle_margin = 2131165322;
        public static final int notification_content_margin_start = 2131165323;
        public static final int notification_large_icon_height = 2131165324;
        public static final int notification_large_icon_width = 2131165325;
        public static final int notification_main_column_padding_top = 2131165326;
        public static final int notification_media_narrow_margin = 2131165327;
        public static final int notification_right_icon_size = 2131165328;
        public static final int notification_right_side_padding_top = 2131165329;
        public static final int notification_small_icon_background_padding = 2131165330;
        public static final int notification_small_icon_size_as_large = 2131165331;
        public static final int notification_subtext_size = 2131165332;
        public static final int notification_top_pad = 2131165333;
        public static final int notification_top_pad_large_text = 2131165334;
    }

    /**
     * Constants of one type share a range, and each name maps to one distinct value, so two names
     * never share an int.
     */
    public static final class id {
        public static final int action_container = 2131296287;
        public static final int action_divider = 2131296289;
        public static final int action_image = 2131296290;
        public static final int action_text = 2131296296;
        public static final int actions = 2131296297;
        public static final int async = 2131296305;
        public static final int blocking = 2131296309;
        public static final int chronometer = 2131296342;
        public static final int forever = 2131296377;
        public static final int icon = 2131296381;
        public static final int icon_group = 2131296382;
        public static final int info = 2131296388;
        public static final int italic = 2131296389;
        public static final int item_touch_helper_previous_elevation = 2131296390;
        public static final int line1 = 2131296418;
        public static final int line3 = 2131296419;
        public static final int normal = 2131296435;
        public static final int notification_background = 2131296436;
        public static final int notification_main_column = 2131296437;
        public static final int notification_main_column_container = 2131296438;
        public static final int right_icon = 2131296451;
        public static final int right_side = 2131296452;
        public static final int text = 2131296508;
        public static final int text2 = 2131296509;
        public static final int time = 2131296533;
        public static final int title = 2131296534;
    }

    /**
     * Each Name_attr int is an index into the array called Name, so every array and its indices
     * must change together.
     */
    public static final class styleable {
        /**
         * Six entries, matched by FontFamily_* indices 0..5.
         */
        public static final int[] FontFamily = new int[]{2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740};
        /**
         * Three entries, matched by FontFamilyFont_* indices 0..2. fontStyle = 1 selects the
         * second entry.
         */
        public static final int[] FontFamilyFont = new int[]{2130968733, 2130968741, 2130968742};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Eleven entries, matched by RecyclerView_* indices 0..10. stackFromEnd = 10 selects the
         * last one.
         */
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968772, 2130968874, 2130968890, 2130968896};
        /**
         * Indices follow array order, not declaration order. orientation is 0 and
         * descendantFocusability is 1.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }
}
