/*
 * Starts the packaged server as a user would and checks what the first start leaves behind: the
 * initialized flag, the database login change, the loaded plugins, the registered spam filters,
 * and a second start on the same data. A second test runs the jar with -help and with a missing
 * base folder, and neither run needs a database.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.Test;

public class StartIT {

    @Test
    public void firstStartInitializesTheDatabaseAndASecondStartComesUp() throws Exception {
        try (TestServer server = new TestServer()) {
            // dbadmin gets the password of db.pass
            server.set("db.pass", "s3cret");
            server.start();

            // db.initialize was yes before this start.
            assertEquals("done", server.storedProperties().getProperty("db.initialize"));
            try (Connection c = server.connect("dbadmin", "s3cret")) {
                c.createStatement().executeQuery("select * from PROPERTIES").close();
            }
            // Connecting as sa must throw SQLException; fail is reached only if the connection
            // opens.
            try {
                server.connect("sa", "").close();
                fail("sa, replaced by dbadmin, still connects");
            } catch (SQLException expected) {
            }
            String log = server.output();
            for (String plugin : new String[] {"alphaserver.admin.AdminSQLPlugin", "alphaserver.document.DocumentSQLPlugin",
                    "camplasoserver.CamplasoSQLPlugin", "alphaserver.emailrulefilter.RuleFilterServerPlugin",
                    "alphaserver.emailblacklistfilter.BlackListFilterServerPlugin"}) {
                // Every listed plugin must log its class name and version when loaded.
                assertTrue(plugin, log.contains("com.galvavo." + plugin + " (V. 4.0.05.110502) loaded."));
            }
            // the filter plugins are activated: each registers its filter, and nothing fails on the way
            assertTrue(log.contains("Spam filter added: com.galvavo.alphaserver.emailrulefilter.RuleFilter"));
            assertTrue(log.contains("Spam filter added: com.galvavo.alphaserver.emailblacklistfilter.BlackListFilter"));
            // Any exception text in the log fails the test, and the log is shown.
            assertFalse(log, log.contains("Exception"));
            assertTrue(log.contains("No license key found!"));
            // An unknown login gets ERR and no SID.
            assertTrue(server.request("", TestServer.loginRequest("nobody", "x")).contains("result=\"ERR\""));

            // The restart finds db.initialize done and the data of the first start, and admin must
            // still be able to log in.
            server.stop();
            server.start();
            assertNotNull(server.login("admin", "alpha"));
        }
    }

    @Test
    public void helpAndAMissingBaseDir() throws Exception {
        try (TestServer server = new TestServer("none") /* no database: neither run gets that far */) {
            // -help exits with 0 and writes the option list into server.out.
            assertEquals(0, server.run(Collections.emptyList(), "-help").waitFor());
            assertTrue(server.output().contains("-basedir <path>        set the basepath for the server"));

            // A -basedir that does not exist makes the run exit with a nonzero code.
            assertTrue(server.run(Collections.emptyList(), "-basedir", server.home + "/missing").waitFor() != 0);
            assertTrue(server.output().contains("Homedir not valid"));
        }
    }
}
