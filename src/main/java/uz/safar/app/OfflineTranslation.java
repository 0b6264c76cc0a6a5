package uz.safar.app;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

/** The app's bridge to ML Kit's on-device translation. */
public final class OfflineTranslation {
  private OfflineTranslation() {}

  /** The translator for the pair. */
  public static Translator translator(String from, String to) {
    return Translation.getClient(new TranslatorOptions.Builder()
        .setSourceLanguage(from).setTargetLanguage(to).build());
  }

  /** Downloads the language's model, only over Wi-Fi when asked. */
  public static Task<Void> downloadModel(String language, boolean wifiOnly) {
    DownloadConditions.Builder conditions = new DownloadConditions.Builder();
    if (wifiOnly) conditions.requireWifi();
    return RemoteModelManager.getInstance()
        .download(new TranslateRemoteModel.Builder(language).build(), conditions.build());
  }

  /** Deletes the language's model. */
  public static Task<Void> deleteModel(String language) {
    return RemoteModelManager.getInstance()
        .deleteDownloadedModel(new TranslateRemoteModel.Builder(language).build());
  }
}
