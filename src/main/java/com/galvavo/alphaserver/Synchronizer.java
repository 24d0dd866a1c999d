/*
 * Runs as a low-priority background loop that waits 6 s, then in each round goes through
 * AlphaServer's plugin list and calls synchronizePlugin on a fresh instance of each plugin class
 * that implements ISynchronizeAble, then sleeps another 6 s. The loop repeats until kill sets the
 * flag.
 */
package com.galvavo.alphaserver;

import com.galvavo.lib.application.alphaagent.IFolderConstants;
import com.galvavo.libalphasi.IAlphaConstants;

import java.util.Iterator;
import java.util.Observable;
import java.util.Properties;
import java.util.logging.Logger;

public class Synchronizer extends Observable implements IAlphaConstants, IFolderConstants, Runnable
{

	private static final Logger log = Logger.getLogger(Synchronizer.class.getName());
	/**
	 * Declared volatile so that kill, called from another thread, is seen by the loop.
	 */
	private volatile boolean killed = false;

	public Synchronizer(Properties props)
	{
	}

	public void run()
	{
		log.entering(Synchronizer.class.getName(), "run()");
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try
		{
			// An interruption only cuts the initial wait short; it does not stop the thread.
			Thread.sleep(6000);
		}
		catch (Exception ex) { }

		while (!killed)
		{
			ISynchronizeAble sp = null;

			// Let every plugin implementing ISynchronizeAble synchronize itself
			for (Iterator it = AlphaServer.getPlugins().iterator(); it.hasNext();)
			{
				PluginDataset pdata = (PluginDataset)it.next();
				
				// getInterfaces lists only the interfaces the class itself declares, so a plugin
				// that inherits ISynchronizeAble from a superclass is not matched.
				for(Class<?> c : pdata.getPluginClass().getInterfaces())
					if(c.getName().equals("com.galvavo.alphaserver.ISynchronizeAble"))
					{
						try
						{
							// Each round creates a new instance through the no-argument
							// constructor, so no instance state carries over between rounds; a
							// failure in one plugin is printed and the other plugins still run.
							sp = (ISynchronizeAble)(pdata.getPluginClass().newInstance());
								sp.synchronizePlugin();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
			}
		
			try {
				Thread.sleep(6000);
			} catch (Exception ex) { }
	
		}
		log.exiting(Synchronizer.class.getName(), "run()");
	}


	/**
	 * The loop ends only after the current round and sleep finish.
	 */
	public void kill()
	{
		killed = true;
	}
}
