/*
 * Handles client requests against four tables (places, groups, campers and a calculation table)
 * and creates those tables when the server sets up. activate reads "action" and "pid" from
 * lineData and "actioninfo" from the data argument, then sends the request to a reader, inserter,
 * updater or soft deleter for the chosen table. Each result is wrapped in an XML element named by
 * pds.getTag() that carries lPid. Writers parse lineData as "KEY:value" lines and keep only keys
 * that isTableColumn allows. A guest user's writes are dropped silently. setup records a version
 * for each table in PropertyStore under "camplaso", which decides whether a table is created,
 * dropped and recreated, or altered.
 */
package com.galvavo.camplasoserver;

import com.galvavo.alphaserver.AbstractAlphaServerPlugin;
import com.galvavo.alphaserver.IConstants;
import com.galvavo.alphaserver.PropertyStore;
import com.galvavo.alphaserver.ServerException;
import com.galvavo.lib.sql.SQLAlterTable;
import com.galvavo.lib.sql.SqlCommand;
import com.galvavo.lib.sql.SqlCreateTable;
import com.galvavo.lib.sql.SqlDelete;
import com.galvavo.lib.sql.SqlDropTable;
import com.galvavo.lib.sql.SqlInsert;
import com.galvavo.lib.sql.SqlSelect;
import com.galvavo.lib.sql.SqlUpdate;
import com.galvavo.libalphasi.IAlphaConstants;
import com.galvavo.libsi.util.DateTime;
import com.galvavo.libsi.xml.Util;

