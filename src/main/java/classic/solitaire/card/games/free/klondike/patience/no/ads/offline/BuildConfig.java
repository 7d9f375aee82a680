package classic.solitaire.card.games.free.klondike.patience.no.ads.offline;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "classic.solitaire.card.games.free.klondike.patience.no.ads.offline";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.0.20250113";
  public static final int VERSION_CODE = 10500;
}
