/*
 * Exports one micro domain and layer of the shared membrane model as a fixed-column PDB text file,
 * with optional topology, run-parameter and lipid key-atom files beside it. writeMembrane first
 * copies the selected molecules into a private model and checks that the shifted coordinates fit
 * the eight-column coordinate field. It then makes one pass over all molecules to find coordinate
 * bounds and per-type counts. A second pass turns each molecule into Line objects, places them
 * with its rotation and position, renumbers residues, chains and serials, and collects every
 * record in a Content instance. Header, secondary-structure sections, CRYST1, atom, CONECT and
 * MASTER records are written only after that pass, because the header and the MASTER counts depend
 * on what it collected.
 */
package org.lorneren.cm2.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Particle;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.membranepackingalgorithm.CoordinateTransformationHints;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;

/**
 * Component PDBWriter to write MembraneModels to PDB Files.
 */
public class PDBWriter
{
	/**
	 * Modes for useSerials and useChains: BOTH applies serial bookkeeping or chain relabelling to
	 * proteins and lipids, PROTSONLY only to proteins, and NONE to neither. The code compares
	 * these modes with < and >, so their numeric order 0, 1, 2 matters.
	 */
	private final int					BOTH					= 0;
	private final int					PROTSONLY				= 1;
	private final int					NONE				= 2;
	/**
	 * Seed for running maxima, so it holds a large negative number; MINVALUE seeds running minima
	 * with a large positive one. Either way the first coordinate seen replaces the seed.
	 */
	private final int					MAXVALUE			= -1000000;
	private final int					MINVALUE			= 1000000;

	/**
	 * Decides CONECT records, the position-list entries and how many serials get real numbers
	 * (endOfSerialNumbers).
	 */
	private int							useSerials			= BOTH;
	/**
	 * Decides whether chain IDs are remapped through Content.setStructure, which also copies
	 * header sections, or blanked by removeChainsIDs.
	 */
	private int							useChains			= BOTH;
	/**
	 * When set, createAutoRemark copies the title sections of the first molecule of each type into
	 * REMARK MEMBER lines.
	 */
	private boolean						adoptTitleSections	= false;
	/**
	 * When set, createAutoRemark embeds an XML copy of the model as REMARK lines.
	 */
	private boolean						enableReverseParsing	= false;

	/**
	 * Constant true, so writeHeader writes the position block whenever finishMolecule recorded any
	 * molecule.
	 */
	private final boolean				listPositions		= true;

	/**
	 * Set by each writeMembrane call; exportTopology and exportAPLVoro may replace it with new
	 * hints that carry only a projectFolder.
	 */
	private CoordinateTransformationHints	tHints				= null;
	/**
	 * The private copy built by getAlteredModel; every writer method reads this copy instead of
	 * the DataPool model.
	 */
	private MembraneModel				model;
	private final File					outputFile;
	private final StatusDialog			dialog;

	/**
	 * Half the model width and height when shiftXZ is 2, otherwise 0; subtracted from X and Z of
	 * every placed line.
	 */
	private int							subX;
	private int							subZ;

	/**
	 * Zero-based index of the next atom record. Its serial is atomIndex+1, and it wraps after
	 * 99999 unless all99999 is set.
	 */
	private int							atomIndex;
	/**
	 * terCount and atomHetAtmCount feed the TER and coordinate counts of the MASTER record and are
	 * incremented in saveMoleculeLines.
	 */
	private int							terCount;
	private int							atomHetAtmCount;
	/**
	 * Number of REMARK lines written by writeHeader; reset just before it and reported by
	 * writeMaster.
	 */
	private int							remCount;

	/**
	 * Serials below this index get real numbers when all99999 is set; from there on they read
	 * 99999. It is zero for NONE, so with all99999 every serial is then 99999.
	 */
	private int							endOfSerialNumbers;

	/**
	 * Centre offsets for shiftXZ 1 and shiftY, subtracted before the optional Y/Z swap. They are
	 * reset only after the bounds pass, so on a new instance that pass sees them, and subX and
	 * subZ, as zero.
	 */
	private float						cx;
	private float						cy;
	private float						cz;

	/**
	 * Protein and PDB Writer implementation
	 * 
	 * @param file destination PDB file
	 * @param dialog a status update dialog
	 */
	public PDBWriter(File file, StatusDialog dialog)
	{
		this.outputFile= file;
		this.dialog= dialog;

		// The four limitation settings are read once here, so later changes in DataPool do not
		// affect this writer.
		this.useSerials= DataPool.LimitationSettings.atomserials;
		this.useChains= DataPool.LimitationSettings.chains;
		this.adoptTitleSections= DataPool.LimitationSettings.adoptTitleSections;
		this.enableReverseParsing= DataPool.LimitationSettings.reverseParsing;
	}

