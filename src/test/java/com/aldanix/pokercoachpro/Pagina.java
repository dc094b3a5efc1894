/*
 * Test helper that gives tests the page's view of MainActivity. It finds the WebView as the first
 * child of the content view's first child, and it reads bridges and sent scripts from the
 * WebView's Robolectric shadow. Every read first drains the main looper, so work already posted is
 * counted.
 */
package com.aldanix.pokercoachpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;

/** Lo que ve la página: el WebView de la app y cada JavaScript que la app le manda. */
final class Pagina {
    final WebView web;

    Pagina(Activity a) {
        // Relies on the layout holding a container with the WebView first; a different view tree
        // breaks every test.
        ViewGroup cont = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) cont.getChildAt(0);
    }

    Object puente(String nombre) { return shadowOf(web).getJavascriptInterface(nombre); }

    /** Corre lo que ya toca en el hilo principal y devuelve todo lo enviado a la página. */
    List<String> correr() {
        shadowOf(Looper.getMainLooper()).idle();
        WebViewAnotado w = Shadow.extract(web);
        // Copying under the list's lock gives a snapshot that later appends do not change.
        synchronized (w.js) { return new ArrayList<>(w.js); }
    }

    /** Avanza el reloj ms milisegundos. */
    List<String> pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return correr();
    }

    /** Espera (hilos de la app en segundo plano) a que llegue a la página un JavaScript con este texto. */
    String esperar(String texto) throws InterruptedException {
        // Waits at most 20 s of wall time, rechecking every 20 ms, then fails listing every script
        // sent.
        long fin = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fin) {
            for (String j : correr()) if (j.contains(texto)) return j;
            Thread.sleep(20);
        }
        fail("no llegó " + texto + " en " + correr());
        return null;
    }

    /**
     * Checks once, with no waiting.
     */
    boolean llego(String texto) {
        for (String j : correr()) if (j.contains(texto)) return true;
        return false;
    }
}
