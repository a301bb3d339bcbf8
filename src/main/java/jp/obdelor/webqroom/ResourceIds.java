/*
 * Holds int ids as literal constants, grouped into nested classes for layouts, animations,
 * drawables, strings and views. Every field is a static final int with a constant value, so the
 * compiler copies the number into each class that reads it; after a value changes, those callers
 * must be recompiled or they keep the old number. Each group uses its own numeric range, and no
 * value occurs twice in the class. Nothing here checks the numbers against anything else, so a
 * wrong one only shows up where it is used.
 */
package jp.obdelor.webqroom;

public final class ResourceIds {

    /**
     * Listed by name, with values rising in the same order from 2130903043 to 2130903054;
     * 2130903045 and 2130903046 are unused, so the values are not a dense index.
     */
    public static final class LayoutIds {
        public static final int ralnevan_dashboard = 2130903043;
        public static final int ralnevan_splash = 2130903044;
        public static final int wq_dashboard_progress = 2130903047;
        public static final int wq_eulapp = 2130903048;
        public static final int wq_game_footer = 2130903049;
        public static final int wq_game_header = 2130903050;
        public static final int wq_game_progress = 2130903051;
        public static final int wq_game_splash = 2130903052;
        public static final int wq_loading = 2130903053;
        public static final int wq_main = 2130903054;
    }

    /**
     * The ten values form the unbroken run 2130968578 to 2130968587 in name order, so a new value
     * inside that range would collide with an existing one.
     */
    public static final class AnimIds {
        public static final int ralnevan_partialview_slide_in_bottom = 2130968578;
        public static final int ralnevan_partialview_slide_in_right = 2130968579;
        public static final int ralnevan_partialview_slide_out_bottom = 2130968580;
        public static final int ralnevan_partialview_slide_out_right = 2130968581;
        public static final int wq_hide_dashboard = 2130968582;
        public static final int wq_hide_game = 2130968583;
        public static final int wq_show_dashboard = 2130968584;
        public static final int wq_show_game = 2130968585;
        public static final int wq_show_game_first = 2130968586;
        public static final int wq_show_loading = 2130968587;
    }

