package org.lorneren.cm2.membranepackingalgorithm;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Particle;

/**
 * Wrapper for Atom_3D instances that enables transformation within the
 * MembranePacking algorithm for each atom/PseudoAtom
 */
public class Atom {
	/**
	 * the wrapped atom
	 */
	private Atom_3D originalAtom;
	/**
	 * parent molecule of this atom
	 */
	private Molecule parentMolecule;
	/**
	 * since atoms have no rotation3D operators but are bound to the respective molecules,
	 * the desired position is allocated in this point location
	 */
	public Point3f position;
	/**
	 * atom index in the original molecule reference
	 */
	private int index;
	/**
	 * All bondings of this atom to be described in relation of the atom itself and all its neibhors
	 */
	public Bond[] bonds;
	/**
	 * Every mutating method here and in Molecule calls dock() on this instance before it touches
	 * the wrapped molecule.
	 */
	private MembranePackingAlgorithm algo;
	public Atom(Atom_3D originalAtom, Molecule parentMolecule, int index, MembranePackingAlgorithm algo) {
		this.originalAtom = originalAtom;
		this.parentMolecule = parentMolecule;
		this.index = index;
		this.algo = algo;
	}
	
	/**
	 * sets a new position, effects on the underlying Molecule_3D atom occur
	 * additionally for PseudoAtoms itself: each underlying atom is moved in the same vector
	 */
	public void setPosition(Point3f p) {
		algo.dock();
		// Read before applyAtomPosition so that the difference taken below is the displacement of
		// this one move.
		Point3f prev = parentMolecule.getOriginalMolecule().atoms[index].getPosition();
		parentMolecule.getOriginalMolecule().applyAtomPosition(index, p);
		// Stores the caller's point object itself, not a copy, so later changes to p show up in
		// this atom's position.
		position = p;
		
		// update, force rebuild
		getParentalMolecule().isUpdated = false;
		// The scene graph is adjusted only in the covalent, balls-n-sticks and Van-der-Waals
		// modes, and only once a branch group exists. Every child must be a TransformGroup or the
		// cast throws.
		if ((parentMolecule.getOriginalMolecule().getRenderMode() == Molecule.RENDER_MODE_COVALENT ||
			parentMolecule.getOriginalMolecule().getRenderMode() == Molecule.RENDER_MODE_BALLS_N_STICKS ||
			parentMolecule.getOriginalMolecule().getRenderMode() == Molecule.RENDER_MODE_VAN_DER_WAALS) && 
			parentMolecule.getOriginalMolecule().atoms[index].branchGroup != null)
		{
			// Each child gets a fresh translation-only transform, which replaces any rotation or
			// scale it held.
			for (int j = 0; j < parentMolecule.getOriginalMolecule().atoms[index].branchGroup.numChildren(); j++)
			{
				TransformGroup tg = (TransformGroup)parentMolecule.getOriginalMolecule().atoms[index].branchGroup.getChild(j);
				Transform3D t3d = new Transform3D();
				Vector3f v = new Vector3f(parentMolecule.getOriginalMolecule().atoms[index].position);
				// Scene coordinates are atom coordinates times 0.01. For example, position (250,
				// 0, -100) becomes translation (2.5, 0, -1).
				v.scale(0.01f);
				t3d.setTranslation(v);
				tg.setTransform(t3d);
			}
		}
		
		// Included atoms of a particle are only shifted, never rotated. For example, moving from
		// (10,0,0) to (12,1,0) adds (2,1,0) to each of them.
		if(originalAtom instanceof Particle){
			Atom_3D[] toMove = ((Particle)originalAtom).includedAtoms.toArray(new Atom_3D[0]);
			// The displacement is taken from the wrapped atom after the write, not from p.
			Point3f move = parentMolecule.getOriginalMolecule().atoms[index].getPosition();
			move.sub(prev);
			for (int i = 0; i < toMove.length; i++) {
				toMove[i].position.add(move);
			}
		}
	}
	
	/**
	 * a copy of PseudoAtom's position in 3D space
	 */
	public Point3f getPosition() {
		// Returns a copy, so changing the result does not move the atom. Use setPosition to move
		// it.
		return new Point3f(position);
	}
	
