/*
 * Hooks the rule filter into the server: activate fetches the shared database connection and
 * registers a new RuleFilter with the mail SQL plugin, while the remaining methods report a name
 * and version or do nothing.
 */
package com.galvavo.alphaserver.emailrulefilter;

import com.galvavo.alphaserver.AbstractAlphaServerPlugin;
import com.galvavo.alphaserver.IConstants;
import com.galvavo.alphaserver.email.EMailSQLPlugin;
import com.galvavo.lib.sql.DBConnection;
import com.galvavo.libalphasi.IAlphaConstants;

import java.net.Socket;

public class RuleFilterServerPlugin extends AbstractAlphaServerPlugin implements IAlphaConstants, IConstants {

  // static fields
  public final static String TABLE_NAME = "MAILBLACKWHITEFILTER";
  
  // ------------------------------------------------------------------------------ getPluginName
  public String getPluginName() { return "BlackWhiteFilterPlugin"; }
  
  // --------------------------------------------------------------------------------- getVersion
  public String getVersion() { return VERSIONNO; }

  // ------------------------------------------------------------------------ deactivate, activate
  public String activate(Socket socket, String anIncoming) {
    try {
      // Any failure is only printed, and activate returns an empty string either way; each
      // successful call registers one more filter instance.
      dbcon = DBConnection.getInstance();
      EMailSQLPlugin.addFilter(new RuleFilter(dbcon));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
  
  /**
   * This method removes nothing, so filters added by activate are left registered.
   */
  public void deactivate() {}

  // -------------------------------------------------------------------------------------- setup
  @Override
  public void setup() {}
}
