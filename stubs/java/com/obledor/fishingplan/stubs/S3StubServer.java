/*
 * Stand-in for Amazon S3 (host: AWS). Serves one folder as the bucket "fishingplanscheme",
 * path-style (GET and HEAD of /fishingplanscheme/<key>, with Range), so that the real AWS SDK
 * reads scheme-metadata.json and downloads the .kmz archives from this machine. The app is pointed
 * at it with the system property fishingplan.s3.endpoint.
 * Start: java stubs/java/com/obledor/fishingplan/stubs/S3StubServer.java [folder] [port]
 * (folder defaults to stubs/bucket/fishingplanscheme, port to 8765).
 */
package com.obledor.fishingplan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class S3StubServer {

    private static final String BUCKET = "fishingplanscheme";

    private static HttpServer server;

    /** Serves root as the bucket on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
    public static synchronized int start(final File root, int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Any request is answered without checking an AWS signature or credentials, which Amazon
        // S3 verifies on signed requests.
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        String path = exchange.getRequestURI().getPath();
        String prefix = "/" + BUCKET + "/";
        // PUT, DELETE and other methods get 405 here, while Amazon S3 supports them.
        if (!head && !"GET".equals(exchange.getRequestMethod())) {
            sendError(exchange, head, 405, "MethodNotAllowed", path);
            return;
        }
        if (!path.startsWith(prefix)) {
            sendError(exchange, head, 404, "NoSuchBucket", path);
            return;
        }
        String key = path.substring(prefix.length());
        File file = new File(root, key);
        // An empty key, as in a GET of the bucket itself, gives NoSuchKey, where Amazon S3 would
        // list the bucket's objects.
        if (key.isEmpty() || !file.isFile()
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            sendError(exchange, head, 404, "NoSuchKey", key);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        long start = 0;
        long end = data.length - 1;
        int status = 200;
        // If-None-Match and If-Modified-Since are not read, so a matching GET still returns the
        // object, while Amazon S3 answers 304 or 412.
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).split("-", -1);
            if (parts[0].isEmpty()) {
                start = Math.max(0, data.length - Long.parseLong(parts[1]));
            } else {
                start = Long.parseLong(parts[0]);
                if (!parts[1].isEmpty()) {
                    end = Math.min(end, Long.parseLong(parts[1]));
                }
            }
            if (start >= data.length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                sendError(exchange, head, 416, "InvalidRange", key);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + data.length);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type",
                key.endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, head, status, data, (int) start, (int) length);
    }

    private static void sendError(HttpExchange exchange, boolean head, int status, String code,
                                  String resource) throws IOException {
        // The Message only repeats the Code, unlike Amazon S3's readable message.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + code + "</Message><Resource>" + resource
                + "</Resource><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, head, status, body, 0, body.length);
    }

    private static void send(HttpExchange exchange, boolean head, int status, byte[] data,
                             int offset, int length) throws IOException {
        // Always 0 here, while Amazon S3 gives each request its own id.
        exchange.getResponseHeaders().set("x-amz-request-id", "0");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        out.write(data, offset, length);
        out.close();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/bucket/" + BUCKET);
        int port = start(root, args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("S3 stand-in serving " + root + " as bucket " + BUCKET
                + " on http://127.0.0.1:" + port);
    }
}
