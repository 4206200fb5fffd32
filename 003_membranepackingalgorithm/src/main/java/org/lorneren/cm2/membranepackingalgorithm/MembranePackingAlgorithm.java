package org.lorneren.cm2.membranepackingalgorithm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Random;
import java.util.Vector;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Matrix3f;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.functionality3d.IntersectManager;
import org.lorneren.cm2.misc.Cm2_Toolkit;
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
	 * collision checks after the settings of the 3D view
	 */
	private final IntersectManager intersector = new IntersectManager();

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
	 * Keeps what the calculation manager gives and seeds the random numbers when the user wants
	 * unique random numbers. The sample lipids and micro domains are left alone: the membrane model
	 * prepares them, or the caller hands them over (Distributor).
	 */
	public void setListenerAndPrepare(Engine.MembraneOperations membraneViewListener, Engine.BasicOperations basicOperations,
			Engine.DatabaseOperations databaseOperations, CalculationManager calculationManager) {
		this.membraneViewListener = membraneViewListener;
		this.basicOperations = basicOperations;
		this.databaseOperations = databaseOperations;
		this.calculationManager = calculationManager;
		if (DataPool.AlgorithmSettings.uniqueRandom)
			random.setSeed(DataPool.AlgorithmSettings.uniqueRandomSeed);
	}

	/**
	 * height of the molecule in scene units (Angstrom * 0.01)
	 */
	public static float getTotalHeight(Molecule_3D molecule) {
		return molecule.getUpper(false).y - molecule.getLower(false).y;
	}

	/**
	 * Called before every change of a molecule: keeps the 3D scene docked while the window is shown
	 * and undocked while it sits in the system tray.
	 */
	public void dock() {
		membraneViewListener.dockScreen(!DataPool.J3DSettings.isInSystemTray);
	}

	/**
	 * Lengths of the constraints of the molecule, indexed like its active constraints;
	 * <code>null</code> lets the wrapper take the current lengths.
	 */
	public float[] getOriginalConstraintLengths(Molecule molecule) {
		return null;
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
	 * The algorithms report no termination time of their own: -1 lets the calculation manager take
	 * the time fillWithLipids returned.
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
		return DataPool.J3DSettings.isInSystemTray;
	}

	public void sendToSystemTray() {
		calculationManager.sendToSystemTray();
	}

	/**
	 * settings folder of this algorithm in the workspace
	 */
	public File getAlgorithm_Directory_In_Workspace() {
		return new File(DataPool.workspace, CM2_CONSTANTS.IO.ALGORITHM_SETTINGS.getName() + File.separator + getName());
	}

	public void displayInformation(String information) {
		membraneViewListener.displayAlgoritmInfo(information);
	}

	public void setDisplayedProgress(int percent) {
		membraneViewListener.displayAlgorithmProgress(percent);
	}

	/**
	 * refreshes the statistics views at once
	 */
	public void manuallyUpdateStatistics() {
		calculationManager.updateMembraneInfo(true);
	}

	public Matrix3f copyMatrix(Matrix3f matrix) {
		return Cm2_Toolkit.copyMatrix(matrix);
	}

	/* ----- membrane ----- */

	public int getCurrentLayerID() {
		return DataPool.getCurrentLayerID();
	}

	public int getLayerCount() {
		return DataPool.getMembraneModel().getLayerCount();
	}

	public Layer getLayerByLayerID(int layerID) {
		return DataPool.getMembraneModel().getLayerByID(layerID);
	}

	/**
	 * a random id of one of the layers
	 */
	public int createRandomLayerID() {
		MembraneModel model = DataPool.getMembraneModel();
		return model.getLayer(random.nextInt(model.getLayerCount())).getLayerId();
	}

	public Dimension getMembraneSize() {
		return DataPool.getMembraneModel().getSize();
	}

	public double getMembraneArea() {
		return DataPool.getMembraneModel().getArea();
	}

	/**
	 * a random point inside the rectangle (x and z of the membrane)
	 */
	public Point2f createRandomXZPosition(Rectangle rectangle) {
		return new Point2f(rectangle.x + random.nextFloat() * rectangle.width, rectangle.y + random.nextFloat() * rectangle.height);
	}

	/**
	 * -1: no area selected, 0: default area, i: microdomain i
	 */
	public int getSelectedArea() {
		return membraneViewListener.getHighlightedMicroDomain();
	}

	public boolean isComputeAbsoluteValuesSelected() {
		return DataPool.getMembraneModel().getComputeAbsoluteValues();
	}

	public int getDecimalPlaces() {
		return DataPool.getMembraneModel().getDecimalPlaces();
	}

	public BranchGroup getJ3DBranchGroup() {
		return membraneViewListener.getJ3DBranchGroup();
	}

	public float getSystemVanDerWaalsRadius(String type) {
		return DataPool.AtomValues.getVanDerWaalsRadius(type);
	}

	/* ----- microdomains ----- */

	public int getMicroDomainCount() {
		return microDomains().size();
	}

	public MicroDomain getMicroDomainAt(int index) {
		return microDomains().get(index);
	}

	/**
	 * the microdomain with the given id, <code>null</code> for the default area
	 */
	public MicroDomain getMicroDomain(int domainID) {
		for (MicroDomain domain : microDomains())
			if (domain.getDomainID() == domainID)
				return domain;
		return null;
	}

	/**
	 * id of the domain at the x/z point of the layer (0: default area, negative: outside)
	 */
	public int getMicroDomainAtPoint(Point2f xz, int layerID) {
		return DataPool.getMembraneModel().getMicroDomainAtPoint(new Point((int) xz.x, (int) xz.y), layerID);
	}

	public int getMicroDomainAtPoint(Point2f xz) {
		return getMicroDomainAtPoint(xz, getCurrentLayerID());
	}

	/* ----- sample lipids ----- */

	public boolean hasMembraneAnyExtracellularLipids() {
		return sampleLipids(0).length > 0;
	}

	public boolean hasMembraneAnyIntracellularLipids() {
		return sampleLipids(1).length > 0;
	}

	/**
	 * a new lipid of the default area of the current layer, chosen after the composition
	 */
	public Lipid createNextExtracellularLipid() {
		return DataPool.getMembraneModel().createNextLipid(0, sampleLipids(0), 0, getCurrentLayerID(), this);
	}

	public Lipid createNextIntracellularLipid() {
		return DataPool.getMembraneModel().createNextLipid(1, sampleLipids(1), 0, getCurrentLayerID(), this);
	}

	public Lipid createNextExtracellularLipid(int layerID) {
		return DataPool.getMembraneModel().createNextLipid(0, DataPool.getMembraneModel().getAllExampleLipidsExtraInDomain(0, layerID), 0, layerID, this);
	}

	public Lipid createNextIntracellularLipid(int layerID) {
		return DataPool.getMembraneModel().createNextLipid(1, DataPool.getMembraneModel().getAllExampleLipidsIntraInDomain(0, layerID), 0, layerID, this);
	}

	/**
	 * a new copy of the extracellular sample lipid with the PDB code
	 */
	public Lipid getExtracellularLipidByPDBCode(String code) {
		return copyOfSampleLipid(sampleLipids(0), code);
	}

	public Lipid getIntracellularLipidByPDBCode(String code) {
		return copyOfSampleLipid(sampleLipids(1), code);
	}

	/**
	 * new copies of the sample lipids of the layer and domain (-1: all domains)
	 */
	public Lipid[] getAllSampleLipids_ExtraCellular(int layerID, int domainID) {
		return copies(DataPool.getMembraneModel().getAllExampleLipidsExtraInDomain(domainID, layerID));
	}

	public Lipid[] getAllSampleLipids_IntraCellular(int layerID, int domainID) {
		return copies(DataPool.getMembraneModel().getAllExampleLipidsIntraInDomain(domainID, layerID));
	}

	/**
	 * the shares of the sample lipids, in the order of getAllSampleLipids_ExtraCellular
	 */
	public Integer[] getPercentages_ExtraCellular(int layerID, int domainID) {
		return percentages(DataPool.getMembraneModel().getAllExampleLipidsExtraInDomain(domainID, layerID));
	}

	public Integer[] getPercentages_IntraCellular(int layerID, int domainID) {
		return percentages(DataPool.getMembraneModel().getAllExampleLipidsIntraInDomain(domainID, layerID));
	}

	/**
	 * the sample lipids of all layers and domains
	 */
	public Lipid[] getAllSampleLipidsInModel() {
		Vector<Lipid_3D> samples = new Vector<Lipid_3D>(DataPool.getMembraneModel().getAllExampleLipidsExtra());
		samples.addAll(DataPool.getMembraneModel().getAllExampleLipidsIntra());
		return wrap(samples.toArray(new Lipid_3D[0]), new Vector<Lipid>()).toArray(new Lipid[0]);
	}

	/* ----- molecules of the membrane ----- */

	/**
	 * lipids of the side (0 extracellular, 1 intracellular) of the current layer
	 */
	public Vector<Lipid> getAllLipids(int side) {
		return getAllLipidsInDomain(-1, side);
	}

	/**
	 * lipids of the domain (-1: all) and side of the current layer
	 */
	public Vector<Lipid> getAllLipidsInDomain(int domainID, int side) {
		MembraneModel model = DataPool.getMembraneModel();
		return wrap(side == 0 ? model.getAllLipidsExtraInDomain(domainID, getCurrentLayerID())
				: model.getAllLipidsIntraInDomain(domainID, getCurrentLayerID()), new Vector<Lipid>());
	}

	public Vector<Protein> getAllProteins() {
		return wrap(DataPool.getMembraneModel().getAllProteins().toArray(new Molecule_3D[0]), new Vector<Protein>());
	}

	public Vector<Protein> getAllProteinsInDomain(int domainID) {
		return wrap(DataPool.getMembraneModel().getAllProteinsInDomain(domainID, getCurrentLayerID()), new Vector<Protein>());
	}

	/**
	 * all lipids and proteins of the membrane, of all layers
	 */
	public Molecule[] getAllMoleculesInCurrentModel() {
		return wrap(DataPool.getMembraneModel().getAllMoleculesInMembrane(), new Vector<Molecule>()).toArray(new Molecule[0]);
	}

	public int countTotalLipidsThatAreAdded() {
		return DataPool.getMembraneModel().getLipidCountExtra() + DataPool.getMembraneModel().getLipidCountIntra();
	}

	/**
	 * adds the lipid to the extracellular side of the membrane
	 * @throws IllegalOperationException if the lipid is not an extracellular one
	 */
	public void addExtracellularLipid(Lipid lipid) throws IllegalOperationException {
		if (lipid.getMembraneSide() != 0)
			throw new IllegalOperationException("not an extracellular lipid: " + lipid.getType());
		lipid.getOriginalMolecule().teporaryMolecule = lipid;
		membraneViewListener.addLipidExtra((Lipid_3D) lipid.getOriginalMolecule());
		calculationManager.updateMembraneInfo(false);
	}

	public void addIntracellularLipid(Lipid lipid) throws IllegalOperationException {
		if (lipid.getMembraneSide() != 1)
			throw new IllegalOperationException("not an intracellular lipid: " + lipid.getType());
		lipid.getOriginalMolecule().teporaryMolecule = lipid;
		membraneViewListener.addLipidIntra((Lipid_3D) lipid.getOriginalMolecule());
		calculationManager.updateMembraneInfo(false);
	}

	public void removeLipidsFromMembrane(Lipid[] lipids) {
		for (int i = 0; i < lipids.length; i++) {
			if (lipids[i].getMembraneSide() == 0)
				membraneViewListener.removeLipidExtra((Lipid_3D) lipids[i].getOriginalMolecule());
			else
				membraneViewListener.removeLipidIntra((Lipid_3D) lipids[i].getOriginalMolecule());
		}
		calculationManager.updateMembraneInfo(false);
	}

	/**
	 * removes all lipids of the current layer
	 */
	public void clearAllLipids() {
		membraneViewListener.clearAllLipidsFrom3DandModel(getCurrentLayerID(), 0);
	}

	/**
	 * half the height of the lipid in Angstrom: its distance from the membrane centre
	 */
	public float getLipidInMembraneHeight(Lipid lipid) {
		return getTotalHeight(lipid.getOriginalMolecule()) * 100 / 2;
	}

	/* ----- distances and neighbours (x/z distances of the positions when onlyXZ) ----- */

	public float distance(Point3f a, Point3f b, boolean onlyXZ) {
		if (!onlyXZ)
			return a.distance(b);
		return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z));
	}

	public float distance(Molecule a, Molecule b, boolean onlyXZ) {
		return distance(a.getPosition(), b.getPosition(), onlyXZ);
	}

	/**
	 * smallest distance between the triangle points of the lipid and of the protein
	 */
	public float nearestTrianglePoints(Lipid lipid, Protein protein) {
		Point3f[] a = lipid.getTrianglePoints();
		Point3f[] b = protein.getTrianglePoints();
		float min = Float.MAX_VALUE;
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b.length; j++)
				min = Math.min(min, a[i].distance(b[j]));
		return min;
	}

	/**
	 * lipids of both sides and proteins of the current layer within the radius
	 */
	public Vector<Molecule> getMoleculesInRadius(Molecule molecule, int radius) {
		return inRadius(molecule, radius, neighbours(-1, true), null);
	}

	/**
	 * lipids of the side and proteins of the current layer within the radius
	 */
	public Vector<Molecule> getMoleculesInRadiusOnMySide(Molecule molecule, int radius, int side) {
		return inRadius(molecule, radius, neighbours(side, true), null);
	}

	public Vector<Molecule> getLipidsInRadiusExcept(Lipid lipid, int radius, Vector<Molecule> except) {
		return inRadius(lipid, radius, neighbours(-1, false), except);
	}

	/**
	 * nearest lipid or protein on the side, <code>null</code> if there is none
	 */
	public Molecule getNearestMoleculeOnMySide(Lipid lipid, int side) {
		return nearest(lipid, neighbours(side, true), null);
	}

	public Molecule getNearestMoleculeExceptOnMySide(Lipid lipid, Vector<Molecule> except, int side) {
		return nearest(lipid, neighbours(side, true), except);
	}

	public Lipid getNearestLipidOnMySide(Lipid lipid, int side) {
		return (Lipid) nearest(lipid, neighbours(side, false), null);
	}

	public Protein getNearestProtein(Lipid lipid) {
		return (Protein) nearest(lipid, new Vector<Molecule>(getAllProteinsInDomain(-1)), null);
	}

	/* ----- intersections (after the collision settings of the 3D view) ----- */

	/**
	 * whether the molecule intersects any other molecule of the membrane
	 */
	public boolean intersects(Molecule molecule) {
		return intersector.intersectsMoleculeAnyMolecules(molecule.getOriginalMolecule(), true);
	}

	public boolean intersectsWithProteins(Molecule molecule) {
		return intersector.intersectsMoleculeAnyProtein(molecule.getOriginalMolecule(), true);
	}

	/**
	 * whether the molecule intersects a lipid of the side
	 */
	public boolean intersectsWithLipid(Molecule molecule, int side) {
		MembraneModel model = DataPool.getMembraneModel();
		return intersector.intersectsMoleculeMoleculesVector(molecule.getOriginalMolecule(), side == 0 ? model.getAllLipidsExtra() : model.getAllLipidsIntra(), true);
	}

	public boolean intersectsMoleculeWithMolecules(Molecule molecule, Vector<Molecule> molecules) {
		Vector<Molecule_3D> originals = new Vector<Molecule_3D>();
		for (int i = 0; i < molecules.size(); i++)
			originals.addElement(molecules.get(i).getOriginalMolecule());
		return intersector.intersectsMoleculeMoleculesVector(molecule.getOriginalMolecule(), originals, true);
	}

	/**
	 * whether the molecule leaves the membrane box
	 */
	public boolean intersectsBorders(Molecule molecule) {
		return intersector.intercects_Molecule_Border(molecule.getOriginalMolecule(), getMembraneSize());
	}

	/**
	 * z at or below 0
	 */
	public boolean intersectsBorderNorth(Molecule molecule) {
		return intersectsBorder(molecule, IntersectManager.BORDER_NORTH);
	}

	/**
	 * x beyond the width
	 */
	public boolean intersectsBorderEast(Molecule molecule) {
		return intersectsBorder(molecule, IntersectManager.BORDER_EAST);
	}

	/**
	 * z beyond the height
	 */
	public boolean intersectsBorderSouth(Molecule molecule) {
		return intersectsBorder(molecule, IntersectManager.BORDER_SOUTH);
	}

	/**
	 * x at or below 0
	 */
	public boolean intersectsBorderWest(Molecule molecule) {
		return intersectsBorder(molecule, IntersectManager.BORDER_WEST);
	}

	/**
	 * whether the molecule reaches the lower or upper limit of the membrane box
	 */
	public boolean intersectsEarthOrSky(Molecule molecule) {
		return intersector.intercects_Molecule_Sky(molecule.getOriginalMolecule()) || intersector.intercects_Molecule_Earth(molecule.getOriginalMolecule());
	}

	/* ----- helpers ----- */

	/**
	 * lipidsEC or lipidsIC, taken from the model when not handed over
	 */
	private Lipid_3D[] sampleLipids(int side) {
		if (lipidsEC == null) {
			lipidsEC = DataPool.getMembraneModel().getAllExampleLipidsExtraInDomain(0, getCurrentLayerID());
			lipidsIC = DataPool.getMembraneModel().getAllExampleLipidsIntraInDomain(0, getCurrentLayerID());
		}
		return side == 0 ? lipidsEC : lipidsIC;
	}

	/**
	 * microDomains, taken from the model when not handed over
	 */
	private Vector<MicroDomain> microDomains() {
		if (microDomains == null) {
			microDomains = new Vector<MicroDomain>();
			for (int i = 0; i < DataPool.getMembraneModel().countMicroDomains(); i++)
				microDomains.addElement(new MicroDomain(DataPool.getMembraneModel().getMicroDomain(i), this));
		}
		return microDomains;
	}

	/**
	 * Adds the wrappers of the molecules to the vector. A molecule keeps its wrapper in its
	 * teporaryMolecule for the run (the calculation manager clears it afterwards).
	 */
	@SuppressWarnings("unchecked")
	private <T extends Molecule> Vector<T> wrap(Molecule_3D[] molecules, Vector<T> into) {
		for (int i = 0; i < molecules.length; i++) {
			if (molecules[i].teporaryMolecule == null)
				molecules[i].teporaryMolecule = molecules[i] instanceof Lipid_3D ? new Lipid((Lipid_3D) molecules[i], this)
						: new Protein((Protein_3D) molecules[i], this);
			into.addElement((T) molecules[i].teporaryMolecule);
		}
		return into;
	}

	private Lipid[] copies(Lipid_3D[] lipids) {
		Lipid[] ret = new Lipid[lipids.length];
		for (int i = 0; i < lipids.length; i++)
			ret[i] = new Lipid((Lipid_3D) lipids[i].copy(true, false), this);
		return ret;
	}

	private Lipid copyOfSampleLipid(Lipid_3D[] samples, String code) {
		for (int i = 0; i < samples.length; i++)
			if (samples[i].getPDBcode().equals(code))
				return new Lipid((Lipid_3D) samples[i].copy(true, false), this);
		return null;
	}

	private Integer[] percentages(Lipid_3D[] lipids) {
		Integer[] ret = new Integer[lipids.length];
		for (int i = 0; i < lipids.length; i++)
			ret[i] = lipids[i].getPercent();
		return ret;
	}

	/**
	 * lipids of the side (-1: both) of the current layer, and its proteins if wanted
	 */
	private Vector<Molecule> neighbours(int side, boolean withProteins) {
		Vector<Molecule> ret = new Vector<Molecule>();
		if (side != 1)
			ret.addAll(getAllLipids(0));
		if (side != 0)
			ret.addAll(getAllLipids(1));
		if (withProteins)
			ret.addAll(getAllProteinsInDomain(-1));
		return ret;
	}

	/**
	 * whether candidate is the molecule itself or one of except
	 */
	private boolean excluded(Molecule candidate, Molecule molecule, Vector<Molecule> except) {
		if (candidate.getOriginalMolecule() == molecule.getOriginalMolecule())
			return true;
		if (except != null)
			for (int i = 0; i < except.size(); i++)
				if (except.get(i).getOriginalMolecule() == candidate.getOriginalMolecule())
					return true;
		return false;
	}

	private Vector<Molecule> inRadius(Molecule molecule, int radius, Vector<Molecule> candidates, Vector<Molecule> except) {
		Vector<Molecule> ret = new Vector<Molecule>();
		for (int i = 0; i < candidates.size(); i++)
			if (distance(molecule, candidates.get(i), true) <= radius && !excluded(candidates.get(i), molecule, except))
				ret.addElement(candidates.get(i));
		return ret;
	}

	private Molecule nearest(Molecule molecule, Vector<Molecule> candidates, Vector<Molecule> except) {
		Molecule ret = null;
		float min = Float.MAX_VALUE;
		for (int i = 0; i < candidates.size(); i++) {
			float d = distance(molecule, candidates.get(i), true);
			if (d < min && !excluded(candidates.get(i), molecule, except)) {
				min = d;
				ret = candidates.get(i);
			}
		}
		return ret;
	}

	/**
	 * whether the molecule crosses the border with the IntersectManager.BORDER_* index
	 */
	private boolean intersectsBorder(Molecule molecule, int border) {
		int[] crossed = intersector.intercects_Molecule_Border_In_Detail(molecule.getOriginalMolecule(), getMembraneSize());
		return crossed.length > 0 && crossed[border] == border;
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
