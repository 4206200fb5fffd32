package org.lorneren.cm2.membranepackingalgorithm;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Constraint_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * Wrapper for Molecule_3D instances that enables transformation within the
 * MembranePacking algorithm for each molecule
 */
public class Molecule {
	
	/**
	 * Compared in Atom.setPosition against the wrapped molecule's render mode.
	 */
	public static final int RENDER_MODE_POLYGON = 0;
	public static final int RENDER_MODE_COVALENT = 1;
	public static final int RENDER_MODE_VAN_DER_WAALS = 2;
	public static final int RENDER_MODE_COLORED_STICKS = 3;
	public static final int RENDER_MODE_BALLS_N_STICKS = 4;
	
	/**
	 * the wrapped molecule
	 */
    private final Molecule_3D originalMolecule;
    
    /**
     * wrappers of all atoms/PseudoAtoms of the molecule
     */
    private Atom[] atoms;
    
    /**
     * All constraints of the molecule to be described with projections to atoms/PseudoAtoms
     */
    private Constraint[] constraints;
    private MembranePackingAlgorithm algo;
    
    /**
	 * indicating if this Molecule has up-to-date POINTS in the 3D space
	 */
	protected boolean isUpdated = true;

    /**
     * creates a new wrapper instance and builds up all the parameter trees
     * @param original : molecule to be wrapped
     */
	public Molecule(Molecule_3D original, MembranePackingAlgorithm algo) {
		originalMolecule = original;
		this.algo = algo;
		// Wrapper i matches original atom i. Atom passes i to applyAtomPosition, so the order must
		// not change.
		Atom_3D[] origs = originalMolecule.atoms;
		Atom_3D[] origsAligned = originalMolecule.getAlignedAtoms();
		
		atoms = new Atom[origs.length];
		for (int i = 0; i < origs.length; i++) {
			atoms[i] = new Atom(origs[i], this, i, algo);
			atoms[i].position = origsAligned[i].getPosition();
		}
		
		Vector<Constraint_3D> constraints = originalMolecule.getActiveConstraints();
		// Indexed like activeConstraints. When null, each constraint's length is the current
		// distance between its ends.
		float[] origLengts = this.algo.getOriginalConstraintLengths(this);
		this.constraints = new Constraint[constraints.size()];
		// map each active constraint onto the wrapped atoms
		for (int i = 0; i < constraints.size(); i++) {
			Constraint_3D con = constraints.get(i);
			Atom A = null;
			Atom B = null;
			
			// Matched by identity. An end not found among this molecule's atoms stays null. If
			// atomA and atomB are the same object, only A is set.
			for (int j = 0; j < atoms.length; j++) {
				if(con.atomA == origs[j]){
					A = atoms[j];
				}else
				if(con.atomB == origs[j]){
					B = atoms[j];
				}
			}
			
			// use the algorithm's original lengths if given, else the current distance
			Constraint c;
			if (origLengts != null) {
				c = new Constraint(A, B, origLengts[i]);
			}else {
				c = new Constraint(A, B, A.position.distance(B.position));
			}
			
			this.constraints[i] = c;
		}
		
		// A constraint A-B of length 1.5 gives A a bond to B and B a bond to A, both of length
		// 1.5.
		for (int i = 0; i < atoms.length; i++) {
			Vector<Bond> bonds = new Vector<Bond>();
			// get bonds from any constraints this atom is involved in
			for (int j = 0; j < this.constraints.length; j++) {
				if (this.constraints[j].atomA == atoms[i]) {
					bonds.addElement(new Bond(atoms[i], this.constraints[j].atomB, this.constraints[j].originalLength));
				}
				if (this.constraints[j].atomB == atoms[i]) {
					bonds.addElement(new Bond(atoms[i], this.constraints[j].atomA, this.constraints[j].originalLength));
				}
			}
			// convert to array
			atoms[i].bonds = bonds.toArray(new Bond[0]); 
		}
	}
	
	/**
	 * this should return the molecule's name, PDB code, or type
	 */
	public String getType(){
		return originalMolecule.getPDBcode();
	}
	
	/**
	 * returns the "center of gravity"
	 */
	@Deprecated
	public Point3f getCenterPoint(){
		return new Point3f(originalMolecule.getPosition());
	}
	
