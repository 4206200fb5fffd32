/*
 * Brings each membrane side (extracellular and intracellular) to a user-chosen lipid count, then
 * keeps nudging every lipid away from its nearest neighbours to spread the lipids evenly.
 * buildAndShowGui must run first, because it fixes the selected domain, the membrane bounds and
 * the count spinners that fillWithLipids reads on every pass. When the Apply button sets
 * haveToUpdateCounts, the loop calls performUpdateCounts, which trims lipids, scatters the rest
 * with mixUp and hands any additions to a RandomPlacing subclass; updateStuff then rebuilds the
 * cached arrays. The stop and pause flags are shared between the Swing listeners and that loop.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector4d;

/**
 * Evenly fills the membrane with the given number of lipids.
 * 
 */
public class Distributor extends MembranePackingAlgorithm {

	// setup parameters
	private boolean stop = false;
	/**
	 * Toggled by the Pause button and cleared by Apply. While it is set, fillWithLipids keeps
	 * re-reading the targets but moves no lipid.
	 */
	private boolean pause = false;
	/**
	 * Built by buildAndShowGui and returned by getRuntimeControlPanel, so it is null until the
	 * setup dialog has run.
	 */
	JScrollPane guipanel;
	/**
	 * Each side has a count spinner and an area-per-lipid spinner; the listeners added in
	 * buildAndShowGui keep each pair consistent with the selected area.
	 */
	JSpinner spinnerExtra = new JSpinner();
	JSpinner spinnerExtraRatio = new JSpinner();
	JSpinner spinnerIntra = new JSpinner();
	JSpinner spinnerIntraRatio = new JSpinner();
	JButton applyBtn = new JButton("Apply Counts");
	JButton pauseBtn = new JButton("Pause");
	/**
	 * When checked, the loop ends on its own once both sides hold exactly their target counts.
	 */
	JCheckBox stopIfRatioReached = new JCheckBox("AutoStop");

    /**
     * These four flags are copied onto the RandomPlacing instance in performUpdateCounts; if all
     * four are unchecked, buildAndShowGui returns false.
     */
    public JCheckBox cbAlgoAddLipids = new JCheckBox("Add new Lipids");
	public JCheckBox cbAlgoApproach = new JCheckBox("Approach Proteins or Membrane Center");
	public JCheckBox cbAlgoShake = new JCheckBox("Shake");
	public JCheckBox cbAlgoTwist = new JCheckBox("Twist");
	
	// static data
	private java.awt.geom.Rectangle2D.Double bounds;
	/**
	 * Set by the Apply button and at the start of fillWithLipids, and cleared by the loop once the
	 * counts have been applied and the caches rebuilt.
	 */
	private boolean haveToUpdateCounts = false;
	/**
	 * Snapshots of each side's lipids, rebuilt by updateStuff; index i here matches index i in the
	 * matching distance array.
	 */
	private Lipid[] lipEC;
	private Lipid[] lipIC;
	/**
	 * Per lipid, the distances from its position to its bounding box: x to the lower z, y to the
	 * upper x, z to the upper z, and w to the lower x. The loop uses them to keep the whole box
	 * inside the membrane.
	 */
	private Vector4d[] diststancesEC;
	private Vector4d[] diststancesIC;
	/**
	 * Radius per molecule type, keyed by the absolute PDB file path, so each type's radius is
	 * calculated once per refresh.
	 */
	private Hashtable<String, Float> radsEC;
	private Hashtable<String, Float> radsIC;

	// other
    private RandomPlacing RP = null;

    // area settings
	private int userSelectedDomain = -1;
	
	public Distributor(){	
	}

