/*
 * Stand-in for the model download host, which can't be reached from here: a small HTTPS server on
 * localhost that serves the files of one folder (by default this one, which holds the downloadable
 * model archive named in model-catalog.json) and honours "Range: bytes=N-" with 206 Partial
 * Content. Its certificate is localhost.p12; the client trusts localhost-trust.p12 (see README).
 * Bodies go out in 16-byte pieces with an optional pause between them, so that a slow link can be
 * tried. Start it with: java stubs/modelserver/ModelArchiveServer.java [port] [pauseMillis]
 */
package modelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ModelArchiveServer {
    public static final File FOLDER = new File("stubs/modelserver");
    private final HttpsServer server;
    private final long pauseMillis;

    public ModelArchiveServer(int port, long pauseMillis) throws Exception {
        this.pauseMillis = pauseMillis;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(FOLDER, "localhost.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(FOLDER, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int status = 200;
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= data.length) {
                    exchange.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(status, data.length - from);
            OutputStream output = exchange.getResponseBody();
            for (int offset = from; offset < data.length; offset += 16) {
                output.write(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 16)));
                output.flush();
                if (pauseMillis > 0) {
                    Thread.sleep(pauseMillis);
                }
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        new ModelArchiveServer(port, args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("serving " + FOLDER + " on https://localhost:" + port);
    }
}
