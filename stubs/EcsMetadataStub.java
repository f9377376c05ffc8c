/*
 * Stand-in for the two AWS metadata endpoints that can't be had outside AWS: the EC2 instance
 * metadata (private IPv4) and the ECS container metadata v4 (port mappings). Not part of the library.
 *
 * Run: java stubs/EcsMetadataStub.java PORT IP CONTAINER:HOST...
 * e.g. java stubs/EcsMetadataStub.java 9000 127.0.0.1 8080:18080 9090:19090
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EcsMetadataStub {

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    String ip = args[1];
    List<String> mappings = new ArrayList<>();
    for (int i = 2; i < args.length; i++) {
      String[] pair = args[i].split(":");
      mappings.add(String.format("{\"ContainerPort\":%d,\"Protocol\":\"tcp\",\"HostPort\":%d}",
          Integer.parseInt(pair[0]), Integer.parseInt(pair[1])));
    }
    String container = "{\"Ports\":[" + String.join(",", mappings) + "]}";

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> answer(exchange, "application/json", container));
    server.createContext("/latest/meta-data/local-ipv4", exchange -> answer(exchange, "text/plain", ip));
    server.start();
    System.out.println("ECS metadata stub on http://127.0.0.1:" + port + ": " + ip + " " + container);
  }

  private static void answer(HttpExchange exchange, String contentType, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", contentType);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

}
