/*
 * Serves one client request per thread: start() holds the caller until fewer requests are running
 * than the configured limit, then run() reads a "<csp" line carrying the session id and a second
 * line whose leading tag selects a plugin. A new plugin instance gets the request text, including
 * any body lines up to the closing tag, and its answer is written back wrapped in a csp element.
 * Static state is shared by every thread: one authority plugin for session lookups, the list of
 * running request ids, the last ten request times and the peak parallel count. A request id marked
 * done in its session is skipped when it arrives again, and each finished request updates the
 * timing statistics.
 */
package com.galvavo.alphaserver;

import com.galvavo.lib.util.Console;
import com.galvavo.libalphasi.IAlphaConstants;
import com.galvavo.libsi.xml.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 *
 * The <CODE>AlphaServerThread</CODE> handels the requests from every network
 *
<PRE>
     ||
    ||----------------------------------------
   || /   /   /   /   /   /   /   /   /   /  |
  ||   ___________________                   |
 ||   |                   |                  |
 |    |  <Request>        |   <Response>     |
 |    |                   |  -------------   |
 |    |  Request          |                  |
 |    |  --->             |                  |
 |    |                   |                  |
 |    |              <--  |   Response       |
 |    |                   |                  |
 |    |  AlphaServerThread|                  |
 |    |___________________|                  |
 || /   /   /   /   /   /   /   /   /   /   ||
   ||_________________________________________|
    ||                                   ||
</PRE>
 *  Die Steuerung aller Plugins wird hier realisiert. Alle beim Server registrierte Plugins
 *  liegen im Vector plugins.
 * Enthält alle Basisklassendaten.
 */
public class AlphaServerThread extends Thread implements IAlphaConstants{

    /**
     * Fallback limit on concurrent requests, used when "server.maxthreads" is absent or not an
     * integer.
     */
    public final static int DEFAULTMAXTHREADS = 3;

    /**
     * The connection this thread serves; run closes it when a request succeeds and again in its
     * exception handler.
     */
    public Socket socket;
    private Properties serverProperties;
    private Vector plugins;
    private String serverBaseDir;
    /**
     * Request id text from the second protocol line; it stays "ERR" until parsed and is the exact
     * value added to and removed from runningPIds.
     */
    private String pIdText = "ERR";
    /**
     * Stays -1 until the pid text has been parsed as a number.
     */
    private long pId = -1;
    /**
     * Taken from the sid attribute of the opening csp line; -1 means the request carried no
     * session.
     */
    private long sessionId;
    /**
     * Shared by all threads and created by the first constructor that finds a dataset tagged
     * "authority"; the thread reference it is given is that first thread.
     */
    private static AuthorityPlugin authorityPlugin = null;
    /**
     * Ids of requests currently past their second protocol line; start compares its size against
     * the thread limit.
     */
    private static Vector runningPIds = new Vector();
    /**
     * Set in start and reset just before the thread really starts, so a request's measured time
     * leaves out queueing.
     */
    private long startTime = 0;
    private static final Logger logger = Logger.getLogger(AlphaServerThread.class.getName());
    /**
     * The ten most recent request durations in ms, oldest at index 0; slots stay 0 until ten
     * requests have been recorded.
     */
    private static long[] threadTimes = new long[10];
    /**
     * Highest parallel count seen since getMaxNumParallelThreads last read it.
     */
    private static int maxParallelThreads = 0;

    /**
     * Alle benötigten Basisklassendaten werden geladen, die Plugins werden hereingereicht.
     * Hier ist der Eintrittspunkt für alle Requests.
    *
    */
    public AlphaServerThread( Vector plugins, String serverBaseDir, Socket socket, Properties serverProperties ) {
        logger.entering( AlphaServerThread.class.getName(), "AlphaServerThread(..)");
        // Alle verfügbaren Plugins anlegen
        this.plugins = plugins;
        // Basisverzeichnis auf dem Server
        this.serverBaseDir = serverBaseDir;
        // Hinterlegen des aktuellen Sockets des Servers
        this.socket = socket;
        // Server Konfiguration
        this.serverProperties = serverProperties;

        // Sessionmanagement
        if ( authorityPlugin == null ) {
            // Runs only while no authority plugin exists yet; the loop does not stop at a match,
            // so with several "authority" datasets the last one instantiated is kept.
            for (int i=0; i<plugins.size(); i++) {
                PluginDataset pluginDataset;
                pluginDataset = (PluginDataset)plugins.elementAt(i);
                if (pluginDataset.getTag().equals("authority")) {
                    Class pluginClass = pluginDataset.getPluginClass();
                    try {
                    	authorityPlugin = (AuthorityPlugin)pluginClass.newInstance();
                    	((AbstractAlphaServerPlugin)authorityPlugin).setPluginDataset(pluginDataset);
                    	((AbstractAlphaServerPlugin)authorityPlugin).setAlphaServerThread(this);
                    } catch (Exception e) {
                    	// If creation fails before the assignment, the field stays null and the
                    	// next constructed thread searches again.
                    	e.printStackTrace();
                	}
                }
            }
        }
        logger.exiting( AlphaServerThread.class.getName(), "AlphaServerThread(..)");
    }

