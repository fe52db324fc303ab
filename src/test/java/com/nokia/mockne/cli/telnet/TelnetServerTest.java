/*
 * Drives TelnetServer over plain sockets, the way a telnet user sees it. newServer starts a server
 * with a greeting and a connection limit on a free port, and Conn sends CRLF-ended lines and reads
 * until a marker text arrives. The tests cover built-in commands, admin mode, shutdown hooks, log
 * and tail, scripted responses, handler classes with bound parameters, authentication and the
 * connection limit. tearDown clears EasyCommands and shuts down any server a test left in the
 * field.
 */
package com.nokia.mockne.cli.telnet;

import com.nokia.mockne.cli.telnet.commands.ExactCommand;
import com.nokia.mockne.cli.telnet.commands.RegexCommand;
import com.nokia.mockne.cli.telnet.commands.TelnetCommands;
import com.nokia.mockne.cli.telnet.logging.JavaLoggerHandler;
import com.nokia.mockne.cli.telnet.security.SimpleAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TelnetServerTest {

    /** A caller's own command handler, as addCommandHandler takes it. */
    public static class Calc implements TelnetCommands {
        /**
         * The method receives the client, the server and the typed words: "add 2 3 apples" binds
         * a=2, b=3 and unit="apples" and answers "5 apples on <port>".
         */
        @ExactCommand(command = "add", usage = "add a b", help = "Adds two numbers")
        public static void add(TelnetClient cli, TelnetServer srv, Integer a, Integer b, String unit) throws IOException {
            cli.respond((a + b) + " " + unit + " on " + srv.getPort() + "\n");
        }

        /**
         * The regex also matches "shelf", and admin=true makes the server refuse the command
         * outside admin mode.
         */
        @RegexCommand(regex = "sh.*", help = "Show something", admin = true)
        public static void show(TelnetClient cli) throws IOException {
            cli.respond("shown " + cli.getArgs() + "\n");
        }
    }

    /**
     * Static so that the reflected, static countHook can count calls. It is reset after the hook
     * is registered, before shutdown can run.
     */
    static int hookCalls = 0;

    /**
     * Must be public and static, because it is found with getMethod and has no instance to run on.
     */
    public static void countHook() {
        hookCalls++;
    }

    /** A socket to the server, read as a telnet user reads it. */
    static class Conn {
        final Socket socket;
        final InputStream in;

        Conn(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A five-second read timeout turns a missing response into an exception instead of a
            // hung test.
            socket.setSoTimeout(5000);
            in = socket.getInputStream();
        }

        /** Reads until the text has arrived and returns all that was read. */
        String expect(String text) throws IOException {
            StringBuilder got = new StringBuilder();
            // Reads byte by byte so that text after the marker stays in the stream for the next
            // expect. fail throws, so -1 is never appended.
            while (got.indexOf(text) < 0) {
                int c = in.read();
                if (c == -1) fail("Connection closed before \"" + text + "\", got: " + got);
                got.append((char) c);
            }
            return got.toString();
        }

        String send(String line, String text) throws IOException {
            // Telnet lines end in CRLF. The returned text is everything read up to and including
            // the marker.
            socket.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            return expect(text);
        }

        void expectClosed() throws IOException {
            // Drains output until end of stream. The read timeout makes this fail if the server
            // keeps the connection open.
            while (in.read() != -1) { }
        }
    }

    private TelnetServer server;

    private TelnetServer newServer(int connLim) throws IOException {
        server = new TelnetServer(freePort(), "server", connLim);
        server.setGreeting("Welcome to telnet\n");
        server.start();
        return server;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose. The socket is closed again so that the server can bind that
        // number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        EasyCommands.clear();
        // The server field is null when a test used only the static API, which shuts its own
        // server down.
        if (server != null) server.shutdown();
    }

    @Test
    public void greetingPromptQuitAndUnknownCommand() throws IOException {
        Conn c = new Conn(newServer(5).getPort());
        assertEquals("Welcome to telnet\nserver > ", c.expect("server > "));
        // The error names only the first word of the line, "frobnicate", not its argument.
        assertEquals("[ERROR] Unknown command: frobnicate\nserver > ", c.send("frobnicate now", "server > "));
        assertEquals("Goodbye\n", c.send("quit", "Goodbye\n"));
        c.expectClosed();
    }

    @Test
    public void helpListsExactAndRegexCommandsMarkingAdminOnes() throws IOException {
        newServer(5).addCommandHandler(Calc.class);
        Conn c = new Conn(server.getPort());
        c.expect("server > ");
        String help = c.send("help", "server > ");
        // Each line is tab, then a space or "*" for admin-only commands, then usage and a tab
        // before the help text. Calc's regex command is listed by its pattern.
        for (String line : new String[] {"\t help\t- Display listing", "\t quit\t-", "\t*shutdown\t-", "\t history [count]\t-",
                "\t log [count]\t-", "\t tail\t-", "\t admin\t-", "\t add a b\t- Adds two numbers", "\t*sh.*\t- Show something"}) {
            assertTrue(line + " in " + help, help.contains(line));
        }
    }

    @Test
    public void historyPrintsNumberedCommands() throws IOException {
        Conn c = new Conn(newServer(5).getPort());
        c.expect("server > ");
        c.send("help", "server > ");
        c.send("admin", "server > ");
        c.send("log 1", "server > ");
        // "admin" is recorded even though it failed. "history 2" is numbered 4 but lists only the
        // two entries before it; the next plain "history" lists all four.
        assertEquals("History {2}:\n2: admin\n3: log 1\nserver > ", c.send("history 2", "server > "));
        assertTrue(c.send("history", "server > ").startsWith("History {4}:\n1: help\n2: admin\n3: log 1\n4: history 2\n"));
    }

    @Test
    public void adminModeChecksPassword() throws IOException {
        Conn c = new Conn(newServer(5).getPort());
        c.expect("server > ");
        // Admin mode stays disabled until a password is set.
        assertEquals("[ERROR] Admin mode disabled\nserver > ", c.send("admin", "server > "));
        // Setting the password on the running server also affects the connection that is already
        // open.
        server.setAdminPassword("secret");
        c.send("admin", "Password: ");
        assertEquals("[ERROR] Incorrect password\nserver > ", c.send("wrong", "server > "));
        c.send("admin", "Password: ");
        // In admin mode the prompt ends in "#" instead of ">".
        assertEquals("server # ", c.send("secret", "server # "));
        assertEquals("[ERROR] Already in admin mode\nserver # ", c.send("admin", "server # "));
    }

    @Test
    public void shutdownNeedsAdminAndRunsEachHookOnce() throws Exception {
        newServer(5).setAdminPassword("secret");
        server.addShutdownHook(TelnetServerTest.class.getMethod("countHook"));
        hookCalls = 0;
        Conn c = new Conn(server.getPort());
        c.expect("server > ");
        // Outside admin mode shutdown is refused and the server keeps running.
        assertEquals("[ERROR] Must be in admin mode\nserver > ", c.send("shutdown", "server > "));
        assertTrue(server.isRunning());
        c.send("admin", "Password: ");
        c.send("secret", "server # ");
        // After shutdown the connection closes, isRunning turns false, the hook has run exactly
        // once and new connections are refused.
        c.send("shutdown", "shutting down");
        c.expectClosed();
        assertFalse(server.isRunning());
        assertEquals(1, hookCalls);
        try {
            new Socket("127.0.0.1", server.getPort()).close();
            fail("Server still accepts connections");
        }
        catch (IOException expected) {
        }
    }

    @Test
    public void logAndTailShowRecordsOfAJavaLogger() throws Exception {
        Logger jul = Logger.getLogger("mockne.test");
        // Keeps the test records away from the parent console handlers, so they only reach the
        // server's log through JavaLoggerHandler.
        jul.setUseParentHandlers(false);
        jul.addHandler(new JavaLoggerHandler(newServer(5)));
        Conn c = new Conn(server.getPort());
        c.expect("server > ");
        jul.warning("link down");
        String log = c.send("log 1", "server > ");
        // "log 1" shows only the newest record, formatted as level, a middle field and the
        // message, joined by colons.
        assertTrue(log, log.matches("Displaying the log file:\nWARNING:[^\n]*:link down\nserver > "));

        c.send("tail", "Tailing the log file");
        // Tail first replays existing records, including the entry the server logged for the
        // executed "log 1".
        c.expect(":Executed command: log 1\n");
        Thread.sleep(150); // one poll of tail, so that it follows new records
        jul.info("link up");
        c.expect(":link up\n");
        // The next input line stops the tail and is handled as an ordinary command, here an
        // unknown one.
        c.send("x", "[ERROR] Unknown command: x\nserver > ");

        server.getLogger().setMaxRecords(3); // the next record fills the log
        // With the limit at 3, tail starts from the "Unknown command: x" entry, and a new record
        // must still appear after the log is full.
        c.send("tail", ":Unknown command: x\n");
        jul.info("link flapping");
        c.expect(":link flapping\n");
    }

    @Test
    public void scriptedResponsesAnswerInQueueOrder() throws IOException {
        newServer(5).addCommand("show version", "v1.0\n");
        server.addRegex("ping [0-9.]+", "pong\n");
        Conn c = new Conn(server.getPort());
        c.expect("server > ");
        // Before "show version" is answered, the ping gets no scripted reply. After it, the ping
        // is answered once; a second "show version" is unknown again, and one regex command stays
        // registered.
        assertEquals("[ERROR] Unknown command: ping 10.0.0.1\nserver > ", c.send("ping 10.0.0.1", "server > "));
        assertEquals("v1.0\nserver > ", c.send("show version", "server > "));
        assertEquals("pong\nserver > ", c.send("ping 10.0.0.1", "server > "));
        assertEquals("[ERROR] Unknown command: show version\nserver > ", c.send("show version", "server > "));
        assertEquals(1, server.getRegexCommands().size());
    }

    @Test
    public void callerHandlerGetsBoundParameters() throws IOException {
        newServer(5).addCommandHandler(Calc.class);
        server.setAdminPassword("secret");
        Conn c = new Conn(server.getPort());
        c.expect("server > ");
        assertEquals("5 apples on " + server.getPort() + "\nserver > ", c.send("add 2 3 apples", "server > "));
        // "shelf 4" matches Calc's "sh.*" command, which is admin-only, so it is refused until
        // admin mode.
        assertEquals("[ERROR] Must be in admin mode\nserver > ", c.send("shelf 4", "server > "));
        c.send("admin", "Password: ");
        c.send("secret", "server # ");
        // getArgs holds the words after the command word, here "4".
        assertEquals("shown 4\nserver # ", c.send("shelf 4", "server # "));
    }

    @Test
    public void authenticatorLetsInOnlyTheRightPassword() throws IOException {
        newServer(5).setAuthenticator(new SimpleAuthenticator("letmein"));
        Conn ok = new Conn(server.getPort());
        ok.expect("Password: ");
        // With an authenticator set, each connection is asked for a password before the prompt. A
        // wrong one gets "Authentication failed" and is closed.
        assertEquals("server > ", ok.send("letmein", "server > "));
        Conn bad = new Conn(server.getPort());
        bad.expect("Password: ");
        bad.send("guess", "Authentication failed\n");
        bad.expectClosed();
    }

    @Test
    public void connectionPastTheLimitIsRefused() throws IOException {
        Conn first = new Conn(newServer(1).getPort());
        first.expect("server > ");
        Conn second = new Conn(server.getPort());
        // With a limit of 1, a second connection gets this error and is closed. Once the first one
        // quits, a new connection is accepted again.
        assertEquals("[ERROR] Exceeded maximum number of connections: 1\n", second.expect("\n"));
        second.expectClosed();
        first.send("quit", "Goodbye\n");
        first.expectClosed();
        new Conn(server.getPort()).expect("server > ");
    }

    @Test
    public void rejectedClientThatDropsLeavesTheServerRunning() throws IOException {
        server = new TelnetServer(freePort(), "server", 0);
        // The connection is made before start, which relies on the constructor already listening
        // on the port. With a limit of 0 it will be rejected.
        Socket dropped = new Socket("127.0.0.1", server.getPort());
        // Linger 0 makes close send a reset, so the server's later error write goes to a dead
        // socket.
        dropped.setSoLinger(true, 0);
        dropped.close(); // reset before the server writes its error
        server.start();
        // After the failed write, the server still accepts and answers the next client with the
        // same error.
        assertEquals("[ERROR] Exceeded maximum number of connections: 0\n", new Conn(server.getPort()).expect("\n"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedStaticApi() throws IOException {
        int port = freePort();
        // The static API keeps one server instance: start creates it, addHandler registers on it,
        // and shutdownServer stops it while instance() still returns it.
        TelnetServer.start(port, "dep", 2);
        TelnetServer.addHandler(Calc.class);
        assertEquals(port, TelnetServer.instance().getPort());
        Conn c = new Conn(port);
        c.expect("dep > ");
        assertEquals("3 m on " + port + "\ndep > ", c.send("add 1 2 m", "dep > "));
        TelnetServer.shutdownServer();
        c.expectClosed();
        assertFalse(TelnetServer.instance().isRunning());
    }
}
