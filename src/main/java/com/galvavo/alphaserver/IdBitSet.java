package com.galvavo.alphaserver;

import java.util.HashSet;

/**
 * A set of ids: which request ids a session has handled.
 */
public class IdBitSet
{
    private HashSet<Long> ids;

    public IdBitSet( int initialSize )
    {
        ids = new HashSet<Long>( initialSize );
    }

    /**
     * Both methods lock the set, so ids may be set and checked from several threads.
     */
    public synchronized void set( long id )
    {
        ids.add( id );
    }

    public synchronized boolean get( long id )
    {
        return ids.contains( id );
    }
}
