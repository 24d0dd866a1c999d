/*
 * Keeps every row of the PROPERTIES table in memory under keys of the form user.plugin.key, all
 * lower-cased, and answers lookups from that map instead of the database. The single instance must
 * be built once with getInstance(Properties), which fills the cache through
 * readAllPropertiesFromDB; later callers use getInstance(), which throws until then. setProperty
 * writes the cache first and then updates the matching row or inserts one if none matched.
 * getProperties filters the cache for one plugin, and the static setup creates the table from a
 * given connection, so it can run before the instance exists.
 */
package com.galvavo.alphaserver;

import com.galvavo.lib.sql.DBConnection;
import com.galvavo.lib.sql.SqlCommand;
import com.galvavo.lib.sql.SqlCreateTable;
import com.galvavo.lib.sql.SqlInsert;
import com.galvavo.lib.sql.SqlSelect;
import com.galvavo.lib.sql.SqlUpdate;
import com.galvavo.libalphasi.IPropertyCSPConstants;
import com.galvavo.libsi.util.DateTime;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
 *	PropertyStore keeps all properies for all plugins stored in an hashtable.
 *
 */

public class PropertyStore implements IConstants,IPropertyCSPConstants
{
	/**
	 *	Contains each property as a string with the following form:
	 *	<userid>.<plugin>.<key>
	 */

	public Hashtable cache;

    /**	Used connection to database*/
	private DBConnection connection = null;

    /** Unique instance of this class (singleton)*/
	private static PropertyStore instance = null;


	private PropertyStore(Properties pProperties)
	{
		// Initial capacity of 1024 entries; the table grows past that as rows are loaded.
		cache = new Hashtable(1024);
		connection = DBConnection.getInstance();
		readAllPropertiesFromDB();
	}

	public static PropertyStore getInstance(Properties pProperties) throws RuntimeException
	{
		if (instance != null)
			throw new RuntimeException("PropertyData created twice!");
		instance = new PropertyStore(pProperties);
		return instance;
	}

	public static PropertyStore getInstance() throws RuntimeException
	{
		if (instance == null)
			throw new RuntimeException("PropertyData not created yet!");
		return instance;
	}

	public String getProperty(String userid,String plugin,String key)
	{
		// All three parts are lower-cased to match how keys are stored, so lookups ignore case;
		// the result is null when no entry exists.
		return (String) cache.get(userid.toLowerCase()+"."+plugin.toLowerCase()+"."+key.toLowerCase());
	}

	public String getProperty(String userid,String plugin,String key,String def)
	{
		Object obj;
		// The default replaces only a missing key, because a Hashtable cannot hold null values.
		if ((obj = cache.get(userid.toLowerCase()+"."+plugin.toLowerCase()+"."+key.toLowerCase())) == null)
			obj = def;
		return (String)obj;
	}

	public String getProperty(long userid,String plugin,String key)
	{
		return getProperty(String.valueOf(userid),plugin,key);
	}

	/**
	 *	Reads all properties from an plugin and returns them as Properties object.
	 *  The userid prefix is removed from the keys, keys of global
	 *  properties (userid 0) get the prefix "0-".
	 *	All global properties are included!
	 */

	public Properties getProperties(long userid,long client,String plugin)
	{
		Properties ret = new Properties();
		
		String key, uid, value, pplugin, propkey;

		for (Enumeration en = cache.keys(); en.hasMoreElements();)
		{
			key = (String) en.nextElement();
			value = (String) cache.get(key);
			StringTokenizer st = new StringTokenizer(key,".");
			long id = 0;
			pplugin = "";

			if (st.hasMoreTokens())
			{
				// Every cache key is expected to start with a numeric user id followed by a plugin
				// segment; a non-numeric first segment throws NumberFormatException.
				id = Long.parseLong(st.nextToken());
				pplugin = st.nextToken();
			}

			// Take properties of the user, "0-" properties of the client and global properties
			if((id == userid || (id == client && key.indexOf(".0-")>0)) || id==0)
				if (plugin.equalsIgnoreCase(pplugin))
				{
					// The prefix "user.plugin." is stripped by length; for example, "0.mail.host"
					// with plugin "mail" gives uid "0.mail." and propkey "0-host", while
					// "42.mail.sig" for user 42 gives "sig".
					uid = id+"."+pplugin+".";
					if (key.startsWith("0."))
						propkey = "0-"+key.substring(uid.length());
					else
						propkey = key.substring(uid.length());
					ret.setProperty(propkey,value);
				}
		}
		return ret;
	}

