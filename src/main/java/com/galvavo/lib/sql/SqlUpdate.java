/*
 * Update command setting each added field, limited to the client's rows unless -1.
 */
package com.galvavo.lib.sql;

public class SqlUpdate extends SqlCommand {

	public SqlUpdate(DBConnection dbcon_, String tableName_, long client_) {
		super(dbcon_, SqlCommand.CMD_UPDATE, tableName_, client_);
	}

	public void addField(String field) {
		super.addField(field);
	}
}
