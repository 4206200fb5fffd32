package org.lorneren.cm2.dataobjects;

/**
 * One layer of a multilayer membrane: its id and the height (y, Angstrom) of its middle.
 */
public class Layer {

	private final float yHeight;
	private final int layerId;

	public Layer(float yHeight, int layerId) {
		this.yHeight = yHeight;
		this.layerId = layerId;
	}

	public float getYHeight() {
		return yHeight;
	}

	public int getLayerId() {
		return layerId;
	}
}
