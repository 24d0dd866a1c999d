/*
 * Builds SQL text from the columns, values, conditions, joins and ordering gathered by the add
 * methods. execute() then picks the builder for the command type fixed at construction and runs it
 * on the shared DBConnection. Values passed to addField, addValue and the where methods reach
 * insert, update, select and delete as '?' placeholders, and prepare binds them: field values
 * first, then condition values in the order they were added. When client is above -1, the
 * constructor opens a parenthesis in the where clause, and the select, update and delete builders
 * close it and AND a CLIENT condition onto it.
 */
package com.galvavo.lib.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;

public class SqlCommand {

	public final static boolean NOCOMMIT = false;

	public final static boolean COMMIT = true;

	/**
	 * Key flags are stored per column in vKeys by SqlCreateTable. executeCreateTable compares each
	 * flag by exact value against KEY_PRIMARY, INDEX and UNIQUE, so KEY (2) or a combined value
	 * such as INDEX|UNIQUE (12) adds no key at all.
	 */
	public final static int KEY_NO = 0;

	public final static int KEY_PRIMARY = 1;

	public final static int KEY = 2;

	public final static int INDEX = 4;

	public final static int UNIQUE = 8;

	/**
	 * Client value that turns the CLIENT filter off: conditions on CLIENT are only added when
	 * client > -1. Insert still writes -1 into the CLIENT column.
	 */
	public final static long ALLCLIENTS = -1;

	// TODO: CMD sind keine Kommandos sondern nur Hilfsflags!
	public final static int CMD_CREATETABLE = 1;

	public final static int CMD_CREATEINDEX = 2;

	public final static int CMD_DROPTABLE = 3;

	public final static int CMD_SELECT = 4;

	public final static int CMD_INSERT = 5;

	public final static int CMD_UPDATE = 6;

	public final static int CMD_DELETE = 7;

	public final static int CMD_ALTERTABLE = 8;

	private final static Logger LOG = Logger.getLogger(SqlCommand.class
			.getName());

	/**
	 * Column names in insertion order. They serve as the select list, the insert and update
	 * columns, the create table columns and the index columns.
	 */
	private Vector fields = new Vector();

	/**
	 * Position i belongs to fields position i. For insert and update it holds the converted value
	 * bound to '?'; for create table it holds the column type text.
	 */
	public Vector vValues = new Vector();

	/**
	 * One Integer key flag per column, filled by SqlCreateTable. executeCreateTable casts element
	 * i for every field, so each field needs an entry there.
	 */
	public Vector vKeys = new Vector();

	private String tableName;

	private String[] joinTables = new String[2];

	private String[] joinConditions = new String[2];

	private String orderBy = "";

	/**
	 * Starts as " where" (6 characters), or " where (" (8 characters) when a client is set. This
	 * is why the builders treat a length above 8 as "conditions were added".
	 */
	private StringBuffer whereClause = new StringBuffer(" where");

	// Werte der Bedingungen, in der Reihenfolge ihrer Parameter im whereClause
	private Vector whereValues = new Vector();

	private DBConnection dbConnection;

	private ResultSet resultSet = null;

	/**
	 * null means debugging is off. A set prefix prints the next built SQL once, and the builder
	 * then resets it to null.
	 */
	private String debugPrefix = null;

	/**
	 * Last SQL text built. For create index it holds only the joined field list, not the full
	 * statement.
	 */
	private String executeString = null;

	private long client;

	private int commandType;

	/**
	 * Number of '(' waiting to be written in front of the next condition, so an opened group never
	 * stands empty.
	 */
	private int openParentheses = 0;

	/**
	 * Number of used slots in joinTables and joinConditions.
	 */
	private int joinCount = 0;

	public SqlCommand(DBConnection dbConnection_, int cmdType,
			String tableName_, long client_) {
		this.dbConnection = dbConnection_;
		this.commandType = cmdType;
		this.tableName = tableName_;
		this.client = client_;
		// With a client, whereClause becomes " where (" (8 characters). The select, update and
		// delete builders close this parenthesis with ") and CLIENT='n'".
		if (this.client > -1)
			this.whereClause.append(" "+ "("); // fasst die explizit gesetzten Bedingungen zusammen,
		// damit die CLIENT-Bedingung spaeter mit AND an alle gebunden wird

	}

