/*
 * Base logic for data plugins that write records parsed from a client text block into a database
 * table and keep one row per attendee in step with an attendee list. update splits the content
 * into KEY:value lines, updates the row with the given UID through executeUpdate, and then
 * compares the old and new attendee ids. It inserts a copy of the record for each added attendee
 * and soft-deletes the row of each removed one through delete. Every write uses the connection,
 * client and user id from the inherited thread and getConnection.
 */
package com.galvavo.alphaserver;

import com.galvavo.lib.sql.SqlCommand;
import com.galvavo.lib.sql.SqlDelete;
import com.galvavo.lib.sql.SqlInsert;
import com.galvavo.lib.sql.SqlUpdate;
import com.galvavo.libsi.util.DateTime;
import com.galvavo.libsi.util.Tools;
import com.galvavo.libsi.xml.Util;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basisklasse für die meisten alphaSolution Serverplugins für Datenzugriffe (Kalender, Kontakte)
 */
public abstract class AbstractAlphaServerDataPlugin extends AbstractAlphaServerPlugin implements IConstants
{
  private static final Logger LOGGER = Logger.getLogger(AbstractAlphaServerDataPlugin.class.getName());

  /**
   * Führt insert aus
   */
  public void insert(String table, Hashtable values)
  {
    try
    {
      // Every key except ATTENDEES becomes a field, so values must hold only String values; any
      // other type throws ClassCastException, which the catch below wraps.
      SqlInsert insert = new SqlInsert(getConnection(), table, thread.getClient());

      Enumeration keys = values.keys();
      String key;

      while (keys.hasMoreElements())
      {
        key = (String) keys.nextElement();

        if (key.equals("ATTENDEES"))
        {
          continue;
        }
        insert.addField(key, (String) values.get(key));
      }
      // Added after the copied fields, so each inserted row records the acting user and the
      // current time.
      insert.addField("CAUSERID", "" + thread.getUserId());
      insert.addField("TIMESTAMP", DateTime.getTimestamp());
      insert.execute();
      LOGGER.finer(insert.getExecuteString()); // statement
    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Exception", e);
      // Only the message is passed on; the stack trace is kept in the WARNING log entry.
      throw new ServerException(e.getMessage());
    }
  }

  /**
   * Führt update aus
   * 
   * @throws NullPointerException
   * @throws SQLException
   */
  private int executeUpdate(String table, Hashtable values, String uid) throws NullPointerException, SQLException
  {
    SqlUpdate update = new SqlUpdate(getConnection(), table, thread.getClient());
    Enumeration keys = values.keys();
    String key;

    while (keys.hasMoreElements())
    {
      key = (String) keys.nextElement();

      if (key.equals("ATTENDEES"))
      {
        continue;
      }

      update.addField(key, (String) values.get(key));
    }
    update.addField("TIMESTAMP", DateTime.getTimestamp());
    update.addField("CAUSERID", "" + thread.getUserId());
    // The update is bound to one UID; when the values carry a GROUPID, a parenthesised group
    // condition on GROUPID is appended as well.
    update.addAndWhere("UID", "=", uid);

    if (values.get("GROUPID") != null)
    {
      update.addOpenParenthesis();
      update.addOrWhere("GROUPID", "<>", "0");
      update.addAndWhere("GROUPID", "=", (String) values.get("GROUPID"));
      update.addCloseParenthesis();
    }
    // The int from execute is handed back to update, which adds it to its count of changed rows.
    int result = update.execute();

    return result;
  }

