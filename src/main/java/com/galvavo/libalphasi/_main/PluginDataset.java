package com.galvavo.libalphasi._main;

import com.galvavo.libalphasi.IAlphaAgentPlugin;

/**
 * <code>PluginDataset</code> organizes IAlphaPlugins.
 */
public class PluginDataset
{
	/** AlphaAgentPlugin is the instance of an IAlphaPlugin */
	public IAlphaAgentPlugin plugin;

	/** baseDir is the directory the plugin was loaded from */
	public String baseDir;

	/** currentThread is a specific thread which is related to the plugin */
	public Thread currentThread;

	/** pos is the position in the menu */
	public int pos;

	/**
	 * <code>getAlphaAgentPlugin()</code>.
	 *
	 * @return IAlphaAgentPlugin
	 */
	public IAlphaAgentPlugin getAlphaAgentPlugin()
	{
		return plugin;
	}

	/**
	 * <code>getCurrentThread()</code>.
	 *
	 * @return Thread
	 */
	public Thread getCurrentThread()
	{
		return currentThread;
	}

	/**
	 * <code>setCurrentThread(Thread)</code>.
	 *
	 * @param thread Thread
	 */
	public void setCurrentThread(final Thread thread)
	{
		currentThread = thread;
	}

	/**
	 * <code>getPos()</code>.
	 *
	 * @return int
	 */
	public int getPos()
	{
		return pos;
	}

	/**
	 * <code>getBaseDir()</code>.
	 *
	 * @return String
	 */
	public String getBaseDir()
	{
		return baseDir;
	}
}
