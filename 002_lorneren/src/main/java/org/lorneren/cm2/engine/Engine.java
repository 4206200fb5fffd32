package org.lorneren.cm2.engine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.behaviors.mouse.MouseRotate;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.lorneren.cm2.coarsegrainsupport.MoleculeEditor;
import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.functionality3d.CameraMode;
import org.lorneren.cm2.functionality3d.Membrane3D;
import org.lorneren.cm2.gui.GlobalDatabaseBrowser;
import org.lorneren.cm2.gui.MainGui;
import org.lorneren.cm2.gui.MylFCAccessoryForGenerating;
import org.lorneren.cm2.gui.dialogs.ChangeSizeDialog;
import org.lorneren.cm2.gui.dialogs.EditDBEntryDialog;
import org.lorneren.cm2.gui.dialogs.EnterMatrixDialog;
import org.lorneren.cm2.gui.dialogs.ManageTitleSectionDialog;
import org.lorneren.cm2.gui.dialogs.NewMembraneDialog;
import org.lorneren.cm2.gui.dialogs.ProtocolDialog;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.gui.elements.ComponentView;
import org.lorneren.cm2.gui.elements.DatabaseView;
import org.lorneren.cm2.gui.elements.MembraneView;
import org.lorneren.cm2.gui.elements.PropertiesView;
import org.lorneren.cm2.gui.elements.StatisticsView;
import org.lorneren.cm2.interfaces.DatabaseViewListener;
import org.lorneren.cm2.interfaces.EditDBEntryDialogListener;
import org.lorneren.cm2.interfaces.GuiListener;
import org.lorneren.cm2.interfaces.MembraneViewListener;
import org.lorneren.cm2.io.DatabaseIO;
import org.lorneren.cm2.io.FileIOHandler;
import org.lorneren.cm2.io.Installer;
import org.lorneren.cm2.io.InvalidEntriesException;
import org.lorneren.cm2.io.MembraneXmlReader;
import org.lorneren.cm2.io.MembraneXmlWriter;
import org.lorneren.cm2.io.PDBWriter;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.membranepackingalgorithm.CoordinateTransformationHints;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;
import org.lorneren.cm2.pluginmanager.CalculationManager;
import org.lorneren.cm2.pluginmanager.PluginManager;
import org.lorneren.cmX.mrna.MRNA;
/**
 * Builds the program: installs the resources, restores the settings, creates the main window with
 * its views and joins them. The inner operation classes are the listeners handed to the views,
 * the dialogs and the algorithms.
 */
public class Engine {

	/** Set only when the editor runs inside the other application; null when it runs alone. */
	private static MRNA mrna = null;

	/** Set by Membrane3D when the graphics card offers quad-buffered stereo. */
	private static boolean stereoAvailable = false;

	private MainGui maingui;
	public MembraneView membraneview;
	private ComponentView componentview;
	private PropertiesView propertiesview;
	private StatisticsView statisticsview;
	private DatabaseView databaseview;
	private FileIOHandler fileiohandler;
	private PluginManager pluginmanager;
	/** The manager of the last algorithm run, null before the first. */
	private CalculationManager calculationmanager;

	public MembraneOperations membraneOperations;
	private BasicOperations basicOperations;
	private DatabaseOperations databaseOperations;
	private J3DOperations j3dOperations;

	/** The main window's title when no membrane file is open. */
	private final String title = CM2_CONSTANTS.GENERAL.NAME_OF_THIS_PROGRAM + " " + CM2_CONSTANTS.GENERAL.VERSION;

	/**
	 * Builds everything while welcome shows the progress, then opens toOpen (a membrane file) or a
	 * new membrane when it is null. tempName names a membrane of the other application (MRNA) and
	 * has no use when the editor runs alone.
	 */
	public Engine(StatusDialog welcome, File toOpen, String tempName) {
		welcome.setProgress("Installing ...", 5, true);
		Installer.installSettings();
		Installer.installHelpfiles();
		Installer.installJmol();
		Installer.initWorkspace();
		welcome.setProgress("Reading the settings ...", 20, true);
		Cm2_IconDepot.readIcons();
		DataPool.AlgorithmSettings.restoreSettings();
		DataPool.PPESettings.restoreSettings();
		DataPool.CoordinateTransformationSettings.restoreSettings();
		DataPool.LimitationSettings.restoreSettings();
		DataPool.JmolSettings.restoreSettings();
		DataPool.APLVoroSettings.restoreSettings();
		DataPool.InternetSettings.restoreSettings();
		DataPool.InternetSettings.doProxySettings();
		try {
			DataPool.AtomValues.load();
		} catch (Exception e) {
			Cm2_Toolkit.complain("The atom values cannot be read!\n\nReason:\n" + e.toString(), "Error");
		}
		DataPool.initMIFHandler();
		DataPool.replaceMembraneModel(new MembraneModel());
		welcome.setProgress("Loading the algorithms ...", 35, true);
		pluginmanager = new PluginManager();
		pluginmanager.init();

		welcome.setProgress("Building the views ...", 50, true);
		membraneOperations = new MembraneOperations();
		basicOperations = new BasicOperations();
		databaseOperations = new DatabaseOperations();
		j3dOperations = new J3DOperations();
		Membrane3D membrane3D = new Membrane3D();
		membraneview = new MembraneView(membrane3D, membraneOperations);
		componentview = new ComponentView();
		propertiesview = new PropertiesView();
		statisticsview = new StatisticsView();
		databaseview = new DatabaseView();
		membrane3D.addMembraneViewListener(membraneOperations);
		componentview.addMembraneViewListener(membraneOperations);
		propertiesview.addMembraneListener(membraneOperations);
		propertiesview.addDatabaseViewListener(databaseOperations);
		databaseview.addDatabaseViewListener(databaseOperations);
		// builds the component view's tabs early; highlighting a domain needs them
		componentview.upDateAll();

		// The view ids follow this order; MainGui's preset layouts place the views by them.
		maingui = new MainGui();
		maingui.addGuiListener(basicOperations);
		maingui.addMembraneViewListener(membraneOperations);
		maingui.addView("Components", componentview);
		maingui.addView("Database", databaseview);
		maingui.addView("Membrane", membraneview);
		maingui.addView("Properties", propertiesview);
		maingui.addView("Statistics", statisticsview);
		maingui.setLayoutFile(CM2_CONSTANTS.IO.LAYOUT_FILE);
		maingui.setDefaultTitle(title);
		maingui.generateGui();
		maingui.restoreLayout();
		maingui.setMainFrameTitle(null);
		fileiohandler = new FileIOHandler(maingui.getFrame());
		if (!System.getProperty("os.name").contains("Mac OS X")) {
			maingui.getStereoEnable().setVisible(true);
			maingui.getStereoEnable().setEnabled(true);
		}
		TestArea.engine = this;

		welcome.setProgress("Opening the database ...", 70, true);
		databaseOperations.openDatabase(DataPool.IO.Default_DB_File);
		welcome.setProgress("Opening the membrane ...", 80, true);
		if (toOpen == null || !loadMembrane(toOpen, welcome)) setMembrane(new MembraneModel(), null);
		welcome.setProgress("Ready", 100, true);
		maingui.getFrame().setVisible(true);
	}

	/**
	 * Makes model the current membrane: DataPool, 3D view, component, properties and statistics
	 * views, main window title and buttons. file is where it was read from, or null.
	 */
	void setMembrane(MembraneModel model, File file) {
		Membrane3D membrane3D = membraneview.getMembrane3D();
		membrane3D.clearSelection();
		DataPool.replaceMembraneModel(model);
		DataPool.setCurrentMembraneFile(file);
		membrane3D.repaintByMembraneModel(model);
		membrane3D.updateAfterLayerChange();
		membrane3D.setBrightEditorAppearance(DataPool.J3DSettings.bright_appearance);
		membrane3D.setViewByMode(membraneview.getCameraMode(), null);
		DataPool.setMembraneHasBeenEditedAgain(false);
		maingui.enableMembraneButtons(true);
		maingui.enableSaveButtons(true);
		// the component view starts disabled; it edits the membrane from now on
		componentview.setEnabled(true);
		membraneOperations.refreshViews(true, true, true, true, true, true, true);
	}

