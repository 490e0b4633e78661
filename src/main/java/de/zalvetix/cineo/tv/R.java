package de.zalvetix.cineo.tv;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class drawable {
        public static int banner = 2131034112;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int update_title = 2131492932;
        public static int update_message = 2131492929;
        public static int update_now = 2131492930;
        public static int update_later = 2131492927;
        public static int update_loading = 2131492928;
        public static int update_failed = 2131492926;
        public static int update_permission = 2131492931;

        private string() {}
    }

    public static final class style {
        public static int Theme_Cineo = 2131558442;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        public static int network_security_config = 2131689473;

        private xml() {}
    }
}
