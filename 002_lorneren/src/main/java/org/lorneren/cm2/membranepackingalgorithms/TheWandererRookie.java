/*
 * Packs lipids into the membrane row by row: each new lipid starts just east of the last one and,
 * when it overlaps lipids, proteins or borders, steps along x or z by a set step size until it
 * finds a free spot in its own micro domain. The Swing dialog built by buildAndShowGui sets the
 * shared fields that fillWithLipids and the summary text read later (step size, allowed failures,
 * rotation mode, fellow and dance flags, side check boxes), so it must run first. fillWithLipids
 * drives the walk helpers, which move the lipid in place and return its final position or null. It
 * treats null as the signal to start a new row or, after repeated failures, to switch from the
 * extracellular to the intracellular side. The loop runs until stopAlgorithm sets the stop flag or
 * every chosen side is done, and then lipids that intersectsEarthOrSky reports are taken off
 * again.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

/**
 * This algorithm handels every single lipid as a kind of wanderer. The Wanderer is able to move into 
 * different directions. He first tries to find a free space. If he succeeds, he can search in
 * addition for a fellow. In this case, he will try to move as close as possible to a fellow lipid.
 * If the Wanderer is in a good mood, he can also start dancing. In this case, he will rotate along 
 * his vertical axis, trying to move as close as possible to his neighbor.
 * 
 * The size of steps and rotations can be adjusted: Large steps will be quiet fast, but of course
 * the  gaps between the lipids will be larger.
 * 
 * 
 * <i>This algorithm can run multiple times without editing the former placed lipids!</i>
 * 
 * @see org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm
 *
 */
public class TheWandererRookie extends MembranePackingAlgorithm implements ItemListener, ChangeListener {
	
	/**
	 * Polled by the main loop in fillWithLipids, by wanderForFreedomEast and by
	 * wanderForFellowVertical; stopAlgorithm sets it and fillWithLipids clears it at each start.
	 */
	public boolean wantsToStop = false;		// required to stop computations
	/**
	 * Set through chk8; when true, each lipid that found free space also walks west and north
	 * until it touches a neighbour.
	 */
	public boolean wanderForFellow = false;
	/**
	 * Set through chk9, which is enabled only while chk8 is on, and turning chk8 off clears it
	 * too; when true, a placed lipid also tries further Y rotations in
	 * wanderForOptimalRotationNorthWest.
	 */
	public boolean wanderDancing = false;
	private JSpinner stepSizeSpinner = new JSpinner();
	/**
	 * Distance moved in x or z by each step of every walk method, copied from the spinner in
	 * stateChanged and at least 0.0001; e.g. closing a 10 unit gap takes 100 steps at 0.1 but only
	 * 10 at 1.0.
	 */
	private float stepSize = 1.0f;
	private SpinnerNumberModel stepSizeSpinnerModel = new SpinnerNumberModel(1.0, 0.0001f, 100, 0.1f); // default, min, max, step
	private JLabel stepSizeLabel = new JLabel("<html>&nbsp;StepSize&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");
	private JSpinner defineMaxNullRunsSpinner = new JSpinner();
	/**
	 * Failures in a row allowed before the current side counts as finished, 0 to 50; with 0 the
	 * first failure already ends the side, with the default 5 the fifth consecutive failure does.
	 */
	private int maxNullRuns = 5;
	private SpinnerNumberModel defineMaxNullRunsSpinnerModel = new SpinnerNumberModel(5, 0, 50, 1); // default, min, max, step
	private JLabel defineMaxNullRunsLabel = new JLabel("<html>&nbsp;Possible Missteps&nbsp;&nbsp;</html>");
	/**
	 * Rotation mode for getRandomRotationInMode and the dance: 0 = 1 degree, 1 = 45 degree, 2 = 90
	 * degree steps, 3 = no rotation; it follows whichever of chk1 to chk4 is selected.
	 */
	private int modus = 0;
	/**
	 * chk1 to chk4 act as one group with a single box selected (see itemStateChanged); chk6 and
	 * chk7 choose the extracellular and intracellular sides, chk8 and chk9 the fellow search and
	 * the dance.
	 */
	private JCheckBox chk1;
	private JCheckBox chk2;
	private JCheckBox chk3;
	private JCheckBox chk4;
	private JCheckBox chk5;
	private JCheckBox chk6;
	private JCheckBox chk7;
	private JCheckBox chk8;
	private JCheckBox chk9;
	private JLabel chk9Label = new JLabel("and dance");
	/**
	 * Maps a lipid type to the sum of the lower and upper y of its bounds, taken when that type is
	 * first created, before it is rotated or placed.
	 */
	HashMap<String, Float> originalLipidTypeHeights = new HashMap<String, Float>();
	
	/**
	 * Makes chk1 to chk4 behave like radio buttons and copies the choice into modus; each
	 * setSelected here that changes a box fires this listener again for that box, which then
	 * reaches the final check below.
	 */
	public void itemStateChanged(ItemEvent event) {
		if(event.getSource().equals(chk1)) {
			if (chk1.isSelected()) {
				// buildAndShowGui selects chk1 while chk2 to chk4 are still null, and that call
				// fires this listener, so the other boxes are only cleared once they exist.
				if (chk2 != null && chk3 != null) {
					chk2.setSelected(false);
					chk3.setSelected(false);
					chk4.setSelected(false);
				}
				modus = 0;
			}
		} else if(event.getSource().equals(chk2)) {
			if (chk2.isSelected()) {
				chk1.setSelected(false);
				chk3.setSelected(false);
				chk4.setSelected(false);
				modus = 1;
			}
		} else if(event.getSource().equals(chk3)) {
			if (chk3.isSelected()) {
				chk1.setSelected(false);
				chk2.setSelected(false);
				chk4.setSelected(false);
				modus = 2;
			}
		} else if(event.getSource().equals(chk4)) {
			if (chk4.isSelected()) {
				chk1.setSelected(false);
				chk2.setSelected(false);
				chk3.setSelected(false);
				modus = 3;
			}		
		} else if (event.getSource().equals(chk5)) {
			if (chk5.isSelected()) {
				
			}
			else {
				
			}
		} else if(event.getSource().equals(chk8)) {
			if (chk8.isSelected()) {
				wanderForFellow = true;
				chk9.setEnabled(true);
				chk9Label.setEnabled(true);
			}
			else {
				wanderForFellow = false;
				wanderDancing = false;
				chk9.setSelected(false);
				chk9.setEnabled(false);
				chk9Label.setEnabled(false);
			}
		} else if(event.getSource().equals(chk9)) {
			if (chk9.isSelected()) {
				wanderDancing = true;
			}
			else {
				wanderDancing = false;
			}
		}
		// When the user clears the active mode box, none of the four stays selected, so chk1 is
		// selected again and mode 0 returns.
		if (!(chk1.isSelected() || chk2.isSelected() || chk3.isSelected() || chk4.isSelected())) {
			chk1.setSelected(true);
			modus = 0;
		}
	}
	
