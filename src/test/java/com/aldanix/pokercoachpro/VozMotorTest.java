/*
 * Plain JUnit tests of VozMotor with hand-made doubles. The factory records each option and
 * recognizer it creates, the plan stores runnables without running them, the output records each
 * event as type plus JSON, and the clock returns the ahora field. Time only passes when a test
 * sets ahora and calls correrPlan, so every retry and resume is stepped by hand.
 */
package com.aldanix.pokercoachpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Reglas de VozMotor con dobles mínimos de sus cuatro interfaces. */
public class VozMotorTest {
    /** Reconocedores creados, en orden, con su opción. */
    private final List<VozMotor.Opcion> creados = new ArrayList<>();
    /**
     * Recognizers in creation order, matching creados by index, for esActual checks.
     */
    private final List<VozMotor.Reco> recos = new ArrayList<>();
    private final List<Runnable> planificados = new ArrayList<>();
    private final List<String> eventos = new ArrayList<>();
    private long ahora = 0;

    private final VozMotor m = new VozMotor(new VozMotor.Fabrica() {
        public VozMotor.Reco crear(VozMotor.Opcion op, VozMotor motor) {
            VozMotor.Reco r = new VozMotor.Reco() {
                public void escuchar(VozMotor.Opcion o) { }
                public void cancelar() { }
                public void destruir() { }
            };
            creados.add(op);
            recos.add(r);
            return r;
        }
    }, new VozMotor.Plan() {
        public void despues(long ms, Runnable r) { planificados.add(r); }
    }, new VozMotor.Salida() {
        public void evento(String tipo, String json) { eventos.add(tipo + " " + json); }
    }, new VozMotor.Reloj() {
        public long ms() { return ahora; }
    });

    /** Corre lo planificado hasta ahora (el tiempo del Plan ya pasó). */
    private void correrPlan() {
        // The snapshot is taken and the list cleared before running, so rounds scheduled by these
        // runnables wait for the next call.
        List<Runnable> r = new ArrayList<>(planificados);
        planificados.clear();
        for (Runnable x : r) x.run();
    }

    private String ultimoEvento() { return eventos.get(eventos.size() - 1); }

    @Test public void primeroElDispositivoYSiFallaElSistema() {
        m.configurar("es-US", false);
        m.iniciar(true);
        assertEquals("dispositivo", creados.get(0).motor);
        assertEquals("es-US", creados.get(0).idioma);
        assertTrue(creados.get(0).sinConexion);
        // A code other than 6, 7 or 9 moves from the device option to the system one without an
        // error event.
        m.onError(5);
        assertEquals("sistema", creados.get(1).motor);
        assertEquals("es-AR", creados.get(1).idioma);
        assertFalse(m.esActual(recos.get(0)));
        assertTrue(m.esActual(recos.get(1)));
        assertEquals("sistema", m.actual().motor);

        // Online mode drops the device option, so the third recognizer is the system one.
        m.configurar("es-US", true);   // en línea: solo el sistema
        m.iniciar(true);
        assertEquals("sistema", creados.get(2).motor);
    }

    @Test public void continuoSigueYUnaVezTermina() {
        m.iniciar(true);
        m.onResultado("apuesto", 0.9f, null);
        assertTrue(ultimoEvento().startsWith("resultado {\"texto\":\"apuesto\",\"confianza\":0.9"));
        correrPlan();
        m.onError(6);                   // silencio: sigue sin avisar
        correrPlan();
        // Three recognizers: the first one, one after the result and one after the silence.
        assertEquals(3, creados.size());
        assertFalse(ultimoEvento().startsWith("error"));
        assertTrue(m.activo());

        m.unaVez();
        m.onError(7);
        // In single mode a no-match emits the error and then the detenido state.
        assertTrue(eventos.get(eventos.size() - 2).startsWith("error {\"codigo\":7"));
        assertEquals("estado {\"estado\":\"detenido\",\"motor\":null}", ultimoEvento());
        assertFalse(m.activo());
        assertNull(m.actual());

        m.unaVez();
        m.onResultado("pago", -1f, null);
        assertFalse(m.activo());
        m.iniciar(true);
        m.onError(9);                   // sin permiso: no reintenta
        assertFalse(m.activo());
    }

    @Test public void pausaYReanudarDiferidoQueSeCancela() {
        m.iniciar(true);
        m.pausar();
        assertTrue(m.activo());
        assertFalse(m.esActual(recos.get(0)));
        assertEquals("estado {\"estado\":\"pausa\",\"motor\":\"sistema\"}", ultimoEvento());
        m.reanudar(1200);
        // Pausing again bumps the turn, so the queued resume does nothing and no recognizer is
        // created.
        m.pausar();                     // vuelve a hablar antes de 1,2 s
        correrPlan();
        assertEquals(1, creados.size());
        m.reanudar(1200);
        correrPlan();
        assertEquals(2, creados.size());
        m.onResultado("subo", 1f, null);   // la ronda siguiente queda planificada
        // detener voids the round queued by the result, and reanudar afterwards is ignored because
        // the motor is no longer active.
        m.detener();
        correrPlan();
        assertEquals(2, creados.size());
        m.reanudar();
        assertEquals(2, creados.size());
    }

    @Test public void tresErroresEnDiezSegundosParan() {
        m.iniciar(true);
        m.onError(2);
        assertTrue(ultimoEvento().startsWith("error {\"codigo\":2"));
        ahora = 6000;
        correrPlan();
        m.onError(2);
        // Trace: errors at 0, 6000 and 11000 ms; at the third, the first is 11000 ms old and drops
        // out, leaving two.
        ahora = 11000;                  // el primero quedó fuera de la ventana
        correrPlan();
        m.onError(2);
        assertTrue(m.activo());
        ahora = 12000;
        correrPlan();
        // The result clears the streak; three more errors at 12000 ms fill it again, and the third
        // stops the motor.
        m.onResultado("igualo", 1f, null);   // un resultado corta la racha
        correrPlan();
        m.onError(2);
        correrPlan();
        m.onError(2);
        assertTrue(m.activo());
        correrPlan();
        m.onError(2);
        assertFalse(m.activo());
        assertTrue(m.diagnostico().contains("\"ultimoError\":2"));
    }
}
