package com.lorvalio.wear;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_ttr = 2130968584;
        public static int ttr_logo = 2130968600;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
        public static int server_url = 2131296256;
    }
}