	/**
	 * Reads the spinner values through their text form, so the step spinner's number becomes a
	 * float and the misstep spinner's number an int; the new values apply from the next time the
	 * fields are read.
	 */
	public void stateChanged(ChangeEvent event) {
		if(event.getSource().equals(stepSizeSpinner)) {
			stepSize = new Float(this.stepSizeSpinner.getValue().toString());
		} else if (event.getSource().equals(defineMaxNullRunsSpinner)) {
			maxNullRuns = new Integer(this.defineMaxNullRunsSpinner.getValue().toString());
		}
	}
	
	/**
	 * Builds the settings dialog: a gray header row with both spinners and the fellow and dance
	 * boxes, one row per rotation mode and a row for the two sides, then hands it to
	 * MembranePackingAlgorithmGUI.popUpGUI and returns its result. Spinners and check boxes are
	 * created anew each time, while the spinner models are reused, so earlier step size and
	 * misstep values are kept.
	 */
	public boolean buildAndShowGui() {
		
		JPanel mainpanel = new javax.swing.JPanel();
		
		mainpanel.setLayout(new BoxLayout(mainpanel, BoxLayout.Y_AXIS));

		JPanel panel10 = new javax.swing.JPanel();
		panel10.setLayout(new BoxLayout(panel10, BoxLayout.X_AXIS));

		panel10.setBackground(Color.GRAY);
		JLabel szLabel2 = new JLabel("<html>&nbsp;&nbsp;&nbsp;Wanderer Settings</html>");
		panel10.add(szLabel2);
	
		stepSizeSpinner = new JSpinner();
		stepSizeSpinner.setMaximumSize(new Dimension(60, 50));
		stepSizeSpinner.setMinimumSize(new Dimension(60, 50));
		stepSizeSpinner.setModel(stepSizeSpinnerModel);
		panel10.add(stepSizeSpinner);
		panel10.add(stepSizeLabel);
		stepSizeSpinner.addChangeListener(this);
		defineMaxNullRunsSpinner = new JSpinner();
		defineMaxNullRunsSpinner.setMaximumSize(new Dimension(60, 50));
		defineMaxNullRunsSpinner.setMinimumSize(new Dimension(60, 50));
		defineMaxNullRunsSpinner.setModel(defineMaxNullRunsSpinnerModel);
		panel10.add(defineMaxNullRunsSpinner);
		panel10.add(defineMaxNullRunsLabel);
		defineMaxNullRunsSpinner.addChangeListener(this);
		chk8 = new JCheckBox();
		chk8.addItemListener(this);
		chk8.setSelected(false);
		chk8.setBackground(Color.GRAY);
		panel10.add(chk8);
		JLabel wanderForFellowLabel = new JLabel("<html>Wander for Fellow</html>");
		panel10.add(wanderForFellowLabel);
		chk9 = new JCheckBox();
		chk9.addItemListener(this);
		chk9.setSelected(false);
		chk9.setBackground(Color.GRAY);
		chk9.setEnabled(false);
		panel10.add(chk9);
		chk9Label.setEnabled(false);
		panel10.add(chk9Label);
		
		JPanel panel11 = new javax.swing.JPanel();
		panel11.setLayout(new BoxLayout(panel11, BoxLayout.X_AXIS));
		JLabel szLabel3 = new JLabel("<html>&nbsp;</html>");
		panel11.add(szLabel3);

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
		panel2.setBorder(BorderFactory.createEtchedBorder());
		
		JPanel panel3 = new JPanel();
		panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
		chk1 = new JCheckBox();
		chk1.addItemListener(this);
		// This fires itemStateChanged at once, which sets modus to 0 and relies on the null guard
		// there.
		chk1.setSelected(true);
		panel3.add(chk1);
		JLabel Xlabel1 = new JLabel("<html>Activate for rotating lipids along the Y-Axis in 1 degree steps (1,2,3....360)</html>");
		panel3.add(Xlabel1);
		
		JPanel panel4 = new JPanel();
		panel4.setLayout(new BoxLayout(panel4, BoxLayout.X_AXIS));
		chk2 = new JCheckBox();
		chk2.addItemListener(this);
		chk2.setSelected(false);
		panel4.add(chk2);
		JLabel Xlabel2 = new JLabel("<html>Activate for rotating lipids along the Y-Axis in 45 degree steps (0,45,90...315,360)</html>");
		panel4.add(Xlabel2);
		
		JPanel panel5 = new JPanel();
		panel5.setLayout(new BoxLayout(panel5, BoxLayout.X_AXIS));
		chk3 = new JCheckBox();
		chk3.addItemListener(this);
		chk3.setSelected(false);
		panel5.add(chk3);
		JLabel Xlabel3 = new JLabel("<html>Activate for rotating lipids along the Y-Axis in 90 degree steps (90,180,270,360)</html>");
		panel5.add(Xlabel3);
		
		JPanel panel6 = new JPanel();
		panel6.setLayout(new BoxLayout(panel6, BoxLayout.X_AXIS));
		chk4 = new JCheckBox();
		chk4.addItemListener(this);
		chk4.setSelected(false);
		panel6.add(chk4);
		JLabel Xlabel4 = new JLabel("<html>Activate for no rotation along the Y-Axis</html>");
		panel6.add(Xlabel4);		
				
		chk5 = new JCheckBox();
		chk5.addItemListener(this);
		chk5.setSelected(true);
		
		JPanel panel9 = new JPanel();
		panel9.setLayout(new BoxLayout(panel9, BoxLayout.X_AXIS));
		panel9.setBackground(Color.GRAY);
		JLabel xzLabelXXX = new JLabel("<html>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Activate for</html>");
		panel9.add(xzLabelXXX);
		
		chk6 = new JCheckBox();
		chk6.addItemListener(this);
		// Both sides start selected, so a fresh dialog fills the extracellular side and then the
		// intracellular one.
		chk6.setSelected(true);
		chk6.setBackground(Color.GRAY);
		panel9.add(chk6);
		JLabel xzLabel6 = new JLabel("<html>Extracellular</html>");
		panel9.add(xzLabel6);		
		chk7 = new JCheckBox();
		chk7.addItemListener(this);
		chk7.setSelected(true);
		chk7.setBackground(Color.GRAY);
		panel9.add(chk7);
		JLabel xzLabel7 = new JLabel("<html>Intracellular Lipids</html>");
		panel9.add(xzLabel7);

		panel2.add(panel10);
		panel2.add(panel11);
		panel2.add(panel3);
		panel2.add(panel4);
		panel2.add(panel5);
		panel2.add(panel6);
		panel2.add(panel9);
		
		mainpanel.add(panel2);

		return MembranePackingAlgorithmGUI.popUpGUI(
				mainpanel, 
				"The Wanderer Rookie",
				"Choose your routing and start wandering ...");	
	}
	
