/*
 * Reads PDB text into Protein_3D and Lipid_3D molecules and builds a triangle hull for a molecule.
 * readProtein and readLipid take the raw lines from the DataPool cache, reading the file and
 * storing it on a miss, then parse header attributes and call readMolecule. readMolecule reads the
 * cached lines again through readModel and readSection, builds atoms, fills element values, infers
 * bonds, and centers positions. shapeIt later cuts the atoms into horizontal slices and stitches
 * the farthest point per angular sector into triangles. The constructor writes the static
 * directions and eachangle, which calculateLevelExtremes and createVertices depend on, so a reader
 * must be constructed before shaping.
 */
package org.lorneren.cm2.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Constraint_3D;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.MyBounds;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * 
 * To read Atom-Information from Pdb-File
 * 
 */
public class PdbReader_3D {

	/**
	 * Slice count from the most recent createVertices call; each call overwrites it.
	 */
	public int numberOfIntervals;

	/**
	 * Markers for which bounds axis was longest in createVertices; they are only compared with
	 * each other, never used as numbers.
	 */
	private static final int X_HIGH = 1;

	private static final int Y_HIGH = 3;

	private static final int Z_HIGH = 5;

	/**
	 * Reference directions in the XZ plane; calculateLevelExtremes measures a point's direction
	 * from one or the other to place it in an angular sector.
	 */
	private static final Vector3f ref = new Vector3f(0, 0, -1);

	private static final Vector3f ref2 = new Vector3f(0, 0, 1);

	/**
	 * Sector count per slice. It is static, so every new reader, including the one built inside
	 * generateDefaultConstraints, reassigns it for all instances from DataPool.J3DSettings.
	 */
	private static int directions;

	/**
	 * Width of one sector in radians, a full turn divided by directions; with 8 directions this is
	 * about 0.785.
	 */
	private static float eachangle;

	/**
	 * the constructor
	 * 
	 */
	public PdbReader_3D() {
		// Both statics are recomputed here from the current settings, so a change to
		// numberofvertices takes effect only when the next reader is built.
		directions = DataPool.J3DSettings.numberofvertices;
		eachangle = 6.2831855f / directions;
	}

	/**
	 * read in a protein from pdb
	 * 
	 * @param file
	 * @param modelnumber
	 * @param alteredAtoms
	 * @return
	 * @throws Exception
	 */
	public Protein_3D readProtein(final File file, int modelnumber, Vector<String> alteredAtoms) throws Exception {
		// Raw lines are cached by absolute path. Storing them on a miss is required, because
		// readMolecule and readSection look the lines up in DataPool again rather than taking them
		// as a parameter.
		String[] pdbFile = DataPool.getRawPdbData(file.getAbsolutePath());

		if (pdbFile == null) {
			pdbFile = readFile(file);
			DataPool.storeRawPdbData(file.getAbsolutePath(), pdbFile);
		}

		// Getters return null for missing fields, so the molecule receives null rather than empty
		// text.
		PdbAttributes attrs = readAttributes(pdbFile);
		final Protein_3D prot = new Protein_3D();
		prot.setPDBFile(file);
		prot.setHeader(attrs.header);
		prot.setTitle(attrs.getTitles());
		prot.setDate(attrs.getDate());
		prot.setSOURCE(attrs.getSpecies());
		prot.setAuthor(attrs.getAuthor());
		prot.setPDBcode(attrs.getCode());

		// check for models

		if (modelnumber == 0 && checkForModels(file)) {
			// Model 0 means no model was requested; readModel would then gather atoms from every
			// model, so a file with several models is narrowed to its first model.
			modelnumber = 1;
		}
		prot.setModelSet(modelnumber);

		// Needs the PDB file already set on prot, since readMolecule finds the cached lines
		// through it.
		readMolecule(prot, modelnumber, alteredAtoms);
		return prot;
	}

	/**
	 * read in a lipid from pdb
	 * 
	 * @param file
	 * @param modelnumber
	 * @param alteredAtoms
	 * @return
	 * @throws Exception
	 */
	public Lipid_3D readLipid(final File file, final int modelnumber, Vector<String> alteredAtoms) throws Exception {
		// Same cache lookup as readProtein; the lines must be stored before readMolecule runs.
		String[] pdbFile = DataPool.getRawPdbData(file.getAbsolutePath());
		if (pdbFile == null) {
			pdbFile = readFile(file);
			DataPool.storeRawPdbData(file.getAbsolutePath(), pdbFile);
		}

		PdbAttributes attrs = readAttributes(pdbFile);
		final Lipid_3D lip = new Lipid_3D();
		lip.setPDBFile(file);
		lip.setHeader(attrs.header);
		lip.setTitle(attrs.getTitles());
		lip.setDate(attrs.getDate());
		lip.setSOURCE(attrs.getSpecies());
		lip.setAuthor(attrs.getAuthor());
		lip.setPDBcode(attrs.getCode());
		// Unlike readProtein, model 0 is kept as is, so readModel collects atom lines from every
		// model in the file.
		lip.setModelSet(modelnumber);
		readMolecule(lip, modelnumber, alteredAtoms);

		return lip;
	}

	/**
	 * read in a PDB-File as a string array, every array is a line
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public String[] readFile(final File file) throws IOException {
		// A path that does not exist as given is retried relative to DataPool.workspace; if
		// neither exists, the original path is kept and fails the readability check.
		File file2 = file;
		if (!file2.exists()) {
			final String newone = DataPool.workspace.getAbsolutePath() + File.separator + file2.getPath();
			if (new File(newone).exists()) {
				file2 = new File(newone);
			}
		}

		// canRead is false for a missing file too, so an unresolvable path ends here with an
		// IOException.
		if (!file2.canRead()) {
			throw new IOException(file2.getPath() + " cannot be resolved");
		}

		// Line terminators are stripped by readLine; an empty file yields an empty array.
		final Vector<String> v = new Vector<>();
		final BufferedReader br = new BufferedReader(new FileReader(file2));
		for (;;) {
			final String s = br.readLine();
			if (s == null) {
				break;
			}
			v.addElement(s);
		}
		br.close();
		return v.toArray(new String[0]);
	}

	/***
	 * read in all relevant attributes of the pdb, like Titles, date, code,
	 * source etc.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public PdbAttributes readAttributes(final File file) throws IOException {
		// Reads straight from disk and does not consult or fill the DataPool cache.
		return readAttributes(readFile(file));
	}

	/***
	 * read in all relevant attributes of the pdb, like Titles, date, code,
	 * source etc.
	 * 
	 * @param pdbFile
	 * @return
	 */
	public PdbAttributes readAttributes(final String[] pdbFile) throws IOException {

		// Fields absent from the file stay empty strings, which the getters turn into null.
		final PdbAttributes attrs = new PdbAttributes();

		boolean HEADERread = false;
		boolean TITLEread = false;
		boolean SOURCEread = false;
		boolean AUTHORread = false;

		// Stops at a null entry or, through the final branch, once all four record kinds have been
		// seen.
		for (int i = 0; i < pdbFile.length; i++) {
			final String line = pdbFile[i];

			if (line == null) {
				break;
			}

			if (line.startsWith("HEADER")) {

				// Each fixed-column field has its own try so that a short HEADER line keeps the
				// fields that fit. For a 55-character line the header (columns 9 to 50) is set,
				// while substring(50, 60) throws and the date and code stay empty.
				try {
					attrs.header = line.substring(9, 50).trim();
				} catch (final Exception e2) {
				}

				try {
					attrs.date = line.substring(50, 60).trim();
				} catch (final Exception e1) {
				}

				try {
					attrs.code = line.substring(62, 66).trim();
				} catch (final Exception e) {
				}

				HEADERread = true;
			} else if (line.startsWith("TITLE")) {

				// replaceAll removes every occurrence of the tag, including any inside the text. A
				// continuation number such as "2" stays at the start of the appended text, and
				// each line is followed by a newline.
				final String string = line.replaceAll("TITLE", "");
				attrs.title = attrs.title + string.trim() + '\n';

				TITLEread = true;
			} else if (line.startsWith("AUTHOR")) {

				final String string = line.replaceAll("AUTHOR", "");
				attrs.author = attrs.author + string.trim() + '\n';

				AUTHORread = true;
			} else if (line.startsWith("SOURCE")) {
				// Only SOURCE lines that carry the scientific organism key count. A later match
				// overwrites an earlier one, and a line whose text after the key is empty does not
				// set the flag.
				if (line.contains("ORGANISM_SCIENTIFIC: ")) {

					final String[] strings = line.split("ORGANISM_SCIENTIFIC: ");

					if (strings.length >= 2) {
						if (strings[1] != null) {
							attrs.source = strings[1].trim();
						}
						SOURCEread = true;
					}
				}
			} else {
				// The early exit is checked only on lines of other record types. If any of the
				// four kinds is missing from the file, the whole file is scanned.
				if (HEADERread && TITLEread && SOURCEread && AUTHORread) {
					break;
				}
			}
		}

		return attrs;
	}