	/**
	 * @return the resultSet
	 */
	public ResultSet getResultSet() {
		return this.resultSet;
	}

	/**
	 * An empty prefix prints the next statement without any prefix.
	 */
	public void enableDebugging() {
		this.debugPrefix = "";
	}

	public void enableDebugging(String prefix) {
		this.debugPrefix = prefix;
	}

	public void addField(String field_) {
		this.fields.addElement(field_);

	}

	public void addField(String field_, String value_) {
		this.fields.addElement(field_);
		this.vValues.addElement(getValueAsSqlString(value_));
	}

	/**
	 * The long becomes its decimal text, for example 42 becomes "42", and is bound with setString
	 * like any other value.
	 */
	public void addField(String field_, long value_) {
		this.addField(field_, "" + value_);
	}

	/**
	 * Adds a value without a column. prepare binds every vValues entry for insert and update, so
	 * the number of entries has to match the '?' placeholders.
	 */
	public void addValue(String value_) {
		this.vValues.addElement(getValueAsSqlString(value_));
	}

	/**
	 * Without a client, " where" (6 characters) is not longer than 9, and neither is " where ("
	 * (8), so the first condition gets only a space. For example, " where NAME=?" (12 characters)
	 * makes the next call add " and ". The operator is written verbatim, and the value becomes a
	 * bound parameter.
	 */
	public void addAndWhere(String field_, String operator_, String value_) {
		if (this.whereClause.length() > 9) // schon eine Bedingung vorhanden
			whereClause.append(" and ");
		else
			whereClause.append(' ');
		for (; this.openParentheses > 0; this.openParentheses--)
			this.whereClause.append('(');
		this.whereClause.append(field_);
		this.whereClause.append(operator_);
		this.whereClause.append("?");
		this.whereValues.addElement(getValueAsSqlString(value_));
	}

	public void addAndWhere(String field_, String operator_, long value_) {
		addAndWhere(field_, operator_, "" + value_);
	}

	/**
	 * Same steps as addAndWhere, joined with " or ".
	 */
	public void addOrWhere(String field_, String operator_, String value_) {
		if (this.whereClause.length() > 9) // schon eine Bedingung vorhanden
			this.whereClause.append(" or ");
		else
			this.whereClause.append(' ');
		for (; this.openParentheses > 0; this.openParentheses--) {
			this.whereClause.append('(');
		}
		this.whereClause.append(field_);
		this.whereClause.append(operator_);
		this.whereClause.append("?");
		this.whereValues.addElement(getValueAsSqlString(value_));
	}

	/**
	 * Klammer auf, solange keine Bedingungen dazugekommen sind, wird es nicht in der WhereClause geschrieben. Somit entstehen keine not-wohlgeformten SQLs.
	 * 
	 */
	public void addOpenParenthesis() {
		this.openParentheses++;
	}

	/**
	 * Written at once, unlike the open parenthesis, so the caller has to balance it against
	 * earlier addOpenParenthesis calls.
	 */
	public void addCloseParenthesis() {
		whereClause.append(")");
	}

	/**
	 * The first call gives " order by A", and later calls append ", B". Only executeSelect uses
	 * orderBy.
	 */
	public void addOrderAsc(String field_) {
		this.orderBy = this.orderBy + (this.orderBy.length() == 0 ? " order by " : ", ") + field_;
	}

	public void commit() {
	}

	public void rollBack() {
	}

	/**
	 * Liefert den Wert, wie er als Parameter eines PreparedStatements gesetzt wird; bei MySQL
	 * werden true und false zu 1 und 0.
	 * 
	 * @param value
	 * @return
	 */
	public String getValueAsSqlString(String value) {
		String tmp = value;
		// The match is exact and case-sensitive, so "TRUE" passes unchanged. On MySQL a null value
		// throws at value.equals.
		if (this.dbConnection.getDBType() == DBConnection.MYSQL) {
			if (value.equals("true"))
				tmp = "1";
			if (value.equals("false"))
				tmp = "0";
		}
		return tmp;
	}

