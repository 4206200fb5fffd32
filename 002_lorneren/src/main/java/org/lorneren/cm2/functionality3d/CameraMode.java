package org.lorneren.cm2.functionality3d;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.utils.universe.ConfiguredUniverse;
import org.jogamp.vecmath.Point3f;

import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.interfaces.MembraneViewListener;

/**
 * Moves the eye of the 3D view: the preset views (Membrane3D.EXTRA from above, INTRA from below, FREE
 * orbit) and rotating, panning and zooming with the mouse.
 */
public class CameraMode {

	private MembraneViewListener listener;

	private boolean enabled = true;

	public CameraMode(Canvas3D canvas, ConfiguredUniverse universe) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void addMembraneViewListener(MembraneViewListener listener) {
		this.listener = listener;
	}

	/** Switches mouse control of the camera on or off (off while a molecule is dragged). */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Runs the action of a HUD button (Hud.BUTTON_*); molecule may be null. */
	public void forwardButton(int button, Molecule_3D molecule) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** @return the position of the eye in the virtual world */
	public static Point3f getCurrentEyePosition() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * @param mode Membrane3D.EXTRA, INTRA or FREE
	 * @param point the point to look at in model units, or null for the centre of the membrane
	 */
	public void setViewByMode(int mode, Point3f point) {
		throw new UnsupportedOperationException("skeleton");
	}
}
