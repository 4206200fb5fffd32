package org.lorneren.cm2.dataobjects;

import java.awt.Color;
import java.util.Vector;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Point3f;

/**
 * One ATOM or HETATM record of a PDB file. The position is in Angstrom, local to its molecule.
 */
public class Atom_3D implements Comparable<Atom_3D> {

	public String recordName = "";
	public String name = "";
	public String residueName = "";
	public String chainID = "";
	public String occupancy;
	public String tempFactor;
	public String element = "";
	public String charge;

	public Point3f position = new Point3f();

	public float radiusCov;
	public float radiusVDW;
	public float massValue;

	public Color color;

	/** The 3D visual of this atom (set by Atom_Creator_3D), null while not drawn. */
	public BranchGroup branchGroup;
	public Node object_3D;

	/** The serial number given by the PDBWriter; null outside of writing and copying. */
	public Integer indexForPDBWriter;

	/** The atoms bonded to this one by the active constraints. */
	public Vector<Atom_3D> currentNeighbors = new Vector<Atom_3D>();

	/** The index of the atom in its molecule's atoms; atoms sort by it. */
	public int comparator;

	public Atom_3D() {
	}

	/** Reads the fixed PDB columns of the line; throws for lines without coordinates (e.g. TER). */
	public Atom_3D(String pdbLine) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** A copy with its own position and without 3D visual and neighbors. */
	public Atom_3D copy() {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Returns a copy of the position. */
	public Point3f getPosition() {
		return new Point3f(position);
	}

	public void setPosition(Point3f position) {
		this.position = new Point3f(position);
	}

	public int compareTo(Atom_3D other) {
		return comparator < other.comparator ? -1 : (comparator == other.comparator ? 0 : 1);
	}
}
