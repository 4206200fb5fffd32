package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;

/**
 * Adds lipids at free random places of the membrane and moves the placed lipids towards the
 * proteins or the membrane centre (approach), shakes and twists them, as the runtime check boxes
 * say. In Auto mode a scheduler switches to approach, shake and twist once adding fails too often.
 */
public class RandomPlacing extends MembranePackingAlgorithm {

	// sub-algorithms shown at runtime
	public JCheckBox cbAddLipids = new JCheckBox("Add new Lipids");
	public JCheckBox cbApproach = new JCheckBox("Approach");
	public JCheckBox cbShake = new JCheckBox("Shake");
	public JCheckBox cbTwist = new JCheckBox("Twist");

	// sub-algorithms chosen in the setup dialog
	public JCheckBox cbAlgoAddLipids = new JCheckBox("Add new Lipids");
	public JCheckBox cbAlgoApproach = new JCheckBox("Approach Proteins or Membrane Center");
	public JCheckBox cbAlgoShake = new JCheckBox("Shake");
	public JCheckBox cbAlgoTwist = new JCheckBox("Twist");

	// scheduler: Auto or Manual
	public JRadioButton rb1 = new JRadioButton("Auto");
	public JRadioButton rb2 = new JRadioButton("Manual: ");

	private final JPanel runtimePanel = new JPanel();

	/**
	 * builds the runtime control panel
	 */
	public RandomPlacing() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * One placement attempt: a new lipid of the side at a free random place of the domain (-1: any).
	 */
	public void addLipids(int userSelectedDomain, boolean isIC) throws IllegalOperationException {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public boolean buildAndShowGui() {
		throw new UnsupportedOperationException("skeleton");
	}

	/**
	 * Runs the chosen sub-algorithms until stopped. Declares only IllegalOperationException, since
	 * Distributor.performUpdateCounts calls it.
	 */
	@Override
	public void fillWithLipids() throws IllegalOperationException {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public void stopAlgorithm() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getName() {
		return "Random Placing";
	}

	@Override
	public String getShortInformation() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getFullInformation() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public String getStringRepresentationOfSetupParameters() {
		throw new UnsupportedOperationException("skeleton");
	}

	@Override
	public Component getRuntimeControlPanel() {
		return runtimePanel;
	}

	@Override
	public boolean overrideExistingLipids() {
		return false;
	}

	@Override
	public boolean supportsAbsoluteValues() {
		return false;
	}

	@Override
	public boolean supportsMicrodomains() {
		return true;
	}
}
