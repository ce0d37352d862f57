/*
 * Holds integer Android resource identifiers as compile-time constants, grouped by kind into four
 * nested holder classes: colors, drawables, layouts and view ids. MediaPlayerController uses them
 * to set its background, inflate its layout, find its child views and swap button images. Each
 * value is a literal, so it must match the identifier the application's resources assign. A
 * mismatched value resolves to another resource or to none, and then getColor or setImageResource
 * throws a not-found error or findViewById returns null. Because the fields are static final int,
 * Java copies their values into callers at compile time, so a changed value needs those callers
 * recompiled.
 */
package com.akamai.ui;

/**
 * A class that is used as an alias for all class resources from the UI section 
*/
public final class UiResources
{
    /**
     * Color resource ids, meant to be passed to Resources.getColor.
     */
    public static final class ColorIds {
        public static final int androidsdk_clip_title_bg_color = 2131755014;
        public static final int androidsdk_clip_title_text_color = 2131755015;
        /**
         * The MediaPlayerController constructor reads this one as the bar's background color
         * before it inflates its layout.
         */
        public static final int androidsdk_control_bar_bg = 2131755016;
        public static final int androidsdk_control_bar_text_color = 2131755017;
        public static final int androidsdk_player_progress_bar_color = 2131755018;
        public static final int androidsdk_player_progress_light_gray_header_color = 2131755019;
        public static final int androidsdk_preferences_category_title = 2131755020;
        public static final int androidsdk_preferences_font_sizer_bg_color = 2131755021;
        public static final int androidsdk_preferences_font_sizer_progress_color = 2131755022;
        public static final int androidsdk_preferences_font_sizer_text_color = 2131755023;
        public static final int androidsdk_preferences_list_text_color = 2131755024;
        public static final int androidsdk_preferences_list_text_color_desc = 2131755025;
        public static final int androidsdk_preferences_text_color = 2131755026;
        public static final int androidsdk_text_style__outline_color = 2131755027;
        public static final int androidsdk_text_style_shadow_color = 2131755028;
        
    }

    /**
     * Drawable resource ids, used with ImageButton.setImageResource to swap button icons at run
     * time.
     */
    public static final class DrawableIds {
        public static final int androidsdk_btn_mode_switch_knob_normal = 2130837583;
        public static final int androidsdk_btn_mode_switch_knob_pressed = 2130837584;
        public static final int androidsdk_btn_toggle_bg = 2130837585;
        public static final int androidsdk_btn_toggle_off = 2130837586;
        public static final int androidsdk_btn_toggle_on = 2130837587;
        public static final int androidsdk_button_controls_style = 2130837588;
        public static final int androidsdk_button_normal_state = 2130837589;
        public static final int androidsdk_button_pressed_state = 2130837590;
        /**
         * setCurrentFullScreenMode shows this icon when it receives the value 1.
         */
        public static final int androidsdk_fullscreen_btn = 2130837591;
        /**
         * setCurrentFullScreenMode shows this icon for any value other than 1.
         */
        public static final int androidsdk_non_fullscreen_btn = 2130837592;
        /**
         * setStatus(true) shows this icon, so while media plays the button offers to pause.
         */
        public static final int androidsdk_playpausectrl_pause = 2130837593;
        /**
         * setStatus(false) shows this icon, for paused, finished or not yet started playback.
         */
        public static final int androidsdk_playpausectrl_play = 2130837594;
        public static final int androidsdk_preference_color_normal = 2130838154;
        public static final int androidsdk_preference_color_pressed = 2130838155;
        public static final int androidsdk_preferences_logo = 2130837595;
        public static final int androidsdk_preview_bg = 2130837596;
        public static final int androidsdk_roundedbg = 2130837597;
        public static final int androidsdk_seekbar = 2130837598;
        public static final int androidsdk_seekbarthumb = 2130837599;
        public static final int checkbox_selected = 2130837662;
        public static final int color_picker_image_item_style = 2130837664;
        public static final int color_picker_swatch = 2130837665;
        public static final int ic_colorpicker_swatch_selected = 2130837810;
        public static final int ic_launcher = 2130837842;
        public static final int preset_item_item_dark_backgournd1 = 2130838007;
        public static final int preset_item_item_dark_backgournd2 = 2130838008;
        public static final int preset_item_transparent1 = 2130838009;
        public static final int preset_item_transparent2 = 2130838010;
        public static final int preset_item_transparent3 = 2130838011;
        public static final int scrubber_control = 2130838021;
        public static final int scrubber_control_normal_holo = 2130838022;
        public static final int scrubber_control_pressed_holo = 2130838023;
        public static final int scrubber_progress = 2130838024;
        public static final int text_style_bevel = 2130838036;
        public static final int text_style_drop_shadow = 2130838037;
        public static final int text_style_emboss = 2130838038;
        public static final int text_style_normal = 2130838039;
        public static final int text_style_outline = 2130838040;
        
    }

