package org.lorneren.cm2.membranepackingalgorithm;

import org.jogamp.vecmath.Vector3f;

/**
 * Directed link from source to neighbor. Molecule builds one Bond at each end of every constraint.
 */
public class Bond {
	public Atom neigbor;
	public float originalLength;
	private Atom source;
	
	public Bond(Atom source, Atom neigbor, float originalLength) {
		this.source = source;
		this.neigbor = neigbor;
		this.originalLength = originalLength;
	}
	
	/**
	 * must return the origianl bond length as of the loaded PDB/CIF/etc.
	 * @return
	 */
	@Deprecated
	public float getOriginalLenght(){
		return originalLength;
	}
	
	/**
	 * must return the origianl bond length as of the loaded PDB/CIF/etc.
	 * @return
	 */
	public float getOriginalLength(){
		return originalLength;
	}
	
	/**
	 * must return the actual bond length
	 * @return
	 */
	@Deprecated
	public float getCurrentLenght(){
		return source.position.distance(neigbor.position);
	}
	
	/**
	 * must return the actual bond length
	 * @return
	 */
	public float getCurrentLength(){
		// Measured from the wrapper positions, so it reflects the last position update.
		return source.position.distance(neigbor.position);
	}
	
	/**
	 * must return the bond's direction vector relative to source atom neigbor 
	 */
	public Vector3f getDirection(){
		// Not normalized. Source (0,0,0) and neighbor (3,4,0) give (3,4,0), whose length 5 equals
		// the current length.
		Vector3f v = new Vector3f(neigbor.position);
		v.sub(source.position);
		return v;
	}
	
	/**
	 * must return the atom, this bond is bonded to
	 */
	public Atom getBondedNeighbor(){
		return neigbor;
	}
}
