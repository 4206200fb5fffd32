package org.lorneren.cm2.dataobjects;

import java.util.Arrays;

import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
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

	/** Two lines, A to the middle in A's colour and the middle to B in B's colour. */
	private LineArray lines;

	/**
	 * What the lines show. Java 3D reuses one change message per geometry, and a change sent again while the last one
	 * is still being processed can clear it (its structure thread then dies), so only real changes are sent.
	 */
	private Point3f[] shownCoordinates;
	private Color3f[] shownColors;

	public Constraint_3D(Atom_3D atomA, Atom_3D atomB) {
		this.atomA = atomA;
		this.atomB = atomB;
		update();
	}

	/** The stick's branch group (its Shape3D is child 0), built on first request. */
	public BranchGroup getBranchGroup() {
		if (branchGroup == null) {
			lines = new LineArray(4, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
			lines.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
			lines.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
			final Appearance appear = new Appearance();
			appear.setLineAttributes(new LineAttributes(2f, LineAttributes.PATTERN_SOLID, true));
			final Shape3D shape = new Shape3D(lines, appear);
			shape.setPickable(false);
			branchGroup = new BranchGroup();
			Cm2_Toolkit.setAllCapabilitysForBranchGroup(branchGroup);
			branchGroup.addChild(shape);
			update();
		}
		return branchGroup;
	}

	/** Recomputes center and length from the atom positions and moves and recolours the stick. */
	public void update() {
		currentLength = atomA.position.distance(atomB.position);
		centerPoint.interpolate(atomA.position, atomB.position, .5f);
		centerPoint.scale(.01f);
		if (lines == null) return;
		final Point3f a = new Point3f(atomA.position);
		a.scale(.01f);
		final Point3f b = new Point3f(atomB.position);
		b.scale(.01f);
		final Point3f[] coordinates = { a, new Point3f(centerPoint), new Point3f(centerPoint), b };
		if (!Arrays.equals(coordinates, shownCoordinates)) lines.setCoordinates(0, shownCoordinates = coordinates);
		final Color3f colorA = new Color3f(atomA.color.getRGBColorComponents(null));
		final Color3f colorB = new Color3f(atomB.color.getRGBColorComponents(null));
		final Color3f[] colors = { colorA, colorA, colorB, colorB };
		if (!Arrays.equals(colors, shownColors)) lines.setColors(0, shownColors = colors);
	}
}
