package org.lorneren.cm2.dataobjects;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * An area (micro domain) of one layer of the membrane. Its shape lies in the membrane plane: x is the
 * membrane's x, y is the membrane's z (Angstrom). Ids of the model's micro domains are their index + 1;
 * id 0 is the default area (the membrane outside all micro domains).
 */
public class MicroDomain_3D {

	/** The outline: a Rectangle (geometry 0), an Ellipse2D.Double (1) or a Polygon (2). */
	public Shape geoObject;

	/** 0 rectangle, 1 ellipse, 2 polygon. */
	public int geometry;

	public int id;
	public int layerId;

	/** The 3D outline of the area, to be attached to the scene. */
	public final BranchGroup branch = new BranchGroup();

	private final Shape3D shape = new Shape3D();
	private final ColoringAttributes coloring = new ColoringAttributes();
	private final LineAttributes lineAttributes = new LineAttributes();
	private final RenderingAttributes rendering = new RenderingAttributes();

	public MicroDomain_3D() {
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(branch);
		Cm2_Toolkit.setAllCapabilitysForShape3D(shape);
		coloring.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
		rendering.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
		final Appearance appear = new Appearance();
		appear.setColoringAttributes(coloring);
		appear.setLineAttributes(lineAttributes);
		appear.setRenderingAttributes(rendering);
		shape.setAppearance(appear);
		// Areas are found by position (MembraneModel.getMicroDomainAtPoint), never by picking.
		shape.setPickable(false);
		shape.setUserData(this);
		branch.addChild(shape);
		paint(false);
	}

	public void setGeometryType(int type) {
		this.geometry = type;
	}

	/** Rebuilds the 3D outline from geoObject: one closed line strip per sub path, at height 0, scaled 0.01. */
	public void updateShape3D() {
		final Vector<Point3f> points = new Vector<Point3f>();
		final Vector<Integer> strips = new Vector<Integer>();
		final float[] c = new float[6];
		int start = 0;
		// Curves (ellipses) are flattened to segments deviating at most 0.5 Angstrom.
		for (PathIterator it = geoObject.getPathIterator(null, .5); !it.isDone(); it.next()) {
			final int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO && points.size() > start) {
				strips.addElement(points.size() - start);
				start = points.size();
			}
			if (type == PathIterator.SEG_CLOSE) points.addElement(new Point3f(points.get(start)));
			else points.addElement(new Point3f(c[0] * .01f, 0f, c[1] * .01f));
		}
		if (points.size() > start) strips.addElement(points.size() - start);
		// a polygon without corners has no outline
		if (points.isEmpty()) {
			shape.setGeometry(null);
			return;
		}
		final int[] counts = new int[strips.size()];
		for (int i = 0; i < counts.length; i++) counts[i] = strips.get(i);
		final LineStripArray lsa = new LineStripArray(points.size(), LineStripArray.COORDINATES, counts);
		lsa.setCoordinates(0, points.toArray(new Point3f[0]));
		shape.setGeometry(lsa);
	}

	/** Draws the outline thick in the highlighting colour, or thin in the normal colour. */
	public void setHighlighted(boolean highlighted) {
		paint(highlighted);
	}

	private void paint(boolean highlighted) {
		final java.awt.Color c = !highlighted ? CM2_CONSTANTS.J3D.DEFAULTMICRODOMAINCOLOR
				: DataPool.J3DSettings.bright_appearance ? CM2_CONSTANTS.MOLECULE_DEFAULTS.HIGLIGHTING_COLOR_BRIGHT
						: CM2_CONSTANTS.MOLECULE_DEFAULTS.HIGLIGHTING_COLOR_DARK;
		coloring.setColor(new Color3f(c.getRGBColorComponents(null)));
		lineAttributes.setLineWidth(highlighted ? 3f : 1f);
	}

	/** Shows or hides the outline. */
	public void setEnabled(boolean enabled) {
		rendering.setVisible(enabled);
	}

	/** The area in square Angstrom. */
	public double getArea() {
		final Rectangle2D b = geoObject.getBounds2D();
		if (geometry == 0) return b.getWidth() * b.getHeight();
		if (geometry == 1) return Math.PI * b.getWidth() * b.getHeight() / 4;
		// shoelace formula over the polygon's corners
		final Polygon p = (Polygon) geoObject;
		double a = 0;
		for (int i = 0; i < p.npoints; i++) {
			final int j = (i + 1) % p.npoints;
			a += (double) p.xpoints[i] * p.ypoints[j] - (double) p.xpoints[j] * p.ypoints[i];
		}
		return Math.abs(a) / 2;
	}

	public Rectangle getBoundingBox() {
		return geoObject.getBounds();
	}
}
