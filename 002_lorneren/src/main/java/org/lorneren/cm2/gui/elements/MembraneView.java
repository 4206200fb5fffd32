package org.lorneren.cm2.gui.elements;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.functionality3d.Membrane3D;
import org.lorneren.cm2.gui.MyJRadioButton;
import org.lorneren.cm2.gui.dialogs.AlgorithmWizzard;
import org.lorneren.cm2.interfaces.MembraneViewListener;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.ConfigParser;

/**
 * The view holding the 3D membrane with its toolbar. While an algorithm runs, the toolbar is
 * replaced by the algorithm's controls.
 */
public class MembraneView extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final Membrane3D membrane3D;

	private final MembraneViewListener listener;

	private final JToolBar toolbar = new JToolBar();
	private final JToolBar algorithmbar = new JToolBar();

	private final MyJRadioButton extraBtn = new MyJRadioButton(Membrane3D.EXTRA);
	private final MyJRadioButton intraBtn = new MyJRadioButton(Membrane3D.INTRA);
	private final MyJRadioButton freeBtn = new MyJRadioButton(Membrane3D.FREE);

	/** Index = render mode (CM2_CONSTANTS.RENDERMODE: 0 surface ... 4 balls and sticks). */
	private final JComboBox<String> renderBox = new JComboBox<String>(new String[] { "Surfaces", "Atoms (covalent)",
			"Atoms (van der Waals)", "Sticks", "Balls and Sticks" });

	/** The layers offered, in the order of the layer choice. */
	private final JComboBox<String> layerBox = new JComboBox<String>();
	private final Vector<Layer> layers = new Vector<Layer>();

	private final JCheckBox axisBox = new JCheckBox("Axis");
	private final JCheckBox rasterBox = new JCheckBox("Raster");
	private final JButton settingsBtn = new JButton();
	private final JButton algorithmBtn = new JButton("Algorithm");

	private final JLabel info = new JLabel();
	private final JProgressBar progress = new JProgressBar(0, 100);

	/** The camera mode last chosen with the toolbar: Membrane3D.EXTRA, INTRA or FREE. */
	private int cameraMode = Membrane3D.EXTRA;

	/** Set while the combo boxes are filled in code, so that does not count as a user choice. */
	private boolean updating = false;

	private Component runtimeControlPanel;
	private JDialog runtimeDialog;
	private JCheckBox dockscreen;
	private TrayIcon trayIcon;

	public MembraneView(Membrane3D membrane3D, MembraneViewListener listener) {
		this.membrane3D = membrane3D;
		this.listener = listener;
		setLayout(new BorderLayout());

		ButtonGroup group = new ButtonGroup();
		group.add(extraBtn);
		group.add(intraBtn);
		group.add(freeBtn);
		extraBtn.setSelected(true);
		settingsBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("MV_Detail"));
		algorithmBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Frame_PlugInManager"));
		settingsBtn.setToolTipText("3D Settings");
		algorithmBtn.setToolTipText("Fill the membrane with a membrane packing algorithm");
		renderBox.setToolTipText("Render mode of all molecules");
		layerBox.setToolTipText("The bilayer that is displayed and edited");
		axisBox.setSelected(membrane3D.areAxisVisible());
		rasterBox.setSelected(membrane3D.isRasterVisible());
		renderBox.setSelectedIndex(DataPool.J3DSettings.overallRenderMode);
		renderBox.setMaximumSize(renderBox.getPreferredSize());

		Component[] tools = { extraBtn, intraBtn, freeBtn, null, renderBox, null, layerBox, null, axisBox, rasterBox, null,
				settingsBtn, null, algorithmBtn };
		for (int i = 0; i < tools.length; i++) {
			if (tools[i] == null) toolbar.addSeparator();
			else toolbar.add(tools[i]);
			if (tools[i] instanceof JComboBox) ((JComboBox<?>) tools[i]).addActionListener(this);
			else if (tools[i] instanceof AbstractButton) ((AbstractButton) tools[i]).addActionListener(this);
		}
		add(toolbar, BorderLayout.NORTH);
		add(membrane3D, BorderLayout.CENTER);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == extraBtn || src == intraBtn || src == freeBtn) {
			cameraMode = src == extraBtn ? Membrane3D.EXTRA : src == intraBtn ? Membrane3D.INTRA : Membrane3D.FREE;
			membrane3D.setViewByMode(cameraMode, null);
		} else if (src == renderBox && !updating) {
			DataPool.J3DSettings.overallRenderMode = renderBox.getSelectedIndex();
			listener.requestRenderModeChange();
		} else if (src == layerBox && !updating && layerBox.getSelectedIndex() >= 0) {
			listener.displayedLayerChanged(layers.get(layerBox.getSelectedIndex()).getLayerId());
		} else if (src == axisBox) {
			listener.setShowAxis(axisBox.isSelected());
		} else if (src == rasterBox) {
			membrane3D.setShowRaster(rasterBox.isSelected());
			ConfigParser.deleteAllAt("ShowRaster3D");
			ConfigParser.addValue("ShowRaster3D", "" + rasterBox.isSelected());
		} else if (src == settingsBtn) {
			listener.popup3DSettingsDialog(settingsBtn.getLocationOnScreen());
		} else if (src == algorithmBtn) {
			new AlgorithmWizzard(listener.getPluginManager(), listener);
		}
	}

	public Membrane3D getMembrane3D() {
		return membrane3D;
	}

	public int getCameraMode() {
		return cameraMode;
	}

	/** A camera mode chosen elsewhere (the HUD buttons): shown in the toolbar and set like a toolbar choice. */
	public void setCameraMode(int mode) {
		(mode == Membrane3D.EXTRA ? extraBtn : mode == Membrane3D.INTRA ? intraBtn : freeBtn).setSelected(true);
		cameraMode = mode;
		membrane3D.setViewByMode(mode, null);
	}

	/**
	 * Refills the layer choice from the current membrane model and selects the current layer.
	 * Layer 0 at height 0 is always there, also when the model lists no layer with that id.
	 */
	public void updateLayers() {
		MembraneModel model = DataPool.getMembraneModel();
		updating = true;
		layerBox.removeAllItems();
		layers.clear();
		if (model.getLayerByID(0) == null) layers.add(new Layer(0, 0));
		for (int i = 0; i < model.getLayerCount(); i++) layers.add(model.getLayer(i));
		for (int i = 0; i < layers.size(); i++) {
			layerBox.addItem("Layer " + (layers.get(i).getLayerId() + 1) + "  (y = " + layers.get(i).getYHeight() + ")");
			if (layers.get(i).getLayerId() == DataPool.getCurrentLayerID()) layerBox.setSelectedIndex(i);
		}
		layerBox.setMaximumSize(layerBox.getPreferredSize());
		axisBox.setSelected(membrane3D.areAxisVisible());
		updating = false;
	}

	/** Shows DataPool.J3DSettings.overallRenderMode in the render mode choice. */
	public void showRenderMode() {
		updating = true;
		renderBox.setSelectedIndex(DataPool.J3DSettings.overallRenderMode);
		updating = false;
	}

	public void setCalculationEnabled(boolean enabled) {
		algorithmBtn.setEnabled(enabled && isEnabled());
	}

	public void setToolbarFloatable(boolean floatable) {
		toolbar.setFloatable(floatable);
		algorithmbar.setFloatable(floatable);
	}

	/** Switches the toolbar only; the algorithm controls and the 3D view stay usable. */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < toolbar.getComponentCount(); i++) toolbar.getComponent(i).setEnabled(enabled);
	}

	/**
	 * Replaces the toolbar by the algorithm controls. runtimeControls and runtimeControlPanel are
	 * null when the algorithm has no runtime control panel.
	 */
	public void setInAlgorithmMode(JButton stop, JCheckBox dockscreen, JCheckBox showStats, JButton runtimeControls, Component runtimeControlPanel) {
		this.dockscreen = dockscreen;
		this.runtimeControlPanel = runtimeControlPanel;
		algorithmbar.removeAll();
		algorithmbar.add(stop);
		algorithmbar.add(dockscreen);
		algorithmbar.add(showStats);
		if (runtimeControls != null) algorithmbar.add(runtimeControls);
		algorithmbar.addSeparator();
		algorithmbar.add(progress);
		algorithmbar.addSeparator();
		algorithmbar.add(info);
		info.setText("");
		progress.setValue(0);
		remove(toolbar);
		add(algorithmbar, BorderLayout.NORTH);
		revalidate();
		repaint();
	}

	public void setNormalMode() {
		if (runtimeDialog != null) runtimeDialog.dispose();
		runtimeDialog = null;
		remove(algorithmbar);
		add(toolbar, BorderLayout.NORTH);
		revalidate();
		repaint();
	}

	/** The text an algorithm reports while it runs. */
	public void setAlgorithmInfo(String text) {
		info.setText(text);
	}

	/** The progress in percent an algorithm reports while it runs. */
	public void setAlgorithmProgress(int percent) {
		progress.setValue(percent);
	}

	/**
	 * Shows the algorithm's runtime control panel in a window over the membrane view, at least as
	 * wide as the view (panels such as the Distributor's scroll sideways in a narrow preferred width).
	 */
	public void showRuntimeControls() {
		if (runtimeDialog == null) {
			runtimeDialog = new JDialog(listener.getMainFrame(), "Control Panel");
			runtimeDialog.getContentPane().add(runtimeControlPanel);
			runtimeDialog.pack();
			runtimeDialog.setSize(Math.max(runtimeDialog.getWidth(), getWidth()), runtimeDialog.getHeight());
			runtimeDialog.setLocationRelativeTo(this);
		}
		runtimeDialog.setVisible(true);
	}

	/**
	 * Hides the main frame behind an icon in the system tray (a click on it brings the frame back)
	 * and detaches the 3D scene, so the algorithm runs faster. Without a system tray the frame is
	 * iconified.
	 */
	public void toSystemTray() {
		JFrame frame = listener.getMainFrame();
		try {
			trayIcon = new TrayIcon(Cm2_IconDepot.getSpecifiedIcon("Cm2_Icon").getImage(), "Algorithm running - click to return");
			trayIcon.setImageAutoSize(true);
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					returnFromSystemTray();
					DataPool.J3DSettings.isInSystemTray = false;
				}
			});
			SystemTray.getSystemTray().add(trayIcon);
			frame.setVisible(false);
		} catch (Exception e) {
			trayIcon = null;
			frame.setExtendedState(JFrame.ICONIFIED);
		}
		membrane3D.dockScreen(false);
	}

	public void returnFromSystemTray() {
		if (trayIcon != null) SystemTray.getSystemTray().remove(trayIcon);
		trayIcon = null;
		JFrame frame = listener.getMainFrame();
		frame.setVisible(true);
		frame.setExtendedState(JFrame.NORMAL);
		membrane3D.dockScreen(true);
		if (dockscreen != null) dockscreen.setSelected(true);
	}
}
