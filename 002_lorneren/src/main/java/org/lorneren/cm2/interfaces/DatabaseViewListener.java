package org.lorneren.cm2.interfaces;

import java.awt.Point;
import java.io.File;

/**
 * Operations on the local database, called by the DatabaseView, the GlobalDatabaseBrowser and the
 * PropertiesView. A type is 0 for the protein table and 1 for the lipid table.
 */
public interface DatabaseViewListener {

	/**
	 * Adds a (downloaded) PDB file to the database.
	 */
	public void addEntryToDB(File file);

	/**
	 * Whether an entry of the database has this PDB code.
	 */
	public boolean dbContainsCode(Object code);

	/**
	 * The user notes of the entry of the given type that has this file, or null.
	 */
	public String retrieveUserCommentFromDB(File file, int type);

	public void userClosesGlobalDBView();

	/**
	 * The user selected the entry with this file in the table of the given type.
	 */
	public void userSelectedEntry(File file, int type);

	public void userClickedAddEntry();

	public void userClickedEditEntry();

	public void userClickedDeleteEntry();

	/**
	 * The user starts dragging the entry with this code and file out of the table of the given
	 * type.
	 */
	public void DnDStarted(String code, File file, int type);

	/**
	 * The dragged entry is at this point of the screen.
	 */
	public void DnDEventOccured(Point location);

	/**
	 * The dragged entry was released at this point of the screen.
	 */
	public void DnDFinished(Point location);
}
