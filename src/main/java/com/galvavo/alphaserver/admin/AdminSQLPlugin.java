/*
 * Handles authority requests: requestsid checks a login against the USERS table and opens a
 * session, logout marks the caller's session inactive, and update with actioninfo dbpass changes
 * the HSQLDB admin password. activate reads pid and action from the request and dispatches;
 * responses come from the inherited generateOkResponse and generateErrResponse. getClient and
 * getUserId look sessions up in the shared Sessions registry and answer -1 for an unknown id.
 * setup creates USERS with a first user when PropertyStore holds no version for the table, or when
 * its entry contains "drop".
 */
package com.galvavo.alphaserver.admin;

import com.galvavo.alphaserver.AbstractAlphaServerPlugin;
import com.galvavo.alphaserver.AlphaServer;
import com.galvavo.alphaserver.AuthorityPlugin;
import com.galvavo.alphaserver.IConstants;
import com.galvavo.alphaserver.LoginInfo;
import com.galvavo.alphaserver.PropertyStore;
import com.galvavo.alphaserver.ServerException;
import com.galvavo.alphaserver.SessionDataset;
import com.galvavo.alphaserver.Sessions;
import com.galvavo.lib.sql.SqlCommand;
import com.galvavo.lib.sql.SqlCreateTable;
import com.galvavo.lib.sql.SqlDropTable;
import com.galvavo.libalphasi.IAlphaConstants;
import com.galvavo.libsi.util.DateTime;
import com.galvavo.libsi.xml.Util;

import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Logins and sessions (CSP-Tag authority): requestsid, logout and the password of the database
 * admin. The instance that AlphaServerThread keeps answers getClient and getUserId for all sessions.
 */
public class AdminSQLPlugin extends AbstractAlphaServerPlugin implements AuthorityPlugin, IAlphaConstants, IConstants
{
    private static final Logger logger = Logger.getLogger(AdminSQLPlugin.class.getName());

    /**
     * Written to PropertyStore once USERS has been created; setup only checks whether an entry
     * exists and whether it contains "drop", not which version it names.
     */
    private static final String TABLEVERSION_USERS = "4.0.05";

    /**
     * Client version of the request that asks for a session
     */
    private String clientVersion = "";

    public String getVersion()
    {
        return VERSIONNO;
    }

    public String getPluginName()
    {
        return "AdminSQLPlugin";
    }

    public String activate(Socket socket, String request)
    {
        // These three calls run on every activation, before the action is read.
        setPId(Util.getParam(request, "pid"));
        getPluginProperties();
        init();

        // Operation.UNKNOWN throws an unchecked ServerException instead of answering; a known
        // operation with no case here gets an error response naming the action.
        switch (Operation.get(Util.getParam(request, "action")))
        {
            case Operation.REQUESTSID:
                return requestSessionId(request);
            case Operation.LOGOUT:
                // The session is the one the connection's thread is running under, not one named
                // in the request body.
                SessionDataset session = Sessions.getInstance().getSession(thread.getSessionId());
                if (session == null)
                {
                    return generateErrResponse("No session");
                }
                // The session is kept but made inactive; AuthorityIT shows that later requests
                // with that sid get no answer and the connection is closed.
                session.setSessionInactive();
                return generateOkResponse(null);
            case Operation.UPDATE:
                // getParam gives "" for a missing actioninfo, so a request without it ends in the
                // error response with an empty name.
                if (Util.getParam(request, "actioninfo").equals("dbpass"))
                {
                    return updateDBPassword(Util.getVTagValue(request, "DBPASSWORD"));
                }
                return generateErrResponse("Unknown actioninfo: " + Util.getParam(request, "actioninfo"));
            case Operation.UNKNOWN:
                throw new ServerException("Unknown value for parameter action: '" + Util.getParam(request, "action") + "'");
            default:
                return generateErrResponse("Action not supported: " + Util.getParam(request, "action"));
        }
    }

    public void deactivate()
    {
        logger.finer("Plugin suspended");
    }

