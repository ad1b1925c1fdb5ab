package com.dorreren.bsg;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int colorAccent = 0x7f05002e;

    public static final int colorPrimary = 0x7f05002f;

    public static final int ic_launcher_background = 0x7f050060;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_foreground = 0x7f070067;

    public static final int logo = 0x7f07006f;

    public static final int rental_logo = 0x7f070099;

    public static final int splash_background = 0x7f07009a;
  }

  public static final class id {
    private id() {}

    public static final int pnlLoader = 0x7f080149;

    public static final int t4 = 0x7f080195;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_foreground = 0x7f0d0001;

    public static final int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static final int app_contextId = 0x7f0f001c;

    public static final int app_name = 0x7f0f001d;

    public static final int app_privateKey = 0x7f0f001e;

    public static final int app_scheme = 0x7f0f001f;

    public static final int file_provider = 0x7f0f002c;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f100008;

    public static final int AppTheme_NoActionBar = 0x7f100009;

    public static final int SplashTheme = 0x7f100169;
  }

  public static final class xml {
    private xml() {}

    public static final int file_paths = 0x7f120000;
  }
}
