package org.lorneren.cm2.membranepackingalgorithm;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.add(new JLabel(message), BorderLayout.NORTH);
		content.add(panel, BorderLayout.CENTER);
		return JOptionPane.showConfirmDialog(null, content, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}
}