	/**
	 * Writes a membrane
	 * @param domainID the micro domain to write
	 * @param layerID the layer to write
	 * @param tHints coordinate transformation hints
	 * @return success
	 */
	public boolean writeMembrane(int domainID, int layerID, CoordinateTransformationHints tHints)
	{
		// Progress is reported as currentStep/steps*100 with 24 steps, so each increment moves the
		// bar by about 4 percent. Loops that report per molecule keep the same step value.
		float steps=24f;
		float currentStep=0f;
		dialog.setProgress("Starting ...", (int)((currentStep++/steps)*100f), true);

		this.tHints= tHints;

		// From here on the writer reads the copy from getAlteredModel, which holds copies of the
		// selected proteins and lipids.
		this.model= getAlteredModel(domainID, layerID);

		// The range test reads tHints.shiftXZ and tHints.shiftY directly, and the next statement
		// reads tHints too. This path therefore needs non-null hints, even though later lines fall
		// back to DataPool settings when tHints is null.
		if (coordinatesWouldExceedValidNumberRangeCurrently(model))
		{
			Cm2_Toolkit.complain("Some atom coordinate numbers would be outside the valid number range!\n" +
					"(that is -999.999 to 1000.000)\n\n" +
					"Please remove all current border intersections and, if neccessary,\n" +
					"choose different coordinate transformation settings!"

					, "Unable to proceed");

			return false;
		}

		// Key atoms are collected only when an APL file will be written, either as a preview or
		// because of the global setting.
		boolean saveKeyAtomIDsForAPLVoro = tHints.exportAPLVoroFile || DataPool.LimitationSettings.exportAPLVoro;

		BufferedWriter bWriter= null;
		String[] proteinTypes= null;
		String[] lipidTypes= null;
		String[] lipidTypesExtra= null;
		String[] lipidTypesIntra= null;

		// topologyVec collects [three-letter type, molecule count] rows for exportTopology; aplVec
		// collects [residue name, key atoms] rows for exportAPLVoro.
		Vector<String[]> topologyVec= new Vector<String[]>();
		Vector<String[]> aplVec= new Vector<String[]>();

		/*
		 * Initialize content object
		 */
		Content content= new Content();
		// A file that cannot be opened ends the export before any work. Later write failures are
		// only printed, and the method still returns true for the PDB part.
		try
		{
			bWriter= new BufferedWriter(new FileWriter(outputFile));
		}
		catch (IOException e)
		{
			Cm2_Toolkit.complain(e.getMessage(), "PDBWriter Error: Could not write to PDB file");
			return false;
		}

		/*
		 * proteins
		 */
		dialog.setProgress("Getting all types of proteins ...", (int)((currentStep++/steps)*100f), true);
		proteinTypes= model.getAllProteinTypes();

		/*
		 * Lipids
		 */
		boolean sortByType=tHints!=null?tHints.sortByType:DataPool.CoordinateTransformationSettings.sortByType;
		boolean swapYZ=tHints!=null?tHints.swapYZ:DataPool.CoordinateTransformationSettings.swapYZ;
		
		dialog.setProgress("Getting all types of lipids ...", (int)((currentStep++/steps)*100f), true);
		if (sortByType)
		{
			lipidTypes= model.getAllLipidTypes();
		}
		else
		{
			lipidTypesExtra= model.getAllLipidTypesInMembraneExtra();
			lipidTypesIntra= model.getAllLipidTypesInMembraneIntra();
		}
		
		/*
		 * First scan all lines to determine minimum and maximum coordinates
		 */
		Point3f min=new Point3f(MINVALUE,MINVALUE,MINVALUE);
		Point3f max=new Point3f(MAXVALUE,MAXVALUE,MAXVALUE);

		if (proteinTypes != null)
		{
			for (String type:proteinTypes)
			{
				dialog.setProgress("Setting up min/max: "+type, (int)((currentStep/steps)*100f), true);
				Protein_3D[] proteinsOfSameType=model.getProteinsByPDBCode(type);

				for(Protein_3D protein:proteinsOfSameType)
				{
					// transform returns null when the molecule's PDB data cannot be read; such a
					// molecule adds nothing to the bounds or the counts.
					Line[] moleculeLines=transform(protein,swapYZ);
					if(moleculeLines!=null)
					{
						for(Line line:moleculeLines)
						{
							Point3f p=line.position;
							min.x=Math.min(min.x, p.x);
							min.y=Math.min(min.y, p.y);
							min.z=Math.min(min.z, p.z);

							max.x=Math.max(max.x, p.x);
							max.y=Math.max(max.y, p.y);
							max.z=Math.max(max.z, p.z);


						}
					}
				}
			}
		}

		if (lipidTypes != null)
		{
			for (String type:lipidTypes)
			{
				// The count covers this type in both leaflets. Key atoms come only from the first
				// molecule read, which is the first extra molecule if there is one.
				int currentNumberOfActualType = 0;
				boolean foundAtomP = false;
				String keyAtoms = "";
				HashSet<String> typeAtoms = new HashSet<String>();

				dialog.setProgress("Setting up min/max: "+type, (int)((currentStep/steps)*100f), true);
				Lipid_3D[] lipidsOfSameType=model.getLipidsByPDBCodeExtra(type);

				for(Lipid_3D lipid:lipidsOfSameType)
				{
					Line[] moleculeLines=transform(lipid,swapYZ);
					if(moleculeLines!=null)
					{
						for(Line line:moleculeLines)
						{
							Point3f p=line.position;
							min.x=Math.min(min.x, p.x);
							min.y=Math.min(min.y, p.y);
							min.z=Math.min(min.z, p.z);

							max.x=Math.max(max.x, p.x);
							max.y=Math.max(max.y, p.y);
							max.z=Math.max(max.z, p.z);


							// Only names containing P or O, but not both, qualify. The first
							// qualifying name starts the list, further O names are appended after
							// a comma, and a P name replaces the list and ends the search.
							// Example: names O11, O12, P give O11, then O11, O12, then just P.
							if(saveKeyAtomIDsForAPLVoro && currentNumberOfActualType == 0 && !foundAtomP)
							{
								if((line.name.contains("P") && !line.name.contains("O")) ||
										(line.name.contains("O") && !line.name.contains("P")))
								{
									if(keyAtoms.isEmpty())
									{
										keyAtoms = line.name;
										if(line.name.contains("P"))
											foundAtomP = true;
									}
									else if(line.name.contains("P"))
									{
										keyAtoms = line.name;
										foundAtomP = true;
									}
									else
										keyAtoms += ", " + line.name;
								}
							}
							
							// Collects the distinct residue names seen for this type; each one
							// yields its own output rows below.
							if(!typeAtoms.contains(line.residueName))
								typeAtoms.add(line.residueName);

						}
						currentNumberOfActualType ++;
					}
				}

				// Intra molecules continue the same counter, so the count covers both leaflets.
				lipidsOfSameType=model.getLipidsByPDBCodeIntra(type);

				for(Lipid_3D lipid:lipidsOfSameType)
				{
					Line[] moleculeLines=transform(lipid,swapYZ);
					if(moleculeLines!=null)
					{
						for(Line line:moleculeLines)
						{
							Point3f p=line.position;
							min.x=Math.min(min.x, p.x);
							min.y=Math.min(min.y, p.y);
							min.z=Math.min(min.z, p.z);

							max.x=Math.max(max.x, p.x);
							max.y=Math.max(max.y, p.y);
							max.z=Math.max(max.z, p.z);

							// The counter check stops this test after the first molecule, so it
							// runs for an intra molecule only when the type has no extra molecule.
							if(saveKeyAtomIDsForAPLVoro && currentNumberOfActualType == 0 && !foundAtomP)
							{
								if((line.name.contains("P") && !line.name.contains("O")) ||
										(line.name.contains("O") && !line.name.contains("P")))
								{
									if(keyAtoms.isEmpty())
									{
										keyAtoms = line.name;
										if(line.name.contains("P"))
											foundAtomP = true;
									}
									else if(line.name.contains("P"))
									{
										keyAtoms = line.name;
										foundAtomP = true;
									}
									else
										keyAtoms += ", " + line.name;
								}
							}
							
							if(!typeAtoms.contains(line.residueName))
								typeAtoms.add(line.residueName);

						}
						currentNumberOfActualType ++;
					}
				}

				// Each distinct residue name yields one topology row and one APL row. Every
				// topology row repeats the same type prefix and count, so a type whose lines carry
				// two residue names yields two identical topology rows. type.substring(0, 3) needs
				// type codes of at least three characters.
				for(String typeAtom : typeAtoms)
				{
					String[] newData = new String[2];
					newData[0] = type.substring(0, 3);
					newData[1] = Integer.toString(currentNumberOfActualType);
					topologyVec.add(newData);
					
					newData = new String[2];
					newData[0] = typeAtom;
					newData[1] = keyAtoms;
					aplVec.add(newData);
				}
			}
		}

		// Without sortByType, no key atoms or APL rows are collected, so aplVec stays empty. Only
		// topology rows are added, one per type and leaflet.
		if (lipidTypesExtra != null)
		{
			for (String type:lipidTypesExtra)
			{
				int currentNumberOfActualType = 0;
				dialog.setProgress("Setting up min/max: "+type, (int)((currentStep/steps)*100f), true);
				Lipid_3D[] lipidsExtraOfSameType=model.getLipidsByPDBCodeExtra(type);

				for(Lipid_3D lipid:lipidsExtraOfSameType)
				{
					Line[] moleculeLines=transform(lipid,swapYZ);
					if(moleculeLines!=null)
					{
						for(Line line:moleculeLines)
						{
							Point3f p=line.position;
							min.x=Math.min(min.x, p.x);
							min.y=Math.min(min.y, p.y);
							min.z=Math.min(min.z, p.z);

							max.x=Math.max(max.x, p.x);
							max.y=Math.max(max.y, p.y);
							max.z=Math.max(max.z, p.z);
						}
						currentNumberOfActualType ++;
					}
				}
				// The row is added even when the count is zero, for example when no molecule of
				// the type could be read.
				String[] newData = new String[2];
				newData[0] = type.substring(0, 3);
				newData[1] = Integer.toString(currentNumberOfActualType);
				topologyVec.add(newData);
			}
		}

		if (lipidTypesIntra != null)
		{
			for (String type:lipidTypesIntra)
			{
				int currentNumberOfActualType = 0;
				dialog.setProgress("Setting up min/max: "+type, (int)((currentStep/steps)*100f), true);
				Lipid_3D[] lipidsIntraOfSameType=model.getLipidsByPDBCodeIntra(type);

				for(Lipid_3D lipid:lipidsIntraOfSameType)
				{
					Line[] moleculeLines=transform(lipid,swapYZ);
					if(moleculeLines!=null)
					{
						for(Line line:moleculeLines)
						{
							Point3f p=line.position;
							min.x=Math.min(min.x, p.x);
							min.y=Math.min(min.y, p.y);
							min.z=Math.min(min.z, p.z);

							max.x=Math.max(max.x, p.x);
							max.y=Math.max(max.y, p.y);
							max.z=Math.max(max.z, p.z);
						}
						currentNumberOfActualType ++;
					}
				}
				String[] newData = new String[2];
				newData[0] = type.substring(0, 3);
				newData[1] = Integer.toString(currentNumberOfActualType);
				topologyVec.add(newData);
			}
		}

		currentStep++;

		// The offsets are reset so that values left from an earlier call are not kept when no
		// shift is requested.
		cx=0; cy=0; cz=0;
		// The bounds above are in the output axes, the offsets apply before the Y/Z swap.
		Point3f lo= swapYZ ? new Point3f(min.x, min.z, min.y) : min, hi= swapYZ ? new Point3f(max.x, max.z, max.y) : max;
		
		// Example: with shiftXZ 1, no swap and X from -10 to 50, cx = -10 + 60/2 = 20, which
		// centres X on zero. shiftY 2 puts the lowest pre-swap Y at zero, and shiftY 1 centres it.
		if(
				(tHints!=null?tHints.shiftXZ:DataPool.CoordinateTransformationSettings.shiftXZ)==1 ||
				(tHints!=null?tHints.shiftY:DataPool.CoordinateTransformationSettings.shiftY)>0
			)
		{
			// cx uses min.x directly because X is never swapped, so min.x equals lo.x.
			cx=
			(tHints!=null?tHints.shiftXZ:DataPool.CoordinateTransformationSettings.shiftXZ)==1
			?
			min.x+(max.x-min.x)/2f:0;

			// With swapYZ, lo.y holds the output Z bound, which is the pre-swap Y. The Y offset is
			// therefore measured along the axis it is later subtracted from.
			cy=
					(tHints!=null?tHints.shiftY:DataPool.CoordinateTransformationSettings.shiftY)==1
					?
							lo.y+(hi.y-lo.y)/2f:
								(tHints!=null?tHints.shiftY:DataPool.CoordinateTransformationSettings.shiftY)==2
									?
											lo.y
											:0;

			
			cz=
					(tHints!=null?tHints.shiftXZ:DataPool.CoordinateTransformationSettings.shiftXZ)==1
					?
					lo.z+(hi.z-lo.z)/2f:0;
		}

		// shiftXZ 2 shifts by half the model size rather than by atom bounds. cx and cz stay zero
		// in that case because they are set only for shiftXZ 1.
		subX=0;
		subZ=0;

		if((tHints!=null?tHints.shiftXZ:DataPool.CoordinateTransformationSettings.shiftXZ)==2)
		{
			subX+=model.getSize().width/2;
			subZ+=model.getSize().height/2;
		}

		/*
		 * insert some values
		 */

		if (useSerials == PROTSONLY)
		{
			// PROTSONLY counts only group 0 atoms and TERs; BOTH counts groups 0, 1 and 2. TERs
			// are included because saveMoleculeLines gives TER lines serials too.
			endOfSerialNumbers= model.countAtoms(0, -1, -1, DataPool.PPESettings.saveOPMDummyLayersInPDB)
			+ model.countTERs(0, -1, -1);
		}
		else if (useSerials == BOTH)
		{
			endOfSerialNumbers= model.countAtoms(0, -1, -1, DataPool.PPESettings.saveOPMDummyLayersInPDB) + model.countAtoms(
					1,
					-1, -1, DataPool.PPESettings.saveOPMDummyLayersInPDB) + model.countAtoms(2, -1, -1, DataPool.PPESettings.saveOPMDummyLayersInPDB)
					+ model.countTERs(0, -1, -1) + model.countTERs(1, -1, -1)
					+ model.countTERs(2, -1, -1);
		}
		else
		{
			endOfSerialNumbers= 0;
		}

		// The box edges come from the first-pass bounds. Shifting does not change the extents, so
		// they match the written coordinates, in output axes after any swap.
		float crystA=max.x-min.x;
		float crystB=max.y-min.y;
		float crystC=max.z-min.z;

		// Residue number for the next molecule. With assignResSeqNumbers, a protein takes one
		// number per distinct residue and a lipid takes one number for all its lines.
		int resSeq= 1;
		atomIndex= 0;
		terCount= 0;
		atomHetAtmCount= 0;

		/*
		 * 
		 * WRITE
		 * 
		 * WRITE
		 * 
		 * WRITE
		 * 
		 * WRITE
		 * 
		 * WRITE
		 * 
		 */

		if (proteinTypes != null)
		{
			// Second pass, where the order matters. transformAndConstructResidueHash sets each
			// atom's indexForPDBWriter, which addConect reads. It also fills
			// content.resSeqMapping, which setStructure reads. finishMolecule reads listSize
			// before saveMoleculeLines formats the lines.
			int progressIndex= 1;
			int sum= model.getProteinCount();
			for (String type:proteinTypes)
			{
				Protein_3D[] proteinsOfSameType=model.getProteinsByPDBCode(type);

				for(Protein_3D protein:proteinsOfSameType)
				{
					dialog.setProgress("Transforming proteins: "+type+" ("+progressIndex++ +"/"+sum+")", (int)((currentStep/steps)*100f), true);

					Line[] moleculeLines=transformAndConstructResidueHash(protein, resSeq,swapYZ,content);

					// Proteins get CONECT records under BOTH and PROTSONLY; the lipid loops below
					// add them only under BOTH.
					if (useSerials < NONE)
						content.addConect(protein);

					if (useChains < NONE)
					{
						try
						{
							content.setStructure(protein,moleculeLines);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// With chains disabled, the chain column is blanked and no header sections
						// are copied from this protein's source file.
						content.removeChainsIDs(moleculeLines);
					}
					
					// The mapping holds one entry per distinct residue, so resSeq advances by that
					// count. Example: residues 45, 46, 50 written as 10, 11, 12 leave resSeq at 12
					// here and 13 after the increment. Clearing it keeps the next protein's HELIX
					// and SHEET rewrites from seeing these entries.
					if(DataPool.LimitationSettings.assignResSeqNumbers)
					{
						resSeq+=content.resSeqMapping.size()-1;
						content.resSeqMapping.clear();
					}
					
					resSeq++;
					content.finishMolecule(protein);
					// Proteins keep their own record names; lipids pass true, so every lipid line
					// is written as ATOM.
					saveMoleculeLines(moleculeLines, content, false);
				}
			}
			currentStep++;
		}

		if (lipidTypes != null)
		{
			int progressIndex= 1;
			// Extra and intra lipids of all types share one progress counter over both leaflet
			// totals.
			int sum= model.getLipidCountExtra()+model.getLipidCountIntra();
			for (String type:lipidTypes)
			{
				Lipid_3D[] lipidsOfSameType=model.getLipidsByPDBCodeExtra(type);

				for(Lipid_3D lipid:lipidsOfSameType)
				{
					dialog.setProgress("Transforming lipids: "+type+" ("+progressIndex++ +"/"+sum+")", (int)((currentStep/steps)*100f), true);

					Line[] moleculeLines=transformAndConstructResidueHash(lipid, resSeq,swapYZ,content);

					// Lipids need useSerials BOTH for CONECT records and useChains BOTH for chain
					// mapping.
					if (useSerials < PROTSONLY)
						content.addConect(lipid);

					if (useChains < PROTSONLY)
					{
						try
						{
							content.setStructure(lipid,moleculeLines);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						content.removeChainsIDs(moleculeLines);
					}

					resSeq++;
					content.finishMolecule(lipid);
					saveMoleculeLines(moleculeLines,content,true);

				}

				// Intra lipids of the same type follow directly, continuing resSeq, serials and
				// the position list.
				lipidsOfSameType=model.getLipidsByPDBCodeIntra(type);

				for(Lipid_3D lipid:lipidsOfSameType)
				{
					dialog.setProgress("Transforming lipids: "+type+" ("+progressIndex++ +"/"+sum+")", (int)((currentStep/steps)*100f), true);

					Line[] moleculeLines=transformAndConstructResidueHash(lipid, resSeq,swapYZ,content);

					if (useSerials < PROTSONLY)
						content.addConect(lipid);

					if (useChains < PROTSONLY)
					{
						try
						{
							content.setStructure(lipid,moleculeLines);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						content.removeChainsIDs(moleculeLines);
					}

					resSeq++;
					content.finishMolecule(lipid);
					saveMoleculeLines(moleculeLines,content,true);

				}
			}
		}

		// Reached only without sortByType: every extra type is written before any intra type.
		if (lipidTypesExtra != null)
		{
			int progressIndex= 1;
			int sum= model.getLipidCountExtra();
			for (String type:lipidTypesExtra)
			{
				Lipid_3D[] lipidsExtraOfSameType=model.getLipidsByPDBCodeExtra(type);

				for(Lipid_3D lipid:lipidsExtraOfSameType)
				{
					dialog.setProgress("Transforming lipids (extra): "+type+" ("+progressIndex++ +"/"+sum+")", (int)((currentStep/steps)*100f), true);

					Line[] moleculeLines=transformAndConstructResidueHash(lipid, resSeq,swapYZ,content);

					if (useSerials < PROTSONLY)
						content.addConect(lipid);

					if (useChains < PROTSONLY)
					{
						try
						{
							content.setStructure(lipid,moleculeLines);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						content.removeChainsIDs(moleculeLines);
					}

					resSeq++;
					content.finishMolecule(lipid);
					saveMoleculeLines(moleculeLines,content,true);

				}
			}
		}

		if (lipidTypesIntra != null)
		{
			int progressIndex= 1;
			int sum= model.getLipidCountIntra();
			for (String type:lipidTypesIntra)
			{
				Lipid_3D[] lipidsIntraOfSameType=model.getLipidsByPDBCodeIntra(type);

				for(Lipid_3D lipid:lipidsIntraOfSameType)
				{
					dialog.setProgress("Transforming lipids (intra): "+type+" ("+progressIndex++ +"/"+sum+")", (int)((currentStep/steps)*100f), true);

					Line[] moleculeLines=transformAndConstructResidueHash(lipid, resSeq, swapYZ,content);

					if (useSerials < PROTSONLY)
						content.addConect(lipid);

					if (useChains < PROTSONLY)
					{
						try
						{
							content.setStructure(lipid,moleculeLines);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						content.removeChainsIDs(moleculeLines);
					}

					resSeq++;
					content.finishMolecule(lipid);
					saveMoleculeLines(moleculeLines,content,true);

				}
			}
		}

		currentStep++;
		// The header comes only now because its COMPND lines and position list are filled during
		// the molecule pass, and createAutoRemark adds the XML copy and adopted sections while it
		// runs.
		dialog.setProgress("Writing header ...", (int)((currentStep++/steps)*100f), true);

		// MASTER reports remCount, so it has to start at zero before writeHeader counts its REMARK
		// lines.
		remCount= 0;
		try
		{
			writeHeader(bWriter, content);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		dialog.setProgress("Writing dbref ...", (int)((currentStep++/steps)*100f), true);

		// Sections follow in the order DBREF, SEQADV, SEQRES, MODRES, HET, HELIX, SHEET, TURN,
		// SSBOND, LINK, CISPEP and SITE. Lists counted by MASTER (SEQRES, HET, HELIX, SHEET, TURN,
		// SITE and CONECT) are kept until writeMaster; the others are cleared right after writing.
		for(String line:content.dbref)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		content.dbref.clear();

		dialog.setProgress("Writing seqadv ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.seqadv)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		content.seqadv.clear();


		dialog.setProgress("Writing seqres ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.seqres)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		dialog.setProgress("Writing modres ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.modres)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		content.modres.clear();

		dialog.setProgress("Writing het ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.het)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		dialog.setProgress("Writing helix ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.helix)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		dialog.setProgress("Writing sheet ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.sheet)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		dialog.setProgress("Writing turn ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.turn)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		dialog.setProgress("Writing ssbond ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.ssbond)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		content.ssbond.clear();

		dialog.setProgress("Writing link ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.link)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		content.link.clear();

		dialog.setProgress("Writing cispep ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.cispep)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		content.cispep.clear();

		dialog.setProgress("Writing site ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.site)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		dialog.setProgress("Writing cryst section ...", (int)((currentStep++/steps)*100f), true);

		try
		{
			// CRYST1 and the ORIGX lines sit between the title sections and the first atom record.
			writeCRYST(bWriter, crystA, crystB, crystC);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		int progressIndex= 1;
		int sum= content.moleculeLines.size();
		// Atom records come out in the order saveMoleculeLines produced them, so the serials in
		// the position list and in the CONECT records refer to this block.
		for(String line:content.moleculeLines)
		{
			dialog.setProgress("Writing molecule lines ("+(progressIndex++)+"/"+sum+")", (int)((currentStep/steps)*100f), true);
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		currentStep++;
		content.moleculeLines.clear();

		dialog.setProgress("Writing conects ...", (int)((currentStep++/steps)*100f), true);

		for(String line:content.conect)
		{
			try
			{
				bWriter.write(line);
				bWriter.newLine();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		dialog.setProgress("Writing master section ...", (int)((currentStep++/steps)*100f), true);

		try
		{
			// MASTER follows the CONECT records, and END is written without a trailing line break.
			// The finally block closes the writer even if MASTER fails.
			writeMaster(bWriter, content);
			bWriter.write("END");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				bWriter.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Topology files are skipped for an APL preview. A failing export makes the whole call
		// return false, although the PDB file is already complete.
		if(!tHints.exportAPLVoroFile && (tHints.exportTopology || DataPool.LimitationSettings.exportTopology))
		{
			if(!exportTopology(topologyVec))
				return false;
		}
		
		// The preview flag sends the APL file to the temporary directory; otherwise it goes to the
		// project folder.
		if(tHints.exportAPLVoroFile || DataPool.LimitationSettings.exportAPLVoro)
			if(!exportAPLVoro(aplVec, tHints.exportAPLVoroFile))
				return false;

		dialog.setProgress("Finishing ...", (int)((currentStep++/steps)*100f), true);

		dialog.setProgress("Finished", (int)((currentStep++/steps)*100f), true);

		return true;
	}
	
	/**
	 * Export the topology files
	 * 
	 * @param topologyVec Vector with information: Lipid Name | Lipid Count
	 * @return success
	 */
	public boolean exportTopology(Vector<String[]> topologyVec)
	{
		try
		{
			BufferedWriter out;
			BufferedReader in;
			
			// When topology export comes only from the global setting, new hints get a project
			// folder named after the output path minus its last four characters, so /data/m1.pdb
			// gives /data/m1. An existing folder of that name is deleted with its contents first.
			if(!tHints.exportTopology && DataPool.LimitationSettings.exportTopology)
			{
				tHints = new CoordinateTransformationHints();
				tHints.projectFolder = outputFile.getAbsolutePath().substring(0, outputFile.getAbsolutePath().length()-4);
				
				File projectDir = new File(tHints.projectFolder);
				if(projectDir.exists())
				{
					Cm2_Toolkit.deleteDir(projectDir, true);
				}
				projectDir.mkdir();
			}
			// topol.top lists one [molecules] row per topologyVec entry in collection order, which
			// follows the lipid write order. Proteins have no rows.
			out = new BufferedWriter(new FileWriter(tHints.projectFolder + File.separator + "topol.top"));
			out.write("; Include forcefield parameters\n");
			out.write("#include \"ffG45a3.itp\"\n");
			out.write("\n");
			out.write("; Include Content\n");
			out.write("#include \"lipidsFFG45a3.itp\"\n");
			out.write("#include \"ions.itp\"\n");
			out.write("\n");
			out.write("; Include water\n");
			out.write("#include \"flexspce.itp\"\n");
			out.write("\n");
			out.write("; System Name\n");
			out.write("[System]\n");
			out.write("lipids in water\n");
			out.write("\n");
			out.write("; Numbers of Molecules in their original order as found in the PDB file\n");
			out.write("[molecules]\n");
			
			for(Object o:topologyVec)
			{
				String[] lipidString = (String[])o;
				out.write(lipidString[0] + "              " + lipidString[1] + "\n");
			}
			out.close();
			
			// The .mdp edits run only when the hints now held in tHints request topology. Each
			// file must already exist in the project folder and hold its placeholders; otherwise
			// reading or substring throws and the catch reports failure.
			if(tHints.exportTopology)
			{
				String line;
				String minMdp = "";
				in = new BufferedReader(new FileReader(tHints.projectFolder + File.separator + "minimize.mdp"));
				line = in.readLine();
				if(line != null)
					do
					{
						minMdp += line + "\n";
						line = in.readLine();
					}
					while (line != null);
				in.close();
				
				// The token ';ENERGYGRPS' is cut out: mdpEnd starts 11 characters after energyPos,
				// just past the token, so the rest of its line is kept. A missing token gives
				// indexOf -1, and substring then throws.
				int energyPos = minMdp.indexOf(";ENERGYGRPS");
				String mdpBegin = minMdp.substring(0,energyPos);
				String mdpEnd = minMdp.substring(energyPos+"ENERGYGRPS".length()+1);
				
				String mdpLipids = "";
				for(Object o:topologyVec)
				{
					String[] lipidString = (String[])o;
					mdpLipids += " " + lipidString[0];
				}
				
				// Example: rows ABC and XYZ give 'energygrps = ABC XYZ', with the spacing written
				// here.
				String output = mdpBegin + "energygrps                =" + mdpLipids + "\n" + mdpEnd;
				
				out = new BufferedWriter(new FileWriter(tHints.projectFolder + File.separator + "minimize.mdp"));
				out.write(output);
				out.close();
				
				/* NPT CONFIGURATION */
				
				in = new BufferedReader(new FileReader(tHints.projectFolder + File.separator + "NPT.mdp"));
				minMdp = "";
				line = in.readLine();
				if(line != null)
					do
					{
						minMdp += line + "\n";
						line = in.readLine();
					}
					while (line != null);
				in.close();
				
				int numbLipids = 0;
				energyPos = minMdp.indexOf(";ENERGYGRPS");
				mdpBegin = minMdp.substring(0,energyPos);
				mdpEnd = minMdp.substring(energyPos+"ENERGYGRPS".length()+1);
				
				mdpLipids = "";
				for(Object o:topologyVec)
				{
					String[] lipidString = (String[])o;
					mdpLipids += " " + lipidString[0];
					numbLipids++;
				}
				output = mdpBegin + "energygrps                =" + mdpLipids + "\n" + mdpEnd;
				
				int tcgrpsPos = output.indexOf(";TCGRPS");
				mdpBegin = output.substring(0,tcgrpsPos);
				mdpEnd = output.substring(tcgrpsPos+"TCGRPS".length()+1);
				
				// SOL is appended as the last coupling group, so tc-grps has one more group than
				// topologyVec has rows.
				output = mdpBegin + "tc-grps                 =" + mdpLipids + " SOL " + mdpEnd;
	
				String taut = "0.1";
				int tautPos = output.indexOf(";TAUT");
				mdpBegin = output.substring(0,tautPos);
				mdpEnd = output.substring(tautPos+"TAUT".length()+1);
				
				// tau_t starts with one value and gets one more per row, giving rows+1 values to
				// match the groups. Two rows give '0.1 0.1 0.1'.
				for(int i = 0; i < numbLipids; i++)
					taut += " 0.1";
				output = mdpBegin + "tau_t                = " + taut + mdpEnd;
				
				String reft = "300";
				int reftPos = output.indexOf(";REFT");
				mdpBegin = output.substring(0,reftPos);
				mdpEnd = output.substring(reftPos+"REFT".length()+1);
				
				// ref_t is built the same way, one 300 per coupling group.
				for(int i = 0; i < numbLipids; i++)
					reft += " 300";
				output = mdpBegin + "ref_t                = " + reft + mdpEnd;
				
				out = new BufferedWriter(new FileWriter(tHints.projectFolder + File.separator + "NPT.mdp"));
				out.write(output);
				out.close();
				
				
				/* DYNAMICS CONFIGURATION */
				
				in = new BufferedReader(new FileReader(tHints.projectFolder + File.separator + "dynamics.mdp"));
				// dynamics.mdp gets the same edits and reuses the tau_t and ref_t strings built
				// for NPT.mdp. Only here is a line break added after ref_t.
				minMdp = "";
				line = in.readLine();
				if(line != null)
					do
					{
						minMdp += line + "\n";
						line = in.readLine();
					}
					while (line != null);
				in.close();
				
				energyPos = minMdp.indexOf(";ENERGYGRPS");
				mdpBegin = minMdp.substring(0,energyPos);
				mdpEnd = minMdp.substring(energyPos+"ENERGYGRPS".length()+1);
				
				mdpLipids = "";
				for(Object o:topologyVec)
				{
					String[] lipidString = (String[])o;
					mdpLipids += " " + lipidString[0];
				}
				
				output = mdpBegin + "energygrps                =" + mdpLipids + "\n" + mdpEnd;
				
				tcgrpsPos = output.indexOf(";TCGRPS");
				mdpBegin = output.substring(0,tcgrpsPos);
				mdpEnd = output.substring(tcgrpsPos+"TCGRPS".length()+1);
				
				output = mdpBegin + "tc-grps                 =" + mdpLipids + " SOL " + mdpEnd;
	
				tautPos = output.indexOf(";TAUT");
				mdpBegin = output.substring(0,tautPos);
				mdpEnd = output.substring(tautPos+"TAUT".length()+1);
				
				output = mdpBegin + "tau_t                = " + taut + mdpEnd;
				
				reftPos = output.indexOf(";REFT");
				mdpBegin = output.substring(0,reftPos);
				mdpEnd = output.substring(reftPos+"REFT".length()+1);
				
				output = mdpBegin + "ref_t                = " + reft + "\n" + mdpEnd;
				
				out = new BufferedWriter(new FileWriter(tHints.projectFolder + File.separator + "dynamics.mdp"));
				out.write(output);
				out.close();
				
				/* Membran Charge */
				
				in = new BufferedReader(new FileReader(tHints.projectFolder + File.separator + "lipid_charge.txt"));
				Vector<String> lipidChargeVec = new Vector<String>();
				int lipid_charge = 0;
				// Each line of lipid_charge.txt must read 'NAME CHARGE' with one space between. A
				// line without a space throws, and the export fails.
				while((line = in.readLine()) != null)
					lipidChargeVec.add(line);
				in.close();
				HashMap<String, String> lipidChargeMap = new HashMap<String, String>();
				for(String s:lipidChargeVec)
				{
					String[] lineArray = s.split(" ");
					lipidChargeMap.put(lineArray[0], lineArray[1]);
				}
				
				HashSet<String> errorLipid = new HashSet<String>();
				// The total charge is the sum of count times charge over the rows. Unknown names
				// add nothing and are reported once each. Example: 64 molecules at -1 and 64 at 0
				// give -64. A non-integer charge makes parseInt throw.
				for(Object o:topologyVec)
				{
					String[] lipidString = (String[])o;
					if(lipidChargeMap.get(lipidString[0]) != null)
						lipid_charge += Integer.parseInt(lipidString[1]) * Integer.parseInt(lipidChargeMap.get(lipidString[0]));
					else
					{
						if(!errorLipid.contains(lipidString[0]))
						{
							Cm2_Toolkit.complain("PDBWriter Problem: There was no lipid charge defined for "+lipidString[0]+" in the file lipid_charge.txt.\nSetting for "+lipidString[0]+" charge to 0.", "Missing Lipid Charge");
							errorLipid.add(lipidString[0]);
						}
					}
				}
				
				// The total is written as a bare integer.
				out = new BufferedWriter(new FileWriter(tHints.projectFolder + File.separator + "membrane_charge.txt"));
				out.write(String.valueOf(lipid_charge));
				out.close();
			}
			return true;
			
		}
		catch (Exception e)
		{
			// Any failure is reported and gives false; files written before the failure remain.
			e.printStackTrace();
			Cm2_Toolkit.complain(e.getMessage(), "PDBWriter Error: Gromacs Files could not be written");
			return false;
		}
	}
	
	/**
	 * Export the APL@Voro input file
	 * 
	 * @param aplVec Vector with information: [Lipid name] | [Key atoms]
	 * @param aplPreviewButtonPressed whether the file is written to the temporary directory for a preview
	 * @return success
	 */
	public boolean exportAPLVoro(Vector<String[]> aplVec, boolean aplPreviewButtonPressed)
	{
		try
		{
			BufferedWriter out = null;
			
			// Only one destination is chosen. writeMembrane calls this only when the preview flag
			// or the setting is set; with neither, out stays null and the first write throws into
			// the catch.
			if(aplPreviewButtonPressed)
				out = new BufferedWriter(new FileWriter(CM2_CONSTANTS.IO.TEMP_DIRECTORY + File.separator + CM2_CONSTANTS.IO.TEMP_APLVORO_FILE.getName()));
			else if(DataPool.LimitationSettings.exportAPLVoro)
			{
				// Read before the hints are replaced. The folder is cleared only when neither the
				// old hints nor the setting asked for topology, so files just written by
				// exportTopology survive.
				boolean topologyExported = tHints.exportTopology;
				tHints = new CoordinateTransformationHints();
				tHints.projectFolder = outputFile.getAbsolutePath().substring(0, outputFile.getAbsolutePath().length()-4);
				// The file name minus its last four characters, so m1.pdb gives m1.aplvoro.
				String outputFileName = outputFile.getName().substring(0, outputFile.getName().length()-4);
				
				File projectDir = new File(tHints.projectFolder);
				if(projectDir.exists() && !topologyExported && !DataPool.LimitationSettings.exportTopology)
				{
					Cm2_Toolkit.deleteDir(projectDir, true);
				}
				projectDir.mkdir();
								
				out = new BufferedWriter(new FileWriter(tHints.projectFolder + File.separator + outputFileName + ".aplvoro"));
			}
			
			
			// Format: 'Lipids = A, B', then one 'A = key atoms' line per row. Example: rows [AB1,
			// P] and [AB2, O1, O2] give 'Lipids = AB1, AB2', 'AB1 = P' and 'AB2 = O1, O2'.
			out.write("Lipids =");
			for(int i = 0; i < aplVec.size(); i++)
			{
				if(i==0)
					out.write(" " + aplVec.get(i)[0]);
				else
					out.write(", " + aplVec.get(i)[0]);
			}
			out.write("\n");
			
			for(Object o:aplVec)
			{
				String[] lipidString = (String[])o;
				out.write(lipidString[0] + " = " + lipidString[1] + "\n");
			}
			out.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Cm2_Toolkit.complain(e.getMessage(), "PDBWriter Error: APL@Voro Files could not be written");
			return false;
		}
	}

	/*
	 * returns a 'clone' of the membrane model whose molecules are set to absolute coordinates in their micro domain
	 * accounting for all layer parts
	 */
	private MembraneModel getAlteredModel(int domainID,int layerID)
	{
		MembraneModel model= DataPool.getMembraneModel();
		MembraneModel altered= new MembraneModel();

		// Metadata, layers and micro domains are carried over so the header and remarks describe
		// the same model as the editor's.
		altered.setAlgorithmdescription(model.getAlgorithmDescription());
		altered.setAlgorithmname(model.getAlgorithmName());
		altered.setAlgorithmStringRepresentation(model.getAlgorithmStringRepresentation());
		altered.setAuthor(model.getAuthor());
		altered.setCode(model.getCode());
		altered.setDate(model.getDate());
		altered.setExpdta(model.getEXPDTA());
		altered.setHeader(model.getHeader());
		altered.setJrnl(model.getJRNL());
		altered.setKeywds(model.getKEYWDS());
		altered.setRemark(model.getRemark());
		altered.setSize(model.getSize());
		altered.setDecimalPlaces(model.getDecimalPlaces());
		altered.setComputeAbsoluteValues(model.getComputeAbsoluteValues());
		altered.setTitle(model.getTitle());

		for (int i= 0; i < model.getLayerCount(); i++)
			altered.addLayer(model.getLayer(i));

		for (int i= 0; i < model.countMicroDomains(); i++)
			altered.addMicroDomain(model.getMicroDomain(i));
		
		// add copies of the molecules
		Molecule_3D[] mols= model.getAllProteinsInDomain(domainID,layerID);
		for (int i= 0; i < mols.length; i++)
		{
			altered.addProtein((Protein_3D) mols[i].copy(true, false),mols[i].getLayerID());
		}

		mols= model.getAllLipidsExtraInDomain(domainID,layerID);
		for (int i= 0; i < mols.length; i++)
		{
			altered.addLipidExtra((Lipid_3D) mols[i].copy(true, false),mols[i].getDomainID(),mols[i].getLayerID());
		}

		mols= model.getAllLipidsIntraInDomain(domainID,layerID);
		for (int i= 0; i < mols.length; i++)
		{
			altered.addLipidIntra((Lipid_3D) mols[i].copy(true, false),mols[i].getDomainID(),mols[i].getLayerID());
		}

		// Example lipids are added as the source model returns them, not through copy.
		for (int i= 0; i < model.getExampleLipidsCountExtra(); i++)
		{
			altered.addExampleLipidExtra(model.getExampleLipidAtExtra(i),model.getExampleLipidAtExtra(i).getDomainID(),
						model.getExampleLipidAtExtra(i).getLayerID());
		}

		for (int i= 0; i < model.getExampleLipidsCountIntra(); i++)
		{
			altered.addExampleLipidIntra(model.getExampleLipidAtIntra(i),model.getExampleLipidAtIntra(i).getDomainID(),
						model.getExampleLipidAtIntra(i).getLayerID());
		}

		// For layerID > 0, every molecule's Y translation is lowered by that layer's Y height, so
		// its coordinates are written relative to that height.
		if (layerID > 0)
		{
			float y= model.getLayerByID(layerID).getYHeight();

			Molecule_3D[] m= altered.getAllMoleculesInMembrane();
			for (int i= 0; i < m.length; i++)
			{
				m[i].setYTranslation(m[i].getYTranslation()-y);
			}
		}

		// createLines pairs the n-th atom line of the source PDB text with the n-th entry of
		// allAtomsSorted, so every molecule is sorted before any lines are built.
		Molecule_3D[] mm= altered.getAllMoleculesInMembrane();
		for (int i= 0; i < mm.length; i++)
		{
			mm[i].sortAtoms();
		}

		for (int i= 0; i < altered.getExampleLipidsCountExtra(); i++)
		{
			altered.getExampleLipidAtExtra(i).sortAtoms();
		}

		for (int i= 0; i < altered.getExampleLipidsCountIntra(); i++)
		{
			altered.getExampleLipidAtIntra(i).sortAtoms();
		}
		return altered;
	}

	/**
	 * Builds the lines of one molecule for the write pass: it renumbers residues, places each line
	 * in output coordinates and records each atom's serial position. Returns null when the
	 * molecule's PDB data cannot be read.
	 */
	private Line[] transformAndConstructResidueHash(Molecule_3D molecule,int resSeq,boolean swapYZ,Content content)
	{
		Line[] moleculeLines= null;
		try
		{
			moleculeLines= createLines(molecule);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return moleculeLines;
		}

		// For proteins with assignResSeqNumbers, the distinct residue numbers are sorted, and each
		// maps to resSeq plus its rank. Every line's resSeq text must parse as an integer here.
		List<Integer> resSeqList = null;
		// collect the distinct residue sequence numbers of the molecule
		if(DataPool.LimitationSettings.assignResSeqNumbers && molecule instanceof Protein_3D)
		{
			resSeqList = new ArrayList<Integer>();
			for(Line line:moleculeLines)
			{
				Integer currentResSeq = new Integer(line.resSeq);

				if(!resSeqList.contains(currentResSeq))
					resSeqList.add(currentResSeq);
			}

			Integer[] array = new Integer[resSeqList.size()];
			resSeqList.toArray(array);
			Arrays.sort(array);
			resSeqList = Arrays.asList(array);
		}

		Matrix3f matrix= molecule.getRotationMatrix();
		Point3f position= molecule.getPosition();

		for(Line line:moleculeLines)
		{
			if (line != null)
			{
				// replace the residue sequence number
				if(DataPool.LimitationSettings.assignResSeqNumbers)
				{
					if(molecule instanceof Protein_3D)
					{
						Integer currentResSeq = new Integer(line.resSeq);
						// The first line of a residue fixes its new number in
						// content.resSeqMapping, and later lines of that residue reuse it.
						// Example: resSeq 10 and residues 45, 46, 50 map to 10, 11, 12, closing
						// the gap.
						if(!content.resSeqMapping.containsKey(currentResSeq))
						{
							int index = resSeqList.indexOf(currentResSeq);
							line.resSeq = new StringBuilder().append(resSeq+index).toString();
							content.resSeqMapping.put(currentResSeq, resSeq+index);
						}
						else
							line.resSeq = new StringBuilder().append(content.resSeqMapping.get(currentResSeq)).toString();
					}
					else
						line.resSeq = new StringBuilder().append(resSeq).toString();
				}

				// The line is rotated about the molecule's origin first, then moved by the
				// molecule's position minus the offsets. The swap comes last because cx, cy and cz
				// were computed in pre-swap axes.
				line.position= Cm2_Toolkit.transformToNewPoint(matrix, line.position);

				// add current molecule's position by half X and half Z of parent micro domain
				line.position= new Point3f(line.position.x+position.x-subX-cx, line.position.y+position.y-cy, line.position.z
							+position.z-subZ-cz);
				
				if(swapYZ)
					line.position= new Point3f(line.position.x, line.position.z, line.position.y);

				// listSize counts every line, TER and other non-atom lines included, just as
				// saveMoleculeLines advances serials. indexForPDBWriter therefore equals the
				// atom's serial while serials are neither wrapped nor fixed at 99999.
				content.listSize++;
				if(line.atomOfMol != null)
					line.atomOfMol.indexForPDBWriter= content.listSize;
			}
		}

		return moleculeLines;
	}
	
	/**
	 * Places lines the same way as transformAndConstructResidueHash but without residue
	 * renumbering or serial bookkeeping. Used only by the bounds pass, with the offsets the fields
	 * hold at that moment.
	 */
	private Line[] transform(Molecule_3D molecule, boolean swapYZ)
	{
		Line[] moleculeLines= null;
		try
		{
			moleculeLines= createLines(molecule);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return moleculeLines;
		}


		Matrix3f matrix= molecule.getRotationMatrix();
		Point3f position= molecule.getPosition();

		for(Line line:moleculeLines)
		{
			if (line != null)
			{
				line.position= Cm2_Toolkit.transformToNewPoint(matrix, line.position);

				// add current molecule's position by half X and half Z of parent micro domain
				line.position= new Point3f(line.position.x+position.x-subX-cx, line.position.y+position.y-cy, line.position.z
							+position.z-subZ-cz);
				if(swapYZ)
					line.position= new Point3f(line.position.x, line.position.z, line.position.y);
			}
		}

		return moleculeLines;
	}
	
	/**
	 * Formats each line as a fixed-column record and appends it to content.moleculeLines;
	 * atomEntryOnly forces the record name ATOM.
	 */
	private void saveMoleculeLines(Line[] moleculeLines, Content content, boolean atomEntryOnly)
	{
		for(Line line:moleculeLines)
		{
			String out= "";

			out+= Cm2_Toolkit.extendRight(atomEntryOnly ? "ATOM" : line.recordName, 6);

			// Once atomIndex reaches endOfSerialNumbers and all99999 is set, every further serial
			// is 99999; otherwise the serial is atomIndex+1.
			if (atomIndex >= endOfSerialNumbers && DataPool.LimitationSettings.all99999)
			{
				out+= Cm2_Toolkit.extendLeft("99999", 5);
			}
			else
			{
				out+= Cm2_Toolkit.extendLeft((atomIndex+1)+"", 5);
			}

			out+= Cm2_Toolkit.extendLeft(line.name, 5);

			// altLoc is always cleared, so that column stays blank whatever the source held.
			line.altLoc= "";
			out+= Cm2_Toolkit.extendLeft(line.altLoc, 1);
			out+= Cm2_Toolkit.extendLeft(line.residueName, 3);
			out+= Cm2_Toolkit.extendLeft(line.chainId, 2);
			out+= Cm2_Toolkit.extendLeft(line.resSeq, 4);
			out+= Cm2_Toolkit.extendLeft(line.iCode, 1);
			out+= "   ";

			// TER records carry no coordinates: 24 blanks take the place of the three 8-wide
			// fields, and they count towards terCount instead of atomHetAtmCount.
			if (line.recordName.startsWith("TER"))
			{
				out+= Cm2_Toolkit.extendLeft("", 24);
				terCount++;
			}
			else
			{
				out+= Cm2_Toolkit.extendLeft(createNumberString(line.position.x), 8);
				out+= Cm2_Toolkit.extendLeft(createNumberString(line.position.y), 8);
				out+= Cm2_Toolkit.extendLeft(createNumberString(line.position.z), 8);
				atomHetAtmCount++;
			}

			out+= Cm2_Toolkit.extendLeft(line.occupancy, 6);
			out+= " ";
			out+= Cm2_Toolkit.extendLeft(line.tempFactor, 5);
			out+= "       ";
			out+= Cm2_Toolkit.extendLeft(line.segID, 3);
			out+= Cm2_Toolkit.extendLeft(line.element, 2);
			out+= Cm2_Toolkit.extendLeft(line.charge, 2);

			// Serials wrap after 99999, the largest five-digit value. After serial 99999,
			// atomIndex 99999 resets to 0 so the next serial is 1, or to -1 so it is 0 with
			// restartNumberingWith0. With all99999 no reset happens.
			atomIndex++;
			if (atomIndex > 99998 && !DataPool.LimitationSettings.all99999)
			{
				if (!DataPool.LimitationSettings.restartNumberingWith0)
					atomIndex= 0;
				else
					atomIndex= -1;
			}

			content.addMoleculeLine(out);
		}
	}

	/**
	 * Writes HEADER, TITLE, COMPND, SOURCE, KEYWDS, EXPDTA, AUTHOR and JRNL, then all REMARK
	 * blocks, counting each REMARK line in remCount.
	 */
	private void writeHeader(BufferedWriter bWriter,Content content) throws IOException
	{
		// HEADER holds the classification 40 wide, the date 12 wide and the code 4 wide; null
		// values become blanks and the whole line is upper-cased.
		String firstone= "HEADER    ";

		String header= "";
		if (model.getHeader() != null)
			header= model.getHeader();
		firstone+= Cm2_Toolkit.extendRight(header, 40);

		String date= "";
		if (model.getDate() != null)
			date= model.getDate();
		firstone+= Cm2_Toolkit.extendRight(date, 12);

		String code= "";
		if (model.getCode() != null)
			code= model.getCode();
		firstone+= Cm2_Toolkit.extendRight(code, 4);

		firstone+= "    ";

		bWriter.write(firstone.toUpperCase());
		bWriter.newLine();

		if (model.getTitle() != null && model.getTitle().length() > 0)
		{
			String[] strings= model.getTitle().split("\n");
			for (int i= 0; i < strings.length; i++)
			{
				String s= "";
				s+= "TITLE ";
				s+= strings[i];
				bWriter.write(s.toUpperCase());
				bWriter.newLine();
			}
		}

		// COMPND lines were built by setStructure during the molecule pass and are written as
		// stored, not upper-cased.
		for (int i= 0; i < content.compnd.size(); i++)
		{
			bWriter.write(content.compnd.get(i));
			bWriter.newLine();
		}

		// source
		if (model.getSOURCE() != null && model.getSOURCE().length() > 0)
		{
			String[] strings= model.getSOURCE().split("\n");
			for (int i= 0; i < strings.length; i++)
			{
				String species= "";
				species+= "SOURCE";
				species+= strings[i];
				bWriter.write(species.toUpperCase());
				bWriter.newLine();
				// The break comes after line index 10000 is written, so at most 10001 lines of a
				// section are kept; the same limit holds for the sections below.
				if (i > 9999)
					break;
			}
		}

		/*
		 * keywords
		 */
		if (model.getKEYWDS() != null && model.getKEYWDS().length() > 0)
		{
			String[] strings= model.getKEYWDS().split("\n");
			for (int i= 0; i < strings.length; i++)
			{
				String s= "";
				s+= "KEYWDS ";
				s+= strings[i];
				bWriter.write(s.toUpperCase());
				bWriter.newLine();
				if (i > 9999)
					break;
			}
		}

		/*
		 * expdta
		 */

		if (model.getEXPDTA() != null && model.getEXPDTA().length() > 0)
		{
			String[] strings= model.getEXPDTA().split("\n");
			for (int i= 0; i < strings.length; i++)
			{
				String s= "";
				s+= "EXPDTA";
				s+= strings[i];
				bWriter.write(s.toUpperCase());
				bWriter.newLine();
				if (i > 9999)
					break;
			}
		}

		/*
		 * author
		 */
		if (model.getAuthor() != null && model.getAuthor().length() > 0)
		{
			String[] strings= model.getAuthor().split("\n");
			for (int i= 0; i < strings.length; i++)
			{
				String author= "";
				author+= "AUTHOR";
				author+= strings[i];
				bWriter.write(author.toUpperCase());
				bWriter.newLine();
				if (i > 9999)
					break;
			}
		}

		/*
		 * jrnl
		 */
		if (model.getJRNL() != null && model.getJRNL().length() > 0)
		{
			String[] strings= model.getJRNL().split("\n");
			for (int i= 0; i < strings.length; i++)
			{
				String s= "";
				s+= "JRNL  ";
				s+= strings[i];
				bWriter.write(s.toUpperCase());
				bWriter.newLine();
				if (i > 9999)
					break;
			}
		}

		// createAutoRemark runs before the XML and adopt blocks below because it fills
		// content.xmlContent and content.adopts.
		String remark= createAutoRemark(content);
		String[] strings= remark.split("\n");
		// Each auto-remark line is written as 'REMARK' plus four blanks plus its text, without
		// upper-casing.
		for (int i= 0; i < strings.length; i++)
		{
			String c= "";
			c+= "REMARK";
			c+= "    ";
			c+= strings[i];
			bWriter.write(c);
			bWriter.newLine();
			remCount++;
		}

		/*
		 * Indexing positions
		 */
		if (listPositions)
		{
			if (!content.positionList.isEmpty())
			{
				bWriter.write("REMARK");
				bWriter.newLine();
				bWriter.write("REMARK");
				bWriter.newLine();
				bWriter.write("REMARK    POSITIONS OF MOLECULE INSTANCES BY ATOM SERIALS");
				bWriter.newLine();
				bWriter.write("REMARK");
				bWriter.newLine();

				// Four lines were written above, and four are counted.
				remCount+= 4;

				for (int i= 0; i < content.positionList.size(); i++)
				{
					String s= "";

					s+= "REMARK    ";
					s+= content.positionList.get(i);
					bWriter.write(s);
					bWriter.newLine();

					remCount++;
				}
			}
		}

		if (model.getRemark() != null && model.getRemark().length() > 0)
		{
			bWriter.write("REMARK");
			bWriter.newLine();
			bWriter.write("REMARK    START OF USER DEFINED REMARKS");
			bWriter.newLine();
			bWriter.write("REMARK");
			bWriter.newLine();

			remCount+= 3;

			String[] string= model.getRemark().split("\n");
			for (int i= 0; i < string.length; i++)
			{
				String s= "";
				s+= "REMARK";
				s+= string[i];
				bWriter.write(s.toUpperCase());
				bWriter.newLine();
				remCount++;
			}
		}

		if (!content.xmlContent.isEmpty())
		{
			bWriter.write("REMARK");
			bWriter.newLine();
			bWriter.write("REMARK    COPY OF THE MEMBRANE MODEL BEGINS HERE");
			bWriter.newLine();

			bWriter.write("REMARK");
			bWriter.newLine();

			for (int i= 0; i < content.xmlContent.size(); i++)
			{
				bWriter.write("REMARK "+content.xmlContent.get(i));
				bWriter.newLine();

				remCount++;
			}
			bWriter.write("REMARK    COPY OF THE MEMBRANE MODEL ENDS HERE");
			bWriter.newLine();
			bWriter.write("REMARK");
			bWriter.newLine();

			// Covers the three lines before the XML block and the two after it; the XML lines
			// themselves were counted one by one.
			remCount+= 5;
			content.xmlContent.clear();
			
			// The transformation settings are written only with the XML copy and only when hints
			// exist.
			if(tHints != null)
			{
				bWriter.write("REMARK    SHIFTXZ="+tHints.shiftXZ);
				bWriter.newLine();
				bWriter.write("REMARK    SHIFTY="+tHints.shiftY);
				bWriter.newLine();
				bWriter.write("REMARK    SWAPYZ="+tHints.swapYZ);
				bWriter.newLine();
				bWriter.write("REMARK    SORTBYTYPE="+tHints.sortByType);
				bWriter.newLine();
				bWriter.write("REMARK    COMPUTEABSOLUTEVALUES="+model.getComputeAbsoluteValues());
				bWriter.newLine();
				
				bWriter.write("REMARK");
				bWriter.newLine();
				
				remCount += 6;
			}
			
			System.gc();
		}

		if (!content.adopts.isEmpty())
		{
			bWriter.write("REMARK");
			bWriter.newLine();
			bWriter.write("REMARK    SECTION OF ADOPTED TITLE SECTIONS BEGINS HERE");
			bWriter.newLine();
			bWriter.write("REMARK");
			bWriter.newLine();

			remCount += 3;

			for (int i= 0; i < content.adopts.size(); i++)
			{
				bWriter.write(content.adopts.get(i));
				bWriter.newLine();

				remCount++;
			}
			content.adopts.clear();
			System.gc();
		}
	}

	/**
	 * Writes a rectangular P 1 cell with edges a, b, c and all angles 90, followed by an identity
	 * ORIGX matrix that leaves coordinates unchanged.
	 */
	private void writeCRYST(BufferedWriter bWriter, float a, float b, float c) throws IOException
	{
		String s= "CRYST1";
		// Edges use createNumberString, three decimals cut rather than rounded, in 9-wide fields.
		s+= Cm2_Toolkit.extendLeft(createNumberString(a), 9);
		s+= Cm2_Toolkit.extendLeft(createNumberString(b), 9);
		s+= Cm2_Toolkit.extendLeft(createNumberString(c), 9);
		s+= "  90.00  90.00  90.00 P 1           1";

		bWriter.write(s);
		bWriter.newLine();

		bWriter.write("ORIGX1      1.000000  0.000000  0.000000        0.00000                         ");
		bWriter.newLine();
		bWriter.write("ORIGX2      0.000000  1.000000  0.000000        0.00000                         ");
		bWriter.newLine();
		bWriter.write("ORIGX3      0.000000  0.000000  1.000000        0.00000                         ");
		bWriter.newLine();
	}

	/**
	 * Writes the MASTER record with the REMARK, HET, HELIX, SHEET, TURN, SITE, coordinate, TER,
	 * CONECT and SEQRES counts, clearing each counted list after reading it. Two fields are
	 * written as fixed zeros.
	 */
	private void writeMaster(BufferedWriter bWriter,Content content) throws IOException
	{
		String master= "MASTER";
		// getNumString caps each count at nines of the field width, so 123456 in a 5-wide field
		// becomes 99999.
		master+= Cm2_Toolkit.extendLeft(getNumString(remCount, 9), 9);
		master+= Cm2_Toolkit.extendLeft("0", 5);
		master+= Cm2_Toolkit.extendLeft(getNumString(content.het.size(), 5), 5);
		content.het.clear();
		master+= Cm2_Toolkit.extendLeft(getNumString(content.helix.size(), 5), 5);
		content.helix.clear();
		master+= Cm2_Toolkit.extendLeft(getNumString(content.sheet.size(), 5), 5);
		content.sheet.clear();
		master+= Cm2_Toolkit.extendLeft(getNumString(content.turn.size(), 5), 5);
		content.turn.clear();
		master+= Cm2_Toolkit.extendLeft(getNumString(content.site.size(), 5), 5);
		content.site.clear();
		master+= Cm2_Toolkit.extendLeft("0", 5);
		master+= Cm2_Toolkit.extendLeft(getNumString(atomHetAtmCount, 5), 5);
		master+= Cm2_Toolkit.extendLeft(getNumString(terCount, 5), 5);
		master+= Cm2_Toolkit.extendLeft(getNumString(content.conect.size(), 5), 5);
		content.conect.clear();
		master+= Cm2_Toolkit.extendLeft(getNumString(content.seqres.size(), 5), 5);
		content.seqres.clear();

		bWriter.write(master);
		bWriter.newLine();
	}

	/**
	 * Builds the REMARK text, split later at each newline. It holds a build note, the algorithm
	 * details, and tables of protein and lipid types with code, header and count read from each
	 * type's first source file.
	 */
	private String createAutoRemark(Content content) throws IOException
	{
		String remark= "APPLICATION REMARKS:\n \n ";

		remark+= "BUILD WITH : LorneRen MembraneEditor\n ";
		remark+= "             Version 2.2.2_3beta02\n ";
		remark+= "MORE INFO  : http://docs.example\n \n";

		/*
		 * algorithm
		 */
		if (model.getAlgorithmDescription() != null || model.getAlgorithmName() != null
					|| model.getAlgorithmStringRepresentation() != null)
		{
			// Each algorithm part that is present gets a title line, its text and a blank line.
			remark+= "ALGORITM USED FOR BILAYER CALCULATION  : \n ";
			if (model.getAlgorithmName() != null)
			{
				remark+= "NAME\n";
				remark+= model.getAlgorithmName();
				remark+= "\n\n";
			}
			if (model.getAlgorithmDescription() != null)
			{
				remark+= "DESCRIPTION\n";
				remark+= model.getAlgorithmDescription();
				remark+= "\n\n";
			}
			if (model.getAlgorithmStringRepresentation() != null)
			{
				remark+= "SETUP INFORMATION\n";
				remark+= model.getAlgorithmStringRepresentation();
				remark+= "\n\n";
			}
		}

		// Fills content.xmlContent, which writeHeader writes after this text.
		if (enableReverseParsing)
		{
			storeMembraneModel(content);
		}

		String[] allprots= model.getAllProteinTypes();
		String[] allEC= model.getAllLipidTypesInMembraneExtra();
		String[] allIC= model.getAllLipidTypesInMembraneIntra();

		// The Hashtable merges extra and intra type codes, so a type in both leaflets gets one
		// row. Its key enumeration, not the insertion order, decides the row order.
		Hashtable<String,String> hash= new Hashtable<String,String>();
		for (int i= 0; i < allEC.length; i++)
		{
			hash.put(allEC[i], "");
		}
		for (int i= 0; i < allIC.length; i++)
		{
			hash.put(allIC[i], "");
		}

		Enumeration<String> e= hash.keys();

		// protein info
		remark+= "INCLUDED AS PROTEINS: \n \n";
		if (allprots.length > 0)
		{
			remark+= "CODE                   HEADER                   COUNT \n";
			for (int i= 0; i < allprots.length; i++)
			{
				String line= "";

				Protein_3D[] prots= model.getProteinsByPDBCode(allprots[i]);
				// A type with no molecules is skipped without a row.
				if (prots.length == 0)
					continue;

				PdbReader_3D.PdbAttributes info=new PdbReader_3D().readAttributes(DataPool.getRawPdbData(prots[0]
										.getPDBFile()
										.getAbsolutePath()));

				if (info.getCode() != null)
				{
					line+= Cm2_Toolkit.extendRight(info.getCode(), 4);
				}
				else
					line+= " ?? ";

				line+= "  ";
				if (info.getHeader() != null)
					line+= Cm2_Toolkit.extendRight(info.getHeader(), 40);
				else
					line+= "                   ??                   ";
				line+= "  ";

				int count= prots.length;
				// Counts of 100000 or more do not fit five columns and are shown as 99999+.
				if (count < 100000)
					line+= Cm2_Toolkit.extendLeft(count+"", 5);
				else
					line+= "99999+";

				remark+= line+"\n";

				if (adoptTitleSections)
				{
					adoptTitleSection(prots[0], content);
				}
			}
		}
		else
			remark+= "None";
		remark+= " \n \n";

		// lipid info
		remark+= "INCLUDED AS LIPIDS: \n \n";
		if (e.hasMoreElements())
		{
			remark+= "CODE                   HEADER                   COUNT \n";
			while (e.hasMoreElements())
			{
				String line= "";

				String key= e.nextElement();
				Lipid_3D[] lips= model.getLipidsByPDBCodeExtra(key);
				Lipid_3D[] lips2= model.getLipidsByPDBCodeIntra(key);

				// The count sums both leaflets. Header info comes from the first extra molecule,
				// or from the first intra one when there is none.
				int count= lips.length+lips2.length;

				if (lips.length == 0)
					lips= lips2;

				if (lips.length == 0)
					continue;

				PdbReader_3D.PdbAttributes info=new PdbReader_3D().readAttributes(DataPool.getRawPdbData(lips[0]
						.getPDBFile()
						.getAbsolutePath()));

				if (info.getCode() != null)
					line+= Cm2_Toolkit.extendRight(info.getCode(), 4);
				else
					line+= " ?? ";
				line+= "  ";
				if (info.getHeader() != null)
					line+= Cm2_Toolkit.extendRight(info.getHeader(), 40);
				else
					line+= "                   ??                   ";
				line+= "  ";

				if (count < 100000)
					line+= Cm2_Toolkit.extendLeft(count+"", 5);
				else
					line+= "99999+";

				remark+= line+"\n";

				// Title sections are adopted once per type, from the same molecule that supplied
				// the table row.
				if (adoptTitleSections)
				{
					adoptTitleSection(lips[0], content);
				}
			}
		}
		else
			remark+= "None";
		remark+= " \n \n";

		/*
		 * done
		 */
		return remark;
	}

	/**
	 * Copies the TITLE, COMPND, SOURCE, KEYWDS, EXPDTA, AUTHOR, JRNL, REMARK and FORMUL sections
	 * of a molecule's source PDB file into content.adopts. Each line gets a 'REMARK MEMBER' prefix
	 * with the code, so writeHeader can write and count it as a remark.
	 */
	private void adoptTitleSection(Molecule_3D mol,Content content)
	{
		String top= "";
		// Proteins and lipids get the same prefix.
		if (mol instanceof Protein_3D)
		{
			top= "REMARK MEMBER "+mol.getPDBcode()+" ";
		}
		else
		{
			top= "REMARK MEMBER "+mol.getPDBcode()+" ";
		}

		PdbReader_3D reader= new PdbReader_3D();
		String[] s;
		try
		{
			s= reader.readSection(mol.getPDBFile(), "TITLE ");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "COMPND");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "SOURCE");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "KEYWDS");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "EXPDTA");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "AUTHOR");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "JRNL  ");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "REMARK");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
			s= reader.readSection(mol.getPDBFile(), "FORMUL");
			for (int i= 0; i < s.length; i++)
			{
				content.addAdopt(top+s[i]);
			}
		}
		catch(IOException e)
		{
			// A read failure stops at that section; lines adopted from earlier sections stay in
			// the list.
			return;
		}
	}

	/**
	 * Writes the model to a temporary XML file in FileIOHandler.home and copies its lines into
	 * content.xmlContent.
	 */
	private void storeMembraneModel(Content content)
	{
		File temp=new File(FileIOHandler.home+"tmp.xml");
		// The model is moved down by the current layer height for the XML copy and moved back
		// afterwards. The move back sits after the catch, so it also runs when writing fails.
		model.translateAllMolecules(-DataPool.getCurrentLayerHeight(), false, false);
		try
		{
			new MembraneXmlWriter(DataPool.workspace).writeMembrane(temp, model);

			BufferedReader br=new BufferedReader(new FileReader(temp));
			while(true)
			{
				String s=br.readLine();
				if(s==null)
					break;

				content.addXmlContent(s);
			}
			br.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		model.translateAllMolecules(DataPool.getCurrentLayerHeight(), false, false);
		// deleteOnExit is registered before delete, so the file is still removed at exit if the
		// immediate delete does not succeed.
		temp.deleteOnExit();
		temp.delete();
	}

	/**
	 * Turns the molecule's source PDB text into Line objects. Atom lines take their positions from
	 * the model's atoms in sorted order, other lines keep their text values, and each
	 * coarse-grained particle gets a single line.
	 */
	private Line[] createLines(Molecule_3D mol) throws IOException
	{
		Vector<Line> linesTemp= new Vector<Line>();
		Vector<Particle> alreadyIn= new Vector<Particle>();

		String[][] readin= null;

		PdbReader_3D r= new PdbReader_3D();
		{
			// Row 0 of readin pairs with allAtomsSorted and row 1 with opmAtoms; row 1 is read
			// only when saveOPMDummyLayersInPDB is set.
			readin= r.readModel(DataPool.getRawPdbData(mol.getPDBFile().getAbsolutePath()), mol.getModelSet());
		}

		for (int i= 0; (DataPool.PPESettings.saveOPMDummyLayersInPDB ? i < 2 : i < 1); i++)
		{
			// c indexes the atom array and advances only on atom lines, so the n-th atom line
			// pairs with the n-th atom.
			int c= 0;
			Atom_3D[] atoms= (i == 0 ? mol.allAtomsSorted : mol.opmAtoms);

			for (int j= 0; j < readin[i].length; j++)
			{
				Atom_3D atm;
				try
				{
					// fails for lines that are no atom lines
					atm= new Atom_3D(readin[i][j]);

					// The parsed atom only tests whether the line is an atom line. The model's
					// atom replaces it, so positions come from the model rather than from the
					// text.
					atm= atoms[c];
					c++;
					Particle p= mol.getHostParticle(atm);

					// Load line from parametric PDB atom line
					if (p != null)
					{
						// All atoms of one particle produce a single line, named after the
						// particle, at the place of its first atom.
						if (!alreadyIn.contains(p))
						{
							alreadyIn.addElement(p);

							Line line= new Line(p, readin[i][j], mol.getDomainID());
							line.name= p.name;
							line.comparator= (readin.length)+j;
							linesTemp.addElement(line);
						}
					}
					else
					{
						// Load line from regular PDB atom line
						Line line= new Line(atm, readin[i][j], mol.getDomainID());
						linesTemp.addElement(line);
						line.comparator= j;
					}
				}

				catch(Exception e)
				{
					// Non-atom lines, and atom lines beyond the end of the atom array, become
					// lines without an atom; the Line constructor then reads their coordinates
					// from the text.
					Line line= new Line(null, readin[i][j], mol.getDomainID());
					linesTemp.addElement(line);
					line.comparator= j;
				}
			}
		}

		/*
		 * particles (coarse grained molecules) get the same line attributes as the line before or after
		 */
		Line prevL= null;
		// Particle lines copy the record and residue fields of the nearest regular-atom line
		// before them, or of the first one after them when none comes before.
		for (int i= 0; i < linesTemp.size(); i++)
		{
			Atom_3D a= linesTemp.get(i).atomOfMol;
			if (a != null)
				if (a instanceof Particle)
				{
					// this place is reached if the current atom is a particle
					Line ref= null;

					if (prevL == null)
					{
						// find the next line with a regular atom
						for (int k= i+1; k < linesTemp.size(); k++)
						{
							if (linesTemp.get(k).atomOfMol != null && !(linesTemp.get(k).atomOfMol instanceof Particle))
							{
								ref= linesTemp.get(k);
								break;
							}
						}
					}
					else
					{
						ref= prevL;
					}

					if (ref != null)
					{
						Line line= linesTemp.get(i);

						line.recordName= ref.recordName;
						line.occupancy= ref.occupancy;
						line.tempFactor= ref.tempFactor;
						line.charge= ref.charge;

						line.residueName= ref.residueName;
						line.altLoc= ref.altLoc;
						line.chainId= ref.chainId;
						line.resSeq= ref.resSeq;
						line.iCode= ref.iCode;
						line.segID= ref.segID;
						// A particle's element is derived from its name; an unknown name leaves
						// the element blank.
						String element= Cm2_Toolkit.convertAtomNameToElementName(line.name);
						if (element != null)
						{
							line.element= element;
						}
						else
							line.element= "";
					}
				}
				else
				{
					/*
					 * set the previous line. this will be assigned to the next particle to be processed
					 */
					prevL= linesTemp.get(i);
				}
		}

		// write the domainID into the residueName at the configured position
		if (DataPool.LimitationSettings.domainID2ResNameAtPosition > 0)
		{
			// Position p is 1-based, and the p-th character of the three-letter residue name is
			// replaced by the ID. Example: p 3, residue ABC and domain 2 give AB2, while a
			// two-digit ID makes the name four characters long. Lines with empty record names are
			// left alone, and residue names need three characters.
			for (int i= 0; i < linesTemp.size(); i++)
			{
				if (!linesTemp.get(i).recordName.isEmpty())
				{
					linesTemp.get(i).residueName= linesTemp.get(i).residueName.substring(0,
								DataPool.LimitationSettings.domainID2ResNameAtPosition-1)
								+mol.getDomainID()
								+linesTemp.get(i).residueName.substring(DataPool.LimitationSettings.domainID2ResNameAtPosition,3);
				}
			}
		}

		// write the layerID into the residueName at the configured position
		if (DataPool.LimitationSettings.layerID2ResNameAtPosition > 0)
		{
			// The layer ID goes in after the domain ID, so both positions apply when both are set.
			for (int i= 0; i < linesTemp.size(); i++)
			{
				if (!linesTemp.get(i).recordName.isEmpty())
				{
					linesTemp.get(i).residueName= linesTemp.get(i).residueName.substring(0,
								DataPool.LimitationSettings.layerID2ResNameAtPosition-1)
								+mol.getLayerID()
								+linesTemp.get(i).residueName.substring(DataPool.LimitationSettings.layerID2ResNameAtPosition,3);
				}
			}
		}

		return linesTemp.toArray(new Line[0]);
	}

	/**
	 * Formats a coordinate with exactly three decimals by padding or cutting, without rounding:
	 * 5.0 gives 5.000, 1.2 gives 1.200 and 1.23456 gives 1.234. Exponent forms are expanded first,
	 * so 1.0E-4 becomes 0.00010 and then 0.000.
	 */
	private String createNumberString(float x)
	{
		String X= x+"";
		if (X.contains("E"))
			X= new BigDecimal(X).toPlainString();
		if (!X.contains("."))
		{
			X+= ".000";
		}
		else
		{
			int indexof= X.indexOf(".");
			if (indexof == X.length()-1)
			{
				X+= "000";
			}
			else if (indexof == X.length()-2)
			{
				X+= "00";
			}
			else if (indexof == X.length()-3)
			{
				X+= "0";
			}
			else if (indexof < X.length()-4)
			{
				X= X.substring(0, indexof+4);
			}
		}
		return X;
	}

	/**
	 * Returns the number padded to length, or length nines when its text is longer; a minus sign
	 * counts as a character.
	 */
	private String getNumString(int number, int length)
	{
		String s= number+"";
		if (s.length() > length)
		{
			s= "";
			for (int i= 0; i < length; i++)
				s+= "9";
			return s;
		}
		s= Cm2_Toolkit.extendLeft(s+"", length);
		return s;
	}
	
	/*
	 * checks if any atom coordinate would exceed the valid number range
	 */
	public boolean coordinatesWouldExceedValidNumberRangeCurrently(MembraneModel model)
	{
		// Reports whether any atom would land outside -999.999 to 9999.999, the range an
		// eight-column field with three decimals can hold, after the shift set in tHints. The
		// limits are the same on every axis, so the Y/Z swap cannot change the result.
		float maxx, maxy, maxz, minx, miny, minz;
		maxx=MAXVALUE;
		maxy=MAXVALUE;
		maxz=MAXVALUE;
		minx=MINVALUE;
		miny=MINVALUE;
		minz=MINVALUE;

		Molecule_3D[] mols=model.getAllMoleculesInMembrane();

		for (int i= 0; i < mols.length; i++)
		{
			Atom_3D[] atoms = mols[i].getAtoms(true, false);

			for (int j = 0; j < atoms.length; j++)
			{
				Point3f p = atoms[j].position;

				minx = Math.min(minx, p.x);
				miny = Math.min(miny, p.y);
				minz = Math.min(minz, p.z);

				maxx = Math.max(maxx, p.x);
				maxy = Math.max(maxy, p.y);
				maxz = Math.max(maxz, p.z);
			}
		}

		// The same shift choices as in writeMembrane: shiftXZ 2 uses half the model size and 1 the
		// centre of the atom bounds; shiftY 2 puts the lowest Y at zero and 1 centres Y.
		float subX=0, subZ=0, subY=0;

		if (tHints.shiftXZ == 2)
		{
			subX += model.getSize().width/2;
			subZ += model.getSize().height/2;
		}
		else if (tHints.shiftXZ == 1)
		{
			subX = minx+(maxx-minx)/2f;
			subZ = minz+(maxz-minz)/2f;
		}

		if (tHints.shiftY == 2)
			subY = miny;
		else if (tHints.shiftY == 1)
			subY = miny+(maxy-miny)/2f;

		Vector<Atom_3D> finalAtoms = new Vector<Atom_3D>();

		for (int i= 0; i < mols.length; i++)
		{
			// p is a new point, so old still holds the original position to restore.
			Point3f p = new Point3f(mols[i].getPosition()), old = mols[i].getPosition();
			p.sub(new Point3f(subX, subY, subZ));
			mols[i].setPosition(p);

			Atom_3D atoms[] = mols[i].getAtoms(true, true);
			// only the test sees the shifted atoms; writeMembrane shifts the molecules itself
			mols[i].setPosition(old);

			for (int j = 0; j < atoms.length; j++)
			{
				finalAtoms.addElement(atoms[j]);
			}

			if(DataPool.PPESettings.saveOPMDummyLayersInPDB)
			{
				// OPM dummy atoms are copied, rotated and shifted here, leaving the molecule's own
				// arrays untouched.
				for (int j = 0; j < mols[i].opmAtoms.length; j++)
				{
					Atom_3D a = mols[i].opmAtoms[j].copy();
					a.position= Cm2_Toolkit.transformToNewPoint(mols[i].getRotationMatrix(), a.position);
					a.position.sub(new Point3f(subX, subY, subZ));
					finalAtoms.addElement(a);
				}
			}
		}

		for (int i = 0; i < finalAtoms.size(); i++)
		{
			Atom_3D a = finalAtoms.get(i);
			if(a.position.x < -999.999f || a.position.x > 9999.999f || a.position.y < -999.999f || a.position.y > 9999.999f || a.position.z < -999.999f || a.position.z > 9999.999f)
				return true;
		}
		return false;
	}

	/**
	 * One PDB record split into its fixed columns, with its position as a Point3f. atomOfMol links
	 * it to the model atom whose position it carries and whose serial position is recorded.
	 */
	class Line implements Comparable
	{
		public String		recordName	= "";
		public Point3f	position	= new Point3f();
		public String		name		= "";
		public String		altLoc		= "";
		public String		residueName	= "";
		public String		chainId		= "";
		public String		resSeq		= "";
		public String		iCode		= "";
		public String		occupancy	= "";
		public String		tempFactor	= "";
		public String		segID		= "";
		public String		element		= "";
		public String		charge		= "";

		public int			domainID	= 0;

		public Atom_3D		atomOfMol;

		/**
		 * Order key for compareTo; createLines sets it from the line's index in the source text.
		 */
		private int		comparator	= -1;

		public Line(Atom_3D atomOfMolecule,String line,int domainID)
		{
			// A null text leaves every field at its default, domainID 0 included.
			if (line == null)
			{
				return;
			}

			this.domainID= domainID;
			atomOfMol= atomOfMolecule;

			try
			{
				// The record name is columns 1 to 6, trimmed and upper-cased; a line shorter than
				// six characters keeps the empty name.
				recordName= line.substring(0, 6).trim().toUpperCase();
			}
			catch(IndexOutOfBoundsException e)
			{

			}

			// Only lines without a model atom take coordinates from the text; missing or
			// unparsable fields leave the position at the origin.
			if (atomOfMol == null)
			{
				try
				{
					String sx= line.substring(31, 38);
					String sy= line.substring(39, 46);
					String sz= line.substring(47, 54);

					float x= Float.parseFloat(sx.trim());
					float y= Float.parseFloat(sy.trim());
					float z= Float.parseFloat(sz.trim());

					position= new Point3f(x, y, z);
				}
				catch(IndexOutOfBoundsException | NumberFormatException e)
				{
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				position= new Point3f(atomOfMolecule.position);
			}

			// Columns are read in order. A short line stops at the first field past its end,
			// keeping the fields already read and leaving the rest empty.
			try
			{
				// name includes the column before the atom name, so it is five characters wide.
				name= line.substring(11, 16);
				altLoc= line.substring(16, 17).trim();

				residueName= line.substring(17, 20).trim();
				chainId= line.substring(21, 22).trim();

				resSeq= line.substring(22, 26).trim();

				iCode= line.substring(26, 27).trim();

				occupancy= line.substring(55, 60).trim();
				tempFactor= line.substring(61, 66).trim();

				segID= line.substring(73, 76).trim();
				if (atomOfMol != null)
					element= atomOfMol.element;

				element= line.substring(76, 78).trim();

				charge= line.substring(78, 80).trim();

			}
			catch(IndexOutOfBoundsException e)

			{

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public int compareTo(Object other)
		{
			// Lines order by comparator; equal values, or a comparison with a non-Line, give 0.
			if (!(other instanceof Line))
				return 0;

			int c= ((Line) other).comparator;

			if (comparator < c)
				return -1;

			else if (comparator > c)
				return 1;
			else
			{
				System.out.println("Comparable: Same Comparator");
				System.out.println(name+"  "+((Line) other).name);
				return 0;
			}
		}
	}

	/**
	 * Collects everything the molecule pass produces, such as record lines, header sections,
	 * CONECT lines, chain mapping and the position list, until writeMembrane writes them out.
	 */
	class Content
	{
		/**
		 * Chain mapping of the current molecule, from original chain ID to new letter; each
		 * setStructure call rebuilds it.
		 */
		public Hashtable<String,String> ids= new Hashtable<String,String>();

		/**
		 * Maps each original residue number to its new one for the current protein; writeMembrane
		 * clears it after each protein.
		 */
		public HashMap<Integer, Integer> resSeqMapping = new HashMap<Integer, Integer> ();

		public Vector<String>	conect= new Vector<String>();

		public Vector<String>	seqres= new Vector<String>();

		public Vector<String>	helix= new Vector<String>();
		public Vector<String>	sheet= new Vector<String>();
		public Vector<String>	turn= new Vector<String>();
		public Vector<String>	ssbond= new Vector<String>();
		public Vector<String>	site= new Vector<String>();
		public Vector<String>	dbref= new Vector<String>();

		public Vector<String>	seqadv= new Vector<String>();

		public Vector<String>	modres= new Vector<String>();
		public Vector<String>	het= new Vector<String>();
		public Vector<String>	link= new Vector<String>();
		public Vector<String>	cispep= new Vector<String>();

		public Vector<String>	compnd= new Vector<String>();
		public Vector<String>	positionList= new Vector<String>();

		public Vector<String>		moleculeLines= new Vector<String>();
		public Vector<String>	xmlContent= new Vector<String>();
		public Vector<String>		adopts= new Vector<String>();

		/**
		 * currentPos is the number of chain letters already given out; listPos and listSize are
		 * the 1-based first and last line numbers of the current molecule.
		 */
		public int			currentPos= 0;
		public int			listPos= 1;

		public int			listSize= 0;

		public Content()
		{

		}

		/**
		 * Emits one CONECT record per atom with neighbours: its own indexForPDBWriter, then the
		 * neighbours' indices in ascending order, all on that one record. Every index must be set
		 * first, which transformAndConstructResidueHash does for this molecule's atoms.
		 */
		public void addConect(Molecule_3D mol)
		{
			for (int i= 0; i < mol.atoms.length; i++)
			{
				int sorted[]= new int[mol.atoms[i].currentNeighbors.size()];
				for (int j= 0; j < sorted.length; j++)
				{
					sorted[j]= mol.atoms[i].currentNeighbors.get(j).indexForPDBWriter;
				}

				Arrays.sort(sorted);

				Vector<Integer> sortedSerials= new Vector<Integer>();
				for (int j= 0; j < sorted.length; j++)
				{
					sortedSerials.addElement(sorted[j]);
				}

				Enumeration<Integer> en= sortedSerials.elements();
				// The inner loop drains the enumeration, so the outer loop runs at most once per
				// atom; an atom without neighbours gets no record.
				while (en.hasMoreElements())
				{
					String string= "";
					string= "CONECT";
					int refInd= mol.atoms[i].indexForPDBWriter;

					string+= Cm2_Toolkit.extendLeft(refInd+"", 5);

					while (en.hasMoreElements())
					{
						int serial= en.nextElement();
						string+= Cm2_Toolkit.extendLeft(serial+"", 5);
					}

					conect.addElement(string+"");
				}
			}
		}

		/**
		 * Maps the molecule's chains to new letters and applies them to its lines. It then copies
		 * header sections from the source PDB file, rewriting chain letters, serials and, for
		 * proteins, residue numbers.
		 */
		public void setStructure(Molecule_3D mol, Line[] moleculeLines) throws IOException
		{
			this.ids.clear();

			// Each chain is stored at its first character's position in CHARS, so new letters
			// follow CHARS order rather than file order. Chain IDs that share a first character
			// keep only the last one.
			Vector<String> chars2use= new Vector<String>();
			chars2use.setSize(Cm2_Toolkit.CHARS.length);

			for (int i= 0; i < mol.getChainIDs().length; i++)
			{
				char s= mol.getChainIDs()[i].charAt(0);

				int pos= Cm2_Toolkit.getCharacterPosOf(s);

				chars2use.set(pos, mol.getChainIDs()[i]);
			}

			// Letters start at currentPos. Example: with currentPos 3 and two chains, the one
			// earlier in CHARS gets CHARS[3] and the other CHARS[4].
			int c= 0;
			for (int i= 0; i < chars2use.size(); i++)
			{
				if (chars2use.get(i) != null)
				{
					this.ids.put(chars2use.get(i), getCHARAt(c)+"");
					c++;
				}
			}

			for (Line line:moleculeLines)
			{
				// A molecule without chains gets blank chain columns; a chain ID unknown to the
				// mapping gets a blank letter from getCharFor.
				if (mol.getChainCount() < 1)
				{
					line.chainId= "";
				}
				else
				{
					if (line.chainId.length() < 1)
					{
						line.chainId= "";
					}
					else
					{
						line.chainId= this.getCharFor(line.chainId);
					}
				}
			}
			
			String[] input;

			// The SEQRES chain ID is at index 11; a record too short for the rewrite is dropped.
			input= new PdbReader_3D().readSection(mol.getPDBFile(), "SEQRES");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					String orig= current.charAt(11)+"";

					current= current.substring(0, 11)+getCharFor(orig)+current.substring(12);

					this.seqres.addElement(current);
				}
				catch(Exception e)
				{

				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "HELIX");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					// The HELIX serial, columns 7 to 10, is renumbered from the running count.
					// Both chain columns, indices 19 and 31, get the letter mapped from index 19.
					current= current.substring(0, 6)+Cm2_Toolkit.extendLeft((this.helix.size()+1)+"", 4)+current.substring(10);

					String orig= current.charAt(19)+"";

					current= current.substring(0, 19)+this.getCharFor(orig)+current.substring(20);

					current= current.substring(0, 31)+this.getCharFor(orig)+current.substring(32);

					// Start and end residue numbers are rewritten through resSeqMapping. A number
					// missing from the mapping fails on unboxing, the exception is printed, and
					// the record is dropped.
					if (DataPool.LimitationSettings.assignResSeqNumbers && mol instanceof Protein_3D)
					{
						int initSeqNumReplacement = this.resSeqMapping.get(new Integer(current.substring(21, 25).trim()));
						int endSeqNumReplacement = this.resSeqMapping.get(new Integer(current.substring(33, 37).trim()));

						current= current.substring(0, 21) + Cm2_Toolkit.extendLeft(String.valueOf(initSeqNumReplacement), 4) +
								current.substring(25, 33) + Cm2_Toolkit.extendLeft(String.valueOf(endSeqNumReplacement), 4) +
								current.substring(37);
					}

					this.helix.addElement(current);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "SHEET");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					// Each SHEET chain column is rewritten on its own. A failing column is
					// skipped, and unlike HELIX the record is still kept.
					String s= current.charAt(21)+"";
					current= current.substring(0, 21)+this.getCharFor(s)+current.substring(22);
				}
				catch(Exception e1)
				{

				}
				try
				{
					String s= current.charAt(32)+"";
					current= current.substring(0, 32)+this.getCharFor(s)+current.substring(33);
				}
				catch(Exception e1)
				{

				}
				try
				{
					String s= current.charAt(49)+"";
					current= current.substring(0, 49)+this.getCharFor(s)+current.substring(50);
				}
				catch(Exception e1)
				{

				}

				try
				{
					String s= current.charAt(64)+"";
					current= current.substring(0, 64)+this.getCharFor(s)+current.substring(65);
				}
				catch(Exception e1)
				{

				}

				try
				{
					if (DataPool.LimitationSettings.assignResSeqNumbers && mol instanceof Protein_3D)
					{

						// Registration residues in columns 51 to 54 and 66 to 69 are remapped only
						// for strands whose sense is not 0.
						int sense = new Integer(current.substring(38, 40).trim());

						int initSeqNumReplacement = this.resSeqMapping.get(new Integer(current.substring(22, 26).trim()));
						int endSeqNumReplacement = this.resSeqMapping.get(new Integer(current.substring(33, 37).trim()));

						int currentSeqNumReplacement = 0;
						int prevSeqNumReplacement = 0;

						if(sense != 0)
						{
							currentSeqNumReplacement = this.resSeqMapping.get(new Integer(current.substring(50, 54).trim()));
							prevSeqNumReplacement = this.resSeqMapping.get(new Integer(current.substring(65, 69).trim()));
						}

						
						current= current.substring(0, 22) + Cm2_Toolkit.extendLeft(String.valueOf(initSeqNumReplacement), 4) +
								current.substring(26, 33) + Cm2_Toolkit.extendLeft(String.valueOf(endSeqNumReplacement), 4) +
								current.substring(37);
						if(sense != 0)
							current= current.substring(0, 50) + Cm2_Toolkit.extendLeft(String.valueOf(currentSeqNumReplacement), 4) +
									current.substring(54, 65) + Cm2_Toolkit.extendLeft(String.valueOf(prevSeqNumReplacement), 4) +
									current.substring(69);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				this.sheet.addElement(current);
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "TURN");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					// TURN gets a new serial and new chain letters at indices 19 and 30.
					current= current.substring(0, 6)+Cm2_Toolkit.extendLeft((this.turn.size()+1)+"", 4)+current.substring(10);

					String orig= current.charAt(19)+"";
					current= current.substring(0, 19)+this.getCharFor(orig)+current.substring(20);

					orig= current.charAt(30)+"";
					current= current.substring(0, 30)+this.getCharFor(orig)+current.substring(31);

					this.turn.addElement(current);
				}
				catch(Exception e1)
				{

				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "SSBOND");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					{
						String s= current.charAt(15)+"";
						current= current.substring(0, 15)+this.getCharFor(s)+current.substring(16);
					}

					{
						// SSBOND gets a new serial between the two chain rewrites; a record
						// failing any step is dropped.
						current= current.substring(0, 6)+Cm2_Toolkit.extendLeft((this.ssbond.size()+1)+"", 4)+current.substring(10);
					}

					{
						String s= current.charAt(29)+"";
						current= current.substring(0, 29)+this.getCharFor(s)+current.substring(30);
					}
					this.ssbond.addElement(current);
				}
				catch(Exception e1)
				{

				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "SITE");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					// SITE keeps the record even when some of its four chain columns cannot be
					// rewritten.
					String s= current.charAt(22)+"";
					current= current.substring(0, 22)+this.getCharFor(s)+current.substring(23);
				}
				catch(Exception e1)
				{

				}
				try
				{
					String s= current.charAt(33)+"";
					current= current.substring(0, 33)+this.getCharFor(s)+current.substring(34);
				}
				catch(Exception e1)
				{

				}
				try
				{
					String s= current.charAt(44)+"";
					current= current.substring(0, 44)+this.getCharFor(s)+current.substring(45);
				}
				catch(Exception e1)
				{

				}
				try
				{
					String s= current.charAt(55)+"";
					current= current.substring(0, 55)+this.getCharFor(s)+current.substring(56);
				}
				catch(Exception e1)
				{

				}
				this.site.addElement(current);
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "DBREF");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					// DBREF, SEQADV, MODRES, HET and LINK only get their chain columns rewritten,
					// and CISPEP also gets a new serial; any failure drops the record.
					String orig= current.charAt(12)+"";
					current= current.substring(0, 12)+this.getCharFor(orig)+current.substring(13);
					this.dbref.addElement(current);
				}
				catch(Exception e1)
				{

				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "SEQADV");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					String orig= current.charAt(16)+"";
					current= current.substring(0, 16)+this.getCharFor(orig)+current.substring(17);
					this.seqadv.addElement(current);
				}
				catch(Exception e1)
				{
				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "MODRES");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					String orig= current.charAt(16)+"";

					current= current.substring(0, 16)+this.getCharFor(orig)+current.substring(17);

					this.modres.addElement(current);
				}
				catch(Exception e1)
				{

				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "HET");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					String orig= current.charAt(12)+"";

					current= current.substring(0, 12)+this.getCharFor(orig)+current.substring(13);

					this.het.addElement(current);
				}
				catch(Exception e1)
				{

				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "LINK");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					String orig= current.charAt(21)+"";

					current= current.substring(0, 21)+this.getCharFor(orig)+current.substring(22);

					orig= current.charAt(51)+"";

					current= current.substring(0, 51)+this.getCharFor(orig)+current.substring(52);

					this.link.addElement(current);
				}
				catch(Exception e1)
				{

				}
			}

			input= new PdbReader_3D().readSection(mol.getPDBFile(), "CISPEP");
			for (int i= 0; i < input.length; i++)
			{
				String current= input[i];
				try
				{
					current= current.substring(0, 6)+Cm2_Toolkit.extendLeft((this.cispep.size()+1)+"", 4)+current.substring(10);

					String orig= current.charAt(15)+"";

					current= current.substring(0, 15)+this.getCharFor(orig)+current.substring(16);

					orig= current.charAt(29)+"";

					current= current.substring(0, 29)+this.getCharFor(orig)+current.substring(30);

					this.cispep.addElement(current);
				}
				catch(Exception e1)
				{

				}
			}

			// Each molecule with chains adds three COMPND lines: MOL_ID, MOLECULE and CHAIN. The
			// very first line has no continuation number, and later lines use the current list
			// size. Example: the second molecule starts at size 3, giving continuation 3 and
			// MOL_ID 3/3+1 = 2.
			if (mol.getChainCount() > 0)
			{
				String n= "    ";
				if (this.compnd.size() > 1)
				{
					n= Cm2_Toolkit.extendLeft(this.compnd.size()+"", 4)+" ";
				}

				this.compnd.add("COMPND"+n+"MOL_ID:"+String.format("%2d", this.compnd.size()/3+1)+";");

				n= Cm2_Toolkit.extendLeft(this.compnd.size()+"", 4)+" ";
				this.compnd.add("COMPND"+n+"MOLECULE: "+mol.getHeader().trim()+";");

				n= Cm2_Toolkit.extendLeft(this.compnd.size()+"", 4)+" ";

				String chains= "";
				String[] ids= mol.getChainIDs();
				for (int i= 0; i < ids.length; i++)
				{
					// Uses the same getCHARAt offsets as the mapping above, because currentPos
					// advances only at the end of this method.
					chains+= getCHARAt(i);
					if (i < ids.length-1)
						chains+= ", ";
				}

				this.compnd.add("COMPND"+n+"CHAIN: "+chains+";");
			}

			// currentPos advances by the chain count, so the next molecule's letters follow these.
			currentPos+= mol.getChainCount();
		}

		public void finishMolecule(Molecule_3D mol)
		{

			// Proteins get no entry when useSerials is NONE, and lipids get one only under BOTH. A
			// skipped molecule leaves listPos unchanged, so the next recorded entry would start at
			// its lines.
			if (useSerials == NONE && mol instanceof Protein_3D)
				return;
			if (useSerials > BOTH && mol instanceof Lipid_3D)
				return;

			// Entry reads 'PROTEIN|LIPID code START END LENGTH' for lines listPos to listSize.
			// Example: listPos 1 and listSize 120 give START 1, END 120 and LENGTH 120, after
			// which listPos becomes 121.
			String out= "";

			if (mol instanceof Protein_3D)
			{
				out+= "PROTEIN";
			}
			else
				out+= "LIPID  ";

			out+= "  ";
			out+= Cm2_Toolkit.extendRight(mol.getPDBcode(), 4);

			out+= "   START:  ";
			out+= Cm2_Toolkit.extendLeft(listPos+"", 5);

			out+= "   END:  ";
			out+= Cm2_Toolkit.extendLeft(listSize+"", 5);

			out+= "   LENGTH:  ";
			out+= Cm2_Toolkit.extendLeft((listSize-listPos+1)+"", 5);

			positionList.addElement(out);

			listPos= listSize+1;
		}

		public void addMoleculeLine(String moleculeLine)
		{
			this.moleculeLines.addElement(moleculeLine);
		}

		public void addXmlContent(String content)
		{
			this.xmlContent.addElement(content);
		}

		public void addAdopt(String string)
		{
			this.adopts.addElement(string);
		}

		public void removeChainsIDs(Line[] moleculeLines)
		{
			for(Line line:moleculeLines)
			{
				line.chainId= "";
			}
		}

		/**
		 * Running past the 26 capital letters of CHARS, or past its 52 letters with case sensitive
		 * chain IDs, yields a blank chain letter.
		 */
		private String getCHARAt(int i)
		{
			// The index is currentPos plus i, so each molecule's chains continue where the
			// previous molecule's left off.
			if (currentPos+i >= (DataPool.LimitationSettings.caseSensitiveChainIds ? 52 : 26))
				return " ";
			try
			{
				return Cm2_Toolkit.CHARS[currentPos+i]+"";
			}
			catch(Exception e)
			{
				return " ";
			}
		}

		private String getCharFor(String s)
		{
			try
			{
				// Returns the new letter for an original chain ID; an ID without a mapping yields
				// a blank.
				String ret= ids.get(s);
				if (ret != null)
					return ret;
				return " ";
			}
			catch(Exception e)
			{
				return " ";
			}
		}
	}

}
