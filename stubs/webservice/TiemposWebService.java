// Stand-in for the company's web service that the app sends its sales to (a server this project
// does not hold), written from the app's two callers: CrearPapelito.SendNumbersTask posts a draw's
// sold numbers as form fields to /tiempos/envio_numeros_rapido_mon.php, ReporteVentas.SendSalesTask
// posts the report's lines as a JSON array to /tiempos/envio_numeros_rapido.php. It keeps the
// lines of each device, draw and date (a new send replaces the last) and answers with how many
// lines and what total it stored. Plain JDK only, so that it also runs as a program:
//   java -cp target/classes webservice.TiemposWebService 8585
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TiemposWebService {
    private static final String NUMBERS = "/tiempos/envio_numeros_rapido_mon.php";
    public static final String SALES = "/tiempos/envio_numeros_rapido.php";

    /** A tuple of the INSERT text: its eight quoted values (fecha ... monto), then DATE_ADD(...). */
    private static final Pattern TUPLE = Pattern.compile("\\(\\s*((?:'[^']*'\\s*,\\s*){8})");
    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");

    private final HttpServer server;
    /** Lines as "amountXnumbers", under endpoint + " " + device + " " + draw + " " + date. */
    private final Map<String, List<String>> stored = new ConcurrentHashMap<>();

    /** Listens on this machine's loopback address; port 0 takes a free port. */
    public TiemposWebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TiemposWebService service = new TiemposWebService(Integer.parseInt(args[0]));
        System.out.println("Web service stand-in on http://127.0.0.1:" + service.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The lines last stored for that endpoint ("/tiempos/..."), device, draw and date (yyyy-MM-dd). */
    public List<String> lines(String endpoint, String imei, String tipo, String fecha) {
        return stored.get(endpoint + " " + imei + " " + tipo + " " + fecha);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The raw target: URI.getPath() would read "//tiempos/..." as a host and a shorter path.
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
        int code = 200;
        String answer;
        try {
            String body = read(exchange.getRequestBody());
            if (!path.equals(NUMBERS) && !path.equals(SALES)) {
                code = 404;
                answer = "No existe " + path;
            } else if (!exchange.getRequestMethod().equals("POST")) {
                code = 405;
                answer = "Solo se acepta POST";
            } else {
                answer = path.equals(NUMBERS) ? numbers(body) : sales(body);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            code = 400;
            answer = "Datos no validos: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Form fields tipo, imei, fecha, total and sql, a MySQL INSERT with one tuple a line. */
    private String numbers(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
        }
        List<String> lines = new ArrayList<>();
        long total = 0;
        Matcher tuple = TUPLE.matcher(field(form, "sql"));
        while (tuple.find()) {
            List<String> values = new ArrayList<>();
            for (Matcher value = QUOTED.matcher(tuple.group(1)); value.find(); ) {
                values.add(value.group(1));
            }
            // fecha, imei, tipo, nombre, numero, numerodos, numerotres, monto
            total += amount(values.get(7));
            lines.add(values.get(7) + "X" + values.get(4) + "-" + values.get(5) + "-" + values.get(6));
        }
        if (amount(field(form, "total")) != total) {
            throw new IllegalArgumentException("total " + form.get("total") + " no es la suma de las lineas (" + total + ")");
        }
        Map<String, List<String>> byKey = new HashMap<>();
        byKey.put(NUMBERS + " " + field(form, "imei") + " " + field(form, "tipo") + " " + field(form, "fecha"), lines);
        return store(byKey, lines.size(), total);
    }

    /** A JSON array of objects fecha, imei, tipo, nombresorteo, monto, numero. */
    private String sales(String body) {
        Map<String, List<String>> byKey = new LinkedHashMap<>();
        long total = 0;
        List<Map<String, String>> objects = new Json(body).array();
        for (Map<String, String> line : objects) {
            String key = SALES + " " + field(line, "imei") + " " + field(line, "tipo") + " " + field(line, "fecha");
            total += amount(field(line, "monto"));
            byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(line.get("monto") + "X" + field(line, "numero"));
        }
        return store(byKey, objects.size(), total);
    }

    private String store(Map<String, List<String>> byKey, int count, long total) {
        if (count == 0) {
            throw new IllegalArgumentException("no hay lineas");
        }
        stored.putAll(byKey);
        return count + " lineas guardadas exitosamente, total " + total;
    }

    private static String field(Map<String, String> fields, String name) {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("falta " + name);
        }
        return value;
    }

    private static long amount(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("monto no numerico: " + text);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Reads an array of flat objects; each value is kept as its text (null for null). */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        List<Map<String, String>> array() {
            List<Map<String, String>> objects = new ArrayList<>();
            expect('[');
            if (!next(']')) {
                do {
                    objects.add(object());
                } while (next(','));
                expect(']');
            }
            skip();
            if (at != text.length()) {
                throw new IllegalArgumentException("texto despues del arreglo en la posicion " + at);
            }
            return objects;
        }

        private Map<String, String> object() {
            Map<String, String> object = new HashMap<>();
            expect('{');
            if (!next('}')) {
                do {
                    String name = string();
                    expect(':');
                    object.put(name, value());
                } while (next(','));
                expect('}');
            }
            return object;
        }

        private String value() {
            if (next('"')) {
                at--;
                return string();
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789truefalsn".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            if (start == at) {
                throw new IllegalArgumentException("valor no valido en la posicion " + at);
            }
            String literal = text.substring(start, at);
            return literal.equals("null") ? null : literal;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private void expect(char c) {
            if (!next(c)) {
                throw new IllegalArgumentException("se esperaba '" + c + "' en la posicion " + at);
            }
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        /** Skips white space, then takes c if it comes next. */
        private boolean next(char c) {
            skip();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }
    }
}
