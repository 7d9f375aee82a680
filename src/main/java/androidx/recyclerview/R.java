package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int fastScrollEnabled = 2130968849;
        public static final int fastScrollHorizontalThumbDrawable = 2130968850;
        public static final int fastScrollHorizontalTrackDrawable = 2130968851;
        public static final int fastScrollVerticalThumbDrawable = 2130968852;
        public static final int fastScrollVerticalTrackDrawable = 2130968853;
        public static final int layoutManager = 2130968927;
        public static final int recyclerViewStyle = 2130969118;
        public static final int reverseLayout = 2130969125;
        public static final int spanCount = 2130969168;
        public static final int stackFromEnd = 2130969179;

        private attr() {}
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165355;
        public static final int fastscroll_margin = 2131165356;
        public static final int fastscroll_minimum_range = 2131165357;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165427;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165428;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165429;

        private dimen() {}
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362168;

        private id() {}
    }

    public static final class styleable {
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;

        static {
            int[] iArr = new int[12];
            iArr[0] = 16842948;
            iArr[1] = 16842987;
            iArr[2] = 16842993;
            iArr[3] = 2130968849;
            iArr[4] = 2130968850;
            iArr[5] = 2130968851;
            iArr[6] = 2130968852;
            iArr[7] = 2130968853;
            iArr[8] = 2130968927;
            iArr[9] = 2130969125;
            iArr[10] = 2130969168;
            iArr[11] = 2130969179;
            RecyclerView = iArr;
        }

        private styleable() {}
    }
}
