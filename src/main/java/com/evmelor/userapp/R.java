package com.evmelor.userapp;

public final class R {
    private R() { }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        private mipmap() { }
    }

    public static final class color {
        public static int caliber_indigo = 2130903045;
        public static int caliber_cyan = 2130903044;
        public static int caliber_canvas = 2130903043;
        public static int black = 2130903042;
        public static int white = 2130903050;
        private color() { }
    }

    public static final class anim {
        public static int orbit_enter = 2130771968;
        public static int orbit_exit = 2130771969;
        public static int orbit_pop_enter = 2130771970;
        public static int orbit_pop_exit = 2130771971;
        private anim() { }
    }

    public static final class xml {
        public static int network_security_config = 2131558401;
        public static int file_paths = 2131558400;
        private xml() { }
    }

    public static final class drawable {
        public static int cvt_logo = 2131034112;
        public static int ic_search = 2131034136;
        public static int ic_profile = 2131034135;
        public static int ic_notes = 2131034133;
        public static int ic_gallery = 2131034126;
        public static int ic_materials = 2131034131;
        public static int ic_events = 2131034123;
        public static int ic_assignment = 2131034114;
        public static int ic_hardware = 2131034127;
        public static int ic_logout = 2131034130;
        public static int ic_check = 2131034122;
        public static int ic_lock = 2131034129;
        public static int ic_home = 2131034128;
        public static int ic_arrow_right = 2131034113;
        public static int ic_modules = 2131034132;
        public static int ic_external = 2131034124;
        public static int ic_time = 2131034137;
        public static int ic_camera = 2131034121;
        public static int ic_palette = 2131034134;
        public static int ic_file = 2131034125;
        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131361793;
        private string() { }
    }

    public static final class style {
        public static int CaliberDialogLight = 2131427329;
        public static int CaliberDialogDark = 2131427328;
        public static int Theme_CaliberUser = 2131427335;
        private style() { }
    }
}
