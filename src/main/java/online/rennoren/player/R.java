package online.rennoren.player;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 0x7f0c0000;
    public static int isrg_root_x2 = 0x7f0c0001;
    public static int isrg_root_ye = 0x7f0c0002;
  }

  public static final class layout {
    private layout() {}

    public static int player_texture_view = 0x7f09001c;
  }

  public static final class id {
    private id() {}

    public static int rennoren_player_view = 0x7f070098;
    public static int rennoren_player_cover = 0x7f070097;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0002;
    public static int pairing_title = 0x7f0d008a;
    public static int pairing_hint = 0x7f0d0088;
    public static int pairing_code_label = 0x7f0d0085;
    public static int pairing_expires = 0x7f0d0087;
    public static int pairing_loading = 0x7f0d0089;
    public static int pairing_error = 0x7f0d0086;
    public static int playback_empty = 0x7f0d008b;
    public static int sync_waiting = 0x7f0d00a4;
    public static int sync_downloading = 0x7f0d009d;
    public static int sync_cache_summary = 0x7f0d009c;
    public static int sync_state_syncing = 0x7f0d00a3;
    public static int sync_state_ready = 0x7f0d00a1;
    public static int sync_state_error = 0x7f0d009f;
    public static int sync_state_offline = 0x7f0d00a0;
    public static int sync_state_empty = 0x7f0d009e;
    public static int sync_state_revoked = 0x7f0d00a2;
    public static int keepalive_channel_name = 0x7f0d0046;
    public static int keepalive_channel_desc = 0x7f0d0045;
    public static int keepalive_notification_title = 0x7f0d0048;
    public static int keepalive_notification_text = 0x7f0d0047;
    public static int settings_menu_title = 0x7f0d0094;
    public static int settings_menu_subtitle = 0x7f0d0093;
    public static int settings_menu_dismiss_hint = 0x7f0d0092;
    public static int settings_open_android = 0x7f0d0095;
    public static int settings_set_home_launcher = 0x7f0d0096;
    public static int settings_enable_autostart = 0x7f0d0091;
    public static int settings_autostart_on = 0x7f0d0090;
    public static int settings_autostart_help = 0x7f0d008f;
    public static int accessibility_service_description = 0x7f0d0000;
    public static int open_settings_hint = 0x7f0d0084;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f050059;
    public static int ic_banner = 0x7f050052;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_RennoRenPlayer = 0x7f0e002f;
  }

  public static final class color {
    private color() {}

    public static int black = 0x7f030002;
    public static int navy = 0x7f03000f;
    public static int navy_card = 0x7f030010;
    public static int muted = 0x7f03000d;
    public static int muted_dark = 0x7f03000e;
    public static int cyan = 0x7f030005;
    public static int white = 0x7f030018;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100001;

    public static int accessibility_service_config = 0x7f100000;
  }
}
