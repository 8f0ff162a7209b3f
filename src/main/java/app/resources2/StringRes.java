/*
 * Gives each named text entry a fixed int identifier in the same form as DrawableRes: a final
 * class of static final int fields, most with inline literals and fourteen declared blank and
 * assigned in the static block. Its numbers run from 2131689473 to 2131689693, far from the
 * 2131165190 to 2131165363 range of DrawableRes, so no value is shared between the two classes.
 */
package app.resources2;

public final class StringRes {
    /**
     * Inline literals make these compile-time constants that reading classes embed and must
     * recompile to pick up a change; the blank finals further down are read through this class at
     * run time instead.
     */
    public static final int abc_action_bar_home_description = 2131689473;
    public static final int abc_action_bar_up_description = 2131689474;
    public static final int abc_action_menu_overflow_description = 2131689475;
    public static final int abc_action_mode_done = 2131689476;
    public static final int abc_activity_chooser_view_see_all = 2131689477;
    public static final int abc_activitychooserview_choose_application = 2131689478;
    public static final int abc_capital_off = 2131689479;
    public static final int abc_capital_on = 2131689480;
    public static final int abc_menu_alt_shortcut_label = 2131689481;
    public static final int abc_menu_ctrl_shortcut_label = 2131689482;
    public static final int abc_menu_delete_shortcut_label = 2131689483;
    public static final int abc_menu_enter_shortcut_label = 2131689484;
    public static final int abc_menu_function_shortcut_label = 2131689485;
    public static final int abc_menu_meta_shortcut_label = 2131689486;
    public static final int abc_menu_shift_shortcut_label = 2131689487;
    public static final int abc_menu_space_shortcut_label = 2131689488;
    public static final int abc_menu_sym_shortcut_label = 2131689489;
    public static final int abc_prepend_shortcut_label = 2131689490;
    public static final int abc_search_hint = 2131689491;
    public static final int abc_searchview_description_clear = 2131689492;
    public static final int abc_searchview_description_query = 2131689493;
    public static final int abc_searchview_description_search = 2131689494;
    public static final int abc_searchview_description_submit = 2131689495;
    public static final int abc_searchview_description_voice = 2131689496;
    public static final int abc_shareactionprovider_share_with = 2131689497;
    public static final int abc_shareactionprovider_share_with_application = 2131689498;
    public static final int abc_toolbar_collapse_description = 2131689499;
    /**
     * Eleven numbers, 2131689500 through 2131689510, are skipped between the previous field and
     * this one.
     */
    public static final int appbar_scrolling_view_behavior = 2131689511;
    public static final int bottom_sheet_behavior = 2131689513;
    /**
     * First of three consecutive blank finals; the static block gives them 2131689516, 2131689517
     * and 2131689518, between bottom_sheet_behavior at 2131689513 and chip_text at 2131689521.
     */
    public static final int character_counter_content_description;
    public static final int character_counter_overflowed_content_description;
    public static final int character_counter_pattern;
    public static final int chip_text = 2131689521;
    /**
     * This and the next two blank finals receive 2131689524, 2131689555 and 2131689559, all below
     * fab_transformation_scrim_behavior at 2131689560, so ascending order still holds.
     */
    public static final int clear_text_end_icon_content_description;
    public static final int error_icon_content_description;
    public static final int exposed_dropdown_menu_content_description;
    public static final int fab_transformation_scrim_behavior = 2131689560;
    public static final int fab_transformation_sheet_behavior = 2131689561;
    public static final int hide_bottom_view_on_scroll_behavior = 2131689577;
    public static final int icon_content_description = 2131689578;
    /**
     * Three more blank finals, assigned 2131689595 to 2131689597, fill the space between
     * 2131689578 and the 2131689598 that opens the picker names.
     */
    public static final int mtrl_badge_numberless_content_description;
    public static final int mtrl_chip_close_icon_content_description;
    public static final int mtrl_exceed_max_badge_number_suffix;
    public static final int mtrl_picker_a11y_next_month = 2131689598;
    public static final int mtrl_picker_a11y_prev_month = 2131689599;
    public static final int mtrl_picker_announce_current_selection = 2131689600;
    public static final int mtrl_picker_cancel = 2131689601;
    public static final int mtrl_picker_confirm = 2131689602;
    public static final int mtrl_picker_date_header_selected = 2131689603;
    public static final int mtrl_picker_date_header_title = 2131689604;
    public static final int mtrl_picker_date_header_unselected = 2131689605;
    /**
     * Assigned 2131689606, the one number missing between its inline neighbours 2131689605 and
     * 2131689607.
     */
    public static final int mtrl_picker_day_of_week_column_header;
    public static final int mtrl_picker_invalid_format = 2131689607;
    public static final int mtrl_picker_invalid_format_example = 2131689608;
    public static final int mtrl_picker_invalid_format_use = 2131689609;
    public static final int mtrl_picker_invalid_range = 2131689610;
    /**
     * Assigned 2131689611, between 2131689610 and 2131689612.
     */
    public static final int mtrl_picker_navigate_to_year_description;
    public static final int mtrl_picker_out_of_range = 2131689612;
    public static final int mtrl_picker_range_header_only_end_selected = 2131689613;
    public static final int mtrl_picker_range_header_only_start_selected = 2131689614;
    public static final int mtrl_picker_range_header_selected = 2131689615;
    public static final int mtrl_picker_range_header_title = 2131689616;
    public static final int mtrl_picker_range_header_unselected = 2131689617;
    public static final int mtrl_picker_save = 2131689618;
    public static final int mtrl_picker_text_input_date_hint = 2131689619;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131689620;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131689621;
    public static final int mtrl_picker_text_input_day_abbr = 2131689622;
    public static final int mtrl_picker_text_input_month_abbr = 2131689623;
    public static final int mtrl_picker_text_input_year_abbr = 2131689624;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131689625;
    public static final int mtrl_picker_toggle_to_day_selection;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131689627;
    /**
     * Assigned 2131689628; password_toggle_content_description below gets 2131689636, just under
     * path_password_eye at 2131689637.
     */
    public static final int mtrl_picker_toggle_to_year_selection;
    public static final int password_toggle_content_description;
    public static final int path_password_eye = 2131689637;
    public static final int path_password_eye_mask_strike_through = 2131689638;
    public static final int path_password_eye_mask_visible = 2131689639;
    public static final int path_password_strike_through = 2131689640;
    public static final int search_menu_title = 2131689667;
    /**
     * Highest value in the class; the 25 numbers from 2131689668 through 2131689692 are not
     * assigned to any field here.
     */
    public static final int status_bar_notification_info_overflow = 2131689693;

    static {
        // Runs once when the class is initialized; each of the fourteen blank finals above must be
        // assigned exactly once, because a missing or repeated assignment to a final does not
        // compile, and no line reads another field, so their order is free.
        character_counter_content_description = 2131689516;
        character_counter_overflowed_content_description = 2131689517;
        character_counter_pattern = 2131689518;
        clear_text_end_icon_content_description = 2131689524;
        error_icon_content_description = 2131689555;
        exposed_dropdown_menu_content_description = 2131689559;
        mtrl_badge_numberless_content_description = 2131689595;
        mtrl_chip_close_icon_content_description = 2131689596;
        mtrl_exceed_max_badge_number_suffix = 2131689597;
        mtrl_picker_day_of_week_column_header = 2131689606;
        mtrl_picker_navigate_to_year_description = 2131689611;
        mtrl_picker_toggle_to_day_selection = 2131689626;
        mtrl_picker_toggle_to_year_selection = 2131689628;
        password_toggle_content_description = 2131689636;
    }
}
