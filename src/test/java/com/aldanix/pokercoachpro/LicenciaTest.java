/*
 * Robolectric tests of the PAC_COMPRA bridge and the activation link, run against a stub site
 * started as a separate Java process on the port taken from the pacoachpro.base property. The site
 * serves a version file written under target, and tests rewrite that file to change what the
 * update check returns. One process is shared by the class: sitioArriba starts it once, and
 * sitioAbajo stops it after the class or mid-test to cut connectivity, after which sitioArriba can
 * start it again. Browser opens are read back from the shadow's next started activity, and page
 * events through Pagina.
 */
package com.aldanix.pokercoachpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Licencia y sitio por el puente PAC_COMPRA y el enlace de activación (trabajos 11-15),
 *  contra el sitio de prueba de stubs/, que arrancan estos tests. */
@RunWith(RobolectricTestRunner.class)
public class LicenciaTest {
    /**
     * Every expected browser URL is built from this base, and the stub's port is parsed from it.
     */
    private static final String BASE = System.getProperty("pacoachpro.base");
    /**
     * Token for activation links that reach the site, unlike the short one that is refused before
     * any request.
     */
    private static final String TOKEN = "abcdefghij0123456789_-XY";
    /**
     * Written by version and read by the stub; a file left by an earlier run is reused as is.
     */
    private static final Path VERSION = Path.of("target", "version-prueba.json");
    private static Process sitio;

    /** Arranca stubs/SitioPrueba.java en el puerto de pacoachpro.base (crea también el almacén de confianza). */
    private static void sitioArriba() throws Exception {
        // Returns at once if the process is already up, so every test can call it.
        if (sitio != null) return;
        if (!Files.exists(VERSION)) version(true, "/comprar/plan/coach-anual");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The stub receives the directory of the configured trust store.
        String llaves = new File(System.getProperty("javax.net.ssl.trustStore")).getParent();
        sitio = new ProcessBuilder(java, "stubs/SitioPrueba.java", String.valueOf(URI.create(BASE).getPort()),
                VERSION.toString(), llaves).redirectErrorStream(true).start();
        // Merged output is read line by line until a line starts with listo; if the stream ends
        // first the process has died and the test fails.
        BufferedReader r = new BufferedReader(new InputStreamReader(sitio.getInputStream(), StandardCharsets.UTF_8));
        String linea;
        while ((linea = r.readLine()) != null && !linea.startsWith("listo")) { }
        if (linea == null) fail("no arrancó el sitio de prueba");
    }

    @AfterClass public static void sitioAbajo() throws Exception {
        // Clearing sitio lets a later sitioArriba start a fresh process.
        if (sitio != null) { sitio.destroy(); sitio.waitFor(); sitio = null; }
    }

    private static void version(boolean anualOn, String href) throws Exception {
        // Writes the version code and name plus the annual plan switch, price and link that the
        // stub serves.
        Files.writeString(VERSION, "{\"android\":{\"versionCode\":170,\"version\":\"1.7.0\"},"
                + "\"anual\":{\"on\":" + anualOn + ",\"precio\":\"US$ 49\",\"href\":\"" + href + "\"}}");
    }