    /**
     * Two runs: ralnevan_ names take 2130837584 to 2130837620 one apart in name order, and wq_
     * names start again at 2130837625, leaving 2130837621 to 2130837624 unused.
     */
    public static final class DrawableIds {
        /**
         * Families such as ralnevan_back with _disable, _normal and _pressed list the bare name
         * first, so the bare member has the lowest value, e.g. ralnevan_back 2130837584 below
         * ralnevan_back_pressed 2130837587.
         */
        public static final int ralnevan_back = 2130837584;
        public static final int ralnevan_back_disable = 2130837585;
        public static final int ralnevan_back_normal = 2130837586;
        public static final int ralnevan_back_pressed = 2130837587;
        public static final int ralnevan_back_to_game_icon = 2130837588;
        public static final int ralnevan_back_to_game_icon_normal = 2130837589;
        public static final int ralnevan_back_to_game_icon_pressed = 2130837590;
        public static final int ralnevan_close = 2130837591;
        public static final int ralnevan_close_circle = 2130837592;
        public static final int ralnevan_coin_blue = 2130837593;
        public static final int ralnevan_coin_white = 2130837594;
        public static final int ralnevan_community_basic = 2130837595;
        public static final int ralnevan_community_basic_normal = 2130837596;
        public static final int ralnevan_community_blue = 2130837597;
        public static final int ralnevan_community_dark = 2130837598;
        public static final int ralnevan_community_gray = 2130837599;
        public static final int ralnevan_custom_button_game_start = 2130837600;
        public static final int ralnevan_custom_button_game_start_tablet = 2130837601;
        public static final int ralnevan_custom_login_img = 2130837602;
        public static final int ralnevan_custom_login_img_landscape = 2130837603;
        public static final int ralnevan_custom_login_img_tablet = 2130837604;
        public static final int ralnevan_custom_login_img_tablet_landscape = 2130837605;
        public static final int ralnevan_custom_nickname_img = 2130837606;
        public static final int ralnevan_custom_nickname_img_landscape = 2130837607;
        public static final int ralnevan_custom_nickname_img_tablet = 2130837608;
        public static final int ralnevan_custom_nickname_img_tablet_landscape = 2130837609;
        public static final int ralnevan_custom_splash = 2130837610;
        public static final int ralnevan_custom_splash_landscape = 2130837611;
        public static final int ralnevan_gc_icon = 2130837612;
        public static final int ralnevan_header_gradient = 2130837613;
        public static final int ralnevan_notification_badge_n_community = 2130837614;
        public static final int ralnevan_partialview_close = 2130837615;
        public static final int ralnevan_reload = 2130837616;
        public static final int ralnevan_reload_normal = 2130837617;
        public static final int ralnevan_reload_pressed = 2130837618;
        public static final int ralnevan_spinner_background = 2130837619;
        public static final int ralnevan_splash = 2130837620;
        /**
         * The wq_ run has 23 entries ending at 2130837647, and 2130837625 + 22 = 2130837647 shows
         * there are no gaps inside it.
         */
        public static final int wq_back_button = 2130837625;
        public static final int wq_back_pressed = 2130837626;
        public static final int wq_back_state = 2130837627;
        public static final int wq_community_button = 2130837628;
        public static final int wq_community_button_kr = 2130837629;
        public static final int wq_dashboard_header = 2130837630;
        public static final int wq_game_footer_background = 2130837631;
        public static final int wq_game_footer_button1 = 2130837632;
        public static final int wq_game_footer_button2 = 2130837633;
        public static final int wq_game_footer_button3 = 2130837634;
        public static final int wq_game_footer_button4 = 2130837635;
        public static final int wq_game_footer_enter_button = 2130837636;
        public static final int wq_game_footer_enter_disabled = 2130837637;
        public static final int wq_game_footer_enter_state = 2130837638;
        public static final int wq_game_header = 2130837639;
        public static final int wq_home_button = 2130837640;
        public static final int wq_home_pressed = 2130837641;
        public static final int wq_home_state = 2130837642;
        public static final int wq_logo = 2130837643;
        public static final int wq_logo_kr = 2130837644;
        public static final int wq_reload_button = 2130837645;
        public static final int wq_reload_pressed = 2130837646;
        public static final int wq_reload_state = 2130837647;
    }

    /**
     * Values 2131165228 to 2131165252 are all used, one per entry, ordered by the numeric suffix
     * rather than by the listed order.
     */
    public static final class StringIds {
        public static final int Dialogs_1 = 2131165228;
        /**
         * Listing is by string order, so Dialogs_10 follows Dialogs_1 yet its value is Dialogs_1 +
         * 9 = 2131165237, while Dialogs_2, listed after Dialogs_19, is 2131165229.
         */
        public static final int Dialogs_10 = 2131165237;
        public static final int Dialogs_11 = 2131165238;
        public static final int Dialogs_12 = 2131165239;
        public static final int Dialogs_13 = 2131165240;
        public static final int Dialogs_14 = 2131165241;
        public static final int Dialogs_15 = 2131165242;
        public static final int Dialogs_16 = 2131165243;
        public static final int Dialogs_17 = 2131165244;
        public static final int Dialogs_18 = 2131165245;
        public static final int Dialogs_19 = 2131165246;
        public static final int Dialogs_2 = 2131165229;
        public static final int Dialogs_3 = 2131165230;
        public static final int Dialogs_4 = 2131165231;
        public static final int Dialogs_5 = 2131165232;
        public static final int Dialogs_6 = 2131165233;
        public static final int Dialogs_7 = 2131165234;
        public static final int Dialogs_8 = 2131165235;
        public static final int Dialogs_9 = 2131165236;
        /**
         * The EULAPP_, GameSplash_ and NotificationFragment_ values continue straight after
         * Dialogs_19 (2131165246), running from 2131165247 to 2131165252.
         */
        public static final int EULAPP_1 = 2131165247;
        public static final int EULAPP_2 = 2131165248;
        public static final int EULAPP_3 = 2131165249;
        public static final int GameSplash_1 = 2131165250;
        public static final int NotificationFragment_1 = 2131165251;
        public static final int NotificationFragment_2 = 2131165252;
    }

