// Stand-in for the app's remote configuration server, which can't be had here: serves the files of
// a folder by request path over HTTPS on 127.0.0.1 (404 for a missing file), with a throwaway
// certificate for app-config.example that the JDK's keytool makes once a run. The app reaches it
// unchanged through the JVM's standard proxy setting, which proxy() points at this server's tunnel.
package configserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ConfigServer implements AutoCloseable {

    private static final String PASSWORD = "configserver";
    private static SSLContext context;

    private final HttpsServer server;
    private final ServerSocket tunnel;

    public ConfigServer(Path root) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    /** A key pair and certificate for app-config.example, both served and trusted. */
    private static synchronized SSLContext context() throws Exception {
        if (context == null) {
            Path store = Files.createTempDirectory("configserver").resolve("server.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "EC", "-alias", "server", "-dname", "CN=app-config.example",
                    "-ext", "SAN=dns:app-config.example", "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return context;
    }

    /** Answers each proxy CONNECT, then passes its bytes both ways between client and HTTPS server. */
    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = tunnel.accept();
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                InputStream request = client.getInputStream();
                for (int last = 0, c; last != 0x0d0a0d0a && (c = request.read()) != -1; ) {
                    last = last << 8 | c;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                daemon(() -> pipe(client, target));
                daemon(() -> pipe(target, client));
            }
        } catch (IOException closed) {
            // the tunnel was closed
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
            // either end went away
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends the JVM's HTTPS traffic, the app's config fetches among it, here, trusting this server. */
    public void proxy() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(context().getSocketFactory());
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        tunnel.close();
    }
}
