/*
 * Tells Windows apart from every other system by whether os.name starts with "Windows".
 */
package com.galvavo.libsi.util;

public class OS
{
    public static final int OTHER = 0;
    public static final int WINDOWS = 6;

    public static int getOS()
    {
        return System.getProperty( "os.name" ).startsWith( "Windows" ) ? WINDOWS : OTHER;
    }
}
