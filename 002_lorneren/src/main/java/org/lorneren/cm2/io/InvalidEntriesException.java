package org.lorneren.cm2.io;

import java.util.Vector;

/**
 * Gathers the entries of a membrane file that could not be read, so that they can be reported
 * together once the reading is done.
 */
public class InvalidEntriesException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Vector<String> entries = new Vector<String>();
	private final Vector<Exception> causes = new Vector<Exception>();

	public InvalidEntriesException() {
		super("Invalid entries found");
	}

	/**
	 * Adds the description of an ignored entry and the exception that caused it (may be null).
	 */
	public void addEntry(String entry, Exception cause) {
		entries.add(entry);
		causes.add(cause);
	}

	public int getEntryCount() {
		return entries.size();
	}

	/**
	 * One line per entry, each followed by the reason if there is one.
	 */
	public String getMessageString() {
		String s = "";
		for (int i = 0; i < entries.size(); i++) {
			s += "- " + entries.get(i) + "\n";
			if (causes.get(i) != null)
				s += "   (" + causes.get(i).toString() + ")\n";
		}
		return s;
	}
}
