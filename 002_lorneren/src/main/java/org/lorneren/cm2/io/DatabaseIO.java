package org.lorneren.cm2.io;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.jdom.JDOMException;

/**
 * Reads and writes the local database file (XML). An entry is a row Vector as the DatabaseView
 * and EditDBEntryDialog use it: 0 model number (Integer, 0 for a file with one model), 1 PDB
 * code, 2 header, 3 description, 4 source, 5 user notes, 6 file path (Strings, each may be null).
 */
public class DatabaseIO {

	/**
	 * Fills proteins and lipids with the entries of the file.
	 */
	public static void readDatabase(File file, Vector<Vector> proteins, Vector<Vector> lipids) throws IOException, JDOMException {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Writes the entries to the file, replacing it.
	 */
	public static void writeDatabase(File file, Vector<Vector> proteins, Vector<Vector> lipids) throws IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * The number of protein entries and of lipid entries in the file.
	 */
	public static int[] readPreview(File file) throws IOException, JDOMException {
		throw new UnsupportedOperationException("skeleton");
	}
}