	/**
	 * Reads a membrane file (dialog shows the progress, may be null) and makes it the current
	 * membrane. Reading errors are reported to the user; returns false when nothing was loaded.
	 * Invalid entries are reported, and the membrane is used without them.
	 */
	boolean loadMembrane(File file, StatusDialog dialog) {
		MembraneXmlReader reader = new MembraneXmlReader(dialog);
		try {
			reader.readMembrane(file);
		} catch (InvalidEntriesException e) {
			fileiohandler.reportMembraneLoadingException(e);
		} catch (Exception e) {
			fileiohandler.reportMembraneLoadingException(e);
			return false;
		}
		setMembrane(reader.getResultingMembraneModel(), file);
		maingui.addQuickloadLink(file);
		return true;
	}

	public static MRNA getMRNA() {
		return mrna;
	}

	public static void setStereoAvailable(boolean available) {
		stereoAvailable = available;
	}

	/**
	 * The actions of the main window's menus and toolbar.
	 */
	public class BasicOperations implements GuiListener {

		/** Switches the main window, the views and the picking in the 3D view on or off (around an algorithm run). */
		public void setAllEnabled(boolean enabled) {
			maingui.setEnabled(enabled);
			membraneview.setEnabled(enabled);
			componentview.setEnabled(enabled);
			databaseview.setEnabled(enabled);
			membraneview.getMembrane3D().getPickNDragManager().setActive(enabled);
		}

		/** Saves the rows "millis count" of an algorithm run as an .xvg file the user chooses. */
		public void userChoseSaveTimeProtocol(Vector<String> timeStatistic) {
			File file = fileiohandler.requestUsertoChooseFile(fileiohandler.SAVEPROTOCOL);
			if (file == null || !fileiohandler.authorizeSaving(file)) return;
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				for (String row : timeStatistic) {
					out.write(row);
					out.newLine();
				}
				out.close();
			} catch (IOException e) {
				fileiohandler.reportProtocolSavingException(e);
			}
		}

		public void userChoseNewMembrane() {
			if (!fileiohandler.authorizeDiscargingOfCurrentMembrane()) return;
			MembraneModel model = new MembraneModel();
			// the dialog writes header, code and size into the model
			if (new NewMembraneDialog(model).popUp() == NewMembraneDialog.APPROVE) setMembrane(model, null);
		}

		public void userChoseLoadMembrane() {
			if (!fileiohandler.authorizeDiscargingOfCurrentMembrane()) return;
			File file = fileiohandler.requestUsertoChooseFile(fileiohandler.LOADMEMBRANE);
			if (file != null) load(file);
		}

		public void userChoseQuickLoadMembrane(File file) {
			if (fileiohandler.authorizeDiscargingOfCurrentMembrane()) load(file);
		}

		public void userChoseQuickSaveMembrane() {
			if (DataPool.getCurrentMembraneFile() == null) userChoseSaveMembrane();
			else save(DataPool.getCurrentMembraneFile());
		}

		public void userChoseSaveMembrane() {
			File file = fileiohandler.requestUsertoChooseFile(fileiohandler.SAVEMEMBRANE);
			if (file != null && fileiohandler.authorizeSaving(file)) save(file);
		}

		/** Saves a screenshot of the 3D view as JPG. */
		public void userChoseSaveImage() {
			final File file = fileiohandler.requestUsertoChooseFile(fileiohandler.SAVEIMAGE);
			if (file == null || !fileiohandler.authorizeSaving(file)) return;
			final Membrane3D membrane3D = membraneview.getMembrane3D();
			new Thread() {
				@Override
				public void run() {
					try {
						// the file chooser has to vanish from the screen first
						Thread.sleep(500);
						ImageIO.write(new Robot().createScreenCapture(new Rectangle(membrane3D.getLocationOnScreen(), membrane3D.getSize())), "jpg", file);
					} catch (Exception e) {
						fileiohandler.reportImageSavingException(e);
					}
				}
			}.start();
		}

		/**
		 * Rebuilds the membrane from a PDB file that was generated with reverse parsing information: it
		 * carries the membrane's XML as REMARK lines between the lines "COPY OF THE MEMBRANE MODEL
		 * BEGINS HERE" and "... ENDS HERE" (PDBWriter). The restored membrane has no file yet.
		 */
		public void restoreMembraneFromPDBPressed() {
			final File pdb = fileiohandler.askPDBFileForRestoring();
			if (pdb == null || !fileiohandler.authorizeDiscargingOfCurrentMembrane()) return;
			JButton cancel = new JButton("Cancel");
			final StatusDialog dialog = new StatusDialog(cancel, true);
			start(new Thread() {
				@Override
				public void run() {
					try {
						File xml = File.createTempFile("restored", ".cm2");
						xml.deleteOnExit();
						BufferedReader in = new BufferedReader(new FileReader(pdb));
						BufferedWriter out = new BufferedWriter(new FileWriter(xml));
						boolean found = false;
						for (String line = in.readLine(); line != null && !line.startsWith("REMARK    COPY OF THE MEMBRANE MODEL ENDS HERE"); line = in.readLine()) {
							if (found && line.startsWith("REMARK ")) {
								out.write(line.substring(7));
								out.newLine();
							}
							if (line.startsWith("REMARK    COPY OF THE MEMBRANE MODEL BEGINS HERE")) found = true;
						}
						in.close();
						out.close();
						if (!found) {
							dialog.dispose();
							Cm2_Toolkit.complain("The file\n" + pdb.getName() + "\ncarries no membrane model.\n"
									+ "Only PDB files generated with reverse parsing information can be restored.", "Unable to restore");
							return;
						}
						MembraneXmlReader reader = new MembraneXmlReader(dialog);
						try {
							reader.readMembrane(xml);
						} catch (InvalidEntriesException e) {
							fileiohandler.reportMembraneLoadingException(e);
						}
						setMembrane(reader.getResultingMembraneModel(), null);
						DataPool.setMembraneHasBeenEditedAgain(true);
						membraneOperations.refreshViews(false, true, false, false, false, false, false);
					} catch (Exception e) {
						fileiohandler.reportMembraneLoadingException(e);
					}
					dialog.dispose();
				}
			}, cancel, dialog, CM2_CONSTANTS.THREADS.PRIORITY_LOAD_MEMBRANE_THREAD);
		}

		/** Writes the domain and layer chosen in the file chooser's accessory (-1: all). */
		public void userChoseGeneratePDBFile(File file) {
			if (file == null) file = fileiohandler.requestUsertoChooseFileForGeneratingMembrane();
			if (file == null || !fileiohandler.authorizeSaving(file)) return;
			// choosing another file marks the membrane as edited
			membraneOperations.refreshViews(false, true, false, false, false, false, false);
			writePDB(file, MylFCAccessoryForGenerating.domainID, MylFCAccessoryForGenerating.layerID, new CoordinateTransformationHints(), null);
		}

		public void userChosePreviewMembrane(final int mode) {
			final File file = new File(CM2_CONSTANTS.IO.TEMP_DIRECTORY, CM2_CONSTANTS.IO.TEMP_MEMBRANE_FILE.getName());
			writePDB(file, -1, -1, new CoordinateTransformationHints(), new Runnable() {
				public void run() {
					if (mode == 1) DataPool.openPdbFileBrowser(file);
					else execute(DataPool.JmolSettings.jmolExecutionLink, file.getAbsolutePath());
				}
			});
		}

