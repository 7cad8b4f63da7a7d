package cielo.printer.client;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int cielo_title = 2131230824;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689511;
        public static final int receipt_sample = 2131689570;

        private string() {
        }
    }
}
