package com.galvavo.alphaserver.email;

import com.galvavo.alphaserver.ISpamFilter;

import java.util.Vector;
import java.util.logging.Logger;

/**
 * Keeps the spam filters that the filter plugins register at start.
 */
public class EMailSQLPlugin
{
    private static final Logger logger = Logger.getLogger(EMailSQLPlugin.class.getName());

    /**
     * One list is shared by all callers; Vector locks each add, so filters may register from
     * several threads.
     */
    private static Vector filters = new Vector();

    public static void addFilter( ISpamFilter filter )
    {
        filters.addElement( filter );
        logger.info( "Spam filter added: " + filter.getClass().getName() );
    }
}
