/*
 * Loads properties from the stream opened at a URL and closes that stream in all cases, even when
 * loading throws an IOException.
 */
package com.galvavo.libsi.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Properties read from a URL.
 */
public class PropertiesEx extends Properties
{
    public PropertiesEx( URL url ) throws IOException
    {
        InputStream in = url.openStream();
        try {
            load( in );
        } finally {
            in.close();
        }
    }
}
