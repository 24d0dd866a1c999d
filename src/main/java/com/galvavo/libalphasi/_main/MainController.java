/*
 * Runs the application core as a single instance: create() builds it and starts the storage thread
 * and PropertyData, then init() loads alphaagent.properties, user and group data, the plugins
 * (outside Android) and a 500 ms timer. Plugins come either from jars found by walking a local
 * folder or from a numbered list below the plugin URL. They are kept in one vector sorted by menu
 * position. processPassData() hands a PassDataset to the plugin whose menu view name matches.
 * AlphaEvent listeners can veto shutdown, and an accepted shutdown stops the timer, data objects
 * and storage thread. A timer tick may run a configured calendar export and then shut down.
 */
package com.galvavo.libalphasi._main;

import com.galvavo.libalphasi.IAlphaAgentPlugin;
import com.galvavo.libalphasi.IAlphaConstants;
import com.galvavo.libalphasi.IApplication;
import com.galvavo.libalphasi.IPropertyCSPConstants;
import com.galvavo.libalphasi.RuntimeInfo;
import com.galvavo.libalphasi._main.data.GroupData;
import com.galvavo.libalphasi._main.data.IPassDataListener;
import com.galvavo.libalphasi._main.data.PassDataset;
import com.galvavo.libalphasi._main.data.PropertyData;
import com.galvavo.libalphasi._main.data.UserData;
import com.galvavo.libalphasi._main.event.AlphaEvent;
import com.galvavo.libalphasi._main.event.IAlphaEventListener;
import com.galvavo.libalphasi._main.storage.IStorage;
import com.galvavo.libalphasi._main.storage.StorageList;
import com.galvavo.libalphasi._main.storage.StorageThread;
import com.galvavo.libsi.plugin.PluginLoader;
import com.galvavo.libsi.util.DateTime;
import com.galvavo.libsi.util.OS;
import com.galvavo.libsi.util.PropertiesEx;
import com.galvavo.libsi.util.SimpleTimeListener;
import com.galvavo.libsi.util.SimpleTimer;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class <code>MainController</code>.
 */
