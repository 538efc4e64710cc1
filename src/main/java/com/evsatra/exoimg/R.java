package com.evsatra.exoimg;

public final class R {

    public static final class drawable {
        public static int ic_exoimg = 0x7f050057;
        private drawable() {}
    }


    public static final class xml {
        public static int device_data_rules = 0x7f0e0000;
        public static int shared_paths = 0x7f0e0001;
        private xml() {}
    }

    private R() {}
}
