package org.torvalio.telteto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.telteto.cleanmate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cleanmate";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String APName = "CLOUDSBOT_";
  public static final String AWSModuleSimilar = "AWS";
  public static final String Company = "cleanmate";
  public static final String ModuleSuffix = ".bin";
  public static final int ModuleVersion = 241;
  public static final String NormalModuleSimilar = "150";
  public static final int ServerPort = 8910;
  public static final int UDPPort = 12002;
}
