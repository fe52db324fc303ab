package com.nokia.mockne.cli.telnet.logging;

import com.nokia.mockne.cli.telnet.TelnetClient;
import com.nokia.mockne.cli.telnet.TelnetServer;
import com.nokia.mockne.cli.telnet.commands.ExactCommand;
import com.nokia.mockne.cli.telnet.commands.TelnetCommands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Keeps recent log records in memory and serves them to telnet clients through the log and tail
 * commands.
 */
public class TelnetLogger implements TelnetCommands {

	private static final long MAX_RECORDS = 1000;
	private List<LogRecord> _log;
	private long maxRecords = MAX_RECORDS;

	public TelnetLogger(TelnetServer server) {
		this._log = Collections.synchronizedList(new LinkedList<LogRecord>());
		server.addCommandHandler(TelnetLogger.class);
	}

	/**
	 * Appends first, then evicts the oldest records until at most maxRecords remain, so a lowered
	 * limit takes effect on the next publish.
	 */
	public void publish(LogRecord record) {
		synchronized (_log) {
			_log.add(record);
			while (_log.size() > maxRecords) {
				_log.remove(0);
			}
		}
	}

	/**
	 * Count defaults to 10; a count above the log size shows everything, e.g. count 10 with 4
	 * records starts at index 0, and a negative count shows nothing.
	 */
	@ExactCommand(command = "log", usage = "log [count]", help = "list last <count> of lines in the log.")
	public static void last(TelnetServer server, TelnetClient cli, Integer lines) {
		try {
			cli.getOut().write("Displaying the log file:\n");
			int count = 10;
			if (lines != null) {
				count = Math.max(lines, 0);
			}
			// A copy, so records published meanwhile do not disturb the listing.
			List<LogRecord> cur_log = new ArrayList<LogRecord>(server.getLogger()._log);
			// Retrieve the last lines from the logger
			int startIx = (count > cur_log.size() ? 0
					: cur_log.size() - count);
			for (LogRecord l : cur_log.subList(startIx, cur_log.size())) {
				cli.getOut().write(format(l));
			}
			cli.getOut().flush();
		} catch (IOException e) {
			server.log(Level.SEVERE, "Failed to send response to client");
			e.printStackTrace();
		}

	}

	@ExactCommand(command = "tail", help = "Tails internal log. Any key press will interrupt.")
	public static void tail(TelnetServer server, TelnetClient cli) {
		try {
			cli.getOut().write(
					"Tailing the log file (any user input will interrupt):\n");
			int count = 10;
			List<LogRecord> cur_log = new ArrayList<LogRecord>(server.getLogger()._log);
			// Retrieve the last lines from the logger
			int startIx = (count > cur_log.size() ? 0
					: cur_log.size() - count);
			for (LogRecord l : cur_log.subList(startIx, cur_log.size())) {
				cli.getOut().write(format(l));
			}
			cli.getOut().flush();

			// Records after the last one shown are printed as they arrive, also once the oldest are
			// evicted; any pending client input ends the loop, checked every 100 ms.
			LogRecord lastShown = cur_log.isEmpty() ? null : cur_log.get(cur_log.size() - 1);
			// Just loop and let logger.publish do the work
			do {
				Thread.sleep(100);
				if (cli.getIn().ready())
					break;
				cur_log = new ArrayList<LogRecord>(server.getLogger()._log);
				int currentIx = cur_log.lastIndexOf(lastShown) + 1;
				while (cur_log.size() > currentIx) {
					lastShown = cur_log.get(currentIx++);
					cli.getOut().write(format(lastShown));
					cli.getOut().flush();
				}
			} while (cli.isRunning());
		} catch (IOException e) {
			server.log(Level.SEVERE, "Failed to send response to client");
			e.printStackTrace();
		} catch (InterruptedException e) {
			server.log(Level.SEVERE, "Got InterruptedException while waiting");
			e.printStackTrace();
		}
	}

	/**
	 * Produces "LEVEL:date:message" followed by a newline.
	 */
	protected static String format(LogRecord record) {
		Date d = new Date(record.getMillis());
		return record.getLevel() + ":" + d.toString() + ":"
				+ record.getMessage() + "\n";
	}

	public long getMaxRecords() {
		return maxRecords;
	}

	public void setMaxRecords(long maxRecords) {
		this.maxRecords = maxRecords;
	}

}