    /**
     * Layout resource ids, used with LayoutInflater.inflate.
     */
    public static final class LayoutIds {
        /**
         * The controller inflates this layout into itself with attachToRoot set to true. Its views
         * become children of the FrameLayout, so findViewById on the controller can reach the
         * ViewIds below.
         */
        public static final int androidsdk_mediaplayercontroller = 2130968614;
        public static final int androidsdk_player_captioning_popup = 2130968615;
        public static final int animation_mode_settings = 2130968616;
        public static final int background_color_settings = 2130968617;
        public static final int color_picker_item_model = 2130968620;
        public static final int color_preference_view = 2130968621;
        public static final int color_settings = 2130968622;
        public static final int font_settings = 2130968646;
        public static final int font_size_settings = 2130968647;
        public static final int font_sizer_control = 2130968648;
        public static final int font_type_settings = 2130968649;
        public static final int preference_category_layout = 2130968716;
        public static final int preference_category_smaller_title_layout = 2130968717;
        public static final int preference_checkbox_style1_layout = 2130968718;
        public static final int preference_checkbox_style2_layout = 2130968719;
        public static final int preference_checkbox_style3_layout = 2130968720;
        public static final int preference_checkbox_style4_layout = 2130968721;
        public static final int preference_checkbox_style5_layout = 2130968722;
        public static final int preference_preview_layout = 2130968723;
        public static final int preferences_layout = 2130968724;
        public static final int preset_settings = 2130968725;
        public static final int screen_position_settings = 2130968729;
        public static final int seek_bar_preference = 2130968733;
        public static final int settings = 2130968745;
        public static final int text_color_settings = 2130968750;
        public static final int text_style_settings = 2130968751;
        public static final int window_color_settings = 2130968767;
        
    }

    /**
     * Ids of views inside inflated layouts, looked up with findViewById. A lookup returns the
     * first match in the searched tree, so each id should be unique within one inflated layout.
     */
    public static final class ViewIds {
        /**
         * MediaPlayerController looks these five up with findViewById and uses each result at
         * once. An id missing from the inflated layout returns null and ends in a
         * NullPointerException in the constructor.
         */
        public static final int androidsdk_fullscreenCtrl = 2131820787;
        public static final int androidsdk_playPauseCtrl = 2131820784;
        /**
         * The controller registers itself as this seek bar's change listener. It keeps the bar
         * disabled until setMax or a playing-state event gives it a range.
         */
        public static final int androidsdk_seekbarCtrl = 2131820785;
        /**
         * This text view receives the strings built by formatTime, either minutes:seconds or
         * hours:minutes.
         */
        public static final int androidsdk_seekbarTextCtrl = 2131820786;
        /**
         * The controller sets no click handler on the view with this id. It only reads the view's
         * on-screen position in getShareControlPos.
         */
        public static final int androidsdk_shareCtrl = 2131820791;
        public static final int ccSettingsButton = 2131820790;
        public static final int ccSettingsText = 2131820788;
        public static final int ccToggleButton = 2131820789;
        public static final int color_picker_checked_item = 2131820811;
        public static final int color_picker_swatch = 2131820810;
        public static final int logo = 2131821062;
        public static final int max_value = 2131820861;
        public static final int min_value = 2131820860;
        public static final int preference_preview_color_panel = 2131821063;
        public static final int preview_background_frame = 2131821065;
        public static final int preview_item = 2131821066;
        public static final int preview_window_frame = 2131821064;
        public static final int seek_bar = 2131820859;
        public static final int selected_color_view = 2131820812;
        
    }

}