    private String requestSessionId(String request)
    {
        String login = Util.getVTagValue(request, "LOGIN");
        // Stored before getSessionId runs, because getSessionId builds the SessionDataset from
        // this field rather than from a parameter.
        clientVersion = Util.getParam(request, "version");
        LoginInfo info = null;
        try
        {
            // An empty LOGIN skips the lookup and leaves info null, so it gets the same "Login
            // failed" as a wrong password.
            if (login.length() > 0)
            {
                // Any exception here is logged and answered like a failed login, including the
                // NumberFormatException that a non-numeric CLIENT raises and the ServerException
                // from a database error.
                info = getSessionId(login, Util.getVTagValue(request, "PASSWORD"), Util.getVTagValue(request, "CLIENT"), thread.getClientAddress());
            }
        }
        catch (Exception e)
        {
            logger.warning("Login of '" + login + "' failed: " + e.getMessage());
        }
        if (info == null)
        {
            return generateErrResponse("Login failed");
        }
        // The body has three KEY:value lines, each ended by LSEP: the new session id, whether the
        // password has expired and the permission bits.
        return generateOkResponse("SID:" + info.lSessionId + LSEP + "PWEXPIRED:" + info.fPasswordIsExpired + LSEP
                + "PERMISSION:" + info.lPermissions + LSEP);
    }

    /**
     * Checks login and password and opens a session; null when they do not match a user.
     */
    public LoginInfo getSessionId(String login, String password, String client, String ip)
    {
        // Parsed before the query; a value that is not a number throws NumberFormatException out
        // of this method.
        long clientId = Long.parseLong(client);
        User user = null;
        try
        {
            PreparedStatement select = getConnection().getConnection().prepareStatement(
                    "select UID, USERNAME, PASSWORD, PWEXPIRES, PERMISSION from USERS where CLIENT=? and USERNAME=? and DELETED=?");
            select.setLong(1, clientId);
            select.setString(2, login);
            select.setBoolean(3, false);
            ResultSet rs = select.executeQuery();
            // Only the first row matching client, name and DELETED=false is checked; no row or a
            // different password leaves user null.
            if (rs.next() && password.equals(rs.getString("PASSWORD")))
            {
                user = new User();
                user.userId = rs.getLong("UID");
                user.username = rs.getString("USERNAME");
                user.passwordExpires = rs.getString("PWEXPIRES");
                user.permission = rs.getLong("PERMISSION");
            }
            select.close();
        }
        catch (SQLException e)
        {
            // SQL errors become the unchecked ServerException, so the caller decides how to
            // answer.
            throw new ServerException("Error reading user: " + e.getMessage());
        }
        if (user == null)
        {
            logger.info("Login of '" + login + "' from " + ip + " refused.");
            return null;
        }
        // The session carries the user id, the client id and the version stored by the last
        // requestSessionId; it is registered through addSession before its id is returned.
        SessionDataset session = new SessionDataset(user.getUserId(), clientId, clientVersion);
        addSession(session);
        logger.info("Login of '" + user.username + "' from " + ip + ".");

        // PWEXPIRES is a date (yyyyMMdd); an empty one never expires
        String today = DateTime.getTimestamp().substring(0, 8);
        // Both strings are yyyyMMdd, so comparing them as text orders them as dates: with today
        // 20110801, a PWEXPIRES of 20110731 is expired while 20110801 is not. A null or blank
        // value counts as not expired.
        boolean expired = user.passwordExpires != null && user.passwordExpires.trim().length() > 0
                && user.passwordExpires.compareTo(today) < 0;
        return new LoginInfo(session.getSessionId(), expired, user.permission);
    }

    public long getClient(long sessionId)
    {
        SessionDataset session = Sessions.getInstance().getSession(sessionId);
        // -1 tells callers the session id is unknown.
        return session == null ? -1 : session.getClient();
    }

    public long getUserId(long sessionId)
    {
        SessionDataset session = Sessions.getInstance().getSession(sessionId);
        return session == null ? -1 : session.getUserId();
    }

