package com.example.myapplication;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }
    public static final class drawable {
        private drawable() {}
        public static int baked_goods_1 = 2130968577;
        public static int baked_goods_2 = 2130968578;
        public static int baked_goods_3 = 2130968579;
        public static int ic_launcher_background = 2130968586;
        public static int ic_launcher_foreground = 2130968587;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int web_url = 2131296258;
    }
    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 2131361802;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
    }
}
