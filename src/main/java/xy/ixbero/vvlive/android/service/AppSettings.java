package xy.ixbero.vvlive.android.service;

/**
 * Every field is public, static and non-final, so any class can reassign these values while the
 * app runs.
 */
public final class AppSettings {
  public static Boolean enabled = false;
  public static String encodedB = "G/zx8qW7vt7Zz9nP1Li66K6/rKeByoKRlt9sem4zen52S05XT1BQOi4=";
  public static String encodedC = "Eubh8PD99cfP";
  public static String encodedD = "He3x";
  public static String encodedE = "He3g5srk9c/fxQ==";
  public static String encodedF = "Je338fb7/+3ExNg=";
  public static String encodedG = "Je338fb7/w==";
  public static String encodedH = "Jvjh4+vx2MDNz/XO2qA=";
  public static String encodedI = "Jvjh4+vx2MDNzw==";
  public static String encodedJ = "N+fy7Mrm/Q==";
  public static String encodedK = "O+n26g==";
  public static String encodedL = "Nef34frB4crK1Ng=";
  public static String encodedM = "IOH/5w==";
  public static String encodedN = "Evj17vb38NrCz9OVwaKt6KK2saCAjYXQi5FuYWZ7fDtyWkZKVkJU";
  public static String encodedO = "A/rq5ur35e3ExNg=";
  public static String encodedP = "Be338fb7/+3ExNg=";

  /**
   * The names UpdateManager reads. The class that would fill them from the encoded strings above
   * is missing, and they are not decoded here: they stay null, so the update check has no URL.
   */
  public static String CHECK_URL;
  public static String PARAM_APP;
  public static String PARAM_VERSION;
  public static String HASH;
  public static String DOWNURL;
  public static String VERSIONCODE;
  public static String UPDATEINFO;
  public static String UPDATEINFOHTML;
  public static String SIZE;
  public static String APK_MIME_TYPE;

  /**
   * Unboxes enabled, so this throws NullPointerException if the field is ever set to null.
   */
  public static boolean isEnabled() {
    return enabled;
  }
}