		/** Starts APL@Voro with the membrane's PDB file and its APL@Voro file. */
		public void userChoseAnalyzeMembrane() {
			final File file = new File(CM2_CONSTANTS.IO.TEMP_DIRECTORY, CM2_CONSTANTS.IO.TEMP_MEMBRANE_FILE.getName());
			CoordinateTransformationHints tHints = new CoordinateTransformationHints();
			tHints.exportAPLVoroFile = true;
			writePDB(file, -1, -1, tHints, new Runnable() {
				public void run() {
					execute(DataPool.APLVoroSettings.aplVoroExecutionLink, file.getAbsolutePath(),
							new File(CM2_CONSTANTS.IO.TEMP_DIRECTORY, CM2_CONSTANTS.IO.TEMP_APLVORO_FILE.getName()).getAbsolutePath());
				}
			});
		}

		public void userChoseShowTimeProtocol() {
			new ProtocolDialog();
		}

		public void userChoseNewDB() {
			databaseOperations.userChoseNewDB();
		}

		public void userchoseLoadDB() {
			databaseOperations.userChoseLoadDB();
		}

		public void userClickedOpenRCSB() {
			databaseOperations.openGlobalDatabaseBrowser();
		}

		public void userClickedOpenExternal() {
			File file = fileiohandler.askPDBFileForExternalPreview();
			if (file != null) DataPool.openPdbFileBrowser(file);
		}

		public void userClickedOpenRestrictionDialog() {
			DataPool.openPdbSettingsWindow(membraneOperations);
		}

		public void userClicked3DSettings(Point location) {
			DataPool.openJ3DSettingsWindow(j3dOperations, location);
		}

		public void userClickedEditorMode(boolean bright) {
			DataPool.J3DSettings.bright_appearance = bright;
			if (bright) MainGui.setBrightLookAndFeel();
			else MainGui.setDarkLookAndFeel();
			SwingUtilities.updateComponentTreeUI(maingui.getFrame());
			membraneview.getMembrane3D().setBrightEditorAppearance(bright);
			componentview.updateColors();
			statisticsview.updateColors();
			propertiesview.updateCurrentView();
		}

		public void popUpAttrsDialog() {
			String before = titleSection();
			new ManageTitleSectionDialog().popUp();
			if (before.equals(titleSection())) return;
			DataPool.setMembraneHasBeenEditedAgain(true);
			membraneOperations.refreshViews(false, true, false, true, false, false, false);
		}

		/** The dialog resizes and moves the membrane live; cancelling restores the state saved here. */
		public void popUpChangeSize(Point location) {
			MembraneModel model = DataPool.getMembraneModel();
			Molecule_3D[] molecules = model.getAllMoleculesInMembrane();
			Point3f[] positions = new Point3f[molecules.length];
			for (int i = 0; i < molecules.length; i++) positions[i] = new Point3f(molecules[i].getPosition());
			Shape[] shapes = new Shape[model.countMicroDomains()];
			for (int i = 0; i < shapes.length; i++) shapes[i] = model.getMicroDomain(i).geoObject;
			ChangeSizeDialog dialog = new ChangeSizeDialog(location, Engine.this, positions, shapes, model.getSize());
			if (dialog.popUp() != ChangeSizeDialog.APPROVE || !dialog.checkAfterwards()) dialog.discardChanges();
			model.organizeDomains();
			membraneOperations.refreshViews(true, true, true, true, true, true, true);
		}

		public void reloadGeometry() {
			membraneview.getMembrane3D().repaintByMembraneModel(DataPool.getMembraneModel());
			membraneOperations.refreshViews(true, true, true, true, true, true, false);
		}