	/**
	 * Insert, update and delete return the affected row count. Every other type returns 0, and
	 * types with no case run nothing.
	 */
	public int execute() throws NullPointerException, SQLException {

		if (this.dbConnection == null)
			throw new NullPointerException("dbcon");

		switch (this.commandType) {
		case CMD_CREATETABLE:
			executeCreateTable();
			break;
		case CMD_CREATEINDEX:
			executeCreateIndex();
			break;
		case CMD_DROPTABLE:
			executeDropTable();
			break;
		case CMD_INSERT:
			return executeInsert();
		case CMD_UPDATE:
			return executeUpdate();
		case CMD_SELECT:
			executeSelect();
			break;
		case CMD_DELETE:
			return executeDelete();
		default:
			;
		}
		return (0);

	}

	/**
	 * Runs the text with a plain Statement. When the text starts with "select" (case-insensitive,
	 * no leading blanks) the statement stays open so resultSet remains readable; otherwise it is
	 * closed.
	 */
	public void execute(String sql) throws SQLException {

		Statement stmt = this.dbConnection.getConnection().createStatement();
		if (this.debugPrefix != null) {
			System.out.println(this.debugPrefix + sql);
			this.debugPrefix = null;
		}
		this.executeString = sql;
		stmt.execute(sql);
		if (sql.toLowerCase().startsWith("select")) {
			this.resultSet = stmt.getResultSet();
		} else {
			stmt.close();
		}
	}

	/**
	 * For table T and fields A, B this runs "CREATE INDEX IX_T ON T(A, B)". The index name is
	 * fixed per table.
	 */
	private void createIndex(String aFields_) throws SQLException {
		LOG.entering(SqlCommand.class.getName(), "createIndex(.)");
		StringBuffer aSqlCreate = new StringBuffer("CREATE INDEX IX_");
		aSqlCreate.append(this.tableName);
		aSqlCreate.append(" ON ");
		aSqlCreate.append(this.tableName);
		aSqlCreate.append("(");
		aSqlCreate.append(aFields_);
		aSqlCreate.append(")");
		LOG.finer(aSqlCreate.toString());
		Statement stmt;
		stmt = dbConnection.getConnection().createStatement();
		stmt.execute(aSqlCreate.toString());
		stmt.close();
		LOG.exiting(SqlCommand.class.getName(), "createIndex(.)");
	}

	private void executeCreateIndex() throws SQLException {
		StringBuffer aFields = new StringBuffer("");

		// Datenfelder sammeln
		for (int i = 0; i < this.fields.size(); ++i) {
			String aField = (String) this.fields.elementAt(i);
			if (i > 0)
				aFields.append(", ");
			aFields.append(aField);
		}

		if (this.debugPrefix != null) {
			System.out.println(this.debugPrefix + aFields.toString());
			this.debugPrefix = null;
		}
		this.executeString = aFields.toString();
		LOG.finer(this.executeString);
		createIndex(aFields.toString());
	}

