package org.lorneren.cm2.constants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JProgressBar;

import org.lorneren.cm2.io.Compatibility;
import org.lorneren.cm2.io.FileIOHandler;
import org.jogamp.vecmath.Vector2f;

/**
 * The constants necessary inside the program
 * 
 * The field declaration is mostly self-explanatory.
 */
public class CM2_CONSTANTS {

	/**
	 * General information about the program
	 */
	public static class GENERAL {
		public static final String NAME_OF_THIS_PROGRAM = "LorneRen MembraneEditor";
		public static final String SHORT_NAME_OF_THIS_PROGRAM = "CmME";
		public static final String VERSION = "Version 2.2.2_3beta02";
		public static final String STANDARD_EDITION_NAME = "Standard";
		public static final String DEVELOPER_EDITION_NAME = "Developer";
		public static final String STANDALONE_NAME = "(Standalone)";
		public static final String WEBSTART_NAME = "(Webstart)";
		public static final String CM2_HOMEPAGE = "http://homepage.example";
		public static final String COPYRIGHT = "Copyright (C) 2005-2020 The LorneRen 2 Development Team\n"
				+ "Alex Example, Sam Sample et al.,\n" + "Sample Institute, Example Academy\n"
				+ "Released under GNU GENERAL PUBLIC LICENSE 3 (GPL3)";
		public static final String OTHERNOTES = "Includes some external source code and packages from other projects.\n" + "For a detailed list and/or the complete GPL3 license just click the button below.";
	}
	
	/**
	 * Constants to control and give structure to the forms and GUI elements.
	 */
	public static class GUI_SETTINGS_AND_CONTROLS {
		/**
		 * javac inlines this and every other static final primitive or String set from a constant
		 * expression into each class that reads it. A changed value only takes effect in classes
		 * that are recompiled as well.
		 */
		public static final boolean DEVELOPER_EDITION = true; //used to include the NEW plugins and the sumixer Plugin framework
		public static final double MAIN_FRAME_SCALE = 1; //scale main frame dimension with
		public static final double PDBSEARCH_FRAME_SCALE = 0.75; //scale pdb search frame dimension with
		public static final double HELP_FRAME_SCALE = 0.85; //scale help frame dimension with
		public static final int MAX_PDB_SEARCH_HISTORY_SIZE = 15;
		public static final Double STANDARD_MULTILAYER_Y_TRANSLATION = 100.0;
		public static final Double STANDARD_MULTILAYERY_MOLECULE_HEIGHT = 100.0;
		public static final int MAX_QUICKLOAD_HISTORY_SIZE = 4; // the number of recently accessed files
		public static final int DND_TIMER_COUNTDOWN = 800; // time in ms until a drag and drop action is accepted
		public static final int MIDDLE_BUTTON_MODIFIER = 17; //the mouse modifier used for the middle button
		public static final int RIGHT_BUTTON_MODIFIER = 18; //the mouse modifier used for the right button
		/**
		 * This is evaluated once, when this nested class is first loaded. It takes the progress
		 * bar foreground of the look and feel active at that moment, and a look and feel installed
		 * later does not change it.
		 */
		public static final Color ALT_TEXT_COLOR = (new JProgressBar()).getForeground().darker(); // the font color for additional elements i.e. headlines
		/**
		 * "Courier" is requested by family name. If the platform lacks it, AWT substitutes a
		 * default font.
		 */
		public static final Font FONT_PDB_TEXTFIELDS = new Font("Courier", Font.PLAIN, 14); // the font for the Pdb file elements i.e. text fields, lists etc.
		public static final boolean SHOW_UI_BACKGROUND = true; //if true the background on which all UI elements reside is included
	}
	
