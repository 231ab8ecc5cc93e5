package androidx.core.ktx;

public final class R {
    private R() {
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {
                2130903215,
                2130903216,
                2130903217,
                2130903218,
                2130903219,
                2130903220
        };
        public static final int[] FontFamilyFont = {
                16844082,
                16844083,
                16844095,
                2130903213,
                2130903221,
                2130903222
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131755247;
        public static final int TextAppearance_Compat_Notification_Info = 2131755248;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755250;
        public static final int TextAppearance_Compat_Notification_Time = 2131755253;
        public static final int TextAppearance_Compat_Notification_Title = 2131755255;
        public static final int Widget_Compat_NotificationActionContainer = 2131755360;
        public static final int Widget_Compat_NotificationActionText = 2131755361;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131689621;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131361852;
        public static final int notification_action_tombstone = 2131361853;
        public static final int notification_template_custom_big = 2131361860;
        public static final int notification_template_icon_group = 2131361861;
        public static final int notification_template_part_chronometer = 2131361865;
        public static final int notification_template_part_time = 2131361866;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131296261;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131230737;
        public static final int action_divider = 2131230739;
        public static final int action_image = 2131230740;
        public static final int action_text = 2131230746;
        public static final int actions = 2131230747;
        public static final int async = 2131230759;
        public static final int blocking = 2131230770;
        public static final int chronometer = 2131230794;
        public static final int forever = 2131230851;
        public static final int icon = 2131230891;
        public static final int icon_group = 2131230892;
        public static final int info = 2131230896;
        public static final int italic = 2131230903;
        public static final int line1 = 2131230936;
        public static final int line3 = 2131230937;
        public static final int normal = 2131230953;
        public static final int notification_background = 2131230954;
        public static final int notification_main_column = 2131230955;
        public static final int notification_main_column_container = 2131230956;
        public static final int right_icon = 2131230989;
        public static final int right_side = 2131230990;
        public static final int tag_transition_group = 2131231050;
        public static final int text = 2131231051;
        public static final int text2 = 2131231052;
        public static final int time = 2131231056;
        public static final int title = 2131231057;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131165353;
        public static final int notification_bg = 2131165354;
        public static final int notification_bg_low = 2131165355;
        public static final int notification_bg_low_normal = 2131165356;
        public static final int notification_bg_low_pressed = 2131165357;
        public static final int notification_bg_normal = 2131165358;
        public static final int notification_bg_normal_pressed = 2131165359;
        public static final int notification_icon_background = 2131165361;
        public static final int notification_template_icon_bg = 2131165362;
        public static final int notification_template_icon_low_bg = 2131165363;
        public static final int notification_tile_bg = 2131165364;
        public static final int notify_panel_notification_icon_bg = 2131165365;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131099728;
        public static final int compat_button_inset_vertical_material = 2131099729;
        public static final int compat_button_padding_horizontal_material = 2131099730;
        public static final int compat_button_padding_vertical_material = 2131099731;
        public static final int compat_control_corner_material = 2131099732;
        public static final int notification_action_icon_size = 2131099748;
        public static final int notification_action_text_size = 2131099749;
        public static final int notification_big_circle_margin = 2131099750;
        public static final int notification_content_margin_start = 2131099751;
        public static final int notification_large_icon_height = 2131099752;
        public static final int notification_large_icon_width = 2131099753;
        public static final int notification_main_column_padding_top = 2131099754;
        public static final int notification_media_narrow_margin = 2131099755;
        public static final int notification_right_icon_size = 2131099756;
        public static final int notification_right_side_padding_top = 2131099757;
        public static final int notification_small_icon_background_padding = 2131099758;
        public static final int notification_small_icon_size_as_large = 2131099759;
        public static final int notification_subtext_size = 2131099760;
        public static final int notification_top_pad = 2131099761;
        public static final int notification_top_pad_large_text = 2131099762;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131034240;
        public static final int notification_icon_bg_color = 2131034241;
        public static final int ripple_material_light = 2131034253;
        public static final int secondary_text_default_material_light = 2131034255;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130903213;
        public static final int fontProviderAuthority = 2130903215;
        public static final int fontProviderCerts = 2130903216;
        public static final int fontProviderFetchStrategy = 2130903217;
        public static final int fontProviderFetchTimeout = 2130903218;
        public static final int fontProviderPackage = 2130903219;
        public static final int fontProviderQuery = 2130903220;
        public static final int fontStyle = 2130903221;
        public static final int fontWeight = 2130903222;
    }
}
