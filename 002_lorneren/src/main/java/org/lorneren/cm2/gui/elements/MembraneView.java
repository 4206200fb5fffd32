package org.lorneren.cm2.gui.elements;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.lorneren.cm2.functionality3d.Membrane3D;
import org.lorneren.cm2.interfaces.MembraneViewListener;

/**
 * The view holding the 3D membrane with its toolbar. While an algorithm runs, the toolbar is
 * replaced by the algorithm's controls.
 */
public class MembraneView extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Membrane3D membrane3D;

	private final MembraneViewListener listener;

	public MembraneView(Membrane3D membrane3D, MembraneViewListener listener) {
		throw new UnsupportedOperationException("skeleton");
	}

	public Membrane3D getMembrane3D() {
		return membrane3D;
	}

	/**
	 * Replaces the toolbar by the algorithm controls. runtimeControls and runtimeControlPanel are
	 * null when the algorithm has no runtime control panel.
	 */
	public void setInAlgorithmMode(JButton stop, JCheckBox dockscreen, JCheckBox showStats, JButton runtimeControls, Component runtimeControlPanel) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setNormalMode() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void showRuntimeControls() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void toSystemTray() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void returnFromSystemTray() {
		throw new UnsupportedOperationException("skeleton");
	}
}
