package h1;

/** The app's string resource ids. */
public final class c_2 {
  /** The web app's host, which the return link must name. */
  public static final int a = uz.safar.app.R.string.app_host;

  private c_2() {}
}
