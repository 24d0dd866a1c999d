/*
 * Shared base for server plugins: it holds the per-request context (server thread, plugin dataset,
 * response buffer, protocol id), obtains the DBConnection singleton lazily, and reads each
 * plugin's properties file once into a cache shared by all instances. It also builds the tagged
 * OK/ERR reply lines sent to clients and removes rows that share a UID, keeping the newest. The
 * nested Operation class turns a client operation name into an int code. The setters must run
 * before the response builders, getPluginProperties and deleteDoublets, because those read pds and
 * thread.
 */
package com.galvavo.alphaserver;

import com.galvavo.lib.sql.DBConnection;
import com.galvavo.lib.sql.SqlCommand;
import com.galvavo.lib.sql.SqlDelete;
import com.galvavo.lib.sql.SqlInsert;
import com.galvavo.lib.sql.SqlSelect;
import com.galvavo.libalphasi.IPropertyCSPConstants;
import com.galvavo.libsi.xml.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Diese abstrakte Klasse stellt die grundlegenden Funktionen für alle alphaSolution Server Plugins zur Verfügung
 * Von dieser Klasse müssen alle Plugins abgeleitet werden.
 */
public abstract class AbstractAlphaServerPlugin implements IAlphaServerPlugin, IPropertyCSPConstants
{
  /**
   * Results of init: INIT_OK after the connection and setup succeeded, INIT_ERR_CONNECTION after
   * any exception.
   */
  public final static int INIT_OK = 0;
  public final static int INIT_ERR_CONNECTION = -1;
  
  private static final Logger LOGGER = Logger.getLogger(AbstractAlphaServerPlugin.class.getName());

  /**
   * Static, so one cache keyed by properties file path serves every plugin instance and thread for
   * the lifetime of the class.
   */
  private static Hashtable pluginCache = new Hashtable();

  public DBConnection dbcon = null;

  /**
   * Zeilentrenner
   */
  public static final String LSEP = "\n";
  
  /**
   * Supplies the reply tag name and the base path for properties files; set through
   * setPluginDataset.
   */
  public PluginDataset pds = null;

  public StringBuffer lineData = null;

  public AlphaServerThread thread = null;

  private Properties pluginProperties = null;

  /**
   * Echoed as the pid attribute in every reply; stays 1 until setPId is called.
   */
  public long lPid = 1;

