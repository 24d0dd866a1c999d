/*
 * Calls the two spam filters directly, without a running server, on minimal MIME messages that
 * carry only a sender and a subject. isSpam returns a score, and the assertions expect 1.0, 0.99,
 * 0.0 or -1.0 for the cases shown.
 */
package com.galvavo.alphaserver;

import static org.junit.Assert.assertEquals;

import com.galvavo.alphaserver.emailblacklistfilter.BlackListFilter;
import com.galvavo.alphaserver.emailrulefilter.RuleFilter;

import java.io.File;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SpamFilterIT {

    /**
     * A null from builds a message without a From header.
     */
    static MimeMessage message(String from, String subject) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        if (from != null) m.setFrom(new InternetAddress(from));
        m.setSubject(subject);
        return m;
    }

    @Test
    public void ruleFilterRatesBySubject() throws Exception {
        RuleFilter filter = new RuleFilter(null);
        // The two asterisk subjects score 0.0, while the other subjects here, the empty one
        // included, score -1.0.
        assertEquals(0.0, filter.isSpam(message(null, "Re: ** AlphaAgent news"), "text"), 0);
        assertEquals(0.0, filter.isSpam(message(null, "**** Bestellung 4711"), "text"), 0);
        assertEquals(-1.0, filter.isSpam(message(null, "Cheap offer"), "text"), 0);
        assertEquals(-1.0, filter.isSpam(message(null, ""), "text"), 0);
    }

    @Test
    public void blackListFilterReadsTheShippedList() throws Exception {
        // The filter loads its list from the distribution's bin folder.
        BlackListFilter filter = new BlackListFilter(new File(TestServer.DIST, "bin").getPath());
        assertEquals(1.0, filter.isSpam(message("Mailer <mailer@[198.51.100.23]>", "Hi"), ""), 0);
        assertEquals(-1.0, filter.isSpam(message("Mailer <mailer@[192.0.2.1]>", "Hi"), ""), 0);
        // A message without a sender scores 0.99, not 1.0.
        assertEquals(0.99, filter.isSpam(message(null, "Hi"), ""), 0);
        // the entry the constructor adds itself
        assertEquals(1.0, filter.isSpam(message("x@[203.0.113.7]", "Hi"), ""), 0);
    }
}
