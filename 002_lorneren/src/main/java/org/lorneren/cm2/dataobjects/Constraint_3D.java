package org.lorneren.cm2.dataobjects;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Point3f;

/**
 * A bond between two atoms (or particles) of one molecule, drawn as a stick in the molecule's local frame.
 */
public class Constraint_3D {

	public Atom_3D atomA;
	public Atom_3D atomB;

	/** Middle of the bond in scene units (Angstrom * 0.01). */
	public Point3f centerPoint = new Point3f();

	/** Length of the bond in Angstrom. */
	public float currentLength;

	private BranchGroup branchGroup;

	public Constraint_3D(Atom_3D atomA, Atom_3D atomB) {
		this.atomA = atomA;
		this.atomB = atomB;
		update();
	}

	/** The stick's branch group, built on first request. */
	public BranchGroup getBranchGroup() {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Recomputes center and length from the atom positions and moves the stick. */
	public void update() {
		throw new UnsupportedOperationException("skeleton");
	}
}
