/*
 * Holds everything registered for one plugin: its class, the tag the server thread routes requests
 * by, an optional stored instance, a base URL and a locale. Setting a base URL that starts with
 * "file:" also derives a file system path from it. getResourceBundle loads the "strings" bundle
 * from the plugin class's package through that class's loader, so the class and locale must be set
 * before it is called.
 */
package com.galvavo.alphaserver;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class contains all properties of a plugin
 */

public class PluginDataset
{
    private Class pluginClass;
    /**
     * Held for callers; the server thread creates its own plugin instance per request and does not
     * read this.
     */
    private Object instance;
    private String name;
    private String tag;
    private String baseURL;
    private String basePath;
    private Locale locale;

    public Class getPluginClass()
    {
        return pluginClass;
    }

    public void setPlugin( Class plugin )
    {
        this.pluginClass = plugin;
    }

    public Object getInstance()
    {
        return instance;
    }

    public void setInstance( Object instance )
    {
        this.instance = instance;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag( String tag )
    {
        this.tag = tag;
    }

    public String getBaseURL()
    {
        return baseURL;
    }

    public void setBaseURL( String baseURL )
    {
        this.baseURL = baseURL;
        // For "file:/opt/plugins" basePath becomes "/opt/plugins"; any other URL leaves basePath
        // at its earlier value.
        if (baseURL.startsWith( "file:" )) {
            this.basePath = baseURL.substring( 5 );
        }
    }

    public String getBasePath()
    {
        return basePath;
    }

    public void setLocale( Locale locale )
    {
        this.locale = locale;
    }

    public ResourceBundle getResourceBundle()
    {
        // por1.alphaserver.plugin.waya => por1.alphaserver.plugin
        String basePackage = pluginClass.getName();
        basePackage = basePackage.substring( 0, pluginClass.getName().lastIndexOf( "." ));

        // A null locale makes getBundle throw NullPointerException, and a class without a package
        // makes lastIndexOf return -1, so the substring above throws.
        return ResourceBundle.getBundle( basePackage + ".strings", locale, pluginClass.getClassLoader() );
    }
}