public class MainController
  implements IAlphaConstants, IPropertyCSPConstants, SimpleTimeListener
{
	private static final Logger logger = Logger.getLogger(MainController.class.getName());

	/**
	 * The single instance is set by create() and cleared by destroy() and by an accepted shutdown.
	 * After it is cleared, getInstance() throws until create() runs again.
	 */
	private static MainController instance = null;
	/**
	 * Static and only ever set to true, by init(). Neither destroy() nor shutdownAlphaAgent()
	 * resets it, so it stays true for later instances in the same JVM.
	 */
	private static boolean firstLoginDone = false;

	/**
	 * Holds PluginDataset entries in ascending pos order, kept by the insertion loops in both
	 * plugin loaders. Entries with an equal pos keep their load order.
	 */
	private Vector plugins = new Vector();

	private PropertiesEx alphaAgentProperties = null;

	private UserData userData = null;
	private GroupData groupData = null;
	/**
	 * Static like the storage fields below. create() fills it once for each new instance, and
	 * shutdownAlphaAgent() shuts it down through PropertyData.getInstance().
	 */
	private static PropertyData propertyData = null;

	/**
	 * Start-up properties passed to create(). They are read for the Headless flag and for the
	 * Job.01 keys of the export job.
	 */
	private Properties properties;

	/**
	 * Written by every constructor call, so a controller created after destroy() replaces the
	 * thread and list references held by the previous one.
	 */
	private static StorageThread storageThread;
	private static StorageList storageList;

	private SimpleTimer timer;

	private Vector alphaEventListeners = new Vector();

	private IApplication application;
	
	/**
	 * Counts 500 ms timer ticks since init(). It is never reset, so once it passes the threshold
	 * in handleTimeElapsed, every later tick checks the job again.
	 */
	private int elapsedTicks = 0;

	private MainController(final IApplication application, final Properties properties)
	{
		logger.entering(MainController.class.getName(), "MainController()");
		this.application = application;
		this.properties = properties;
		storageList = StorageList.getInstance();
		storageThread = new StorageThread(storageList, application, properties);
		logger.exiting(MainController.class.getName(), "MainController()");
	}

	/**
	 * <code>create()</code>.
	 *
	 * @param application IApplication
	 * @param properties Properties
	 * @return MainController
	 */
	public static MainController create(final IApplication application, final Properties properties)
	{
		// This is a singleton factory. A second call throws, except in the applet run mode or while
		// testing. In those cases it returns the existing instance and ignores the new arguments.
		logger.entering(MainController.class.getName(), "create()");
		if (instance != null)
		{
			if (RuntimeInfo.getRunMode() != RuntimeInfo.RUNMODE_APPLET && !RuntimeInfo.isTesting())
			{
				RuntimeException e = new RuntimeException("MainController created twice!");
				logger.throwing(MainController.class.getName(), "create()", e);
				throw e;
			}
			logger.fine("MainController created twice!");
		}
		else
		{
			// The constructor assigns the static storageList and storageThread that the next steps
			// use. PropertyData is built on that same storage list and reads its main section.
			instance = new MainController(application, properties);
			storageThread.start();

			logger.finer("Loading PropertyData...");
			propertyData = PropertyData.create(storageList);
			propertyData.readAll("main");
		}

		logger.exiting(MainController.class.getName(), "create()");
		return instance;
	}

	/**
	 * <code>destroy()</code>.
	 */
	public void destroy()
	{
		logger.entering(MainController.class.getName(), "destroy()");
		// Stops the storage thread and the timer without firing any AlphaEvent and without
		// shutting down the data objects. Clearing instance lets create() build a fresh
		// controller.
		storageThread.kill();
		if (timer != null)
		{
			timer.kill();
		}
		instance = null;
		logger.exiting(MainController.class.getName(), "destroy()");
	}

	/**
	 * <code>getInstance()</code>.
	 *
	 * @return MainController
	 */
	public static MainController getInstance()
	{
		// Throws before create() has run, and again after destroy() or an accepted shutdown, since
		// both clear instance.
		if (instance == null)
		{
			RuntimeException e = new RuntimeException("MainController not initialized! Call method 'create()' first.");
			logger.throwing(MainController.class.getName(), "create()", e);
			throw e;
		}
		return instance;
	}

	/**
	 * <code>init()</code>.
	 */
	public void init()
	{
		logger.entering(MainController.class.getName(), "init()");
		// Set before any loading, so isFirstLoginDone() reports true even if a later step in
		// init() throws.
		firstLoginDone = true;
		if (RuntimeInfo.getRunMode() != RuntimeInfo.RUNMODE_ANDROID)
		{
			logger.finer("Loading: " + RuntimeInfo.getBaseURL() + "/alphaagent.properties");
			try
			{
				int i = RuntimeInfo.getBaseURL().indexOf(':') + 1;
				while (RuntimeInfo.getBaseURL().charAt(i) == '\\' || RuntimeInfo.getBaseURL().charAt(i) == '/')
				{
					i++;
				}
				String base = RuntimeInfo.getBaseURL().substring(0, i);
				alphaAgentProperties = new PropertiesEx(new URL(base + RuntimeInfo.getOfflineDataDir() + "/alphaagent.properties"));
				// Default section values are applied only when this first location loads; either
				// fallback below leaves them unset.
				setDefaultSectionProperties();
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Exception", e);
				// Any failure above, including an index past the end of the base URL, falls back
				// first to the file next to the base URL and then to an empty property set. In
				// every case, alphaAgentProperties is assigned when this block ends.
				try
				{
					alphaAgentProperties = new PropertiesEx(new URL(RuntimeInfo.getBaseURL() + "/alphaagent.properties"));
				}
				catch (Exception e2)
				{
					logger.log(Level.WARNING, "Exception", e2);
					alphaAgentProperties = new PropertiesEx();
				}
			}
		}
		else
		{
			alphaAgentProperties = new PropertiesEx();
		}

		// Kept if readUserData() already filled it before init(); otherwise it is loaded now.
		if (userData == null)
		{
			userData = readUserData();
		}

		logger.finer("Loading GroupData...");
		groupData = GroupData.getInstance(storageList);

  	if (RuntimeInfo.getRunMode() != RuntimeInfo.RUNMODE_ANDROID)
		{
			// Runs after the property loading because each plugin's initPlugin receives the
			// Language value from alphaAgentProperties, or ger when that value is unset.
			loadAllPlugins();
		}

		// This fires handleTimeElapsed every 500 ms until shutdownAlphaAgent() or destroy() kills it.
		timer = new SimpleTimer("MainController#init()", this, 500l);
		timer.start();
		logger.exiting(MainController.class.getName(), "init()");
	}

	/**
	 * <code>readUserData()</code>.
	 *
	 * @return UserData
	 */
	public UserData readUserData()
	{
		logger.finer("Loading UserData...");
		// Replaces any earlier userData with the instance from the storage list and returns it.
		// init() calls this only while userData is still null.
		userData = UserData.getInstance(storageList);
		return userData;
	}

	/**
	 * <code>loadAllPlugins()</code>.
	 */
	private void loadAllPlugins()
	{
		logger.entering(MainController.class.getName(), "loadAllPlugins");
		application.setLoginPanelText("Plugins laden..."); // TODO: nl

		try
		{
			// Outside applet mode, plugins are jars found by walking a local folder. In applet
			// mode, they are listed in pluginlist.properties below the plugin URL, and their
			// classes are looked up by name.
			if (RuntimeInfo.getRunMode() != RuntimeInfo.RUNMODE_APPLET)
			{
				PluginLoader loader = new PluginLoader();
				loadFilePlugins(new File(RuntimeInfo.getPluginURL().substring(7) + "/"), loader);
			}
			else
			{
				loadURLPlugins(RuntimeInfo.getPluginURL());
			}
		}
		catch (Exception e)
		{
			// Any exception escaping a loader ends plugin loading. Plugins inserted before the
			// exception stay in the list.
			e.printStackTrace();
		}
	}

	/**
	 * Load all plugins which are stored in a given base directory.
	 *
	 * @param baseDir given base directory
	 * @param pluginLoader loads one plugin with its own ClassLoader
	 */
	private void loadFilePlugins(final File baseDir, final PluginLoader pluginLoader)
	{
		logger.entering(MainController.class.getName(), "loadFilePlugins", baseDir);

		// Recursive: folders are walked entry by entry, and each regular file is checked as a
		// possible plugin jar.
		if (baseDir.isDirectory())
		{
			String[] files = baseDir.list();
			// list() gives null for a folder that cannot be read
			for (int i = 0; files != null && i < files.length; i++)
			{
				loadFilePlugins(new File(baseDir, files[i]), pluginLoader);
			}
		}
		else
		{
			// When the lowest bit of OS.getOS() is set, only files whose name contains calendar
			// are considered; all other files are skipped before the .jar check.
			if ((OS.getOS() & 1) == 1 && baseDir.getName().indexOf("calendar") < 0)
			{
				return;
			}
			if (baseDir.getName().toLowerCase().endsWith(".jar"))
			{
						Class cls;
						String jarName,
									 dir;
				try
				{
					jarName = baseDir.getCanonicalPath();
					jarName = "file:" + File.separator + File.separator + File.separator + jarName;
					jarName = jarName.substring(0, jarName.lastIndexOf(".jar"));
					dir = jarName.substring(0, jarName.lastIndexOf(File.separator) + 1);

					PluginDataset plDataset = new PluginDataset();

					logger.finer("Laoding " + jarName + ".jar");
					// getMainClass reads plugin.properties from the jar's folder, so jars sharing
					// a folder share one Main-Class and one MenuPos. It also sets plDataset.pos
					// before the sorting below.
					cls = pluginLoader.loadClassesFromURL(getMainClass(dir, plDataset), new URL(jarName + ".jar"), true);
					logger.info("Laoding " + jarName + ".jar done.");
					if (cls != null)
					{
						logger.finer("Creating new instance from " + cls.getName() + "...");
						// A class that is not an IAlphaAgentPlugin fails this cast and lands in
						// the catch below, so that jar is skipped.
						IAlphaAgentPlugin alphaAgentPlugin = (IAlphaAgentPlugin) cls.newInstance();
						logger.finer("Creating new instance from " + cls.getName() + " done.");
						plDataset.baseDir = jarName.substring(0, jarName.lastIndexOf(File.separator) + 1);
						logger.finer("Calling initPlugin(..)...");
						alphaAgentPlugin.initPlugin(plDataset.baseDir, alphaAgentProperties.getProperty("Language", "ger"));
						plDataset.plugin = alphaAgentPlugin;
						// Insertion keeps the plugins sorted by pos and places a new one after
						// every entry with an equal or lower pos. With positions 10, 50, 50, a new
						// 50 goes to index 3 and a new 20 to index 1.
						int insertPos = 0;
						logger.finer("Sorting plugin...");
						while (insertPos < getPlugins().size() && ((PluginDataset) getPlugins().elementAt(insertPos)).pos <= plDataset.pos)
						{
							insertPos++;
						}
						logger.finer("Inserting plugin...");
						getPlugins().insertElementAt(plDataset, insertPos);
					}
				}
				catch (Exception e)
				{
					// Failures for one jar are logged and printed, and the walk continues with the
					// remaining entries.
					if ((OS.getOS() & 1) == 1)
					{
							logger.fine("EXCEPTION: " + e.toString());
					}
					else
					{
						logger.fine("EXCEPTION: " + e.toString());
					}
							e.printStackTrace();
				}
				}
		} // isDirectory(..)/else
		logger.exiting(MainController.class.getName(), "loadFilePlugins");
	}

	/**
	 * Loads the plugins listed in pluginlist.properties below a base URL.
	 * @param baseDir base URL of the plugins
	 */
	private void loadURLPlugins(final String baseDir)
	{
		logger.entering(MainController.class.getName(), "loadURLPlugins", baseDir);

		{
			int i = 0;
			PropertiesEx pluginListProperties;
			try
			{
				System.out.println("Loading pluginlist from: " + baseDir + "/pluginlist.properties");
				// If pluginlist.properties cannot be loaded, the method returns without adding any
				// plugin.
				URL url = new URL(baseDir + "/pluginlist.properties");
				pluginListProperties = new PropertiesEx(url);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.exiting(MainController.class.getName(), "loadURLPlugins");
				return;
			}
			Class cls;
			for (; ;)
			{
				PropertiesEx pluginProperties = null;
				i++;
				// List entries use the keys 1, 2, 3 and so on. The loop ends at the first number
				// whose value is empty, so entries after a gap in the numbering are never read.
				String temp = pluginListProperties.getProperty("" + i);
				if (pluginListProperties.getProperty("" + i).length() < 1)
				{
					break;
				}
				try
				{
					URL url = new URL(baseDir + "/" + temp);
					pluginProperties = new PropertiesEx(url);
				}
				catch (Exception e)
				{
					System.err.println("Warning: " + e.getMessage());
					// a plugin whose own properties file cannot be loaded is skipped
					continue;
				}
				PluginDataset plDataset = new PluginDataset();
				String mainClass = pluginProperties.getProperty("Main-Class");
				// MenuPos defaults to 50. A value that is not an integer throws here, outside any
				// catch, which ends this method and with it the loading of the remaining entries.
				plDataset.pos = Integer.parseInt(pluginProperties.getProperty("MenuPos", "50"));
				cls = null;
				try
				{
					try
					{
						// Tries the context class loader first and then the loader of this class.
						// If both fail, cls stays null and the entry is skipped.
						cls = Class.forName(mainClass, true, Thread.currentThread().getContextClassLoader());
						logger.info(mainClass);
					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace(); // TODO: handle exception
						cls = Class.forName(mainClass);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (cls != null)
				{
					IAlphaAgentPlugin alphaAgentPlugin;
					try
					{
						// An entry whose class cannot be instantiated is skipped; a class that is
						// not an IAlphaAgentPlugin fails the cast and is skipped as well.
						alphaAgentPlugin = (IAlphaAgentPlugin) cls.newInstance();
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
						continue;
					}
					// The plugin folder comes from the list entry's folder plus its Archive
					// property. With baseDir B, entry cal/plugin.properties and Archive
					// lib/cal.jar, temp is B/cal/lib/cal.jar and the plugin's baseDir is
					// B/cal/lib/.
					temp = baseDir + "/" + temp.substring(0, temp.lastIndexOf('/') + 1) + pluginProperties.getProperty("Archive");
					plDataset.baseDir = temp.substring(0, temp.lastIndexOf('/') + 1);
					alphaAgentPlugin.initPlugin(plDataset.baseDir, alphaAgentProperties.getProperty("Language", "ger"));
					plDataset.plugin = alphaAgentPlugin;
					int insertPos = 0;
					// Same ordered insertion by pos as in loadFilePlugins, so plugins with an
					// equal pos stay in list order.
					while (insertPos < getPlugins().size() && ((PluginDataset) getPlugins().elementAt(insertPos)).pos <= plDataset.pos)
					{
						insertPos++;
					}
					getPlugins().insertElementAt(plDataset, insertPos);
				}
			}
			logger.exiting(MainController.class.getName(), "loadURLPlugins");
		}
	}

	/**
	 * <code>getMainClass(String, PluginDataset)</code> returns the main class name.
	 *
	 * @param baseDir baseDir of the plugin
	 * @param plDataset plugin dataset
	 * @return java.lang.String main class name
	 */
	public static String getMainClass(final String baseDir, final PluginDataset plDataset)
	{
		logger.entering(MainController.class.getName(), "getMainClass(..)");
		// Returns an empty string on any failure. If MenuPos is not an integer, pos stays at its
		// field default of 0 and Main-Class is not read.
		String name = "";
		try
		{
			// baseDir must end with a separator, because the file name is appended directly.
			PropertiesEx props = new PropertiesEx(new URL(baseDir + "plugin.properties"));
			plDataset.pos = Integer.parseInt(props.getProperty("MenuPos", "50"));
			name = props.getProperty("Main-Class");
			logger.exiting(MainController.class.getName(), "getMainClass(..)", props.getProperty("Main-Class"));
			return name;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		logger.exiting(MainController.class.getName(), "getMainClass(..)", "");
		return "";
	}

	/**
	 * <code>getPlugins()</code>.
	 *
	 * @return java.util.Vector
	 */
	public Vector getPlugins()
	{
		// Returns the live vector, not a copy, so callers see the ordered list and can change it.
		return plugins;
	}

	/**
	 * <code>getStorageList()</code>.
	 *
	 * @return StorageList
	 */
	public StorageList getStorageList()
	{
		return storageList;
	}

	/**
	 * <code>getPropertyData()</code>.
	 *
	 * @return PropertyData
	 */
	public PropertyData getPropertyData()
	{
		return propertyData;
	}

	/**
	 * <code>getAlphaAgentProperties</code>.
	 *
	 * @return PropertiesEx
	 */
	public PropertiesEx getAlphaAgentProperties()
	{
		return alphaAgentProperties;
	}

	/**
	 * <code>getUserData()</code>.
	 *
	 * @return UserData
	 */
	public UserData getUserData()
	{
		return userData;
	}

	/**
	 * <code>getGroupData()</code>.
	 *
	 * @return GroupData
	 */
	public GroupData getGroupData()
	{
		return groupData;
	}

	/**
	 * <code>getBaseURL()</code>.
	 *
	 * @return String
	 */
	public String getBaseURL()
	{
		return RuntimeInfo.getBaseURL();
	}

	/**
	 * <code>setDefaultSectionProperties()</code> for all plugins.
	 */
	private void setDefaultSectionProperties()
	{
		// getRGB includes the alpha byte, so these hex strings have eight digits. darkGray (64,
		// 64, 64) gives ff404040, while literal colours such as 000000 have six digits.
		String strColor1 = Integer.toHexString(Color.darkGray.getRGB());
		String strColor2 = "000000";
		String strColor3 = Integer.toHexString(Color.green.darker().darker().getRGB());
		String strColor4 = Integer.toHexString(Color.magenta.darker().getRGB());
		String secName;

		// Only called from init(), right after alphaAgentProperties was loaded from the offline
		// data dir.
		alphaAgentProperties.setSectionProperty("main", "UpdateInterval", "10");

		secName = "calendar";
		alphaAgentProperties.setSectionProperty(secName, "CountryId", "de_");
		alphaAgentProperties.setSectionProperty(secName, "FederalStateId", "bw");
		alphaAgentProperties.setSectionProperty(secName, "CategoryColor01", "ffffff");
		alphaAgentProperties.setSectionProperty(secName, "CategoryColor02", "e0e0e0");
		alphaAgentProperties.setSectionProperty(secName, "CategoryColor03", Integer.toHexString(Color.orange.getRGB()));
		alphaAgentProperties.setSectionProperty(secName, "CategoryColor04", "9999ff");
		alphaAgentProperties.setSectionProperty(secName, "CategoryName01", "Beruflich"); // TODO: nl
		alphaAgentProperties.setSectionProperty(secName, "CategoryName02", "Privat"); // TODO: nl
		alphaAgentProperties.setSectionProperty(secName, "CategoryName03", "Jubiläen"); // TODO: nl
		alphaAgentProperties.setSectionProperty(secName, "CategoryName04", "Urlaub"); // TODO: nl
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor1", strColor1);
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor2", strColor2);
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor3", strColor3);
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor4", strColor4);
		alphaAgentProperties.setSectionProperty(secName, "BackgroundCurMonth", Integer.toHexString(new Color(242, 242, 242).getRGB()));
		alphaAgentProperties.setSectionProperty(secName, "BackgroundNotCurMonth", Integer.toHexString(new Color(222, 222, 222).getRGB()));
		alphaAgentProperties.setSectionProperty(secName, "PublicHolidayColor", Integer.toHexString(Color.red.getRGB()));
		alphaAgentProperties.setSectionProperty(secName, "WeekdayColor", Integer.toHexString(Color.blue.getRGB()));

		secName = "todo";
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor1", strColor1);
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor2", strColor2);
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor3", strColor3);
		alphaAgentProperties.setSectionProperty(secName, "PriorityColor4", strColor4);
	}

	/**
	 * <code>processPassData(PassDataset)</code>.
	 *
	 * @param passDataset sent passDataset
	 * @return ans (object) from plugin if there is one, otherwise null
	 */
	public Object processPassData(PassDataset passDataset)
	{
		logger.entering(MainController.class.getName(), "processPassData()");
		// Only the first plugin whose menu view name equals strPlugin receives the dataset. That
		// plugin must implement IPassDataListener, or the cast throws ClassCastException to the
		// caller.
		for (int i = 0; i < getPlugins().size(); i++)
		{
			if (((PluginDataset) getPlugins().elementAt(i)).plugin.getMenuViewName().equals(passDataset.strPlugin))
			{
				logger.finer("Pass Data to: " + passDataset.strPlugin);
				logger.exiting(MainController.class.getName(), "handlePassData()");
				return ((IPassDataListener) ((PluginDataset) getPlugins().elementAt(i)).plugin).processPassData(passDataset);
			}
		}
		logger.exiting(MainController.class.getName(), "processPassData()");
		// Returns null when no plugin matches, which a caller cannot tell apart from a plugin that
		// returns null.
		return null;
	}

	/**
	 * <code>shutdownAlphaAgent()</code>.
	 */
	public void shutdownAlphaAgent()
	{
		// Any listener returning false for IS_SHUTDOWN_OK aborts the shutdown before anything has
		// been stopped.
		if (!fireAlphaEvent(new AlphaEvent(AlphaEvent.IS_SHUTDOWN_OK, null)))
		{
			return;
		}

		if (timer != null)
		{
			timer.kill();
		}

		// DISPOSE and SHUTDOWN are sent after the timer is stopped. Their results are ignored, so
		// listeners cannot veto at this stage.
		fireAlphaEvent(new AlphaEvent(AlphaEvent.DISPOSE, null));
		fireAlphaEvent(new AlphaEvent(AlphaEvent.SHUTDOWN, null));

		// The data objects shut down in the order user, group, property, all before the storage
		// thread is told to stop.
		UserData.getInstance().shutDown();
		System.out.println("Shutdown UserData done.");
		GroupData.getInstance().shutDown();
		System.out.println("Shutdown GroupData done.");
		PropertyData.getInstance().shutDown();
		System.out.println("Shutdown PropertyData done.");

		storageThread.kill();

		// Wait up to 5 seconds for the storage thread to finish.
		long endtime = System.currentTimeMillis() + 5000l;
		// Polls every 200 ms and carries on if the thread is still running when time is up. An
		// interrupt during sleep is ignored and polling continues.
		while (storageThread.isRunning() && endtime > System.currentTimeMillis())
		{
			try
			{
				Thread.sleep(200l);
			}
			catch (Exception e)
			{
				/* nop */
			}
		}

		// Logout comes after storage is stopped and before the instance is cleared.
		application.logout();

		instance = null;
		// The JVM exits only outside the applet and Android run modes and outside testing. Otherwise
		// the caller keeps running with no instance.
		if (RuntimeInfo.getRunMode() != RuntimeInfo.RUNMODE_APPLET
				  && RuntimeInfo.getRunMode() != RuntimeInfo.RUNMODE_ANDROID
				  && !RuntimeInfo.isTesting())
		{
			System.exit(0);
		}
	}

	/**
	 * <code>fireAlphaEvent(AlphaEvent)</code>.
	 *
	 * @param alphaEvent AlphaEvent
	 * @return boolean false if a listener rejected the event, otherwise true.
	 */
	public boolean fireAlphaEvent(AlphaEvent alphaEvent)
	{
		// With no listeners, the result is true and shutdown proceeds. Listeners are asked in
		// registration order, and any listener after the first one returning false never sees the
		// event.
		boolean result = true;

		IAlphaEventListener listener;
		for (Iterator iterator = alphaEventListeners.iterator(); iterator.hasNext();)
		{
			listener = (IAlphaEventListener) iterator.next();
			result = listener.performAlphaEvent(alphaEvent);

			if (!result)
			{
				break;
			}
		}

		return result;
	}

	/**
	 * <code>addAlphaEventListener(IAlphaEventListener)</code>.
	 *
	 * @param listener alphaEventListener
	 */
	public void addAlphaEventListener(IAlphaEventListener listener)
	{
		// Vector allows duplicates, so a listener added twice is called twice per event; remove
		// drops only the first occurrence.
		alphaEventListeners.add(listener);
	}

	/**
	 * <code>removeAlphaEventListener()</code>.
	 *
	 * @param listener alphaEventListener
	 */
	public void removeAlphaEventListener(IAlphaEventListener listener)
	{
		alphaEventListeners.remove(listener);
	}

	/**
	 * <code>handleTimeElapsed(SimpleTimer)</code>.
	 *
	 * @param timer SimpleTimer
	 */
	public void handleTimeElapsed(SimpleTimer timer)
	{
		elapsedTicks++;
		// With 500 ms per tick, the product first exceeds 6000 at tick 13 (6500 ms). From then on
		// every tick runs the job check, and a check that returns true shuts the agent down.
		if ((elapsedTicks * 500) > 60 * 100)
		{
			if (runCalendarExportJob())
			{
				shutdownAlphaAgent();
			}
		}
	}

	/**
	 * <code>changeDBPassword(IStorage, String)</code> send password to
	 * storage for changing database password.
	 *
	 * @param storage IStorage
	 * @param password String new password
	 */
	public void changeDBPassword(final IStorage storage, final String password)
	{
		// The password is placed verbatim between DBPASSWORD: and a newline inside the authority
		// block, and the block is queued on the storage list for the given storage.
		storageList.add("<authority version=\"1.0\" action=\"update\" actioninfo=\"dbpass\">\n" + "DBPASSWORD:" + password + "\n" + "</authority>\n", storage, 400, false);
	}

	/**
	 * <code>sendSqlCommand(IStorage, String)</code>.
	 *
	 * @param storage IStorage
	 * @param cmd String
	 */
	public void sendSqlCommand(final IStorage storage, final String cmd)
	{
		// Queued the same way as in changeDBPassword, with the command placed verbatim after
		// SQLCOMMAND:.
		storageList.add("<authority version=\"1.0\" action=\"sqlcommand\">\n" + "SQLCOMMAND:" + cmd + "\n" + "</authority>\n", storage, 400, false);
	}

	public static boolean isFirstLoginDone()
	{
		return firstLoginDone;
	}

	/**
	 * fetch property.
	 * @return boolean
	 */
	public boolean isHeadless()
	{
		// True only when the Headless value equals true, ignoring case; a missing or any other
		// value gives false.
		return properties.getProperty("Headless", "false").equalsIgnoreCase("true");
	}

	private boolean runCalendarExportJob()
	{
		// Only Job.01 is checked, and only the value Calendar.Export.ics runs a job. Any other
		// value returns false, and no shutdown follows.
		String action = properties.getProperty("Job.01", "");
		if (action.equals("Calendar.Export.ics"))
		{
			PassDataset passDataset = new PassDataset();
			passDataset.objFrom = this;
			// Sent through processPassData to the plugin whose menu view name is Termine. If no
			// plugin matches, nothing is exported, but true is still returned and shutdown
			// follows.
			passDataset.strPlugin = "Termine";
			Object[] objs = new Object[4];
			// The export file name comes from Job.01.Info.01, or termine.ics when unset. objs
			// holds the file, the extension, the range start and the range end, in that order.
			objs[0] = new File(properties.getProperty("Job.01.Info.01", "termine.ics"));
			objs[1] = ".ics";
			DateTime calStart = new DateTime(-12);
			// calStart is moved to the first day of its month at midnight, and it is the base for
			// both ends of the range.
			calStart.day = 1;
			calStart.hour = 0;
			calStart.min = 0;
			calStart.sec = 0;
			DateTime calFrom = calStart.clone();
			// Job.01.Info.03 counts months back. The post-increment loop runs once per unit below
			// zero, so the default -1 steps back one month and 0 or more steps back none.
			int maxFrom = Integer.parseInt(properties.getProperty("Job.01.Info.03", "-1"));
			while (maxFrom++ < 0)
			{
				calFrom = calFrom.prevMonth();
			}
			objs[2] = calFrom;
			DateTime calTill = calStart.clone();
			// Job.01.Info.04 counts months forward inclusively. The loop runs value plus one
			// times, so the default 1 gives calTill two months after calStart, and -1 leaves it
			// unchanged.
			int maxTill = Integer.parseInt(properties.getProperty("Job.01.Info.04", "1"));
			while (maxTill-- >= 0)
			{
				calTill = calTill.nextMonth();
			}
			objs[3] = calTill;

			passDataset.object = objs;
			// Action code 8 is passed to the plugin as it stands, together with objs.
			passDataset.nAction = 8;
			processPassData(passDataset);
			return true;
		}
		return false;
	}
}
