/*
 * Runs SshServerWrapper end to end against an sshd client on a free local port. setUp builds one
 * command factory with a one-shot answer and a permanent answer, then starts the server and the
 * client; tearDown stops both. Each test logs in through login, opens a shell channel and talks to
 * it with send and expect. The tests check scripted answers, line splitting, end of input and the
 * password check.
 */
package com.nokia.mockne.cli.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SshServerWrapperTest {

  private SshServerWrapper server;

  private SshClient client;

  private int port;


  @Before
  public void setUp() throws IOException {
    // Binding port 0 lets the OS pick a free port. The socket is closed again so that the server
    // can bind the same number.
    try ( ServerSocket s = new ServerSocket( 0 ) ) {
      port = s.getLocalPort();
    }
    SshCommandFactory factory = new SshCommandFactory();
    // Every session uses this one factory, so the one-shot answer is consumed once across both
    // logins of the first test.
    factory.addCommandAndResponse( "show version", "v1.0" );
    factory.addPermanentCommandAndResponse( "uptime", "up 5 days" );
    server = new SshServerWrapper( port, factory, new PasswordAuth( "admin", "secret" ) );
    server.start();
    client = SshClient.setUpDefaultClient();
    client.start();
  }


  @After
  public void tearDown() throws IOException {
    client.stop();
    server.stop();
  }


  /**
   * Returns the session even when authentication fails, so callers check isAuthenticated
   * themselves. Each wait gives up after five seconds.
   */
  private ClientSession login( String password ) throws IOException {
    ClientSession session = client.connect( "admin", "127.0.0.1", port ).verify( 5000 ).getSession();
    session.addPasswordIdentity( password );
    session.auth().await( 5000 );
    return session;
  }


  /**
   * Reads the shell's output until the text has arrived.
   */
  private static String expect( InputStream in, String text ) throws IOException {
    StringBuilder got = new StringBuilder();
    // Reads one byte at a time so that nothing after the awaited text is taken from the stream.
    // Each byte is cast to a char, which holds for the ASCII output used here.
    while ( got.indexOf( text ) < 0 ) {
      int c = in.read();
      // fail throws, so end of stream ends the test instead of appending -1 and looping.
      if ( c == -1 ) {
        fail( "Shell closed before \"" + text + "\", got: " + got );
      }
      got.append( (char) c );
    }
    return got.toString();
  }


  private static void send( ChannelShell shell, String line ) throws IOException {
    // A command is acted on only when its newline arrives, so each line ends with one.
    shell.getInvertedIn().write( ( line + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
    shell.getInvertedIn().flush();
  }


  @Test( timeout = 30000 )
  public void shellAnswersScriptedCommandsAndLetsTheUserLogInAgain() throws IOException {
    // On login 1 the one-shot "show version" is answered once and then reported unknown. On login
    // 2 it is already used up, while "uptime" answers every time on both logins.
    for ( int login = 1; login <= 2; login++ ) {
      ClientSession session = login( "secret" );
      assertTrue( session.isAuthenticated() );
      ChannelShell shell = session.createShellChannel();
      shell.open().verify( 5000 );
      InputStream out = shell.getInvertedOut();
      expect( out, "[user@ip]$" );
      if ( login == 1 ) {
        send( shell, "show version" );
        expect( out, "\r\nv1.0" );
      }
      send( shell, "show version" );
      // An unanswered command gets the unknown-command line, a blank line and a fresh prompt.
      expect( out, "\r\nUnknown command\r\n\r\n[user@ip]$" );
      send( shell, "uptime" );
      expect( out, "\r\nup 5 days" );
      send( shell, "uptime" );
      expect( out, "\r\nup 5 days" );
      send( shell, "exit" );
      assertTrue( shell.waitFor( EnumSet.of( ClientChannelEvent.CLOSED ), 5000 ).contains( ClientChannelEvent.CLOSED ) );
      session.close( false ).await( 5000 );
    }
  }


  @Test( timeout = 30000 )
  public void partLineWaitsForItsEndAndEndOfInputEndsTheShell() throws IOException {
    ChannelShell shell = login( "secret" ).createShellChannel();
    shell.open().verify( 5000 );
    InputStream out = shell.getInvertedOut();
    expect( out, "[user@ip]$" );
    // Sends one whole line and one partial line. Only "uptime" may be answered until the rest of
    // the partial line arrives.
    shell.getInvertedIn().write( "uptime\nshow ver".getBytes( StandardCharsets.UTF_8 ) );
    shell.getInvertedIn().flush();
    expect( out, "\r\nup 5 days" );
    send( shell, "sion" );
    send( shell, "uptime" );
    // "show ver" joined with "sion" makes "show version", so its one-shot answer comes before the
    // next uptime.
    assertEquals( "\r\nv1.0\r\nup 5 days", expect( out, "\r\nup 5 days" ) );
    // Closing the client's input ends the shell, and the test expects exit status -2.
    shell.getInvertedIn().close();
    assertTrue( shell.waitFor( EnumSet.of( ClientChannelEvent.EXIT_STATUS ), 5000 ).contains( ClientChannelEvent.EXIT_STATUS ) );
    assertEquals( Integer.valueOf( -2 ), shell.getExitStatus() );
  }


  @Test
  public void wrongPasswordIsRejected() throws IOException {
    // PasswordAuth was built with "secret", so any other password leaves the session
    // unauthenticated.
    assertFalse( login( "guess" ).isAuthenticated() );
  }
}