	/**
	 * the parent Molecule (this PseudoAtom belongs to)
	 */
	public Molecule getParentalMolecule() {
		return parentMolecule;
	}
	
	/**
	 * must return the PDB record name
	 */
	public String getRecordName() {
		return originalAtom.recordName;
	}
	
	/**
	 * must return the atom name according to PDB specification
	 */
	public String getAtomName() {
		return originalAtom.name;
	}
	
	/**
	 * must return the residue name according to PDB specification
	 */
	public String getResidueName() {
		return originalAtom.residueName;
	}
	
	/**
	 * must return the chain ID according to PDB specification
	 */
	public String getChainID() {
		return originalAtom.chainID;
	}
	
	/**
	 * must return the occupancy according to PDB specification
	 * does not given, must return <code>null</code>
	 */
	public String getOccupancy() {
		return originalAtom.occupancy;
	}
	
	/**
	 * must return the temperatur factor according to PDB specification
	 * does not given, must return <code>null</code>
	 */
	public String getTempFactor() {
		return originalAtom.tempFactor;
	}
	
	/**
	 * must return the element name (e.g. "C")
	 * does not given, must return <code>null</code>
	 */
	public String getElement() {
		return originalAtom.element;
	}
	
	/**
	 * must return the element's charge according to PDB specification
	 * does not given, must return <code>null</code>
	 */
	public String getCharge() {
		return originalAtom.charge;
	}
	
	/**
	 * must return the covalent radius of this atom in angstrom
	 */
	public float getCovalentRadiusInAngstrom() {
		return originalAtom.radiusCov;
	}
	
	/**
	 * must return the Van-der-Waals radius of this atom in angstrom
	 */
	public float getVanDerWaalsRadiusInAngstrom() {
		return originalAtom.radiusVDW;
	}
	
	/**
	 * Returns the array itself. It stays null until the owning Molecule constructor assigns it,
	 * and it is empty for an atom without constraints.
	 */
	public Bond[] getAllInternalBonds(){
		return bonds;
	}
	
	/**
	 * must return whether this atom represents a coarse grain particle or not
	 */
	public boolean isCoarseGrainParticle(){
		return originalAtom instanceof Particle;
	}
	
	/**
	 * if this atom is a coarse grain particle, its identifier will be returned, else <code>null</code>
	 */
	public String getParticleID(){
		if(originalAtom instanceof Particle){
			return ((Particle)originalAtom).particleIdentifier;
		}else return null;
	}
	
	/**
	 * if present: the parameter key to call for every atom,
	 * ususally element (e.g. "C") or a plain name (e.g. "PO")
	 */
	public String getParameterKey(){
		String ret = null;
		if(originalAtom instanceof Particle){
			ret = ((Particle)originalAtom).particleIdentifier;
		}else{
			ret = originalAtom.element;
		}
		// An empty key is treated like a missing one, so both "" and null return null.
		if(ret == null || ret.length() < 1)return null;
		else return ret;
	}
	
	
	/**
	 * Starts at 0. This class only stores the value and never reads it.
	 */
	private double energy = 0.0d;
	/**
	 * sets the current energy of this atom to be observed by the algorithm
	 * @param en: energy value
	 */
	public void setEnergy(double en){
		energy = en;
	}
	
	/**
	 * @see setEnergy
	 */
	public double getEnergy(){
		return energy;
	}
	
	private Object userData;
	/**
	 * enables users to store specific data objects within an Atom
	 */
	public void setUserData(Object userData){
		this.userData = userData;
	}
	
	/**
	 * @see setUserData
	 */
	public Object getUserData(){
		return userData;
	}
	
	/**
	 * must return the atomic mass, also used for force fields [g / mol]
	 */
	public float getAtomicMass(){
		// Particles take their mass from getMassValue(), all other atoms from the massValue field.
		if(isCoarseGrainParticle()) {
			return ((Particle)originalAtom).getMassValue();
		}
		return originalAtom.massValue;
	}
}
