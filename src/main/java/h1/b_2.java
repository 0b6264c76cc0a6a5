package h1;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

/** The app's bridge to ML Kit's on-device translation. */
public final class b_2 {
  private b_2() {}

  /** The translator for the pair. */
  public static Translator e(String from, String to) {
    return Translation.getClient(new TranslatorOptions.Builder()
        .setSourceLanguage(from).setTargetLanguage(to).build());
  }

  /** Downloads the language's model, only over Wi-Fi when asked. */
  public static Task<Void> c(String language, boolean wifiOnly) {
    DownloadConditions.Builder conditions = new DownloadConditions.Builder();
    if (wifiOnly) conditions.requireWifi();
    return RemoteModelManager.getInstance()
        .download(new TranslateRemoteModel.Builder(language).build(), conditions.build());
  }

  /** Deletes the language's model. */
  public static Task<Void> a(String language) {
    return RemoteModelManager.getInstance()
        .deleteDownloadedModel(new TranslateRemoteModel.Builder(language).build());
  }
}
