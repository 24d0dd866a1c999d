/*
 * Drop table command for one table, run without any client filter.
 */
package com.galvavo.lib.sql;

public class SqlDropTable extends SqlCommand {

	public SqlDropTable(DBConnection dbcon_, String tableName_) {
		super(dbcon_, SqlCommand.CMD_DROPTABLE, tableName_, SqlCommand.ALLCLIENTS);
	}
}
