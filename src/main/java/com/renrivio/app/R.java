package com.renrivio.app;

public final class R {
    private R() { }

    public static final class color {
        public static int ef_accent = 2131034201;
        public static int ef_accent_light = 2131034202;
        public static int ef_bg = 2131034203;
        public static int ef_surface = 2131034204;
        public static int ef_text_primary = 2131034205;
        public static int ef_text_secondary = 2131034206;
        public static int ef_widget_check_idle = 2131034207;
        public static int ef_widget_chip = 2131034208;
        public static int ef_widget_done = 2131034209;
        public static int ef_widget_ink = 2131034210;
        public static int ef_widget_ink_dim = 2131034211;
        public static int ef_widget_ink_faint = 2131034212;
        public static int ef_widget_map_chip = 2131034213;
        public static int ef_widget_on_accent = 2131034214;
        public static int ef_widget_panel = 2131034215;
        public static int ef_widget_panel_deep = 2131034216;
        public static int ef_widget_pending = 2131034217;
        public static int ef_widget_ripple = 2131034218;
        public static int ef_widget_row = 2131034219;

        private color() { }
    }

    public static final class dimen {
        public static int tab_bar_height = 2131100678;
        public static int tab_dock_margin = 2131100679;

        private dimen() { }
    }

    public static final class drawable {
        public static int bg_fitness_widget = 2131165307;
        public static int bg_tab_capsule = 2131165308;
        public static int bg_tab_island = 2131165309;
        public static int bg_widget_action = 2131165310;
        public static int bg_widget_action_primary = 2131165311;
        public static int bg_widget_badge = 2131165312;
        public static int bg_widget_check = 2131165313;
        public static int bg_widget_check_done = 2131165314;
        public static int bg_widget_check_light = 2131165315;
        public static int bg_widget_dark_minimalist = 2131165316;
        public static int bg_widget_grafito = 2131165317;
        public static int bg_widget_intenso = 2131165318;
        public static int bg_widget_ios_action = 2131165319;
        public static int bg_widget_light_minimalist = 2131165320;
        public static int bg_widget_map_black = 2131165321;
        public static int bg_widget_map_chip = 2131165322;
        public static int bg_widget_marfil = 2131165323;
        public static int bg_widget_medianoche = 2131165324;
        public static int bg_widget_nieve = 2131165325;
        public static int bg_widget_row_flat = 2131165326;
        public static int bg_widget_row_tap = 2131165327;
        public static int bg_widget_water_action = 2131165328;
        public static int ic_launcher_background = 2131165356;
        public static int ic_launcher_foreground = 2131165357;
        public static int ic_launcher_monochrome = 2131165358;
        public static int ic_launcher_nbz = 2131165359;
        public static int ic_offline = 2131165368;
        public static int ic_shortcut_macros = 2131165370;
        public static int ic_shortcut_meals = 2131165371;
        public static int ic_shortcut_workout = 2131165372;
        public static int ic_stat_sleep = 2131165373;
        public static int ic_stat_steps = 2131165374;
        public static int ic_widget_conquest = 2131165375;
        public static int ic_widget_consistency = 2131165376;
        public static int ic_widget_habits = 2131165377;
        public static int ic_widget_route = 2131165378;
        public static int ic_widget_sleep = 2131165379;
        public static int ic_widget_water = 2131165380;
        public static int ic_widget_wellbeing = 2131165381;
        public static int widget_button_dark_minimalist = 2131165459;
        public static int widget_button_grafito = 2131165460;
        public static int widget_button_intenso = 2131165461;
        public static int widget_button_light_minimalist = 2131165462;
        public static int widget_button_marfil = 2131165463;
        public static int widget_button_medianoche = 2131165464;
        public static int widget_button_nieve = 2131165465;
        public static int widget_chip_light = 2131165466;
        public static int widget_daily_cardio = 2131165467;
        public static int widget_daily_consistency = 2131165468;
        public static int widget_daily_global_consistency = 2131165469;
        public static int widget_daily_habits = 2131165470;
        public static int widget_daily_macros = 2131165471;
        public static int widget_daily_meals = 2131165472;
        public static int widget_daily_sleep = 2131165473;
        public static int widget_daily_steps = 2131165474;
        public static int widget_daily_water = 2131165475;
        public static int widget_daily_workout = 2131165476;
        public static int widget_preview_chart_cardio = 2131165477;
        public static int widget_preview_chart_consistency = 2131165478;
        public static int widget_preview_chart_macros = 2131165479;
        public static int widget_preview_chart_sleep = 2131165480;
        public static int widget_preview_chart_steps = 2131165481;
        public static int widget_preview_chart_water = 2131165482;
        public static int widget_preview_meter_habits = 2131165483;
        public static int widget_preview_meter_meals = 2131165484;
        public static int widget_preview_meter_workout = 2131165485;

