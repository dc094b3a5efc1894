package com.aldanix.pokercoachpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String INICIO = "file:///android_asset/index.html";
  private WebView web;

  // ---- VOZ CON EL MOTOR COMPARTIDO ----
  private static final int REQ_MIC = 43;
  private VozMotor motor = null;
  private final android.os.Handler hv = new android.os.Handler(android.os.Looper.getMainLooper());
  private boolean pendienteEnLinea = false, pendienteContinuo = true, pendienteUnaVez = false;
  private boolean reanudarAlVolver = false; // escuchando al salir de la app -> se reanuda solo al volver
  private String idiomaDispositivo = null, infoDispositivo = "sin verificar";
  /**
   * Volatile because the bridge thread writes it and the main thread reads it.
   */
  private volatile String idiomaUsuario = "es"; // fijado desde la web (Voz.idioma)
  private String ttsIdioma = null;
  private TextToSpeech tts = null;
  private boolean ttsOk = false;
  private String ttsPendiente = null, ttsPendienteId = null; // hablar() pedido antes de que cargue el TTS
  private String ttsId = null; // id del utterance hablado (para callar/parar)
  private volatile boolean enPausa = false; // true mientras la app está en segundo plano (evita fugas de voz)
  private volatile boolean completa = false; // modo pantalla completa: persiste y se reaplica al volver a la app

  /** Evento hacia la web: window.__PACVOZ__.ev(tipo, json). Siempre en el hilo de la UI. */
  private void vozEv(final String tipo, final String json) {
    // The guard makes events sent before the page defines the handler a no-op. `json` is inserted
    // raw, so it must be a valid JSON literal.
    final String js = "window.__PACVOZ__ && window.__PACVOZ__.ev && window.__PACVOZ__.ev("
        + JSONObject.quote(tipo) + "," + json + ")";
    // Posted to the WebView so it runs on the UI thread whatever thread produced the event.
    web.post(new Runnable() { public void run() { web.evaluateJavascript(js, null); } });
  }

  /** Crea el motor la primera vez: el reconocedor Android y el reloj viven en esta Activity. */
  private void crearMotor() {
    // Created once; later calls reuse the same motor.
    if (motor != null) return;
    motor = new VozMotor(new VozMotor.Fabrica() {
      public VozMotor.Reco crear(VozMotor.Opcion op, VozMotor m) { return new RecoAndroid(op); }
    }, new VozMotor.Plan() {
      public void despues(long ms, Runnable r) { hv.postDelayed(r, ms); }
    }, new VozMotor.Salida() {
      public void evento(String tipo, String json) { vozEv(tipo, json); }
    }, new VozMotor.Reloj() {
      // `elapsedRealtime` is monotonic, so timing is unaffected by wall-clock changes.
      public long ms() { return android.os.SystemClock.elapsedRealtime(); }
    });
  }

  /** Crea el motor, pide permiso si falta, detecta el idioma en el dispositivo y empieza a escuchar. */
  private void pedirYEscuchar(final boolean enLinea, final boolean continuo, final boolean unaVez) {
    // Saved before the permission check so `onRequestPermissionsResult` can repeat the same
    // request once access is granted.
    pendienteEnLinea = enLinea; pendienteContinuo = continuo; pendienteUnaVez = unaVez;
    crearMotor();
    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      vozEv("estado", "{\"estado\":\"permiso\",\"motor\":null}");
      requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC);
      return;
    }
    // Gives up only when neither the system recognizer nor, on API 33+, the on-device one exists.
    if (!SpeechRecognizer.isRecognitionAvailable(this) &&
        (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this))) {
      vozEv("error", "{\"codigo\":\"sin-reconocedor\",\"mensaje\":"
          + JSONObject.quote("Este teléfono no tiene un servicio de reconocimiento de voz. Instalá o actualizá la app «Google» (o «Speech Services by Google») y volvé a intentar.") + "}");
      return;
    }
    // The runnable reads the `pendiente*` fields when detection finishes, not these parameters. A
    // newer request made meanwhile therefore decides what starts.
    detectarIdiomaDispositivo(new Runnable() { public void run() {
      motor.configurar(idiomaDispositivo, pendienteEnLinea);
      if (pendienteUnaVez) motor.unaVez(); else motor.iniciar(pendienteContinuo);
    } });
  }

  /** Consulta al dispositivo qué idiomas tiene para reconocer SIN conexión y elige el español. */
  private void detectarIdiomaDispositivo(final Runnable listo) {
    // Below API 33 the on-device check is skipped and no device language is set.
    if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
      idiomaDispositivo = null;
      infoDispositivo = "sin reconocimiento en el dispositivo (Android " + Build.VERSION.RELEASE + ")";
      listo.run(); return;
    }
    // Guard shared by the support callback, its error path and the timeout, so `listo` runs
    // exactly once. All three run on the main looper (`getMainExecutor` and `hv`), so a plain
    // array flag is enough.
    final boolean[] hecho = { false };
    final Runnable fin = new Runnable() { public void run() {
      if (hecho[0]) return; hecho[0] = true; listo.run();
    } };
    try {
      final SpeechRecognizer tmp = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
      tmp.checkRecognitionSupport(intentReco("es-AR", true), getMainExecutor(), new RecognitionSupportCallback() {
        public void onSupportResult(RecognitionSupport r) {
          String lang = elegirEspanol(r.getInstalledOnDeviceLanguages());
          infoDispositivo = "instalados " + r.getInstalledOnDeviceLanguages()
              + " · pendientes " + r.getPendingOnDeviceLanguages()
              + " · soportados " + r.getSupportedOnDeviceLanguages();
          // The download is requested only when Spanish is supported but neither installed nor
          // already pending. Repeated checks then do not re-request a download that is under way.
          if (lang == null && elegirEspanol(r.getSupportedOnDeviceLanguages()) != null
              && elegirEspanol(r.getPendingOnDeviceLanguages()) == null) {
            // Soporta el español pero aún no lo bajó: se pide la descarga del modelo.
            try { tmp.triggerModelDownload(intentReco(elegirEspanol(r.getSupportedOnDeviceLanguages()), true));
                  infoDispositivo += " · se pidió descargar el español";
                  vozEv("aviso", "{\"codigo\":\"descarga\",\"mensaje\":"
                      + JSONObject.quote("Android está descargando el español para reconocer sin conexión. Mientras tanto se usa el reconocedor del sistema.") + "}"); }
            catch (Exception ignorada) {}
          }
          idiomaDispositivo = lang;   // null = no hay español instalado en el dispositivo
          // The temporary recognizer is destroyed on every path: result, error, timeout.
          try { tmp.destroy(); } catch (Exception ignorada) {}
          fin.run();
        }
        public void onError(int error) {
          infoDispositivo = "no se pudo verificar el idioma (error " + error + ")";
          idiomaDispositivo = null;
          try { tmp.destroy(); } catch (Exception ignorada) {}
          fin.run();
        }
      });
      // Guardarraíl: si la consulta no responde a tiempo, se sigue sin idioma del dispositivo.
      hv.postDelayed(new Runnable() { public void run() {
        if (!hecho[0]) { infoDispositivo = "la verificación del idioma no respondió";
          idiomaDispositivo = null; try { tmp.destroy(); } catch (Exception ig) {} fin.run(); }
      } }, 2500);
    } catch (Exception e) {
      infoDispositivo = "error al verificar: " + e.getMessage();
      idiomaDispositivo = null; fin.run();
    }
  }

  private static String elegirEspanol(java.util.List<String> idiomas) {
    if (idiomas == null) return null;
    // Exact matches are tried in this preference order, ignoring case, with '_' read as '-'.
    // "es_AR" matches "es-AR", and the list's own string is returned.
    String[] prefs = { "es-AR", "es-419", "es-US", "es-MX", "es-UY", "es-CL", "es-CO", "es-ES", "es" };
    for (String p : prefs)
      for (String l : idiomas)
        if (l != null && l.replace('_', '-').equalsIgnoreCase(p)) return l;
    // Otherwise any entry starting with "es" is taken, e.g. "es-PE".
    for (String l : idiomas) if (l != null && l.toLowerCase(java.util.Locale.ROOT).startsWith("es")) return l;
    return null;
  }

  /** Intent de reconocimiento parametrizado por idioma (reutilizado por escuchar y por la consulta previa). */
  private Intent intentReco(String idioma, boolean sinConexion) {
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    // Si en la web se eligió inglés o portugués, se escucha en ese idioma.
    if ("en".equals(idiomaUsuario)) idioma = "en-US";
    else if ("pt".equals(idiomaUsuario)) idioma = "pt-BR";
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, idioma);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, idioma);
    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, sinConexion);
    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
    // Silence lengths in milliseconds: 2000 to end the utterance, 1500 to consider it possibly
    // ended, and at least 1500 of input.
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L);
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500L);
    return i;
  }

  /** Reconocedor Android: la única pieza específica de Android. Toda la decisión la toma VozMotor. */
  private final class RecoAndroid implements VozMotor.Reco, RecognitionListener {
    private final SpeechRecognizer sr;
    private long ultNivel = 0;
    RecoAndroid(VozMotor.Opcion op) {
      // The on-device recognizer is used only when the option asks for "dispositivo" on API 33+;
      // otherwise the system recognizer is used.
      sr = (op.motor.equals("dispositivo") && Build.VERSION.SDK_INT >= 33)
          ? SpeechRecognizer.createOnDeviceSpeechRecognizer(MainActivity.this)
          : SpeechRecognizer.createSpeechRecognizer(MainActivity.this);
      sr.setRecognitionListener(this);
    }
    public void escuchar(VozMotor.Opcion op) {
      sr.startListening(MainActivity.this.intentReco(op.idioma, op.sinConexion));
    }
    public void cancelar() { try { sr.cancel(); } catch (Exception ig) {} }
    public void destruir() { try { sr.destroy(); } catch (Exception ig) {} }
    /** ¿Sigue siendo el reconocedor vigente? Las devoluciones tardías se tiran (no pisan uno nuevo). */
    private boolean vale() { return motor != null && motor.esActual(this); }
    public void onReadyForSpeech(Bundle p) { if (vale()) motor.onListo(); }
    public void onBeginningOfSpeech() { if (vale()) motor.onInicioHabla(); }
    public void onRmsChanged(float rms) {
      long ahora = android.os.SystemClock.elapsedRealtime();
      // Level events are throttled to one per 120 ms or more. `ultNivel` starts at 0, so the first
      // one always passes.
      if (vale() && ahora - ultNivel > 120) { ultNivel = ahora; motor.onNivel(rms); }
    }
    public void onEndOfSpeech() { if (vale()) motor.onFinHabla(); }
    public void onPartialResults(Bundle p) {
      if (!vale()) return;
      ArrayList<String> hs = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      if (hs != null && !hs.isEmpty()) motor.onParcial(hs.get(0));
    }
    public void onResults(Bundle p) {
      if (!vale()) return;
      ArrayList<String> hs = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      float[] conf = p.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
      // The top hypothesis or null is passed, plus the full list. A missing or non-positive score
      // is passed as -1f.
      motor.onResultado(hs != null && !hs.isEmpty() ? hs.get(0) : null,
          (conf != null && conf.length > 0 && conf[0] > 0) ? conf[0] : -1f, hs);
    }
    public void onError(int err) { if (vale()) motor.onError(err); }
    public void onEvent(int t, Bundle p) {}
    public void onBufferReceived(byte[] buffer) {}
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // An empty result array, such as from a cancelled request, is treated as a denial.
    if (code == REQ_MIC) {
      if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
        pedirYEscuchar(pendienteEnLinea, pendienteContinuo, pendienteUnaVez);
      else
        vozEv("error", "{\"codigo\":9,\"mensaje\":" + JSONObject.quote(
            "Sin permiso de micrófono: habilitalo en Ajustes → Apps → PA Poker Coach PRO → Permisos. "
            + "Los botones siguen funcionando") + "}");
    }
  }

  // ---- CICLO DE VIDA: la voz NUNCA queda suelta con la app en segundo plano ----
  @Override protected void onPause() {
    // Sin audio cuando no se ve la app: pausa el reconocedor y hace callar la voz.
    super.onPause();
    enPausa = true;
    // Resuming on return is armed only if the motor was active when leaving.
    if (motor != null && motor.activo()) { reanudarAlVolver = true; motor.pausar(); }
    vozEv("appPausa", "{}");
    ttsPendiente = null; ttsPendienteId = null;          // no arrancar una frase suelta con la app en fondo
    if (tts != null) tts.stop();
    if (web != null) { web.onPause(); web.pauseTimers(); }   // también la página deja de procesar (CPU/batería)
  }

  @Override protected void onResume() {
    super.onResume();
    enPausa = false;
    if (fac != null) fac.conectar();
    if (web != null) { web.resumeTimers(); web.onResume(); }
    vozEv("appVuelve", "{}");
    if (reanudarAlVolver && motor != null) {             // vuelve a escuchar solo si ya escuchaba al salir
      reanudarAlVolver = false;
      motor.reanudar();
    }
    if (fac != null) fac.conectar();
  }

  @Override protected void onDestroy() {
    if (motor != null) motor.detener();
    if (tts != null) tts.shutdown();
    super.onDestroy();
  }

  // ============ VOZ HABLADA DE LAS RESPUESTAS (TextToSpeech del sistema) ============

  private void hablarTts(final String texto, final String id) {
    // Still emits `hablaFin` so the page is not left waiting for speech that never starts.
    if (enPausa) { finHabla(id); return; }                  // con la app en segundo plano: nunca hablar a escondidas
    // Listening is paused while speaking; `finHabla` resumes it after the delay.
    if (motor != null) motor.pausar();                         // no autoescucharse mientras habla
    if (tts == null) {                                      // primera vez: inicializar el TTS y guardar lo pedido
      ttsPendiente = texto; ttsPendienteId = id;
      tts = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
        public void onInit(int estado) {
          ttsOk = (estado == TextToSpeech.SUCCESS);
          if (ttsOk) {
            ttsIdioma = null;   // forzará elegir acento en hablarTts(...)
            tts.setSpeechRate(1.05f); tts.setPitch(1.0f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
              @Override public void onStart(String id) { vozEv("hablaIni", idJson(id)); }
              @Override public void onRangeStart(String id, int start, int end, int frame) {
                vozEv("hablaRango", "{\"id\":" + JSONObject.quote(id) + ",\"ini\":" + start + ",\"fin\":" + end + "}");
              }
              @Override public void onDone(String id) { finHabla(id); }
              @Override public void onError(String id) { finHabla(id); }
              @Override public void onStop(String id, boolean interrumpido) { finHabla(id); }
            });
            // Pending is cleared before the recursive call so the request is not stored again.
            // `onPause` also clears it, so a phrase asked for before going to background is
            // dropped.
            String p = ttsPendiente, pid = ttsPendienteId; ttsPendiente = null; ttsPendienteId = null;
            if (p != null) hablarTts(p, pid);
          } else {
            vozEv("aviso", "{\"codigo\":\"tts\",\"mensaje\":"
                + JSONObject.quote("El teléfono no tiene voz para hablar: la respuesta se muestra en pantalla.") + "}");
            // Ends the request that triggered initialization, which is the one saved as pending.
            finHabla(id);
          }
        }
      });
      return;  // lo pedido se habla al terminar de inicializar
    }
    if (!ttsOk) { finHabla(id); return; }
    // The language is only set when the web's choice changed. `setLanguage` returns a negative
    // code when a locale is missing or unsupported, which moves on to the next fallback.
    if (!idiomaUsuario.equals(ttsIdioma)) {                 // idioma de la voz según el elegido en la web
      if ("en".equals(idiomaUsuario)) {
        int rc = tts.setLanguage(Locale.US);
        if (rc < 0) rc = tts.setLanguage(Locale.UK);
        if (rc < 0) rc = tts.setLanguage(Locale.ENGLISH);
        if (rc < 0) vozEv("aviso", "{\"codigo\":\"tts-en\",\"mensaje\":"
            + JSONObject.quote("This phone has no English voice installed: install it in Settings > Text-to-speech.") + "}");
      } else if ("pt".equals(idiomaUsuario)) {
        int rc = tts.setLanguage(new Locale("pt", "BR"));
        if (rc < 0) rc = tts.setLanguage(new Locale("pt", "PT"));
        if (rc < 0) rc = tts.setLanguage(new Locale("pt"));
        if (rc < 0) vozEv("aviso", "{\"codigo\":\"tts-pt\",\"mensaje\":"
            + JSONObject.quote("Este telefone não tem voz em português: instale em Configurações > Conversão de texto em voz. O texto continua na tela.") + "}");
      } else {
        int rc = tts.setLanguage(new Locale("es", "AR"));
        if (rc < 0) rc = tts.setLanguage(new Locale("es", "US"));
        // Spanish has no warning; its last fallback is plain "es".
        if (rc < 0) tts.setLanguage(new Locale("es"));
      }
      // Recorded even if every fallback failed, so nothing is retried until the web picks another
      // language.
      ttsIdioma = idiomaUsuario;
    }
    ttsId = id;
    tts.speak(texto, TextToSpeech.QUEUE_FLUSH, new Bundle(), id);     // QUEUE_FLUSH = barge-in: corta lo anterior y habla ya
  }

  private void finHabla(final String id) {
    // Utterance callbacks may arrive off the main thread; posting to `hv` keeps `vozEv` and the
    // motor calls on the UI thread.
    hv.post(new Runnable() { public void run() {
      vozEv("hablaFin", idJson(id));
      if (motor != null) motor.reanudar(1200);   // 1.2 s de espera antes de volver a escuchar
    } });
  }

  /**
   * A null id is sent as an empty string.
   */
  private static String idJson(String id) { return "{\"id\":" + JSONObject.quote(id == null ? "" : id) + "}"; }

  // ---- PUENTE NATIVO: window.PAC_VOZ.* ----
  public class Voz {
    @android.webkit.JavascriptInterface
    public boolean disponible() { return SpeechRecognizer.isRecognitionAvailable(MainActivity.this); }
    @android.webkit.JavascriptInterface
    public void iniciar(final boolean enLinea, final boolean continuo) { hv.post(new Runnable() { public void run() { pedirYEscuchar(enLinea, continuo, false); } }); }
    @android.webkit.JavascriptInterface
    public void unaVez(final boolean enLinea) { hv.post(new Runnable() { public void run() { pedirYEscuchar(enLinea, false, true); } }); }
    @android.webkit.JavascriptInterface
    public void escuchar() { iniciar(false, true); }   // atajo: escucha continua
    @android.webkit.JavascriptInterface
    public void detener() { hv.post(new Runnable() { public void run() { if (motor != null) motor.detener(); if (tts != null) tts.stop(); } }); }
    @android.webkit.JavascriptInterface
    public void idioma(String bcp47) {   // fija el idioma de escucha y de respuesta (pedido desde la web)
      // Any tag starting with "en" or "pt" maps to that language. Everything else, including null,
      // maps to "es": "pt-PT" gives "pt", "fr" gives "es".
      idiomaUsuario = (bcp47 != null && bcp47.toLowerCase(java.util.Locale.ROOT).startsWith("en")) ? "en"
                    : (bcp47 != null && bcp47.toLowerCase(java.util.Locale.ROOT).startsWith("pt")) ? "pt" : "es";
    }
    @android.webkit.JavascriptInterface
    public void callar() {   // el usuario corta el audio hablado
      hv.post(new Runnable() { public void run() {
        // Clears the pending text and the current id, then announces the end directly. Unlike
        // `finHabla`, listening resumes without the 1.2 s delay.
        ttsPendiente = null; String id = ttsId; ttsId = null;
        if (tts != null) tts.stop();
        vozEv("hablaFin", idJson(id));                             // se avisa el fin acá mismo
        if (motor != null) motor.reanudar();
      } });
    }
    @android.webkit.JavascriptInterface
    public void hablar(final String texto) {   // sin id: se genera uno
      hv.post(new Runnable() { public void run() { hablarTts(texto, "pac-" + android.os.SystemClock.elapsedRealtime()); } });
    }
    @android.webkit.JavascriptInterface
    public void hablar2(final String texto, final String id) {   // con el id que manda la web
      hv.post(new Runnable() { public void run() { hablarTts(texto, id); } });
    }
    /** Pausa el micrófono un instante (entre 80 y 1500 ms) sin cerrar el motor y lo reanuda
     *  después, salvo que en ese momento se esté hablando. */
    @android.webkit.JavascriptInterface
    public void pausaCorta(final int ms) {
      hv.post(new Runnable() { public void run() {
        if (motor == null || !motor.activo()) return;
        motor.pausar();
        hv.postDelayed(new Runnable() { public void run() {
          if (motor == null) return;
          // If speech started during the pause, resuming is left to `finHabla`.
          if (tts != null && tts.isSpeaking()) return;
          motor.reanudar();
        } }, Math.max(80, Math.min(1500, ms)));
      } });
    }
    @android.webkit.JavascriptInterface
    public boolean local() { return motor != null && motor.actual() != null && motor.actual().sinConexion; }
    @android.webkit.JavascriptInterface
    public String diagnostico() { try { return diagnosticoJson(); } catch (Exception e) { return "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"; } }
    @android.webkit.JavascriptInterface
    public int version() { return 2; }   // versión del puente
  }

  private String diagnosticoJson() {
    String servicio = null;
    // The setting may be missing or unreadable. `String.valueOf` below turns null into the text
    // "null".
    try { servicio = android.provider.Settings.Secure.getString(getContentResolver(), "voice_recognition_service"); } catch (Exception ig) {}
    boolean perm = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    boolean onDev = Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
    // Hand-built JSON. Strings are quoted, while `motor.diagnostico()` is inserted raw and must be
    // valid JSON.
    return "{"
      + "\"android\":" + JSONObject.quote(Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
      + ",\"equipo\":" + JSONObject.quote(Build.MANUFACTURER + " " + Build.MODEL)
      + ",\"permisoMicrofono\":" + perm
      + ",\"reconocedorSistema\":" + SpeechRecognizer.isRecognitionAvailable(this)
      + ",\"reconocedorEnDispositivo\":" + onDev                                    // Android 13+
      + ",\"servicioPredeterminado\":" + JSONObject.quote(String.valueOf(servicio))
      + ",\"idiomaDispositivo\":" + JSONObject.quote(String.valueOf(idiomaDispositivo))
      + ",\"infoDispositivo\":" + JSONObject.quote(infoDispositivo)                  // qué idiomas tiene y qué decidió
      + ",\"vozHablada\":" + ttsOk
      + ",\"motor\":" + (motor != null ? motor.diagnostico() : "null")
      + "}";
  }

  // ---- COMPRA EN LA APP ----
  private Licencia fac;

  /** Avisa a la página cuando cambia el estado de la compra. */
  private void avisoCompra(final String tipo) {
    final String js = "window.__PAC_COMPRA_EV__ && window.__PAC_COMPRA_EV__({tipo:" + JSONObject.quote(tipo) + "})";
    if (web != null) web.post(new Runnable() { public void run() { web.evaluateJavascript(js, null); } });
  }

  public class Compra {
    @android.webkit.JavascriptInterface
    public String estado() {   // estado de la compra en JSON
      // Any failure reading the license state returns an empty object.
      try {
        JSONObject o = new JSONObject();
        o.put("comprado", fac.comprado());
        o.put("registrado", fac.registrado());
        o.put("pruebaHasta", fac.pruebaHasta());
        o.put("servidor", fac.servidor());
        o.put("pendiente", fac.pendiente());
        // A null price is stored as `JSONObject.NULL` so the key is still present. Putting a plain
        // null would remove it.
        o.put("precio", fac.precio() == null ? JSONObject.NULL : fac.precio());
        o.put("disponible", fac.disponible());
        o.put("u", fac.cuenta());
        return o.toString();
      } catch (Exception e) { return "{}"; }
    }
    @android.webkit.JavascriptInterface
    public void entrar(final String modo) { runOnUiThread(new Runnable() { public void run() { fac.entrar(MainActivity.this, modo); } }); }
    @android.webkit.JavascriptInterface
    public void comprar() { runOnUiThread(new Runnable() { public void run() { fac.comprar(MainActivity.this); } }); }
    @android.webkit.JavascriptInterface
    public void restaurar() { runOnUiThread(new Runnable() { public void run() { fac.restaurar(MainActivity.this); } }); }
    /**
     * Runs directly on the bridge thread, unlike the other purchase calls, which go to the UI
     * thread.
     */
    @android.webkit.JavascriptInterface
    public String actualizacion() { return fac.actualizacion(MainActivity.this); }
    @android.webkit.JavascriptInterface
    public void descargar() { runOnUiThread(new Runnable() { public void run() { fac.descargar(MainActivity.this); } }); }
    @android.webkit.JavascriptInterface
    public void planAnual() { runOnUiThread(new Runnable() { public void run() { fac.planAnual(MainActivity.this); } }); }
    @android.webkit.JavascriptInterface
    public void sitio() { runOnUiThread(new Runnable() { public void run() { fac.sitio(MainActivity.this); } }); }
    /** Sin efecto. */
    @android.webkit.JavascriptInterface
    public void guardarPrueba(int iniMs) {}
  }

  // ---- PANTALLA COMPLETA ----
  // El estado se guarda en SharedPreferences y se reaplica al recuperar el foco (onWindowFocusChanged).
  public class Pantalla {
    @android.webkit.JavascriptInterface
    public boolean esCompleta() { return completa; }
    @android.webkit.JavascriptInterface
    public void completa(final boolean prender) {
      runOnUiThread(new Runnable() { public void run() {
        completa = prender;
        // Persisted so `onCreate` restores it on the next launch.
        getSharedPreferences("pantalla", MODE_PRIVATE).edit().putBoolean("completa", prender).apply();
        fullScreen();
      } });
    }
  }

  // ---- Atrás del sistema ----
  private void atras() {
    // Nivel 1: primero se le pregunta a la web (__PA_ATRAS__) si cerró algo; si no, se navega la página.
    web.evaluateJavascript("(function(){try{return !!(window.__PA_ATRAS__&&window.__PA_ATRAS__());}catch(e){return false;}})()",
      new ValueCallback<String>() {
        public void onReceiveValue(String v) {
          // The callback receives the result JSON-encoded, so only a boolean true arrives as
          // "true". Anything else, including "null", falls through to page navigation.
          if ("true".equals(v)) return;   // ya lo resolvió la web
          atrasPagina();
        }
      });
  }

  // Nivel 2: con parámetros en la URL se vuelve al inicio; si no, se cierra la app.
  private void atrasPagina() {
    String url = web.getUrl();
    // History is cleared after going home so Back cannot return to a page with parameters.
    if (url != null && url.contains("?")) { web.loadUrl(INICIO); web.clearHistory(); }
    else finish();
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Fondo oscuro (de inmediato, antes de que cargue la página): evita el destello blanco al abrir.
    final int BG = Color.rgb(13, 17, 23);
    web = new WebView(this);
    web.setBackgroundColor(BG);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);            // necesario para la app
    s.setDomStorageEnabled(true);            // LocalStorage/Web Storage
    s.setAllowFileAccess(true);              // se necesita para cargar file:///android_asset/index.html
    s.setAllowContentAccess(false);          // que la web NO abra content:// del sistema
    s.setAllowFileAccessFromFileURLs(false);   // JS de un archivo local NO lee otros archivos
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setGeolocationEnabled(false);          // no pide ubicación
    s.setSaveFormData(false);                // no guarda datos de formularios
    WebView.setWebContentsDebuggingEnabled(false); // sin depuración remota
    s.setMediaPlaybackRequiresUserGesture(true); // audio/video solo por gesto del usuario
    s.setSupportZoom(false);
    s.setTextZoom(100);

    web.setWebChromeClient(new WebChromeClient());
    web.addJavascriptInterface(new Voz(), "PAC_VOZ");       // puente de voz
    web.addJavascriptInterface(new Compra(), "PAC_COMPRA"); // puente de compra
    web.addJavascriptInterface(new Pantalla(), "PAC_PANTALLA"); // puente de pantalla completa
    // Read before `fullScreen()` runs and before the page can ask `esCompleta`.
    completa = getSharedPreferences("pantalla", MODE_PRIVATE).getBoolean("completa", false);
    web.setWebViewClient(new WebViewClient() {
      // Solo navega dentro de los assets: cualquier otro enlace se ignora.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest rq) {
        // Returning true cancels the navigation; only asset URLs are allowed to load.
        return !rq.getUrl().toString().startsWith("file:///android_asset/");
      }
      // Bloquea todo subrecurso que no sea de los assets, blob: o data: (la app es local).
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest rq) {
        String u = rq.getUrl().toString();
        // Null lets the WebView load the request normally; everything else gets an empty 403
        // response.
        if (u.startsWith("file:///android_asset/") || u.startsWith("blob:") || u.startsWith("data:")) return null;
        return new WebResourceResponse("text/plain", "utf-8", 403, "Bloqueado", null,
            new java.io.ByteArrayInputStream(new byte[0]));
      }
    });

    // Contenedor con fondo oscuro: el WebView queda dentro de las áreas seguras del sistema (notch, barras).
    FrameLayout cont = new FrameLayout(this);
    cont.setBackgroundColor(BG);
    cont.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    cont.setOnApplyWindowInsetsListener(new android.view.View.OnApplyWindowInsetsListener() {
      public WindowInsets onApplyWindowInsets(android.view.View v, WindowInsets insets) {
        @SuppressWarnings("deprecation")
        int l = insets.getSystemWindowInsetLeft(), t = insets.getSystemWindowInsetTop();
        @SuppressWarnings("deprecation")
        int r = insets.getSystemWindowInsetRight(), bo = insets.getSystemWindowInsetBottom();
        // Each side uses the larger of the system bar inset and the cutout safe inset.
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {   // con recorte en pantalla: considerarlo
          l = Math.max(l, insets.getDisplayCutout().getSafeInsetLeft());
          t = Math.max(t, insets.getDisplayCutout().getSafeInsetTop());
          r = Math.max(r, insets.getDisplayCutout().getSafeInsetRight());
          bo = Math.max(bo, insets.getDisplayCutout().getSafeInsetBottom());
        }
        v.setPadding(l, t, r, bo);   // el juego queda entre las áreas seguras; el resto se ve del color del fondo
        // Insets are returned unconsumed.
        return insets;
      }
    });
    setContentView(cont);

    // Recorte de pantalla (notch): que el contenido se extienda detrás en los bordes cortos.
    if (Build.VERSION.SDK_INT >= 28)
      getWindow().getAttributes().layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // pantalla prendida mientras se juega
    fullScreen();

    // ---- LICENCIA ----
    fac = new Licencia(this, new Licencia.Aviso() {
      public void cambio(String tipo) { avisoCompra(tipo); }
    });
    fac.conectar();

    // Atrás en Android 13+ (predictive back).
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          new android.window.OnBackInvokedCallback() { public void onBackInvoked() { atras(); } });
    }

    if (b != null) web.restoreState(b);   // restaurar la navegación; si es la primera vez, cargar el inicio
    else web.loadUrl(INICIO);
    // Si la app se abrió con un enlace de activación, activar la licencia.
    if (fac.esEnlace(getIntent())) fac.activar(getIntent());
  }

  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Updated so `getIntent()` returns the latest link.
    setIntent(i);
    if (fac != null && fac.esEnlace(i)) fac.activar(i);
  }

  /** Aplica el modo de pantalla: en pantalla completa oculta la barra de estado y la de navegación
      (reaparecen un instante con un gesto); en modo normal las deja visibles. */
  private void fullScreen() {
    final Window win = getWindow();
    win.setStatusBarColor(Color.rgb(13, 17, 23));
    win.setNavigationBarColor(Color.rgb(13, 17, 23));
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController c = win.getInsetsController();
      if (c != null) {
        // The mask clears both light-appearance flags, giving light icons on the dark bars.
        c.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS); // íconos claros
        if (completa) {
          // Hidden bars reappear briefly on a swipe and hide again.
          c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
          c.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());   // normal: quedan visibles
        }
      }
    } else {
      if (completa) win.getDecorView().setSystemUiVisibility(
          android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
              | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      else win.getDecorView().setSystemUiVisibility(
          android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);   // modo normal: barras visibles
    }
  }
  /**
   * Reapplied on every focus gain, since the system may show the bars again after dialogs or other
   * apps.
   */
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) fullScreen(); }

  // Al rotar/recrear, conservar la navegación en vez de recargar la página.
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Paired with `restoreState` in `onCreate`.
    web.saveState(out);
  }

  // Atrás genérico: delega en atras(), igual que el callback de Android 13+.
  @Override public void onBackPressed() { atras(); }
}
