/*
 * Keeps a count of used trial hands in SharedPreferences and mirrors it to Block Store with cloud
 * backup, so the count only grows. guardar clamps the value to 0..20, writes it only if it is
 * higher than the stored count, then uploads it. sincronizar reads the cloud copy and adopts it
 * when it is larger, or uploads the local count when the cloud has none, calling listo once the
 * read ends. If the Block Store client cannot be created, everything works on the local count
 * alone.
 */
package com.aldanix.pokercoachpro;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Manos de prueba usadas: contador local (para la UI) sincronizado con Block Store de Google
 * (con respaldo en la nube), quedándose siempre con el valor mayor.
 */
public final class Prueba {

    public interface Listo { void ok(); }

    /**
     * Block Store key; subir writes it and sincronizar reads the same key.
     */
    private static final String CLAVE = "pa_prueba_manos";

    private final SharedPreferences pref;
    private BlockstoreClient cliente;

    public Prueba(Context ctx) {
        this.pref = ctx.getApplicationContext().getSharedPreferences("licencia", Context.MODE_PRIVATE);
        BlockstoreClient c = null;
        // Any failure here leaves cliente null, and subir and sincronizar then skip Block Store.
        try { c = Blockstore.getClient(ctx.getApplicationContext()); } catch (Throwable ignored) { }
        this.cliente = c;
    }

    public int usadas() { return pref.getInt("prueba", 0); }

    public void guardar(int usadas) {
        // With a stored count of 5, guardar(30) saves 20 and guardar(3) writes nothing, so the
        // count never drops.
        int u = Math.max(0, Math.min(20, usadas));
        if (u <= usadas()) return;
        pref.edit().putInt("prueba", u).apply();
        subir(u);
    }

    private void subir(int usadas) {
        if (cliente == null) return;
        try {
            cliente.storeBytes(new StoreBytesData.Builder()
                    .setKey(CLAVE)
                    .setBytes(String.valueOf(usadas).getBytes(StandardCharsets.UTF_8))
                    .setShouldBackupToCloud(true)
                    .build());
        } catch (Throwable ignored) { }
    }

    /** Toma el valor de la nube si es mayor (manda lo más conservador). */
    public void sincronizar(final Listo listo) {
        if (cliente == null) { listo.ok(); return; }
        try {
            cliente.retrieveBytes(new RetrieveBytesRequest.Builder()
                    .setKeys(Collections.singletonList(CLAVE)).build())
                .addOnSuccessListener(new OnSuccessListener<RetrieveBytesResponse>() {
                    @Override public void onSuccess(RetrieveBytesResponse r) {
                        try {
                            RetrieveBytesResponse.BlockstoreData d = r.getBlockstoreDataMap().get(CLAVE);
                            if (d != null) {
                                // The cloud holds the count as decimal text; a parse failure falls
                                // into the catch and listo still runs.
                                int enNube = Integer.parseInt(new String(d.getBytes(), StandardCharsets.UTF_8).trim());
                                // With local 4 and cloud 7, local becomes 7; a cloud value of 25
                                // is stored as 20.
                                if (enNube > usadas()) pref.edit().putInt("prueba", Math.min(20, enNube)).apply();
                            } else if (usadas() > 0) {
                                subir(usadas()); // nada en la nube: respaldar lo local
                            }
                        } catch (Throwable ignored) { }
                        listo.ok();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // If the read fails, the local count is kept unchanged.
                    @Override public void onFailure(Exception e) { listo.ok(); } // sin backup: sigue local
                });
        } catch (Throwable t) { listo.ok(); }
    }
}
