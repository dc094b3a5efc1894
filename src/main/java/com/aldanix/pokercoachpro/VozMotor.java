/*
 * Runs speech-recognition rounds. For the current option it builds a recognizer through Fabrica,
 * reacts to the callbacks that recognizer forwards (onListo, onResultado, onError and the rest),
 * and reports each step to Salida as an event type plus a JSON string. Delayed work goes through
 * Plan, and every scheduled Runnable captures turno, so iniciar, pausar and detener void anything
 * queued before them. Options are tried in order: a failing device recognizer falls over to the
 * system one. In continuous mode errors are retried until three land inside a ten-second window.
 * Callbacks only matter after iniciar or unaVez, and esActual lets a recognizer check that it is
 * still the live one.
 */
package com.aldanix.pokercoachpro;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Motor de escucha: decide qué reconocedor usar, cuándo empezar otra ronda, cuándo pausar y cuándo
 * parar. No sabe nada de Android: el reconocedor, los temporizadores, los eventos y el reloj llegan
 * por sus cuatro interfaces.
 */
public final class VozMotor {

    public interface Fabrica { Reco crear(Opcion op, VozMotor m); }
    public interface Plan { void despues(long ms, Runnable r); }
    public interface Salida { void evento(String tipo, String json); }
    public interface Reloj { long ms(); }
    /**
     * A Reco is released by soltar, which calls cancelar and then destruir; after that the motor
     * keeps no reference to it.
     */
    public interface Reco { void escuchar(Opcion op); void cancelar(); void destruir(); }

    /** Un reconocedor a probar: "dispositivo" (sin conexión) o "sistema". */
    public static final class Opcion {
        public final String motor;
        public final String idioma;
        public final boolean sinConexion;

        public Opcion(String motor, String idioma, boolean sinConexion) {
            this.motor = motor;
            this.idioma = idioma;
            this.sinConexion = sinConexion;
        }
    }

    /** Espera entre un resultado y la ronda siguiente en modo continuo. */
    private static final long PAUSA_RONDA = 300;
    /** Espera antes de reintentar tras un error del reconocedor. */
    private static final long REINTENTO = 1000;
    /** Tres errores seguidos dentro de esta ventana paran el motor. */
    private static final long VENTANA_ERRORES = 10000;

    private final Fabrica fabrica;
    private final Plan plan;
    private final Salida salida;
    private final Reloj reloj;

    /**
     * Never empty after construction, because configurar always appends the system option; iop
     * indexes into this list and is reset to 0 by configurar and iniciar.
     */
    private final List<Opcion> opciones = new ArrayList<>();
    private int iop = 0;
    private Reco reco = null;
    private boolean activo = false, continuo = false, pausado = false;
    /**
     * Counts every recognizer created since construction, is only reported by diagnostico and is
     * never reset.
     */
    private int rondas = 0;
    /**
     * Holds the latest code, including silence and no-match, and stays null until the first error.
     */
    private Integer ultimoError = null;
    /** Momentos de los errores seguidos (sin resultado en medio) de los últimos 10 s. */
    private final List<Long> racha = new ArrayList<>();
    /** Cambia con iniciar, pausar y detener: lo planificado antes ya no corre. */
    private int turno = 0;

    public VozMotor(Fabrica fabrica, Plan plan, Salida salida, Reloj reloj) {
        this.fabrica = fabrica;
        this.plan = plan;
        this.salida = salida;
        this.reloj = reloj;
        // Starting with no device language in online mode leaves a single system option, so
        // opciones.get(iop) is valid even before any other configurar call.
        configurar(null, true);
    }

    /** Opciones en orden: primero el reconocedor del dispositivo (si hay idioma y no se pide en línea),
     *  después el del sistema. */
    public void configurar(String idiomaDispositivo, boolean enLinea) {
        opciones.clear();
        // The device option is added only when offline use is allowed and a language is known;
        // when it is there, the system option sits at index 1 and is the fallback used in onError.
        if (!enLinea && idiomaDispositivo != null) opciones.add(new Opcion("dispositivo", idiomaDispositivo, true));
        opciones.add(new Opcion("sistema", "es-AR", false));
        // The reset is needed because an earlier fallback may have left iop at 1, which is past
        // the end of a one-option list.
        iop = 0;
    }