	/**
	 * Example on HSQLDB: ID INTEGER with KEY_PRIMARY and NAME VARCHAR with INDEX give "create
	 * cached table T (ID INTEGER, NAME VARCHAR, PRIMARY KEY (ID))", followed by "CREATE INDEX IX_T
	 * ON T(NAME)".
	 */
	private void executeCreateTable() throws SQLException {
		StringBuffer aPrimaryFlds = new StringBuffer("");
		StringBuffer aIndexFlds = new StringBuffer("");
		StringBuffer aUniqueFlds = new StringBuffer("");
		StringBuffer sql = new StringBuffer("create ");

		// Cached table nur fuer HSQLDB sinnvoll! // TODO: pruefen ob das noch
		// notwendig ist.
		if (this.dbConnection.getDBType() == DBConnection.HSQLDB)
			sql.append("cached ");

		sql.append("table ");
		sql.append(this.tableName);
		sql.append(" (");

		int count = this.fields.size();
		String aField;
		// Felder samt Typ aufbauen und Schluessel sammeln
		for (int i = 0; i < count; ++i) {
			aField = (String) this.fields.elementAt(i);
			sql.append(aField);
			sql.append(" ");

			// Type sql schon aufgebaut:
			sql.append(this.vValues.elementAt(i));

			// Als Zusatz in die entsprechende Liste schreiben
			switch (((Integer) this.vKeys.elementAt(i)).intValue()) {
			case KEY_PRIMARY:
				if (aPrimaryFlds.length() > 0)
					aPrimaryFlds.append(", ");
				aPrimaryFlds.append(this.fields.elementAt(i));
				break;

			case INDEX:
				if (aIndexFlds.length() > 0) {
					aIndexFlds.append(", ");
				}
				aIndexFlds.append(this.fields.elementAt(i));
				break;
			case UNIQUE:
				if (aUniqueFlds.length() > 0) {
					aUniqueFlds.append(", ");
				}
				aUniqueFlds.append(this.fields.elementAt(i));
				break;
			}

			// Wenn nicht ganz am Ende: ein Komma hinzufuegen
			if (i < count - 1) {
				sql.append(", ");
			}
		}

		// Primary Keys gleich mit in den SQL - String integrieren:
		if (aPrimaryFlds.length() > 0) {
			sql.append(", PRIMARY KEY (");
			sql.append(aPrimaryFlds);
			sql.append(")");
		}
		
		// Unique Keys gleich mit in den SQL - String integrieren:
		if (aUniqueFlds.length() > 0) {
			sql.append(", CONSTRAINT UQ_" + this.tableName + " UNIQUE(");
			sql.append(aUniqueFlds);
			sql.append(")");
		}

		// MySQL kann Index - Felder mit im gleichen SQL anlegen
		if (aIndexFlds.length() > 0 && this.dbConnection.getDBType() == DBConnection.MYSQL) {
			sql.append(", INDEX (");
			sql.append(aIndexFlds);
			sql.append(")");
		}

		sql.append(")");

		// und noch ein debugging:
		if (this.debugPrefix != null) {
			System.out.println(this.debugPrefix + sql.toString());
			this.debugPrefix = null;
		}

		this.executeString = sql.toString();
		LOG.finer(this.executeString);
		// und ausfuehren:
		Statement stmt = this.dbConnection.getConnection().createStatement();
		stmt.execute(sql.toString());
		stmt.close();

		// Jetzt noch die Indexfelder (ausser beim Mysql) als eigentliches
		// INDEX Statement hinterher:
		if (aIndexFlds.length() > 0 && this.dbConnection.getDBType() != DBConnection.MYSQL) {
			createIndex(aIndexFlds.toString());
		}
	}

	private void executeDropTable() throws SQLException {
		Statement stmt = this.dbConnection.getConnection().createStatement();
		stmt.execute("drop table " + this.tableName);
		stmt.close();
	}

