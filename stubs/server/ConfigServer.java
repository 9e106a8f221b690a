// Stand-in for the app's config and report server: serves the config file, prints reports, answers pings and images.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        Path configFile = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            int status = 200;
            if (method.equals("POST") && path.equals("/report")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<String> fields = new ArrayList<>();
                for (String field : form.split("&")) {
                    fields.add(URLDecoder.decode(field, StandardCharsets.UTF_8));
                }
                print("report: " + String.join(", ", fields));
            } else if (method.equals("POST")) {
                body = Files.readString(configFile).replace("http://SERVER", base).getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("GET") && path.endsWith(".png")) {
                body = Files.readAllBytes(Path.of("stubs", "server", "placeholder.png"));
            } else if (!path.equals("/ping") || !(method.equals("GET") || method.equals("HEAD"))) {
                status = 404;
            }
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        print("listening " + base);
        Thread stdinWatch = new Thread(() -> {
            try {
                System.in.transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // stdin is gone as well
            }
            System.exit(0);
        });
        stdinWatch.setDaemon(true);
        stdinWatch.start();
    }

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
