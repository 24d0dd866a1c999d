package com.galvavo.libsi.util;

public class Tools
{
    private static long lastId = 0;

    /**
     * A unique, increasing id of at least 13 digits: the current time in milliseconds, raised
     * past the last id given.
     */
    public static synchronized long getUniqueId()
    {
        // Two calls at time 5000 give 5000 and then 5001, never the same id twice.
        lastId = Math.max( lastId + 1, System.currentTimeMillis() );
        return lastId;
    }
}
