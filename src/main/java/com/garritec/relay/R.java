package com.garritec.relay;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
        public static int lens = 0x7f050037;
        public static int lens_dim = 0x7f050039;
        public static int lens_hot = 0x7f05003a;
        public static int lens_rule = 0x7f05003c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f07005d;
    }

    public static final class id {
        private id() {}
        public static int access = 0x7f090006;
        public static int act = 0x7f090028;
        public static int actState = 0x7f090029;
        public static int direct = 0x7f090051;
        public static int forget = 0x7f090059;
        public static int how = 0x7f09005f;
        public static int loc = 0x7f09006a;
        public static int locState = 0x7f09006b;
        public static int pair = 0x7f090077;
        public static int state = 0x7f090098;
        public static int where = 0x7f0900bc;
    }

    public static final class layout {
        private layout() {}
        public static int relay = 0x7f0c0025;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Relay = 0x7f0f010b;
    }
}
