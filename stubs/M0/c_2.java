// Stand-in for the on-device translation library's list of languages (that library is served by no
// registry here). It has neither Kazakh, Uzbek nor Azerbaijani.
package M0;

import java.util.Arrays;
import java.util.List;

public final class c_2 {
  private static final List<String> LANGUAGES = Arrays.asList(
      "ar", "de", "en", "es", "fa", "fr", "he", "hi", "id", "it", "ja", "ko", "nl", "pl", "pt", "ru",
      "tr", "uk", "ur", "zh");

  private c_2() {}

  /** The supported language codes. */
  public static List<String> a() {
    return LANGUAGES;
  }
}