  /**
   * Diese Methode soll den Inhalt der xml-datei in eine Datenbank sichern
   */
  public int update(String table, String content) throws ServerException
  {
    // A guest session writes nothing and reports 0 changed rows.
    if (thread.getUserId() == GUEST_UID)
    {
      return 0;
    }

    Hashtable vaDatum = new Hashtable(20);

    StringTokenizer st;
    String line;
    String key; // FELDNAME
    String val; // FELDWERT

    // Keys are tested with indexOf, so any key that is a substring of this text is dropped, e.g.
    // "BEGIN", "END", "VERSION" or "TRIGGERALL"; an empty key from a line starting with ':' is
    // found at index 0 and dropped too.
    String filter = "_BEGIN_END_VERSION__TRIGGERALL_DTSTAMP_";

    st = new StringTokenizer(content, LSEP);

    long recurrenceId;
    String uid;
    uid = Util.getVTagValue(content, "UID");
    // These parses run before the try block, so a non-numeric UID or RECURRENCEID escapes as
    // NumberFormatException instead of ServerException.
    recurrenceId = Long.parseLong(uid.length() == 0 ? "0" : uid);
    recurrenceId = Long.parseLong(Util.getVTagValue(content, "RECURRENCEID").length() == 0 ? "0" : Util.getVTagValue(
            content, "RECURRENCEID"));
    boolean updateRecurrence = Util.toBoolean(Util.getParam(content, "attendees"));
    long[] oldAttendees = new long[0];
    long oldGroupId = 0;
    String _oldAttendees, _oldGroupId;
    int pos;

    int result = 0;

    try
    {
      while (st.hasMoreElements())
      {
        line = st.nextToken();

        if (line.startsWith("<")) // Eintrag gehörte nicht zu den Daten
        {
          // Only the opening tag of this plugin's own tag name supplies the previous attendee list
          // and group id; other tag lines are skipped.
          if (line.startsWith("<" + pds.getTag()))
          {
            _oldAttendees = Util.getParam(line, "oldattendees");
            oldAttendees = parseIds(_oldAttendees);

            try
            {
              _oldGroupId = Util.getParam(line, "oldgroupid");
              // If oldgroupid is missing or not numeric, oldGroupId keeps its last value,
              // initially 0.
              oldGroupId = Long.parseLong(_oldGroupId);
            }
            catch (Exception e)
            {
            }
          }
          continue;
        }
        // A line without ':' gives pos -1, so substring throws and the catch below turns it into a
        // ServerException.
        pos = line.indexOf(':');
        key = line.substring(0, pos);

        if (filter.indexOf(key) >= 0)
        {
          continue;
        }

        if (key.equals("UID"))
        {
          // A UID line in the content replaces the UID taken from the tag and selects the row that
          // is updated.
          uid = line.substring(pos + 1);
          continue;
        }
        else if (key.equals("OWNERID") || key.equals("GROUPIDS"))
        {
          // Owner and group lists are never copied into the update, so these columns keep their
          // stored values.
          continue;
        }
        val = line.substring(pos + 1);
        vaDatum.put(key, val);
      }

      result += executeUpdate(table, vaDatum, uid);

      // /////////////////////////
      // behandle attendees
      // /////////////////////////
      if ((val = (String) vaDatum.get("ATTENDEES")) == null)
      {
        return result;
      }
      long[] newAttendees = parseIds(val);

      // From here vaDatum is reused as the template for new attendee rows, so they also carry
      // every field just written.
      vaDatum.put(pds.getTag().equals("calendar") ? "DTCREATED" : "CREATED", "" + DateTime.getTimestamp());
      boolean gotNew, gotOld;

      // alle new: wenn nicht in old: hinzufügen
      for (int n = 0; n < newAttendees.length; n++)
      {
        gotNew = false;

        for (int o = 0; o < oldAttendees.length; o++)
        {
          if (oldAttendees[o] == newAttendees[n])
          {
            gotNew = true;
          }
        }

        if (!gotNew)
        {
          vaDatum.put("UID", "" + Tools.getUniqueId());
          vaDatum.put("OWNERID", "" + newAttendees[n]);
          insert(table, vaDatum);

          result++;
        }
      }

      // alle old: wenn nicht in new: löschen
      for (int o = 0; o < oldAttendees.length; o++)
      {
        gotOld = false;

        for (int n = 0; n < newAttendees.length; n++)
        {
          if (oldAttendees[o] == newAttendees[n])
          {
            gotOld = true;
          }
        }

        if (!gotOld)
        {
          // Soft delete by old group and owner; with oldGroupId 0 delete throws "Wrong parameter",
          // and the outer catch wraps that as an update error.
          delete(table, 0, oldGroupId, oldAttendees[o], false);
        }
      }

      LOGGER.finer("Update, Anzahl der geänderten Sätze: " + result);

      return result;
    }
    catch (Exception e)
    {
      String tmp = "Error updating Dataset: " + e.getMessage();
      e.printStackTrace();
      LOGGER.finer(tmp);
      throw new ServerException(tmp);
    }
  }

  /**
   * Loescht per UID oder per Gruppe (optional nur für einen Besitzer) Einträge.
   */
  public void delete(String table, long lRecurrenceId, long lGroupId, long ownerId, boolean ownerCheck)
          throws ServerException
  {
    try
    {
      SqlCommand command;

      // true removes rows with SqlDelete; false keeps them and marks them DELETED with a fresh
      // TIMESTAMP.
      if (ownerCheck) // hard-delete from database
      {
        command = new SqlDelete(getConnection(), table, thread.getClient());
      }
      else
      // soft-delete
      {
        command = new SqlUpdate(getConnection(), table, thread.getClient());
      }

      // A nonzero id selects a single row by UID and ignores group and owner; otherwise a positive
      // group is needed, narrowed to one owner when ownerId is positive.
      if (lRecurrenceId != 0)
      {
        command.addAndWhere("UID", "=", lRecurrenceId);
      }
      else
      if (lGroupId > 0)
      {
        command.addAndWhere("GROUPID", "=", lGroupId);

        if (ownerId > 0)
        {
          command.addAndWhere("OWNERID", "=", ownerId); // nur diesen delete
        }
      }
      else
      // darf nicht passieren
      {
        // Thrown inside the try, so the caller receives it wrapped as "Error deleting from
        // database: Wrong parameter".
        ServerException e = new ServerException("Wrong parameter");
        LOGGER.throwing(AbstractAlphaServerPlugin.class.getName(), "delete(..)", e);
        throw e;
      }

      if (!ownerCheck)
      {
        command.addField("TIMESTAMP", DateTime.getTimestamp());
        command.addField("DELETED", "true");
      }
      command.execute();
    }
    catch (Exception e)
    {
      LOGGER.log(Level.WARNING, "Exception", e);
      throw new ServerException("Error deleting from database: " + e.getMessage());
    }
  }

  /**
   * Splits on ',' and ';' and skips empty tokens, so "5,,7;9" yields [5, 7, 9] and "" yields an
   * empty array; a non-numeric token throws NumberFormatException.
   */
  private static long[] parseIds(String s)
  {
    StringTokenizer st = new StringTokenizer(s, ",;");
    long result[] = new long[st.countTokens()];

    for (int i = 0; i < result.length; i++)
    {
      result[i] = Long.parseLong(st.nextToken());
    }
    return result;
  }
}
