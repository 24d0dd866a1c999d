/*
 * Delete command for one table, filtered by client unless client is -1.
 */
package com.galvavo.lib.sql;

public class SqlDelete extends SqlCommand {

	public SqlDelete(DBConnection dbcon_, String tableName_, long client_) {
		super(dbcon_, SqlCommand.CMD_DELETE, tableName_, client_);
	}
}