	/**
	 * Constants to control the behaviour of the threads
	 */
	public static class THREADS {
		/**
		 * Thread priorities span Thread.MIN_PRIORITY 1 to MAX_PRIORITY 10, with NORM_PRIORITY 5.
		 * Search threads run lowest, membrane loading and lipid filling run in the middle, and
		 * generation runs at the top.
		 */
		public static final int PRIORITY_SEARCH_THREAD = Thread.MIN_PRIORITY; // the priority for the threads concerned with the database/search (LOW)
		public static final int PRIORITY_LOAD_MEMBRANE_THREAD = Thread.NORM_PRIORITY; // the priority for the membrane loading thread (NORM)
		/**
		 * NORM_PRIORITY * 2 is 5 * 2 = 10, which equals Thread.MAX_PRIORITY. Any larger factor
		 * would leave the allowed range, and Thread.setPriority would throw
		 * IllegalArgumentException.
		 */
		public static final int PRIORITY_GENERATE_MEMBRANE_THREAD = Thread.NORM_PRIORITY * 2; // the priority for the membrane generating thread (HIGH)
		public static final int PRIORITY_LIPID_FILLING_ALGORITHMS = Thread.NORM_PRIORITY; // the priority for the LIPID_FILLING algorithm threads
	}
	
	/**
	 * Various constants for the IO
	 */
	public static class IO {
		public static final boolean DO_BORDER_CHECK_WHEN_LOADING = false; //check all the atoms at loading if they are within the borders ...
		/**
		 * FileIOHandler.home is joined to "cm2settings" without a separator. These paths only lie
		 * inside that directory when home already ends with one, and the same holds for every
		 * other home-based path in this file.
		 */
		public static final File CONFIG_FILE = new File(FileIOHandler.home + "cm2settings" + File.separator + "config.xml");
		public static final File PLUGIN_FILE = new File(FileIOHandler.home+"cm2settings"+File.separator
				+"plugins.txt");
		/**
		 * This path is relative to the working directory, not to FileIOHandler.home. The same is
		 * true of the bare directory and temp file names below.
		 */
		public static final File DEFAULT_DATABASE = new File("Local_Database" + File.separator + "DefaultDataBase.xml");
		/**
		 * Unlike the other settings files, this one is made absolute once, when the class loads.
		 * If home is relative, it is resolved against the working directory at that moment.
		 */
		public static final File ENTRIES_FILE = new File(FileIOHandler.home + "cm2settings" + 
				File.separator + "rcsb_entries.idx").getAbsoluteFile();
		public static final File UAMU_FILE = new File(FileIOHandler.home + "cm2settings" + 
				File.separator + "unified_atomic_mass_units.txt");
		public static final File LAYOUT_FILE = new File(FileIOHandler.home + "cm2settings" + 
				File.separator + "layout.bin");
		/**
		 * The name is fixed, so two instances started in the same working directory use the same
		 * temporary file.
		 */
		public static final File TEMP_MEMBRANE_FILE = new File("tempfile.pdb");
		public static final File TEMP_APLVORO_FILE = new File("tempfile.aplvoro");
		public final static String OPM_FILENAME_ADDON = "_OPM";
		public static final boolean OPM_DUMMY_LAYERS_IN_PDBEXPORT = false; //if true the dummy layers will be included in the PDB files
		//links
		public static final String DEFAULT_DOWNLOAD_LINK = "http://www.rcsb.org/pdb/files/#PDBCODE#.pdb";
		public static final String DEFAULT_OPM_DOWNLOAD_LINK = "http://opm.phar.umich.edu/pdb/#PDBCODE#.pdb";
		public static final String DEFAULT_SEARCH_ENTRIES_LINK = "ftp://ftp.wwpdb.org/pub/pdb/derived_data/index/entries.idx";
		
		public static final String DEFAULT_PREVIEW_IMAGE_LINK = "http://www.rcsb.org/pdb/images/#PDBCODE#_bio_r_250.jpg";
		public static final String DEFAULT_RCSB_SITE_LINK = "http://www.rcsb.org/pdb/explore/explore.do?structureId=#PDBCODE#";
		public static final String HTTP_TEST_LINK = "http://www.rcsb.org";
		public static final String FTP_TEST_LINK = "ftp://ftp.rcsb.org";
		/**
		 * This is the command line for a separate Jmol process, and -Xmx512m limits that process's
		 * heap to 512 MB.
		 */
		public static final String DEFAULT_JMOL_EXECUTION_LINK = "java -jar -Xmx512m \"" + FileIOHandler.home + "jmol" + File.separator + "Jmol.jar\"";
		