	/**
	 * Class PdbAttributes
	 * 
	 */
	public class PdbAttributes {
		/**
		 * Holds the parsed header values. Each starts empty so that TITLE and AUTHOR lines can be
		 * appended without null checks.
		 */
		private String header = "";

		private String code = "";

		private String title = "";

		private String source = "";

		private String date = "";

		private String author = "";

		/**
		 * @return
		 */
		public String getCode() {
			// The code comes from columns 62 to 66, so it must have all four characters; anything
			// shorter is reported as null.
			if (code.length() < 4) {
				return null;
			} else {
				return code;
			}
		}

		/**
		 * @return
		 */
		public String getDate() {
			if (date.length() < 1) {
				return null;
			} else {
				return date;
			}
		}

		/**
		 * @return
		 */
		public String getHeader() {
			if (header.length() < 1) {
				return null;
			} else {
				return header;
			}
		}

		/**
		 * @return
		 */
		public String getTitles() {
			if (title.length() < 1) {
				return null;
			} else {
				return title;
			}
		}

		/**
		 * @return
		 */
		public String getSpecies() {
			if (source.length() < 1) {
				return null;
			} else {
				return source;
			}
		}

		/**
		 * @return
		 */
		public String getAuthor() {
			if (author.length() < 1) {
				return null;
			} else {
				return author;
			}
		}
	}

