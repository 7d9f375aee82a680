package com.zb.unityandroidtoolkit;

public final class R {
    private R() {}
    public static final class drawable {
        public static final int back_btn_bg=0x7f0800e0;
        private drawable() {}
    }
    public static final class id {
        public static final int backBtn=0x7f0a009a;
        public static final int iconIv=0x7f0a0163;
        public static final int nameTv=0x7f0a024e;
        public static final int webV=0x7f0a02eb;
        private id() {}
    }
    public static final class layout {
        public static final int policy_activiey=0x7f0d00a9;
        public static final int share_item=0x7f0d00bd;
        private layout() {}
    }
    public static final class mipmap {
        public static final int share_more=0x7f0f0002;
        private mipmap() {}
    }
    public static final class string {
        public static final int app_name=0x7f120058;
        private string() {}
    }
}
