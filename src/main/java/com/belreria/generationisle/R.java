package com.belreria.generationisle;

/**
 * Generation Island - 资源类
 * 包含所有资源及其ID引用
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_start_game = 0x7f070094;
        public static int img_game_title = 0x7f0700fe;
        public static int btn_background = 0x7f07009a;
        public static int wood_texture_background = 0x7f070348;
        public static int hud_background = 0x7f0700e1;
        public static int action_button_background = 0x7f070078;
        public static int parchment_background = 0x7f070264;
        public static int custom_toast_background = 0x7f0700bb;
        public static int ic_treasure_box = 0x7f0700fd;
        public static int ic_blue_box = 0x7f0700e5;
        public static int ic_test_box_red = 0x7f0700fb;
        public static int ic_test_box_green = 0x7f0700f9;
        public static int ic_test_box_yellow = 0x7f0700fc;
        public static int ic_test_box_purple = 0x7f0700fa;
        public static int event_panel_background = 0x7f0700d1;
        public static int event_button_background = 0x7f0700cc;
        public static int event_heavy_rain = 0x7f0700d0;
        public static int event_food_theft = 0x7f0700cf;
        public static int event_drought = 0x7f0700ce;
        public static int event_tool_damage = 0x7f0700d7;
        public static int event_wild_animal = 0x7f0700d8;
        public static int event_rope_break = 0x7f0700d3;
        public static int event_snake_bite = 0x7f0700d5;
        public static int event_rockfall = 0x7f0700d2;
        public static int event_supply_drop = 0x7f0700d6;
        public static int event_shipwreck = 0x7f0700d4;
        public static int wood_button_background = 0x7f070347;
        public static int enhanced_status_indicator = 0x7f0700cb;
        public static int enhanced_hud_background = 0x7f0700ca;
        public static int enhanced_bottom_bar_background = 0x7f0700c5;
        public static int bottom_bar_button_background = 0x7f070098;
        public static int enhanced_dialog_button = 0x7f0700c8;
        public static int enhanced_dialog_background = 0x7f0700c7;
        public static int enhanced_bottom_bar_button = 0x7f0700c6;
        public static int character_avatar_frame = 0x7f0700b4;
        public static int circular_progress_health = 0x7f0700b5;
        public static int start_game_button_selector = 0x7f07028d;
        public static int start_game_background = 0x7f07028a;
        public static int start_game_button_secondary_background = 0x7f07028c;
        public static int start_game_button_background = 0x7f07028b;
        public static int advanced_workbench = 0x7f07007e;
        public static int bamboo_spear = 0x7f070085;
        public static int cave_empty = 0x7f0700b2;
        public static int torn_blueprint = 0x7f0702a6;
        public static int clay = 0x7f0700b6;
        public static int thatched_house = 0x7f0702a3;
        public static int furnace = 0x7f0700d9;
        public static int saltpeter = 0x7f070270;
        public static int resin = 0x7f07026e;
        public static int rope = 0x7f07026f;
        public static int sturdy_keel = 0x7f0702a1;
        public static int strong_rope = 0x7f0702a0;
        public static int waterproof_tarp = 0x7f070345;
        public static int wooden_house = 0x7f070349;
        public static int storage_box = 0x7f07029f;
        public static int animal_hide = 0x7f070080;
        public static int drying_rack = 0x7f0700c3;
        public static int hardwood = 0x7f0700da;
        public static int cave_campfire = 0x7f0700b1;
        public static int enhanced_event_background = 0x7f0700c9;
        public static int iron_spear = 0x7f070107;
        public static int metal_parts = 0x7f070214;
        public static int complex_parchment_button = 0x7f0700b8;
        public static int inventory_slot_background = 0x7f070101;
        public static int smoked_meat = 0x7f070289;
        public static int iron_axe = 0x7f070103;
        public static int raw_fish = 0x7f07026c;
        public static int herbal_soup = 0x7f0700db;
        public static int dried_fish = 0x7f0700c2;
        public static int cooked_meat = 0x7f0700ba;
        public static int cooked_fish = 0x7f0700b9;
        public static int parchment_button = 0x7f070265;
        public static int raw_meat = 0x7f07026d;
        public static int iron_pickaxe = 0x7f070106;
        public static int iron_ingot = 0x7f070104;
        public static int campfire = 0x7f0700af;
        public static int herbs = 0x7f0700dc;
        public static int bg_bamboo_night = 0x7f070089;
        public static int bg_mountain_day = 0x7f07008e;
        public static int bg_beach_day = 0x7f07008a;
        public static int bg_jungle_night = 0x7f07008d;
        public static int status_pregnant = 0x7f070299;
        public static int status_energetic = 0x7f070294;
        public static int status_aging = 0x7f07028e;
        public static int status_indicator_no_border = 0x7f070296;
        public static int bg_river_day = 0x7f070090;
        public static int status_bar_stamina = 0x7f070291;
        public static int status_child_born = 0x7f070293;
        public static int status_bar_thirst = 0x7f070292;
        public static int status_bar_health = 0x7f07028f;
        public static int status_nightmare = 0x7f070298;
        public static int status_bar_hunger = 0x7f070290;
        public static int scene_placeholder = 0x7f070271;
        public static int bg_river_night = 0x7f070091;
        public static int heritage_item_selected = 0x7f0700de;
        public static int ending_escape_island = 0x7f0700c4;
        public static int iron_ore = 0x7f070105;
        public static int bg_bamboo_day = 0x7f070088;
        public static int bg_jungle_day = 0x7f07008c;
        public static int building_wooden_house = 0x7f0700ab;
        public static int character_avatar = 0x7f0700b3;
        public static int heritage_slot_white_selected = 0x7f0700e0;
        public static int building_storage_box = 0x7f0700a9;
        public static int ad_resource_bonus = 0x7f07007c;
        public static int building_stone_house = 0x7f0700a8;
        public static int building_drying_rack = 0x7f0700a5;
        public static int heritage_item_normal = 0x7f0700dd;
        public static int building_grass_hut = 0x7f0700a7;
        public static int bg_swamp_night = 0x7f070096;
        public static int bamboo_shoots = 0x7f070084;
        public static int raft_progress_card = 0x7f07026b;
        public static int building_workbench = 0x7f0700ac;
        public static int building_furnace = 0x7f0700a6;
        public static int berries = 0x7f070087;
        public static int bandage = 0x7f070086;
        public static int heritage_slot_white_background = 0x7f0700df;
        public static int settings = 0x7f070272;
        public static int bamboo = 0x7f070083;
        public static int inventory = 0x7f070100;
        public static int quantity_background = 0x7f07026a;
        public static int ad_supply_drop = 0x7f07007d;
        public static int ad_energy_boost = 0x7f07007b;
        public static int bottom_bar_background = 0x7f070097;
        public static int action_button_enhanced = 0x7f070079;
        public static int action_buttons_background = 0x7f07007a;
        public static int agreement_background = 0x7f07007f;
        public static int bg_beach_night = 0x7f07008b;
        public static int bg_mountain_night = 0x7f07008f;
        public static int bg_swamp_day = 0x7f070095;
        public static int brown_button_background = 0x7f070099;
        public static int build = 0x7f0700a3;
        public static int building_advanced_workbench = 0x7f0700a4;
        public static int building_thatched_house = 0x7f0700aa;
        public static int button_accept_background = 0x7f0700ad;
        public static int button_decline_background = 0x7f0700ae;
        public static int category_header_background = 0x7f0700b0;
        public static int clean_water = 0x7f0700b7;
        public static int dirty_water = 0x7f0700c1;
        public static int event_display_background = 0x7f0700cd;
        public static int ic_ad_expand = 0x7f0700e2;
        public static int ic_ad_expand_scaled = 0x7f0700e3;
        public static int ic_launcher_background = 0x7f0700ef;
        public static int ic_launcher_foreground = 0x7f0700f0;
        public static int inventory_slot_selected = 0x7f070102;
        public static int parchment_slot_background = 0x7f070266;
        public static int parchment_slot_selected = 0x7f070267;
        public static int premium_bottom_bar_background = 0x7f070268;
        public static int premium_hud_background = 0x7f070269;
        public static int status_fatigue = 0x7f070295;
        public static int status_injured = 0x7f070297;
        public static int status_sick = 0x7f07029a;
        public static int stone = 0x7f07029b;
        public static int stone_axe = 0x7f07029c;
        public static int stone_house = 0x7f07029d;
        public static int stone_pickaxe = 0x7f07029e;
        public static int vines = 0x7f070344;
        public static int wood = 0x7f070346;
        public static int workbench = 0x7f07034a;
    }

    public static final class string {
        private string() {}

        public static int exit_game = 0x7f10003c;
        public static int game_title = 0x7f100041;
        public static int continue_game = 0x7f100037;
        public static int privacy_decline_cancel = 0x7f1000e2;
        public static int privacy_policy_subtitle = 0x7f1000e6;
        public static int action_rest = 0x7f10001d;
        public static int action_explore = 0x7f10001b;
        public static int day_count_format = 0x7f100038;
        public static int privacy_policy_title = 0x7f1000e7;
        public static int privacy_decline = 0x7f1000e1;
        public static int start_new_game = 0x7f1000fd;
        public static int action_go_jungle = 0x7f10001c;
        public static int privacy_decline_warning = 0x7f1000e4;
        public static int privacy_accept = 0x7f1000df;
        public static int game_subtitle = 0x7f100040;
        public static int status_pregnant = 0x7f100102;
        public static int action_search_debris = 0x7f10001e;
        public static int generation_format = 0x7f100042;
        public static int status_healthy = 0x7f100100;
        public static int version_info = 0x7f1001af;
        public static int status_child_born = 0x7f1000ff;
        public static int app_name = 0x7f100020;
        public static int privacy_decline_confirm = 0x7f1000e3;
        public static int bottom_bar_map = 0x7f100024;
        public static int status_sick = 0x7f100103;
        public static int privacy_policy_content = 0x7f1000e5;
        public static int default_story_text = 0x7f100039;
        public static int bottom_bar_inventory = 0x7f100023;
        public static int status_injured = 0x7f100101;
        public static int privacy_agreement_text = 0x7f1000e0;
        public static int bottom_bar_crafting = 0x7f100022;
        public static int character_name_default = 0x7f100035;
    }

    public static final class dimen {
        private dimen() {}

        public static int action_button_margin = 0x7f060051;
        public static int action_button_min_height = 0x7f060052;
        public static int action_button_padding = 0x7f060053;
        public static int action_button_text_size = 0x7f060054;
        public static int button_horizontal_spacing = 0x7f060056;
        public static int button_row_spacing = 0x7f060057;
    }

    public static final class style {
        private style() {}

        public static int ActionButtonStyle = 0x7f110000;
        public static int StartGameButtonSecondaryStyle = 0x7f1101ac;
        public static int StartGameButtonStyle = 0x7f1101ad;
        public static int Base_Theme_GenerationIsle = 0x7f11005c;
        public static int Theme_GenerationIsle = 0x7f110245;
        public static int Theme_GenerationIsle_Dialog = 0x7f110246;
        public static int Theme_GenerationIsle_Dialog_Large = 0x7f110247;
        public static int Theme_GenerationIsle_Game = 0x7f110248;
        public static int Theme_GenerationIsle_NoActionBar = 0x7f110249;
    }

    public static final class layout {
        private layout() {}

        public static int item_inventory_slot = 0x7f0b0045;
        public static int activity_game_main = 0x7f0b001d;
        public static int activity_game_ending = 0x7f0b001c;
        public static int activity_main = 0x7f0b001e;
        public static int activity_privacy_policy = 0x7f0b001f;
        public static int activity_start_game = 0x7f0b0020;
        public static int dialog_building = 0x7f0b0031;
        public static int dialog_categorized_crafting = 0x7f0b0032;
        public static int dialog_crafting = 0x7f0b0033;
        public static int dialog_crafting_new = 0x7f0b0034;
        public static int dialog_heritage_search = 0x7f0b0035;
        public static int dialog_integrated_crafting = 0x7f0b0036;
        public static int dialog_inventory = 0x7f0b0037;
        public static int dialog_inventory_new = 0x7f0b0038;
        public static int dialog_map = 0x7f0b0039;
        public static int dialog_raft_progress = 0x7f0b003a;
        public static int dialog_settings = 0x7f0b003b;
        public static int dialog_storage_box = 0x7f0b003c;
        public static int item_building = 0x7f0b003f;
        public static int item_crafting = 0x7f0b0040;
        public static int item_crafting_category = 0x7f0b0041;
        public static int item_crafting_slot = 0x7f0b0042;
        public static int item_heritage_slot = 0x7f0b0043;
        public static int item_inventory = 0x7f0b0044;
        public static int item_material_requirement = 0x7f0b0046;
        public static int item_material_requirement_new = 0x7f0b0047;
        public static int item_raft_resource = 0x7f0b0048;
        public static int item_storage = 0x7f0b0049;
        public static int layout_bottom_bar = 0x7f0b00fa;
        public static int layout_hud = 0x7f0b00fb;
    }

    public static final class color {
        private color() {}

        public static int action_button_background = 0x7f05001b;
        public static int highlight_medium = 0x7f050075;
        public static int action_button_text = 0x7f05001d;
        public static int highlight_soft = 0x7f050076;
        public static int action_button_disabled = 0x7f05001c;
        public static int action_buttons_background = 0x7f05001e;
        public static int ad_button_blessing = 0x7f05001f;
        public static int ad_button_resource = 0x7f050020;
        public static int ad_button_supply = 0x7f050021;
        public static int black = 0x7f050028;
        public static int bottom_bar_background = 0x7f050029;
        public static int bottom_bar_button_normal = 0x7f05002a;
        public static int bottom_bar_button_pressed = 0x7f05002b;
        public static int bottom_bar_text = 0x7f05002c;
        public static int event_display_background = 0x7f050068;
        public static int game_background = 0x7f05006b;
        public static int glow_effect = 0x7f05006c;
        public static int gradient_primary_end = 0x7f05006d;
        public static int gradient_primary_start = 0x7f05006e;
        public static int gradient_secondary_center = 0x7f05006f;
        public static int gradient_secondary_end = 0x7f050070;
        public static int gradient_secondary_start = 0x7f050071;
        public static int gradient_success_end = 0x7f050072;
        public static int gradient_success_start = 0x7f050073;
        public static int highlight_bright = 0x7f050074;
        public static int hud_background = 0x7f050079;
        public static int hud_divider = 0x7f05007a;
        public static int hud_health = 0x7f05007b;
        public static int hud_hunger = 0x7f05007c;
        public static int hud_stamina = 0x7f05007d;
        public static int hud_status_negative = 0x7f05007e;
        public static int hud_status_positive = 0x7f05007f;
        public static int hud_text_primary = 0x7f050080;
        public static int hud_text_secondary = 0x7f050081;
        public static int hud_thirst = 0x7f050082;
        public static int ic_launcher_background = 0x7f050083;
        public static int particle_gold = 0x7f050343;
        public static int particle_magic = 0x7f050344;
        public static int particle_silver = 0x7f050345;
        public static int privacy_accent = 0x7f05034e;
        public static int privacy_accent_disabled = 0x7f05034f;
        public static int privacy_agreement_background = 0x7f050350;
        public static int privacy_background = 0x7f050351;
        public static int privacy_button_accept = 0x7f050352;
        public static int privacy_button_accept_disabled = 0x7f050353;
        public static int privacy_button_decline = 0x7f050354;
        public static int privacy_card_background = 0x7f050355;
        public static int privacy_text_primary = 0x7f050356;
        public static int privacy_text_secondary = 0x7f050357;
        public static int shadow_dark = 0x7f050361;
        public static int shadow_light = 0x7f050362;
        public static int shadow_medium = 0x7f050363;
        public static int start_game_button_primary = 0x7f050364;
        public static int start_game_button_secondary = 0x7f050365;
        public static int start_game_button_text = 0x7f050366;
        public static int start_game_overlay = 0x7f050367;
        public static int start_game_subtitle = 0x7f050368;
        public static int start_game_title = 0x7f050369;
        public static int start_game_version = 0x7f05036a;
        public static int status_critical = 0x7f05036b;
        public static int status_excellent = 0x7f05036c;
        public static int status_normal = 0x7f05036d;
        public static int status_warning = 0x7f05036e;
        public static int story_text_color = 0x7f05036f;
        public static int white = 0x7f0503c4;
    }

    public static final class anim {
        private anim() {}

        public static int button_press = 0x7f01001a;
        public static int button_release = 0x7f01001b;
        public static int fade_in = 0x7f01003c;
        public static int fade_out = 0x7f01003d;
        public static int pulse = 0x7f010050;
        public static int scale_in = 0x7f010051;
        public static int scale_out = 0x7f010052;
        public static int slide_in_bottom = 0x7f010057;
        public static int slide_out_bottom = 0x7f010058;
    }

    public static final class id {
        private id() {}

        public static int btn_accept = 0x7f080068;
        public static int btn_action_1 = 0x7f08006a;
        public static int btn_action_2 = 0x7f08006b;
        public static int btn_action_3 = 0x7f08006c;
        public static int btn_action_4 = 0x7f08006d;
        public static int btn_action_5 = 0x7f08006e;
        public static int btn_action_6 = 0x7f08006f;
        public static int btn_back_to_home = 0x7f080070;
        public static int btn_back_to_menu = 0x7f080071;
        public static int btn_build = 0x7f080072;
        public static int btn_cancel = 0x7f080073;
        public static int btn_close = 0x7f080074;
        public static int btn_close_crafting = 0x7f080075;
        public static int btn_close_inventory = 0x7f080076;
        public static int btn_close_map = 0x7f080077;
        public static int btn_close_settings = 0x7f080078;
        public static int btn_close_storage = 0x7f080079;
        public static int btn_continue_game = 0x7f08007a;
        public static int btn_craft_item = 0x7f08007b;
        public static int btn_daily_blessing_ad = 0x7f08007c;
        public static int btn_decline = 0x7f08007d;
        public static int btn_drop_item = 0x7f08007f;
        public static int btn_equip_item = 0x7f080080;
        public static int btn_exit_game = 0x7f080081;
        public static int btn_expand_inventory = 0x7f080082;
        public static int btn_expand_storage = 0x7f080083;
        public static int btn_item_action = 0x7f080085;
        public static int btn_item_discard = 0x7f080086;
        public static int btn_leave_island = 0x7f080088;
        public static int btn_location_bamboo = 0x7f080089;
        public static int btn_location_beach = 0x7f08008a;
        public static int btn_location_cave = 0x7f08008b;
        public static int btn_location_jungle = 0x7f08008c;
        public static int btn_location_peak = 0x7f08008d;
        public static int btn_location_river = 0x7f08008e;
        public static int btn_location_swamp = 0x7f08008f;
        public static int btn_new_game = 0x7f080090;
        public static int btn_resource_bonus_ad = 0x7f080091;
        public static int btn_storage_action = 0x7f080094;
        public static int btn_submit = 0x7f080095;
        public static int btn_supply_drop_ad = 0x7f080096;
        public static int btn_take_all = 0x7f080097;
        public static int btn_take_selected = 0x7f080098;
        public static int btn_use_item = 0x7f080099;
        public static int cv_privacy_content = 0x7f0800c6;
        public static int fl_item_container = 0x7f080107;
        public static int include_bottom_bar = 0x7f08012a;
        public static int include_hud = 0x7f08012b;
        public static int iv_app_icon = 0x7f080136;
        public static int iv_building_layer1 = 0x7f080138;
        public static int iv_building_layer2 = 0x7f080139;
        public static int iv_building_layer3 = 0x7f08013a;
        public static int iv_character_avatar = 0x7f08013b;
        public static int iv_detail_icon = 0x7f080140;
        public static int iv_ending_background = 0x7f080141;
        public static int iv_game_title = 0x7f080142;
        public static int iv_item_icon = 0x7f080148;
        public static int iv_material_icon = 0x7f08014b;
        public static int iv_resource_icon = 0x7f08014e;
        public static int iv_scene_background = 0x7f08014f;
        public static int iv_scene_overlay = 0x7f080150;
        public static int iv_start_game_background = 0x7f080157;
        public static int ll_action_buttons = 0x7f0803fb;
        public static int ll_action_row_1 = 0x7f0803fc;
        public static int ll_action_row_2 = 0x7f0803fd;
        public static int ll_ad_buttons = 0x7f0803fe;
        public static int ll_buttons = 0x7f080401;
        public static int ll_craft_materials = 0x7f080403;
        public static int ll_crafting = 0x7f080404;
        public static int ll_equipped_items = 0x7f080406;
        public static int ll_event_display = 0x7f080407;
        public static int ll_hud_second_row = 0x7f080408;
        public static int ll_inventory = 0x7f080409;
        public static int ll_item_details = 0x7f08040a;
        public static int ll_settings = 0x7f08040d;
        public static int main = 0x7f080411;
        public static int progress_bar_total = 0x7f080498;
        public static int rl_map_container = 0x7f0804aa;
        public static int rv_backpack_items = 0x7f0804b3;
        public static int rv_buildings = 0x7f0804b4;
        public static int rv_content = 0x7f0804b5;
        public static int rv_crafting_categories = 0x7f0804b6;
        public static int rv_crafting_grid = 0x7f0804b7;
        public static int rv_crafting_items = 0x7f0804b8;
        public static int rv_heritage_items = 0x7f0804b9;
        public static int rv_inventory_grid = 0x7f0804ba;
        public static int rv_inventory_items = 0x7f0804bb;
        public static int rv_materials = 0x7f0804bc;
        public static int rv_resources = 0x7f0804bd;
        public static int rv_storage_items = 0x7f0804be;
        public static int seekbar_music_volume = 0x7f0804d5;
        public static int seekbar_sound_volume = 0x7f0804d6;
        public static int tv_agreement_text = 0x7f08059e;
        public static int tv_backpack_capacity = 0x7f0805a9;
        public static int tv_building_description = 0x7f0805aa;
        public static int tv_building_materials = 0x7f0805ab;
        public static int tv_building_name = 0x7f0805ac;
        public static int tv_category_name = 0x7f0805ad;
        public static int tv_character_name = 0x7f0805ae;
        public static int tv_character_status = 0x7f0805af;
        public static int tv_craft_facility_requirement = 0x7f0805b3;
        public static int tv_craft_item_description = 0x7f0805b4;
        public static int tv_craft_item_icon = 0x7f0805b5;
        public static int tv_craft_item_name = 0x7f0805b6;
        public static int tv_craft_stamina_cost = 0x7f0805b7;
        public static int tv_current_facility = 0x7f0805b8;
        public static int tv_current_location = 0x7f0805b9;
        public static int tv_day_count = 0x7f0805ba;
        public static int tv_detail_category = 0x7f0805bc;
        public static int tv_detail_description = 0x7f0805bd;
        public static int tv_detail_name = 0x7f0805be;
        public static int tv_detail_stamina_cost = 0x7f0805bf;
        public static int tv_empty_backpack = 0x7f0805c1;
        public static int tv_empty_heritage = 0x7f0805c2;
        public static int tv_empty_inventory = 0x7f0805c3;
        public static int tv_empty_slot = 0x7f0805c4;
        public static int tv_empty_state = 0x7f0805c5;
        public static int tv_empty_storage = 0x7f0805c6;
        public static int tv_ending_message = 0x7f0805c7;
        public static int tv_ending_title = 0x7f0805c8;
        public static int tv_equipped_status = 0x7f0805c9;
        public static int tv_expand_icon = 0x7f0805cb;
        public static int tv_game_subtitle = 0x7f0805cc;
        public static int tv_generation = 0x7f0805cd;
        public static int tv_health = 0x7f0805d1;
        public static int tv_heritage_info = 0x7f0805d2;
        public static int tv_hunger = 0x7f0805d3;
        public static int tv_inventory_capacity = 0x7f0805d4;
        public static int tv_item_count = 0x7f0805d5;
        public static int tv_item_description = 0x7f0805d6;
        public static int tv_item_icon = 0x7f0805d7;
        public static int tv_item_name = 0x7f0805d8;
        public static int tv_item_quantity = 0x7f0805d9;
        public static int tv_item_status = 0x7f0805da;
        public static int tv_material_count = 0x7f0805dd;
        public static int tv_material_icon = 0x7f0805de;
        public static int tv_material_name = 0x7f0805df;
        public static int tv_move_cost = 0x7f0805e0;
        public static int tv_music_volume = 0x7f0805e2;
        public static int tv_no_craftable_items = 0x7f0805e4;
        public static int tv_no_equipment = 0x7f0805e5;
        public static int tv_no_facilities = 0x7f0805e6;
        public static int tv_owned_amount = 0x7f0805e7;
        public static int tv_privacy_content = 0x7f0805ea;
        public static int tv_progress_info = 0x7f0805eb;
        public static int tv_progress_percentage = 0x7f0805ec;
        public static int tv_resource_name = 0x7f0805ed;
        public static int tv_selected_info = 0x7f0805ee;
        public static int tv_sound_volume = 0x7f0805f5;
        public static int tv_stamina = 0x7f0805f6;
        public static int tv_storage_capacity = 0x7f0805f7;
        public static int tv_storage_item_count = 0x7f0805f8;
        public static int tv_storage_item_description = 0x7f0805f9;
        public static int tv_storage_item_icon = 0x7f0805fa;
        public static int tv_storage_item_name = 0x7f0805fb;
        public static int tv_story_text = 0x7f0805fc;
        public static int tv_submitted_amount = 0x7f0805fd;
        public static int tv_subtitle = 0x7f0805fe;
        public static int tv_thirst = 0x7f0805ff;
        public static int tv_title = 0x7f080600;
        public static int tv_version = 0x7f080601;
        public static int tv_weather = 0x7f080602;
        public static int v_craftable_indicator = 0x7f080608;
        public static int v_not_craftable_indicator = 0x7f080609;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {}

        public static int background_music = 0x7f0f0000;
        public static int click_sound = 0x7f0f0001;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130003;
    }
}
