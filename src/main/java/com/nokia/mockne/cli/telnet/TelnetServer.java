/*
 * Accepts telnet connections on a server socket in a thread of its own and runs each client's
 * command lines by calling static methods found by reflection. Handler classes are scanned for
 * methods marked ExactCommand or RegexCommand, which are stored in two maps keyed by command
 * string or regex. processCommand looks a line's first token up in these maps, binds the method's
 * parameters from the client, the server and the remaining tokens, and invokes it. Quit, shutdown
 * and unknown-command outcomes travel back to the caller as Throwables. shutdown runs hooks and
 * closes the socket, which ends run's accept loop, after which run tells each remaining client to
 * shut down.
 */
package com.nokia.mockne.cli.telnet;

import com.nokia.mockne.cli.telnet.commands.ExactCommand;
import com.nokia.mockne.cli.telnet.commands.RegexCommand;
import com.nokia.mockne.cli.telnet.commands.TelnetCommands;
import com.nokia.mockne.cli.telnet.logging.TelnetLogger;
import com.nokia.mockne.cli.telnet.security.Authenticator;
import com.nokia.mockne.cli.telnet.util.RegexHashMap;
import com.nokia.mockne.util.CommandWrapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class TelnetServer implements Runnable {

    /**
     * Ends the current client session; processCommand throws it at end of input and after a
     * command fails, and since it extends Throwable, catch (Exception) blocks do not swallow it.
     */
    public static class TSQuit extends Throwable {
        private static final long serialVersionUID = 2454180509089281482L;
    }

    /**
     * When a command throws this, processCommand stops the server before passing it on.
     */
    public static class TSShutdown extends Throwable {
        private static final long serialVersionUID = -6021653614217081617L;
    }

    /**
     * Carries the first token of the line that matched no registered command.
     */
    public static class TSUnknownCommand extends Throwable {
        private static final long serialVersionUID = 8418754188601554802L;
        public String command;
        public TSUnknownCommand(String cmd) { command = cmd; }
    }

    public static final int DEFAULT_PORT = 9777;
    public static final int DEFAULT_MAX_CONN = 100;
    public static final int ControlC = 6, ControlD = 4;
    /**
     * Appended by getPrompt after the configured prompt, chosen by the client's admin mode.
     */
    public static final String ADMIN_PROMPT = " # ";
    public static final String USER_PROMPT = " > ";

  //deprecated

    private static TelnetServer instance = null;
    /**
     * Does nothing when the shared instance has not been created yet.
     */
    @Deprecated
    public static void addHandler(Class clazz) { if (instance != null) instance.addCommandHandler(clazz); }
    @Deprecated
    public static TelnetServer instance() throws IOException {
        // Lazily creates and starts the shared instance on DEFAULT_PORT with an empty prompt and a
        // limit of 5 connections.
        if (instance != null) return instance;
        // start(...) already starts the server thread
        start(DEFAULT_PORT, "", 5);
        return instance;
    }
    @Deprecated
    public static void shutdownServer() {
        if (instance == null) { System.err.println("Not running in sungleton mode"); return; }
        instance.shutdown();
    }
    @Deprecated
    public static void start(int port, String prompt, int connLim) throws IOException {
        // Only the first call creates and starts a server; later calls keep that instance and its
        // port.
        if (instance == null) { instance = new TelnetServer(port, prompt, connLim); instance.start(); }
        else System.out.println("Already started");
    }

    // Non-deprecated
    public static void main(String args[]) throws IOException, InterruptedException {
    	TelnetServer telnet = new TelnetServer(8808, "server", 5);
        telnet.setGreeting("Welcome to telnet");
        telnet.setAdminPassword("password");
        telnet.start(); // non-blocking call

        // start returns at once, so the loop polls every 100 ms until shutdown clears running.
        while ( telnet.isRunning() ) {
            Thread.sleep(100);
        }
    }

    private String adminPassword = null;
    private Authenticator authenticator = null;
    /**
     * Keyed by the annotation's command string; a later handler with the same string replaces the
     * earlier method.
     */
    private Map<String, Method> exactCommands = new HashMap<String, Method>();
    /**
     * Keyed by regex and searched with containsMatching/getMatching against the command token,
     * only after the exact map misses.
     */
    private RegexHashMap<String, Method> regexCommands = new RegexHashMap<String, Method>();
    private String greeting = null;
    private String prompt = null;
    /**
     * Invoked by shutdown with a null receiver and no arguments, so each must be a static no-arg
     * method.
     */
    private List<Method> shutdownHooks;
    private Thread thr;
    private TelnetLogger logger;
    /**
     * Live sessions: run adds them, clientDone removes them, and their count is checked against
     * connectionLimit.
     */
    protected List<TelnetClient> clients;

    /**
     * Maximum number of connections
     */
    protected int connectionLimit = 10;

    /**
     * Default port number
     */
    protected int port = DEFAULT_PORT;

    /**
     * Volatile so that threads polling isRunning see the change made by shutdown.
     */
    protected volatile boolean running = false;

    protected ServerSocket socket = null;

    public TelnetServer(int port) throws IOException {
        this(port, null,  DEFAULT_MAX_CONN);
    }

    public TelnetServer(int port, String prompt) throws IOException {
        this(port, prompt, DEFAULT_MAX_CONN);
    }

    /**
     * The socket is bound here, so a bind failure surfaces as an IOException from the constructor,
     * before start; the thread is created but not started.
     */
    public TelnetServer(int port, String prompt, int connLim) throws IOException {
        this.port = port;
        this.prompt = prompt;
        socket = new ServerSocket(this.port);
        socket.setReuseAddress(true);
        clients = new LinkedList();
        shutdownHooks = new LinkedList();
        connectionLimit = connLim;

        thr = new Thread(this);
        thr.setName("TelnetServer");

        logger = new TelnetLogger(this);

        // Registered first, so any handler added later with the same exact command string
        // overrides these defaults.
        addCommandHandler(DefaultCommands.class);
    }

    /**
     * getMethods yields only public methods, inherited ones included; a method with both
     * annotations is logged and skipped, so it never becomes a command.
     */
    public void addCommandHandler(Class<? extends TelnetCommands> clazz) {
        for (Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(ExactCommand.class)) {
                if (method.isAnnotationPresent(RegexCommand.class)) {
                    log(Level.SEVERE, "[ERROR] Only one annotation (@ExactCommand|@RegexCommand) is allowed for method " + method.getName());
                }
                else {
                    exactCommands.put(method.getAnnotation(ExactCommand.class).command(), method);
                }
            }
            else if (method.isAnnotationPresent(RegexCommand.class)) {
                regexCommands.put(method.getAnnotation(RegexCommand.class).regex(), method);
            }
        }
    }
    
    public void addCommand(String command, String response) {
        EasyCommands.addCommand(new CommandWrapper(command, response));

        // The ".*" regex key serves as the marker that EasyCommands' methods are already
        // registered, so the handler is scanned once however many commands are added.
        if (!regexCommands.containsKey(".*")) { // only once
            addCommandHandler(EasyCommands.class);
        }
    }

    public void addRegex(String commandRegex, String response) {
        EasyCommands.addRegex(new CommandWrapper(commandRegex, response));

        if (!regexCommands.containsKey(".*")) { // only once
            addCommandHandler(EasyCommands.class);
        }
    }

    /**
     * Add a method to be called when the telnet server is stopped.
     * @param m A <code>Method</code> object taking no arguments
     * @see #shutdown
     */
    public void addShutdownHook(Method m) {
        shutdownHooks.add(m);
    }

    public Authenticator getAuthenticator() {
        return this.authenticator;
    }

    public String getGreeting() {
        return greeting == null ? "" : greeting;
    }

    /**
     * Get the port number used by the service.
     */
    public int getPort() {
        return port;
    }

    /**
     * Get the prompt string displayed for each client.
     *
     * @param cli the <code>TelnetClient</code> client receiving the prompt.
     */
    public String getPrompt(TelnetClient cli) {
        // With no prompt set, nothing is shown, not even the mode suffix; prompt "server" in admin
        // mode gives "server # ".
        if (prompt == null) return "";
        return prompt + (cli.isInAdminMode() ? ADMIN_PROMPT : USER_PROMPT);
    }

    /**
     * @return <code>true</code> if the service is running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Logger publish call
     *
     * @param level
     * @param msg
     */
    public void log(Level level, String msg) {
        logger.publish(new LogRecord(level, msg));
    }

    @Deprecated
    public void log(LogRecord rec) {
        logger.publish(rec);
    }

    public TelnetLogger getLogger() {
        return this.logger;
    }

    /**
     * Parse a command line and execute the appropriate class method, if exists.
     *
     * @param str
     */
    public void processCommand(String str, TelnetClient cli) throws TSQuit, TSShutdown, TSUnknownCommand, IOException {
        // A null line means the client's input ended, which is handled as a quit.
        if (str == null) {
            throw (new TSQuit());
        }
        if (str.trim().length() == 0) {
            return;
        }
        // Splits on whitespace; the first token names the command and the remaining tokens later
        // fill String and Integer parameters in order.
        StringTokenizer tokens = new StringTokenizer(str);
        String command = tokens.nextToken();

        Method m = null;
        // An exact match always wins over a regex, and only the first token is tested, never the
        // whole line.
        if (exactCommands.containsKey(command)) {
            m = exactCommands.get(command);
        }
        else if (regexCommands.containsMatching(command)) {
            m = regexCommands.getMatching(command);
        }
        else {
            throw (new TSUnknownCommand(command));
        }

        cli.setCmdLine(str);

        // For "set a b", end is 3 and args becomes "a b"; for "set  a" the one skipped character
        // leaves " a"; for "set" alone args is null; for "ls " args is the empty string.
        int end = str.indexOf(command) + command.length();
        if (str.length() > end) {
            cli.setArgs(str.substring(end + 1, str.length()));
        }
        else {
            cli.setArgs(null);
        }

        // The admin flag is read from whichever annotation the method carries; a refused command
        // returns normally, so the session ends only if writing the error fails.
        if ((m.getAnnotation(ExactCommand.class) != null && m.getAnnotation(ExactCommand.class).admin() && !cli.isInAdminMode())
                || (m.getAnnotation(RegexCommand.class) != null && m.getAnnotation(RegexCommand.class).admin() && !cli.isInAdminMode())) {
            try {
                cli.getOut().write("[ERROR] Must be in admin mode\n");
                log(Level.WARNING, "Client attempted to execute admin command");

                cli.getOut().flush();
            }
            catch (IOException e) {
                e.printStackTrace();
                log(Level.SEVERE, "Failed to send response to client");
                throw new TSQuit();
            }
            return;
        }

        try {
            // Parameters are bound by type in declaration order: for (TelnetClient, String,
            // Integer) and "cmd foo 7" the call gets (cli, "foo", 7), with null for each token
            // that runs out.
            Vector args = new Vector();
            for (Class cls : m.getParameterTypes()) {
                if (cls.equals(TelnetClient.class)) {
                    args.add(cli);
                }
                else if (cls.equals(TelnetServer.class)) {
                    args.add(this);
                }
                else if (cls.equals(String.class)) {
                    if (tokens.hasMoreTokens()) {
                        args.add(tokens.nextToken());
                    }
                    else {  // pass null if argument is not present
                        args.add(null);
                    }
                }
                else if (cls.equals(Integer.class)) {
                    if (tokens.hasMoreTokens()) {
                        String arg = tokens.nextToken();
                        // A non-numeric token throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so the catch below reports it and ends the
                        // session.
                        args.add(new Integer(arg));
                    }
                    else {  // pass null if argument is not present
                        args.add(null);
                    }
                }
                else {
                    // No argument is added for this parameter, so the count no longer matches and
                    // invoke fails with IllegalArgumentException.
                    log(Level.WARNING, "Unknown parameter type: " + cls.getName());
                    System.err.println("Unknown parameter type: " + cls.getName());
                }
            }
            // The null receiver means handler methods must be static.
            m.invoke(null, args.toArray());

            log(Level.FINE, "Executed command: " + str);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            log(new LogRecord(Level.SEVERE, "[ERROR] Command failed with IllegalArgumentException"));
            cli.getOut().write("[ERROR] Command failed with IllegalArgumentException\n");
            cli.getOut().flush();
            throw new TSQuit();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            log(new LogRecord(Level.SEVERE, "[ERROR] Command failed with IllegalAccessException"));
            cli.getOut().write("[ERROR] Command failed with IllegalAccessException\n");
            cli.getOut().flush();
            throw new TSQuit();
        }
        catch (InvocationTargetException e) {
            // Reflection wraps whatever the command threw, so the control Throwables are unwrapped
            // and rethrown; other failures end the session with an error line.
            if (e.getCause() instanceof TSQuit) {
                throw (TSQuit) e.getCause();
            }
            else if (e.getCause() instanceof TSShutdown) {
                shutdown();
                throw (TSShutdown) e.getCause();
            }
            else if (e.getCause() instanceof TSUnknownCommand) {
                throw (TSUnknownCommand) e.getCause();
            }
            e.printStackTrace();
            log(Level.SEVERE, "[ERROR] Command failed with InvocationTargetException");
            cli.getOut().write("[ERROR] Command failed with InvocationTargetException\n");
            cli.getOut().flush();
            throw new TSQuit();
        }
    }

    /**
     * The run wrapper method.
     */
    @Override
    public void run() {
        running = true;

        // After an exception the accept loop is re-entered only if running is still true; shutdown
        // in the catch blocks clears it, so the loop normally ends there.
        while (running) {
            Socket client = null;
            try {
                log(Level.INFO, "TelnetServer listening for connections on " + port);

                // Closing the socket in shutdown makes a blocked accept throw SocketException,
                // which is how the loop stops.
                while (!socket.isClosed() && (client = socket.accept()) != null) {
                    log(Level.INFO, "Client connected");

                    // Over the limit, the connection gets one error line and is closed without
                    // ever becoming a TelnetClient.
                    if (clients.size() < connectionLimit) {
                        clients.add(new TelnetClient(client, this));
                    }
                    else {
                        try {
                            client.getOutputStream().write(("[ERROR] Exceeded maximum number of connections: " + connectionLimit + "\n").getBytes());
                        }
                        catch (IOException e) {
                            // The rejected client is already gone; the server keeps listening.
                            e.printStackTrace();
                        }
                        client.close();
                    }
                }
            }
            catch (SocketException e) {
                shutdown();
            }
            catch (IOException e) {
                e.printStackTrace();
                shutdown();
            }
        }

        // Runs once the loop has ended, giving every still-registered client a closing message.
        for (TelnetClient cli : clients) {
            cli.shutdown("\nTelnet Server is shutting down\n");
        }
    }

    public void setAuthenticator(Authenticator authenticator)   { this.authenticator = authenticator; }

    /**
     * Set the user greeting string.
     *
     * @param greeting
     */
    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    /**
     * set the port number.
     *
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void shutdown() {
        // Makes repeat calls return at once, including the call made from run's catch after
        // shutdown has already closed the socket.
        if (!running) return;
        running = false;

        // A failing hook is printed and the loop goes on, so later hooks still run.
        for (Method hook : shutdownHooks) {
            try {
                hook.invoke(null, (Object[]) null);
            }
            catch (IllegalArgumentException e) {
                System.err.println("Invalid shutdown hook method args. Should be no args.");
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        try {
            socket.close();
            // Waits up to one second for the server thread to finish notifying its clients.
            thr.join(1000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        thr.start();
    }

    protected void clientDone(TelnetClient cli) {
        // Frees the client's slot so a new connection can fit under connectionLimit.
        if (clients.contains(cli)) {
            clients.remove(cli);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        socket.close();
    }

    public void setAdminPassword(String pass) {
        adminPassword = pass;
    }

    /**
     * Returns the live map, so changes to it alter dispatch at once.
     */
    public Map<String, Method> getExactCommands() {
        return exactCommands;
    }

    /**
     * get the regex commands
     */
    public Map<String, Method> getRegexCommands() {
        return regexCommands;
    }

    public boolean checkAdminPassword(String pass) {
        // Needs a password to be set first; adminModeEnabled reports whether one is.
        return adminPassword.equals(pass);
    }

	public boolean adminModeEnabled() {
		// A null password means admin mode is unavailable.
		return adminPassword != null;
	}

}
