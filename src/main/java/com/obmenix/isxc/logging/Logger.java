package com.obmenix.isxc.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The client's log: one line per message on the console (standard error), with time and level.
 */
public class Logger {
	private static final Logger INSTANCE = new Logger();

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private Logger() {
	}

	public static Logger getInstance() {
		return INSTANCE;
	}

	public void logInfo(String message) {
		log("INFO", message, null);
	}

	public void logError(String message) {
		log("ERROR", message, null);
	}

	/**
	 * @param message may be null
	 * @param error its stack trace follows the line; may be null
	 */
	public void logError(String message, Throwable error) {
		log("ERROR", message, error);
	}

	private synchronized void log(String level, String message, Throwable error) {
		PrintStream out = System.err;
		out.println(timeFormat.format(new Date()) + " " + level + " " + message);
		if (error != null) {
			error.printStackTrace(out);
		}
		out.flush();
	}
}
