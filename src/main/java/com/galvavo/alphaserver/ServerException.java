package com.galvavo.alphaserver;

/**
 * Error while handling a request or running the server; unchecked, so plugins may throw it from
 * any method.
 */
public class ServerException extends RuntimeException
{
    /**
     * The message is all it carries; no cause is kept.
     */
    public ServerException( String message )
    {
        super( message );
    }
}
