package co.belvazo.outoftune;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.belvazo.outoftune.rehearsal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rehearsal";
  public static final int VERSION_CODE = 1811291350;
  public static final String VERSION_NAME = "1.0.1811291350";
}
