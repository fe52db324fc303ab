package com.nokia.mockne.cli.telnet;

import com.nokia.mockne.cli.telnet.commands.ExactCommand;
import com.nokia.mockne.cli.telnet.commands.RegexCommand;
import com.nokia.mockne.cli.telnet.commands.TelnetCommands;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * Class implementing some of the more basic commands for handling for e.g. closing the server or displaying a help printout.
 */
public class DefaultCommands implements TelnetCommands {


  /**
   * Quit command.
   * <p>
   * Terminates the telnet session.
   * 
   * @throws TelnetServer.TSQuit If successful
   */
  @ExactCommand(command = "quit", usage = "quit", help = "Terminate the telnet session")
  public static void quit() throws TelnetServer.TSQuit {
    // TelnetClient catches TSQuit, writes "Goodbye" and ends the session.
    throw new TelnetServer.TSQuit();
  }


  /**
   * Shutdown command.
   * <p>
   * Stops the server.
   * 
   * @throws TelnetServer.TSShutdown If successful
   */
  @ExactCommand(command = "shutdown", usage = "shutdown", help = "Shutdown the telnet server", admin = true)
  public static void shutdown() throws TelnetServer.TSShutdown {
    // TelnetClient catches this, stops the server and then closes this client.
    throw new TelnetServer.TSShutdown();
  }


  /**
   * History command.
   * <p>
   * Prints out the command history for this client.
   * 
   * @param server The server that the client is connected to.
   * @param cli The client that the command is sent from.
   * @param count The number of previous commands to list.
   */
  @ExactCommand(command = "history", usage = "history [count]", help = "Prints out last <count> of commands")
  public static void history( TelnetServer server, TelnetClient cli, Integer count ) {
    // count, when given, overrides the client's history limit and may exceed it.
    int limit = cli.getCommandHistoryLimit();
    if ( count != null ) {
      limit = count;
    }
    int size = cli.getCommandHistory().size();
    // Capped at the stored size. With 5 stored and count 3, entries 3 to 5 are printed, numbered
    // from 1. A negative count prints only the header.
    if ( limit > size ) {
      limit = size;
    }

    try {
      cli.getOut().write( "History {" + limit + "}:\n" );
      for ( int i = size - limit; i < size; i++ ) {
        cli.getOut().write( "" + ( i + 1 ) + ": " + cli.getCommandHistory().get( i ) + "\n" );
      }
    } catch ( IOException e ) {
      e.printStackTrace();
      server.log( Level.SEVERE, "Failure sending command history to client" );
    }
  }


  /**
   * Help command.
   * <p>
   * Lists all available commands for this server. Commands that are admin-only are marked with an asterisk.
   * 
   * @param cli The client that the command is sent from.
   * @param srv The server that the client is connected to.
   * @throws TelnetServer.TSQuit If the connection fails.
   */
  @ExactCommand(command = "help", usage = "help", help = "Display listing of available commands")
  public static void help( TelnetClient cli, TelnetServer srv ) throws TelnetServer.TSQuit {
    // Admin-only commands get a leading "*". An empty usage falls back to the command name or
    // regex. An IOException on any line ends the session through TSQuit.
    for ( Method m : srv.getExactCommands().values() ) {
      ExactCommand a = m.getAnnotation( ExactCommand.class );
      try {
        cli.getOut().write( "\t" );
        cli.getOut().write( a.admin() ? "*" : " " );
        cli.getOut().write( ( a.usage().length() == 0 ? a.command() : a.usage() ) );
        cli.getOut().write( "\t- " );
        cli.getOut().write( a.help() );
        cli.getOut().write( "\n" );
        cli.getOut().flush();
      } catch ( IOException e ) {
        e.printStackTrace();
        throw new TelnetServer.TSQuit();
      }
    }
    for ( Method m : srv.getRegexCommands().values() ) {
      RegexCommand a = m.getAnnotation( RegexCommand.class );
      try {
        cli.getOut().write( "\t" );
        cli.getOut().write( a.admin() ? "*" : " " );
        cli.getOut().write( ( a.usage().length() == 0 ? a.regex() : a.usage() ) );
        cli.getOut().write( "\t- " );
        cli.getOut().write( a.help() );
        cli.getOut().write( "\n" );
        cli.getOut().flush();
      } catch ( IOException e ) {
        e.printStackTrace();
        throw new TelnetServer.TSQuit();
      }
    }
  }


  /**
   * Admin command.
   * <p>
   * Changes the mode of the client to admin. Will display an error message if this is not allowed by the server.
   * 
   * @param cli The client that the command is sent from.
   * @param srv The server that the client is connected to.
   */
  @ExactCommand(command = "admin", usage = "admin", help = "Switch to admin mode")
  public static void admin( TelnetClient cli, TelnetServer srv ) {
    try {
      if ( !srv.adminModeEnabled() ) {
        cli.getOut().write( "[ERROR] Admin mode disabled\n" );
        cli.getOut().flush();
        return;
      }

      if ( cli.isInAdminMode() ) {
        cli.getOut().write( "[ERROR] Already in admin mode\n" );
        cli.getOut().flush();
        return;
      }

      cli.getOut().write( "Password: " );
      cli.getOut().flush();
      String pass = "";
      int c;
      // Reads up to the line feed. Carriage returns are dropped so CRLF clients work.
      while ( ( c = cli.getIn().read() ) != '\n' ) {
        // End of stream, ControlD and ControlC abandon the attempt without any message, and admin
        // mode stays off.
        if ( c == -1 )
          return;
        else if ( c == TelnetServer.ControlD )
          return;
        else if ( c == TelnetServer.ControlC )
          return;
        else if ( c != '\r' )
          pass += (char) c;
      }

      if ( srv.checkAdminPassword( pass ) ) {
        // On success nothing is written to the client; only the server log records it.
        cli.setAdminMode( true );
        srv.log( Level.INFO, "Client switched to admin mode" );
      } else {
        cli.getOut().write( "[ERROR] Incorrect password\n" );
        srv.log( Level.WARNING, "Incorrect password authenticating to admin" );
        cli.getOut().flush();
      }
    } catch ( IOException e ) {
      srv.log( Level.SEVERE, "IOException authenticating user" );
      e.printStackTrace();
    }
  }
}
