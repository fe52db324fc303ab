package com.nokia.mockne.cli.telnet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Class for handling a client attached to the telnet server.
 */
public class TelnetClient implements Runnable {


  private Socket socket;

  private boolean running = false;

  private TelnetServer server = null;

  private OutputStreamWriter out = null;

  private InputStreamReader in = null;

  private Thread thr;

  private boolean adminMode = false;

  private List< String > commandHistory;

  private int commandHistoryLimit = 100;

  private String cmdLine;

  private String args;


  /**
   * Start a thread for a new client for the telnet server.
   * 
   * @param sock Incoming socket connection from a telnet client.
   * @param serv The telnet server that the client is connecting to.
   */
  public TelnetClient( Socket sock, TelnetServer serv ) {
    // The thread is started at the end of the constructor, so run() may begin before the caller
    // holds the reference.
    thr = new Thread( this );
    thr.setName( "TelnetServer client from " + sock.getRemoteSocketAddress().toString() );
    // LinkedList, so trimming the oldest entry with remove(0) is cheap.
    commandHistory = new LinkedList< String >();

    socket = sock;
    server = serv;
    try {
      out = new OutputStreamWriter( socket.getOutputStream() );
      in = new InputStreamReader( socket.getInputStream() );
    } catch ( IOException e ) {
      e.printStackTrace();
      serv.log( Level.SEVERE, "Failed to get I/O streams from client" );
      shutdown( "Oops" );
      // Without its streams the client cannot run.
      return;
    }

    thr.start();
  }


  /**
   * Check if the client is in admin mode, used in order to check what the client has access to.
   * 
   * @return True if in admin mode
   */
  public boolean isInAdminMode() {
    return adminMode;
  }


  /**
   * Change mode to admin
   * 
   * @param mode The admin mode
   */
  public void setAdminMode( boolean mode ) {
    adminMode = mode;
  }


  /**
   * Initiate client processing thread.
   */
  public void run() {
    running = true;

    try {
      // Not flushed here; it reaches the client at the latest with the first prompt flush.
      out.write( server.getGreeting() );

      // A null authenticator lets every client in.
      if ( server.getAuthenticator() != null && !server.getAuthenticator().authenticate( this ) ) {
        server.log( Level.SEVERE, "Client failed to authenticate: " + socket.getRemoteSocketAddress().toString() );
        shutdown( "Authentication failed\n" );
        return;
      }
    } catch ( IOException e ) {
      e.printStackTrace();
      running = false;
    }
    while ( running && socket.isConnected() ) {
      try {
        out.write( server.getPrompt( this ) );
        out.flush();
        int c;
        String line = "";
        try {
          // Reads one line character by character. Carriage returns are dropped, so "ls\r\n"
          // yields "ls".
          while ( ( c = in.read() ) != '\n' ) {
            if ( c == -1 ) {
              // Client closed the connection.
              running = false;
              line = "";
              break;
            } else if ( c == TelnetServer.ControlD ) {
              // ControlD first leaves admin mode and keeps reading the same line. Outside admin mode
              // it ends the session.
              if ( this.isInAdminMode() ) {
                this.setAdminMode( false );
              } else {
                throw new TelnetServer.TSQuit();
              }
            } else if ( c == TelnetServer.ControlC ) {
              // ControlC discards everything typed so far on this line.
              line = "";
              break;
            } else if ( c != '\r' ) {
              line = line + (char) c;
            }
          }
        } catch ( SocketException e ) {
          running = false;
        }
        // Empty lines are neither processed nor recorded.
        if ( line.length() > 0 ) {
          server.processCommand( line, this );
          // Recorded only after processCommand returns normally, so unknown commands, quit and
          // shutdown are not in the history.
          commandHistory.add( line );
          // Drops the oldest entries. A lowered limit takes effect at the next command, and a
          // limit of 0 keeps nothing.
          while ( commandHistory.size() > commandHistoryLimit ) {
            commandHistory.remove( 0 );
          }
        }
      } catch ( TelnetServer.TSQuit q ) {
        try {
          out.write( "Goodbye\n" );
          server.log( Level.INFO, "Client logged out" );
          out.flush();
        } catch ( IOException e ) {
          e.printStackTrace();
          server.log( Level.SEVERE, "IOException logging out" );
        }
        running = false;
      } catch ( TelnetServer.TSUnknownCommand e ) {
        try {
          out.write( "[ERROR] Unknown command: " + e.command + "\n" );
          server.log( Level.INFO, "Unknown command: " + e.command );
          out.flush();
        } catch ( IOException ex ) {
          ex.printStackTrace();
          server.log( Level.SEVERE, "IOException reporting unknown command" );
        }
      } catch ( TelnetServer.TSShutdown e ) {
        // The server is stopped first; shutdown() then calls clientDone only if the server still
        // reports running.
        server.shutdown();
        shutdown( "\nShutting down the telnet server\n" );
        server.log( Level.INFO, "Shutting down the telnet server" );
        running = false;
      } catch ( IOException e ) {
        e.printStackTrace();
        server.log( Level.SEVERE, "IOException reporting server shutdown" );
        running = false;
      }
    }
    server.log( Level.INFO, "Client exiting" );
    // Reached on every exit from the loop.
    shutdown( "Client done\n" );
  }


