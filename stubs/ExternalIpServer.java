/*
 * Stand-in for the external-IP service that the app asks (http://ifcfg.me/ip), which no machine
 * here reaches. An HTTP server on 127.0.0.1 that answers GET /ip with the caller's address as this
 * server sees it. Start it with `java stubs/ExternalIpServer.java [PORT]` (default 8089) and point
 * the app's "ExternalIPServiceURL" setting at http://127.0.0.1:PORT/ip.
 */
package io.alveno.netdetector.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ExternalIpServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ip", exchange -> {
            byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("External-IP stub on http://127.0.0.1:" + server.getAddress().getPort() + "/ip");
    }
}
