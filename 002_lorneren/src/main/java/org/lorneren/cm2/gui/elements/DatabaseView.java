package org.lorneren.cm2.gui.elements;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;

import org.lorneren.cm2.interfaces.DatabaseViewListener;

/**
 * The view of the local database: a protein table and a lipid table (type 0 and 1). Each row is
 * an entry Vector as DatabaseIO describes it. Selecting, adding, editing, deleting and dragging
 * entries are passed to the DatabaseViewListener.
 */
public class DatabaseView extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The model number chosen for a PDB file with several models, by absolute path.
	 */
	public static HashMap<String, Integer> ModelByFile = new HashMap<String, Integer>();

	private DatabaseViewListener listener;

	public DatabaseView() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void addDatabaseViewListener(DatabaseViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 0 if the protein table is in front, 1 if the lipid table is.
	 */
	public int getTableOnFrontIndex() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setTableOnFront(int type) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * The rows of the table of the given type (the table's own data).
	 */
	public Vector<Vector> getEntries(int type) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Replaces the rows of both tables.
	 */
	public void setEntries(Vector<Vector> proteins, Vector<Vector> lipids) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void addEntry(Vector entry, int type) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Puts entry in the place of old, or at the end of the other table if type differs.
	 */
	public void replaceEntry(Vector old, Vector entry, int type) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void removeEntry(Vector entry) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * The selected row of the table in front, or null.
	 */
	public Vector getSelectedEntry() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Shows the name of the open database file.
	 */
	public void setDatabaseName(String name) {
		throw new UnsupportedOperationException("skeleton");
	}
}
