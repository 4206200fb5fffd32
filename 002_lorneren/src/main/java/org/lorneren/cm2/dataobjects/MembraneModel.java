package org.lorneren.cm2.dataobjects;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MicroDomain;

/**
 * The membrane: its size, the PDB title section, the layers, the micro domains, the proteins, the placed lipids
 * of both leaflets (extra = extracellular/upper, intra = intracellular/lower) and the example lipids of both
 * leaflets, which the algorithms copy according to their percentages.<br>
 * Queries take a domain id (0 default area, i = micro domain i, -1 any domain) and a layer id (-1 any layer).
 * Groups (as in the XML file): 0 proteins, 1 lipids extra, 2 lipids intra, 3 example lipids extra,
 * 4 example lipids intra.
 */
public class MembraneModel {

	private String code, header, title, author, date, remark, keywds, expdta, source, jrnl;
	private String algorithmName, algorithmDescription, algorithmStringRepresentation;

	private Dimension size = new Dimension(CM2_CONSTANTS.MEMBRANE_SIZES.DEFAULT_SIZE_OF_MEMBRANE);
	private boolean computeAbsoluteValues = false;
	private int decimalPlaces = 0;
	private boolean membraneHasBeenEditedAgain = false;
	private File lastGeneratedMembraneFile;

	private final Vector<Layer> layers = new Vector<Layer>();
	private final Vector<MicroDomain_3D> microDomains = new Vector<MicroDomain_3D>();
	private final Vector<Protein_3D> proteins = new Vector<Protein_3D>();
	private final Vector<Lipid_3D> lipidsExtra = new Vector<Lipid_3D>();
	private final Vector<Lipid_3D> lipidsIntra = new Vector<Lipid_3D>();
	private final Vector<Lipid_3D> exampleLipidsExtra = new Vector<Lipid_3D>();
	private final Vector<Lipid_3D> exampleLipidsIntra = new Vector<Lipid_3D>();

