/*
 * Stand-in for Boost's HTTP endpoint, which cannot be had here; it is no part of Boost.
 * Run as: java stubs/BoostHttpServer.java <port>
 * A request without Basic credentials gets 401; otherwise each line of its body is printed
 * as '<user>: <line>' and the answer is 200.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BoostHttpServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            int status = 401;
            if (auth != null && auth.startsWith("Basic ")) {
                String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
                String user = credentials.split(":", 2)[0];
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String line : body.split("\n")) {
                    System.out.println(user + ": " + line);
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Boost HTTP stand-in listening on http://localhost:" + args[0] + "/");
    }
}
