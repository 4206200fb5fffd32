package org.lorneren.cm2.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.engine.DataPool;

/**
 * Accessory of the file chooser of the PDB export: the user chooses whether the whole membrane,
 * one area (the default area or a micro domain) and/or one layer is written. The choice is kept
 * in domainID and layerID.
 */
public class MylFCAccessoryForGenerating extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final JComboBox domains = new JComboBox();
	private final JComboBox layers = new JComboBox();
	/** The ids behind the entries of the combo boxes */
	private final Vector<Integer> domainIDs = new Vector<Integer>();
	private final Vector<Integer> layerIDs = new Vector<Integer>();

	public MylFCAccessoryForGenerating() {
		domainID = -1;
		layerID = -1;
		MembraneModel model = DataPool.getMembraneModel();
		domains.addItem("Whole Membrane");
		domainIDs.add(-1);
		domains.addItem("Default Area");
		domainIDs.add(0);
		for (int i = 0; i < model.countMicroDomains(); i++) {
			MicroDomain_3D md = model.getMicroDomain(i);
			domains.addItem("Domain " + md.id + " (Layer " + (md.layerId + 1) + ")");
			domainIDs.add(md.id);
		}
		layers.addItem("All Layers");
		layerIDs.add(-1);
		for (int i = 0; i < model.getLayerCount(); i++) {
			// named as in the membrane view's layer choice
			layers.addItem("Layer " + (model.getLayer(i).getLayerId() + 1) + "  (y = " + model.getLayer(i).getYHeight() + ")");
			layerIDs.add(model.getLayer(i).getLayerId());
		}
		domains.addActionListener(this);
		layers.addActionListener(this);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createTitledBorder("Generate"));
		JComponent[] parts = { new JLabel("Area"), domains, new JLabel(" "), new JLabel("Layer"), layers };
		for (int i = 0; i < parts.length; i++) {
			parts[i].setAlignmentX(LEFT_ALIGNMENT);
			parts[i].setMaximumSize(parts[i].getPreferredSize());
			add(parts[i]);
		}
	}

	public void actionPerformed(ActionEvent e) {
		domainID = domainIDs.get(domains.getSelectedIndex());
		layerID = layerIDs.get(layers.getSelectedIndex());
	}

	/** What the user chose to generate: the domain id and the layer id (-1: all). */
	public static int domainID = -1, layerID = -1;
}