		/**
		 * There is no default APL@Voro command, so anything reading this field gets null and has
		 * to handle it.
		 */
		public static final String DEFAULT_APLVORO_EXECUTION_LINK = null;
		public static final File DEFAULT_DB_DIRECTORY = new File("Local_Database");
		public static final File DEFAULT_MEMBRANE_DIRECTORY = new File("Membrane_Files");
		public static final File DEFAULT_PDB_DIRECTORY = new File("Pdb_Files");
		public static final File DEFAULT_INCOMING_DIRECTORY = new File("Pdb_Files"+File.separator+"User_Files");
		public static final File TEMP_DIRECTORY = new File(FileIOHandler.home + "temp");
		public static final File DEFAULT_ALGORITHM_DIRECTORY = new File("Cm2_MembranePackingAlgorithms");
		public static final File ALGORITHM_SETTINGS = new File("Algorithm_Settings");
		/**
		 * Parentheses are regular expression metacharacters. Splitting on this separator with
		 * String.split therefore needs it quoted, for example with Pattern.quote.
		 */
		public static final String RAWDATA_SEPERATOR = "(SPRT)";
		public static final File MOLECULE_PROFILES_DIR = new File("Pdb_Profiles");
		/**
		 * The known compatibilities, ordered by name
		 */
		public static Compatibility[] INCLUDED_COMPATIBILITIES = new Compatibility[]{
			new Amira(),
			new APLVoro(),
			new Chimera(), //requires first non-header atom serial number '1'
			new Gromacs(), //requires atom serial ranges to restart with 0
			new ICMBrowser(), //may have problems with multiple layers
			new Jmol(),
			new MembraneEditor(),
			new MOE(),
			new PyMOL(),
			new Swiss(), //for larger membranes there are problems
			new ViewerLite(),
			new VMD()
		};
	}
	
	/**
	 * Constants to control the allowed membrane sizes
	 */
	public static class MEMBRANE_SIZES {
		/**
		 * Membrane sizes are bounded from 20 to 10000, and the default of 200 by 200 lies inside
		 * that range.
		 */
		public static final int MAX_SIZE_OF_MEMBRANE = 10000;
		public static final int MIN_SIZE_OF_MEMBRANE = 20;
		public static final Dimension DEFAULT_SIZE_OF_MEMBRANE = new Dimension(200,200);
		/**
		 * 99999 is the largest number the five-column atom serial field of the PDB format can
		 * hold.
		 */
		public static final int MAX_ATOMS_FOR_PROPER_SECONDARY_STRUCTURE = 99999;
		public static final float MAX_Y_TRANSLATION = 10000;
		/**
		 * The allowed Y translation is asymmetric, from -1000 up to 10000.
		 */
		public static final float MIN_Y_TRANSLATION = -1000;
	}
	
	/**
	 * defaults for molecules
	 */
	public static class MOLECULE_DEFAULTS {
		public static final Color DEFAULT_PROTEIN_COLOR = new Color(230, 245, 230);
		public static final Color DEFAULT_LIPID_COLOR = new Color(245, 230, 230);
		public static final Color HIGLIGHTING_COLOR_BRIGHT = new Color(50, 50, 150);
		public static final Color HIGLIGHTING_COLOR_DARK = new Color(200, 200, 255);
	}
	
	/**
	 * ICONS and images
	 */
	public static class IMAGES_AND_ICONS {
		public static final File ICONS_PARENT = new File(FileIOHandler.home+"cm2images"+File.separator+"Icons");
		/**
		 * This differs from ICONS_PARENT only in the case of "icons". On case-insensitive file
		 * systems, both name the same directory.
		 */
		public static final File ICONS_PARENT_CM2_1 = new File(FileIOHandler.home+"cm2images"+File.separator+"icons");
		
		public static final String[] STARTUP_IMAGES = {
			FileIOHandler.home+"cm2images"+File.separator+"Init1.JPG",
			FileIOHandler.home+"cm2images"+File.separator+"Init2.JPG",
			FileIOHandler.home+"cm2images"+File.separator+"Init3.JPG"
		};
		
		/**
		 * The array is sized from STARTUP_IMAGES, giving one color per startup image, so that
		 * array must stay declared above this line. Every entry is null until something assigns
		 * it.
		 */
		public static final Color[] STARTUP_DIALOG_TEXT_FOREGROUND = new Color[STARTUP_IMAGES.length];
		
	}
	
