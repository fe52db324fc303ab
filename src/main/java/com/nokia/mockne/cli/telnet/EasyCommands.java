package com.nokia.mockne.cli.telnet;

import com.nokia.mockne.cli.telnet.commands.RegexCommand;
import com.nokia.mockne.cli.telnet.commands.TelnetCommands;
import com.nokia.mockne.util.CommandWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>
 * Class for handling of easy (mocking) commands in the telnet server.
 * 
 * Commands and their responses are queued in order; each typed command is checked against the first queued entry, which is answered and removed on a
 * match.
 */
public class EasyCommands implements TelnetCommands {

  // Regex matching any command line.
  public static final String WILDCARD = ".*";

  /**
   * Static, so the queue is shared by every client and server in this JVM. It survives between
   * sessions until clear() is called.
   */
  private static List< CommandWrapper > commands = new ArrayList<>();


  /**
   * Catches every line. Only the head of the queue is ever compared, so a mismatch leaves it in
   * place and blocks all later entries until the expected command arrives.
   */
  @RegexCommand(regex = WILDCARD)
  public static synchronized void respond( TelnetClient cli ) throws IOException, TelnetServer.TSUnknownCommand {
    logIn( cli.getCmdLine() );
    if ( commands.isEmpty() ) {
      logOut( "[ERROR] Unknown command: " + cli.getCmdLine() + "\n" );
      throw new TelnetServer.TSUnknownCommand( cli.getCmdLine() );
    }

    // Only the first queued command is considered; it is removed once it has been answered.
    CommandWrapper cw = commands.get( 0 );

    // Determine if the typed command matches the expected command.
    if ( cw.isRegex() && Pattern.compile( cw.getCommand() ).matcher( cli.getCmdLine() ).matches() || cw.getCommand().equals( cli.getCmdLine() ) ) {
      // && binds tighter than ||, so regex entries match by full pattern or by exact text, and
      // plain entries by exact text only.
      cli.respond( cw.getResponse() );
      logOut( cw.getResponse() );
      // Removed only after the response was written, so a failing write leaves the entry queued.
      commands.remove( cw );
    } else {
      // Send back reactive response in case the command does not match.
      throw new TelnetServer.TSUnknownCommand( cli.getCmdLine() );
    }
  }


  /**
   * Add to commands that is to be used as commands and responses from simulated device.
   * 
   * @param commandWrapper Command and response to add to list of commands.
   */
  public static synchronized void addCommand( CommandWrapper commandWrapper ) {
    commands.add( commandWrapper );
  }


  /**
   * Adds to commands that is to be used as commands and response from simulated device. The command is marked as a regular expression that the typed
   * command line is matched against.
   * 
   * @param commandWrapper Command and response to add as a regular expression command with a new added response.
   */
  public static synchronized void addRegex( CommandWrapper commandWrapper ) {
    // Marks the passed wrapper itself as a regex.
    commandWrapper.setRegex();
    commands.add( commandWrapper );
  }


  /**
   * Remove all commands and responses.
   */
  public static synchronized void clear() {
    commands.clear();
  }


  /**
   * Logs incoming telnet server traffic.
   * 
   * @param msg Message to log
   */
  private static void logIn( String msg ) {
    System.out.println( "< TS: " + msg );
  }


  /**
   * Logs outgoing telnet server traffic.
   * 
   * @param msg Message to log
   */
  private static void logOut( String msg ) {
    System.out.println( "> TS: " + msg );
  }

}
