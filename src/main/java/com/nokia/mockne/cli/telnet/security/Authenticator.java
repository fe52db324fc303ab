/*
 * Decides whether a connected telnet client is authenticated, returning true on success.
 */
package com.nokia.mockne.cli.telnet.security;

import com.nokia.mockne.cli.telnet.TelnetClient;

public interface Authenticator {
	public boolean authenticate(TelnetClient cli);
}