	/**
	 * Constants to control the j3d view
	 */
	public static class J3D {
		//atom performance mode
		public static final boolean ATOM_PERFORMANCE_MODE = false;
		//if true allows the program to run offline i.e. without internet access and usage
		public static final boolean VISUALIZATION_OFFLINE_MODE = false;
		
		//the scale
		public static final float J3D_ANGSTROM_SCALE = 0.01f;
		//the minimum precision of spheres
		public static final int DETAIL_MIN_PRECISION = 4;
		//the multiplier for the precision based on the zoom factor
		public static final int DETAIL_PRECISION_MODIFIER = 8;
		//the ambient light brightness (0-1)
		public static final float DETAIL_AMBIENT_LIGHT = 0.8f;
		//shininess of proteins (0-20)
		public static final int DETAIL_SHININESS_PROTEINS = 5;
		//shininess of lipids (0-20)
		public static final int DETAIL_SHININESS_LIPIDS = 10;
		//the polygon mode, 2 fills the polygons
		public static final int DETAIL_POLYGON_MODE = 2;
		//motion sensitivity
		public static final float MOUSE_SENSITIVITY = 1.0f;
		//the default number of vertices for imported meshes
		public static final int DETAIL_DEFAULTVERTICES = 10;
		//the color for microdomains of a layer
		public static final Color DEFAULTMICRODOMAINCOLOR = Color.LIGHT_GRAY;
		//if true the background just displays the chosen background color
		public static final boolean VIEW_UNIFORM_BACKGROUND = false;
		//if true the view uses parallel prespective
		public static final boolean VIEW_PARALLEL_PROJECTION = false;
		//if true all multilayers are displayed
		public static final boolean VIEW_ALL_MULTILAYERS = false;
		//the clip policies for front and back clip
		public static int VIEW_FRONT_CLIP_POLICY = 2;
		public static int VIEW_BACK_CLIP_POLICY = 2;
		/**
		 * Unlike most settings here, the clip policies and distances are not final and can change
		 * at run time. Parallel projection has its own back clip distance of 200, against 50 for
		 * perspective.
		 */
		public static double VIEW_FRONT_CLIP_DISTANCE = 0.01;
		public static double VIEW_BACK_CLIP_DISTANCE = 50f;
		public static double VIEW_BACK_CLIP_DISTANCE_PARALLEL = 200f;
		//if true the view will use antialisasing at rendering to gain smoother edges
		public static final boolean VIEW_ANTIALIASING = false;
		//stereo view mode
		public static int STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_LEFT = 0;
		public static int STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_RIGHT = 1;
		public static int STEREO_VIEW_MODE__OVER_UNDER__TOP_LEFT = 2;
		public static int STEREO_VIEW_MODE__OVER_UNDER__TOP_RIGHT = 3;
		/**
		 * STANDARD copies the value at class initialisation. These fields are not final, so a
		 * later change to the mode field does not update STANDARD. The groups use 0 to 3, 20 and
		 * 21, and 30 and 31, so values from different groups never coincide.
		 */
		public static int STEREO_VIEW_MODE__STANDARD = STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_LEFT;
		//stereo view mode scaling
		public static int STEREO_VIEW_MODE_SCALING__NORMAL = 20;
		public static int STEREO_VIEW_MODE_SCALING__DOUBLE = 21;
		/**
		 * This copies the value of STEREO_VIEW_MODE_SCALING__DOUBLE, 21, once at class
		 * initialisation.
		 */
		public static int STEREO_VIEW_MODE_SCALING__STANDARD = STEREO_VIEW_MODE_SCALING__DOUBLE;
		//stereo view mode autofocussing
		public static int STEREO_VIEW_MODE_AUTOFOCUS__FIX = 30;
		public static int STEREO_VIEW_MODE_AUTOFOCUS__AUTO = 31;
		/**
		 * This copies the value of STEREO_VIEW_MODE_AUTOFOCUS__AUTO, 31, once at class
		 * initialisation.
		 */
		public static int STEREO_VIEW_MODE_AUTOFOCUS__STANDARD = STEREO_VIEW_MODE_AUTOFOCUS__AUTO;
		public static final boolean STEREO_VIEW_DISTANCE_SCALING = true; // The scaling for distances in stereo view mode
		public static final double STEREO_VIEW_DISTANCE_SCALE_MAX = 6.0; // The maximum value for a distance scaling
		/**
		 * Distance scaling runs symmetrically from -6.0 to 6.0, and the standard value of 1.0 lies
		 * inside that range.
		 */
		public static final double STEREO_VIEW_DISTANCE_SCALE_MIN = - 6.0; // The minimum value for a distance scaling
		public static final double STEREO_VIEW_DISTANCE_SCALE_STANDARD = 1.0; // The standard value for a distance scaling
		//performance option for the stereo view
		public static final boolean STEREOSCOPIC_3D_PERFORMANCE_MODE = false;
		public static final boolean STEREOSCOPIC_3D_UPDATE_FOCUS = false;
		public static final boolean STEREOSCOPIC_3D_QUAD_MODE_PREFERRED = false;
		//the scaling for the stereo view comfort
		public static final int STEREOVIEW_MIN = 0;
		public static final int STEREOVIEW_MAX = 50;
		/**
		 * The default of 5 must stay within STEREOVIEW_MIN and STEREOVIEW_MAX, which is 0 to 50.
		 */
		public static final int STEREOVIEW_DEFAULT = 5;
		public static final double STEREOVIEW_SCALE = 1000.0;
		//if true the transitions are directly applied without smoothing
		public static final boolean FAST_TRANSITIONS = true;

