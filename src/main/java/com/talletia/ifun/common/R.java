package com.talletia.ifun.common;

public final class R {
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131167299;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131167300;
        public static final int item_touch_helper_swipe_escape_velocity = 2131167301;
    }

    public static final class drawable {
        public static final int shr_fff_a10 = 2130838024;
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131623962;
    }

    public static final class attr {
        public static final int layoutManager = 2130772271;
        public static final int reverseLayout = 2130772273;
        public static final int spanCount = 2130772272;
        public static final int stackFromEnd = 2130772274;
    }

    public static final class string {
        public static final int agree = 2131230992;
        public static final int app_name = 2131231002;
        public static final int collection_info_desc_text = 2131231035;
        public static final int disagree = 2131231065;
        public static final int register_protocal_privacy_policy_text = 2131231205;
        public static final int register_protocal_user_protocal_text = 2131231206;
        public static final int userProtocol_text4 = 2131231299;
        public static final int user_protocol_text1 = 2131231300;
        public static final int user_protocol_text2 = 2131231301;
        public static final int user_protocol_text3 = 2131231302;
        public static final int user_protocol_title = 2131231303;
    }

    public static final class styleable {
        public static final int[] RecyclerView = {16842948, 2130772271, 2130772272, 2130772273, 2130772274};
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
    }
}
