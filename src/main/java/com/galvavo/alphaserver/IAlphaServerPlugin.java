/*
 * Contract for request handlers: the server thread binds itself, then activate gets the socket and
 * request text and returns the response body.
 */
package com.galvavo.alphaserver;

import java.net.Socket;

/**
 * This interface is implemented by any alphaServer plugin
 */

public interface IAlphaServerPlugin
{
    public abstract void setAlphaServerThread( AlphaServerThread alphaServerThread );

    public abstract String activate( Socket requestSocket, String data );
    public abstract void deactivate();
    public abstract String getPluginName();
    public abstract String getVersion();
}