	/**
	 * Asks whether to restrict work to the selected area, builds the runtime control panel and
	 * wires the listeners. Returns false if the chosen area has no sample lipids on either side or
	 * if no sub-algorithm is checked; otherwise it returns the result of the sub-algorithm dialog.
	 */
	@Override
	public boolean buildAndShowGui() {

		// in selected area?
		setStartInBackgroundAllowed(false);
    	// A value of -1 means no area is selected; userSelectedDomain then stays -1 and the whole
    	// membrane is used.
    	if(getSelectedArea() != -1){
    		int val = JOptionPane.showConfirmDialog(
    				null,
    				"You have currently selected a particular area.\nDo you want to consider this area only?\n",
    				"Selected Area",
    				JOptionPane.YES_NO_OPTION,
    				JOptionPane.QUESTION_MESSAGE);
    		if(val == JOptionPane.YES_OPTION){
    			userSelectedDomain = getSelectedArea();
				// Without at least one sample lipid on some side, nothing could be added, so setup
				// is abandoned.
				if (getAllSampleLipids_ExtraCellular(getCurrentLayerID(), userSelectedDomain).length == 0
						&& getAllSampleLipids_IntraCellular(getCurrentLayerID(), userSelectedDomain).length == 0) {
    				JOptionPane.showMessageDialog(null, "Your selected area does not contain any Sample Lipids.\nPlease add at least one Sample Lipid from the Local Database.");
    				return false;
    			}
    		}
    	}

		// Origin at 0,0 with the membrane's width and height; used both for clamping moves and for
		// drawing random positions.
		this.bounds = new Rectangle2D.Double(0, 0, getMembraneSize().width, getMembraneSize().height);
		
		// area per lipids
		double areaOfAllMicrodomains = 0;
    	// The microdomain areas are summed only when domain 0 is chosen; for any other choice the
    	// sum stays 0.
    	if(getMicroDomainCount() > 0 && userSelectedDomain == 0)
			for(int i=0; i<getMicroDomainCount(); i++)
				areaOfAllMicrodomains += getMicroDomainAt(i).getArea();
    	// This is the area used to convert between counts and area per lipid. For -1 it is the
    	// whole membrane; for 0 it is the membrane minus all microdomains, e.g. 10000 - (2000 +
    	// 1000) = 7000; for a domain of 1 or more it is that domain's area, since the subtracted
    	// sum is 0 there.
    	final double areaOfSelectedMicrodomain =	(userSelectedDomain < 1)
				? getMembraneArea() - (userSelectedDomain == 0 ? areaOfAllMicrodomains : 0.0)
				: getMicroDomain(userSelectedDomain).getArea()-areaOfAllMicrodomains;
		
		// GUI
		JPanel guicontent = new JPanel();
		guicontent.add(Box.createHorizontalGlue());

		guicontent.add(new JLabel("Lipids EC", JLabel.TRAILING));
		guicontent.add(Box.createHorizontalStrut(5));
		guicontent.add(spinnerExtra);
		guicontent.add(Box.createHorizontalStrut(5));
		guicontent.add(spinnerExtraRatio);
		guicontent.add(Box.createHorizontalStrut(5));
		guicontent.add(new JLabel("<HTML>Lipids/&Aring;&sup2;</HTML>", JLabel.LEADING));
		guicontent.add(Box.createHorizontalStrut(25));
		guicontent.add(new JLabel("Lipids IC", JLabel.TRAILING));
		guicontent.add(Box.createHorizontalStrut(5));
		guicontent.add(spinnerIntra);
		guicontent.add(Box.createHorizontalStrut(5));
		guicontent.add(spinnerIntraRatio);
		guicontent.add(Box.createHorizontalStrut(5));
		guicontent.add(new JLabel("<HTML>Lipids/&Aring;&sup2;</HTML>", JLabel.LEADING));

		guicontent.add(Box.createHorizontalStrut(20));
		guicontent.add(applyBtn);

		guicontent.add(Box.createHorizontalStrut(10));
		guicontent.add(stopIfRatioReached);

		guicontent.add(Box.createHorizontalStrut(10));
		guicontent.add(pauseBtn);

		guicontent.add(Box.createHorizontalGlue());

		guipanel = new JScrollPane(guicontent);
		// The scroll pane is 15 pixels taller than the content so that a horizontal scroll bar
		// does not hide it.
		guipanel.setPreferredSize(new Dimension(100, guicontent.getPreferredSize().height+15));
		guipanel.setMinimumSize(new Dimension(100, guicontent.getMinimumSize().height+15));
		guipanel.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		guipanel.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		stopIfRatioReached.setSelected(true);
		stopIfRatioReached.setToolTipText("Select this if the algorithm should automatically stop if the defined ratios are reached.");

		int startLipidsEC = 0; int startLipidsIC = 0;
		int maxLipidsEC = 0; int maxLipidsIC = 0;

		// In absolute mode the per-type values are summed into a count, and the maximum equals
		// that sum, so the spinner cannot go above it.
		if(isComputeAbsoluteValuesSelected()){
			
			Integer[] percentagesEC = getPercentages_ExtraCellular(getCurrentLayerID(), userSelectedDomain);
			for(int i=0; i<percentagesEC.length; i++)
				startLipidsEC += percentagesEC[i];
			maxLipidsEC = startLipidsEC;
			
			Integer[] percentagesIC = getPercentages_IntraCellular(getCurrentLayerID(), userSelectedDomain);
			for(int i=0; i<percentagesIC.length; i++)
				startLipidsIC += percentagesIC[i];
			maxLipidsIC = startLipidsIC;
			
		} else {
			
			// Otherwise the start is the current count on each side and the cap is area/3, e.g. a
			// 300 x 300 membrane allows up to 30000 lipids per side.
			startLipidsEC = getAllLipidsInDomain(userSelectedDomain, 0).size();
			startLipidsIC = getAllLipidsInDomain(userSelectedDomain, 1).size();
			
			maxLipidsEC = (int) ((bounds.width * bounds.height) / 3.0);
			maxLipidsIC = (int) ((bounds.width * bounds.height) / 3.0);
			
		}
		
		spinnerExtra.setModel(new SpinnerNumberModel(startLipidsEC, 0, maxLipidsEC, 1));
		// Area per lipid in square ångström, from 0 to 1000 in steps of 1.
		spinnerExtraRatio.setModel(new SpinnerNumberModel(0.0d, 0.0d, 1000.d, 1.d));
		// Turns area per lipid back into a count: round(area/ratio), e.g. 7000/70 gives 100; a
		// ratio of 0 gives 0 lipids. SpinnerNumberModel fires only when the value actually
		// changes, so the two linked listeners stop once the values settle.
		spinnerExtraRatio.addChangeListener(new javax.swing.event.ChangeListener(){
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				javax.swing.JSpinner actualSpinner = (javax.swing.JSpinner) e.getSource();
				spinnerExtraRatio.setValue(actualSpinner.getValue());
				
				double ratio = (Double)spinnerExtraRatio.getValue();
				float newValue = ratio != 0d ? (float) (areaOfSelectedMicrodomain / ratio) : 0f;
	            spinnerExtra.setValue(Math.round(newValue));
			}
		});
		
