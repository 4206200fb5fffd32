package org.lorneren.cm2.membranepackingalgorithm;

import org.lorneren.cm2.dataobjects.Lipid_3D;

/**
 * Wrapper for Lipid_3D instances within the MembranePacking algorithm
 */
public class Lipid extends Molecule {

	public Lipid(Lipid_3D original, MembranePackingAlgorithm algo) {
		super(original, algo);
	}

	/**
	 * 0: extracellular, 1: intracellular
	 */
	public int getMembraneSide() {
		return ((Lipid_3D) getOriginalMolecule()).getMembraneSide();
	}
}
