package org.lorneren.cm2.engine;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Particle;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.gui.PDBFileBrowser;
import org.lorneren.cm2.gui.dialogs.J3DSettingsDialog;
import org.lorneren.cm2.gui.dialogs.PdbSettingsWindow;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.io.ppe.toolbox.MIFHandler;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;
import org.jogamp.java3d.SharedGroup;
import org.jogamp.vecmath.Vector2f;

public class DataPool {
	
	private static MembraneModel currentMembrane;
	private static File currentMembraneFile;
	
	public static PDBFileBrowser pdbbrowser;
	public static PdbSettingsWindow pdbsettings;
	public static J3DSettingsDialog j3dsettings;

	/**
	 * helper for drawing operations.
	 */
	public static MicroDomain_3D drawingDomain = null;

	/**
	 * The working directory and LorneRen Home.
	 */
	public static File workspace;

	/**
	 * Can be set by the command line in order to change the GUI behaviour
	 */
	public static boolean useSystemLookandFeel = false;

	/**
	 * Can be set by the command line in order to change the GUI behaviour
	 */
	public static boolean iAmWebstart = false;

	/**
	 * All PDB-Files and models read by the Engine are stored in this Hashtable
	 */
	public static Hashtable<String, String[]> rawPdbData = new Hashtable<String, String[]>();

	/**
	 * the current layer
	 */
	private static int currentLayerId = 0;

	/**
	 * Shared scene graph groups of molecules, keyed by molecule
	 */
	public static HashMap<String, SharedGroup> sharedGroupsOfMolecules = new HashMap<String, SharedGroup>();

	public static HashMap<String, SharedGroup> sharedOPMGroupsOfMolecules = new HashMap<String, SharedGroup>();

	public static HashMap<String, Integer> sharedGroupsRenderModeOfMolecules = new HashMap<String, Integer>();

	public static HashMap<String, String> moleculeSources = new HashMap<String, String>();

	public static HashMap<String, File> moleculesPdbFiles = new HashMap<String, File>();
	
	/**
	 * MIF-Handler that applies OPM-Alignments.
	 */
	private static MIFHandler mifHandler;

	/**
	 * Setup the mifHandler Object that is necessary to apply OPM-Alignments.
	 */
	public static void initMIFHandler() {
		// This must be called before getMifHandler is used, including in DNDBridge.activate with
		// automatic alignment on. Until then, the handler is null.
		mifHandler = new MIFHandler();
	}
	
	/**
	 * @return the mifHandler Object
	 */
	public static MIFHandler getMifHandler() {
		return mifHandler;
	}
	
	/**
	 * CM2's graphical model of the membrane. Only working and representing objects are 
	 * moved here. Heavy Structures are converted to graphical structures and dispersed in their 
	 * View equivalents for the TreeModel and the Java3D View.
	 */
	public static MembraneModel getMembraneModel () {
		return currentMembrane;
	}
	
	/**
	 * Replaces the current membrane model by the given one.<br /><br />
	 * USE CAREFULLY! Do maintenance before into the GUI too. Can be used in 
	 * order to set the first model to the GUI if engine has created one.
	 * 
	 * @param newMembraneModel a replacement for the current membrane model
	 */
	public static void replaceMembraneModel(MembraneModel newMembraneModel) {
		// The layer selection is reset so that it does not keep a layer id that belonged to the
		// previous model.
		currentLayerId = 0;
		currentMembrane = newMembraneModel;
	}
	
	/**
	 * The engine may set the file on which the last modification has been
	 * applied.
	 */
	public static File getCurrentMembraneFile () {
		return currentMembraneFile;
	}
	
	/**
	 * The engine may set the file on which the last modification has been
	 * applied.
	 */
	public static void setCurrentMembraneFile (File file) {
		currentMembraneFile = file;
	}
	
	public static boolean getMembraneHasBeenEditedAgain() {
		// With no model loaded, the model counts as not edited, and the setter below does nothing.
		if (currentMembrane!=null) {
			return currentMembrane.getMembraneHasBeenEditedAgain();
		}
		return false;
									
	}

	public static void setMembraneHasBeenEditedAgain(boolean membraneHasBeenEditedAgain) {
		if (currentMembrane!=null) {
			currentMembrane.setMembraneHasBeenEditedAgain(membraneHasBeenEditedAgain);
		}
	}

	public static String getNextFreeProteinId() {
		int i = 0;
		
		// This returns the smallest non-negative integer that is not yet a protein id. With ids
		// "0", "1" and "3", the result is "2". It needs a current membrane model.
		while (currentMembrane.hasProteinWithId(new Integer(i).toString())) {
			i++;
		}
				
		return new Integer(i).toString();
	}

	public static class AlgorithmSettings {

		/**
		 * whether the Membrane Packing Algorithm uses an individual Thread (true)
		 * or not (false, default).
		 */
		public static boolean startInBackground = false;

		public static boolean showProtocol = false;
		
		public static boolean uniqueRandom = false;
		
		public static long uniqueRandomSeed = 0;
		
		public static void restoreSettings() {
			String oldvalue;
			try{
				// A missing key or an empty value array throws and resets the flag to false. A
				// stored value other than "true" leaves the field as it was.
				oldvalue = ConfigParser.getValue("Algorithm_StartInBackground")[0];
				if (oldvalue.equals("true")) {
					startInBackground = true;
				}
			}catch(Exception e) {
				startInBackground = false;
			}
			try{
				oldvalue = ConfigParser.getValue("Algorithm_ShowProtocol")[0];
				if (oldvalue.equals("true")) {
					showProtocol = true;
				}
			}catch(Exception e) {
				showProtocol = false;
			}
			try{
				oldvalue = ConfigParser.getValue("Algorithm_UniqueRandom")[0];
				if (oldvalue.equals("true")) {
					uniqueRandom = true;
				}
			}catch(Exception e) {
				uniqueRandom = false;
			}
			try{
				uniqueRandomSeed = Long.parseLong(ConfigParser.getValue("Algorithm_UniqueRandomSeed")[0]);
			}catch(Exception e) {
				uniqueRandomSeed = 0;
			}
		}
		
		public static void storeSettings() {
			// Each key is cleared before it is written, so it holds exactly one value, which the
			// restore method reads at index 0.
			ConfigParser.deleteAllAt("Algorithm_StartInBackground");
			ConfigParser.addValue("Algorithm_StartInBackground", ""+startInBackground);
			ConfigParser.deleteAllAt("Algorithm_ShowProtocol");
			ConfigParser.addValue("Algorithm_ShowProtocol", ""+showProtocol);
			ConfigParser.deleteAllAt("Algorithm_UniqueRandom");
			ConfigParser.addValue("Algorithm_UniqueRandom", ""+uniqueRandom);
			ConfigParser.deleteAllAt("Algorithm_UniqueRandomSeed");
			ConfigParser.addValue("Algorithm_UniqueRandomSeed", ""+uniqueRandomSeed);
		}
	}
	
	public static class PPESettings {
		
		/**
		 * Whether the PPE saves dummy Layers for inner and outer membrane surface
		 * 
		 * Otherwise, PPE save these layers as normal layers with special PPE treatment
		 */
		public static boolean saveOPMDummyLayersInPDB = false;

		public static void restoreSettings() {
			String oldvalue;
			try{
				// Only "true" changes the flag. A missing key keeps the current value.
				oldvalue = ConfigParser.getValue("PPESettings_SaveOPMDummyLayersInPDB")[0];
				if (oldvalue.equals("true")) {
					saveOPMDummyLayersInPDB = true;
				}
			}catch(Exception e) {
			}
			
		}
		
