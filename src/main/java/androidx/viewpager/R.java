package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 2130903042;

    public static int font = 2130903054;

    public static int fontProviderAuthority = 2130903055;

    public static int fontProviderCerts = 2130903056;

    public static int fontProviderFetchStrategy = 2130903058;

    public static int fontProviderFetchTimeout = 2130903059;

    public static int fontProviderPackage = 2130903060;

    public static int fontProviderQuery = 2130903061;

    public static int fontStyle = 2130903063;

    public static int fontVariationSettings = 2130903064;

    public static int fontWeight = 2130903065;

    public static int ttcIndex = 2130903087;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 2130968580;

    public static int notification_icon_bg_color = 2130968581;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131034112;

    public static int compat_button_inset_vertical_material = 2131034113;

    public static int compat_button_padding_horizontal_material = 2131034114;

    public static int compat_button_padding_vertical_material = 2131034115;

    public static int compat_control_corner_material = 2131034116;

    public static int compat_notification_large_icon_max_height = 2131034117;

    public static int compat_notification_large_icon_max_width = 2131034118;

    public static int notification_action_icon_size = 2131034119;

    public static int notification_action_text_size = 2131034120;

    public static int notification_big_circle_margin = 2131034121;

    public static int notification_content_margin_start = 2131034122;

    public static int notification_large_icon_height = 2131034123;

    public static int notification_large_icon_width = 2131034124;

    public static int notification_main_column_padding_top = 2131034125;

    public static int notification_media_narrow_margin = 2131034126;

    public static int notification_right_icon_size = 2131034127;

    public static int notification_right_side_padding_top = 2131034128;

    public static int notification_small_icon_background_padding = 2131034129;

    public static int notification_small_icon_size_as_large = 2131034130;

    public static int notification_subtext_size = 2131034131;

    public static int notification_top_pad = 2131034132;

    public static int notification_top_pad_large_text = 2131034133;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 2131099658;

    public static int notification_bg = 2131099659;

    public static int notification_bg_low = 2131099660;

    public static int notification_bg_low_normal = 2131099661;

    public static int notification_bg_low_pressed = 2131099662;

    public static int notification_bg_normal = 2131099663;

    public static int notification_bg_normal_pressed = 2131099664;

    public static int notification_icon_background = 2131099665;

    public static int notification_template_icon_bg = 2131099667;

    public static int notification_template_icon_low_bg = 2131099668;

    public static int notification_tile_bg = 2131099669;

    public static int notify_panel_notification_icon_bg = 2131099670;
  }

  public static final class id {
    private id() {}

    public static int action_container = 2131165217;

    public static int action_divider = 2131165218;

    public static int action_image = 2131165219;

    public static int action_text = 2131165220;

    public static int actions = 2131165221;

    public static int async = 2131165229;

    public static int blocking = 2131165231;

    public static int chronometer = 2131165233;

    public static int forever = 2131165241;

    public static int icon = 2131165246;

    public static int icon_group = 2131165247;

    public static int info = 2131165248;

    public static int italic = 2131165251;

    public static int line1 = 2131165253;

    public static int line3 = 2131165254;

    public static int normal = 2131165258;

    public static int notification_background = 2131165259;

    public static int notification_main_column = 2131165260;

    public static int notification_main_column_container = 2131165261;

    public static int right_icon = 2131165264;

    public static int right_side = 2131165265;

    public static int tag_transition_group = 2131165280;

    public static int tag_unhandled_key_event_manager = 2131165281;

    public static int tag_unhandled_key_listeners = 2131165282;

    public static int text = 2131165284;

    public static int text2 = 2131165285;

    public static int time = 2131165286;

    public static int title = 2131165287;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 2131230721;
  }

  public static final class layout {
    private layout() {}

    public static int notification_action = 2131296259;

    public static int notification_action_tombstone = 2131296260;

    public static int notification_template_custom_big = 2131296261;

    public static int notification_template_icon_group = 2131296262;

    public static int notification_template_part_chronometer = 2131296263;

    public static int notification_template_part_time = 2131296264;
  }

  public static final class string {
    private string() {}

    public static int status_bar_notification_info_overflow = 2131428056;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2131492868;

    public static int TextAppearance_Compat_Notification_Info = 2131492869;

    public static int TextAppearance_Compat_Notification_Line2 = 2131492870;

    public static int TextAppearance_Compat_Notification_Time = 2131492871;

    public static int TextAppearance_Compat_Notification_Title = 2131492872;

    public static int Widget_Compat_NotificationActionContainer = 2131492873;

    public static int Widget_Compat_NotificationActionText = 2131492874;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ColorStateListItem = new int[] {
      16843173, 16843551, 16844359, 2130903042, 2130903067
    };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = new int[] {
      2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062
    };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int[] FontFamilyFont = new int[] {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130903054, 2130903063, 2130903064, 2130903065, 2130903087
    };

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] GradientColor = new int[] {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static int GradientColorItem_android_color = 0;

    public static int[] GradientColorItem = new int[] {
      16843173, 16844052
    };

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;
  }
}
