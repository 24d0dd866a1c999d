/*
 * Starts the server with a second plain port and a TLS port, using a keystore that keytool makes
 * for a self-signed localhost certificate. It then checks that a login and a document read over
 * TLS, and a read over the second port, answer as the main port does. The same keystore serves as
 * the server's key store and as the client's trust store, so no other certificate is needed.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class TlsIT {

    @Test
    public void tlsPortAndSecondPortAnswerLikeTheFirst() throws Exception {
        try (TestServer server = new TestServer()) {
            File keystore = new File(server.home, "keystore.p12");
            // The keytool of the running JVM writes an RSA key pair for CN=localhost, valid for 2
            // days, into a PKCS12 file.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "alphaserver",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            int port2 = TestServer.freePort(), sslPort = TestServer.freePort();
            server.set("server.port2", "" + port2);
            server.set("server.ssl.port", "" + sslPort);
            // The server's TLS socket takes its key from the javax.net.ssl key store properties,
            // which are passed as JVM arguments.
            server.start("-Djavax.net.ssl.keyStore=" + keystore, "-Djavax.net.ssl.keyStorePassword=secret");

            // The start line names all three ports.
            assertTrue(server.output().contains("AlphaServer is listening to port " + server.port + ", " + port2 + " and SSL port " + sslPort + "."));

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                trusted.load(in, "secret".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Trusting only the generated certificate lets the handshake with localhost succeed;
            // null key managers mean the client sends no certificate.
            tls.init(null, tmf.getTrustManagers(), null);

            // Every request opens a new TLS socket, and the SID from the TLS login then also works
            // on the second plain port.
            String sid = TestServer.sid(TestServer.request(tls.getSocketFactory().createSocket("localhost", sslPort), "",
                    TestServer.loginRequest("admin", "alpha")));
            String answer = TestServer.request(tls.getSocketFactory().createSocket("localhost", sslPort), sid,
                    TestServer.tagged("document", "action=\"read\""));
            assertTrue(answer, answer.contains("<document pid=") && answer.contains("result=\"OK\""));

            answer = TestServer.request(new Socket("localhost", port2), sid, TestServer.tagged("document", "action=\"read\""));
            assertTrue(answer, answer.contains("<document pid=") && answer.contains("result=\"OK\""));
        }
    }
}
