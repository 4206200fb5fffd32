package org.lorneren.cm2.gui;

import java.io.File;

import javax.swing.JFrame;

/**
 * A window that shows the text of a PDB file.
 */
public class PDBFileBrowser extends JFrame {

	private static final long serialVersionUID = 1L;

	public PDBFileBrowser(File file) {
		throw new UnsupportedOperationException("skeleton");
	}
}