  /**
   * An exception thrown by a subclass's setup also yields INIT_ERR_CONNECTION, since both calls
   * share this try block.
   */
  public int init()
  {
    int result = INIT_ERR_CONNECTION;
    try
    {
      dbcon = DBConnection.getInstance();
      setup();
      result = INIT_OK;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Erzeugen einer neuen Sitzungsbeschreibung und einfügen in die Liste der Sitzungen
   */
  public void addSession(SessionDataset session)
  {
    Sessions.getInstance().addSession(session);
  }

  /**
   * Liefert den Sitzungsvektor
   * @return ein Vektor mit den Ergebnissen
   */
  public Vector getSessionList()
  {
    return Sessions.getInstance().getSessions();
  }

  /**
   * Handel zur Datenbank
   */
  public DBConnection getConnection()
  {
    // Fetches the singleton on first use; if that throws, the trace is printed and null is
    // returned, so callers fail at their first SQL command.
    if (dbcon == null)
    {
      try
      {
        dbcon = DBConnection.getInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return dbcon;
  }

  /**
   * Verbindung zurücksetzen, damit sichergestellt ist, dass eine noch brauchbare Verbindung vorhanden ist
   */
  public void resetConnection()
  {
    // Clearing the field makes the next getConnection fetch the singleton again after it has reset
    // its own connection.
    dbcon = null;
    DBConnection.getInstance().resetConnection();
  }
  
  /**
   * Setzen des Threads
   */
  public void setAlphaServerThread(AlphaServerThread thread)
  {
    this.thread = thread;
  }

  /**
   * Setzen des PluginDataset
   */
  public void setPluginDataset(PluginDataset pds)
  {
    this.pds = pds;
  }

  /**
   * Setzt die Verbindung zur Datenbank
   */
  public void setDBConnection(DBConnection dbcon)
  {
    this.dbcon = dbcon;
  }

  /**
   * Setzen der zu repsondierenden Daten in den Kontext
   */
  public void setData(StringBuffer lineData)
  {
    this.lineData = lineData;
  }

  public long getPId()
  {
    return this.lPid;
  }

  public void setPId(long pid)
  {
    this.lPid = pid;
  }

  /**
   * Every transaction must carry a pid: null raises ServerException, and text such as "12a" raises
   * NumberFormatException from Long.parseLong.
   */
  public long setPId(String pid)
  {
    if (pid != null)
    {
      long lPid = Long.parseLong(pid);
      setPId(lPid);
      return lPid;
    }
    else
    {
      throw new ServerException("Protocol failure. You need to supply a PID on each Transaction");
    }
  }

  /**
   * Ermittlung der Plugin-Parameter (z.B. Sql-Zugangsinformationen)
   * aus der Konfigurationsdatei auf dem Server
   */
  public Properties getPluginProperties()
  {
    // The instance field is checked first, then the shared cache, and only then is the file read.
    if (pluginProperties != null)
    {
      return pluginProperties;
    }

    // er war also noch nicht im speicher also jetzt nachladen
    String propertiesPath = pds.getBasePath() + getPluginName().toLowerCase() + ".properties";
    // The path is basePath plus the lower-cased plugin name plus ".properties", e.g. base "conf/"
    // and name "Calendar" give "conf/calendar.properties", so basePath must end with a separator.
    pluginProperties = (Properties) pluginCache.get(propertiesPath);
    if (pluginProperties == null)
    {
      pluginProperties = new Properties();
      try
      {
        File propFile = new File(propertiesPath);
        InputStream prop = new FileInputStream(propFile);
        pluginProperties.load(prop);
        prop.close();
        pluginCache.put(propertiesPath, pluginProperties);
      }
      catch (Exception e)
      {
        // A missing or unreadable file caches an empty Properties, so the file is not read again
        // by any instance.
        pluginCache.put(propertiesPath, pluginProperties);
      }
    }

    return pluginProperties;
  }

  /**
   * setup für alles was nicht in den Konstruktor soll
   */
  public void setup()
  {
    ;
  }

  /**
   * vorbereiten eines Strings für Report-to-Client (OK)
   */
  public String generateOkResponse(String message)
  {
    // Example with tag "calendar" and pid 5: null gives <calendar pid="5" result="OK" /> plus a
    // newline; otherwise the message is placed unescaped between opening and closing tags.
    String tag = pds.getTag();

    if (message == null)
    {
      return "<" + tag + " pid=\"" + lPid + "\" result=\"OK\" />" + LSEP;
    }
    else
    {
      return "<" + tag + " pid=\"" + lPid + "\" result=\"OK\">" + LSEP + message + "</" + tag + ">" + LSEP;
    }
  }

  /**
   * vorbereiten eines Strings für Report-to-Client (Fehler)
   */
  public String generateErrResponse(String message)
  {
    String tag = pds.getTag();

    // Unlike the OK reply, the message is escaped with Util.toXml, since it is placed inside an
    // attribute.
    return "<" + tag + " pid=\"" + lPid + "\" result=\"ERR\" message=\"" + Util.toXml(message) + "\" />" + LSEP;
  }

  /**
   * Runs in three phases: hard-delete all rows flagged DELETED, collect each UID that occurs more
   * than once per CLIENT and UID, then replace each such group by a single copy of its newest row.
   */
  public void deleteDoublets(String strTableName) throws SQLException
  {
    LOGGER.info("Deleting doublets from table " + strTableName + "...");
    // Each phase and each UID starts with a fresh connection, so a long run is not left on a
    // connection that has become unusable.
    resetConnection();
    SqlDelete delAllDeleted = new SqlDelete(getConnection(), strTableName, thread.getClient());
    delAllDeleted.addAndWhere("DELETED", "=", "true");
    delAllDeleted.execute();
    SqlCommand cmd = new SqlCommand(getConnection(), 0, strTableName, thread.getClient());
    cmd.execute("select UID from " + strTableName + " group by CLIENT, UID having count(*) > 1");
    ResultSet rsAllDoublets = cmd.getResultSet();
    Vector vecUids = new Vector();
    while (rsAllDoublets.next())
    {
      vecUids.addElement(rsAllDoublets.getString("UID"));
    }
    for (int u = 0; u < vecUids.size(); u++)
    {
      String strUid = (String) vecUids.elementAt(u);
      LOGGER.info("Start handling doublets from table " + strTableName + " with UID: " + strUid + " (" + (u + 1) + "/" + vecUids.size() + ")");
      resetConnection();
      SqlSelect select = new SqlSelect(getConnection(), strTableName, thread.getClient());
      select.addAndWhere("UID", "=", strUid);
      select.addOrderAsc("TIMESTAMP");
      select.execute();
      ResultSet rs = select.getResultSet();
      ResultSetMetaData rsmd;
      String strFieldNames[];
      int nNumFields;
      rsmd = rs.getMetaData();
      nNumFields = rsmd.getColumnCount();
      // Column 1 is left out: names are read from index 2 on (JDBC counts from 1), so the
      // reinserted row gets only the remaining columns.
      strFieldNames = new String[nNumFields-1];
      for (int i = 0; i < strFieldNames.length; i++)
      {
        strFieldNames[i] = rsmd.getColumnName(i + 2);
      }
      // Stops once next() lands on the last row, which with TIMESTAMP ascending is the newest
      // duplicate; its values are kept.
      while (rs.next() && !rs.isLast())
      {
        // just navigate to the last row
      }
      Hashtable doublets = new Hashtable();
      for (int s = 0; s < strFieldNames.length; s++)
      {
        doublets.put(strFieldNames[s], rs.getString(strFieldNames[s]));
      }
      boolean bOK = false;
      // The delete/insert pair is tried once and then up to three more times, four attempts in
      // all, since the loop continues while --nRetries stays at 0 or above.
      int nRetries = 3;
      do
      {
        try
        {
          LOGGER.info("Deleting doublets from table " + strTableName + " with UID: " + strUid);
          SqlDelete delete = new SqlDelete(getConnection(), strTableName, thread.getClient());
          delete.addAndWhere("UID", "=", strUid);
          delete.execute();
          LOGGER.info("Inserting dataset in " + strTableName + " with UID: " + strUid);
          SqlInsert insert = new SqlInsert(getConnection(), strTableName, thread.getClient());
          for (int s = 0; s < strFieldNames.length; s++)
          {
            String strField = strFieldNames[s];
            insert.addField(strField, (String) doublets.get(strField));
          }
          insert.execute();
          LOGGER.info("Inserting dataset in " + strTableName + " with UID: " + strUid + " done");
          bOK = true;
        }
        catch (Exception e)
        {
          LOGGER.throwing(AbstractAlphaServerPlugin.class.getName(), "deleteDoublets()", e);
        }
      } while (!bOK && --nRetries >= 0);
      if (!bOK)
      {
        // Reached only when all attempts failed, at a point where the UID's rows may already be
        // gone, so the message carries the saved values for manual restoring.
        throw new SQLException("Doublets of UID " + strUid + " in " + strTableName + " deleted, but the row " + doublets + " was not inserted again");
      }
      LOGGER.info("Finished handling doublets from table " + strTableName + " with UID: " + strUid + " (" + (u + 1) + "/" + vecUids.size() + ")");
    }
    LOGGER.info("Deleting doublets from table " + strTableName + " done.");
  }

  /**
   * Repräsentation der alphaSolution Server Kommanddos für PlugIns
   */
  public static class Operation
  {
    /**
     * Wire operations that get does not recognise map to this value.
     */
    public final static int UNKNOWN = -1;

    public final static int READ = 0;

    public final static int READNEW = 1;
    
    public final static int CHECK = 2;

    public final static int UPDATE = 3;

    public final static int DELETE = 4;

    public final static int INSERT = 5;

    public final static int SETUP = 6;

    public final static int GET = 7;

    public final static int SET = 8;
    
    public final static int REQUESTSID = 9;
    
    public final static int CONNECT = 10;
    
    public final static int DISCONNECT = 11;
    
    public final static int BROADCAST = 12;
    
    public final static int INSERTGROUP = 13;
    
    public final static int READALLGROUPS = 14;
    
    public final static int UPDATEGROUP = 15;
    
    public final static int READSINCE = 16;  
    
    public final static int READATTACHMENT = 17;
      
    public final static int READBODY = 18;
    
    public final static int INSERTSEND = 19;
    
    public final static int TRIGGERFETCH = 20;
    
    public final static int SENDOUTBOX = 21;
      
    public final static int ATTACHMENT = 22;
    
    public final static int CONFIG = 23;
    
    public final static int SIGNATURE = 24;
    
    public final static int REGISTERUSER = 25;
    
    public final static int INFORMUSER = 26;
   
    public final static int SQLCOMMAND = 27;

    /**
     * READALL and LOGOUT stand apart from the consecutive codes 0 to 27.
     */
    public final static int READALL = 99;

    public final static int LOGOUT = 999;
    

    /**
     * Wandelt eine Client Operation( z.B. "READ" ) in einen Operation-Int-Wert ( -> int oplocke = Operation.READ; )
     */
    static public int get(String operation)
    {
      // Exact names are compared ignoring case and tested before any prefix test, so "updategroup"
      // maps to UPDATEGROUP and never reaches the "update" prefix; a null operation throws
      // NullPointerException.
      if (operation.equalsIgnoreCase("READ"))
      {
        return Operation.READ;
      }
      else
      if (operation.equalsIgnoreCase("check"))
      {
        return Operation.CHECK;
      }
      else
      if (operation.equalsIgnoreCase("UPDATE"))
      {
        return Operation.UPDATE;
      }
      else
      if (operation.equalsIgnoreCase("DELETE"))
      {
        return Operation.DELETE;
      }
      else
      if (operation.equalsIgnoreCase("INSERT"))
      {
        return Operation.INSERT;
      }
      else
      if (operation.equalsIgnoreCase("SETUP"))
      {
        return Operation.SETUP;
      }
      else
      if (operation.equalsIgnoreCase("get"))
      {
        return Operation.GET;
      }
      else
      if (operation.equalsIgnoreCase("set"))
      {
        return Operation.SET;
      }
      else
      if (operation.equalsIgnoreCase("READNEW"))
      {
        return Operation.READNEW;
      }
      else
      if (operation.equalsIgnoreCase("REQUESTSID"))
      {
        return Operation.REQUESTSID;
      }
      else
      if (operation.equalsIgnoreCase("connect"))
      {
        return Operation.CONNECT;
      }
      else
      if (operation.equalsIgnoreCase("disconnect"))
      {
        return Operation.DISCONNECT;
      }
      else
      if (operation.equalsIgnoreCase("broadcast"))
      {
        return Operation.BROADCAST;
      }
      else
      if (operation.equalsIgnoreCase("insertgroup"))
      {
        return Operation.INSERTGROUP;
      }
      else
      if (operation.equalsIgnoreCase("updategroup"))
      {
        return Operation.UPDATEGROUP;
      }
      else
      if (operation.equalsIgnoreCase("readsince"))
      {
        return Operation.READSINCE;
      }
      else
      if (operation.equalsIgnoreCase("readattachment"))
      {
        return Operation.READATTACHMENT; 
      }
      else
      if (operation.equalsIgnoreCase("readbody"))
      {
        return Operation.READBODY;
      }
      else
      if (operation.equalsIgnoreCase("insertsend"))
      {
        return Operation.INSERTSEND;
      }
      else
      if (operation.equalsIgnoreCase("READALL"))
      {
        return Operation.READALL;
      }
      else
      if (operation.equalsIgnoreCase("READALLGROUPS"))
      {
        return Operation.READALLGROUPS;
      }
      else
      if (operation.equalsIgnoreCase("triggerfetch"))
      {
        return Operation.TRIGGERFETCH;
      }
      else
      if (operation.equalsIgnoreCase("sendoutbox"))
      {
        return Operation.SENDOUTBOX;
      }
      else
      if (operation.startsWith("attachment"))
      {
        // From here on names are matched by case-sensitive startsWith, so "readFoo" maps to READ
        // while "READFOO" falls through to UNKNOWN.
        return Operation.ATTACHMENT;
      }
      else
      if (operation.startsWith("read"))
      {
        return Operation.READ;
      }
      else
      if (operation.startsWith("update"))
      {
        return Operation.UPDATE;
      }
      else
      if (operation.startsWith("signature"))
      {
        return Operation.SIGNATURE;
      }
      else
      if (operation.startsWith("registeruser"))
      {
        return Operation.REGISTERUSER;
      }
      else
      if (operation.startsWith("informuser"))
      {
        return Operation.INFORMUSER;
      }
      else
      if (operation.startsWith("sqlcommand"))
      {
        return Operation.SQLCOMMAND;
      }
      else
      if (operation.equalsIgnoreCase("logout"))
      {
        return Operation.LOGOUT;
      }
      else
      {
        // An unrecognised name is only logged at INFO; the caller must handle UNKNOWN itself.
        LOGGER.info("Unknown operation: '" + operation + "'");
        return Operation.UNKNOWN;
      }
    }
  }
}
