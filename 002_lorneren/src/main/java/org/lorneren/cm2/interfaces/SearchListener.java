package org.lorneren.cm2.interfaces;

import java.util.Vector;

/**
 * Receives the results of a Searcher.
 */
public interface SearchListener {

	/**
	 * A row of the entries file matched: code, PDBTM flag, OPM flag, header, description,
	 * species and date.
	 */
	public void matchFound(Vector<String> rowdata);

	/**
	 * The row with the given index (counted from 1) has been compared.
	 */
	public void rowFinished(int finishedIndex);
}
