package app.valdaren;

/**
 * Referencias de recursos para Pi Store.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int pi_store_icon = 0x7f050014;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() {}
    }
}
