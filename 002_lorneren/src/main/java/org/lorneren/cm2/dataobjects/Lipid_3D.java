package org.lorneren.cm2.dataobjects;

/**
 * A lipid. Its membrane side is 0 for the extracellular (upper) and 1 for the intracellular (lower) leaflet. The
 * percent of an example lipid is its share in its domain (scaled by 10^decimal places), or its count when the
 * model computes absolute values.
 */
public class Lipid_3D extends Molecule_3D {

	private int membraneSide = 0;
	private int percent = 0;

	public int getMembraneSide() {
		return membraneSide;
	}

	public void setMembraneSide(int membraneSide) {
		this.membraneSide = membraneSide;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