	private void executeSelect() throws SQLException {
		StringBuffer sql = new StringBuffer("select ");
		String aField;

		// Datenfelder sammeln
		int aLastIndex;
		aLastIndex = this.fields.size();

		// Nichts gefunden -> alles
		if (aLastIndex == 0) {
			sql.append("*");
		} else {

			for (int i = 0; i < aLastIndex; ++i) {
				aField = (String) this.fields.elementAt(i);
				sql.append(aField);

				// Wenn nicht ganz am Ende: ein Komma hinzufuegen
				if (i < aLastIndex - 1) {
					sql.append(", ");
				}
			}
		}

		sql.append(buildFromClause());

		// Gab es ueberhaupt einen Vergleich?
		if (this.whereClause.length() > 8) {
			// Alle im WHERE gesetzten Bedingungen mit AND
			// an eine CLIENT Bedingung binden
			if (this.client > -1) {
				// Closes the parenthesis opened by the constructor, so all user conditions are
				// grouped before the CLIENT test.
				this.whereClause.append(") and CLIENT='");
				this.whereClause.append(this.client);
				this.whereClause.append("'");
			}
			sql.append(this.whereClause);
		} else if (this.client > -1) {
			// No conditions were added, so the whereClause, including its lone "(", is dropped and
			// only the CLIENT test remains.
			sql.append(" where CLIENT='" + this.client + "'");
		}
		sql.append(this.orderBy);

		// Leerzeichen nach "where (" entfernen
		int i = sql.indexOf("where ( ");
		if (i > 0) {
			// Removes the blank at offset 7 of "where ( ". For example, "where ( NAME=?) and
			// CLIENT='5'" becomes "where (NAME=?) and CLIENT='5'".
			sql.deleteCharAt(i + 7);
		}

		// und noch ein debugging:
		if (this.debugPrefix != null) {
			System.out.println(this.debugPrefix + sql.toString());
			this.debugPrefix = null;
		}
		this.executeString = sql.toString();
		LOG.finer(this.executeString);
		// und ausfuehren:
		PreparedStatement stmt = prepare(sql.toString());
		// The PreparedStatement is not closed here, so the result set stays open for getResultSet.
		this.resultSet = stmt.executeQuery();
	}

	private int executeInsert() throws SQLException {
		StringBuffer sql = new StringBuffer("insert into ");
		String sField;
		int i, count;
		count = this.fields.size();

		sql.append(this.tableName);
		// CLIENT is always the first column. For fields A, B and client 3 this gives "insert into
		// T (CLIENT, A, B) values ('3', ?, ?)".
		sql.append(" (CLIENT, ");
		// Datenfelder sammeln
		for (i = 0; i < count; i++) {
			sField = (String) this.fields.elementAt(i);
			sql.append(sField);

			// Wenn nicht ganz am Ende: ein Komma hinzufuegen
			if (i < count - 1) {
				sql.append(", ");
			}
		}
		sql.append(") values ('" + this.client + "', ");

		// ein Parameter je Wert
		for (i = 0; i < count; i++) {
			sql.append("?");

			// Wenn nicht ganz am Ende: ein Komma hinzufuegen
			if (i < count - 1) {
				sql.append(", ");
			}
		}
		sql.append(")");

		PreparedStatement stmt = prepare(sql.toString());
		if (this.debugPrefix != null) {
			System.out.println(this.debugPrefix + sql.toString());
			this.debugPrefix = null;
		}
		this.executeString = sql.toString();
		LOG.finer(this.executeString);

		return executeAndClose(stmt);
	}

	private int executeUpdate() throws SQLException {

		// For fields A, B, condition X and client 2 this gives "update T set A=?, B=? where ( X=?)
		// and CLIENT='2'".
		StringBuffer sql = new StringBuffer("update ");
		String sField;
		int i, count;

		// Datenfelder sammeln
		count = this.fields.size();

		sql.append(this.tableName);
		sql.append(" set ");
		for (i = 0; i < count; i++) {
			sField = (String) this.fields.elementAt(i);
			sql.append(sField);
			sql.append("=?");

			// Wenn nicht ganz am Ende: ein Komma hinzufuegen
			if (i < count - 1) {
				sql.append(", ");
			}
		}
		if (this.whereClause.length() > 8) {
			if (this.client > -1) {
				this.whereClause.append(") and CLIENT='");
				this.whereClause.append(this.client);
				this.whereClause.append("'");
			}
			sql.append(this.whereClause);
		} else if (this.client > -1) {
			sql.append(" where CLIENT='" + this.client + "'");
		}

		PreparedStatement stmt = prepare(sql.toString());
		if (this.debugPrefix != null) {
			System.out.println(this.debugPrefix + sql.toString());
			this.debugPrefix = null;
		}
		this.executeString = sql.toString();
		LOG.finer(this.executeString);

		return executeAndClose(stmt);
	}

