// Stand-in de los servicios BIN (handyapi y binlist) y del servidor de descargas, en esta máquina.
// Responde a partir de sus datos: bins.tsv y los archivos servidos bajo /assets/.
//   java stubs/StandInServer.java <puerto> stubs/server
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StandInServer {
    /** Puerto 0 = uno libre; imprime la dirección en la que escucha. */
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/assets/")) {
                Path f = dir.resolve(path.substring(8));
                if (Files.isRegularFile(f)) send(ex, 200, Files.readString(f));
                else send(ex, 404, "");
            } else if (path.startsWith("/bin/")) {
                String[] r = row(dir, path.substring(5), 'h');
                if (r == null) send(ex, 404, "{\"Status\":\"NOT FOUND\"}");
                else send(ex, 200, "{\"Status\":\"SUCCESS\",\"Issuer\":" + q(r[2]) + ",\"Scheme\":" + q(r[3]) + ",\"Type\":" + q(r[4])
                        + ",\"CardTier\":" + q(r[5]) + ",\"Country\":{\"A2\":" + q(r[7]) + ",\"Name\":" + q(r[6]) + "}}");
            } else {
                String[] r = row(dir, path.substring(1), 'b');
                if (r == null) send(ex, 404, "");
                else send(ex, 200, "{\"scheme\":" + q(r[3]) + ",\"type\":" + q(r[4]) + ",\"brand\":" + q(r[5])
                        + ",\"bank\":{\"name\":" + q(r[2]) + ",\"phone\":" + q(r[8]) + ",\"url\":" + q(r[9]) + "},"
                        + "\"country\":{\"name\":" + q(r[6]) + ",\"alpha2\":" + q(r[7]) + "}}");
            }
        });
        s.start();
        System.out.println("Servidor de prueba en http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Fila de bins.tsv cuyo BIN es prefijo del pedido y que ese servicio ('h' o 'b') conoce. */
    private static String[] row(Path dir, String bin, char service) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("bins.tsv"))) {
            String[] r = line.split("\t");
            if (r.length >= 10 && !line.startsWith("#") && bin.startsWith(r[0]) && r[1].indexOf(service) >= 0) return r;
        }
        return null;
    }

    private static String q(String v) {
        return v.equals("-") ? "null" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
