/*
 * Pairs a command string with its canned response and a flag marking the command as a regular
 * expression. The user name and parameter map are static, so every wrapper shares one set.
 */
package com.nokia.mockne.util;

import java.util.HashMap;
import java.util.Map;

public class CommandWrapper {
	private String command;
	private boolean commandRegex;
	private String response;
	private static String userName;
	/**
	 * addParameters overwrites an existing name, and getParameters returns this live map, not a
	 * copy.
	 */
	private static Map<String, String> parameters = new HashMap<String, String>();

	public CommandWrapper(String command, String response) {
		this.command = command;
		this.commandRegex = false;
		this.response = response;
	}

	/**
	 * Regex mode can only be switched on; nothing resets it.
	 */
	public void setRegex() {
		this.commandRegex = true;
	}

	public boolean isRegex() {
		return this.commandRegex;
	}

	public String getCommand() {
		return this.command;
	}

	public String getResponse() {
		return this.response;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		CommandWrapper.userName = userName;
	}

	public static void addParameters(String name, String value) {
		parameters.put(name, value);
	}

	public static Map<String, String> getParameters() {
		return parameters;
	}
}
