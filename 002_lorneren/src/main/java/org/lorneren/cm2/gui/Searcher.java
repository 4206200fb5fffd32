package org.lorneren.cm2.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.interfaces.SearchListener;
import org.lorneren.cm2.io.ppe.toolbox.MIFHandler;

/**
 * Searches the entries file of the RCSB (entries.idx: one tab separated line per entry with code,
 * header, date, compound, source, authors, resolution and method) for lines that hold the terms
 * of a search string. Matches and progress go to the SearchListeners.
 */
public class Searcher {

	/**
	 * Number of lines of the file, set by prepareLength.
	 */
	public int length = 0;
	/**
	 * Percent of progress per line.
	 */
	public float step = 0;

	private File file;
	private BufferedReader reader;
	private final Vector<SearchListener> listeners = new Vector<SearchListener>();

	public void setFile(File file) {
		this.file = file;
	}

	public void addSearchListener(SearchListener listener) {
		listeners.add(listener);
	}

	/**
	 * Counts the lines of the file into length and sets step.
	 */
	public void prepareLength() throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(file));
		length = 0;
		while (br.readLine() != null)
			length++;
		br.close();
		step = 100f / length;
	}

	/**
	 * Reads the file and reports every line that holds one (or, if or is false, all) of the
	 * space separated terms of searchstring, ignoring case.
	 */
	public void startSearching(String searchstring, boolean or) throws IOException {
		String[] terms = searchstring.toLowerCase().trim().split(" +");
		MIFHandler mif = DataPool.getMifHandler();
		reader = new BufferedReader(new FileReader(file));
		String line;
		int index = 0;
		while ((line = reader.readLine()) != null) {
			index++;
			String lower = line.toLowerCase();
			// or: one contained term is enough; and: one missing term is too many
			boolean match = !or;
			for (int i = 0; i < terms.length; i++)
				if (lower.contains(terms[i]) == or) {
					match = or;
					break;
				}
			String[] fields = line.split("\t");
			if (match && fields.length >= 5) {
				Vector<String> row = new Vector<String>();
				row.add(fields[0]);
				row.add(mif.isElementOfPDBTM(fields[0]) + "");
				row.add(mif.isElementOfOPM(fields[0]) + "");
				row.add(fields[1]);
				row.add(fields[3]);
				row.add(fields[4]);
				row.add(fields[2]);
				for (int i = 0; i < listeners.size(); i++)
					listeners.get(i).matchFound(row);
			}
			// the progress is reported every 100 lines and at the end
			if (index % 100 == 0 || index == length)
				for (int i = 0; i < listeners.size(); i++)
					listeners.get(i).rowFinished(index);
		}
		reader.close();
	}

	/**
	 * Closes the file if it is open.
	 */
	public void close() {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
		}
	}
}
