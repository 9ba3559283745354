package com.zenvetec.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 2130968605;
    public static int ic_launcher_bg = 2130968606;
    public static int ic_launcher_fg = 2130968607;
    public static int ic_launcher_mono = 2130968608;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131296256;
  }

  public static final class style {
    private style() {}
    public static int Theme_Zenvetec = 2131361797;
  }
}
