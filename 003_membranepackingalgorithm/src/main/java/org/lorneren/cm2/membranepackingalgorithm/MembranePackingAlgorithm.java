package org.lorneren.cm2.membranepackingalgorithm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.util.Random;
import java.util.Vector;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Matrix3f;

import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.pluginmanager.CalculationManager;

/**
 * Base class of every membrane packing algorithm. The algorithms work on wrappers (Lipid, Protein)
 * of the molecules of the current membrane model; this class creates, wraps, checks and hands the
 * lipids back to the membrane.
 */
public abstract class MembranePackingAlgorithm {

	/**
	 * Random numbers of the algorithm, seeded with the unique random seed when the user chose so.
	 */
	protected final AlgorithmRandom random = new AlgorithmRandom();

	/**
	 * What setListenerAndPrepare was given.
	 */
	protected Engine.MembraneOperations membraneViewListener;
	protected Engine.BasicOperations basicOperations;
	protected Engine.DatabaseOperations databaseOperations;
	protected CalculationManager calculationManager;

	/**
	 * Sample lipids of the default area (domain 0) of the current layer, per membrane side.
	 */
	public Lipid_3D[] lipidsEC;
	public Lipid_3D[] lipidsIC;

	/**
	 * Wrappers of all microdomains of the model, in the model's order (domain id i at index i-1).
	 */
	public Vector<MicroDomain> microDomains;

	private long startingTime = -1;
	private boolean startInBackgroundAllowed = true;
	private boolean startInBackgroundSelected = false;

	/**
	 * the algorithm's name, also the name of its settings folder
	 */
	public abstract String getName();

	public abstract String getShortInformation();

	/**
	 * HTML text shown by the plugin manager
	 */
	public abstract String getFullInformation();

	/**
	 * setup parameters for the protocol, or <code>null</code>
	 */
	public abstract String getStringRepresentationOfSetupParameters();

	/**
	 * shows the setup dialog
	 * @return <code>true</code> if the algorithm may be started
	 */
	public abstract boolean buildAndShowGui();

	/**
	 * panel shown beside the membrane while the algorithm runs, or <code>null</code>
	 */
	public abstract Component getRuntimeControlPanel();

	/**
	 * the work of the algorithm, run in the calculation thread
	 */
	public abstract void fillWithLipids() throws Exception;

	public abstract void stopAlgorithm();

	public abstract boolean overrideExistingLipids();

	public abstract boolean supportsAbsoluteValues();

	public abstract boolean supportsMicrodomains();

