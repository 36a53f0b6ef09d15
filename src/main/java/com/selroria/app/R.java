package com.selroria.app;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int debug_close_button = 2131099698;
        public static int debug_container = 2131099699;
        public static int debug_overlay = 2131099700;
        public static int debug_scroll = 2131099701;
        public static int webview = 2131099742;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131230720;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131558400;
    }
}
