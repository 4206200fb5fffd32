package org.lorneren.cm2.functionality3d;

import java.util.Vector;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;

import org.lorneren.cm2.dataobjects.MicroDomain_3D;

/**
 * Shows the microdomains of the membrane in the 3D view, highlights one of them and lets the user
 * paint the shape of a new or changed one on the current layer.
 */
public class MicroDomainManager {

	private final Canvas3D canvas;

	private final BranchGroup mainBranchGroup;

	private final PickNDragManager pndManager;

	/** The area covering the whole membrane, highlighted as domain 0. */
	private final MicroDomain_3D defaultArea;

	/** The domains whose branches are attached to mainBranchGroup. */
	private final Vector<MicroDomain_3D> shown = new Vector<MicroDomain_3D>();

	public MicroDomainManager(Canvas3D canvas, BranchGroup mainBranchGroup, PickNDragManager pndManager, MicroDomain_3D defaultArea) {
		this.canvas = canvas;
		this.mainBranchGroup = mainBranchGroup;
		this.pndManager = pndManager;
		this.defaultArea = defaultArea;
	}

	/** Attaches the branches of the model's domains and of DataPool.drawingDomain, detaching removed ones. */
	public void updateDisplayOfMicroDomains() {
		throw new UnsupportedOperationException("skeleton");
	}

	/** @param domainID -1 none, 0 the default area, i the model's domain i-1 */
	public void highlightMicroDomain(int domainID) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Lets the user paint the geoObject of domain (geometry 0 rectangle, 1 ellipse, 2 polygon) in the canvas. */
	public void startDrawing(MicroDomain_3D domain) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Ends painting. @return the painted domain */
	public MicroDomain_3D stopDrawing() {
		throw new UnsupportedOperationException("skeleton");
	}
}
