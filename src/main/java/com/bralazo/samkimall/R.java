package com.bralazo.samkimall;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int ic_launcher_background = 0x7f050069;

    public static final int purple_200 = 0x7f05025a;

    public static final int purple_500 = 0x7f05025b;

    public static final int purple_700 = 0x7f05025c;

    public static final int teal_200 = 0x7f050269;

    public static final int teal_700 = 0x7f05026a;

    public static final int white = 0x7f05026d;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher = 0x7f070098;

    public static final int ic_launcher_background = 0x7f070099;

    public static final int ic_launcher_foreground = 0x7f07009a;

    public static final int ic_stat_name = 0x7f0700a2;

    private drawable() {}
  }

  public static final class id {
    public static final int main_webview = 0x7f0800f3;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_foreground = 0x7f0d0001;

    public static final int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f10001c;

    public static final int channel_description = 0x7f100024;

    public static final int channel_id = 0x7f100025;

    public static final int channel_name = 0x7f100026;

    public static final int default_notification_channel_id = 0x7f10003d;

    public static final int default_notification_channel_name = 0x7f10003e;

    public static final int default_web_client_id = 0x7f10003f;

    public static final int gcm_defaultSenderId = 0x7f100046;

    public static final int google_api_key = 0x7f100047;

    public static final int google_app_id = 0x7f100048;

    public static final int google_crash_reporting_api_key = 0x7f100049;

    public static final int google_storage_bucket = 0x7f10004a;

    public static final int project_id = 0x7f1000aa;

    private string() {}
  }

  public static final class style {
    public static final int Theme_Samkimall = 0x7f110248;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f130000;

    public static final int data_extraction_rules = 0x7f130001;

    private xml() {}
  }
}
