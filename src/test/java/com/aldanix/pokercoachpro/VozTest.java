/*
 * Robolectric tests of the PAC_VOZ bridge, called the way the page calls it, with shadow
 * SpeechRecognizer and TextToSpeech playing the phone's part. arrancar prepares the environment
 * before building the activity: it disables on-device recognition, can register a service that
 * answers the recognition interface, and can grant microphone permission. Tests then fire
 * recognizer and speech callbacks by hand and check the scripts sent to the page. p.correr and
 * p.pasar move the main looper and its clock so delayed restarts can be seen.
 */
package com.aldanix.pokercoachpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** La voz por el puente PAC_VOZ, como la llama la página (trabajos 6-10). */
@RunWith(RobolectricTestRunner.class)
public class VozTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private ActivityController<MainActivity> c;
    private Pagina p;
    private MainActivity.Voz voz;

    /** La app arrancada, con o sin servicio de reconocimiento en el teléfono y permiso de micrófono;
     *  sin reconocimiento en el dispositivo. */
    private void arrancar(boolean reconocedor, boolean permiso) {
        Application app = RuntimeEnvironment.getApplication();
        // Every test starts without on-device recognition; a test that needs it turns it on after
        // arrancar.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        if (reconocedor) {
            ComponentName cn = new ComponentName("com.example.voz", "Reconocedor");
            ShadowPackageManager pm = shadowOf(app.getPackageManager());
            // Registering a service with the recognition intent filter is what makes a recognizer
            // look available.
            pm.addServiceIfNotPresent(cn);
            pm.addIntentFilterForService(cn, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
        if (permiso) shadowOf(app).grantPermissions(MIC);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        p = new Pagina(c.get());
        voz = (MainActivity.Voz) p.puente("PAC_VOZ");
    }

    /**
     * Each new round creates a new recognizer, so the latest one is the live one.
     */
    private static SpeechRecognizer ultimo() { return ShadowSpeechRecognizer.getLatestSpeechRecognizer(); }
    private static ShadowSpeechRecognizer reco() { return shadowOf(ultimo()); }

    private static Bundle resultados(String... textos) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(textos)));
        return b;
    }

    private TextToSpeech ttsListo() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech is only usable after the init listener fires; calling it with SUCCESS and running
        // the looper releases queued speech.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // lo que hace el teléfono
        p.correr();
        return tts;
    }

    @Test public void escucharPidePermisoYEntregaLoOido() {
        arrancar(true, false);
        // Without the permission, starting emits the permiso state and requests the microphone
        // instead of listening.
        voz.iniciar(false, true);
        assertTrue(p.llego("{\"estado\":\"permiso\""));
        assertArrayEquals(new String[] { MIC }, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
        c.get().onRequestPermissionsResult(43, new String[] { MIC }, new int[] { PackageManager.PERMISSION_DENIED });
        // A denial is reported with code 9, the code the motor treats as final.
        assertTrue(p.llego("(\"error\",{\"codigo\":9,"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        // After the grant, the result callback starts listening, so the next triggers reach the
        // new recognizer.
        c.get().onRequestPermissionsResult(43, new String[] { MIC }, new int[] { PackageManager.PERMISSION_GRANTED });
        p.correr();
        reco().triggerOnReadyForSpeech(new Bundle());
        reco().triggerOnPartialResults(resultados("subo"));
        reco().triggerOnResults(resultados("subo tres", "sube tres"));
        p.correr();
        assertTrue(p.llego("{\"estado\":\"escuchando\",\"motor\":\"sistema\"}"));
        assertTrue(p.llego("(\"parcial\",{\"texto\":\"subo\"}"));
        // The first text becomes the result and the whole list becomes the alternatives; the
        // bundle has no confidence scores, and -1.0 is expected.
        assertTrue(p.llego("(\"resultado\",{\"texto\":\"subo tres\",\"confianza\":-1.0,\"alternativas\":[\"subo tres\",\"sube tres\"]}"));
        assertTrue(voz.disponible());
    }

    @Test public void sinReconocedorLoDice() {
        arrancar(false, true);
        assertFalse(voz.disponible());
        voz.unaVez(false);
        // With no recognition service, disponible is false, and a listen attempt reports
        // sin-reconocedor instead of starting.
        assertTrue(p.llego("{\"codigo\":\"sin-reconocedor\""));
    }

    @Test public void usaElEspanolDelDispositivoOPideDescargarlo() {
        arrancar(true, true);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        voz.escuchar();
        p.correr();
        // When the installed on-device languages include a Spanish one, that tag is used as is and
        // offline is preferred, so local is true.
        reco().triggerSupportResult(new RecognitionSupport.Builder()
                .setInstalledOnDeviceLanguages(Arrays.asList("en-US", "es_US")).build());
        p.correr();
        Intent i = reco().getLastRecognizerIntent();
        assertEquals("es_US", i.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(i.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        assertTrue(voz.local());

        voz.escuchar();
        p.correr();
        reco().triggerSupportResult(new RecognitionSupport.Builder()
                .setSupportedOnDeviceLanguages(Arrays.asList("es-ES")).build());
        p.correr();
        // Spanish that is supported but not installed triggers the descarga notice and a fallback
        // to the system recognizer in es-AR.
        assertTrue(p.llego("{\"codigo\":\"descarga\""));
        assertEquals("es-AR", reco().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertFalse(voz.local());
    }

    @Test public void pausaCortaYSalirDeLaAppPausanLaEscucha() {
        arrancar(true, true);
        voz.escuchar();
        p.correr();
        SpeechRecognizer primero = ultimo();
        voz.pausaCorta(500);
        p.correr();
        // A short pause destroys the current recognizer at once and reports pausa; after 500 ms of
        // looper time a new one is created.
        assertTrue(shadowOf(primero).isDestroyed());
        assertTrue(p.llego("{\"estado\":\"pausa\""));
        p.pasar(500);
        SpeechRecognizer segundo = ultimo();
        assertNotSame(primero, segundo);

        // Pausing the activity notifies the page and destroys the recognizer; resuming notifies it
        // again and starts a fresh one.
        c.pause();
        assertTrue(p.llego("(\"appPausa\""));
        assertTrue(shadowOf(segundo).isDestroyed());
        c.resume();
        assertTrue(p.llego("(\"appVuelve\""));
        assertNotSame(segundo, ultimo());
        assertTrue(reco().getLastRecognizerIntent() != null);
    }

    @Test public void idiomaCambiaLaEscuchaYAvisaSiNoHayVoz() {
        arrancar(true, true);
        voz.idioma("en-GB");
        voz.escuchar();
        p.correr();
        // A request for en-GB is expected to listen in en-US.
        assertEquals("en-US", reco().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        voz.hablar2("raise", "r1");
        p.correr();
        ttsListo();
        // With no English voice, speaking reports tts-en once speech is ready.
        assertTrue(p.llego("{\"codigo\":\"tts-en\""));
    }

    @Test public void hablaPausandoLaEscuchaYLaRetoma() {
        arrancar(true, true);
        voz.escuchar();
        p.correr();
        SpeechRecognizer oyendo = ultimo();
        voz.hablar2("Subí tres", "r1");
        p.correr();
        // Speaking releases the recognizer before the utterance starts.
        assertTrue(shadowOf(oyendo).isDestroyed());
        TextToSpeech tts = ttsListo();
        assertEquals("Subí tres", shadowOf(tts).getLastSpokenText());
        UtteranceProgressListener l = shadowOf(tts).getUtteranceProgressListener();
        l.onStart("r1");
        // Progress callbacks reach the page as hablaIni, hablaRango with start and end, and
        // hablaFin, each keyed by utterance id.
        l.onRangeStart("r1", 0, 4, 0);
        l.onDone("r1");
        p.correr();
        assertTrue(p.llego("(\"hablaIni\",{\"id\":\"r1\"}"));
        assertTrue(p.llego("(\"hablaRango\",{\"id\":\"r1\",\"ini\":0,\"fin\":4}"));
        assertTrue(p.llego("(\"hablaFin\",{\"id\":\"r1\"}"));
        p.pasar(1000);
        // 1000 ms after speaking ends the recognizer is unchanged; by 1300 ms a new one exists.
        assertSame(oyendo, ultimo());          // todavía no: espera 1,2 s
        p.pasar(300);
        assertNotSame(oyendo, ultimo());

        SpeechRecognizer otra = ultimo();
        voz.hablar2("Pasá", "r2");
        p.correr();
        // callar stops speech, still sends hablaFin for the cut utterance, and resumes listening
        // with no delay.
        voz.callar();
        p.correr();
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(p.llego("(\"hablaFin\",{\"id\":\"r2\"}"));
        assertNotSame(otra, ultimo());         // callar retoma la escucha sin esperar
    }

    @Test public void diagnosticoEsUnObjetoJson() throws Exception {
        arrancar(true, true);
        // version is expected to be 2, and motor is null before any listening starts.
        assertEquals(2, voz.version());
        assertTrue(new JSONObject(voz.diagnostico()).isNull("motor"));
        voz.escuchar();
        p.correr();
        JSONObject d = new JSONObject(voz.diagnostico());
        // Once listening starts, the motor object reports an active session on the system option.
        assertTrue(d.getBoolean("permisoMicrofono"));
        JSONObject m = d.getJSONObject("motor");
        assertTrue(m.getBoolean("activo"));
        assertEquals("sistema", m.getString("motor"));
        assertFalse(voz.local());
    }
}
