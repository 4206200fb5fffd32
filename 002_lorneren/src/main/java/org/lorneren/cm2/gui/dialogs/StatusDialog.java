package org.lorneren.cm2.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Small window that shows a message and a progress bar: either the welcome screen with a startup
 * image, or a progress dialog with a cancel button. It shows itself when constructed and is not
 * modal, so the caller's worker thread reports to it and disposes it.
 */
public class StatusDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JLabel message = new JLabel(" ");

	private final JProgressBar bar = new JProgressBar(0, 100);

	/**
	 * The welcome screen: the image with the message and progress below it in textColor (null
	 * keeps the look and feel's color).
	 */
	public StatusDialog(String imagePath, boolean showProgressBar, Color textColor) {
		setUndecorated(true);
		if (textColor != null) message.setForeground(textColor);
		getContentPane().add(new JLabel(new ImageIcon(imagePath)), BorderLayout.CENTER);
		build(showProgressBar, null);
	}

	/**
	 * A progress dialog whose cancel button is supplied and handled by the caller.
	 */
	public StatusDialog(JButton cancel, boolean showProgressBar) {
		setTitle("Please wait ...");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		build(showProgressBar, cancel);
	}

	private void build(boolean showProgressBar, JButton cancel) {
		JPanel south = new JPanel(new BorderLayout(5, 5));
		south.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		south.add(message, BorderLayout.NORTH);
		bar.setVisible(showProgressBar);
		south.add(bar, BorderLayout.CENTER);
		if (cancel != null) {
			JPanel buttons = new JPanel();
			buttons.add(cancel);
			south.add(buttons, BorderLayout.SOUTH);
		}
		getContentPane().add(south, BorderLayout.SOUTH);
		pack();
		// the progress dialog keeps a readable width for the changing messages
		if (cancel != null) setSize(Math.max(350, getWidth()), getHeight());
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Shows the message and the progress in percent, with the percent written on the bar when
	 * showPercent is set. The window grows when the message needs more room.
	 */
	public void setProgress(String message, int percent, boolean showPercent) {
		this.message.setText(message);
		bar.setValue(percent);
		bar.setStringPainted(showPercent);
		Dimension d = getPreferredSize();
		if (d.width > getWidth() || d.height > getHeight()) setSize(Math.max(d.width, getWidth()), Math.max(d.height, getHeight()));
	}
}
