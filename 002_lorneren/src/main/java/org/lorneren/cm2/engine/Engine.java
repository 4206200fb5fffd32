package org.lorneren.cm2.engine;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.behaviors.mouse.MouseRotate;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.lorneren.cm2.coarsegrainsupport.MoleculeEditor;
import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.functionality3d.Membrane3D;
import org.lorneren.cm2.gui.MainGui;
import org.lorneren.cm2.gui.dialogs.EnterMatrixDialog;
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
import org.lorneren.cm2.io.FileIOHandler;
import org.lorneren.cm2.io.Installer;
import org.lorneren.cm2.io.InvalidEntriesException;
import org.lorneren.cm2.io.MembraneXmlReader;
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

		public void setAllEnabled(boolean enabled) {
			throw new UnsupportedOperationException("skeleton");
		}

		/** Saves the rows "millis count" of an algorithm run as an .xvg file the user chooses. */
		public void userChoseSaveTimeProtocol(Vector<String> timeStatistic) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseNewMembrane() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseLoadMembrane() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseQuickLoadMembrane(File file) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseQuickSaveMembrane() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseSaveMembrane() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseSaveImage() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void restoreMembraneFromPDBPressed() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseGeneratePDBFile(File file) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChosePreviewMembrane(int mode) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseAnalyzeMembrane() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseShowTimeProtocol() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseNewDB() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userchoseLoadDB() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClickedOpenRCSB() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClickedOpenExternal() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClickedOpenRestrictionDialog() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClicked3DSettings(Point location) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClickedEditorMode(boolean bright) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void popUpAttrsDialog() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void popUpChangeSize(Point location) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void reloadGeometry() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void startDomainMode(MicroDomain_3D domain) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void addMultilayerPressed() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChangedStereoEnable(boolean enabled) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChangedStereoSlider() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void doProxySettings() {
			DataPool.InternetSettings.doProxySettings();
		}

		public PluginManager getPluginManager() {
			return pluginmanager;
		}

		public void exitApplication() {
			throw new UnsupportedOperationException("skeleton");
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
			if (picked != null) for (int i = 0; i < picked.length; i++) picked[i].setPicked(false);
			picked = allMolecules;
			if (picked != null) for (int i = 0; i < picked.length; i++) picked[i].setPicked(true);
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
		 * membrane's molecules of that type.
		 */
		public void openMoleculeEditorFromCV(Molecule_3D molecule) {
			new MoleculeEditor(molecule.copy(true, false), true, Engine.this, null, maingui.getStereoSlider().getValue() / CM2_CONSTANTS.J3D.STEREOVIEW_SCALE);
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
	 * database.
	 */
	public class DatabaseOperations implements DatabaseViewListener, EditDBEntryDialogListener {

		public void addEntryToDB(File file) {
			throw new UnsupportedOperationException("skeleton");
		}

		public boolean dbContainsCode(Object code) {
			throw new UnsupportedOperationException("skeleton");
		}

		public String retrieveUserCommentFromDB(File file, int type) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClosesGlobalDBView() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userSelectedEntry(File file, int type) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClickedAddEntry() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClickedEditEntry() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userClickedDeleteEntry() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void DnDStarted(String code, File file, int type) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void DnDEventOccured(Point location) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void DnDFinished(Point location) {
			throw new UnsupportedOperationException("skeleton");
		}

		public File askPDBFile(File init) {
			throw new UnsupportedOperationException("skeleton");
		}

		public boolean dbContainsPdbFile(File file) {
			throw new UnsupportedOperationException("skeleton");
		}

		public int getTableOnFrontIndex() {
			return databaseview.getTableOnFrontIndex();
		}

		/**
		 * Makes file the current database and shows it in the database view.
		 */
		public void openDatabase(File file) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseNewDB() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChoseLoadDB() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void openGlobalDatabaseBrowser() {
			throw new UnsupportedOperationException("skeleton");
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
