package com.galvavo.alphaserver;

import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Listens for TLS connections on server.ssl.port; the key store comes from the JVM's standard
 * javax.net.ssl.keyStore settings.
 */
public class SslServerListener extends ServerListener
{
    public SslServerListener( Vector plugins, String baseDir, Properties serverProperties )
    {
        // server.ssl.port must be set: a missing or non-numeric value makes parseInt throw
        // NumberFormatException here.
        super( plugins, baseDir, serverProperties, Integer.parseInt( serverProperties.getProperty( "server.ssl.port" ) ),
                SSLServerSocketFactory.getDefault() );
    }
}
