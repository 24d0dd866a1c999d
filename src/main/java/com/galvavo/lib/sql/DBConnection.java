package com.galvavo.lib.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A process-wide singleton: instance and connection are static, so all callers share one JDBC
 * connection.
 */
public class DBConnection {

	// Liste aller moeglichen Datenbanksysteme
	public final static int HSQLDB = 1;
	public final static int MYSQL = 2;
	public final static int ORACLE = 3;
	public final static int SAPDB = 4;

	// Die eigentliche Instanz
	private static DBConnection instance = null;

	// Einmal gesetzte Verbindungsparameter
	private static Properties properties = null;

	// Die geteilte Verbindung
	private static Connection connection = null;

	// Konfigurierte Datenbank, s. Statics
	private String dbType;

	/**
	 * Kann nur aus getInstance aufgerufen werden
	 * 
	 * @param properties
	 *            Verbindungsparameter (db.type, db.driver, db.url, db.host,
	 *            db.name, db.user, db.pass)
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private DBConnection(Properties properties) throws ClassNotFoundException, SQLException {

		this.properties = properties;

		// db.type is required; without it getProperty returns null and this line throws. Its
		// lowercase value picks the per-type keys below.
		dbType = properties.getProperty("db.type").toLowerCase();

		// properties zum passenden dbType als defaults:

		String dbDriver = properties.getProperty("db.driver", properties.getProperty("db.driver." + dbType));

		// An explicit db.url wins over db.url.<type>; with db.type=MySQL the fallback key is
		// db.url.mysql. The driver lookup above works the same way.
		String dbUrl = properties.getProperty("db.url", properties.getProperty("db.url." + dbType));
		String dbHost = properties.getProperty("db.host");
		String dbName = properties.getProperty("db.name");

		String userId = properties.getProperty("db.user");
		String passWord = properties.getProperty("db.pass");

		connect(dbDriver, dbUrl, dbHost, dbName, userId, passWord);
	}

	/***************************************************************************
	 * Verbindungsaufbau. Muss genau einmal mit den Verbindungsparametern
	 * aufgerufen werden.
	 * 
	 * @param properties
	 *            JDBC Parameter
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static DBConnection getInstance(Properties properties) throws ClassNotFoundException, SQLException {
		// A second call keeps the existing connection and ignores the new properties.
		if (DBConnection.instance != null) {
			System.err.println("Warning! Creating dbconInstance twice!");
		} else {
			DBConnection.instance = new DBConnection(properties);
		}
		return DBConnection.instance;
	}

	/***************************************************************************
	 * Liefert die bereits geoeffnete Instanz.
	 */
	public static DBConnection getInstance() throws RuntimeException {
		if (DBConnection.instance == null) {
			throw new RuntimeException("No open Database-Connection available!");
		}
		return DBConnection.instance;
	}

	/***************************************************************************
	 * Nur aus Instanziierunsmethoden aufzurufen!
	 * 
	 * @param driver_
	 *            Klassenname
	 * @param url
	 * @param host
	 * @param database
	 * @param user
	 * @param pass
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private static void connect(String driver_, String url, String host, String database, String user, String pass) throws ClassNotFoundException,
			SQLException {
		// Loading the driver class lets it register with DriverManager; an unknown class name
		// throws ClassNotFoundException.
		Class.forName(driver_);

		int i = url.indexOf("$host$");
		if (i > 0) {
			if (host == null)
				throw new RuntimeException("ERROR: Argument 'host' must not be 'null'.");
			String tmp = url.substring(0, i);
			tmp = tmp + host + url.substring(i + 6);
			url = tmp;
		}
		i = url.indexOf("$dbname$");
		if (i > 0) {
			if (database == null)
				throw new RuntimeException("ERROR: Argument 'dbname' must not be 'null'.");
			String tmp = url.substring(0, i);
			// 8 is the length of "$dbname$".
			tmp = tmp + database + url.substring(i + 8);
			url = tmp;
		}

		DBConnection.connection = DriverManager.getConnection(url, user, pass);
	}

	/***************************************************************************
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// Clearing both fields lets getInstance(Properties) open a new connection later.
		connection.close();
		DBConnection.connection = null;
		DBConnection.instance = null;
	}

	/***************************************************************************
	 * @return the dbType
	 */
	public int getDBType() {
		if (this.dbType.equalsIgnoreCase("hsqldb"))
			return HSQLDB;
		if (this.dbType.equalsIgnoreCase("mysql"))
			return MYSQL;
		// Only hsqldb and mysql are mapped, so ORACLE and SAPDB are never returned here; every
		// other type gives -1.
		return -1;
	}

	/***************************************************************************
	 * @return the connection
	 */
	public Connection getConnection() {
		return connection;
	}

	public void resetConnection() {
		try {
			// Errors from closing the old connection are ignored so that the reconnect still runs.
			connection.close();
		} catch (Exception e) {
		}

		try {
			String dbDriver = properties.getProperty("db.driver", properties.getProperty("db.driver." + dbType));

			String dbUrl = properties.getProperty("db.url", properties.getProperty("db.url." + dbType));
			String dbHost = properties.getProperty("db.host");
			String dbName = properties.getProperty("db.name");

			String userId = properties.getProperty("db.user");
			String passWord = properties.getProperty("db.pass");

			connect(dbDriver, dbUrl, dbHost, dbName, userId, passWord);

		} catch (Exception e) {
			// A failed reconnect is only printed; connection then still refers to the closed one.
			e.printStackTrace();
		}
	}
}
