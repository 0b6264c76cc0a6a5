// Stand-in for ML Kit's on-device translation (com.google.mlkit:translate, served by no registry
// here): the translators' source.
package com.google.mlkit.nl.translate;

public final class Translation {
  private Translation() {}

  /** The translator for the options' pair. */
  public static Translator getClient(TranslatorOptions options) {
    return new Translator(options.sourceLanguage, options.targetLanguage);
  }
}
