package com.nokia.mockne.cli.ssh;

import java.io.IOException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * SSH server that hands the shell of SshCommandFactory to clients that pass PasswordAuth.
 * 
 *
 */
public class SshServerWrapper {

  private SshServer server;


  /**
   * Constructor
   * 
   * @param port Port to listen at
   * @param factory Shell given to each session
   * @param auth Password check for the clients
   */
  public SshServerWrapper( int port, SshCommandFactory factory, PasswordAuth auth ) {
    server = SshServer.setUpDefaultServer();
    server.setPort( port );
    server.setShellFactory( factory );
    server.setPasswordAuthenticator( auth );
    // In-memory EC host key: current OpenSSH clients refuse the default RSA key offered as ssh-rsa.
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
    keys.setAlgorithm( "EC" );
    server.setKeyPairProvider( keys );
  }


  /**
   * Start listening for clients.
   */
  public void start() throws IOException {
    server.start();
  }


  /**
   * Stop the server and close its sessions.
   */
  public void stop() throws IOException {
    server.stop();
  }
}
