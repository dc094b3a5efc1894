// STAND-IN (stub), no es el sitio real: reemplazo mínimo del sitio para correr la app y sus pruebas
// en esta máquina. Como servidor de licencias SIEMPRE rechaza ({"valido":false}).
//
// Uso: java stubs/SitioPrueba.java PUERTO ARCHIVO_VERSION [CARPETA_LLAVES]
//   Escucha HTTPS en 127.0.0.1:PUERTO. La primera vez crea con keytool un certificado para
//   localhost y 127.0.0.1 (CARPETA_LLAVES/sitio.p12) y un almacén de confianza para la app
//   (CARPETA_LLAVES/confianza.p12, clave "sitio-prueba"), por defecto en target/sitio.
//   POST /api/app/coach-pro/verificar  -> {"valido":false}; 400 si el cuerpo no es el JSON de la app.
//   GET  /coach-pro/version.json       -> el contenido de ARCHIVO_VERSION (leído en cada pedido).
//   Cualquier otra cosa                -> 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SitioPrueba {

    private static final char[] CLAVE = "sitio-prueba".toCharArray();
    /** Cada campo que manda Licencia.verificar. */
    private static final Pattern[] CAMPOS = {
        Pattern.compile("\"t\"\\s*:\\s*\"[A-Za-z0-9_-]+\""),
        Pattern.compile("\"plataforma\"\\s*:\\s*\"[^\"]*\""),
        Pattern.compile("\"version\"\\s*:\\s*\"[^\"]*\""),
        Pattern.compile("\"proto\"\\s*:\\s*\\d+"),
    };

    public static void main(String[] args) throws Exception {
        int puerto = Integer.parseInt(args[0]);
        final Path version = Path.of(args[1]);
        Path dir = Path.of(args.length > 2 ? args[2] : "target/sitio");
        Path llaves = dir.resolve("sitio.p12");
        if (!Files.exists(llaves) || !Files.exists(dir.resolve("confianza.p12"))) crearLlaves(dir, llaves);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(llaves)) { ks.load(in, CLAVE); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ex -> {
            try {
                String ruta = ex.getRequestURI().getPath();
                String metodo = ex.getRequestMethod();
                if (metodo.equals("POST") && ruta.equals("/api/app/coach-pro/verificar")) {
                    String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    boolean valido = esPedidoDeLaApp(cuerpo);
                    responder(ex, valido ? 200 : 400, valido ? "{\"valido\":false}" : "{\"error\":\"cuerpo\"}");
                } else if (metodo.equals("GET") && ruta.equals("/coach-pro/version.json")) {
                    responder(ex, 200, Files.readString(version));
                } else {
                    responder(ex, 404, "{\"error\":\"no existe\"}");
                }
            } catch (IOException e) {
                responder(ex, 500, "{\"error\":\"interno\"}");
            }
        });
        s.start();
        System.out.println("listo " + puerto);
    }

    private static boolean esPedidoDeLaApp(String cuerpo) {
        if (!cuerpo.startsWith("{") || !cuerpo.endsWith("}")) return false;
        for (Pattern p : CAMPOS) if (!p.matcher(cuerpo).find()) return false;
        return true;
    }

    private static void responder(HttpExchange ex, int codigo, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** Certificado autofirmado con keytool y su almacén de confianza para la app. */
    private static void crearLlaves(Path dir, Path llaves) throws Exception {
        Files.createDirectories(dir);
        Files.deleteIfExists(llaves);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sitio", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", llaves.toString(), "-storepass", new String(CLAVE), "-keypass", new String(CLAVE))
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool falló");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(llaves)) { ks.load(in, CLAVE); }
        KeyStore confianza = KeyStore.getInstance("PKCS12");
        confianza.load(null, null);
        confianza.setCertificateEntry("sitio", ks.getCertificate("sitio"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("confianza.p12"))) { confianza.store(out, CLAVE); }
    }
}
