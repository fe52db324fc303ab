package com.nokia.mockne.cli.telnet.commands;

/**
 *         Interface used to mark a class containing telnet commands.
 */
public interface TelnetCommands {

}