	public void readAllPropertiesFromDB()
	{
		try
		{
			// Selects every row with a non-negative USERID, so the whole table is loaded in one
			// pass.
			SqlSelect sSelect = new SqlSelect(connection, "PROPERTIES", 1L);
			sSelect.addAndWhere("USERID", ">=", "0");
            sSelect.execute();
            ResultSet rs = sSelect.getResultSet();

            // With no result set, the warning is printed and the cache stays as it was, empty when
            // called from the constructor.
            if(rs == null)
            {
            	System.out.println("Warning: No database 'PROPERTIES' found!");
            	return;
            }

            String code;
            String user, plugin, pkey, value;
            while ( rs.next() )
            {
            	code = rs.getString("CODE");
            	user = rs.getString("USERID");
            	plugin = rs.getString("PLUGIN");
            	pkey = rs.getString("PKEY");
            	value = rs.getString("PVALUE");

				// Only rows with CODE "0" are URL-encoded as UTF-8 before caching, so "a b"
				// becomes "a+b"; rows written by setProperty carry CODE "1" and are cached
				// unchanged.
				if ("0".equals(code))
	        		value = URLEncoder.encode(value,"UTF-8");

            	// Keys are lower-cased the same way as in getProperty, so stored case does not
            	// affect lookups.
            	cache.put(user.toLowerCase()+"."+plugin.toLowerCase()+"."+pkey.toLowerCase(),value);
            }
        }
        catch(Exception ex)
        {
        	// An exception stops the loading, but rows read before it stay in the cache.
        	ex.printStackTrace();
        }
	}


	public int setProperty(String userid,String plugin,String key,String value)
	{
		// Only plugin and key are lower-cased; the user id is used as given, which makes no
		// difference for numeric ids.
		String k = userid+"."+plugin.toLowerCase()+"."+key.toLowerCase();
		// The cache is updated before any database work, so the new value is visible even if the
		// write below fails.
		cache.put(k,value);
		
		// For the guest the value is kept only in the cache and never written to the database.
		if (userid.equals(String.valueOf(GUEST_UID)))
			return 0;

        try
        {
			// Matches the row on USERID, PLUGIN and PKEY as passed, and sets CODE to "1" so that a
			// later reload does not URL-encode the value.
			SqlUpdate sUpdate = new SqlUpdate(connection, "PROPERTIES", 1L);

			sUpdate.addField("USERID");
			sUpdate.addValue(userid);
			sUpdate.addField("PLUGIN");
			sUpdate.addValue(plugin);
			sUpdate.addField("PVALUE");
			sUpdate.addValue(value);
			sUpdate.addField("PKEY");
			sUpdate.addValue(key);
			sUpdate.addField("TIMESTAMP");
			sUpdate.addValue(DateTime.getTimestamp());
			sUpdate.addField("CODE");
			sUpdate.addValue("1");

			sUpdate.addAndWhere("USERID", "=", userid);
			sUpdate.addAndWhere("PLUGIN", "=", plugin);
			sUpdate.addAndWhere("PKEY", "=", key);
			// A result below 1 means no row matched, so a new row with the same fields is inserted
			// instead.
			int iRet = sUpdate.execute();
			if (iRet < 1)
			{
				SqlInsert sInsert = new SqlInsert(connection, "PROPERTIES", 1L);

				sInsert.addField("USERID");
				sInsert.addValue(userid);
				sInsert.addField("PLUGIN");
				sInsert.addValue(plugin);
				sInsert.addField("PVALUE");
				sInsert.addValue(value);
				sInsert.addField("PKEY");
				sInsert.addValue(key);
				sInsert.addField("TIMESTAMP");
				sInsert.addValue(DateTime.getTimestamp());
				sInsert.addField("CODE");
				sInsert.addValue("1");
				sInsert.execute();
			}
	    }
	    catch(Exception ex)
	    {
	    	// A failure is only printed; the cache keeps the new value and the method still
	    	// returns 0.
	    	ex.printStackTrace();
	    }
	    return 0;
	}

	public int setProperty(long userid,String plugin,String key,String value)
	{
		// Converts the numeric id to its decimal string and delegates, so both overloads share one
		// key format.
		return setProperty(""+userid,plugin,key,value);
	}



	public static void setup(DBConnection pDBConnection)
	{
		try
		{
			// The fields marked INDEX (CLIENT, USERID, PLUGIN, PKEY) identify a row; PVALUE is limited
			// to 26 characters.
			SqlCreateTable sCreateTable = new SqlCreateTable(pDBConnection, SqlCommand.CMD_CREATETABLE, "PROPERTIES");
			sCreateTable.addField("CLIENT","BIGINT",SqlCommand.INDEX);
			sCreateTable.addField("USERID","BIGINT",SqlCommand.INDEX);
			sCreateTable.addField("PLUGIN","VARCHAR(20)",SqlCommand.INDEX);
			sCreateTable.addField("PKEY","VARCHAR(36)",SqlCommand.INDEX);
			sCreateTable.addField("PVALUE","VARCHAR(26)");
			sCreateTable.addField("TIMESTAMP","CHAR(14)");
			sCreateTable.addField("CODE","CHAR(1)");
			// Any failure, including one raised while creating the table, is printed and
			// swallowed.
			sCreateTable.execute();
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
	}


}
