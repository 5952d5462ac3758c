package com.garritec.kit;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int lens_black = 0x7f050038;
        public static int lens_icon_bg = 0x7f05003b;
    }

    public static final class font {
        private font() {}
        public static int chakra_petch = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Lens = 0x7f0f010a;
    }
}
