/*
 * Checks the server's update check in two setups. In the first, a started server reaches a stub
 * update server through an HTTP proxy setting. In the second, AlphaServer.checkForUpdates runs
 * inside the test JVM with an in-memory property store and an HttpServer that answers every
 * request. Both setups set http.proxyHost and http.proxyPort, so the check's HTTP request goes to
 * the local stub instead of the network, and the results are read from the main plugin's
 * VersAvailable and VersCheckNext properties.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;

import com.galvavo.lib.sql.DBConnection;
import com.galvavo.lib.sql.SqlCommandTest;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UpdateCheckIT {

    @Test
    public void theFirstStartStoresTheOfferedVersionAndTheNextCheckDate() throws Exception {
        try (TestServer server = new TestServer()) {
            // The stub is a single-file Java program from the alphaserver.stubs folder; its first
            // output line ends with the port it listens on, and it later prints what it answered.
            Process stub = new ProcessBuilder(TestServer.JAVA, new File(System.getProperty("alphaserver.stubs"), "UpdateServer.java").getPath(),
                    "0", "4.1.00.120101", "7").redirectErrorStream(true).start();
            try {
                BufferedReader stubOut = new BufferedReader(new InputStreamReader(stub.getInputStream()));
                // Keeps the text after the last space of the first line, which is the port.
                String port = stubOut.readLine().replaceAll(".* ", "");
                server.start("-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port);

                // The check runs after start without blocking it, so the test polls until
                // VersAvailable appears.
                TestServer.waitFor(() -> server.sql("select PVALUE from PROPERTIES where PKEY='VersAvailable'") != null, "the update check");
                assertEquals("4.1.00.120101", server.sql("select PVALUE from PROPERTIES where PLUGIN='main' and PKEY='VersAvailable'"));
                LocalDate today = LocalDate.now();
                // The expected date adds 7 to the day of the month: the 10th gives the 17th of the
                // same month, while the 27th gives 34, which is past 31 and so becomes the 1st of
                // the next month.
                int day = today.getDayOfMonth() + 7;
                // the server's own rollover: a day past 31 becomes the 1st of the next month
                String next = day > 31 ? today.plusMonths(1).withDayOfMonth(1).format(DateTimeFormatter.BASIC_ISO_DATE)
                        : String.format("%04d%02d%02d", today.getYear(), today.getMonthValue(), day);
                assertEquals(next, server.sql("select PVALUE from PROPERTIES where PLUGIN='main' and PKEY='VersCheckNext'"));
                String serverId = server.sql("select PVALUE from PROPERTIES where PLUGIN='main' and PKEY='ServerId'");
                // The stub's second line shows the query the server sent: its version, the
                // ServerId from PROPERTIES, Integer.MAX_VALUE and 0, joined by #.
                assertEquals("answered: &version=4.0.05.110502#" + serverId + "#" + Integer.MAX_VALUE + "#0", stubOut.readLine());
            } finally {
                // The stub is stopped even when an assertion fails.
                stub.destroy();
                stub.waitFor();
            }
        }
    }

    @Test
    public void noRequestBeforeTheNextCheckDateAndAnAnswerWithoutHashChangesNothing() throws Exception {
        // The whole test runs in this JVM on an in-memory database, and the store is set up before
        // AlphaServer is constructed and checkForUpdates is called.
        Properties db = SqlCommandTest.memoryDatabase("updatecheck");
        PropertyStore.setup(DBConnection.getInstance(db));
        PropertyStore store = PropertyStore.getInstance(db);
        new AlphaServer();

        AtomicInteger requests = new AtomicInteger();
        // Loopback with port 0 gets a free port; every request to any path gets the same 200
        // answer, and that answer contains no #.
        HttpServer updates = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        updates.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "4.2 in 7 days".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        updates.start();
        // As the proxy, this server receives the check's HTTP request whatever host the request
        // names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + updates.getAddress().getPort());
        try {
            // A next check date far in the future means checkForUpdates sends no request.
            store.setProperty("0", "main", "VersAvailable", "4.0.05");
            store.setProperty("0", "main", "VersCheckNext", "29991231");
            AlphaServer.checkForUpdates();
            assertEquals(0, requests.get());

            // A past date makes it ask exactly once, and the answer without # leaves both
            // properties as they were.
            store.setProperty("0", "main", "VersCheckNext", "20110101");
            AlphaServer.checkForUpdates();
            assertEquals(1, requests.get());
            assertEquals("4.0.05", store.getProperty("0", "main", "VersAvailable"));
            assertEquals("20110101", store.getProperty("0", "main", "VersCheckNext"));
        } finally {
            // stop(0) ends the HTTP server without waiting for open exchanges.
            updates.stop(0);
        }
    }
}
