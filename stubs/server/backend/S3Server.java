// Stands in for the file storage (Amazon S3) that the app reaches through the AWS Android SDK
// (AmazonS3Client, TransferUtility): put, get, head and delete object, bucket check (HEAD) and
// create (PUT), path style (/bucket/key: the app's bucket names hold '/') or, for a bucket whose
// name can be a host name, virtual host style (<bucket>.s3[-us-west-1].amazonaws.com/key, the
// bucket taken from the Host header). The SDK calls https://s3.amazonaws.com, and first asks
// https://s3-us-west-1.amazonaws.com for the bucket's region (HEAD); each request is logged on the
// console. Objects are kept in memory while it runs; signatures are not checked (the app's
// credentials are dummies). Reached by settings only, like BackendServer: the hosts file maps both
// names to 127.0.0.3, and the build-made certificate names them too; it listens on port 443.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public class S3Server {
    public static final String HOST = "s3.amazonaws.com";

    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    private HttpsServer server;

    void start(SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    /** Makes a bucket, as its owner does. */
    public void bucket(String name) {
        buckets.putIfAbsent(name, new ConcurrentHashMap<>());
    }

    /** Makes the bucket with the files under the folder, named by their paths below it. */
    public void put(String bucket, Path folder) throws IOException {
        bucket(bucket);
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                buckets.get(bucket).put(folder.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
            }
        }
    }

    /** Stores an object, as another user's upload does. */
    public void put(String bucket, String key, byte[] data) {
        buckets.get(bucket).put(key, data);
    }

    /** The object's bytes, or null. */
    public byte[] object(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    /** The names of the bucket's objects. */
    public java.util.Set<String> keys(String bucket) {
        return buckets.getOrDefault(bucket, new ConcurrentHashMap<>()).keySet();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath().substring(1);
            String name = host == null ? "" : host.split(":")[0];
            if (name.indexOf(".s3") > 0) {
                path = name.substring(0, name.indexOf(".s3")) + "/" + path;
            }
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            System.out.println("[s3] " + method + " " + host + " bucket=" + bucket + " key=" + key);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, byte[]> objects = buckets.get(bucket);
            if (key.isEmpty()) {
                if (method.equals("PUT")) {
                    bucket(bucket);
                    reply(exchange, 200, null);
                } else if (objects == null) {
                    error(exchange, 404, "NoSuchBucket", method);
                } else {
                    reply(exchange, 200, null);
                }
                return;
            }
            if (objects == null) {
                error(exchange, 404, "NoSuchBucket", method);
                return;
            }
            switch (method) {
                case "PUT": {
                    objects.put(key, body);
                    exchange.getResponseHeaders().set("ETag", etag(body));
                    reply(exchange, 200, null);
                    break;
                }
                case "GET":
                case "HEAD": {
                    byte[] data = objects.get(key);
                    if (data == null) {
                        error(exchange, 404, "NoSuchKey", method);
                        break;
                    }
                    exchange.getResponseHeaders().set("ETag", etag(data));
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    if (method.equals("HEAD")) {
                        exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        reply(exchange, 200, data);
                    }
                    break;
                }
                case "DELETE":
                    objects.remove(key);
                    exchange.sendResponseHeaders(204, -1);
                    break;
                default:
                    error(exchange, 405, "MethodNotAllowed", method);
                    break;
            }
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.getResponseHeaders().set("Content-Length", "0");
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** S3's XML error; a HEAD gets the status alone. */
    private static void error(HttpExchange exchange, int status, String code, String method) throws IOException {
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        reply(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
