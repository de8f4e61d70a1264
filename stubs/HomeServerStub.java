// A stand-in for the home server, which can't be had here: it answers only the requests that
// TestConnectionActivity sends, on the loopback address, and prints the path and body of each one
// it accepts. Run: java stubs/HomeServerStub.java PORT TOKEN API_KEY WEBHOOK_ID (port 0 picks one).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HomeServerStub {
    public static void main(String[] args) throws IOException {
        String token = args[1], apiKey = args[2], webhookId = args[3];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/services/input_datetime/set_datetime", exchange -> answer(exchange,
                ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                        || apiKey.equals(exchange.getRequestHeaders().getFirst("X-HA-Access")) ? 200 : 401));
        server.createContext("/api/webhook/", exchange -> answer(exchange,
                exchange.getRequestURI().getPath().equals("/api/webhook/" + webhookId) ? 200 : 404));
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (status == 200) {
            System.out.println(exchange.getRequestURI().getPath() + " " + body);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
