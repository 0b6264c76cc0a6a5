/*
 * Shows one screen that translates typed or spoken text between two languages picked in spinners,
 * using on-device ML Kit translation models and, on Android 12 and later, an on-device speech
 * recognizer. onCreate orders the language list and restores the pair from the launching link or
 * SharedPreferences. It then builds the views and asks which models are already downloaded before
 * calling updateLanguages, which stores the pair, rebuilds the translator and calls refreshUi to
 * set the buttons and redraw the model list. Voice mode loops: each final result is translated and
 * listening restarts after a delay, while partial results are translated after a short pause, and
 * requestSeq plus pendingRunnable let stale work be dropped. Leaving opens a checked return link
 * carrying the last translation as query parameters and finishes the activity.
 */
package uz.safar.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class VoiceTranslateActivity extends Activity {
  /**
   * Codes shown first in both spinners, in this order; the loop in onCreate keeps each one only if
   * ML Kit lists it.
   */
  private static final List<String> PRIORITY_LANGUAGES =
      Arrays.asList("ru", "en", "ar", "tr", "ur", "fa", "de", "zh", "ko", "fr", "es", "uk", "kk", "hi");
  /**
   * Codes laid out right to left; updateLanguages checks the source code for the input and source
   * views and the target code for the result view.
   */
  private static final Set<String> RTL_LANGUAGES =
      new HashSet<>(Arrays.asList("ar", "ur", "fa", "he"));

  /**
   * All delayed work, the partial-translation pause and the listen retries, runs on this
   * main-thread handler, so removeCallbacksAndMessages(null) clears both at once.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Position-to-code table; both spinner adapters are built from it in the same order, so a
   * spinner position indexes it directly. It must be filled before buildLayout runs.
   */
  private final List<String> languages = new ArrayList<>();
  /**
   * Refilled from the model manager in loadLanguageModels, and a code is added directly after each
   * successful download.
   */
  private final Set<String> downloadedLanguages = new HashSet<>();
  /**
   * Codes whose download is in flight; it stops downloadLanguage from starting the same code twice
   * and drives the "downloading" labels and the disabled download button.
   */
  private final Set<String> downloadingLanguages = new HashSet<>();
  private SharedPreferences prefs;
  private Translator translator;
  private SpeechRecognizer recognizer;

  private Spinner fromSpinner;
  private Spinner toSpinner;
  private EditText inputEdit;
  private TextView sourceTextView;
  private TextView resultTextView;
  private TextView statusView;
  private Button translateButton;
  private Button voiceButton;
  private Button downloadButton;
  private CheckBox wifiOnlyCheck;
  private LinearLayout languageListLayout;
  private ScrollView scrollView;
  private View downloadSection;

  /**
   * Defaults only; onCreate overwrites both before any view is built.
   */
  private String fromLanguage = "ar";
  private String toLanguage = "ru";
  /**
   * Set once in onCreate by resolveReturnUri and used as the base of the link opened on return.
   */
  private Uri returnUri;
  private int requestSeq;
  /**
   * True while voice mode is on; it stays true between recognition sessions so scheduled retries
   * keep restarting the recognizer.
   */
  private boolean listening;
  /**
   * True while one startListening session runs; results and errors clear it so startRecognition
   * can begin the next session.
   */
  private boolean recognitionActive;
  /**
   * Set true only when initRecognizer attached the listener without an exception.
   */
  private boolean onDeviceAvailable;
  private Runnable pendingRunnable;
  /**
   * Last successful translation and its pair; returnToHamyol attaches them only when both the text
   * and the translation are non-empty.
   */
  private String lastSourceText = "";
  private String lastTranslation = "";
  private String lastFromLanguage = "";
  private String lastToLanguage = "";

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(Color.rgb(11, 31, 58));
    getWindow().setNavigationBarColor(Color.rgb(11, 31, 58));
    // This preferences file holds the "from", "to" and "wifiOnly" keys.
    prefs = getSharedPreferences("hamyol_translator", MODE_PRIVATE);
    returnUri = resolveReturnUri(getIntent());

    // Priority languages first, the rest sorted by display name
    List<String> rest = new ArrayList<>(TranslateLanguage.getAllLanguages());
    // Sorts by the Russian display name from getLanguageName, so the order follows what the user
    // reads in the spinners.
    Collections.sort(rest, (a, b) -> getLanguageName(a).compareTo(getLanguageName(b)));
    for (String lang : PRIORITY_LANGUAGES) {
      // A priority code is added only if TranslateLanguage.getAllLanguages() also returns it, so
      // priority codes outside that list never appear. The rest keep their sorted order after
      // removal.
      if (rest.remove(lang)) languages.add(lang);
    }
    languages.addAll(rest);

    // Query parameters from and to on the launching link override the saved pair; a code ML Kit
    // does not list falls back to the saved value and then to "ru".
    Uri uri = getIntent().getData();
    fromLanguage = pickLanguage(uri == null ? null : uri.getQueryParameter("from"),
        prefs.getString("from", "ar"));
    toLanguage = pickLanguage(uri == null ? null : uri.getQueryParameter("to"),
        prefs.getString("to", "ru"));
    // A pair with the same code on both sides is split: from=ru&to=ru gives ru to en, and
    // from=ar&to=ar gives ar to ru.
    if (fromLanguage.equals(toLanguage)) {
      toLanguage = fromLanguage.equals("ru") ? "en" : "ru";
    }
    // updateLanguages replaces it once the downloaded-model query returns; the buttons work before.
    translator = OfflineTranslation.translator(fromLanguage, toLanguage);

    // buildLayout needs languages and both codes already set, because it selects the initial
    // spinner positions from them.
    buildLayout();
    initRecognizer();
    // The callback runs whether the model query succeeds or fails, so updateLanguages and the
    // first refreshUi always run once.
    loadLanguageModels(() -> {
      updateLanguages();
      if (uri != null && "download".equals(uri.getQueryParameter("mode"))) {
        // Posted so the scroll runs after layout, when downloadSection.getTop() holds its real
        // position.
        scrollView.post(() -> scrollView.smoothScrollTo(0, downloadSection.getTop()));
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Bumps requestSeq so translations still in flight do not touch views after destruction, then
    // the handler drops pending pauses and retries.
    cancelPendingTranslation();
    mainHandler.removeCallbacksAndMessages(null);
    if (recognizer != null) {
      recognizer.cancel();
      recognizer.destroy();
    }
    super.onDestroy();
  }

  private void initRecognizer() {
    // Below API 31 no on-device recognizer is created; recognizer stays null, so refreshUi keeps
    // the voice button disabled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
    try {
      if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) return;
      recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
      recognizer.setRecognitionListener(new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {
          statusView.setText("Слушаю…");
        }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {
          statusView.setText("Распознаём речь на телефоне…");
        }
        @Override public void onError(int error) {
          onRecognitionError(error);
        }
        @Override public void onResults(Bundle results) {
          onRecognitionResults(results);
        }
        @Override public void onPartialResults(Bundle partialResults) {
          onRecognitionPartialResults(partialResults);
        }
        @Override public void onEvent(int eventType, Bundle params) {}
      });
      onDeviceAvailable = true;
    } catch (RuntimeException error) {
      onDeviceAvailable = false;
    }
  }

  @Override
  public void onBackPressed() {
    returnToHamyol();
  }

  /**
   * Stops voice mode and all pending work first, so no retry or translation callback runs after
   * the activity starts finishing.
   */
  private void returnToHamyol() {
    listening = false;
    cancelPendingTranslation();
    mainHandler.removeCallbacksAndMessages(null);
    if (recognizer != null) {
      recognizer.cancel();
      recognitionActive = false;
    }
    Uri.Builder builder = returnUri.buildUpon().clearQuery().fragment("translate");
    if (!lastSourceText.isEmpty() && !lastTranslation.isEmpty()) {
      builder.appendQueryParameter("safar_voice_text", lastSourceText);
      builder.appendQueryParameter("safar_voice_translation", lastTranslation);
      builder.appendQueryParameter("safar_voice_from", lastFromLanguage);
      builder.appendQueryParameter("safar_voice_to", lastToLanguage);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
    // CLEAR_TOP with SINGLE_TOP lets an existing instance of the receiving activity on the task
    // take the intent instead of stacking a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

  // Accepts the "return" link only if it points to a known page on the app's own host
  private Uri resolveReturnUri(Intent intent) {
    // getQueryParameter returns the decoded value, so an encoded link in "return" is parsed as a
    // whole URI.
    String returnParam = intent.getData() == null ? null
        : intent.getData().getQueryParameter("return");
    Uri uri = returnParam == null ? null : Uri.parse(returnParam);
    String host = getString(R.string.app_host);
    if (uri != null && "https".equals(uri.getScheme())
        && host.equalsIgnoreCase(uri.getHost())
        && ("/".equals(uri.getPath()) || "/mecca".equals(uri.getPath())
            || "/az".equals(uri.getPath()))) {
      return uri;
    }
    return new Uri.Builder().scheme("https").authority(host).path("/").fragment("translate").build();
  }

  /**
   * Builds the whole view tree in code; the order of addView calls is the order on screen.
   */
  private void buildLayout() {
    scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(22), dp(24), dp(22), dp(28));
    root.setBackgroundColor(Color.rgb(247, 242, 233));
    scrollView.addView(root);

    root.addView(makeText("Переводчик без интернета", 26, Color.rgb(11, 31, 58), true));
    root.addView(makeText("Скачайте нужные языки один раз — дальше перевод и голос работают на телефоне, без интернета.", 16, Color.DKGRAY, false), matchWidthParams());

    LinearLayout languageRow = new LinearLayout(this);
    languageRow.setOrientation(LinearLayout.HORIZONTAL);
    languageRow.setGravity(Gravity.CENTER_VERTICAL);
    fromSpinner = createLanguageSpinner();
    toSpinner = createLanguageSpinner();
    Button swap = makeButton("⇄");
    // Swap exchanges the pair and lets updateLanguages move both spinner selections and rebuild
    // the translator.
    swap.setOnClickListener(v -> {
      String temp = fromLanguage;
      fromLanguage = toLanguage;
      toLanguage = temp;
      updateLanguages();
    });
    languageRow.addView(fromSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    languageRow.addView(swap, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT));
    languageRow.addView(toSpinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    root.addView(languageRow, matchWidthParams());

    // One listener serves both spinners and tells them apart by the parent view.
    AdapterView.OnItemSelectedListener selector = new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selected = languages.get(position);
        // Comparing with the stored code makes the selection callbacks caused by updateLanguages's
        // own setSelection calls do nothing, which stops a feedback loop.
        if (parent == fromSpinner && !selected.equals(fromLanguage)) {
          fromLanguage = selected;
          // Keeps the pair distinct: with target ru, picking ru as source moves the target to en;
          // otherwise the clashing side becomes ru.
          if (fromLanguage.equals(toLanguage)) toLanguage = fromLanguage.equals("ru") ? "en" : "ru";
          updateLanguages();
        }
        if (parent == toSpinner && !selected.equals(toLanguage)) {
          toLanguage = selected;
          if (fromLanguage.equals(toLanguage)) fromLanguage = toLanguage.equals("ru") ? "en" : "ru";
          updateLanguages();
        }
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    };
    // The guard in the listener makes the first selection callback, which Spinner delivers after
    // layout, change nothing.
    fromSpinner.setSelection(languages.indexOf(fromLanguage), false);
    toSpinner.setSelection(languages.indexOf(toLanguage), false);
    fromSpinner.setOnItemSelectedListener(selector);
    toSpinner.setOnItemSelectedListener(selector);

    statusView = makeText("Проверяем языки…", 15, Color.rgb(72, 82, 75), false);
    root.addView(statusView, matchWidthParams());

    downloadButton = makeButton("Скачать эти языки");
    downloadButton.setOnClickListener(v -> downloadSelectedLanguages());
    root.addView(downloadButton, matchWidthParams());

    inputEdit = new EditText(this);
    inputEdit.setHint("Введите текст");
    inputEdit.setTextSize(20f);
    inputEdit.setMinLines(2);
    inputEdit.setMaxLines(5);
    root.addView(inputEdit, matchWidthParams());

    translateButton = makeButton("Перевести");
    translateButton.setOnClickListener(v -> translateTyped());
    root.addView(translateButton, matchWidthParams());

    sourceTextView = makeText("", 21, Color.rgb(30, 42, 35), false);
    root.addView(sourceTextView, matchWidthParams());
    resultTextView = makeText("", 24, Color.rgb(11, 31, 58), true);
    root.addView(resultTextView, matchWidthParams());

    voiceButton = makeButton("Говорить голосом");
    voiceButton.setOnClickListener(v -> toggleVoiceInput());
    root.addView(voiceButton, matchWidthParams());

    Button back = makeButton("Вернуться в Hamyol");
    back.setOnClickListener(v -> returnToHamyol());
    root.addView(back, matchWidthParams());

    LinearLayout download = new LinearLayout(this);
    download.setOrientation(LinearLayout.VERTICAL);
    // Kept so onCreate can scroll to this section for mode=download.
    downloadSection = download;
    download.addView(makeText("Языки на телефоне", 22, Color.rgb(11, 31, 58), true), matchWidthParams());
    download.addView(makeText("Каждый язык — около 30 МБ. Скачанный язык работает без интернета. Узбекского и азербайджанского в офлайн-переводчике Google пока нет — для них в приложении есть готовые фразы.", 14, Color.rgb(92, 98, 92), false), matchWidthParams());
    wifiOnlyCheck = new CheckBox(this);
    wifiOnlyCheck.setText("Скачивать только по Wi\u2011Fi");
    wifiOnlyCheck.setTextSize(16f);
    // Defaults to true and is saved on every toggle; downloadLanguage reads the box when each
    // download starts.
    wifiOnlyCheck.setChecked(prefs.getBoolean("wifiOnly", true));
    wifiOnlyCheck.setOnCheckedChangeListener((button, checked) ->
        prefs.edit().putBoolean("wifiOnly", checked).apply());
    download.addView(wifiOnlyCheck, matchWidthParams());
    languageListLayout = new LinearLayout(this);
    languageListLayout.setOrientation(LinearLayout.VERTICAL);
    download.addView(languageListLayout, matchWidthParams());
    Button systemVoice = makeButton("Голос без интернета: настройки Android");
    systemVoice.setOnClickListener(v -> openVoiceSettings());
    download.addView(systemVoice, matchWidthParams());
    root.addView(download);

    setContentView(scrollView);
  }

  private Spinner createLanguageSpinner() {
    Spinner spinner = new Spinner(this);
    List<String> names = new ArrayList<>();
    // Display names are added in the order of languages, so adapter positions match its indices.
    for (String language : languages) names.add(getLanguageName(language));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
        android.R.layout.simple_spinner_item, names);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    return spinner;
  }

  /**
   * Applies the current pair everywhere and must follow every change of fromLanguage or
   * toLanguage.
   */
  private void updateLanguages() {
    prefs.edit().putString("from", fromLanguage).putString("to", toLanguage).apply();
    fromSpinner.setSelection(languages.indexOf(fromLanguage));
    toSpinner.setSelection(languages.indexOf(toLanguage));
    translator = OfflineTranslation.translator(fromLanguage, toLanguage);
    boolean rtl = RTL_LANGUAGES.contains(fromLanguage);
    inputEdit.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    // Sets the text locale of the input field to the source language's locale.
    inputEdit.setTextLocale(new Locale(fromLanguage));
    inputEdit.setHint("Текст: " + getLanguageName(fromLanguage).toLowerCase(new Locale("ru")));
    sourceTextView.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    resultTextView.setTextDirection(RTL_LANGUAGES.contains(toLanguage)
        ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    translateButton.setText("Перевести: " + getLanguageName(fromLanguage) + " → " + getLanguageName(toLanguage));
    refreshUi();
  }

  private void loadLanguageModels(Runnable callback) {
    // The model query is asynchronous; its result is moved onto the UI thread before
    // downloadedLanguages is touched.
    RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class).addOnSuccessListener(models -> runOnUiThread(() -> {
      downloadedLanguages.clear();
      for (TranslateRemoteModel model : models) downloadedLanguages.add(model.getLanguage());
      // A non-null callback replaces refreshUi, so a caller passing one must refresh itself, as
      // onCreate does through updateLanguages.
      if (callback != null) callback.run(); else refreshUi();
    })).addOnFailureListener(error -> runOnUiThread(() -> { if (callback != null) callback.run(); }));
  }

  private void downloadLanguage(String language) {
    if (downloadingLanguages.contains(language)) return;
    downloadingLanguages.add(language);
    refreshUi();
    // The Wi-Fi choice is read once, when the download starts.
    OfflineTranslation.downloadModel(language, wifiOnlyCheck.isChecked())
        .addOnSuccessListener(ignored -> runOnUiThread(() -> {
          downloadingLanguages.remove(language);
          // Marks the code downloaded directly instead of querying the model manager again.
          downloadedLanguages.add(language);
          refreshUi();
        }))
        .addOnFailureListener(error -> runOnUiThread(() -> {
          downloadingLanguages.remove(language);
          refreshUi();
          // Set after refreshUi, because refreshUi overwrites statusView with its own status line.
          statusView.setText(wifiOnlyCheck.isChecked()
              ? "Не удалось скачать: нужен Wi\u2011Fi. Подключитесь к Wi\u2011Fi или снимите галочку «только по Wi\u2011Fi»."
              : "Не удалось скачать. Проверьте интернет и попробуйте ещё раз.");
        }));
  }

  private void deleteLanguage(String language) {
    // Reloads the downloaded set after deletion completes, successful or not; the null callback
    // makes loadLanguageModels call refreshUi.
    OfflineTranslation.deleteModel(language)
        .addOnCompleteListener(ignored -> runOnUiThread(() -> loadLanguageModels(null)));
  }

  private void translateTyped() {
    // Trimmed text is used; an empty field only shows the field error.
    String text = inputEdit.getText().toString().trim();
    if (text.isEmpty()) { inputEdit.setError("Введите текст"); return; }
    // Disabled while translating; refreshUi re-enables it from language readiness on both success
    // and failure.
    translateButton.setEnabled(false);
    statusView.setText("Переводим на телефоне…");
    // Pair captured now, so the saved pair matches the translator used even if the user changes
    // languages before the result arrives.
    String from = fromLanguage, to = toLanguage;
    translator.translate(text)
        .addOnSuccessListener(result -> runOnUiThread(() -> {
          sourceTextView.setText(text);
          resultTextView.setText(result);
          lastSourceText = text;
          lastTranslation = result;
          lastFromLanguage = from;
          lastToLanguage = to;
          refreshUi();
          statusView.setText("Готово — переведено без интернета.");
        }))
        .addOnFailureListener(error -> runOnUiThread(() -> {
          refreshUi();
          statusView.setText("Не удалось перевести. Проверьте, что оба языка скачаны.");
        }));
  }

  private void toggleVoiceInput() {
    // The stop path bumps requestSeq and cancels the session, so no translation or retry continues
    // the loop.
    if (listening) {
      listening = false;
      cancelPendingTranslation();
      if (recognizer != null) {
        recognizer.cancel();
        recognitionActive = false;
      }
      voiceButton.setText("Говорить голосом");
      statusView.setText("Остановлено.");
      return;
    }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 41 is matched in onRequestPermissionsResult, which turns on voice mode when
      // the grant arrives.
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41);
      return;
    }
    listening = true;
    voiceButton.setText("Закончить");
    startRecognition();
  }

  private void startRecognition() {
    // Runs only in voice mode, with no session active and a recognizer present; a retry that fires
    // after stopping therefore does nothing.
    if (!listening || recognitionActive || recognizer == null) return;
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // The source language picks the recognition language through toLocaleTag.
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, toLocaleTag(fromLanguage));
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, toLocaleTag(fromLanguage));
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    try {
      // Set before the call so the catch block can undo it if startListening throws.
      recognitionActive = true;
      recognizer.startListening(intent);
    } catch (RuntimeException error) {
      recognitionActive = false;
      listening = false;
      voiceButton.setText("Говорить голосом");
      statusView.setText("Голос на этом языке без интернета недоступен. Скачайте его в настройках голосового ввода Android.");
    }
  }

  // Partial results are translated after a short pause, superseding earlier pending ones
  private void onRecognitionPartialResults(Bundle partialResults) {
    ArrayList<String> partial =
        partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (partial == null || partial.isEmpty()) return;
    String text = partial.get(0).trim();
    if (text.isEmpty()) return;
    sourceTextView.setText(text);
    // Cancelling also bumps requestSeq, so an earlier partial translation still in flight is
    // dropped; partials "hel" then "hello" within 300 ms translate only "hello".
    cancelPendingTranslation();
    // false: partial translations set no status, start no retry and fail silently.
    pendingRunnable = () -> translateSpoken(text, false);
    mainHandler.postDelayed(pendingRunnable, 300L);
  }

  private void onRecognitionResults(Bundle results) {
    // A results callback ends the session, so the next startRecognition may run.
    recognitionActive = false;
    // Drops a waiting partial translation so the final text wins.
    cancelPendingTranslation();
    ArrayList<String> matches =
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    // An empty or blank final result counts as silence and simply restarts listening.
    if (matches == null || matches.isEmpty() || matches.get(0).trim().isEmpty()) {
      scheduleListenRetry();
      return;
    }
    String text = matches.get(0).trim();
    sourceTextView.setText(text);
    translateSpoken(text, true);
  }

  private void translateSpoken(String text, boolean continueListening) {
    // Each request captures its own number. A callback whose number no longer equals requestSeq is
    // stale: a newer translation started, or cancelPendingTranslation ran.
    int seq = ++requestSeq;
    if (continueListening) statusView.setText("Переводим на телефоне…");
    String from = fromLanguage, to = toLanguage;
    // The pair is captured so lastFromLanguage and lastToLanguage describe the pair used for this
    // text.
    translator.translate(text)
        .addOnSuccessListener(result -> runOnUiThread(() -> {
          if (seq != requestSeq) return;
          lastSourceText = text;
          lastTranslation = result;
          lastFromLanguage = from;
          lastToLanguage = to;
          resultTextView.setText(result);
          // Only final results restart listening, which keeps a single recognition session at a
          // time.
          if (continueListening) {
            statusView.setText("Готово — без интернета.");
            scheduleListenRetry();
          }
        }))
        .addOnFailureListener(error -> runOnUiThread(() -> {
          // Partial-result failures are ignored; only a current final result reports and retries.
          if (seq != requestSeq || !continueListening) return;
          statusView.setText("Перевод не удался. Проверьте, что оба языка скачаны.");
          scheduleListenRetry();
        }));
  }

  private void onRecognitionError(int error) {
    recognitionActive = false;
    cancelPendingTranslation();
    // An error arriving when voice mode is already off only clears the session state.
    if (!listening) return;
    // No match and speech timeout are treated as silence and retried; every other error ends voice
    // mode.
    if (error == SpeechRecognizer.ERROR_NO_MATCH
        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
      scheduleListenRetry();
      return;
    }
    listening = false;
    voiceButton.setText("Говорить голосом");
    statusView.setText(error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
        || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
        ? "Голос на языке «" + getLanguageName(fromLanguage)
            + "» без интернета не скачан. Скачайте его в настройках голосового ввода Android."
        : "Не удалось распознать речь. Проверьте разрешение на микрофон.");
  }

  // Drops the pending partial translation and invalidates translations still in flight
  private void cancelPendingTranslation() {
    if (pendingRunnable != null) {
      mainHandler.removeCallbacks(pendingRunnable);
      pendingRunnable = null;
    }
    // Example: a translation captured seq 5; after this line requestSeq is 6, so its callback
    // returns early.
    requestSeq++;
  }

  private void scheduleListenRetry() {
    if (!listening) return;
    // Waits 450 ms before the next session; startRecognition checks listening again when it fires.
    mainHandler.postDelayed(this::startRecognition, 450L);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the microphone request from toggleVoiceInput is handled here.
    if (requestCode != 41) return;
    // An empty grantResults, as from an interrupted request, is treated as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      listening = true;
      voiceButton.setText("Закончить");
      startRecognition();
    } else {
      statusView.setText("Для голосового перевода нужно разрешение на микрофон.");
    }
  }

  private void refreshUi() {
    // A language is ready when it is English or in downloadedLanguages; both sides must be ready.
    boolean ready = isLanguageReady(fromLanguage) && isLanguageReady(toLanguage);
    translateButton.setEnabled(ready);
    // Voice also needs a working on-device recognizer, so it can stay disabled while text
    // translation works.
    voiceButton.setEnabled(ready && onDeviceAvailable && recognizer != null);
    boolean downloading = downloadingLanguages.contains(fromLanguage)
        || downloadingLanguages.contains(toLanguage);
    downloadButton.setVisibility(ready ? View.GONE : View.VISIBLE);
    downloadButton.setEnabled(!downloading);
    // Lists only the missing names, joined by " и " only when both are missing; with only ru
    // missing the label names ru alone.
    downloadButton.setText(downloading ? "Скачиваем…" : "Скачать: "
        + (isLanguageReady(fromLanguage) ? "" : getLanguageName(fromLanguage))
        + (!isLanguageReady(fromLanguage) && !isLanguageReady(toLanguage) ? " и " : "")
        + (!isLanguageReady(toLanguage) ? getLanguageName(toLanguage) : ""));
    // Overwrites any earlier message, which is why callers set their own status after calling
    // this.
    statusView.setText(ready
        ? (onDeviceAvailable
            ? "Готово — работает без интернета, текстом и голосом."
            : "Готово — перевод текста работает без интернета.")
        : (downloading ? "Скачиваем языки… Это займёт минуту-две."
            : "Чтобы переводить без интернета, один раз скачайте эти языки."));
    refreshLanguageList();
  }

  private void refreshLanguageList() {
    // The list is rebuilt from scratch on every refresh, one row per language.
    languageListLayout.removeAllViews();
    for (String language : languages) {
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(0, dp(6), 0, dp(6));
      // English is shown as built in whatever downloadedLanguages holds.
      String status = "en".equals(language) ? "  ✓ встроен"
          : downloadedLanguages.contains(language) ? "  ✓ скачан"
          : downloadingLanguages.contains(language) ? "  … скачивается" : "";
      TextView name = makeText(getLanguageName(language) + status, 17,
          Color.rgb(30, 42, 35), downloadedLanguages.contains(language));
      row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      // No button for English or for a code being downloaded, so a second download cannot be
      // started from its row.
      if (!"en".equals(language) && !downloadingLanguages.contains(language)) {
        Button action = makeButton(downloadedLanguages.contains(language) ? "Удалить" : "Скачать");
        // State is checked at click time, not when the row was built.
        action.setOnClickListener(v -> {
          if (downloadedLanguages.contains(language)) deleteLanguage(language);
          else downloadLanguage(language);
        });
        row.addView(action);
      }
      languageListLayout.addView(row);
    }
  }

  private void openVoiceSettings() {
    try {
      startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
    } catch (ActivityNotFoundException error) {
      statusView.setText("Откройте настройки Android → Язык и ввод → Голосовой ввод и скачайте нужные языки.");
    }
  }

  private void downloadSelectedLanguages() {
    // Downloads whichever side of the pair is not ready; downloadLanguage skips codes already
    // downloading.
    for (String language : new String[]{fromLanguage, toLanguage}) {
      if (!isLanguageReady(language)) downloadLanguage(language);
    }
  }

  // English is built in and never needs a download
  private boolean isLanguageReady(String language) {
    return "en".equals(language) || downloadedLanguages.contains(language);
  }

  private String pickLanguage(String preferred, String fallback) {
    // The final "ru" is returned without checking it against TranslateLanguage.getAllLanguages().
    if (preferred != null && TranslateLanguage.getAllLanguages().contains(preferred)) return preferred;
    if (TranslateLanguage.getAllLanguages().contains(fallback)) return fallback;
    return "ru";
  }

  private static String getLanguageName(String code) {
    // Russian display name with the first letter upper-cased by Russian rules; an empty name falls
    // back to the raw code.
    String name = new Locale(code).getDisplayLanguage(new Locale("ru"));
    return name.isEmpty() ? code : name.substring(0, 1).toUpperCase(new Locale("ru"))
        + name.substring(1);
  }

  private String toLocaleTag(String language) {
    // Adds a region to the recognizer language; codes not listed are passed bare, e.g. "kk" stays
    // "kk".
    switch (language) {
      case "ru": return "ru-RU";
      case "en": return "en-US";
      case "ar": return "ar-SA";
      case "tr": return "tr-TR";
      case "fa": return "fa-IR";
      case "ur": return "ur-PK";
      case "de": return "de-DE";
      case "zh": return "zh-CN";
      case "ko": return "ko-KR";
      case "fr": return "fr-FR";
      case "es": return "es-ES";
      case "uk": return "uk-UA";
      case "hi": return "hi-IN";
      default: return language;
    }
  }

  private int dp(int value) {
    // Density-scaled pixels: at density 2.75, dp(22) gives round(60.5) = 61.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout.LayoutParams matchWidthParams() {
    // A new object each call, since every view needs its own layout params; each gets a 14 dp top
    // margin.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(14);
    return params;
  }

  private TextView makeText(String text, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    // The int size is taken as sp by setTextSize(float).
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  private Button makeButton(String text) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(16f);
    return button;
  }
}
