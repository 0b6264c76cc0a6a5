// Stand-in for ML Kit's on-device translation (com.google.mlkit:translate, served by no registry
// here): a pair's translator. No package translates offline, so a translation is the text marked
// with its target language.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;

public final class Translator {
  private final String from;
  private final String to;

  Translator(String from, String to) {
    this.from = from;
    this.to = to;
  }

  /** Translates the text; fails while either language's model is not downloaded. */
  public Task<String> translate(String text) {
    for (String language : new String[]{from, to}) {
      if (!RemoteModelManager.getInstance().isDownloaded(language)) {
        return Tasks.forException(new IllegalStateException("The " + language + " model is not downloaded"));
      }
    }
    return Tasks.forResult("[" + to + "] " + text);
  }
}
