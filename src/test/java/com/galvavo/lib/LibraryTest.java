/*
 * Checks three library helpers independently: a JavaMail message turned into a string and back
 * keeps its sender, recipient, subject and text; OneLineFormatter puts a log record's time,
 * source, level and formatted message on one line, with the exception and its stack frames on the
 * following lines; and RuntimeInfo in test mode places offline data in a folder under the user's
 * home.
 */
package com.galvavo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvavo.lib.mail.Util;
import com.galvavo.lib.util.logging.OneLineFormatter;
import com.galvavo.libalphasi.RuntimeInfo;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class LibraryTest {
    static final String LSEP = System.getProperty("line.separator");

    @Test
    public void aMessageRoundTripsThroughAString() throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("anna@example.com"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@example.com"));
        mail.setSubject("Meeting");
        mail.setText("See you at 10.");

        Message back = Util.stringToMessage(Util.messageToString(mail));
        assertEquals("Meeting", back.getSubject());
        assertEquals("anna@example.com", back.getFrom()[0].toString());
        assertEquals("bob@example.com", back.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("See you at 10.", back.getContent());
    }

    @Test
    public void oneLineARecordThenTheStackTrace() {
        LogRecord record = new LogRecord(Level.INFO, "Hello {0}");
        record.setParameters(new Object[] {"world"});
        record.setSourceClassName("com.example.Source");
        record.setSourceMethodName("run");
        record.setThrown(new IllegalStateException("boom"));
        String[] lines = new OneLineFormatter().format(record).split(LSEP);

        // The expected prefix applies MessageFormat's default date and time styles to the record's
        // own timestamp.
        String time = MessageFormat.format("{0,date} {0,time}", new Date(record.getMillis()));
        assertTrue(lines[0], lines[0].startsWith(time + " com.example.Source run "));
        // The level tag is expected at index 100, so the time, class and method text before it is
        // padded out to a fixed width.
        assertEquals(100, lines[0].indexOf("\tINFO:"));
        assertTrue(lines[0].endsWith("\tHello world"));
        assertEquals("java.lang.IllegalStateException: boom", lines[1]);
        // The third line is the first stack frame, which lies in this test class because the
        // exception was created here.
        assertTrue(lines[2].trim().startsWith("at com.galvavo.lib.LibraryTest"));
    }

    @Test
    public void offlineDataBelowTheHomeFolder() {
        RuntimeInfo.setTest(true);
        assertEquals(System.getProperty("user.home") + "/.AlphaAgent-Test", RuntimeInfo.getOfflineDataDir());
    }
}
