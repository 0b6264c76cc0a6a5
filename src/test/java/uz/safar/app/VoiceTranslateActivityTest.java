/*
 * Robolectric tests that drive VoiceTranslateActivity only through the views it shows, each test
 * opening it with a link whose query may carry from, to, mode and return. Downloaded translation
 * models are kept in one process-wide RemoteModelManager, so the @Before step resets them before
 * every test. The view helpers walk the window's visible views breadth-first, and the helpers that
 * pick a view by index (status, pick, pair) depend on that order. Every helper that reads views
 * needs launch, or an activity built by hand, to run first.
 */
package uz.safar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTranslateActivityTest {
  private ActivityController<VoiceTranslateActivity> controller;
  private VoiceTranslateActivity activity;

  /**
   * Downloads made by an earlier test would otherwise still count, because the manager is a
   * singleton. English still reads as downloaded, since isDownloaded always answers true for "en".
   * Wi-Fi is switched back on because downloadFollowsTheWifiOnlyBox turns it off.
   */
  @Before
  public void startFromNothingDownloaded() {
    for (String language : TranslateLanguage.getAllLanguages()) OfflineTranslation.deleteModel(language);
    RemoteModelManager.wifiConnected = true;
  }

  @After
  public void destroy() {
    // The controller is null when a test never opened the activity.
    if (controller != null) controller.destroy();
  }

  private void launch(String query) {
    // A test may launch several times. Preferences saved by an earlier launch stay in place and
    // shape the next one.
    destroy();
    // An empty query gives a link ending in "?". The host and path here are what the return-link
    // tests compare against.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://safar.example/t?" + query));
    // setup() runs create, start, resume and makes the window visible, so the views can be found
    // at once.
    controller = Robolectric.buildActivity(VoiceTranslateActivity.class, intent).setup();
    activity = controller.get();
  }

  private static void download(String... languages) {
    for (String language : languages) OfflineTranslation.downloadModel(language, false);
  }

  private SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("hamyol_translator", Context.MODE_PRIVATE);
  }

  /**
   * Taking views from the front of the queue visits them level by level. A view that is not
   * VISIBLE is skipped together with its children. AdapterViews are listed but not entered, so a
   * Spinner's item views are never returned.
   */
  private <T extends View> List<T> all(Class<T> type) {
    List<T> found = new ArrayList<>();
    List<View> queue = new ArrayList<>();
    queue.add(activity.getWindow().getDecorView());
    while (!queue.isEmpty()) {
      View view = queue.remove(0);
      if (view.getVisibility() != View.VISIBLE) continue;
      if (type.isInstance(view)) found.add(type.cast(view));
      if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) queue.add(((ViewGroup) view).getChildAt(i));
      }
    }
    return found;
  }

  /** The shown text view whose text starts with the given text, or null. */
  private TextView find(String start) {
    for (TextView view : all(TextView.class)) {
      // The first match in walk order wins. For example, "Перевести" also matches "Перевести:
      // Арабский → Русский".
      if (view.getText().toString().startsWith(start)) return view;
    }
    return null;
  }

  private TextView text(String start) {
    TextView view = find(start);
    assertNotNull("shown: " + start, view);
    return view;
  }

  /** The status line: the text after the title, the subtitle and the ⇄ button. */
  private String status() {
    // Buttons and EditTexts are TextViews too, so they count toward the index. Any new visible
    // text view placed above the status line would shift this.
    return all(TextView.class).get(3).getText().toString();
  }

  private void idleFor(long millis) {
    // Moves the main looper's clock forward, which runs any posts that come due within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void click(String start) {
    View view = text(start);
    // Fails the test instead of quietly clicking a view the user could not use.
    assertTrue(start + " is enabled", view.isEnabled());
    tap(view);
  }

  /** Clicks the view and runs what the click posted, such as the translation library's answers. */
  private static void tap(View view) {
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The row's button in the list of languages on the phone, or null when it has none. */
  private Button rowButton(String name) {
    ViewGroup row = (ViewGroup) text(name).getParent();
    // A row is its label followed by an optional button. The built-in English row has only the
    // label.
    return row.getChildCount() > 1 ? (Button) row.getChildAt(1) : null;
  }

  private void pick(int side, String name) {
    // Index 0 is the source spinner and index 1 is the target spinner.
    Spinner spinner = all(Spinner.class).get(side);
    for (int i = 0; i < spinner.getCount(); i++) {
      // A name that is not in the list leaves the selection unchanged. The idle call afterwards
      // lets the selection listener run.
      if (spinner.getItemAtPosition(i).equals(name)) spinner.setSelection(i);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String pair() {
    List<Spinner> spinners = all(Spinner.class);
    return spinners.get(0).getSelectedItem() + " → " + spinners.get(1).getSelectedItem();
  }

  @Test
  public void opensFromLinkInDownloadMode() {
    launch("from=de&to=tr&mode=download&return=https://safar.example/az");
    // Gives time for delayed posts, such as the scroll to the language list in download mode.
    idleFor(1000);

    assertEquals("Немецкий → Турецкий", pair());
    assertEquals("Чтобы переводить без интернета, один раз скачайте эти языки.", status());
    assertEquals("Скачать: Немецкий и Турецкий", text("Скачать:").getText().toString());
    ScrollView scroll = all(ScrollView.class).get(0);
    // Download mode scrolls until the top of the block holding "Языки на телефоне" sits at the top
    // of the scroll view.
    assertEquals(((View) text("Языки на телефоне").getParent()).getTop(), scroll.getScrollY());
    Spinner from = all(Spinner.class).get(0);
    List<Object> names = new ArrayList<>();
    for (int i = 0; i < from.getCount(); i++) names.add(from.getItemAtPosition(i));
    assertEquals("[Русский, Английский, Арабский, Турецкий, Урду, Персидский, Немецкий, Китайский,"
        + " Корейский, Французский, Испанский, Украинский, Хинди, Иврит, Индонезийский, Итальянский,"
        + " Нидерландский, Польский, Португальский, Японский]", names.toString());
  }

  @Test
  public void linkLanguagesFallBackToTheSavedPairThenTheDefaultsAndClashesResolve() {
    // With nothing saved, unknown codes give Arabic → Russian. Once a pair is saved, a missing or
    // unknown code takes the saved one. When both sides are the same, the target changes: ru/ru
    // becomes Russian → English and de/de becomes German → Russian.
    launch("from=xx&to=yy");
    assertEquals("Арабский → Русский", pair());
    prefs().edit().putString("from", "fr").putString("to", "es").commit();
    launch("from=xx");
    assertEquals("Французский → Испанский", pair());
    launch("from=ru&to=ru");
    assertEquals("Русский → Английский", pair());
    launch("from=de&to=de");
    assertEquals("Немецкий → Русский", pair());
  }

  @Test
  public void choosesLanguages() {
    launch("");
    EditText input = all(EditText.class).get(0);
    // The default Arabic source makes the input right-to-left. Picking German switches it to
    // left-to-right.
    assertEquals(View.TEXT_DIRECTION_RTL, input.getTextDirection());

    pick(0, "Немецкий");
    assertEquals("Немецкий → Русский", pair());
    assertEquals("de", prefs().getString("from", null));
    assertEquals("Текст: немецкий", input.getHint().toString());
    assertEquals(View.TEXT_DIRECTION_LTR, input.getTextDirection());
    assertNotNull(find("Перевести: Немецкий → Русский"));

    click("⇄");
    assertEquals("Русский → Немецкий", pair());
    assertEquals("ru", prefs().getString("from", null));
    assertEquals("de", prefs().getString("to", null));

    pick(1, "Русский");
    // Making the target equal to the Russian source moves the source to English.
    assertEquals("Английский → Русский", pair());
  }

  @Test
  public void translatesTypedText() {
    download("ar", "ru");
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://safar.example/t?from=ar&to=ru"));
    // create() alone leaves the downloaded-model check unanswered, yet the translate button
    // already works.
    controller = Robolectric.buildActivity(VoiceTranslateActivity.class, link).create();
    activity = controller.get();
    text("Проверяем языки…"); // the downloaded-model query has not answered yet
    all(EditText.class).get(0).setText("مرحبا");
    click("Перевести");
    assertNotNull(find("[ru] مرحبا"));
    launch("from=ar&to=ru");
    EditText input = all(EditText.class).get(0);
    click("Перевести: Арабский → Русский");
    // Empty input puts an error on the field and translates nothing.
    assertEquals("Введите текст", input.getError().toString());

    // The spaces are trimmed. The source shown just above the result is "مرحبا", and the
    // translator marks the trimmed text as "[ru] مرحبا".
    input.setText(" مرحبا ");
    click("Перевести:");
    TextView result = text("[ru] مرحبا");
    ViewGroup screen = (ViewGroup) result.getParent();
    assertEquals("مرحبا", ((TextView) screen.getChildAt(screen.indexOfChild(result) - 1)).getText().toString());
    assertEquals("Готово — переведено без интернета.", status());

    // The activity was opened while ru was present. Translating now fails inside Translator, and
    // the failure is reported in the status line.
    OfflineTranslation.deleteModel("ru");
    click("Перевести:");
    assertEquals("Не удалось перевести. Проверьте, что оба языка скачаны.", status());
  }

  @Test
  public void downloadsLanguages() {
    launch("from=ar&to=ru");
    assertNull(rowButton("Английский  ✓ встроен"));
    click("Скачать: Арабский и Русский");
    // Once both languages of the pair are downloaded, the download button goes away.
    assertNull(find("Скачать:"));
    assertEquals("Готово — работает без интернета, текстом и голосом.", status());
    assertEquals("Удалить", rowButton("Арабский  ✓ скачан").getText().toString());

    Button german = rowButton("Немецкий");
    assertEquals("Скачать", german.getText().toString());
    tap(german);
    assertEquals("Удалить", rowButton("Немецкий  ✓ скачан").getText().toString());
  }

  @Test
  public void downloadFollowsTheWifiOnlyBox() {
    // With the Wi-Fi-only box checked by default, a download that requires Wi-Fi fails while none
    // is connected. Unchecking the box saves false, and the next download no longer requires
    // Wi-Fi.
    RemoteModelManager.wifiConnected = false;
    launch("from=ar&to=ru");
    CheckBox wifiOnly = all(CheckBox.class).get(0);
    assertTrue(wifiOnly.isChecked());
    tap(rowButton("Немецкий"));
    assertTrue(status().startsWith("Не удалось скачать: нужен Wi\u2011Fi."));
    assertEquals("Скачать", rowButton("Немецкий").getText().toString());

    wifiOnly.performClick();
    assertFalse(prefs().getBoolean("wifiOnly", true));
    tap(rowButton("Немецкий"));
    assertNotNull(find("Немецкий  ✓ скачан"));
  }

  @Test
  public void deletesLanguages() {
    download("ar", "ru", "de");
    launch("from=ar&to=ru");
    tap(rowButton("Немецкий  ✓ скачан"));
    assertEquals("Скачать", rowButton("Немецкий").getText().toString());
    assertNull(find("Немецкий  ✓ скачан"));

    // Deleting one language of the pair brings back the download prompt, now naming only that
    // language.
    tap(rowButton("Русский  ✓ скачан"));
    assertEquals("Чтобы переводить без интернета, один раз скачайте эти языки.", status());
    assertNotNull(find("Скачать: Русский"));
  }

  /**
   * A results bundle like the recognizer's own, holding a single candidate.
   */
  private static Bundle heard(String text) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return results;
  }

  @Test
  public void translatesSpeech() {
    download("ar", "ru");
    // The permission is granted before launch, so the click starts listening without asking.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    launch("from=ar&to=ru");
    click("Говорить голосом");
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    Intent listening = recognizer.getLastRecognizerIntent();
    // The Arabic source is mapped to the recognizer locale ar-SA.
    assertEquals("ar-SA", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertNotNull(find("Закончить"));

    // Partials arrive 100 ms apart. Nothing is translated 100 ms after the last one, but it is
    // translated by 300 ms, so translation waits for a pause.
    for (String partial : new String[]{"مر", "مرح", "مرحبا"}) {
      recognizer.triggerOnPartialResults(heard(partial));
      idleFor(100);
    }
    assertNull(find("[ru]"));
    idleFor(200);
    assertNotNull(find("[ru] مرحبا"));

    recognizer.triggerOnResults(heard("شكرا"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(find("[ru] شكرا"));
    assertEquals("Готово — без интернета.", status());
    // 450 ms after a final result, listening starts again with a new intent. ERROR_NO_MATCH
    // restarts it the same way.
    idleFor(450);
    assertNotSame(listening, listening = recognizer.getLastRecognizerIntent());

    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    idleFor(450);
    assertNotSame(listening, recognizer.getLastRecognizerIntent());

    // An unsupported language stops listening and tells the user the offline voice pack is
    // missing.
    recognizer.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
    assertTrue(status().startsWith("Голос на языке «Арабский» без интернета не скачан."));
    click("Говорить голосом");
    click("Закончить");
    assertEquals("Остановлено.", status());
    assertNotNull(find("Говорить голосом"));
  }

  @Test
  public void voiceAsksForTheMicrophone() {
    download("ar", "ru");
    launch("from=ar&to=ru");
    click("Говорить голосом");
    // 41 is the request code the activity uses for the microphone. A denial shows a message, and a
    // later grant starts listening.
    assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
    String[] microphone = {Manifest.permission.RECORD_AUDIO};
    activity.onRequestPermissionsResult(41, microphone, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("Для голосового перевода нужно разрешение на микрофон.", status());
    activity.onRequestPermissionsResult(41, microphone, new int[]{PackageManager.PERMISSION_GRANTED});
    assertNotNull(find("Закончить"));
  }

  @Test
  public void withoutOnDeviceRecognitionOnlyTextIsOffered() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    download("ru");
    launch("from=en&to=ru");
    // Without on-device recognition, the voice button is disabled and the status mentions only
    // text.
    assertEquals("Готово — перевод текста работает без интернета.", status());
    assertFalse(text("Говорить голосом").isEnabled());
  }

  @Test
  public void returnsToTheWebAppWithTheTranslation() {
    download("de", "ru");
    // The return link travels encoded as one query value.
    launch("from=de&to=ru&return=" + Uri.encode("https://safar.example/az?tab=1"));
    all(EditText.class).get(0).setText("Hallo Welt");
    click("Перевести:");
    click("Вернуться в Hamyol");
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sent.getAction());
    // The return link's own query (tab=1) is replaced by the text, the translation and the pair.
    // Spaces become %20, "#translate" is added, and the activity finishes.
    assertEquals("https://safar.example/az?safar_voice_text=Hallo%20Welt"
        + "&safar_voice_translation=%5Bru%5D%20Hallo%20Welt&safar_voice_from=de&safar_voice_to=ru#translate",
        sent.getDataString());
    assertTrue(activity.isFinishing());

    // Back with no translation still returns, with only "#translate" added.
    launch("return=" + Uri.encode("https://safar.example/mecca"));
    activity.onBackPressed();
    assertEquals("https://safar.example/mecca#translate", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aReturnLinkOutsideTheWebAppFallsBack() {
    // An http scheme, another host and a deeper path each fall back to the web app's root.
    for (String link : new String[]{"http://safar.example/az", "https://other.example/az", "https://safar.example/az/x"}) {
      launch("return=" + Uri.encode(link));
      click("Вернуться в Hamyol");
      assertEquals("https://safar.example/#translate", shadowOf(activity).getNextStartedActivity().getDataString());
    }
  }

  @Test
  public void opensVoiceInputSettings() {
    launch("");
    click("Голос без интернета: настройки Android");
    assertEquals("android.settings.VOICE_INPUT_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    // With activity checking on, starting an intent that nothing resolves throws. The activity
    // then shows how to reach the settings by hand.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    click("Голос без интернета: настройки Android");
    assertTrue(status().startsWith("Откройте настройки Android → Язык и ввод → Голосовой ввод"));
  }
}
