/*
 * Holds int identifiers for drawable resources as public static final fields that callers read by
 * name. Two initialization styles are mixed. Fields with an inline initializer are compile-time
 * constants, and the compiler copies their values into every class that uses them. Blank finals
 * get their value in the static block at the end and are read from this class at runtime, after
 * that block has run. Together the two groups fill an ascending run of values with gaps, and no
 * two fields share a value, so each id maps back to exactly one name.
 */
package app.res;

/**
 * Declared final so it cannot be subclassed; it has no methods and carries state only through its
 * static fields.
 */
public final class DrawableIds {

    /**
     * Blank final: it has no initializer here and must be assigned exactly once in the static
     * block, or compilation fails. Because it is not a constant expression, it cannot serve as a
     * switch case label or an annotation value.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;

    public static final int abc_btn_borderless_material;

    public static final int abc_btn_check_material;

    public static final int abc_btn_check_material_anim;

    public static final int abc_btn_colored_material;

    public static final int abc_btn_default_mtrl_shape;

    public static final int abc_btn_radio_material;

    public static final int abc_btn_radio_material_anim;

    public static final int abc_cab_background_internal_bg;

    public static final int abc_cab_background_top_material;

    public static final int abc_cab_background_top_mtrl_alpha;

    public static final int abc_dialog_material_background;

    public static final int abc_edit_text_material;

    public static final int abc_ic_ab_back_material;

    /**
     * Inline constant 2131230727 sits between the blank finals 2131230726 and 2131230728, so the
     * two declaration styles interleave by value rather than forming separate ranges. Other
     * classes pick up a change to this value only after they are recompiled, since they hold a
     * copied value.
     */
    public static final int abc_action_bar_item_background_material = 2131230727;

    /**
     * Values 2131230731 and 2131230732 here, followed by 2131230737 and 2131230738 two fields
     * later, leave 2131230733 to 2131230736 to blank finals assigned in the static block.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230737;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230738;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230739;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230740;

    public static final int abc_control_background_material = 2131230744;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230748;

    public static final int abc_ic_clear_material = 2131230749;

    /**
     * Its value, 2131230750, fills the gap between the inline 2131230749 above and 2131230751
     * below.
     */
    public static final int abc_ic_commit_search_api_mtrl_alpha;

    public static final int abc_ic_go_search_api_material = 2131230751;

    public static final int abc_ic_menu_copy_mtrl_am_alpha;

    public static final int abc_ic_menu_cut_mtrl_alpha;

    public static final int abc_ic_menu_overflow_material = 2131230754;

    public static final int abc_ic_menu_paste_mtrl_am_alpha;

    public static final int abc_ic_menu_selectall_mtrl_alpha;

    public static final int abc_ic_menu_share_mtrl_alpha;

    public static final int abc_ic_search_api_material = 2131230758;

    public static final int abc_ic_star_black_16dp = 2131230759;

    public static final int abc_ic_star_black_36dp = 2131230760;

    public static final int abc_ic_star_black_48dp = 2131230761;

    public static final int abc_ic_star_half_black_16dp = 2131230762;

    public static final int abc_ic_star_half_black_36dp = 2131230763;

    public static final int abc_ic_star_half_black_48dp = 2131230764;

    public static final int abc_ic_voice_search_api_material = 2131230765;

    public static final int abc_item_background_holo_dark = 2131230766;

    public static final int abc_item_background_holo_light = 2131230767;

    public static final int abc_list_divider_material = 2131230768;

    public static final int abc_list_divider_mtrl_alpha;

    public static final int abc_list_focused_holo = 2131230770;

    public static final int abc_list_longpressed_holo = 2131230771;

    public static final int abc_list_pressed_holo_dark = 2131230772;

    public static final int abc_list_pressed_holo_light = 2131230773;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230774;

    public static final int abc_list_selector_background_transition_holo_light = 2131230775;

    public static final int abc_list_selector_disabled_holo_dark = 2131230776;

    public static final int abc_list_selector_disabled_holo_light = 2131230777;

    public static final int abc_list_selector_holo_dark = 2131230778;

    public static final int abc_list_selector_holo_light = 2131230779;

    /**
     * This field and the next four blank finals take 2131230780 to 2131230784, between the inline
     * 2131230779 above and 2131230785 below.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;

    public static final int abc_popup_background_mtrl_mult;

    public static final int abc_ratingbar_indicator_material;

    public static final int abc_ratingbar_material;

    public static final int abc_ratingbar_small_material;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230785;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230786;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230787;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230788;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230789;

    /**
     * This field and the next seven blank finals hold 2131230790 to 2131230797. The inline
     * abc_tab_indicator_mtrl_alpha takes 2131230798, and the blank finals resume at 2131230799.
     */
    public static final int abc_seekbar_thumb_material;

    public static final int abc_seekbar_tick_mark_material;

    public static final int abc_seekbar_track_material;

    public static final int abc_spinner_mtrl_am_alpha;

    public static final int abc_spinner_textfield_background_material;

    public static final int abc_switch_thumb_material;

    public static final int abc_switch_track_mtrl_alpha;

    public static final int abc_tab_indicator_material;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230798;

    public static final int abc_text_cursor_material;

    public static final int abc_text_select_handle_left_mtrl_dark;

