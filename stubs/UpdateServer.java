/*
 * Stand-in for the update server that AlphaServer.checkForUpdates asks
 * (http://updates.example/updateinfo/index.php), which cannot be had here. It runs on the JDK alone:
 *
 *     java stubs/UpdateServer.java <port> <version> <days>
 *
 * It takes the request as the server posts it, "&version=V#serverId#maxUsers#0", and answers
 * "<version>#<days>#": the version it offers and the days until the next check. A request of another
 * form gets status 400. Port 0 takes a free port; the port is printed at start, and each request
 * is printed as it is answered. Point the server at it with the JVM's proxy settings:
 *
 *     java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port> -jar alphaserver.jar
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        String answer = args[1] + "#" + Integer.parseInt(args[2]) + "#";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/updateinfo/index.php", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            boolean valid = exchange.getRequestMethod().equals("POST") && request.matches("&version=[^#]+#\\d+#\\d+#0");
            byte[] body = (valid ? answer : "Expected &version=V#serverId#maxUsers#0").getBytes(StandardCharsets.ISO_8859_1);
            System.out.println((valid ? "answered: " : "refused: ") + request);
            exchange.sendResponseHeaders(valid ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("UpdateServer listening on port " + server.getAddress().getPort());
    }
}
