/*
 * Checked exception that carries only a text message, passed straight to Exception.
 */
package com.nokia.mockne.cli.ssh;

public class CommandFactoryException extends Exception {


  public CommandFactoryException( String message ) {
    super( message );
  }
}
