package org.lorneren.cm2.functionality3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.J3DGraphics2D;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;

import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;

/**
 * The head-up display drawn over the 3D canvas after each frame: the view buttons, the align button
 * and a status line with the molecule under the cursor.
 */
public class Hud {

	/** Button ids, as returned by getButton and handed to CameraMode.forwardButton. */
	public static final int BUTTON_EXTRA = 0;
	public static final int BUTTON_INTRA = 1;
	public static final int BUTTON_FREE = 2;
	public static final int BUTTON_ALIGN = 3;

	private static final String[] LABELS = {"Top", "Bottom", "Free", "Align"};

	private final Font font = new Font("Arial", Font.PLAIN, 11);

	/** The molecule being aligned at the moment, set by the engine; null otherwise. */
	public Molecule_3D currentMoleculeAligning = null;

	private final Canvas3D canvas;

	private final PickCanvas pickCanvas;

	private PickNDragManager pndManager;

	/** The button under the cursor, or -1. */
	private int hovered = -1;

	private Molecule_3D atCursor = null;

	public Hud(Canvas3D canvas, PickCanvas pickCanvas) {
		this.canvas = canvas;
		this.pickCanvas = pickCanvas;
	}

	public void setPickNDragManager(PickNDragManager pndManager) {
		this.pndManager = pndManager;
	}

	private Rectangle getBounds(int button) {
		return new Rectangle(5 + button * 55, 5, 50, 18);
	}

	/** The align button shows while a molecule is aligned or the selection starts with a protein. */
	private boolean isShown(int button) {
		if (button != BUTTON_ALIGN || currentMoleculeAligning != null) return true;
		final Molecule_3D[] selected = pndManager.getSelected().toArray(new Molecule_3D[0]);
		return selected.length > 0 && selected[0] instanceof Protein_3D;
	}

	/** @return the id of the shown button at p, or -1 */
	public int getButton(Point p) {
		for (int i = 0; i < LABELS.length; i++) if (isShown(i) && getBounds(i).contains(p)) return i;
		return -1;
	}

	/** Mouse moves over the canvas: updates the hovered button and the molecule under the cursor. */
	public void forwardMouseEvent(MouseEvent event) {
		final int button = getButton(event.getPoint());
		Molecule_3D molecule = null;
		pickCanvas.setShapeLocation(event);
		try {
			final PickResult result = pickCanvas.pickClosest();
			if (result != null && ((Shape3D) result.getObject()).getUserData() instanceof Molecule_3D)
				molecule = (Molecule_3D) ((Shape3D) result.getObject()).getUserData();
		} catch (Throwable t) {}
		// A frame is only rendered again when the display changes.
		if (button == hovered && molecule == atCursor) return;
		hovered = button;
		atCursor = molecule;
		canvas.getView().repaint();
	}

	public void drawHud(J3DGraphics2D g) {
		final Color fg = DataPool.J3DSettings.bright_appearance ? Color.black : Color.white;
		g.setFont(font);
		for (int i = 0; i < LABELS.length; i++) {
			if (!isShown(i)) continue;
			final Rectangle r = getBounds(i);
			if (i == hovered) {
				g.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 80));
				g.fillRect(r.x, r.y, r.width, r.height);
			}
			g.setColor(fg);
			g.drawRect(r.x, r.y, r.width, r.height);
			g.drawString(i == BUTTON_ALIGN && currentMoleculeAligning != null ? "Done" : LABELS[i], r.x + 6, r.y + 13);
		}
		if (atCursor != null)
			g.drawString((atCursor instanceof Protein_3D ? "Protein " : "Lipid ") + atCursor.getPDBcode(), 5, canvas.getHeight() - 6);
	}
}
