/*
 * Runs the SQL command classes against an in-memory database that the class sets up once, with
 * table T keyed on CLIENT and UID. The tests check that select, update and delete given a client
 * but no conditions act only on that client's rows, and that a column type can be altered with no
 * default.
 */
package com.galvavo.lib.sql;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SQL command classes on an in-memory HSQLDB 1.8 database. */
public class SqlCommandTest {
    static DBConnection db;

    /** The settings of an in-memory HSQLDB database of this name. */
    public static Properties memoryDatabase(String name) {
        Properties p = new Properties();
        p.setProperty("db.type", "HSQLDB");
        p.setProperty("db.driver", "org.hsqldb.jdbcDriver");
        p.setProperty("db.url", "jdbc:hsqldb:mem:" + name);
        p.setProperty("db.user", "sa");
        p.setProperty("db.pass", "");
        return p;
    }

    @BeforeClass
    public static void connect() throws Exception {
        db = DBConnection.getInstance(memoryDatabase("sqlcommand"));
        SqlCreateTable create = new SqlCreateTable(db, "T");
        // The key spans CLIENT and UID, so two clients may hold the same UID.
        create.addField("CLIENT", "BIGINT", SqlCommand.KEY_PRIMARY);
        create.addField("UID", "BIGINT", SqlCommand.KEY_PRIMARY);
        create.addField("NAME", "VARCHAR(20)");
        create.execute();
    }

    static void insert(long client, long uid) throws Exception {
        // The client goes into the constructor, not addField; name() relies on it landing in the
        // CLIENT column.
        SqlInsert insert = new SqlInsert(db, "T", client);
        insert.addField("UID", uid);
        insert.addField("NAME", "n");
        insert.execute();
    }

    static String name(long client) throws Exception {
        ResultSet rs = db.getConnection().createStatement().executeQuery("select NAME from T where CLIENT=" + client);
        // Returns the NAME of the first row for the client, or null when it has none.
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    public void aCommandWithoutConditionsKeepsToItsClient() throws Exception {
        insert(1, 1);
        insert(2, 1);

        SqlSelect select = new SqlSelect(db, "T", 1);
        select.execute();
        ResultSet rs = select.getResultSet();
        int rows = 0;
        while (rs.next()) rows++;
        assertEquals(1, rows);

        SqlUpdate update = new SqlUpdate(db, "T", 1);
        update.addField("NAME", "changed");
        assertEquals(1, update.execute());
        // Client 2 still reads "n", so the single updated row was client 1's.
        assertEquals("n", name(2));

        assertEquals(1, new SqlDelete(db, "T", 1).execute());
        assertEquals("n", name(2));
    }

    @Test
    public void aColumnChangesWithoutADefault() throws Exception {
        SQLAlterTable alter = new SQLAlterTable(db, "T");
        alter.alterColumn("NAME", "VARCHAR(40)", null);
        alter.execute();
    }
}
