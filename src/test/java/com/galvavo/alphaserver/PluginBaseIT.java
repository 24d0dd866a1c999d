/*
 * Checks the base behaviour the server gives plugin classes by packing two test plugin classes
 * into plugin folders before start and then sending requests to the data plugin. start builds the
 * folders, starts the server, logs in once and creates the TESTDATA table that the data plugin
 * reads and writes. All tests share that server, session and table, so each test keeps to its own
 * UIDs and GROUPIDs. Requests go through send with the testdata tag, and value and server.sql read
 * the rows back directly.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvavo.alphaserver.testplugin.TestDataPlugin;
import com.galvavo.alphaserver.testplugin.TestSyncPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PluginBaseIT {
    /**
     * Shared by all tests of the class: created in start and closed in stop.
     */
    private static TestServer server;
    private static String sid;

    /** Hands the class to the server as a plugin folder: a jar and plugin.properties below plugins/. */
    static void addPlugin(Class<?> main, String tag) throws Exception {
        // Each plugin gets its own folder, plugins/ followed by the fully qualified class name.
        File folder = new File(server.home, "plugins/" + main.getName());
        folder.mkdirs();
        // Inside the jar, the class file's path follows its package, which is where a class loader
        // looks it up.
        String path = main.getName().replace('.', '/') + ".class";
        // The location the test classes were loaded from; the class file is read from there by the
        // same relative path.
        Path classes = Paths.get(main.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The jar holds only the main class file.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, tag + ".jar")))) {
            jar.putNextEntry(new JarEntry(path));
            jar.write(Files.readAllBytes(classes.resolve(path)));
        }
        try (Writer w = new FileWriter(new File(folder, "plugin.properties"))) {
            // Main-Class names the class to load, and CSP-Tag the request tag, which is the same
            // tag that send uses.
            w.write("Main-Class=" + main.getName() + "\nCSP-Tag=" + tag + "\n");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        addPlugin(TestDataPlugin.class, "testdata");
        addPlugin(TestSyncPlugin.class, "testsync");
        // The plugin folders are written before start, so the server that starts can find them.
        server.start();
        sid = server.login("admin", "alpha");
        // CREATED and TIMESTAMP are CHAR(14), which matches the 14-character length the first test
        // checks.
        server.sql("create table TESTDATA (CLIENT BIGINT, UID BIGINT, GROUPID BIGINT, OWNERID BIGINT, NAME VARCHAR(30), "
                + "CREATED CHAR(14), CAUSERID BIGINT, TIMESTAMP CHAR(14), DELETED BOOLEAN)");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    static String send(String attributes, String... lines) throws Exception {
        return server.send(sid, "testdata", attributes, lines);
    }

    /**
     * Inserts one row through the plugin and asserts OK; NAME becomes n followed by the UID, for
     * example n10.
     */
    static void insert(long uid, long groupId, long ownerId) throws Exception {
        assertTrue(send("action=\"insert\"", "UID:" + uid, "GROUPID:" + groupId, "OWNERID:" + ownerId, "NAME:n" + uid, "DELETED:false")
                .contains("result=\"OK\""));
    }

    /**
     * The column is put into the SQL text and the uid is bound as a parameter; the result is the
     * first value, or null when no row matches.
     */
    static String value(String column, long uid) throws Exception {
        return server.sql("select " + column + " from TESTDATA where UID=?", uid);
    }

    @Test
    public void insertWritesUserAndTimestampAndUpdateChangesTheRow() throws Exception {
        insert(1, 0, 1);
        // The insert did not send CAUSERID, so the 1 here was filled in on the server side.
        assertEquals("1", value("CAUSERID", 1));
        assertEquals(14, value("TIMESTAMP", 1).length());

        assertTrue(send("action=\"update\"", "UID:1", "NAME:second").contains("result=\"OK\""));
        assertEquals("second", value("NAME", 1));
    }

    @Test
    public void updateWithAttendeesCopiesForNewOnesAndDeletesForThoseWhoLeft() throws Exception {
        insert(10, 50, 1);
        insert(11, 50, 2);

        // Old attendees 1,2 against new ATTENDEES 1,3: owner 1 stays, so row 10 is updated; owner
        // 2 left, so row 11 is marked deleted; owner 3 is new, so a copy is inserted, and group 50
        // then holds three rows.
        assertTrue(send("action=\"update\" oldattendees=\"1,2\" oldgroupid=\"50\"", "UID:10", "GROUPID:50", "NAME:meeting",
                "DELETED:false", "ATTENDEES:1,3").contains("result=\"OK\""));
        assertEquals("meeting", value("NAME", 10));
        assertEquals("true", value("DELETED", 11));
        assertEquals("meeting", server.sql("select NAME from TESTDATA where GROUPID=50 and OWNERID=3 and DELETED=false"));
        assertEquals("3", server.sql("select count(*) from TESTDATA where GROUPID=50"));

        // an entry without attendees gets a copy for each new one
        insert(12, 51, 1);
        // With oldattendees empty, attendee 4 counts as new and gets a copy in group 51.
        assertTrue(send("action=\"update\" oldattendees=\"\" oldgroupid=\"51\"", "UID:12", "GROUPID:51", "NAME:talk",
                "DELETED:false", "ATTENDEES:4").contains("result=\"OK\""));
        assertEquals("talk", server.sql("select NAME from TESTDATA where GROUPID=51 and OWNERID=4 and DELETED=false"));
    }

    @Test
    public void deleteByUidOrGroupSoftlyAndWithOwnerCheckHard() throws Exception {
        insert(20, 0, 1);
        insert(21, 60, 4);
        insert(22, 60, 5);
        insert(23, 0, 1);

        // A delete by UID alone only sets DELETED to true and keeps the row.
        assertTrue(send("action=\"delete\"", "UID:20").contains("result=\"OK\""));
        assertEquals("true", value("DELETED", 20));
        // GROUPID together with OWNERID marks only that owner's row: row 21 of owner 4 is deleted,
        // while row 22 of owner 5 is not.
        assertTrue(send("action=\"delete\"", "GROUPID:60", "OWNERID:4").contains("result=\"OK\""));
        assertEquals("true", value("DELETED", 21));
        assertEquals("false", value("DELETED", 22));
        // HARD:true removes the row itself, so the count drops to 0.
        assertTrue(send("action=\"delete\"", "UID:23", "HARD:true").contains("result=\"OK\""));
        assertEquals("0", server.sql("select count(*) from TESTDATA where UID=23"));

        // The body has neither UID nor GROUPID, so the plugin answers ERR with this message.
        assertTrue(send("action=\"delete\"", "NAME:x").contains("result=\"ERR\" message=\"Error deleting from database: Wrong parameter\""));
    }

    @Test
    public void deleteDoubletsKeepsTheLatestRowAndDropsDeletedOnes() throws Exception {
        // Rows are written directly by SQL so that two rows can share UID 30; the parameters fill
        // UID, NAME, TIMESTAMP and DELETED.
        String row = "insert into TESTDATA values (1, ?, 0, 1, ?, '20200101000000', 1, ?, ?)";
        server.sql(row, 30, "old", "20200101000000", false);
        server.sql(row, 30, "new", "20210101000000", false);
        server.sql(row, 31, "gone", "20210101000000", true);

        // check keeps, of the two UID 30 rows, the one with the later TIMESTAMP ("new"), and
        // removes the row of UID 31, which is marked deleted.
        assertTrue(send("action=\"check\"").contains("result=\"OK\""));
        assertEquals("1", server.sql("select count(*) from TESTDATA where UID=30"));
        assertEquals("new", value("NAME", 30));
        assertEquals("0", server.sql("select count(*) from TESTDATA where UID=31"));
    }

    @Test
    public void aSynchronizeAblePluginIsSynchronized() throws Exception {
        // The sync plugin reports later, not during start, so the test polls the server output for
        // up to 60 seconds.
        TestServer.waitFor(() -> server.output().contains("TestSyncPlugin synchronized"), "the Synchronizer");
    }
}