        private drawable() { }
    }

    public static final class font {
        public static int inter = 2131230720;
        public static int remixicon = 2131230721;

        private font() { }
    }

    public static final class id {
        public static int error_detail = 2131296443;
        public static int error_retry = 2131296444;
        public static int error_server = 2131296445;
        public static int error_title = 2131296446;
        public static int error_view = 2131296447;
        public static int page_progress = 2131296616;
        public static int pair_left = 2131296617;
        public static int pair_right = 2131296618;
        public static int refresh = 2131296638;
        public static int root = 2131296646;
        public static int row_mark = 2131296649;
        public static int row_meta = 2131296650;
        public static int row_root = 2131296651;
        public static int row_space = 2131296652;
        public static int row_text = 2131296653;
        public static int row_value = 2131296654;
        public static int tab_bar = 2131296719;
        public static int tab_dock = 2131296720;
        public static int tab_island = 2131296721;
        public static int tab_island_icon = 2131296722;
        public static int tab_scrim = 2131296723;
        public static int webview = 2131296792;
        public static int widget_action2 = 2131296794;
        public static int widget_action3 = 2131296795;
        public static int widget_badge = 2131296796;
        public static int widget_body = 2131296797;
        public static int widget_brand = 2131296798;
        public static int widget_chart = 2131296799;
        public static int widget_chart_bottom = 2131296800;
        public static int widget_chart_top = 2131296801;
        public static int widget_detail = 2131296802;
        public static int widget_float = 2131296803;
        public static int widget_footer = 2131296804;
        public static int widget_header = 2131296805;
        public static int widget_headline = 2131296806;
        public static int widget_history = 2131296807;
        public static int widget_icon = 2131296808;
        public static int widget_meter = 2131296809;
        public static int widget_open = 2131296810;
        public static int widget_page = 2131296811;
        public static int widget_quick = 2131296812;
        public static int widget_refresh = 2131296813;
        public static int widget_root = 2131296814;
        public static int widget_rows = 2131296815;
        public static int widget_rows_side = 2131296816;
        public static int widget_side = 2131296817;
        public static int widget_stamp = 2131296818;
        public static int widget_subtitle = 2131296819;
        public static int widget_sync = 2131296820;
        public static int widget_title = 2131296821;
        public static int widget_titlerow = 2131296822;

        private id() { }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int fitness_widget = 2131492909;
        public static int widget_daily = 2131492976;
        public static int widget_preview_cardio = 2131492977;
        public static int widget_preview_consistency = 2131492978;
        public static int widget_preview_habits = 2131492979;
        public static int widget_preview_macros = 2131492980;
        public static int widget_preview_meals = 2131492981;
        public static int widget_preview_sleep = 2131492982;
        public static int widget_preview_steps = 2131492983;
        public static int widget_preview_water = 2131492984;
        public static int widget_preview_wellbeing = 2131492985;
        public static int widget_preview_workout = 2131492986;
        public static int widget_row = 2131492987;
        public static int widget_row_pair = 2131492988;
        public static int widget_strip = 2131492989;
        public static int widget_tile = 2131492990;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() { }
    }

    public static final class raw {
        public static int inter_license = 2131755008;

