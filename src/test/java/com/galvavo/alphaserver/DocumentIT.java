/*
 * Integration tests of the document plugin: the basic operations, keeping users apart, refusing
 * the guest's writes, and creating the table once with re-creation after a "drop" entry. All tests
 * share one server with the admin, bob (user 2) and the guest (user 1000). Deletes only set
 * DELETED, and a user sees only the documents it owns. The last test empties DOCUMENT and restarts
 * the server, so it replaces the admin sid that every test reads.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DocumentIT {
    private static TestServer server;
    /**
     * Reassigned after the restart in the re-creation test.
     */
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.start();
        admin = server.login("admin", "alpha");
        server.addUser(2, "bob", "pw");
        server.addUser(1000, "guest", "guest");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Sends a VSAFE card in folder 5; the owner is not part of the request.
     */
    static String insert(String sid, long uid, String name) throws Exception {
        return server.send(sid, "document", "action=\"insert\"", "BEGIN:VSAFE", "VERSION:1.0", "UID:" + uid, "FOLDERID:5",
                "NAME:" + name, "DELETED:false", "CODE:1", "END:VSAFE");
    }

    /**
     * Every read must answer OK, so that a missing row cannot pass merely because the request
     * failed.
     */
    static String read(String sid) throws Exception {
        String answer = server.send(sid, "document", "action=\"read\"");
        assertTrue(answer, answer.contains("result=\"OK\""));
        return answer;
    }

    @Test
    public void insertReadUpdateDelete() throws Exception {
        assertTrue(insert(admin, 100, "Plan").contains("result=\"OK\""));
        // OWNERID:1 is the admin, the first user that AdminSQLPlugin.setup inserts with UID 1.
        assertTrue(read(admin).contains("UID:100\nOWNERID:1\nFOLDERID:5\nNAME:Plan\n"));

        assertTrue(server.send(admin, "document", "action=\"update\"", "UID:100", "NAME:Plan B").contains("result=\"OK\""));
        assertTrue(read(admin).contains("NAME:Plan B\n"));

        assertTrue(server.send(admin, "document", "action=\"delete\"", "UID:100").contains("result=\"OK\""));
        assertFalse(read(admin).contains("UID:100\n"));
        // The row is still there, only marked as deleted, so readall stops listing it.
        assertEquals("true", server.sql("select DELETED from DOCUMENT where UID=100"));
    }

    @Test
    public void anotherUsersDocumentIsNeitherListedNorChanged() throws Exception {
        String bob = server.login("bob", "pw");
        insert(bob, 200, "Bob's");

        assertFalse(read(admin).contains("UID:200\n"));
        // The answers are not checked; what counts is that bob's document is unchanged afterwards.
        server.send(admin, "document", "action=\"update\"", "UID:200", "NAME:Taken");
        server.send(admin, "document", "action=\"delete\"", "UID:200");
        assertTrue(read(bob).contains("UID:200\nOWNERID:2\nFOLDERID:5\nNAME:Bob's\n"));
    }

    @Test
    public void theGuestWritesNothing() throws Exception {
        String guest = server.login("guest", "guest");
        insert(admin, 301, "Kept");

        // Each of the guest's writes answers OK, yet the SQL checks show that nothing was stored
        // or changed.
        assertTrue(insert(guest, 300, "Guest's").contains("result=\"OK\""));
        assertTrue(server.send(guest, "document", "action=\"update\"", "UID:301", "NAME:Changed").contains("result=\"OK\""));
        assertTrue(server.send(guest, "document", "action=\"delete\"", "UID:301").contains("result=\"OK\""));
        assertEquals("0", server.sql("select count(*) from DOCUMENT where UID=300"));
        assertEquals("Kept", server.sql("select NAME from DOCUMENT where UID=301 and DELETED=false"));
    }

    @Test
    public void theTableIsCreatedOnceAndADropEntryRecreatesIt() throws Exception {
        insert(admin, 400, "Before");
        insert(admin, 401, "Before");
        // Two inserts leave one version entry for the table, 3.0.00.
        assertEquals("1", server.sql("select count(*) from PROPERTIES where PKEY='Table DOCUMENT' and PVALUE='3.0.00'"));
        assertEquals("2", server.sql("select count(*) from DOCUMENT where UID in (400, 401)"));

        // With the entry set to "drop", the next start drops and re-creates DOCUMENT, which then
        // is empty and again has the version 3.0.00.
        server.sql("update PROPERTIES set PVALUE='drop' where PKEY='Table DOCUMENT'");
        server.stop();
        server.start();
        // A new admin session is taken after the restart.
        admin = server.login("admin", "alpha");
        assertFalse(read(admin).contains("UID:400\n"));
        assertEquals("0", server.sql("select count(*) from DOCUMENT"));
        assertEquals("3.0.00", server.sql("select PVALUE from PROPERTIES where PKEY='Table DOCUMENT'"));
    }
}
