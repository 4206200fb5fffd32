/*
 * Shows the protocol text of the last executed algorithm from the shared membrane model in a fixed
 * 500 by 500 modal dialog. Buttons copy that text to the system clipboard as HTML or as plain
 * text. The constructor builds the HTML once, puts a 70 pixel wide button column left of a
 * scrolling text pane, and then shows the dialog. Because the dialog is modal, setVisible(true)
 * blocks until it is closed. Both copy actions read the pane's current HTML rather than the model,
 * so they copy what is displayed. Closing goes through the overridden dispose, which first
 * notifies a window listener.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_IconDepot;

public class ProtocolDialog extends JDialog {

	private static final long serialVersionUID = 3863279064851261777L;

	public ProtocolDialog() {
		
		// Two size for the dialog
		Dimension windowSizeBig = new Dimension(500, 500);
		Dimension buttonPanelSize = new Dimension(70, 500);

		// Set properties
		this.setPreferredSize(windowSizeBig);
		this.setSize(windowSizeBig);
		this.setMinimumSize(windowSizeBig);
		this.setMaximumSize(windowSizeBig);
		this.setTitle("Algorithm Protocol");

		
		final JTextPane text = new JTextPane();
		text.setAlignmentX(Component.LEFT_ALIGNMENT);
		text.setAlignmentY(Component.TOP_ALIGNMENT);
		// The null test is on the algorithm name, but the shown text comes from the string
		// representation; with no name the pane shows only a bold placeholder.
		text.setContentType("text/html");
		// Newlines become <br> and spaces become &nbsp; so that line breaks and column alignment
		// survive HTML rendering.
		text.setText(DataPool.getMembraneModel().getAlgorithmName() != null ? "<html><code>"
				+ DataPool.getMembraneModel().getAlgorithmStringRepresentation().replace("\n", "<br>")
						.replace(" ", "&nbsp;")
				+ "</html>" : "<html><code><b>No Algorithm Executed</b></code></html>");
		text.setBackground(Color.white);
		
		// button panel for copy or close
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		
		// vertical strut
		buttonPanel.add(Box.createVerticalStrut(5));
		
		// button for copy html to clipboard
		JButton copyButtonHTML = new JButton("Copy HTML");
		copyButtonHTML.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The non-breaking spaces inserted above come back from getText() as &#160;
				// entities, so they are turned into plain spaces again; tags such as <br> stay in
				// the copied HTML.
				StringSelection stringSelection = new StringSelection(
						text.getText().replaceAll("&#160;", " "));
				Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
				clpbrd.setContents(stringSelection, null);
			}
		});
		buttonPanel.add(copyButtonHTML);
		
		// button for copy string representation to clipboard
		buttonPanel.add(Box.createVerticalStrut(5));
		JButton copyButtonText = new JButton("Copy Text");
		copyButtonText.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Order matters: <br> must become a newline before the reluctant pattern strips
				// every remaining tag, or the line breaks would be removed with it; for example
				// "<code>a&#160;b<br>c</code>" yields "a b", a newline, then "c".
				StringSelection stringSelection = new StringSelection(
						text.getText().replaceAll("<br>", "\n")
						.replaceAll("\\<.*?>","")
						.replaceAll("&#160;", " "));
				Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
				clpbrd.setContents(stringSelection, null);
			}
		});
		buttonPanel.add(copyButtonText);
		
		// vertical strut
		buttonPanel.add(Box.createVerticalStrut(10));
		// set props for buttonpanel
		buttonPanel.setPreferredSize(buttonPanelSize);
		buttonPanel.setSize(buttonPanelSize);
		buttonPanel.setMinimumSize(buttonPanelSize);
		buttonPanel.setMaximumSize(buttonPanelSize);
		
		// button for close
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Calls the overridden dispose below, so the window listener is notified too.
				dispose();
			}
		});
		buttonPanel.add(closeButton);
		

		JScrollPane scrollMain = new JScrollPane(text);
		scrollMain.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollMain.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// initialise the contentpane
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.X_AXIS));
		this.getContentPane().add(buttonPanel);
		this.getContentPane().add(scrollMain);
		

		// set props
		this.setPreferredSize(windowSizeBig);
		this.setSize(windowSizeBig);
		this.setMinimumSize(windowSizeBig);
		this.setMaximumSize(windowSizeBig);
		this.pack();
		this.setIconImage(Cm2_IconDepot.getSpecifiedIcon("Frame_Protocol").getImage());
		this.setAlwaysOnTop(true);
		this.setModal(true);
		
		this.setVisible(true);
	}
	
	@Override
	public void dispose(){
		// Needs at least one registered window listener. The first one receives windowClosing with
		// a null event, so it must not read the event, and it runs before the dialog's resources
		// are released.
		this.getWindowListeners()[0].windowClosing(null);
		super.dispose();
		System.gc();
	}
}
