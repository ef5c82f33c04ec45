package com.melroto.audiosunrisealarm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 2130837506;
        public static int brand_dark = 2130837507;
        public static int surface = 2130837512;
        public static int text_primary = 2130837513;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2130968582;
    }

    public static final class raw {
        private raw() {}
        public static int default_alarm = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }
   
    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
}
