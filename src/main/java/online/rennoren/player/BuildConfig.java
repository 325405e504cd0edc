package online.rennoren.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "online.rennoren.player.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.18-debug";
  public static final String PLAYER_VERSION = "1.0.18-android";
  public static final String API_BASE_URL = "https://api.player-backend.example/";
}
