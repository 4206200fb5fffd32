package org.lorneren.cm2.gui.dialogs;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Small window that shows a message and a progress bar: either the welcome screen with a startup
 * image, or a progress dialog with a cancel button.
 */
public class StatusDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The welcome screen: the image with the message and progress drawn in textColor.
	 */
	public StatusDialog(String imagePath, boolean showProgressBar, Color textColor) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * A progress dialog whose cancel button is supplied and handled by the caller.
	 */
	public StatusDialog(JButton cancel, boolean showProgressBar) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Shows the message and the progress in percent.
	 */
	public void setProgress(String message, int percent, boolean showPercent) {
		throw new UnsupportedOperationException("skeleton");
	}
}
