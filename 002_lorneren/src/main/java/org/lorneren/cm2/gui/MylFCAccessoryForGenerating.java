package org.lorneren.cm2.gui;

import javax.swing.JPanel;

/**
 * Accessory of the file chooser of the PDB export: lists the known PDB readers and whether the
 * current output settings (DataPool) suit them.
 */
public class MylFCAccessoryForGenerating extends JPanel {

	private static final long serialVersionUID = 1L;

	public MylFCAccessoryForGenerating() {
		throw new UnsupportedOperationException("skeleton");
	}

	/** What the user chose to generate: the domain id and the layer id (-1: all). */
	public static int domainID = -1, layerID = -1;
}
