/*
 * Loads two membrane-protein index files, pdbtm.mif and opm.mif from the settings directory, and
 * answers lookups by PDB ID. One SAX parser reads both files and uses this object as its handler.
 * Both files pass through the same startElement and endElement callbacks: an entry with a pdbtm
 * element yields a rotation matrix and a translation vector, while an entry with an opm element
 * only records its ID. Keys are lowercased on both store and lookup, so IDs match regardless of
 * case. applyOPMAlignmentTo rotates a molecule using its first N and O atoms, then shifts it along
 * y, searching for lipid contact when only one of the two atoms exists.
 */
package org.lorneren.cm2.io.ppe.toolbox;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.membranepackingalgorithm.Protein;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MIFHandler extends DefaultHandler
{
	private SAXParserFactory factory = null;
	/**
	 * Rotation matrices from pdbtm.mif, keyed by lowercased PDB ID; a key here is what marks an ID
	 * as being in PDBTM.
	 */
	private Map<String, Matrix3f> matrixmap_pdbtm;
	/**
	 * Translation vectors from the same entries, stored under the same keys as matrixmap_pdbtm.
	 */
	private Map<String, Vector3f> vectormap_pdbtm;
	/**
	 * IDs from opm.mif; only key presence is used, and endElement only ever stores true.
	 */
	private Map<String, Boolean> boolmap_opm;
	/**
	 * ID of the entry being parsed, taken from the first attribute of its pdbtm or opm element and
	 * used as the key when the entry closes.
	 */
	private String hashkey = null;
	private File mifile_pdbtm;
	private File mifile_opm;
	private SAXParser parser;
	/**
	 * Per-entry parse state shared by the two callbacks: created at each ENTRY start and filled by
	 * ROWX, ROWY and ROWZ; a null matrix marks the entry as OPM.
	 */
	private Matrix3f rotationMatrix;
	private Vector3f transformVector;

	/**
	 * Parses PDBTM before OPM, then prints an overlap summary; parse errors are printed rather
	 * than thrown, so construction still completes.
	 */
	public MIFHandler()
	{
		try
		{
			factory = SAXParserFactory.newInstance();
			// Do not resolve external entities from the downloaded files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			mifile_pdbtm = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "pdbtm.mif");
			// Each map is created before its file is parsed, since endElement writes into it
			// during the parse.
			this.matrixmap_pdbtm = new HashMap<String, Matrix3f>();
			this.vectormap_pdbtm = new HashMap<String, Vector3f>();

			// Use the default (non-validating) parser
			this.parser = factory.newSAXParser();
			// The parser must exist before this call, and it is reused for the OPM file.
			this.makePDBTMHashMap();

			mifile_opm = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "opm.mif");
			// Must exist before makeOPMHashMap, because endElement adds OPM IDs to it while
			// parsing.
			this.boolmap_opm = new HashMap<String, Boolean>();
			this.makeOPMHashMap();
		} catch (ParserConfigurationException e)
		{
			System.out.println(">> ParserConfigurationException at MIFHandler(): ");
			System.out.println(e);
		} catch (SAXException e)
		{
			System.out.println(">> SAXException at MIFHandler(): ");
			System.out.println(e);
		}
		// Sits outside the try, so it also runs after a parser configuration error.
		this.comparePDBTMtoOPM();
	}

	/**
	 * Fills the PDBTM maps by parsing pdbtm.mif with this handler; a missing file shows a modal
	 * error dialog with no parent window and leaves the maps empty.
	 */
	private void makePDBTMHashMap()
	{

		try
		{
			if ((mifile_pdbtm != null) && mifile_pdbtm.exists())
			{
				parser.parse(mifile_pdbtm, this);
			} else
			{
				JOptionPane.showMessageDialog(null, "The pdbtm.mif file is missing.\n"
						+ "Please go to the PDB Download Menu and press Update PDBTM.", "ERROR", JOptionPane.ERROR_MESSAGE);
			}
		} catch (SAXException e)
		{
			System.out.println(">> SAXException at makeHashMap().");
			if (mifile_pdbtm.exists())
			{
				// deleteOnExit only marks the file, so it is removed when the JVM exits and stays
				// on disk for the rest of this run.
				mifile_pdbtm.deleteOnExit();
				System.out.println(">> Corrupt pdbtm.mif file was deleted. Just Download it again using the PDB Update Window. ");
			}
			e.printStackTrace();
		} catch (IOException e)
		{
			System.out.println(">> IOException at makeHashMap(): ");
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as makePDBTMHashMap for opm.mif; the opm elements met here make endElement write
	 * into boolmap_opm instead of the PDBTM maps.
	 */
	private void makeOPMHashMap()
	{
		try
		{
			if ((mifile_opm != null) && mifile_opm.exists())
			{
				parser.parse(mifile_opm, this);
			} else
			{
				JOptionPane.showMessageDialog(null, "The opm.mif file is missing.\n"
						+ "Please go to the PDB Download Menu and press Update OPM.", "ERROR",
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (SAXException e)
		{
			System.out.println(">> SAXException at makeHashMap().");
			if (mifile_opm.exists())
			{
				mifile_opm.deleteOnExit();
				System.out.println(">> Corrupt opm.mif file was deleted. Just Download it again using the PDB Update Window. ");
			}
			e.printStackTrace();
		} catch (IOException e)
		{
			System.out.println(">> IOException at makeHashMap(): ");
			e.printStackTrace();
		}
	}

	/**
	 * Called by SAX for each opening tag in either file. Attributes are read by position, not
	 * name: the ID is the first attribute, and each ROW tag carries three matrix entries followed
	 * by one translation component.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (qName.equals("ENTRY"))
		{
			this.rotationMatrix = new Matrix3f();
			this.transformVector = new Vector3f();
		}
		if (qName.equals("pdbtm"))
		{
			this.hashkey = attributes.getValue(0).toLowerCase();
		}
		if (qName.equals("opm"))
		{
			this.hashkey = attributes.getValue(0).toLowerCase();
			// The null matrix tells endElement to file this entry as OPM; the opm element must
			// come after the ENTRY start, or ENTRY would recreate the matrix.
			this.rotationMatrix = null;
		}
		if (qName.equals("NORMAL"))
		{
		}
		// x-row
		if (qName.equals("ROWX"))
		{
			this.rotationMatrix.setRow(0, Float.parseFloat(attributes.getValue(0)), Float.parseFloat(attributes.getValue(1)),
					Float.parseFloat(attributes.getValue(2)));
			this.transformVector.x = Float.parseFloat(attributes.getValue(3));
		}
		// z-row
		if (qName.equals("ROWY"))
		{
			// ROWY fills row 2 and the z component, not row 1 and y.
			this.rotationMatrix.setRow(2, Float.parseFloat(attributes.getValue(0)), Float.parseFloat(attributes.getValue(1)),
					Float.parseFloat(attributes.getValue(2)));
			this.transformVector.z = Float.parseFloat(attributes.getValue(3));
		}
		// y-row
		if (qName.equals("ROWZ"))
		{
			// ROWZ fills row 1 and y with every value negated, e.g. attributes 0.1, 0.2, 0.3, 4
			// give row 1 = (-0.1, -0.2, -0.3) and y = -4.
			this.rotationMatrix.setRow(1, -Float.parseFloat(attributes.getValue(0)), -Float.parseFloat(attributes.getValue(1)),
					-Float.parseFloat(attributes.getValue(2)));
			this.transformVector.y = -Float.parseFloat(attributes.getValue(3));
		}
	}

	/**
	 * At each ENTRY close, rotationMatrix decides the target: non-null stores the matrix and
	 * vector under hashkey for PDBTM, null records hashkey for OPM. A repeated ID overwrites the
	 * earlier value.
	 */
	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equals("ENTRY"))
		{
			if (this.rotationMatrix != null)
			{
				matrixmap_pdbtm.put(hashkey, this.rotationMatrix);
				if (this.transformVector != null)
				{
					vectormap_pdbtm.put(hashkey, this.transformVector);
				}
			} else
			{
				boolmap_opm.put(hashkey, true);
			}
		}
	}

	/**
	 * True when the lowercased ID is a key in either map.
	 */
	public boolean isElementOfMIF(String pdbID)
	{
		if (matrixmap_pdbtm.containsKey(pdbID.toLowerCase()) || boolmap_opm.containsKey(pdbID.toLowerCase()))
		{
			return true;
		} else
		{
			return false;
		}
	}

	public boolean isElementOfPDBTM(String pdbID)
	{
		if (matrixmap_pdbtm.containsKey(pdbID.toLowerCase()))
		{
			return true;
		} else
		{
			return false;
		}
	}

	public boolean isElementOfOPM(String pdbID)
	{
		if (boolmap_opm.containsKey(pdbID.toLowerCase()))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Returns the stored instance, not a copy, so a caller's changes alter the map entry; null
	 * when the ID is not in PDBTM.
	 */
	public Matrix3f getTransformMatrixOf(String pdbID)
	{
		if (this.isElementOfPDBTM(pdbID))
		{
			return matrixmap_pdbtm.get(pdbID.toLowerCase());
		} else
		{
			return null;
		}
	}

	public Vector3f getTransformVectorOf(String pdbID)
	{
		// Presence is checked against the matrix map; a vector is stored alongside each matrix, so
		// a PDBTM hit also has a vector.
		if (this.isElementOfPDBTM(pdbID))
		{
			return vectormap_pdbtm.get(pdbID.toLowerCase());
		} else
		{
			return null;
		}
	}

	/**
	 * Orients newProt and places it along y using the first atoms named N and O in opmAtoms. Each
	 * step sets the translation and rotation, then calls move and recalculatePoints so that the
	 * aligned atoms and bounds reflect the change. With neither atom found, only the base rotation
	 * is applied, with zero y translation.
	 */
	public void applyOPMAlignmentTo(final Molecule_3D newProt)
	{
		Atom_3D[] allAtomsOfCurrentMolecule = newProt.opmAtoms;
		Atom_3D atomN1 = null;
		Atom_3D atomO1 = null;
		int atomN1Index = -1;
		int atomO1Index = -1;
		// Only the first N and first O atoms are kept; later atoms of the same name are skipped,
		// so the scan still finds the first atom of the other name.
		for (int i = 0; i < allAtomsOfCurrentMolecule.length; i++)
		{
			if (allAtomsOfCurrentMolecule[i].name.equals("N"))
			{
				if (atomN1 != null)
				{
					continue;
				}
				atomN1 = allAtomsOfCurrentMolecule[i];
				atomN1Index = i;
			} else if (allAtomsOfCurrentMolecule[i].name.equals("O"))
			{
				if (atomO1 != null)
				{
					continue;
				}
				atomO1 = allAtomsOfCurrentMolecule[i];
				atomO1Index = i;
			}
		}
		// Base rotation: 180 degrees about Z, then about X by 270 degrees, or 450 when only an O
		// atom exists, then 180 about Y.
		Matrix3f current = Cm2_Toolkit.createAUnitMatrix();
		Cm2_Toolkit.rotate_Z_Axis_Matrix(current, new Float(Math.toDegrees(Math.PI)));
		if (atomN1 == null && atomO1 != null)
		{
			Cm2_Toolkit.rotate_X_Axis_Matrix(current, new Float(Math.toDegrees(Math.PI)) + 270);
		} else
		{
			Cm2_Toolkit.rotate_X_Axis_Matrix(current, new Float(Math.toDegrees(Math.PI)) + 90);
		}
		Cm2_Toolkit.rotate_Y_Axis_Matrix(current, new Float(Math.toDegrees(Math.PI)));
		newProt.setYTranslation(0);
		newProt.setRotationMatrix(current);
		newProt.move();
		newProt.recalculatePoints();
		// The indices recorded in the scan address the same atoms in this aligned array.
		Atom_3D[] alignedOPMs = newProt.getAlignedOPMAtoms();
		/* 
		 * NEW ROTATION
		 * prueft ob die Struktur richtig ist und tauscht evt. aus 
		 */
		if (!(atomN1 == null || atomO1 == null))
		{
			// When both atoms exist and N sits above O, a 180-degree turn about the coordinate
			// system's Z axis is applied; the aligned atoms are fetched again so the centring
			// below uses current positions.
			if (alignedOPMs[atomN1Index].position.y > alignedOPMs[atomO1Index].position.y)
			{
				Cm2_Toolkit.rotate_Z_Axis_Of_CoordinateSystem(current, 180F);
				newProt.setYTranslation(0);
				newProt.setRotationMatrix(current);
				newProt.move();
				newProt.recalculatePoints();
			}
			alignedOPMs = newProt.getAlignedOPMAtoms();
		}
		/* 
		 * NEW MOVETOTHEMIDDLE
		 */
		if (atomN1 != null && atomO1 != null)
		{
			// With both atoms, the y shift is the upper bound minus the N/O midpoint, e.g. upper y
			// 20 with O at 18 and N at -10 gives midpoint 4 and shift 16.
			final Point3d boundingBoxUpper = new Point3d();
			newProt.getAlignedGeometricBounds().getUpper(boundingBoxUpper);
			newProt.setYTranslation(new Float(Math.abs(boundingBoxUpper.y))
					- (alignedOPMs[atomO1Index].getPosition().y + alignedOPMs[atomN1Index].getPosition().y) / 2);
			newProt.move();
			newProt.recalculatePoints();
		} else if (atomN1 == null && atomO1 != null)
		{
			Point3d boundingBoxLower = new Point3d();
			newProt.getAlignedGeometricBounds().getLower(boundingBoxLower);
			// With only O, the lower bound's magnitude is divided by 0.01, e.g. a lower y of -0.3
			// gives 30, and the protein starts 36 plus that value up.
			float boundingBoxOStartUnder0 = new Float(Math.abs(boundingBoxLower.y)) / 0.01F; // Betrag ist laenge der Einstuelpung
			float dummyLayerOStartUnder0 = boundingBoxOStartUnder0 + alignedOPMs[atomO1Index].getPosition().y;

			newProt.setYTranslation(36 + boundingBoxOStartUnder0);
			newProt.move();
			newProt.recalculatePoints();
			newProt.getAlignedGeometricBounds().getLower(boundingBoxLower);
			// The search runs only if layer 0 holds lipids; otherwise the shift stays at 36 plus
			// the offset. newProt is cast to Protein_3D in the loops, so it must be one.
			Cm2_Toolkit.ToolkitMembranePackingAlgorithm proteinMoverAlgo = new Cm2_Toolkit.ToolkitMembranePackingAlgorithm();
			if (proteinMoverAlgo.hasMembraneAnyExtracellularLipids())
			{
				if (proteinMoverAlgo.getAllLipids(0).size() > 0)
				{
					// Coarse search moves down 1 unit at a time until the protein touches a layer
					// 0 lipid or its lower bound reaches 0; it then steps back up 1 and repeats in
					// 0.1 steps to refine the contact point.
					while (!proteinMoverAlgo.intersectsWithLipid(new Protein((Protein_3D) newProt, proteinMoverAlgo),
							0)
							&& boundingBoxLower.y > 0)
					{
						newProt.setYTranslation(newProt.getYTranslation() - 1F);
						newProt.move();
						newProt.recalculatePoints();
						newProt.getAlignedGeometricBounds().getLower(boundingBoxLower);
					}
					newProt.setYTranslation(newProt.getYTranslation() + 1F);
					newProt.move();
					newProt.recalculatePoints();
					newProt.getAlignedGeometricBounds().getLower(boundingBoxLower);
					while (!proteinMoverAlgo.intersectsWithLipid(new Protein((Protein_3D) newProt, proteinMoverAlgo),
							0)
							&& boundingBoxLower.y > 0)
					{
						newProt.setYTranslation(newProt.getYTranslation() - 0.1F);
						newProt.move();
						newProt.recalculatePoints();
						newProt.getAlignedGeometricBounds().getLower(boundingBoxLower);
					}
					// When the floor was reached without contact, the shift becomes 36 + offset -
					// dummyLayerOStartUnder0, which reduces to 36 minus the aligned O atom's y;
					// e.g. O at y 5 gives 31.
					if (boundingBoxLower.y <= 0)
					{
						newProt.setYTranslation(0);
						newProt.move();
						newProt.recalculatePoints();
						newProt.setYTranslation((36 + boundingBoxOStartUnder0 - dummyLayerOStartUnder0));
						newProt.move();
						newProt.recalculatePoints();
					} else
					{
						// After contact, the found translation is lowered by the same dummy
						// offset.
						newProt.setYTranslation((newProt.getYTranslation() - dummyLayerOStartUnder0));
						newProt.move();
						newProt.recalculatePoints();
					}
				}
			}
		} else if (atomN1 != null && atomO1 == null)
		{
			// With only N, the O case is mirrored upward: no 0.01 scaling, a start of -36 minus
			// the upper bound's magnitude, and a search against layer 1 lipids moving up while the
			// upper bound stays below 0.
			Point3f boundingBoxUpper = newProt.getUpper(true);
			float boundingBoxNStartOver0 = Math.abs(boundingBoxUpper.y); // Betrag ist Laenge der Einstuelpung
			float dummyLayerNStartOver0 = boundingBoxNStartOver0 - alignedOPMs[atomN1Index].getPosition().y;
			newProt.setYTranslation(-36 - boundingBoxNStartOver0);
			newProt.move();
			newProt.recalculatePoints();
			boundingBoxUpper = newProt.getUpper(true);
			Cm2_Toolkit.ToolkitMembranePackingAlgorithm proteinMoverAlgo = new Cm2_Toolkit.ToolkitMembranePackingAlgorithm();
			if (proteinMoverAlgo.hasMembraneAnyIntracellularLipids())
			{
				if (proteinMoverAlgo.getAllLipids(1).size() > 0)
				{
					while (!proteinMoverAlgo.intersectsWithLipid(new Protein((Protein_3D) newProt, proteinMoverAlgo),
							1)
							&& boundingBoxUpper.y < 0)
					{
						newProt.setYTranslation(newProt.getYTranslation() + 1F);
						newProt.move();
						newProt.recalculatePoints();
						boundingBoxUpper = newProt.getUpper(true);
					}
					newProt.setYTranslation(newProt.getYTranslation() - 1F);
					newProt.move();
					newProt.recalculatePoints();
					boundingBoxUpper = newProt.getUpper(true);
					while (!proteinMoverAlgo.intersectsWithLipid(new Protein((Protein_3D) newProt, proteinMoverAlgo),
							1)
							&& boundingBoxUpper.y < 0)
					{
						newProt.setYTranslation(newProt.getYTranslation() + 0.1F);
						newProt.move();
						newProt.recalculatePoints();
						boundingBoxUpper = newProt.getUpper(true);
					}
					// Without contact, the shift becomes -36 - offset + dummyLayerNStartOver0,
					// which reduces to -36 minus the aligned N atom's y.
					if (boundingBoxUpper.y >= 0)
					{
						newProt.setYTranslation(0);
						newProt.move();
						newProt.recalculatePoints();
						newProt.setYTranslation((-36 - boundingBoxNStartOver0 + dummyLayerNStartOver0));
						newProt.move();
						newProt.recalculatePoints();
					} else
					{
						newProt.setYTranslation((newProt.getYTranslation() + dummyLayerNStartOver0));
						newProt.move();
						newProt.recalculatePoints();
					}
				}
			}
		}
	}

	/**
	 * Prints the entry counts of both maps and the number of IDs present in both. The map holds
	 * each key once, so IDs found by either loop count once, and the printed figure is the size of
	 * the intersection.
	 */
	public void comparePDBTMtoOPM()
	{
		System.out.println("\nPPE comparison of PDBTM and OPM");
		System.out.println("-------------------------------");
		System.out.println("PDBTM contains " + matrixmap_pdbtm.size() + " entries.");
		System.out.println("OPM   contains " + boolmap_opm.size() + " entries.");
		
		HashMap<String, Boolean> entriesInOPMandPDBTM = new HashMap<String, Boolean>();
		
		for (final Iterator<String> pdbtmKeySetIterator = matrixmap_pdbtm.keySet().iterator(); pdbtmKeySetIterator.hasNext();)
		{
			final String actualPDB = pdbtmKeySetIterator.next();
			if (this.boolmap_opm.containsKey(actualPDB))
			{
				entriesInOPMandPDBTM.put(actualPDB, true);
			}
		}
		
		for (final Iterator<String> opmKeySetIterator = boolmap_opm.keySet().iterator(); opmKeySetIterator.hasNext();)
		{
			final String actualPDB = opmKeySetIterator.next();
			if (this.matrixmap_pdbtm.containsKey(actualPDB))
			{
				if (!entriesInOPMandPDBTM.containsKey(actualPDB))
				{
					entriesInOPMandPDBTM.put(actualPDB, true);
				}
			}
		}
		System.out.println(entriesInOPMandPDBTM.size() + " PDB entries in all are found in PDBTM as well as OPM.");
	}
}
