package org.lorneren.cm2.interfaces;

import java.awt.Point;
import java.io.File;

import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.pluginmanager.PluginManager;

/**
 * Receives the actions of the main window's menus and toolbar and of the connection settings
 * dialog.
 */
public interface GuiListener
{
	public void userChoseNewMembrane();

	public void userChoseLoadMembrane();

	public void userChoseQuickLoadMembrane(File file);

	public void userChoseQuickSaveMembrane();

	public void userChoseSaveMembrane();

	public void userChoseSaveImage();

	public void restoreMembraneFromPDBPressed();

	/** A null file asks the user for the destination. */
	public void userChoseGeneratePDBFile(File file);

	/** 0 previews in Jmol, 1 as pdb text. */
	public void userChosePreviewMembrane(int mode);

	public void userChoseAnalyzeMembrane();

	public void userChoseShowTimeProtocol();

	public void userChoseNewDB();

	public void userchoseLoadDB();

	public void userClickedOpenRCSB();

	public void userClickedOpenExternal();

	public void userClickedOpenRestrictionDialog();

	/** A null location places the dialog relative to the 3D view. */
	public void userClicked3DSettings(Point location);

	public void userClickedEditorMode(boolean bright);

	public void popUpAttrsDialog();

	/** A null location centres the dialog. */
	public void popUpChangeSize(Point location);

	public void reloadGeometry();

	/** A null domain starts drawing a new microdomain. */
	public void startDomainMode(MicroDomain_3D domain);

	public void addMultilayerPressed();

	public void userChangedStereoEnable(boolean enabled);

	public void userChangedStereoSlider();

	public void doProxySettings();

	public PluginManager getPluginManager();

	public void exitApplication();
}
