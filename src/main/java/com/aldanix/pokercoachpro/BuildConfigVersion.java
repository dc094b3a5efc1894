package com.aldanix.pokercoachpro;

// Nombre de versión de la app (se manda al servidor al verificar la licencia).
final class BuildConfigVersion {
    /**
     * Sent as "version" in the body of every license verification request.
     */
    static final String NOMBRE = "1.6.6";
}