    public static final int abc_text_select_handle_left_mtrl_light;

    public static final int abc_text_select_handle_middle_mtrl_dark;

    public static final int abc_text_select_handle_middle_mtrl_light;

    public static final int abc_text_select_handle_right_mtrl_dark;

    public static final int abc_text_select_handle_right_mtrl_light;

    public static final int abc_textfield_activated_mtrl_alpha;

    public static final int abc_textfield_default_mtrl_alpha;

    public static final int abc_textfield_search_activated_mtrl_alpha;

    public static final int abc_textfield_search_default_mtrl_alpha;

    public static final int abc_textfield_search_material;

    /**
     * abc_vector_test holds 2131230811 and the next field jumps to 2131230830, so the 18 values
     * 2131230812 to 2131230829 belong to no field in this class.
     */
    public static final int abc_vector_test = 2131230811;

    public static final int btn_checkbox_checked_mtrl = 2131230830;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230831;

    public static final int btn_checkbox_unchecked_mtrl = 2131230832;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230833;

    public static final int btn_radio_off_mtrl = 2131230834;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230835;

    public static final int btn_radio_on_mtrl = 2131230836;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230837;

    /**
     * From here to the end every field is an inline constant. The run 2131230975 to 2131230986 is
     * consecutive across these twelve fields.
     */
    public static final int notification_action_background = 2131230975;

    public static final int notification_bg = 2131230976;

    public static final int notification_bg_low = 2131230977;

    public static final int notification_bg_low_normal = 2131230978;

    public static final int notification_bg_low_pressed = 2131230979;

    public static final int notification_bg_normal = 2131230980;

    public static final int notification_bg_normal_pressed = 2131230981;

    public static final int notification_icon_background = 2131230982;

    public static final int notification_template_icon_bg = 2131230983;

    public static final int notification_template_icon_low_bg = 2131230984;

    public static final int notification_tile_bg = 2131230985;

    public static final int notify_panel_notification_icon_bg = 2131230986;

    /**
     * Jumps from 2131230986 to 2131231024, leaving 37 values unused by this class.
     */
    public static final int tooltip_frame_dark = 2131231024;

    public static final int tooltip_frame_light = 2131231025;

    static {
        // Runs once when the class is initialized, before any blank final can be read. The
        // assignments follow ascending value order, and each blank final above must appear here
        // exactly once or the class does not compile.
        abc_ab_share_pack_mtrl_alpha = 2131230726;
        abc_btn_borderless_material = 2131230728;
        abc_btn_check_material = 2131230729;
        abc_btn_check_material_anim = 2131230730;
        abc_btn_colored_material = 2131230733;
        abc_btn_default_mtrl_shape = 2131230734;
        abc_btn_radio_material = 2131230735;
        abc_btn_radio_material_anim = 2131230736;
        abc_cab_background_internal_bg = 2131230741;
        abc_cab_background_top_material = 2131230742;
        abc_cab_background_top_mtrl_alpha = 2131230743;
        abc_dialog_material_background = 2131230745;
        abc_edit_text_material = 2131230746;
        abc_ic_ab_back_material = 2131230747;
        abc_ic_commit_search_api_mtrl_alpha = 2131230750;
        abc_ic_menu_copy_mtrl_am_alpha = 2131230752;
        abc_ic_menu_cut_mtrl_alpha = 2131230753;
        abc_ic_menu_paste_mtrl_am_alpha = 2131230755;
        abc_ic_menu_selectall_mtrl_alpha = 2131230756;
        abc_ic_menu_share_mtrl_alpha = 2131230757;
        abc_list_divider_mtrl_alpha = 2131230769;
        abc_menu_hardkey_panel_mtrl_mult = 2131230780;
        abc_popup_background_mtrl_mult = 2131230781;
        abc_ratingbar_indicator_material = 2131230782;
        abc_ratingbar_material = 2131230783;
        abc_ratingbar_small_material = 2131230784;
        abc_seekbar_thumb_material = 2131230790;
        abc_seekbar_tick_mark_material = 2131230791;
        abc_seekbar_track_material = 2131230792;
        abc_spinner_mtrl_am_alpha = 2131230793;
        abc_spinner_textfield_background_material = 2131230794;
        abc_switch_thumb_material = 2131230795;
        abc_switch_track_mtrl_alpha = 2131230796;
        abc_tab_indicator_material = 2131230797;
        abc_text_cursor_material = 2131230799;
        abc_text_select_handle_left_mtrl_dark = 2131230800;
        abc_text_select_handle_left_mtrl_light = 2131230801;
        abc_text_select_handle_middle_mtrl_dark = 2131230802;
        abc_text_select_handle_middle_mtrl_light = 2131230803;
        abc_text_select_handle_right_mtrl_dark = 2131230804;
        abc_text_select_handle_right_mtrl_light = 2131230805;
        abc_textfield_activated_mtrl_alpha = 2131230806;
        abc_textfield_default_mtrl_alpha = 2131230807;
        abc_textfield_search_activated_mtrl_alpha = 2131230808;
        abc_textfield_search_default_mtrl_alpha = 2131230809;
        // The last assignment, 2131230810, is one below the inline abc_vector_test at 2131230811,
        // so every blank final value falls below 2131230811.
        abc_textfield_search_material = 2131230810;
    }

}
