package com.dorreren.intellitrailer;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int webview = 0x7f0801d5;
  }

  public static final class layout {
    private layout() {}

    public static final int t4view = 0x7f0b0065;
  }
}
