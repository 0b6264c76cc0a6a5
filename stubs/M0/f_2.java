// Stand-in for the on-device translation library's translator (that library is served by no registry
// here). No package translates offline, so a translation is the text marked with its target language.
package M0;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class f_2 {
  private final String from;
  private final String to;

  public f_2(String from, String to) {
    this.from = from;
    this.to = to;
  }

  /** Translates the text; fails while either language's model is not downloaded. */
  public Task<String> c0(String text) {
    for (String language : new String[]{from, to}) {
      if (!J0.d_2.d().isDownloaded(language)) {
        return Tasks.forException(new IllegalStateException("The " + language + " model is not downloaded"));
      }
    }
    return Tasks.forResult("[" + to + "] " + text);
  }
}
