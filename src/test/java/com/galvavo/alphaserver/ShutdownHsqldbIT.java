/*
 * Runs the ShutdownHsqldb tool from the distribution's bin folder against a TestServer home and
 * checks its exit code and output. One case shows that it stops the running HSQLDB server with the
 * login from alphaserver.properties; the other shows that it refuses to run when db.type is not
 * HSQLDB.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ShutdownHsqldbIT {

    static Process shutdown(TestServer server) throws Exception {
        // The tool runs in bin/ with alphaserver.jar on the class path and finds the properties
        // through -basedir.
        return new ProcessBuilder(TestServer.JAVA, "-cp", "alphaserver.jar", "com.galvavo.alphaserver.ShutdownHsqldb", "-basedir", server.home.getPath())
                .directory(server.bin).redirectErrorStream(true).start();
    }

    @Test
    public void stopsTheServerOfThePropertiesWithItsLogin() throws Exception {
        try (TestServer server = new TestServer()) {
            try (Connection c = server.connect("sa", "")) {
                // dbadmin with password alpha matches the db.user and db.pass that TestServer
                // wrote, so the tool's login can connect.
                c.createStatement().execute("create user dbadmin password alpha ADMIN");
            }
            // without sa, only the configured login can stop the server
            server.sql("drop user sa");
            Process p = shutdown(server);
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(out, 0, p.waitFor());
            // The tool echoes its arguments with the password masked.
            assertTrue(out.contains("[ShutdownHsqldb] -user dbadmin -password ****"));
            // The HSQLDB process has to end within 20 seconds.
            assertTrue("HSQLDB still runs", server.hsqldb.waitFor(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refusesAnotherDatabase() throws Exception {
        try (TestServer server = new TestServer("MySQL")) {
            Process p = shutdown(server);
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor() != 0);
            assertTrue(out, out.contains("This program only works with the HSQLDB database system, not with MySQL."));
        }
    }
}
