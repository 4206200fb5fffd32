/*
 * Shows the text of a PDB file in a read-only, monospaced, scrollable window titled with the file
 * name. The lines from PdbReader_3D are joined with newlines; if reading fails, the error text is
 * shown instead. The window opens itself once it is constructed.
 */
package org.lorneren.cm2.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.misc.Cm2_IconDepot;

/**
 * A window that shows the text of a PDB file.
 */
public class PDBFileBrowser extends JFrame {

	private static final long serialVersionUID = 1L;

	public PDBFileBrowser(File file) {
		JTextArea text = new JTextArea();
		text.setEditable(false);
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		try {
			String[] lines = new PdbReader_3D().readFile(file);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < lines.length; i++)
				sb.append(lines[i]).append('\n');
			text.setText(sb.toString());
		} catch (IOException e) {
			// The window still opens, showing why the file could not be read.
			text.setText("Unable to read the file\n\nReason:\n" + e.toString());
		}
		// Moves the caret to the start so the scroll pane opens at the first line.
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(650, 700));
		getContentPane().add(scroll);
		setTitle(file.getName());
		setIconImage(Cm2_IconDepot.getSpecifiedIcon("FC_Pdb_Ok").getImage());
		pack();
		setLocationByPlatform(true);
		setVisible(true);
	}
}
