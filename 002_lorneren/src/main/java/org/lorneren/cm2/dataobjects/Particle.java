package org.lorneren.cm2.dataobjects;

import java.util.Vector;

/**
 *  A particle is a preprocessed aggregate of several different atoms,
 *  having a new position and new radii values
 */
public class Particle extends Atom_3D {
	/**
	 *  All atoms included in this Particle
	 */
	public Vector<Atom_3D> includedAtoms = new Vector<Atom_3D>();
	public String particleIdentifier;
	Float mass = null;

	public Particle(Atom_3D[] includedAtoms) {
		set(includedAtoms);
	}

	public boolean includes(Atom_3D atom) {
		return includedAtoms.contains(atom);
	}

	/**
	 * Replaces the atom list. The position becomes the box center and each radius becomes half the
	 * largest box width plus the largest atom radius. For example, widths 4, 2, 1 and a largest
	 * VDW radius of 1.5 give radiusVDW 2 + 1.5 = 3.5.
	 */
	public void set(Atom_3D[] includedAtoms) {
		this.includedAtoms.clear();
		this.mass = null;
		float mVDW = 0f;
		float mCOV = 0f;
		for (int i = 0; i < includedAtoms.length; i++) {
			this.includedAtoms.addElement(includedAtoms[i]);
			mVDW = Math.max(includedAtoms[i].radiusVDW, mVDW);
			mCOV = Math.max(includedAtoms[i].radiusCov, mCOV);
		}
		MyBounds bb = new MyBounds(includedAtoms);
		this.position = bb.center;
		this.radiusCov = bb.widthX;
		this.radiusCov = Math.max(bb.widthY, this.radiusCov);
		this.radiusCov = Math.max(bb.widthZ, this.radiusCov);
		this.radiusCov = this.radiusCov / 2f;
		this.radiusVDW = this.radiusCov;
		this.radiusCov += mCOV;
		this.radiusVDW += mVDW;
	}

	/**
	 * The sum is computed once and cached. set() clears mass, so it is computed again for the
	 * new atom list.
	 */
	public float getMassValue() {
		if (mass == null) {
			float m = 0f;
			for (int i = 0; i < includedAtoms.size(); i++)
				m = m + includedAtoms.get(i).massValue;
			mass = new Float(m);
			return mass.floatValue();
		} else
			return mass.floatValue();
	}
}
