// Stand-in for ML Kit's on-device translation (com.google.mlkit:translate, served by no registry
// here): a language's model.
package com.google.mlkit.nl.translate;

public class TranslateRemoteModel {
  private final String language;

  private TranslateRemoteModel(String language) {
    this.language = language;
  }

  /** The model's language code. */
  public String getLanguage() {
    return language;
  }

  public static class Builder {
    private final String language;

    public Builder(String language) {
      this.language = language;
    }

    public TranslateRemoteModel build() {
      return new TranslateRemoteModel(language);
    }
  }
}
