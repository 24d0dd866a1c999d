/*
 * Insert command that writes the given client into the CLIENT column of each row.
 */
package com.galvavo.lib.sql;

public class SqlInsert extends SqlCommand {

	public SqlInsert(DBConnection dbcon_, String tableName_, long client_) {
		super(dbcon_, SqlCommand.CMD_INSERT, tableName_, client_);
	}

	public void addField(String field) {
		super.addField(field);
	}
}
