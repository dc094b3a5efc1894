package com.aldanix.pokercoachpro;

/** Constantes de configuración. */
final class Config {
    /** Dominio base (https). La API vive bajo `/api/...`. */
    static final String BASE = System.getProperty("pacoachpro.base", "https://coachpro.example");
}