	/**
	 * reads in the atoms and create Atom_3D objects from the lines and add them
	 * to the molecule
	 * 
	 * @param mol
	 * @param modelnumber
	 * @param alteredAtoms
	 * 
	 * @throws Exception
	 */
	private void readMolecule(final Molecule_3D mol, final int modelnumber, Vector<String> alteredAtoms) throws Exception {

		// Counts lines starting with MODEL in the cached raw data, which readProtein or readLipid
		// must already have stored.
		mol.setModelcount(countModels(DataPool.getRawPdbData(mol.getPDBFile().getAbsolutePath())));

		// read in model:

		// read in atoms. return text-lines (all + opm)
		final String[][] input = readModel(DataPool.getRawPdbData(mol.getPDBFile().getAbsolutePath()), modelnumber);

		// create opms
		Atom_3D atom;
		// Entry [1] holds the DUM-residue lines from readModel. Lines that Atom_3D rejects are
		// dropped without notice.
		final Vector<Atom_3D> opmAtoms = new Vector<>();
		for (int i = 0; i < input[1].length; i++) {
			try {
				atom = new Atom_3D(input[1][i]);
				opmAtoms.addElement(atom);
			} catch (final Exception e) {
			}
		}
		mol.opmAtoms = (opmAtoms.toArray(new Atom_3D[0]));

		// read in atoms as is
		final String[] alllines = input[0];

		final Vector<Atom_3D> allAtoms = new Vector<>();

		final Hashtable<String, String> diffChainIDs = new Hashtable<>();

		// One slot per atom line. Each filled slot later replaces the position of the atom at that
		// index in allAtomsSorted.
		final Point3f[] alteredPoints = new Point3f[alllines.length];

		if (alteredAtoms != null) {
			for (int i = 0; i < alteredAtoms.size(); i++) {
				try {
					// Each entry is "index x y z" separated by single spaces. For example, "5 1.0
					// 2.0 3.0" stores (1, 2, 3) at index 5. Malformed entries, extra spaces and
					// out-of-range indexes all throw and are skipped.
					final String[] s = (alteredAtoms.get(i)).split(" ");

					final int index = Integer.parseInt(s[0].trim());
					final Point3f p = new Point3f(Float.parseFloat(s[1].trim()), Float.parseFloat(s[2].trim()), Float.parseFloat(s[3].trim()));
					alteredPoints[index] = p;
				} catch (final Exception e) {
				}
			}
		}

		// TER lines fail Atom_3D parsing. The null placeholder keeps allAtoms in line order, so in
		// the copy, index n-1 is the nth line, which is the mapping the CONECT parsing uses for
		// serial numbers.
		int terCount = 0;
		String chainId;
		for (int i = 0; i < alllines.length; i++) {
			try {
				// create atoms
				atom = new Atom_3D(alllines[i]);
				allAtoms.addElement(atom);
			} catch (final Exception e) {
				// atom is null
				if (alllines[i].trim().startsWith("TER")) {
					// continue skips the chain-ID step for TER lines.
					terCount++;
					allAtoms.addElement(null);
					continue;
				}
			}

			try {
				// find out if there are new chains
				chainId = alllines[i].substring(21, 22).trim();
				// Column 22 holds the chain ID. A blank ID trims to an empty string, charAt(-1)
				// throws, and it is skipped. The Hashtable serves as a set of the IDs kept.
				if (Cm2_Toolkit.getCharacterPosOf(chainId.charAt(chainId.length() - 1)) != -1) {
					diffChainIDs.put(chainId, "");
				}
			} catch (final Exception e) {
			}
		}

		// Largest covalent radius among the parsed atoms; it stays 0 if there are none.
		float maxAtomRadius = 0;
		// try to get colors

		String element;
		// Element properties come from DataPool.AtomValues, keyed by the upper-cased, trimmed
		// element symbol.
		for (int i = 0; i < allAtoms.size(); i++) {
			final Atom_3D a = allAtoms.get(i);
			if (a != null) {
				element = a.element.trim().toUpperCase();

				// TODO: read colors from a file
				a.color = DataPool.AtomValues.getColor(element);
				a.radiusCov = DataPool.AtomValues.getCovalentRadius(element);
				a.radiusVDW = DataPool.AtomValues.getVanDerWaalsRadius(element);

				a.massValue = DataPool.AtomValues.getMassValue(element);

				maxAtomRadius = Math.max(maxAtomRadius, a.radiusCov);
			}
		}
		mol.maxAtomRadius = maxAtomRadius;

		// The copy keeps the TER nulls so that CONECT serial numbers can still be mapped by line
		// position after allAtoms is compacted.
		final Vector<Atom_3D> copyOfAllAtoms = new Vector<>();
		for (int index = 0; index < allAtoms.size(); index++) {
			copyOfAllAtoms.add(allAtoms.get(index));
		}

		// Removal runs backwards so that removing an element never shifts an index not yet
		// visited.
		for (int i = allAtoms.size() - 1; i > -1; i--) {
			if (allAtoms.get(i) == null) {
				allAtoms.remove(i);
			}
		}
		allAtoms.trimToSize();

		// create pdbtm-transforms and rotations

		try {
			// A missing PDB code makes toLowerCase throw, and the outer catch then skips the whole
			// PDBTM step.
			final String pdbcode = mol.getPDBcode().toLowerCase();

			if (DataPool.getMifHandler().isElementOfPDBTM(pdbcode)) {
				final Vector<Atom_3D> pdbtmAtoms = new Vector<>();

				final Vector3f v = DataPool.getMifHandler().getTransformVectorOf(pdbcode);

				final Matrix3f m = DataPool.getMifHandler().getTransformMatrixOf(pdbcode);
				try {
					Atom_3D a;
					for (int i = 0; i < allAtoms.size(); i++) {
						a = allAtoms.get(i).copy();
						// The transform m·p + v is applied to copies, so atom positions are
						// untouched. Only the y of the transformed bounds center and the matrix
						// are kept on the molecule.
						a.position = new Point3f(a.position.x * m.m00 + a.position.y * m.m01 + a.position.z * m.m02 + v.x, a.position.x * m.m10 + a.position.y * m.m11 + a.position.z * m.m12 + v.y,
								a.position.x * m.m20 + a.position.y * m.m21 + a.position.z * m.m22 + v.z);
						pdbtmAtoms.add(a);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				final MyBounds mb = new MyBounds(pdbtmAtoms);
				mol.setPDBTMTranslation(mb.center.y);
				mol.setPDBTMRotation(m);
			}
		} catch (final Exception e) {
		}

		// Two arrays holding the same Atom_3D objects in file order; comparator records each
		// atom's original index.
		mol.atoms = (allAtoms.toArray(new Atom_3D[0]));
		mol.allAtomsSorted = (allAtoms.toArray(new Atom_3D[0]));

		for (int i = 0; i < mol.atoms.length; i++) {
			mol.atoms[i].comparator = i;
		}

		// Checked after the comparator loop, which does nothing on an empty array, so an empty
		// model ends here.
		if (allAtoms.size() < 1) {
			throw new Exception("Pdb File is not valid - No Atoms found!");
		}

		// Bounds are taken before centering. Constraints are inferred from uncentered positions,
		// which does not change any distance.
		final MyBounds mybounds = new MyBounds(mol.atoms);

		// asign default constraints
		mol.originalConstraints = generateDefaultConstraints(mol, allAtoms, copyOfAllAtoms, mybounds);

		Atom_3D a;
		// Moves every atom so the bounds center sits at the origin.
		for (int i = 0; i < mol.atoms.length; i++) {
			a = mol.atoms[i];
			a.position.sub(mybounds.center);
		}
		String ele;
		// OPM atoms get colors and the same shift as the main atoms, so both sets stay aligned.
		for (int i = 0; i < mol.opmAtoms.length; i++) {
			ele = mol.opmAtoms[i].element.trim().toUpperCase();
			// TODO: read colors from a file
			mol.opmAtoms[i].color = DataPool.AtomValues.getColor(ele);
			mol.opmAtoms[i].position.sub(mybounds.center);
		}

		// Altered points are applied after centering, so they are taken as coordinates in the
		// centered frame and are not shifted.
		for (int i = 0; i < mol.allAtomsSorted.length; i++) {
			if (alteredPoints[i] != null) {
				mol.allAtomsSorted[i].position = alteredPoints[i];
			}
		}

		// Bonds and geometry are rebuilt only once positions are final.
		mol.updateAllBonds();
		mol.updateGeometry();

		mol.setChainIDs(diffChainIDs.keySet());
		mol.terCount = terCount;
	}

	/**
	 * Counts every line starting with MODEL; a file without models gives 0.
	 */
	private int countModels(final String[] rawPdbData) {
		int counter = 0;
		for (int i = 0; i < rawPdbData.length; i++) {
			final String line = rawPdbData[i];
			if (line.startsWith("MODEL")) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * creates triangles from atoms with given radius
	 * 
	 * @param mol
	 */
	public void shapeIt(final Molecule_3D mol) {
		// Shapes from scaled copies of the atom positions; the atoms themselves are not moved.
		final MyBounds mybounds = new MyBounds(mol.atoms);

		final int l = mol.atoms.length;

		// The bounds are scaled by the same 0.01 as the points so both stay in one frame.
		mybounds.normalize();
		mybounds.scale(0.01f);

		final Point3f[] allPoints = new Point3f[l];
		for (int i = 0; i < l; i++) {
			allPoints[i] = new Point3f(mol.atoms[i].position);
			allPoints[i].scale(0.01f);
		}

		Vector<Point3f> finals;

		// Below four atoms the slicing approach cannot enclose a volume, so small fixed solids are
		// built instead.
		if (mol.atoms.length < 4) {
			finals = createSimpleVertices(mol, mybounds, allPoints);
		} else {
			finals = createVertices(mol, mybounds, allPoints);
		}

		// The list holds three vertices per triangle, in order, as TriangleArray and
		// NormalGenerator expect.
		final Point3f[] points = finals.toArray(new Point3f[0]);
		mol.setTrianglePoints(points);

		final TriangleArray geo = new TriangleArray(points.length, GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3);
		final GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(points);
		// NormalGenerator computes normals from the triangle list; those normals are then copied
		// into the TriangleArray.
		final NormalGenerator ng = new NormalGenerator();
		ng.generateNormals(gi);

		geo.setCoordinates(0, points);
		geo.setNormals(0, gi.getNormals());
		geo.setCapability(TriangleArray.ALLOW_INTERSECT);

		mol.getShape().setGeometry(geo);

		// The unrotated bounds box spans the molecule's extent along each axis.
		final Point3f lower = mol.getLower(false);
		final Point3f upper = mol.getUpper(false);
		final Box unrotatedBounds = new Box(Math.abs(upper.x - lower.x), Math.abs(upper.y - lower.y), Math.abs(upper.z - lower.z), null);
		mol.setUnrotatedBounds(unrotatedBounds);
	}

	/**
	 * creates triangles for few atoms (less than 4)
	 * 
	 * @param mol
	 * @param mybounds
	 * @param allPoints
	 * @return
	 */
	private Vector<Point3f> createSimpleVertices(final Molecule_3D mol, final MyBounds mybounds, final Point3f[] allPoints) {
		Point3f P1, P2;
		float S1, S2;

		final Vector<Point3f> ret = new Vector<>();

		// Three points produce a prism around their triangle: a top and a bottom copy with six
		// side triangles, for 8 triangles and 24 vertices.
		if (allPoints.length == 3) {
			final GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
			gi.setCoordinates(allPoints);
			final NormalGenerator ng = new NormalGenerator();
			ng.generateNormals(gi);

			// Working copies, so allPoints is not changed. sizes holds each covalent radius scaled
			// by 0.01.
			final Point3f[] points = { new Point3f(allPoints[0]), new Point3f(allPoints[1]), new Point3f(allPoints[2]) };

			final float[] sizes = { mol.atoms[0].radiusCov * 0.01f, mol.atoms[1].radiusCov * 0.01f, mol.atoms[2].radiusCov * 0.01f };

			Vector3f v;
			// Each corner is pushed away from the bounds center by 0.01·(1.08 + size) so the prism
			// encloses the atom.
			for (int i = 0; i < points.length; i++) {
				v = new Vector3f(points[i]);
				v.sub(mybounds.center);
				v.normalize();
				v.scale(0.01f);
				v.scale(1.08f + sizes[i]);
				points[i].add(v);
			}

			// The 1-copies move along the triangle's normal and the 2-copies against it, each by
			// 0.004 + size; these form the top and bottom faces.
			final Point3f A1 = new Point3f(points[0]);
			final Point3f B1 = new Point3f(points[1]);
			final Point3f C1 = new Point3f(points[2]);
			final Point3f A2 = new Point3f(points[0]);
			final Point3f B2 = new Point3f(points[1]);
			final Point3f C2 = new Point3f(points[2]);
			Vector3f dir;

			dir = new Vector3f(gi.getNormals()[0]);
			dir.scale(0.004f + sizes[0]);
			A1.add(dir);
			A2.sub(dir);

			dir = new Vector3f(gi.getNormals()[0]);
			dir.scale(0.004f + sizes[1]);
			B1.add(dir);
			B2.sub(dir);

			dir = new Vector3f(gi.getNormals()[0]);
			dir.scale(0.004f + sizes[2]);
			C1.add(dir);
			C2.sub(dir);

			// Top face, bottom face, then two triangles per side quad (A–B, B–C, C–A). Each later
			// vertex is a fresh Point3f, so no two entries share an object.
			ret.addElement(A1);
			ret.addElement(B1);
			ret.addElement(C1);

			ret.addElement(A2);
			ret.addElement(B2);
			ret.addElement(C2);

			ret.addElement(new Point3f(A1));
			ret.addElement(new Point3f(A2));
			ret.addElement(new Point3f(B2));

			ret.addElement(new Point3f(A1));
			ret.addElement(new Point3f(B2));
			ret.addElement(new Point3f(B1));

			ret.addElement(new Point3f(B1));
			ret.addElement(new Point3f(B2));
			ret.addElement(new Point3f(C2));

			ret.addElement(new Point3f(B1));
			ret.addElement(new Point3f(C2));
			ret.addElement(new Point3f(C1));

			ret.addElement(new Point3f(C1));
			ret.addElement(new Point3f(C2));
			ret.addElement(new Point3f(A2));

			ret.addElement(new Point3f(C1));
			ret.addElement(new Point3f(A2));
			ret.addElement(new Point3f(A1));

			return ret;
		}

		// Two points produce a triangular prism along the line between them. The points are
		// rotated so that P1 lies on the y axis, the ring is built there, and the rotations are
		// then undone.
		if (allPoints.length == 2) {
			P1 = new Point3f(allPoints[0]);
			P2 = new Point3f(allPoints[1]);

			// S1 and S2 are each atom's scaled covalent diameter; for example, a radius of 0.77
			// gives 0.0154.
			S1 = mol.atoms[0].radiusCov * 0.01f * 2;
			S2 = mol.atoms[1].radiusCov * 0.01f * 2;

			final Vector2f v2 = new Vector2f(P1.z, P1.y);
			Matrix3f m = Cm2_Toolkit.createAUnitMatrix();

			// Angle of P1's (z, y) projection from +y, made negative when z < 0; rotating about X
			// by -rZ removes that component.
			float rZ = (float)Math.toDegrees(v2.angle(new Vector2f(0, 1)));
			if (P1.z < 0) {
				rZ *= -1;
			}
			Cm2_Toolkit.rotate_X_Axis_Matrix(m, -rZ);
			P1 = Cm2_Toolkit.transformToNewPoint(m, P1);
			P2 = Cm2_Toolkit.transformToNewPoint(m, P2);

			// The second angle, from P1's (x, y) projection, is negated when x > 0 and used for a
			// Z rotation, bringing P1 onto the y axis.
			final Vector2f v1 = new Vector2f(P1.x, P1.y);

			float rY = (float)Math.toDegrees(v1.angle(new Vector2f(0, 1)));
			if (P1.x > 0) {
				rY *= -1;
			}
			m = Cm2_Toolkit.createAUnitMatrix();
			Cm2_Toolkit.rotate_Z_Axis_Of_CoordinateSystem(m, -rY);
			P1 = Cm2_Toolkit.transformToNewPoint(m, P1);
			P2 = Cm2_Toolkit.transformToNewPoint(m, P2);

			// Each end is pushed outward along y by its diameter, away from the origin.
			if (P1.y >= 0) {
				P1.y += S1;
			} else {
				P1.y -= S1;
			}
			if (P2.y >= 0) {
				P2.y += S2;
			} else {
				P2.y -= S2;
			}

			// Each ring is three points at radius S about the y axis, at the end's height, taken
			// at 0, 120 and 240 degrees about Y.
			Point3f p1 = new Point3f(0, 0, S1);
			Point3f p2 = new Point3f(0, 0, S2);
			final Point3f A1 = new Point3f(p1.x, P1.y, p1.z);
			final Point3f A2 = new Point3f(p2.x, P2.y, p2.z);
			Matrix3f mm = Cm2_Toolkit.createAUnitMatrix();
			Cm2_Toolkit.rotate_Y_Axis_Matrix(mm, 120);
			p1 = Cm2_Toolkit.transformToNewPoint(mm, p1);
			p2 = Cm2_Toolkit.transformToNewPoint(mm, p2);
			final Point3f B1 = new Point3f(p1.x, P1.y, p1.z);
			final Point3f B2 = new Point3f(p2.x, P2.y, p2.z);

			mm = Cm2_Toolkit.createAUnitMatrix();
			p1 = new Point3f(0, 0, S1);
			p2 = new Point3f(0, 0, S2);
			Cm2_Toolkit.rotate_Y_Axis_Of_CoordinateSystem(mm, 240);
			p1 = Cm2_Toolkit.transformToNewPoint(mm, p1);
			p2 = Cm2_Toolkit.transformToNewPoint(mm, p2);
			final Point3f C1 = new Point3f(p1.x, P1.y, p1.z);
			final Point3f C2 = new Point3f(p2.x, P2.y, p2.z);

			// Same face and side order as the three-point case.
			ret.addElement(A1);
			ret.addElement(B1);
			ret.addElement(C1);

			ret.addElement(A2);
			ret.addElement(B2);
			ret.addElement(C2);

			ret.addElement(new Point3f(A1));
			ret.addElement(new Point3f(A2));
			ret.addElement(new Point3f(B2));

			ret.addElement(new Point3f(A1));
			ret.addElement(new Point3f(B2));
			ret.addElement(new Point3f(B1));

			ret.addElement(new Point3f(B1));
			ret.addElement(new Point3f(B2));
			ret.addElement(new Point3f(C2));

			ret.addElement(new Point3f(B1));
			ret.addElement(new Point3f(C2));
			ret.addElement(new Point3f(C1));

			ret.addElement(new Point3f(C1));
			ret.addElement(new Point3f(C2));
			ret.addElement(new Point3f(A2));

			ret.addElement(new Point3f(C1));
			ret.addElement(new Point3f(A2));
			ret.addElement(new Point3f(A1));

			// Undoes the two rotations in reverse order with the opposite angles, returning the
			// prism to the original orientation.
			m = Cm2_Toolkit.createAUnitMatrix();
			Cm2_Toolkit.rotate_Z_Axis_Of_CoordinateSystem(m, rY);
			for (int i = 0; i < ret.size(); i++) {
				ret.set(i, Cm2_Toolkit.transformToNewPoint(m, ret.get(i)));
			}

			m = Cm2_Toolkit.createAUnitMatrix();
			Cm2_Toolkit.rotate_X_Axis_Matrix(m, rZ);
			for (int i = 0; i < ret.size(); i++) {
				ret.set(i, Cm2_Toolkit.transformToNewPoint(m, ret.get(i)));
			}

			return ret;
		}

		// The remaining case uses only atoms[0] and builds a tetrahedron centered on the origin.
		float a, b, c;

		// Base triangle in the y = 0 plane with corners at radius S1, 120 degrees apart.
		S1 = mol.atoms[0].radiusCov * 0.01f * 2;

		Point3f p = new Point3f(0, 0, S1);
		final Point3f A1 = new Point3f(p.x, 0, p.z);
		Matrix3f mm = Cm2_Toolkit.createAUnitMatrix();
		Cm2_Toolkit.rotate_Y_Axis_Matrix(mm, 120);
		p = Cm2_Toolkit.transformToNewPoint(mm, p);
		final Point3f B1 = new Point3f(p.x, 0, p.z);

		mm = Cm2_Toolkit.createAUnitMatrix();
		p = new Point3f(0, 0, S1);
		Cm2_Toolkit.rotate_Y_Axis_Matrix(mm, 240);
		p = Cm2_Toolkit.transformToNewPoint(mm, p);
		final Point3f C1 = new Point3f(p.x, 0, p.z);

		// now find middle

		a = S1;
		// c is the base side length, S1·√3. Then b = √(c² − S1²) = S1·√2 is the apex height; for
		// S1 = 1, c ≈ 1.732 and b ≈ 1.414.
		c = A1.distance(B1);
		b = (float)Math.sqrt((c * c - a * a));

		Point3f B = new Point3f(0, b, 0);
		// The shift is b/2 − S1/4; for S1 = 1 it is 0.707 − 0.25 ≈ 0.457, lowering the solid
		// toward the origin.
		b /= 2;
		b = b - (a / 4);

		// create now the 4 triangles

		ret.addElement(A1);
		ret.addElement(B1);
		ret.addElement(C1);

		ret.addElement(new Point3f(B));
		ret.addElement(new Point3f(A1));
		ret.addElement(new Point3f(B1));

		ret.addElement(new Point3f(B));
		ret.addElement(new Point3f(B1));
		ret.addElement(new Point3f(C1));

		ret.addElement(new Point3f(B));
		ret.addElement(new Point3f(C1));
		ret.addElement(new Point3f(A1));

		// Every entry is a distinct Point3f, so each vertex is shifted exactly once.
		for (int i = 0; i < ret.size(); i++) {
			ret.get(i).sub(new Point3f(0, b, 0));
		}

		return ret;
	}

	/**
	 * creates triangles from a number of points
	 * 
	 * @param mol
	 * @param mybounds
	 * @param allPoints
	 * @return
	 */
	private Vector<Point3f> createVertices(final Molecule_3D mol, final MyBounds mybounds, final Point3f[] allPoints) {
		// Chooses the longest bounds axis. The checks run X, Y, Z and later matches override, so
		// on a tie Z beats Y and Y beats X.
		int rotateUpwardsFromPos = -1;

		float f = Math.max(mybounds.widthX, mybounds.widthZ);
		f = Math.max(f, mybounds.widthY);

		if (mybounds.widthX == f) {
			rotateUpwardsFromPos = X_HIGH;
		}
		if (mybounds.widthY == f) {
			rotateUpwardsFromPos = Y_HIGH;
		}
		if (mybounds.widthZ == f) {
			rotateUpwardsFromPos = Z_HIGH;
		}

		Matrix3f matrix = Cm2_Toolkit.createAUnitMatrix();
		float uppestPoint;
		float allLevelsHeight;

		// Rotates the longest axis onto Y so that slicing always runs along y. The top and height
		// are taken from the unrotated bounds on that axis.
		if (rotateUpwardsFromPos == X_HIGH) {
			Cm2_Toolkit.rotate_Z_Axis_Matrix(matrix, -90);
			uppestPoint = mybounds.upper.x;
			allLevelsHeight = mybounds.widthX;
		} else if (rotateUpwardsFromPos == Y_HIGH) {
			uppestPoint = mybounds.upper.y;
			allLevelsHeight = mybounds.widthY;
		} else {
			Cm2_Toolkit.rotate_X_Axis_Matrix(matrix, 90);
			uppestPoint = mybounds.upper.z;
			allLevelsHeight = mybounds.widthZ;

		}

		final int l = allPoints.length;

		// This overwrites shapeIt's local scaled copies; the atoms are not touched.
		for (int i = 0; i < l; i++) {
			allPoints[i] = Cm2_Toolkit.transformToNewPoint(matrix, allPoints[i]);
		}

		final Vector<Point3f[]> allLevels = new Vector<>();

		Point3f[] ps;

		// Slice count is height times precision_modifier, but at least minprecision. For example,
		// a height of 0.5 with a modifier of 40 gives 20, raised to 30 if minprecision is 30; the
		// step is then about 0.0167.
		numberOfIntervals = (int)(allLevelsHeight * (DataPool.J3DSettings.precision_modifier));

		if (numberOfIntervals < DataPool.J3DSettings.minprecision) {
			numberOfIntervals = DataPool.J3DSettings.minprecision; // make it minimum
		}
		final float step = allLevelsHeight / numberOfIntervals;

		// Slices walk downward from the top. Both ends are inclusive, so a point exactly on a
		// boundary falls into both neighbouring slices.
		float lbegin = uppestPoint;
		float lend = uppestPoint - step;

		Point3f current;

		// Both apexes start at the origin. pTop therefore becomes the highest point only if some
		// point has y ≥ 0, and equal heights keep the later point; pBottom works the same way
		// below.
		Point3f pTop = new Point3f(), pBottom = new Point3f();

		Vector<Point3f> levelpoints;

		for (int level = 0; level < numberOfIntervals; level++) {

			levelpoints = new Vector<>();

			for (int i = 0; i < l; i++) {
				current = allPoints[i];

				if ((level == 0) && (current.y >= pTop.y)) {
					pTop = current;
				}
				if ((level == (numberOfIntervals - 1)) && (current.y <= pBottom.y)) {
					pBottom = current;
				}

				if ((current.y > lbegin) || (current.y < lend)) {
					continue;
				}

				levelpoints.addElement(current);
			}
			// Empty slices are skipped, so allLevels can hold fewer entries than
			// numberOfIntervals, and neighbouring entries need not be neighbouring slices.
			if (!levelpoints.isEmpty()) {
				ps = calculateLevelExtremes(levelpoints.toArray(new Point3f[0]));
				allLevels.addElement(ps);
			}
			lbegin -= step;
			lend -= step;
		}

		// Collects the distinct vertices, both apexes and every level extreme, for the fallback
		// below. Point3f keys compare by value, so duplicates collapse.
		final Hashtable<Point3f, String> hash = new Hashtable<>();
		hash.put(pTop, "");
		hash.put(pBottom, "");

		Point3f[] pp;

		for (int i = 0; i < allLevels.size(); i++) {

			pp = allLevels.get(i);

			for (int j = 0; j < pp.length; j++) {

				if (pp[j] == null) {
					continue;
				}
				hash.put(pp[j], "");
			}
		}

		final Enumeration<Point3f> en = hash.keys();

		Point3f[] currentsplus;
		int next;

		final Vector<Point3f> finals = new Vector<>();

		Point3f[] currents;

		final int levelcount = allLevels.size();

		// Consecutive level rings are stitched together. A null ring entry throws, and the outer
		// catch drops that level's triangles.
		for (int i = 0; i < levelcount; i++) {
			try {

				currents = allLevels.get(i);

				for (int w = 0; w < currents.length; w++) {
					if (currents[w] == null) {
						throw new Exception("Pdb_Reader: No levelpoints in level " + i + " !");
					}
				}

				// The last level closes with a fan to pBottom and then ends the loop. With a
				// single level, this branch runs first and breaks, so no top fan is made.
				if (i == (levelcount - 1)) {

					// next wraps from directions-1 back to 0 to close the ring. Any triangle that
					// repeats a point is skipped as degenerate.
					for (int d = 0; d < directions; d++) {
						next = d;
						if (next < (directions - 1)) {
							++next;
						} else {
							next = 0;
						}
						try {
							if (pBottom.equals(currents[next])) {
								continue;
							}
							if (pBottom.equals(currents[d])) {
								continue;
							}
							if (currents[next].equals(currents[d])) {
								continue;
							}
							finals.add(currents[next]);
							finals.add(currents[d]);
							finals.add(pBottom);
						} catch (final Exception e1) {

						}
					}
					break;
				}

				// The first level gets a fan from pTop.
				if (i == 0) {

					for (int d = 0; d < directions; d++) {
						next = d;
						if (next < (directions - 1)) {
							++next;
						} else {
							next = 0;
						}

						try {
							if (pTop.equals(currents[d])) {
								continue;
							}
							if (pTop.equals(currents[next])) {
								continue;
							}
							if (currents[d].equals(currents[next])) {
								continue;
							}
							finals.add(pTop);
							finals.add(currents[d]);
							finals.add(currents[next]);
						} catch (final Exception e2) {

						}
					}
				}

				// Each sector between this ring and the next becomes two triangles (one quad
				// split). Each triangle is added only if its three points differ.
				if (i < (levelcount - 1)) {
					currentsplus = allLevels.get(i + 1);
					for (int w = 0; w < currentsplus.length; w++) {
						if (currentsplus[w] == null) {
							throw new Exception("Pdb_Reader: No levelpoints in level " + i + " !");
						}
					}

					for (int d = 0; d < directions; d++) {
						next = d;
						if (next < (directions - 1)) {
							++next;
						} else {
							next = 0;
						}
						try {
							if (!currents[next].equals(currents[d])) {
								if (!currents[next].equals(currentsplus[d])) {
									if (!currents[d].equals(currentsplus[d])) {
										finals.add(currentsplus[d]);
										finals.add(currents[next]);
										finals.add(currents[d]);
									}
								}
							}
							if (!currents[next].equals(currentsplus[d])) {
								if (!currents[next].equals(currentsplus[next])) {
									if (!currentsplus[d].equals(currentsplus[next])) {
										finals.add(currents[next]);
										finals.add(currentsplus[next]);
										finals.add(currentsplus[d]);
									}
								}
							}
						} catch (final Exception e3) {

						}
					}
				}
			} catch (final Exception e) {
			}
		}

		// Fewer than three vertices means no triangle was made. Every ordered pair (i, j) plus j's
		// successor then forms a triangle, giving n² triangles; for example, 3 points give 27
		// vertices, including degenerate ones. The enumeration order is unspecified.
		if (finals.size() < 3) {
			finals.clear();

			final Vector<Point3f> v = new Vector<>();
			while (en.hasMoreElements()) {
				v.addElement(en.nextElement());
			}

			// generate triangles from the vertices
			final Point3f[] pnts = v.toArray(new Point3f[0]);

			for (int i = 0; i < pnts.length; i++) {
				for (int j = 0; j < pnts.length; j++) {
					finals.addElement(pnts[i]);
					finals.addElement(pnts[j]);
					if (j + 1 < pnts.length)
						finals.addElement(pnts[j + 1]);
					else
						finals.addElement(pnts[0]);
				}
			}
		}
		// Applies the inverse of the earlier rotation; the Y case needs none.
		matrix = Cm2_Toolkit.createAUnitMatrix();
		if (rotateUpwardsFromPos == X_HIGH) {
			Cm2_Toolkit.rotate_Z_Axis_Matrix(matrix, 90);
		}
		if (rotateUpwardsFromPos == Z_HIGH) {
			Cm2_Toolkit.rotate_X_Axis_Matrix(matrix, -90);
		}
		for (int i = 0; i < l; i++) {
			allPoints[i] = Cm2_Toolkit.transformToNewPoint(matrix, allPoints[i]);
		}
		for (int i = 0; i < finals.size(); i++) {
			Point3f p = finals.get(i);
			p = Cm2_Toolkit.transformToNewPoint(matrix, p);
			finals.set(i, p);
		}

		// The vertices are back in the molecule's orientation, so the rotation is reset to
		// identity.
		mol.setRotationMatrix(Cm2_Toolkit.createAUnitMatrix());
		return finals;
	}

	/**
	 * reads in all atoms and atoms from opm file
	 * 
	 * @param strings
	 * @param modelnumber
	 * @return
	 */
	public String[][] readModel(final String[] strings, final int modelnumber) {

		// read atoms
		final Vector<String> normal = new Vector<>();
		final Vector<String> opm = new Vector<>();

		String line;
		String residueName;

		// A modelnumber below 1 reads from the start and never stops at ENDMDL, so atoms from all
		// models are merged.
		boolean started = false;

		if (modelnumber < 1) {
			started = true;
		}

		for (int i = 0; i < strings.length; i++) {
			line = strings[i];

			if (line == null) {
				break;
			}

			// Matching starts at the MODEL line whose number equals modelnumber. Text after MODEL
			// that is not an integer throws NumberFormatException out of this method. Once
			// started, later MODEL lines are ignored and only ENDMDL stops reading.
			if ((!started) && (line.startsWith("MODEL"))) {
				if (modelnumber == (new Integer(line.replaceAll("MODEL", "").trim())).intValue()) {
					started = true;
				}
			} else if (started && (modelnumber > 0) && (line.startsWith("ENDMDL"))) {
				break;
			}

			if (started && (line.startsWith("ATOM") || line.startsWith("HETATM") || line.startsWith("TER"))) {
				try {
					// Columns 18 to 20 hold the residue name; DUM lines go to the OPM list. Short
					// lines such as a bare "TER" throw here and land in the normal list, keeping
					// them in order for TER counting.
					residueName = line.substring(17, 20).trim();
					if (residueName.toUpperCase().equals("DUM")) {
						opm.addElement(line);
					} else {
						normal.addElement(line);
					}
				} catch (final Exception e11) {
					normal.addElement(line);
				}
			}

		}

		return (new String[][] { normal.toArray(new String[0]), opm.toArray(new String[0]), });
	}

	/**
	 * checks for multiple models in the pdb file
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public boolean checkForModels(final File file) throws IOException {

		// Reads the file directly rather than the cache, resolving the path the same way as
		// readFile.
		File file2 = file;
		if (!file2.exists()) {
			final String newone = DataPool.workspace.getAbsolutePath() + File.separator + file2.getPath();
			if (new File(newone).exists()) {
				file2 = new File(newone);
			}
		}
		final BufferedReader br = new BufferedReader(new FileReader(file2));
		String line;
		int counter = 0;
		for (;;) {
			line = br.readLine();

			if (line == null) {
				break;
			}

			// If an ATOM or HETATM line appears before any MODEL or ENDMDL line, the file is
			// treated as having no models.
			if ((counter == 0) && (line.startsWith("ATOM") || line.startsWith("HETATM"))) {
				break;
			}

			if (line.startsWith("MODEL") || line.startsWith("ENDMDL")) {
				counter++;
			}

			// The count passes 2 only after MODEL, ENDMDL and a second MODEL. A single model pair
			// gives 2 and the method returns false.
			if (counter > 2) {
				br.close();
				return true;
			}
		}

		br.close();

		return false;
	}

	/**
	 * tries to rotate the molecule in the right axis from nitrogen or
	 * phospohorous atoms if available, oxygen as next alternative
	 * 
	 * @param lip
	 * @return
	 */
	public static Matrix3f autorotateUpwards(final Lipid_3D lip) {

		// Returns a rotation built from nitrogen and phosphorus positions, or from oxygen
		// positions if there are none, or the identity if there are no atoms or none of those
		// elements.
		final Vector<Point3f> NP = new Vector<>();
		final Vector<Point3f> O = new Vector<>();

		final Atom_3D[] allatoms = lip.atoms;
		if ((allatoms != null) && (allatoms.length >= 1)) {

			String name;

			for (int i = 0; i < allatoms.length; i++) {
				name = allatoms[i].element;
				// Uses a case-sensitive substring test, so any element text containing N or P
				// counts, and N/P take priority over O.
				if (name.contains("N") || name.contains("P")) {
					NP.add(new Point3f(allatoms[i].position));
					continue;
				}
				if (name.contains("O")) {
					O.add(new Point3f(allatoms[i].position));
				}
			}

			Vector<Point3f> finals;

			if (NP.isEmpty()) {
				if (O.isEmpty()) {
					return Cm2_Toolkit.createAUnitMatrix();
				} else {
					finals = O;
				}
			} else {
				finals = NP;
			}

			float angleY = 00.00f;
			final Vector3f vector = new Vector3f(0, 0, -1);

			Vector3f currentOnlyY;
			// Averages signed angles in the XZ plane measured from (0,0,-1), with the sign set by
			// x. For example, +30 and -10 average to 10.
			for (int i = 0; i < finals.size(); i++) {
				currentOnlyY = new Vector3f(finals.get(i).x, 0, finals.get(i).z);
				if (currentOnlyY.x <= 0) {
					angleY -= (float)Math.toDegrees(vector.angle(currentOnlyY));
				} else {
					angleY += (float)Math.toDegrees(vector.angle(currentOnlyY));
				}
			}

			angleY /= finals.size();

			// The points are rotated by this Y rotation before the second angle is measured.
			Matrix3f matrix = Cm2_Toolkit.createAUnitMatrix();
			Cm2_Toolkit.rotate_Y_Axis_Of_CoordinateSystem(matrix, angleY);

			float angleZ = 00.00f;

			final Vector3f upvector = new Vector3f(0, 1, 0);
			Vector3f currentOnlyZ;

			// Averages signed angles of the (y, z) projections from +y, with the sign set by z.
			for (int i = 0; i < finals.size(); i++) {
				finals.set(i, Cm2_Toolkit.transformToNewPoint(matrix, finals.get(i)));

				currentOnlyZ = new Vector3f(0, finals.get(i).y, finals.get(i).z);
				if (currentOnlyZ.z <= 0) {
					angleZ += (float)Math.toDegrees(upvector.angle(currentOnlyZ));
				} else {
					angleZ -= (float)Math.toDegrees(upvector.angle(currentOnlyZ));
				}
			}

			angleZ /= finals.size();

			// The returned matrix receives the averaged X rotation and then a second Y rotation by
			// angleY, in that call order.
			Cm2_Toolkit.rotate_X_Axis_Matrix(matrix, angleZ);
			Cm2_Toolkit.rotate_Y_Axis_Matrix(matrix, angleY);
			return matrix;
		}

		return Cm2_Toolkit.createAUnitMatrix();
	}

	/**
	 * read in all PDB sections and return as string
	 * 
	 * @param file
	 * @param tag
	 * @return
	 * @throws IOException
	 */
	public String[] readSection(final File file, final String tag) throws IOException {

		// Uses the DataPool cache, so the raw lines must already be stored for this path.
		final String[] data = DataPool.getRawPdbData(file.getAbsolutePath());

		final Vector<String> all = new Vector<>();

		String line;

		boolean started = false;
		for (int i = 0; i < data.length; i++) {
			// Returns only the first contiguous block of lines whose first six columns, trimmed,
			// equal tag ignoring case. Lines shorter than six characters throw before the block
			// starts and are skipped.
			try {
				line = data[i];
				if (line == null) {
					break;
				}
				// Once started, the first line not starting with tag (case-sensitive) ends the
				// block; for example, an END line after CONECT lines breaks here.
				if (started) {
					if (!line.startsWith(tag)) {
						break;
					}
				}
				if (!started) {
					if (line.substring(0, 6).trim().equalsIgnoreCase(tag)) {
						started = true;
					}
				}
				if (started) {
					if (started) {
						if (line.substring(0, 6).trim().equalsIgnoreCase(tag)) {
							all.addElement(line);
						}
					}
				}
			} catch (final Exception e1) {
			}

		}

		return all.toArray(new String[0]);
	}

	/**
	 * @param levelpoints
	 * @return
	 */
	public Point3f[] calculateLevelExtremes(final Point3f[] levelpoints) {

		// Returns exactly directions points: for each angular sector around the level's XZ center,
		// the level point farthest from it.
		final int l = levelpoints.length;

		// create points for the extremes in each direction

		final Point3f[] output = new Point3f[directions];
		float maxx = -1000000;
		float maxz = -1000000;
		float minx = 1000000;
		float minz = 1000000;

		final float[] distances = new float[directions];
		for (int i = 0; i < directions; i++) {
			distances[i] = 0;
		}

		Point3f p;
		for (int i = 0; i < l; i++) {
			p = levelpoints[i];

			/* find extremes */
			minx = Math.min(minx, p.x);
			minz = Math.min(minz, p.z);

			maxx = Math.max(maxx, p.x);
			maxz = Math.max(maxz, p.z);

		}
		// The center is the middle of the XZ bounding rectangle, not the mean of the points.
		final float cx = minx + Math.abs(maxx - minx) / 2;
		final float cz = minz + Math.abs(maxz - minz) / 2;

		Vector3f modified;
		float angle;

		int index;
		float length;

		for (int i = 0; i < l; i++) {
			p = levelpoints[i];
			modified = new Vector3f((p.x - cx), 0, (p.z - cz));

			// Maps direction to a sweep angle: x > 0 is measured from (0,0,-1), covering 0 to π; x
			// ≤ 0 is measured from (0,0,1) and offset by 3.1415918, placing it after. With 8
			// directions, +x gives about 1.571, which is index 2.
			if (modified.x > 0) {
				angle = modified.angle(ref);
			} else {
				angle = modified.angle(ref2) + 3.1415918f;
			}

			index = (int)(angle / (eachangle));
			length = modified.length();

			// A point at the center has length 0 and never claims a sector; a one-point level
			// therefore leaves every sector empty.
			if (length > distances[index]) {
				output[index] = p;
				distances[index] = length;
			}
		}

		// Fills empty sectors. Sector 0 takes the first filled later sector, and each other empty
		// sector copies the previous one.
		for (int i = 0; i < directions; i++) {

			if ((i == 0) && (output[0] == null)) {
				for (int j = 1; j < output.length; j++) {
					if (output[j] != null) {
						output[0] = output[j];
						break;
					}
				}
			}

			if (output[i] == null) {

				if (i > 0) {
					output[i] = output[i - 1];
				} else {
					output[i] = output[directions - 1];
				}
			}
		}

		// If every sector was empty, as in a one-point level, all sectors take the first non-null
		// level point, so the output has no nulls.
		for (int i = 0; i < output.length; i++) {
			if (output[i] == null) {
				for (int j = 0; j < levelpoints.length; j++) {
					if (levelpoints[j] != null) {
						output[i] = levelpoints[j];
						break;
					}
				}
			}
		}
		return output;
	}

	/**
	 * @param finals
	 * @param tocheckwith
	 * @return
	 */
	public float[] redoMesh(final Vector<Point3f> finals, final Point3f tocheckwith) {
		// Flattens a triangle vertex list into consecutive x, y, z floats; 6 points give 18
		// floats. The list size must be a multiple of 3, or get throws.
		Point3f A, B, C;
		int size;
		int i;

		size = finals.size();

		int c;
		final float[] hull = new float[size * 3];
		c = -1;
		for (i = 0; i < size; i += 3) {

			A = finals.get(i);
			B = finals.get(i + 1);
			C = finals.get(i + 2);

			c++;
			hull[c] = A.x;
			c++;
			hull[c] = A.y;
			c++;
			hull[c] = A.z;

			c++;
			hull[c] = B.x;
			c++;
			hull[c] = B.y;
			c++;
			hull[c] = B.z;

			c++;
			hull[c] = C.x;
			c++;
			hull[c] = C.y;
			c++;
			hull[c] = C.z;
		}
		return hull;
	}

	/**
	 * Assigns new or additional bonds to the atoms
	 * 
	 * @param mol
	 * @param allAtoms
	 * @param copy
	 * @return
	 */
	private Constraint_3D[] generateDefaultConstraints(final Molecule_3D mol, final Vector<Atom_3D> allAtoms, final Vector<Atom_3D> copy, final MyBounds mybounds) {

		// The contains override compares endpoints by object identity in either order, so A–B and
		// B–A count as the same bond.
		final Vector<Constraint_3D> finalConstraints = new Vector<Constraint_3D>() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized boolean contains(final Object o) {
				final Constraint_3D c = (Constraint_3D)o;
				Constraint_3D cc;
				for (int i = 0; i < this.size(); i++) {
					cc = (Constraint_3D)get(i);
					if (((cc.atomA == c.atomA) && ((cc.atomB == c.atomB)))) {
						return true;
					}
					if (((cc.atomB == c.atomA) && ((cc.atomA == c.atomB)))) {
						return true;
					}
				}
				return false;
			}
		};

		try {

			// The separate reader here re-reads the settings into the shared static fields.
			final String[] conects = (new PdbReader_3D()).readSection(mol.getPDBFile(), "CONECT");

			int number;
			for (int i = 0; i < conects.length; i++) {

				Atom_3D ref = null;

				final Vector<Atom_3D> conInds = new Vector<>();

				// Reads CONECT fields five columns wide starting at index 6: the first is the
				// reference atom serial, the rest are its bonded partners. Serial n maps to copy
				// index n-1. Blank or unparsable fields throw and are skipped.
				for (int j = 7; j < 77; j += 5) {
					try {
						number = Integer.parseInt(conects[i].substring(j - 1, j + 4).trim());

						if (number < 1) {
							continue;
						}

						if (j == 7) {
							ref = (Atom_3D)copy.get(number - 1);
						} else {
							conInds.addElement((Atom_3D)copy.get(number - 1));
						}
					} catch (final Exception e1) {
					}
				}
				Constraint_3D newC;
				if ((ref != null) && (!conInds.isEmpty())) {
					for (int j = 0; j < conInds.size(); j++) {
						newC = new Constraint_3D(ref, (Atom_3D)conInds.get(j));
						if (!finalConstraints.contains(newC)) {
							finalConstraints.addElement(newC);
						}
					}
				}
			}
		} catch (final IOException e) {

			e.printStackTrace();
		}

		// try to create all constraints from all atoms in the original pdb file

		final Vector<MyAtom> myAtoms = new Vector<>();

		// Half-width of the cube prefilter in findClosest: at least 1.2, or twice the largest
		// covalent radius plus 0.56. A radius of 0.77 gives 2.1.
		float biggestDistance = 1.2f;

		Atom_3D a;
		boolean hasHydros = false;

		for (int i = 0; i < allAtoms.size(); i++) {
			a = allAtoms.get(i);
			if (a.element.equals("H")) {
				hasHydros = true;
			}
			biggestDistance = Math.max(biggestDistance, a.radiusCov * 2 + 0.56f);
			if (a != null) {
				myAtoms.addElement(new MyAtom(a));
			}
		}

		final MyAtom[] MA = myAtoms.toArray(new MyAtom[0]);

		// Atoms are grouped by chain ID, so distance-based bonds form only within one chain.
		final Hashtable<String, Vector<MyAtom>> hash = new Hashtable<>();
		String key;
		for (int i = 0; i < MA.length; i++) {
			key = MA[i].atom.chainID;
			if (hash.containsKey(key)) {
				hash.get(key).addElement(MA[i]);
			} else {
				final Vector<MyAtom> v = new Vector<>();
				v.addElement(MA[i]);
				hash.put(key, v);
			}
		}

		final Enumeration<String> en = hash.keys();

		MyAtom[] fin;
		MyAtom[] my;
		Constraint_3D c;

		while (en.hasMoreElements()) {
			my = (hash.get(en.nextElement())).toArray(new MyAtom[0]);

			for (int i = 0; i < my.length; i++) {
				// An atom with no accepted partner is nulled in this chain's array, so later
				// searches in the chain skip it.
				fin = findClosest(my[i], my, hasHydros, biggestDistance);
				if (fin.length != 0) {
					for (int j = 0; j < fin.length; j++) {
						c = new Constraint_3D(my[i].atom, fin[j].atom);
						if (!finalConstraints.contains(c)) {
							finalConstraints.add(c);
						}
					}
				} else {
					// lost point
					my[i] = null;
				}
			}
		}

		return finalConstraints.toArray(new Constraint_3D[0]);
	}

	/**
	 * @param current
	 * @param others
	 * @param hasHydros
	 * @param biggestDistance
	 * @return
	 */
	private MyAtom[] findClosest(final MyAtom current, final MyAtom[] others, final boolean hasHydros, final float biggestDistance) {

		final Vector<MyAtom> ret = new Vector<>();

		float distance;
		Vector3f v_otherone;

		for (int j = 0; j < others.length; j++) {
			// Skips the atom itself and any pair already linked through neighbor. neighbor holds
			// only the latest partner, so remaining repeats are caught by the contains override.
			if ((others[j] == null) || (others[j].neighbor == current) || (current.neighbor == others[j]) || (others[j] == current)) {
				continue;
			}

			// A cheap axis-aligned cube test runs before computing the exact distance.
			if (others[j].atom.position.x < current.atom.position.x - biggestDistance) {
				continue;
			}
			if (others[j].atom.position.x > current.atom.position.x + biggestDistance) {
				continue;
			}
			if (others[j].atom.position.z < current.atom.position.z - biggestDistance) {
				continue;
			}
			if (others[j].atom.position.z > current.atom.position.z + biggestDistance) {
				continue;
			}
			if (others[j].atom.position.y < current.atom.position.y - biggestDistance) {
				continue;
			}
			if (others[j].atom.position.y > current.atom.position.y + biggestDistance) {
				continue;
			}

			v_otherone = new Vector3f(others[j].atom.position);
			v_otherone.sub(current.atom.position);
			distance = v_otherone.length();

			// A pair is accepted between 0.4 and the sum of covalent radii plus 0.56. For two
			// carbons with radius 0.77 the limit is 2.1, so 1.54 is accepted and 0.3 is not.
			boolean accept = (distance <= ((current.atom.radiusCov + others[j].atom.radiusCov + 0.56f)) && (distance >= 0.4f));
			// When the molecule has hydrogens, any pair involving an atom whose element is exactly
			// "H" must also be closer than 1.2.
			if (hasHydros) {
				if (current.atom.element.equals("H") || others[j].atom.element.equals("H")) {
					if (distance >= 1.2f) {
						accept = false;
					}
				}
			}

			// The link is recorded both ways so that the reverse search from the other atom skips
			// this pair.
			if (accept) {
				others[j].neighbor = current;
				current.neighbor = others[j];
				ret.addElement(others[j]);
			}
		}

		return ret.toArray(new MyAtom[0]);
	}

	/**
	 * class MyAtom
	 * 
	 */
	private class MyAtom {
		/**
		 * The wrapped atom, which findClosest reads for position, radius and element.
		 */
		public Atom_3D atom;

		/**
		 * The most recently accepted bond partner, overwritten on each acceptance.
		 */
		public MyAtom neighbor;

		/**
		 * the constructor
		 * 
		 * @param atom
		 */
		public MyAtom(final Atom_3D atom) {
			this.atom = atom;
		}

	}

	/**
	 * class ComparableVector
	 * 
	 */
	class ComparableVector extends Vector3d implements Comparable<Object> {
		private static final long serialVersionUID = 1L;

		/**
		 * The point this vector was copied from, kept alongside its double-precision copy.
		 */
		public Point3f originalPoint;

		/**
		 * the constructor
		 * 
		 * @param originalPoint
		 */
		public ComparableVector(final Point3f originalPoint) {
			super(originalPoint);
			this.originalPoint = originalPoint;
		}

		/**
		 * Orders by vector length, placing longer vectors first in a sort.
		 */
		@Override
		public int compareTo(final Object arg0) {
			final ComparableVector other = (ComparableVector)arg0;

			if (this.length() < other.length()) {
				return 1;
			}
			return -1;
		}
	}

}
