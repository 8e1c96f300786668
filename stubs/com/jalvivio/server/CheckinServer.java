/*
 * Stand-in for the check-in server, which cannot be had here: a small working replacement on
 * the JDK's HTTP server that keeps check-ins in memory. It answers JalvivioAPI's form POSTs to
 * /checkin with "key=value" lines. Start it with: java stubs/com/jalvivio/server/CheckinServer.java PORT
 */
package com.jalvivio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CheckinServer implements HttpHandler {

    private static final long CHECKIN_MILLIS = 30 * 60 * 1000L;

    // Customer and store code to the running check-in: short card number and expiration
    private final Map<String, String[]> mCheckins = new HashMap<String, String[]>();
    private int mLastNumber = 100;

    /**
     * Starts a server on this machine's loopback address at the port (0 takes a free one).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/checkin", new CheckinServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Check-in server at http://localhost:" + server.getAddress().getPort() + "/checkin");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String store = form.get("store");
        String customer = form.get("customer");

        int status;
        String reply;
        if (store == null || store.isEmpty() || customer == null || customer.isEmpty()) {
            status = 400;
            reply = "message=A check-in needs a store code and a customer.\n";
        } else {
            String key = customer + "\n" + store;
            String[] checkin = mCheckins.get(key);
            long now = System.currentTimeMillis();
            if (checkin != null && Long.parseLong(checkin[1]) > now) {
                status = 409;
                reply = "message=Already checked in at this store.\n";
            } else {
                checkin = new String[] { String.valueOf(++mLastNumber), String.valueOf(now + CHECKIN_MILLIS) };
                mCheckins.put(key, checkin);
                status = 200;
                reply = "message=Checked in.\n";
            }
            reply += "number=" + checkin[0] + "\nexpiration="
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(Long.parseLong(checkin[1]))) + "\n";
        }

        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
