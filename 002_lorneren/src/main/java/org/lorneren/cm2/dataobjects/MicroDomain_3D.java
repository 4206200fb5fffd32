package org.lorneren.cm2.dataobjects;

import java.awt.Rectangle;
import java.awt.Shape;

import org.jogamp.java3d.BranchGroup;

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

	public MicroDomain_3D() {
		throw new UnsupportedOperationException("skeleton");
	}

	public void setGeometryType(int type) {
		this.geometry = type;
	}

	/** Rebuilds the 3D outline from geoObject. */
	public void updateShape3D() {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Draws the outline in the highlighting or in the normal colour. */
	public void setHighlighted(boolean highlighted) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Shows (and makes pickable) or hides the outline. */
	public void setEnabled(boolean enabled) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** The area in square Angstrom. */
	public double getArea() {
		throw new UnsupportedOperationException("skeleton");
	}

	public Rectangle getBoundingBox() {
		return geoObject.getBounds();
	}
}
