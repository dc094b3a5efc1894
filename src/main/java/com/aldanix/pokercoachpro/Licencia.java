package com.aldanix.pokercoachpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Suscripción/licencia de la app (acceso por cuenta del sitio).
 */
public final class Licencia {

    public interface Aviso { void cambio(String estado); }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    private final Context ctx;
    private final SharedPreferences pref;
    private final Aviso aviso;
    /**
     * These fields are written by background threads and read from the caller's thread.
     */
    private volatile boolean verificando = false;
    private volatile String actu = null;     // JSON {instalada, ultima, version, anual:{on,precio,href}}
    private volatile boolean actuBuscando = false;
    private volatile String anualHref = null; // href de la compra anual (lo provee el servidor, uso interno)

    public Licencia(Context ctx, Aviso aviso) {
        // The application context is kept so that this object does not hold on to the Context it
        // was given.
        this.ctx = ctx.getApplicationContext();
        this.aviso = aviso;
        this.pref = this.ctx.getSharedPreferences("licencia_aldanix", Context.MODE_PRIVATE);
    }

    public boolean disponible() { return true; }

    /** Ya vinculó una cuenta (tiene token). */
    public boolean registrado() { return pref.getString("t", null) != null; }

    /** Plan pagado según la última verificación, y con la cuenta vinculada. */
    public boolean comprado() { return pref.getBoolean("comprado", false) && registrado(); }

    /** Momento (epoch ms) hasta el que dura la prueba; 0 si no hay prueba o no hay cuenta vinculada. */
    public long pruebaHasta() { return registrado() ? pref.getLong("hasta", 0) : 0; }

    /** Hora del servidor (epoch ms) del último chequeo. */
    public long servidor() { return pref.getLong("srv", 0); }

    public boolean pendiente() { return verificando; }
    public String precio() { return null; }
    /** Identificador de la cuenta vinculada (16 hex); vacío si no hay cuenta o no figura. */
    public String cuenta() { return registrado() ? pref.getString("u", "") : ""; }

    /** Refresca el estado con una llamada en segundo plano si ya hay vínculo y, o no hay plan pagado,
     *  o pasaron más de 24h sin verificar. Actualiza el acceso y, si cambió, avisa con "estado". */
    public void conectar() {
        final String t = pref.getString("t", null);
        if (t == null) return;
        // A paid account skips the network if the last response came in under a day ago. Unpaid or
        // trial accounts re-check on every call.
        if (comprado() && System.currentTimeMillis() - pref.getLong("visto", 0) < DIA) return;
        new Thread(new Runnable() { @Override public void run() {
            JSONObject j = verificar(t);
            // With no network or no usable answer, the stored state stays as it is.
            if (j == null) return;
            boolean era = comprado();
            long eraHasta = pruebaHasta();
            guardar(t, j);
            // Notifies if the paid flag or the trial end changed, or if an invalid answer removed
            // the token.
            if (era != comprado() || eraHasta != pruebaHasta() || !registrado()) aviso.cambio("estado");
        }}, "licencia").start();
    }

    /** Entrada única en el navegador: crear cuenta por defecto; pasando {@code ingresar} abre el login.
     *  El resultado llega por el enlace pacoachpro://activar. */
    public void entrar(Activity act, String cuenta) {
        // Any value other than "ingresar" opens account creation.
        String url = Config.BASE + "/coach-pro/entrar?origen=android"
                + ("ingresar".equals(cuenta) ? "&cuenta=ingresar" : "");
        abrir(act, url);
    }
    /** Comprar el plan en el navegador. La licencia vuelve por pacoachpro://activar. */
    public void comprar(Activity act) { abrir(act, Config.BASE + "/coach-pro/comprar?origen=android"); }
    /** Ya tengo cuenta y/o compra: abre el login y la activación. */
    public void restaurar(Activity act) { abrir(act, Config.BASE + "/coach-pro/activar?origen=android&cuenta=ingresar"); }
    /** Abre el plan anual, si el servidor lo publicó como activo. */
    public void planAnual(Activity act) { if (anualHref != null) abrir(act, Config.BASE + anualHref); }