		//if true then the performance policy will try to guess the best mode itself
		public static final boolean PPE_AUTOMATIC = true;
		//the critical number of atoms to switch to overview mode in case of performance issues
		public static final int CRITICAL_ATOM_COUNT = 200000;
		
		//the colors of the coordinate bars
		public static final Color COLOR_COORDINATEBARS_DARK = new Color(200, 205, 200);
		public static final Color COLOR_COORDINATEBARS_BRIGHT = new Color(40, 75, 45);
		
		public static final Color COLOR_COORDINATEBARS_DARK_WET = new Color(170, 180, 220);
		public static final Color COLOR_COORDINATEBARS_BRIGHT_WET = new Color(40, 45, 130);
		
		
		
	}
	
	/**
	 * The debug constants control the logging system
	 */
	public static class DEBUG {
		public static final boolean REDIRECT_ERRORS_TO_LOGFILE = false;
		public static final boolean PRINTOUT_JMOL_LOGS = false;
		public static final boolean READ_HELPFILES_DIRECTLY_FROM_MAIN_FOLDER = false; //read the help files directly from the main folder
	}
	
	/**
	 * Constants that fit nowhere else
	 */
	public static class MISC {
		public static final int RETRIES_AT_RANDOM_PROTEIN_PLACING = 200;
		public static final boolean ALLOW_ATOM_MODE = true;
		public static final boolean ALLOW_MULTIPLE_ENTRIES_IN_DB = false;
		/**
		 * 0 is a sentinel for automatic selection, so it must be replaced before it is used as a
		 * divisor. Integer division by 0 throws ArithmeticException.
		 */
		public static final int LIPID_PERCENTAGE_DIVISOR = 0; //use 0 for auto, else: for overview mode select a higher value, enhances quality of overview with increasing numbers of atoms on acceptable levels
		public static final boolean COMPUTE_ABSOLUTE_VALUES = false; //improves mathematical accuracy by special transformations - computational very exhausting
	}
	
	/**
	 * the included algorithms
	 */
	public static class ALGORITHMS {
		//full class names of the included membrane packing algorithms
		public static final String[] INCLUDED_ALGORITHMS = {
			"org.lorneren.cm2.membranepackingalgorithms.AdvancedRandomPlacing",
			"org.lorneren.cm2.membranepackingalgorithms.atomlevelminimizer.Atom_Level_Minimizer",
			"org.lorneren.cm2.membranepackingalgorithms.Distributor",
			"org.lorneren.cm2.membranepackingalgorithms.IntersectionDeleter",
			"org.lorneren.cm2.membranepackingalgorithms.LinearPlacing",
			"org.lorneren.cm2.membranepackingalgorithms.MembraneShifter",
			"org.lorneren.cm2.membranepackingalgorithms.RandomPlacing",
			"org.lorneren.cm2.membranepackingalgorithms.SimulatedAnnealing",
			"org.lorneren.cm2.membranepackingalgorithms.TheWandererRookie",
			"org.lorneren.cm2.membranepackingalgorithms.VesicleBuilder",
		};
		public static final boolean DEFAULT_START_IN_BACKGROUND = false;
		public static final boolean DEFAULT_SHOW_PROTOCOL = false;
		public static final boolean DEFAULT_UNIQUE_RANDOM = false;
		public static final long DEFAULT_UNIQUE_RANDOM_SEED = 0L;
	}
	
