package h1;

import com.google.android.gms.tasks.Task;
import M0.d_2;
import M0.f_2;

/** The app's bridge to the on-device translation library. */
public final class b_2 {
  private b_2() {}

  /** The translator for the pair. */
  public static f_2 e(String from, String to) {
    return new f_2(from, to);
  }

  /** Downloads the language's model, only over Wi-Fi when asked. */
  public static Task<Void> c(String language, boolean wifiOnly) {
    return J0.d_2.d().download(new d_2(language), wifiOnly);
  }

  /** Deletes the language's model. */
  public static Task<Void> a(String language) {
    return J0.d_2.d().delete(new d_2(language));
  }
}
