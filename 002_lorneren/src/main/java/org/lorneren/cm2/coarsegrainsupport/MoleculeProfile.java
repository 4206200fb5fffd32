/*
 * Holds one saved molecule profile as parallel per-particle arrays: IDs, colors, atom names,
 * elements and member-index lists, plus positions. The constructor makes every array empty, not
 * null, so a new profile has zero particles. mol, name and pdbCode start null.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.Color;

import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.jogamp.vecmath.Point3f;

public class MoleculeProfile
{
	public Molecule_3D mol;
	public String name;
	public String pdbCode;
	
	public Point3f[] positions;
	
	public String[] particleIDs;
	public Color[] colors;
	public String[] particleAtomNames;
	public String[] particleElementNames;
	public Integer[][] particleMemberIndices;

	public MoleculeProfile()
	{
		positions = new Point3f[0];
		particleIDs = new String[0];
		colors = new Color[0];
		particleAtomNames = new String[0];
		particleElementNames = new String[0];
		particleMemberIndices = new Integer[0][];
	}
}
