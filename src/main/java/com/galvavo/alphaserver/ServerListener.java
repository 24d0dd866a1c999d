package com.galvavo.alphaserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts the connections on one port and hands each to its own AlphaServerThread.
 */
public class ServerListener implements Runnable
{
    private static final Logger logger = Logger.getLogger(ServerListener.class.getName());

    private Vector plugins;
    private String baseDir;
    private Properties serverProperties;
    protected int port;

    public ServerListener( Vector plugins, String baseDir, Properties serverProperties, int port )
    {
        this.plugins = plugins;
        this.baseDir = baseDir;
        this.serverProperties = serverProperties;
        this.port = port;
    }

    protected ServerSocket createServerSocket() throws IOException
    {
        return new ServerSocket( port );
    }

    public void run()
    {
        try {
            ServerSocket serverSocket = createServerSocket();
            while (true) {
                Socket socket = serverSocket.accept();
                new AlphaServerThread( plugins, baseDir, socket, serverProperties ).start();
            }
        } catch (IOException e) {
            logger.log( Level.SEVERE, "Listening on port " + port + " failed", e );
        }
    }
}