        private raw() { }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int cancel = 2131820586;
        public static int challenge_detail_fmt = 2131820587;
        public static int challenge_title = 2131820588;
        public static int coach = 2131820593;
        public static int download_failed = 2131820594;
        public static int download_started = 2131820595;
        public static int error_detail_fmt = 2131820597;
        public static int error_http_fmt = 2131820598;
        public static int error_retry = 2131820600;
        public static int error_server = 2131820601;
        public static int error_ssl = 2131820602;
        public static int error_title = 2131820603;
        public static int logout_confirm_message = 2131820610;
        public static int logout_confirm_title = 2131820611;
        public static int more_coach_desc = 2131820651;
        public static int more_community = 2131820652;
        public static int more_community_desc = 2131820653;
        public static int more_goals = 2131820654;
        public static int more_goals_desc = 2131820655;
        public static int more_logout = 2131820656;
        public static int more_logout_desc = 2131820657;
        public static int more_profile = 2131820658;
        public static int more_profile_desc = 2131820659;
        public static int more_server = 2131820660;
        public static int more_settings = 2131820661;
        public static int more_settings_desc = 2131820662;
        public static int more_subscription = 2131820663;
        public static int more_subscription_desc = 2131820664;
        public static int more_theme = 2131820665;
        public static int more_theme_desc = 2131820666;
        public static int more_tips = 2131820667;
        public static int more_tips_desc = 2131820668;
        public static int more_title = 2131820669;
        public static int more_widgets = 2131820670;
        public static int more_widgets_desc = 2131820671;
        public static int no_app_for_link = 2131820740;
        public static int no_file_app = 2131820741;
        public static int pick_file = 2131820747;
        public static int server_message = 2131820752;
        public static int server_save = 2131820753;
        public static int server_title = 2131820754;
        public static int tab_home = 2131820758;
        public static int tab_more = 2131820759;
        public static int tab_nutrition = 2131820760;
        public static int tab_progress = 2131820761;
        public static int tab_training = 2131820762;
        public static int widget_cardio = 2131820763;
        public static int widget_cardio_desc = 2131820764;
        public static int widget_chart_desc = 2131820765;
        public static int widget_consistency = 2131820766;
        public static int widget_consistency_desc = 2131820767;
        public static int widget_global_consistency = 2131820768;
        public static int widget_global_consistency_desc = 2131820769;
        public static int widget_habits = 2131820770;
        public static int widget_habits_desc = 2131820771;
        public static int widget_loading = 2131820772;
        public static int widget_macros = 2131820773;
        public static int widget_macros_desc = 2131820774;
        public static int widget_meals = 2131820775;
        public static int widget_meals_desc = 2131820776;
        public static int widget_open = 2131820777;
        public static int widget_preview_detail = 2131820778;
        public static int widget_preview_headline = 2131820779;
        public static int widget_preview_stamp = 2131820780;
        public static int widget_refresh = 2131820781;
        public static int widget_refresh_desc = 2131820782;
        public static int widget_sleep = 2131820783;
        public static int widget_sleep_desc = 2131820784;
        public static int widget_steps = 2131820785;
        public static int widget_steps_desc = 2131820786;
        public static int widget_water = 2131820787;
        public static int widget_water_desc = 2131820788;
        public static int widget_wellbeing = 2131820789;
        public static int widget_wellbeing_desc = 2131820790;
        public static int widget_workout = 2131820791;
        public static int widget_workout_desc = 2131820792;

        private string() { }
    }

    public static final class style {
        public static int Theme_RenriVio = 2131886706;
        public static int Theme_RenriVio_Starting = 2131886707;

        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017159;
        public static int widget_cardio = 2132017160;
        public static int widget_consistency = 2132017161;
        public static int widget_habits = 2132017162;
        public static int widget_macros = 2132017163;
        public static int widget_meals = 2132017164;
        public static int widget_sleep = 2132017165;
        public static int widget_steps = 2132017166;
        public static int widget_water = 2132017167;
        public static int widget_wellbeing = 2132017168;
        public static int widget_workout = 2132017169;

        private xml() { }
    }
}
