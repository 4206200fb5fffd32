package org.lorneren.cm2.dataobjects;

import java.awt.Color;
import java.util.Vector;

import org.lorneren.cm2.misc.Cm2_Toolkit;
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
		recordName = pdbLine.substring(0, 6).trim();
		name = pdbLine.substring(12, 16).trim();
		residueName = pdbLine.substring(17, 20).trim();
		chainID = pdbLine.substring(21, 22).trim();
		position = new Point3f(Float.parseFloat(pdbLine.substring(30, 38).trim()), Float.parseFloat(pdbLine.substring(38, 46).trim()),
				Float.parseFloat(pdbLine.substring(46, 54).trim()));
		occupancy = column(pdbLine, 54, 60);
		tempFactor = column(pdbLine, 60, 66);
		charge = column(pdbLine, 78, 80);
		// Without an element column the element is derived from the atom name, as the PDBWriter does for particles.
		element = column(pdbLine, 76, 78);
		if (element == null) element = Cm2_Toolkit.convertAtomNameToElementName(name);
		if (element == null) element = "";
	}

	/** The trimmed columns, or null when the line is too short for them or they are blank. */
	private static String column(String line, int from, int to) {
		if (line.length() < to) return null;
		String s = line.substring(from, to).trim();
		return s.length() > 0 ? s : null;
	}

	/** A copy with its own position and without 3D visual and neighbors. */
	public Atom_3D copy() {
		Atom_3D a = new Atom_3D();
		a.recordName = recordName; a.name = name; a.residueName = residueName; a.chainID = chainID;
		a.occupancy = occupancy; a.tempFactor = tempFactor; a.element = element; a.charge = charge;
		a.position = new Point3f(position);
		a.radiusCov = radiusCov; a.radiusVDW = radiusVDW; a.massValue = massValue;
		a.color = color;
		a.comparator = comparator;
		return a;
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

	/** The atom's name and position, e.g. "CA (1.0, 2.0, 3.0)". */
	public String toString() {
		return name + " " + position;
	}
}