		spinnerExtra.addChangeListener(new javax.swing.event.ChangeListener(){
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				javax.swing.JSpinner actualSpinner = (javax.swing.JSpinner) e.getSource();
				spinnerExtra.setValue(actualSpinner.getValue());
				
				// Count to area per lipid, e.g. 100 lipids on 7000 gives 70.0; a count of 0 sets
				// the ratio to 0 to avoid dividing by zero.
				if((Integer)spinnerExtra.getValue() != 0)
					spinnerExtraRatio.setValue(new Double(areaOfSelectedMicrodomain
							/ (Integer)spinnerExtra.getValue()));
				else
					spinnerExtraRatio.setValue(new Double(0d));
			}
		});

		// A side without sample lipids cannot be filled, so both of its spinners are locked.
		if (getAllSampleLipids_ExtraCellular(getCurrentLayerID(), userSelectedDomain).length == 0){
			spinnerExtra.setEnabled(false);
			spinnerExtraRatio.setEnabled(false);
		}

		// The model already holds startLipidsEC, so this setValue fires no event; the ratio is
		// therefore set directly.
		spinnerExtra.setValue(startLipidsEC);
		if((Integer)spinnerExtra.getValue() != 0)
			spinnerExtraRatio.setValue(new Double(areaOfSelectedMicrodomain / (Integer)spinnerExtra.getValue()));
		else
			spinnerExtraRatio.setValue(new Double(0d));
		
		// Same wiring as the extracellular side, for the intracellular spinners.
		spinnerIntra.setModel(new SpinnerNumberModel(startLipidsIC, 0, maxLipidsIC, 1));
        spinnerIntraRatio.setModel(new SpinnerNumberModel(0.0d, 0.0d, 1000.d, 1.d));
        spinnerIntraRatio.addChangeListener(new javax.swing.event.ChangeListener(){
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				javax.swing.JSpinner actualSpinner = (javax.swing.JSpinner) e.getSource();
				spinnerIntraRatio.setValue(actualSpinner.getValue());
				
				double ratio = (Double)spinnerIntraRatio.getValue();
				float newValue = ratio != 0d ? (float) (areaOfSelectedMicrodomain
						/ ratio) : 0f;
	            spinnerIntra.setValue(Math.round(newValue));
			}
		});
		
		spinnerIntra.addChangeListener(new javax.swing.event.ChangeListener(){
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				javax.swing.JSpinner actualSpinner = (javax.swing.JSpinner) e.getSource();
				spinnerIntra.setValue(actualSpinner.getValue());
				
				if((Integer)spinnerIntra.getValue() != 0)
					spinnerIntraRatio.setValue(new Double(areaOfSelectedMicrodomain
							/ (Integer)spinnerIntra.getValue()));
				else
					spinnerIntraRatio.setValue(new Double(0d));
			}
		});
        
        if (getAllSampleLipids_IntraCellular(getCurrentLayerID(), userSelectedDomain).length == 0){
			spinnerIntra.setEnabled(false);
			spinnerIntraRatio.setEnabled(false);
		}
        // As on the extracellular side, the ratio is computed here because setting the unchanged
        // start value fires no listener.
        spinnerIntra.setValue(startLipidsIC);
		if((Integer)spinnerIntra.getValue() != 0)
			spinnerIntraRatio.setValue(new Double(areaOfSelectedMicrodomain
					/ (Integer)spinnerIntra.getValue()));
		else
			spinnerIntraRatio.setValue(new Double(0d));

		// Apply resets the starting time, asks the loop to reapply the counts and un-pauses, so
		// pressing it also resumes distribution.
		applyBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setStartingTime(System.currentTimeMillis());
				haveToUpdateCounts = true;

				if(pause){
					pause = false;
					pauseBtn.setText("Pause");
				}
				
				if(isStartInBackgroundSelected())
			    	sendToSystemTray();
			}
		});

		// While paused, the button reads "Distribute" to show that pressing it resumes movement.
		pauseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pause = !pause;
				if(pause) pauseBtn.setText("Distribute");
				else pauseBtn.setText("Pause");
			}
		});
		
		// Algorithms used
		JPanel controlPanel = new JPanel();
		// All sub-algorithms start checked; the user can turn them off in the dialog below.
		cbAlgoAddLipids.setSelected(true);
		cbAlgoApproach.setSelected(true);
		cbAlgoShake.setSelected(true);
		cbAlgoTwist.setSelected(true);
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
		controlPanel.add(cbAlgoAddLipids);
		controlPanel.add(cbAlgoApproach);
		controlPanel.add(cbAlgoShake);
		controlPanel.add(cbAlgoTwist);
		
		boolean returnValue = MembranePackingAlgorithmGUI.popUpGUI(controlPanel,
                "Distributor v. 1.11", "Choose applied sub-algorithms");
		
		if (!cbAlgoAddLipids.isSelected()
            && !cbAlgoApproach.isSelected()
            && !cbAlgoShake.isSelected()
            && !cbAlgoTwist.isSelected())
			return false;
		
		return returnValue;
	}

	@Override
	public String getFullInformation() {
		String s ="This algorithm enables you to specify a total count\n"
				+ "of lipids or the area per lipid in A\u00B2 on each membrane\n"
				+ "side. The differencing number will then either be\n"
				+ "added to or removed from the membrane.\n"
				+ "Furthermore, all lipids will undergo an even\n"
				+ "distribution as good as possible.\n"
				+ "\n"
				+ "You can choose if the runtime should be infinite.\n"
				+ "This means that you can quit it manually as soon as \n"
				+ "you are satisfied with the results. By default, the\n"
				+ "algorithm automatically quits if the defined \n"
				+ "distribution is achieved.\n"
				+ "Microdomains are fully supported: If you have selected\n"
				+ "a special microdomain before running the algorithm,\n"
				+ "only the area of the selection is taken into account.\n"
				+ "\n"
				+ "This algorithm is best to use if you want to create an\n"
				+ "initial state for MD-simulations because the average\n"
				+ "space between the lipids is rather high, depending on\n"
				+ "the chosen density."
				+ "\n\n"
				+ "Note: The Starting Time is reset to the actual time\n"
				+ "each time the Apply Button was pressed.\n"
				+ "\n\n"
				+ "Functioning: Repulsion between lipids\n"
				+ "Orientation: Geometric\n"
				+ "Speed: Fast\n"
				+ "Biological correctness: None\n"
				+ "\n"
				+ "Authors: Jane Example, John Sample\n"
				+ "Version: 1.2";
		// The HTML wrapper with each newline turned into <br> lets a Swing label show the text on
		// several lines.
		return "<html>" + s.replaceAll("\n", "<br>") + "</html>";
	}

	@Override
	public String getShortInformation() {
		return "Places a defined number of lipids and spreads them evenly (Version 1.2)";
	}

	@Override
	public String getName() {
		return "Distributor";
	}

	/**
	 * Null until buildAndShowGui has run.
	 */
	@Override
	public Component getRuntimeControlPanel() {
		return guipanel;
	}

	@Override
	public boolean overrideExistingLipids() {
		return false;
	}

	/**
	 * Stops a running RandomPlacing first, then sets the flag that ends the distribution loop at
	 * its next check.
	 */
	@Override
	public void stopAlgorithm() {
		if(RP != null)
			RP.stopAlgorithm();
		stop = true;
	}

	@Override
	public boolean supportsAbsoluteValues() {
		return true;
	}
	
	@Override
    public boolean supportsMicrodomains() {
        return true;
    }

	/**
	 * Runs until stopped: it applies the counts whenever requested and then alternates sides,
	 * moving each lipid according to its neighbours and undoing any move that leaves the domain,
	 * crosses a border or overlaps another lipid.
	 */
	@Override
	public void fillWithLipids() throws Exception {
		updateStuff();
		applyBtn.setEnabled(false);
		// If lipids are already present, the run starts paused so the user can adjust the targets
		// first; an empty domain starts distributing right after the first count update.
		if(getAllLipidsInDomain(userSelectedDomain, 0).size() != 0
                || getAllLipidsInDomain(userSelectedDomain, 1).size() != 0){
			pause = true;
			pauseBtn.setText("Distribute");
		}
		
		// Number of nearest neighbours pushIt uses. It only shrinks, to the smallest neighbour
		// count met, e.g. a side of 3 lipids brings it down to 2 for both sides from then on.
		int cutoff = 4;
		boolean toggle = false;
		// Forces the first iteration to apply the spinner targets before any lipid moves.
		haveToUpdateCounts = true;
		while (true) {
			if (haveToUpdateCounts) {
				pauseBtn.setEnabled(false);
				// Adding or removing lipids makes the cached arrays stale, so they are rebuilt
				// right after; the Pause button is disabled meanwhile.
				performUpdateCounts();
				updateStuff();
				pauseBtn.setEnabled(true);
				haveToUpdateCounts = false;
			}

			// stopp condition
			int tohaveEC = (Integer) spinnerExtra.getValue();
			int tohaveIC = (Integer) spinnerIntra.getValue();
			int haveEC = getAllLipidsInDomain(userSelectedDomain, 0).size();
			int haveIC = getAllLipidsInDomain(userSelectedDomain, 1).size();
			// Apply is offered only while either side's count differs from its target.
			if ((tohaveEC == haveEC  && tohaveIC == haveIC))
				applyBtn.setEnabled(false);
			else
				applyBtn.setEnabled(true);

			if (stop)
				return;
			if (pause)
				continue;
			displayInformation("Distributing... Press [STOP] to finish!");

			// Each outer iteration works on one side, switching between extracellular and
			// intracellular.
			toggle = !toggle;
			Lipid[] lipids = toggle ? lipEC : lipIC;
			int size = lipids.length;
			// With fewer than two lipids there is no neighbour to push against.
			if (size < 2)
				continue;
			Vector4d[] boxes = toggle ? diststancesEC : diststancesIC;
			Hashtable<String, Float> radiuses = toggle ? radsEC : radsIC;
			// The stride splits the side into interleaved passes; with 7 lipids and stride 3, pass
			// 0 visits 6, 3, 0, pass 1 visits 5, 2 and pass 2 visits 4, 1, so each lipid moves
			// once per outer iteration.
			int times = (size == 2) ? 2 : 3;
			for (int pass = 0; pass < times; pass++) {
				if (stop)
					break;
				// Decrementing pass repeats the same pass while paused, so no pass is skipped.
				if (pause) {
					pass--;
					continue;
				}

				for (int i = size - 1 - pass; i >= 0; i -= times) {
					if (stop)
						break;
					if (pause) {
						// Undoing the step keeps the same index until the pause ends.
						i += times;
						continue;
					}
					Lipid current = lipids[i];
					Vector4d box = boxes[i];
					Point3f p = current.getPosition();
					Vector2f current2DPosOnPlane = new Vector2f(p.x, p.z);
					// Neighbours come back sorted by their adjusted distance, so the first cutoff
					// entries are the nearest ones.
					ComparableLipid[] closest = getClosest(current, lipids, radiuses);
					if (closest.length < cutoff) {
						cutoff = closest.length;
					}
					ComparableLipid[] others = new ComparableLipid[cutoff];
					for (int k = 0; k < cutoff; k++) {
						others[k] = closest[k];
					}
					Vector2f suggestion = pushIt(current2DPosOnPlane, others);

					// outside of membrane? -> move back inside near the border
					if (suggestion.y - box.x <= 0)
						suggestion = new Vector2f(suggestion.x, (float) box.x + random.nextFloat() * 5);
					else if (suggestion.y + box.z >= bounds.height)
						suggestion = new Vector2f(suggestion.x, (float) (bounds.height - box.z - random.nextFloat() * 5));
					// Together with the y checks above, the box distances keep the whole bounding
					// box inside the membrane; a lipid that would cross is put back within 5 units
					// of that edge.
					if (suggestion.x + box.y >= bounds.width)
						suggestion = new Vector2f((float) (bounds.width - box.y - random.nextFloat() * 5), suggestion.y);
					else if (suggestion.x - box.w <= 0)
						suggestion = new Vector2f((float) box.w + random.nextFloat() * 5, suggestion.y);

					// in correct microdomain
					if (getMicroDomainAtPoint(new Point2f(suggestion), getCurrentLayerID()) != current.getDomainIdentifier()) {
						suggestion = new Vector2f(random.nextInt(((int)bounds.width)-1), random.nextInt(((int)bounds.height)-1));
						if (getMicroDomainAtPoint(new Point2f(suggestion), getCurrentLayerID()) != current.getDomainIdentifier())
							continue;
					}

					// check if it does not overlap anything - if so -> reset to
					// old pos
					Point3f oldpos = new Point3f(current.getPosition());
					current.setPosition(new Point3f(suggestion.x, current.getPosition().y, suggestion.y));
					if (intersectsBorders(current) || intersects(current))
						current.setPosition(oldpos);
				}
			}
			// With AutoStop checked, the loop ends once both counts match, after finishing this
			// side's passes.
			if ((tohaveEC == haveEC  && tohaveIC == haveIC) && stopIfRatioReached.isSelected())
				stop = true;
		}
	}

	/*
	 * This method places the lipids at random places on the membrane; a lipid keeps its old
	 * position if the new one lies in another microdomain or overlaps something
	 */
	private void mixUp() {
		// Side 0 is extracellular and side 1 intracellular. Each lipid gets a random whole-number
		// x and z inside the bounds while its height y is kept.
		for (int side = 0; side < 2; side++) {
			Vector<Lipid> lips = getAllLipidsInDomain(userSelectedDomain, (side == 0) ? 0 : 1);
			for (int i = 0; i < lips.size(); i++) {
				Lipid l = lips.get(i);
				Point3f oldpos = new Point3f(l.getPosition());
				l.setPosition(new Point3f(random.nextInt(((int) bounds.width)), oldpos.y, random.nextInt(((int) bounds.height))));
				if (getMicroDomainAtPoint(new Point2f(l.getPosition().x, l.getPosition().z), l.getLayerID()) != l.getDomainIdentifier()
						|| intersectsBorders(l) || intersects(l))
					l.setPosition(oldpos);
			}
		}
	}

	// updates lipids, their distances to their bounds and their radii
	private void updateStuff() {
		// The arrays follow the order of the domain lists, so fillWithLipids can pair lipEC[i]
		// with diststancesEC[i].
		lipEC = getAllLipidsInDomain(userSelectedDomain, 0).toArray(new Lipid[0]);
		lipIC = getAllLipidsInDomain(userSelectedDomain, 1).toArray(new Lipid[0]);
		diststancesEC = new Vector4d[lipEC.length];
		diststancesIC = new Vector4d[lipIC.length];
		radsEC = new Hashtable<String, Float>();
		radsIC = new Hashtable<String, Float>();

		for (int i = 0; i < diststancesEC.length; i++) {
			BoundingBox b = lipEC[i].getBounds();
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();
			b.getLower(lower);
			b.getUpper(upper);
			// Example: a lipid at x=50, z=40 with box corners (45, 37) and (56, 44) in x and z
			// gives (3, 6, 4, 5).
			diststancesEC[i] = new Vector4d(Math.abs(lipEC[i].getPosition().z - lower.z), Math.abs(lipEC[i].getPosition().x - upper.x),
					Math.abs(lipEC[i].getPosition().z - upper.z), Math.abs(lipEC[i].getPosition().x - lower.x));

			// Only the first lipid of each molecule type computes the radius; later ones share it.
			if (!radsEC.containsKey(lipEC[i].getOriginalMolecule().getPDBFile().getAbsolutePath()))
				radsEC.put(lipEC[i].getOriginalMolecule().getPDBFile().getAbsolutePath(), lipEC[i].calculateRadius());
		}
		for (int i = 0; i < diststancesIC.length; i++) {
			BoundingBox b = lipIC[i].getBounds();
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();
			b.getLower(lower);
			b.getUpper(upper);
			diststancesIC[i] = new Vector4d(Math.abs(lipIC[i].getPosition().z - lower.z), Math.abs(lipIC[i].getPosition().x - upper.x),
					Math.abs(lipIC[i].getPosition().z - upper.z), Math.abs(lipIC[i].getPosition().x - lower.x));

			if (!radsIC.containsKey(lipIC[i].getOriginalMolecule().getPDBFile().getAbsolutePath()))
				radsIC.put(lipIC[i].getOriginalMolecule().getPDBFile().getAbsolutePath(), lipIC[i].calculateRadius());
		}
	}

	/**
	 * Updates the number of lipids of each kind.
	 * 
	 * @throws IllegalOperationException
	 */
	private void performUpdateCounts() throws IllegalOperationException {
		// Targets are read from the spinners; a positive difference means lipids must be added, a
		// negative one that they must be removed.
		final int tohaveEC = (Integer) spinnerExtra.getValue();
		final int tohaveIC = (Integer) spinnerIntra.getValue();
		final int haveEC = getAllLipidsInDomain(userSelectedDomain, 0).size();
		final int haveIC = getAllLipidsInDomain(userSelectedDomain, 1).size();
		final int diffEC = tohaveEC - haveEC;
		final int diffIC = tohaveIC - haveIC;

		// first remove
		Vector<Lipid> toremove = new Vector<Lipid>();
		// Removes the last |diff| lipids of the list, e.g. a size of 10 and a diff of -3 remove
		// indices 9, 8 and 7; a diff of 0 removes none.
		if (diffEC <= 0) {
			int size = getAllLipidsInDomain(userSelectedDomain, 0).size();
			for (int i = size - 1; i >= size - Math.abs(diffEC); i--)
				toremove.add((Lipid) getAllLipidsInDomain(userSelectedDomain, 0).get(i));
		}
		if (diffIC <= 0) {
			int size = getAllLipidsInDomain(userSelectedDomain, 1).size();
			for (int i = size - 1; i >= size - Math.abs(diffIC); i--)
				toremove.add((Lipid) getAllLipidsInDomain(userSelectedDomain, 1).get(i));
		}
		removeLipidsFromMembrane(toremove.toArray(new Lipid[0]));

		// then redistribute the remaining ones randomly
		if (!toremove.isEmpty())
			mixUp();

		// lipids have to be added to the membrane?
		if (diffEC > 0 || diffIC > 0) {

			// The subclass stops placement once both sides are at their targets, and it forces
			// placement onto the side still short when the other side is full.
			RP = new RandomPlacing() {

				@Override
				public void addLipids(int userSelectedDomain, boolean isIC)
						throws org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException {

					// stop computing lipids if the needed number of lipids
					// is reached
					if ((getAllLipidsInDomain(Distributor.this.userSelectedDomain, 0).size() == tohaveEC)
							&& (getAllLipidsInDomain(Distributor.this.userSelectedDomain, 1).size() == tohaveIC)) {
						// Calls stopAlgorithm on the placer itself, not on this class.
						Distributor.this.RP.stopAlgorithm();
						return;
					} else
					// is EC reached? if yes, allow only IC
					if (getAllLipidsInDomain(Distributor.this.userSelectedDomain, 0).size() == tohaveEC)
						isIC = true;
					else
					// is IC reached? if yes, allow only EC
					if (getAllLipidsInDomain(Distributor.this.userSelectedDomain, 1).size() == tohaveIC)
						isIC = false;

					super.addLipids(Distributor.this.userSelectedDomain, isIC);
				}
			};
			// The placer shares this instance's sample lipids, microdomains and listeners, so the
			// lipids it adds land in this membrane.
			RP.lipidsEC = lipidsEC;
			RP.lipidsIC = lipidsIC;
			RP.microDomains = microDomains;
			RP.setListenerAndPrepare(membraneViewListener, basicOperations, databaseOperations, calculationManager);
			// The placer is set up to only add lipids; its moving steps are turned off here, while
			// the sub-algorithm choices from the dialog are passed on below.
			RP.cbAddLipids.setSelected(true);
			RP.cbApproach.setSelected(false);
			RP.cbShake.setSelected(false);
			RP.cbTwist.setSelected(false);
			RP.rb2.setSelected(true);

			RP.cbAlgoAddLipids.setSelected(cbAlgoAddLipids.isSelected());
			RP.cbAlgoApproach.setSelected(cbAlgoApproach.isSelected());
			RP.cbAlgoShake.setSelected(cbAlgoShake.isSelected());
			RP.cbAlgoTwist.setSelected(cbAlgoTwist.isSelected());
			
			RP.fillWithLipids();
			// The stop flag is cleared after placement so that the distribution loop in
			// fillWithLipids goes on.
			stop = false;

			// manually update statisics
			manuallyUpdateStatistics();
		}
	}

	/**
	 * Pushes a lipid to a better position if it's too close to other lipids.
	 */
	private Vector2f pushIt(Vector2f ref2DPos, ComparableLipid[] closest) {

		// Each neighbour pushes the position directly away from itself by (largestDistance - its
		// distance): e.g. with neighbours at 2 and 6, the nearer one pushes 4 units and the
		// farther one 0. The array must not be empty.
		Vector2f newone = new Vector2f(ref2DPos);
		int numberOfClosest = closest.length;
		// The input is sorted ascending, so the last entry is the farthest neighbour used.
		float largestDistance = closest[numberOfClosest - 1].length;

		for (int i = 0; i < numberOfClosest; i++) {
			Point3f p = closest[i].lipid.getPosition();
			Vector2f v = new Vector2f(p.x, p.z);
			v.sub(ref2DPos);
			v.normalize();
			v.scale(largestDistance - closest[i].length);
			newone.sub(v);
		}

		return newone;
	}

	/**
	 * @return all other lipids, sorted by their distance (reduced by a tenth of their radius)
	 */
	private ComparableLipid[] getClosest(Lipid lipid, Lipid[] lipids, Hashtable<String, Float> radiuses) {
		// Returns every other lipid of the array, so it has length - 1 entries and assumes the
		// lipid occurs in the array exactly once.
		int length = lipids.length;
		Point3f pos = lipid.getPosition();
		Vector2f orig = new Vector2f(pos.x, pos.z);
		ComparableLipid[] toSort = new ComparableLipid[length - 1];

		// calculate distances
		int c = 0;
		for (int i = 0; i < length; i++) {
			if (lipids[i] != lipid) {
				Point3f otherpos = lipids[i].getPosition();
				Vector2f v = new Vector2f(otherpos.x, otherpos.z);
				v.sub(orig);
				toSort[c] = new ComparableLipid(lipids[i], v.length());

				float amplifier = 0;
				if (radiuses.containsKey(lipids[i].getOriginalMolecule().getPDBFile().getAbsolutePath()))
					amplifier = radiuses.get(lipids[i].getOriginalMolecule().getPDBFile().getAbsolutePath());

				// The planar x/z distance is reduced by a tenth of that lipid's radius unless that
				// would go negative; e.g. 12 with radius 20 becomes 10, while 1.5 stays 1.5.
				if (toSort[c].length >= amplifier / 10.0f)
					toSort[c].length -= amplifier / 10.0f;

				c++;
			}
		}

		// Sorted ascending by the adjusted distance through compareTo.
		Arrays.sort(toSort);
		return toSort;
	}

	/**
	 * This class enables us to sort lipids by distance.
	 */
	class ComparableLipid implements Comparable<Object> {
		public Lipid lipid;
		private float length;

		public ComparableLipid(Lipid lipid, float length) {
			this.lipid = lipid;
			this.length = length;
		}

		@Override
		public int compareTo(Object o) {
			// Comparing against anything other than a ComparableLipid throws ClassCastException.
			ComparableLipid other = (ComparableLipid) o;
			return Float.compare(this.length, other.length);
		}
	}
	
	/**
	 * Gets a verbal list of the setup parameters and applied sub-algorithms
	 */
	@Override
	public String getStringRepresentationOfSetupParameters() {

		// Lists the target counts and ratios, the counts actually reached, the sub-algorithms left
		// checked, and the domain and layer IDs.
		String s = "Distributor Settings:\n";
		s += " Number/Ratio of extra. lipids: " + spinnerExtra.getValue() + "/" + spinnerExtraRatio.getValue() + "\n";
		s += " Number \" finally reached     : " + getAllLipidsInDomain(userSelectedDomain, 0).size() + "\n";
		s += " Number/Ratio of intra. lipids: " + spinnerIntra.getValue() + "/" + spinnerIntraRatio.getValue() + "\n";
		s += " Number \"      finally reached: " + getAllLipidsInDomain(userSelectedDomain, 1).size() + "\n";
		s += "\n";
		s += "Applied Random Placing Sub-Algorithms:\n";
        if (cbAlgoAddLipids.isSelected())
        	s += " Add Lipids\n";
        if (cbAlgoApproach.isSelected())
        	s += " Approach\n";
        if (cbAlgoShake.isSelected())
        	s += " Shake\n";
        if (cbAlgoTwist.isSelected())
        	s += " Twist\n";
		s += "\n";
		s += "Selected Layer/Domain: " + userSelectedDomain + "/" + getCurrentLayerID();
		s += "Selected Layer/Domain        : " + userSelectedDomain + "/" + getCurrentLayerID();

		return s;
	}
}
