package org.lorneren.cm2.engine;

import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.jogamp.vecmath.Point3f;

/**
 *  This is the TEST AREA
 *
 *  <br>
 *  <br> Prints the position and the last atoms of the last molecule in the current membrane to the console.
 *  <br>
 */
public class TestArea {
	public static final boolean isActive = true;
	public static Engine engine;

	/** Executes code in the Test area. */
	public static void execute() throws Exception {
		System.out.println("***TestArea***");
		System.out.println("This test class executes code in the test area: cm2_engine.TestArea.java\n");
		// Needs at least one molecule in the membrane. Otherwise the index is -1.
		Molecule_3D mols = DataPool.getMembraneModel().getAllMoleculesInMembrane()[DataPool.getMembraneModel().getAllMoleculesInMembrane().length - 1];
		if (mols.teporaryMolecule == null) {
			System.out.println(mols.getPosition());
			// Prints the last five atoms. A molecule with fewer than five atoms gives a negative
			// start index.
			for (int i = mols.atoms.length - 5; i < mols.atoms.length; i++) {
				System.out.println(i + " " + mols.atoms[i]);
			}
			System.out.println();
		} else {
			// This is the same last molecule as mols, read through its teporaryMolecule.
			Molecule mol = DataPool.getMembraneModel().getAllMoleculesInMembrane()[DataPool.getMembraneModel().getAllMoleculesInMembrane().length - 1].teporaryMolecule;
			System.out.println(mol.getPosition());
			// Needs at least eight original atoms for the same reason.
			for (int i = mol.getOriginalAtoms().length - 8; i < mol.getOriginalAtoms().length; i++) {
				Point3f p = mol.getOriginalAtoms()[i].getPosition();
				System.out.println(i + " " + p);
			}
			System.out.println();
		}
	}
}
