/*
 * Starts the server. main reads the base directory from the arguments, sets up logging and loads
 * the database and server properties. On a first start it creates the HSQLDB admin user, then
 * opens the shared database connection. Constructing an instance scans the plugin directories for
 * jars and fills the static plugin list, which main then wires to the connection, partly
 * activates, and hands to one listener thread per configured port plus an optional SSL listener. A
 * background thread wakes hourly for a nightly HSQLDB checkpoint and an online version check. All
 * state is static and must be set in the order main uses: baseDir before properties, properties
 * before the connection, and plugins before the listeners.
 */
package com.galvavo.alphaserver;

import com.galvavo.lib.sql.DBConnection;
import com.galvavo.lib.sql.SqlCommand;
import com.galvavo.libalphasi.IAlphaConstants;
import com.galvavo.libalphasi.IPropertyCSPConstants;
import com.galvavo.libsi.plugin.PluginLoader;
import com.galvavo.libsi.util.DateTime;
import com.galvavo.libsi.util.PropertiesEx;
import com.galvavo.libsi.util.Tools;
import com.galvavo.libsi.xml.Util;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class is responsible for creating the ServerThreads for incoming
 * DataConnections as well as organizing new plugin-installations and firing up
 * the necessary plugins on startup.
 */
public class AlphaServer implements IAlphaConstants, IConstants, IPropertyCSPConstants {

    // ********** Objects and variables ******************************
    private static final Logger log = Logger.getLogger(AlphaServer.class.getName());
    /**
     * Empty locale given to every plugin dataset created by loadFilePlugins.
     */
    private static final Locale emptyLocale = new Locale("", "", "");

    public static final boolean LOADCLASSES = false;
    public static final String CRLF = "\n\r";

    /**
     * Property file with properties for DB connection and plugins
     */
    private static String propertiesFileName = "alphaserver.properties";
    /**
     * Properties for DB connection
     */
    public static Properties ppDB = new Properties();
    /**
     * Properties for server, backed by ppDB as defaults
     */
    public static Properties ppServer;
    /**
     * Contents of the license key file, once it has been read.
     */
    private static byte[] keyData = null;
    /**
     * All installed alphaplugins
     */
    private static Vector plugins;
    /**
     * The licence key number, extracted from key file
     */
    private static String licenceNo = null;

    /**
     * The base directory for the alphaserver
     */
    private static String baseDir = null;

    /**
     * Database connection
     */
    private static DBConnection dbConnection = null;

    /**
     * Time of the last CHECKPOINT DEFRAG. It starts at class-load time, so the first checkpoint
     * needs more than an hour of uptime.
     */
    private static long lastCheckpoint = System.currentTimeMillis();
    /**
     * The single loader that loadAllPlugins passes to every jar found in a scan.
     */
    private static PluginLoader pl = new PluginLoader();

    // ********** Exposed methods ***********************************
    /**
     * Constructor: Loads all installed plugins
     */
    public AlphaServer() {
        // A failure to create the log directory is only logged, and plugin loading still goes
        // ahead. The directory is relative to the working directory, not to baseDir.
        try {
            File f = new File("log");
            f.mkdirs();
        }
        catch (Exception e) {
            log.info(e.getMessage());
        }

        // plugins is static, so each construction discards any list built before, and main reads
        // the list only after this constructor has run.
        this.plugins = new Vector();

        this.log.info("Loading plugins:");
        this.loadAllPlugins();
        this.log.info("=> " + this.plugins.size() + " plugins loaded.");
    }

    /* Properties */
    private static File propertiesFile = null;

