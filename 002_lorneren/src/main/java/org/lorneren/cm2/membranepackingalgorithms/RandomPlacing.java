package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.lorneren.cm2.membranepackingalgorithm.MicroDomain;
import org.lorneren.cm2.membranepackingalgorithm.Protein;

/**
 * Adds lipids at free random places of the membrane and moves the placed lipids towards the
 * proteins or the membrane centre (approach), shakes and twists them, as the runtime check boxes
 * say. In Auto mode a scheduler switches to approach, shake and twist once adding fails too often.
 */
public class RandomPlacing extends MembranePackingAlgorithm {

	/**
	 * placement attempts per side and round
	 */
	private static final int ATTEMPTS_PER_ROUND = 100;
	/**
	 * step of approach and largest step of shake, in Angstrom
	 */
	private static final float STEP = 1.0f;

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
	private boolean stop = false;
	/**
	 * -1: whole membrane, else the domain chosen in the setup dialog
	 */
	private int userSelectedDomain = -1;
	/**
	 * placement attempts and failed ones of the current round
	 */
	private int attempts = 0;
	private int misses = 0;

	/**
	 * builds the runtime control panel: Auto or Manual scheduling and the four sub-algorithms
	 */
	public RandomPlacing() {
		cbAddLipids.setToolTipText("Add new lipids at free random places");
		cbApproach.setToolTipText("<html>Moves the lipids towards their closest protein (or<br>towards the membrane center if no proteins exist)</html>");
		cbShake.setToolTipText("Moves existing lipids randomly around");
		cbTwist.setToolTipText("Rotates existing lipids randomly");

		runtimePanel.setLayout(new BoxLayout(runtimePanel, BoxLayout.X_AXIS));
		runtimePanel.add(new JLabel("Schedule actions:"));
		runtimePanel.add(Box.createHorizontalStrut(15));
		runtimePanel.add(rb1);
		runtimePanel.add(Box.createHorizontalStrut(20));
		runtimePanel.add(new JLabel("|"));
		runtimePanel.add(Box.createHorizontalStrut(15));
		runtimePanel.add(rb2);
		runtimePanel.add(Box.createHorizontalStrut(10));
		runtimePanel.add(cbAddLipids);
		runtimePanel.add(cbApproach);
		runtimePanel.add(cbShake);
		runtimePanel.add(cbTwist);
		runtimePanel.add(Box.createHorizontalGlue());

		ButtonGroup group = new ButtonGroup();
		group.add(rb1);
		group.add(rb2);
		// In Auto mode the scheduler sets the boxes; only Manual mode lets the user change them.
		ActionListener modeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (JCheckBox cb : new JCheckBox[] { cbAddLipids, cbApproach, cbShake, cbTwist })
					cb.setEnabled(rb2.isSelected());
			}
		};
		rb1.addActionListener(modeListener);
		rb2.addActionListener(modeListener);
		rb1.doClick();

		for (JCheckBox cb : new JCheckBox[] { cbAddLipids, cbApproach, cbShake, cbTwist, cbAlgoAddLipids, cbAlgoApproach,
				cbAlgoShake, cbAlgoTwist })
			cb.setSelected(true);
	}

	/**
	 * One placement attempt: a new lipid of the side at a free random place of the domain (-1: any).
	 * A lipid that intersects something in ten random rotations is dropped and counted as a miss.
	 */
	public void addLipids(int userSelectedDomain, boolean isIC) throws IllegalOperationException {
		Dimension size = getMembraneSize();
		Point2f p = createRandomXZPosition(new Rectangle(0, 0, size.width, size.height));
		int domainID = getMicroDomainAtPoint(p, getCurrentLayerID());
		if (userSelectedDomain != -1 && domainID != userSelectedDomain)
			return;

		// Inside a micro domain its sample lipids are used, elsewhere those of the default area.
		MicroDomain domain = getMicroDomain(domainID);
		Lipid lipid;
		if (domain != null) {
			if (isIC ? !domain.hasAnyIntracellularLipids() : !domain.hasAnyExtracellularLipids())
				return;
			lipid = isIC ? domain.createNextIntracellularLipid() : domain.createNextExtracellularLipid();
		} else {
			if (isIC ? !hasMembraneAnyIntracellularLipids() : !hasMembraneAnyExtracellularLipids())
				return;
			lipid = isIC ? createNextIntracellularLipid() : createNextExtracellularLipid();
		}
		attempts++;

		lipid.setPosition(new Point3f(p.x, lipid.getYTranslation(), p.y));
		int turns = 0;
		do
			lipid.rotY(random.nextInt(360));
		while ((intersectsBorders(lipid) || intersects(lipid)) && ++turns < 10);
		if (turns == 10) {
			misses++;
			return;
		}

		if (isIC)
			addIntracellularLipid(lipid);
		else
			addExtracellularLipid(lipid);
	}

	@Override
	public boolean buildAndShowGui() {
		if (getSelectedArea() != -1) {
			int val = JOptionPane.showConfirmDialog(null,
					"You have currently selected a particular area.\nDo you want to consider this area only?\n",
					"Selected Area", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (val == JOptionPane.YES_OPTION)
				userSelectedDomain = getSelectedArea();
		}
		if (DataPool.getMembraneModel().getAllExampleLipidsExtraInDomain(userSelectedDomain, getCurrentLayerID()).length == 0
				&& DataPool.getMembraneModel().getAllExampleLipidsIntraInDomain(userSelectedDomain, getCurrentLayerID()).length == 0) {
			JOptionPane.showMessageDialog(null,
					"There are no Sample Lipids that could be placed.\nPlease add at least one Sample Lipid from the Local Database.");
			return false;
		}

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(cbAlgoAddLipids);
		panel.add(cbAlgoApproach);
		panel.add(cbAlgoShake);
		panel.add(cbAlgoTwist);
		boolean returnValue = MembranePackingAlgorithmGUI.popUpGUI(panel, "Random Placing", "Choose applied sub-algorithms");

		// With no sub-algorithm chosen there is nothing to run.
		return returnValue && (cbAlgoAddLipids.isSelected() || cbAlgoApproach.isSelected() || cbAlgoShake.isSelected()
				|| cbAlgoTwist.isSelected());
	}

	/**
	 * Runs rounds of the chosen sub-algorithms until stopped or none is selected. Declares only
	 * IllegalOperationException, since Distributor.performUpdateCounts calls it.
	 */
	@Override
	public void fillWithLipids() throws IllegalOperationException {
		// Sub-algorithms left out in the setup are hidden and cleared, so neither the scheduler
		// nor the user can switch them on.
		JCheckBox[] boxes = { cbAddLipids, cbApproach, cbShake, cbTwist };
		JCheckBox[] chosen = { cbAlgoAddLipids, cbAlgoApproach, cbAlgoShake, cbAlgoTwist };
		for (int i = 0; i < boxes.length; i++) {
			if (!chosen[i].isSelected()) {
				boxes[i].setVisible(false);
				boxes[i].setSelected(false);
			}
		}

		// Auto: a round only adds while at most half of the attempts of the round before failed,
		// else the chosen moving sub-algorithms help to make room.
		// The run also ends when no sub-algorithm is left to run.
		boolean move = !cbAddLipids.isVisible();
		while (!stop && (cbAddLipids.isSelected() || cbApproach.isSelected() || cbShake.isSelected() || cbTwist.isSelected())) {
			if (rb1.isSelected()) {
				cbAddLipids.setSelected(cbAddLipids.isVisible());
				cbApproach.setSelected(cbApproach.isVisible() && move);
				cbShake.setSelected(cbShake.isVisible() && move);
				cbTwist.setSelected(cbTwist.isVisible() && move);
			}
			displayInformation("Random Placing... Press [STOP] to finish!");
			attempts = 0;
			misses = 0;
			if (cbAddLipids.isSelected()) {
				for (int i = 0; i < ATTEMPTS_PER_ROUND && !stop; i++) {
					addLipids(userSelectedDomain, false);
					addLipids(userSelectedDomain, true);
				}
			}
			if (cbApproach.isSelected() || cbShake.isSelected() || cbTwist.isSelected()) {
				for (int side = 0; side < 2; side++) {
					Vector<Lipid> lipids = getAllLipidsInDomain(userSelectedDomain, side);
					for (int i = 0; i < lipids.size() && !stop; i++) {
						if (cbApproach.isSelected())
							approach(lipids.get(i));
						if (cbShake.isSelected())
							shake(lipids.get(i));
						if (cbTwist.isSelected())
							twist(lipids.get(i));
					}
				}
			}
			move = !cbAddLipids.isVisible() || misses > attempts / 2;
		}
	}

	/**
	 * one step towards the nearest protein, or towards the membrane centre if there is none
	 */
	private void approach(Lipid lipid) {
		Protein protein = getNearestProtein(lipid);
		Point3f target = protein != null ? protein.getPosition()
				: new Point3f(getMembraneSize().width / 2f, 0, getMembraneSize().height / 2f);
		Point3f p = lipid.getPosition();
		Vector2f step = new Vector2f(target.x - p.x, target.z - p.z);
		if (step.length() <= STEP)
			return;
		step.normalize();
		step.scale(STEP);
		Point3f old = new Point3f(p);
		lipid.setPosition(new Point3f(p.x + step.x, p.y, p.z + step.y));
		if (misplaced(lipid))
			lipid.setPosition(old);
	}

	/**
	 * a random step of up to STEP in x and z
	 */
	private void shake(Lipid lipid) {
		Point3f p = lipid.getPosition();
		Point3f old = new Point3f(p);
		p.x += (random.nextFloat() * 2 - 1) * STEP;
		p.z += (random.nextFloat() * 2 - 1) * STEP;
		lipid.setPosition(p);
		if (misplaced(lipid))
			lipid.setPosition(old);
	}

	/**
	 * a random turn about the membrane normal
	 */
	private void twist(Lipid lipid) {
		Matrix3f old = lipid.getRotationMatrix();
		lipid.rotY(random.nextInt(360));
		if (misplaced(lipid))
			lipid.setRotationMatrix(old);
	}

	/**
	 * whether the lipid intersects a molecule or border or has left its micro domain
	 */
	private boolean misplaced(Lipid lipid) {
		Point3f p = lipid.getPosition();
		return intersectsBorders(lipid) || intersects(lipid)
				|| getMicroDomainAtPoint(new Point2f(p.x, p.z), lipid.getLayerID()) != lipid.getDomainIdentifier();
	}

	@Override
	public void stopAlgorithm() {
		stop = true;
	}

	@Override
	public String getName() {
		return "Random Placing";
	}

	@Override
	public String getShortInformation() {
		return "Places lipids at free random places and packs them by approach, shake and twist (Version 1.0)";
	}

	@Override
	public String getFullInformation() {
		String s = "This algorithm adds lipids at free random places\n"
				+ "of the membrane, following the lipid composition.\n"
				+ "A lipid that intersects a molecule or a border is\n"
				+ "turned up to ten times; if it still does not fit,\n"
				+ "it is dropped.\n"
				+ "\n"
				+ "The placed lipids can be packed by three further\n"
				+ "sub-algorithms: Approach moves each lipid towards\n"
				+ "its closest protein (or the membrane center if there\n"
				+ "are no proteins), Shake moves it randomly and Twist\n"
				+ "turns it. A move that makes the lipid intersect or\n"
				+ "leave its microdomain is undone.\n"
				+ "\n"
				+ "In Auto mode the algorithm only adds lipids while\n"
				+ "most attempts succeed and then also approaches,\n"
				+ "shakes and twists. In Manual mode you choose the\n"
				+ "sub-algorithms while it runs. Press STOP to finish.\n"
				+ "\n"
				+ "Microdomains are supported: if you have selected a\n"
				+ "microdomain, only its area is taken into account.\n"
				+ "\n"
				+ "Functioning: Random placing, random moves\n"
				+ "Orientation: Geometric\n"
				+ "Speed: Fast\n"
				+ "Biological correctness: None\n"
				+ "\n"
				+ "Version: 1.0";
		return "<html>" + s.replaceAll("\n", "<br>") + "</html>";
	}

	@Override
	public String getStringRepresentationOfSetupParameters() {
		return "Random Placing Settings:\n"
				+ " Scheduler Mode        : " + (rb1.isSelected() ? "Auto" : "Manual") + "\n"
				+ " Applied Sub-Algorithms: " + (cbAlgoAddLipids.isSelected() ? "Add Lipids. " : "")
				+ (cbAlgoApproach.isSelected() ? "Approach. " : "") + (cbAlgoShake.isSelected() ? "Shake. " : "")
				+ (cbAlgoTwist.isSelected() ? "Twist. " : "") + "\n"
				+ " Lipids EC / IC        : " + getAllLipidsInDomain(userSelectedDomain, 0).size() + " / "
				+ getAllLipidsInDomain(userSelectedDomain, 1).size() + "\n"
				+ " Selected Domain/Layer : " + userSelectedDomain + "/" + getCurrentLayerID();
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
