package com.galvavo.alphaserver;

/**
 * This interface is implemented by alphaServer plugins that can be synchronized
 */

public interface ISynchronizeAble
{
    public abstract void synchronizePlugin();
}
