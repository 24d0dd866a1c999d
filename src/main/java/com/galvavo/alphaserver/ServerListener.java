/*
 * Accepts connections on one port and starts a new AlphaServerThread for each accepted socket,
 * handing every thread the same plugin list, base directory and server properties. The socket is
 * bound in the constructor; if binding fails, the failure is only logged and serverSocket stays
 * null, so run returns at once. The protected constructor takes the socket factory, which is how
 * SslServerListener gets TLS sockets. run loops until accept throws an IOException, which is
 * logged and ends listening on that port.
 */
package com.galvavo.alphaserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;

/**
 * Listens on one port, bound when it is made, and hands each connection to its own
 * AlphaServerThread.
 */
public class ServerListener implements Runnable
{
    private static final Logger logger = Logger.getLogger(ServerListener.class.getName());

    private Vector plugins;
    private String baseDir;
    private Properties serverProperties;
    private int port;
    private ServerSocket serverSocket;

    public ServerListener( Vector plugins, String baseDir, Properties serverProperties, int port )
    {
        this( plugins, baseDir, serverProperties, port, ServerSocketFactory.getDefault() );
    }

    protected ServerListener( Vector plugins, String baseDir, Properties serverProperties, int port, ServerSocketFactory factory )
    {
        this.plugins = plugins;
        this.baseDir = baseDir;
        this.serverProperties = serverProperties;
        this.port = port;
        try {
            serverSocket = factory.createServerSocket( port );
        } catch (IOException e) {
            logger.log( Level.SEVERE, "Can't listen on port " + port, e );
        }
    }

    public void run()
    {
        try {
            while (serverSocket != null) {
                Socket socket = serverSocket.accept();
                new AlphaServerThread( plugins, baseDir, socket, serverProperties ).start();
            }
        } catch (IOException e) {
            logger.log( Level.SEVERE, "Listening on port " + port + " failed", e );
        }
    }
}
