package cn.velmeno.huolangreceiver;

public final class R {
    private R() {}

    public static final class anim {
        public static int ginkgo_sway = 2130771997;

        private anim() {}
    }

    public static final class color {
        public static int border = 2131034145;
        public static int brand_50 = 2131034146;
        public static int brand_500 = 2131034147;
        public static int brand_600 = 2131034148;
        public static int decor_from = 2131034163;
        public static int decor_to = 2131034164;
        public static int indigo_50 = 2131034213;
        public static int indigo_500 = 2131034214;
        public static int page_bg = 2131034871;
        public static int teal_50 = 2131034892;
        public static int teal_600 = 2131034893;
        public static int text_1 = 2131034894;
        public static int text_2 = 2131034895;
        public static int text_3 = 2131034896;
        public static int white = 2131034899;

        private color() {}
    }

    public static final class drawable {
        public static int bg_btn_outline = 2131165305;
        public static int bg_btn_primary = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_chip_indigo = 2131165308;
        public static int bg_chip_orange = 2131165309;
        public static int bg_chip_teal = 2131165310;
        public static int bg_input = 2131165311;
        public static int bg_login_card = 2131165312;
        public static int bg_page_gradient = 2131165313;
        public static int ginkgo_branch = 2131165327;
        public static int ginkgo_leaf = 2131165328;
        public static int ic_launcher = 2131165339;

        private drawable() {}
    }

    public static final class id {
        public static int btnBack = 2131230808;
        public static int btnCheckUpdate = 2131230809;
        public static int btnKeepAliveGuide = 2131230810;
        public static int btnLogin = 2131230811;
        public static int btnLogout = 2131230812;
        public static int btnSettings = 2131230813;
        public static int etAccount = 2131230883;
        public static int etPassword = 2131230884;
        public static int ivGinkgoBranch = 2131230930;
        public static int rbAdmin = 2131231054;
        public static int rbSender = 2131231055;
        public static int rbShop = 2131231056;
        public static int rgRole = 2131231060;
        public static int rvOrders = 2131231067;
        public static int sbVolume = 2131231071;
        public static int swMute = 2131231124;
        public static int tvAmount = 2131231174;
        public static int tvError = 2131231175;
        public static int tvGoods = 2131231176;
        public static int tvKind = 2131231177;
        public static int tvLastOrder = 2131231178;
        public static int tvOrderCode = 2131231179;
        public static int tvPlace = 2131231180;
        public static int tvSender = 2131231181;
        public static int tvSetAccount = 2131231182;
        public static int tvSetBind = 2131231183;
        public static int tvSetDisplayName = 2131231184;
        public static int tvSetRole = 2131231185;
        public static int tvShop = 2131231186;
        public static int tvStatus = 2131231187;
        public static int tvTime = 2131231188;
        public static int tvUser = 2131231189;
        public static int tvVersion = 2131231190;
        public static int tvVolumeValue = 2131231191;

        private id() {}
    }

    public static final class layout {
        public static int activity_keep_alive_guide = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_settings = 2131427359;
        public static int item_order = 2131427378;

        private layout() {}
    }

    public static final class raw {
        public static int ling = 2131623936;

        private raw() {}
    }

    public static final class style {
        public static int Theme_HuolangReceiver = 2131755559;

        private style() {}
    }
}
