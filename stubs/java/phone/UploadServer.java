/*
 * Stand-in for the game's upload server (http://upload.example/put.php), which can't be had here.
 * It listens on a loopback port, which the emulator's JVM uses as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the game's request arrives unchanged.
 * Each upload is split into its form fields and decoded as a web server does, stored as one file
 * a city ("field=value" lines) in the folder it is given, and answered with a short text naming
 * what it stored.
 */
package phone;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {
    private final HttpServer server;
    private final File folder;

    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/put.php", this::store);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void store(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        // the game ends its form with a line break
        form = form.endsWith("\r\n") ? form.substring(0, form.length() - 2) : form;
        StringBuilder lines = new StringBuilder();
        String city = "unnamed";
        for (String field : form.split("&")) {
            field = URLDecoder.decode(field, "ISO-8859-1");
            lines.append(field).append('\n');
            if (field.startsWith("city=")) {
                city = field.substring("city=".length());
            }
        }
        File file = new File(folder, city + ".txt");
        Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.ISO_8859_1));
        byte[] answer = ("Stored " + city + " as " + file.getName()).getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Arguments: port (8765) and folder (target/uploads). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "target/uploads");
        new UploadServer(port, folder);
        System.out.println("Upload stand-in on 127.0.0.1:" + port + ", storing in " + folder);
    }
}
