package org.lorneren.cm2.functionality3d;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.J3DGraphics2D;
import org.jogamp.java3d.utils.picking.PickCanvas;

import org.lorneren.cm2.dataobjects.Molecule_3D;

/**
 * The head-up display drawn over the 3D canvas after each frame: the view buttons, the align button
 * and a status line with the molecule and the membrane position under the cursor.
 */
public class Hud {

	/** Button ids, as returned by getButton and handed to CameraMode.forwardButton. */
	public static final int BUTTON_EXTRA = 0;
	public static final int BUTTON_INTRA = 1;
	public static final int BUTTON_FREE = 2;
	public static final int BUTTON_ALIGN = 3;

	/** The molecule being aligned at the moment, set by the engine; null otherwise. */
	public Molecule_3D currentMoleculeAligning = null;

	private final Canvas3D canvas;

	private final PickCanvas pickCanvas;

	private PickNDragManager pndManager;

	public Hud(Canvas3D canvas, PickCanvas pickCanvas) {
		this.canvas = canvas;
		this.pickCanvas = pickCanvas;
	}

	public void setPickNDragManager(PickNDragManager pndManager) {
		this.pndManager = pndManager;
	}

	/** @return the id of the shown button at p, or -1 */
	public int getButton(Point p) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Mouse moves over the canvas: updates the hovered button and the status line. */
	public void forwardMouseEvent(MouseEvent event) {
		throw new UnsupportedOperationException("skeleton");
	}

	public void drawHud(J3DGraphics2D g) {
		throw new UnsupportedOperationException("skeleton");
	}
}
