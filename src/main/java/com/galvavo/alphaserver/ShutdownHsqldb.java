/*
 * Command-line entry point that locates alphaserver.properties in the directory given by an
 * optional -basedir argument, or in the current directory otherwise. It exits with -1 when that
 * directory is invalid, when the file cannot be read, or when db.type is not HSQLDB.
 */
package com.galvavo.alphaserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.hsqldb.util.ShutdownServer;

/**
 *	Stops the HSQLDB server: reads the server properties from the base directory and hands the
 *	server address (db.host) and the login to HSQLDB's ShutdownServer.
 */
 
public class ShutdownHsqldb
{

	public static void main(String[] args)
	{
		File fBasedir = new File(".");
		File fFilename = null;
		String sServerProps = "alphaserver.properties";
		Properties pProperties = new Properties();
		
		for(int i=0; i<args.length; i++)
		{
			String sCmd = args[i];
			if(sCmd.equals("-basedir"))
			{
				// -basedir must be followed by a path; as the last argument, reading args[i+1]
				// throws ArrayIndexOutOfBoundsException.
				fBasedir = new File(args[i+1]);
				if(!fBasedir.isDirectory())
				{
					System.out.println("Basedir invalid: " + fBasedir.toString());
					System.exit(-1);
				}
				fBasedir = new File(fBasedir.getAbsolutePath());
				// Skips the path argument that was just consumed.
				i++;
			}
		}

		try
		{
			fFilename = new File(fBasedir.getCanonicalPath() + File.separator + sServerProps);
			// An unreadable file is turned into an IOException, so both failure cases reach the
			// same message and exit.
			if(fFilename.canRead())
			{
				InputStream in = new FileInputStream(fFilename);
				pProperties.load(in);
				in.close();		
			}
			else
				throw new IOException("Unable to open: " + fFilename.toString());
		}
		catch(IOException ioex)
		{
			System.out.println("Problem reading Server Properties: " + fFilename.toString());
			System.exit(-1);
		}
		
		String dbType = pProperties.getProperty("db.type", null);
		// db.type must be present; if it is missing, getProperty returns null and this call throws
		// NullPointerException.
		if (!dbType.equalsIgnoreCase("HSQLDB"))
		{
			System.out.println("This program only works with the HSQLDB database system, not with "+dbType+".");
			System.exit(-1);
		}

		String dbUser = pProperties.getProperty("db.user",null);
		String dbPassword = pProperties.getProperty("db.pass",null);
		String dbHost = pProperties.getProperty("db.host",null);
		String dbName = pProperties.getProperty("db.name",null);

		// The password is masked in the printed line; the real value only goes to ShutdownServer.
		System.out.println("[ShutdownHsqldb] -user " + dbUser + " -password " + "****");

		String[] pargs =
		{
			"-url","jdbc:hsqldb:hsql://"+dbHost,"-user",dbUser,"-password",dbPassword
		};
		ShutdownServer.main(pargs);
	}
	
}