    /**
     * Resolves the client through the authority plugin; the plugin's -1 for an unknown session
     * becomes a ServerException.
     */
    public long getClient() throws ServerException {
        long clientId = authorityPlugin.getClient(sessionId);
        if (clientId == -1) {
            throw new ServerException( "no valid session" );
        }
        return clientId;
    }

    public String getServerBaseDir() {
        return serverBaseDir;
    }

    /**
     * Unlike getClient, the plugin's answer is passed on unchecked, including -1.
     */
    public long getUserId() {
        return authorityPlugin.getUserId(sessionId);
    }

    public long getSessionId() {
        return sessionId;
    }

	/**
	 * A request without a session (-1) yields null, while a session id missing from the active
	 * list throws instead. The lookup is a linear scan matching lSessionId.
	 */
	public synchronized SessionDataset getSession() {
        logger.entering( AlphaServerThread.class.getName(), "getSession()", ""+sessionId);
        if ( sessionId == -1) {
            logger.exiting( AlphaServerThread.class.getName(), "getSession()", "New session");
            return null;
        }

        Vector activeSessions = Sessions.getInstance().getActiveSessions();
        for( int i=0; i<activeSessions.size(); i++ ) {

            if ( ((SessionDataset)activeSessions.elementAt(i)).lSessionId == sessionId ) {
                logger.exiting( AlphaServerThread.class.getName(), "getSession()" );
                return (SessionDataset)activeSessions.elementAt(i);
            }
        }

        ServerException se = new ServerException ("Session "+sessionId+" not found!");
        logger.throwing( AlphaServerThread.class.getName(), "getSession()", se );
        throw se;
	}

    public Vector getPlugins() {
        return plugins;
    }

    public String getClientAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public Properties getServerProperties() {
        return serverProperties;
    }

    /**
     * Returns null for a key that is not configured, as Properties.getProperty does.
     */
    public String getServerProperty( String key ) {
        return serverProperties.getProperty( key );
    }

    /**
     * Called at the start of run before the socket is read.
     */
    public void init() throws ServerException {
        // nothing to do
    }

    /**
     * Runs on the accepting thread, not on this one, so waiting here holds back the accept loop
     * until this request may start.
     */
    public void start() {
        int maxThreads;

        try {
            // For example "5" gives 5, "abc" falls back to 3, and a missing key uses the default
            // text "3".
            maxThreads = Integer.parseInt( serverProperties.getProperty( "server.maxthreads", ""+DEFAULTMAXTHREADS ) );
        } catch (NumberFormatException nfe) {
            maxThreads = DEFAULTMAXTHREADS;
        }

        startTime = System.currentTimeMillis();

        /*
        * Falls schon zuviele Threads laufen, wartet der Server, bis ein
        * Thread beendet wurde.
        * Dauert das Warten länger als 60 Sek., wird das Limit schrittweise
        * erhöht, bis der Thread starten darf.
        */
        if (runningPIds.size() >= maxThreads) {
            logger.info( "Waiting (to many requests running)... "+runningPIdsText());
            // Polls every 100 ms. After 60 s since startTime each poll raises the local limit by
            // one, so with limit 3 and 3 running, at about 60.1 s the limit becomes 4 and the loop
            // ends.
            while (runningPIds.size() >= maxThreads) {
                try {
                    // sleep is static and pauses the calling thread, which here is the caller of
                    // start.
                    this.sleep(100);
                } catch (Exception e) {
                }
                if (System.currentTimeMillis() - startTime > 60000) {
                    maxThreads++;
                }
            }
            logger.info( "Waiting... done (waited "+(System.currentTimeMillis() - startTime)+"ms). Now resuming...");
        }

        // Restarted so the recorded request time excludes the time spent waiting above.
        startTime = System.currentTimeMillis();
        // Only from here does run execute on the new thread.
        super.start();
    }

