package org.lorneren.cm2.functionality3d;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Constraint_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * Builds the atom visuals of molecules: a ball per atom (render modes 1, 2 and 4), selection markers
 * for the molecule editor, the bonds of modes 3 and 4 and shared groups for the atom performance mode
 * and the OPM atoms.
 */
public class Atom_Creator_3D {

	/** In the balls-and-sticks mode the balls get this part of their radius, so the sticks show. */
	private static final float BALLS_N_STICKS_SCALE = 0.4f;

	/** The appearances of the balls, one per color and shininess. */
	private static final Hashtable<String, Appearance> appearances = new Hashtable<String, Appearance>();

	/**
	 * Adds to each atom's branchGroup a TransformGroup at the atom position holding a Sphere (color null)
	 * or a marker Box of that color.
	 * @param pickable whether the new spheres can be picked
	 * @param color null for the atom colors, else the color of a marker box
	 * @param radiusType 0 covalent radius, 1 van der Waals radius
	 * @param opm the atoms are OPM atoms: one branch group with a link to the molecule's shared OPM group
	 */
	public static void addBalls(Molecule_3D molecule, Atom_3D[] atoms, boolean pickable, Color color, int radiusType, boolean opm) {
		if (opm) {
			// The OPM atoms are the same for every copy of a protein model, so all share one group.
			final String key = molecule.getPDBFile().getAbsolutePath() + "#" + molecule.getModelSet();
			SharedGroup shared = DataPool.sharedOPMGroupsOfMolecules.get(key);
			if (shared == null) {
				shared = createSharedBalls(molecule, atoms, radiusType, 1f);
				DataPool.sharedOPMGroupsOfMolecules.put(key, shared);
			}
			final BranchGroup bg = new BranchGroup();
			Cm2_Toolkit.setAllCapabilitysForBranchGroup(bg);
			bg.addChild(new Link(shared));
			for (int i = 0; i < atoms.length; i++) atoms[i].branchGroup = bg;
			return;
		}
		final float scale = molecule.getRenderMode() == 4 ? BALLS_N_STICKS_SCALE : 1f;
		for (int i = 0; i < atoms.length; i++) {
			if (color == null) {
				final TransformGroup tg = createBall(molecule, atoms[i], radiusType, scale, pickable);
				atoms[i].object_3D = tg.getChild(0);
				atoms[i].branchGroup = new BranchGroup();
				Cm2_Toolkit.setAllCapabilitysForBranchGroup(atoms[i].branchGroup);
				atoms[i].branchGroup.addChild(tg);
				continue;
			}
			// A marker: green is the selection (wire frame), any other color a filled, half transparent spotlight.
			final Appearance appear = new Appearance();
			final PolygonAttributes pattrib = new PolygonAttributes(Color.GREEN.equals(color) ?
					PolygonAttributes.POLYGON_LINE : PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0);
			pattrib.setCapability(PolygonAttributes.ALLOW_MODE_READ);
			appear.setPolygonAttributes(pattrib);
			appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
			final Color3f c3f = new Color3f(color.getRGBColorComponents(null));
			appear.setMaterial(new Material(c3f, new Color3f(), c3f, new Color3f(), 1f));
			if (!Color.GREEN.equals(color)) appear.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, .5f));
			final float size = (radiusType == 1 ? atoms[i].radiusVDW : atoms[i].radiusCov) * .012f * scale;
			final Box box = new Box(size, size, size, Primitive.GENERATE_NORMALS | Primitive.ENABLE_APPEARANCE_MODIFY, appear);
			box.setPickable(pickable);
			final TransformGroup tg = createTransformGroup(atoms[i]);
			tg.addChild(box);
			// A live group only takes BranchGroups, so the atom's group is detached while the marker is added.
			final Group parent = (Group) atoms[i].branchGroup.getParent();
			if (parent != null) parent.removeChild(atoms[i].branchGroup);
			atoms[i].branchGroup.addChild(tg);
			if (parent != null) parent.addChild(atoms[i].branchGroup);
		}
	}

	/**
	 * Creates the atom visuals of molecule for the render mode (1 to 4); the caller attaches the atoms' branch groups.
	 * The balls can be picked in every mode: the molecule editor recolors (rebuilds) its mode 4 balls and picks them.
	 */
	public static void setUpMolecule(Molecule_3D molecule, int renderMode) {
		if (renderMode == 1 || renderMode == 2 || renderMode == 4) {
			if (DataPool.J3DSettings.enableAtomPerformanceMode) {
				// All molecules of one type, model and profile show the same balls through a link.
				String key = molecule.getPDBFile().getAbsolutePath() + "#" + molecule.getModelSet() + "#" + molecule.getCurrentProfileName();
				if (!molecule.isUsingAtomColors() && molecule.getColor() != null) key += "#" + molecule.getColor().getRGB();
				SharedGroup shared = DataPool.sharedGroupsOfMolecules.get(key);
				if (shared == null || DataPool.sharedGroupsRenderModeOfMolecules.get(key) != renderMode) {
					shared = createSharedBalls(molecule, molecule.atoms, renderMode == 2 ? 1 : 0, renderMode == 4 ? BALLS_N_STICKS_SCALE : 1f);
					DataPool.sharedGroupsOfMolecules.put(key, shared);
					DataPool.sharedGroupsRenderModeOfMolecules.put(key, renderMode);
				}
				molecule.getTransformGroup().addChild(new Link(shared));
			} else addBalls(molecule, molecule.atoms, true, null, renderMode == 2 ? 1 : 0, false);
		}
		if (renderMode == 3 || renderMode == 4) {
			final Vector<Constraint_3D> bonds = molecule.getActiveConstraints();
			for (int i = 0; i < bonds.size(); i++)
				if (bonds.get(i).getBranchGroup().getParent() == null) molecule.getTransformGroup().addChild(bonds.get(i).getBranchGroup());
		}
	}

	/** A group of unpickable balls of the given atoms, to be shown through links. */
	private static SharedGroup createSharedBalls(Molecule_3D molecule, Atom_3D[] atoms, int radiusType, float scale) {
		final SharedGroup shared = new SharedGroup();
		for (int i = 0; i < atoms.length; i++) shared.addChild(createBall(molecule, atoms[i], radiusType, scale, false));
		return shared;
	}

	/**
	 * A TransformGroup at the atom position with a Sphere; the sphere's user data is the atom, its shape's
	 * user data the molecule (picking maps a shape to its molecule).
	 */
	private static TransformGroup createBall(Molecule_3D molecule, Atom_3D atom, int radiusType, float scale, boolean pickable) {
		Color color = molecule.getColor();
		if (molecule.isUsingAtomColors() || color == null) color = atom.color;
		final int shininess = molecule instanceof Protein_3D ? DataPool.J3DSettings.shininess_proteins : DataPool.J3DSettings.shininess_lipids;
		final String key = color.getRGB() + "#" + shininess;
		Appearance appear = appearances.get(key);
		if (appear == null) {
			final Color3f c3f = new Color3f(color.getRGBColorComponents(null));
			appear = new Appearance();
			appear.setMaterial(new Material(c3f, new Color3f(), c3f, new Color3f(1f, 1f, 1f), shininess));
			appearances.put(key, appear);
		}
		final float radius = (radiusType == 1 ? atom.radiusVDW : atom.radiusCov) * .01f * scale;
		final Sphere sphere = new Sphere(radius, Primitive.GENERATE_NORMALS | Primitive.ENABLE_GEOMETRY_PICKING,
				DataPool.J3DSettings.numberofvertices, appear);
		sphere.setCapability(Node.ALLOW_PICKABLE_WRITE);
		sphere.setPickable(pickable);
		sphere.setUserData(atom);
		sphere.getShape().setUserData(molecule);
		final TransformGroup tg = createTransformGroup(atom);
		tg.addChild(sphere);
		return tg;
	}

	private static TransformGroup createTransformGroup(Atom_3D atom) {
		final TransformGroup tg = new TransformGroup();
		Cm2_Toolkit.setAllCapabilitysForTransformGroup(tg);
		final Vector3f v = new Vector3f(atom.position);
		v.scale(.01f);
		final Transform3D t3d = new Transform3D();
		t3d.setTranslation(v);
		tg.setTransform(t3d);
		return tg;
	}
}
