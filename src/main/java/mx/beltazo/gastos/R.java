package mx.beltazo.gastos;

public final class R {
    private R() {}

    public static final class color {
        public static int bw_amount = 2131099690;
        public static int bw_bg = 2131099691;
        public static int bw_muted = 2131099692;
        public static int bw_title = 2131099693;
        public static int bw_track = 2131099694;
        public static int ic_launcher_background = 2131099752;
        public static int qe_cancel_bg = 2131100588;
        public static int qe_cancel_fg = 2131100589;
        public static int qe_card_bg = 2131100590;
        public static int qe_hint = 2131100591;
        public static int qe_input_bg = 2131100592;
        public static int qe_input_stroke = 2131100593;
        public static int qe_label = 2131100594;
        public static int qe_primary = 2131100595;
        public static int qe_scrim = 2131100596;
        public static int qe_text = 2131100597;
        public static int qe_title = 2131100598;
        public static int widget_gasto_fg = 2131100613;
        public static int widget_ingreso_fg = 2131100614;
        public static int widget_pill_bg = 2131100615;
        public static int widget_pill_stroke = 2131100616;
        public static int widget_text = 2131100617;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_ant = 2131230871;
        public static int ic_launcher_ant_mono = 2131230872;
        public static int ic_launcher_background = 2131230873;
        public static int ic_launcher_bg_gradient = 2131230874;
        public static int ic_launcher_foreground = 2131230875;
        public static int ic_widget_gasto = 2131230886;
        public static int ic_widget_ingreso = 2131230887;
        public static int input_bg = 2131230889;
        public static int splash = 2131230963;
        public static int widget_background = 2131230967;
        public static int widget_budget_add_bg = 2131230968;
        public static int widget_budget_bar_amber = 2131230969;
        public static int widget_budget_bar_green = 2131230970;
        public static int widget_budget_bar_red = 2131230971;
        public static int widget_budget_bg = 2131230972;
        public static int widget_pill_bg = 2131230973;

        private drawable() {}
    }

    public static final class id {
        public static int btn_bw_add = 2131296358;
        public static int btn_bw_config_cancel = 2131296359;
        public static int btn_cancel = 2131296360;
        public static int btn_gasto = 2131296361;
        public static int btn_ingreso = 2131296362;
        public static int btn_save = 2131296363;
        public static int bw_root = 2131296365;
        public static int et_amount = 2131296446;
        public static int et_description = 2131296447;
        public static int lv_bw_categories = 2131296514;
        public static int pb_bw_amber = 2131296626;
        public static int pb_bw_config = 2131296627;
        public static int pb_bw_green = 2131296628;
        public static int pb_bw_red = 2131296629;
        public static int progress_bar = 2131296636;
        public static int rb_card = 2131296641;
        public static int rb_cash = 2131296642;
        public static int rg_destination = 2131296647;
        public static int sp_account = 2131296692;
        public static int sp_category = 2131296693;
        public static int tv_account_label = 2131296770;
        public static int tv_bw_config_status = 2131296771;
        public static int tv_bw_detail = 2131296772;
        public static int tv_bw_item = 2131296773;
        public static int tv_bw_last = 2131296774;
        public static int tv_bw_remaining = 2131296775;
        public static int tv_bw_remaining_label = 2131296776;
        public static int tv_bw_title = 2131296777;
        public static int tv_category_fixed = 2131296778;
        public static int tv_category_label = 2131296779;
        public static int tv_description_label = 2131296780;
        public static int tv_title = 2131296781;

        private id() {}
    }

    public static final class layout {
        public static int activity_budget_widget_config = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_quick_entry = 2131492895;
        public static int item_bw_category = 2131492916;
        public static int widget_budget = 2131492982;
        public static int widget_layout = 2131492983;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755055;
        public static int package_name = 2131755183;
        public static int title_activity_main = 2131755197;
        public static int widget_budget_description = 2131755198;
        public static int widget_description = 2131755199;
        public static int widget_gasto = 2131755200;
        public static int widget_ingreso = 2131755201;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820557;
        public static int AppTheme_NoActionBarLaunch = 2131820558;
        public static int QuickEntryTheme = 2131820890;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int widget_budget_info = 2131951623;
        public static int widget_info = 2131951624;

        private xml() {}
    }
}