	/**
	 * This method is called, if the algorithm is executed
	 */
	public void fillWithLipids() throws Exception {
		// Cleared here so that a stop request from an earlier run does not end this one at once.
		wantsToStop = false;
		// A new row starts at x equal to the lipid radius; old1stInRowZPosition holds the z of the
		// current row's first lipid and is the base for the next row.
		boolean firstLipidInRow = true;
		Point3f oldLipidPosition = new Point3f(); oldLipidPosition.set(0.0f, 0.0f, 0.0f);
		float oldAddedLipidRadius = 0.0f;
		Lipid oldAddedLipid  = null;
		Lipid newLipidToAdd = null;
		// Collects every lipid created in this call, placed or taken off again, so the final earth
		// or sky check sees all of them.
		HashSet<Lipid> lipidsOfActualRuns = new HashSet<Lipid>(); 
		Point3f newLipidPosition = null;
		int newLipidRotation = 0;
		float old1stInRowZPosition = 0.0f;
		boolean southIntersected = true;
		int newLipidDomainID = 0;
		// Counts consecutive failures to place a lipid; any success resets it to 0.
		int nullRuns = 0;
		// Progress spans both sides as two membrane heights, e.g. 200 for a height of 100; it is
		// halved below when only one side runs.
		int progressTotal = getMembraneSize().height*2;
		int progress = 0;
		int progressNew = 0;
		//0 = Extracellular, 1 = Intracellular, 2 or more = finished
		int numberOfRuns = 0;
		// Sign of the lipid's y position: +1 puts it on the extracellular side, -1 on the
		// intracellular side.
		float plusForExtraMinusForIntra = 1.0f; 
		// in case of intra only as an option choosen:
		if (this.hasMembraneAnyIntracellularLipids() && this.chk7.isSelected()
			&& !(this.hasMembraneAnyExtracellularLipids() && this.chk6.isSelected())) {
			// Only the intracellular side is both chosen and available, so the run starts at 1
			// with negative y and progress covers one side.
			numberOfRuns = 1;
			plusForExtraMinusForIntra = -1.0f;
			progressTotal = progressTotal/2;
			displayInformation("Wander on the intracellular side.");			
		}
		// in case of both sides or no side as an option choosen:
		else if ((this.hasMembraneAnyIntracellularLipids() && this.chk7.isSelected()
		|| !(this.hasMembraneAnyExtracellularLipids()) || !(this.chk6.isSelected()))) {
			// Reaching this test with a true result means both sides are chosen and available, so
			// the run starts extracellular with the full progress range; if neither side is both
			// chosen and available, numberOfRuns 2 makes the first loop pass return.
			if ((this.hasMembraneAnyIntracellularLipids() && this.chk7.isSelected())
				|| (this.hasMembraneAnyExtracellularLipids() && this.chk6.isSelected())) {
				// everything ok
				displayInformation("Wander on the extracellular side.");	
			}
			else {
				// Both sides off, skip task!
				numberOfRuns = 2;
			}
		}
		// in case of extra only as an option choosen:
		else {
			// Only the extracellular side runs, so progressTotal covers one membrane height.
			progressTotal = progressTotal/2;
			displayInformation("Wander on the extracellular side.");				
		}
		// Each pass creates one lipid, tries to place it and then decides whether the row, the
		// side or the whole run ends.
		do {
			// numberOfRuns reaches 2 once every chosen side is done or when no side was chosen;
			// the earth or sky cleanup runs before returning.
			if(numberOfRuns >= 2) {
				removeIntersectingEarthOrSkyLipids(lipidsOfActualRuns);
				return;
			}
			// Starts as a non-null origin point, so a following lipid that fits without any wander
			// call counts as placed, and its z of 0 feeds a progress value that only ever grows.
			Point3f validPosition = new Point3f();
			if (firstLipidInRow) {
				// ======================================================
				// First lipid of a row:
				// ======================================================
				newLipidDomainID = getMicroDomainAtXZ(oldAddedLipidRadius, old1stInRowZPosition + oldAddedLipidRadius);
				newLipidToAdd = createNewLipid(newLipidToAdd, newLipidDomainID, numberOfRuns);				
				// Runs before rotY and setPosition, so a newly seen type is cached with the bounds
				// of the freshly created lipid.
				storeOriginalLipidTypeHeight(newLipidToAdd);
				lipidsOfActualRuns.add(newLipidToAdd);
				oldAddedLipidRadius = newLipidToAdd.calculateRadius();
				newLipidRotation = getRandomRotationInMode(modus);
				newLipidToAdd.rotY(newLipidRotation);
				// A row starts at x = radius and z = previous row start + radius, e.g. radius 4
				// after a row at z 10 gives x 4 and z 14; y is the membrane height for this lipid
				// times the side sign.
				newLipidPosition = new Point3f(oldAddedLipidRadius, plusForExtraMinusForIntra * getLipidInMembraneHeight(newLipidToAdd), old1stInRowZPosition + oldAddedLipidRadius);
				newLipidToAdd.setPosition(newLipidPosition);
				// The lipid joins the membrane before the walks, and the walk methods then move it
				// in place through setPosition.
				addNewLipid(newLipidToAdd, numberOfRuns);
				// The east walk's return value is overwritten, so only the south walk decides
				// success here; each walk returns at once if the current spot already qualifies.
				validPosition = wanderForFreedomEast(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
				validPosition = wanderForFreedomSouth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
				// With the fellow search, west and then north walks pull the lipid back until it
				// touches a neighbour, and the north result decides success.
				if (wanderForFellow) {
					validPosition = wanderForFellowWest(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);	
					validPosition = wanderForFellowNorth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
					
					// The dance only replaces the result when one of its rotations found a
					// position.
					if (validPosition != null && wanderDancing) {
						Point3f tempPos = wanderForOptimalRotationNorthWest(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra, modus);
						if (!(tempPos == null)) {
							validPosition = tempPos;
						}
					}
				}		
				// A placed first lipid becomes the anchor for the rest of the row and sets the row
				// start z.
				if (validPosition != null) {
					//everything went well so tag as initial lipid
					oldAddedLipid = newLipidToAdd;
					old1stInRowZPosition = newLipidToAdd.getPosition().z;	
				}
				else {
					//everything went wrong so destroy current lipid
					Lipid[] lipidArray = {newLipidToAdd};
					this.removeLipidsFromMembrane(lipidArray);
				}
				// The row's first lipid is done; the code below adds the next lipid in the same
				// pass.
				southIntersected = false;
				firstLipidInRow = false;
				if (validPosition == null) {
					Lipid[] lipidArray = {newLipidToAdd};
					this.removeLipidsFromMembrane(lipidArray);
				}
			}
			// ======================================================
			// All following lipids:
			// ======================================================
			if (oldAddedLipid != null) {
				oldLipidPosition = oldAddedLipid.getPosition();			
			}
			if (oldLipidPosition == null) {
				oldLipidPosition = new Point3f();
				oldLipidPosition.set(0.0f, 0.0f, 0.0f);
			}
			// The domain is looked up one radius, the one computed last, east of the last placed
			// lipid.
			newLipidDomainID = getMicroDomainAtXZ(oldLipidPosition.x + oldAddedLipidRadius, oldLipidPosition.z);
			newLipidToAdd = createNewLipid(newLipidToAdd, newLipidDomainID, numberOfRuns);				
			storeOriginalLipidTypeHeight(newLipidToAdd);
			lipidsOfActualRuns.add(newLipidToAdd);
			oldAddedLipidRadius = newLipidToAdd.calculateRadius();
			newLipidRotation = getRandomRotationInMode(modus);
			newLipidToAdd.rotY(newLipidRotation);
			// The new lipid starts one of its own radii east of the last lipid's centre, e.g. last
			// x 12 and radius 3 give x 15; any overlap this leaves is resolved by the walks below.
			newLipidPosition = new Point3f(oldLipidPosition.x + oldAddedLipidRadius, plusForExtraMinusForIntra * getLipidInMembraneHeight(newLipidToAdd), oldLipidPosition.z);
			newLipidToAdd.setPosition(newLipidPosition);
			addNewLipid(newLipidToAdd, numberOfRuns);
			// East is tried only while the lipid overlaps something, and south only if it still
			// overlaps after the east walk.
			if (	intersectsWithLipids(newLipidToAdd) || intersectsWithProteins(newLipidToAdd)
				 || intersectsBorders(newLipidToAdd)) {
				
				validPosition = wanderForFreedomEast(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);				
			}
			if (	intersectsWithLipids(newLipidToAdd) || intersectsWithProteins(newLipidToAdd)
					 || intersectsBorders(newLipidToAdd)) {
				
				validPosition  = wanderForFreedomSouth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);				
			}
			// The fellow walks run even when the lipid fitted at once, so such a lipid can still
			// slide west and north toward its neighbours.
			if (wanderForFellow) {
				validPosition = wanderForFellowWest(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);		
				validPosition = wanderForFellowNorth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
				
				if (validPosition != null && wanderDancing) {
					Point3f tempPos = wanderForOptimalRotationNorthWest(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra, modus);
					if (!(tempPos == null)) {
						validPosition = tempPos;
					}
				}
			}
			// No spot was found in this row, so the same lipid is moved to the start of the next
			// row and tried there.
			if (validPosition == null) {
				// Line completed:
				newLipidPosition = new Point3f(oldAddedLipidRadius, plusForExtraMinusForIntra * getLipidInMembraneHeight(newLipidToAdd), old1stInRowZPosition + oldAddedLipidRadius);
				newLipidToAdd.setPosition(newLipidPosition);
				// The next row would cross the south border. After maxNullRuns failures in a row
				// this flags the end of the side; either way the lipid is tried once more flush
				// against the south edge.
				if (intersectsBorderSouth(newLipidToAdd)) {
					if (nullRuns >= maxNullRuns) {
						southIntersected = true;
					}
					// The lipid's south side touches the membrane edge, e.g. height 100 and radius
					// 4 give z 96.
					newLipidPosition = new Point3f(oldAddedLipidRadius, plusForExtraMinusForIntra * getLipidInMembraneHeight(newLipidToAdd), this.getMembraneSize().height - oldAddedLipidRadius);
					newLipidToAdd.setPosition(newLipidPosition);
					// North is tried first to close the gap toward the row above, then south and
					// east only while no position has been found.
					if(wanderForFellow) {
						validPosition = wanderForFellowNorth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
					}
					if (validPosition == null) {
						validPosition = wanderForFreedomSouth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);	
					}
					if (validPosition == null) {
						validPosition  = wanderForFreedomEast(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);		
					}
					// These fellow walks overwrite any earlier result, so the west walk decides
					// success on this path.
					if (wanderForFellow) {
						validPosition = wanderForFellowNorth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
						validPosition = wanderForFellowWest(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);										
					}
				}
				else {
					// Usual case: the same order as for a first lipid, east then south, followed
					// by the fellow and dance steps.
					validPosition = wanderForFreedomEast(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
					validPosition = wanderForFreedomSouth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
					if (wanderForFellow) {
						validPosition = wanderForFellowWest(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
						validPosition = wanderForFellowNorth(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra);
						
						if (validPosition != null && wanderDancing) {
							Point3f tempPos = wanderForOptimalRotationNorthWest(newLipidToAdd, newLipidDomainID, plusForExtraMinusForIntra, modus);
							if (!(tempPos == null)) {
								validPosition = tempPos;
							}
						}
					}	
				}
				// A lipid placed in the new row makes its z the start for the row after it.
				if (validPosition != null) {
					old1stInRowZPosition = newLipidToAdd.getPosition().z;
				}		
			}				
			// Progress is the placed lipid's z as a percentage, with intracellular z shifted past
			// the extracellular share; for height 100 on both sides (total 200), z 50 gives 25 on
			// the extracellular side and (200 - 100 + 50) * 0.5 = 75 on the intracellular side.
			if (validPosition != null) {
				if (numberOfRuns == 1) {
					progressNew = (int)((progressTotal - this.getMembraneSize().height + validPosition.z)*(100.0f/progressTotal));
				} else {
					progressNew = (int)((validPosition.z)*(100.0f/progressTotal));
				}
				// The shown percentage only grows, since a lipid can land at a smaller z than
				// earlier ones.
				if (progressNew > progress) {
					progress = progressNew;
				}
				this.setDisplayedProgress(progress);			
				// The placed lipid becomes the reference position for the next one.
				oldAddedLipid = newLipidToAdd;
			}
			if (validPosition == null) {
				nullRuns++;
			} else {
				nullRuns = 0;
			}
			// The lipid is taken back off the membrane when this pass found no spot or the end of
			// the side was flagged; nullRuns is only above 0 after a failed pass.
			if (southIntersected || validPosition == null || (nullRuns > 0 && nullRuns >= maxNullRuns)) {
				Lipid[] lipidArray = {newLipidToAdd};
				this.removeLipidsFromMembrane(lipidArray);
			}
			// After a failure the next pass starts a new row from old1stInRowZPosition.
			if (validPosition == null) {
				firstLipidInRow = true;
			} 
			// The side ends when the south edge was flagged and the lipid still failed, or after
			// maxNullRuns failures in a row; all row state is reset and the sign turns negative
			// for the intracellular side.
			if ((southIntersected && validPosition == null) || (nullRuns > 0 && nullRuns >= maxNullRuns)) {
				numberOfRuns++;
				nullRuns = 0;
				plusForExtraMinusForIntra = -1.0f;
				firstLipidInRow = true;
				oldLipidPosition = null;
				oldAddedLipid = null;
				old1stInRowZPosition = 0.0f;
				displayInformation("Wander on the intracellular side.");
				// If the intracellular side is not available or not chosen, this second increment
				// brings numberOfRuns to 2 so the next pass returns; a run that started at 1
				// reaches 2 with the first increment.
				if (!(this.hasMembraneAnyIntracellularLipids() && this.chk7.isSelected())) {
					numberOfRuns++;
				}
			} 
			// Cleared so that a flag set in this pass does not carry into the next one.
			southIntersected = false;				
		} while(!(wantsToStop == true));
		// Reached only after a stop request.
		removeIntersectingEarthOrSkyLipids(lipidsOfActualRuns);
	}

	/**
	 * Stores, once per lipid type, the sum of the lower and upper y of the lipid's bounds; later
	 * lipids of the same type leave the entry unchanged.
	 */
	private void storeOriginalLipidTypeHeight(Lipid lipid) {
		if (!this.originalLipidTypeHeights.containsKey(lipid.getType())) {
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();
			lipid.getBounds().getLower(lower);
			lipid.getBounds().getUpper(upper);
			this.originalLipidTypeHeights.put(lipid.getType(), new Float(lower.y + upper.y));
		}
	}
	
	/**
	 * Returns null for a type that storeOriginalLipidTypeHeight has not seen yet.
	 */
	Float getOriginalLipidTypeHeight(Lipid lipid) {
		return this.originalLipidTypeHeights.get(lipid.getType());
	}

	/**
	 * This methods returns the next extra- or intracellular lipid depending on the run and the micro domain
	 * @param newLipidToAdd
	 * @param newLipidDomainID
	 * @param numberOfRuns
	 */
	public Lipid createNewLipid(Lipid newLipidToAdd, int newLipidDomainID, int numberOfRuns) {
		// Micro domain IDs from getMicroDomainAtXZ are 1-based, with values below 1 meaning no
		// domain: ID 3 uses getMicroDomainAt(2), while 0 uses the membrane's own generators; the
		// lipid passed in is only overwritten.
		if (newLipidDomainID < 1) {
			if (numberOfRuns == 0) {
				newLipidToAdd = this.createNextExtracellularLipid();
			} else {
				newLipidToAdd = this.createNextIntracellularLipid();
			}
		} else {
			if (numberOfRuns == 0) {
				newLipidToAdd = this.getMicroDomainAt(newLipidDomainID-1).createNextExtracellularLipid();
			} else {
				newLipidToAdd = this.getMicroDomainAt(newLipidDomainID-1).createNextIntracellularLipid();
			}
		}
		return newLipidToAdd;
	}

	/**
	 * Run 0 adds the lipid to the extracellular side and any other run to the intracellular side;
	 * exceptions from the add calls pass up to fillWithLipids.
	 */
	public void addNewLipid(Lipid newLipidToAdd, int numberOfRuns)
			throws Exception {
		if (numberOfRuns == 0) {
			this.addExtracellularLipid(newLipidToAdd);			
		} else {
			this.addIntracellularLipid(newLipidToAdd);
		}
	}

	/**
	 * Steps the lipid east by stepSize until it overlaps no lipid or protein, is clear of the west
	 * border and is back in the given micro domain, then returns that position; a spot that
	 * already qualifies is returned without moving. It returns null when the lipid starts across
	 * the east border, when a step reaches it (stepping back once first), when the found spot
	 * crosses any border, or when the stop flag ends the loop. y is recomputed from the membrane
	 * height at every step.
	 */
	public Point3f wanderForFreedomEast(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderEast(givenLipid)) {
			// do nothing, everything ok
		}
		else {
			return null;
		}
		Point3f newLipidPosition = givenLipid.getPosition();
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		do{			
			if(	(!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
					&& !intersectsBorderWest(givenLipid) && newLipidDomainID == microDomainID)
					|| intersectsBorderEast(givenLipid)) {
				// A free spot is still rejected if it crosses any border, e.g. north or south.
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}					
			}
			newLipidPosition = new Point3f(givenLipid.getPosition().x + stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);			
			givenLipid.setPosition(newLipidPosition);
			if (intersectsBorderEast(givenLipid)) {
				newLipidPosition = new Point3f(givenLipid.getPosition().x - stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);
				givenLipid.setPosition(newLipidPosition);
				break;
			}
		} while(!(wantsToStop == true));
		return null;
	}

	/**
	 * Slides a free lipid east until the next step would overlap a lipid or protein, cross the
	 * east border or leave the micro domain, then steps back and returns that touching position. A
	 * lipid that is already blocked, or starts across the east border, returns null without
	 * moving.
	 */
	public Point3f wanderForFellowEast(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderEast(givenLipid)) {
			
		}
		else {
			return null;
		}		
		Point3f newLipidPosition = null;
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		while (!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
				&& !intersectsBorderEast(givenLipid)
				&& newLipidDomainID == microDomainID) {
			newLipidPosition = new Point3f(givenLipid.getPosition().x + stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);
			givenLipid.setPosition(newLipidPosition);			
			if (intersectsWithLipids(givenLipid) || intersectsWithProteins(givenLipid) 
					|| intersectsBorderEast(givenLipid)
					|| !(newLipidDomainID == microDomainID)) {	
				newLipidPosition = new Point3f(givenLipid.getPosition().x - stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);
				givenLipid.setPosition(newLipidPosition);
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}
			}
		}
		return null;		
	}

	/**
	 * Mirror of wanderForFreedomEast in negative x: it steps west until a free spot in the micro
	 * domain that is clear of the east border is found, and on crossing the west border it steps
	 * back once and returns null.
	 */
	public Point3f wanderForFreedomWest(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderWest(givenLipid)) {
			//do nothing, everything ok
		}
		else {
			return null;
		}
		Point3f newLipidPosition = givenLipid.getPosition();
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		do{			
			if(	(!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
					&& !intersectsBorderEast(givenLipid) && newLipidDomainID == microDomainID)
					|| intersectsBorderWest(givenLipid)) {
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}					
			}
			newLipidPosition = new Point3f(givenLipid.getPosition().x - stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);			
			givenLipid.setPosition(newLipidPosition);
		} while (!(intersectsBorderWest(givenLipid)));
		newLipidPosition = new Point3f(givenLipid.getPosition().x + stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);
		givenLipid.setPosition(newLipidPosition);
		return null;		
	}

	/**
	 * Mirror of wanderForFellowEast in negative x, used after the freedom walks to close the gap
	 * to the western neighbour; it returns null if the lipid is blocked where it stands or starts
	 * across the west border.
	 */
	public Point3f wanderForFellowWest(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderWest(givenLipid)) {
			
		}
		else {
			return null;
		}
		Point3f newLipidPosition = null;
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		while (!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
				&& !intersectsBorderWest(givenLipid)
				&& newLipidDomainID == microDomainID) {
			newLipidPosition = new Point3f(givenLipid.getPosition().x - stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);
			givenLipid.setPosition(newLipidPosition);			
			if (intersectsWithLipids(givenLipid) || intersectsWithProteins(givenLipid) 
					|| intersectsBorderWest(givenLipid)
					|| !(newLipidDomainID == microDomainID)) {	
				newLipidPosition = new Point3f(givenLipid.getPosition().x + stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z);
				givenLipid.setPosition(newLipidPosition);
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}
			}
		}
		return null;		
	}

	/**
	 * Steps in negative z until a free spot in the micro domain that is clear of the south border
	 * is found; on any border crossing the loop stops, steps back once and returns null.
	 */
	public Point3f wanderForFreedomNorth(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderNorth(givenLipid)) {
			// do nothing, everything ok
		}
		else {
			return null;
		}
		Point3f newLipidPosition = givenLipid.getPosition();
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		do{			
			if(	(!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
					&& !intersectsBorderSouth(givenLipid) && newLipidDomainID == microDomainID)
					|| intersectsBorderNorth(givenLipid)) {
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}					
			}
			newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z - stepSize);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);			
			givenLipid.setPosition(newLipidPosition);
		} while (!(intersectsBorders(givenLipid)));
		newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z + stepSize);
		givenLipid.setPosition(newLipidPosition);
		return null;		
	}

	/**
	 * Slides a free lipid in negative z toward the row above until the next step would touch a
	 * lipid or protein, cross the north border or leave the micro domain, then steps back and
	 * returns that position; a blocked start gives null.
	 */
	public Point3f wanderForFellowNorth(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderNorth(givenLipid)) {
			
		}
		else {
			return null;
		}
		Point3f newLipidPosition = null;
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		while (!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
				&& !intersectsBorderNorth(givenLipid)
				&& newLipidDomainID == microDomainID) {
			newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z - stepSize);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);
			givenLipid.setPosition(newLipidPosition);			
			if (intersectsWithLipids(givenLipid) || intersectsWithProteins(givenLipid) 
					|| intersectsBorderNorth(givenLipid)
					|| !(newLipidDomainID == microDomainID)) {	
				newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z + stepSize);
				givenLipid.setPosition(newLipidPosition);
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}
			}
		}
		return null;		
	}

	/**
	 * Steps in positive z until a free spot in the micro domain that is clear of the north border
	 * is found and returns it, which moves a lipid that does not fit in its row further south; on
	 * any border crossing it steps back once and returns null.
	 */
	public Point3f wanderForFreedomSouth(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderSouth(givenLipid)) {
			// do nothing, everything ok
		}
		else {
			return null;
		}
		Point3f newLipidPosition = givenLipid.getPosition();
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		do{			
			if(	(!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
					&& !intersectsBorderNorth(givenLipid) && newLipidDomainID == microDomainID)
					|| intersectsBorderSouth(givenLipid)) {
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}					
			}
			newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z + stepSize);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);			
			givenLipid.setPosition(newLipidPosition);
		} while (!(intersectsBorders(givenLipid)));
		newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z - stepSize);
		givenLipid.setPosition(newLipidPosition);
		return null;		
	}

	/**
	 * Mirror of wanderForFellowNorth in positive z, stopping at the south border.
	 */
	public Point3f wanderForFellowSouth(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderSouth(givenLipid)) {
			
		}
		else {
			return null;
		}
		Point3f newLipidPosition = null;
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		while (!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
				&& !intersectsBorderSouth(givenLipid)
				&& newLipidDomainID == microDomainID) {
			newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z + stepSize);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);
			givenLipid.setPosition(newLipidPosition);			
			if (intersectsWithLipids(givenLipid) || intersectsWithProteins(givenLipid) 
					|| intersectsBorderSouth(givenLipid)
					|| !(newLipidDomainID == microDomainID)) {	
				newLipidPosition = new Point3f(givenLipid.getPosition().x, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z - stepSize);
				givenLipid.setPosition(newLipidPosition);
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}
			}
		}
		return null;		
	}

	/**
	 * Diagonal freedom walk: each step adds stepSize to both x and z, and a spot is returned only
	 * if it is clear of the north and west borders and back in the micro domain; crossing any
	 * border steps back once and returns null.
	 */
	public Point3f wanderForFreedomSouthEast(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra) {
		// check if boundaries will be intersected 
		if (!intersectsBorderSouth(givenLipid) && !intersectsBorderEast(givenLipid)) {
			// do nothing, everything ok
		}
		else {
			return null;
		}
		Point3f newLipidPosition = givenLipid.getPosition();
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		do{			
			if(	(!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
					&& !intersectsBorderNorth(givenLipid) && !intersectsBorderWest(givenLipid)
					&& newLipidDomainID == microDomainID)
					|| intersectsBorderSouth(givenLipid) || intersectsBorderEast(givenLipid)) {
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}					
			}
			newLipidPosition = new Point3f(givenLipid.getPosition().x + stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z + stepSize);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);			
			givenLipid.setPosition(newLipidPosition);
		} while (!(intersectsBorders(givenLipid)));
		newLipidPosition = new Point3f(givenLipid.getPosition().x - stepSize, plusForExtraMinusForIntra * getLipidInMembraneHeight(givenLipid), givenLipid.getPosition().z - stepSize);
		givenLipid.setPosition(newLipidPosition);
		return null;		
	}

	
	/**
	 * Rotates the lipid about Y in the mode's step and after each turn pulls it west and north,
	 * remembering position and rotation matrix whenever the north walk succeeds. mode 0 makes 360
	 * passes of 1 degree, mode 1 eight of 45, mode 2 four of 90, and mode 3 returns the start
	 * position unrotated; mode must be 0 to 3, as only those branches advance the count or return.
	 */
	public Point3f wanderForOptimalRotationNorthWest(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra, int mode) {	
		Point3f oldValidPosition = givenLipid.getPosition();
		Point3f validPosition = null;
		int tempYRotation = 0;
		Matrix3f oldLipidMatrix = givenLipid.getRotationMatrix();
		while (tempYRotation < 360) {
			if (mode == 0) {
				givenLipid.rotY(1.0f);	
				tempYRotation += 1;
			}
			else if (mode == 1) {
				givenLipid.rotY(45.0f);	
				tempYRotation += 45;
			}
			else if (mode == 2) {
				givenLipid.rotY(90.0f);	
				tempYRotation += 90;
			}
			else if (mode == 3) {
				return oldValidPosition;
			}
			// The west result is overwritten, so only the north walk decides whether this rotation
			// counts.
			validPosition = wanderForFellowWest(givenLipid, microDomainID, plusForExtraMinusForIntra);
			validPosition = wanderForFellowNorth(givenLipid, microDomainID, plusForExtraMinusForIntra);
			if (validPosition != null) {
				oldValidPosition = validPosition;
				oldLipidMatrix = givenLipid.getRotationMatrix();
			}
		}
		// validPosition holds only the final pass's result, so the last good rotation and position
		// are restored only when that pass failed; with no success at all the start position is
		// used.
		if (validPosition == null) {
			validPosition = oldValidPosition;
			givenLipid.setRotationMatrix(oldLipidMatrix);
			givenLipid.setPosition(validPosition);
		}
		return validPosition;
	}
	
	/**
	 * Moves the lipid along x by stepSize, toward smaller x on the extracellular side and larger x
	 * on the intracellular side, keeping y and z, until the next step overlaps a lipid or protein,
	 * crosses a border or leaves the micro domain; it then steps back and returns that position,
	 * or null if a border is still crossed. It returns null at once when the lipid crosses the
	 * east border or sits at x 20 and z 0, and on a stop request.
	 */
	public Point3f wanderForFellowVertical(Lipid givenLipid, int microDomainID, float plusForExtraMinusForIntra, float[] directXZ) {
		float xCorrectionMovementTarget = givenLipid.getPosition().x - 20.0f;
		float zCorrectionMovementTarget = givenLipid.getPosition().z;
		if (!intersectsBorderEast(givenLipid)
			&& !(xCorrectionMovementTarget == zCorrectionMovementTarget && xCorrectionMovementTarget == 0.0f)) {
			
		}
		else {
			return null;
		}
		Point3f newLipidPosition = null;
		int newLipidDomainID = this.getMicroDomainAtXZ(givenLipid.getPosition().x, givenLipid.getPosition().z);
		while (givenLipid.getPosition().x < xCorrectionMovementTarget
				|| (!intersectsWithLipids(givenLipid) && !intersectsWithProteins(givenLipid) 
				&& !intersectsBorders(givenLipid)
				&& newLipidDomainID == microDomainID)) {
			newLipidPosition = new Point3f(
					givenLipid.getPosition().x + (-1.0f) * plusForExtraMinusForIntra * stepSize, 
					givenLipid.getPosition().y,
					givenLipid.getPosition().z
			);	
			newLipidDomainID = this.getMicroDomainAtXZ(newLipidPosition.x, newLipidPosition.z);
			givenLipid.setPosition(newLipidPosition);			
			if (intersectsWithLipids(givenLipid) || intersectsWithProteins(givenLipid) 
					|| intersectsBorders(givenLipid)
					|| !(newLipidDomainID == microDomainID)) {	
				newLipidPosition = new Point3f(
						givenLipid.getPosition().x - (-1.0f) * plusForExtraMinusForIntra * stepSize, 
						givenLipid.getPosition().y,
						givenLipid.getPosition().z
				);
				givenLipid.setPosition(newLipidPosition);
				if(intersectsBorders(givenLipid)) {
					return null;
				} else {
					return newLipidPosition;
				}
			}
			else if (wantsToStop) {
				break;
			}
		}
		return null;		
	}
	
	
	/**
	 * Results in mode 1 will be 0, 45, 90, 135, 180, 225, 270 or 315.
	 * @param mode 0 = 1 degree steps, 1 = 45 degree steps, 2 = 90 degree steps, 3 = no rotation
	 * @return degrees (0 - 359)
	 */
	public int getRandomRotationInMode(int mode) {
		// mode 0 returns random.nextInt(360) as is; mode 1 maps nextInt(8) + 1, a value from 1 to
		// 8, to (value - 1) * 45, e.g. 4 gives 135; mode 2 maps 1 to 4 to 0, 90, 180 or 270; mode
		// 3 and any other mode give 0.
		int r = 0;
		if (mode == 0) {
			r = random.nextInt(360);
		}
		else if (mode == 1) {
			r = random.nextInt(8) + 1;
			if (r == 1) {
				r = 0;
			}
			else if (r == 2) {
				r = 45;
			}
			else if (r == 3) {
				r = 90;
			}
			else if (r == 4) {
				r = 135;
			}
			else if (r == 5) {
				r = 180;
			}
			else if (r == 6) {
				r = 225;
			}
			else if (r == 7) {
				r = 270;
			}
			else if (r == 8) {
				r = 315;
			}
		}
		else if (mode == 2) {
			r = random.nextInt(4) + 1;
			if (r == 1) {
				r = 0;
			}
			else if (r == 2) {
				r = 90;
			}
			else if (r == 3) {
				r = 180;
			}
			else if (r == 4) {
				r = 270;
			}			
		}
		else if (mode == 3) {
			r = 0;
		}
		return r;
	}
	
	/**
	 * Looks up the micro domain at an x,z point of the current layer; the walks compare this ID
	 * with the lipid's own to stay inside its domain, and createNewLipid treats values below 1 as
	 * no domain.
	 */
	public int getMicroDomainAtXZ(float xPosition, float zPosition) {
		Point2f positionXZ = new Point2f(xPosition, zPosition);
		int microDomain = getMicroDomainAtPoint(positionXZ, getCurrentLayerID());
		return microDomain;
	}
	
	/**
	 * Takes every lipid of this call that intersectsEarthOrSky reports off the membrane; both
	 * exits of fillWithLipids run it.
	 */
	public void removeIntersectingEarthOrSkyLipids(HashSet<Lipid> lipidsOfActualRuns) {
		for(Lipid l : lipidsOfActualRuns) {
			if (intersectsEarthOrSky(l)) {
				Lipid[] lipidArray = {l};
				this.removeLipidsFromMembrane(lipidArray);
			}			
		}
		
	}
	
	/**
	 * Checks intersectsWithLipid for both layers
	 * @param givenLipid
	 */
	public boolean intersectsWithLipids(Lipid givenLipid) {
		// Layers 0 and 1 are both checked, so lipids of either side block a position.
		if (intersectsWithLipid(givenLipid, 0) ||
		    intersectsWithLipid(givenLipid, 1)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @see org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm#getFullInformation()
	 */
	public String getFullInformation() {
		String s = "<html>This algorithm handels every single lipid as a kind of <br>"+
					"wanderer. The Wanderer is able to move into different <br>"+
					"directions. He first tries to find a free space. <br><br>"+
					"If he succeeds, he can search in addition for a fellow.<br>"+
					"In this case, he will try to move as close as possible<br>"+
					"to a fellow lipid. If the Wanderer is in a good mood,<br>"+
					"he can also start dancing. In this case, he will rotate<br>"+
					"along his vertical axis, trying to move as close as<br>"+
					"possible to his neighbor.<br><br>"+
					"The size of steps and rotations can be adjusted:<br>"+
					"Large steps will be quiet fast, but of course the  <br>"+
					"gaps between the lipids will be larger.<br>"+
					"<br><i>This algorithm can run multiple times without " +
					"<br> editing the former placed lipids!" +
					"</i><br><br>"+
				    "Author: Alex Example<br>"+
					"Version: 1.0<br>"+
				    "</html>";
		return s;
	}

	public String getName() {
		return "The Wanderer Rookie";
	}

	/**
	 * No controls are offered while the algorithm runs; stopping goes through stopAlgorithm.
	 */
	public Component getRuntimeControlPanel() {
		return null;
	}

	public String getShortInformation() {
		return "Handles lipids as wanderers distributing lipids in a linear way";
	}

	/**
	 * Builds a plain text summary from the fields and the check boxes, so buildAndShowGui must
	 * have created the boxes first; the rotation line names only the first selected box of chk1 to
	 * chk4.
	 */
	public String getStringRepresentationOfSetupParameters() {
		String s = "";
		if (wanderForFellow == true) {
			s += "Wander for Fellow" + (wanderDancing == true ? " (dancing)" : "");
		} else {
			s += "Wander straight forward.";			
		}
		s += "\n";
		s += "Version: 1.0";
		s += "\n";
		s += "StepSize: " + this.stepSize;
		s += "\n";
		s += "Possible Missteps: " + this.maxNullRuns;
		s += "\n";
		if (chk1.isSelected()) {
			s += "Rotating lipids along the Y-Axis in 1 degree steps (1,2,3....360).";
		}
		else if (chk2.isSelected()) {
			s += "Rotating lipids along the Y-Axis in 45 degree steps (0,45,90...315,360).";			
		}
		else if (chk3.isSelected()) {
			s += "Rotating lipids along the Y-Axis in 90 degree steps (90,180,270,360).";			
		}
		else if (chk4.isSelected()) {
			s += "No rotation along the Y-Axis.";
		}
		s += "\n";
		if (chk5.isSelected()) {
			s += "Adjust XZ-Rotation.";			
		} else {
			s += "Do not adjust XZ-Rotation.";						
		}
		s += "\n";
		if (chk6.isSelected()) {
			s += "Extracellular Lipids, ";			
		} else {
			s += "No Extracellular Lipids, ";						
		}
		if (chk7.isSelected()) {
			s += "Intracellular Lipids.";			
		} else {
			s += "No Intracellular Lipids.";						
		}

		return s;
	}

	public boolean overrideExistingLipids() {
		return false;
	}

	/**
	 * Only sets the flag; the main loop of fillWithLipids, wanderForFreedomEast and
	 * wanderForFellowVertical notice it at their next check.
	 */
	public void stopAlgorithm() {
		wantsToStop = true;
	}

	public boolean supportsAbsoluteValues() {
		return false;
	}

	public boolean supportsMicrodomains() {
		return true;
	}
	
}
