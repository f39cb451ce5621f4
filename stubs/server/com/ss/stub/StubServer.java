// Stands in for the app's remote servers: one in-JVM HTTPS (127.0.0.1:443) and HTTP (127.0.0.1:80) server
// that hands each request to the service registered for its Host header. Tests reach it through the
// hosts file and trust store set in surefire's argLine in pom.xml.
package com.ss.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** Set once the servers run; a system property because each Robolectric sandbox has its own statics. */
    public static final String STARTED = "stub.server.started";
    /** While this system property is "true", every host answers 503, as servers that are down. */
    public static final String DOWN = "stub.server.down";

    private StubServer() {
    }

    /** Starts the servers once per JVM; later calls, from any class loader, return at once. */
    public static void start() {
        // The system properties object is shared by every class loader, so it serves as the JVM-wide lock.
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            try {
                HttpHandler handler = new Dispatcher(services(Paths.get(System.getProperty("stub.data", "stubs/data"))));
                ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                });
                HttpsServer https = HttpsServer.create(
                        new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.https.port", 443)), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                HttpServer http = HttpServer.create(
                        new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.http.port", 80)), 50);
                for (HttpServer s : new HttpServer[] {https, http}) {
                    s.createContext("/", handler);
                    s.setExecutor(pool);
                    s.start();
                }
            } catch (Exception e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    /** The stand-in services by host name; add a line per new host. */
    private static Map<String, HttpHandler> services(Path data) throws Exception {
        Map<String, HttpHandler> m = new HashMap<>();
        m.put(GalleryService.HOST, new GalleryService(data));
        m.put(ExampleService.HOST, new ExampleService(data));
        m.putAll(SdkService.byHost(data));
        return m;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // Robolectric puts Conscrypt first among the providers; the JDK's own TLS then fails on use.
        SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Picks the service by Host header; unknown hosts get 404, bad requests 400, failures 500. */
    private static final class Dispatcher implements HttpHandler {
        private final Map<String, HttpHandler> services;

        Dispatcher(Map<String, HttpHandler> services) {
            this.services = services;
        }

        @Override
        public void handle(HttpExchange ex) {
            try {
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                HttpHandler h = services.get(host);
                if (Boolean.getBoolean(DOWN)) {
                    Http.sendQuietly(ex, 503, "service unavailable");
                } else if (h == null) {
                    Http.notFound(ex);
                } else {
                    h.handle(ex);
                }
            } catch (IllegalArgumentException e) {
                Http.sendQuietly(ex, 400, "bad request: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Http.sendQuietly(ex, 500, "stub failure: " + e);
            } finally {
                ex.close();
            }
        }
    }
}
