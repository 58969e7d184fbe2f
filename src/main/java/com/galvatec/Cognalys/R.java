package com.galvatec.Cognalys;

public final class R {
    public static final class anim {
        public static final int rotate=0x7f050024;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a000c;
        public static final int activity_vertical_margin=0x7f0a000d;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200a6;
        public static final int loading=0x7f0200ae;
    }
    public static final class id {
        public static final int action_settings=0x7f0d025a;
        public static final int clipboard=0x7f0d01d5;
        public static final int editText1=0x7f0d00bd;
        public static final int editText2=0x7f0d00be;
        public static final int loading=0x7f0d01d3;
        public static final int loadinglayout=0x7f0d01d2;
        public static final int misscallnum=0x7f0d01d6;
        public static final int progress=0x7f0d01d4;
        public static final int test=0x7f0d00bc;
        public static final int verifywithclipboard=0x7f0d01d7;
    }
    public static final class layout {
        public static final int activity_main=0x7f040020;
        public static final int activity_verify_mobile=0x7f040037;
    }
    public static final class menu {
        public static final int main=0x7f0e0004;
        public static final int verify_mobile=0x7f0e0018;
    }
    public static final class string {
        public static final int GPSAlertDialogMessage=0x7f07003d;
        public static final int action_settings=0x7f070042;
        public static final int app_name=0x7f070043;
        public static final int cancel=0x7f070048;
        public static final int hello_world=0x7f070068;
        public static final int settings=0x7f070087;
        public static final int title_activity_main=0x7f0700a3;
    }
}
