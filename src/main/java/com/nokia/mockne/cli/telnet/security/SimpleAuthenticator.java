/*
 * Checks a telnet client against one fixed password: it prompts, reads characters up to a newline,
 * and compares them exactly with the stored value.
 */
package com.nokia.mockne.cli.telnet.security;

import com.nokia.mockne.cli.telnet.TelnetClient;

import java.io.IOException;

public class SimpleAuthenticator implements Authenticator {

	private String password = null;

	public SimpleAuthenticator(String password) {
		this.password = password;
	}

	public boolean authenticate(TelnetClient client) {
		// A null password rejects every client without prompting.
		if (password == null) {
			return false;
		}
		try {
			client.getOut().write("Password: ");
			client.getOut().flush();
			String pass = "";
			int c;
			while ((c = client.getIn().read()) != '\n') {
				// Connection closed before the password was completed
				if (c == -1) {
					return false;
				}
				// Dropping carriage returns lets CRLF and LF line endings both match.
				if (c != '\r') {
					pass += (char) c;
				}
			}
			return password.equals(pass);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
