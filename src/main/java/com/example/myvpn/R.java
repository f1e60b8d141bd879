package com.example.myvpn;

public final class R {
    private R() {}
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0001;
        public static int backup_rules = 0x7f0d0000;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040016;
        public static int myvpn_launcher_transparent = 0x7f04001b;
        public static int flag_hk = 0x7f040006;
        public static int flag_my = 0x7f04000a;
        public static int flag_tw = 0x7f04000e;
        public static int myvpn_launcher_foreground = 0x7f040019;
        public static int flag_in = 0x7f040007;
        public static int flag_de = 0x7f040003;
        public static int flag_au = 0x7f040001;
        public static int flag_sg = 0x7f04000d;
        public static int flag_gb = 0x7f040005;
        public static int flag_us = 0x7f04000f;
        public static int myvpn_launcher = 0x7f040018;
        public static int myvpn_launcher_monochrome = 0x7f04001a;
        public static int flag_fr = 0x7f040004;
        public static int flag_jp = 0x7f040008;
        public static int flag_kr = 0x7f040009;
        public static int flag_nl = 0x7f04000b;
        public static int ic_launcher_foreground = 0x7f040017;
        public static int flag_ca = 0x7f040002;
        public static int flag_ru = 0x7f04000c;
    }
    public static final class color {
        private color() {}
        public static int teal_700 = 0x7f02000b;
        public static int purple_500 = 0x7f020008;
        public static int black = 0x7f020002;
        public static int teal_200 = 0x7f02000a;
        public static int purple_200 = 0x7f020007;
        public static int purple_700 = 0x7f020009;
        public static int white = 0x7f02000e;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    public static final class style {
        private style() {}
        public static int Theme_MyVPN = 0x7f0b0009;
    }
    public static final class raw {
        private raw() {}
        public static int vps_config = 0x7f090001;
        public static int direct_config = 0x7f090000;
    }
}
