/*
 * Robolectric tests of MainActivity as the page sees it. They cover the start page loaded from
 * assets with its JavaScript bridges and screen-on flag, which URLs the WebView client lets
 * through, how the back button defers to the page, and that recreation keeps the loaded URL. They
 * also check that the fullscreen choice persists across activities and cover the trial counter in
 * Prueba. Each test builds a fresh activity and reaches its WebView through Pagina.
 */
package com.aldanix.pokercoachpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Arranque, página local, atrás, recreación, pantalla completa (trabajos 1-5) y Prueba (16). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The start page every navigation check compares against; a query string is added to tell
     * loads apart.
     */
    private static final String INICIO = "file:///android_asset/index.html";

    @Test public void arrancaLaPaginaConSusPuentes() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Pagina p = new Pagina(a);
        assertEquals(INICIO, shadowOf(p.web).getLastLoadedUrl());
        assertEquals(Color.rgb(13, 17, 23), shadowOf(p.web).getBackgroundColor());
        assertNotNull(a.getAssets().open("index.html"));
        assertTrue(p.puente("PAC_VOZ") instanceof MainActivity.Voz);
        assertTrue(p.puente("PAC_COMPRA") instanceof MainActivity.Compra);
        assertTrue(p.puente("PAC_PANTALLA") instanceof MainActivity.Pantalla);
        // The keep-screen-on flag must already be set on the window once setup finishes.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test public void soloNavegaDentroDeLosAssets() {
        Pagina p = new Pagina(Robolectric.setupActivity(MainActivity.class));
        WebViewClient c = shadowOf(p.web).getWebViewClient();
        // false means the WebView handles the load itself: the start page with a query stays in
        // the app, while an outside page is taken over by the client.
        assertFalse(c.shouldOverrideUrlLoading(p.web, pedido(INICIO + "?mano=2")));
        assertTrue(c.shouldOverrideUrlLoading(p.web, pedido("https://otro.example/")));
        // A null return lets the request load normally; asset, blob and data URLs pass, while
        // remote URLs and files outside the assets get a 403 response.
        assertNull(c.shouldInterceptRequest(p.web, pedido("file:///android_asset/app.js")));
        assertNull(c.shouldInterceptRequest(p.web, pedido("blob:file:///1234")));
        assertNull(c.shouldInterceptRequest(p.web, pedido("data:text/plain,hola")));
        assertEquals(403, c.shouldInterceptRequest(p.web, pedido("https://cdn.example/x.js")).getStatusCode());
        assertEquals(403, c.shouldInterceptRequest(p.web, pedido("file:///sdcard/x.html")).getStatusCode());
    }

    @Test public void atrasPreguntaALaPaginaYDespuesVuelveOCierra() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Pagina p = new Pagina(c.get());
        p.web.loadUrl(INICIO + "?mano=3");
        // Back first evaluates JavaScript in the page, and the callback value decides; true means
        // the page handled it, so the URL and the activity stay as they were.
        c.get().onBackPressed();
        shadowOf(p.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");   // la página cerró algo
        assertEquals(INICIO + "?mano=3", shadowOf(p.web).getLastLoadedUrl());
        assertFalse(c.get().isFinishing());

        c.get().onBackPressed();
        // false sends the WebView back to the start page and clears its history, still without
        // finishing.
        shadowOf(p.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(INICIO, shadowOf(p.web).getLastLoadedUrl());
        assertTrue(shadowOf(p.web).wasClearHistoryCalled());
        assertFalse(c.get().isFinishing());

        c.get().onBackPressed();
        // Any other answer, here null, finishes the activity.
        shadowOf(p.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(c.get().isFinishing());
    }

    @Test public void alRecrearseConservaLaNavegacion() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Pagina antes = new Pagina(c.get());
        antes.web.loadUrl(INICIO + "?mano=7");
        // Pushing the entry makes the shadow report the loaded URL, which is what recreation must
        // restore instead of the start page.
        shadowOf(antes.web).pushEntryToHistory(INICIO + "?mano=7");   // la página cargó
        c.recreate();
        Pagina p = new Pagina(c.get());
        assertEquals(INICIO + "?mano=7", p.web.getUrl());   // restaurada, no el inicio otra vez
    }

    @Test public void pantallaCompletaSeRecuerda() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Pantalla pan = (MainActivity.Pantalla) new Pagina(a).puente("PAC_PANTALLA");
        assertFalse(pan.esCompleta());
        pan.completa(true);
        // Running the main looper applies the change posted by completa before esCompleta is
        // checked.
        new Pagina(a).correr();
        assertTrue(pan.esCompleta());

        // A new activity reads the saved choice and sets swipe-to-show system bars.
        MainActivity otra = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((MainActivity.Pantalla) new Pagina(otra).puente("PAC_PANTALLA")).esCompleta());
        WindowInsetsController w = otra.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, w.getSystemBarsBehavior());
    }

    @Test public void pruebaCuentaSoloHaciaArribaHasta20() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Prueba pr = new Prueba(ctx);
        // Trace: -3 leaves 0; 7 then 5 leaves 7 because the count never goes down; 25 is capped at
        // 20; a new Prueba on the same context reads the stored 20.
        pr.guardar(-3);
        assertEquals(0, pr.usadas());
        pr.guardar(7);
        pr.guardar(5);
        assertEquals(7, pr.usadas());
        pr.guardar(25);
        assertEquals(20, pr.usadas());
        assertEquals(20, new Prueba(ctx).usadas());

        final int[] veces = { 0 };
        pr.sincronizar(new Prueba.Listo() { public void ok() { veces[0]++; } });
        // Polls up to 100 times, idling the main looper and sleeping 20 ms, until ok has run; the
        // callback must fire exactly once and leave the count at 20.
        for (int i = 0; i < 100 && veces[0] == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        assertEquals(1, veces[0]);
        assertEquals(20, pr.usadas());
    }

    /**
     * Minimal request for the client callbacks: a main-frame GET with no gesture, no redirect and
     * null headers.
     */
    static WebResourceRequest pedido(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
