/*
 * Integration tests of login, logout and the database password change against a running
 * TestServer. Most tests share one server started once for the class; the password test starts its
 * own, so a changed password and its restarts do not affect the others. Logins that fail must give
 * an ERR answer and no sid, and requests from an unknown or logged-out session must close the
 * connection without any answer.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthorityIT {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void loginGivesASessionThatDataRequestsUse() throws Exception {
        // The login request is sent with an empty sid because no session exists yet.
        String answer = server.request("", TestServer.loginRequest("admin", "alpha"));
        assertTrue(answer, answer.contains("<authority pid=\"2147483647\" result=\"OK\">"));
        assertTrue(answer.contains("PWEXPIRED:false"));
        // The sid taken from the login answer is used for the next request, which must be answered
        // in a csp envelope carrying that same sid.
        String sid = TestServer.sid(answer);

        assertTrue(server.send(sid, "document", "action=\"read\"").startsWith("<csp version=\"1.0\" sid=\"" + sid + "\">\n<document pid="));
    }

    @Test
    public void wrongLoginsMakeNoSession() throws Exception {
        // Three failures: a wrong password, an unknown user, and an empty login name, which the
        // plugin refuses without querying the database.
        for (String[] login : new String[][] {{"admin", "wrong"}, {"nobody", "alpha"}, {"", "alpha"}}) {
            String answer = server.request("", TestServer.loginRequest(login[0], login[1]));
            assertTrue(answer, answer.contains("result=\"ERR\""));
            assertNull(TestServer.sid(answer));
        }
        // a request of an unknown session is refused: no answer, and the connection is closed
        assertTrue(server.closesWithoutAnswer("1234567890123", TestServer.tagged("document", "action=\"read\"")));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String sid = server.login("admin", "alpha");
        // Logging out is answered with OK; after that the same sid no longer gets any answer.
        assertTrue(server.send(sid, "authority", "action=\"logout\"").contains("result=\"OK\""));
        assertTrue(server.closesWithoutAnswer(sid, TestServer.tagged("document", "action=\"read\"")));
    }

    @Test
    public void dbpassChangesTheDatabasePasswordForThisAndTheNextStart() throws Exception {
        try (TestServer s = new TestServer()) {
            s.start();
            String sid = s.login("admin", "alpha");
            // the guest gets no write access
            s.addUser(1000, "guest", "guest");
            // The guest's request is answered with OK, yet the connection that follows proves the
            // old password is still in force.
            assertTrue(s.send(s.login("guest", "guest"), "authority", "action=\"update\" actioninfo=\"dbpass\"", "DBPASSWORD:x").contains("result=\"OK\""));
            s.connect("dbadmin", "alpha").close();

            // The new password contains an apostrophe, so it must reach both the database and the
            // properties file unchanged.
            assertTrue(s.send(sid, "authority", "version=\"1.0\" action=\"update\" actioninfo=\"dbpass\"", "DBPASSWORD:n3w'pw").contains("result=\"OK\""));
            assertEquals("n3w'pw", s.storedProperties().getProperty("db.pass"));
            s.connect("dbadmin", "n3w'pw").close();
            // After the change, the old password must be refused with an SQLException.
            try {
                s.connect("dbadmin", "alpha").close();
                fail("old password still connects");
            } catch (SQLException expected) {
            }

            // After a restart, which reads the stored properties, the admin can still log in.
            s.stop();
            s.start();
            assertNotNull(s.login("admin", "alpha"));
        }
    }
}
