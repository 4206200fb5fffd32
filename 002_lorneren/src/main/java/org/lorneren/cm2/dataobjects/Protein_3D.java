/*
 * Molecule_3D that also carries a settable string identifier.
 */
package org.lorneren.cm2.dataobjects;

public class Protein_3D extends Molecule_3D {

	String ID;

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		ID = id;
	}

}
