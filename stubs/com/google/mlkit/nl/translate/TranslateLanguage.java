// Stand-in for ML Kit's on-device translation (com.google.mlkit:translate, served by no registry
// here): its list of languages. It has neither Kazakh, Uzbek nor Azerbaijani.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

public final class TranslateLanguage {
  private static final List<String> LANGUAGES = Arrays.asList(
      "ar", "de", "en", "es", "fa", "fr", "he", "hi", "id", "it", "ja", "ko", "nl", "pl", "pt", "ru",
      "tr", "uk", "ur", "zh");

  private TranslateLanguage() {}

  /** The supported language codes. */
  public static List<String> getAllLanguages() {
    return LANGUAGES;
  }
}
