/*
 * Integration tests of the camplaso plugin: insert, update, delete and readall for places, groups
 * and campers, plus calculationinfo inserts, refused requests, and the upgrade of an older campers
 * table. The class-wide server and sid are set up once, and every request goes through send, which
 * builds the action and actioninfo attributes. Row checks search the readall text for lines ending
 * in "\n" so that one UID cannot match the start of a longer one.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CamplasoIT {
    private static TestServer server;
    /**
     * Logged in once for all tests of the class.
     */
    private static String sid;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.start();
        sid = server.login("admin", "alpha");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    static String send(String action, String info, String... lines) throws Exception {
        return server.send(sid, "camplaso", "action=\"" + action + "\" actioninfo=\"" + info + "\"", lines);
    }

    @Test
    public void placesGroupsAndCampers() throws Exception {
        // Each row: the actioninfo, a line to insert, how readall shows it, a line to update, and
        // how readall shows the update.
        String[][] kinds = {
                {"places", "NAME:Meadow", "NAME:Meadow\n", "NAME:Forest", "NAME:Forest\n"},
                {"groups", "PLACEIDS:1,2", "PLACEIDS:1,2\n", "NAME:Scouts", "NAME:Scouts\n"},
                {"campers", "NUMBER:4", "NUMBER:4\n", "UNTILDAY:20110815", "UNTILDAY:20110815\n"}};
        // Incremented before each kind, so places, groups and campers use UIDs 11, 12 and 13.
        long uid = 10;
        for (String[] kind : kinds) {
            uid++;
            // FOO is no column of the table and is left out
            assertTrue(send("insert", kind[0], "BEGIN:VCARD", "UID:" + uid, kind[1], "FOO:bar", "DELETED:false", "CODE:1", "END:VCARD")
                    .contains("result=\"OK\""));
            // The trailing "\n" keeps UID:11 from matching a longer id such as UID:110.
            assertTrue(send("readall", kind[0]).contains("UID:" + uid + "\n"));
            assertTrue(send("readall", kind[0]).contains(kind[2]));

            assertTrue(send("update", kind[0], "UID:" + uid, kind[3], "FOO:bar").contains("result=\"OK\""));
            assertTrue(send("readall", kind[0]).contains(kind[4]));

            assertTrue(send("delete", kind[0], "UID:" + uid).contains("result=\"OK\""));
            assertFalse(send("readall", kind[0]).contains("UID:" + uid + "\n"));
        }

        assertTrue(send("insert", "calculationinfo", "UID:20", "UIDCAMPER:12", "TYPE:1", "FROMDAY:20110801", "DELETED:false", "CODE:1")
                .contains("result=\"OK\""));
        // Checked through SQL rather than readall, straight in the calculation table.
        assertEquals("12", server.sql("select UIDCAMPER from CAMPLAOCALCULATION where UID=20"));
    }

    @Test
    public void aDeleteWithoutUidAFailedUpdateAndAFailedReadChangeNothingAndSaySo() throws Exception {
        send("insert", "places", "UID:30", "NAME:Lake", "DELETED:false", "CODE:1");
        send("insert", "campers", "UID:31", "NUMBER:2", "DELETED:false", "CODE:1");

        // A delete without a UID line still answers OK, but the row stays listed.
        assertTrue(send("delete", "places", "NAME:Lake").contains("result=\"OK\""));
        assertTrue(send("readall", "places").contains("UID:30\n"));

        // NUMBER:many cannot be stored, so the update answers ERR and the row keeps NUMBER:2.
        assertTrue(send("update", "campers", "UID:31", "NUMBER:many").contains("result=\"ERR\""));
        assertTrue(send("readall", "campers").contains("UID:31\nNUMBER:2\n"));

        // Renaming the table makes the read fail; the finally block renames it back so the other
        // tests sharing this server find it again.
        server.sql("alter table CAMPLASOGROUPS rename to CAMPLASOGROUPS_GONE");
        try {
            assertFalse(send("readall", "groups").contains("result=\"OK\""));
        } finally {
            server.sql("alter table CAMPLASOGROUPS_GONE rename to CAMPLASOGROUPS");
        }
    }

    @Test
    public void unknownRequests() throws Exception {
        // An unknown actioninfo is answered with ERR, while an unknown action gets an empty
        // answer.
        assertTrue(send("readall", "tents").contains("result=\"ERR\""));
        assertEquals("", send("pitch", "places"));
    }

    @Test
    public void anOlderCampersTableGetsTheAddressColumn() throws Exception {
        // Uses its own server, since the campers table is replaced with an older layout.
        try (TestServer s = new TestServer()) {
            s.start();
            s.stop();
            // The old table and its version entry 2.0.15 are written while the server is stopped;
            // the next start must add UIDADDRESS, show 0 for the existing row, and raise the
            // version to 2.0.16.
            s.sql("create table CAMPLASOCAMPERS (CLIENT BIGINT, UID BIGINT, NUMBER SMALLINT, FROMDAY INTEGER, UNTILDAY INTEGER, "
                    + "GROUPORPLACEID BIGINT, TIMESTAMP CHAR(14), DELETED BOOLEAN, CODE CHAR(1))");
            s.sql("insert into CAMPLASOCAMPERS values (1, 5, 2, 1, 2, 0, '20110101000000', false, '1')");
            s.sql("insert into PROPERTIES values (1, 0, 'camplaso', 'Table CAMPLASOCAMPERS', '2.0.15', '20110101000000', '1')");
            s.start();

            String answer = s.send(s.login("admin", "alpha"), "camplaso", "action=\"readall\" actioninfo=\"campers\"");
            assertTrue(answer, answer.contains("UID:5\n"));
            assertTrue(answer.contains("UIDADDRESS:0\n"));
            assertEquals("2.0.16", s.sql("select PVALUE from PROPERTIES where PKEY='Table CAMPLASOCAMPERS'"));
        }
    }
}
