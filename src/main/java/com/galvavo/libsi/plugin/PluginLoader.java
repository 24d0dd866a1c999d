package com.galvavo.libsi.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads plugin classes from their jars, each jar with its own class loader below the one that
 * loaded the server.
 */
public class PluginLoader
{
    public Class loadClassesFromURL( String className, URL jar, boolean initialize ) throws ClassNotFoundException
    {
        // Each call makes a new loader, and lookup asks the parent first, so the server's own
        // classes win over copies in the jar.
        ClassLoader loader = new URLClassLoader( new URL[] { jar }, PluginLoader.class.getClassLoader() );
        return Class.forName( className, initialize, loader );
    }
}
