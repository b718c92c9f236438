/*
 * Stand-in support: the HTTPS side of the stand-in servers in stubs/ (PSP and backend replacements).
 * They serve the host names of stubs/hosts on port 443 with the key pair that the build makes in target/stubs.p12;
 * the test JVM trusts that same store (surefire's argLine).
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {

    public static final String KEYSTORE = "target/stubs.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private Tls() {
    }

    /** An HTTPS server on port 443 of the given loopback address, not yet started. */
    public static HttpsServer server(String address) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    private static SSLContext context() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
