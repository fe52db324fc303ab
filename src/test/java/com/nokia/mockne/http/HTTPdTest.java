/*
 * Starts HTTPd on a free port, in plain and in TLS form, and reads its fixed response with
 * HttpURLConnection. Each test sets the server field and the response before start, and tearDown
 * stops that server. The secure test trusts the keystore shipped as a classpath resource, so the
 * server's certificate is accepted without changing the JVM's default trust store.
 */
package com.nokia.mockne.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HTTPdTest {

    private HTTPd server;

    /**
     * Port 0 lets the OS choose. The socket is closed again so that HTTPd can bind the same
     * number.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String body(HttpURLConnection conn) throws IOException {
        // HttpURLConnection throws from getInputStream for status 400 and up, so error bodies are
        // read from the error stream.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            out.write(c);
        }
        return out.toString("UTF-8");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void plainServerAnswersEveryPathWithTheResponse() throws IOException {
        int port = freePort();
        server = HTTPd.newServer(port);
        // The server sends the same response for any method and path, so the 404 status and body
        // come back for "/any/path?x=1".
        server.setResponse(NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "no such page"));
        server.start();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/any/path?x=1").openConnection();
        assertEquals(404, conn.getResponseCode());
        assertEquals("no such page", body(conn));
    }

    @Test
    public void secureServerUsesTheShippedKeystore() throws Exception {
        int port = freePort();
        server = HTTPd.newSecureServer(port);
        server.setResponse(NanoHTTPD.newFixedLengthResponse("secure hello"));
        server.start();

        KeyStore keys = KeyStore.getInstance("JKS");
        // The shipped keystore, opened with its password, becomes the trust store, so the server's
        // own certificate chain validates.
        keys.load(HTTPd.class.getResourceAsStream("/HTTPd_keystore.jks"), "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A null key manager means the client presents no certificate, and a null random source
        // lets the default be used.
        ssl.init(null, trust.getTrustManagers(), null);

        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/any/path").openConnection();
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        // The certificate names localhost; the test connects to 127.0.0.1.
        conn.setHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        // The status and body come from the configured response, since the request path plays no
        // part.
        assertEquals(200, conn.getResponseCode());
        assertEquals("secure hello", body(conn));
    }
}