    /** Empieza a escuchar; continuo = una ronda tras otra hasta detener. */
    public void iniciar(boolean continuo) {
        this.continuo = continuo;
        activo = true;
        pausado = false;
        iop = 0;
        racha.clear();
        // Bumping turno before ronda discards any retry or resume still queued from an earlier
        // session.
        turno++;
        ronda();
    }

    /** Escucha una sola ronda. */
    public void unaVez() { iniciar(false); }

    public boolean esActual(Reco r) { return r != null && r == reco; }

    public void onListo() { estado("escuchando"); }
    public void onInicioHabla() { estado("oyendo"); }
    public void onFinHabla() { estado("procesando"); }

    public void onNivel(float rms) {
        // A NaN or infinite level would print as text that is not valid JSON, so it is sent as 0.
        salida.evento("nivel", "{\"rms\":" + (Float.isFinite(rms) ? rms : 0) + "}");
    }

    public void onParcial(String texto) {
        salida.evento("parcial", "{\"texto\":" + JSONObject.quote(texto) + "}");
    }

    public void onResultado(String texto, float confianza, ArrayList<String> alternativas) {
        // Sin texto no hubo coincidencia: igual que el error 7.
        if (texto == null) { onError(7); return; }
        // A result ends the error streak, so the three-in-ten-seconds rule only counts failures
        // with no result between them.
        racha.clear();
        StringBuilder alts = new StringBuilder("[");
        if (alternativas != null)
            for (String a : alternativas) {
                // The comma goes in only once something follows the opening bracket; null or empty
                // alternatives give [].
                if (alts.length() > 1) alts.append(',');
                alts.append(JSONObject.quote(a));
            }
        alts.append(']');
        salida.evento("resultado", "{\"texto\":" + JSONObject.quote(texto)
                + ",\"confianza\":" + (Float.isFinite(confianza) ? confianza : -1)
                + ",\"alternativas\":" + alts + "}");
        // In single mode the result ends the session, and detener emits the detenido state right
        // after the result event.
        if (continuo) otraRonda(PAUSA_RONDA); else detener();
    }

    /** Códigos de SpeechRecognizer.ERROR_*. */
    public void onError(int codigo) {
        ultimoError = codigo;
        // 6 = silencio, 7 = sin coincidencia: en continuo se sigue escuchando sin avisar.
        if (codigo == 6 || codigo == 7) {
            // Continuous mode restarts after the usual short pause with no error event and no
            // streak entry.
            if (continuo) { otraRonda(PAUSA_RONDA); return; }
            error(codigo); detener(); return;
        }
        // 9 = sin permiso de micrófono: no tiene sentido reintentar.
        if (codigo == 9) { error(codigo); detener(); return; }
        // Falló el reconocedor del dispositivo: se pasa al siguiente (el del sistema).
        if (iop + 1 < opciones.size()) { iop++; ronda(); return; }
        // Getting here means no further option exists; the fallback above moves on without an
        // error event or streak entry, and iop stays advanced until configurar or iniciar resets
        // it.
        error(codigo);
        if (!continuo) { detener(); return; }
        // Example: errors at 0, 6000 and 11000 ms give a streak of [0, 6000, 11000]. The first
        // entry is 11000 ms old, beyond the 10000 ms window, so it is dropped and two remain. A
        // further error at 12000 ms makes three and stops the motor. The list is never empty in
        // the loop because the entry just added has age 0.
        long ahora = reloj.ms();
        racha.add(ahora);
        while (ahora - racha.get(0) > VENTANA_ERRORES) racha.remove(0);
        // This is the only way continuous mode ends on repeated failures; no further retry is
        // scheduled.
        if (racha.size() >= 3) { detener(); return; }
        // Retries wait a full second, longer than the 300 ms between successful rounds.
        otraRonda(REINTENTO);
    }

    /** true desde iniciar/unaVez hasta que se detiene, en pausa o no. */
    public boolean activo() { return activo; }

