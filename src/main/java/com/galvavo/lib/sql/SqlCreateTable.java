package com.galvavo.lib.sql;

/**
 * Each column needs a type and a key flag stored at the same index as its field name.
 */
public class SqlCreateTable extends SqlCommand {

	/***************************************************************************
	 * @param dbcon Datenbankverbindung
	 * @param tableName Tabellenname
	 */
	public SqlCreateTable(DBConnection dbcon, String tableName) {
		super(dbcon, SqlCommand.CMD_CREATETABLE, tableName, SqlCommand.ALLCLIENTS);
	}

	public SqlCreateTable(DBConnection dbcon, int cmd, String tableName) {
		super(dbcon, cmd, tableName, SqlCommand.ALLCLIENTS);
	}

	/**
	 * Adds no type and no key entry, although executeCreateTable reads both for every field.
	 */
	public void addField(String field) {
		super.addField(field);
	}

	public void addField(String field, String type) {
		this.addField(field, type, SqlCommand.KEY_NO);
	}
	
	/***************************************************************************
	 * Spalte hinzufügen
	 * 
	 * @param field Spaltenname
	 * @param type Type
	 * @param keyFlags Flags definiert verschiedene Eigenschaften
	 */
	public void addField(String field, String type, int keyFlags) {
		super.addField(field);
		type = this.getConvertedType(type);
		// Standard Feld abspeichern
		this.vValues.addElement(type);
		// KEY_NO, or exactly one of KEY_PRIMARY, INDEX or UNIQUE; other values add no key.
		this.vKeys.addElement(new Integer(keyFlags));
	}
}
