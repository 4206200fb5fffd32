package org.lorneren.cm2.functionality3d;

import java.awt.Color;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;

/**
 * Builds the atom visuals of molecules: a ball per atom (render modes 1, 2 and 4), selection markers
 * for the molecule editor, the bonds of modes 3 and 4 and shared groups for the atom performance mode
 * and the OPM atoms.
 */
public class Atom_Creator_3D {

	/**
	 * Adds to each atom's branchGroup a TransformGroup at the atom position holding a Sphere (color null)
	 * or a marker Box of that color.
	 * @param pickable whether the new spheres can be picked
	 * @param color null for the atom colors, else the color of a marker box
	 * @param radiusType 0 covalent radius, 1 van der Waals radius
	 * @param opm the atoms are OPM atoms: one branch group with a link to the molecule's shared OPM group
	 */
	public static void addBalls(Molecule_3D molecule, Atom_3D[] atoms, boolean pickable, Color color, int radiusType, boolean opm) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Creates the atom visuals of molecule for the render mode (1 to 4); the caller attaches the atoms' branch groups. */
	public static void setUpMolecule(Molecule_3D molecule, int renderMode) {
		throw new UnsupportedOperationException("skeleton");
	}
}