    /**
     * Listed alphabetically but not in value order, so clashes can't be spotted by comparing
     * neighbours; the group uses 2131296309 to 2131296318 and 2131296322 to 2131296351, with none
     * missing inside those runs.
     */
    public static final class ViewIds {
        public static final int frame_splash = 2131296316;
        public static final int image_view = 2131296318;
        /**
         * linearLayout1 (2131296317) lies one below image_view (2131296318) though listed after
         * it, and frame_splash sits just under it at 2131296316, above the ralnevan_ run of
         * 2131296309 to 2131296315.
         */
        public static final int linearLayout1 = 2131296317;
        public static final int ralnevan_dashboard_footer = 2131296309;
        public static final int ralnevan_dashboard_progress_view = 2131296315;
        public static final int ralnevan_dashboard_webview_holder = 2131296314;
        public static final int ralnevan_footer_back = 2131296310;
        public static final int ralnevan_footer_back_to_game = 2131296313;
        public static final int ralnevan_footer_back_to_game_icon = 2131296312;
        public static final int ralnevan_footer_reload = 2131296311;
        public static final int wq_boot_progress_area = 2131296338;
        public static final int wq_community_button = 2131296332;
        /**
         * The dashboard header buttons are numbered back 2131296347, logo 2131296348, home
         * 2131296349 and reload 2131296350, an order that differs from the listing.
         */
        public static final int wq_dashboard_back_button = 2131296347;
        public static final int wq_dashboard_home_button = 2131296349;
        public static final int wq_dashboard_logo_button = 2131296348;
        public static final int wq_dashboard_reload_button = 2131296350;
        public static final int wq_dashboard_view = 2131296345;
        public static final int wq_dashboard_webview = 2131296351;
        /**
         * The eulapp ids start with wq_eulappbg at 2131296322, then the link at 2131296323, then
         * lines one to three at 2131296324 to 2131296326.
         */
        public static final int wq_eulapp_line1 = 2131296324;
        public static final int wq_eulapp_line2 = 2131296325;
        public static final int wq_eulapp_line3 = 2131296326;
        public static final int wq_eulapp_link = 2131296323;
        public static final int wq_eulappbg = 2131296322;
        public static final int wq_flipper = 2131296342;
        public static final int wq_game_back_button = 2131296333;
        /**
         * Footer buttons one to four and the enter button take 2131296327 to 2131296331, and the
         * game header buttons back, logo, home and reload take 2131296333 to 2131296336 in that
         * order.
         */
        public static final int wq_game_footer_button1 = 2131296327;
        public static final int wq_game_footer_button2 = 2131296328;
        public static final int wq_game_footer_button3 = 2131296329;
        public static final int wq_game_footer_button4 = 2131296330;
        public static final int wq_game_footer_enter_button = 2131296331;
        public static final int wq_game_home_button = 2131296335;
        public static final int wq_game_logo_button = 2131296334;
        public static final int wq_game_reload_button = 2131296336;
        public static final int wq_game_view = 2131296343;
        public static final int wq_game_webview = 2131296344;
        public static final int wq_gamesplashbg = 2131296337;
        public static final int wq_hide_dashboard_button = 2131296346;
        public static final int wq_loading_webview = 2131296341;
        public static final int wq_startup_spinner = 2131296340;
        public static final int wq_startup_text = 2131296339;
    }

}