	/**
	 * Keeps what the calculation manager gives and prepares the sample lipids, microdomains and the
	 * random numbers of this run.
	 */
	public void setListenerAndPrepare(Engine.MembraneOperations membraneViewListener, Engine.BasicOperations basicOperations,
			Engine.DatabaseOperations databaseOperations, CalculationManager calculationManager) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * height of the molecule in scene units (Angstrom * 0.01)
	 */
	public static float getTotalHeight(Molecule_3D molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Called before every change of a molecule: keeps the 3D scene docked while the window is shown
	 * and undocked while it sits in the system tray.
	 */
	public void dock() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Lengths of the constraints of the molecule, indexed like its active constraints;
	 * <code>null</code> lets the wrapper take the current lengths.
	 */
	public float[] getOriginalConstraintLengths(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * -1 if the algorithm keeps no starting time of its own
	 */
	public long getStartingTime() {
		return startingTime;
	}

	public void setStartingTime(long startingTime) {
		this.startingTime = startingTime;
	}

	/**
	 * -1: the calculation manager takes the time the algorithm returned
	 */
	public long getTerminationTime() {
		return -1;
	}

	public boolean isStartInBackgroundAllowed() {
		return startInBackgroundAllowed;
	}

	public void setStartInBackgroundAllowed(boolean allowed) {
		startInBackgroundAllowed = allowed;
	}

	public boolean isStartInBackgroundSelected() {
		return startInBackgroundSelected;
	}

	public void setStartInBackgroundSelected(boolean selected) {
		startInBackgroundSelected = selected;
	}

	public boolean isInSystemTray() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void sendToSystemTray() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * settings folder of this algorithm in the workspace
	 */
	public File getAlgorithm_Directory_In_Workspace() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void displayInformation(String information) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setDisplayedProgress(int percent) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * refreshes the statistics views at once
	 */
	public void manuallyUpdateStatistics() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Matrix3f copyMatrix(Matrix3f matrix) {
		throw new UnsupportedOperationException("skeleton");
	}

	/* ----- membrane ----- */

	public int getCurrentLayerID() {
		throw new UnsupportedOperationException("skeleton");
	}

	public int getLayerCount() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Layer getLayerByLayerID(int layerID) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * a random id of one of the layers
	 */
	public int createRandomLayerID() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Dimension getMembraneSize() {
		throw new UnsupportedOperationException("skeleton");
	}

	public double getMembraneArea() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * a random point inside the rectangle (x and z of the membrane)
	 */
	public Point2f createRandomXZPosition(Rectangle rectangle) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * -1: no area selected, 0: default area, i: microdomain i
	 */
	public int getSelectedArea() {
		throw new UnsupportedOperationException("skeleton");
	}

	public boolean isComputeAbsoluteValuesSelected() {
		throw new UnsupportedOperationException("skeleton");
	}

	public int getDecimalPlaces() {
		throw new UnsupportedOperationException("skeleton");
	}

	public BranchGroup getJ3DBranchGroup() {
		throw new UnsupportedOperationException("skeleton");
	}

	public float getSystemVanDerWaalsRadius(String type) {
		throw new UnsupportedOperationException("skeleton");
	}

	/* ----- microdomains ----- */

	public int getMicroDomainCount() {
		throw new UnsupportedOperationException("skeleton");
	}

	public MicroDomain getMicroDomainAt(int index) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * the microdomain with the given id, <code>null</code> for the default area
	 */
	public MicroDomain getMicroDomain(int domainID) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * id of the domain at the x/z point of the layer (0: default area, negative: outside)
	 */
	public int getMicroDomainAtPoint(Point2f xz, int layerID) {
		throw new UnsupportedOperationException("skeleton");
	}

	public int getMicroDomainAtPoint(Point2f xz) {
		throw new UnsupportedOperationException("skeleton");
	}

	/* ----- sample lipids ----- */

	public boolean hasMembraneAnyExtracellularLipids() {
		throw new UnsupportedOperationException("skeleton");
	}

	public boolean hasMembraneAnyIntracellularLipids() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * a new lipid of the default area of the current layer, chosen after the composition
	 */
	public Lipid createNextExtracellularLipid() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Lipid createNextIntracellularLipid() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Lipid createNextExtracellularLipid(int layerID) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Lipid createNextIntracellularLipid(int layerID) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * a new copy of the extracellular sample lipid with the PDB code
	 */
	public Lipid getExtracellularLipidByPDBCode(String code) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Lipid getIntracellularLipidByPDBCode(String code) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * new copies of the sample lipids of the layer and domain (-1: all domains)
	 */
	public Lipid[] getAllSampleLipids_ExtraCellular(int layerID, int domainID) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Lipid[] getAllSampleLipids_IntraCellular(int layerID, int domainID) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * the shares of the sample lipids, in the order of getAllSampleLipids_ExtraCellular
	 */
	public Integer[] getPercentages_ExtraCellular(int layerID, int domainID) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Integer[] getPercentages_IntraCellular(int layerID, int domainID) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * the sample lipids of all layers and domains
	 */
	public Lipid[] getAllSampleLipidsInModel() {
		throw new UnsupportedOperationException("skeleton");
	}

	/* ----- molecules of the membrane ----- */

	/**
	 * lipids of the side (0 extracellular, 1 intracellular) of the current layer
	 */
	public Vector<Lipid> getAllLipids(int side) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * lipids of the domain (-1: all) and side of the current layer
	 */
	public Vector<Lipid> getAllLipidsInDomain(int domainID, int side) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Vector<Protein> getAllProteins() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Vector<Protein> getAllProteinsInDomain(int domainID) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * all lipids and proteins of the membrane, of all layers
	 */
	public Molecule[] getAllMoleculesInCurrentModel() {
		throw new UnsupportedOperationException("skeleton");
	}

	public int countTotalLipidsThatAreAdded() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * adds the lipid to the extracellular side of the membrane
	 * @throws IllegalOperationException if the lipid is not an extracellular one
	 */
	public void addExtracellularLipid(Lipid lipid) throws IllegalOperationException {
		throw new UnsupportedOperationException("skeleton");
	}

	public void addIntracellularLipid(Lipid lipid) throws IllegalOperationException {
		throw new UnsupportedOperationException("skeleton");
	}

	public void removeLipidsFromMembrane(Lipid[] lipids) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * removes all lipids of the current layer
	 */
	public void clearAllLipids() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * half the height of the lipid in Angstrom: its distance from the membrane centre
	 */
	public float getLipidInMembraneHeight(Lipid lipid) {
		throw new UnsupportedOperationException("skeleton");
	}

	/* ----- distances and neighbours (x/z distances of the positions when onlyXZ) ----- */

	public float distance(Point3f a, Point3f b, boolean onlyXZ) {
		throw new UnsupportedOperationException("skeleton");
	}

	public float distance(Molecule a, Molecule b, boolean onlyXZ) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * smallest distance between the triangle points of the lipid and of the protein
	 */
	public float nearestTrianglePoints(Lipid lipid, Protein protein) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * lipids of both sides and proteins of the current layer within the radius
	 */
	public Vector<Molecule> getMoleculesInRadius(Molecule molecule, int radius) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * lipids of the side and proteins of the current layer within the radius
	 */
	public Vector<Molecule> getMoleculesInRadiusOnMySide(Molecule molecule, int radius, int side) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Vector<Molecule> getLipidsInRadiusExcept(Lipid lipid, int radius, Vector<Molecule> except) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * nearest lipid or protein on the side, <code>null</code> if there is none
	 */
	public Molecule getNearestMoleculeOnMySide(Lipid lipid, int side) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Molecule getNearestMoleculeExceptOnMySide(Lipid lipid, Vector<Molecule> except, int side) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Lipid getNearestLipidOnMySide(Lipid lipid, int side) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Protein getNearestProtein(Lipid lipid) {
		throw new UnsupportedOperationException("skeleton");
	}

	/* ----- intersections (after the collision settings of the 3D view) ----- */

	/**
	 * whether the molecule intersects any other molecule of the membrane
	 */
	public boolean intersects(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	public boolean intersectsWithProteins(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * whether the molecule intersects a lipid of the side
	 */
	public boolean intersectsWithLipid(Molecule molecule, int side) {
		throw new UnsupportedOperationException("skeleton");
	}

	public boolean intersectsMoleculeWithMolecules(Molecule molecule, Vector<Molecule> molecules) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * whether the molecule leaves the membrane box
	 */
	public boolean intersectsBorders(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * z below 0
	 */
	public boolean intersectsBorderNorth(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * x beyond the width
	 */
	public boolean intersectsBorderEast(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * z beyond the height
	 */
	public boolean intersectsBorderSouth(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * x below 0
	 */
	public boolean intersectsBorderWest(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * whether the molecule reaches the lower or upper limit of the membrane box
	 */
	public boolean intersectsEarthOrSky(Molecule molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Random numbers of the algorithms.
	 */
	public static class AlgorithmRandom extends Random {
		/**
		 * this generator, e.g. for Collections.shuffle
		 */
		public Random getRandom() {
			return this;
		}
	}
}
