package com.galvavo.alphaserver.emailblacklistfilter;

import com.galvavo.alphaserver.AbstractAlphaServerPlugin;
import com.galvavo.alphaserver.IConstants;
import com.galvavo.alphaserver.email.EMailSQLPlugin;
import com.galvavo.lib.sql.DBConnection;
import com.galvavo.libalphasi.IAlphaConstants;

import java.net.Socket;

/**
 * Each activation registers a new BlackListFilter at the e-mail plugin. The request is used as the
 * base directory, not parsed.
 */
public class BlackListFilterServerPlugin extends AbstractAlphaServerPlugin implements IAlphaConstants, IConstants
{
    public static final String TABLE_NAME = "MAILBLACKWHITEFILTER";

    /**
     * Return the name of the plugin.
     *
     * @return String
     */
    public String getPluginName()
    {
        return "BlackWhiteFilterPlugin";
    }

    /**
     * Return the current version number of the plugin.
     *
     * @return String
     */
    public String getVersion()
    {
        return VERSIONNO;
    }

    /**
     * Registers a BlackListFilter at the e-mail plugin.
     *
     * @param socket Socket
     * @param request String
     * @return String
     */
    public String activate(Socket socket, String request)
    {
        try
        {
            dbcon = DBConnection.getInstance();
            EMailSQLPlugin.addFilter(new BlackListFilter(request));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The empty answer is returned even when registration failed; the error is only printed.
        return "";
    }

    /**
     * Method is called when plugin is deactivated.
     */
    public void deactivate()
    {
    }

    /**
     * Setup Methode. Hier gibt es nichts anzulegen.
     *
     */
    @Override
    public void setup()
    {

    }
}