		/**
		 * Lets the user paint a new microdomain (domain null; its shape is asked first) or the shape of
		 * domain in the 3D view, until Done or Cancel is pressed.
		 */
		public void startDomainMode(final MicroDomain_3D domain) {
			if (DataPool.drawingDomain != null) return;
			final MicroDomain_3D md;
			if (domain == null) {
				int type = JOptionPane.showOptionDialog(maingui.getFrame(), "Choose the shape of the new microdomain", "New Microdomain",
						JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, Cm2_IconDepot.getSpecifiedIcon("MV_NewDomain"),
						new String[] {"Rectangle", "Ellipse", "Polygon"}, null);
				if (type < 0) return;
				md = new MicroDomain_3D();
				md.setGeometryType(type);
				md.layerId = DataPool.getCurrentLayerID();
			} else md = domain;
			final Shape old = md.geoObject;
			final Membrane3D membrane3D = membraneview.getMembrane3D();
			membrane3D.setViewByMode(Membrane3D.EXTRA, null);
			membrane3D.getMicroDomainManager().startDrawing(md);

			final JDialog dialog = new JDialog(maingui.getFrame(), domain == null ? "New Microdomain" : "Change Microdomain " + md.id);
			final JButton done = new JButton("Done");
			JButton cancel = new JButton("Cancel");
			ActionListener finish = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
					membrane3D.getMicroDomainManager().stopDrawing();
					if (e.getSource() != done || md.geoObject == null) {
						if (domain != null) {
							md.geoObject = old;
							md.updateShape3D();
						}
						return;
					}
					if (domain == null) DataPool.getMembraneModel().addMicroDomain(md);
					DataPool.getMembraneModel().organizeDomains();
					DataPool.setMembraneHasBeenEditedAgain(true);
					membraneOperations.refreshViews(true, true, true, true, false, false, true);
				}
			};
			done.addActionListener(finish);
			cancel.addActionListener(finish);
			JLabel label = new JLabel(md.geometry == 2 ? "Left click adds a corner, right click removes the last one" : "Click two opposite corners");
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			JPanel buttons = new JPanel();
			buttons.add(done);
			buttons.add(cancel);
			dialog.add(label, BorderLayout.CENTER);
			dialog.add(buttons, BorderLayout.SOUTH);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.pack();
			dialog.setLocation(membraneview.getLocationOnScreen());
			dialog.setVisible(true);
		}

		/** Adds a layer above the highest one and makes it the current layer. */
		public void addMultilayerPressed() {
			MembraneModel model = DataPool.getMembraneModel();
			// the molecules placed so far lie in layer 0 at height 0
			if (model.getLayerCount() == 0) model.addLayer(new Layer(0, 0));
			Layer last = model.getLayer(model.getLayerCount() - 1);
			Layer layer = new Layer(last.getYHeight() + CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.STANDARD_MULTILAYER_Y_TRANSLATION.floatValue(),
					last.getLayerId() + 1);
			model.addLayer(layer);
			DataPool.setSelectedLayer(layer.getLayerId());
			membraneview.getMembrane3D().updateAfterLayerChange();
			DataPool.setMembraneHasBeenEditedAgain(true);
			membraneOperations.refreshViews(true, true, true, true, true, true, true);
		}

		public void userChangedStereoEnable(boolean enabled) {
			membraneOperations.validateStereoMode(enabled);
			maingui.getStereoSlider().setVisible(enabled);
			maingui.getStereoSliderPosition().setVisible(enabled);
			if (enabled) userChangedStereoSlider();
		}

		/** The slider gives the eye distance in thousandths. */
		public void userChangedStereoSlider() {
			double distance = maingui.getStereoSlider().getValue() / CM2_CONSTANTS.J3D.STEREOVIEW_SCALE;
			maingui.getStereoSliderPosition().setText(String.format("%.3f", distance));
			PhysicalBody body = membraneview.getMembrane3D().getUniverse().getViewer().getPhysicalBody();
			body.setLeftEyePosition(new Point3d(-distance / 2, 0, 0));
			body.setRightEyePosition(new Point3d(distance / 2, 0, 0));
		}

		public void doProxySettings() {
			DataPool.InternetSettings.doProxySettings();
		}

		public PluginManager getPluginManager() {
			return pluginmanager;
		}

		/** Asks before an edited membrane is dropped, stores all settings and ends the program. */
		public void exitApplication() {
			if (!fileiohandler.authorizeDiscargingOfCurrentMembrane()) return;
			DataPool.AlgorithmSettings.storeSettings();
			DataPool.PPESettings.storeSettings();
			DataPool.CoordinateTransformationSettings.storeSettings();
			DataPool.LimitationSettings.storeSettings();
			DataPool.JmolSettings.storeSettings();
			DataPool.APLVoroSettings.storeSettings();
			DataPool.InternetSettings.storeSettings();
			DataPool.J3DSettings.storeSettings();
			componentview.storeCheckBoxValues();
			ConfigParser.deleteAllAt("ShowAxis3D");
			ConfigParser.addValue("ShowAxis3D", "" + membraneview.getMembrane3D().areAxisVisible());
			ConfigParser.deleteAllAt("ShowRaster3D");
			ConfigParser.addValue("ShowRaster3D", "" + membraneview.getMembrane3D().isRasterVisible());
			try {
				ConfigParser.writeDataToDisc();
			} catch (Exception e) {
				System.err.println("Error while saving the settings!");
			}
			System.exit(0);
		}

		/** Reads the membrane file on a thread behind a progress dialog. */
		private void load(final File file) {
			JButton cancel = new JButton("Cancel");
			final StatusDialog dialog = new StatusDialog(cancel, true);
			start(new Thread() {
				@Override
				public void run() {
					loadMembrane(file, dialog);
					dialog.dispose();
				}
			}, cancel, dialog, CM2_CONSTANTS.THREADS.PRIORITY_LOAD_MEMBRANE_THREAD);
		}

		/** Writes the current membrane to file, which becomes its file. */
		private void save(File file) {
			try {
				new MembraneXmlWriter(DataPool.workspace).writeMembrane(file, DataPool.getMembraneModel());
				DataPool.setCurrentMembraneFile(file);
				DataPool.setMembraneHasBeenEditedAgain(false);
				maingui.addQuickloadLink(file);
				membraneOperations.refreshViews(false, true, false, true, false, false, false);
			} catch (IOException e) {
				fileiohandler.reportMembraneSavingException(e);
			}
		}

		/**
		 * Writes the membrane's domain and layer (-1: all) as PDB file on a thread behind a progress
		 * dialog, then runs done (may be null) if it was written.
		 */
		private void writePDB(final File file, final int domainID, final int layerID, final CoordinateTransformationHints tHints, final Runnable done) {
			JButton cancel = new JButton("Cancel");
			final StatusDialog dialog = new StatusDialog(cancel, true);
			start(new Thread() {
				@Override
				public void run() {
					boolean written = false;
					try {
						written = new PDBWriter(file, dialog).writeMembrane(domainID, layerID, tHints);
					} catch (Exception e) {
						fileiohandler.reportMembraneGeneratingException(e);
					}
					dialog.dispose();
					if (written && done != null) done.run();
				}
			}, cancel, dialog, CM2_CONSTANTS.THREADS.PRIORITY_GENERATE_MEMBRANE_THREAD);
		}

		/** Starts thread with priority; the cancel button of its dialog stops it. */
		private void start(final Thread thread, JButton cancel, final StatusDialog dialog, int priority) {
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					thread.stop();
					dialog.dispose();
				}
			});
			thread.setPriority(priority);
			thread.start();
		}

		/** Runs the command line link (a part in double quotes is one argument) with the files appended. */
		private void execute(String link, String... files) {
			Vector<String> command = new Vector<String>();
			Matcher matcher = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(link);
			while (matcher.find()) command.add(matcher.group(1) != null ? matcher.group(1) : matcher.group());
			for (String file : files) command.add(file);
			try {
				new ProcessBuilder(command).redirectErrorStream(true)
						.redirectOutput(CM2_CONSTANTS.DEBUG.PRINTOUT_JMOL_LOGS ? Redirect.INHERIT : Redirect.DISCARD).start();
			} catch (IOException e) {
				Cm2_Toolkit.complain("Unable to run\n" + link + "\n\nReason:\n" + e, "Error");
			}
		}

		/** The title section of the current membrane in one string. */
		private String titleSection() {
			MembraneModel m = DataPool.getMembraneModel();
			return m.getHeader() + "|" + m.getCode() + "|" + m.getDate() + "|" + m.getTitle() + "|" + m.getSOURCE() + "|" + m.getKEYWDS()
					+ "|" + m.getEXPDTA() + "|" + m.getAuthor() + "|" + m.getJRNL() + "|" + m.getRemark();
		}
	}

	/**
	 * What the 3D view, the component view, the properties view, the dialogs and the algorithms
	 * ask of the membrane.
	 */
	public class MembraneOperations implements MembraneViewListener {

		/** The molecules marked as picked in the 3D view. */
		private Molecule_3D[] picked = null;

		/** The highlighted area: -1 none, 0 the default area, i the micro domain with id i. */
		private int highlighted = -1;

		/** Holds the mouse rotation of the molecule being aligned, null while none is. */
		private BranchGroup aligning = null;

		private Membrane3D membrane3D() {
			return membraneview.getMembrane3D();
		}

		public PluginManager getPluginManager() {
			return pluginmanager;
		}

		/**
		 * The first call starts aligning the molecule: dragging with the mouse turns it, while
		 * picking and the camera rest. The next call (the HUD's done button) ends it.
		 */
		public void alignSingleProtein(final Molecule_3D protein) {
			Membrane3D membrane3D = membrane3D();
			if (membrane3D.getHud().currentMoleculeAligning == null) {
				MouseRotate rotate = new MouseRotate() {
					@Override
					public void transformChanged(Transform3D transform) {
						Matrix3f matrix = new Matrix3f();
						transform.get(matrix);
						protein.setRotationMatrix(matrix);
					}
				};
				rotate.setTransformGroup(protein.getTransformGroup());
				rotate.setSchedulingBounds(new BoundingSphere(new Point3d(), 100000));
				rotate.setFactor(0.01);
				aligning = new BranchGroup();
				aligning.setCapability(BranchGroup.ALLOW_DETACH);
				aligning.addChild(rotate);
				protein.getTransformGroup().addChild(aligning);
				membrane3D.getHud().currentMoleculeAligning = protein;
				membrane3D.getPickNDragManager().setActive(false);
				membrane3D.getCamera().setEnabled(false);
				// the HUD shows its done button from the next frame on
				membrane3D.getCanvas().getView().repaint();
			} else {
				aligning.detach();
				aligning = null;
				membrane3D.getHud().currentMoleculeAligning.move();
				membrane3D.getHud().currentMoleculeAligning = null;
				DataPool.setMembraneHasBeenEditedAgain(true);
				refreshViews(true, true, false, true, false, true, false);
				// Picking and the camera resume after the release of the click that ended
				// aligning, so that release does not start aligning again.
				final Canvas3D canvas = membrane3D.getCanvas();
				canvas.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseReleased(MouseEvent e) {
						canvas.removeMouseListener(this);
						membrane3D().getPickNDragManager().setActive(true);
						membrane3D().getCamera().setEnabled(true);
					}
				});
			}
		}

		public void pickMolecules(Molecule_3D[] allMolecules) {
			Molecule_3D[] before = picked;
			picked = allMolecules;
			if (before != null) for (int i = 0; i < before.length; i++) before[i].setPicked(false);
			if (allMolecules != null) for (int i = 0; i < allMolecules.length; i++) allMolecules[i].setPicked(true);
			membrane3D().getPickNDragManager().setPickedMolecules(allMolecules);
			propertiesview.showProperties(allMolecules);
			if (allMolecules == null || allMolecules.length == 0) componentview.select(null, 0);
			else if (allMolecules[0] instanceof Protein_3D) componentview.select(allMolecules[0], 0);
			else componentview.select(allMolecules[0], ((Lipid_3D) allMolecules[0]).getMembraneSide() + 1);
		}

		public void removeProteinsFrom3D(Protein_3D[] proteins) {
			membrane3D().removeMoleculesFrom3D(proteins);
		}

		public void removeLipidsFrom3D(Lipid_3D[] lipids) {
			membrane3D().removeMoleculesFrom3D(lipids);
		}

		/** Removes all lipids of the layer; verbose > 0 reports it on the console. */
		public void clearAllLipidsFrom3DandModel(int selectedLayer, int verbose) {
			if (verbose > 0) System.out.println("Removing all lipids of layer " + selectedLayer);
			membrane3D().clearLipids(-1, selectedLayer);
		}

		/**
		 * Refreshes the parts named by the flags, in order: the component view, the main window
		 * (title and the actions that need molecules), the layers (choice and shown molecules) and
		 * micro domains, the properties view, the axis and raster, the selection marks and the
		 * HUD, and the statistics.
		 */
		public void refreshViews(boolean canvasView, boolean stereoView, boolean updateTable, boolean updateProperties, boolean d,
				boolean updateIcons, boolean updateStatistics) {
			MembraneModel model = DataPool.getMembraneModel();
			Membrane3D membrane3D = membrane3D();
			if (canvasView) {
				componentview.upDateAll();
				setCalculationEnabled();
			}
			if (stereoView) {
				File file = DataPool.getCurrentMembraneFile();
				maingui.setMainFrameTitle(file == null ? null : title + " - " + file.getName());
				if (maingui.isEnabled()) maingui.enableGenerateButton(!model.isEmpty());
			}
			if (updateTable) {
				membraneview.updateLayers();
				showLayers(DataPool.J3DSettings.showAllMultiLayers);
				updateMicroDomainsIn3D();
			}
			if (updateProperties) propertiesview.updateCurrentView();
			if (d) {
				membrane3D.setShowAxis(membrane3D.areAxisVisible());
				membrane3D.setShowRaster(membrane3D.isRasterVisible());
			}
			if (updateIcons) {
				// Turning the marks off and on again fits them to the molecules' new geometry.
				if (picked != null) for (int i = 0; i < picked.length; i++) {
					picked[i].setPicked(false);
					picked[i].setPicked(true);
				}
				membrane3D.getCanvas().getView().repaint();
			}
			if (updateStatistics) statisticsview.updateMembraneStatistics(model, highlighted);
		}

		/** Offers the algorithms when the membrane holds any molecule or sample lipid. */
		public void setCalculationEnabled() {
			membraneview.setCalculationEnabled(!DataPool.getMembraneModel().isEmpty());
		}

		/** Makes the layer with this id the one displayed and edited. */
		public void displayedLayerChanged(int id) {
			DataPool.setSelectedLayer(id);
			membrane3D().updateAfterLayerChange();
			membrane3D().setViewByMode(membraneview.getCameraMode(), null);
			refreshViews(true, false, true, true, false, false, true);
		}

		/**
		 * Shows the molecules of all layers, or only those of the current layer.
		 */
		void showLayers(boolean all) {
			Membrane3D membrane3D = membrane3D();
			Molecule_3D[] mols = DataPool.getMembraneModel().getAllMoleculesInMembrane();
			for (int i = 0; i < mols.length; i++) {
				boolean shown = mols[i].getBranchGroup().getParent() != null;
				boolean show = all || mols[i].getLayerID() == DataPool.getCurrentLayerID();
				if (show && !shown) membrane3D.addMolecule(mols[i], false);
				else if (!show && shown) membrane3D.removeMoleculesFrom3D(new Molecule_3D[] { mols[i] });
			}
		}

		public void selectProteinsByCode(String siteCode, int domainID) {
			membrane3D().selectByCode(siteCode, domainID);
		}

		public boolean addANewProteinAtRandomPosition(String pdbCode, String file, int modelID, int domainID) {
			boolean added = membrane3D().addANewProteinAtRandomPosition(pdbCode, file, modelID, domainID);
			if (added) {
				DataPool.getMembraneModel().organizeDomains();
				DataPool.setMembraneHasBeenEditedAgain(true);
			}
			return added;
		}

		/** Brings the main window's view with this id to the front. */
		public void requestFocusOnView(int view) {
			maingui.focusView(view);
		}

		/**
		 * The menu of a right click on the selected molecules in the 3D view.
		 */
		public JPopupMenu createCanvasPopUpMenu() {
			final Vector<Molecule_3D> selection = new Vector<Molecule_3D>(getCurrentSelection());
			final Molecule_3D first = selection.firstElement();
			JPopupMenu menu = new JPopupMenu();
			if (first instanceof Protein_3D) menu.add(new AbstractAction("Align") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					alignSingleProtein(first);
				}
			});
			menu.add(new AbstractAction("Enter Rotation and Height...") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					EnterMatrixDialog dialog = new EnterMatrixDialog(first, MouseInfo.getPointerInfo().getLocation());
					if (dialog.getNewMatrix() == null) return;
					first.setRotationMatrix(dialog.getNewMatrix());
					first.setYTranslation(dialog.getNewYTranslation());
					first.move();
					DataPool.setMembraneHasBeenEditedAgain(true);
					refreshViews(true, false, false, true, true, true, false);
				}
			});
			menu.add(new AbstractAction("Edit Molecule Profile...") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					openMoleculeEditorFromCV(first);
				}
			});
			menu.add(new AbstractAction(selection.size() > 1 ? "Remove " + selection.size() + " Molecules" : "Remove") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					pickMolecules(null);
					MembraneModel model = DataPool.getMembraneModel();
					membrane3D().removeMoleculesFrom3D(selection.toArray(new Molecule_3D[0]));
					for (int i = 0; i < selection.size(); i++) {
						if (selection.get(i) instanceof Protein_3D) model.deleteProtein((Protein_3D) selection.get(i));
						else if (((Lipid_3D) selection.get(i)).getMembraneSide() == 0) model.deleteLipidExtra((Lipid_3D) selection.get(i));
						else model.deleteLipidIntra((Lipid_3D) selection.get(i));
					}
					model.organizeDomains();
					DataPool.setMembraneHasBeenEditedAgain(true);
					refreshViews(true, true, true, true, true, true, true);
				}
			});
			menu.addSeparator();
			menu.add(new AbstractAction("3D Settings...") {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					popup3DSettingsDialog(null);
				}
			});
			return menu;
		}

		public void popup3DSettingsDialog(Point point) {
			DataPool.openJ3DSettingsWindow(j3dOperations, point);
		}

		public boolean isProperties_Membrane_Atrribus_Showing() {
			return propertiesview.isMembraneAttrsShowing();
		}

		public void updateProperties() {
			propertiesview.updateCurrentView();
		}

		/**
		 * Every molecule read from this PDB file (placed or sample) takes the model with this
		 * number.
		 */
		public void userChangedModelForFile(File file, int modelID) {
			MembraneModel model = DataPool.getMembraneModel();
			Vector<Molecule_3D> mols = new Vector<Molecule_3D>(Arrays.asList(model.getAllMoleculesInMembrane()));
			mols.addAll(model.getAllExampleLipidsExtra());
			mols.addAll(model.getAllExampleLipidsIntra());
			for (int i = 0; i < mols.size(); i++)
				if (mols.get(i).getPDBFile() != null && mols.get(i).getPDBFile().getAbsolutePath().equals(file.getAbsolutePath()))
					mols.get(i).changeAndApplyModel(modelID);
			DataPool.setMembraneHasBeenEditedAgain(true);
			refreshViews(true, false, false, true, true, true, true);
		}

		public void setShowAxis(boolean visible) {
			membrane3D().setShowAxis(visible);
			ConfigParser.deleteAllAt("ShowAxis3D");
			ConfigParser.addValue("ShowAxis3D", "" + visible);
		}

		public boolean areAxisVisible() {
			return membrane3D().areAxisVisible();
		}

		/** Puts the lipid itself (position, side, domain and layer already set) into the membrane. */
		public void addLipidExtra(Lipid_3D template) {
			DataPool.getMembraneModel().addLipidExtra(template, template.getDomainID(), template.getLayerID());
			membrane3D().addMolecule(template, false);
		}

		public void addLipidIntra(Lipid_3D template) {
			DataPool.getMembraneModel().addLipidIntra(template, template.getDomainID(), template.getLayerID());
			membrane3D().addMolecule(template, false);
		}

		public void removeLipidExtra(Lipid_3D lipid) {
			membrane3D().removeMoleculesFrom3D(new Molecule_3D[] { lipid });
			DataPool.getMembraneModel().deleteLipidExtra(lipid);
		}

		public void removeLipidIntra(Lipid_3D lipid) {
			membrane3D().removeMoleculesFrom3D(new Molecule_3D[] { lipid });
			DataPool.getMembraneModel().deleteLipidIntra(lipid);
		}

		/** Runs the algorithm the user chose in the algorithm wizard. */
		public void calculate(final MembranePackingAlgorithm algorithm) {
			calculationmanager = new CalculationManager(this, algorithm, membraneview, basicOperations, databaseOperations, statisticsview, propertiesview);
			if (calculationmanager.performLipidCheck() && calculationmanager.prepare()) calculationmanager.start();
		}

		public void displayAlgoritmInfo(String info) {
			membraneview.setAlgorithmInfo(info);
		}

		public void displayAlgorithmProgress(int percent) {
			membraneview.setAlgorithmProgress(percent);
		}

		/**
		 * The user enters the rotation and height of a sample lipid; the lipids made from it
		 * later take them over.
		 */
		public void alignExampleLipid(final Lipid_3D lipid3d, int whichOne) {
			EnterMatrixDialog dialog = new EnterMatrixDialog(lipid3d, MouseInfo.getPointerInfo().getLocation());
			if (dialog.getNewMatrix() == null) return;
			lipid3d.setRotationMatrix(dialog.getNewMatrix());
			lipid3d.setYTranslation(dialog.getNewYTranslation());
			DataPool.setMembraneHasBeenEditedAgain(true);
			refreshViews(true, false, false, true, false, false, false);
		}

		public void setAllEnabled(boolean enabled) {
			basicOperations.setAllEnabled(enabled);
		}

		public void updateMicroDomainsIn3D() {
			membrane3D().getMicroDomainManager().updateDisplayOfMicroDomains();
		}

		public void highlightMicroDomain(int tableRow) {
			highlighted = tableRow;
			componentview.highlightMicroDomain(tableRow);
			membrane3D().getMicroDomainManager().highlightMicroDomain(tableRow);
			if (propertiesview.isMembraneAttrsShowing()) propertiesview.showMembraneInfo();
		}

		public int getHighlightedMicroDomain() {
			return highlighted;
		}

		public void startDomainChange(MicroDomain_3D microDomain) {
			basicOperations.startDomainMode(microDomain);
		}

		/** Removes the micro domain with its lipids and sample lipids. */
		public void removeMicroDomain(MicroDomain_3D selectedDomain) {
			MembraneModel model = DataPool.getMembraneModel();
			membrane3D().clearLipids(selectedDomain.id, selectedDomain.layerId);
			Lipid_3D[] samples = model.getAllExampleLipidsExtraInDomain(selectedDomain.id, selectedDomain.layerId);
			for (int i = 0; i < samples.length; i++) model.deleteExampleLipidExtra(samples[i]);
			samples = model.getAllExampleLipidsIntraInDomain(selectedDomain.id, selectedDomain.layerId);
			for (int i = 0; i < samples.length; i++) model.deleteExampleLipidIntra(samples[i]);
			model.deleteMicroDomain(selectedDomain);
			highlightMicroDomain(0);
			DataPool.setMembraneHasBeenEditedAgain(true);
			refreshViews(true, true, true, true, true, true, true);
		}

		/** A click on a type in the component view: its proteins are picked, a sample lipid is shown. */
		public void selectFromCV(Molecule_3D molecule, int type) {
			if (molecule instanceof Protein_3D) {
				membrane3D().selectByCode(molecule.getPDBcode(), molecule.getDomainID());
				return;
			}
			pickMolecules(null);
			propertiesview.showLipid((Lipid_3D) molecule);
			componentview.select(molecule, type);
		}

		public Vector<Molecule_3D> getCurrentSelection() {
			return membrane3D().getSelectedMolecules();
		}

		/** Keeps the stereo display in step with the stereo switch and the 3D view's state. */
		public void showStereoView() {
			membrane3D().validateStereoMode(membrane3D().isEnabled() && maingui.getStereoEnable().isSelected());
		}

		/** Builds the 3D scene of the membrane again. */
		public void reloadGeometry() {
			membrane3D().repaintByMembraneModel(DataPool.getMembraneModel());
			refreshViews(true, true, true, true, true, true, true);
		}

		/** Lets the user choose another model of the molecule's PDB file. */
		public void startModelChange(Molecule_3D molecule) {
			Integer[] models = new Integer[molecule.getModelcount()];
			for (int i = 0; i < models.length; i++) models[i] = i + 1;
			Object chosen = JOptionPane.showInputDialog(maingui.getFrame(), "Model of " + molecule.getPDBcode(), "Change Model",
					JOptionPane.QUESTION_MESSAGE, null, models, molecule.getModelSet());
			if (chosen == null) return;
			DatabaseView.ModelByFile.put(molecule.getPDBFile().getAbsolutePath(), (Integer) chosen);
			userChangedModelForFile(molecule.getPDBFile(), (Integer) chosen);
		}

		public void DnDEventOccured(Point location) {
			membrane3D().DnDEventOccured(location);
		}

		public void DNDFinished(boolean canceled) {
			membrane3D().DnDFinished(canceled);
		}

		public JFrame getMainFrame() {
			return maingui.getFrame();
		}

		/**
		 * The editor shows a copy of the molecule in its own scene and applies the profile to the
		 * membrane's molecules of that type. The copy keeps its alignment and sits at the origin,
		 * where the editor's camera looks.
		 */
		public void openMoleculeEditorFromCV(Molecule_3D molecule) {
			Molecule_3D copy = molecule.copy(true, false);
			copy.setPosition(new Point3f());
			new MoleculeEditor(copy, true, Engine.this, null, maingui.getStereoSlider().getValue() / CM2_CONSTANTS.J3D.STEREOVIEW_SCALE);
		}

		/** Gives every molecule of the membrane the render mode chosen in DataPool. */
		public void requestRenderModeChange() {
			Membrane3D membrane3D = membrane3D();
			if (DataPool.J3DSettings.enableFastTransitions) membrane3D.dockScreen(false);
			Molecule_3D[] mols = DataPool.getMembraneModel().getAllMoleculesInMembrane();
			for (int i = 0; i < mols.length; i++) mols[i].setRenderMode(DataPool.J3DSettings.overallRenderMode);
			if (DataPool.J3DSettings.enableFastTransitions) membrane3D.dockScreen(true);
			membraneview.showRenderMode();
		}

		/** An algorithm switches the membrane to surfaces, the fastest render mode. */
		public void changeRenderModeFromAlgorithm() {
			DataPool.J3DSettings.overallRenderMode = CM2_CONSTANTS.RENDERMODE.RENDER_MODE_POLYGON;
			requestRenderModeChange();
		}

		public void dockScreen(boolean dock) {
			membrane3D().dockScreen(dock);
		}

		/**
		 * In the auto focus stereo mode the eye distance grows with the distance to the viewed
		 * point (the camera reports it after every change), so the depth stays comfortable.
		 */
		public void autoFocus(double distance) {
			if (getStereoViewAutoFocusMode() != CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_AUTOFOCUS__AUTO) return;
			double eyes = maingui.getStereoSlider().getValue() / CM2_CONSTANTS.J3D.STEREOVIEW_SCALE * distance;
			PhysicalBody body = membrane3D().getUniverse().getViewer().getPhysicalBody();
			body.setLeftEyePosition(new Point3d(-eyes / 2, 0, 0));
			body.setRightEyePosition(new Point3d(eyes / 2, 0, 0));
		}

		public BranchGroup getJ3DBranchGroup() {
			return membrane3D().publicBranchGroup;
		}

		public int getStereoViewMode() {
			return membrane3D().getStereoViewMode();
		}

		public void setStereoViewMode(int mode) {
			membrane3D().setStereoViewMode(mode);
		}

		public int getStereoViewScalingMode() {
			return membrane3D().getStereoViewScalingMode();
		}

		public void setStereoViewScalingMode(int mode) {
			membrane3D().setStereoViewScalingMode(mode);
		}

		public int getStereoViewAutoFocusMode() {
			return membrane3D().getStereoViewAutoFocusMode();
		}

		public void setStereoViewAutoFocusMode(int mode) {
			membrane3D().setStereoViewAutoFocusMode(mode);
		}

		public void validateStereoMode(boolean stereoEnabled) {
			membrane3D().validateStereoMode(stereoEnabled);
		}

		public void makeToolbarsFloatable(boolean floatable) {
			membraneview.setToolbarFloatable(floatable);
		}
	}

	/**
	 * What the local database view, the online database browser and the entry dialog ask of the
	 * database. Every change of the entries is saved at once into the open database file.
	 */
	public class DatabaseOperations implements DatabaseViewListener, EditDBEntryDialogListener {

		/** The open database file */
		private File currentDB;
		private GlobalDatabaseBrowser globalBrowser;
		/** The entry being dragged out of the database view (dragFile null: no drag) */
		private String dragCode;
		private File dragFile;
		private int dragType, dragModel;

		/**
		 * Lets the user complete the entry of the file in the entry dialog and adds it. A file that
		 * is already in the database is refused. The download thread of the browser calls it, too.
		 */
		public void addEntryToDB(final File file) {
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						addEntryToDB(file);
					}
				});
				return;
			}
			if (dbContainsPdbFile(file)) {
				JOptionPane.showMessageDialog(databaseview, "The database already contains\n" + file.getPath(),
						"Entry exists", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Vector entry = DatabaseIO.createEntry(file);
			EditDBEntryDialog dialog = new EditDBEntryDialog(this);
			if (dialog.askParameters(entry) != dialog.APPROVE || !completeEntry(entry, null))
				return;
			databaseview.addEntry(entry, dialog.getSelectedType());
			databaseview.setTableOnFront(dialog.getSelectedType());
			save();
		}

		public boolean dbContainsCode(Object code) {
			for (int t = 0; t < 2; t++)
				for (Vector entry : databaseview.getEntries(t))
					if (code.toString().equalsIgnoreCase((String) entry.get(1)))
						return true;
			return false;
		}

		public String retrieveUserCommentFromDB(File file, int type) {
			for (Vector entry : databaseview.getEntries(type))
				if (entry.get(6) != null && new File((String) entry.get(6)).getAbsoluteFile().equals(file.getAbsoluteFile())) {
					String notes = (String) entry.get(5);
					return (notes == null || notes.length() < 1) ? null : notes;
				}
			return null;
		}

		public void userClosesGlobalDBView() {
			globalBrowser = null;
		}

		public void userSelectedEntry(File file, int type) {
			propertiesview.showProperties(file, type);
		}

		public void userClickedAddEntry() {
			File file = askPDBFile(null);
			if (file != null)
				addEntryToDB(file);
		}

		public void userClickedEditEntry() {
			Vector entry = databaseview.getSelectedEntry();
			if (entry == null)
				return;
			Vector edited = new Vector(entry);
			EditDBEntryDialog dialog = new EditDBEntryDialog(this);
			if (dialog.askParameters(edited) != dialog.APPROVE || !completeEntry(edited, (String) entry.get(6)))
				return;
			databaseview.replaceEntry(entry, edited, dialog.getSelectedType());
			save();
		}

		public void userClickedDeleteEntry() {
			Vector entry = databaseview.getSelectedEntry();
			if (entry == null || JOptionPane.showConfirmDialog(databaseview, "Remove " + entry.get(1)
					+ " from the database?\n(The file itself is kept)", "Remove Entry",
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
			databaseview.removeEntry(entry);
			save();
		}

		/**
		 * A protein goes to the drag and drop bridge at once, so the 3D view shows it while it is
		 * dragged. So does a lipid, on the side the camera looks at.
		 */
		public void DnDStarted(String code, File file, int type) {
			dragCode = code;
			dragFile = file;
			dragType = type;
			Integer model = DatabaseView.ModelByFile.get(file.getAbsolutePath());
			dragModel = (model == null) ? 0 : model;
			try {
				if (type == 0)
					DataPool.DNDBridge.activate(code, file.getPath(), dragModel);
				else
					DataPool.DNDBridge.activate(createLipid(
							CameraMode.getCurrentEyePosition().y
							< DataPool.getCurrentLayerHeight() * 0.01f ? 1 : 0));
			} catch (Exception e) {
				reportReadError(e);
				dragFile = null;
			}
		}

		public void DnDEventOccured(Point location) {
			if (dragFile != null)
				membraneOperations.DnDEventOccured(location);
		}

		/**
		 * A protein released over the 3D view is placed there, over the component view at a free
		 * random place of the highlighted domain. A lipid becomes a sample lipid of the side it is
		 * released on: over the 3D view the side the camera looks at, in the domain under it, over
		 * the component view the side of the list part under the pointer, in the highlighted
		 * domain.
		 */
		public void DnDFinished(Point location) {
			if (dragFile == null)
				return;
			Molecule_3D dragged = DataPool.DNDBridge.getCurrentMolecule();
			boolean on3D = dragged.getBranchGroup().isLive();
			boolean onComponentView = componentview.isShowing() && new Rectangle(componentview.getLocationOnScreen(),
					componentview.getSize()).contains(location);
			int domain = Math.max(0, componentview.getHighlightedDomainID());
			if (dragType == 0) {
				membraneOperations.DNDFinished(!on3D);
				// Membrane3D refreshes all views but the statistics after placing it
				if (on3D)
					membraneOperations.refreshViews(false, false, false, false, false, false, true);
				if (onComponentView && membraneOperations.addANewProteinAtRandomPosition(dragCode, dragFile.getPath(), dragModel, domain)) {
					DataPool.getMembraneModel().organizeDomains();
					DataPool.setMembraneHasBeenEditedAgain(true);
					membraneOperations.refreshViews(true, true, true, true, true, true, true);
				}
			} else {
				membraneOperations.DNDFinished(true);
				if (onComponentView)
					addSampleLipid(location.y < showingLabelY(componentview, "Sample Lipids IC") ? 0 : 1, domain);
				else if (on3D) {
					domain = DataPool.getMembraneModel().getMicroDomainAtPoint(
							new Point((int) dragged.getX(), (int) dragged.getZ()), DataPool.getCurrentLayerID());
					if (domain < 0)
						JOptionPane.showMessageDialog(databaseview, "The center point of the molecule must\n"
								+ "be placed inside membrane bounds!", "Illegal Position", JOptionPane.ERROR_MESSAGE);
					else
						addSampleLipid(((Lipid_3D) dragged).getMembraneSide(), domain);
				}
			}
			dragFile = null;
		}

		public File askPDBFile(File init) {
			return databaseview.askPDBFile(init);
		}

		public boolean dbContainsPdbFile(File file) {
			for (int t = 0; t < 2; t++)
				for (Vector entry : databaseview.getEntries(t))
					if (entry.get(6) != null && new File((String) entry.get(6)).getAbsoluteFile().equals(file.getAbsoluteFile()))
						return true;
			return false;
		}

		public int getTableOnFrontIndex() {
			return databaseview.getTableOnFrontIndex();
		}

		/**
		 * Makes file the current database and shows it in the database view. The default database
		 * is made from the default PDB files when it does not exist yet.
		 */
		public void openDatabase(File file) {
			Vector<Vector> proteins = new Vector<Vector>();
			Vector<Vector> lipids = new Vector<Vector>();
			try {
				if (!file.exists() && file.equals(DataPool.IO.Default_DB_File))
					DatabaseIO.createDatabase(file, DataPool.IO.DEFAULTPDBDIRECTORY);
				DatabaseIO.readDatabase(file, proteins, lipids);
			} catch (Exception e) {
				fileiohandler.reportDBLoadingException(e);
				return;
			}
			databaseview.setEntries(proteins, lipids);
			currentDB = file;
			databaseview.setDatabaseName(file.getName());
		}

		public void userChoseNewDB() {
			File file = fileiohandler.requestUsertoChooseFile(fileiohandler.NEWDATABASE);
			if (file == null || !fileiohandler.authorizeSaving(file))
				return;
			databaseview.setEntries(new Vector<Vector>(), new Vector<Vector>());
			currentDB = file;
			databaseview.setDatabaseName(file.getName());
			save();
		}

		public void userChoseLoadDB() {
			File file = fileiohandler.requestUsertoChooseFile(fileiohandler.LOADDATABASE);
			if (file != null)
				openDatabase(file);
		}

		/**
		 * Opens the online database browser, if it is not open yet.
		 */
		public void openGlobalDatabaseBrowser() {
			if (globalBrowser != null)
				return;
			globalBrowser = new GlobalDatabaseBrowser("", "");
			globalBrowser.setDatabaseViewListener(this);
		}

		/**
		 * Checks an approved entry: its file must be readable, a missing code becomes the file
		 * name, and for a file with several models the user chooses one (kept when the file is
		 * still oldFile).
		 */
		private boolean completeEntry(Vector entry, String oldFile) {
			File file = (entry.get(6) == null) ? null : new File((String) entry.get(6));
			if (file == null || !file.isFile() || !file.canRead()) {
				JOptionPane.showMessageDialog(databaseview, "The entry needs a readable Pdb file!",
						"No valid File", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (entry.get(1) == null || ((String) entry.get(1)).length() < 1)
				entry.set(1, file.getName().replaceAll("(?i)\\.pdb$", ""));
			if (!file.getPath().equals(oldFile))
				entry.set(0, databaseview.chooseModel(file));
			return true;
		}

		/**
		 * The dragged lipid, read anew, standing upright on side 0 or upside down on side 1.
		 */
		private Lipid_3D createLipid(int side) throws Exception {
			Lipid_3D lipid = new PdbReader_3D().readLipid(dragFile, dragModel, null);
			lipid.setPDBcode(dragCode);
			lipid.setColor(Cm2_Toolkit.getRandomProteinColor());
			lipid.setMembraneSide(side);
			Matrix3f rotation = PdbReader_3D.autorotateUpwards(lipid);
			if (side == 1)
				Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem(rotation, 180);
			lipid.setRotationMatrix(rotation);
			return lipid;
		}

		/**
		 * Adds the dragged lipid as a sample lipid of the side to the domain of the current layer,
		 * unless that side of the domain has one of its code already.
		 */
		private void addSampleLipid(int side, int domain) {
			MembraneModel model = DataPool.getMembraneModel();
			int layer = DataPool.getCurrentLayerID();
			if ((side == 0 ? model.getAllExampleLipidsOfTypeExtra(dragCode, domain, layer)
					: model.getAllExampleLipidsOfTypeIntra(dragCode, domain, layer)).length > 0) {
				JOptionPane.showMessageDialog(databaseview, dragCode + " is already a sample lipid there.",
						"Lipid exists", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			try {
				if (side == 0)
					model.addExampleLipidExtra(createLipid(0), domain, layer);
				else
					model.addExampleLipidIntra(createLipid(1), domain, layer);
			} catch (Exception e) {
				reportReadError(e);
				return;
			}
			DataPool.setMembraneHasBeenEditedAgain(true);
			membraneOperations.refreshViews(true, true, false, true, false, false, true);
		}

		/**
		 * The screen y of the showing label with this text inside c (the start of a list part of
		 * the component view), or the bottom of the screen when there is none.
		 */
		private int showingLabelY(Container c, String text) {
			for (Component child : c.getComponents()) {
				if (child instanceof JLabel && text.equals(((JLabel) child).getText()) && child.isShowing())
					return child.getLocationOnScreen().y;
				if (child instanceof Container) {
					int y = showingLabelY((Container) child, text);
					if (y < Integer.MAX_VALUE)
						return y;
				}
			}
			return Integer.MAX_VALUE;
		}

		private void reportReadError(Exception e) {
			JOptionPane.showMessageDialog(databaseview, "Unable to read\n" + dragFile.getPath() + "\n\nReason:\n"
					+ e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		private void save() {
			try {
				DatabaseIO.writeDatabase(currentDB, databaseview.getEntries(0), databaseview.getEntries(1));
			} catch (IOException e) {
				fileiohandler.reportDBSavingException(e);
			}
		}
	}

	/**
	 * What the 3D settings dialog changes in the 3D view.
	 */
	public class J3DOperations {

		public Component getRealtiveComponent() {
			return membraneview;
		}

		public void refreshViews(boolean canvasView, boolean stereoView, boolean updateTable, boolean updateProperties, boolean d,
				boolean updateIcons) {
			membraneOperations.refreshViews(canvasView, stereoView, updateTable, updateProperties, d, updateIcons, false);
		}

		public void setLight1Enabled(boolean enabled) {
			membraneview.getMembrane3D().setEnableLight1(enabled);
		}

		public void setLight2Enabled(boolean enabled) {
			membraneview.getMembrane3D().setEnableLight2(enabled);
		}

		public void setBrightnessForAmbientLight(float brightness) {
			membraneview.getMembrane3D().setAmbientBrightness(brightness);
		}

		/** The camera reads the factor at every mouse event. */
		public void setMouseSensitivity(float factor) {
			DataPool.J3DSettings.mouseFactor = factor;
		}

		/** Takes effect at once when the free look camera is on, else at the next change to it. */
		public void setForbidDraggingInFreeLookMode(boolean forbid) {
			if (membraneview.getCameraMode() == Membrane3D.FREE) membraneview.getMembrane3D().getPickNDragManager().allowDragging(!forbid);
		}

		public void setAntialiasingEnabled(boolean enabled) {
			membraneview.getMembrane3D().getCanvas().getView().setSceneAntialiasingEnable(enabled);
		}

		public void setParallelProjection(boolean parallel) {
			View view = membraneview.getMembrane3D().getCanvas().getView();
			view.setProjectionPolicy(parallel ? View.PARALLEL_PROJECTION : View.PERSPECTIVE_PROJECTION);
			view.setBackClipDistance(parallel ? CM2_CONSTANTS.J3D.VIEW_BACK_CLIP_DISTANCE_PARALLEL : CM2_CONSTANTS.J3D.VIEW_BACK_CLIP_DISTANCE);
		}

		public void showAllMultilayers(boolean showAll) {
			membraneOperations.showLayers(showAll);
		}

		public void setUniformBackground(boolean uniform) {
			membraneview.getMembrane3D().setUniformBackground(uniform);
		}
	}
}
