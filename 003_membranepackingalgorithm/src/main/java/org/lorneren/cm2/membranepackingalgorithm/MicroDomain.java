package org.lorneren.cm2.membranepackingalgorithm;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;

import org.jogamp.vecmath.Point3f;

import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.engine.DataPool;

/**
 * Wrapper for MicroDomain_3D instances that enables transformation within the
 * MembranePacking algorithm for each Area-MicroDomain
 */
public class MicroDomain {
	/**
	 * the wrapped MicroDomain_3D instance
	 */
	private final MicroDomain_3D originalDomain;
	/**
	 * the bounds of this area
	 */
	private final Rectangle bounds;
	
	/**
	 * Sample lipids for this domain and layer are fetched once, at construction.
	 */
	private final Lipid_3D[] lipidsEC;
	private final Lipid_3D[] lipidsIC;
	private MembranePackingAlgorithm algo;
	
	/**
	 * creates a new MicroDomain wrapper instance around the original data container MicroDomain_3D
	 * @param microDomain
	 */
	public MicroDomain(MicroDomain_3D microDomain, MembranePackingAlgorithm algo) {
		this.originalDomain = microDomain;
		this.algo = algo;
		bounds = originalDomain.getBoundingBox();
		MembraneModel model = DataPool.getMembraneModel();
		lipidsEC = model.getAllExampleLipidsExtraInDomain(originalDomain.id, originalDomain.layerId);
		lipidsIC = model.getAllExampleLipidsIntraInDomain(originalDomain.id, originalDomain.layerId);
	}
	
	/**
	 * the bounding box of the underlying area, taken when this wrapper was created
	 */
	public Rectangle getBounds(){
		return bounds;
	}
	
	/**
	 * must return the actual area
	 */
	public double getArea(){
		return originalDomain.getArea();
	}
	
	/**
	 * must return whether a given molecule is still inside this area domain or not
	 * @param mol: molecule to be checked
	 * @return : <code>true</code>, if molecule is really contained in area's boundaries
	 *  <code>false</code> else
	 */
	public boolean isInsideArea(Molecule mol){		
		Point3f p = mol.getPosition();
		
		// Only the molecule's center is tested, using X and Z truncated toward zero: x -0.7
		// becomes 0 and 3.9 becomes 3. A new Area is built on every call.
		if(new Area(originalDomain.geoObject).contains(new Point((int)p.x, (int)p.z))) {
			return true;
		}else return false;
	}
	
	/**
	 * returns a new example lipid which can be used to count # in area
	 */
	public Lipid createNextExtracellularLipid() {
		// 0 selects the extracellular leaflet here and 1 the intracellular one below.
		return DataPool.getMembraneModel().createNextLipid(0, lipidsEC, originalDomain.id, originalDomain.layerId, algo);
	}
	
	/**
	 * returns a new example lipid which can be used to count # in area
	 */
	public Lipid createNextIntracellularLipid() {
		return DataPool.getMembraneModel().createNextLipid(1, lipidsIC, originalDomain.id, originalDomain.layerId, algo);
	}
	
	/**
	 * must return <code>true</code>, if on an extracellular leaflet any lipids are placable
	 */
	public boolean hasAnyExtracellularLipids(){
		if(lipidsEC.length > 0)return true;
		else return false;
	}
	
	/**
	 * must return <code>true</code>, if on an intracellular leaflet any lipids are placable
	 */
	public boolean hasAnyIntracellularLipids(){
		if(lipidsIC.length > 0)return true;
		else return false;
	}
	
	/**
	 * @see DataPool for details
	 */
	public int getDomainID(){
		return originalDomain.id;
	}
	
	/**
	 * @see DataPool for details
	 */
	public int getLayerID(){
		return originalDomain.layerId;
	}
	
	public Lipid getSampleLipid_ExtraCellular(int index){
		// Each call wraps a fresh copy, so changes never reach the stored sample. index must be
		// below countSampleLipids_ExtraCellular().
		return new Lipid((Lipid_3D)lipidsEC[index].copy(true, false), algo);
	}
	
	public Lipid getSampleLipid_IntraCellular(int index){
		return new Lipid((Lipid_3D)lipidsIC[index].copy(true, false), algo);
	}
	
	/**
	 * Every call creates new copies. An empty domain gives an empty array.
	 */
	public Lipid[] getAllSampleLipids_ExtraCellular(){
		Lipid[] ret = new Lipid[lipidsEC.length];
		for (int i = 0; i < lipidsEC.length; i++) {
			ret[i] = new Lipid((Lipid_3D)lipidsEC[i].copy(true, false), algo);
		}
		return ret;
	}
	
	public Lipid[] getAllSampleLipids_IntraCellular(){
		Lipid[] ret = new Lipid[lipidsIC.length];
		for (int i = 0; i < lipidsIC.length; i++) {
			ret[i] = new Lipid((Lipid_3D)lipidsIC[i].copy(true, false), algo);
		}
		return ret;
	}
	
	public int countSampleLipids_ExtraCellular(){
		return lipidsEC.length;
	}
	
	public int countSampleLipids_IntraCellular(){
		return lipidsIC.length;
	}
}
