package org.lorneren.cm2.membranepackingalgorithm;

import java.awt.Component;

/**
 * Energy function plug-in of the Atom_Level_Minimizer, loaded from a jar of its EnergyFunctions
 * folder
 */
public interface EnergyFunction {

	/**
	 * called once after loading
	 */
	public void setMembranePackingAlgorithm(MembranePackingAlgorithm algo);

	public String getButtonName();

	public String getTooltip();

	/**
	 * the function's own settings panel, or <code>null</code>
	 */
	public Component getGui();

	/**
	 * the distance beyond which a pair is not counted
	 */
	public float getCutoff(Atom a, Atom b, float defaultCutoff);

	/**
	 * energy of the pair of atoms at the distance
	 */
	public float calculateEnergy(Atom a, Atom b, float constraintFactor, float distance, float temperature);

	/**
	 * lowest value calculateEnergy can return
	 */
	public float getLowestPossibleReturnValue();

	/**
	 * called when the atoms to compare against have changed
	 */
	public void MembersUpdated(Atom[] atomsToCompare);
}
