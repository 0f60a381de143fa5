/*
 * Replacement for the host framework's log: prints to the console when asked to, debug lines only
 * while debug is on.
 */
package com.zalnoren.util.ref;

/**
 * Log of a player
 */
public class Log {
	/**
	 * Whether debug lines are printed
	 */
	private volatile boolean debug;

	/**
	 * Whether lines go to the console
	 */
	private volatile boolean printOnConsole;

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String message, Throwable t) {
		if (debug) {
			print("DEBUG", message, t);
		}
	}

	public void error(String message, Throwable t) {
		print("ERROR", message, t);
	}

	public void info(String message) {
		print("INFO", message, null);
	}

	private void print(String level, String message, Throwable t) {
		if (printOnConsole) {
			System.out.println(level + " " + message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}
}
