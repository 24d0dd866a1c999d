/*
 * Flags incoming mail as spam when a sender address carries a bracketed IP found in an in-memory
 * blacklist. The constructor fills blackList from a file named in a properties file, then adds one
 * fixed entry. isSpam only checks whether the extracted IP is a key; the stored time is never
 * compared. The filter never learns, and learnAsThread does nothing.
 */
package com.galvavo.alphaserver.emailblacklistfilter;

import com.galvavo.alphaserver.IConstants;
import com.galvavo.alphaserver.ISpamFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Java implementation der BlackListFilter Funktionalität.
 */
public class BlackListFilter implements IConstants, ISpamFilter
{
    /** Logger */
    private final static Logger logger = Logger.getLogger(BlackListFilter.class.getName());

    /**
     * Maps IP text to the epoch milliseconds of the timestamp on its line; the initial capacity is
     * 60000 entries.
     */
    public Hashtable blackList;

    /**
     * Lädt die Blacklist relativ zum übergebenen Verzeichnis und trägt zusätzlich einen festen Eintrag ein.
     * 
     * @param baseDir
     *            Basisverzeichnis, von dem aus die Properties-Datei gesucht wird
     */
    public BlackListFilter(String baseDir)
    {
        blackList = new Hashtable(60000);
        this.loadBlackList(baseDir);

        // The fixed entry uses the same "timestamp ip" format as the file lines and is split and
        // parsed the same way.
        String fixedEntry = "2008-12-12T20:28+0100 203.0.113.7";

        int pos = fixedEntry.indexOf(' ');

        Date d = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

        try
        {
            d = sdf.parse(fixedEntry.substring(0, pos));
        }
        catch (ParseException pe)
        {
            pe.printStackTrace();
        }

        blackList.put("203.0.113.7", new Long(d.getTime()));
    }



    /**
     * Returns false only when no readable properties file is found in any of the candidate
     * directories. Any other failure is printed to stderr and the method still returns true.
     */
    private boolean loadBlackList(String baseDir)
    {
        Properties properties = new Properties();
        InputStream in = null;

        try
        {
            // a little trick to distinguish between IDE and Server-Side environment
            String pluginDir = baseDir + File.separator + ".." + File.separator + "plugins" + File.separator
                    + "com.galvavo.alphaserver.emailblacklistfilter" + File.separator;
            File propertyFile = new File(pluginDir
                    + "emailblacklistfilter.properties");

            if (!propertyFile.canRead())
            {
                pluginDir = baseDir + File.separator + "plugins" + File.separator
                        + "com.galvavo.alphaserver.emailblacklistfilter" + File.separator;
                propertyFile = new File(pluginDir + "emailblacklistfilter.properties");
                if (!propertyFile.canRead())
                { // IDE path
                    pluginDir = baseDir + File.separator + "build" + File.separator + "classes" + File.separator
                            + "plugins" + File.separator + "com.galvavo.alphaserver.emailblacklistfilter" + File.separator;
                    propertyFile = new File(pluginDir + "emailblacklistfilter.properties");
                }
            }
            if (!propertyFile.canRead())
            {
                return false;
            }

            in = new FileInputStream(propertyFile);
            properties.load(in);
            in.close();

            // The blacklistfilterfile property is resolved relative to the chosen pluginDir.
            String filterfileName = pluginDir + properties.getProperty("blacklistfilterfile");
            RandomAccessFile rafile = new RandomAccessFile(filterfileName, "r");
            String read = null;
            Date d = null;
            int pos;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

            while ((read = rafile.readLine()) != null)
            {
                // Each line is split at its first space: the text before it is parsed as the
                // timestamp, the rest becomes the key. Lines without a space are skipped,
                // unparsable timestamps are logged and skipped, and a repeated IP keeps the time
                // from its last line.
                if ((pos = read.indexOf(' ')) < 0) continue;

                try
                {
                    d = sdf.parse(read.substring(0, pos));

                    blackList.put(read.substring(pos + 1), new Long(d.getTime()));
                }
                catch (ParseException pe)
                {
                    logger.info("[BlacklistFilter.loadBlackList(.)]: " + pe.getMessage());
                }
            }
            rafile.close();
        }
        catch (Exception e)
        {
            System.err.println("BlackListFilter#loadBlackList(..): " + e.getMessage());
        }
        return true;
    }

    /**
     * Die Prüfung, ob eine eingehende Mail Spam ack. dieses Filters ist oder nicht. Der BlackListFilter lernt nicht!
     * 
     * @param msg
     *            eMail-Message
     * @param mailText
     *            Text der Mail
     * @return double 1.0 = Absender-IP steht auf der Blacklist, -1.0 = kein Treffer oder leere Blacklist,
     *         0.99 = keine Absenderadresse
     */
    public double isSpam(Message msg, String mailText)
    {
        logger.entering(BlackListFilter.class.getName(), "isSpam()");

        // An empty blacklist short-circuits to -1.0 without reading the message.
        if (blackList.size() == 0)
        {
            logger.exiting(BlackListFilter.class.getName(), "isSpam()", -1.0);
            return -1.0;
        }
        Address[] from = null;
        double rc = -1.0;
        int pos1, pos2;
        String address;
        String ip;

        try
        {
            from = msg.getFrom();
        }
        catch (MessagingException me)
        {
            logger.info("[BlacklistFilter.isSpam(..)]: " + me.getMessage());
        }

        // If getFrom throws or returns null, from stays null and the result is 0.99.
        if (from == null)
        {
            rc = 0.99;
        }
        else
        {
            for (Address a : from)
            {
                address = a.toString(); // z.B. Name <[host]>
                // Takes the text between the first '[' and the next ']', so "Name <[host]>" yields
                // host. An address with '[' at index 0, with no '[', or with no closing ']' is
                // skipped.
                if ((pos1 = address.indexOf('[')) <= 0) continue;
                pos2 = address.indexOf(']', pos1);
                if (pos2 < 0) continue;
                ip = address.substring(pos1 + 1, pos2);
                System.out.println(ip);

                // The first listed IP ends the loop with 1.0; if none matches, rc stays -1.0.
                if (blackList.get(ip) != null)
                {
                    rc = 1.0;
                    break;
                }
            }
        }
        logger.exiting(BlackListFilter.class.getName(), "isSpam()", rc);
        return rc;
    }

    /**
     * Der BlackListFilter lernt nicht; es wird kein Thread erzeugt.
     * 
     * @param msg
     *            Message
     * @param mailText
     *            Text der Mail
     * @param IsSpam
     *            true die Mail ist spam
     * @return immer null
     */
    public Thread learnAsThread(Message msg, String mailText, boolean IsSpam, int level)
    {
        return null;
    }
}
