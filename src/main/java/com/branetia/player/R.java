package com.branetia.player;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_BraneTia = 0x7f100029;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {}
        public static int gold_icon_background = 0x7f06000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int flag_bahrain = 0x7f080051;
        public static int flag_iraq = 0x7f080052;
        public static int flag_kuwait = 0x7f080053;
        public static int flag_oman = 0x7f080054;
        public static int flag_qatar = 0x7f080055;
        public static int flag_saudi_arabia = 0x7f080056;
        public static int flag_uae = 0x7f080057;
        public static int flag_yemen = 0x7f080058;
        public static int gold_logo = 0x7f080059;
        public static int ic_launcher_foreground = 0x7f080060;
        public static int tv_banner = 0x7f08006e;
    }
}
