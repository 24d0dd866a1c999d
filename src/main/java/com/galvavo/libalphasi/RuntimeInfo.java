/*
 * Holds process-wide runtime settings as static fields with static getters and setters: run mode,
 * SSL mode, online and offline flags, test flags, and base and plugin URLs. Nothing is
 * instantiated; callers set values at startup and read them anywhere. getOfflineDataDir derives
 * the local data directory from the user's home folder on first use and caches it, so setTest must
 * be called before that first call for the "-Test" suffix to take effect.
 */
package com.galvavo.libalphasi;

import com.galvavo.libsi.util.OS;

import java.io.File;
import java.util.logging.Logger;

public class RuntimeInfo {
  public final static int RUNMODE_LOCAL=1;
  public final static int RUNMODE_INTRANET=2;
  public final static int RUNMODE_INTERNET=3;
  public final static int RUNMODE_APPLET=4;
  public final static int RUNMODE_WEBSTART=5;
  public final static int RUNMODE_ANDROID=6;
  
  public final static int SSLMODE_NONE=0;
  public final static int SSLMODE_PASSWORD=1;
  public final static int SSLMODE_SESSION=2;
  
	private final static Logger logger = Logger.getLogger(RuntimeInfo.class.getName());

	private static String offlineDataDir=null;
	private static String pluginURL=null;
	private static String baseURL=null;
  /**
   * -1 matches none of the RUNMODE constants and marks a run mode that has not been set.
   */
  private static int runMode=-1;
  private static boolean online=false;
  private static boolean offlineData=true;
  private static boolean offlineMode=false;
	private static boolean test=false;
  private static boolean testing=false;
  private static boolean http=false;
  private static int sslMode=SSLMODE_NONE;
  
	public static int getRunMode() {
		return runMode;
	}
	public static void setRunMode(int runMode) {
		RuntimeInfo.runMode = runMode;
	}
	public static int getSSLMode() {
		return sslMode;
	}
	public static void setSSLMode(int sslMode) {
		RuntimeInfo.sslMode = sslMode;
	}
	public static boolean isOnline() {
		return online;
	}
	public static void setOnline(boolean online) {
		RuntimeInfo.online = online;
	}
	public static boolean isOfflineMode() {
		return offlineMode;
	}
	public static void setOfflineMode(boolean offlineMode) {
		RuntimeInfo.offlineMode = offlineMode;
	}
	public static boolean isOfflineData() {
		return offlineData;
	}
	public static void setOfflineData(boolean offlineData) {
		RuntimeInfo.offlineData = offlineData;
	}
	public static boolean isTest() {
		return test;
	}
	public static void setTest(boolean test) {
		RuntimeInfo.test = test;
	}
	public static boolean isTesting() {
		return testing;
	}
	public static void setTesting(boolean testing) {
		RuntimeInfo.testing = testing;
	}
	public static boolean isHttp() {
		return http;
	}
	public static void setHttp(boolean http) {
		RuntimeInfo.http = http;
	}
	public static String getBaseURL() {
		return baseURL;
	}
	public static void setBaseURL(String baseURL) {
		RuntimeInfo.baseURL = baseURL; 
		// Each change of the base URL is logged at info level.
		logger.info("BaseURL ist set to: "+RuntimeInfo.baseURL);
	}
	public static String getPluginURL() {
		return pluginURL;
	}
	public static void setPluginURL(String pluginURL) {
		RuntimeInfo.pluginURL = pluginURL;
	}
  public static String getOfflineDataDir() {
    // Must not be called in applet run mode; the check runs only when assertions are enabled.
    assert getRunMode()!=RuntimeInfo.RUNMODE_APPLET;
    // Computed once; later changes to test or to user.home do not alter the cached path.
    if (offlineDataDir==null) {
      offlineDataDir=System.getProperty("user.home");
      // Windows: place data below the application data folder
      if (OS.getOS()==OS.WINDOWS) {
	      // On Windows the first existing folder of "Anwendungsdaten" and "AppData" is used, else
	      // the home folder itself, e.g. home C:\Users\x with AppData gives
	      // C:\Users\x/AppData/AlphaAgent.
	      if (new File(offlineDataDir+"/Anwendungsdaten").exists()) {
	        offlineDataDir+="/Anwendungsdaten";
	      } else if (new File(offlineDataDir+"/AppData").exists()) {
	        offlineDataDir+="/AppData";
	      }
	      offlineDataDir+="/AlphaAgent";
      } else {
        // Elsewhere a hidden folder is used, e.g. /home/x/.AlphaAgent, or /home/x/.AlphaAgent-Test
        // in test mode.
        offlineDataDir+="/.AlphaAgent";
      }
      if (test) {
        offlineDataDir+="-Test";
      }
    }
    return offlineDataDir;
  }
}
