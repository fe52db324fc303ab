/*
 * Bridges java.util.logging to the telnet server: each published record's level and message go
 * straight to TelnetServer.log, with nothing buffered, so flush and close do nothing.
 */
package com.nokia.mockne.cli.telnet.logging;

import com.nokia.mockne.cli.telnet.TelnetServer;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class JavaLoggerHandler extends Handler {

	private TelnetServer server;

	public JavaLoggerHandler(TelnetServer server) {
		super();
		this.server = server;
	}

	@Override
	public void close() throws SecurityException {
		flush();
	}

	@Override
	public void flush() {
	}

	@Override
	public void publish(LogRecord record) {
		// Only level and raw message pass on; the record's time, logger name and parameters are
		// dropped.
		server.log(record.getLevel(), record.getMessage());
	}

}