	/**
	 * Constants to hold default atom values
	 */
	public static class ATOMVALUES {
		public static final float DEFAULT_COVALENT_RADIUS = 0.6f;
		public static final float DEFAULT_VANDERWAALS_RADIUS = 1.5f;
		/**
		 * Writes one entry per upper case element symbol into the given table. x holds the
		 * covalent radius and y the van der Waals radius, as the parameter name orders them.
		 * Existing entries for these keys are replaced and other keys are kept. A null table
		 * throws NullPointerException. Lookups must use upper case symbols, since "Ca" or "ca"
		 * find nothing.
		 */
		public static void feedWithRadii(Hashtable<String, Vector2f> covNVDW) {
			covNVDW.put("H", new Vector2f(0.32f, 1.2f));
			covNVDW.put("C", new Vector2f(0.72f, 1.7f));
			covNVDW.put("N", new Vector2f(0.68f, 1.55f));
			covNVDW.put("O", new Vector2f(0.68f, 1.52f));
			covNVDW.put("P", new Vector2f(1.036f, 1.8f));
			covNVDW.put("S", new Vector2f(1.02f, 1.8f));
			// CA and CD are element symbols here. In the atom name columns of the PDB format, CA
			// and CD also name carbon atoms, so lookups must use the element and not the atom
			// name.
			covNVDW.put("CA", new Vector2f(1.76f, 2.31f));
			covNVDW.put("ZN", new Vector2f(1.22f, 1.39f));
			covNVDW.put("CD", new Vector2f(1.44f, 1.58f));
			covNVDW.put("I", new Vector2f(1.4f, 1.98f));
			covNVDW.put("CL", new Vector2f(1.02f, 1.75f));
			covNVDW.put("F", new Vector2f(0.71f, 1.47f));
			covNVDW.put("SE", new Vector2f(1.2f, 1.9f));
		}
	}

	/**
	 * Constants to control the rendermode of the viewer
	 */
	public static class RENDERMODE {
		/**
		 * The render modes are consecutive ints from 0 to 4, and each mode needs a value distinct
		 * from the others.
		 */
		public static final int RENDER_MODE_POLYGON = 0;
		public static final int RENDER_MODE_COVALENT = 1;
		public static final int RENDER_MODE_VAN_DER_WAALS = 2;
		public static final int RENDER_MODE_COLORED_STICKS = 3;
		public static final int RENDER_MODE_BALLS_N_STICKS = 4;
	}
	
	// private inner classes for compatibilities
	// CAVE!! Do not change information here without doublechecks
	
