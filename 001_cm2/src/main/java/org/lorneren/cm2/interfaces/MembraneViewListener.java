/*
 * Declares the callbacks that the membrane views use to reach the application around them. These
 * cover editing proteins, lipids and micro domains in the 3D scene and the model, picking and
 * selection, and running a packing algorithm with text and percentage feedback. They also cover
 * drag and drop, the main frame and toolbars, and the stereo view settings. Only signatures are
 * given here, so every behaviour comes from whichever class implements it.
 */
package org.lorneren.cm2.interfaces;

import java.awt.Point;
import java.io.File;
import java.util.Vector;

import org.jogamp.java3d.BranchGroup;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.pluginmanager.PluginManager;

public interface MembraneViewListener
{
	public PluginManager getPluginManager();

	public void alignSingleProtein(Molecule_3D protein);

	public void pickMolecules(Molecule_3D[] allMolecules);

	public void removeProteinsFrom3D(Protein_3D[] toArray);

	public void removeLipidsFrom3D(Lipid_3D[] lipids);

	/**
	 * Acts on one layer chosen by its int index, and takes the verbose level as an int rather than
	 * a boolean.
	 */
	public void clearAllLipidsFrom3DandModel(int selectedLayer, int verbose);

	/**
	 * Seven separate flags, one per part to refresh: the component view, the main window's state,
	 * the layers and micro domains, the properties view, d the axis and raster, the selection
	 * marks and HUD, and the statistics.
	 */
	public void refreshViews(boolean canvasView, boolean stereoView,
			boolean updateTable, boolean updateProperties, boolean d, boolean updateIcons, boolean updateStatistics);

	public void setCalculationEnabled();

	public void displayedLayerChanged(int id);

	public void selectProteinsByCode(String siteCode, int j);

	/**
	 * The boolean result lets the caller tell whether the protein was actually added.
	 */
	public boolean addANewProteinAtRandomPosition(String back_pdbID,
			String bsiteID, int rnd_modelID, int id);

	public void requestFocusOnView(int current_RenderMode);

	public JPopupMenu createCanvasPopUpMenu();

	public void popup3DSettingsDialog(Point point);

	public boolean isProperties_Membrane_Atrribus_Showing();

	public void updateProperties();

	public void userChangedModelForFile(File file, int modelID);

	public void setShowAxis(boolean visible);

	public boolean areAxisVisible();

	/**
	 * Extra and Intra each have an add taking a template lipid and a remove taking the lipid
	 * itself.
	 */
	public void addLipidExtra(Lipid_3D template);

	public void addLipidIntra(Lipid_3D template);

	public void removeLipidExtra(Lipid_3D lipid);

	public void removeLipidIntra(Lipid_3D lipid);

	public void calculate(final MembranePackingAlgorithm algorithm);

	public void displayAlgoritmInfo(String string);

	/**
	 * Progress arrives as a whole-number percent, for example 50 when half of the work is done.
	 */
	public void displayAlgorithmProgress(int percent);

	public void alignExampleLipid(final Lipid_3D lipid3d, int whichOne);

	public void setAllEnabled(boolean enabled);

	public void updateMicroDomainsIn3D();

	/**
	 * The micro domain is named by its table row index rather than by object, and
	 * getHighlightedMicroDomain reports the highlight as an int as well.
	 */
	public void highlightMicroDomain(int tableRow);

	public int getHighlightedMicroDomain();

	public void startDomainChange(MicroDomain_3D microDomain_3D);

	public void removeMicroDomain(MicroDomain_3D selectedDomain);

	public void selectFromCV(Molecule_3D molecule, int proteinModel);

	/**
	 * The selection comes back as a Vector of molecules, so proteins and lipids can share one
	 * list.
	 */
	public Vector<Molecule_3D> getCurrentSelection();

	public void showStereoView();

	public void reloadGeometry();

	public void startModelChange(Molecule_3D molecule_3D);

	/**
	 * DnDEventOccured carries a pointer location during a drag and drop, while DNDFinished carries
	 * only whether the gesture was canceled.
	 */
	public void DnDEventOccured(Point location);

	public void DNDFinished(boolean canceled);

	public JFrame getMainFrame();

	public void openMoleculeEditorFromCV(Molecule_3D molecule_3D);

	public void requestRenderModeChange();

	public void changeRenderModeFromAlgorithm();

	public void dockScreen(boolean dock);

	public void autoFocus(double distance);

	public BranchGroup getJ3DBranchGroup();

	/**
	 * The stereo view, scaling and auto focus modes are plain ints, each with a getter and setter,
	 * and this interface does not define their valid values.
	 */
	public int getStereoViewMode();

	public void setStereoViewMode(int mode);

	public int getStereoViewScalingMode();

	public void setStereoViewScalingMode(int mode);

	public int getStereoViewAutoFocusMode();

	public void setStereoViewAutoFocusMode(int mode);

	public void validateStereoMode(boolean stereoEnabled);

	public void makeToolbarsFloatable(boolean floatable);

}