	private int executeDelete() throws SQLException {

		StringBuffer sql = new StringBuffer("delete from ");
		sql.append(this.tableName);
		// Without conditions and with client -1 no where is added, so every row of the table is
		// deleted.
		if (this.whereClause.length() > 8) {
			if (this.client > -1) {
				this.whereClause.append(") and CLIENT='");
				this.whereClause.append(this.client);
				this.whereClause.append("'");
			}
			sql.append(this.whereClause);
		} else if (this.client > -1) {
			sql.append(" where CLIENT='" + this.client + "'");
		}

		if (this.debugPrefix != null) {
			System.out.println(this.debugPrefix + sql.toString());
			this.debugPrefix = null;
		}
		this.executeString = sql.toString();
		LOG.finer(this.executeString);

		return executeAndClose(prepare(sql.toString()));
	}

	/**
	 * Bereitet das Statement vor und setzt erst die Werte der Felder, dann die der Bedingungen als
	 * Parameter.
	 */
	private PreparedStatement prepare(String sql) throws SQLException {
		// Parameter indexes start at 1 through ++n. For the update example above, A and B take 1
		// and 2 from vValues, and X takes 3 from whereValues. Select and delete bind only where
		// values.
		PreparedStatement stmt = this.dbConnection.getConnection().prepareStatement(sql);
		int n = 0;
		if (this.commandType == CMD_INSERT || this.commandType == CMD_UPDATE) {
			for (int i = 0; i < this.vValues.size(); i++) {
				stmt.setString(++n, (String) this.vValues.elementAt(i));
			}
		}
		for (int i = 0; i < this.whereValues.size(); i++) {
			stmt.setString(++n, (String) this.whereValues.elementAt(i));
		}
		return stmt;
	}

	/**
	 * Returns the row count and closes the statement even when executeUpdate throws.
	 */
	private int executeAndClose(PreparedStatement stmt) throws SQLException {
		try {
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	public String getExecuteString() {
		return this.executeString;
	}

	/**
	 * One join gives " from T join U on (T.ID=U.TID)". Resetting joinCount means a second build
	 * emits no joins.
	 */
	private StringBuffer buildFromClause() {
		StringBuffer fromClause = new StringBuffer(" from ");
		fromClause.append(this.tableName);
		for (int i = 0; i < this.joinCount; i++) {
			fromClause.append(" join ");
			fromClause.append(this.joinTables[i]);
			fromClause.append(" on (");
			fromClause.append(this.joinConditions[i]);
			fromClause.append(")");
		}
		this.joinCount = 0;
		return fromClause;
	}

	public void joinTable(String join_table, String join_condition) {
		// When the arrays are full they grow by two slots. The third join grows them from 2 to 4.
		if (this.joinCount == this.joinTables.length) {
			this.joinTables = Arrays.copyOf(this.joinTables, this.joinCount + 2);
			this.joinConditions = Arrays.copyOf(this.joinConditions, this.joinCount + 2);
		}
		this.joinTables[this.joinCount] = join_table;
		this.joinConditions[this.joinCount++] = join_condition;
	}

	public String getTableName() {
		return this.tableName;
	}

	public DBConnection getDBConnection() {
		return this.dbConnection;
	}

	public String getConvertedType(String string) {
		// The upper-cased name is wrapped in underscores and searched in a marker string: "blop"
		// becomes "_BLOP_", which is found in "__BLOP_LONGTEXT__". Names that match nothing are
		// returned unchanged, in their original case.
		String key = '_' + string.toUpperCase() + '_';
		if ("__BLOP_LONGTEXT__".indexOf(key)>=0) {
			switch (this.dbConnection.getDBType()) {
			case DBConnection.HSQLDB:
			case DBConnection.MYSQL:
				string="LONGTEXT";
				break;
			case DBConnection.ORACLE:
				string="BLOB";
				break;
			case DBConnection.SAPDB:
				string = "CHAR(2147483647)";
				break;
			default:
			}
		} else if ("__CLOB__".indexOf(key)>=0) {
			switch (this.dbConnection.getDBType()) {
			case DBConnection.HSQLDB:
				string="VARCHAR(2147483647)";
				break;
			case DBConnection.MYSQL:
				string="LONGTEXT";
				break;
			default:
			}
		}
		return string;
	}
}