	/**
	 * returns the "center of gravity"
	 */
	public Point3f getPosition(){
		return new Point3f(originalMolecule.getPosition());
	}
	
	/**
	 * returns a copy of the rotation matrix
	 */
	public Matrix3f getRotationMatrix(){
		return Cm2_Toolkit.copyMatrix(originalMolecule.getRotationMatrix());
	}
	
	/**
	 * updates the positions of the wrapped atoms from the aligned original atoms and returns them,
	 * whereas the order of the atoms is identical with the original atom order
	 */
	public Atom[] getAlignedAtomCopies(){
		// Returns the internal array itself and replaces its positions in place. getAtoms must
		// yield the same count and order as atoms.
		Atom_3D[] origs = originalMolecule.getAtoms(true, true);
		
		for (int i = 0; i < origs.length; i++) {
			atoms[i].position = origs[i].getPosition();
		}
		
		return atoms;
	}
	
	/**
	 * must get the maximum radius of this molecule based on current rotation in X- respectively Z-axis
	 */
	public float getMaxRadius_XZ(){
		Point3f lower = originalMolecule.getLower(true);
		Point3f upper = originalMolecule.getUpper(true);
		
		// X from 4 to 10 and Z from -2 to 2 give max(6, 4) / 2 = 3.
		return Math.max(Math.abs(upper.x - lower.x), Math.abs(upper.z - lower.z)) / 2;
	}
	
	/**
	 * must return the molecular radius zoned between all current atoms from the atom list
	 */
	public float calculateRadius(){
		// Dividing by 0.01 multiplies by 100, matching the 0.01 scene scale. For example, 0.25
		// becomes 25.
		return originalMolecule.calculateRadius() / 0.01f;
	}
	
	/**
	 * must return the bounding box based on all current atom positions
	 */
	public BoundingBox getBounds(){
		Point3d lower = new Point3d (originalMolecule.getLower(true));
		Point3d upper = new Point3d (originalMolecule.getUpper(true));
		
		return new BoundingBox(lower, upper);
	}

	/**
	 * must return the bounding box based on all current atom positions with respect to only the X and Z coordinate
	 */
	public Rectangle2D.Double getXZBounds(){
		Point3d lower = new Point3d (originalMolecule.getLower(true));
		Point3d upper = new Point3d (originalMolecule.getUpper(true));
		
		return new Rectangle2D.Double(lower.x, lower.z, Math.abs(upper.x - lower.x), Math.abs(upper.z - lower.z));
	}
	
	/**
	 * returns copies of all aligned triangle points of this object, scaled by 100
	 */
	public Point3f[] getTrianglePoints(){
		Point3f[] points = originalMolecule.getAlignedTrianglePoints();
		Point3f[] ret = new Point3f[points.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new Point3f(points[i]);
			// Multiplied by 100, as in calculateRadius.
			ret[i].scale(100);
		}
		return ret;
	}
	
	/**
	 * sets a new rotation matrix and repositions the subatoms
	 */
	public void setRotationMatrix(Matrix3f matrix){
		algo.dock();
		originalMolecule.setRotationMatrix(matrix);
		Atom[] newOnes2 = this.getAlignedAtomCopies();
		for (int j = 0; j < atoms.length; j++) {
			// newOnes2 is atoms itself. Each atom is re-set with a copy of its refreshed position,
			// so Atom.setPosition writes it back and clears isUpdated.
			atoms[j].setPosition(newOnes2[j].getPosition());
		}
		// Scene nodes are moved only while the branch group is live.
		if(originalMolecule.getBranchGroup().isLive()){
			originalMolecule.move();
		}
	}
	
	/**
	 * sets a new position and repositions the subatoms
	 */
	public void setPosition(Point3f newpoint){
		algo.dock();
		// X and Z are set together, Y separately.
		originalMolecule.setPosition(newpoint.x, newpoint.z);
		originalMolecule.setYTranslation(newpoint.y);
		Atom[] newOnes2 = this.getAlignedAtomCopies();
		for (int j = 0; j < atoms.length; j++) {
			atoms[j].setPosition(newOnes2[j].getPosition());
		}
		if(originalMolecule.getBranchGroup().isLive()){
			originalMolecule.move();
		}
	}
	