		public static void storeSettings() {
			ConfigParser.deleteAllAt("PPESettings_SaveOPMDummyLayersInPDB");
			ConfigParser.addValue("PPESettings_SaveOPMDummyLayersInPDB", ""+saveOPMDummyLayersInPDB);
			
		}
		
	}

	public static class CoordinateTransformationSettings {

		/**
		 * values: 0 = None, 1 = Physical, 2 = Bounds
		 */
		public static int shiftXZ = 0;

		/**
		 * values: 0 = None, 1 = Physical, 2 = Bottom
		 */
		public static int shiftY = 0;

		public static boolean swapYZ = false;

		public static boolean sortByType = true;

		public static void restoreSettings() {
			String oldvalue;
			try{
				oldvalue = ConfigParser.getValue("CoordinateTransformation_ShiftXZ")[0];
				// An unknown name leaves the current value. The store method writes every value
				// other than 0 and 1 under the third name, so an out-of-range value comes back as
				// 2.
				if (oldvalue.equals("None")) {
					shiftXZ = 0;
				}else if (oldvalue.equals("Physical")) {
					shiftXZ = 1;
				}else if (oldvalue.equals("Bounds")) {
					shiftXZ = 2;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("CoordinateTransformation_ShiftY")[0];
				if (oldvalue.equals("None")) {
					shiftY = 0;
				}else if (oldvalue.equals("Physical")) {
					shiftY = 1;
				}else if (oldvalue.equals("Bottom")) {
					shiftY = 2;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("CoordinateTransformation_SwapYZ")[0];
				if (oldvalue.equals("true")) {
					swapYZ = true;
				}
			}catch(Exception e) {
			}
			// Only "false" changes this flag, because its default is true.
			try{
				oldvalue = ConfigParser.getValue("CoordinateTransformation_SortByType")[0];
				if (oldvalue.equals("false")) {
					sortByType = false;
				}
			}catch(Exception e) {
			}
		}
		
		public static void storeSettings() {
			ConfigParser.deleteAllAt("CoordinateTransformation_ShiftXZ");
			if (shiftXZ == 0) {
				ConfigParser.addValue("CoordinateTransformation_ShiftXZ", "None");
			}else if (shiftXZ == 1) {
				ConfigParser.addValue("CoordinateTransformation_ShiftXZ", "Physical");
			}else {
				ConfigParser.addValue("CoordinateTransformation_ShiftXZ", "Bounds");
			}
			ConfigParser.deleteAllAt("CoordinateTransformation_ShiftY");
			if (shiftY == 0) {
				ConfigParser.addValue("CoordinateTransformation_ShiftY", "None");
			}else if (shiftY == 1) {
				ConfigParser.addValue("CoordinateTransformation_ShiftY", "Physical");
			}else {
				ConfigParser.addValue("CoordinateTransformation_ShiftY", "Bottom");
			}
			ConfigParser.deleteAllAt("CoordinateTransformation_SwapYZ");
			ConfigParser.addValue("CoordinateTransformation_SwapYZ", ""+swapYZ);
			ConfigParser.deleteAllAt("CoordinateTransformation_SortByType");
			ConfigParser.addValue("CoordinateTransformation_SortByType", ""+sortByType);
		}
	}
	
	public static class LimitationSettings {
		
		/**
		 * whether {@link Fasta_2D}, {@link Atom_3D}, {@link Chain_3D} and every other 
		 * class that depends on these IDs, differ between capital and regular letters in 
		 * Chain_IDs.<br><br>
		 * 
		 * NOTE: CONCERNING THE EXPORT, THIS CAN GET YOU INTO TROUBLE! USE DEFAULT (true)!
		 */
		public static boolean caseSensitiveChainIds = true;

		/**
		 * Gives how the atomserialnum (atomSerial/atomId) should be assigned (recalculated)
		 * 0 = Lipids and Proteins, all of them counted with unique numbers
		 * 1 = Proteins counted with unique numbers, Lipids counted from 1 to 99999 repeatedly
		 * 2 = Protein counted with unique numbers, Lipids counted from 1 and are not limited to 99999
		 * 
		 * NOTE: CONCERNING THE EXPORT OF THE PDB-FILE, THIS CAN GET YOU INTO TROUBLE WHEN BEING 
		 * RELOADING THE OUTPUT FILE INTO A PROGRAM THAT IS NOT ABLE TO CONTINUE THE NUMBERING WITH 
		 * THE INDICATED NUMBERS! USE DEFAULT (1).
		 */
		public static int atomserials = 1;

		/**
		 * Gives how the Chain_IDs should be assigned (recalculated)
		 * 0 = Lipids and Proteins, all of them in different chains
		 * 1 = Each Protein in a different Chain_ID, all Lipids in one Chain_ID
		 * 2 = Proteins and Lipids, all of them in the same Chain_ID (problematic for CG proteins)
		 * 
		 * NOTE: CONCERNING THE CHAIN_ID! THIS VALUE SHOULD BE SET TO '1'!
		 */
		public static int chains = 1;
		
		/**
		 * Should the coordinate transform operation be allowed to change the res_seq numbers
		 * of molecules if difficult to keep them?
		 */
		public static boolean assignResSeqNumbers = true;
		
		/**
		 * The loader that reads in Membrane Models is restricted to 99999 models for the
		 * original reading process. So you won't be able to read Membrane Models containing 
		 * 100000+ molecules.
		 * 
		 * Has an effect on the atomserials and the coordinate system too.
		 * 
		 */
		public static boolean all99999 = true;
		
		/**
		 * false = first counter run starts counting atomserials with 1
		 * true = after the first counter run has counted all proteins, the 
		 *        counting of the lipids is started from zero again
		 * 
		 * NOTE: CONCERNING THE EXPORT OF THE PDB-FILE, THIS SHOULD BE SET TO 'TRUE'!
		 */
		public static boolean restartNumberingWith0 = true;
		
		/**
		 * Will TITLE headers adopt the descriptions from the Non-PDB-XML format if their name is 
		 * marked as "auto/legacy"
		 */
		public static boolean adoptTitleSections = true;
		
		/**
		 * False: Turns the protein collection over when modifying or saving it
		 */
		public static boolean reverseParsing = true;
		
		/**
		 * Whether or not to export the topology
		 */
		public static boolean exportTopology = true;
		
		/**
		 * Whether or not to export APL/Voro Info into the PDB files
		 */
		public static boolean exportAPLVoro = true;
		
		/**
		 * 1: XSez
		 * 2: YSez
		 * 3: ZSez
		 * -1 = Don't export
		 */
		public static int domainID2ResNameAtPosition = -1;
		
		/**
		 * 1: XSez
		 * 2: YSez
		 * 3: ZSez
		 * -1 = Don't export
		 */
		public static int layerID2ResNameAtPosition = -1;
		

		public static void restoreSettings() {
			String oldvalue;
			try{
				// The same three names map to 0, 1 and 2 for both atom serials and chains. An
				// unknown name keeps the current value.
				oldvalue = ConfigParser.getValue("Limitation_Atom_Serials")[0];
				if (oldvalue.equals("Proteins_and_Lipids")) {
					atomserials = 0;
				}else if (oldvalue.equals("Proteins_only")) {
					atomserials = 1;
				}else if (oldvalue.equals("Unlimited")) {
					atomserials = 2;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_Chains")[0];
				if (oldvalue.equals("Proteins_and_Lipids")) {
					chains = 0;
				}else if (oldvalue.equals("Proteins_only")) {
					chains = 1;
				}else if (oldvalue.equals("Unlimited")) {
					chains = 2;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_Case_Sensitive_Chain_IDs")[0];
				// Each boolean limitation defaults to true, so only a stored "false" changes it.
				if (oldvalue.equals("false")) {
					caseSensitiveChainIds = false;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_All99999")[0];
				if (oldvalue.equals("false")) {
					all99999 = false;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_RestartNumberingWith0")[0];
				if (oldvalue.equals("false")) {
					restartNumberingWith0 = false;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_AdoptTitleSections")[0];
				if (oldvalue.equals("false")) {
					adoptTitleSections = false;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_ReverseParsing")[0];
				if (oldvalue.equals("false")) {
					reverseParsing = false;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_ExportTopology")[0];
				if (oldvalue.equals("false")) {
					exportTopology = false;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_ExportAPLVoro")[0];
				if (oldvalue.equals("false")) {
					exportAPLVoro = false;
				}
			}catch(Exception e) {
			}
			try{
				// This key string is the persisted name and must stay identical in storeSettings.
				oldvalue = ConfigParser.getValue("Limitation_AssingResseqNumbers")[0];
				if (oldvalue.equals("false")) {
					assignResSeqNumbers = false;
				}
			}catch(Exception e) {
			}
			try{
				// Any value other than "1", "2" or "3" maps to -1, which also matches the "-1"
				// that storeSettings writes.
				oldvalue = ConfigParser.getValue("Limitation_DomainID2ResName")[0];
				if (oldvalue.equals("1")) {
					domainID2ResNameAtPosition = 1;
				}else if (oldvalue.equals("2")) {
					domainID2ResNameAtPosition = 2;
				}else if (oldvalue.equals("3")) {
					domainID2ResNameAtPosition = 3;
				}else {
					domainID2ResNameAtPosition = -1;
				}
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("Limitation_LayerID2ResName")[0];
				if (oldvalue.equals("1")) {
					layerID2ResNameAtPosition = 1;
				}else if (oldvalue.equals("2")) {
					layerID2ResNameAtPosition = 2;
				}else if (oldvalue.equals("3")) {
					layerID2ResNameAtPosition = 3;
				}else {
					layerID2ResNameAtPosition = -1;
				}
			}catch(Exception e) {
			}
		}
		
		public static void storeSettings() {
			// The names are indexed by the setting, so atomserials and chains must be 0, 1 or 2.
			// Any other value throws ArrayIndexOutOfBoundsException here.
			String tempvalue[]= new String[3];
			tempvalue[0] = "Proteins_and_Lipids";
			tempvalue[1] = "Proteins_only";
			tempvalue[2] = "Unlimited";
			ConfigParser.deleteAllAt("Limitation_Atom_Serials");
			ConfigParser.addValue("Limitation_Atom_Serials", tempvalue[atomserials]);
			ConfigParser.deleteAllAt("Limitation_Chains");
			ConfigParser.addValue("Limitation_Chains", tempvalue[chains]);
			ConfigParser.deleteAllAt("Limitation_Case_Sensitive_Chain_IDs");
			ConfigParser.addValue("Limitation_Case_Sensitive_Chain_IDs", ""+caseSensitiveChainIds);
			ConfigParser.deleteAllAt("Limitation_All99999");
			ConfigParser.addValue("Limitation_All99999", ""+all99999);
			ConfigParser.deleteAllAt("Limitation_RestartNumberingWith0");
			ConfigParser.addValue("Limitation_RestartNumberingWith0", ""+restartNumberingWith0);
			ConfigParser.deleteAllAt("Limitation_AdoptTitleSections");
			ConfigParser.addValue("Limitation_AdoptTitleSections", ""+adoptTitleSections);
			ConfigParser.deleteAllAt("Limitation_ReverseParsing");
			ConfigParser.addValue("Limitation_ReverseParsing", ""+reverseParsing);
			ConfigParser.deleteAllAt("Limitation_ExportTopology");
			ConfigParser.addValue("Limitation_ExportTopology", ""+exportTopology);
			ConfigParser.deleteAllAt("Limitation_ExportAPLVoro");
			ConfigParser.addValue("Limitation_ExportAPLVoro", ""+exportAPLVoro);
			ConfigParser.deleteAllAt("Limitation_AssingResseqNumbers");
			ConfigParser.addValue("Limitation_AssingResseqNumbers", ""+assignResSeqNumbers);
			ConfigParser.deleteAllAt("Limitation_DomainID2ResName");
			ConfigParser.addValue("Limitation_DomainID2ResName", Integer.toString(domainID2ResNameAtPosition));
			ConfigParser.deleteAllAt("Limitation_LayerID2ResName");
			ConfigParser.addValue("Limitation_LayerID2ResName", Integer.toString(layerID2ResNameAtPosition));
		}

	}

	public static class JmolSettings {

		/**
		 * The link with which the user can execute Jmol
		 */
		public static String jmolExecutionLink = CM2_CONSTANTS.IO.DEFAULT_JMOL_EXECUTION_LINK;

		public static void restoreSettings() {
			String oldvalue;
			try{
				oldvalue = ConfigParser.getValue("jmol_Execution_Link")[0];
				// The stored link replaces the default completely, including an empty stored
				// value.
				jmolExecutionLink = oldvalue;
			}catch(Exception e) {
			}
		}
		
		public static void storeSettings() {
			ConfigParser.deleteAllAt("jmol_Execution_Link");
			// A null link would be written as the text "null".
			ConfigParser.addValue("jmol_Execution_Link", ""+jmolExecutionLink);
		}
	}
	
	public static class APLVoroSettings {


		/**
		 * The link with which the user can execute APL/Voro
		 */
		public static String aplVoroExecutionLink = CM2_CONSTANTS.IO.DEFAULT_APLVORO_EXECUTION_LINK;

		
		public static void restoreSettings() {
			String oldvalue;
			try{
				oldvalue = ConfigParser.getValue("aplVoro_Execution_Link")[0];
				aplVoroExecutionLink = oldvalue;
			}catch(Exception e) {
			}
		}
		
		public static void storeSettings() {
			ConfigParser.deleteAllAt("aplVoro_Execution_Link");
			// no link is stored as none, not as the link "null"
			if (aplVoroExecutionLink != null) ConfigParser.addValue("aplVoro_Execution_Link", aplVoroExecutionLink);
		}
	}
	
	public static class InternetSettings {
		/**
		 * The User's login for the PROXY
		 */
		public static String proxyLogin = "";
		/**
		 * The User's password for the PROXY
		 */
		public static String proxyPassword = "";
		/**
		 * The port of the HTTP connections for the PROXY
		 */
		public static String proxyHTTPport = "";
		/**
		 * The port of the FTP connections for the PROXY
		 */
		public static String proxyFTPport = "";
		/**
		 * The HTTP address for the PROXY
		 */
		public static String proxyHTTP = "";
		/**
		 * The FTP address for the PROXY
		 */
		public static String proxyFTP = "";
		/**
		 * be set to true if the choice "Use PROXY" is chosen
		 */
		public static boolean proxyuse=false;
		/**
		 * The link from where to download pictures of proteins
		 */
		public static String rcsbimageLink = "http://www.rcsb.org/pdb/images/#PDBCODE#_bio_r_250.jpg";
		/**
		 * The link from the RCSB page
		 */
		public static String rcsbLink = "http://www.rcsb.org/pdb/explore/explore.do?structureId=#PDBCODE#";
		/**
		 * The link from where to download the list of entries from the RCSB
		 */
		public static String rcsbentriesLink = "ftp://ftp.wwpdb.org/pub/pdb/derived_data/index/entries.idx";
		/**
		 * The link from where to download the pdb files from the RCSB
		 */
		public static String rcsbdownloadLink = "http://www.rcsb.org/pdb/files/#PDBCODE#.pdb";
		/**
		 * The link from where to download the pdb files from the opm (in tm coordinates)
		 */
		public static String opmdownloadLink = "http://opm.phar.umich.edu/pdb/#PDBCODE#.pdb";
		
		public static void restoreSettings() {
			String oldvalue;
			try{
				oldvalue = ConfigParser.getValue("proxy_Login")[0];
				proxyLogin = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("proxy_Password")[0];
				proxyPassword = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("proxy_HTTP_Port")[0];
				proxyHTTPport = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("proxy_FTP_Port")[0];
				proxyFTPport = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("proxy_HTTP")[0];
				proxyHTTP = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("proxy_FTP")[0];
				proxyFTP = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("proxy_Use")[0];
				proxyuse = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("RCSB_download")[0];
				rcsbdownloadLink = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("RCSB_site")[0];
				rcsbLink = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("RCSB_entries")[0];
				rcsbentriesLink = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("RCSB_images")[0];
				rcsbimageLink = oldvalue;
			}catch(Exception e) {
			}
			try{
				oldvalue = ConfigParser.getValue("OPM_download")[0];
				opmdownloadLink = oldvalue;
			}catch(Exception e) {
			}
		}
		
		public static void storeSettings() {
			ConfigParser.deleteAllAt("proxy_Use");
			ConfigParser.addValue("proxy_Use", ""+proxyuse);
			ConfigParser.deleteAllAt("proxy_Login");
			ConfigParser.addValue("proxy_Login", proxyLogin);
			ConfigParser.deleteAllAt("proxy_Password");
			ConfigParser.addValue("proxy_Password", proxyPassword);
			ConfigParser.deleteAllAt("proxy_HTTP_Port");
			ConfigParser.addValue("proxy_HTTP_Port", proxyHTTPport);
			ConfigParser.deleteAllAt("proxy_FTP_Port");
			ConfigParser.addValue("proxy_FTP_Port", proxyFTPport);
			ConfigParser.deleteAllAt("proxy_HTTP");
			ConfigParser.addValue("proxy_HTTP", proxyHTTP);
			ConfigParser.deleteAllAt("proxy_FTP");
			ConfigParser.addValue("proxy_FTP", proxyFTP);
			ConfigParser.deleteAllAt("RCSB_download");
			ConfigParser.addValue("RCSB_download", rcsbdownloadLink);
			ConfigParser.deleteAllAt("RCSB_site");
			ConfigParser.addValue("RCSB_site", rcsbLink);
			ConfigParser.deleteAllAt("RCSB_entries");
			ConfigParser.addValue("RCSB_entries", rcsbentriesLink);
			ConfigParser.deleteAllAt("RCSB_images");
			ConfigParser.addValue("RCSB_images", rcsbimageLink);
			ConfigParser.deleteAllAt("OPM_download");
			ConfigParser.addValue("OPM_download", opmdownloadLink);
		}
		
		/**
		 * Activates the proxy settings, as depicted by the User.
		 */
		public static void doProxySettings() {
			if (proxyuse) {
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("ftpProxySet", "true");
				// The anonymous Authenticator reads proxyLogin and proxyPassword each time a
				// password is requested, not when it is installed. Later changes to those fields
				// therefore apply without calling this method again. Authenticator.setDefault
				// replaces the handler for the whole JVM.
				Authenticator.setDefault(new Authenticator(){
				      protected PasswordAuthentication getPasswordAuthentication(){
				    	  return new PasswordAuthentication(proxyLogin,proxyPassword.toCharArray());
				      }
				    });
				// These are JVM-wide system properties, so every later connection made through the
				// standard URL classes sees them.
				System.getProperties().put("proxyPort", proxyHTTPport);
				System.getProperties().put("ftpProxyPort", proxyFTPport);
				System.getProperties().put("proxyHost", proxyHTTP);
				System.getProperties().put("ftpProxyHost", proxyFTP);
			}else {
				System.getProperties().put("proxySet", "false");
				System.getProperties().put("ftpProxySet", "false");
				Authenticator.setDefault(new Authenticator(){
				      protected PasswordAuthentication getPasswordAuthentication(){
				    	  return null;
				      }
				    });
				// Turning the proxy off writes empty strings into the host and port properties
				// instead of removing them.
				System.getProperties().put("proxyPort", "");
				System.getProperties().put("ftpProxyPort", "");
				System.getProperties().put("proxyHost", "");
				System.getProperties().put("ftpProxyHost", "");
			}
		}
	}
	
	public static class J3DSettings {

		public static float precision_modifier;
		
		public static int minprecision;
		
		/**
		 * amount of Vertices in Spheres and Cylinders
		 */
		public static int numberofvertices;

		/**
		 * First preset light source for the scene
		 */
		public static boolean light1;
		/**
		 * Second preset light source for the scene
		 */
		public static boolean light2;

		/**
		 * Ambient light intensity
		 * 0-1
		 */
		public static float ambientlight;
		
		/**
		 * Shininess value between 0-128 for proteins
		 */
		public static int shininess_proteins;
		
		/**
		 * Shininess value between 0-128 for lipids
		 */
		public static int shininess_lipids;

		/**
		 * Signalisiert welche Formen gezeichnet werden sollen (Standard beim Laden: 2).
		 */
		public static int polygon_mode;

		/**
		 * Signalisiert ob die Objekte in nem helleren, medizinischen Appearance gezeichnet werden sollen
		 */
		public static boolean bright_appearance = false;
		
		/**
		 * If true, a dragged manipulation with the mouse is only working with a fixed eye point
		 */
		public static boolean forbidDraggingInFreeLookMode = false;
		
		/**
		 * Signalisiert ob PPE per Funktion benutzt werden kann
		 */
		public static boolean enablePPEAutomatic = true;
		
		/**
		 * Whether the transitions between the views should use fast transitions or
		 * slow ones.
		 */
		public static boolean enableFastTransitions = true;
		
		/**
		 * Whether 3D View should to favor atom performance mode or not.
		 */
		public static boolean enableAtomPerformanceMode = false;
		
		/**
		 * Per default, this value is one. It represents the sensitivity of the 
		 * Mouse during manipulation operations
		 */
		public static float mouseFactor;

		/**
		 * Turns antialiasing off or on.
		 */
		public static boolean antialiasing = false;
		
		/**
		 * Signalisiert welcher Projektionstyp in der 3D Visualisierung verwendet werden soll
		 */
		public static boolean parallelProjection = false;

		/**
		 * Checker, ob alle Layer in einer Multilayer-Struktur angezeigt werden sollen
		 */
		public static boolean showAllMultiLayers = false;

		/**
		 * Nutzung eines einheitlichen Hintergrundes?
		 */
		public static boolean uniformBackground = false;

		/**
		 * An absolute Distance between two Addressable Stuff Objects when placing Proteins
		 */
		public static float minatomdistance = 0;

		/**
		 * Should collisions detection be performed between the bounding Addressables of the existing molecules 
		 * and the new one
		 */
		public static boolean shapeCollisionCheck = true;

		/**
		 * Should collisions detection be performed between the Atoms of the new and the already existing molecules.
		 */
		public static boolean atomCollisionCheck = true;

		/**
		 * Should the value minatomdistance be read as relative + the nearest two atoms or should the nearest to Atoms
		 * ignored?
		 */
		public static boolean atomDistanceAbsolute = false;

		/**
		 * Should the detail settings be done automatically, whenever the quality of a running Protein is changing?
		 */
		public static boolean automaticDetailSettings = true;
		
		/**
		 * After Apply 0 and sets the selected molecules rendermode to the selected one. After
		 * algorithm completion sets the new molecules created with a previous Template to the given RenderMode
		 */
		public static int overallRenderMode = 0;
		
		/**
		 * Are Lipids able to be clicked and picked?
		 */
		public static boolean lipidPicking = true;
		
				
		/**
		 * By the following factor, inner atoms are removed from molecules that have been loaded by the binary PDB reader.
		 */
		public static int removeInnerAtomsFactor = 30;

		
		/**
		 * whether the whole background is evaluated, or just cut off at a certain border
		 */
		public static boolean noBackground = false;
		
		/**
		 * Whether the J3D frame shall be displayed in a seperate window or just in the underlying
		 * "real" window.
		 */
		public static boolean isScreenDocked = true;
		
		/**
		 * Signalisiert, ob das Window in der SystemTray liegt
		 */
		public static boolean isInSystemTray = false;

		public static void restoreSettings() {
			String oldvalue;
			try{
				oldvalue = ConfigParser.getValue("Automatic_Detail_Settings")[0];
				// Boolean.parseBoolean never throws, so an unparsable value becomes false. Only a
				// missing key falls into the catch.
				automaticDetailSettings = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("forbid_Dragging_In_FreeLook_Mode")[0];
				forbidDraggingInFreeLookMode = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("enable_ppe_automatic")[0];
				enablePPEAutomatic = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("enable_fast_transitions")[0];
				enableFastTransitions = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("enable_atom_performance_mode")[0];
				enableAtomPerformanceMode = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			// Fields with a value in their catch are reset to that default when the key is
			// missing. Fields with an empty catch keep their current value.
			try{
				oldvalue = ConfigParser.getValue("Mouse_Sensitivity")[0];
				mouseFactor = Float.parseFloat(oldvalue);
			}catch(Exception e){
				mouseFactor = 1;
			}
			try{
				oldvalue = ConfigParser.getValue("Appearance_Bright")[0];
				bright_appearance = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
				bright_appearance = false;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Precision_Modifier")[0];
				precision_modifier = Float.parseFloat(oldvalue);
			}catch(Exception e){
				precision_modifier = 8;
			}
			try{
				oldvalue = ConfigParser.getValue("Appearance_Min_Precision")[0];
				minprecision = Integer.parseInt(oldvalue);
			}catch(Exception e){
				minprecision = 4;
			}
			try{
				oldvalue = ConfigParser.getValue("Appearance_Vertices")[0];
				int tempvertexcount = Integer.parseInt(oldvalue);
				// Fewer than three vertices is rejected, and the fallback of 10 is used.
				if (tempvertexcount<3) {
					throw new Exception();
				}
				numberofvertices = tempvertexcount;
			}catch(Exception e){
				numberofvertices = 10;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Check_Shape_Collisions")[0];
				shapeCollisionCheck = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("Check_Atom_Collisions")[0];
				atomCollisionCheck = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("Absolute_Atom_Distance")[0];
				atomDistanceAbsolute = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
			}
			try{
				oldvalue = ConfigParser.getValue("Min_Atom_Distance")[0];
				minatomdistance = Float.parseFloat(oldvalue);
			}catch(Exception e){
			}
			
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Light1")[0];
				light1 = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
				light1 = true;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Light2")[0];
				light2 = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
				light2 = false;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Ambient_Light")[0];
				ambientlight = Float.parseFloat(oldvalue);
			}catch(Exception e){
				ambientlight = (float)0.8;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Shininess_Proteins")[0];
				shininess_proteins = Integer.parseInt(oldvalue);
			}catch(Exception e){
				shininess_proteins = 5;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Shininess_Lipids")[0];
				shininess_lipids = Integer.parseInt(oldvalue);
			}catch(Exception e){
				shininess_lipids = 10;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Polygon_Mode")[0];
				polygon_mode = Integer.parseInt(oldvalue);
			}catch(Exception e){
				polygon_mode = 2;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Appearance_Antialiasing")[0];
				antialiasing = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
				antialiasing = false;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Parallel_Projection")[0];
				parallelProjection = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
				parallelProjection = false;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Show_All_Multilayers")[0];
				showAllMultiLayers = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
				showAllMultiLayers = false;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Uniform_Background")[0];
				uniformBackground = Boolean.parseBoolean(oldvalue);
			}catch(Exception e){
				uniformBackground = false;
			}
			
			try{
				oldvalue = ConfigParser.getValue("Remove_Inner_Atoms")[0];
				removeInnerAtomsFactor = Integer.parseInt(oldvalue);
			}catch(Exception e){
			}
		}
		
		public static void storeSettings() {
			ConfigParser.deleteAllAt("Automatic_Detail_Settings");
			ConfigParser.addValue("Automatic_Detail_Settings", ""+automaticDetailSettings);
			ConfigParser.deleteAllAt("Appearance_Bright");
			ConfigParser.addValue("Appearance_Bright", ""+bright_appearance);
			ConfigParser.deleteAllAt("Appearance_Precision_Modifier");
			ConfigParser.addValue("Appearance_Precision_Modifier", ""+precision_modifier);
			ConfigParser.deleteAllAt("Appearance_Min_Precision");
			ConfigParser.addValue("Appearance_Min_Precision", ""+minprecision);
			ConfigParser.deleteAllAt("Appearance_Vertices");
			ConfigParser.addValue("Appearance_Vertices", ""+numberofvertices);
			ConfigParser.deleteAllAt("Check_Shape_Collisions");
			ConfigParser.addValue("Check_Shape_Collisions", ""+shapeCollisionCheck);
			ConfigParser.deleteAllAt("Check_Atom_Collisions");
			ConfigParser.addValue("Check_Atom_Collisions", ""+atomCollisionCheck);
			ConfigParser.deleteAllAt("Absolute_Atom_Distance");
			ConfigParser.addValue("Absolute_Atom_Distance", ""+atomDistanceAbsolute);
			ConfigParser.deleteAllAt("Min_Atom_Distance");
			ConfigParser.addValue("Min_Atom_Distance", ""+minatomdistance);
			ConfigParser.deleteAllAt("Appearance_Light1");
			ConfigParser.addValue("Appearance_Light1", ""+light1);
			ConfigParser.deleteAllAt("Appearance_Light2");
			ConfigParser.addValue("Appearance_Light2", ""+light2);
			ConfigParser.deleteAllAt("Appearance_Ambient_Light");
			ConfigParser.addValue("Appearance_Ambient_Light", ""+ambientlight);
			ConfigParser.deleteAllAt("Appearance_Shininess_Proteins");
			ConfigParser.addValue("Appearance_Shininess_Proteins", ""+shininess_proteins);
			ConfigParser.deleteAllAt("Appearance_Shininess_Lipids");
			ConfigParser.addValue("Appearance_Shininess_Lipids", ""+shininess_lipids);
			ConfigParser.deleteAllAt("Appearance_Polygon_Mode");
			ConfigParser.addValue("Appearance_Polygon_Mode", ""+polygon_mode);
			ConfigParser.deleteAllAt("Appearance_Antialiasing");
			ConfigParser.addValue("Appearance_Antialiasing", ""+antialiasing);
			ConfigParser.deleteAllAt("Parallel_Projection");
			ConfigParser.addValue("Parallel_Projection", ""+parallelProjection);
			ConfigParser.deleteAllAt("Uniform_Background");
			ConfigParser.addValue("Uniform_Background", ""+uniformBackground);
			ConfigParser.deleteAllAt("Show_All_Multilayers");
			ConfigParser.addValue("Show_All_Multilayers", ""+showAllMultiLayers);
			ConfigParser.deleteAllAt("Mouse_Sensitivity");
			ConfigParser.addValue("Mouse_Sensitivity", ""+mouseFactor);
			ConfigParser.deleteAllAt("Remove_Inner_Atoms");
			ConfigParser.addValue("Remove_Inner_Atoms", ""+removeInnerAtomsFactor);
			ConfigParser.deleteAllAt("forbid_Dragging_In_FreeLook_Mode");
			ConfigParser.addValue("forbid_Dragging_In_FreeLook_Mode", ""+forbidDraggingInFreeLookMode);
			ConfigParser.deleteAllAt("enable_ppe_automatic");
			ConfigParser.addValue("enable_ppe_automatic", ""+enablePPEAutomatic);
			ConfigParser.deleteAllAt("enable_fast_transitions");
			ConfigParser.addValue("enable_fast_transitions", ""+enableFastTransitions);
			ConfigParser.deleteAllAt("enable_atom_performance_mode");
			ConfigParser.addValue("enable_atom_performance_mode", ""+enableAtomPerformanceMode);
		}
	}
	
	public static class DNDBridge {
		/**
		 * Das aktuell im Fokus des Drag'n'Drop Modus liegende Molekül
		 */
		private static Molecule_3D currentMolecule;
		
		public static void activate(String pdbcode, String file, int chosenmodel) throws Exception {
			MembraneModel model = DataPool.getMembraneModel();
			// If a molecule from the same file and model is already in the membrane, it is copied
			// instead of reading the file again. The result is cast to Protein_3D, so the first
			// match must be a protein.
			Protein_3D mol = (Protein_3D)model.getFirstMoleculeThatHasFile(new File(file), 
					0, chosenmodel);
			Protein_3D newProt;
			if (mol != null) {
				newProt = (Protein_3D) mol.copy(false, true);
			}else {
				PdbReader_3D reader = new PdbReader_3D();
				newProt = reader.readProtein(new File(file), 
						chosenmodel, null);
				newProt.setPDBcode(pdbcode);
				newProt.setColor(Cm2_Toolkit.getRandomProteinColor());
				 
			}
			// The id is assigned after both branches, so a copied protein never keeps the id of
			// its source.
			newProt.setID(DataPool.getNextFreeProteinId());
			// With the automatic option on, an OPM alignment is used when OPM atoms exist;
			// otherwise the PDBTM rotation and translation are applied. With it off, only the
			// rotation is reset to the unit matrix, and the translation is left as read or copied.
			if (J3DSettings.enablePPEAutomatic) {
				if (newProt.opmAtoms.length > 0) {
					DataPool.getMifHandler().applyOPMAlignmentTo(newProt);
				}else {
					newProt.setRotationMatrix(newProt.getPDBTMRotation());
					newProt.setYTranslation(newProt.getPDBTMTranslation());
				}
			}else {
				newProt.setRotationMatrix(Cm2_Toolkit.createAUnitMatrix());
			}
			// The protein stands in the plane of the current layer.
			newProt.setYTranslation(newProt.getYTranslation() + getCurrentLayerHeight());
			// The new molecule starts out marked as not placed in a valid position.
			currentMolecule = newProt;
			currentMolecule.setPositionIsInAValidSpace(false);
		}
		
		public static void activate(Lipid_3D mol) {
			// A null lipid leaves the current drag molecule unchanged; it does not clear it.
			if (mol != null) {
				currentMolecule = mol.copy(true, false);
				// Lipide sollten in der richtigen Ebene in den Membranen positioniert
				// sein.
				if (currentMolecule instanceof Lipid_3D) {
					// The height is scaled by 100 and the lipid is shifted by half of it. Side 0
					// goes up and any other side goes down. For example, a height of 0.2 gives h =
					// 20 and a translation of 10 or -10.
					float h = MembranePackingAlgorithm.getTotalHeight(currentMolecule) * 100;
					if (((Lipid_3D) currentMolecule).getMembraneSide() == 0) {
						currentMolecule.setYTranslation(h / 2);
					} else {
						currentMolecule.setYTranslation(-(h / 2));
					}
				}
				currentMolecule.setPositionIsInAValidSpace(false);
			}
		}
		
		public static void deactivate() {
			currentMolecule = null;
		}
		
		/**
		 * @return Das aktuell im Fokus des Drag'n'Drop Modus liegende Molekül
		 */
		public static Molecule_3D getCurrentMolecule() {
			return currentMolecule;
		}
		
		public static void overwriteCurrentMolecule(Molecule_3D current) {
			currentMolecule = current;
		}
	}
	
	private static boolean isStillIn(String filewithModel) {
		//look in Proteins
		int length = currentMembrane.getProteinCount();
		for (int i = 0; i < length; i++) {
			// Entries are matched on the absolute path followed directly by the model set with no
			// separator, and the comparison ignores case.
			if ((currentMembrane.getProteinAt(i).getPDBFile().getAbsolutePath()
					+currentMembrane.getProteinAt(i).getModelSet()).equalsIgnoreCase(filewithModel))
				return true;
		}
		//look in Lipids Extra
		length = currentMembrane.getExampleLipidsCountExtra();
		for (int i = 0; i < length; i++) {
			if ((currentMembrane.getExampleLipidAtExtra(i).getPDBFile().getAbsolutePath()
					+currentMembrane.getExampleLipidAtExtra(i).getModelSet()).equalsIgnoreCase(filewithModel))
				return true;
		}
		//look in Lipids Intra
		length = currentMembrane.getExampleLipidsCountIntra();
		for (int i = 0; i < length; i++) {
			if ((currentMembrane.getExampleLipidAtIntra(i).getPDBFile().getAbsolutePath()
					+currentMembrane.getExampleLipidAtIntra(i).getModelSet()).equalsIgnoreCase(filewithModel))
				return true;
		}
		return false;
	}

	public static void openPdbFileBrowser(File file) {
		// Any earlier window is disposed first, so the field always refers to the single window
		// that is open. The two methods below follow the same rule.
		if (DataPool.pdbbrowser!= null) {
			DataPool.pdbbrowser.dispose();
		}
		DataPool.pdbbrowser = new PDBFileBrowser(file);
	}

	public static void openPdbSettingsWindow(Engine.MembraneOperations e) {
		if (DataPool.pdbsettings!= null) {
			DataPool.pdbsettings.dispose();
		}
		DataPool.pdbsettings = new PdbSettingsWindow(e);
	}

	public static void openJ3DSettingsWindow(Engine.J3DOperations j3DOperations, Point where) {
		if (DataPool.j3dsettings!= null) {
			DataPool.j3dsettings.dispose();
		}
		DataPool.j3dsettings = new J3DSettingsDialog(j3DOperations, where);
	}

	public static class IO {

		/**
		 * Directory for incoming PDBs
		 */
		public static File DEFAULTINCOMINGDIRECTORY;

		/**
		 * Directory for loaded PDBs
		 */
		public static File DEFAULTPDBDIRECTORY;

		/**
		 * Directory for Membrane files
		 */
		public static File DEFAULTMEMBRANEDIRECTORY;

		/**
		 * Directory for database
		 */
		public static File DEFAULTDBDIRECTORY;

		/**
		 * default database file
		 */
		public static File Default_DB_File;
		
		public static void initFilePaths() {

			// The workspace must be set before this is called, and each path is the workspace plus
			// a separator plus the constant's name.
			DEFAULTINCOMINGDIRECTORY = new File(DataPool.workspace.getAbsolutePath()
					+File.separator
					+CM2_CONSTANTS.IO.DEFAULT_INCOMING_DIRECTORY);

			DEFAULTPDBDIRECTORY = new File(DataPool.workspace.getAbsolutePath()
					+File.separator
					+CM2_CONSTANTS.IO.DEFAULT_PDB_DIRECTORY);

			DEFAULTMEMBRANEDIRECTORY = new File(DataPool.workspace.getAbsolutePath()
					+File.separator
					+CM2_CONSTANTS.IO.DEFAULT_MEMBRANE_DIRECTORY);

			DEFAULTDBDIRECTORY = new File(DataPool.workspace.getAbsolutePath()
					+File.separator
					+CM2_CONSTANTS.IO.DEFAULT_DB_DIRECTORY);

			Default_DB_File = new File(DataPool.workspace.getAbsolutePath()
					+File.separator
					+CM2_CONSTANTS.IO.DEFAULT_DATABASE);
		}
	}
	
	public static class AtomValues {

		/**
		 * masses of the atoms
		 */
		private static Hashtable<String, Float> massValues = new Hashtable<String, Float>();

		/**
		 * Radii of the atoms
		 * x = covalent
		 * y = van-der-Waals
		 */
		public static Hashtable<String, Vector2f> radii = new Hashtable<String, Vector2f>();
		
		/**
		 * Colors of the atoms
		 */
		private static Hashtable<String, Color> colors = new Hashtable<String, Color>();
		
		/**
		 * The biggest Covalent radius for measuring atom distances.
		 */
		public static float biggestCovalentRadius = 0;
		
		/**
		 * The biggest van der Waals radius for measuring atom distances.
		 */
		public static float biggestVanDerWaalsRadius = 0;

		/**
		 * Liest die Atom-Informationen aus einer Datei
		 */
		public static void load() throws Exception {
			// The first two lines of the file are taken as header and are never parsed.
			BufferedReader br = new BufferedReader(new FileReader(CM2_CONSTANTS.IO.UAMU_FILE));
			// Header skip
			br.readLine();
			br.readLine();

			String line = "";
			String[] s2, rgb;
			while ((line = br.readLine()) != null) {

				try {
					s2 = line.split(":");
					// Only lines with exactly four colon-separated fields are used. Every other
					// line, and any line whose mass fails to parse, is skipped silently by the
					// outer catch.
					if (s2.length == 4) {
						String key = s2[0].trim().toUpperCase();
						// The key is trimmed and upper-cased, and a decimal comma is accepted. For
						// example, a mass of "12,011" is stored as 12.011f.
						massValues.put(key, Float
								.parseFloat(s2[1].trim().replaceAll(",", ".")));
						try {
							rgb = s2[2].trim().split(",");
							// The color field must be "r,g,b" with integers from 0 to 255. If it
							// is missing or out of range, Color or the parser throws. The atom
							// then keeps its mass but has no color, and getColor falls back for
							// it.
							Color color = new Color(Integer.parseInt(rgb[0]),
									Integer.parseInt(rgb[1]), Integer
											.parseInt(rgb[2]));
							colors.put(key, color);
						} catch (Throwable t) {
							// entries without a valid color are kept without one
						}
						// This runs once for every accepted line and scans the whole radii table
						// each time. The maxima only ever grow, so after loading they hold the
						// largest covalent and van der Waals radius in the table. If no line has
						// four fields, the radii are never fed and both maxima stay 0.
						CM2_CONSTANTS.ATOMVALUES.feedWithRadii(radii);
						Enumeration<Vector2f> en = radii.elements();
						while (en.hasMoreElements()) {
							Vector2f info = en.nextElement();
							biggestCovalentRadius = Math.max(
									biggestCovalentRadius, info.x);
							biggestVanDerWaalsRadius = Math.max(
									biggestVanDerWaalsRadius, info.y);
						}
				}

				} catch (Throwable e) {
					
				}
			}
			br.close();
		}

		/**
		 * Gibt den Massenwert eines Atoms aus
		 * 
		 */
		public static float getMassValue(String key) {
			Float f = massValues.get(key);
			if (f != null) {
				return f.floatValue();
			}
			// try to interpret the atom name:
			// filter out all numbers and then try again
			for (int i = 0; i < 10; i++) {
				key = key.replaceAll(i+"", "");
			}
			f = massValues.get(key);
			if (f != null) {
				return f.floatValue();
			}
			// fall back to the element name derived from the atom name
			String properKey = Cm2_Toolkit.convertAtomNameToElementName(key);
			if (properKey == null) {
				return 0;
			}
			f = massValues.get(properKey);
			if (f == null) {
				return 0;
			}
			return f.floatValue();
		}
		
		/**
		 * Gibt den Farbwert eines Atoms aus
		 * 
		 */
		public static Color getColor(String key) {
			Color c = colors.get(key);
			if (c != null) {
				return c;
			}
			// Unknown atom names with no element mapping are drawn black.
			String properKey = Cm2_Toolkit.convertAtomNameToElementName(key);
			if (properKey == null) {
				return Color.black;
			}
			c = colors.get(properKey);
			if (c == null) {
				return Color.black;
			}
			return c;
		}

		/**
		 * Berechnet die Molekülmasse eines Moleküls ohne CG-Beads
		 * 
		 */
		public static float calculateAtomicMass(Molecule_3D mol) {
			float mass = 0f;
			// The two false arguments select the atoms that are counted, and unknown elements add 0.
			Atom_3D[] atoms = mol.getAtoms(false, false);
			for (int i = 0; i < atoms.length; i++) {
				mass += atoms[i].massValue;
			}
			return mass;
		}

		private static Vector2f getRadii(String key) {
			Vector2f info = radii.get(key);
			return info;
		}
		
		/**
		 * Returns the covalent radius of an atom.  Returns 0.6 for undefined atoms.
		 * 
		 * 
		 * @param key identifier of the atom (by chemical element name)
		 * @return the covalent radius of that atom
		 */
		public static float getCovalentRadius(String key) {
			Vector2f info = getRadii(key);
			// A stored radius of 0 counts as undefined, just like a missing entry.
			if (info == null || info.x == 0f) {
				return 0.6f;
			}
			return info.x;
		}
		
		/**
		 * Returns the van den Waals radius of an atom.  Returns 1.5 for undefined atoms.
		 * 
		 * 
		 * @param key identifier of the atom (by chemical element name)
		 * @return the van den Waals radius of that atom
		 */
		public static float getVanDerWaalsRadius(String key) {
			Vector2f info = getRadii(key);
			if (info == null || info.y == 0f) {
				return 1.5f;
			}
			return info.y;
		}
		
		/**
		 * @return String array of all present "types" of the atom, sorted in 
		 * alphabetical order. Atoms of this type can be marked by one click in the GUI.
		 */
		public static String[] getAllAtomTypesOfMembraneModelSorted() {
			// The radii keys are added even when no atom in the model uses them. Duplicates
			// collapse in the table, and null or empty names are left out of the sorted result.
			Hashtable<String, String> hash = new Hashtable<String, String>();
			Enumeration<String> en = radii.keys();
			while (en.hasMoreElements()) {
				String s = en.nextElement();
				hash.put(s, "");
			}
			MembraneModel model = DataPool.getMembraneModel();
			// The example lipids on both sides are searched along with the molecules placed in the
			// membrane.
			Molecule_3D[] mols = model.getAllMoleculesInMembrane();
			Vector<Molecule_3D> search = new Vector<Molecule_3D>();
			for (int i = 0; i <mols.length; i++) {
				search.addElement(mols[i]);
			}
			for (int i = 0; i <model.getExampleLipidsCountExtra(); i++) {
				search.addElement(model.getExampleLipidAtExtra(i));
			}
			for (int i = 0; i <model.getExampleLipidsCountIntra(); i++) {
				search.addElement(model.getExampleLipidAtIntra(i));
			}
			for (int i = 0; i < search.size(); i++) {
				Atom_3D[] atoms = search.get(i).atoms;
				for (int j = 0; j < atoms.length; j++) {
					hash.put(atoms[j].name, "");
				}
			}
			Vector<String> ret = new Vector<String>();
			Enumeration<String> en2 = hash.keys();
			while (en2.hasMoreElements()) {
				String s = en2.nextElement();
				if (s!=null && s.length()>0)
					ret.addElement(s);
			}
			String[] retval = ret.toArray(new String[0]);
			Arrays.sort(retval);
			return retval;
		}
		
		/**
		 * @return String array of all present "types" of Particle IDs, sorted in 
		 * alphabetical order. Particles of this type can be marked by one click in the GUI.
		 */
		public static String[] getAllParticleIDsOfMembraneModelSorted() {
			Hashtable<String, String> hash = new Hashtable<String, String>();
			MembraneModel model = DataPool.getMembraneModel();
			Molecule_3D[] mols = model.getAllMoleculesInMembrane();
			Vector<Molecule_3D> search = new Vector<Molecule_3D>();
			for (int i = 0; i <mols.length; i++) {
				search.addElement(mols[i]);
			}
			for (int i = 0; i <model.getExampleLipidsCountExtra(); i++) {
				search.addElement(model.getExampleLipidAtExtra(i));
			}
			for (int i = 0; i <model.getExampleLipidsCountIntra(); i++) {
				search.addElement(model.getExampleLipidAtIntra(i));
			}
			for (int i = 0; i < search.size(); i++) {
				// Only the current coarse-grained particles of each molecule are collected.
				Particle[] ps = search.get(i).currentCGParticles.toArray(new Particle[0]);
				for (int j = 0; j < ps.length; j++) {
					hash.put(ps[j].particleIdentifier, "");
				}
			}
			Vector<String> ret = new Vector<String>();
			Enumeration<String> en2 = hash.keys();
			while (en2.hasMoreElements()) {
				String s = en2.nextElement();
				if (s!=null && s.length()>0)
					ret.addElement(s);
			}
			String[] retval = ret.toArray(new String[0]);
			Arrays.sort(retval);
			return retval;
		}
		
		/**
		 * @return String array of all present "elements" of the atom, sorted in 
		 * alphabetical order. Atoms of this element can be marked by one click in the GUI.
		 */
		public static String[] getAllElementsOfMembraneModelSorted() {
			Hashtable<String, String> hash = new Hashtable<String, String>();
			MembraneModel model = DataPool.getMembraneModel();
			Molecule_3D[] mols = model.getAllMoleculesInMembrane();
			Vector<Molecule_3D> search = new Vector<Molecule_3D>();
			for (int i = 0; i <mols.length; i++) {
				search.addElement(mols[i]);
			}
			for (int i = 0; i <model.getExampleLipidsCountExtra(); i++) {
				search.addElement(model.getExampleLipidAtExtra(i));
			}
			for (int i = 0; i <model.getExampleLipidsCountIntra(); i++) {
				search.addElement(model.getExampleLipidAtIntra(i));
			}
			for (int i = 0; i < search.size(); i++) {
				Atom_3D[] ps = search.get(i).atoms;
				for (int j = 0; j < ps.length; j++) {
					// This collects element fields rather than atom names, so atoms named
					// differently but of the same element appear once.
					hash.put(ps[j].element, "");
				}
			}
			Vector<String> ret = new Vector<String>();
			Enumeration<String> en2 = hash.keys();
			while (en2.hasMoreElements()) {
				String s = en2.nextElement();
				if (s!=null && s.length()>0) {
					ret.addElement(s);
				}
			}
			String[] retval = ret.toArray(new String[0]);
			Arrays.sort(retval);
			return retval;
		}
	}
	
	/**
	 * Gets the raw data of a PDB file which has been inserted before or null if 
	 * there is no dataset with the name. Data is mixture of at least TERs, ENDMDLs
	 * and Atom Records interpreted as Strings.
	 * No relative Paths - only absolute filenames allowed.
	 */
	public static String[] getRawPdbData(String key) {
		// A key that is not found is retried in a form with "/" separators.
		String[] rawPdbDataContent = rawPdbData.get(key);
		if (rawPdbDataContent == null) {
			// try to find the opposite for linux separators
			// for a full path that contains "/" and "\", we can't differentiate and convert 
			// Unix to Windows or Windows to Linux.
			String linuxFormattedKey = key.replace(File.separator, "/").substring(key.indexOf(File.separator));
			rawPdbDataContent = rawPdbData.get(linuxFormattedKey);
			if (rawPdbDataContent != null) {
				// A hit under the other key is stored again under the key that was asked for, so
				// the next lookup with the same key finds it directly.
				storeRawPdbData(key, rawPdbDataContent);
			}else {
				// Only a key that contains both separators is reduced to the bare file name after
				// its last "/". For example, "C:\data/lipids/x.pdb" is looked up as "x.pdb".
				if (key.contains("/") && key.contains("\\")) {
					//Try to make a pure filename
					String windowsFormattedKey = key.substring(key.lastIndexOf("/") + 1);
					rawPdbDataContent = rawPdbData.get(windowsFormattedKey);
					if (rawPdbDataContent != null) {
						storeRawPdbData(key, rawPdbDataContent);
					}
				}
			}
		}
		return rawPdbDataContent;
	}
	
	/**
	 * Stores the raw data of a PDB file for later use or null in order to remove it. 
	 * Overwrites any old entry with the same name
	 * No relative Paths - only absolute filenames allowed
	 */
	public static void storeRawPdbData(String key, String[] contents) {
		// Hashtable rejects null values, so a null content is turned into a removal rather than a
		// put.
		if (contents==null) {
			rawPdbData.remove(key);
		}else {
			rawPdbData.put(key, contents);
		}
	}
	
	/**
	 * Removes Files from RawData, where no Molecules are in the Engine that stores them. Call 
	 * in order to save RAM.
	 */
	public static void cleanUpRawData() {
		// The keys are removed while their enumeration is still running. This works because a
		// Hashtable enumeration does not fail fast, so removing entries does not throw
		// ConcurrentModificationException. Any key that no molecule in the current model uses by
		// its absolute path is dropped.
		MembraneModel model = getMembraneModel();
		Enumeration<String> en = rawPdbData.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			if (!model.containsMoleculeWithAbsoluteFilepath(key)) {
				rawPdbData.remove(key);
			}
		}
	}
	
	/**
	 * set the current layer. New Lipids are added to this layer
	 */
	public static void setSelectedLayer(int selectedLayer) {
		currentLayerId = selectedLayer;
	}
	
	/**
	 * @return the Layer that Lipids may be added to
	 */
	public static Layer getCurrentLayer() {
		MembraneModel model = getMembraneModel();
		// The layer is found by its id, not by its index. If no layer has the selected id, for
		// example after that layer was removed, null is returned.
		for (int i = 0; i < model.getLayerCount(); i++) {
			if (model.getLayer(i).getLayerId()==currentLayerId) {
				return model.getLayer(i);
			}
		}
		return null;
	}
	
	/**
	 * @return the height of the selected Layer.
	 */
	public static float getCurrentLayerHeight() {
		Layer layer = getCurrentLayer();
		// With no matching layer, the height reported is 0.
		if (layer == null) {
			return 0f;
		}
		return layer.getYHeight();
	}
	
	/**
	 * @return The ID of the currently selected Layer, or 0 if no layer is selected.
	 */
	public static int getCurrentLayerID() {
		Layer layer = getCurrentLayer();
		if (layer == null) {
			return 0;
		}
		return layer.getLayerId();
	}
}