    /**
     * Sets the password of the HSQLDB admin and stores it in alphaserver.properties for the next start.
     */
    private String updateDBPassword(String password)
    {
        // The guest gets an OK without any change, so its reply looks like a success; AuthorityIT
        // checks that the old password still connects afterwards.
        if (thread.getUserId() == GUEST_UID) return generateOkResponse(null); // the guest gets no write access

        Properties dbProperties = AlphaServer.getProperties();
        // On any database type other than HSQLDB (case ignored) nothing is changed and an error is
        // returned.
        if (!dbProperties.getProperty("db.type").equalsIgnoreCase("HSQLDB"))
        {
            return generateErrResponse("The database password can only be changed on HSQLDB");
        }
        try
        {
            // The database is changed first, then the in-memory property, then the properties
            // file. If the database change throws, neither property is touched; if storing throws,
            // the database and the in-memory value are already new although an error is returned.
            AlphaServer.updateDBAdminPassword(password);
            dbProperties.setProperty("db.pass", password);
            AlphaServer.storeDBProperties();
        }
        catch (Exception e)
        {
            logger.warning("Changing the database password failed: " + e.getMessage());
            return generateErrResponse("Changing the database password failed");
        }
        return generateOkResponse(null);
    }

    /**
     * Creates the table USERS, with the first user admin (password alpha), when the PropertyStore has
     * no version for it; an entry holding "drop" re-creates it.
     */
    @Override
    public void setup()
    {
        PropertyStore ps = PropertyStore.getInstance();
        String version = ps.getProperty(0L, "admin", "Table USERS");
        // "drop" is matched anywhere in the value, in any case, so "DROP" or "drop 4.0" both
        // re-create the table.
        boolean dropTable = version != null && version.toLowerCase().indexOf("drop") >= 0;

        // Any other entry, such as "4.0.05", leaves the table and its rows as they are.
        if (version == null || dropTable)
        {
            try
            {
                if (dropTable)
                {
                    new SqlDropTable(getConnection(), "USERS").execute();
                }
                SqlCreateTable create = new SqlCreateTable(getConnection(), "USERS");
                // CLIENT and UID together form the primary key, so each user id is unique within a
                // client.
                create.addField("CLIENT", SQLTYPE_CLIENT, SqlCommand.KEY_PRIMARY);
                create.addField("UID", SQLTYPE_UID, SqlCommand.KEY_PRIMARY);
                create.addField("USERNAME", "VARCHAR(" + SQLTYPESIZE_USERNAME + ")", SqlCommand.INDEX);
                create.addField("PASSWORD", SQLTYPE_PASSWORD);
                create.addField("PWEXPIRES", SQLTYPE_DATE);
                create.addField("PERMISSION", SQLTYPE_PERMISSION);
                create.addField("TIMESTAMP", SQLTYPE_TIMESTAMP, SqlCommand.INDEX);
                create.addField("DELETED", SQLTYPE_FLAG, SqlCommand.INDEX);
                create.addField("CODE", SQLTYPE_CODE);
                create.execute();

                PreparedStatement insert = getConnection().getConnection().prepareStatement(
                        "insert into USERS (CLIENT, UID, USERNAME, PASSWORD, PERMISSION, TIMESTAMP, DELETED) values (?, ?, ?, ?, ?, ?, ?)");
                // The first user gets client 1 and user id 1. PWEXPIRES is not set, so it stays
                // null and the password never counts as expired.
                insert.setLong(1, 1);
                insert.setLong(2, 1);
                insert.setString(3, "admin");
                insert.setString(4, "alpha");
                insert.setLong(5, -1); // all permissions
                insert.setString(6, DateTime.getTimestamp());
                insert.setBoolean(7, false);
                insert.executeUpdate();
                insert.close();
                // Written only after the table and the first user exist; if either step throws, no
                // version is stored.
                ps.setProperty(0L, "admin", "Table USERS", TABLEVERSION_USERS);
            }
            catch (Exception ex)
            {
                // Exceptions are only printed; setup returns normally.
                ex.printStackTrace();
            }
        }
    }
}
