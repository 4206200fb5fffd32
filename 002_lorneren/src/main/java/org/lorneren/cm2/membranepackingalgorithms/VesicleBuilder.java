/*
 * Builds a lipid vesicle by placing lipids on a tri-axial ellipsoid centred at (CENTER_X,
 * CENTER_Y, CENTER_Z): extracellular lipids go on the outer surface, intracellular ones on a
 * surface shrunk by the lipid height. buildAndShowGui must run first, because it fills the
 * per-type radius, area, height and percentage arrays and shows a setup dialog whose change
 * listener recomputes the surface areas, the proposed lipid numbers and a Java 3D preview; on OK
 * it copies axes, centre and options into fields. fillWithLipids then runs an init phase of random
 * placement, followed by a hybrid phase that repeats rounds of adding, approaching, shaking and
 * twisting. Which of those steps run is set by runtime check boxes that the inner Scheduler or the
 * user switches. Each lipid this run places stores its two ellipsoid angles in abValues_EC or
 * abValues_IC, kept in step with that side's lipid list minus the lipids present before the run,
 * so later moves change angles rather than raw coordinates.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.lorneren.cm2.membranepackingalgorithm.MicroDomain;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Membrane packing algorithm that places lipids onto a (tri-axial) ellipsoid
 * to build a vesicle. The settings are chosen in a GUI.
 */
public class VesicleBuilder extends MembranePackingAlgorithm {

	/**
	 * Shown in the setup dialog title, in the information text and in the setup report.
	 */
	final String version = "1.11 build 30.05.2015";
	/**
	 * When false, setProMode(false) at the end of setup hides every unnamed control; when true,
	 * the grid also gets 7 more rows.
	 */
	final boolean initInProMode = false;
	/**
	 * Termination modes are compared in both placement loops; with TERMINATION_MODE_OFF their
	 * conditions stay true, so only failed tries or a stop request end the run.
	 */
	final int TERMINATION_MODE_PROPOSED_LIPID_NUMBER = 0;
	final int TERMINATION_MODE_CUSTOM_LIPID_NUMBER = 1;
	final int TERMINATION_MODE_OFF = 2;
	/**
	 * Background of the dark-grey option rows in the setup grid.
	 */
	final Color BG_COLOR_TERMINATION_MODES = Color.DARK_GRAY;
	/**
	 * Domain modes come from the combo box; "top" means polar_radius*cos(a) > 0 for the sampled
	 * angle a, and "bottom" means that value is <= 0.
	 */
	final int DOMAIN_MODE_BOTH_HEMISPHERES = 10;
	final int DOMAIN_MODE_TOP_HEMISPHERE = 11;
	final int DOMAIN_MODE_BOTTOM_HEMISPHERE = 12;
	/**
	 * Changed only by the termination radio buttons' action listeners.
	 */
	int terminationMode = TERMINATION_MODE_PROPOSED_LIPID_NUMBER;
	int domainMode = DOMAIN_MODE_BOTH_HEMISPHERES;
	/**
	 * Integer targets that the loops compare the effective counts against; set before the dialog
	 * opens and overwritten by the change listener in proposed or custom mode.
	 */
	int targetNumberOfLipids_EC;
	int targetNumberOfLipids_IC;

	/**
	 * Counts accepted lipids on both sides; the micelle path in addLipids decrements it to cancel
	 * the later increment for dropped IC lipids.
	 */
	int currentNumberOfLipids = 0;
	/**
	 * Lipids this run actually added per side; pre-existing lipids are not counted here.
	 */
	int effectiveNumberOfLipids_EC = 0;
	int effectiveNumberOfLipids_IC = 0;
	
	/**
	 * Semi-axes along x (major), z (minor) and y (polar_radius), read from the spinners after OK.
	 */
	int major;
	int minor;
	int polar_radius; 
	/**
	 * Defaults only; the centre spinners overwrite all three after OK.
	 */
	int CENTER_X = 100;
	int CENTER_Y = 0; 
	int CENTER_Z = 100; 
	/**
	 * Height (upper minus lower y of the bounds) of the most recently created lipid; shake and
	 * approach use this single value to place every IC lipid inward.
	 */
	Float lipidHeight;
	
	/**
	 * Surface areas from the power-mean approximation with exponent 1.6; the IC one uses semi-axes
	 * reduced by the mean IC lipid height.
	 */
	double areaEllipsoid_EC;
	double areaEllipsoid_IC;
	
	/**
	 * MAX_FAILED_TRIES is replaced by the spinner value (default 2000) after OK; failedTries
	 * counts consecutive rejected placements in the init phase and resets to 0 on each success.
	 */
	int MAX_FAILED_TRIES = 1000;
	int failedTries = 0;
	
	/**
	 * Per-type arrays share the index order of the percentage arrays returned for the current
	 * layer and selected domain.
	 */
	double[] startPercentageLipidTypes_IC;
	double[] startPercentageLipidTypes_EC;
	double radiiLipidTypes_EC[];
	double radiiLipidTypes_IC[];
	/**
	 * Area per lipid of each type, as pi*r^2 of the smaller of its two radius estimates.
	 */
	double aplLipidTypes_EC[];
	double aplLipidTypes_IC[];
	double aplPercentageLipidTypes_EC[];
	double aplPercentageLipidTypes_IC[];
	String namesLipidTypes_EC[];	
	String namesLipidTypes_IC[];	
	/**
	 * Proposed lipid numbers as doubles; at the end of each listener call they hold the numbers
	 * the dialog shows, which the area-per-lipid protocol uses.
	 */
	double targetLipidNumber_EC = 0;
	double targetLipidNumber_IC = 0;

	/**
	 * Heights come from the bounding box y extents; the max values drive the default semi-axes.
	 */
	double heightsLipidTypes_EC[];
	double heightsLipidTypes_IC[];
	double maxLipidHeight_EC = 0;
	double maxLipidHeight_IC = 0;
	BoundingBox boundingBoxLipidType_EC[];
	BoundingBox boundingBoxLipidType_IC[];

	/**
	 * Half the summed targets; it is the scheduler's miss limit and the number of lipids one
	 * shake/twist call visits per side.
	 */
	private int limitOneSide;
	
	/**
	 * -1 means the whole membrane; otherwise only this domain's lipids are added and moved.
	 */
	int userSelectedDomain = -1; // For handling user selection
	/**
	 * Index where the next round-robin shake/twist pass resumes on each side, so successive rounds
	 * cover different lipids.
	 */
	int lastShakenLipidExtra = 0; // For handling shaking algorithm
	int lastShakenLipidIntra = 0; // For handling shaking algorithm
	/**
	 * Ellipsoid angles of each lipid this run placed, kept in placement order per side.
	 */
	Vector<Float[]> abValues_EC;
	/**
	 * Each entry is {a, b}: a is the angle fed to cos for y and b the azimuth in the x/z plane, as
	 * used by getPositionInEllipsoid.
	 */
	Vector<Float[]> abValues_IC;
	/**
	 * The lipids of each side that were there before this run; they have no angles and stay.
	 */
	int existingLipids_EC;
	/**
	 * Counted at the start of fillWithLipids; shake and approach clear that many leading entries
	 * from the domain list before indexing the angle lists.
	 */
	int existingLipids_IC;
	/**
	 * First rotation matrix seen for each key of type, layer, domain and side; re-alignment starts
	 * from it so repeated rotations do not build up on each other.
	 */
	HashMap<String,Matrix3f> originalLipidTypeMatrices;
	/**
	 * Runtime copies of the "special properties" check boxes, read after OK.
	 */
	boolean alignLipidsToNormal;
	boolean rotateLipidsAlongZAxis;
	boolean micelle;

	/**
	 * Set by stopAlgorithm(); the loops test it at their checkpoints, and nothing here resets it.
	 */
	private boolean stopAlgorithm = false;

	Point3f middle;
	
	/**
	 * Created in the field initializer, so it exists before the constructor's doClick calls
	 * setEnabled on it.
	 */
	Scheduler scheduler = new Scheduler();
	
	/**
	 * Grid of the setup dialog; setProMode shows or hides its children.
	 */
	private final JPanel controlPanel = new JPanel();
	/**
	 * Horizontal runtime bar returned by getRuntimeControlPanel.
	 */
	private final JPanel panelx = new JPanel();
	
	// Elements shown at Runtime
	public JCheckBox cbAddLipids = new JCheckBox("Add new Lipids");
	/**
	 * The four runtime boxes are read each hybrid round to decide which steps run; the Scheduler
	 * in Auto mode or the user in Manual mode sets them.
	 */
	public JCheckBox cbApproach = new JCheckBox("Approach");
	public JCheckBox cbShake = new JCheckBox("Shake");
	public JCheckBox cbTwist = new JCheckBox("Twist");
	
	// Sub-algorithm selection of the setup GUI
	public JCheckBox checkBox_AlgoAddLipids = new JCheckBox("Add new Lipids*");
	/**
	 * A sub-algorithm left unticked here hides and clears its runtime box at the start of
	 * fillWithLipids, which removes that step for the whole run.
	 */
	public JCheckBox checkBox_AlgoApproach = new JCheckBox("Approach Poles*");
	public JCheckBox checkBox_AlgoShake = new JCheckBox("Shake");
	public JCheckBox checkBox_AlgoTwist = new JCheckBox("Twist");

	/**
	 * rb1 enables the Scheduler and locks the runtime boxes; rb2 disables it and unlocks the
	 * visible boxes.
	 */
	public JRadioButton rb1 = new JRadioButton("Auto");
	public JRadioButton rb2 = new JRadioButton("Manual: ");
	/**
	 * Once Manual is picked this stays true, and the setup report then calls the scheduling
	 * non-reproducible.
	 */
	boolean manualButtonSelected = false;

	Dimension dimButton = new Dimension(170,25);
	Dimension dimLabel = new Dimension(170,25);
	
	/**
	 * Stay 0 for a side without lipids, so the averaging loops over that side are skipped.
	 */
	int numberLipidTypes_EC = 0;
	int numberLipidTypes_IC = 0;
	/**
	 * Appended to the setup report; cleared when the protocol box is unticked.
	 */
	String lipidTypeAPLProtocol = "";
	boolean showLipidTypeAPLProtocol = false;
		
