/*
 * Serves read, insert, update and soft-delete requests for per-user document records in the
 * DOCUMENT table, and answers each with one small XML-like element. activate reads the action
 * parameter and dispatches to one worker method. It wraps the result with okResponse, or on a
 * caught exception calls resetConnection and replies through errorResponse. Every query is scoped
 * to thread.getClient(). Reads, updates and deletes are also scoped to the session user's id as
 * OWNERID, and inserts stamp that id, so the request paths only reach the caller's own rows.
 * Records travel as newline-separated KEY:value lines framed by BEGIN:VSAFE and END:VSAFE. setup
 * creates the table once and records a table version in the PropertyStore.
 */
package com.galvavo.alphaserver.document;

import com.galvavo.alphaserver.AbstractAlphaServerPlugin;
import com.galvavo.alphaserver.IConstants;
import com.galvavo.alphaserver.PropertyStore;
import com.galvavo.alphaserver.ServerException;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class DocumentSQLPlugin
        extends AbstractAlphaServerPlugin
        implements IAlphaConstants, IConstants
{
    private final static Logger logger = Logger.getLogger(DocumentSQLPlugin.class.getName());

    /**
     * Return the current version number of the plugin.
     *
     * @return String
     */
    public String getVersion()
    {
        return (VERSIONNO);
    }

    /**
     * Return the name of the plugin.
     *
     * @return String
     */
    public String getPluginName()
    {
        return ("DocumnetSQLPlugin");
    }

    /**
     * Method is called to initiate the plugin.
     *
     * @param socket Socket
     * @param request String
     * @return String
     */
    public String activate(Socket socket, String request)
    {
        logger.finer("Plugin started...");

        String response = null;

        // The pid parameter is handed to setPId before anything else runs; both response builders
        // write lPid into the reply's pid attribute.
        setPId(Util.getParam(request, "pid"));
        getPluginProperties();
        init();

        String operation = Util.getParam(request, "action");
        int op = Operation.get(operation);

        // Only READ, UPDATE, DELETE, INSERT and UNKNOWN are handled; any other code only logs, so
        // activate returns null.
        switch (op)
        {
            case Operation.READ:
                logger.finer("Operation requested: READ");
                try
                {
                    response = okResponse(readDocuments());
                }
                catch (ServerException ex)
                {
                    resetConnection();
                    response = errorResponse(ex.getMessage());
                }
                break;
            // UNKNOWN is not turned into an error reply: the ServerException leaves activate and
            // goes to its caller.
            case Operation.UNKNOWN:
                logger.finer("Error: Unknown value for parameter action.");
                throw new ServerException(
                        "Unknown value for parameter action: '" + Util.getParam(request, "action") + "'");
            // A guest user still gets an OK reply here, because updateDocument returns without
            // writing.
            case Operation.UPDATE:
                logger.finer("Operation requested: UPDATE");
                try
                {
                    updateDocument();
                    logger.finer("Operation successfull: UPDATE");
                    response = okResponse(null);
                }
                catch (ServerException ex)
                {
                    // On every failure path the connection is reset before the error reply is
                    // built.
                    resetConnection();
                    logger.finer("Update Error " + ex.getMessage());
                    response = errorResponse("Update Error: " + ex.getMessage());
                }
                break;
            // activate always passes isReal false, so a delete from a request only flags the row
            // and never removes it.
            case Operation.DELETE:
                logger.finer("Operation requested: DELETE");
                try
                {
                    deleteDocument(request, false);
                    logger.finer("Operation successfull: DELETE");
                    response = okResponse(null);
                }
                catch (RuntimeException ex)
                {
                    resetConnection();
                    logger.finer("Delete Error " + ex.getMessage());
                    response = errorResponse("Delete Error: " + ex.getMessage());
                }
                break;
            case Operation.INSERT:
                logger.finer("Operation requested: INSERT");
                try
                {
                    insertDocument(request);
                    logger.finer("Operation successfull: INSERT");
                    response = okResponse(null);
                }
                catch (RuntimeException ex)
                {
                    resetConnection();
                    logger.finer("Insert Error " + ex.getMessage());
                    response = errorResponse("Insert Error: " + ex.getMessage());
                }
                break;
            default:
                logger.finer("Unreachable Condition occured");
                ;
        }
        return (response);
    }

    /**
     * Method is called when plugin is deactivated.
     */
    public void deactivate()
    {
        logger.finer("Plugin suspended");
    }

    /**
     * @return String
     */
    private String readDocuments()
            throws ServerException
    {
        long lUserId = thread.getUserId();

        SqlCommand sql = null;
        StringBuffer sbResponse = new StringBuffer();

        try
        {
            // Selects only rows of this client that the session user owns and that are not flagged
            // as deleted.
            sql = new SqlSelect(getConnection(), "DOCUMENT", thread.getClient());
            sql.addAndWhere("OWNERID", "=", String.valueOf(lUserId));
            sql.addAndWhere("DELETED", "=", "false");
            sql.execute();

            ResultSet rs = sql.getResultSet();

            while (rs.next())
            {
                // Each row becomes one block: BEGIN:VSAFE, VERSION:1.0, eight KEY:value lines in
                // fixed order, then END:VSAFE. Values are appended as-is, so a SQL NULL column
                // shows as the text null.
                sbResponse.append("BEGIN:VSAFE\nVERSION:1.0\n");

                sbResponse.append("UID:"+rs.getString("UID")+"\n");
                sbResponse.append("OWNERID:"+rs.getString("OWNERID")+"\n");
                sbResponse.append("FOLDERID:"+rs.getString("FOLDERID")+"\n");
                sbResponse.append("NAME:"+rs.getString("NAME")+"\n");
                sbResponse.append("CREATED:"+rs.getString("CREATED")+"\n");
                sbResponse.append("TIMESTAMP:"+rs.getString("TIMESTAMP")+"\n");
                sbResponse.append("DELETED:"+rs.getString("DELETED")+"\n");
                sbResponse.append("CODE:"+rs.getString("CODE")+"\n");

                sbResponse.append("END:VSAFE\n");
            }

            // With no rows the payload is a single newline instead of an empty string. okResponse
            // therefore still gets a non-null payload and emits the open/close tag form, not the
            // self-closing one.
            if (sbResponse.length() == 0)
            {
                sbResponse.append("\n");
            }
        }
        catch (Exception ex)
        {
            // Any failure, including SQLException, is rethrown as a ServerException that carries
            // only the original message.
            ex.printStackTrace();
            String msg = "Error reading datasets: " + ex.getMessage();
            logger.finer(msg);
            throw new ServerException(ex.getMessage());
        }
        return (sbResponse.toString());
    }

    /**
     * @param request String
     */
    private void insertDocument(String request)
            throws ServerException
    {
        // Returning here writes nothing, but activate still answers OK.
        if(thread.getUserId() == GUEST_UID) return; // the guest gets no write access

        String exclude = "BEGIN_END_VERSION";
        // Each line is a KEY:value pair split at its first colon; lines starting with '<' are
        // skipped.
        StringTokenizer fields = new StringTokenizer(request, "\n");
        Hashtable values = new Hashtable(20);
        String field;

        while (fields.hasMoreElements())
        {
            field = fields.nextToken();
            if (field.startsWith("<"))
            {
                continue;
            }
            int pos = field.indexOf(':');
            String key = field.substring(0, pos);
            // A key is dropped when it occurs anywhere inside "BEGIN_END_VERSION", for example
            // BEGIN, END or VERSION, because the test is a substring match.
            if (exclude.indexOf(key) >= 0) continue;
            // If a key repeats, the later line overwrites the earlier one.
            values.put(key, field.substring(pos + 1));
        }

        String uid = ((String)values.get("UID"));

        try
        {
            values.put("UID", uid + "");
            // OWNERID is overwritten with the session user's id, so an owner sent by the client
            // never reaches the table.
            values.put("OWNERID", String.valueOf(thread.getUserId()));

            SqlInsert sql = new SqlInsert(getConnection(), "DOCUMENT", thread.getClient());

            Enumeration en = values.keys();

            // Every remaining key is used as a column name as-is, in Hashtable enumeration order.
            while (en.hasMoreElements())
            {
                String key = (String)en.nextElement();

                sql.addField(key, (String)values.get(key));
            }
            // CREATED and TIMESTAMP each get their own call to DateTime.getTimestamp() at insert
            // time.
            sql.addField("CREATED", DateTime.getTimestamp());
            sql.addField("TIMESTAMP", DateTime.getTimestamp());

            sql.execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new ServerException(ex.getMessage());
        }
    }

    /**
     * @param message String
     * @param isReal true deletes the row, false only marks it as deleted
     */
    private void deleteDocument(String message, boolean isReal)
            throws ServerException
    {
        if(thread.getUserId() == GUEST_UID) return; // the guest gets no write access

        // An empty UID value is parsed as 0. A non-numeric UID throws NumberFormatException before
        // the try, and activate's RuntimeException handler turns that into a Delete Error reply.
        long recordID = Long.parseLong(
                Util.getVTagValue(message, "UID").length() == 0 ? "0" : Util.getVTagValue(message, "UID"));
        SqlCommand sql = null;

        try
        {
            if (isReal)
            {
                sql = new SqlDelete(getConnection(), "DOCUMENT", thread.getClient());
            }
            else
            {
                sql = new SqlUpdate(getConnection(), "DOCUMENT", thread.getClient());
            }
            // Together these conditions limit the change to the row with this UID owned by the
            // session user, so another user's UID matches nothing.
            sql.addAndWhere("UID", "=", recordID);
            sql.addAndWhere("OWNERID", "=", String.valueOf(thread.getUserId()));
            // The soft delete sets DELETED to true and refreshes TIMESTAMP; readDocuments then
            // leaves the row out.
            if (!isReal)
            {
                sql.addField("TIMESTAMP", DateTime.getTimestamp());
                sql.addField("DELETED", "true");
            }
            sql.execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.finer("Error while deleting from database");
            ex.printStackTrace();
            throw new ServerException("Error deleting from database: " + ex.getMessage());
        }
    }

    /**
     * Updates the record given in lineData, selected by its UID.
     */
    private void updateDocument()
            throws ServerException
    {
        if(thread.getUserId() == GUEST_UID) return; // the guest gets no write access

        String exclude = "BEGIN_END_VERSION";
        // Unlike insert, the fields come from the inherited lineData buffer, not from the request
        // string.
        StringTokenizer fields = new StringTokenizer(lineData.toString(), "\n");
        SqlUpdate sql = null;
        String field, key, whereUID = "";

        try
        {
            sql = new SqlUpdate(getConnection(), "DOCUMENT", thread.getClient());

            while (fields.hasMoreElements())
            {
                field = fields.nextToken();

                if (field.startsWith("<"))
                {
                    continue;
                }

                int pos = field.indexOf(':');
                key = field.substring(0, pos);
                if(exclude.indexOf(key) >= 0) continue;
                // UID only feeds the WHERE clause. OWNERID is skipped so the owner cannot be
                // changed. Every other key that is not excluded becomes a SET column.
                if (key.equals("UID"))
                {
                    whereUID = field.substring(pos + 1);
                    continue;
                }
                if (key.equals("OWNERID"))
                {
                    continue;
                }
                sql.addField(key, field.substring(pos + 1));
            }

            sql.addField("TIMESTAMP", DateTime.getTimestamp());
            // If there is no UID line, whereUID stays empty and the WHERE compares UID with an
            // empty string.
            sql.addAndWhere("UID", "=", whereUID);
            sql.addAndWhere("OWNERID", "=", String.valueOf(thread.getUserId()));

            // The returned row count is only logged, so updating zero rows still counts as
            // success.
            int updated = sql.execute();
            logger.finer("Update, Anzahl der geänderten Sätze: " + updated);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            String msg = "Error updating Dataset: " + ex.getMessage();
            logger.finer(msg);
            throw new ServerException(msg);
        }
    }

    /**
     * @param errorMsg String
     * @return String
     */
    private String errorResponse(String errorMsg)
    {
        String vtag = pds.getTag();

        StringBuilder sb = new StringBuilder();
        // Produces <tag pid="…" result="ERR" message="…" />, with the message escaped through
        // Util.toXml.
        sb.append("<").append(vtag).append(" pid=\"").append(lPid).append("\" result=\"ERR\" ")
                .append("message=\"").append(Util.toXml(errorMsg))
                .append("\" />").append("\n");
        return (sb.toString());
    }

    /**
     * @param payload String
     * @return String
     */
    private String okResponse(String payload)
    {
        String vtag = pds.getTag();

        StringBuilder sb = new StringBuilder();
        // A null payload gives a self-closing element. Otherwise the payload is inserted unescaped
        // between the opening and closing tags, and each tag is followed by a newline.
        if (payload == null)
        {
            sb.append("<").append(vtag).append(" pid=\"").append(lPid).append("\" result=\"OK\" ")
                    .append("/>").append("\n");
        }
        else
        {
            sb.append("<").append(vtag).append(" pid=\"").append(lPid)
                    .append("\" result=\"OK\">").append("\n").append(payload)
                    .append("</").append(vtag).append(">").append("\n");
        }
        return (sb.toString());
    }

    /**
     * Legt die Tabelle DOCUMENT an, wenn im PropertyStore noch keine Version dafür eingetragen ist. Enthält der
     * Eintrag "drop", wird eine bestehende Tabelle vorher gelöscht.
     */
    @Override
    public void setup()
    {
        PropertyStore afps = PropertyStore.getInstance();
        String TABLEVERSON_DOCUMENT = "3.0.00";
        // If no version is stored, the table is created. If the stored value contains "drop" in
        // any letter case, for example "3.0.00 drop", the table is dropped and recreated. Any
        // other value leaves it untouched.
        String version = afps.getProperty(0L, "document", "Table DOCUMENT");
        boolean dropTable = false;
        if (version != null && afps.getProperty(0L, "document", "Table DOCUMENT").toLowerCase().indexOf("drop") >= 0)
        {
            dropTable = true;
        }

        if (version == null || dropTable)
        {
            try
            {
                if (dropTable)
                {
                    SqlDropTable dropDocument = new SqlDropTable(getConnection(), "DOCUMENT");
                    dropDocument.execute();
                }
                SqlCreateTable createDocument = new SqlCreateTable(getConnection(), "DOCUMENT");
                // The primary key is the combination of CLIENT, UID, FOLDERID and NAME; OWNERID,
                // TIMESTAMP and DELETED are indexed.
                createDocument.addField("CLIENT", "BIGINT", SqlCommand.KEY_PRIMARY);
                createDocument.addField("UID", "BIGINT", SqlCommand.KEY_PRIMARY);
                createDocument.addField("OWNERID", "BIGINT", SqlCommand.INDEX);
                createDocument.addField("FOLDERID", "BIGINT", SqlCommand.KEY_PRIMARY);
                createDocument.addField("NAME", "VARCHAR(30)", SqlCommand.KEY_PRIMARY);
                createDocument.addField("CREATED", "CHAR(14)");
                createDocument.addField("TIMESTAMP", "CHAR(14)", SqlCommand.INDEX);
                createDocument.addField("DELETED", "BOOLEAN", SqlCommand.INDEX);
                createDocument.addField("CODE", "CHAR(1)");
                createDocument.execute();
                System.out.println("done.");
                // The version is stored only after a successful create, and it replaces any "drop"
                // value, so the next start leaves the table alone. If the create fails, the
                // property is not written and setup tries again on the next start.
                afps.setProperty(0L, "document", "Table DOCUMENT", TABLEVERSON_DOCUMENT);
            }
            catch (Exception ex)
            {
                System.out.println();
                ex.printStackTrace();
            }
        }
    }
}