    /** Suelta el reconocedor sin dejar de estar activo. */
    public void pausar() {
        if (!activo) return;
        // Bumping turno cancels any pending otraRonda or reanudar(ms) even when already paused,
        // while the pausa event goes out only on the first call.
        turno++;
        soltar();
        if (!pausado) { pausado = true; estado("pausa"); }
    }

    public void reanudar() {
        // Nothing happens unless the motor is active and paused, so a stopped motor stays stopped.
        if (!activo || !pausado) return;
        pausado = false;
        // ronda reuses the current iop, so a pause does not send the motor back to the device
        // recognizer after a fallback.
        ronda();
    }

    /** Reanuda dentro de ms, salvo que antes llegue pausar, detener o iniciar. */
    public void reanudar(long ms) {
        final int t = turno;
        // The captured turno turns the resume into a no-op if pausar, detener or iniciar ran in
        // between; reanudar then checks activo and pausado again.
        plan.despues(ms, new Runnable() { @Override public void run() { if (t == turno) reanudar(); } });
    }

    public void detener() {
        // detener always emits the detenido event, even when already stopped, and bumping turno
        // voids any queued round.
        turno++;
        soltar();
        activo = false;
        pausado = false;
        salida.evento("estado", "{\"estado\":\"detenido\",\"motor\":null}");
    }

    /** La opción en uso mientras está activo; si no, null. */
    public Opcion actual() { return activo ? opciones.get(iop) : null; }

    /** Estado del motor como un objeto JSON. */
    public String diagnostico() {
        // Unlike actual, this reports the option at iop whether or not the motor is active.
        Opcion op = opciones.get(iop);
        return "{\"activo\":" + activo
                + ",\"continuo\":" + continuo
                + ",\"pausado\":" + pausado
                + ",\"motor\":" + JSONObject.quote(op.motor)
                + ",\"idioma\":" + JSONObject.quote(op.idioma)
                + ",\"sinConexion\":" + op.sinConexion
                + ",\"rondas\":" + rondas
                + ",\"ultimoError\":" + ultimoError
                + "}";
    }

    // ---- interno ----

    private void ronda() {
        // The previous recognizer is cancelled and destroyed first, so at most one is alive and
        // esActual rejects callbacks from older ones.
        soltar();
        Opcion op = opciones.get(iop);
        rondas++;
        // reco is assigned before escuchar, so callbacks fired during escuchar already pass
        // esActual.
        reco = fabrica.crear(op, this);
        reco.escuchar(op);
    }

    private void otraRonda(long ms) {
        // The recognizer is released at once; the new one is created after the delay, and only if
        // the turn is unchanged and the motor is still active and not paused.
        soltar();
        final int t = turno;
        plan.despues(ms, new Runnable() { @Override public void run() {
            if (t == turno && activo && !pausado) ronda();
        }});
    }

    private void soltar() {
        // reco is cleared before cancelar and destruir, so anything they trigger sees no current
        // recognizer.
        Reco r = reco;
        reco = null;
        if (r != null) { r.cancelar(); r.destruir(); }
    }

    private void estado(String estado) {
        // The motor name comes from the current option, so after a fallback the state reports the
        // system recognizer.
        salida.evento("estado", "{\"estado\":" + JSONObject.quote(estado) + ",\"motor\":" + JSONObject.quote(opciones.get(iop).motor) + "}");
    }

    private void error(int codigo) {
        salida.evento("error", "{\"codigo\":" + codigo + ",\"mensaje\":" + JSONObject.quote(mensaje(codigo)) + "}");
    }

    private static String mensaje(int codigo) {
        switch (codigo) {
            case 1: case 2: return "Sin conexión con el servicio de voz.";
            case 3: return "No se pudo usar el micrófono.";
            case 4: case 11: return "El servicio de voz no respondió.";
            case 6: return "No se oyó nada.";
            case 7: return "No se entendió: probá de nuevo.";
            case 8: return "El reconocedor está ocupado.";
            case 9: return "Sin permiso de micrófono.";
            case 12: case 13: return "El idioma no está disponible para reconocer.";
            // Unknown codes keep their number in the message.
            default: return "Error del reconocedor (" + codigo + ").";
        }
    }
}
