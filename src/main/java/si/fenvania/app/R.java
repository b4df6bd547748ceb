package si.fenvania.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f03000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f05001e;

    public static int ic_stat_fish1224 = 0x7f050023;

    public static int pond_fisherman = 0x7f05003c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class style {
    private style() {}

    public static int Theme_FenvaNia = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0d0000;
  }
}
