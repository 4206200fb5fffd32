package org.lorneren.cm2.membranepackingalgorithm;

import javax.swing.JPanel;

/**
 * The setup dialog of the algorithms
 */
public class MembranePackingAlgorithmGUI {

	/**
	 * shows the panel in a modal dialog with OK and Cancel
	 * @return <code>true</code> if the user confirmed
	 */
	public static boolean popUpGUI(JPanel panel, String title, String message) {
		throw new UnsupportedOperationException("skeleton");
	}
}
