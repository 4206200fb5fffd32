package org.lorneren.cm2.interfaces;

import java.io.File;

/**
 * What an EditDBEntryDialog asks of the local database.
 */
public interface EditDBEntryDialogListener {

	/**
	 * Lets the user choose a PDB file, starting at init (may be null). Returns null on cancel.
	 */
	public File askPDBFile(File init);

	/**
	 * Whether an entry of either table already has this file.
	 */
	public boolean dbContainsPdbFile(File file);

	/**
	 * 0 if the protein table is in front, 1 if the lipid table is.
	 */
	public int getTableOnFrontIndex();
}
