/*
 * Copies the distribution into a temporary home, writes alphaserver.properties, starts HSQLDB and
 * the server as child processes, and talks to them over the csp socket protocol and JDBC. The
 * constructor must run first because it copies the files and, for HSQLDB, starts the database. set
 * then edits the properties before start launches the server, which appends to server.out, where
 * start, output and the tests look for log lines. Every started process is kept in processes, so
 * close can end them all and then delete the home. connect and sql read the db.* keys back from
 * the file, so they follow whatever set last wrote.
 */
package com.galvavo.alphaserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Runs the built distribution the way a user does: a copy of target/alphaserver in a temp folder,
 * an HSQLDB 1.8 server and alphaserver.jar started from bin/, each in its own process, on free ports.
 */
public class TestServer implements AutoCloseable {
    /**
     * The distribution folder, taken from the alphaserver.dist system property or, by default,
     * alphaserver relative to the working directory.
     */
    public static final File DIST = new File(System.getProperty("alphaserver.dist", "alphaserver"));
    /**
     * The java launcher of the JVM that runs the tests, so the child processes use the same Java.
     */
    public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    public final File home;
    public final File bin;
    /**
     * Field initializers run before the constructor body, so both ports are known when the
     * properties are written there.
     */
    public final int port = freePort();
    public final int dbPort = freePort();
    private final File out;
    private final List<Process> processes = new ArrayList<>();
    /**
     * The process from the latest start, which is the one stop ends.
     */
    private Process server;
    /**
     * Set by startHsqldb and public, so a test can wait for the database process to end.
     */
    public Process hsqldb;
    /**
     * Static and shared, so pids stay unique across all instances in the test JVM; tagged
     * increments it under the class lock.
     */
    private static int nextPid = 1;

    /**
     * A copy of the distribution with alphaserver.properties for a first start; db.type HSQLDB also
     * starts a new HSQLDB server for it.
     */
    public TestServer(String dbType) throws Exception {
        home = Files.createTempDirectory("alphaserver").toFile();
        bin = new File(home, "bin");
        out = new File(home, "server.out");
        // The walk yields each directory before its contents, and Files.copy on a directory
        // creates it empty, so every folder exists before its files are copied; only the root maps
        // to home, which already exists and is skipped.
        try (Stream<Path> files = Files.walk(DIST.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // relativize and resolve map a path under DIST to the same relative path under
                // home, for example DIST/bin/alphaserver.jar to home/bin/alphaserver.jar.
                Path target = home.toPath().resolve(DIST.toPath().relativize(p).toString());
                if (!Files.isDirectory(target)) Files.copy(p, target);
            }
        }
        // server.out exists before any run, so output can read it even before the server has
        // written anything.
        Files.createFile(out.toPath());
        set("db.type", dbType);
        set("db.initialize", "yes");
        set("server.port", "" + port);
        // Only HSQLDB gets default db.* keys and its own database process; for other types the
        // test sets them.
        if (dbType.equals("HSQLDB")) {
            set("db.host", "localhost:" + dbPort);
            set("db.url", "jdbc:hsqldb:hsql://$host$");
            set("db.driver", "org.hsqldb.jdbcDriver");
            set("db.user", "dbadmin");
            set("db.pass", "alpha");
            set("db.name", "alphaagent");
            startHsqldb();
        }
    }

    public TestServer() throws Exception {
        this("HSQLDB");
    }

