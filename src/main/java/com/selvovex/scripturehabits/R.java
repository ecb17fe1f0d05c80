package com.selvovex.scripturehabits;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050061;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_forward_15 = 0x7f070092;
        public static int ic_media_close = 0x7f070097;
        public static int ic_media_pause = 0x7f070098;
        public static int ic_media_play = 0x7f070099;
        public static int ic_notification = 0x7f07009f;
        public static int ic_replay_15 = 0x7f0700a1;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0700e0;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0700e1;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0700e2;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0700e3;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0700e4;
        public static int rn_edit_text_material = 0x7f0700f6;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter = 0x7f080000;
        public static int inter_400 = 0x7f080001;
        public static int inter_500 = 0x7f080002;
        public static int inter_600 = 0x7f080003;
        public static int inter_700 = 0x7f080004;
        public static int source_serif_4 = 0x7f080005;
        public static int source_serif_4_400 = 0x7f080006;
        public static int source_serif_4_400_italic = 0x7f080007;
        public static int source_serif_4_600 = 0x7f080008;
        public static int source_serif_4_600_italic = 0x7f080009;

        private font() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0a0045;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_monochrome = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 0x7f100000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001d;
        public static int react_native_dev_server_ip = 0x7f1100d6;
        public static int widget_dailyversewidget_description = 0x7f1100ec;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f12000d;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f140000;
        public static int widgetprovider_dailyversewidget = 0x7f140006;

        private xml() {
        }
    }
}