import java.net.Socket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class CamplasoSQLPlugin extends AbstractAlphaServerPlugin implements IAlphaConstants, IConstants
{
    private static final Logger logger = Logger.getLogger(CamplasoSQLPlugin.class.getName());
    /**
     * Returns the version String of the plugin.
     */
    @Override
    public String getVersion()
    {
        return VERSIONNO;
    }
    /**
     * Returns the name of the plugin.
     */
    @Override
    public String getPluginName()
    {
        return "CamplasoSQLPlugin";
    }
    @Override
    public String activate(Socket socket, String data)
    {
        String result = "";
        logger.finer("PluginStarted");
        // pid and action come from lineData, while every branch below reads actioninfo from the
        // data argument.
        setPId(Util.getParam(lineData, "pid"));
        getPluginProperties();
        init();     // initialise instance variables
        // READALL, UPDATE, DELETE and INSERT build a response. UNKNOWN throws. Any other value
        // falls to the generic error response.
        switch(Operation.get(Util.getParam(lineData, "action")))
        {
        case Operation.READALL:
            logger.finer("OperationRequest: READALL");
            // An unmatched actioninfo gives an error response. A ServerException from the vCard
            // builders is not caught here, so it leaves activate.
            if (Util.getParam(data, "actioninfo").equals("places")) 
            {
                result = okResponse(placesVCard());
            } else if (Util.getParam(data, "actioninfo").equals("groups")) 
            {
                result = okResponse(groupsVCard());
            } else if (Util.getParam(data, "actioninfo").equals("campers")) 
            {
                result = okResponse(campersVCard());
            } else {
                result = errorResponse(null);
            }
                break;
            case Operation.UPDATE:
                logger.finer("Update operation request...");
                try 
                {
                    // An unmatched actioninfo changes nothing but still answers OK. A failure
                    // inside updateRecords arrives as a ServerException, and its message goes into
                    // the error response.
                    if (Util.getParam(data, "actioninfo").equals("places")) {
                        updatePlaces();
                    } else if (Util.getParam(data, "actioninfo").equals("groups")) {
                        updateGroups();
                    } else if (Util.getParam(data, "actioninfo").equals("campers")) {
                        updateCampers();
                    }
                    result = okResponse(null);
                } catch (Exception e) 
                {
                    result = errorResponse(e.getMessage());
                }
                break;
            case Operation.DELETE:
                logger.finer("DELETE operation request...");
                try 
                {
                    // These are three separate checks, and only one can match. Every call passes
                    // false, so records are only marked deleted. Any exception, such as a
                    // non-numeric UID, gives the same fixed error text.
                    if (Util.getParam(data, "actioninfo").equals("campers")) 
                    {
                        deleteCampers(data, false);
                    } 
                    if (Util.getParam(data, "actioninfo").equals("places")) 
                    {
                        deletePlaces(data, false);
                    }
                    if (Util.getParam(data, "actioninfo").equals("groups")) 
                    {
                        deleteGroups(data, false);
                    }
                    result = okResponse(null);
                } catch (Exception e) 
                {
                    result = errorResponse("Fehler beim DELETE");
                }
                break;
            case Operation.INSERT:
                logger.finer("Insert operation request...");
                try 
                {
                    // Only this branch accepts "calculationinfo". A request line without a colon
                    // makes the parser throw StringIndexOutOfBoundsException before any SQL runs,
                    // and its message is returned as the error.
                    if (Util.getParam(data, "actioninfo").equals("places")) 
                    {
                        insertPlace();
                    } else if (Util.getParam(data, "actioninfo").equals("groups")) 
                    {
                        insertGroup();
                    } else if (Util.getParam(data, "actioninfo").equals("campers")) 
                    {
                        insertCamper();
                    } else if (Util.getParam(data, "actioninfo").equals("calculationinfo"))
                    {
                        insertCalculationInfo();
                    }
                    result = okResponse(null);
                } catch (Exception e) 
                {
                    result = errorResponse(e.getMessage());
                }
                break;
            case Operation.UNKNOWN:
                logger.finer("Ooopps... nknown value for parameter action.");
                // Unlike the other cases, this one throws instead of returning an error response,
                // so the caller of activate has to handle it.
                throw new ServerException("Unknown value for parameter action: '" + Util.getParam(lineData, "action") + "'");
            default:
                result = errorResponse("Unknown Error. AddressPlugin::activate()");
        }
        return result;
    }
    @Override
    public void deactivate()
    {
        logger.finer("Plugin suspended");
    }
    /**
     * Builds one BEGIN:VCARD ... END:VCARD block per place that is not marked deleted, with CODE,
     * UID and NAME lines.
     */
    private String placesVCard() {
        StringBuffer sResult = new StringBuffer();
        ResultSet rs;
        SqlSelect select = null;
        try 
        {
            select = new SqlSelect(getConnection(), "CAMPLASOPLACES", thread.getClient());
            // Filtering on DELETED hides rows that deleteRecords has soft-deleted.
            select.addAndWhere("DELETED", "=", "false");
            select.execute();
            rs = select.getResultSet();
            while (rs.next()) 
            {
                sResult.append("BEGIN:VCARD\nVERSION:3.0\n");
                // A NULL column comes out as the text "null" through string concatenation.
                sResult.append("CODE:" + rs.getString("CODE") + "\n");
                sResult.append("UID:" + rs.getString("UID") + "\n");
                sResult.append("NAME:" + rs.getString("NAME") + "\n");
                sResult.append("END:VCARD\n");
            }
            // An empty result becomes a single newline, so okResponse gets non-null content and
            // writes an open and close element instead of a self-closing one.
            if (sResult.length() == 0) sResult.append("\n");
        } catch (Exception e) 
        {
            // Any database failure is printed and then rethrown as ServerException with the same
            // message.
            e.printStackTrace();
            throw new ServerException(e.getMessage());
        }
        return sResult.toString();
    }
    /**
     * Same as placesVCard for groups, with one extra PLACEIDS line taken from the CLOB column as
     * stored.
     */
    private String groupsVCard() 
    {
        StringBuffer sResult = new StringBuffer();
        ResultSet rs;
        SqlSelect select = null;
        try 
        {
            select = new SqlSelect(getConnection(), "CAMPLASOGROUPS", thread.getClient());
            select.addAndWhere("DELETED", "=", "false");
            select.execute();
            rs = select.getResultSet();
            while (rs.next()) 
            {
                sResult.append("BEGIN:VCARD\nVERSION:3.0\n");
                sResult.append("CODE:" + rs.getString("CODE") + "\n");
                sResult.append("UID:" + rs.getString("UID") + "\n");
                sResult.append("NAME:" + rs.getString("NAME") + "\n");
                sResult.append("PLACEIDS:" + rs.getString("PLACEIDS") + "\n");
                sResult.append("END:VCARD\n");
            }
            if (sResult.length() == 0) sResult.append("\n");
        } catch (Exception e) 
        {
            e.printStackTrace();
            throw new ServerException(e.getMessage());
        }
        return sResult.toString();
    }
    /**
     * Same as placesVCard for campers, with lines for NUMBER, FROMDAY, UNTILDAY, GROUPORPLACEID
     * and UIDADDRESS.
     */
    private String campersVCard() 
    {
        StringBuffer sResult = new StringBuffer();
        ResultSet rs;
        SqlSelect select = null;
        try 
        {
            select = new SqlSelect(getConnection(), "CAMPLASOCAMPERS", thread.getClient());
            select.addAndWhere("DELETED", "=", "false");
            select.execute();
            rs = select.getResultSet();
            while (rs.next()) 
            {
                sResult.append("BEGIN:VCARD\nVERSION:3.0\n");
                sResult.append("CODE:" + rs.getString("CODE") + "\n");
                sResult.append("UID:" + rs.getString("UID") + "\n");
                sResult.append("NUMBER:" + rs.getString("NUMBER") + "\n");
                sResult.append("FROMDAY:" + rs.getString("FROMDAY") + "\n");
                sResult.append("UNTILDAY:" + rs.getString("UNTILDAY") + "\n");
                sResult.append("GROUPORPLACEID:" + rs.getString("GROUPORPLACEID") + "\n");
                sResult.append("UIDADDRESS:" + rs.getString("UIDADDRESS") + "\n");
                sResult.append("END:VCARD\n");
            }
            if (sResult.length() == 0) sResult.append("\n");
        } catch (Exception e) 
        {
            e.printStackTrace();
            throw new ServerException(e.getMessage());
        }
        return sResult.toString();
    }
    /*
     * The request carries one "KEY:value" line per field; lines starting with '<'
     * and keys found in dontWantStart are skipped.
     */
    private void insertPlace() throws ServerException, NullPointerException, SQLException
    {
        // A guest returns without writing, and activate still reports OK.
        if(this.thread.getUserId() == GUEST_UID) return;
        // A key is dropped when it appears anywhere in this string, not only at the start. BEGIN,
        // END, VERSION and TIMESTAMP are dropped, and so are single letters like "A" and the empty
        // key from a line such as ":x". NAME, UID and CODE do not occur in it and are kept.
        String dontWantStart = "BEGIN__END__VERSION___DCREATED__A_TIMESTAMPT";
        // StringTokenizer treats runs of newlines as one delimiter, so blank lines never reach the
        // parser.
        StringTokenizer st = new StringTokenizer(lineData.toString(), "\n");
        Hashtable <String, String> data = new Hashtable<String, String>();
        String token;
        while (st.hasMoreElements()) 
        {
            token = st.nextToken();
            if (token.startsWith("<")) continue;
            // The split is at the first colon, so "NAME:a:b" gives key NAME and value "a:b". A
            // line with no colon gives -1, and substring then throws.
            int trenner = token.indexOf(':');
            String key = token.substring(0, trenner);
            if (dontWantStart.indexOf(key) >= 0)
            {
                continue;
            }
            // If a key repeats, the Hashtable keeps the last value.
            data.put(key, token.substring(trenner + 1));
        }
        SqlInsert sqlInsert;
        sqlInsert = new SqlInsert(getConnection(), "CAMPLASOPLACES", thread.getClient());
        Enumeration<String> e = data.keys();
        while (e.hasMoreElements()) 
        {
            String key = e.nextElement();
            // Only columns of CAMPLASOPLACES are copied. CLIENT is not in that list, so a request
            // cannot set it; the client is passed to the constructor instead.
            if (isTableColumn("CAMPLASOPLACES", key)) sqlInsert.addField(key, data.get(key));
        }
        // TIMESTAMP was dropped during parsing, so the stored value always comes from the server.
        sqlInsert.addField("TIMESTAMP", DateTime.getTimestamp());
        sqlInsert.enableDebugging();
        sqlInsert.execute();
    }    
    private void insertGroup() throws ServerException, NullPointerException, SQLException
    {
        // Same steps as insertPlace, written to CAMPLASOGROUPS, which adds PLACEIDS to the allowed
        // columns.
        if(this.thread.getUserId() == GUEST_UID) return;
        String dontWantStart = "BEGIN__END__VERSION___DCREATED__A_TIMESTAMPT";
        StringTokenizer st = new StringTokenizer(lineData.toString(), "\n");
        Hashtable <String, String> data = new Hashtable<String, String>();
        String token;
        while (st.hasMoreElements()) 
        {
            token = st.nextToken();
            if (token.startsWith("<")) continue;
            int trenner = token.indexOf(':');
            String key = token.substring(0, trenner);
            if (dontWantStart.indexOf(key) >= 0)
            {
                continue;
            }
            data.put(key, token.substring(trenner + 1));
        }
        SqlInsert sqlInsert;
        sqlInsert = new SqlInsert(getConnection(), "CAMPLASOGROUPS", thread.getClient());
        Enumeration<String> e = data.keys();
        while (e.hasMoreElements()) 
        {
            String key = e.nextElement();
            if (isTableColumn("CAMPLASOGROUPS", key)) sqlInsert.addField(key, data.get(key));
        }
        sqlInsert.addField("TIMESTAMP", DateTime.getTimestamp());
        sqlInsert.enableDebugging();
        sqlInsert.execute();
    }    
    private void insertCamper() throws ServerException, NullPointerException, SQLException
    {
        // Same steps as insertPlace, written to CAMPLASOCAMPERS. The record's UID is whatever the
        // request sends, and no UID field is added when the request has none.
        if(this.thread.getUserId() == GUEST_UID) return;
        String dontWantStart = "BEGIN__END__VERSION___DCREATED__A_TIMESTAMPT";
        StringTokenizer st = new StringTokenizer(lineData.toString(), "\n");
        Hashtable <String, String> data = new Hashtable<String, String>();
        String token;
        while (st.hasMoreElements()) 
        {
            token = st.nextToken();
            if (token.startsWith("<")) continue;
            int trenner = token.indexOf(':');
            String key = token.substring(0, trenner);
            if (dontWantStart.indexOf(key) >= 0)
            {
                continue;
            }
            data.put(key, token.substring(trenner + 1));
        }
        SqlInsert sqlInsert;
        sqlInsert = new SqlInsert(getConnection(), "CAMPLASOCAMPERS", thread.getClient());
        Enumeration<String> e = data.keys();
        while (e.hasMoreElements()) 
        {
            String key = e.nextElement();
            if (isTableColumn("CAMPLASOCAMPERS", key)) sqlInsert.addField(key, data.get(key));
        }
        sqlInsert.addField("TIMESTAMP", DateTime.getTimestamp());
        sqlInsert.enableDebugging();
        sqlInsert.execute();
    }
    private void insertCalculationInfo() throws ServerException, NullPointerException, SQLException
    {
        if(this.thread.getUserId() == GUEST_UID) return;
        // This skip string still contains TIMESTAMP, BEGIN, END and VERSION, so parsing works as
        // it does in the other inserters.
        String dontWantStart = "BEGIN__END__VERSION___DCREATED__A_TIMESTAMP";
        StringTokenizer st = new StringTokenizer(lineData.toString(), "\n");
        Hashtable <String, String> data = new Hashtable<String, String>();
        String token;
        while (st.hasMoreElements()) 
        {
            token = st.nextToken();
            if (token.startsWith("<")) continue;
            int trenner = token.indexOf(':');
            String key = token.substring(0, trenner);
            if (dontWantStart.indexOf(key) >= 0)
            {
                continue;
            }
            data.put(key, token.substring(trenner + 1));
        }
        SqlInsert sqlInsert;
        // The table name is used as written, both here and in isTableColumn and
        // setupCalculationInfo, so all three must stay the same.
        sqlInsert = new SqlInsert(getConnection(), "CAMPLAOCALCULATION", thread.getClient());
        Enumeration<String> e = data.keys();
        while (e.hasMoreElements()) 
        {
            String key = e.nextElement();
            if (isTableColumn("CAMPLAOCALCULATION", key)) sqlInsert.addField(key, data.get(key));
        }
        sqlInsert.addField("TIMESTAMP", DateTime.getTimestamp());
        sqlInsert.enableDebugging();
        sqlInsert.execute();
    }
    /**
     * Shared body of the three delete wrappers. It either deletes the row whose UID matches or
     * marks it deleted, depending on hard.
     */
    private void deleteRecords(String tableName, String request, boolean hard) throws SQLException
    {
        if(this.thread.getUserId() == GUEST_UID) return;
        // A missing or empty UID becomes 0, so the command targets UID 0. Parsing through long
        // turns "007" into "7" in the where clause. Non-numeric text throws NumberFormatException.
        long uid = Long.parseLong(Util.getVTagValue(request, "UID").length() == 0 ? "0" : Util.getVTagValue(request, "UID"));
        SqlCommand delUpd;
        // SqlDelete and SqlUpdate are both used through SqlCommand, so the where clause and
        // execute below serve both paths.
        if (hard) 
        {
            delUpd = new SqlDelete(getConnection(), tableName, thread.getClient());
        } else {
            delUpd = new SqlUpdate(getConnection(), tableName, thread.getClient());
        }
        delUpd.addAndWhere("UID", "=", String.valueOf(uid));
        // a soft delete only marks the record as deleted
        if (!hard) delUpd.addField("TIMESTAMP", DateTime.getTimestamp());
        if (!hard) delUpd.addField("DELETED", "true");
        delUpd.enableDebugging();
        delUpd.execute();
    }
    /**
     * These wrappers only fix the table name. activate always passes hard as false.
     */
    private void deleteCampers(String request, boolean hard) throws SQLException
    {
        deleteRecords("CAMPLASOCAMPERS", request, hard);
    }
    private void deletePlaces(String request, boolean hard) throws SQLException
    {
        deleteRecords("CAMPLASOPLACES", request, hard);
    }
    private void deleteGroups(String request, boolean hard) throws SQLException
    {
        deleteRecords("CAMPLASOGROUPS", request, hard);
    }
    /**
     * Builds one UPDATE from the request's "KEY:value" lines. The UID line selects the row, and
     * every other allowed column becomes a SET field. It returns true or throws ServerException.
     */
    private boolean updateRecords(String tableName) 
    {
        // A guest gets true with no change, and activate answers OK.
        if(this.thread.getUserId() == GUEST_UID) return true;
        // This skip list only drops keys found inside "BEGIN_END_VERSION", such as BEGIN, END or
        // VERSION. TIMESTAMP, DELETED and CODE pass and may be set if they are columns.
        String dontWantStart = "BEGIN_END_VERSION";
        StringTokenizer st = new StringTokenizer(lineData.toString(), "\n");
        String token;
        SqlUpdate update;
        String uid = "";
        try 
        {
            update = new SqlUpdate(getConnection(), tableName, thread.getClient());
            while (st.hasMoreElements()) 
            {
                token = st.nextToken();
                if (token.startsWith("<")) continue;
                // As in the inserters, a line without a colon throws here. The catch below turns
                // that into a ServerException.
                int trenner = token.indexOf(':');
                String key = token.substring(0, trenner);
                if (dontWantStart.indexOf(key) >= 0)
                {
                    continue;
                }
                // the UID selects the record instead of being updated
                if (key.equals("UID")) 
                {
                    uid = token.substring(trenner + 1);
                    continue;
                }
                // Keys that are not columns of this table are ignored without an error.
                if (!isTableColumn(tableName, key))
                {
                    continue;
                }
                update.addField(key, token.substring(trenner + 1));
            }
            update.addField("TIMESTAMP", DateTime.getTimestamp());
            // If no UID line arrived, uid stays empty and the where clause compares UID with an
            // empty string.
            update.addAndWhere("UID", "=", uid);
            // The row count is only logged. Zero matched rows still returns true.
            int i = update.execute();
            logger.finer("Update, Anzahl der ge\u00e4nderten S\u00e4tze: " + i);
            return true;
        } catch (Exception e) 
        {
            e.printStackTrace();
            // The cause is printed and then wrapped. activate's UPDATE branch turns it into an
            // error response with this message.
            throw new ServerException("Update failed: " + e.getMessage());
        }
    }
    /**
     * These wrappers fix the table name and ignore the boolean result.
     */
    private void updatePlaces()
    {
        updateRecords("CAMPLASOPLACES");
    }
    private void updateGroups()
    {
        updateRecords("CAMPLASOGROUPS");
    }
    private void updateCampers()
    {
        updateRecords("CAMPLASOCAMPERS");
    }
    /*
     * Tells whether key names a column of the given table that a request may set,
     * as created in the setup methods.
     */
    private static boolean isTableColumn(String tableName, String key)
    {
        // Each list is the table's created columns without CLIENT, so a request can never set
        // CLIENT. An unknown table always gives false.
        String columns;
        if ("CAMPLASOPLACES".equals(tableName)) columns = "UID NAME TIMESTAMP DELETED CODE";
        else if ("CAMPLASOGROUPS".equals(tableName)) columns = "UID NAME PLACEIDS TIMESTAMP DELETED CODE";
        else if ("CAMPLASOCAMPERS".equals(tableName)) columns = "UID NUMBER FROMDAY UNTILDAY UIDADDRESS GROUPORPLACEID TIMESTAMP DELETED CODE";
        else if ("CAMPLAOCALCULATION".equals(tableName)) columns = "UID UIDCAMPER TYPE FROMDAY UNTILDAY TIMESTAMP DELETED CODE";
        else return false;
        // The key is upper-cased only for this check. "name" passes, but callers still add it
        // under the original spelling "name".
        return key != null && Arrays.asList(columns.split(" ")).contains(key.toUpperCase());
    }

    /**
     * This method returns a String for a standard error response, i.e.
     * <sas pid="23" result="ERR" />
     * 
     * @param message the String to print for the error message
     */
    private String errorResponse(String message)
    {
        // Always uses the plugin-tag form, never the csp form.
        return buildErrorResponse(message, false);
    }
    /**
     * Returns a formatted error message
     * @param message the message to return in the result
     * @param newSAS send a csp response instead of one with the plugin's tag
     * @return the String with the error message
     */
    private String buildErrorResponse(String message, boolean newSAS)
    {
        // With lPid 23 and a message, the plugin-tag form gives <tag pid="23" result="ERR"
        // message="..." /> with the message passed through Util.toXml. The csp branch inserts the
        // message raw after a fixed prefix.
        StringBuilder response = new StringBuilder();
        String tag = pds.getTag();
        if (newSAS) {
            response.append("<csp version=\"1.0\" pid=\"" + lPid + "\" result=\"ERR\" message=\"AddressPlugin: " + message + "\"").append(" />").append("\n");
        } else {
            response.append("<" + tag + " pid=\"" + lPid + "\" result=\"ERR\" message=\"" + Util.toXml(message) + "\"").append(" />").append("\n");
        }
        return response.toString();
    }
    /**
     * null content gives a self-closing <tag pid="..." result="OK" />. Otherwise the content is
     * placed between an open and a close tag, each followed by a newline.
     */
    private String okResponse(String contentMsg) {
        StringBuilder response = new StringBuilder();
        String tag = pds.getTag();
        if (contentMsg == null) {
              response.append("<" + tag + " pid=\"" + lPid + "\" result=\"OK\"").append(" />").append("\n");
        } else {
              response.append("<" + tag + " pid=\"" + lPid + "\" result=\"OK\">").append("\n").append(contentMsg).append("</" + tag + ">").append("\n");
            }
            return response.toString();
    }
    /**
     * Each setup method catches its own errors, so a failure with one table does not stop setup of
     * the ones after it.
     */
    @Override
    public void setup()
    {
        setupPlaces();
        setupGroups();
        setupCampers();
        setupCalculationInfo();
    }
    public void setupPlaces()
    {
        PropertyStore ps = PropertyStore.getInstance();
        // This version is stored only after the table has been created.
        String textNewVersion = "2.0.15";
        String textDatabaseVersion = ps.getProperty(0, "camplaso", "Table CAMPLASOPLACES");
        SqlCommand dT;
        SqlCreateTable cT;
        // "drop" anywhere in the stored value, in any case, asks for a drop and recreate. "DROP"
        // and "2.0.15 drop" both count.
        boolean vDrop = (textDatabaseVersion != null && ps.getProperty(0, "camplaso", "Table CAMPLASOPLACES").toLowerCase().indexOf("drop") >= 0);
        // A table that already has a version and no drop request is left as it is.
        if (textDatabaseVersion == null || vDrop) 
        {
            try 
            {
                if (vDrop) 
                {
                    dT = new SqlDropTable(getConnection(), "CAMPLASOPLACES");
                    dT.execute();
                }
                cT = new SqlCreateTable(getConnection(), "CAMPLASOPLACES");
                // CLIENT and UID are both flagged KEY_PRIMARY, so records are told apart by client
                // as well as by UID.
                cT.addField("CLIENT", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("UID", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("NAME", "VARCHAR(20)");
                cT.addField("TIMESTAMP", "CHAR(14)", SqlCommand.INDEX);
                cT.addField("DELETED", "BOOLEAN", SqlCommand.INDEX);
                cT.addField("CODE", "CHAR(1)");
                cT.execute();
                // Writing the version replaces any "drop" marker, so the next setup does not drop
                // the table again. If creation fails, nothing is written and the next setup tries
                // again.
                ps.setProperty(0, "camplaso", "Table CAMPLASOPLACES", textNewVersion);
            } catch (Exception ex) 
            {
                // Failures are only printed, and setup carries on.
                System.out.println();
                ex.printStackTrace();
            }
        }
    }
    /**
     * Same steps as setupPlaces for CAMPLASOGROUPS, with an extra PLACEIDS CLOB column.
     */
    public void setupGroups()
    {
        PropertyStore ps = PropertyStore.getInstance();
        String textNewVersion = "2.0.15";
        String textDatabaseVersion = ps.getProperty(0, "camplaso", "Table CAMPLASOGROUPS");
        SqlCommand dT;
        SqlCreateTable cT;
        boolean vDrop = (textDatabaseVersion != null && ps.getProperty(0, "camplaso", "Table CAMPLASOGROUPS").toLowerCase().indexOf("drop") >= 0);
        if (textDatabaseVersion == null || vDrop) 
        {
            try 
            {
                if (vDrop) 
                {
                    dT = new SqlDropTable(getConnection(), "CAMPLASOGROUPS");
                    dT.execute();
                }
                cT = new SqlCreateTable(getConnection(), "CAMPLASOGROUPS");
                cT.addField("CLIENT", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("UID", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("NAME", "VARCHAR(20)");
                cT.addField("PLACEIDS", "CLOB");
                cT.addField("TIMESTAMP", "CHAR(14)", SqlCommand.INDEX);
                cT.addField("DELETED", "BOOLEAN", SqlCommand.INDEX);
                cT.addField("CODE", "CHAR(1)");
                cT.execute();
                ps.setProperty(0, "camplaso", "Table CAMPLASOGROUPS", textNewVersion);
            } catch (Exception ex) 
            {
                System.out.println();
                ex.printStackTrace();
            }
        }
    }
    /**
     * Same as setupPlaces for CAMPLASOCAMPERS, with one added step that adds the UIDADDRESS column
     * to older tables.
     */
    public void setupCampers()
    {
        PropertyStore ps = PropertyStore.getInstance();
        String textNewVersion = "2.0.16";
        String textDatabaseVersion = ps.getProperty(0, "camplaso", "Table CAMPLASOCAMPERS");
        SqlCommand dT;
        SqlCreateTable cT;
        SQLAlterTable mT;
        boolean vDrop = (textDatabaseVersion != null && ps.getProperty(0, "camplaso", "Table CAMPLASOCAMPERS").toLowerCase().indexOf("drop") >= 0);
        // older tables get the UIDADDRESS column added
        if (textDatabaseVersion != null && textDatabaseVersion.compareTo("2.0.16") < 0) 
        {
                try 
                {
                    // Versions are compared as strings, so "2.0.15" sorts before "2.0.16" and gets
                    // the column. A value such as "drop" starts with 'd', which sorts after '2',
                    // so it skips this and is handled by the drop path.
                    mT = new SQLAlterTable(getConnection(), "CAMPLASOCAMPERS");
                    // Existing rows receive 0 as the default UIDADDRESS.
                    mT.addColumn("UIDADDRESS", "BIGINT", "0");
                    mT.execute();
                    // The raised version makes this alter run only once. After an SQLException the
                    // version stays as it was, so the next setup tries again.
                    ps.setProperty(0, "camplaso", "Table CAMPLASOCAMPERS", "2.0.16");
                } catch (SQLException ex) 
                {
                    ex.printStackTrace();
                }
        }
        // After the alter the version is non-null, so the table is only recreated when a drop was
        // requested.
        if (textDatabaseVersion == null || vDrop) 
        {
            try 
            {
                if (vDrop) 
                {
                    dT = new SqlDropTable(getConnection(), "CAMPLASOCAMPERS");
                    dT.execute();
                }
                cT = new SqlCreateTable(getConnection(), "CAMPLASOCAMPERS");
                cT.addField("CLIENT", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("UID", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("NUMBER", "SMALLINT");
                cT.addField("FROMDAY", "INTEGER");
                cT.addField("UNTILDAY", "INTEGER");
                // A freshly created table already has UIDADDRESS, which is why the version stored
                // for it is 2.0.16.
                cT.addField("UIDADDRESS", "BIGINT");
                cT.addField("GROUPORPLACEID", "BIGINT");
                cT.addField("TIMESTAMP", "CHAR(14)", SqlCommand.INDEX);
                cT.addField("DELETED", "BOOLEAN", SqlCommand.INDEX);
                cT.addField("CODE", "CHAR(1)");
                cT.execute();
                ps.setProperty(0, "camplaso", "Table CAMPLASOCAMPERS", textNewVersion);
            } catch (Exception ex) 
            {
                System.out.println();
                ex.printStackTrace();
            }
        }
    }
    /**
     * Same create or drop-and-recreate steps as setupPlaces for CAMPLAOCALCULATION, reporting
     * through the logger instead of standard output.
     */
    public void setupCalculationInfo()
    {
        logger.entering(CamplasoSQLPlugin.class.getName(), "setupCalculationInfo()");
        PropertyStore ps = PropertyStore.getInstance();
        // The result stays "ERROR" whenever nothing is created, and that includes the case where
        // the table already exists.
        String setupResult = "ERROR";
        String textNewVersion = "4.0.00";
        String textDatabaseVersion = ps.getProperty(0, "camplaso", "Table CAMPLAOCALCULATION");
        SqlCommand dT;
        SqlCreateTable cT;
        boolean vDrop = (textDatabaseVersion != null && ps.getProperty(0, "camplaso", "Table CAMPLAOCALCULATION").toLowerCase().indexOf("drop") >= 0);
        if (textDatabaseVersion == null || vDrop) 
        {
            try 
            {
                if (vDrop) 
                {
                    dT = new SqlDropTable(getConnection(), "CAMPLAOCALCULATION");
                    dT.execute();
                }
                cT = new SqlCreateTable(getConnection(), "CAMPLAOCALCULATION");
                cT.addField("CLIENT", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("UID", "BIGINT", SqlCommand.KEY_PRIMARY);
                cT.addField("UIDCAMPER", "BIGINT");
                cT.addField("TYPE", "SMALLINT");
                cT.addField("FROMDAY", "INTEGER");
                cT.addField("UNTILDAY", "INTEGER");
                cT.addField("TIMESTAMP", "CHAR(14)", SqlCommand.INDEX);
                cT.addField("DELETED", "BOOLEAN", SqlCommand.INDEX);
                cT.addField("CODE", "CHAR(1)");
                cT.execute();
                ps.setProperty(0, "camplaso", "Table CAMPLAOCALCULATION", textNewVersion);
                setupResult = "Ok";
            } catch (Exception ex) 
            {
                // The failure is only logged, so setup continues and the version is not written.
                logger.throwing(CamplasoSQLPlugin.class.getName(), "setupCalculationInfo()", ex);
            }
        }
        logger.exiting(CamplasoSQLPlugin.class.getName(), "setupCalculationInfo() " + setupResult);
    }}
