// Stand-in for the on-device translation library's language model (that library is served by no
// registry here).
package M0;

public class d_2 {
  private final String language;

  public d_2(String language) {
    this.language = language;
  }

  /** The model's language code. */
  public String e() {
    return language;
  }
}