    /** Versiones públicas: {instalada, ultima, version, anual:{...}}.
     *  Se busca en segundo plano; devuelve "{}" hasta tenerla. Incluye el plan anual si el servidor lo publica. */
    public String actualizacion(final Activity act) {
        // Only one fetch runs at a time. After one succeeds, later calls reuse the cached result
        // for the life of this instance.
        if (actu == null && !actuBuscando) {
            actuBuscando = true;
            new Thread(new Runnable() { @Override public void run() {
                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) new URL(Config.BASE + "/coach-pro/version.json").openConnection();
                    conn.setConnectTimeout(8000); conn.setReadTimeout(8000); conn.setUseCaches(false);
                    // A non-200 answer leaves actu null, so the next call tries again.
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] b = new byte[4096]; int n;
                        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                        JSONObject j = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                        JSONObject and = j.optJSONObject("android");
                        int instalada = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
                        JSONObject r = new JSONObject();
                        r.put("instalada", instalada);
                        r.put("ultima", and == null ? 0 : and.optInt("versionCode", 0));
                        r.put("version", and == null ? "" : and.optString("version", ""));
                        JSONObject anual = j.optJSONObject("anual");
                        if (anual != null) {
                            // href en espacio seguro: ruta relativa propia, sin host (no redirige fuera).
                            String href = anual.optString("href", "");
                            if (!href.matches("^/(?!/)[A-Za-z0-9/_\\-?=&.]*$")) href = "/comprar/plan/coach-anual";
                            JSONObject a = new JSONObject();
                            a.put("on", anual.optBoolean("on", false));
                            a.put("precio", anual.optString("precio", ""));
                            a.put("href", href);
                            r.put("anual", a);
                            // Set only when "on" is true. If "anual" is missing, the previous
                            // anualHref stays.
                            anualHref = anual.optBoolean("on", false) ? href : null;
                        }
                        actu = r.toString();
                    }
                } catch (Exception ignored) { } finally {
                    if (conn != null) conn.disconnect();
                    // Cleared in finally so that a failed fetch allows a retry.
                    actuBuscando = false;
                }
            }}).start();
        }
        // Returns "{}" until the first successful fetch.
        return actu == null ? "{}" : actu;
    }

    /** Descarga/actualiza: abre la página de descarga en el navegador. */
    public void descargar(Activity act) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.BASE + "/coach-pro/descargar?origen=android-actualizar"));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            act.startActivity(i);
        } catch (Exception ignored) { }
    }

    /** Abre el sitio en el navegador. */
    public void sitio(Activity act) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.BASE + "/"));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            act.startActivity(i);
        } catch (Exception ignored) { }
    }

    private void abrir(Activity act, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            act.startActivity(i);
            // "abierta" is sent only if startActivity did not throw. With no browser to open the
            // link, "error" is sent instead.
            aviso.cambio("abierta");
        } catch (Exception e) { aviso.cambio("error"); }
    }

    /** El intent es el enlace pacoachpro://activar? */
    public boolean esEnlace(Intent it) {
        // Returns false for a null intent or one with no data.
        Uri d = it == null ? null : it.getData();
        return d != null && "pacoachpro".equals(d.getScheme()) && "activar".equals(d.getHost());
    }

    /** Toma el token del enlace y lo verifica contra el servidor. */
    public void activar(Intent it) {
        // getData() is used directly, so callers must have checked esEnlace(it) first.
        final String t = it.getData().getQueryParameter("t");
        // The token must be 20 to 120 characters of letters, digits, '_' or '-'. Anything else is
        // rejected without a network call.
        if (t == null || !t.matches("[A-Za-z0-9_-]{20,120}")) { aviso.cambio("error"); return; }
        // pendiente() reports true until the thread gets an answer.
        verificando = true;
        aviso.cambio("estado");
        new Thread(new Runnable() { @Override public void run() {
            JSONObject j = verificar(t);
            verificando = false;
            if (j == null) { aviso.cambio("sinconexion"); return; }
            // An invalid answer here saves nothing, so any previously stored token is kept. In
            // conectar, the same answer clears it.
            if (j.optBoolean("valido", false)) { guardar(t, j); aviso.cambio(comprado() ? "comprada" : "activada"); }
            else aviso.cambio("nada");
        }}, "activar").start();
    }

    // ---- persistencia ----

    private void guardar(String t, JSONObject j) {
        // "visto" is stamped on every answer, valid or not. That stamp drives the one-day skip in
        // conectar.
        SharedPreferences.Editor e = pref.edit().putLong("visto", System.currentTimeMillis());
        if (j.optBoolean("valido", false)) {
            e.putString("t", t).putBoolean("comprado", j.optBoolean("comprado", false))
                .putLong("hasta", j.optLong("pruebaHasta", 0))
                .putLong("srv", j.optLong("ahora", 0))
                .putString("u", j.optString("u", "").matches("^[0-9a-f]{16}$") ? j.optString("u", "") : "");
        } else {
            // An invalid answer drops the token, trial end and account id. "srv" is kept.
            e.remove("t").putBoolean("comprado", false).remove("hasta").remove("u");
        }
        e.apply();
    }

    /** POST al endpoint de verificación. null si no hubo red/respuesta válida (queda lo guardado). */
    private JSONObject verificar(String t) {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(Config.BASE + "/api/app/coach-pro/verificar").openConnection();
            // Connect timeout is 10 s and read timeout is 15 s.
            conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true); conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject req = new JSONObject();
            req.put("t", t).put("plataforma", "android").put("version", BuildConfigVersion.NOMBRE).put("proto", 2);
            byte[] body = req.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream(); os.write(body); os.close();
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream(); byte[] b = new byte[1024]; int n;
            while ((n = in.read(b)) > 0 && buf.size() < 8192) buf.write(b, 0, n);
            in.close();
            JSONObject j = new JSONObject(buf.toString("UTF-8"));
            // A reply without "valido" counts as no answer.
            return j.has("valido") ? j : null;
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }
}
