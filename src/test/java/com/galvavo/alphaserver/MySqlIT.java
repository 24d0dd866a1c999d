/*
 * Runs the server against an external MariaDB database through TestServer with database type
 * MySQL, and is skipped when ALPHASERVER_MYSQL_HOST is unset. The test empties the database and
 * starts the server so that it builds its tables as on a first start. It then drives document and
 * place records through insert, update, read and delete requests and checks each answer for
 * result="OK" and the expected body lines. TestServer's connect and sql read the db.* keys from
 * alphaserver.properties, so the set calls must come before any database access.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * The server on a MariaDB database. .ci/run starts one and names it in ALPHASERVER_MYSQL_HOST
 * (host:port), ALPHASERVER_MYSQL_DB, ALPHASERVER_MYSQL_USER and ALPHASERVER_MYSQL_PASS.
 */
public class MySqlIT {

    @Test
    public void initializesTheDatabaseAndKeepsDocumentsAndPlaces() throws Exception {
        String host = System.getenv("ALPHASERVER_MYSQL_HOST");
        // Assume instead of fail, so a run without the external database counts as skipped.
        Assume.assumeTrue("No MariaDB server given in ALPHASERVER_MYSQL_HOST", host != null);
        // The MySQL type makes TestServer start no HSQLDB and write no db.* defaults, so every key
        // the server and the helpers need is set here.
        try (TestServer server = new TestServer("MySQL")) {
            server.set("db.driver", "com.mysql.cj.jdbc.Driver");
            server.set("db.url", "jdbc:mysql://$host$/$dbname$");
            server.set("db.host", host);
            server.set("db.name", System.getenv("ALPHASERVER_MYSQL_DB"));
            server.set("db.user", System.getenv("ALPHASERVER_MYSQL_USER"));
            server.set("db.pass", System.getenv("ALPHASERVER_MYSQL_PASS"));
            // an empty database, as for a first start
            try (Connection c = server.connect(System.getenv("ALPHASERVER_MYSQL_USER"), System.getenv("ALPHASERVER_MYSQL_PASS"))) {
                List<String> tables = new ArrayList<>();
                // Lists the tables in the catalog named by ALPHASERVER_MYSQL_DB; the pattern %
                // matches every table name.
                try (ResultSet rs = c.getMetaData().getTables(System.getenv("ALPHASERVER_MYSQL_DB"), null, "%", null)) {
                    while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
                }
                // Dropping every table leaves the database empty, so the start below must run the
                // first-start initialization instead of finding old data.
                for (String table : tables) c.createStatement().execute("drop table " + table);
            }
            server.start();
            // The constructor wrote db.initialize=yes, and the server rewrites it to done once the
            // database is set up.
            assertEquals("done", server.storedProperties().getProperty("db.initialize"));
            // The count shows that PROPERTIES exists; the key matches no row, so the count is 0
            // whatever the table holds.
            assertEquals("0", server.sql("select count(*) from PROPERTIES where PKEY='no such key'"));

            // The returned SID goes into the csp header of every later request.
            String sid = server.login("admin", "alpha");
            assertTrue(server.send(sid, "document", "action=\"insert\"", "UID:100", "FOLDERID:5", "NAME:Plan", "DELETED:false", "CODE:1")
                    .contains("result=\"OK\""));
            assertTrue(server.send(sid, "document", "action=\"update\"", "UID:100", "NAME:Plan B").contains("result=\"OK\""));
            // OWNERID 1 was not sent by the insert, so the server filled it in.
            assertTrue(server.send(sid, "document", "action=\"read\"").contains("UID:100\nOWNERID:1\nFOLDERID:5\nNAME:Plan B\n"));
            // a backslash before a quote is kept as it is
            assertTrue(server.send(sid, "document", "action=\"insert\"", "UID:101", "FOLDERID:5", "NAME:It\\'s", "DELETED:false", "CODE:1")
                    .contains("result=\"OK\""));
            assertTrue(server.send(sid, "document", "action=\"read\"").contains("UID:101\nOWNERID:1\nFOLDERID:5\nNAME:It\\'s\n"));
            assertTrue(server.send(sid, "document", "action=\"delete\"", "UID:100").contains("result=\"OK\""));
            // After the delete, the read no longer lists UID 100.
            assertFalse(server.send(sid, "document", "action=\"read\"").contains("UID:100\n"));

            // Places use the camplaso tag, with actioninfo choosing the record kind, and are
            // listed with readall instead of read.
            assertTrue(server.send(sid, "camplaso", "action=\"insert\" actioninfo=\"places\"", "UID:7", "NAME:Meadow", "DELETED:false", "CODE:1")
                    .contains("result=\"OK\""));
            assertTrue(server.send(sid, "camplaso", "action=\"update\" actioninfo=\"places\"", "UID:7", "NAME:Forest").contains("result=\"OK\""));
            assertTrue(server.send(sid, "camplaso", "action=\"readall\" actioninfo=\"places\"").contains("UID:7\nNAME:Forest\n"));
            assertTrue(server.send(sid, "camplaso", "action=\"delete\" actioninfo=\"places\"", "UID:7").contains("result=\"OK\""));
            assertFalse(server.send(sid, "camplaso", "action=\"readall\" actioninfo=\"places\"").contains("UID:7\n"));
        }
    }
}
