// Stand-in for ML Kit's model manager. com.google.mlkit:common is served, but its manager only
// manages the models of a module that registers with it, and the translation module is served by no
// registry here. It keeps the downloaded translation models' books for the process and fetches
// nothing.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

public final class RemoteModelManager {
  private static final RemoteModelManager INSTANCE = new RemoteModelManager();

  /** The device's Wi-Fi state, which a download that asks for Wi-Fi needs; tests may change it. */
  public static boolean wifiConnected = true;

  private final Set<String> downloaded = new TreeSet<>();

  private RemoteModelManager() {}

  /** The one model manager. */
  public static RemoteModelManager getInstance() {
    return INSTANCE;
  }

  /** The downloaded models; English is built in and always among them. */
  public Task<Set<TranslateRemoteModel>> getDownloadedModels(Class<TranslateRemoteModel> type) {
    Set<TranslateRemoteModel> models = new LinkedHashSet<>();
    for (String language : TranslateLanguage.getAllLanguages()) {
      if (isDownloaded(language)) models.add(new TranslateRemoteModel.Builder(language).build());
    }
    return Tasks.forResult(models);
  }

  public boolean isDownloaded(String language) {
    return language.equals("en") || downloaded.contains(language);
  }

  /** Downloads the model; one that asks for Wi-Fi fails while the device has none. */
  public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
    if (conditions.isWifiRequired() && !wifiConnected) {
      return Tasks.forException(new IllegalStateException("No Wi-Fi for the " + model.getLanguage() + " model"));
    }
    downloaded.add(model.getLanguage());
    return Tasks.forResult(null);
  }

  public Task<Void> deleteDownloadedModel(TranslateRemoteModel model) {
    downloaded.remove(model.getLanguage());
    return Tasks.forResult(null);
  }
}
