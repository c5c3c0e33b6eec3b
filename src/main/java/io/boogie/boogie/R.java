package io.boogie.boogie;

public final class R {

    private R() {
    }

    public static final class color {

        
        private color() {
        }

        public static int colorPrimary = 2131099702;

        public static int colorPrimaryDark = 2131099703;

        public static int iconBackground = 2131099788;

        public static int splashscreen_background = 2131100429;
    }

    public static final class drawable {

        
        private drawable() {
        }

        public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231047;

        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231048;

        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231049;

        public static int rn_edit_text_material = 2131231064;

        public static int splashscreen = 2131231065;

        public static int splashscreen_image = 2131231066;

        public static int src_components_field_signature_linelandscape = 2131231067;

        public static int src_screens_landing_assets_ill_welcome = 2131231068;
    }

    public static final class integer {

        
        private integer() {
        }

        public static int react_native_dev_server_port = 2131361858;

        public static int react_native_inspector_proxy_port = 2131361859;
    }

    public static final class mipmap {

        
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {

        
        private raw() {
        }

        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755010;
    }

    public static final class string {

        
        private string() {
        }

        public static int app_name = 2131820573;

        public static int expo_runtime_version = 2131820671;

        public static int expo_splash_screen_resize_mode = 2131820672;

        public static int expo_splash_screen_status_bar_translucent = 2131820673;

        public static int facebook_app_id = 2131820677;

        public static int facebook_client_token = 2131820678;

        public static int fb_login_protocol_scheme = 2131820682;
    }

    public static final class style {

        
        private style() {
        }

        public static int AppTheme = 2131886091;

        public static int ResetEditText = 2131886420;

        public static int Theme_App_SplashScreen = 2131886625;
    }
}
