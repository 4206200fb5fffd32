package org.lorneren.cm2.functionality3d;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.vecmath.Point3f;

import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.engine.DataPool;

/**
 * Shows the microdomains of the membrane in the 3D view, highlights one of them and lets the user
 * paint the shape of a new or changed one (DataPool.drawingDomain) on the current layer.
 */
public class MicroDomainManager {

	private final BranchGroup mainBranchGroup;

	private final PickNDragManager pndManager;

	/** The area covering the whole membrane, highlighted as domain 0. */
	private final MicroDomain_3D defaultArea;

	/** The domains whose branches are attached to mainBranchGroup. */
	private final Vector<MicroDomain_3D> shown = new Vector<MicroDomain_3D>();

	/** The last finished shape of the domain being painted; the mouse only previews the next one. */
	private Shape painted;

	/** First corner of a rectangle or ellipse being painted, null before its first click. */
	private Point anchor;

	/** The clicked vertices of a polygon being painted. */
	private final Polygon vertices = new Polygon();

	public MicroDomainManager(Canvas3D canvas, BranchGroup mainBranchGroup, PickNDragManager pndManager, MicroDomain_3D defaultArea) {
		this.mainBranchGroup = mainBranchGroup;
		this.pndManager = pndManager;
		this.defaultArea = defaultArea;
		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (DataPool.drawingDomain != null) paint(e, true);
			}
			@Override
			public void mouseMoved(MouseEvent e) {
				if (DataPool.drawingDomain != null) paint(e, false);
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
	}

	/**
	 * Rectangles and ellipses: a click sets one corner, the mouse drags the other along and the next
	 * click sets it. Polygons: a left click adds a vertex, a right click removes the last one.
	 */
	private void paint(MouseEvent e, boolean click) {
		final MicroDomain_3D domain = DataPool.drawingDomain;
		final Point3f p = pndManager.calculateLocation(e.getX(), e.getY(), DataPool.getCurrentLayerHeight());
		final Point point = new Point(Math.round(p.x * 100), Math.round(p.z * 100));
		if (domain.geometry == 2) {
			if (click && SwingUtilities.isRightMouseButton(e)) {
				if (vertices.npoints > 0) vertices.npoints--;
			} else if (click) vertices.addPoint(point.x, point.y);
			if (click) painted = (vertices.npoints == 0) ? null : new Polygon(vertices.xpoints, vertices.ypoints, vertices.npoints);
			if (vertices.npoints == 0 && !click) return;
			final Polygon preview = new Polygon(vertices.xpoints, vertices.ypoints, vertices.npoints);
			preview.addPoint(point.x, point.y);
			domain.geoObject = preview;
		} else {
			final boolean starting = anchor == null;
			if (starting && !click) return;
			if (starting) anchor = point;
			final Rectangle box = new Rectangle(anchor);
			box.add(point);
			domain.geoObject = (domain.geometry == 0) ? box : new Ellipse2D.Double(box.x, box.y, box.width, box.height);
			if (click && !starting) {
				painted = domain.geoObject;
				anchor = null;
			}
		}
		domain.updateShape3D();
	}

	/** Attaches the branches of the model's domains and of DataPool.drawingDomain, detaching removed ones. */
	public void updateDisplayOfMicroDomains() {
		for (int i = 0; i < shown.size(); i++) mainBranchGroup.removeChild(shown.get(i).branch);
		shown.clear();
		final MembraneModel model = DataPool.getMembraneModel();
		for (int i = 0; i < model.countMicroDomains(); i++) shown.addElement(model.getMicroDomain(i));
		if (DataPool.drawingDomain != null && !shown.contains(DataPool.drawingDomain)) shown.addElement(DataPool.drawingDomain);
		for (int i = 0; i < shown.size(); i++) mainBranchGroup.addChild(shown.get(i).branch);
	}

	/** @param domainID -1 none, 0 the default area, i the model's domain i-1 */
	public void highlightMicroDomain(int domainID) {
		defaultArea.setHighlighted(domainID == 0);
		final MembraneModel model = DataPool.getMembraneModel();
		for (int i = 0; i < model.countMicroDomains(); i++) model.getMicroDomain(i).setHighlighted(i + 1 == domainID);
	}

	/** Lets the user paint the geoObject of domain (geometry 0 rectangle, 1 ellipse, 2 polygon) in the canvas. */
	public void startDrawing(MicroDomain_3D domain) {
		DataPool.drawingDomain = domain;
		painted = domain.geoObject;
		anchor = null;
		vertices.reset();
		pndManager.setActive(false);
		updateDisplayOfMicroDomains();
	}

	/** Ends painting. @return the painted domain, its geoObject the last finished shape (null if none) */
	public MicroDomain_3D stopDrawing() {
		final MicroDomain_3D domain = DataPool.drawingDomain;
		DataPool.drawingDomain = null;
		pndManager.setActive(true);
		domain.geoObject = painted;
		if (painted != null) domain.updateShape3D();
		updateDisplayOfMicroDomains();
		return domain;
	}
}
