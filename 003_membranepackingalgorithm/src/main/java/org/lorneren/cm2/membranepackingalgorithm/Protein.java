package org.lorneren.cm2.membranepackingalgorithm;

import org.lorneren.cm2.dataobjects.Protein_3D;

/**
 * Wrapper for Protein_3D instances within the MembranePacking algorithm
 */
public class Protein extends Molecule {

	public Protein(Protein_3D original, MembranePackingAlgorithm algo) {
		super(original, algo);
	}
}
