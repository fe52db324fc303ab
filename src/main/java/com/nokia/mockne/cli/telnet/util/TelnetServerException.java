package com.nokia.mockne.cli.telnet.util;

/**
 * Checked exception for telnet server failures; it declares only a serial version.
 */
public class TelnetServerException extends Exception {

	private static final long serialVersionUID = -3209995132359393036L;

}