    /**
     * Load Properties from file
     *
     */
    private static final void loadProperties() {
        // A File with an empty path resolves through getAbsolutePath to the working directory, so
        // each candidate below is relative to where the JVM started.
        File wd = new File("");
        try {
            // Candidates are tried in order: the parent of the working directory, the working
            // directory itself, then build/classes. The first readable one wins.
            propertiesFile = new File(wd.getAbsolutePath() + File.separator + ".." + File.separator + propertiesFileName);

            if (!propertiesFile.canRead()) {
                propertiesFile = new File(wd.getAbsolutePath() + File.separator + propertiesFileName);
                if (!propertiesFile.canRead()) {
                    propertiesFile = new File(wd.getAbsolutePath() + File.separator + "build" + File.separator + "classes" + File.separator + propertiesFileName);
                    if (!propertiesFile.canRead()) {
                        // There is no propertyfile (first start)
                        ppDB.setProperty("db.host", "localhost");
                        ppDB.setProperty("db.type", "HSQLDB");
                        ppDB.setProperty("db.name", "alphaagent");
                        ppDB.setProperty("db.user", "dbadmin");
                        ppDB.setProperty("db.pass", "alpha");
                        ppDB.setProperty("db.initialize", "yes");
                        ppDB.setProperty("db.url", "jdbc:hsqldb:hsql://$host$");
                        ppDB.setProperty("db.driver", "org.hsqldb.jdbcDriver");
                        ppDB.setProperty("server.port", "2626");
                        propertiesFile = new File(wd.getAbsolutePath() + File.separator + ".." + File.separator + propertiesFileName);
                        System.out.println("Info: \"" + propertiesFile.getCanonicalPath() + "\" not found. Using defaults.");
                        try {
                            storeDBProperties();
                        }
                        catch (IOException e) {
                            System.out.println("Unable to store properties: " + e.getMessage());
                        }
                    }
                }
            }

            // Values from the file overwrite anything already in ppDB under the same key.
            if (propertiesFile.canRead()) {
                InputStream in = new FileInputStream(propertiesFile);
                log.info("Loading server properties from: " + propertiesFile.getCanonicalPath());
                // load from stream
                ppDB.load(in);
                in.close();
            }
            // HSQLDB is default if not set
            if (ppDB.getProperty("db.url", ppDB.getProperty("db.url.hsqldb")) == null) {
                ppDB.setProperty("db.url", "jdbc:hsqldb:hsql://$host$");
            }
            if (ppDB.getProperty("db.driver", ppDB.getProperty("db.driver.hsqldb")) == null) {
                ppDB.setProperty("db.driver", "org.hsqldb.jdbcDriver");
            }

            // Add basedir of server (AlphaServerHome) to properties
            ppDB.setProperty("server.basedir", baseDir);

        }
        catch (Exception e) {
            // Any failure is printed, and ppDB keeps whatever was set before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Checkpoint the HSQLDB regularly
     */
    public static void checkpoint() {
        log.entering(AlphaServer.class.getName(), "checkpoint()");
        long millis = System.currentTimeMillis();

        // Do checkpoint every night at 2 o'clock
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 2) {
            if (lastCheckpoint < (millis - 3600000L)) {
                lastCheckpoint = millis;
                log.fine("Calling CHECKPOINT DEFRAG");
                try {
                    // Replaces the shared dbConnection field. A failure is only printed, and
                    // because lastCheckpoint was already advanced, the next try waits for the next
                    // night.
                    dbConnection = DBConnection.getInstance();
                    SqlCommand sc = new SqlCommand(dbConnection, 0, "", 0L);
                    sc.execute("CHECKPOINT DEFRAG");

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        log.exiting(AlphaServer.class.getName(), "checkpoint()");
    }

    /**
     * Returns only the version
     */
    private static String getVersion() {
        // VERSIONNO comes from one of the implemented constant interfaces.
        return VERSIONNO;
    }

    /**
     * Returns all plugins in form of a vector containing PluginDatasets
     */
    public static Vector getPlugins() {
        // The static list filled by the constructor. It is null until an AlphaServer has been
        // constructed.
        return plugins;
    }

    /**
     * Null until a key file with a valid check letter has been read by getMaxNumUsersFromKeyFile.
     */
    public static String getLicenceNo() {
        return AlphaServer.licenceNo;
    }

    /**
     * Getter for the server properties.
     */
    public static Properties getServerProperties() {
        // Null until main has loaded the properties. Lookups fall back to ppDB for keys not set
        // here.
        return ppServer;
    }

    /**
     * Recursively checks whether a given directory contains AlphaServerPlugins.
     *
     * If one is found, it is loaded.
     */
    private void loadFilePlugins(File file, PluginLoader pl) {
        log.entering(AlphaServer.class.getName(), "loadFilePlugins(..)");
        // Directories are walked depth-first in File.list order. A file that is neither a
        // directory nor a .jar is skipped.
        if (file.isDirectory()) {
            String list[] = file.list();
            //  Cycle recursively and check for jars.
            for (int i = 0; i < list.length; i++) {
                this.loadFilePlugins(new File(file, list[i]), pl);
            }
        }
        else if (file.getName().toLowerCase().endsWith(".jar")) {
            //  Plugins are all jars
            Class plugin;

            try {
                String baseURL, pathName = "file:" + File.separator + File.separator + File.separator + file.getAbsolutePath();

                pathName = pathName.substring(0, pathName.lastIndexOf(".jar"));
                int separatorPos = pathName.lastIndexOf(File.separator) + 1;
                baseURL = pathName.substring(0, separatorPos);

                // plugin.properties is read from the jar's directory, not from inside the jar, so
                // jars in the same directory share one Main-Class and CSP-Tag.
                URL pluginprops = new URL(baseURL + "plugin.properties");
                PropertiesEx ppPlugin = new PropertiesEx(pluginprops);
                String mainClassName = ppPlugin.getProperty("Main-Class");

                // The Main-Class is loaded from this jar through the shared PluginLoader. A null
                // result adds nothing.
                if ((plugin = pl.loadClassesFromURL(mainClassName, new URL(pathName + ".jar"), true)) != null) {

                    // Create dataset for list
                    PluginDataset pluginDataset = new PluginDataset();
                    pluginDataset.setPlugin(plugin);
                    pluginDataset.setName(mainClassName);
                    pluginDataset.setTag(ppPlugin.getProperty("CSP-Tag"));
                    pluginDataset.setBaseURL(baseURL);
                    pluginDataset.setLocale(AlphaServer.emptyLocale);
                    this.plugins.addElement(pluginDataset);

                    // The plugin class must extend AbstractAlphaServerPlugin, or the cast throws.
                    // That exception is printed like any other per-jar failure, and scanning of
                    // the remaining jars continues.
                    IAlphaServerPlugin instance =
                            (AbstractAlphaServerPlugin) pluginDataset.getPluginClass().newInstance();
                    pluginDataset.setInstance(instance);
                    this.log.info(pluginDataset.getName() + " (V. " + instance.getVersion() + ") loaded.");
                }
            }
            catch (Exception e) {
                System.out.println();
                e.printStackTrace();
            }
        }
        log.exiting(AlphaServer.class.getName(), "loadFilePlugins(..)");
    }

    private static PluginDataset getPluginDataset(String name) {
        // Matches by name suffix and returns the first match in load order, so a short name can
        // match several fully qualified class names. Returns null when no name ends with it.
        for (int i = 0; i < plugins.size(); i++) {
            if (((PluginDataset) plugins.get(i)).getName().endsWith(name)) {
                return ((PluginDataset) plugins.get(i));
            }
        }
        return null;
    }

    /**
     * Calls method loadFilePlugins(File) to check for AlphaServerPlugins in
     * given directories or single filepaths.
     */
    private void loadAllPlugins() {
        log.entering(AlphaServer.class.getName(), "loadAllPlugins()");
        try {
            //  Find all plugins from the default location and the deposit
            URL url = ClassLoader.getSystemResource("plugins" + File.separator);
            File alphaPluginLib;

            if (url != null) {
                alphaPluginLib = new File(url.getFile());
            }
            else {
                alphaPluginLib = new File("plugins" + File.separator);
            }

            if (!alphaPluginLib.isDirectory()) {
                alphaPluginLib = new File(".." + File.separator + "plugins");
            }
            if (!alphaPluginLib.isDirectory()) {
                alphaPluginLib = new File("build" + File.separator + "classes" + File.separator + "plugins");
            }

            this.loadFilePlugins(alphaPluginLib, pl);
        }
        catch (Exception e) {
            // Failures here are only logged at FINER through throwing, so startup continues with
            // whatever plugins were loaded so far.
            log.throwing(AlphaServer.class.getName(), "loadAllPlugins()", e);
        }

        log.exiting(AlphaServer.class.getName(), "loadAllPlugins()");
    }

    /**
     * Liefert die Server-Properties
     */
    public static Properties getProperties() {
        // Returns ppDB itself, not ppServer, so values set only on ppServer are not visible
        // through it.
        return ppDB;
    }

    /**
     * Speichert die DB-Properties
     */
    public static void storeDBProperties() throws IOException {
        // Writes to whichever file loadProperties chose, so loadProperties must have run first;
        // propertiesFile is null before that.
        OutputStream out = new FileOutputStream(propertiesFile);
        ppDB.store(out, null);
        out.close();
    }

    /**
     * Maps one licence-key character to a user count. The digits '0' to '9' and the letters 'I' to
     * 'R' give the same values pairwise, as do 'A' to 'H' and 'S' to 'Z'. For example, '1' and 'J'
     * both give 50, and 'B' and 'T' both give 3. Any other character, lowercase included, gives 0.
     */
    private static int getUsersForKeyChar(char c) {
        switch (c) {
            case '0':
            case 'I':
                return 35;
            case '1':
            case 'J':
                return 50;
            case '2':
            case 'K':
                return 55;
            case '3':
            case 'L':
                return 60;
            case '4':
            case 'M':
                return 65;
            case '5':
            case 'N':
                return 70;
            case '6':
            case 'O':
                return 75;
            case '7':
            case 'P':
                return 80;
            case '8':
            case 'Q':
                return 99;
            case '9':
            case 'R':
                return 0;
            case 'A':
            case 'S':
                return 1;
            case 'B':
            case 'T':
                return 3;
            case 'C':
            case 'U':
                return 5;
            case 'D':
            case 'V':
                return 10;
            case 'E':
            case 'W':
                return 15;
            case 'F':
            case 'X':
                return 20;
            case 'G':
            case 'Y':
                return 25;
            case 'H':
            case 'Z':
                return 30;
        }
        return 0;
    }

    /**
     * Liest die maximale Benutzeranzahl aus der Lizenz-Schluesseldatei
     */
    private static int getMaxNumUsersFromKeyFile(String dirName, int keyIndex) {
        log.entering(AlphaServer.class.getName(), "getMaxNumUsersFromKeyFile(..)");
        // The key file name is derived from keyFileId: its text up to and including the last dot
        // is kept and "k" + "e" + "y" is appended, giving alphaagent.key. If that does not exist,
        // alphaagent.aky is tried in the same directory.
        String keyFileId = "alphaagent.out";
        String keyProduct = "E";
        // keyData caches the file after the first read, so later calls reuse licenceNo. When no
        // key file is found, keyData stays null and every call searches again.
        if (keyData == null) {
            //check for key file (until valid key has been found)
            File keyFile;
            log.info("Searching license key in directory: " + dirName + File.separator);

            // Convert to key file name
            String keyFileIdX = keyFileId.substring(0, keyFileId.lastIndexOf('.') + 1) + "k" + keyProduct.toLowerCase() + "y";
            // First check for .key file then for .aky file.
            if (((keyFile = new File(dirName + File.separator + keyFileIdX)).exists()) || ((keyFile = new File(dirName + File.separator + keyFileIdX.substring(0, keyFileIdX.lastIndexOf('.') + 1) + "aky")).exists())) {
                //read key data
                try {
                    RandomAccessFile rand;
                    // Only the first 256 bytes are read. A shorter file leaves the remaining bytes
                    // zero.
                    keyData = new byte[256];

                    rand = new RandomAccessFile(keyFile, "r");
                    rand.read(keyData);
                    rand.close();
                    licenceNo = "";

                    // The licence number is 24 characters taken from every eighth byte starting at
                    // offset 9, that is, offsets 9, 17 and so on up to 193.
                    for (int i = 0, s = 9; i < 24; s += 8, i++) {
                        licenceNo += (char) keyData[s];
                    }

                    // Calculate sum and check value
                    int check = 0;
                    // The character at index 11 must equal 65 plus the sum of all other non-dash
                    // characters modulo 26. For example, a sum of 1000 gives 1000 % 26 = 12, so
                    // index 11 must be 'M' (77).
                    for (int i = 0; i < 24; i++) {
                        if (licenceNo.charAt(i) != '-' && i != 11) {
                            check += licenceNo.charAt(i);
                        }
                    }
                    if ((check % 26) + 65 != licenceNo.charAt(11)) {
                        // An invalid key leaves keyData set and licenceNo null, so the file is not
                        // reread and every later call returns Integer.MAX_VALUE through the check
                        // below.
                        licenceNo = null;
                        return Integer.MAX_VALUE;
                    }

                }
                catch (Exception e) {
                    licenceNo = null;
                    return Integer.MAX_VALUE;
                }
            }
            else {
                // Without a key file, the limit is Integer.MAX_VALUE.
                return Integer.MAX_VALUE;
            }
        }
        // Key file was read before but turned out to be invalid
        if (licenceNo == null) {
            return Integer.MAX_VALUE;
        }
        // keyIndex selects which of the 24 characters sets this limit. main uses indices 0, 1, 2,
        // 12, 20 and 22.
        int n = getUsersForKeyChar(licenceNo.charAt(keyIndex));
        log.exiting(AlphaServer.class.getName(), "getMaxNumUsersFromKeyFile(..)", "" + n);
        return n;
    }

    /**
     * Erzeugt einen Datenbank Usernamen
     */
    private static boolean createDBAdminUser() {
        log.entering(AlphaServer.class.getName(), "createDBAdminUser()");
        // For any type other than HSQLDB, nothing is done and true is returned. The statement runs
        // on the connection main opened as sa.
        String dbType = ppServer.getProperty("db.type", null);
        if (dbType.equalsIgnoreCase("hsqldb")) {
            SqlCommand sqlc;
            try {
                sqlc = new SqlCommand(dbConnection, 0, "", 0L);
                // The password comes from db.pass in ppDB, which main has set to the admin
                // password before calling.
                sqlc.execute("create user dbadmin password " + toSqlStringLiteral(ppDB.getProperty("db.pass")) + " ADMIN");
            }
            catch (Exception e) {
                log.throwing(AlphaServer.class.getName(), "createDBAdminUser()", e);
                // Only a failed CREATE USER yields false, and main then exits without marking the
                // database as initialized.
                return false;
            }
            log.info("User dbadmin created successfull");
            try {
                // HSQLDB does not drop the connected user, so sa is dropped on a connection as
                // dbadmin, whose login main has already put into ppDB.
                dbConnection.close();
                dbConnection = DBConnection.getInstance(ppDB);
                sqlc = new SqlCommand(dbConnection, 0, "", 0L);
                sqlc.execute("drop user sa");
            }
            catch (Exception e) {
                // A failure to drop sa is only logged, and the method still returns true with
                // dbConnection now logged in as dbadmin.
                log.throwing(AlphaServer.class.getName(), "createDBAdminUser()", e);
            }
        }
        log.exiting(AlphaServer.class.getName(), "createDBAdminUser()");
        return true;
    }

    /**
     * Setzt das Passwort des Datenbank-Admins neu
     */
    public static void updateDBAdminPassword(String password) throws SQLException {
        log.entering(AlphaServer.class.getName(), "updateDBAdminPassword(..)");
        SqlCommand sqlc;
        String dbType = ppServer.getProperty("db.type", null);
        if (dbType.equalsIgnoreCase("hsqldb")) {
            // Other database types leave the password unchanged and raise nothing. This uses the
            // shared dbConnection, so main must have opened it.
            sqlc = new SqlCommand(dbConnection, 0, "", 0L);
            // HSQLDB does not drop the connected user, so dbadmin's password is changed in place.
            // A failure reaches the caller. The password passes through toSqlStringLiteral, so a
            // quote inside it cannot end the literal early.
            sqlc.execute("ALTER USER dbadmin SET PASSWORD " + toSqlStringLiteral(password));
        }
        log.exiting(AlphaServer.class.getName(), "updateDBAdminPassword(..)");
    }

    /**
     * Quotes a value as an SQL string literal, doubling embedded quotes
     */
    private static String toSqlStringLiteral(String value) {
        // For example, O'Brien becomes 'O''Brien', and a null value becomes 'null' through
        // String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Liefert die maximale Benutzeranzahl fuer eine Position im Lizenzschluessel
     */
    private static int getMaxNumUsers(int keyIndex) {
        int n;
        // A 99 from the key table becomes 999999999. An absent or invalid key passes
        // Integer.MAX_VALUE through unchanged.
        if ((n = getMaxNumUsersFromKeyFile(baseDir, keyIndex)) == 99) {
            n = 999999999;
        }
        return n;
    }

    private static void printHelp() {
        // Lines are ended with the platform line separator rather than CRLF.
        String os = System.getProperty("line.separator");
        StringBuffer str = new StringBuffer();
        str.append("alphaserver [options]" + os);
        str.append("Options: " + os);
        str.append("  -help, -hour              print this message" + os);
        str.append("  -basedir <path>        set the basepath for the server" + os);
        System.out.println(str.toString());
    }

    /**
     * Prueft online, ob eine neue Version verfuegbar ist
     */
    private static void checkOnlineVersion() {
        // The check is throttled through PropertyStore. VersCheckNext holds the next check date as
        // eight digits, parsed below as year, month and day. The call returns early only while
        // that date is after today and an available version is already stored.
        PropertyStore ps = PropertyStore.getInstance();

        DateTime dt = new DateTime(-12);
        String msCheckNext, now = dt.toString(7).substring(0, 8);
        // A plain string comparison orders these dates because both are eight-digit strings.
        if (((msCheckNext = ps.getProperty("0", "main", "VersCheckNext", now)).compareTo(now) > 0) &&
                (ps.getProperty("0", "main", "VersAvailable", "").length() > 0)) {
            return;
        }

        String msServerId = null;

        // A server id is generated once and stored, so later checks send the same id.
        if ((msServerId = ps.getProperty("0", "main", "ServerId")) == null) {
            msServerId = "" + Tools.getUniqueId();
            ps.setProperty("0", "main", "ServerId", msServerId);
        }
        try {
            getPluginDataset("AdminSQLPlugin");

            URL url;
            url = new URL("http://updates.example/updateinfo/index.php");
            URLConnection urlConnection = url.openConnection();
            // we need to write to it
            urlConnection.setDoOutput(true);

            OutputStream outs = urlConnection.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(outs);
            OutputStreamWriter writer = new OutputStreamWriter(bos, "8859_1");
            // The request body joins with '#' the first 13 characters of the version, the server
            // id, the user limit at key index 1 and a trailing 0. A version shorter than 13
            // characters makes substring throw, and the check fails.
            writer.write("&version=" + getVersion().substring(0, 13) + "#" + msServerId + "#" + Integer.toString(getMaxNumUsers(1)) + "#" + 0);
            writer.flush();
            writer.close();

            DataInputStream data = new DataInputStream(urlConnection.getInputStream());
            String line = "";
            int y;
            char ch;

            // Every byte read is appended as a character, except '~'.
            while ((y = data.read()) >= 0) { // Read single chars
                ch = (char) y;
                if (ch != '~') {
                    line += ch;
                }
            }
            data.close();
            // The reply is read as version#days#: the text before the first '#' is the available
            // version, and the number between the first and last '#' is the number of days until
            // the next check. For example, "6.2#7#" gives version 6.2 and 7 days.
            int dp = line.indexOf('#');
            String msVersAvailable = line.substring(0, dp);
            int days = Integer.parseInt((line.substring(dp + 1, line.lastIndexOf('#'))));
            int y1 = Integer.parseInt(now.substring(0, 4)),
                    m1 = Integer.parseInt(now.substring(4, 6)),
                    d1 = Integer.parseInt(now.substring(6, 8));

            // The day count is added to today's day of the month. A sum above 31 becomes day 1 of
            // the next month, and month 12 rolls over to month 1 of the next year. For example,
            // day 28 plus 7 gives 35, which becomes day 1.
            days = d1 + days;

            if (days > 31) {
                days = 1;
                if (++m1 > 12) {
                    m1 = 1;
                    y1 += 1;
                }
            }
            // Month and day are zero-padded so the stored value keeps eight digits. For example,
            // month 3 and day 5 give the digits 0305 after the year.
            ps.setProperty("0", "main", "VersCheckNext", "" + y1 + ((m1 > 9) ? "" + m1 : "0" + m1) + ((days > 9) ? "" + days : "0" + days));
            ps.setProperty("0", "main", "VersAvailable", msVersAvailable);
        }
        catch (Exception e) {
            // Network and parsing failures, such as a reply without '#', are logged, and the
            // stored check dates stay as they were, so the next scheduled call tries again.
            log.info("Warning: Online version check failed: " + e.getMessage());
        }
    }

    /**
     * Extract parameters from commandline and start the server
     *
     * @param argv
     */
    public static void main(String[] argv) {
        Boolean logFileUsed;
        File dir = new File(".");

        // Extract baseDir from arguments
        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            if (arg.equals("-basedir")) {
                if (!(dir = new File(argv[i + 1])).isDirectory()) {
                    throw new ServerException("Homedir not valid");
                }
                dir = new File(dir.getAbsolutePath());
                i++;
            }
            else if (arg.equals("-help") || arg.equals("-hour")) {
                printHelp();
                return;
            }
        }

        try {
            // This canonical path is what the logging setup, the properties, the plugins and the
            // key search use.
            baseDir = dir.getCanonicalFile().getPath();
        }
        catch (IOException ioe) {
            System.out.println("Can't resolve servers basedir: "+dir.toString());
        }

        String logProp;
        logProp = null;
        logFileUsed = false;
        //------ setup logging ------
        try {
            // logging.properties is looked for only in baseDir. If it is missing or unreadable,
            // the JDK's default logging configuration stays in effect.
            logProp = baseDir + File.separator + "logging.properties";
            File logProps = new File(logProp);
            InputStream in = new FileInputStream(logProps);
            LogManager.getLogManager().readConfiguration(in);
            in.close();
            logFileUsed = true;
        }
        catch (Exception e) {
            logFileUsed = false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        String startline = "============ AlphaServer " + getVersion() + " - start time: " + sdf.format(new Date()) + " ============";

        log.info(startline);
        log.info("AlphaServer is running on: " + System.getProperty("os.name"));

        String javaVer = System.getProperty("java.version");
        log.info("Java version found: " + javaVer);
        // The running Java version is compared with "1.5" as a string, and a smaller value exits.
        if (javaVer.compareTo("1.5") < 0) {
            System.out.println("Fatal error: Java version " + javaVer + " found.\n  AlphaServer requires JDK/JRE version 1.5 or above to be installed! AlphaServer stopped!");
            System.exit(1);
        }

        log.info("Server base: " + baseDir);

        if (logFileUsed) {
            log.info("Found logging properties: " + logProp);
        }
        else {
            log.info("No logging properties found " + logProp);
        }

        String dbHost, dbType;
        boolean initDatabase;

        // Must come after baseDir is set, since loadProperties stores baseDir as server.basedir.
        loadProperties();
        // Get all server properties
        ppServer = new Properties(ppDB);

        // The first-start block runs when db.initialize converts to true. The default for a
        // missing key is yes.
        initDatabase = Util.toBoolean(ppDB.getProperty("db.initialize", "yes"));
        dbHost = ppServer.getProperty("db.host", null);
        dbType = ppServer.getProperty("db.type", null);
        if (initDatabase) {
            // dbadmin gets the password set in db.pass, "alpha" when there is none
            String dbAdminPass = ppDB.getProperty("db.pass", "alpha");
            // dbType must be set in the properties here. The defaults written on a first start set
            // it to HSQLDB.
            if (dbType.equalsIgnoreCase("HSQLDB")) {
                // As long as the dbadmin user is not set up, this is the default user (compatibility)
                ppDB.setProperty("db.user", "sa");
                ppDB.setProperty("db.pass", "");
            }
            System.out.print("Connection to database with user '" + ppDB.getProperty("db.user") + "'... ");

            try {
                dbConnection = DBConnection.getInstance(ppDB);
                System.out.println("Ok");
            }
            catch (Exception e) {
                System.out.println("Error");
                System.err.println("   Fatal error: Can't establish connection to db-server (host: " + dbHost + ", user: " + ppDB.getProperty("db.user") + ")!");
                e.printStackTrace();
                System.exit(-1);
            }

            // For HSQLDB, the login properties switch to dbadmin before createDBAdminUser runs,
            // because it reconnects with them to drop sa.
            try {
                if (dbType.equalsIgnoreCase("hsqldb")) {
                    // Create an admin user named 'dbadmin'
                    ppDB.setProperty("db.user", "dbadmin");
                    ppDB.setProperty("db.pass", dbAdminPass);
                    if (!createDBAdminUser()) {
                        throw new ServerException("user dbadmin not created");
                    }
                }

                // Closes whichever connection is current: the first one for other database types,
                // or the dbadmin connection made inside createDBAdminUser.
                dbConnection.close();
            }
            catch (Exception e) {
                // db.initialize stays as it is, so the next start tries again
                System.out.println("Error creating DBUser: " + e.getMessage());
                System.exit(-1);
            }
            // Do not initialize database again
            ppDB.setProperty("db.initialize", "done");
            try {
                storeDBProperties();
            }
            catch (IOException e) {
                System.out.println("Unable to store properties: " + e.getMessage());
            }
        }
        try {
            // This connection is used for the rest of the run. PropertyStore setup happens only on
            // a first start.
            dbConnection = DBConnection.getInstance(ppDB);
            if (initDatabase) {
                PropertyStore.setup(dbConnection);
            }

        }
        catch (Exception e) {
            System.out.println("Fatal error: Can't establish connection to db-server (host: " + dbHost + ", user: " + ppDB.getProperty("db.user") + ")!");
            e.printStackTrace();
            System.exit(-1);
        }
        // Fills the static plugin list; the instance itself is not kept.
        new AlphaServer();
        // Each limit reads a different character of the licence key. The first call also searches
        // for and reads the key file.
        ppServer.setProperty("MaxNumUsers", "" + getMaxNumUsers(1));
        ppServer.setProperty("MaxNumUsers.calendar", "" + getMaxNumUsers(0));
        ppServer.setProperty("MaxNumUsers.todo", "" + getMaxNumUsers(20));
        ppServer.setProperty("MaxNumUsers.address", "" + getMaxNumUsers(22));
        ppServer.setProperty("MaxNumUsers.email", "" + getMaxNumUsers(2));
        ppServer.setProperty("MaxNumUsers.chat", "" + getMaxNumUsers(12));
        if (licenceNo == null) {
            log.info("No license key found!");
        }
        else {
            log.info("License key found: " + licenceNo);
        }
        PropertyStore.getInstance(ppServer);

        // Begin checking for updates
        final boolean dbInitialize = initDatabase;

        // Background maintenance thread. Its fields are set when it is created, so hour starts at
        // the startup hour.
        new Thread(Thread.currentThread()) {

            public String dbType;
            public int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            {
                this.dbType = ppServer.getProperty("db.type", null);
            }

            public final void run() {
                while (true) {
                    try {
                        // On a first start, the version check runs at once, before the first
                        // sleep. Otherwise the first check waits an hour.
                        if (dbInitialize) {
                            checkForUpdates();
                        }
                        // Sleep every hour
                        sleep(3600000L);

                        // Checkpoint HSQLDB regularly
                        if (dbType.equalsIgnoreCase("hsqldb")) {
                            checkpoint();
                        }
                        // hour is counted up once per pass and never reset, so every third pass
                        // runs the check, about eight times in 24 hours. It counts passes from the
                        // startup hour and does not follow the clock.
                        if ((hour % 3) == 0) { // check 8 times a day
                            checkForUpdates();

                        }

                    }
                    catch (Exception e) {
                        // Any exception, including an interrupt during sleep, is logged, and the
                        // loop carries on.
                        getLogger().log(Level.WARNING, "Exception", e);
                    }
                    hour++;
                }
            }
        }.start();
        // Each plugin gets the shared connection and its dataset. Only plugins whose names contain
        // FilterServerPlugin or ChatServerPlugin after the first character are activated here.
        for (int i = 0; i < plugins.size(); i++) {
            PluginDataset pd = (PluginDataset) plugins.elementAt(i);
            try {
                pd.getPluginClass();
                AbstractAlphaServerPlugin ap = (AbstractAlphaServerPlugin) pd.getInstance();
                ap.setDBConnection(dbConnection);
                ap.setPluginDataset(pd);
                if (pd.getName().indexOf("ServerPlugin") > 0) {
                    if (pd.getName().indexOf("FilterServerPlugin") > 0 ||
                            pd.getName().indexOf("ChatServerPlugin") > 0) {
                        ap.activate(null, baseDir);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Synchronizer gets the same ppServer that the listeners use.
        new Thread(new Synchronizer(ppServer)).start();

        log.info("AlphaServer will connecting to database on " + dbHost + "...");
        // Start a server listener for each configured port
        String ports = "";
        String sPort;
        int port, pIndex = 1;

        // Ports are read from server.port, server.port2, server.port3 and so on until a key is
        // missing or empty. For example, server.port=2626 and server.port2=2627 start two
        // listeners and log "2626, 2627". A non-numeric value throws NumberFormatException and
        // stops main there.
        while ((sPort = ppDB.getProperty("server.port" + ((pIndex == 1) ? "" : "" + pIndex), "")).length() > 0) {
            ServerListener tl;
            port = Integer.parseInt(sPort);
            tl = new ServerListener(plugins, baseDir, ppServer, port);
            new Thread(tl).start();

            if (pIndex > 1) {
                ports += ", ";
            }
            ports += port;
            pIndex++;
        }

        // Start SSL Server Listener
        int ssl_port = Integer.parseInt(ppServer.getProperty("server.ssl.port", "-1"));
        // The SSL listener starts only when server.ssl.port is set to a value other than -1.
        if (ssl_port != -1) {
            SslServerListener sl = new SslServerListener(plugins, baseDir, ppServer);
            new Thread(sl).start();
            ports += (ports.length() > 0 ? " and " : "") + "SSL port " + ssl_port;
        }

        log.info("AlphaServer is listening to port " + ports + ".");
    }

    /**
     * Called by the maintenance thread; it runs the online version check.
     */
    public static void checkForUpdates() {
        checkOnlineVersion();
    }

    public static Logger getLogger() {
        return AlphaServer.log;
    }
}
