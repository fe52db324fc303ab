package com.nokia.mockne.cli.ssh;

import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.password.PasswordChangeRequiredException;
import org.apache.sshd.server.session.ServerSession;

/**
 * Password Authentication class for SshCommandFactory
 * 
 *
 */
public class PasswordAuth implements PasswordAuthenticator {


  /**
   * One password per user name. Adding an existing user again replaces the password.
   */
  private Map<String, String> cred = new HashMap<>();


  /**
   * Constructor
   */
  public PasswordAuth() {
  }


  /**
   * Constructor
   * 
   * @param user User to add
   * @param pass Password of the user
   */
  public PasswordAuth( String user, String pass ) {
    addUser( user, pass );
  }


  /**
   * Add user to the authentication pool.
   * 
   * @param user User to add
   * @param pass Password to associate with the user
   */
  public void addUser( String user, String pass ) {
    cred.put( user, pass );
  }


  /**
   * Remove user from authentication pool.
   * 
   * @param user User to remove.
   */
  public void removeUser( String user ) {
    cred.remove( user );
  }


  @Override
  public boolean authenticate( String username, String password, ServerSession session ) throws PasswordChangeRequiredException {
    // containsKey is checked before get, so an unknown user is rejected without dereferencing
    // null. A null password never equals a stored one.
    if ( cred.containsKey( username ) && cred.get( username ).equals( password ) ) {
      System.out.println( "User: " + username + " authenticated" );
      return true;
    } else {
      System.out.println( "User: " + username + " authentication rejected" );
      return false;
    }
  }
}