    /**
    * Liest den Request, ruft das zuständige Plugin auf und schreibt die Antwort.
    */
    public void run() {

        // The logged socket type comes only from the "server.socket.type" property, not from the
        // socket itself.
        logger.entering( AlphaServerThread.class.getName(), "run()" );
        logger.info("Accepted socket type is: " + ((serverProperties.getProperty("server.socket.type", "Default").equals("SSL")) ? "SSL" : "Default"));
        // Aufbau der Verbindung.
        this.init();
        // Set to false for server-state reads, which are then left out of the peak parallel count.
        boolean logPId = true;
        try {
            // A readLine that waits longer than 60 s throws SocketTimeoutException, handled by the
            // outer catch that closes the socket.
            socket.setSoTimeout( 60000 );

            InputStream inputStream;
            inputStream  = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            logger.finer( "Parsing input stream" );
            BufferedReader dis = new BufferedReader(new InputStreamReader( inputStream ));
            BufferedWriter dos = new BufferedWriter( new OutputStreamWriter(outputStream ) );

            // The first line must start with "<csp"; its sid attribute names the session.
            String requestLine;
            // Welcher Request?
            requestLine = dis.readLine();
            logger.finer( requestLine );
            if (requestLine == null) {
                logger.finer( "Socket-Error." );
                socket.close();
                ServerException se = new ServerException ("Socket-Error");
                logger.throwing( AlphaServerThread.class.getName(), "run()", se );
                throw( se );
            } else {
                logger.finest( "First protocol line: " + requestLine );
                if ( requestLine.startsWith( "<csp" )  ) {
                    String sid = Util.getParam( requestLine, "sid");
                    if (sid.length() > 0) {
                        // A non-numeric sid throws NumberFormatException, which ends in the outer
                        // handler and closes the socket without an answer.
                        sessionId = Long.parseLong( sid );
                    } else {
                        logger.fine("INFO: No sessionId found: "+requestLine);
                        sessionId = -1;
                    }
                    // Called with -1 as well when the request has no session.
                    Sessions.getInstance().updateSessions( sessionId );
                } else {
                    dos.write("Error: No valid <csp>.");
                    dos.flush();
                    socket.close();
                    ServerException se = new ServerException ("Protocol error, protocol does not start with <csp> tag");
                    logger.throwing( AlphaServerThread.class.getName(), "run()", se );
                    throw ( se );
                }
            }

            requestLine = dis.readLine();
            // indexOf greater than 0 means the text occurs after the first character; a missing
            // second line leaves requestLine null and this throws into the outer handler.
            logPId = requestLine.indexOf( "read.serverstate" ) > 0 ? false :true;
            pIdText = Util.getParam( requestLine, "pid");
            this.setName( "AlphaServerThread#run() PId: "+pIdText );
            // The text is registered before parsing, so a non-numeric pid still enters the list
            // and is removed again during cleanup.
            runningPIds.addElement( pIdText );
            pId = Long.parseLong( pIdText );

            final Calendar MINDATE = Calendar.getInstance();
            // Built from the current date; for example with day of year 10, day of month 10 and
            // day of week 3 the product is 12*16*10 = 1920, giving 2147483647 - 1920.
            final long VALIDSESSIONVALUE = Integer.MAX_VALUE - ((MINDATE.get(Calendar.DAY_OF_YEAR)+2) * (MINDATE.get(Calendar.DAY_OF_MONTH)+6) * (MINDATE.get( Calendar.DAY_OF_WEEK)+7));
            // Only pids other than Integer.MAX_VALUE and the date value are checked against the
            // session's done list; a repeat is logged and gets no response.
            if ( pId != Integer.MAX_VALUE && pId != VALIDSESSIONVALUE && this.getSession().isPIdDone(pId) ) {
                logger.fine("PId "+pId+" already done. So ignored.");
            } else {
                StringBuffer req = new StringBuffer();
                logger.info( "--PId "+ pIdText + sessionInfo(pId) + requestLine);

                req.append( requestLine+"\n" );

                // The text between the first character and the first space, so "<mail pid='4'>"
                // gives "mail"; a line without a space makes indexOf -1 and substring throws.
                String tag = requestLine.substring(1, requestLine.indexOf(" ")); // <PLUGIN id='1' --> PLUGIN
                logger.finest( "Found tag: "+tag );
                AbstractAlphaServerPlugin plugin = null;
                // Pluginlokalisierung
                for (int i=0; i<plugins.size(); i++ ) {
                    // The first dataset whose tag matches wins; every request gets a fresh plugin
                    // instance bound to this thread and its pid.
                    PluginDataset pluginDataset;
                    pluginDataset = (PluginDataset)plugins.elementAt(i);
                    if (pluginDataset.getTag().equals( tag )) {
                        Class pluginClass = pluginDataset.getPluginClass();
                        // Erzeugen des Plugins
                        plugin = (AbstractAlphaServerPlugin) pluginClass.newInstance();
                        plugin.setPluginDataset( pluginDataset );
                        plugin.setAlphaServerThread( this ); /* pass this thread and its data to the plugin */
                        plugin.setPId( pIdText );
                        break;
                    }
                }

                // An unknown tag closes both streams and the socket, so the client gets no reply.
                if ( plugin == null ) {
                    inputStream.close();
                    outputStream.close();
                    socket.close();
                    ServerException se = new ServerException ("Error: Plugin für tag "+tag+" nicht definiert.");
                    logger.throwing( AlphaServerThread.class.getName(), "run()", se );
                    throw ( se );
                }
                logger.finest( "Found a valid plugin: "+plugin.getPluginName()+" for tag: "+tag );

                /*
                * Hat der Request einen Datenteil, wird er an dieser Stelle eingelesen, bis er zu Ende ist
                * (wird erkannt an </TAG>)
                */
                if ( !requestLine.endsWith("/>") ) {
                    // Lines are collected until one exactly equals "</tag>" or the stream ends;
                    // the closing line is kept in the request, and surrounding whitespace prevents
                    // a match.
                    String s;
                    while( (s=dis.readLine()) != null ) {
                        if ( s.equals("</"+tag+">")) {
                            logger.finest( "Closing tag: "+s);
                            req.append( s+"\n" );
                            break;
                        } else {
                            logger.finest( "CData line:    "+s);
                            req.append( s+"\n" );
                        }
                    }
                } else {
                    logger.finer( "Found closing slash");
                }
                plugin.setData( req );

                try {
                    // The result is discarded and any exception ignored, so a missing session does
                    // not stop the request here.
                    Sessions.getInstance().getSession( sessionId );
                } catch (Exception e) {
                }

                String response = null;
                try {
                    // Aufruf der Aktion, interlesen der Dokumente
                    logger.finer( "Calling " + plugin.getPluginName()+ ".activate(..)." );
                    // The plugin also receives the socket; a null return means nothing is written
                    // by this thread.
                    response = plugin.activate( socket, req.toString() );
                    logger.finer( "Calling " + plugin.getPluginName()+ ".activate(..) done." );
                    logger.finest( " -> Calling result:\n" + response );
                } catch (ServerException e) {
                    // Only ServerException is rewrapped with the plugin name; other exceptions
                    // pass to the outer handler.
                    socket.close();
                    ServerException se = new ServerException ("Plugin "+plugin.getPluginName()+" error occured: "+e.getMessage() );
                    logger.throwing( AlphaServerThread.class.getName(), "run()", se );
                    throw ( se );
                }
                // eigentliche Antwort
                if ( response != null ) {
                    String responseMsg;
                    // With sid 42 the reply is "<csp version=\"1.0\" sid=\"42\">\n" + response +
                    // "</csp>\n"; any newline before "</csp>" must come from the plugin's
                    // response.
                    responseMsg = "<csp version=\"1.0\" sid=\""+sessionId+"\">\n";
                    responseMsg+= response+ "</csp>\n";
                    Console.println( "----[AlphaServerThread] Response:\n"+responseMsg+"----\n\n\n" );
                    // Schreiben der Antwort auf Socket
                    dos.write( responseMsg );
                    dos.flush();
                }
            }
            //
            // Alles OK => Rücksprung
            //
            inputStream.close();
            // Marking the pid done happens after the connection is closed; without a session
            // nothing is marked.
            outputStream.close();
            socket.close();
            if ( this.getSession() != null )
            	this.getSession().setPIdDone(pId);
        } catch (Exception e) {
            // Every failure above ends here: it is logged, the socket is closed and no reply is
            // sent.
            logger.throwing( AlphaServerThread.class.getName(), "run()", e );
            // a refused request gets no answer, but its connection is closed
            try {
                socket.close();
            } catch (Exception ce) {
            }
        }
        //
        // Threadcount aufräumen
        //
        runningPIds.removeElement( pIdText );
        // Counted after this request's id was removed, so it is the number of other requests still
        // running.
        int threadBeforeNum = runningPIds.size();
        String runningRequestsText = runningPIdsText();
        String requestsText;
        if( threadBeforeNum == 1 ) {
            requestsText = "request is still running";
        } else {
            requestsText = "requests are still running";
        }
        boolean requestFinished = false;
        try {
            // A pid of Integer.MAX_VALUE or one marked done counts as finished; if the session
            // lookup throws, the failure branch below logs instead, and otherwise nothing is
            // recorded.
            if (pId == Integer.MAX_VALUE || this.getSession().isPIdDone(pId)) {
                long requestTime = System.currentTimeMillis() - startTime;
                recordThreadTime( requestTime );
                // With 2 other requests running, a normal request records 3 and a server-state
                // read records 2.
                updateMaxParallel( threadBeforeNum+1-( logPId?0:1 ) ); // include this thread
                logger.info( "--PId "+ pIdText + sessionInfo(pId) + "done in "+requestTime+" ms ("+threadBeforeNum+" "+requestsText+runningRequestsText+").");
                requestFinished = true;
            }
		} catch (Exception e) {
            long requestTime = System.currentTimeMillis() - startTime;
            recordThreadTime( requestTime );
            updateMaxParallel( threadBeforeNum+1-( logPId?0:1 ) ); // include this thread
            logger.info( "--PId "+ pIdText + sessionInfo(pId) + "failed in "+requestTime+" ms ("+threadBeforeNum+" "+requestsText+runningRequestsText+").");
		}

        logger.exiting( AlphaServerThread.class.getName(), "run()", Boolean.valueOf( requestFinished ) );
    }

