package com.galvavo.libsi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time in local time.
 */
public class DateTime
{
    private Date date;

    /**
     * @param mode -12, the only mode used: now
     */
    public DateTime( int mode )
    {
        // mode is ignored: the time is always the moment of construction.
        date = new Date();
    }

    /**
     * @param format 7, the only format used: yyyyMMddHHmmss
     */
    public String toString( int format )
    {
        // format is ignored; every call gives yyyyMMddHHmmss, for example 20110815143005. A new
        // formatter is made each time because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat( "yyyyMMddHHmmss" ).format( date );
    }

    /**
     * The current time as stored in the TIMESTAMP columns (CHAR(14)).
     */
    public static String getTimestamp()
    {
        return new DateTime( -12 ).toString( 7 );
    }
}