	/**
	 * Representation for revealed Amira information
	 */
	private static class Amira extends Compatibility {
		@Override public String getApplicationName() {
			return "amira (Visage Imaging)";
		}
		/**
		 * Every override in these classes returns a boxed Boolean or Integer, so null is a third
		 * answer distinct from false or 0. Unboxing a result without a null check throws
		 * NullPointerException. Amira answers null to every question and only supplies a remark.
		 */
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return "No restrictions known";
		}
	}
	/**
	 * Representation for revealed APL@Voro information
	 */
	private static class APLVoro extends Compatibility {
		@Override public String getApplicationName() {
			return "APL@Voro";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return true;
		}
		@Override public Boolean atomserials_All99999() {
			return false;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			// 0 is an explicit answer here, unlike the null that most other applications return
			// for shiftXZ.
			return 0;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return true;
		}
		@Override public Boolean swapYZ() {
			return true;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return null;
		}
	}
	
	/**
	 * Representation for revealed Chimera information
	 */
	private static class Chimera extends Compatibility {
		@Override public String getApplicationName() {
			return "Chimera (UCSF)";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		/**
		 * This matches the note in INCLUDED_COMPATIBILITIES that Chimera needs the first
		 * non-header atom serial number to be 1. The two must be kept in step.
		 */
		@Override public Integer requiredAtomserials() {
			return 1;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return null;
		}
	}
	
	/**
	 * Representation for revealed Gromacs information
	 */
	private static class Gromacs extends Compatibility {
		@Override public String getApplicationName() {
			return "Gromacs";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		/**
		 * Gromacs repeats the APL@Voro answers for residue numbering, serials, XZ shift, sorting
		 * and the Y/Z swap. It differs only in restarting serials with 0 and in a Y shift of 2.
		 */
		@Override public Boolean assignResSeqNumbers() {
			return true;
		}
		@Override public Boolean atomserials_All99999() {
			return false;
		}
		/**
		 * This matches the note in INCLUDED_COMPATIBILITIES that Gromacs needs atom serial ranges
		 * to restart with 0.
		 */
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return true;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return 0;
		}
		@Override public Integer shiftY() {
			return 2;
		}
		@Override public Boolean sortByType() {
			return true;
		}
		@Override public Boolean swapYZ() {
			return true;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return null;
		}
	}
	
	/**
	 * Representation for revealed ICMBrowser information
	 */
	private static class ICMBrowser extends Compatibility {
		@Override public String getApplicationName() {
			return "ICMBrowser (Molsoft)";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return "May have problems with multiple layers";
		}
	}
	
	/**
	 * Representation for revealed JMol information
	 */
	private static class Jmol extends Compatibility {
		@Override public String getApplicationName() {
			return "Jmol";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return "No restrictions known";
		}
	}
	
	/**
	 * Representation for MembraneEditor information
	 */
	private static class MembraneEditor extends Compatibility {
		@Override public String getApplicationName() {
			return "MembraneEditor (LorneRen)";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			// MembraneEditor is the only compatibility that answers true here, while MOE and VMD
			// answer false explicitly.
			return true;
		}
		@Override public String remark() {
			return null;
		}
	}
	
	/**
	 * Representation for revealed MOE information
	 */
	private static class MOE extends Compatibility {
		@Override public String getApplicationName() {
			return "MOE (Chemical Computing Group)";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return false;
		}
		@Override public String remark() {
			return null;
		}
	}
	
	/**
	 * Representation for revealed PyMOL information
	 */
	private static class PyMOL extends Compatibility {
		@Override public String getApplicationName() {
			return "PyMOL (Schr\ufffddinger)";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return "No restrictions known";
		}
	}
	
	/**
	 * Representation for revealed Swiss-PDBViewer information
	 */
	private static class Swiss extends Compatibility {
		@Override public String getApplicationName() {
			return "Swiss-PDBViewer (GlaxoSmithKline)";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return "Problems with larger membranes";
		}
	}
	
	/**
	 * Representation for revealed accelrys ViewerLite information
	 */
	private static class ViewerLite extends Compatibility {
		@Override public String getApplicationName() {
			return "ViewerLite (accelrys)";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			// This is an explicit false, unlike the null that every other application except
			// APL@Voro and Gromacs returns here.
			return false;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return null;
		}
		@Override public String remark() {
			return null;
		}
	}
	
	/**
	 * Representation for revealed VMD information
	 */
	private static class VMD extends Compatibility {
		@Override public String getApplicationName() {
			return "VMD";
		}
		@Override public Boolean adoptTitleSections() {
			return null;
		}
		@Override public Boolean assignResSeqNumbers() {
			return null;
		}
		@Override public Boolean atomserials_All99999() {
			return null;
		}
		@Override public Boolean atomserials_RestartNumberingWith0() {
			return null;
		}
		@Override public Boolean caseSensitiveChainIds() {
			return null;
		}
		@Override public Integer requiredAtomserials() {
			return null;
		}
		@Override public Integer requiredChains() {
			return null;
		}
		@Override public Integer shiftXZ() {
			return null;
		}
		@Override public Integer shiftY() {
			return null;
		}
		@Override public Boolean sortByType() {
			return null;
		}
		@Override public Boolean swapYZ() {
			return null;
		}
		@Override public Boolean writeReverseParsingInfo() {
			return false;
		}
		@Override public String remark() {
			return null;
		}
	}
}
