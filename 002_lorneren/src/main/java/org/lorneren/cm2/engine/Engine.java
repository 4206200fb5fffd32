package org.lorneren.cm2.engine;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;

import org.jogamp.java3d.BranchGroup;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.gui.MainGui;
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
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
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
	private CalculationManager calculationmanager;

	public MembraneOperations membraneOperations;
	private BasicOperations basicOperations;
	private DatabaseOperations databaseOperations;
	private J3DOperations j3dOperations;

	/** The name of the membrane that the other application asked to edit, "null" otherwise. */
	private String tempName;

	/**
	 * Builds everything while welcome shows the progress, then opens toOpen (a membrane file) or a
	 * new membrane when it is null.
	 */
	public Engine(StatusDialog welcome, File toOpen, String tempName) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Makes model the current membrane: DataPool, 3D view, component, properties and statistics
	 * views, main window title and buttons. file is where it was read from, or null.
	 */
	void setMembrane(MembraneModel model, File file) {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Reads a membrane file (dialog shows the progress, may be null) and makes it the current
	 * membrane. Reading errors are reported to the user; returns false when nothing was loaded.
	 */
	boolean loadMembrane(File file, StatusDialog dialog) {
		throw new UnsupportedOperationException("skeleton");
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

		public PluginManager getPluginManager() {
			return pluginmanager;
		}

		public void alignSingleProtein(Molecule_3D protein) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void pickMolecules(Molecule_3D[] allMolecules) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void removeProteinsFrom3D(Protein_3D[] proteins) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void removeLipidsFrom3D(Lipid_3D[] lipids) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void clearAllLipidsFrom3DandModel(int selectedLayer, int verbose) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void refreshViews(boolean canvasView, boolean stereoView, boolean updateTable, boolean updateProperties, boolean d,
				boolean updateIcons, boolean updateStatistics) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void setCalculationEnabled() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void displayedLayerChanged(int id) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void selectProteinsByCode(String siteCode, int domainID) {
			throw new UnsupportedOperationException("skeleton");
		}

		public boolean addANewProteinAtRandomPosition(String pdbCode, String file, int modelID, int domainID) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void requestFocusOnView(int renderMode) {
			throw new UnsupportedOperationException("skeleton");
		}

		public JPopupMenu createCanvasPopUpMenu() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void popup3DSettingsDialog(Point point) {
			throw new UnsupportedOperationException("skeleton");
		}

		public boolean isProperties_Membrane_Atrribus_Showing() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void updateProperties() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void userChangedModelForFile(File file, int modelID) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void setShowAxis(boolean visible) {
			throw new UnsupportedOperationException("skeleton");
		}

		public boolean areAxisVisible() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void addLipidExtra(Lipid_3D template) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void addLipidIntra(Lipid_3D template) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void removeLipidExtra(Lipid_3D lipid) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void removeLipidIntra(Lipid_3D lipid) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void calculate(final MembranePackingAlgorithm algorithm) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void displayAlgoritmInfo(String info) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void displayAlgorithmProgress(int percent) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void alignExampleLipid(final Lipid_3D lipid3d, int whichOne) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void setAllEnabled(boolean enabled) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void updateMicroDomainsIn3D() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void highlightMicroDomain(int tableRow) {
			throw new UnsupportedOperationException("skeleton");
		}

		public int getHighlightedMicroDomain() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void startDomainChange(MicroDomain_3D microDomain) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void removeMicroDomain(MicroDomain_3D selectedDomain) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void selectFromCV(Molecule_3D molecule, int type) {
			throw new UnsupportedOperationException("skeleton");
		}

		public Vector<Molecule_3D> getCurrentSelection() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void showStereoView() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void reloadGeometry() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void startModelChange(Molecule_3D molecule) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void DnDEventOccured(Point location) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void DNDFinished(boolean canceled) {
			throw new UnsupportedOperationException("skeleton");
		}

		public JFrame getMainFrame() {
			return maingui.getFrame();
		}

		public void openMoleculeEditorFromCV(Molecule_3D molecule) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void requestRenderModeChange() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void changeRenderModeFromAlgorithm() {
			throw new UnsupportedOperationException("skeleton");
		}

		public void dockScreen(boolean dock) {
			membraneview.getMembrane3D().dockScreen(dock);
		}

		public void autoFocus(double distance) {
			throw new UnsupportedOperationException("skeleton");
		}

		public BranchGroup getJ3DBranchGroup() {
			return membraneview.getMembrane3D().publicBranchGroup;
		}

		public int getStereoViewMode() {
			return membraneview.getMembrane3D().getStereoViewMode();
		}

		public void setStereoViewMode(int mode) {
			membraneview.getMembrane3D().setStereoViewMode(mode);
		}

		public int getStereoViewScalingMode() {
			return membraneview.getMembrane3D().getStereoViewScalingMode();
		}

		public void setStereoViewScalingMode(int mode) {
			membraneview.getMembrane3D().setStereoViewScalingMode(mode);
		}

		public int getStereoViewAutoFocusMode() {
			return membraneview.getMembrane3D().getStereoViewAutoFocusMode();
		}

		public void setStereoViewAutoFocusMode(int mode) {
			membraneview.getMembrane3D().setStereoViewAutoFocusMode(mode);
		}

		public void validateStereoMode(boolean stereoEnabled) {
			membraneview.getMembrane3D().validateStereoMode(stereoEnabled);
		}

		public void makeToolbarsFloatable(boolean floatable) {
			throw new UnsupportedOperationException("skeleton");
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
			throw new UnsupportedOperationException("skeleton");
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

		public void setMouseSensitivity(float factor) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void setForbidDraggingInFreeLookMode(boolean forbid) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void setAntialiasingEnabled(boolean enabled) {
			membraneview.getMembrane3D().getUniverse().getViewer().getView().setSceneAntialiasingEnable(enabled);
		}

		public void setParallelProjection(boolean parallel) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void showAllMultilayers(boolean showAll) {
			throw new UnsupportedOperationException("skeleton");
		}

		public void setUniformBackground(boolean uniform) {
			membraneview.getMembrane3D().setUniformBackground(uniform);
		}
	}
}
