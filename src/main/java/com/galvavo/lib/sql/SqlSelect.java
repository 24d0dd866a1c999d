/*
 * Select command filtered by client; adding no fields selects every column.
 */
package com.galvavo.lib.sql;

public class SqlSelect extends SqlCommand {

	public SqlSelect(DBConnection dbcon_, String tableName_, long client_) {
		super(dbcon_, SqlCommand.CMD_SELECT, tableName_, client_);

	}

	public void addField(String field) {
		super.addField(field);
	}
}
