package org.lorneren.cm2.membranepackingalgorithm;

import org.lorneren.cm2.engine.DataPool;

/**
 * Coordinate transformation settings of one PDB export; they start with the program's settings
 */
public class CoordinateTransformationHints {

	/**
	 * 0 = None, 1 = Physical, 2 = Bounds
	 */
	public int shiftXZ = DataPool.CoordinateTransformationSettings.shiftXZ;
	/**
	 * 0 = None, 1 = Physical, 2 = Bottom
	 */
	public int shiftY = DataPool.CoordinateTransformationSettings.shiftY;
	public boolean swapYZ = DataPool.CoordinateTransformationSettings.swapYZ;
	public boolean sortByType = DataPool.CoordinateTransformationSettings.sortByType;
	/**
	 * write the topology files into projectFolder
	 */
	public boolean exportTopology = false;
	/**
	 * write the APLVoro file (preview)
	 */
	public boolean exportAPLVoroFile = false;
	public String projectFolder;
}