    /**
     * Keeps only the largest count passed in since the last read.
     */
    private static void updateMaxParallel( int newMax ) {
        if( newMax > maxParallelThreads ) {
            maxParallelThreads = newMax;
        }
    }

    /**
     * Produces text such as " [4, 7]", or " []" when nothing is running.
     */
    private static String runningPIdsText() {
        String runningRequestsText = " [";
        // the list's lock keeps other threads from changing it while it is read
        synchronized (runningPIds) {
            int size = runningPIds.size();
            for( int j=0; j<size; j++ ){
                runningRequestsText += (String)runningPIds.elementAt( j );
                if ( j<runningPIds.size()-1) {
                    runningRequestsText += ", ";
                }
            }
        }
        runningRequestsText += "]";
        return runningRequestsText;
    }

    /**
     * Gets the number of running threads.
     */
    public static int getNumRunnungThreads() {
        // Counts requests registered in run, not those still waiting in start.
        return runningPIds.size();
    }

    /**
     * Gets the maximum number of parallel threads.
     * NOTE: Resets this value to 0.
     */
    public static int getMaxNumParallelThreads() {
        // A caller that polls at intervals therefore gets the peak for each interval.
        int max = maxParallelThreads;
        maxParallelThreads = 0;
        return max;
    }

    /**
     * Builds the log fragment naming the session, or explaining why none could be shown.
     */
    private String sessionInfo( long pId ) {
        String sessionInfo;
        try {
            // Keeps the characters from index 12 on, so a 15-digit id shows its last 3; a shorter
            // id such as -1 throws and selects one of the texts below.
            sessionInfo = " (SId: ..." +Long.toString( this.getSessionId() ).substring( 12 )+ ") ";
        } catch (Exception e) {
            if ( pId == Integer.MAX_VALUE) {
                sessionInfo = " (new session) ";
            } else {
                sessionInfo = " (unknown session) ";
            }
        }
        return sessionInfo;
    }

    /**
     * Protokolliert die Thread-Zeit
     */
    private static synchronized void recordThreadTime( long l ) {
        // Shifts every entry one slot toward index 0, dropping the oldest and freeing slot 9 for
        // the new value.
        for( int i=0; i<9; i++ ) {
            threadTimes[i] = threadTimes[i+1];
        }
        threadTimes[9] = l;
    }

    /**
     * Gibt die durchschnittliche Threadzeit der letzten 10 Requests zurück
     */
    public static long getAverageThreadTime() {
        // The sum is always divided by 10, so before ten requests the empty slots count as 0; a
        // single 500 ms request gives 50.
        long avg = 0;
        for( int i=0; i<10; i++ ) {
            avg += threadTimes[i];
        }
        return avg/10;
    }
}
