package com.lannerix.app.mybrain;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131820579;
  }

  public static final class xml {
    private xml() {}

    public static int app_metadata = 2132017152;

    public static int data_extraction_rules = 2132017154;

    public static int file_paths = 2132017155;

    public static int locales_config = 2132017156;

    public static int network_security_config = 2132017162;
  }
}
