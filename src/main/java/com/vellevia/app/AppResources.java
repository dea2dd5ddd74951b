/*
 * A hand-kept copy of Android resource ids, grouped by resource type the way the generated R class
 * is. Code uses it to refer to layouts, images, sounds, views, styles and strings. Each value must
 * equal the id that the packaged resource table gives the same name. Otherwise lookups such as
 * setContentView or findViewById fail or return a different resource. The fields are public static
 * but not final, so they are not compile-time constants. They cannot be used as switch labels and
 * can be reassigned at runtime.
 */
package com.vellevia.app;

/**
 * The private constructor, here and in each nested class, prevents instances, so only the static
 * fields are used.
 */
public final class AppResources {
  private AppResources() {}

  public static final class layout {
    private layout() {}

    public static int activity_alarm = 0x7f0b001c;
    public static int activity_alarm_warntag = 0x7f0b001d;
    public static int activity_main = 0x7f0b001e;
  }

  public static final class drawable {
    private drawable() {}

    public static int alarm_bg = 0x7f070050;
    public static int alarm_btn_arranged = 0x7f070051;
    public static int alarm_btn_komme = 0x7f070052;
    public static int alarm_btn_nein = 0x7f070053;
    public static int alarm_btn_route = 0x7f070054;
    public static int alarm_btn_spaeter = 0x7f070055;
    public static int alarm_icon_tile = 0x7f070056;
    public static int alarm_loc_card = 0x7f070057;
    public static int alarm_siren_ring = 0x7f070058;
    public static int ic_chevron = 0x7f070069;
    public static int ic_clock = 0x7f07006a;
    public static int ic_doc = 0x7f07006b;
    public static int ic_fire = 0x7f07006c;
    public static int ic_flag_de = 0x7f07006d;
    public static int ic_launcher_background = 0x7f07006e;
    public static int ic_launcher_foreground = 0x7f07006f;
    public static int ic_pin = 0x7f070070;
    public static int ic_stat_alarm = 0x7f070071;
    public static int ic_warntag_bell = 0x7f070073;
    public static int splash = 0x7f070082;
    public static int splash_empty = 0x7f070083;
    public static int splash_fullscreen = 0x7f070084;
    public static int warntag_badge = 0x7f070088;
    public static int warntag_bell_ring = 0x7f070089;
    public static int warntag_bg = 0x7f07008a;
    public static int warntag_btn = 0x7f07008b;
    public static int warntag_card = 0x7f07008c;
    public static int warntag_icon = 0x7f07008d;
  }

  /**
   * Launcher icons live in the mipmap type rather than drawable, because the launcher may choose a
   * density higher than the device's own.
   */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  /**
   * Raw resources are read as streams or through android.resource URIs, not decoded as images.
   */
  public static final class raw {
    private raw() {}

    /**
     * PagerSoundHelper finds this sound by the name warntag_siren through getIdentifier. Renaming
     * the resource therefore affects both that lookup and this field.
     */
    public static int warntag_siren = 0x7f0d0000;
  }

  /**
   * View ids that are looked up inside inflated layouts. If a field's view is not in the current
   * layout, findViewById returns null for it.
   */
  public static final class id {
    private id() {}

    public static int alarm_address = 0x7f08003b;
    public static int alarm_city = 0x7f08003c;
    public static int alarm_countdown = 0x7f08003d;
    public static int alarm_einsatz_icon = 0x7f08003e;
    public static int alarm_extra = 0x7f08003f;
    public static int alarm_extra_card = 0x7f080040;
    public static int alarm_kat_card = 0x7f080041;
    public static int alarm_kat_icon = 0x7f080042;
    public static int alarm_kat_label = 0x7f080043;
    public static int alarm_kat_sub = 0x7f080044;
    public static int alarm_received = 0x7f080045;
    public static int alarm_root = 0x7f080046;
    public static int alarm_scroll = 0x7f080047;
    public static int alarm_shout = 0x7f080048;
    public static int alarm_title = 0x7f080049;
    public static int btn_arranged = 0x7f080051;
    public static int btn_komme = 0x7f080052;
    public static int btn_nein = 0x7f080053;
    public static int btn_route = 0x7f080054;
    public static int btn_spaeter = 0x7f080055;
    public static int btn_verstanden = 0x7f080056;
    public static int warntag_art = 0x7f0800d4;
    public static int warntag_art_sub = 0x7f0800d5;
    public static int warntag_date = 0x7f0800d6;
    public static int warntag_gebiet = 0x7f0800d7;
    public static int warntag_gebiet_sub = 0x7f0800d8;
    public static int warntag_headline = 0x7f0800d9;
    public static int warntag_icon = 0x7f0800da;
    public static int warntag_time = 0x7f0800db;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050038;
  }

  /**
   * Theme ids. Underscores stand for the dots in style names, so AppTheme_Alarm refers to
   * AppTheme.Alarm.
   */
  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_Alarm = 0x7f0f0006;
    public static int AppTheme_NoActionBar = 0x7f0f0007;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0008;
  }

  /**
   * String resource ids, read with getString, such as the app name and the custom URL scheme.
   */
  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0024;
    public static int package_name = 0x7f0e0026;
    public static int title_activity_main = 0x7f0e0029;
  }

  /**
   * XML resource ids, which are opened through getXml or referenced from other resources.
   */
  public static final class xml {
    private xml() {}

    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;
  }
}
