package com.jallatec.seadrive;

public final class R {
  private R() {}

  public static final class color {
    public static final int black=0x7f050021;

    public static final int purple_200=0x7f050303;

    public static final int purple_500=0x7f050304;

    public static final int purple_700=0x7f050305;

    public static final int teal_200=0x7f050312;

    public static final int teal_700=0x7f050313;

    public static final int white=0x7f050316;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_background=0x7f0700a6;

    public static final int ic_launcher_foreground=0x7f0700a7;

    public static final int ic_stat_name=0x7f0700b0;

    private drawable() {}
  }

  public static final class id {
    public static final int leftTextView=0x7f0800ee;

    public static final int leftTextView2=0x7f0800ef;

    public static final int rightTextView=0x7f080171;

    public static final int rightTextView2=0x7f080172;

    public static final int web_view=0x7f0801f4;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main=0x7f0b001c;

    public static final int track_notification=0x7f0b0064;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher=0x7f0d0000;

    public static final int ic_launcher_foreground=0x7f0d0001;

    public static final int ic_launcher_round=0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name=0x7f0f001c;

    public static final int offline_tile_base_url=0x7f0f00ad;

    public static final int revenue_cat_google_api_key=0x7f0f00b3;

    private string() {}
  }

  public static final class style {
    public static final int Theme_SeaDrive=0x7f100276;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules=0x7f120000;

    public static final int data_extraction_rules=0x7f120001;

    public static final int file_paths=0x7f120002;

    public static final int network_security_config=0x7f120003;

    private xml() {}
  }
}