	// ---------------------------------------------------------------- title section

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getHeader() { return header; }
	public void setHeader(String header) { this.header = header; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
	public String getKEYWDS() { return keywds; }
	public void setKeywds(String keywds) { this.keywds = keywds; }
	public String getEXPDTA() { return expdta; }
	public void setExpdta(String expdta) { this.expdta = expdta; }
	public String getSOURCE() { return source; }
	public void setSOURCE(String source) { this.source = source; }
	public String getJRNL() { return jrnl; }
	public void setJrnl(String jrnl) { this.jrnl = jrnl; }

	// ---------------------------------------------------------------- algorithm information

	public String getAlgorithmName() { return algorithmName; }
	public void setAlgorithmname(String name) { this.algorithmName = name; }
	public String getAlgorithmDescription() { return algorithmDescription; }
	public void setAlgorithmdescription(String description) { this.algorithmDescription = description; }
	public String getAlgorithmStringRepresentation() { return algorithmStringRepresentation; }
	public void setAlgorithmStringRepresentation(String s) { this.algorithmStringRepresentation = s; }

	/** Appends the protocol of one more algorithm run. */
	public void addAlgorithmStringRepresentation(String s) {
		algorithmStringRepresentation = algorithmStringRepresentation == null ? s : algorithmStringRepresentation + "\n\n" + s;
	}

	// ---------------------------------------------------------------- settings

	public boolean getComputeAbsoluteValues() { return computeAbsoluteValues; }
	public void setComputeAbsoluteValues(boolean b) { this.computeAbsoluteValues = b; }
	public int getDecimalPlaces() { return decimalPlaces; }
	public void setDecimalPlaces(int decimalPlaces) { this.decimalPlaces = decimalPlaces; }
	public boolean getMembraneHasBeenEditedAgain() { return membraneHasBeenEditedAgain; }
	public void setMembraneHasBeenEditedAgain(boolean b) { this.membraneHasBeenEditedAgain = b; }
	public File getLastGeneratedMembraneFile() { return lastGeneratedMembraneFile; }
	public void setLastGeneratedMembraneFile(File file) { this.lastGeneratedMembraneFile = file; }

	/** Width (x) and height (z) in Angstrom. */
	public Dimension getSize() { return size; }
	public void setSize(Dimension size) { this.size = size; }

	/** Area of the whole membrane in square Angstrom. */
	public double getArea() {
		return (double) size.width * size.height;
	}

	// ---------------------------------------------------------------- layers

	public void addLayer(Layer layer) { layers.addElement(layer); }
	public Layer getLayer(int index) { return layers.get(index); }
	public int getLayerCount() { return layers.size(); }

	/** The layer with the given id, or null. */
	public Layer getLayerByID(int layerID) {
		for (int i = 0; i < layers.size(); i++)
			if (layers.get(i).getLayerId() == layerID) return layers.get(i);
		return null;
	}

	// ---------------------------------------------------------------- micro domains

	public void addMicroDomain(MicroDomain_3D microDomain) { microDomains.addElement(microDomain); }
	public int countMicroDomains() { return microDomains.size(); }
	public MicroDomain_3D getMicroDomain(int index) { return microDomains.get(index); }

	/** Removes the micro domain and renumbers the others (see organizeDomains). */
	public void deleteMicroDomain(MicroDomain_3D microDomain) {
		microDomains.removeElement(microDomain);
		organizeDomains();
	}

	/**
	 * The id of the micro domain of the layer that contains the point (x, z), 0 when the point lies in the
	 * membrane outside all of them, -1 when it lies outside the membrane.
	 */
	public int getMicroDomainAtPoint(Point p, int layerID) {
		if (p.x < 0 || p.y < 0 || p.x > size.width || p.y > size.height) return -1;
		for (int i = 0; i < microDomains.size(); i++) {
			final MicroDomain_3D md = microDomains.get(i);
			if (md.layerId == layerID && md.geoObject.contains(p)) return md.id;
		}
		return 0;
	}

	/**
	 * Renumbers the micro domains to index + 1 (moving their lipids and example lipids along; those of a domain
	 * that no longer exists go to the default area) and gives every protein the domain its position lies in.
	 */
	public void organizeDomains() {
		final Hashtable<Integer, Integer> newIds = new Hashtable<Integer, Integer>();
		for (int i = 0; i < microDomains.size(); i++) {
			newIds.put(microDomains.get(i).id, i + 1);
			microDomains.get(i).id = i + 1;
		}
		for (int g = 1; g < 5; g++) {
			for (Molecule_3D m : group(g)) {
				if (m.getDomainID() > 0) m.setDomainID(newIds.containsKey(m.getDomainID()) ? newIds.get(m.getDomainID()) : 0);
			}
		}
		for (Protein_3D p : proteins)
			p.setDomainID(Math.max(0, getMicroDomainAtPoint(new Point((int) p.getX(), (int) p.getZ()), p.getLayerID())));
	}

	// ---------------------------------------------------------------- proteins

	public void addProtein(Protein_3D protein, int layerID) {
		protein.setLayerID(layerID);
		proteins.addElement(protein);
	}
	public void deleteProtein(Protein_3D protein) { proteins.removeElement(protein); }
	public Protein_3D getProteinAt(int index) { return proteins.get(index); }
	public int getProteinCount() { return proteins.size(); }
	public Vector<Protein_3D> getAllProteins() { return proteins; }
	public Protein_3D[] getAllProteinsInDomain(int domainID, int layerID) { return select(proteins, null, domainID, layerID).toArray(new Protein_3D[0]); }
	public Protein_3D[] getAllProteinsOfType(String code, int domainID, int layerID) { return select(proteins, code, domainID, layerID).toArray(new Protein_3D[0]); }
	public Protein_3D[] getProteinsByPDBCode(String code) { return select(proteins, code, -1, -1).toArray(new Protein_3D[0]); }
	public String[] getAllProteinTypes() { return types(proteins, -1, -1); }
	public String[] getAllProteinTypesInDomain(int domainID, int layerID) { return types(proteins, domainID, layerID); }

	public boolean hasProteinWithId(String id) {
		for (int i = 0; i < proteins.size(); i++)
			if (id.equals(proteins.get(i).getID())) return true;
		return false;
	}

	// ---------------------------------------------------------------- lipids

	public void addLipidExtra(Lipid_3D lipid, int domainID, int layerID) { add(lipidsExtra, lipid, 0, domainID, layerID); }
	public void addLipidIntra(Lipid_3D lipid, int domainID, int layerID) { add(lipidsIntra, lipid, 1, domainID, layerID); }
	public void deleteLipidExtra(Lipid_3D lipid) { lipidsExtra.removeElement(lipid); }
	public void deleteLipidIntra(Lipid_3D lipid) { lipidsIntra.removeElement(lipid); }
	public Lipid_3D getLipidAtExtra(int index) { return lipidsExtra.get(index); }
	public Lipid_3D getLipidAtIntra(int index) { return lipidsIntra.get(index); }
	public int getLipidCountExtra() { return lipidsExtra.size(); }
	public int getLipidCountIntra() { return lipidsIntra.size(); }
	public Vector<Lipid_3D> getAllLipidsExtra() { return lipidsExtra; }
	public Vector<Lipid_3D> getAllLipidsIntra() { return lipidsIntra; }
	public Lipid_3D[] getAllLipidsExtraInDomain(int domainID, int layerID) { return select(lipidsExtra, null, domainID, layerID).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getAllLipidsIntraInDomain(int domainID, int layerID) { return select(lipidsIntra, null, domainID, layerID).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getAllLipidsOfTypeExtra(String code, int domainID, int layerID) { return select(lipidsExtra, code, domainID, layerID).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getAllLipidsOfTypeIntra(String code, int domainID, int layerID) { return select(lipidsIntra, code, domainID, layerID).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getLipidsByPDBCodeExtra(String code) { return select(lipidsExtra, code, -1, -1).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getLipidsByPDBCodeIntra(String code) { return select(lipidsIntra, code, -1, -1).toArray(new Lipid_3D[0]); }
	public String[] getAllLipidTypesInMembraneExtra() { return types(lipidsExtra, -1, -1); }
	public String[] getAllLipidTypesInMembraneIntra() { return types(lipidsIntra, -1, -1); }
	public String[] getAllLipidTypesExtraInDomain(int domainID, int layerID) { return types(lipidsExtra, domainID, layerID); }
	public String[] getAllLipidTypesIntraInDomain(int domainID, int layerID) { return types(lipidsIntra, domainID, layerID); }

	/** The codes of the placed lipids of both leaflets, each once. */
	public String[] getAllLipidTypes() {
		final Vector<Lipid_3D> v = new Vector<Lipid_3D>(lipidsExtra);
		v.addAll(lipidsIntra);
		return types(v, -1, -1);
	}

	// ---------------------------------------------------------------- example lipids

	public void addExampleLipidExtra(Lipid_3D lipid, int domainID, int layerID) { add(exampleLipidsExtra, lipid, 0, domainID, layerID); }
	public void addExampleLipidIntra(Lipid_3D lipid, int domainID, int layerID) { add(exampleLipidsIntra, lipid, 1, domainID, layerID); }
	public void deleteExampleLipidExtra(Lipid_3D lipid) { exampleLipidsExtra.removeElement(lipid); }
	public void deleteExampleLipidIntra(Lipid_3D lipid) { exampleLipidsIntra.removeElement(lipid); }
	public Lipid_3D getExampleLipidAtExtra(int index) { return exampleLipidsExtra.get(index); }
	public Lipid_3D getExampleLipidAtIntra(int index) { return exampleLipidsIntra.get(index); }
	public int getExampleLipidsCountExtra() { return exampleLipidsExtra.size(); }
	public int getExampleLipidsCountIntra() { return exampleLipidsIntra.size(); }
	public Vector<Lipid_3D> getAllExampleLipidsExtra() { return exampleLipidsExtra; }
	public Vector<Lipid_3D> getAllExampleLipidsIntra() { return exampleLipidsIntra; }
	public Lipid_3D[] getAllExampleLipidsExtraInDomain(int domainID, int layerID) { return select(exampleLipidsExtra, null, domainID, layerID).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getAllExampleLipidsIntraInDomain(int domainID, int layerID) { return select(exampleLipidsIntra, null, domainID, layerID).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getAllExampleLipidsOfTypeExtra(String code, int domainID, int layerID) { return select(exampleLipidsExtra, code, domainID, layerID).toArray(new Lipid_3D[0]); }
	public Lipid_3D[] getAllExampleLipidsOfTypeIntra(String code, int domainID, int layerID) { return select(exampleLipidsIntra, code, domainID, layerID).toArray(new Lipid_3D[0]); }
	public String[] getAllExampleLipidTypesExtraInDomain(int domainID, int layerID) { return types(exampleLipidsExtra, domainID, layerID); }
	public String[] getAllExampleLipidTypesIntraInDomain(int domainID, int layerID) { return types(exampleLipidsIntra, domainID, layerID); }

	/**
	 * Copies the example lipid (of the given ones, all of one leaflet, domain and layer) whose type lags most
	 * behind its percentage among the lipids already placed there, puts it at the leaflet's height and wraps it
	 * for the algorithm.
	 */
	public Lipid createNextLipid(int side, Lipid_3D[] exampleLipids, int domainID, int layerID, MembranePackingAlgorithm algo) {
		final Lipid_3D[] placed = select(side == 0 ? lipidsExtra : lipidsIntra, null, domainID, layerID).toArray(new Lipid_3D[0]);
		final int[] counts = new int[exampleLipids.length];
		int placedOfTheseTypes = 0, percentSum = 0;
		for (int i = 0; i < exampleLipids.length; i++) {
			for (int j = 0; j < placed.length; j++)
				if (exampleLipids[i].getPDBcode().equals(placed[j].getPDBcode())) counts[i]++;
			placedOfTheseTypes += counts[i];
			percentSum += exampleLipids[i].getPercent();
		}
		// The type whose count lags most behind its share of one more lipid; equal shares when no percent is set.
		int next = 0;
		double lag = -Double.MAX_VALUE;
		for (int i = 0; i < exampleLipids.length; i++) {
			final double share = percentSum > 0 ? (double) exampleLipids[i].getPercent() / percentSum : 1d / exampleLipids.length;
			if (share * (placedOfTheseTypes + 1) - counts[i] > lag) {
				lag = share * (placedOfTheseTypes + 1) - counts[i];
				next = i;
			}
		}
		final Lipid_3D lipid = (Lipid_3D) exampleLipids[next].copy(true, false);
		lipid.setMembraneSide(side);
		lipid.setDomainID(domainID);
		lipid.setLayerID(layerID);
		// half of the lipid's height above (extra) or below (intra) the middle of its layer
		final Layer layer = getLayerByID(layerID);
		final float h = MembranePackingAlgorithm.getTotalHeight(lipid) * 100;
		lipid.setYTranslation((layer == null ? 0 : layer.getYHeight()) + (side == 0 ? h / 2 : -h / 2));
		return new Lipid(lipid, algo);
	}

	// ---------------------------------------------------------------- all molecules

	/** Proteins, then lipids extra, then lipids intra (no example lipids). */
	public Molecule_3D[] getAllMoleculesInMembrane() {
		return getAllMoleculesInMembrane(-1, -1);
	}

	public Molecule_3D[] getAllMoleculesInMembrane(int domainID, int layerID) {
		Vector<Molecule_3D> v = new Vector<Molecule_3D>();
		v.addAll(select(proteins, null, domainID, layerID));
		v.addAll(select(lipidsExtra, null, domainID, layerID));
		v.addAll(select(lipidsIntra, null, domainID, layerID));
		return v.toArray(new Molecule_3D[0]);
	}

	/** 0 proteins, 1 lipids of both leaflets, else example lipids of both leaflets. */
	public int getTotalMoleculeCount(int type) {
		if (type == 0) return proteins.size();
		if (type == 1) return lipidsExtra.size() + lipidsIntra.size();
		return exampleLipidsExtra.size() + exampleLipidsIntra.size();
	}

	public boolean isEmpty() {
		return proteins.isEmpty() && lipidsExtra.isEmpty() && lipidsIntra.isEmpty() && exampleLipidsExtra.isEmpty() && exampleLipidsIntra.isEmpty();
	}

	/** Whether any molecule (example lipids included) was read from the file with that absolute path. */
	public boolean containsMoleculeWithAbsoluteFilepath(String path) {
		for (int g = 0; g < 5; g++) {
			for (Molecule_3D m : group(g)) {
				if (m.getPDBFile().getAbsolutePath().equals(path)) return true;
			}
		}
		return false;
	}

	/** The first molecule of the group that was read from that file and model, or null. */
	public Molecule_3D getFirstMoleculeThatHasFile(File file, int group, int modelSet) {
		for (Molecule_3D m : group(group)) {
			if (m.getPDBFile().getAbsolutePath().equals(file.getAbsolutePath()) && m.getModelSet() == modelSet) return m;
		}
		return null;
	}

	/** Atom lines the molecules of group 0, 1 or 2 give in a PDB file (top-level atoms, OPM atoms if asked). */
	public int countAtoms(int group, int domainID, int layerID, boolean withOPMAtoms) {
		int n = 0;
		for (Molecule_3D m : select(group(group), null, domainID, layerID)) n += m.atoms.length + (withOPMAtoms ? m.opmAtoms.length : 0);
		return n;
	}

	/** TER records of the molecules of group 0, 1 or 2. */
	public int countTERs(int group, int domainID, int layerID) {
		int n = 0;
		for (Molecule_3D m : select(group(group), null, domainID, layerID)) n += m.terCount;
		return n;
	}

	/** Sum of the PDB file sizes of the molecules in the domain and layer (an upper bound of the export). */
	public long calculateTotalFileSize(int domainID, int layerID) {
		// Many molecules share a file, so each file is sized once.
		final Hashtable<String, Long> sizes = new Hashtable<String, Long>();
		long total = 0;
		for (Molecule_3D m : getAllMoleculesInMembrane(domainID, layerID)) {
			final File f = m.getPDBFile();
			Long size = sizes.get(f.getAbsolutePath());
			if (size == null) {
				// an unreadable file is sized from its raw lines, as the properties view does
				long l = f.length();
				if (!f.canRead()) {
					l = 0;
					for (String line : DataPool.getRawPdbData(f.getAbsolutePath())) l += line.length();
				}
				size = l;
				sizes.put(f.getAbsolutePath(), size);
			}
			total += size;
		}
		return total;
	}

	/** Adds y to the height of every placed molecule (and of the example lipids), moving them in 3D if asked. */
	public void translateAllMolecules(float y, boolean includeExampleLipids, boolean move) {
		final Vector<Molecule_3D> v = new Vector<Molecule_3D>(Arrays.asList(getAllMoleculesInMembrane()));
		if (includeExampleLipids) {
			v.addAll(exampleLipidsExtra);
			v.addAll(exampleLipidsIntra);
		}
		for (Molecule_3D m : v) {
			m.setYTranslation(m.getYTranslation() + y);
			if (move) m.move();
		}
	}

	/** Applies the polygon mode to the molecules drawn as surfaces. */
	public void setPolygonMode(int mode) {
		for (Molecule_3D m : getAllMoleculesInMembrane()) {
			if (m.getRenderMode() == 0 && !m.isTransparent()) m.getShape().getAppearance().getPolygonAttributes().setPolygonMode(mode);
		}
	}

	/** Applies the shininess to all proteins (type 0) or all lipids (type 1). */
	public void setShininess(int shininess, int type) {
		final Vector<Molecule_3D> v = new Vector<Molecule_3D>();
		if (type == 0) v.addAll(proteins);
		else {
			v.addAll(lipidsExtra);
			v.addAll(lipidsIntra);
		}
		for (Molecule_3D m : v) m.getShape().getAppearance().getMaterial().setShininess(shininess);
	}

	/**
	 * Hands the algorithm what it works on: the example lipids of the default area of the current layer and
	 * all micro domains (in model order), and drops the wrappers an earlier algorithm left on the molecules.
	 */
	public void prepare(MembranePackingAlgorithm algo) {
		for (int g = 0; g < 5; g++) {
			for (Molecule_3D m : group(g)) m.teporaryMolecule = null;
		}
		algo.lipidsEC = getAllExampleLipidsExtraInDomain(0, DataPool.getCurrentLayerID());
		algo.lipidsIC = getAllExampleLipidsIntraInDomain(0, DataPool.getCurrentLayerID());
		algo.microDomains = new Vector<MicroDomain>();
		for (int i = 0; i < microDomains.size(); i++) algo.microDomains.addElement(new MicroDomain(microDomains.get(i), algo));
	}

	// ---------------------------------------------------------------- helpers

	/** The molecules of group 0 proteins, 1 lipids extra, 2 lipids intra, 3 example lipids extra, 4 example lipids intra. */
	private Vector<? extends Molecule_3D> group(int group) {
		if (group == 0) return proteins;
		if (group == 1) return lipidsExtra;
		if (group == 2) return lipidsIntra;
		if (group == 3) return exampleLipidsExtra;
		return exampleLipidsIntra;
	}

	private static void add(Vector<Lipid_3D> v, Lipid_3D lipid, int side, int domainID, int layerID) {
		lipid.setMembraneSide(side);
		lipid.setDomainID(domainID);
		lipid.setLayerID(layerID);
		v.addElement(lipid);
	}

	/** The molecules of the type (null: any), domain and layer (-1: any). */
	private static <T extends Molecule_3D> Vector<T> select(Vector<T> v, String code, int domainID, int layerID) {
		Vector<T> ret = new Vector<T>();
		for (int i = 0; i < v.size(); i++) {
			T m = v.get(i);
			if ((code == null || code.equals(m.getPDBcode())) && (domainID < 0 || m.getDomainID() == domainID)
					&& (layerID < 0 || m.getLayerID() == layerID)) ret.addElement(m);
		}
		return ret;
	}

	/** The codes of the molecules in the domain and layer, each once, in order of appearance. */
	private static String[] types(Vector<? extends Molecule_3D> v, int domainID, int layerID) {
		Vector<String> ret = new Vector<String>();
		for (int i = 0; i < v.size(); i++) {
			Molecule_3D m = v.get(i);
			if ((domainID < 0 || m.getDomainID() == domainID) && (layerID < 0 || m.getLayerID() == layerID)
					&& !ret.contains(m.getPDBcode())) ret.addElement(m.getPDBcode());
		}
		return ret.toArray(new String[0]);
	}
}
