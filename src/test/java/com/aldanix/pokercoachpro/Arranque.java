/*
 * Launches the app under Robolectric to be watched by hand rather than asserted. With no enlace
 * property it sends a launcher intent, otherwise a view intent for the given link. It then prints
 * the loaded URL and every script sent to the page, and tears the activity down.
 */
package com.aldanix.pokercoachpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Arranque de la app en su anfitrión (Robolectric en lugar del teléfono); no es parte de los tests.
 * mvn -q test -Dtest=Arranque [-Denlace=pacoachpro://activar?t=TOKEN]
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test public void arrancar() throws Exception {
        String enlace = System.getProperty("enlace");
        Intent i = enlace == null || enlace.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        Pagina p = new Pagina(c.get());
        System.out.println("página: " + shadowOf(p.web).getLastLoadedUrl());
        // Deja correr el hilo principal y los hilos de la app en segundo plano (licencia).
        for (int vuelta = 0; vuelta < 100 && (vuelta < 5 || hilosDeLaApp()); vuelta++) {
            // The loop runs at least five passes and at most 100, about 10 s of sleep, continuing
            // while a thread named licencia or activar is alive.
            p.correr();
            Thread.sleep(100);
        }
        for (String js : p.correr()) System.out.println("js: " + js);
        // Walking through pause, stop and destroy runs the activity's shutdown path.
        c.pause().stop().destroy();
    }

    private static boolean hilosDeLaApp() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("licencia") || t.getName().equals("activar")) return true;
        return false;
    }
}
