package iq.ailati.app;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0b0000;
  }
  public static final class xml {
    private xml() {}

    public static int device_admin=0x7f110000;
    public static int network_security_config=0x7f110001;
  }
  public static final class raw {
    private raw() {}

    public static int en_music=0x7f0d0000;
    public static int sfx_combo=0x7f0d0002;
    public static int sfx_note=0x7f0d0003;
    public static int sfx_oops=0x7f0d0004;
    public static int sfx_page=0x7f0d0005;
    public static int sfx_pop=0x7f0d0006;
    public static int sfx_success=0x7f0d0007;
    public static int sfx_tada=0x7f0d0008;
    public static int sfx_tap=0x7f0d0009;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f06006d;
    public static int ic_notify=0x7f06006e;
  }
  public static final class color {
    private color() {}

    public static int ic_bg=0x7f040016;
    public static int notify=0x7f04001a;
    public static int splash_bg=0x7f04001d;
    public static int splash_bg_night=0x7f04001e;
  }
  public static final class font {
    private font() {}

    public static int readex_bold=0x7f070000;
    public static int readex_regular=0x7f070001;
    public static int readex_semibold=0x7f070002;
  }
  public static final class string {
    private string() {}

    public static int app_name=0x7f0e0001;
    public static int firebase_database_url=0x7f0e0055;
    public static int gcm_defaultSenderId=0x7f0e0056;
    public static int google_api_key=0x7f0e0057;
    public static int google_app_id=0x7f0e0058;
    public static int google_crash_reporting_api_key=0x7f0e0059;
    public static int google_storage_bucket=0x7f0e005a;
    public static int project_id=0x7f0e0098;
  }
  public static final class style {
    private style() {}

    public static int Theme_Ailati=0x7f0f002f;
  }
}