	/**
	 * Lays out the runtime bar, groups the two scheduling radio buttons and wires the guard that
	 * keeps at least one runtime step ticked.
	 */
	public VesicleBuilder(){
		this.cbAddLipids.setToolTipText("Add new lipids regularly");
		this.cbApproach.setToolTipText("<html>Makes lipids move towards their closest protein (or<br>towards the north pole if no proteins exist)</html>");
		this.cbShake.setToolTipText("Moves existing lipids randomly around");
		this.cbTwist.setToolTipText("Rotates existing lipids randomly");
		
		this.panelx.setLayout(new BoxLayout(panelx,BoxLayout.X_AXIS));
		
		JLabel l = new JLabel("Schedule actions:",JLabel.LEADING);
		l.setFont(l.getFont().deriveFont(l.getFont().getSize2D()+1));
		this.panelx.add(l);
		this.panelx.add(Box.createHorizontalStrut(15));
		this.panelx.add(this.rb1);
		this.panelx.add(Box.createHorizontalStrut(20));
		this.panelx.add(new JLabel("|"));
		this.panelx.add(Box.createHorizontalStrut(15));
		this.panelx.add(this.rb2);
		this.panelx.add(Box.createHorizontalStrut(10));
		
		this.panelx.add(this.cbAddLipids);
		this.panelx.add(this.cbApproach);
		this.panelx.add(this.cbShake);
		this.panelx.add(this.cbTwist);
		this.panelx.add(Box.createHorizontalStrut(50));
		this.panelx.add(Box.createHorizontalGlue());
		this.panelx.add(Box.createHorizontalStrut(5));
		
		this.cbAddLipids.setSelected(true);
		this.cbApproach.setSelected(true);
		this.cbShake.setSelected(true);
		this.cbTwist.setSelected(true);
		
		ButtonGroup bg = new ButtonGroup();
		bg.add(this.rb1);
		bg.add(this.rb2);
		
		// Auto: the user cannot change the boxes and setEnabled(true) leaves only "Add new Lipids"
		// ticked.
		this.rb1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				cbAddLipids.setEnabled(false);
				cbApproach.setEnabled(false);
				cbShake.setEnabled(false);
				cbTwist.setEnabled(false);
				scheduler.setEnabled(true);
			}
		});
		// Manual: only visible boxes are re-enabled, so steps removed in setup stay off;
		// setEnabled(false) ticks all visible boxes.
		this.rb2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if(cbAddLipids.isVisible())
					cbAddLipids.setEnabled(true);
				if(cbApproach.isVisible())
					cbApproach.setEnabled(true);
				if(cbShake.isVisible())
					cbShake.setEnabled(true);
				if(cbTwist.isVisible())
					cbTwist.setEnabled(true);
				scheduler.setEnabled(false);
				manualButtonSelected = true;
			}
		});
		
		// Fires the Auto listener, so the bar starts in Auto mode with the Scheduler enabled.
		this.rb1.doClick();
		
		// If a click clears the last ticked box, the clicked box is ticked again; for example,
		// with only Shake ticked, unticking Shake re-ticks it.
		ActionListener ac = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean b = cbAddLipids.isSelected() || cbApproach.isSelected() || cbShake.isSelected() || cbTwist.isSelected();
				if(b == false) {
					((JCheckBox)e.getSource()).setSelected(true);
				}
			}
		};
		
		this.cbAddLipids.addActionListener(ac);
		this.cbApproach.addActionListener(ac);
		this.cbShake.addActionListener(ac);
		this.cbTwist.addActionListener(ac);
	}

	/**
	 * In this method, we will display the gui.
	 */
	@Override
	public boolean buildAndShowGui() {
		// Starts true if the membrane has lipids on either side, then any microdomain with no
		// lipids on both sides turns it false, so one empty domain blocks the dialog.
		boolean makesSense = this.hasMembraneAnyExtracellularLipids()
				|| this.hasMembraneAnyIntracellularLipids();
		for (int i = 0; i < this.getMicroDomainCount(); i++) {
			if (!this.getMicroDomainAt(i).hasAnyExtracellularLipids()
					&& !this.getMicroDomainAt(i).hasAnyIntracellularLipids())
				makesSense = false;
		}
		if (makesSense == false) {
			JOptionPane.showMessageDialog(null,
					"No lipids that could be added available!", "No lipids",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// A selected area can restrict the whole run to that domain; answering No keeps
		// userSelectedDomain at -1.
		if (this.getSelectedArea() != -1) {
			int val = JOptionPane
					.showConfirmDialog(
							null,
							"You have currently selected a particular area.\n"
									+ "Do you want to consider this area only?\n",
							"Selected Area", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
			if (val == JOptionPane.YES_OPTION)
				userSelectedDomain = this.getSelectedArea();
		}
	
		// Percentages arrive as integers scaled by 10^dec; with dec = 2 a stored 2550 becomes 25.5
		// percent.
		double dec = this.getDecimalPlaces();
		
		// Init data arrays - begin =============================================================
		
		System.out.println("EXTRA");
		// Fills the EC per-type arrays; the sample lipid and percentage arrays are fetched again
		// for each field, with matching indices.
		if(hasMembraneAnyExtracellularLipids()) {
			numberLipidTypes_EC = this.getPercentages_ExtraCellular(this.getCurrentLayerID(), userSelectedDomain).length;
			
			namesLipidTypes_EC = new String[numberLipidTypes_EC];
			radiiLipidTypes_EC = new double[numberLipidTypes_EC];
			aplLipidTypes_EC = new double[numberLipidTypes_EC];
			startPercentageLipidTypes_EC = new double[numberLipidTypes_EC];

			heightsLipidTypes_EC = new double[numberLipidTypes_EC];
			boundingBoxLipidType_EC = new BoundingBox[numberLipidTypes_EC];
			
			for (int i = 0; i < numberLipidTypes_EC; i++) {
				namesLipidTypes_EC[i] = this.getAllSampleLipids_ExtraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.getType();

				radiiLipidTypes_EC[i] = this
						.getAllSampleLipids_ExtraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.getMaxRadius_XZ();
				// intValue() drops any fraction before scaling by 10^-dec.
				startPercentageLipidTypes_EC[i] = this
						.getPercentages_ExtraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.intValue() * Math.pow(10.0, -dec);
				System.out.println("radiiLipidTypes_EC[" + i + "], " + namesLipidTypes_EC[i] + ": "+radiiLipidTypes_EC[i] + " Percent: "+startPercentageLipidTypes_EC[i] + " => " + (Math.PI*Math.pow(radiiLipidTypes_EC[i], 2)));
				
				// Second radius estimate from the 2D bounds: absolute x and y of the rectangle,
				// averaged; for x = -4 and y = -6 it gives 5.
				Rectangle2D.Double testR = this.getAllSampleLipids_ExtraCellular(this.getCurrentLayerID(), userSelectedDomain)[i].getXZBounds();

				if (testR.x < 0)
					testR.x *= -1;
				if (testR.y < 0)
					testR.y *= -1;
				
				double rectangleRadius = (testR.x+testR.y)/2;
				
				System.out.println("Alternative: " + testR.x + " " + testR.y + " -> "
						+ rectangleRadius + " => " + (Math.PI*Math.pow(rectangleRadius, 2)));
				
				// Take the lower radius
				if(rectangleRadius < radiiLipidTypes_EC[i])
					radiiLipidTypes_EC[i] = rectangleRadius;

				// Disc area of the chosen radius; r = 4 gives about 50.27.
				aplLipidTypes_EC[i] = Math.PI * Math.pow(radiiLipidTypes_EC[i],
						2);

				// Get heights of lipids for additional calculation
				Point3d l = new Point3d();
				Point3d h = new Point3d();

				// Height is |lower y| + |upper y|; lower -12 and upper 10 give 22.
				boundingBoxLipidType_EC[i] = this.getAllSampleLipids_ExtraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.getBounds();
				boundingBoxLipidType_EC[i].getLower(l);
				boundingBoxLipidType_EC[i].getUpper(h);
				heightsLipidTypes_EC[i] = Math.abs(l.y) + Math.abs(h.y);

				// Tallest EC type; it is subtracted from half the membrane size for the default
				// semi-axes.
				if (heightsLipidTypes_EC[i] > maxLipidHeight_EC) {
					maxLipidHeight_EC = heightsLipidTypes_EC[i];
				}
			}			
		}
	
		System.out.println("\nINTRA");
		// Same steps as the EC block for the intracellular lipid types.
		if(hasMembraneAnyIntracellularLipids()) {
			numberLipidTypes_IC = this.getPercentages_IntraCellular(this.getCurrentLayerID(), userSelectedDomain).length;
				
			namesLipidTypes_IC = new String[numberLipidTypes_IC];
			radiiLipidTypes_IC = new double[numberLipidTypes_IC];
			aplLipidTypes_IC = new double[numberLipidTypes_IC];
			startPercentageLipidTypes_IC = new double[numberLipidTypes_IC];

			heightsLipidTypes_IC = new double[numberLipidTypes_IC];
			boundingBoxLipidType_IC = new BoundingBox[numberLipidTypes_IC];
			
			for (int i = 0; i < numberLipidTypes_IC; i++) {
				namesLipidTypes_IC[i] = this.getAllSampleLipids_IntraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.getType();

				radiiLipidTypes_IC[i] = this
						.getAllSampleLipids_IntraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.getMaxRadius_XZ();

				startPercentageLipidTypes_IC[i] = this
						.getPercentages_IntraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.intValue() * Math.pow(10.0, -dec);
				System.out.println("radiiLipidTypes_IC[" + i + "], " + namesLipidTypes_IC[i] + ": "+radiiLipidTypes_IC[i] + " Percent: "+startPercentageLipidTypes_IC[i] + " => " + (Math.PI*Math.pow(radiiLipidTypes_IC[i], 2)));
				
				Rectangle2D.Double testR = this.getAllSampleLipids_IntraCellular(this.getCurrentLayerID(), userSelectedDomain)[i].getXZBounds();

				if (testR.x < 0)
					testR.x *= -1;
				if (testR.y < 0)
					testR.y *= -1;
				
				double rectangleRadius = (testR.x+testR.y)/2;
				
				System.out.println("Alternative: " + testR.x + " " + testR.y + " -> "
						+ rectangleRadius + " => " + (Math.PI*Math.pow(rectangleRadius, 2)));
				
				// Take the lower radius
				if(rectangleRadius < radiiLipidTypes_IC[i])
					radiiLipidTypes_IC[i] = rectangleRadius;

				aplLipidTypes_IC[i] = Math.PI * Math.pow(radiiLipidTypes_IC[i],
						2);

				// Get heights of lipids for additional calculation
				Point3d l = new Point3d();
				Point3d h = new Point3d();

				boundingBoxLipidType_IC[i] = this.getAllSampleLipids_IntraCellular(this.getCurrentLayerID(), userSelectedDomain)[i]
						.getBounds();
				boundingBoxLipidType_IC[i].getLower(l);
				boundingBoxLipidType_IC[i].getUpper(h);
				heightsLipidTypes_IC[i] = Math.abs(l.y) + Math.abs(h.y);

				if (heightsLipidTypes_IC[i] > maxLipidHeight_IC) {
					maxLipidHeight_IC = heightsLipidTypes_IC[i];
				}
			}
			System.out.println("highest: "+maxLipidHeight_IC + "/n");
		}
		// Init data arrays - end =============================================================
	
		// Presets calculation - start ===============================
		
		JLabel label_vesicle_sizes_main1 = new JLabel(
				"<HTML><B>VESICLE SIZE</B></HTML>");
		// Components named "always" stay visible in rookie mode; setProMode hides the unnamed
		// ones.
		this.setSizes(label_vesicle_sizes_main1,dimLabel);
		label_vesicle_sizes_main1.setName("always"); // will always be shown

		JLabel label_vesicle_sizes_main2 = new JLabel(
				"<HTML><B></B></HTML>");
		this.setSizes(label_vesicle_sizes_main2,dimLabel);
		label_vesicle_sizes_main2.setName("always"); // will always be shown
		
		// The spinner default of 2000 replaces the field default of 1000 once OK is pressed.
		JLabel label_max_failed_tries = new JLabel("max number of failed tries: ");
		label_max_failed_tries.setBackground(BG_COLOR_TERMINATION_MODES);
		label_max_failed_tries.setOpaque(true);
		this.setSizes(label_max_failed_tries,dimLabel);
		JSpinner spinner_max_failed_tries = new JSpinner(
				new SpinnerNumberModel(Math.round(2000f), 1, Integer.MAX_VALUE,1));
		this.setSizes(spinner_max_failed_tries,dimButton);
	
		// Defaults fit the vesicle in the membrane: width 400, height 300 and tallest EC lipid 30
		// give radX 170, radZ 120 and radY 145; if any is below the tallest IC height + 20, the IC
		// height is used instead and radY follows the width.
		int radX = (int) (this.getMembraneSize().width / 2) - (int) this.maxLipidHeight_EC;
		int radZ = (int) (this.getMembraneSize().height / 2) - (int) this.maxLipidHeight_EC;
		int radY = (radX + radZ) / 2;
		if (radX < (maxLipidHeight_IC + 20) || radY < (maxLipidHeight_IC + 20) || radZ < (maxLipidHeight_IC + 20)) {
			radX = (int) (this.getMembraneSize().width / 2) - (int) this.maxLipidHeight_IC;
			radZ = (int) (this.getMembraneSize().height / 2) - (int) this.maxLipidHeight_IC;
			radY = (int) (this.getMembraneSize().width / 2) - (int) this.maxLipidHeight_IC;
		}
		
		// X semi-axis spinner, stored in major.
		JLabel label_major = new JLabel("X semi-axis: ");
		this.setSizes(label_major,dimLabel);
		label_major.setName("always"); // will always be shown
		JSpinner spinner_major = new JSpinner(
				new SpinnerNumberModel(Math.round(radX), 0, Integer.MAX_VALUE, 1));
		this.setSizes(spinner_major,dimButton);
		spinner_major.setName("always"); // will always be shown
		
		// Y semi-axis spinner, stored in polar_radius.
		JLabel label_polarRadius = new JLabel("Y semi-axis: ");
		this.setSizes(label_polarRadius,dimLabel);
		label_polarRadius.setName("always"); // will always be shown
		JSpinner spinner_polarRadius = new JSpinner(
				new SpinnerNumberModel(Math.round(radY), 0, Integer.MAX_VALUE, 1));
		this.setSizes(spinner_polarRadius,dimButton);
		spinner_polarRadius.setName("always"); // will always be shown
		
		// Z semi-axis spinner, stored in minor.
		JLabel label_minor = new JLabel("Z semi-axis: ");
		this.setSizes(label_minor,dimLabel);
		label_minor.setName("always"); // will always be shown
		JSpinner spinner_minor = new JSpinner(
				new SpinnerNumberModel(Math.round(radZ), 0, Integer.MAX_VALUE, 1));
		this.setSizes(spinner_minor,dimButton);
		spinner_minor.setName("always"); // will always be shown
	
		// Text of both labels is rewritten by the change listener.
		JLabel label_actual_areaPerLipidTarget = new JLabel("0"); // Will be changed
		JLabel label_actual_lipidNumberTarget = new JLabel("0"); // Will be changed
		this.setSizes(label_actual_areaPerLipidTarget,dimLabel);
		this.setSizes(label_actual_lipidNumberTarget,dimLabel);
		label_actual_areaPerLipidTarget.setName("always"); // will always be shown
		label_actual_lipidNumberTarget.setName("always"); // will always be shown
	
		// Ticking this makes the protocol be stored for the report and shown after the run;
		// unticking drops the stored text.
		final JCheckBox cb_showAplLipidType = new JCheckBox("area per lipid type protocol");
		cb_showAplLipidType.setSelected(false);
		cb_showAplLipidType.setName("always"); // will always be shown
		cb_showAplLipidType.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				showLipidTypeAPLProtocol = cb_showAplLipidType.isSelected();
				if(!showLipidTypeAPLProtocol)
					lipidTypeAPLProtocol = "";
			}
		});
		// Shows the protocol with target columns only (preview = true), from the current dialog
		// values.
		JButton button_showAplLipidType = new JButton("Show");
		button_showAplLipidType.setName("always"); // will always be shown
		button_showAplLipidType.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				showAPLPerLipidType(true);
			}
		});
		
		JLabel label_showProGUI = new JLabel("");
		this.setSizes(label_showProGUI,dimLabel);
		label_showProGUI.setName("always"); // will always be shown
		
		// Toggles between showing every control and only the "always" ones; going pro also ticks
		// the protocol box.
		final JButton button_showProGUI = new JButton("<html><b>go PRO!</b></html>");
		button_showProGUI.setName("always"); // will always be shown
		button_showProGUI.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(button_showProGUI.getText().equals("<html><b>go PRO!</b></html>")) {
					button_showProGUI.setText("<html><b>go ROOKIE!</b></html>");
					setProMode(true);
					cb_showAplLipidType.setSelected(true);
				}
				else {
					setProMode(false);
					button_showProGUI.setText("<html><b>go PRO!</b></html>");
					setProMode(false);
				}
			}
		});
		
		// Custom targets; enabled only in custom mode, and the IC one stays disabled for a
		// micelle.
		JSpinner spinner_customNumberOfLipids_EC = new JSpinner(
				new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1));
		this.setSizes(spinner_customNumberOfLipids_EC,dimButton);
		spinner_customNumberOfLipids_EC.setEnabled(this.hasMembraneAnyExtracellularLipids());

		JSpinner spinner_customNumberOfLipids_IC = new JSpinner(
				new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1));
		this.setSizes(spinner_customNumberOfLipids_IC,dimButton);
		spinner_customNumberOfLipids_IC.setEnabled(this.hasMembraneAnyIntracellularLipids());

		final JLabel label_customNumberOfLipids_EC = new JLabel("       custom lipid number EC: ");
		this.setSizes(label_customNumberOfLipids_EC,dimLabel);
		final JLabel label_customNumberOfLipids_IC = new JLabel("       custom lipid number IC: ");
		this.setSizes(label_customNumberOfLipids_IC,dimLabel);
		
		// Sets alignLipidsToNormal after OK; when it is off, lipids are only given a random rotY
		// instead of being turned to the surface normal.
		final JCheckBox checkBox_alignLipidsToNormal = new JCheckBox(
				"align lipids to normal");
		this.setSizes(checkBox_alignLipidsToNormal,dimLabel);
		checkBox_alignLipidsToNormal.setBackground(BG_COLOR_TERMINATION_MODES);
		checkBox_alignLipidsToNormal.setSelected(true);

		final JCheckBox checkBox_rotateLipidsAlongZAxis = new JCheckBox(
				"rotate lipids along Z axis");
		checkBox_rotateLipidsAlongZAxis.setBackground(BG_COLOR_TERMINATION_MODES);
		this.setSizes(checkBox_rotateLipidsAlongZAxis,dimLabel);

		checkBox_rotateLipidsAlongZAxis.setSelected(true);

		// Micelle mode fills only the EC side: IC targets are ignored by the loops and IC
		// additions are dropped.
		final JCheckBox checkBox_micelle = new JCheckBox("fill only EC (micelle)");
		checkBox_micelle.setBackground(BG_COLOR_TERMINATION_MODES);
		checkBox_micelle.setOpaque(true);

		this.setSizes(checkBox_micelle,dimLabel);
		checkBox_micelle.setSelected(false);

		JLabel label_micelle = new JLabel("<HTML>(or use <i>custom lipid number</i>)</HTML>");
		label_micelle.setBackground(BG_COLOR_TERMINATION_MODES);
		label_micelle.setOpaque(true);
		this.setSizes(label_micelle,dimLabel);

		JLabel label_vesicle_position_main1 = new JLabel(
				"<HTML><B>VESICLE POSITION</B></HTML>");
		this.setSizes(label_vesicle_position_main1,dimLabel);

		JLabel label_vesicle_position_main2 = new JLabel(
				"<HTML><B></B></HTML>");
		this.setSizes(label_vesicle_position_main2,dimLabel);

		JLabel label_centerX = new JLabel("center x: ");
		this.setSizes(label_centerX,dimLabel);
		// Centre x is limited to the membrane width, centre z to its height; centre y is a double
		// spinner from -10000 to 10000.
		JSpinner spinner_centerX = new JSpinner(new SpinnerNumberModel(Math.round(this
				.getMembraneSize().width / 2), 0, this.getMembraneSize().width, 1));
		this.setSizes(spinner_centerX,dimButton);

		JLabel label_centerY = new JLabel("center y: ");
		this.setSizes(label_centerY,dimLabel);
		JSpinner spinner_centerY = new JSpinner(new SpinnerNumberModel(0.0, -10000.0, 10000.0, 1.0));
		this.setSizes(spinner_centerY,dimButton);

		JLabel label_centerZ = new JLabel("center z: ");
		this.setSizes(label_centerZ,dimLabel);
		JSpinner spinner_centerZ = new JSpinner(new SpinnerNumberModel(Math.round(this
				.getMembraneSize().height / 2), 0, this.getMembraneSize().height, 1));
		this.setSizes(spinner_centerZ,dimButton);
		
		// Initial semi-axes for the proposal computed before the listener is attached.
		float a = Math.round(new Float(spinner_major.getValue()
				.toString()));
		float b = Math.round(new Float(spinner_polarRadius.getValue()
				.toString()));
		float c = Math.round(new Float(spinner_minor.getValue()
				.toString()));
		
		// Get middle height of all IC lipid types and so the IC surface area.
		double sum = 0;
		// Mean height of the IC types; with no IC types the IC targets are set to 0.
		if(heightsLipidTypes_IC != null)
	        for(int i = 0; i < heightsLipidTypes_IC.length; i++){
	            sum += heightsLipidTypes_IC[i];
	        }
		else {
			this.targetNumberOfLipids_IC = 0;
			this.targetLipidNumber_IC = 0.0;
		}
		// The mean height over all IC types, zero when there are none.
		double medium_heightIC = heightsLipidTypes_IC != null ? sum / heightsLipidTypes_IC.length : 0; // Within heights
		
		   
		// Inner semi-axes, smaller by the mean IC height; a = 170 with a mean height of 20 gives
		// 150.
		float ai = a - (float)medium_heightIC; // Within ellipsoid
		float bi = b - (float)medium_heightIC; // Within ellipsoid
		float ci = c - (float)medium_heightIC; // Within ellipsoid
		
		// Percentage-weighted mean radius; two types with radii 4 and 6 at 50% each give 5.
		double medium_rad_EC = 0;
		for(int i = 0; i < numberLipidTypes_EC; i++) {
			medium_rad_EC += radiiLipidTypes_EC[i]*startPercentageLipidTypes_EC[i] / 100.0;
		}
		System.out.println("medium radius EC: "+medium_rad_EC);
		// Effectively final copies so the anonymous listener can read them.
		double med_rad_EC = medium_rad_EC;
		
		double medium_rad_IC = 0;
		for(int i = 0; i < numberLipidTypes_IC; i++) {
			medium_rad_IC += radiiLipidTypes_IC[i]*startPercentageLipidTypes_IC[i] / 100.0;
		}
		System.out.println("medium radius IC: "+medium_rad_IC);		
		double med_rad_IC = medium_rad_IC;
		
		// Power-mean surface approximation 4*pi*((ab^p + ac^p + bc^p)/3)^(1/p) with p = 1.6; a
		// sphere a = b = c = 100 gives 4*pi*100^2, about 125664.
		if (heightsLipidTypes_EC != null) {
			areaEllipsoid_EC = 4 * Math.PI * Math.pow((Math
					.pow(a * b, 1.6)
					+ Math.pow(a * c, 1.6) + Math.pow(b
					* c, 1.6))
					/ 3.0, 1 / 1.6);
			// Proposed count is area over the mean disc area; 125664 / (pi*5^2) is about 1600.
			targetLipidNumber_EC = areaEllipsoid_EC
					/ (Math.PI * Math.pow(medium_rad_EC, 2)); // Use medium values, calculated
			System.out.println("\nadviced extra lipids: " + targetLipidNumber_EC  + ", areaEllipsoid_EC " + areaEllipsoid_EC);
			// The listener is not yet attached, so this setValue does not recompute anything.
			spinner_customNumberOfLipids_EC
					.setValue(Math.round(targetLipidNumber_EC));
		} else { // Lipids have not been found
			spinner_customNumberOfLipids_EC.setValue(0);
			spinner_customNumberOfLipids_EC.setEnabled(false);
		}
		
		// Same approximation on the inner semi-axes for the IC side.
		if (heightsLipidTypes_IC != null) {
			areaEllipsoid_IC = 4 * Math.PI * Math.pow((Math
					.pow(ai * bi, 1.6) + Math.pow(ai * ci, 1.6) + Math.pow(
					bi * ci, 1.6)) / 3, 1 / 1.6);
			targetLipidNumber_IC = areaEllipsoid_IC
					/ (Math.PI * Math.pow(medium_rad_IC, 2)); // Use medium values, calculated
			System.out.println("adviced intra lipids: " + targetLipidNumber_IC  + ", areaEllipsoid_IC " + areaEllipsoid_IC);

			spinner_customNumberOfLipids_IC
					.setValue(Math.round(targetLipidNumber_IC));
		} else {
			spinner_customNumberOfLipids_IC.setValue(0);
			spinner_customNumberOfLipids_IC.setEnabled(false);
		}

		// Captured before the dialog opens; used for the initial targets just before popUpGUI.
		final double advicedNumberOfLipids_EC = targetLipidNumber_EC; // proposed lipid number
		final double advicedNumberOfLipids_IC = targetLipidNumber_IC; // proposed lipid number

		System.out.println("\nThis is the advicedNumberOfLipids: "+advicedNumberOfLipids_EC + " "+advicedNumberOfLipids_IC);

		// Runs on every input change: recomputes both areas and proposals, takes custom targets in
		// custom mode, refreshes the two labels, redraws the preview and stores the shown numbers.
		ChangeListener size_changelistener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Micelle state is read here too, so the labels and the IC enabling follow the box
				// at once.
				micelle = checkBox_micelle.isSelected();
				if (terminationMode == TERMINATION_MODE_CUSTOM_LIPID_NUMBER) {
					spinner_customNumberOfLipids_EC.setEnabled(hasMembraneAnyExtracellularLipids());
					label_customNumberOfLipids_EC.setEnabled(hasMembraneAnyExtracellularLipids());
					spinner_customNumberOfLipids_IC.setEnabled(micelle ? false : hasMembraneAnyIntracellularLipids());
					label_customNumberOfLipids_IC.setEnabled(micelle ? false : hasMembraneAnyIntracellularLipids());
				}
				// These shadow the outer a, b and c and are read fresh from the spinners.
				float a = Math.round(new Float(spinner_major.getValue()
						.toString()));
				float b = Math.round(new Float(spinner_polarRadius.getValue()
						.toString()));
				float c = Math.round(new Float(spinner_minor.getValue()
						.toString()));
				
				float ai = a - (float)medium_heightIC; // Within ellipsoid
				float bi = b - (float)medium_heightIC; // Within ellipsoid
				float ci = c - (float)medium_heightIC; // Within ellipsoid
				
				areaEllipsoid_EC = 4 * Math.PI * Math
						.pow((Math.pow(a * b, 1.6) + Math.pow(a * c, 1.6) + Math
								.pow(b * c, 1.6)) / 3, 1 / 1.6);
				// A null area array means there are no EC types, so the EC proposal is 0.
				if (aplLipidTypes_EC != null)
					targetLipidNumber_EC = areaEllipsoid_EC
							/ (Math.PI * Math
									.pow(med_rad_EC, 2)); 
				else
					targetLipidNumber_EC = 0;
				
				if (aplLipidTypes_IC != null) {
					areaEllipsoid_IC = 4 * Math.PI * Math.pow(
							(Math.pow(ai * bi, 1.6) + Math.pow(ai * ci, 1.6) + Math
									.pow(bi * ci, 1.6)) / 3, 1 / 1.6);
					targetLipidNumber_IC = areaEllipsoid_IC
							/ (Math.PI * Math
									.pow(med_rad_IC, 2)); 
				} else {
					areaEllipsoid_IC = 0;
					targetLipidNumber_IC = 0;
				}

				double advicedNumberOfLipids_EC = targetLipidNumber_EC;
				double advicedNumberOfLipids_IC = targetLipidNumber_IC;

				// Custom mode: targets come from the spinners, rounded, and replace the proposals
				// in the labels.
				if (terminationMode == TERMINATION_MODE_CUSTOM_LIPID_NUMBER) {
					advicedNumberOfLipids_EC = Math.round(new Double(
							spinner_customNumberOfLipids_EC.getValue()
									.toString()));
					targetNumberOfLipids_EC = new Integer((int) Math
							.round(advicedNumberOfLipids_EC));

					advicedNumberOfLipids_IC = Math.round(new Double(
							spinner_customNumberOfLipids_IC.getValue()
									.toString()));
					targetNumberOfLipids_IC = new Integer((int) Math
							.round(advicedNumberOfLipids_IC));
				}

				// Average area per lipid; a zero count yields Infinity or NaN, which
				// removeNullAndInfinityAndNaN turns into a dash.
				label_actual_areaPerLipidTarget
						.setText(removeNullAndInfinityAndNaN("All: "
								+ getNumberStringShortened((areaEllipsoid_EC + areaEllipsoid_IC)
										/ (advicedNumberOfLipids_EC + advicedNumberOfLipids_IC))
								+ " EC: "
								+ getNumberStringShortened(areaEllipsoid_EC
										/ advicedNumberOfLipids_EC)
								+ " IC: "
								+ (micelle ? "0"
										: getNumberStringShortened(areaEllipsoid_IC
												/ advicedNumberOfLipids_IC))));
				// In micelle mode the total and the IC value leave out the IC count.
				label_actual_lipidNumberTarget
						.setText(removeNullAndInfinityAndNaN("All: "
								+ (micelle ? (int)advicedNumberOfLipids_EC : (((int)advicedNumberOfLipids_EC) + (int)advicedNumberOfLipids_IC))
								+ " EC:" + ((int)advicedNumberOfLipids_EC)
								+ " IC:" + (micelle ? 0 : ((int)advicedNumberOfLipids_IC))));

				// Proposed mode: targets are the rounded proposals, so 1600.4 becomes 1600.
				if (terminationMode == TERMINATION_MODE_PROPOSED_LIPID_NUMBER) {
					targetNumberOfLipids_EC = new Integer(
							(int) Math.round(targetLipidNumber_EC));
					targetNumberOfLipids_IC = new Integer(
							(int) Math.round(targetLipidNumber_IC));
				}
				// The old preview must go first, or each change would add another set of ellipses.
				removeEllipsoidPreview();

				// Centre values are rounded to whole units for the preview, as they are when
				// stored after OK.
				float x = Math.round(new Float(spinner_centerX
						.getValue().toString()));
				float y = Math.round(new Float(spinner_centerY
						.getValue().toString()));
				float z = Math.round(new Float(spinner_centerZ
						.getValue().toString()));

				createEllipsoidPreview(a, b, c, x, y, z);
				
				// Store the lipid numbers currently shown as targets
				targetLipidNumber_EC = advicedNumberOfLipids_EC;
				// In proposed and off mode these are the computed values; in custom mode they are
				// the spinner values.
				targetLipidNumber_IC = advicedNumberOfLipids_IC;
			}
		};
		// Every size, position, count and micelle control triggers the same full recomputation.
		spinner_major.addChangeListener(size_changelistener);
		spinner_minor.addChangeListener(size_changelistener);
		spinner_polarRadius.addChangeListener(size_changelistener);
		spinner_max_failed_tries.addChangeListener(size_changelistener);
		spinner_centerX.addChangeListener(size_changelistener);
		spinner_centerY.addChangeListener(size_changelistener);
		spinner_centerZ.addChangeListener(size_changelistener);
		spinner_customNumberOfLipids_EC.addChangeListener(size_changelistener);
		spinner_customNumberOfLipids_IC.addChangeListener(size_changelistener);
		checkBox_micelle.addChangeListener(size_changelistener);
		// Initial run fills the labels and draws the first preview; the event argument is not
		// used, so null is passed.
		size_changelistener.stateChanged(null);

		// Presets calculation - end===================================	

		JLabel label_targetAreaPerLipid = new JLabel(
				"target average area per lipid:");
		JLabel label_targetLipidNumber = new JLabel("target total lipid number:");
		
		label_targetAreaPerLipid.setName("always"); // will always be shown
		label_targetLipidNumber.setName("always"); // will always be shown

		// Termination radio buttons; their change events also trigger the listener, while their
		// action listeners switch terminationMode.
		final JRadioButton radioButton_terminationMode_1 = new JRadioButton(
				"proposed lipid number");
		JLabel label_terminationMode_1 = new JLabel("is reached");
		final JRadioButton radioButton_terminationMode_2 = new JRadioButton(
				"custom lipid number");
		JLabel label_terminationMode_2 = new JLabel("is reached");
		final JRadioButton radioButton_terminationMode_3 = new JRadioButton(
				"do not terminate");
		JLabel label_terminationMode_3 = new JLabel("(press stop)");
		this.setSizes(radioButton_terminationMode_1,dimButton);
		this.setSizes(label_terminationMode_1,dimLabel);
		this.setSizes(radioButton_terminationMode_2,dimButton);
		this.setSizes(label_terminationMode_2,dimLabel);
		this.setSizes(radioButton_terminationMode_3,dimButton);
		this.setSizes(label_terminationMode_3,dimLabel);
		radioButton_terminationMode_1.setBackground(BG_COLOR_TERMINATION_MODES);
		label_terminationMode_1.setBackground(BG_COLOR_TERMINATION_MODES);
		label_terminationMode_1.setOpaque(true);
		radioButton_terminationMode_2.setBackground(BG_COLOR_TERMINATION_MODES);
		label_terminationMode_2.setBackground(BG_COLOR_TERMINATION_MODES);
		label_terminationMode_2.setOpaque(true);
		radioButton_terminationMode_3.setBackground(BG_COLOR_TERMINATION_MODES);
		label_terminationMode_3.setBackground(BG_COLOR_TERMINATION_MODES);
		label_terminationMode_3.setOpaque(true);

		ButtonGroup radioButton_terminationMode_group = new ButtonGroup();
		radioButton_terminationMode_group.add(radioButton_terminationMode_1);
		radioButton_terminationMode_group.add(radioButton_terminationMode_2);
		radioButton_terminationMode_group.add(radioButton_terminationMode_3);

		radioButton_terminationMode_1
				.addChangeListener(size_changelistener);
		radioButton_terminationMode_2
				.addChangeListener(size_changelistener);
		radioButton_terminationMode_3
				.addChangeListener(size_changelistener);

		// Selecting the first button does not fire its action listener, so the matching enabled
		// states are set directly below.
		radioButton_terminationMode_1.setSelected(true);
		label_actual_areaPerLipidTarget.setEnabled(true);
		label_actual_lipidNumberTarget.setEnabled(true);
		spinner_customNumberOfLipids_EC.setEnabled(false);
		label_customNumberOfLipids_EC.setEnabled(false);
		spinner_customNumberOfLipids_IC.setEnabled(false);
		label_customNumberOfLipids_IC.setEnabled(false);

		// Proposed mode: the custom spinners are locked and targets follow the computed proposals.
		radioButton_terminationMode_1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				label_actual_areaPerLipidTarget.setEnabled(true);
				label_actual_lipidNumberTarget.setEnabled(true);
				spinner_customNumberOfLipids_EC.setEnabled(false);
				label_customNumberOfLipids_EC.setEnabled(false);
				spinner_customNumberOfLipids_IC.setEnabled(false);
				label_customNumberOfLipids_IC.setEnabled(false);

				terminationMode = TERMINATION_MODE_PROPOSED_LIPID_NUMBER;
			}
		});
		// Custom mode: the IC spinner is unlocked only when micelle is off.
		radioButton_terminationMode_2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				label_actual_areaPerLipidTarget.setEnabled(true);
				label_actual_lipidNumberTarget.setEnabled(true);
				spinner_customNumberOfLipids_EC.setEnabled(true);
				label_customNumberOfLipids_EC.setEnabled(true);
				if (!micelle) {
					spinner_customNumberOfLipids_IC.setEnabled(true);
					label_customNumberOfLipids_IC.setEnabled(true);
				}

				terminationMode = TERMINATION_MODE_CUSTOM_LIPID_NUMBER;
			}
		});
		
		// Off mode: both loops run until a stop request and the target labels are dimmed.
		radioButton_terminationMode_3.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				label_actual_areaPerLipidTarget.setEnabled(false);
				label_actual_lipidNumberTarget.setEnabled(false);
				spinner_customNumberOfLipids_EC.setEnabled(false);
				label_customNumberOfLipids_EC.setEnabled(false);
				spinner_customNumberOfLipids_IC.setEnabled(false);
				label_customNumberOfLipids_IC.setEnabled(false);

				terminationMode = TERMINATION_MODE_OFF;
			}
		});
		
		checkBox_alignLipidsToNormal.setSelected(true);
		checkBox_rotateLipidsAlongZAxis.setSelected(true);
		
		// Each row holds two components added left then right; the adds below make 25 rows, plus
		// one for the domain mode row when microdomains exist.
		controlPanel.setLayout(new GridLayout(this.getMicroDomainCount() == 0 ? 25+(initInProMode?7:0) : 26+(initInProMode?7:0), 2, 0,0));
		controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		controlPanel.add(label_vesicle_sizes_main1);
		controlPanel.add(label_vesicle_sizes_main2);
		
		controlPanel.add(label_major);
		controlPanel.add(spinner_major);

		controlPanel.add(label_polarRadius);
		controlPanel.add(spinner_polarRadius);

		controlPanel.add(label_minor);
		controlPanel.add(spinner_minor);

		controlPanel.add(label_targetAreaPerLipid);
		controlPanel.add(label_actual_areaPerLipidTarget);

		controlPanel.add(label_targetLipidNumber);
		controlPanel.add(label_actual_lipidNumberTarget);
		
		controlPanel.add(cb_showAplLipidType);
		controlPanel.add(button_showAplLipidType);
		
		controlPanel.add(label_showProGUI);
		controlPanel.add(button_showProGUI);
		
		JLabel label_terminationMode_main1 = new JLabel(
				"<HTML><B>TERMINATION MODE</B></HTML>");
		this.setSizes(label_terminationMode_main1,dimLabel);
		label_terminationMode_main1.setOpaque(true);
		label_terminationMode_main1.setBackground(BG_COLOR_TERMINATION_MODES);

		JLabel label_terminationMode_main2 = new JLabel();
		this.setSizes(label_terminationMode_main2,dimLabel);
		label_terminationMode_main2.setOpaque(true);
		label_terminationMode_main2.setBackground(BG_COLOR_TERMINATION_MODES);

		controlPanel.add(label_terminationMode_main1);
		controlPanel.add(label_terminationMode_main2);

		controlPanel.add(radioButton_terminationMode_1);
		controlPanel.add(label_terminationMode_1);

		controlPanel.add(radioButton_terminationMode_2);
		controlPanel.add(label_terminationMode_2);
		
		label_customNumberOfLipids_EC.setBackground(BG_COLOR_TERMINATION_MODES);
		label_customNumberOfLipids_EC.setOpaque(true);
		
		label_customNumberOfLipids_IC.setBackground(BG_COLOR_TERMINATION_MODES);
		label_customNumberOfLipids_IC.setOpaque(true);
		
		controlPanel.add(label_customNumberOfLipids_EC);
		controlPanel.add(spinner_customNumberOfLipids_EC);
		controlPanel.add(label_customNumberOfLipids_IC);
		controlPanel.add(spinner_customNumberOfLipids_IC);

		controlPanel.add(radioButton_terminationMode_3);
		controlPanel.add(label_terminationMode_3);
		
		controlPanel.add(label_vesicle_position_main1);

		controlPanel.add(label_vesicle_position_main2);

		controlPanel.add(label_centerX);
		controlPanel.add(spinner_centerX);

		controlPanel.add(label_centerY);
		controlPanel.add(spinner_centerY);

		controlPanel.add(label_centerZ);
		controlPanel.add(spinner_centerZ);
		
		JLabel label_vesicle_special_main1 = new JLabel(
				"<HTML><B>SPECIAL PROPERTIES</B></HTML>");
		this.setSizes(label_vesicle_special_main1,dimLabel);
		label_vesicle_special_main1.setBackground(BG_COLOR_TERMINATION_MODES);
		label_vesicle_special_main1.setOpaque(true);

		JLabel label_vesicle_special_main2 = new JLabel(
				"<HTML><B></B></HTML>");
		this.setSizes(label_vesicle_special_main2,dimLabel);
		label_vesicle_special_main2.setBackground(BG_COLOR_TERMINATION_MODES);
		label_vesicle_special_main2.setOpaque(true);

		controlPanel.add(label_vesicle_special_main1);
		controlPanel.add(label_vesicle_special_main2);
		
		controlPanel.add(checkBox_alignLipidsToNormal);
		controlPanel.add(checkBox_rotateLipidsAlongZAxis);
		
		controlPanel.add(label_max_failed_tries);
		controlPanel.add(spinner_max_failed_tries);
		
		controlPanel.add(checkBox_micelle);
		controlPanel.add(label_micelle);
		
		JLabel label_scheduler_main1 = new JLabel("<HTML><B>HYBRID PHASE SCHEDULER</B></HTML>");
		this.setSizes(label_scheduler_main1,dimLabel);
		
		JLabel label_scheduler_main2 = new JLabel("<HTML><I>*Changes are unrecommended!</I></HTML>");
		this.setSizes(label_scheduler_main2,dimLabel);
		
		controlPanel.add(label_scheduler_main1);
		controlPanel.add(label_scheduler_main2);
		checkBox_AlgoAddLipids.setSelected(true);
		checkBox_AlgoApproach.setSelected(true);
		checkBox_AlgoShake.setSelected(true);
		checkBox_AlgoTwist.setSelected(true);
		
		controlPanel.add(checkBox_AlgoAddLipids);
		controlPanel.add(checkBox_AlgoApproach);
		controlPanel.add(checkBox_AlgoShake);
		controlPanel.add(checkBox_AlgoTwist);

		// The domain mode row appears only when the membrane has microdomains.
		if (this.getMicroDomainCount() > 0) {
			JLabel label_vesicle_domain_main1 = new JLabel(
					"<HTML><B>DOMAIN MODE</B></HTML>");
			this.setSizes(label_vesicle_domain_main1,dimLabel);
			label_vesicle_domain_main1.setBackground(BG_COLOR_TERMINATION_MODES);
			label_vesicle_domain_main1.setOpaque(true);

			final JComboBox<String> label_vesicle_domain_main2 = new JComboBox<String>();
			label_vesicle_domain_main2.addItem("Both");
			label_vesicle_domain_main2.addItem("Top Hemisphere");
			label_vesicle_domain_main2.addItem("Bottom Hemisphere");

			// Combo index 0, 1 and 2 map to both, top and bottom hemisphere.
			label_vesicle_domain_main2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (label_vesicle_domain_main2.getSelectedIndex() == 0)
						domainMode = DOMAIN_MODE_BOTH_HEMISPHERES;
					else if (label_vesicle_domain_main2.getSelectedIndex() == 1)
						domainMode = DOMAIN_MODE_TOP_HEMISPHERE;
					else if (label_vesicle_domain_main2.getSelectedIndex() == 2)
						domainMode = DOMAIN_MODE_BOTTOM_HEMISPHERE;
				}
			});
			this.setSizes(label_vesicle_domain_main2,dimLabel);
			label_vesicle_domain_main2.setBackground(BG_COLOR_TERMINATION_MODES);
			label_vesicle_domain_main2.setOpaque(true);

			controlPanel.add(label_vesicle_domain_main1);
			controlPanel.add(label_vesicle_domain_main2);
		}

		// Initial targets; while the dialog is open, the listener overwrites them in proposed or
		// custom mode.
		targetNumberOfLipids_EC = (int) advicedNumberOfLipids_EC;
		targetNumberOfLipids_IC = (int) advicedNumberOfLipids_IC;
		
		// Applies the start mode so rookie users see only the "always" controls.
		this.setProMode(initInProMode);

		boolean returnValue = MembranePackingAlgorithmGUI.popUpGUI(
				controlPanel, "Vesicle Builder v. " + version,
				"Just start with presets or change settings ...");
		// The preview is removed whether the dialog was confirmed or cancelled.
		this.removeEllipsoidPreview();

		if (returnValue == false)
			return false;

		// Values are copied from the controls only after OK; a cancelled dialog leaves the fields
		// untouched.
		MAX_FAILED_TRIES = Math.round(new Float(spinner_max_failed_tries
				.getValue().toString()));
		major = Math.round(new Float(spinner_major.getValue().toString()));
		
		minor = Math.round(new Float(spinner_minor.getValue().toString()));
		polar_radius = Math.round(new Float(spinner_polarRadius.getValue().toString()));

		alignLipidsToNormal = checkBox_alignLipidsToNormal.isSelected();
		rotateLipidsAlongZAxis = checkBox_rotateLipidsAlongZAxis.isSelected();
		micelle = checkBox_micelle.isSelected();

		CENTER_X = Math.round(new Float(spinner_centerX.getValue().toString()));
		CENTER_Y = Math.round(new Float(spinner_centerY.getValue().toString()));
		CENTER_Z = Math.round(new Float(spinner_centerZ.getValue().toString()));
		return true;
	}

	@Override
	public void fillWithLipids() throws Exception {
		/*
		 * The main algorithm that places the lipids.
		 */
		if(!checkBox_AlgoAddLipids.isSelected()) {
			// Hiding and clearing a runtime box removes that step for this run; the Scheduler and
			// the Manual listener skip invisible boxes.
			cbAddLipids.setVisible(false);
			cbAddLipids.setSelected(false);
		}
		if(!checkBox_AlgoApproach.isSelected()) {
			cbApproach.setVisible(false);
			cbApproach.setSelected(false);
		}
		if(!checkBox_AlgoShake.isSelected()) {
			cbShake.setVisible(false);
			cbShake.setSelected(false);
		}
		if(!checkBox_AlgoTwist.isSelected()) {
			cbTwist.setVisible(false);
			cbTwist.setSelected(false);
		}

		// Starts on the IC side; it stays on its last value while both sides are below target.
		boolean toggleSideToIC = true;

		// Fresh angle lists and pre-existing counts; these must be set before any lipid is added
		// so indices line up.
		this.abValues_EC = new Vector<Float[]>();
		this.abValues_IC = new Vector<Float[]>();
		this.existingLipids_EC = this.getAllLipidsInDomain(userSelectedDomain, 0).size();
		this.existingLipids_IC = this.getAllLipidsInDomain(userSelectedDomain, 1).size();
		// New map per run, so alignment starts from matrices seen in this run.
		this.originalLipidTypeMatrices = new HashMap<String,Matrix3f>();

		float a = 0f;
		float b = 0f;
		float polar_radius_cos_a = 0f;
		
		this.displayInformation("Init Phase: Adding new Lipids");
		// Continues while failed tries are below the limit and either mode is off or a side is
		// under target; the IC side does not count in micelle mode.
		while (failedTries < MAX_FAILED_TRIES
				&& (terminationMode != TERMINATION_MODE_PROPOSED_LIPID_NUMBER
						&& terminationMode != TERMINATION_MODE_CUSTOM_LIPID_NUMBER
						|| effectiveNumberOfLipids_EC < targetNumberOfLipids_EC
						|| !micelle
						&& effectiveNumberOfLipids_IC < targetNumberOfLipids_IC)) {

			// Micelle: EC only, and the loop leaves one try before the limit.
			if (micelle) {
				toggleSideToIC = false;
				if (failedTries == MAX_FAILED_TRIES - 1)
					break;
			} else {
				// Side choice: a full IC side switches to EC; a full EC side with IC still short
				// switches to IC, and on the second-to-last failure it switches back to EC and
				// resets the counter.
				if (effectiveNumberOfLipids_IC >= targetNumberOfLipids_IC) {
					toggleSideToIC = false;
				} else {
					if (effectiveNumberOfLipids_EC >= targetNumberOfLipids_EC) {
						toggleSideToIC = true;
						if (failedTries == MAX_FAILED_TRIES - 1) {
							toggleSideToIC = false;
							failedTries = 0;
						}
					}
				}
			}
			
			Point3f l = new Point3f();
			
			// Rejection sampling: new random angles until the point's x and z lie in (0, width]
			// and (0, height].
			while (l.x <= 0 || l.z <= 0
					|| l.x > this.getMembraneSize().width || l.z > this.getMembraneSize().height) {
				a = (float) (random.nextDouble() * 2 * Math.PI);
				b = (float) (random.nextDouble() * 2 * Math.PI);
				// Sign of the y offset from the centre decides the hemisphere for the domain mode.
				polar_radius_cos_a = polar_radius*(float) Math.cos(a);

				l = getPositionInEllipsoid(major, polar_radius, minor, a, b);
			}

			// Domain IDs start at 1; getMicroDomainAt takes the ID minus one.
			int domainID = this.getMicroDomainAtPoint(new Point2f(l.x, l.z));

			// When a domain was chosen, a sample outside it leaves the init loop and the run moves
			// on to the hybrid phase.
			if (userSelectedDomain != -1 && domainID != userSelectedDomain)
				break;
			
			Lipid newLipid = null;
			
			// A domain lipid is made when the point is inside a domain and the hemisphere fits the
			// domain mode; for example, top mode with a y offset of 30 qualifies.
			if (domainID > 0
					&& (domainMode == DOMAIN_MODE_BOTH_HEMISPHERES
							|| domainMode == DOMAIN_MODE_TOP_HEMISPHERE
							&& polar_radius_cos_a > 0
							|| domainMode == DOMAIN_MODE_BOTTOM_HEMISPHERE
							&& polar_radius_cos_a <= 0)) {
				MicroDomain domain = this.getMicroDomainAt(domainID - 1);
				
				// Add extracellular Lipid
				if (toggleSideToIC == false
						&& effectiveNumberOfLipids_EC < targetNumberOfLipids_EC)
					newLipid = domain.createNextExtracellularLipid();
				else { // Add intracellular lipid
					newLipid = domain.createNextIntracellularLipid();
				}
			} else if (userSelectedDomain == -1
					|| !(domainMode != DOMAIN_MODE_BOTH_HEMISPHERES
							&& (domainMode != DOMAIN_MODE_TOP_HEMISPHERE || !(polar_radius_cos_a > 0)) 
							&& (domainMode != DOMAIN_MODE_BOTTOM_HEMISPHERE || !(polar_radius_cos_a <= 0)))) {
				// Add normal Lipid
				if (toggleSideToIC == false
						&& effectiveNumberOfLipids_EC < targetNumberOfLipids_EC) {
					// This branch is reached with no selected domain, or when the hemisphere test
					// passes but the point lies outside every domain; it uses the membrane-wide
					// composition.
					newLipid = this.createNextExtracellularLipid();
				} else { // Add intracellular lipid
					newLipid = this.createNextIntracellularLipid();
				}
			}
			
			// A null lipid skips the try without counting it as a failure.
			if (newLipid == null) // No lipid could be created in this case
				continue;
			
			// Stores the type's matrix before any rotation, so rotateShiftedLipid can start from
			// it.
			String lipidHashdID = newLipid.getType()+" "+newLipid.getLayerID()+" "+newLipid.getDomainIdentifier()+" "+newLipid.getMembraneSide();
			if(!originalLipidTypeMatrices.containsKey(lipidHashdID))
				originalLipidTypeMatrices.put(lipidHashdID, newLipid.getRotationMatrix());
			
			Point3d upPoint = new Point3d();
			Point3d bottomPoint = new Point3d();
			newLipid.getBounds().getUpper(upPoint);
			newLipid.getBounds().getLower(bottomPoint);
			// Height is stored in the field and is later reused for all IC moves.
			this.lipidHeight = new Float(upPoint.y - bottomPoint.y);
			
			// IC lipids keep the same angles on an ellipsoid shrunk by their height; major 170 and
			// height 22 give 148.
			if (newLipid.getMembraneSide() == 1) {
				l = getPositionInEllipsoid(major - this.lipidHeight, polar_radius - this.lipidHeight, minor
			- this.lipidHeight, a, b);
			}
			
			newLipid.setPosition(l);
			
			// Alignment turns the lipid's y axis toward the radial direction from the centre.
			if (alignLipidsToNormal) {
				rotateShiftedLipid(newLipid);
			} else {
				newLipid.rotY(random.nextInt(359));
			}
			
			// Any overlap or border hit rejects the lipid and counts a consecutive failure.
			if (intersectsBorders(newLipid) || intersects(newLipid)) {
				// Lipid took positions which is a conflict position for lipids
				failedTries++;
				continue;
			}
			// Reset on success, so the limit counts failures in a row, not failures in total.
			failedTries = 0;
			
			// Each accepted lipid appends its angles (a, b) in the order it is added to the
			// membrane. Shake and approach read entry i for lipid i of getAllLipidsInDomain on
			// that side after the lipids that were there before this run, so a lipid must never be
			// added without its angle entry, or the lists fall out of step.
			if (newLipid.getMembraneSide() != 1) {
				this.abValues_EC.add(new Float[]{a, b});
				addExtracellularLipid(newLipid);
				effectiveNumberOfLipids_EC++;
			} else {
				this.abValues_IC.add(new Float[]{a, b});
				addIntracellularLipid(newLipid);
				effectiveNumberOfLipids_IC++;
			}

			// Incremented once per accepted lipid, on either side.
			currentNumberOfLipids++;
			
			if(this.stopAlgorithm)
				break;
		}

		// Once an approach pass on a side fails it stays false for the rest of the run.
		boolean app1=true, app2=true;
		
		// Hybrid Phase
		this.limitOneSide = (targetNumberOfLipids_EC + targetNumberOfLipids_IC) / 2;
		// Limit per side is half the summed targets: targets 1600 and 1400 give 1500, so each
		// round makes up to 3000 add attempts per side.
		this.scheduler.setLimit(limitOneSide);
		int limitTwoSides = limitOneSide * 2;
		this.displayInformation("Hybrid Phase");
		// Same target test as the init loop without the failed-try limit; in off mode only a stop
		// request ends it.
		while (terminationMode != TERMINATION_MODE_PROPOSED_LIPID_NUMBER
				&& terminationMode != TERMINATION_MODE_CUSTOM_LIPID_NUMBER
				|| effectiveNumberOfLipids_EC < targetNumberOfLipids_EC
				|| !micelle
				&& effectiveNumberOfLipids_IC < targetNumberOfLipids_IC) {
			this.displayInformation("Hybrid Phase");
        
			// A stop request returns at once, skipping the protocol shown at the end.
			for (int i = 0; i < limitTwoSides; i++) {
				if(this.stopAlgorithm)
					return;
				if (cbAddLipids.isSelected()) {
					this.displayInformation("Hybrid Phase: Adding new Lipids");
					// Each iteration tries at most one IC and one EC lipid; in off mode both sides
					// are always tried.
					if (effectiveNumberOfLipids_IC < targetNumberOfLipids_IC
							|| terminationMode == TERMINATION_MODE_OFF)
						addLipids(userSelectedDomain, true);
					
					if (effectiveNumberOfLipids_EC < targetNumberOfLipids_EC
							|| terminationMode == TERMINATION_MODE_OFF)
						addLipids(userSelectedDomain, false);
				}
			}
			
			// Approach changes each side once; a side with too few accepted moves turns off the
			// Scheduler's approach flag if another step is still in use.
			if (cbApproach.isSelected()) {
				this.displayInformation("Hybrid Phase: Approaching (EC)");
				if(!performApproach(0)) {
					app1 = false;
				}
				this.displayInformation("Hybrid Phase: Approaching (IC)");
				if(!performApproach(1)) {
					app2 = false;
				}
				if(!app1 || !app2) {
					if(cbAddLipids.isVisible() || cbShake.isVisible() || cbTwist.isVisible())
						scheduler.setApproach(false);
				}
			}
	
			// Mode code: 2 is shake and twist, 1 is shake only, 0 is twist only.
			if (cbShake.isSelected() || cbTwist.isSelected()) {
				int d = 0;
		        if (cbShake.isSelected() && cbTwist.isSelected())
		            d = 2;
		        else if (cbShake.isSelected()) 
		            d = 1;
		 
		        this.displayInformation("Hybrid Phase: Shake / Twist");
				// EC side first, then IC, each visiting limitOneSide lipids from its resume index.
				shakeAndTwistLipid(0,d);
				shakeAndTwistLipid(1,d);
			}

			// Lets the Scheduler pick the boxes for the next round from this round's misses.
			scheduler.next();
		}
		// Shown only when the loop ended by reaching the targets, not after a stop request.
		if(showLipidTypeAPLProtocol) {
			showAPLPerLipidType(false);
		}
	}

	/**
	 * Sets the lipid's rotation to alignment times (original type matrix, optionally spun by a
	 * random rotY), recomputed from the stored original each time so repeated calls do not add up.
	 */
	public void rotateShiftedLipid(Lipid lipid) {
		
		// Rotation that aligns the lipid to the normal of its position on the ellipsoid
		AxisAngle4f axisAngle = this.getAxisAngleByPosition(new Point3f(lipid.getPosition().x
				- CENTER_X, lipid.getPosition().y - CENTER_Y,
				lipid.getPosition().z - CENTER_Z));
		// Position is taken relative to the vesicle centre, so the axis-angle follows the radial
		// direction.
		Matrix3f shifterDegreeRotMatrix = new Matrix3f();
		shifterDegreeRotMatrix.set(axisAngle);
		
		// Original rotation matrix of this lipid type
		String lipidHashdID = lipid.getType()+" "+lipid.getLayerID()+" "+lipid.getDomainIdentifier()+" "+lipid.getMembraneSide();
		
		// Lipids not placed in this run are added to the map here, from their current matrix.
		if(!originalLipidTypeMatrices.containsKey(lipidHashdID))
			originalLipidTypeMatrices.put(lipidHashdID, lipid.getRotationMatrix());
		
		Matrix3f rotMatrixForLipid = originalLipidTypeMatrices.get(lipidHashdID);

		// Random rotation around the lipid's own y axis
		if (rotateLipidsAlongZAxis) {
			// A failed set is only logged; the code goes on with the lipid's current matrix.
			try {
				lipid.setRotationMatrix(rotMatrixForLipid);
			}
			catch(Exception ex){
				System.err.println("*** Caught Exception with Rotation matrix ***");
			}
			// Random integer from 0 to 358 around the lipid's own y axis, applied to the restored
			// original matrix.
			lipid.rotY(random.nextInt(359));		
			// Read back so the spun matrix is what gets aligned.
			rotMatrixForLipid = lipid.getRotationMatrix();
		}

		// Combine the normal alignment with the lipid rotation
		shifterDegreeRotMatrix.mul(rotMatrixForLipid);
				
		// mul puts the alignment on the left, so the type rotation and spin act first and the
		// alignment last.
		try {
			lipid.setRotationMatrix(shifterDegreeRotMatrix);
		}
		catch(Exception ex){
			System.err.println("*** Caught Exception with Rotation matrix ***");
		}

	}
	
    /**
     * Returns the rotation that turns +y onto the direction of the given vector; on an ellipsoid
     * this is the radial direction, which matches the surface normal on a sphere.
     */
    public AxisAngle4f getAxisAngleByPosition(Point3f originalPositionInZero) {
    	
    	// Normalising makes the dot product equal the cosine of the angle to +y.
    	Vector3f positionVector = new Vector3f(originalPositionInZero);
    	positionVector.normalize();
    	Vector3f yAxis = new Vector3f(0f,1f,0f);
    	yAxis.normalize();
    	float dotProductPositionAndYAxis = positionVector.dot(yAxis); // dotProduct
    	// Angle to +y, from 0 to pi; (1,0,0) gives pi/2.
    	float angleBetweenPositionAndYAxis_Acos_Radians = new Float(Math.acos(dotProductPositionAndYAxis)); // Angle between axis and object
    	
    	// Position already points along the y axis, no rotation needed
    	if(Math.abs(angleBetweenPositionAndYAxis_Acos_Radians) < 0.0001)
    		return new AxisAngle4f(0f,0f,1f,0f);
    	
    	// Axis is (-p) x y = y x p; for p = (1,0,0) that is (0,0,-1), and turning +y about it by
    	// pi/2 yields +x.
    	Vector3f axisForRotation = new Vector3f();
    	positionVector.negate();
    	axisForRotation.cross(positionVector, yAxis); // Cross product
    	axisForRotation.normalize();
    	
    	// For p = (0,-1,0) the cross product is zero and normalising gives NaN, so the x axis is
    	// used; turning by pi about it maps +y to -y.
    	if(Float.isNaN(axisForRotation.x) || Float.isNaN(axisForRotation.y) || Float.isNaN(axisForRotation.z) ) {
    		axisForRotation = new Vector3f(1f, 0f, 0f);
    	}

    	return new AxisAngle4f(axisForRotation.x, axisForRotation.y, axisForRotation.z,
    			angleBetweenPositionAndYAxis_Acos_Radians);
    }
	
    /**
     * Normalises both arguments in place, so the caller's vectors change; the returned axis is the
     * cross product written into v1, because axis and v1 are the same object.
     */
    public AxisAngle4f angleBetween(Vector3f v1, Vector3f v2) {
    	v1.normalize();
    	v2.normalize();
    	
    	Double v1DotV2 = new Double(v1.dot(v2)); // dotProduct
    	float angle = new Float(Math.acos(v1DotV2)); // Angle between axis and object
    	
    	if(Math.abs(angle) < 0.0001)
    		return new AxisAngle4f(0f,0f,1f,0f); // return axisAngle up
    	
    	// Negate v1 before building the rotation axis
    	if((Math.abs(angle) - Math.PI) < 0.001)
			v1.negate();
			
		Vector3f axis = v1;
		v1.cross(v1, v2); // Cross product
		
		return new AxisAngle4f(axis.x, axis.y, axis.z, angle);
    }

    /**
     * Makes one placement attempt on the side chosen by toggleSideToIC, using the same sampling,
     * domain and hemisphere rules as the init phase; a failure is reported to the Scheduler
     * instead of counted here.
     */
    public void addLipids(int userSelectedDomain, boolean toggleSideToIC) throws IllegalOperationException {
		Point3f l = new Point3f();
		float a = 0;
		float b = 0;
		float polar_radius_cos_a = 0f;
		
		// Samples angles until x and z fall inside the membrane rectangle.
		while (l.x <= 0 || l.z <= 0 || l.x > this.getMembraneSize().width || l.z > this.getMembraneSize().height) {
			do {
				a = (float) (random.nextDouble() * 2 * Math.PI);
			} while(a < 0 & (a > 0) & (a < 0) & (a > 0));
			b = (float) (random.nextDouble() * 2 * Math.PI);
			// Sign of the y offset decides the hemisphere test below.
			polar_radius_cos_a = polar_radius*(float) Math.cos(a);
			l = getPositionInEllipsoid(major, polar_radius, minor, a, b);
		}
		
		// With a selected domain, a sample outside it simply ends this attempt.
		int domainID = this.getMicroDomainAtPoint(new Point2f(l.x, l.z));
		
		if (userSelectedDomain != -1 && domainID != userSelectedDomain)
			return;
		
		// Looked up by ID here; a null result leads to the membrane-wide branch.
		MicroDomain microDomain = this.getMicroDomain(domainID);
		
		Lipid newLipid = null;
		
		if (microDomain != null
				&& (domainMode == DOMAIN_MODE_BOTH_HEMISPHERES
						|| domainMode == DOMAIN_MODE_TOP_HEMISPHERE
						&& polar_radius_cos_a > 0
						|| domainMode == DOMAIN_MODE_BOTTOM_HEMISPHERE
						&& polar_radius_cos_a <= 0)) {
			
			if (toggleSideToIC)
				newLipid = microDomain.createNextIntracellularLipid();
			else
				newLipid = microDomain.createNextExtracellularLipid();
		} else if (userSelectedDomain == -1
				|| !(domainMode != DOMAIN_MODE_BOTH_HEMISPHERES
						&& (domainMode != DOMAIN_MODE_TOP_HEMISPHERE || !(polar_radius_cos_a > 0)) 
						&& (domainMode != DOMAIN_MODE_BOTTOM_HEMISPHERE || !(polar_radius_cos_a <= 0)))) {
			// Membrane-wide composition, used with no selected domain or outside every domain when
			// the hemisphere test passes.
			if (toggleSideToIC)
				newLipid = this.createNextIntracellularLipid();
			else
				newLipid = this.createNextExtracellularLipid();
		}
		
		// A null lipid ends the attempt without a miss.
		if (newLipid == null) // No lipid could be created in this case
			return;
		
		// Stores the type's unrotated matrix before alignment uses it.
		String lipidHashdID = newLipid.getType()+" "+newLipid.getLayerID()+" "+newLipid.getDomainIdentifier()+" "+newLipid.getMembraneSide();
		if(!originalLipidTypeMatrices.containsKey(lipidHashdID)) {
			originalLipidTypeMatrices.put(lipidHashdID, newLipid.getRotationMatrix());
		}

		Point3d upPoint = new Point3d();
		Point3d bottomPoint = new Point3d();
		newLipid.getBounds().getUpper(upPoint);
		newLipid.getBounds().getLower(bottomPoint);
		// Height of this lipid, kept in the shared field for later IC moves.
		this.lipidHeight = new Float(upPoint.y - bottomPoint.y);
		
		// IC lipids go on the ellipsoid shrunk by their height, at the same angles.
		if (toggleSideToIC) {
			l = getPositionInEllipsoid(major - this.lipidHeight, polar_radius - this.lipidHeight, minor
					- this.lipidHeight, a, b);
		}	
		
		// Position must be set before alignment, which reads it.
		newLipid.setPosition(l);
		
		if (alignLipidsToNormal) {
			rotateShiftedLipid(newLipid);
		} else {
			newLipid.rotY(random.nextInt(359));
		}

		// On a clash, up to 9 new rotations are tried at the same spot before giving up.
		if (intersects(newLipid) || intersectsBorders(newLipid)) {
			// Lipid took positions which is a conflict position for lipids
			boolean goon = false;
			for (int r = 1; r < 10; r++) {
				if (alignLipidsToNormal) {
					rotateShiftedLipid(newLipid);
				} else {
					newLipid.rotY(random.nextInt(359));
				}

				if (!intersects(newLipid) && !intersectsBorders(newLipid)) {
					goon = true;
					break;
				}
			}
			if (!goon) {
				// Counts a miss for this side; enough misses switch the Scheduler to its
				// refinement steps.
				scheduler.miss(toggleSideToIC);
				return;
			}
		}

		// Adding the angle entry next to each lipid keeps the angle lists in step with the domain
		// lists.
		if (!micelle) {
			if (toggleSideToIC) {
				this.abValues_IC.add(new Float[]{a, b});
				addIntracellularLipid(newLipid);
				effectiveNumberOfLipids_IC++;
			} else {
				this.abValues_EC.add(new Float[]{a, b});
				addExtracellularLipid(newLipid);
				effectiveNumberOfLipids_EC++;
			}
		} else {
			// Micelle stuff
			if (toggleSideToIC) {
				// Micelle IC lipids are dropped; the decrement cancels the increment below.
				currentNumberOfLipids--;
			} else {
				this.abValues_EC.add(new Float[]{a, b});
				addExtracellularLipid(newLipid);
				effectiveNumberOfLipids_EC++;
			}
		}
		currentNumberOfLipids++;
	}

	/**
	 * Moves or rotates limitOneSide lipids of this run on one side, round-robin from the saved
	 * index, undoing any change that clashes, hits a border or leaves the lipid's microdomain.
	 */
	private void shakeAndTwistLipid(int side, int mode) {
		Vector<Lipid> lips = this.getAllLipidsInDomain(userSelectedDomain, side);
		// Drops the leading pre-existing lipids so index i matches entry i of the angle list.
		lips.subList(0, side == 0 ? existingLipids_EC : existingLipids_IC).clear();
		
		if(lips.isEmpty())
			return;
		
		// Visit budget: with 10 lipids, limit 4 and start 8, it visits 8, 9, 0, 1 and saves 2.
		int counter = limitOneSide;
		int i = (side == 0 ? lastShakenLipidExtra : lastShakenLipidIntra);
		
		for (; i <= lips.size(); i++) {
			if(this.stopAlgorithm)
				return;
			// Wraps to the start, so a budget above the list size visits some lipids twice.
			if(i >= lips.size())
				i = 0;
			// When the budget runs out, the current index is saved as the next start.
			if (--counter < 0) {
				if (side == 0) {
					lastShakenLipidExtra = i;
				} else {
					lastShakenLipidIntra = i;
				}
				break;
			}
			Lipid current = lips.get(i);
			// Twist only: up to 3 new rotations in place; if none fits, the copied matrix is
			// restored.
			if (mode == 0) { // Twist
				Matrix3f oldm = this.copyMatrix(current.getRotationMatrix());
				boolean fit = false;
				for (int j = 0; j < 3; j++) {
					if (alignLipidsToNormal) {
						rotateShiftedLipid(current);
					} else {
						current.rotY(random.nextInt(359));
					}
					if (!intersects(current) && !intersectsBorders(current)) {
						fit = true;
						break;
					}
				}
				if(!fit) {
					current.setRotationMatrix(oldm);
				}
			} else if(mode != 1) { // Shake & Twist
				Point3f oldpoint = new Point3f(current.getPosition());
				Matrix3f oldmatrix = current.getRotationMatrix();
				
				// Shake and twist: the old angles come from the entry matching this lipid.
				float oldA = side == 0 ? abValues_EC.get(i)[0] : abValues_IC.get(i)[0];
				float oldB = side == 0 ? abValues_EC.get(i)[1] : abValues_IC.get(i)[1];
				
				// Steps of up to pi/1000 in a and 2*pi/1000 in b, with random signs.
				float ra = (float)((random.nextDouble()/1000.0)*Math.PI);
				float rb = (float)((random.nextDouble()/1000.0)*2*Math.PI);
				if(random.nextBoolean())
					ra *= -1;
				if(random.nextBoolean())
					rb *= -1;
				
				// A step that leaves [0, pi] or [0, 2*pi] is reflected; oldA 0.001 with ra -0.002
				// gives 0.003.
				float newA = 0f;
				if(oldA+ra > Math.PI || oldA+ra < 0)
					newA = oldA-ra;
				else 
					newA = oldA+ra;
				
				float newB = 0;
				if(oldB+rb > 2*Math.PI || oldB+rb < 0)
					newB = oldB-rb;
				else
					newB = oldB+rb;
				
				// IC lipids move on the ellipsoid shrunk by the shared lipidHeight.
				if (side == 0)
					setPositionInEllipsoidForLipid(current,major, polar_radius, minor, newA,
							newB);
				else
					setPositionInEllipsoidForLipid(current, major-this.lipidHeight, polar_radius-this.lipidHeight, minor- this.lipidHeight,
							newA, newB);
				// Up to 3 rotations at the new spot; the angle entry is updated only when one
				// fits.
				Matrix3f oldm = this.copyMatrix(current.getRotationMatrix());
				boolean fit = false;
				for (int j = 0; j < 3; j++) {
					if (alignLipidsToNormal) {
						rotateShiftedLipid(current);
					} else {
						current.rotY(random.nextInt(359));
					}
					// A collision, a border hit or a change of microdomain restores the saved
					// rotation; the saved position returns once all tries fail.
					if(intersects(current) || intersectsBorders(current) ||
							this.getMicroDomainAtPoint(new Point2f(current.getPosition().x, current.getPosition().z), current.getLayerID()) != current.getDomainIdentifier()) {
						current.setRotationMatrix(oldmatrix);
					}
					else {
						if (side == 0) {
							this.abValues_EC.set(i, new Float[]{newA, newB});
						} else {
							this.abValues_IC.set(i, new Float[]{newA, newB});
						}
						fit = true;
						break;
					}
				}
				if(!fit) {
					current.setPosition(oldpoint);
					current.setRotationMatrix(oldm);
				}
			} else { // Shake
				// Shake only: one move plus one re-alignment to the new position, both undone on
				// any conflict.
				Point3f oldpoint = new Point3f(current.getPosition());
				Matrix3f oldmatrix = current.getRotationMatrix();
				
				float oldA = side == 0 ? abValues_EC.get(i)[0] : abValues_IC.get(i)[0];
				float oldB = side == 0 ? abValues_EC.get(i)[1] : abValues_IC.get(i)[1];
				
				float ra = (float)((random.nextDouble()/1000.0)*Math.PI);
				float rb = (float)((random.nextDouble()/1000.0)*2*Math.PI);
				if(random.nextBoolean())
					ra *= -1; 
				if(random.nextBoolean())
					rb *= -1; 
				
				float newA = 0f;
				if(oldA+ra > Math.PI || oldA+ra < 0)
					newA = oldA-ra;
				else 
					newA = oldA+ra;
				
				float newB = 0;
				if(oldB+rb > 2*Math.PI || oldB+rb < 0)
					newB = oldB-rb;
				else
					newB = oldB+rb;
				
				if (side == 0)
					setPositionInEllipsoidForLipid(current,major, polar_radius, minor, newA,
							newB);
				else
					setPositionInEllipsoidForLipid(current, major-this.lipidHeight, polar_radius-this.lipidHeight, minor- this.lipidHeight,
							newA, newB);
				// Re-aligning is needed because the radial direction changes with the position.
				if (alignLipidsToNormal) {
					rotateShiftedLipid(current);
				} else {
					current.rotY(random.nextInt(359));
				}
				// The domain check keeps a shaken lipid inside the microdomain it was created in.
				if(intersects(current) || intersectsBorders(current)
						|| this.getMicroDomainAtPoint(new Point2f(current.getPosition().x, current.getPosition().z), current.getLayerID()) != current.getDomainIdentifier()) {
					current.setPosition(oldpoint);
					current.setRotationMatrix(oldmatrix);
				}
				else {
					if (side == 0) {
						this.abValues_EC.set(i, new Float[]{newA, newB});
					} else {
						this.abValues_IC.set(i, new Float[]{newA, newB});
					}
				}
			}
		}
	}
	
	/**
	 * Gives each lipid of this run one small angular step toward a pole and keeps it if it fits;
	 * returns false when fewer than size/25 steps were kept.
	 */
	private boolean performApproach(int side) {
		Vector<Lipid> lips = this.getAllLipidsInDomain(userSelectedDomain, side);
		// Skips the pre-existing lipids so the indices line up with the angle lists.
		lips.subList(0, side == 0 ? existingLipids_EC : existingLipids_IC).clear();
		
		if(lips.isEmpty())
			return true;
		
		int succ = 0;
		int size = lips.size();
		for (int i = 0; i < size; i++) {
			if(this.stopAlgorithm)
				return true;
			// Unticking Approach during a pass stops it and counts the pass as successful.
			if(!cbApproach.isSelected())
				return true;

			Lipid currentLipid = lips.get(i);
			Point3f oldpoint = new Point3f(currentLipid.getPosition());
			Matrix3f oldmatrix = currentLipid.getRotationMatrix();
				
			float oldA = side == 0 ? this.abValues_EC.get(i)[0] : abValues_IC.get(i)[0];
			float oldB = side == 0 ? this.abValues_EC.get(i)[1] : abValues_IC.get(i)[1];
			
			// Steps up to pi/1000 in a and 2*pi/1000 in b, with no random sign.
			float ra = (float)((random.nextDouble()/1000.0)*Math.PI);
			float rb = (float)((random.nextDouble()/1000.0)*2*Math.PI);
			// Above y = 0 both steps turn negative; with a in (0, pi), a smaller a raises cos(a),
			// so the lipid moves toward the top pole, and otherwise toward the bottom pole.
			if(oldpoint.y > 0) {
				ra *= -1;
				rb *= -1;
			}
			
			float newA = 0f;
			// Reflected at the edges of [0, pi] and [0, 2*pi], as in shaking.
			if(oldA+ra > Math.PI || oldA+ra < 0)
				newA = oldA-ra;
			else 
				newA = oldA+ra;
			
			float newB = 0;
			if(oldB+rb > 2*Math.PI || oldB+rb < 0)
				newB = oldB-rb;
			else
				newB = oldB+rb;
			
			if (side == 0)
				setPositionInEllipsoidForLipid(currentLipid,major, polar_radius, minor, newA,
						newB);
			else
				setPositionInEllipsoidForLipid(currentLipid, major-this.lipidHeight, polar_radius-this.lipidHeight, minor- this.lipidHeight,
						newA, newB);
			// Rejected moves restore position and matrix; the lipid is not re-aligned after an
			// accepted move.
			if(intersects(currentLipid) || intersectsBorders(currentLipid)
					|| this.getMicroDomainAtPoint(new Point2f(currentLipid.getPosition().x, currentLipid.getPosition().z), currentLipid.getLayerID()) != currentLipid.getDomainIdentifier()) {
				currentLipid.setPosition(oldpoint);
				currentLipid.setRotationMatrix(oldmatrix);
			}
			else {
				if (side == 0) {
					this.abValues_EC.set(i, new Float[]{newA, newB});
				} else {
					this.abValues_IC.set(i, new Float[]{newA, newB});
				}
				succ++;
			}
		}
		// Integer division: 500 lipids need 20 kept moves, and fewer than 25 lipids give a
		// threshold of 0, so the pass counts as successful.
		if(succ < size/25)
			return false;
		return true;
	}

	/**
	 * Moves the lipid to the given angles without changing its rotation.
	 */
	private void setPositionInEllipsoidForLipid(Lipid currentLipid, float major,
			float polar_radius, float minor, float a, float b) {
		currentLipid.setPosition(getPositionInEllipsoid(major, polar_radius, minor, a, b));
	}

	/**
	 * Parametric ellipsoid: a is measured from +y and b around y in the x/z plane; a = pi/2 with b
	 * = 0 gives (CENTER_X + major, CENTER_Y, CENTER_Z), and a = 0 gives the top pole.
	 */
	private Point3f getPositionInEllipsoid(float major, float polar_radius, float minor, float a,
			float b) {
		Point3f result = new Point3f();

		result.x = CENTER_X + major * (float) (Math.sin(a) * Math.cos(b));
		result.y = CENTER_Y + polar_radius * (float) (Math.cos(a)); 
		result.z = CENTER_Z + minor * (float) (Math.sin(a) * Math.sin(b)); 
		return result;
	}

	/**
	 * Text for the information dialog; it ends with the version field.
	 */
	@Override
	public String getFullInformation() {
		return "This algorithm places lipids onto a\n"
				+ "(tri-axial) ellipsoid.\n\n"
				
				+ "The standard values place the center of the\n"
				+ "vesicle in the middle (X/Z) of the rectangular\n"
				+ "area with Y=0. The user can change all values,\n"
				+ "affecting the scaling and radius of the vesicle.\n\n"
				
				+ "Microdomains are also supported!\n"
				+ "If microdomains are used, it can be chosen if\n"
				+ "both hemispheres, or only the top, or bottom\n"
				+ "hemisphere are used to add a microdomain. \n"
				+ "This is important, because usually the user \n"
				+ "will only want to add a single microdomain. \n"
				+ "The two-dimensionally drawn microdomains \n"
				+ "of the MembraneEditor are used to define\n"
				+ "the borders of the microdomains of the vesicle.\n\n"
				+ "The multilayer function can be used to create \n"
				+ "different vesicles in one project with different \n"
				+ "lipid compositions.\n\n"
				+ "This algorithm is partly based on the Random\n"
				+ "Placing algorithm. It first tries to fill the\n"
				+ "ellipsoid area with brute-force placing of\n"
				+ "lipids. If it does not reach the predefined\n"
				+ "number of lipids, it changes into an annealing-\n"
				+ "similar mode known from Random Placing.\n\n"
				+ "If the rotation function is active, the lipids\n"
				+ "are rotated in accordance to the vesicular\n "
				+ "surface.\n\n"
				+ "Authors:\n"
				+ "Anna Example, Ben Sample, Carl Placeholder, Dora Muster\n\n"
				+ "Best Beta Tester:\n"
				+ "Erik Testmann\n\n"
				+ "Version:\n"
				+ version;
	}

	@Override
	public String getName() {
		return "Vesicle Builder";
	}

	/**
	 * The runtime bar built in the constructor.
	 */
	@Override
	public Component getRuntimeControlPanel() {
		return this.panelx;
	}

	/**
	 * No short description is given.
	 */
	@Override
	public String getShortInformation() {
		return null;
	}

	/**
	 * Setup report; the effective area per lipid is a double division, so a zero count prints
	 * Infinity or NaN rather than failing.
	 */
	@Override
	public String getStringRepresentationOfSetupParameters() {
		// An unknown domain mode leaves this empty.
		String domainModeString = "";
		if (domainMode == DOMAIN_MODE_BOTH_HEMISPHERES)
			domainModeString = "Both Hemispheres";
		else if (domainMode == DOMAIN_MODE_TOP_HEMISPHERE)
			domainModeString = "Top Hemisphere";
		else if (domainMode == DOMAIN_MODE_BOTTOM_HEMISPHERE)
			domainModeString = "Bottom Hemisphere";
		return "Version                     : "+version+"\n"
				+ "\n"
				+ "X Semi-Axis/Major           : "
				+ major
				+ "\n"
				+ "Y Semi-Axis/Polar Radius    : "
				+ polar_radius
				+ "\n"
				+ "Z Semi-Axis/Minor           : "
				+ minor
				+ "\n"
				+ "\n"
				+ "Selected Domain / Layer     : "
				+ this.userSelectedDomain
				+ " / "
				+ this.getCurrentLayerID()
				+ "\n"
				+ "Domain Mode                 : "
				+ domainModeString
				+ "\n"
				+ "\n"
				+ "Intended Lipid Number EC    : "
				+ targetNumberOfLipids_EC
				+ "\n"
				+ "Intended Lipid Number IC    : "
				+ targetNumberOfLipids_IC
				+ "\n"
				+ "Effective Lipid Number EC   : "
				+ effectiveNumberOfLipids_EC
				+ "\n"
				+ "Effective Lipid Number IC   : "
				+ effectiveNumberOfLipids_IC
				+ "\n"
				+ "Effective area per lipid EC : "
				+ (areaEllipsoid_EC / effectiveNumberOfLipids_EC)
				+ "\n"
				+ "Effective area per lipid IC : "
				+ (areaEllipsoid_IC / effectiveNumberOfLipids_IC)
				+ "\n"
				+ "\n"
				+ "Termination Mode            : "
				+ (terminationMode == TERMINATION_MODE_PROPOSED_LIPID_NUMBER ? "Proposed Lipid Number"
						: (terminationMode == TERMINATION_MODE_CUSTOM_LIPID_NUMBER ? "Custom Lipid Number"
								: "Off"))
				+ "\n"
				+ "\n"
				+ "Vesicle Center Position X   : "
				+ CENTER_X
				+ "\n"
				+ "Vesicle Center Position Y   : "
				+ CENTER_Y
				+ "\n"
				+ "Vesicle Center Position Z   : "
				+ CENTER_Z
				+ "\n"
				+ "\n"
				+ "Align Lipids to Normal      : "
				+ alignLipidsToNormal
				+ "\n"
				+ "Rotate Lipids along Z Axis  : "
				+ rotateLipidsAlongZAxis
				+ "\n"
				+ "Max number of failed tries  : "
				+ MAX_FAILED_TRIES
				+ "\n"
				+ "Effective failed tries      : "
				+ failedTries
				+ "\n"
				+ "Fill only EC (micelle)      : "
				+ micelle
				+ "\n"
				+ "\n"
				+ "Scheduler Mode              : "
				+ (!manualButtonSelected ? "Auto (Reproducible)\n" :
					"Manual (Non-Reproducible)\n")
				+ "Applied Sub-Algorithms      : "
				+ (cbAddLipids.isVisible() ? "Add Lipids. " : "")
				+ (cbApproach.isVisible() ? "Approach. " : "")
				+ (cbShake.isVisible() ? "Shake. " : "")
				+ (cbTwist.isVisible() ? "Twist. " : "")
				+ "\n"
				+ "\n"
				+ lipidTypeAPLProtocol;
	}

	/**
	 * Existing lipids are kept, which is why pre-existing counts are skipped when moving lipids.
	 */
	@Override
	public boolean overrideExistingLipids() {
		return false;
	}

	/**
	 * The protocol is shown first, then the flag is set; loops stop at their next check.
	 */
	@Override
	public void stopAlgorithm() {
		if(showLipidTypeAPLProtocol)
			showAPLPerLipidType(false);
		this.stopAlgorithm = true;
	}

	@Override
	public boolean supportsAbsoluteValues() {
		return false;
	}

	@Override
	public boolean supportsMicrodomains() {
		return true;
	}
	
	/**
	 * Scheduler for the Hybrid Phase. Controls which actions are allowed in one step in the Hybrid Phase.
	 */
	class Scheduler {
		/**
		 * Misses allowed per side per round before the refinement steps are switched on.
		 */
		private int limit;
		public final int limitapp = 50;
		/**
		 * miss1 counts failed IC attempts and miss2 failed EC attempts.
		 */
		private int miss1 = 0, miss2 = 0;
		/**
		 * Turned off by the hybrid loop after a weak approach pass; next() then leaves Approach
		 * unticked.
		 */
		private boolean approach = true;
		/**
		 * True in Auto mode; in Manual mode misses are ignored and the boxes are left alone.
		 */
		private boolean enabled;
		
		/**
		 * Auto starts with adding only; Manual ticks every visible step.
		 */
		public void setEnabled(boolean b) {
			this.enabled = b;
			if(b) {
				if(cbAddLipids.isVisible())
					cbAddLipids.setSelected(true);
				cbApproach.setSelected(false);
				cbShake.setSelected(false);
				cbTwist.setSelected(false);
			} else {
				if(cbAddLipids.isVisible())
					cbAddLipids.setSelected(true);
				if(cbApproach.isVisible())
					cbApproach.setSelected(true);
				if(cbShake.isVisible())
					cbShake.setSelected(true);
				if(cbTwist.isVisible())
					cbTwist.setSelected(true);
			}
		}
		
		public void setApproach(boolean b) {
			this.approach = b;
		}
		
		/**
		 * Only counts in Auto mode.
		 */
		public void miss(boolean toggle) {
			if(!this.enabled)
				return;
			if(toggle)
				miss1++;
			else 
				miss2++;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

		/**
		 * Auto: while both sides miss less than the limit, the next round only adds lipids and the
		 * counters reset; once a side reaches it, approach, shake and twist are ticked as well and
		 * the counters are no longer reset.
		 */
		public void next() {
			if(this.enabled) {
				// With limit 1500, 1600 IC misses in a round switch to refinement, and later
				// rounds stay there because the misses keep building up.
				if(miss1 < this.limit && miss2 < this.limit && cbAddLipids.isVisible()) {
					cbApproach.setSelected(false);
					cbShake.setSelected(false);
					cbTwist.setSelected(false);
					miss1 = 0;
					miss2 = 0;
				} else {
					if(cbApproach.isVisible())
						cbApproach.setSelected(this.approach);
					if(cbShake.isVisible())
						cbShake.setSelected(true);
					if(cbTwist.isVisible())
						cbTwist.setSelected(true);
				}
			} else {
				// Manual mode just clears the counters each round.
				miss1 = 0;
				miss2 = 0;
			}
		}
	}
	
	// Handling of ellipsoid preview
	static double ELLIPSE_J3DFACTOR = 100;
	/**
	 * Preview coordinates are membrane units divided by ELLIPSE_J3DFACTOR (100), so a centre at
	 * 200 sits at 2.0; the three constants select the plane of an ellipse.
	 */
	static int ELLIPSE_AXES_XZ = 0;
	static int ELLIPSE_AXES_XY = 1;
	static int ELLIPSE_AXES_YZ = 2;
	
	/**
	 * Draws three axis-parallel ellipses through the centre: x/z in red (a, c), x/y in green (a,
	 * b) and y/z in blue (b, c).
	 */
	private void createEllipsoidPreview(float a, float b,
			float c, float x, float y, float z) {
		// The detach capability lets the group be removed again when the preview is cleared.
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_PICKABLE_WRITE);

		// Currently, the preview only works axis-parallel
		
		TransformGroup tgAC = new TransformGroup();
		// Each ellipse is built around the origin and moved to the centre by its own transform.
		Transform3D t3dAC = new Transform3D();
		t3dAC.setTranslation(new Vector3d(x / ELLIPSE_J3DFACTOR,
				y / ELLIPSE_J3DFACTOR, z / ELLIPSE_J3DFACTOR));
		tgAC.setTransform(t3dAC);
		tgAC.addChild(createEllipse(a / ELLIPSE_J3DFACTOR,
				c / ELLIPSE_J3DFACTOR, ELLIPSE_AXES_XZ, new Color3f(1.0f, 0.0f,
						0.0f)));
		tgAC.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tgAC.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tgAC.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tgAC.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tgAC.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(tgAC);

		TransformGroup tgAB = new TransformGroup();
		Transform3D t3dAB = new Transform3D();
		t3dAB.setTranslation(new Vector3d(x / ELLIPSE_J3DFACTOR,
				y / ELLIPSE_J3DFACTOR, z / ELLIPSE_J3DFACTOR));
		tgAB.setTransform(t3dAB);
		tgAB.addChild(createEllipse(a / ELLIPSE_J3DFACTOR,
				b / ELLIPSE_J3DFACTOR, ELLIPSE_AXES_XY, new Color3f(0.0f, 1.0f,
						0.0f)));
		tgAB.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tgAB.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tgAB.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tgAB.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tgAB.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(tgAB);

		TransformGroup tgBC = new TransformGroup();
		Transform3D t3dBC = new Transform3D();
		t3dBC.setTranslation(new Vector3d(x / ELLIPSE_J3DFACTOR,
				y / ELLIPSE_J3DFACTOR, z / ELLIPSE_J3DFACTOR));
		tgBC.setTransform(t3dBC);
		tgBC.addChild(createEllipse(b / ELLIPSE_J3DFACTOR,
				c / ELLIPSE_J3DFACTOR, ELLIPSE_AXES_YZ, new Color3f(0.0f, 0.0f,
						1.0f)));
		tgBC.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tgBC.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tgBC.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		tgBC.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
		tgBC.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(tgBC);

		// Attached to the algorithm's scene group, which removeEllipsoidPreview empties.
		this.getJ3DBranchGroup().addChild(bg);
	}

	/**
	 * Removes every child of that group, not just the preview.
	 */
	private void removeEllipsoidPreview() {
		this.getJ3DBranchGroup().removeAllChildren();
	}
	
	/**
	 * Builds a closed polyline of 50 segments; the first radius runs along the first axis named in
	 * the mode, the second along the second.
	 */
	private Shape3D createEllipse(double semiMinorAxis, double semiMajorAxis, int axes,
			Color3f color) {
		// Build a Shape3D of line segments approximating the ellipse
		int totalLines = 50;
		// Two vertices per segment, since LineArray draws separate pairs.
		int totalPoints = 2 * totalLines;
		// Parameter step of 1/50, i.e. 7.2 degrees of the full turn per segment.
		double tInc = (double) (1.0 / totalLines);

		// The points for the two ends of each line segment
		Point3d p0 = new Point3d();
		Point3d p1 = new Point3d();

		LineArray lineArray = new LineArray(totalPoints,
				LineArray.COORDINATES);
        lineArray.setCapability(LineArray.ALLOW_INTERSECT);

        // Traverse a parametric representation of the ellipse
        // using cosine and sine and
        // set the coordinates of the points in the LineArray
        double t = 0.0;
        int lineIndex = 0;
        
        // The last segment ends at t = 1, which closes the loop at the start point.
        if(axes == ELLIPSE_AXES_XZ) {
			for (int i = 0; i < totalLines; i++) {
				p0.x = semiMinorAxis * Math.cos(2 * Math.PI * t);
				p0.y = 0;
				p0.z = semiMajorAxis * Math.sin(2 * Math.PI * t);
	
				lineArray.setCoordinate(lineIndex++, p0);
	
				p1.x = semiMinorAxis * Math.cos(2 * Math.PI * (t + tInc));
				p1.y = 0;
				p1.z = semiMajorAxis * Math.sin(2 * Math.PI * (t + tInc));
	
				lineArray.setCoordinate(lineIndex++, p1);
	
				t += tInc;
			}
		}
        else if(axes == ELLIPSE_AXES_XY) {
			for (int i = 0; i < totalLines; i++) {
				p0.x = semiMinorAxis * Math.cos(2 * Math.PI * t);
				p0.y = semiMajorAxis * Math.sin(2 * Math.PI * t);
				p0.z = 0;
	
				lineArray.setCoordinate(lineIndex++, p0);
	
				p1.x = semiMinorAxis * Math.cos(2 * Math.PI * (t + tInc));
				p1.y = semiMajorAxis * Math.sin(2 * Math.PI * (t + tInc));
				p1.z = 0;
	
				lineArray.setCoordinate(lineIndex++, p1);
	
				t += tInc;
			}
		} else if(axes == ELLIPSE_AXES_YZ) {
			for (int i = 0; i < totalLines; i++) {
				p0.x = 0;
				p0.y = semiMinorAxis * Math.cos(2 * Math.PI * t);
				p0.z = semiMajorAxis * Math.sin(2 * Math.PI * t);
	
				lineArray.setCoordinate(lineIndex++, p0);
	
				p1.x = 0;
				p1.y = semiMinorAxis * Math.cos(2 * Math.PI * (t + tInc));
				p1.z = semiMajorAxis * Math.sin(2 * Math.PI * (t + tInc));
	
				lineArray.setCoordinate(lineIndex++, p1);
	
				t += tInc;
			}
		}
       
        Appearance appearance = new Appearance();
        LineAttributes lineAttrib = new LineAttributes(5.0f,
        		LineAttributes.PATTERN_SOLID, true);
        appearance.setLineAttributes(lineAttrib);
        TransparencyAttributes transpAttrib = new TransparencyAttributes();
        transpAttrib.setTransparencyMode(TransparencyAttributes.NONE);
        appearance.setTransparencyAttributes(transpAttrib);

		ColoringAttributes colorAttributes = new ColoringAttributes(
				color, ColoringAttributes.SHADE_GOURAUD);
		appearance.setColoringAttributes(colorAttributes);

		RenderingAttributes renderAttrib = new RenderingAttributes();
		renderAttrib.setDepthBufferEnable(true);
		// Depth is tested but not written, so the lines do not hide objects drawn after them.
		renderAttrib.setDepthBufferWriteEnable(false);
		renderAttrib.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
		appearance.setRenderingAttributes(renderAttrib);

		Shape3D ellipse = new Shape3D(lineArray, appearance);
		
		return ellipse;
	}
	
	/**
	 * Truncates to at most two decimals without rounding: "12.3456" gives "12.34", while "12.3" is
	 * left as it is.
	 */
	private final String getNumberStringShortened(double number) {
		String s = Double.toString(number);
		int shortenByX = 3;
		if (s.contains(".") && s.length() > s.indexOf(".") + shortenByX)
			return s.substring(0, s.indexOf(".") + shortenByX);
		else
			return s;
	}
	
	/**
	 * Setting all four sizes keeps the grid and box layouts from resizing the control.
	 */
	private final void setSizes(Component c, Dimension d) {
		c.setMaximumSize(d);
		c.setMinimumSize(d);
		c.setPreferredSize(d);
		c.setSize(d);
	}
	
	/**
	 * Builds and shows a per-type area-per-lipid table on the event thread; preview mode shows
	 * only target columns, otherwise effective counts from the membrane are added.
	 */
	private void showAPLPerLipidType(boolean preview) {
		// invokeLater runs the Thread object as a Runnable on the event thread; no separate thread
		// is started.
		SwingUtilities.invokeLater(new Thread() {
			@Override
			public void run() {
				
				HashMap<String,Integer> hash_targetLipidNumber_EC = new HashMap<String,Integer>();
				HashMap<String,Integer> hash_targetLipidNumber_IC = new HashMap<String,Integer>();

				HashMap<String,Integer> hash_effectiveLipidNumber_EC = new HashMap<String,Integer>();
				HashMap<String,Integer> hash_effectiveLipidNumber_IC = new HashMap<String,Integer>();
				
				int countAllLipids_EC = 0;
				if(aplLipidTypes_EC != null) {
					for(int i = 0; i < aplLipidTypes_EC.length; i++) {
						// Per-type target is round(percent/100 * total); for 101 lipids split
						// 50/50 each rounds to 51.
						int actualLipidTargetNumber = (int)Math.round((startPercentageLipidTypes_EC[i]/100)*targetLipidNumber_EC);
						hash_targetLipidNumber_EC.put(namesLipidTypes_EC[i], actualLipidTargetNumber);
						countAllLipids_EC += actualLipidTargetNumber;
					}
					// The rounding remainder goes to the last type, so 51 + 51 is corrected by -1
					// to 51 + 50 = 101.
					hash_targetLipidNumber_EC.put(namesLipidTypes_EC[aplLipidTypes_EC.length-1], 
							hash_targetLipidNumber_EC.get(namesLipidTypes_EC[aplLipidTypes_EC.length-1])+
							(int)Math.round(targetLipidNumber_EC-countAllLipids_EC));
				}
				
				int countAllLipids_IC = 0;
				// With no IC types the micelle field is set to true, which hides the IC table and
				// affects later runs.
				if(aplLipidTypes_IC != null) { 
					for(int i = 0; i < aplLipidTypes_IC.length; i++) {
						int actualLipidTargetNumber = (int)Math.round((startPercentageLipidTypes_IC[i]/100)*targetLipidNumber_IC);
						hash_targetLipidNumber_IC.put(namesLipidTypes_IC[i], actualLipidTargetNumber);
						countAllLipids_IC += actualLipidTargetNumber;
					}
					hash_targetLipidNumber_IC.put(namesLipidTypes_IC[aplLipidTypes_IC.length-1], 
							hash_targetLipidNumber_IC.get(namesLipidTypes_IC[aplLipidTypes_IC.length-1])+
							(int)Math.round(targetLipidNumber_IC-countAllLipids_IC));
				}
				else
					micelle = true;

				// Effective counts cover all lipids of each side on the membrane, including
				// pre-existing ones.
				if(!preview) {
					for(Lipid l: getAllLipids(0)) {
						if(hash_effectiveLipidNumber_EC.containsKey(l.getType()))
							hash_effectiveLipidNumber_EC.put(l.getType(), hash_effectiveLipidNumber_EC.get(l.getType())+1);
						else
							hash_effectiveLipidNumber_EC.put(l.getType(), 1);
					}
					
					for(Lipid l: getAllLipids(1)) {
						if(hash_effectiveLipidNumber_IC.containsKey(l.getType()))
							hash_effectiveLipidNumber_IC.put(l.getType(), hash_effectiveLipidNumber_IC.get(l.getType())+1);
						else
							hash_effectiveLipidNumber_IC.put(l.getType(), 1);
					}
						
				}
				
				// Sum of count times disc area per type, i.e. the area the target lipids would
				// cover.
				double targetApl_EC = 0;
				double targetApl_IC = 0;
				if(aplLipidTypes_EC != null) { 
					for(int i = 0; i < aplLipidTypes_EC.length; i++) {
						if(hash_targetLipidNumber_EC.get(namesLipidTypes_EC[i]) != null)
							targetApl_EC += hash_targetLipidNumber_EC.get(namesLipidTypes_EC[i]) * aplLipidTypes_EC[i];
					}
				}
				if(aplLipidTypes_IC != null) {
					for(int i = 0; i < aplLipidTypes_IC.length; i++) {
						if(hash_targetLipidNumber_IC.get(namesLipidTypes_IC[i]) != null)
							targetApl_IC += hash_targetLipidNumber_IC.get(namesLipidTypes_IC[i]) * aplLipidTypes_IC[i];
					}
				}
				
				double effectiveApl_EC = 0;
				double effectiveApl_IC = 0;
				if(!preview) {
					if(aplLipidTypes_EC != null) { 
						for(int i = 0; i < aplLipidTypes_EC.length; i++) {
							if(hash_effectiveLipidNumber_EC.get(namesLipidTypes_EC[i]) != null)
								effectiveApl_EC += hash_effectiveLipidNumber_EC.get(namesLipidTypes_EC[i]) * aplLipidTypes_EC[i];
						}
					}
					if(aplLipidTypes_IC != null) {
						for(int i = 0; i < aplLipidTypes_IC.length; i++) {
							if(hash_effectiveLipidNumber_IC.get(namesLipidTypes_IC[i]) != null)
								effectiveApl_IC += hash_effectiveLipidNumber_IC.get(namesLipidTypes_IC[i]) * aplLipidTypes_IC[i];
						}
					}
				}
				
				// Scaling factors make the per-type areas add up to the surface area: area 1000
				// with 100 lipids each of 4 and 6 gives a factor of 1.
				double factorTargetToOriginalApl_EC = areaEllipsoid_EC/targetApl_EC;				
				double factorTargetToOriginalApl_IC = areaEllipsoid_IC/targetApl_IC;
				double factorEffectiveToOriginalApl_EC = areaEllipsoid_EC/effectiveApl_EC;				
				double factorEffectiveToOriginalApl_IC = areaEllipsoid_IC/effectiveApl_IC;
		
				String lipidTypeProtocol = "";
				if(aplLipidTypes_EC != null) { 
					lipidTypeProtocol += "Lipids EC\t(vesicle surface area "+ areaEllipsoid_EC + " \u0172)\n";
					lipidTypeProtocol += "----------------------------------------------------------------------------------------------------------------------\n";
					lipidTypeProtocol += "\t| TARGET: APL (\u0172)\tNumber\t"+(preview ? "\n" : "| EFFECTIVE: APL (\u0172)\tNumber\n");
					
					// A zero count gives Infinity or NaN, which is shown as a dash.
					String aplEffectiveALL_EC = 
							removeNullAndInfinityAndNaN(""+(areaEllipsoid_EC/effectiveNumberOfLipids_EC));
					String numEffectiveALL_EC = 
							removeNullAndInfinityAndNaN(""+effectiveNumberOfLipids_EC);

					lipidTypeProtocol += "AVERAGE:\t| "+
							removeNullAndInfinityAndNaN(""+(areaEllipsoid_EC/targetNumberOfLipids_EC))+
							"\t"+targetNumberOfLipids_EC+
							(preview ? "\n" : "\t| "+aplEffectiveALL_EC+"\t"+numEffectiveALL_EC+"\n");

					String aplTargetONE_EC = "";
					String aplEffectiveONE_EC = "";
					String numEffectiveONE_EC = "";
					for(int i = 0; i < aplLipidTypes_EC.length; i++) {
						// Each type's shown area is its disc area times the factor, so the type
						// ratios stay as computed.
						aplTargetONE_EC = removeNullAndInfinityAndNaN(""+(aplLipidTypes_EC[i]*factorTargetToOriginalApl_EC));
						aplEffectiveONE_EC = 
								removeNullAndInfinityAndNaN(""+(aplLipidTypes_EC[i]*factorEffectiveToOriginalApl_EC));
						numEffectiveONE_EC =
								removeNullAndInfinityAndNaN(""+hash_effectiveLipidNumber_EC.get(namesLipidTypes_EC[i]));
							lipidTypeProtocol += 	
									namesLipidTypes_EC[i]+":\t| "+
									aplTargetONE_EC+"\t"+
									hash_targetLipidNumber_EC.get(namesLipidTypes_EC[i])+
									(preview ? "\n" : "\t| "+aplEffectiveONE_EC+"\t"+numEffectiveONE_EC+"\n");
					}

					lipidTypeProtocol += "\n";
				}
				
				// The IC table is left out in micelle mode.
				if(!micelle && aplLipidTypes_IC != null) {
					lipidTypeProtocol += "Lipids IC\t(vesicle surface area "+ areaEllipsoid_IC + " \u0172)\n";
					lipidTypeProtocol += "----------------------------------------------------------------------------------------------------------------------\n";
					lipidTypeProtocol += "\t| TARGET: APL (\u0172)\tNumber\t"+(preview ? "\n" : "| EFFECTIVE: APL (\u0172)\tNumber\n");

					String aplEffectiveALL_IC = 
							removeNullAndInfinityAndNaN(""+(areaEllipsoid_IC/effectiveNumberOfLipids_IC));
					String numEffectiveALL_IC = 
							removeNullAndInfinityAndNaN(""+effectiveNumberOfLipids_IC);
					
					lipidTypeProtocol += "AVERAGE:\t| "+
							removeNullAndInfinityAndNaN(""+(areaEllipsoid_IC/targetNumberOfLipids_IC))+
							"\t"+targetNumberOfLipids_IC+
							(preview ? "\n" : "\t| "+aplEffectiveALL_IC+"\t"+numEffectiveALL_IC+"\n");

					String aplTargetONE_IC = "";
					String aplEffectiveONE_IC = "";
					String numEffectiveONE_IC = "";
					for(int i = 0; i < aplLipidTypes_IC.length; i++) {
						aplTargetONE_IC = removeNullAndInfinityAndNaN(""+(aplLipidTypes_IC[i]*factorTargetToOriginalApl_IC));
						aplEffectiveONE_IC = 
								removeNullAndInfinityAndNaN(""+(aplLipidTypes_IC[i]*factorEffectiveToOriginalApl_IC));
						numEffectiveONE_IC =
								removeNullAndInfinityAndNaN(""+hash_effectiveLipidNumber_IC.get(namesLipidTypes_IC[i]));
						lipidTypeProtocol += 
								namesLipidTypes_IC[i]+":\t| "+
								aplTargetONE_IC+"\t"+
								hash_targetLipidNumber_IC.get(namesLipidTypes_IC[i])+
								(preview ? "\n" : "\t| "+aplEffectiveONE_IC+"\t"+numEffectiveONE_IC+"\n");
					}
					lipidTypeProtocol += "\n";
				}
				// Stored for the setup report only when the protocol box is ticked.
				if(showLipidTypeAPLProtocol)
					lipidTypeAPLProtocol = lipidTypeProtocol;
				
				String lipidTypeInfo = "";
				
				lipidTypeInfo += "Info\n";
				lipidTypeInfo += "----------------------------------------------------------------------------------------------------------------------\n";
				lipidTypeInfo += "The surface area is computed based on the Knud Thomsen Approximation.\n";
				lipidTypeInfo += "The EC surface area refers to the virtual sphere between the inner and outer membrane layer.\n";
				lipidTypeInfo += "The IC surface area refers to the virtual sphere between the inner and outer membrane layer\n";
				lipidTypeInfo += "minus the medium height of all lipid types located in the inner membrane (representing the\n";
				lipidTypeInfo += "junction between the inner lipids' head groups and the inner solvation area).\n";
				lipidTypeInfo += "The APL of the different lipid types (APLT) is pre-computed based on\n";
				lipidTypeInfo += " 1) the radius of a lipid type as computed by CmME, or\n";
				lipidTypeInfo += " 2) the sum of the 2D bounding box X and Z values as computed by CmME and divided by 2.\n";
				lipidTypeInfo += "The smaller value has the higher priority.\n";
				lipidTypeInfo += "The generation of the APL values listed here is based on three values:\n";
				lipidTypeInfo += " a) the pre-computed APL by CmME,\n";
				lipidTypeInfo += " b) the predicted number of lipids based on a) in combination with the lipid type percentages,\n";
				lipidTypeInfo += " c) the surface area computed by Knud Thomsen Approximation.\n";
				lipidTypeInfo += "All APL values are in square angstrom (\u0172).\n";
				
				System.out.println(lipidTypeProtocol);
				// The table and the explanatory text share one read-only scrolling area.
				JTextArea textArea = new JTextArea(lipidTypeProtocol+lipidTypeInfo,20,55);
				textArea.setEditable(false);
                JScrollPane scrollPane = new JScrollPane(textArea);
                scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
                JOptionPane.showConfirmDialog(controlPanel,scrollPane,
                		"Area per Lipid Type Approximation",JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
			}
		});
	}
	
	/**
	 * Pro mode shows every control; rookie mode hides those with a null or empty name, while named
	 * ones keep their visibility.
	 */
	private void setProMode(boolean setPro) {
		for(int i = 0; i < controlPanel.getComponents().length; i++) {
			if(setPro)
				controlPanel.getComponents()[i].setVisible(true);
			else if(controlPanel.getComponents()[i].getName() == null || controlPanel.getComponents()[i].getName().isEmpty())
				controlPanel.getComponents()[i].setVisible(false);
		}
	}
	
	/**
	 * Replaces the words by a dash and a tab for the tab-separated tables; "NaN" becomes "-\t",
	 * and "-Infinity" becomes "--\t".
	 */
	private String removeNullAndInfinityAndNaN(String s) {
		s = s.toString();
		s = s.replace("Infinity", "-\t");
		s = s.replace("null", "-\t");
		s = s.replace("NaN", "-\t");
		return s;
	}
}
