package com.galvavo.lib.util;

/**
 * The server's console output.
 */
public class Console
{
    /**
     * Writes to System.out with a line end; a null string prints "null".
     */
    public static void println( String s )
    {
        System.out.println( s );
    }
}
