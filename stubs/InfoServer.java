// A stand-in for the game's info server (getinfo.php), for use on this machine only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: java stubs/InfoServer.java [port] [noticesFile]   (defaults 8080, stubs/notices.txt)
 * Answers any path ending in getinfo.php, also as an HTTP proxy (absolute URL as request target),
 * with "OK|<next yyyymm>|t0|l0|...|t9|l9" in Shift_JIS, the encoding the app decodes.
 * notices.txt (UTF-8): one "text|link" per line, at most 10 are used; blank lines are skipped;
 * "\n" in a text becomes a line break. Missing pairs are sent as empty fields.
 */
public class InfoServer {
    static final Charset REPLY_CHARSET = Charset.forName("Shift_JIS");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path notices = Path.of(args.length > 1 ? args[1] : "stubs/notices.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, notices));
        server.start();
        System.out.println("InfoServer on 127.0.0.1:" + port + ", notices from " + notices.toAbsolutePath());
    }

    static void handle(HttpExchange exchange, Path notices) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body;
        if (path != null && path.endsWith("getinfo.php")) {
            try {
                body = reply(notices).getBytes(REPLY_CHARSET);
                status = 200;
            } catch (IOException e) {
                System.out.println("cannot read " + notices + ": " + e);
                body = "NG".getBytes(REPLY_CHARSET);
                status = 500;
            }
        } else {
            status = 404;
            body = "NG".getBytes(REPLY_CHARSET);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=Shift_JIS");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(LocalDateTime.now().withNano(0) + " " + exchange.getRemoteAddress().getAddress().getHostAddress()
                + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " (" + body.length + " bytes)");
    }

    /** Read on every request, so edits to the notices file need no restart. */
    static String reply(Path notices) throws IOException {
        List<String> fields = new ArrayList<>();
        for (String line : Files.readAllLines(notices, StandardCharsets.UTF_8)) {
            line = line.replace("\r", "").replace("\uFEFF", "");
            if (line.isBlank() || fields.size() >= 20) {
                continue;
            }
            int bar = line.indexOf('|');
            fields.add((bar < 0 ? line : line.substring(0, bar)).replace("\\n", "\n"));
            fields.add(bar < 0 ? "" : line.substring(bar + 1).trim());
        }
        while (fields.size() < 20) {
            fields.add("");
        }
        String next = LocalDate.now().plusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        return "OK|" + next + "|" + String.join("|", fields);
    }
}
