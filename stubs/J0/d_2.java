// Stand-in for the on-device translation library's model manager (that library is served by no
// registry here). It keeps the downloaded models' books for the process and fetches nothing.
package J0;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class d_2 {
  private static final d_2 INSTANCE = new d_2();

  /** The device's Wi-Fi state, which a download that asks for Wi-Fi needs; tests may change it. */
  public static boolean wifiConnected = true;

  private final Set<String> downloaded = new TreeSet<>();

  private d_2() {}

  /** The one model manager. */
  public static d_2 d() {
    return INSTANCE;
  }

  /** The downloaded models; English is built in and always among them. */
  public Task<List<M0.d_2>> c(Class<? extends M0.d_2> type) {
    List<M0.d_2> models = new ArrayList<>();
    for (String language : M0.c_2.a()) {
      if (isDownloaded(language)) models.add(new M0.d_2(language));
    }
    return Tasks.forResult(models);
  }

  public boolean isDownloaded(String language) {
    return language.equals("en") || downloaded.contains(language);
  }

  /** Downloads the model; one that asks for Wi-Fi fails while the device has none. */
  public Task<Void> download(M0.d_2 model, boolean wifiOnly) {
    if (wifiOnly && !wifiConnected) {
      return Tasks.forException(new IllegalStateException("No Wi-Fi for the " + model.e() + " model"));
    }
    downloaded.add(model.e());
    return Tasks.forResult(null);
  }

  public Task<Void> delete(M0.d_2 model) {
    downloaded.remove(model.e());
    return Tasks.forResult(null);
  }
}