    private static Intent enlace(String token) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("pacoachpro://activar?t=" + token));
    }

    private static MainActivity.Compra compra(Pagina p) { return (MainActivity.Compra) p.puente("PAC_COMPRA"); }

    private static String abierto(MainActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // opened since the previous call, and null when nothing was opened.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getAction() + " " + i.getData();
    }

    @Test public void estadoSinCuenta() throws Exception {
        Pagina p = new Pagina(Robolectric.setupActivity(MainActivity.class));
        // With empty preferences the state is not bought, not registered, with an empty user, a
        // zero trial end and a null price.
        JSONObject o = new JSONObject(compra(p).estado());
        assertFalse(o.getBoolean("comprado"));
        assertFalse(o.getBoolean("registrado"));
        assertEquals("", o.getString("u"));
        assertEquals(0, o.getLong("pruebaHasta"));
        assertTrue(o.isNull("precio"));
    }

    @Test public void enlacesDelSitioEnElNavegador() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Pagina p = new Pagina(a);
        MainActivity.Compra c = compra(p);
        c.entrar("ingresar");
        assertEquals("android.intent.action.VIEW " + BASE + "/coach-pro/entrar?origen=android&cuenta=ingresar", abierto(a));
        c.entrar("crear");
        assertEquals("android.intent.action.VIEW " + BASE + "/coach-pro/entrar?origen=android", abierto(a));
        c.comprar();
        assertEquals("android.intent.action.VIEW " + BASE + "/coach-pro/comprar?origen=android", abierto(a));
        c.restaurar();
        assertEquals("android.intent.action.VIEW " + BASE + "/coach-pro/activar?origen=android&cuenta=ingresar", abierto(a));
        c.descargar();
        assertEquals("android.intent.action.VIEW " + BASE + "/coach-pro/descargar?origen=android-actualizar", abierto(a));
        c.sitio();
        assertEquals("android.intent.action.VIEW " + BASE + "/", abierto(a));
        // correr returns every script sent so far, so this counts across the whole test; exactly
        // four carry the abierta event.
        assertEquals(4, p.correr().stream().filter(j -> j.contains("{tipo:\"abierta\"}")).count());

        // With activity checks on, no browser resolves the intent, and comprar must report an
        // error to the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // sin navegador
        c.comprar();
        assertTrue(p.llego("{tipo:\"error\"}"));
    }

    @Test public void enlaceDeActivacion() throws Exception {
        sitioArriba();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, enlace("corto")).setup();
        Pagina p = new Pagina(c.get());
        // A short token is refused locally: an error arrives and no estado does, so the site was
        // never asked.
        assertTrue(p.llego("{tipo:\"error\"}"));
        assertFalse(p.llego("{tipo:\"estado\"}"));   // ni se preguntó al sitio

        c.newIntent(enlace(TOKEN));
        // A valid token reaches the site and yields estado and then nada, and the account stays
        // unregistered.
        assertTrue(p.llego("{tipo:\"estado\"}"));
        p.esperar("{tipo:\"nada\"}");
        assertFalse(new JSONObject(compra(p).estado()).getBoolean("registrado"));

        // With the site stopped, the same link must end in sinconexion.
        sitioAbajo();
        c.newIntent(enlace(TOKEN));
        p.esperar("{tipo:\"sinconexion\"}");
    }

    @Test public void cuentaRechazadaSeBorra() throws Exception {
        sitioArriba();
        // Seeds a saved token, user and expiry so the app starts registered; once the site
        // answers, the test expects the user cleared and the account unregistered.
        RuntimeEnvironment.getApplication().getSharedPreferences("licencia_aldanix", Context.MODE_PRIVATE).edit()
                .putString("t", TOKEN).putString("u", "0123456789abcdef").putLong("hasta", 1L).apply();
        Pagina p = new Pagina(Robolectric.setupActivity(MainActivity.class));
        assertTrue(new JSONObject(compra(p).estado()).getBoolean("registrado"));
        p.esperar("{tipo:\"estado\"}");
        JSONObject o = new JSONObject(compra(p).estado());
        assertFalse(o.getBoolean("registrado"));
        assertEquals("", o.getString("u"));
    }

    @Test public void actualizacionYPlanAnual() throws Exception {
        version(true, "https://otro.example/pagar");
        sitioArriba();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Compra c = compra(new Pagina(a));
        // actualizacion answers {} until the background check finishes, hence the polling helper.
        assertEquals("{}", c.actualizacion());
        JSONObject o = new JSONObject(esperarActualizacion(c));
        assertEquals(166, o.getInt("instalada"));
        assertEquals(170, o.getInt("ultima"));
        assertEquals("1.7.0", o.getString("version"));
        // Although the file names an outside link, the test expects the site path back, and
        // planAnual opens it on the base URL.
        assertEquals("/comprar/plan/coach-anual", o.getJSONObject("anual").getString("href"));
        c.planAnual();
        assertEquals("android.intent.action.VIEW " + BASE + "/comprar/plan/coach-anual", abierto(a));

        // The file is rewritten while the stub runs; a new activity must see the plan switched
        // off, and planAnual must open nothing.
        version(false, "/comprar/plan/otro");
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Compra cb = compra(new Pagina(b));
        cb.actualizacion();
        assertFalse(new JSONObject(esperarActualizacion(cb)).getJSONObject("anual").getBoolean("on"));
        cb.planAnual();
        assertNull(abierto(b));
    }

    private static String esperarActualizacion(MainActivity.Compra c) throws InterruptedException {
        // Polls up to 1000 times at 20 ms intervals, about 20 s, before failing.
        for (int i = 0; i < 1000; i++) {
            String s = c.actualizacion();
            if (!s.equals("{}")) return s;
            Thread.sleep(20);
        }
        fail("sin actualización");
        return null;
    }
}