  /**
   * @return The InputReader for the connection with the telnet server.
   */
  public synchronized InputStreamReader getIn() {
    return in;
  }


  /**
   * @return The OutputStreamWriter for the connection with the telnet server.
   */
  public OutputStreamWriter getOut() {
    return out;
  }


  /**
   * @return True if this client session is running.
   */
  public boolean isRunning() {
    return running;
  }


  /**
   * Force this telnet client session to terminate cleanly.
   * <p>
   * This also notifies the telnet server that the client has finished.
   * 
   * @param message message to send to client
   */
  public void shutdown( String message ) {
    // Order: notify the server, send the message, mark stopped, close the socket. A null message,
    // or no output stream, skips the write.
    if ( server.isRunning() ) {
      server.clientDone( this );
    }
    try {
      if ( message != null && out != null ) {
        out.write( message );
        out.flush();
      }
    } catch ( IOException e ) {
      server.log( Level.SEVERE, "Got IOException: " + e.getLocalizedMessage() );
    }
    running = false;
    try {
      socket.close();
    } catch ( IOException e ) {
      server.log( Level.SEVERE, "Got IOException: " + e.getLocalizedMessage() );
    }
  }


  /**
   * @return The current limit of server commands. <br>
   *         The telnet client gives the ability to list all commands executed in this session, the limit for how long this history is. Limited to 100 by
   *         default.
   */
  public int getCommandHistoryLimit() {
    return commandHistoryLimit;
  }


  /**
   * @param commandHistoryLimit Assigns a new client command history limit.<br>
   *        The telnet client gives the ability to list all commands executed in this session, the limit for how long this history is. Limited to 100 by
   *        default.
   */
  public void setCommandHistoryLimit( int commandHistoryLimit ) {
    // Takes effect at the next recorded command; existing entries are not trimmed here.
    this.commandHistoryLimit = commandHistoryLimit;
  }


  /**
   * @return List of scanned commands&#59; commands typed by the client.
   */
  public List< String > getCommandHistory() {
    return commandHistory;
  }


  /**
   * @return The latest command line typed by the client.
   */
  public String getCmdLine() {
    return cmdLine;
  }


  /**
   * Assign the new command line for the client.
   * 
   * @param cmdLine Command line to assign to client.
   */
  public void setCmdLine( String cmdLine ) {
    this.cmdLine = cmdLine;
  }


  /**
   * @return The arguments of the latest command typed by the client.
   */
  public String getArgs() {
    return args;
  }


  /**
   * @param args Arguments to assign to the client.
   */
  public void setArgs( String args ) {
    this.args = args;
  }


  /**
   * Send a message to the client.
   * 
   * @param response Message to send to the client
   * @throws IOException When writing to stream fails
   */
  public void respond( String response ) throws IOException {
    // Flushed at once so the client sees the response before the next prompt.
    out.write( response );
    out.flush();
  }

}
