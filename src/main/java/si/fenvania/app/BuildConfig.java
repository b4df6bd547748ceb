package si.fenvania.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "si.fenvania.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.3.5";
  public static final String AI_API_BASE_URL = "http://10.0.2.2:8000/";
  public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
  public static final String SUPABASE_URL = "https://project.supabase.example";
}
