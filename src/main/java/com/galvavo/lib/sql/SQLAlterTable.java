package com.galvavo.lib.sql;

import java.sql.SQLException;

/***************************************************************************
 * SQL ALTER TABLE SQL Befehl
 * 
 *
 */
public class SQLAlterTable extends SqlCommand {
	
	/** SQL-Statement */
	public String sql = null;

	
	/***************************************************************************
	 * @param dbcon Datenbankverbindung
	 * @param tableName Tabellenname
	 */
	public SQLAlterTable(DBConnection dbcon, String tableName) {
		// ALLCLIENTS keeps the constructor from opening the CLIENT parenthesis in the where
		// clause.
		super(dbcon, SqlCommand.CMD_ALTERTABLE, tableName, SqlCommand.ALLCLIENTS);
	}

	
	/***************************************************************************
	 * Spalte hinzu fügen
	 * @param colName Spaltenname
	 * @param type Datentyp
	 */
	public void addColumn(String colName, String type) {
		addColumn(colName, type, null);
	}

	/***************************************************************************
	 * Spalte hinzu fügen mit Default-Wert
	 * @param colName Spaltenname
	 * @param type Datentyp
	 * @param defaultValue Default-Wert
	 */
	public void addColumn(String colName, String type, String defaultValue) {
		
		// Each instance holds exactly one statement in sql; a second builder call of any kind
		// throws.
		if (this.sql != null)
			throw new RuntimeException("Error: Only one column can be added!");

		type = this.getConvertedType(type);
		
		String defVal = "";
		if (defaultValue != null) {
			// The default is always written as a quoted literal: "0" gives " DEFAULT '0'".
			defVal = " DEFAULT '" + defaultValue + "'";
		}

		// Only HSQLDB is handled; any other database type throws before sql is set.
		switch (this.getDBConnection().getDBType()) {
		case DBConnection.HSQLDB:
			this.sql = "ALTER TABLE " + this.getTableName() + " ADD " + colName + " " + type + defVal;
			break;
		default:
			throw new RuntimeException("Error in SQLAlterTable: Unknown DataBase!");
		}
	}

	/***************************************************************************
	 * Fügt der Tabelle einen Primary Key hinzu
	 * @param colName Spaltenname(n)
	 */
	public void addPrimaryKey(String... colName) {
		
		if (this.sql != null)
			throw new RuntimeException("Error: Only one column can be altered!");
		
		// The constraint is named PK_<table>. For table T with columns A and B this builds "ALTER
		// TABLE T ADD CONSTRAINT PK_T PRIMARY KEY(A, B)".
		this.sql = "ALTER TABLE " + this.getTableName() + " ADD CONSTRAINT PK_" + this.getTableName() + " PRIMARY KEY(";
		
		for (int i = 0; i < colName.length; i++) {
			this.sql = this.sql + colName[i];
			// Komma angaben:
			if (i+1 < colName.length)
				this.sql = this.sql + ", ";
		}
		this.sql = this.sql + ")";
	}
	
	/***************************************************************************
	 * Löscht den Primary Key dieser Tabelle.
	 */
	public void dropPrimaryKey() {
		if (this.sql != null) {
			throw new RuntimeException("Error: Only DROP PRIMARY KEY allowed!");
		}
		this.sql = "ALTER TABLE " + this.getTableName() + " DROP PRIMARY KEY";
	}
	
	/***************************************************************************
	 * Spalte umbenennen
	 * @param oldName Alter Spaltenname
	 * @param newName Neuer Spaltenname
	 */
	public void renameColumn(String oldName, String newName) {
		if (this.sql != null)
			throw new RuntimeException("Error: Only one column can be altered!");

		this.sql = "ALTER TABLE " + this.getTableName() + " ALTER COLUMN " + oldName + " RENAME TO " + newName;
	}
	
	/***************************************************************************
	 * Index löschen
	 * @param indexName Name des Index
	 */
	public void deleteIndex(String indexName) {
		if (this.sql != null)
			throw new RuntimeException("Error: Only one column can be altered!");

		this.sql = "DROP INDEX " + indexName;
	}
	
	/***************************************************************************
	 * Spalte ändern
	 * @param colName Spaltenname
	 * @param type Datentyp
	 * @param defaultValue Default-Wert
	 */
	public void alterColumn(String colName, String type, String defaultValue) {
		if (this.sql != null)
			throw new RuntimeException("Error: Only one column can be altered!");

		if (defaultValue != null) {
			defaultValue = " DEFAULT '" + defaultValue + "'";
		} else {
			defaultValue = "";
		}
		
		switch (this.getDBConnection().getDBType()) {
		case DBConnection.HSQLDB:
			this.sql = "ALTER TABLE " + this.getTableName() + " ALTER COLUMN " + colName + " " + type + defaultValue;
			break;
		default:
			throw new RuntimeException("Error in SQLAlterTable: Unknown DataBase!");
		}
	}
	
	/***************************************************************************
	 * Prepare SQL:ALTER TABLE Statement
	 * @return 0 (gibt immer 0 zurück)
	 */
	@Override
	public int execute() throws SQLException {
		
		// Runs sql as a plain Statement. It returns 0 whatever the number of affected rows.
		super.execute(this.sql);
		return 0;
	}
}