    public void startHsqldb() throws Exception {
        // Running in bin/, the database path ../db/alphaagent points to the db folder of the home
        // copy; the output goes to hsqldb.out.
        hsqldb = new ProcessBuilder(JAVA, "-cp", "hsqldb-1.8.0.10.jar", "org.hsqldb.Server", "-port", "" + dbPort,
                "-database.0", "file:../db/alphaagent").directory(bin).redirectErrorStream(true)
                .redirectOutput(new File(home, "hsqldb.out")).start();
        processes.add(hsqldb);
        // A socket that connects means HSQLDB accepts connections; failed attempts are retried
        // every 200 ms until waitFor gives up.
        waitFor(() -> {
            try (Socket s = new Socket("localhost", dbPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "HSQLDB server on port " + dbPort);
    }

    public static int freePort() {
        // Port 0 lets the system choose a free port, and the socket closes right away so the child
        // process can bind that port later.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads alphaserver.properties anew on each call; when the file is missing the result is
     * empty.
     */
    public Properties storedProperties() throws IOException {
        Properties p = new Properties();
        File f = new File(home, "alphaserver.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    /** Sets a key in alphaserver.properties. */
    public void set(String key, String value) throws IOException {
        // Reloading first keeps every other key, including any the server changed since the last
        // set, and then the whole set is stored again.
        Properties p = storedProperties();
        p.setProperty(key, value);
        try (OutputStream o = new FileOutputStream(new File(home, "alphaserver.properties"))) {
            p.store(o, null);
        }
    }

    /** Runs java [jvmArgs] -jar alphaserver.jar [args] in bin/; its output goes to server.out. */
    public Process run(List<String> jvmArgs, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(JAVA);
        cmd.addAll(jvmArgs);
        cmd.add("-jar");
        cmd.add("alphaserver.jar");
        cmd.addAll(Arrays.asList(args));
        // appendTo keeps the output of earlier runs, so server.out collects every run in order.
        Process p = new ProcessBuilder(cmd).directory(bin).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
        processes.add(p);
        return p;
    }

    /** Starts the server and waits until it listens. */
    public void start(String... jvmArgs) throws Exception {
        // The current length marks where this run's output begins, so a listening line from an
        // earlier start in the same file does not count.
        int from = output().length();
        server = run(Arrays.asList(jvmArgs));
        waitFor(() -> {
            // A server that exits during start fails at once with its output, instead of waiting
            // the full minute.
            if (!server.isAlive()) throw new AssertionError("Server ended:\n" + output());
            return output().indexOf("AlphaServer is listening", from) >= 0;
        }, "server start");
    }

    public void stop() throws InterruptedException {
        // waitFor makes sure the process has ended before stop returns.
        server.destroy();
        server.waitFor();
    }

    public String output() throws IOException {
        return new String(Files.readAllBytes(out.toPath()));
    }

    public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        // Polls every 200 ms for up to 60 seconds; an exception thrown by the condition ends the
        // wait at once.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (condition.call()) return;
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Sends one csp request and returns the answer, "" when none comes. */
    public static String request(Socket socket, String sid, String request) throws IOException {
        // The given socket, plain or TLS, is closed when the method returns.
        try (Socket s = socket) {
            // The answer ends at end of stream or after 2 seconds of silence, which covers a
            // server that keeps the connection open.
            s.setSoTimeout(2000);
            Writer w = new OutputStreamWriter(s.getOutputStream());
            // Each request starts with a csp header that carries the SID; login requests send an
            // empty SID.
            w.write("<csp version=\"1.0\" sid=\"" + sid + "\">\n" + request);
            w.flush();
            StringBuilder answer = new StringBuilder();
            Reader r = new InputStreamReader(s.getInputStream());
            char[] buf = new char[4096];
            try {
                for (int n; (n = r.read(buf)) > 0; ) answer.append(buf, 0, n);
            } catch (SocketTimeoutException e) {
                // no (further) answer
            }
            return answer.toString();
        }
    }

    public String request(String sid, String request) throws IOException {
        // Each request opens a new connection to the main port.
        return request(new Socket("localhost", port), sid, request);
    }

    /** True when the server closes the connection without an answer; throws when it keeps it open. */
    public boolean closesWithoutAnswer(String sid, String request) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            // The read returns -1 if the server closes, returns a byte if it answers, and throws
            // SocketTimeoutException after 5 seconds if it does neither.
            s.setSoTimeout(5000);
            s.getOutputStream().write(("<csp version=\"1.0\" sid=\"" + sid + "\">\n" + request).getBytes());
            return s.getInputStream().read() < 0;
        }
    }

    /** Sends <tag pid="N" attributes> with the body lines, under a new pid. */
    public String send(String sid, String tag, String attributes, String... lines) throws IOException {
        return request(sid, tagged(tag, attributes, lines));
    }

    public static synchronized String tagged(String tag, String attributes, String... lines) {
        StringBuilder b = new StringBuilder("<" + tag + " pid=\"" + nextPid++ + "\" " + attributes);
        if (lines.length == 0) return b.append("/>\n").toString();
        b.append(">\n");
        for (String line : lines) b.append(line).append('\n');
        return b.append("</").append(tag).append(">\n").toString();
    }

    public static String loginRequest(String login, String password) {
        // The pid is Integer.MAX_VALUE.
        return "<authority pid=\"2147483647\" action=\"requestsid\" version=\"2.5.00\">\nLOGIN:" + login
                + "\nPASSWORD:" + password + "\nCLIENT:1\n</authority>\n";
    }

    /** The SID of the answer, null when it has none. */
    public static String sid(String answer) {
        // Returns the rest of the first line that starts with SID:, so the line SID:abc gives abc.
        for (String line : answer.split("\n")) {
            if (line.startsWith("SID:")) return line.substring(4);
        }
        return null;
    }

    public String login(String login, String password) throws IOException {
        return sid(request("", loginRequest(login, password)));
    }

    public Connection connect(String user, String password) throws Exception {
        Properties p = storedProperties();
        // Loads the driver class named in db.driver before DriverManager looks up the URL.
        Class.forName(p.getProperty("db.driver"));
        // A db.url without $dbname$, as the HSQLDB one, is left unchanged by the second replace.
        String url = p.getProperty("db.url").replace("$host$", p.getProperty("db.host")).replace("$dbname$", p.getProperty("db.name"));
        return DriverManager.getConnection(url, user, password);
    }

    /** Runs an SQL statement as the configured database user; a query gives its first value. */
    public String sql(String sql, Object... params) throws Exception {
        // Connects with db.user and db.pass, the same database login the server uses.
        Properties p = storedProperties();
        try (Connection c = connect(p.getProperty("db.user"), p.getProperty("db.pass"));
             PreparedStatement s = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < params.length; i++) s.setObject(i + 1, params[i]);
            // A statement without a result set returns its update count as text, for example 1 for
            // one inserted row.
            if (!s.execute()) return "" + s.getUpdateCount();
            ResultSet rs = s.getResultSet();
            // A query returns only the first column of the first row as text, or null when there
            // are no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Adds a user of client 1, as the USERS table made by the first login holds them. */
    public void addUser(long uid, String login, String password) throws Exception {
        sql("insert into USERS (CLIENT, UID, USERNAME, PASSWORD, DELETED) values (1, ?, ?, ?, ?)", uid, login, password, false);
    }

    public void close() throws Exception {
        // Processes are ended in the order they started, and only then is the home with its
        // database files removed.
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        try (Stream<Path> files = Files.walk(home.toPath())) {
            // Reverse order deletes files and subfolders before the folders that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
