package org.lorneren.cm2.functionality3d;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.universe.ConfiguredUniverse;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.elements.MembraneView;
import org.lorneren.cm2.interfaces.MembraneViewListener;

/**
 * Moves the eye of the 3D view: the preset views (Membrane3D.EXTRA from above, INTRA from below, FREE
 * orbit) and rotating, panning and zooming with the mouse.
 */
public class CameraMode {

	private final Canvas3D canvas;

	private final TransformGroup viewTransform;

	private MembraneViewListener listener;

	private boolean enabled = true;

	private int mode = Membrane3D.EXTRA;

	/** The point looked at, in scene units. */
	private final Point3d center = new Point3d();

	/** The eye's distance from the center, its angle about the y axis and its angle above the membrane plane. */
	private double distance = 2, yaw = 0, pitch = Math.PI / 2;

	private Point lastMouse = new Point();

	public CameraMode(Canvas3D canvas, ConfiguredUniverse universe) {
		this.canvas = canvas;
		viewTransform = universe.getViewingPlatform().getViewPlatformTransform();
		final View view = canvas.getView();
		view.setFrontClipPolicy(CM2_CONSTANTS.J3D.VIEW_FRONT_CLIP_POLICY);
		view.setBackClipPolicy(CM2_CONSTANTS.J3D.VIEW_BACK_CLIP_POLICY);
		view.setFrontClipDistance(CM2_CONSTANTS.J3D.VIEW_FRONT_CLIP_DISTANCE);
		view.setBackClipDistance(CM2_CONSTANTS.J3D.VIEW_BACK_CLIP_DISTANCE);
		// left drag rotates, right drag pans, wheel and middle drag zoom
		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				lastMouse = e.getPoint();
			}
			@Override
			public void mouseDragged(MouseEvent e) {
				final int dx = e.getX() - lastMouse.x, dy = e.getY() - lastMouse.y;
				lastMouse = e.getPoint();
				if (!enabled) return;
				final double f = DataPool.J3DSettings.mouseFactor;
				if (SwingUtilities.isLeftMouseButton(e)) {
					yaw -= dx * .01 * f;
					// The fixed views keep looking along the membrane normal and only turn about it.
					if (mode == Membrane3D.FREE) pitch = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, pitch + dy * .01 * f));
				} else if (SwingUtilities.isRightMouseButton(e)) {
					// The scene follows the mouse: one pixel is the width of the view at the center over the canvas width.
					final double step = 2 * distance * Math.tan(canvas.getView().getFieldOfView() / 2) / canvas.getWidth() * f;
					final Transform3D rotation = getRotation();
					final Vector3d right = new Vector3d(1, 0, 0), up = new Vector3d(0, 1, 0);
					rotation.transform(right);
					rotation.transform(up);
					center.scaleAdd(-dx * step, right, center);
					center.scaleAdd(dy * step, up, center);
				} else distance *= Math.pow(1.01, dy * f);
				apply();
			}
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (!enabled) return;
				distance *= Math.pow(1.1, e.getWheelRotation() * DataPool.J3DSettings.mouseFactor);
				apply();
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
		canvas.addMouseWheelListener(mouse);
		apply();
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
		// The view buttons choose the view like the membrane view's toolbar does (lights, dragging).
		final int[] modes = {Membrane3D.EXTRA, Membrane3D.INTRA, Membrane3D.FREE};
		if (button >= Hud.BUTTON_EXTRA && button <= Hud.BUTTON_FREE)
			((MembraneView) SwingUtilities.getAncestorOfClass(MembraneView.class, canvas)).setCameraMode(modes[button]);
		else if (button == Hud.BUTTON_ALIGN && molecule instanceof Protein_3D) listener.alignSingleProtein(molecule);
	}

	/** @return the position of the eye in the virtual world */
	public static Point3f getCurrentEyePosition() {
		final Point3d eye = new Point3d();
		Membrane3D.membraneUniverseCanvas.getCenterEyeInImagePlate(eye);
		final Transform3D toVworld = new Transform3D();
		Membrane3D.membraneUniverseCanvas.getImagePlateToVworld(toVworld);
		toVworld.transform(eye);
		return new Point3f(eye);
	}

	/**
	 * @param mode Membrane3D.EXTRA, INTRA or FREE
	 * @param point the point to look at in model units, or null for the centre of the membrane
	 */
	public void setViewByMode(int mode, Point3f point) {
		final Dimension size = DataPool.getMembraneModel().getSize();
		if (point == null) point = new Point3f(size.width / 2f, DataPool.getCurrentLayerHeight(), size.height / 2f);
		center.set(point.x * .01, point.y * .01, point.z * .01);
		// far enough to see the whole membrane (the field of view spans the canvas width)
		distance = Math.max(size.width, size.height * (double) canvas.getWidth() / Math.max(1, canvas.getHeight()))
				* .006 / Math.tan(canvas.getView().getFieldOfView() / 2);
		setMode(mode);
	}

	private void setMode(int mode) {
		this.mode = mode;
		yaw = 0;
		pitch = (mode == Membrane3D.EXTRA) ? Math.PI / 2 : (mode == Membrane3D.INTRA) ? -Math.PI / 2 : Math.PI / 4;
		apply();
	}

	/** The orientation of the eye: turned by yaw about the y axis after tilting down by pitch. */
	private Transform3D getRotation() {
		final Transform3D rotation = new Transform3D(), tilt = new Transform3D();
		rotation.rotY(yaw);
		tilt.rotX(-pitch);
		rotation.mul(tilt);
		return rotation;
	}

	/** Puts the eye at distance from the center, looking at it, and tells the listener the new focus distance. */
	private void apply() {
		final Transform3D transform = getRotation();
		final Vector3d eye = new Vector3d(0, 0, distance);
		transform.transform(eye);
		eye.add(center);
		transform.setTranslation(eye);
		viewTransform.setTransform(transform);
		// A parallel projection ignores the distance, so the zoom goes into the screen scale.
		final View view = canvas.getView();
		if (view.getProjectionPolicy() == View.PARALLEL_PROJECTION) {
			view.setScreenScalePolicy(View.SCALE_EXPLICIT);
			view.setScreenScale(canvas.getScreen3D().getPhysicalScreenWidth() / (2 * distance * Math.tan(view.getFieldOfView() / 2)));
		} else view.setScreenScalePolicy(View.SCALE_SCREEN_SIZE);
		if (listener != null) listener.autoFocus(distance);
	}
}
