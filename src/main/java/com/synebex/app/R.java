package com.synebex.app;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int colorPrimary=0x7f060032;
    public static int splashscreen_background=0x7f0603b4;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background=0x7f0800e6;
    public static int rn_edit_text_material=0x7f08018b;
    public static int splashscreen_logo=0x7f08018c;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port=0x7f0b0047;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=0x7f0f0000;
    public static int ic_launcher_round=0x7f0f0001;
  }
  public static final class raw {
    private raw() {}
    public static int _web_public_sounds_deal=0x7f110000;
    public static int _web_public_sounds_loss=0x7f110001;
    public static int _web_public_sounds_shuffle=0x7f110002;
    public static int _web_public_sounds_tilediscard=0x7f110003;
    public static int _web_public_sounds_tiledraw=0x7f110004;
    public static int _web_public_sounds_tileplace=0x7f110005;
    public static int _web_public_sounds_tileswap=0x7f110006;
    public static int _web_public_sounds_win=0x7f110007;
    public static int _web_public_sounds_yourturn=0x7f110008;
    public static int keep=0x7f110009;
  }
  public static final class string {
    private string() {}
    public static int app_name=0x7f12001d;
    public static int react_native_dev_server_ip=0x7f12012e;
  }
  public static final class style {
    private style() {}
    public static int AppTheme=0x7f13000d;
    public static int Theme_App_SplashScreen=0x7f13027f;
  }
}