	/**
	 * rotates the molecule around X axis and repositions the subatoms on the fly
	 */
	public void rotX(float angle){
		algo.dock();
		// dock() still runs. Only exactly 0 or 360 return early: 720 or -360 are applied.
		if(angle == 0 || angle == 360)return;
		Matrix3f current = Cm2_Toolkit.copyMatrix(originalMolecule.getRotationMatrix()); 
		Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem(current, angle);
		originalMolecule.setRotationMatrix(current);
		Atom[] newOnes2 = getAlignedAtomCopies();
		for (int j = 0; j < atoms.length; j++) {
			// Unlike setRotationMatrix, positions are assigned directly. This skips the
			// write-back, the isUpdated reset and the particle shift.
			atoms[j].position = newOnes2[j].getPosition();
		}
		if(originalMolecule.getBranchGroup().isLive()){
			originalMolecule.move();
		}
	}
	
	/**
	 * rotates the molecule around Y axis and repositions the subatoms on the fly
	 */
	public void rotY(float angle){
		algo.dock();
		if(angle == 0 || angle == 360)return;
		Matrix3f current = Cm2_Toolkit.copyMatrix(originalMolecule.getRotationMatrix()); 
		Cm2_Toolkit.rotate_Y_Axis_Of_CoordinateSystem(current, angle);
		originalMolecule.setRotationMatrix(current);
		Atom[] newOnes2 = getAlignedAtomCopies();
		for (int j = 0; j < atoms.length; j++) {
			atoms[j].position = newOnes2[j].getPosition();
		}
		if(originalMolecule.getBranchGroup().isLive()){
			originalMolecule.move();
		}
	}
	
	/**
	 * rotates the molecule around Z axis and repositions the subatoms on the fly
	 */
	public void rotZ(float angle){
		algo.dock();
		if(angle == 0 || angle == 360)return;
		Matrix3f current = Cm2_Toolkit.copyMatrix(originalMolecule.getRotationMatrix()); 
		Cm2_Toolkit.rotate_Z_Axis_Of_CoordinateSystem(current, angle);
		originalMolecule.setRotationMatrix(current);
		Atom[] newOnes2 = getAlignedAtomCopies();
		for (int j = 0; j < atoms.length; j++) {
			atoms[j].position = newOnes2[j].getPosition();
		}
		if(originalMolecule.getBranchGroup().isLive()){
			originalMolecule.move();
		}
	}
	
	public Molecule_3D getOriginalMolecule(){
		return originalMolecule;
	}
	
	/**
	 * @see setYTranslation
	 */
	public float getYTranslation(){
		return originalMolecule.getYTranslation();
	}
	
	/**
	 * sets a new Y translation of this Molecule
	 * @param translation : Y position to be set
	 */
	public void setYTranslation(float translation){
		algo.dock();
		// Atom wrapper positions are not refreshed here. They stay as they were until
		// getAlignedAtomCopies() runs.
		originalMolecule.setYTranslation(translation);
		if(originalMolecule.getBranchGroup().isLive()){
			originalMolecule.move();
		}
	}
	
	/**
	 * @see Molecule_3D
	 */
	public int getDomainIdentifier(){
		return originalMolecule.getDomainID();
	}
	
	/**
	 * @see Molecule_3D
	 */
	public int getLayerID(){
		return originalMolecule.getLayerID();
	}
	
	/**
	 * sends the underlying molecule to update its geometry only if a REPAINT of the
	 * molecule is necessary to display changes
	 */
	public void updateGeometry(){
		algo.dock();
		// The geometry is rebuilt only after some Atom.setPosition has cleared the flag.
		if(!isUpdated){
			originalMolecule.updateGeometry();
			isUpdated = true;
		}
	}
	
	/**
	 * returns all atoms to be used for algorithm simulation 
	 */
	public Atom[] getOriginalAtoms(){
		return atoms;
	}
	
	/**
	 * helper class for a constraint between two atoms with its original length
	 */
	private class Constraint{
		public Atom atomA;
		public Atom atomB;
		public float originalLength;
		
		public Constraint(Atom A, Atom B, float originalLength) {
			this.atomA = A;
			this.atomB = B;
			this.originalLength = originalLength;
		}
	}
}
