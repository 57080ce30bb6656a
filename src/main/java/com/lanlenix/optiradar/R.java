package com.lanlenix.optiradar;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_OptiCard = 0x7f0a0008;

        private style() {}
    }

    public static final class xml {
        public static int nfc_tech_filter = 0x7f0c0000;

        private xml() {}
    }
}
