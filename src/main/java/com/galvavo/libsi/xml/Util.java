package com.galvavo.libsi.xml;

import java.util.StringTokenizer;

/**
 * Reads the parts of a csp request: attributes of its tags and KEY:value lines of its body.
 */
public class Util
{
    /**
     * The value of the attribute name="..." in the text, "" when it is absent.
     */
    public static String getParam( CharSequence text, String name )
    {
        String s = text.toString();
        String key = name + "=\"";
        int pos = s.indexOf( key );
        // The attribute name must stand on its own: "attendees" is not found in "oldattendees".
        while (pos > 0 && !Character.isWhitespace( s.charAt( pos - 1 ) )) {
            pos = s.indexOf( key, pos + 1 );
        }
        if (pos < 0) {
            return "";
        }
        int start = pos + key.length();
        // A value without its closing quote gives "", not the rest of the text.
        int end = s.indexOf( '"', start );
        return end < 0 ? "" : s.substring( start, end );
    }

    /**
     * The value of the body line KEY:value, "" when there is no such line.
     */
    public static String getVTagValue( CharSequence text, String key )
    {
        // Both \r and \n split lines, so CRLF bodies work and empty lines are skipped.
        StringTokenizer lines = new StringTokenizer( text.toString(), "\r\n" );
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            // The first line starting with KEY: wins, and keys are matched case-sensitively.
            if (line.startsWith( key + ":" )) {
                return line.substring( key.length() + 1 );
            }
        }
        return "";
    }

    /**
     * The text with &, <, > and " written as entities, as XML and HTML need them in text and in
     * attribute values; null gives "null".
     */
    public static String toXml( String text )
    {
        // & is replaced first, so the entities made after it are not escaped again.
        return String.valueOf( text ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    /**
     * True for "yes" and "true", in any case.
     */
    public static boolean toBoolean( String s )
    {
        // null and any other text give false.
        return "yes".equalsIgnoreCase( s ) || "true".equalsIgnoreCase( s );
    }
}
