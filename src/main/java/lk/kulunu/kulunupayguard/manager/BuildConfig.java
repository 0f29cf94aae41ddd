package lk.kulunu.kulunupayguard.manager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lk.kulunu.kulunupayguard.manager";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "0.7.21";
  public static final boolean NEARBY_GUARD_RELEASE = true;
  public static final String ADMIN_BACKEND_BASE_URL = "https://api.backend.example/api/v1";
}
