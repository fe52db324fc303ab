package com.nokia.mockne.cli.ssh;

import com.nokia.mockne.util.CommandWrapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.Factory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;

/**
 * Command handling Factory class for the SshServerWrapper.
 * 
 *
 */
public class SshCommandFactory implements Factory< Command >, Runnable {

  private static final String PREFIX = "[SSH SERVER] ";

  private static final String INFO = "[INFO] ";

  private static final String ERROR = "[ERROR] ";

  /**
   * A single thread, so scheduled run() calls never overlap one another.
   */
  private ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );

  // The exit command is used to "log off" from the server and terminate the session.
  private String exitCommand = "exit";

  // The output stream towards the client.
  private OutputStream out;

  // The input stream towards the client.
  private InputStream in;

  // Used to exit the session at any time.
  private ExitCallback exit;

  // The commands to expect and the corresponding responses.
  private List< CommandWrapper > commandsAndResponses = new ArrayList<>();

  // Always available commands.
  private List< CommandWrapper > permanentCommandsAndResponses = new ArrayList<>();

  // The prompt used for this specific session.
  private String prompt = "\r\n[user@ip]$";

  // Collects partial input until a line ending arrives.
  private StringBuilder builder = new StringBuilder();

  // ASCII 27 is Esc and 91 is [
  private String specialChar = new String( new byte[] { 27, 91 } );

  // True when server session is terminated.
  private boolean closed;


  /**
   * Constructor
   * 
   */
  public SshCommandFactory() {
    // Answer "setPrompt" once with the default prompt.
    commandsAndResponses.add( new CommandWrapper( "setPrompt", prompt ) );
  }


  /**
   * @return True when server is closed
   */
  public boolean isClosed() {
    return closed;
  }


  @Override
  public void run() {
    byte[] buffer = new byte[ 4096 ];
    try {
      closed = false;

      // Blocks until the client sends something. One call handles at most 4096 bytes, and the
      // fixed delay only starts counting after this run returns.
      int typedCommandLength = in.read( buffer );
      if ( typedCommandLength < 0 ) {
        // End of stream: the client is gone, so the session closes as on a read error.
        throw new EOFException( "End of input" );
      }
      String typedCommand = new String( buffer, 0, typedCommandLength, StandardCharsets.UTF_8 );

      // Input containing "ESC[" (escape sequences such as arrow keys) is not supported.
      // TODO fix so that these commands cause failure or are just ignored.
      if ( typedCommand.contains( specialChar ) ) {
        System.out.println( "It will be ignored. Special charactes are not supported by the server." );
        // The whole chunk is dropped, including any ordinary characters read with it. The builder
        // is left as it was.
        return;
      }

      // Append incoming characters into string builder, until a result or end of line is found.
      // TODO fix so that it's easy to terminate with ctrl+D
      this.builder.append( typedCommand );

      // A carriage return char or line feed char indicate that the current string contains a full response to the server call.
      if ( this.builder.toString().contains( "\n" ) || this.builder.toString().contains( "\r" ) ) {
        // Take the complete lines; a part line after the last line ending stays for the next read.
        int end = Math.max( this.builder.lastIndexOf( "\n" ), this.builder.lastIndexOf( "\r" ) ) + 1;
        // Remove the carriage char since it's not needed, only line feed.
        typedCommand = this.builder.substring( 0, end ).replace( "\r", "" );
        this.builder.delete( 0, end );
      } else {
        // Echo the partial input back to the client.
        out.write( typedCommand.getBytes(), 0, typedCommand.getBytes().length );
        out.flush();
        // Nothing is matched until a line ending arrives. The next poll keeps appending to the
        // builder.
        return;
      }


      // "ls\nexit\n" gives ["ls", "exit"]. Trailing empty strings are dropped, so a lone "\n"
      // gives an empty array.
      String[] commands = typedCommand.split( "\n" );

      if ( commands.length == 0 ) {
        // A bare line ending is handled as an empty command.
        commands = new String[] { "" };
      }
      for ( String command : commands ) {

        // Print out typed command in the terminal.
        System.out.println( "Typed command:\t\t\"" + command + "\"" );

        // Trimmed after logging, so the log shows spaces that matching ignores.
        command = command.trim();

        if ( command.equals( exitCommand ) ) {
          // Once set, the remaining lines of this read get no response.
          closed = true;
        }

        if ( !closed ) {
          if ( typedCommandLength > 0 ) {
            // One-shot entries are checked before permanent ones, so a queued response overrides a
            // permanent one for the same command, once.
            CommandWrapper commandWrapper = getCommand( command );

            // Could be a permanent command?
            if ( commandWrapper == null ) {
              commandWrapper = getPermanentCommand( command );
            }

            if ( commandWrapper != null ) {
              sendResponse( commandWrapper.getResponse() );
            } else {
              System.err.println( ERROR + "Command not found on list" );
              // The prompt already starts with "\r\n" and sendResponse adds another in front. With
              // the default prompt the client gets "\r\nUnknown command\r\n\r\n[user@ip]$".
              sendResponse( "Unknown command\r\n" + this.prompt );
            }
          } else {
            System.err.println( ERROR + "Empty command no response" );
          }
        }

        if ( closed ) {
          System.out.println( PREFIX + INFO + "SSh server will be closed." );
          // Exit status 0 for a requested exit; the IOException path below uses -2.
          exit.onExit( 0 );
        }
      }

    } catch ( IOException e ) {
      System.err.println( PREFIX + ERROR + "SSh server will be closed on error: " + e.getMessage() );
      e.printStackTrace();
      exit.onExit( -2 );
    }
  }


  /**
   * Get an always available command based on the incoming command.
   * 
   * @param command Incoming command
   * @return An always available command from the server.
   */
  private CommandWrapper getPermanentCommand( String command ) {
    for ( CommandWrapper commandWrapper : permanentCommandsAndResponses ) {
      if ( commandWrapper.getCommand().equals( command ) ) {
        // Permanent so don't remove the command from the list.
        return commandWrapper;
      }
    }
    return null;
  }


  /**
   * Finds a command, but also removes it when found.
   *
   * @param command Command to find
   * @return Command wrapper with the matched command and response
   */
  private CommandWrapper getCommand( String command ) throws IOException {
    for ( CommandWrapper wrapper : commandsAndResponses ) {
      if ( wrapper.getCommand().equals( command ) ) {
        // Return follows the remove at once, so the iterator never advances over the changed list.
        // Only the first equal entry is used.
        commandsAndResponses.remove( wrapper );
        return wrapper;
      }
    }
    return null;
  }


  /**
   * Write the response back to the client.
   * 
   * @param response Response to send back to client
   */
  private void sendResponse( String response ) throws IOException {
    try {
      // Fixed 50 ms pause before every response; an interrupt just cuts it short.
      Thread.sleep( 50 );
    } catch ( InterruptedException e ) {
      // Nothing to do.
    }
    System.out.println( "Server response:\t\"" + response + "\"" );

    // Start the response on a new line.
    response = "\r\n" + response;
    // Every response gets a leading "\r\n", so registered responses need not start with a line
    // break.
    this.out.write( response.getBytes() );
    this.out.flush();
  }


  /**
   * Create the Command used to handle the incoming messages from the client.
   * 
   * @see org.apache.sshd.common.Factory#create()
   */
  @Override
  public Command create() {
    // Every Command from this factory writes into the same fields, so a later session's streams
    // and callback replace an earlier one's.
    return new Command() {

      @Override
      public void setInputStream( InputStream in ) {
        SshCommandFactory.this.in = in;
      }


      @Override
      public void setOutputStream( OutputStream out ) {
        SshCommandFactory.this.out = out;
      }


      @Override
      public void setErrorStream( OutputStream err ) {
        // The error stream is not used.
      }


      @Override
      public void setExitCallback( ExitCallback callback ) {
        SshCommandFactory.this.exit = callback;
      }


      @Override
      public void start( Environment env ) throws IOException {

        // TODO We should look into it later and try to send the prompt upon successful logging in.
        try {
          // Half-second pause before the first prompt is written.
          Thread.sleep( 500L );
        } catch ( InterruptedException e ) {
          System.err.println( "Sleep interrupted:" + e.getMessage() );
        }

        SshCommandFactory.this.out.write( SshCommandFactory.this.prompt.getBytes(), 0, SshCommandFactory.this.prompt.getBytes().length );
        SshCommandFactory.this.out.flush();

        // Poll the client input every 100 ms, on an executor of this session's own.
        SshCommandFactory.this.executor = Executors.newScheduledThreadPool( 1 );
        SshCommandFactory.this.executor.scheduleWithFixedDelay( SshCommandFactory.this, 0L, 100L, TimeUnit.MILLISECONDS );
      }


      @Override
      public void destroy() {
        // shutdownNow ends this session's polling; the next start() makes a new executor.
        SshCommandFactory.this.executor.shutdownNow();
      }
    };
  }


  /**
   * Add a command and a corresponding response, used only with exact commands.
   * 
   * @param command Command to trigger
   * @param response Resulting response
   */
  public void addCommandAndResponse( String command, String response ) {
    // Entries are one-shot: the first equal entry is removed when matched. Adding the same command
    // twice answers it twice, in order.
    commandsAndResponses.add( new CommandWrapper( command, response ) );
  }


  /**
   * The exit command will exit the terminal, a bit special one since we need to terminate in order to log out and then redo the client connect. Typical
   * exit commands would be: "Logout" and "Exit"
   * 
   * @param exitCommand Command to exit server
   */
  public void setExitCommand( String exitCommand ) {
    this.exitCommand = exitCommand;
  }


  /**
   * @return String of current prompt.
   */
  public String getPrompt() {
    return this.prompt;
  }


  /**
   * Change the prompt shown to the client.
   * 
   * @param prompt New prompt to display
   */
  public void setPrompt( String prompt ) {
    // Stored with a leading "\r\n", so getPrompt returns it with that prefix: "$ " becomes "\r\n$
    // ". The queued "setPrompt" response keeps the prompt from construction time.
    this.prompt = "\r\n" + prompt;
  }


  /**
   * Similar to addCommandAndResponse, but the command is not removed once used. What this means in short, is that this
   * command always is available from the server.
   * 
   * @param command Command to trigger
   * @param response Resulting response
   */
  public void addPermanentCommandAndResponse( String command, String response ) {
    permanentCommandsAndResponses.add( new CommandWrapper( command, response ) );
  }
}
