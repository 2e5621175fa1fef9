/*
 * Holds int identifiers for layout resources. It mixes inline compile-time constants, which the
 * compiler copies into the classes that use them, with blank finals that are assigned in the
 * static block and read from this class at runtime. The two groups interleave by value, and no two
 * fields share one.
 */
package app.res;

public final class LayoutIds {

    /**
     * The first blank final, 2131492865, lies just below the inline abc_action_bar_up_container at
     * 2131492866. Like the other fields without an initializer, it cannot be a switch case label.
     */
    public static final int abc_action_bar_title_item;

    public static final int abc_action_menu_item_layout;

    public static final int abc_action_menu_layout;

    public static final int abc_action_mode_close_item_material;

    public static final int abc_cascading_menu_item_layout;

    public static final int abc_dialog_title_material;

    public static final int abc_expanded_menu_layout;

    public static final int abc_list_menu_item_checkbox;

    public static final int abc_list_menu_item_icon;

    public static final int abc_list_menu_item_layout;

    public static final int abc_list_menu_item_radio;

    public static final int abc_popup_menu_header_item_layout;

    public static final int abc_popup_menu_item_layout;

    public static final int abc_screen_simple;

    public static final int abc_screen_simple_overlay_action_mode;

    public static final int abc_screen_toolbar;

    public static final int abc_search_dropdown_item_icons_2line;

    public static final int abc_search_view;

    public static final int abc_tooltip;

    /**
     * Assigned 2131493054, far above the other blank finals, which stop at 2131492892. It also
     * sits above every inline constant, the highest being 2131493052.
     */
    public static final int support_simple_spinner_dropdown_item;

    public static final int abc_action_bar_up_container = 2131492866;

    public static final int abc_action_mode_bar = 2131492869;

    public static final int abc_activity_chooser_view = 2131492871;

    public static final int abc_activity_chooser_view_list_item = 2131492872;

    public static final int abc_alert_dialog_button_bar_material = 2131492873;

    public static final int abc_alert_dialog_material = 2131492874;

    public static final int abc_alert_dialog_title_material = 2131492875;

    public static final int abc_screen_content_include = 2131492885;

    public static final int abc_select_dialog_material = 2131492891;

    /**
     * Inline values jump from 2131492891 to 2131492928 here, and later from 2131493022 to
     * 2131493050, so these ids are not consecutive.
     */
    public static final int custom_dialog = 2131492928;

    public static final int notification_action = 2131493008;

    public static final int notification_action_tombstone = 2131493009;

    public static final int notification_template_custom_big = 2131493016;

    public static final int notification_template_icon_group = 2131493017;

    public static final int notification_template_part_chronometer = 2131493021;

    public static final int notification_template_part_time = 2131493022;

    public static final int select_dialog_item_material = 2131493050;

    public static final int select_dialog_multichoice_material = 2131493051;

    public static final int select_dialog_singlechoice_material = 2131493052;

    static {
        // Executes once during class initialization. Each of the twenty blank finals above must be
        // assigned exactly once here, so adding or removing one means editing both places.
        abc_action_bar_title_item = 2131492865;
        abc_action_menu_item_layout = 2131492867;
        abc_action_menu_layout = 2131492868;
        abc_action_mode_close_item_material = 2131492870;
        abc_cascading_menu_item_layout = 2131492876;
        abc_dialog_title_material = 2131492877;
        abc_expanded_menu_layout = 2131492878;
        abc_list_menu_item_checkbox = 2131492879;
        abc_list_menu_item_icon = 2131492880;
        abc_list_menu_item_layout = 2131492881;
        abc_list_menu_item_radio = 2131492882;
        abc_popup_menu_header_item_layout = 2131492883;
        abc_popup_menu_item_layout = 2131492884;
        abc_screen_simple = 2131492886;
        abc_screen_simple_overlay_action_mode = 2131492887;
        abc_screen_toolbar = 2131492888;
        abc_search_dropdown_item_icons_2line = 2131492889;
        abc_search_view = 2131492890;
        abc_tooltip = 2131492892;
        support_simple_spinner_dropdown_item = 2131493054;
    }

}
