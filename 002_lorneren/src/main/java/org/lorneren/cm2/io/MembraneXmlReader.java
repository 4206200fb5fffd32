/*
 * Loads a saved membrane description from an XML file into a MembraneModel, and can also pull a
 * light preview of its header and counts. readMembrane works in a fixed order: it caches embedded
 * PDB text in DataPool, reads the membrane attributes and checks the size, then reads microdomains
 * and layers, and last builds molecules for the five molecule sections. Molecule entries either
 * load their PDB file through the shared PdbReader_3D or copy an already loaded molecule that uses
 * the same file. Recoverable problems are gathered into one InvalidEntriesException that is thrown
 * at the end. The model is stored in a field first, so getResultingMembraneModel still returns it
 * after that exception.
 */
package org.lorneren.cm2.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;

import org.lorneren.cm2.coarsegrainsupport.MoleculeProfile;
import org.lorneren.cm2.coarsegrainsupport.Molecule_Profile_IO;
import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.MyBounds;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MembraneXmlReader
{
	public static final String ROOTELEMENTNAME_MEMBRANE = "CM2_MEMBRANE_DESCRIPTION"; 
	
	/**
	 * Code looks up section names by array index, so the order here matters: 0 to 4 are the
	 * molecule sections that the main loop walks as j, 5 holds attributes, 6 and 7 are the
	 * per-molecule element names, and 9 and 10 are geometry sections.
	 */
	public static final String[] TAGNAMES_MEMBRANE = 
		{"PROTEINS"				//	0
		,"LIPIDS_EXTRA"			//	1
		,"LIPIDS_INTRA"			//	2
		,"EXAMPLE_EX"			//	3
		,"EXAMPLE_IN"			//	4
		,"MEMBRANE_ATTRIBUTES"	//	5
		,"INSTANCE"				//	6
		,"ATTR"					//	7
		,"ENTRY_COUNTS"			//	8
		,"MICRODOMAINS"			//	9
		,"LAYERS"				//	10
	};
	
	/**
	 * Replaced with a fresh model on each readMembrane call and returned as is by
	 * getResultingMembraneModel.
	 */
	private MembraneModel model = null;
	

	private final StatusDialog dialog;
	/**
	 * One reader is kept for the lifetime of this object and used for every protein and lipid file
	 * that is loaded.
	 */
	private final PdbReader_3D reader = new PdbReader_3D();
	
	/**
	 * With no dialog, readMembrane reports no progress.
	 */
	public MembraneXmlReader()
	{
		this.dialog = null;
	}
	
	public MembraneXmlReader(final StatusDialog aStatusDialog)
	{
		this.dialog = aStatusDialog;
	}
	
	public void readMembrane(final File aFile) throws IOException, JDOMException, InvalidEntriesException
	{
		Element rootElement = null;
		
		// toMake counts all children of the five molecule sections, made counts molecules actually
		// added, and their ratio drives the progress value.
		int toMake = 0;
		int made = 0;
		double percentPerEntry = 0;

		SAXBuilder sb = new SAXBuilder();
		// do not resolve external entities
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document d = sb.build(aFile);
		InvalidEntriesException iee = new InvalidEntriesException();
				
		model = new MembraneModel();
		
		if (d.getRootElement() != null)
		{
			rootElement = d.getRootElement();
		}
		else 
			throw new JDOMException("No Root Element found!");
		
		if (!rootElement.getName().equals(ROOTELEMENTNAME_MEMBRANE))
			throw new JDOMException("No Root Element found!");
		
		try
		{
			// If any of the five sections is missing, getChild returns null and the catch leaves
			// percentPerEntry at 0, so progress stays at 0 but loading goes on. For example, 4
			// entries in total give 25 per entry, and the third entry (made = 2) reports 50.
			toMake =	
				rootElement.getChild(TAGNAMES_MEMBRANE[0]).getChildren().size() +
				rootElement.getChild(TAGNAMES_MEMBRANE[1]).getChildren().size() +
				rootElement.getChild(TAGNAMES_MEMBRANE[2]).getChildren().size() +
				rootElement.getChild(TAGNAMES_MEMBRANE[3]).getChildren().size() +
				rootElement.getChild(TAGNAMES_MEMBRANE[4]).getChildren().size()
			;
			percentPerEntry = (double)100 / new Integer(toMake).doubleValue();
		}
		catch (Exception ex){} // just a try
		
		// retrieve cached PDB data
		List<Element> rawDataElements = rootElement.getChildren("RAWDATA");
		for (int rawData = 0; rawData < rawDataElements.size(); rawData++)
		{
			// Within the regex the parentheses form only a group, so the split happens on SPRT
			// alone and the literal brackets around each marker stay on the pieces. Piece 0 is the
			// file name, and the rest are PDB text chunks.
			String[] fileNameAndPDBData = rawDataElements.get(rawData).getContent(0).getValue().split("(SPRT)");
			String[] content = new String[fileNameAndPDBData.length - 1];
			for(int i = 0; i < content.length; i++)
			{
				content[i] = fileNameAndPDBData[i+1].trim();
				
				// Removes the ")" left over from the previous marker and the "(" left over from
				// the next one, so each chunk holds only its own text.
				if (content[i].startsWith(")"))
				{
					content[i] = content[i].substring(1);
				}
				
				if(content[i].endsWith("(")) // special case
				{
					content[i] = content[i].substring(0, content[i].length()-1);
				}
			}
			
			if(fileNameAndPDBData[0].endsWith("(")) // special case
			{
				fileNameAndPDBData[0] = fileNameAndPDBData[0].substring(0, fileNameAndPDBData[0].length()-1);
			}
			// Stored under the trimmed file name, probably so that later PDB reads can find cached
			// data when the file itself is unavailable.
			DataPool.storeRawPdbData(fileNameAndPDBData[0].trim(), content);
		}
		
		// ATTRIBUTES (Header, Title, Size etc)
		List<Element> eList = null;
		Element e = null;
		
		eList = rootElement.getChildren(TAGNAMES_MEMBRANE[5]);
		for(int i = 0; i < eList.size(); i++)
		{
			// Each attribute element is expected to carry one attribute. The else-if chain uses
			// the first one found in this order, so any further attributes on the same element are
			// ignored.
			e = (Element)eList.get(i);
			
			if(e.getAttributeValue("Header")!=null)
				model.setHeader(e.getAttributeValue("Header"));
			else if(e.getAttributeValue("PdbCode")!=null)
				model.setCode(e.getAttributeValue("PdbCode"));
			else if(e.getAttributeValue("Title")!=null)
				model.setTitle(e.getAttributeValue("Title"));
			else if(e.getAttributeValue("Species")!=null)
				model.setSOURCE(e.getAttributeValue("Species"));
			else if(e.getAttributeValue("Author")!=null)
				model.setAuthor(e.getAttributeValue("Author"));
			else if(e.getAttributeValue("Date")!=null)
				model.setDate(e.getAttributeValue("Date"));
			else if(e.getAttributeValue("Comment")!=null)
				model.setRemark(e.getAttributeValue("Comment"));
			else if(e.getAttributeValue("Keywds")!=null)
				model.setKeywds(e.getAttributeValue("Keywds"));
			else if(e.getAttributeValue("Expdta")!=null)
				model.setExpdta(e.getAttributeValue("Expdta"));	
			else if(e.getAttributeValue("Jrnl")!=null)
				model.setJrnl(e.getAttributeValue("Jrnl"));
			else if(e.getAttributeValue("AlgorithmName")!=null)
				model.setAlgorithmname(e.getAttributeValue("AlgorithmName"));
			else if(e.getAttributeValue("AlgorithmDescription")!=null)
				model.setAlgorithmdescription(e.getAttributeValue("AlgorithmDescription"));
			else if(e.getAttributeValue("AlgorithmStringRepresentation")!=null)
				model.setAlgorithmStringRepresentation(e.getAttributeValue("AlgorithmStringRepresentation"));
			else if(e.getAttributeValue("Width")!=null && e.getAttributeValue("Height")!=null)
			{
				try
				{
					int x = Integer.parseInt(e.getAttributeValue("Width"));
					int y = Integer.parseInt(e.getAttributeValue("Height"));
					model.setSize(new Dimension(x,y));
				}
				catch (Exception ex){throw new IOException("A proper Membrane Size cannot be retrieved");}
			}
			else if(e.getAttributeValue("DecimalPlaces")!=null)
			{
				try
				{
					int x = Integer.parseInt(e.getAttributeValue("DecimalPlaces"));
					model.setDecimalPlaces(x);
				}
				catch (Exception ex)
				{
					iee.addEntry("Number of Decimal Places cannot be retrieved.\nUsing the default entry.", ex);
					model.setDecimalPlaces(0);
				}
			}
			else if(e.getAttributeValue("ComputeAbsoluteValues")!=null)
			{
				try
				{
					boolean x = Boolean.parseBoolean(e.getAttributeValue("ComputeAbsoluteValues"));
					model.setComputeAbsoluteValues(x);
				}
				catch (Exception ex)
				{
					iee.addEntry("If absolute values should be computed cannot be retrieved.\nUsing the default entry.", ex);
					model.setComputeAbsoluteValues(false);
				}
			}
			else if(e.getAttributeValue("LastGeneratedMembraneFile")!=null)
			{
				// The path is kept only if the file still exists on disk, otherwise the model
				// keeps no generated file.
				File generatedFile = new File(e.getAttributeValue("LastGeneratedMembraneFile"));
				if (generatedFile.exists())
					model.setLastGeneratedMembraneFile(generatedFile);
			}
		}

		// Size is required, and each side must lie between 20 and 10000 inclusive, so 20x10000
		// passes and 19x500 fails.
		if(model.getSize() == null) throw new IOException("A proper Membrane Size cannot be retrieved");
		if(model.getSize().width < 20 || model.getSize().height < 20 || model.getSize().width > 10000 || model.getSize().height > 10000 )
			throw new IOException("Membrane Size is outside valid range!");
		
		// MICRODOMAINS
		MicroDomain_3D microDomain_3D;

		Element microDomainsParent = rootElement.getChild(TAGNAMES_MEMBRANE[9]);
		if(microDomainsParent != null)
		{
			List<Element> microDomainEntries = microDomainsParent.getChildren();
			if(microDomainEntries != null)
			{
				for(int i = 0; i < microDomainEntries.size(); i++)
				{
					e = microDomainEntries.get(i);
					microDomain_3D = new MicroDomain_3D();
					// Any failure inside this block, such as a missing Id, a missing Geom (null
					// type), or a bad number, silently drops that one domain. LayerId alone is
					// optional and keeps its default when it can't be read.
					try
					{
						//id
						microDomain_3D.id = new Integer(e.getAttributeValue("Id"));
						try{microDomain_3D.layerId = new Integer(e.getAttributeValue("LayerId"));} catch(Exception ex){}
						//geometric form
						String type = e.getAttributeValue("Geom");
						
						if(type.equalsIgnoreCase("Rectangular"))
						{
							int x = new Integer(e.getAttributeValue("x"));
							int y = new Integer(e.getAttributeValue("y"));
							int width = new Integer(e.getAttributeValue("width"));
							int height = new Integer(e.getAttributeValue("height"));
							// Geometry type codes are 0 for a rectangle, 1 for an ellipse and 2
							// for a polygon. Each shape is set before updateShape3D rebuilds the
							// 3D form from it.
							microDomain_3D.setGeometryType(0);
							microDomain_3D.geoObject = new Rectangle(x, y, width, height);
							microDomain_3D.updateShape3D();
						}
						else if(type.equalsIgnoreCase("Ellipse"))
						{
							int x = new Integer(e.getAttributeValue("x"));
							int y = new Integer(e.getAttributeValue("y"));
							int width = new Integer(e.getAttributeValue("width"));
							int height = new Integer(e.getAttributeValue("height"));
							microDomain_3D.setGeometryType(1);
							microDomain_3D.geoObject = new Ellipse2D.Double(x, y, width, height);
							microDomain_3D.updateShape3D();
						}
						else if(type.equalsIgnoreCase("Polygon"))
						{
							String coords = e.getAttributeValue("Coords");
							String[] s = coords.split(" ");
							Polygon polygon = new Polygon();
							// Coords holds space-separated x y pairs, and the j++ inside the call
							// reads two values per pass. For example, "0 0 10 0 10 10" gives three
							// points. An odd count overruns the array, and the domain is dropped
							// by the outer catch.
							for(int j = 0; j < s.length; j++)
							{
								polygon.addPoint(new Integer(s[j++]), new Integer(s[j]));
							}
							microDomain_3D.setGeometryType(2);
							microDomain_3D.geoObject = polygon;
							microDomain_3D.updateShape3D();
						}
						else
						{
							// An unknown geometry name skips the domain without recording an
							// error.
							continue;
						}
						model.addMicroDomain(microDomain_3D);
					}
					catch (Exception ex) {}
				}
			} // if(microDomainEntries != null)
		}  // if(microDomainsParent != null)
		
		// LAYERS
		Layer layer_3D;
		
		Element layersParent = rootElement.getChild(TAGNAMES_MEMBRANE[10]);
		if(layersParent != null)
		{
			List<Element> layerEntries = layersParent.getChildren();
			if(layerEntries != null)
			{
				for(int i = 0; i < layerEntries.size(); i++)
				{
					e = layerEntries.get(i);
					try
					{
						// Both Id and Y_Val are needed. A layer with either one missing or
						// unparsable is skipped with no entry.
						int id = new Integer(e.getAttributeValue("Id"));
						float y = new Float(e.getAttributeValue("Y_Val"));
						layer_3D = new Layer(y, id);
						model.addLayer(layer_3D);

					}
					catch (Exception ex) {}
				}
			} // if(layerEntries != null)
		}  // if(layersParent != null)
		
		// MOLECULES
		Molecule_3D molecule_3D;
		// Maps file names already loaded in this run so that repeated files can be copied instead
		// of read again. It is reset once, at j == 1, so proteins never share with lipids, while
		// all four lipid sections share one table.
		Hashtable<String, String> h_nameExluder = new Hashtable<String, String>();
		// j walks the first five section names: proteins, extra and intra lipids, then the extra
		// and intra example lipids.
		for(int j = 0; j < 5; j++)
		{
			if(j == 1)
				h_nameExluder = new Hashtable<String, String>();
			
			Element molTypeParent = rootElement.getChild(TAGNAMES_MEMBRANE[j]);
			if(molTypeParent != null)
			{
				List<Element> molEntries = molTypeParent.getChildren(TAGNAMES_MEMBRANE[6]);
				int mmmm = molEntries.size();
				for(int i = 0; i < mmmm; i++)
				{
					// Progress is based on molecules made so far, not on the loop index, so
					// skipped entries do not move it forward.
					int progress = (int)(made  * percentPerEntry);
					if (dialog != null) dialog.setProgress("Loading " + aFile.getName(), progress, false);
					
					e = molEntries.get(i);
					List<Element> attributes = e.getChildren(TAGNAMES_MEMBRANE[7]);

					// Defaults used when an ATTR is absent: "Default Profile", an empty id, and
					// empty positions, which fail to parse later.
					String id = "", fileName = "", prof = "Default Profile", z = "", x = "";
					Color color;
					if(j==0)
						color = CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_PROTEIN_COLOR;
					else
						color = CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_LIPID_COLOR;
					boolean useAtomColors = true;
					
					int modelSet = -1;
					int domainId = 0;
					int layerId = 0;
					int percent = 0;
					Matrix3f rotDummy = null;
					Vector<String> alteredAtoms = new Vector<String>();
					float yTranslation = 0f;
					
					// Like the membrane attributes, each ATTR element supplies one value through
					// the else-if chain. The single exception is Pos_Z, which is checked
					// separately after the chain.
					for(int k = 0; k < attributes.size(); k++)
					{
						Element e0 = (Element)attributes.get(k);
						if(e0.getAttributeValue("Id") != null)				id = e0.getAttributeValue("Id");
						else if(e0.getAttributeValue("PdbFile") != null)	fileName = e0.getAttributeValue("PdbFile");
						else if(e0.getAttributeValue("Profile") != null)	prof = e0.getAttributeValue("Profile");
						else if(e0.getAttributeValue("Translation")!=null)	
						{
							try{yTranslation = Float.parseFloat(e0.getAttributeValue("Translation"));}
							catch(Exception ex){}
						}
						else if(e0.getAttributeValue("Matrix3f")!=null)
						{
							String string = e0.getAttributeValue("Matrix3f");
							StringTokenizer st = new StringTokenizer(string);
							int numberOfTokens = st.countTokens();
							// A matrix needs exactly nine numbers. continue here moves on to the
							// next ATTR, so the molecule is still built, only without a rotation.
							if(numberOfTokens != 9)
							{
								iee.addEntry(TAGNAMES_MEMBRANE[j] + "_ENTRY " + i + " - Invalid Matrix!", null);
								continue;
							}
							float[] floats = new float[numberOfTokens];
							for(int m = 0; m < numberOfTokens; m++)
							{
								try
								{
									floats[m] = Float.parseFloat((String)st.nextToken());
								}
								catch(Exception ex){iee.addEntry(TAGNAMES_MEMBRANE[j] + "_ENTRY " + i + " - Invalid Matrix!", null); floats = null; break;}
							}
							
							if(floats != null)
								rotDummy = new Matrix3f(floats);
						}
						else if (e0.getAttributeValue("Color") != null)
						{
							try
							{
								int colorInt = Integer.parseInt(e0.getAttributeValue("Color"));
								color = new Color(colorInt);
							}
							catch (Exception ex)
							{
								
							}
						}
						else if (e0.getAttributeValue("UseAtomColors") != null)
						{
							try
							{
								boolean x00 = Boolean.parseBoolean(e0.getAttributeValue("UseAtomColors"));
								useAtomColors = x00;
							}
							catch (Exception ex)
							{
								
							}
						}
						else if (e0.getAttributeValue("Model") != null)
						{
							try
							{
								modelSet = Integer.parseInt(e0.getAttributeValue("Model"));
							}
							catch (Exception ex)
							{
								
							}
						}
						else if (e0.getAttributeValue("DomainID") != null)
						{
							try
							{
								domainId = Integer.parseInt(e0.getAttributeValue("DomainID"));
							}
							catch (Exception ex)
							{
								
							}
						}
						else if (e0.getAttributeValue("LayerID") != null)
						{
							try
							{
								layerId = Integer.parseInt(e0.getAttributeValue("LayerID"));
							}
							catch (Exception ex)
							{
								
							}
						}
						else if (e0.getAttributeValue("Altered_Atom") != null)
						{
							try
							{
								alteredAtoms.addElement(e0.getAttributeValue("Altered_Atom"));
							}
							catch (Exception ex)
							{
								
							}
						}
						else if (j > 0 && e0.getAttributeValue("Quantity") != null)
						{
							try
							{
								percent = Integer.parseInt(e0.getAttributeValue("Quantity"));
							}
							catch (Exception ex)
							{
								
							}
						}
						else if (e0.getAttributeValue("Pos_X") != null) x = e0.getAttributeValue("Pos_X");

						if (e0.getAttributeValue("Pos_Z") != null) z = e0.getAttributeValue("Pos_Z");
						
					} // for attributes k
					
					// Only proteins require an Id. A lipid with no Id is still loaded.
					if(j < 1 && id.length() < 1)
					{
						iee.addEntry(TAGNAMES_MEMBRANE[j] + "_ENTRY " + i + " - No Id found", null);
						continue;
					}
					
					
					// Pos_X and Pos_Z become the molecule's two in-plane coordinates. When parsing
					// fails for an example lipid section (j >= 3), these stay 0 and loading goes
					// on.
					float x_float = 0;
					float y_float = 0;
					try
					{
						x_float = Float.parseFloat(x);
						y_float = Float.parseFloat(z);
					}
					catch(Exception ex) 
					{
						// example lipids may go without a position
						if(j < 3)
						{
							iee.addEntry(TAGNAMES_MEMBRANE[j] + "_ENTRY " + i + " - Invalid Position", ex);
							continue;
						}
					}
					

					
					// The first time a file appears in the current table scope, it is read from
					// disk.
					if(!h_nameExluder.containsKey(new File(fileName).getAbsolutePath()))
					{
						try
						{
							if(j == 0) molecule_3D = reader.readProtein(new File(fileName), modelSet, alteredAtoms);
							else if(j > 0) molecule_3D = reader.readLipid(new File(fileName), modelSet, alteredAtoms);
							else break;
						}
						catch(Exception ex) 
						{ 
							ex.printStackTrace();
							iee.addEntry(TAGNAMES_MEMBRANE[j] + "_ENTRY " + i + " - An Error occured while reading\n   " + fileName, ex);
							continue; // just not add that
						}
					}
					else // model contains at least one of the same files
					{
						// The earlier molecule must match the file, the section j and the model
						// set. Its copy then gets this entry's altered atoms.
						Molecule_3D test = model.getFirstMoleculeThatHasFile(new File(fileName), j, modelSet);
						if(test != null)
						{
							molecule_3D = test.copy(false, false);
							if(alteredAtoms != null)
							{
								// Each altered atom string is "index x y z", for example "12 1.0
								// 2.5 -3.0" moves atom 12 to (1.0, 2.5, -3.0). A malformed string
								// is skipped. Positions are collected first and applied in a
								// second pass.
								Point3f[] positions = new Point3f[molecule_3D.allAtomsSorted.length];
								for(int m = 0; m < alteredAtoms.size(); m++)
								{
									try
									{
										String[] split = ((String)alteredAtoms.get(m)).split(" ");
										int index = Integer.parseInt(split[0].trim());
										float xx = Float.parseFloat(split[1].trim());
										float yy = Float.parseFloat(split[2].trim());
										float zz = Float.parseFloat(split[3].trim());
										positions[index] = new Point3f(xx, yy, zz);
									}
									catch(Exception ex){}
							    }
								for(int m = 0; m < positions.length; m++)
									if(positions[m] != null)
										molecule_3D.allAtomsSorted[m].position = positions[m];

								// After atoms move, each coarse-grain particle is re-centred on
								// the bounds of the atoms it includes, so particles follow the
								// altered atoms.
								for(int m = 0; m < molecule_3D.currentCGParticles.size(); m++)
								{
									MyBounds dummy = new MyBounds(molecule_3D.currentCGParticles.get(m).includedAtoms);
									molecule_3D.currentCGParticles.get(m).position = dummy.center;
								}
							}
						}
						else // nothing found, newly create it
						{
							try
							{
								if(j == 0) molecule_3D = reader.readProtein(new File(fileName), modelSet, alteredAtoms);
								else if(j > 0) molecule_3D = reader.readLipid(new File(fileName), modelSet, alteredAtoms);
								else break;
							}
							catch(Exception exception) 
							{ 
								exception.printStackTrace();
								iee.addEntry(TAGNAMES_MEMBRANE[j] + "_ENTRY " + i + " - An Error occured while reading\n   " + fileName, exception);
								continue; // just not add that
							}
						}
					}

					// Properties are applied in this order, and positionAfterReading takes its
					// copy only after setPosition, so it holds the position as loaded.
					molecule_3D.setPDBFile(new File(fileName));
					
					if(rotDummy != null)
						molecule_3D.setRotationMatrix(rotDummy);
					
					molecule_3D.setPosition(x_float, y_float);
					molecule_3D.setYTranslation(yTranslation);
					molecule_3D.positionAfterReading = new Point3f(molecule_3D.getPosition());
					molecule_3D.setColor(color);
					molecule_3D.setUseAtomColors(useAtomColors);
					molecule_3D.setDomainID(domainId);
					molecule_3D.setLayerID(layerId);
					molecule_3D.setModelSet(modelSet);
					// The cast follows the section: lipid sections get the quantity, and proteins
					// get their id and a point recalculation.
					if(j > 0)
						((Lipid_3D)molecule_3D).setPercent(percent);
					else
					{
						((Protein_3D)molecule_3D).setID(id);
						molecule_3D.recalculatePoints();
					}
					
					// A profile is only loaded when the stored name differs from the one the
					// molecule already has. It is looked up under the PDB code, or under the
					// file's simple name when there is no code.
					if(!molecule_3D.getCurrentProfileName().equals(prof))
					{
						String code = molecule_3D.getPDBcode();
						if (code == null || code.length() < 1)
						{
							code = Cm2_Toolkit.getSimpleName(molecule_3D.getPDBFile());
						}
						
						try
						{
							MoleculeProfile profile = Molecule_Profile_IO.readProfile(molecule_3D, prof, code);
							// The profile's positions are emptied before it is applied, so it does
							// not overwrite the atom positions just set from the file.
							profile.positions =  new Point3f[0];
							molecule_3D.applyProfile(profile);
							molecule_3D.updateGeometry();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							iee.addEntry(TAGNAMES_MEMBRANE[j] + "_ENTRY " + i
									+ " - Profile could not be read: " + prof
									+ "\n   Please place the file '" + prof + ".cm2mp' " + "into the directory:"
									+ "\n   " + DataPool.workspace.getAbsolutePath() + File.separator + CM2_CONSTANTS.IO.MOLECULE_PROFILES_DIR.getPath() + File.separator + code
									+ "\n   Meanwhile, the DEFAULT Profile is used.", ex);
						}
					}
					
					// The section index picks the model list. Lipids are filed by both domain and
					// layer, and proteins by layer only.
					if(j==0)
					{
						model.addProtein((Protein_3D)molecule_3D, molecule_3D.getLayerID());
					}
					else if(j==1)
					{
						model.addLipidExtra((Lipid_3D)molecule_3D, molecule_3D.getDomainID(), molecule_3D.getLayerID());
					}
					else if(j==2)
					{
						model.addLipidIntra((Lipid_3D)molecule_3D, molecule_3D.getDomainID(), molecule_3D.getLayerID());
					}
					else if(j==3)
					{
						model.addExampleLipidExtra((Lipid_3D)molecule_3D, molecule_3D.getDomainID(), molecule_3D.getLayerID());
					}
					else
					{
						model.addExampleLipidIntra((Lipid_3D)molecule_3D, molecule_3D.getDomainID(), molecule_3D.getLayerID());
					}
					
					if(!h_nameExluder.containsKey(fileName))
					{
						h_nameExluder.put(fileName, "");
					}
					
					// Only molecules that reach this point count toward progress.
					made++;
				}
			} // if(molTypeParent != null)
		} // for molecule types j
		
		// Every recorded problem is reported together after the whole file has been processed. The
		// partly built model stays available through getResultingMembraneModel.
		if(iee.getEntryCount() > 0) throw iee;
	}
	
	public MembraneModel getResultingMembraneModel()
	{
		return model;
	}
	
	/**
	 * Reads only the header fields, the three molecule counts and the size, without loading any
	 * molecule files.
	 */
	public static MembraneMetaInfo readPreview(final File aFile) throws IOException, JDOMException
	{
		Element rootElement = null;

		SAXBuilder sb = new SAXBuilder();
		// do not resolve external entities
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document d = sb.build(aFile);
				
		MembraneMetaInfo info = new MembraneMetaInfo();

		
		if (d.getRootElement() != null)
		{
			rootElement = d.getRootElement();
		}
		else 
			throw new JDOMException("No Root Element found!");
		
		if (!rootElement.getName().equals(ROOTELEMENTNAME_MEMBRANE))
			throw new JDOMException("No Root Element found!");
		
		// Each count is read separately, so a missing section leaves only that count at its
		// default.
		try
		{
			info.ProtCount = rootElement.getChild(TAGNAMES_MEMBRANE[0]).getChildren().size();
		}
		catch (Exception ex){} 
		try
		{
			info.LipCountExtra = rootElement.getChild(TAGNAMES_MEMBRANE[1]).getChildren().size();
		}
		catch (Exception ex){} 
		try
		{
			info.LipCountIntra = rootElement.getChild(TAGNAMES_MEMBRANE[2]).getChildren().size();
		}
		catch (Exception ex){}

		// ATTRIBUTES (Header, Title, Size etc)
		List<Element> eList = rootElement.getChildren(TAGNAMES_MEMBRANE[5]);
		Element e = null;
		for(int i = 0; i < eList.size(); i++)
		{
			e = (Element)eList.get(i);
			
			// Unlike readMembrane, these are independent ifs, so a single element can supply
			// several fields. The size is not range checked here, and a bad size is ignored.
			if(e.getAttributeValue("Header")!=null)
				info.header = e.getAttributeValue("Header");
			if(e.getAttributeValue("PdbCode")!=null)
				info.code = e.getAttributeValue("PdbCode");
			if(e.getAttributeValue("Author")!=null)
				info.author = e.getAttributeValue("Author");
			if(e.getAttributeValue("Date")!=null)
				info.date = e.getAttributeValue("Date");
			if(e.getAttributeValue("Width")!=null && e.getAttributeValue("Height")!=null)
			{
				try
				{
					int x = Integer.parseInt(e.getAttributeValue("Width"));
					int y = Integer.parseInt(e.getAttributeValue("Height"));
					info.size_x = x;
					info.size_y = y;
				}
				catch (Exception ex){}
			}
		}
		
		return info;
	}

}
