/*
 * Fills a membrane model with lipids and then refines their packing by simulated annealing, using
 * a Swing settings dialog whose listeners write straight into the fields the run reads.
 * buildAndShowGui must run before fillWithLipids, because it sets model, dim and the check boxes
 * that fillWithLipids and the annealing loop read. fillWithLipids seeds one private generator, may
 * clear the lipids and build an initial state (row filling in simpleMode or a randomised grid),
 * and then runs simulateAnnealing, which calls simulateAnnealingStep for each membrane side. Each
 * step moves one randomly picked lipid with moveMolecule, scores it with energyFunction and keeps
 * or restores it by a Metropolis test. stopAlgorithm sets breake, which every long loop polls.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Random;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.membranepackingalgorithm.Atom;
import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.lorneren.cm2.membranepackingalgorithm.Protein;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;

/**
 * Acts as its own ItemListener, ChangeListener and ActionListener; each handler tells controls
 * apart by comparing the event source with the control fields.
 */
public class SimulatedAnnealing extends MembranePackingAlgorithm implements ItemListener, ChangeListener, ActionListener{

	//init
		long seed=0;
		/**
		 * Set only by the chkInSt check box; true chooses the randomised grid in setInitialState,
		 * false the row filling of simpleMode.
		 */
		boolean firstState=false;
		/**
		 * Number of shake trials setInitialState makes for each grid lipid; taken from the
		 * intStTries slider (0 to 100) and reset to 50 when chkInSt is cleared.
		 */
		int firstStateTries=40;

		/**
		 * Whether the extracellular side (index 0) is built and annealed; fillWithLipids clears it
		 * when the membrane has no extracellular lipids.
		 */
		boolean monUp=true;

		/**
		 * Same as monUp for the intracellular side (index 1).
		 */
		boolean monDown=true;

		/**
		 * Radius passed to every neighbour search, for the energy as well as for intersection
		 * tests; the slider limits it to 10..110 in steps of 10.
		 */
		int cutoff=30;


	//annealing
		int initialTemperature=42;
		/**
		 * Temperature at which cooling (or heating) stops; with the starting pair 42 and 38 and a
		 * step of 0.2 the run changes temperature about twenty times.
		 */
		int finaleTemperature=38;
		/**
		 * Number of plateau steps run at one temperature before it changes.
		 */
		int plateauLength=10;
		/**
		 * Moves tried on each side in one plateau step.
		 */
		int molVarsPerPlateauStep=1000;
		/**
		 * Amount subtracted from temp after each plateau when cooling, or added when heating; the
		 * ratio spinner maps 0..100 to 0.00..1.00.
		 */
		float temperatureLoweringRatio=0.2f;


		/**
		 * True cools from initialTemperature down to finaleTemperature, false heats up to it.
		 */
		boolean annealing=true;

	//initialState
		int div=1;
		
		/**
		 * When true, each simulateAnnealingStep ends with newLipAddingAttempts tries to insert an
		 * extra lipid.
		 */
		boolean newLips=false;

		int newLipAddingAttempts=1000;
		
		/**
		 * Enables the y-translation block at the end of moveMolecule for lipids near proteins.
		 */
		boolean nearProtMove=false;
		
		/**
		 * Biases moves towards the membrane centre; together with protPressure it also picks the
		 * strategy for inserting new lipids.
		 */
		boolean pressure=true;
	
		/**
		 * Biases moves towards the nearest protein; simulateAnnealing turns it off when the model
		 * holds no proteins.
		 */
		boolean protPressure=true;
		
		/**
		 * Membrane extent in x (width) and z (height), read once in buildAndShowGui.
		 */
		Dimension dim;
		
		/**
		 * Created anew from seed at each fillWithLipids call, so equal seeds and settings replay
		 * the same sequence of draws.
		 */
		MyRandom random;
	
	/**
	 * Set by stopAlgorithm; every long loop checks it and returns early, leaving whatever lipids
	 * were placed so far.
	 */
	boolean breake=false;

	/**
	 * The lipid the moved one swapped places with in the last moveMolecule, or null.
	 */
	private Lipid swapPartner;

	//GUI ELEMENTS
		JCheckBox chkInSt,noInSt,chkNoSA,chkTemp;
	
		JCheckBox chkPlat,chkNewLips,chkProtMove,chkPressure,chkProtPressure;
		
		JSlider intStTries,cutOffSlider;

		JPanel intStSetPanel,intStPanel,mainpanel,complIntStPanel,layerRight,newLipNumbPanel;

		JLabel lTries,lTries2,lTries3,lTries4,temp1,temp2,temp3,temp4,plat1,plat2, annealLabel,annealLabel2,lextr,lintr,divLabel,divLabel2,newLipNumbLabel;
	
		JSpinner initTemp, endTemp,ratio,plateau,molVars,divSpinner,seedSpinner,newLipSpinner;

		JRadioButton anneal,heat,mono,bi,extra,intra;


	
	/**
	 * Set in buildAndShowGui; simulateAnnealing and getRandomLipid read it without fetching the
	 * model again.
	 */
	MembraneModel model;
	
	/**
	 * Current temperature of simulateAnnealing, starting at initialTemperature and moved by
	 * temperatureLoweringRatio after each plateau; the Metropolis test divides by it.
	 */
	float temp;
	float energyOld;
	float energyNew;
	
	float nearLipYfact=0.9f;	  //factor applied to the y-translation taken over from a nearby lipid
	float nearProtYfact=1.3f;	  //factor applied to the y-translation of lipids close to a protein
	float nearLipDistFact=2;   //factor of the distance of the pressure lipid to a triangle

	
    /**
     * Builds the settings dialog in three columns (layer choice and initial state; temperature and
     * plateau; advanced options) and returns whatever popUpGUI returns. Most detail controls start
     * disabled and are switched on by their check box in itemStateChanged; spinner and slider
     * values reach the fields only through stateChanged.
     */
    @Override
    public boolean buildAndShowGui(){

		model = DataPool.getMembraneModel();
		dim = getMembraneSize();
		mainpanel=new JPanel();
	        
    	mainpanel.setLayout(new BoxLayout(mainpanel, BoxLayout.X_AXIS));

    		JPanel mainpanel1=new JPanel();		
    		JPanel mainpanel2=new JPanel();
    		JPanel mainpanel3=new JPanel();
			mainpanel.add(mainpanel1);
			mainpanel.add(mainpanel2);
			mainpanel.add(mainpanel3);
			
			mainpanel1.setLayout(new BoxLayout(mainpanel1, BoxLayout.Y_AXIS));
			mainpanel2.setLayout(new BoxLayout(mainpanel2, BoxLayout.Y_AXIS));
			mainpanel3.setLayout(new BoxLayout(mainpanel3, BoxLayout.Y_AXIS));
    			
				JPanel layer=new JPanel();
					layer.setLayout(new BoxLayout(layer, BoxLayout.X_AXIS));
					layer.setBorder(BorderFactory.createTitledBorder("Layer choice"));
			
					JPanel layerLeft=new JPanel();
						layerLeft.setLayout(new BoxLayout(layerLeft, BoxLayout.Y_AXIS));
								
						layerRight=new JPanel();
							layerRight.setLayout(new BoxLayout(layerRight, BoxLayout.Y_AXIS));

					// bi starts selected, matching monUp and monDown both being true.
					bi=new JRadioButton();
						bi.setSelected(true);
					mono=new JRadioButton();
						ButtonGroup bgl=new ButtonGroup();
						bgl.add(bi);
						bgl.add(mono);
						
						JPanel ll1=new JPanel();
							ll1.setLayout(new BoxLayout(ll1, BoxLayout.X_AXIS));
							ll1.add(new JLabel("Bilayer:      "));

							ll1.add(bi);							
						
						JPanel ll2=new JPanel();
							ll2.setLayout(new BoxLayout(ll2, BoxLayout.X_AXIS));
							ll2.add(new JLabel("Monolayer:"));

							ll2.add(mono);
							
						layerLeft.add(ll1);
						layerLeft.add(ll2);
						
					// The side choice only matters for a monolayer, so it stays disabled and
					// hidden until actionPerformed handles mono.
					extra=new JRadioButton();
						extra.setSelected(true);
					intra=new JRadioButton();
						ButtonGroup bgm=new ButtonGroup();
						bgm.add(extra);
						bgm.add(intra);
						
						JPanel lr1=new JPanel();
							lr1.setLayout(new BoxLayout(lr1, BoxLayout.X_AXIS));
			
							lr1.add(extra);
							lextr=new JLabel("extracellular                     ");
							lr1.add(lextr);
							lextr.setEnabled(false);
						JPanel lr2=new JPanel();
							lr2.setLayout(new BoxLayout(lr2, BoxLayout.X_AXIS));
			
							lr2.add(intra);
							lintr=new JLabel("intracellular                      ");
							lr2.add(lintr);
							lintr.setEnabled(false);
						
						layerRight.add(lr1);
						layerRight.add(lr2);
						
						extra.setEnabled(false);
						intra.setEnabled(false);
						
					layer.add(layerLeft);
					layer.add(new JPanel());
					layer.add(layerRight);
					
				mainpanel1.add(layer);
				
				// The radio buttons report through actionPerformed, which sets monUp and monDown.
				bi.addActionListener(this);
				mono.addActionListener(this);
				extra.addActionListener(this);
				intra.addActionListener(this);
			
		
				layerRight.setVisible(false);


		intStPanel=new JPanel();
			intStPanel.setLayout(new BoxLayout(intStPanel, BoxLayout.Y_AXIS));

			complIntStPanel=new JPanel();
				complIntStPanel.setLayout(new BoxLayout(complIntStPanel, BoxLayout.Y_AXIS));
				
				chkInSt = new JCheckBox("<html>Choose for a advanced initial state. <br> Lipids will be placed more detailed side by side</html>.");
					chkInSt.setEnabled(true);
					chkInSt.setSelected(false);
					chkInSt.addItemListener(this);
					
				chkNoSA = new JCheckBox("<html>Deactivate Simulated Annealing. Compute initial state only.</html>.");
					chkNoSA.setEnabled(true);
					chkNoSA.setSelected(false);

				noInSt = new JCheckBox("<html>Use the lipids that are already added <br> as an initial state</html>.");
				// The option to keep existing lipids only appears, preselected, when either side
				// already holds lipids; while it stays selected fillWithLipids neither clears
				// lipids nor builds an initial state.
				if( getAllLipids(0).size() > 0
						|| getAllLipids(1).size() > 0 ){
					noInSt.setVisible(true);
					noInSt.setSelected(true);
				}
				else{
					noInSt.setVisible(false);
					noInSt.setSelected(false);
				}
					// This listener and the one on chkInSt keep the two options exclusive:
					// selecting either one clears and disables the other, and deselecting it
					// enables the other again.
					noInSt.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent arg0) {
							if(noInSt.isSelected()){
								chkInSt.setSelected(false);
								chkInSt.setEnabled(false);
							}
							else{
								chkInSt.setEnabled(true);
							}
						}
						
					});
					chkInSt.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent arg0) {
							if(chkInSt.isSelected()){
								noInSt.setSelected(false);
								noInSt.setEnabled(false);
							}
							else{
								noInSt.setEnabled(true);
							}
						}
						
					});
				JPanel p1=new JPanel();
				JPanel p2=new JPanel();
				JPanel p3=new JPanel();
					p1.add(noInSt);
					p2.add(chkInSt);
					p3.add(chkNoSA);
					p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
					p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
					p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
					p1.add(Box.createHorizontalGlue());
					p2.add(Box.createHorizontalGlue());
					p3.add(Box.createHorizontalGlue());
					complIntStPanel.add(p1);
					complIntStPanel.add(p2);
					complIntStPanel.add(p3);

			
			intStSetPanel=new JPanel();
				intStSetPanel.setLayout(new BoxLayout(intStSetPanel, BoxLayout.Y_AXIS));
				lTries = new JLabel("Choose the amount ");
				lTries2 = new JLabel("of attempts to find");
				lTries3 = new JLabel("better placing conditions");
				lTries4 = new JLabel("for each lipid.");
				// The first argument 0 equals JSlider.HORIZONTAL; the range is 0..100 and the
				// thumb snaps to multiples of 10.
				intStTries= new JSlider(0, 0, 100, 50);
					intStTries.setSnapToTicks(true);
					intStTries.setMajorTickSpacing(50);
					intStTries.setMinorTickSpacing(10);
					intStTries.addChangeListener(this);
					intStTries.setMaximumSize(new Dimension(200,50));
				
					intStTries.setPaintLabels(true);
					intStTries.setPaintTicks(true);
				intStSetPanel.add(lTries);
				intStSetPanel.add(lTries2);
				intStSetPanel.add(lTries3);
				intStSetPanel.add(lTries4);
				
				JPanel initLabelAndSlider=new JPanel();
					initLabelAndSlider.setLayout(new BoxLayout(initLabelAndSlider,BoxLayout.X_AXIS));
					
					initLabelAndSlider.add(intStSetPanel);
					initLabelAndSlider.add(intStTries);
				intStPanel.add(complIntStPanel);
				intStPanel.add(new JPanel());
				
				intStPanel.add(initLabelAndSlider);
				
			intStPanel.setBorder(BorderFactory.createTitledBorder("Initial State Settings"));
			lTries.setEnabled(false);
			lTries2.setEnabled(false);
			lTries3.setEnabled(false);
			lTries4.setEnabled(false);
			intStTries.setEnabled(false);

			JPanel divPanel=new JPanel();
				divPanel.setLayout(new BoxLayout(divPanel, BoxLayout.X_AXIS));
				divLabel = new JLabel("Choose number of partial membrane filling.");
				divLabel2 = new JLabel("For small membranes choose low numbers.");
				// A default JSpinner has an unbounded integer model, so the 1..10 limit for div is
				// applied in stateChanged.
				divSpinner=new JSpinner();
					divSpinner.setMaximumSize(new Dimension(40,50));
					divSpinner.setMinimumSize(new Dimension(40,50));
					divSpinner.addChangeListener(this);
				divLabel.setEnabled(false);
				divLabel2.setEnabled(false);
				divSpinner.setEnabled(false);
					divSpinner.setValue(new Integer(div));
				JPanel lPanel=new JPanel();
					lPanel.setLayout(new BoxLayout(lPanel, BoxLayout.Y_AXIS));
				lPanel.add(divLabel);
				lPanel.add(divLabel2);
				divPanel.add(lPanel);
				divPanel.add(new JLabel("   "));
				divPanel.add(divSpinner);
				intStPanel.add( new JPanel());
				intStPanel.add( divPanel);
				
			mainpanel1.add(intStPanel);
			

		
		JPanel tempPanelMain=new JPanel();
			tempPanelMain.setLayout(new BoxLayout(tempPanelMain, BoxLayout.Y_AXIS));
			tempPanelMain.setBorder(BorderFactory.createTitledBorder("Temperature Settings"));
			JPanel tempPanel1=new JPanel();
			JPanel tempPanel2=new JPanel();
			JPanel tempPanel3=new JPanel();
			JPanel tempPanel4=new JPanel();
			JPanel tempPanel11=new JPanel();
		
		tempPanel1.setLayout(new BoxLayout(tempPanel1,BoxLayout.X_AXIS));
		chkTemp = new JCheckBox();
			chkTemp.setSelected(false);
			chkTemp.addItemListener(this);
		temp1= new JLabel("<html>Activate to specify the initial <br> and the end temperature of the system. <br>If not activated, default settings will be used.</html>");
		
		tempPanel1.add(chkTemp);
		tempPanel1.add(temp1);		
		
		tempPanel11.setLayout(new BoxLayout(tempPanel11,BoxLayout.X_AXIS));
		JPanel tmp=new JPanel();
		tmp.setLayout(new BoxLayout(tmp,BoxLayout.Y_AXIS));
		anneal =new JRadioButton("anneal");
		heat =new JRadioButton("heat");
		
		anneal.addActionListener(this);
		heat.addActionListener(this);
	
		ButtonGroup bg=new ButtonGroup();
		bg.add(anneal);
		bg.add(heat);
		anneal.setSelected(true);
		anneal.setEnabled(false);
		heat.setEnabled(false);
		annealLabel = new JLabel("Choose whether the system ");
		annealLabel2 = new JLabel("should be anneald or heatend.");
		JPanel annealLabelPanel=new JPanel();
		annealLabelPanel.setLayout(new BoxLayout(annealLabelPanel,BoxLayout.Y_AXIS));
		annealLabelPanel.add(annealLabel);
		annealLabelPanel.add(annealLabel2);
		tmp.add(anneal);
		tmp.add(heat);
		annealLabel.setEnabled(false);
		annealLabel2.setEnabled(false);
		tempPanel11.add(annealLabelPanel);
		tempPanel11.add(new JLabel("                                       "));
		tempPanel11.add(tmp);
		
		
		// Like the other spinners this one is unbounded; the rules that keep the two temperatures
		// ordered live in stateChanged and actionPerformed.
		initTemp=new JSpinner();
			initTemp.setMaximumSize(new Dimension(60,50));
			initTemp.setMinimumSize(new Dimension(60,50));
			tempPanel2.setLayout(new BoxLayout(tempPanel2, BoxLayout.X_AXIS));
			temp2=new JLabel("Change the initial temperature:                                    ");
			tempPanel2.add(temp2);
			tempPanel2.add(new JLabel(" "));
			tempPanel2.add(initTemp);
			initTemp.setValue(new Integer(initialTemperature));
			initTemp.setEnabled(false);
			temp2.setEnabled(false);
			initTemp.addChangeListener(this);
		
			
		endTemp=new JSpinner();
			endTemp.setMaximumSize(new Dimension(60,50));
			endTemp.setMinimumSize(new Dimension(60,50));
			tempPanel3.setLayout(new BoxLayout(tempPanel3, BoxLayout.X_AXIS));
			temp3=new JLabel("Change the end temperature:                                      ");
			tempPanel3.add(temp3);
			tempPanel3.add(new JLabel(" "));
			tempPanel3.add(endTemp);
			endTemp.setValue(new Integer(finaleTemperature));
			endTemp.setEnabled(false);
			temp3.setEnabled(false);
			endTemp.addChangeListener(this);
			
		ratio=new JSpinner();
			ratio.setMaximumSize(new Dimension(60,50));
			ratio.setMinimumSize(new Dimension(60,50));
			tempPanel4.setLayout(new BoxLayout(tempPanel4, BoxLayout.X_AXIS));
			temp4=new JLabel("Change the temperature lowering steps (0.01 per 1):");
			tempPanel4.add(temp4);
			tempPanel4.add(new JLabel(" "));
			tempPanel4.add(ratio);
			temp4.setEnabled(false);
			ratio.setEnabled(false);
			// Shows the step as whole hundredths, so 0.2 appears as 20.
			ratio.setValue(new Integer( (int) (temperatureLoweringRatio*100)));
			ratio.addChangeListener(this);
			
		tempPanelMain.add(tempPanel1);
		tempPanelMain.add(new JLabel(" "));
		tempPanelMain.add(tempPanel11);
		tempPanelMain.add(new JLabel(" "));
		
		tempPanelMain.add(tempPanel2);
		tempPanelMain.add(new JLabel(" "));

		tempPanelMain.add(tempPanel3);
		tempPanelMain.add(new JLabel(" "));

		tempPanelMain.add(tempPanel4);
		tempPanelMain.add(new JLabel(" "));

		
		
		mainpanel2.add(tempPanelMain);
		
		JPanel plateauPanelMain=new JPanel();
		JPanel plateauPanel1=new JPanel();
		JPanel plateauPanel2=new JPanel();
		JPanel plateauPanel3=new JPanel();
		
		plateauPanelMain.setLayout(new BoxLayout(plateauPanelMain, BoxLayout.Y_AXIS));
		plateauPanelMain.setBorder(BorderFactory.createTitledBorder("Plateau Settings"));
		plateauPanel1.setLayout(new BoxLayout(plateauPanel1, BoxLayout.X_AXIS));
		chkPlat = new JCheckBox();
			chkPlat.setSelected(false);
			chkPlat.addItemListener(this);
		plateauPanel1.add(chkPlat);
		plateauPanel1.add(new JLabel("<html>Activate to specify plateau Settings.<br>If not activated, default settings will be used.</html> "));
		plateauPanelMain.add(plateauPanel1);


		plateauPanel2.setLayout(new BoxLayout(plateauPanel2, BoxLayout.X_AXIS));
		plat1=new JLabel("Change the amount of steps per timestep:                             ");
		plateau=new JSpinner();
			plateau.addChangeListener(this);
			// The listener is attached before setValue, so stateChanged runs once here and copies
			// the same value back into plateauLength.
			plateau.setValue(plateauLength);
			plateau.setMaximumSize(new Dimension(60,50));
			plateau.setMinimumSize(new Dimension(60,50));
		plateauPanel2.add(plat1);
		plateauPanel2.add(plateau);
		plat1.setEnabled(false);
		plateau.setEnabled(false);
		plateauPanelMain.add(new JLabel(" "));
		plateauPanelMain.add(plateauPanel2);
		
		plateauPanel3.setLayout(new BoxLayout(plateauPanel3, BoxLayout.X_AXIS));
		plat2=new JLabel("Change the amount of variations per plateaustep (per side): ");
		molVars=new JSpinner();
			molVars.addChangeListener(this);
			molVars.setValue(molVarsPerPlateauStep);
			molVars.setMaximumSize(new Dimension(60,50));
			molVars.setMinimumSize(new Dimension(60,50));
		plateauPanel3.add(plat2);
		plateauPanel3.add(molVars);
		plat2.setEnabled(false);
		molVars.setEnabled(false);
		plateauPanelMain.add(new JLabel(" "));
		plateauPanelMain.add(plateauPanel3);
		plateauPanelMain.add(new JLabel(" "));
		
		mainpanel2.add(plateauPanelMain);

		JPanel advPanel = new JPanel();
				advPanel.setLayout(new BoxLayout(advPanel, BoxLayout.Y_AXIS));
				advPanel.setBorder(BorderFactory.createTitledBorder("Advanced Settings"));
				JPanel adv1=new JPanel();
					adv1.setLayout(new BoxLayout(adv1, BoxLayout.X_AXIS));
					
					// Range 10..110 Angstrom, starting at the field's 30.
					cutOffSlider = new JSlider(JSlider.HORIZONTAL, 10, 110, 30);
					cutOffSlider.setSnapToTicks(true);
					cutOffSlider.setMajorTickSpacing(20);
					cutOffSlider.setMinorTickSpacing(10);
					cutOffSlider.addChangeListener(this);
					cutOffSlider.setMaximumSize(new Dimension( 150,50 ));
					cutOffSlider.setMinimumSize(new Dimension( 150,50 ));
					cutOffSlider.setSize(new Dimension( 150,50 ));
					cutOffSlider.setPaintLabels(true);
					cutOffSlider.setPaintTicks(true);
				
				JLabel advLabel1=new JLabel("<html>Choose the calculation<br>radius (aka cutoff)<br>for a molecule. <br>(In Angstr\u00f6m)</html>");
							
				adv1.add(advLabel1);
				adv1.add(cutOffSlider);
			
				JPanel adv2=new JPanel();
				advPanel.add(adv1);
				
				JPanel seedPanel=new JPanel();
					seedPanel.setLayout(new BoxLayout(seedPanel,BoxLayout.X_AXIS));
					JLabel seedLabel= new JLabel("Choose random seed:                                                ");
					seedSpinner=new JSpinner();
					seedSpinner.setValue(new Integer(0));
					seedSpinner.addChangeListener(this);
					seedSpinner.setMaximumSize(new Dimension(60,50));
					seedSpinner.setMinimumSize(new Dimension(60,50));
				seedPanel.add(seedLabel);
				seedPanel.add(seedSpinner);
				
				JPanel newLipPanel=new JPanel();
				newLipPanel.setLayout(new BoxLayout(newLipPanel,BoxLayout.X_AXIS));
				JLabel newLipLabel = new JLabel("<html> Activate to add new<br>lipids during simulation.</html>");
				chkNewLips = new JCheckBox();
					chkNewLips.setSelected(newLips);
					chkNewLips.addItemListener(this);
				newLipPanel.add(chkNewLips);
				newLipPanel.add(newLipLabel);
				
				newLipNumbPanel= new JPanel();
				newLipNumbPanel.setLayout(new BoxLayout(newLipNumbPanel,BoxLayout.X_AXIS));
				newLipSpinner=new JSpinner();
					newLipSpinner.setValue(new Integer(newLipAddingAttempts));
					newLipSpinner.addChangeListener(this);
					newLipSpinner.setMaximumSize(new Dimension(70,50));
					newLipSpinner.setMinimumSize(new Dimension(70,50));
				newLipNumbLabel = new JLabel("Choose attempts:   ");
				newLipNumbPanel.add(newLipNumbLabel);
				newLipNumbPanel.add(newLipSpinner);
				newLipNumbPanel.add(new JLabel("                                         "));
				// The attempts spinner is shown only while adding new lipids is enabled.
				if(!newLips){
					newLipNumbPanel.setVisible(false);
				}
				
			JPanel nearProt = new JPanel();
				nearProt.setLayout(new BoxLayout(nearProt,BoxLayout.X_AXIS));
				chkProtMove = new JCheckBox();
					chkProtMove.setSelected(nearProtMove);
					chkProtMove.addItemListener(this);
		
				
				nearProt.add(chkProtMove);
				nearProt.add(new JLabel("<html>Activate to let lipids translate along the y-axis if they are near to proteins <br> or other y-translated lipids.<br>Should only be activated for long time simulations. Otherwise the effect might be unsatisfying </html> "));
			
		
		JPanel pressurePanel1=new JPanel();
		JPanel pressurePanel2=new JPanel();

		pressurePanel1.setLayout(new BoxLayout(pressurePanel1, BoxLayout.X_AXIS));
		pressurePanel2.setLayout(new BoxLayout(pressurePanel2, BoxLayout.X_AXIS));
		pressurePanel1.add(new JLabel("<html>Activate to simulate pressure <br>from all of the four sides.</html>"));
			chkPressure = new JCheckBox();
			// Pressure and protein gravity start on, matching the field defaults.
			chkPressure.setSelected(true);
			chkPressure.addItemListener(this);

		pressurePanel1.add(chkPressure);
		pressurePanel2.add(new JLabel("<html>Activate protein gravity. <br>Lipids near proteins will preferably move towards them</html>"));
		chkProtPressure = new JCheckBox();
			chkProtPressure.setSelected(true);
			chkProtPressure.addItemListener(this);

		pressurePanel2.add(chkProtPressure);
		
		advPanel.add(new JLabel(" "));
		advPanel.add(new JLabel(" "));

		advPanel.add(seedPanel);
		advPanel.add(new JLabel(" "));

		advPanel.add(new JLabel(" "));
		advPanel.add(newLipPanel);
		advPanel.add(new JLabel(" "));
		advPanel.add(newLipNumbPanel);
		advPanel.add(new JLabel(" "));
		advPanel.add(nearProt);
		advPanel.add(new JLabel(" "));
		
		advPanel.add(pressurePanel1);
		advPanel.add(pressurePanel2);
		advPanel.add(adv2);
		mainpanel3.add(advPanel);
	
		
	mainpanel.setVisible(true);	

		
	
        return MembranePackingAlgorithmGUI.popUpGUI(mainpanel, "Simulated Annealing", "Settings");

    }

    /**
     * Runs the whole packing: reset the generator, drop empty sides, optionally rebuild the
     * initial state, optionally anneal. It relies on buildAndShowGui having created noInSt and
     * chkNoSA.
     */
    @Override
    public void fillWithLipids(){

		random = new MyRandom(seed);
				
		// A side the membrane has no lipids for is left out of both the initial state and the
		// annealing.
		if(!hasMembraneAnyExtracellularLipids()){
			monUp=false;
		}
		if(!hasMembraneAnyIntracellularLipids()){
			monDown=false;
		}

    	setDisplayedProgress(0);
    	displayInformation("Setting initial state");
    	
    	// Lipids are cleared only when the initial state is rebuilt; otherwise annealing starts
    	// from what is already placed.
    	if(!noInSt.isSelected()){
    		clearAllLipids();
    		
    		setInitialState();   	
    	}
    	// A stop during the initial state skips annealing altogether.
    	if(!breake){
    		
    		if(!chkNoSA.isSelected()){
    			setDisplayedProgress(0);
    	    	displayInformation("Annealing mode starts");
    			simulateAnnealing();
    			if(breake)
    				return;
    		}
    	}
    
    	
    }
    
	/**
	 * Chooses between simpleMode's row filling and a randomised grid fill, driven by firstState.
	 * The grid splits the membrane into cells of xcross by zcross units and tries xcross*zcross
	 * random lipids per cell; e.g. width 100, height 60 and div 4 give 25 by 15 cells and 375
	 * attempts each. When the width is not a multiple of div the loop adds a further column, e.g.
	 * width 102 gives one at k=100 whose points can fall past the edge, and the border test then
	 * rejects those. Each candidate is skipped if it starts intersecting, is shaken
	 * firstStateTries times, and is added only if it ends free of borders and molecules.
	 */
	public void setInitialState(){
		
		if (!firstState){
			simpleMode();
		}
		else{

			if(monUp){
			
				int xcross = dim.width/div;
				int zcross = dim.height/div;
				
				for(int j=0;j<dim.height;j+=zcross){
					for(int k=0;k<dim.width;k+=xcross){
						// Candidate offsets within the cell are 0..xcross-1 in x and 0..zcross-1
						// in z from the cell corner; y comes from the lipid's own translation.
						for(int i=0;i<xcross*zcross;i++){
							
							Lipid l = createNextExtracellularLipid();
							Point3f p = new Point3f((float)k+random.getNextInt(xcross, true),l.getYTranslation(),(float)j+random.getNextInt(zcross, true));
							
							l.setPosition(p);
							l.rotY(random.getNextInt(360, true));
							if(!intersects(l)){
								for(int t=0;t<firstStateTries;t++) testForBetterPositionInFirstState(l , 0);
								if(!(intersectsBorders(l))&&!(intersects(l))){
									try {
										addExtracellularLipid(l);
									} catch (IllegalOperationException e) {
										e.printStackTrace();
									}
								
								}
							}
							if(breake){
								return;
							}
						}
						
					}
				
				}
			}
			// firstState is only set true by selecting chkInSt, so this extra check holds whenever
			// the grid path was chosen in the dialog.
			if(monDown&&chkInSt.isSelected()){
			
				
				int xcross = dim.width/div;
				int zcross = dim.height/div;
				
				for(int j=0;j<dim.height;j+=zcross){
				
					for(int k=0;k<dim.width;k+=xcross){
						for(int i=0;i<xcross*zcross;i++){
							
							Lipid l = createNextIntracellularLipid();
							Point3f p = new Point3f((float)k+random.getNextInt(xcross, true),l.getYTranslation(),(float)j+random.getNextInt(zcross, true));
							
							l.setPosition(p);
							l.rotY(random.getNextInt(360, true));
							if(!intersects(l)){
								for(int t=0;t<firstStateTries;t++) testForBetterPositionInFirstState(l , 1);
								if(!(intersectsBorders(l))&&!(intersects(l))){
									try {
										addIntracellularLipid(l);
									} catch (IllegalOperationException e) {
										e.printStackTrace();
									}
								
								}
							}
							if(breake){
								return;
							}
						}
						
					}
					
				}
			}

		}
		
		
		displayInformation("finishing initial state");
	}
    
	/**
	 * Makes one trial shake of lip and keeps it only if it brings lip closer to its neighbours.
	 * The score is the sum of distances to the nearest and second-nearest molecule on the same
	 * side, before and after shakeMolecule; e.g. 5+7=12 before and 4+6=10 after keeps the move,
	 * provided lip then intersects nothing. Otherwise position and rotation are restored from
	 * copies. With no other molecule on the side it returns at once; with only one, the single
	 * nearest distance is compared. Callers loop to repeat the trial.
	 */
	public Lipid testForBetterPositionInFirstState(Lipid lip, int membraneside){

		// tries is always 0 here, so the trial runs whenever firstStateTries is above 0, and a
		// setting of 0 returns lip unchanged.
		int tries=0;
		
		if(tries<firstStateTries){
			
			Vector<Molecule> exclude = new Vector<>();
			
			Molecule mol1 = getNearestMoleculeOnMySide(lip, membraneside);
			if(mol1==null) return lip;
			float d1 = distance(lip, mol1, true);
			
			exclude.add(mol1);
			Molecule mol2 = getNearestMoleculeExceptOnMySide(lip, exclude, membraneside);
			
			if(mol2!=null){
				float d2 = distance(lip, mol2, true);
				// Position and rotation are copied before shaking so that a rejected trial can
				// restore them.
				Point3f p=new Point3f(lip.getPosition());
				Matrix3f m=Cm2_Toolkit.copyMatrix(lip.getRotationMatrix());
				shakeMolecule(lip);
				Molecule test1 = getNearestMoleculeOnMySide(lip, membraneside);
				float testD = distance(lip, test1, true);
				
				Vector<Molecule> testExclude = new Vector<>();
				testExclude.add(test1);
				
				Molecule test2 = getNearestMoleculeExceptOnMySide(lip, testExclude, membraneside);
				float testD2 = distance(lip, test2, true);
				
				
				if(testD+testD2<d1+d2&&(!intersects(lip))){
					return lip;
				}
				else{
					lip.setPosition(new Point3f(p));
					lip.setRotationMatrix(Cm2_Toolkit.copyMatrix(m));
					return lip;
				}
			
			}
			else{
				
				Point3f p=new Point3f(lip.getPosition());
				Matrix3f m=Cm2_Toolkit.copyMatrix(lip.getRotationMatrix());
				shakeMolecule(lip);
				Molecule test1 = getNearestMoleculeOnMySide(lip, membraneside);
				float testD = distance(lip, test1, true);
				
				Vector<Molecule> testExclude = new Vector<>();
				testExclude.add(test1);
				
				if(testD<d1&&(!intersects(lip))){
					return lip;
				}
				else{
					lip.setPosition(new Point3f(p));
					lip.setRotationMatrix(Cm2_Toolkit.copyMatrix(m));
					return lip;
				}
			}
		}
		else{
			return lip;
		}
	}

	/**
	 * Moves mol by a random offset of -0.99..0.99 in x and in z, in steps of 0.01, then rotates it
	 * about y by a draw of 0..359.
	 */
	public void shakeMolecule(Molecule mol){
	
		Point3f p=new Point3f(mol.getPosition());
		p.x+=random.getNextInt(100, false)/100f;
		p.z+=random.getNextInt(100, false)/100f;
		mol.setPosition(new Point3f(p));
		mol.rotY(random.getNextInt(360, true));
		

	}

	
	/**
	 * Runs plateaus until temp reaches finaleTemperature. Each plateau makes plateauLength steps,
	 * each calling simulateAnnealingStep on every active side; then temp moves by
	 * temperatureLoweringRatio, down when annealing, up when heating. The end test comes before
	 * the change, so the last plateau runs at or past the final temperature: 42 to 38 in steps of
	 * 0.2 gives 20 changes and about 21 plateaus, float rounding aside. With a step of 0 temp
	 * never moves, so only stopAlgorithm ends the loop.
	 */
	public void simulateAnnealing(){
	
		temp=initialTemperature;
	// platInit stays fixed for the run so that the progress step is constant.
	int platInit=plateauLength;
	
	
	
	// With no proteins the gravity bias has nothing to pull towards, so it is turned off and
	// centre pressure forced on, whatever the dialog said.
	if(model.getAllProteins().size()<1){
		protPressure=false;
		pressure=true;
	}
	
	
	   while(true){
		   
		   int platCountDeath=plateauLength;
		   int platCount=0;

		   while(platCountDeath>0){
			   setDisplayedProgress(platCount);
			   if(annealing){
				   displayInformation("annealing mode at T: "+temp+", IT: "+initialTemperature+", FT: "+finaleTemperature+", Cooling ratio: "+temperatureLoweringRatio);
			   }
			   else{
				   displayInformation("annealing mode at T: "+temp+", IT: "+initialTemperature+", FT: "+finaleTemperature+", Heating ratio: "+temperatureLoweringRatio);
			   }
			
			
			   if(monUp){
				   simulateAnnealingStep(0);
			   }
			   if(monDown){
				   simulateAnnealingStep(1);
			   }

					if(breake){
						return;
					}
			   
			   platCountDeath--;
			   // Progress grows by 100/platInit in integer steps: 10 for 10 plateau steps, 5 for
			   // 20, 33 per step for 3 so it peaks at 99, and 0 above 100 steps.
			   platCount+=(100/platInit);
		   }
		   if(breake){
			   return;
		   }
		   if(annealing){
			   if(temp<=finaleTemperature){
				   return;
			   }
			   else{
				   temp-=temperatureLoweringRatio;		   
			   }
		   }
		   else{
			   if(temp>=finaleTemperature){
				   return;
			   }
			   else{
				   
				   temp+=temperatureLoweringRatio;
				   
			   }
			   
		   }
	   }
	
	}

	/**
	 * Makes molVarsPerPlateauStep Metropolis moves on one side, then optionally inserts new
	 * lipids. Each move picks a random lipid, saves its state, scores it with energyFunction,
	 * moves it and scores again. A lower score is kept unless the lipid now intersects a neighbour
	 * or a border; an equal or higher one is kept with probability exp((eOld-eNew)/temp), under
	 * the same intersection test. Every rejection goes through putBack, which also undoes a swap
	 * made by moveMolecule.
	 */
	public void simulateAnnealingStep(int membraneside){
		for(int i=0;i<molVarsPerPlateauStep;i++){


			Lipid real = getRandomLipid(membraneside);
			
			
			Point3f realPosition=new Point3f(real.getPosition());
			Matrix3f realMatrix=Cm2_Toolkit.copyMatrix(real.getRotationMatrix());
			float eOld=energyFunction(real,membraneside);
			
			
			moveMolecule(real,membraneside);
			float eNew=energyFunction(real,membraneside);
			
			// Neighbours are gathered once, after the move, and serve both intersection tests
			// below.
			Vector<Molecule> intersMols = getMoleculesInRadius(real, cutoff);
			
			if(eNew<eOld){
				if(intersectsMoleculeWithMolecules(real, intersMols)||intersectsBorders(real)){
					putBack(real, realPosition, realMatrix);
				}
			}

			else{
				// r is one of 0.00..0.99 in steps of 0.01. Example: eOld 5, eNew 6, temp 40 gives
				// exp(-0.025) of about 0.975, so 98 of the 100 values accept; an equal score gives
				// exp(0)=1 and always accepts.
				float r=random.getNextInt(100, true)/100f;
				
				// Metropolis criterion: worse states are accepted with probability exp(-dE/T)
				if(r<Math.exp((eOld -eNew)/temp)){
					if(intersectsMoleculeWithMolecules(real, intersMols)||intersectsBorders(real)){
					
						putBack(real, realPosition, realMatrix);
					}
				}
				else{
					putBack(real, realPosition, realMatrix);

				}
			}
			if(breake){
				return;
			}
		}
		// Pressure alone inserts at the borders, gravity alone or neither inserts at random, and
		// both split 50:50 (rr 0..49 border, 50..99 random). Each attempt inserts at most one
		// lipid and drops one that collides.
		if(newLips){
			for(int i=0;i<newLipAddingAttempts;i++){
				if(pressure&&!protPressure){
					placeNewLipidDuringSimulationBorder(membraneside);
				}
				if(!pressure&&protPressure){
					placeNewLipidDuringSimulationRandom(membraneside);
				}
				if(pressure&&protPressure){
					int rr=random.getNextInt(100, true);
					if(rr<50){
						placeNewLipidDuringSimulationBorder(membraneside);
					}
					else{
						placeNewLipidDuringSimulationRandom(membraneside);
					}
				}
				if(!protPressure&&!pressure){
					placeNewLipidDuringSimulationRandom(membraneside);
				}
			}
		}
	}
	
	/**
	 * Creates the next lipid for the side (0 extracellular, any other value intracellular), drops
	 * it at a random x in 0..width-1 and z in 0..height-1 with its own y translation and a random
	 * y rotation, and adds it only if it hits no border and no molecule.
	 */
	public void placeNewLipidDuringSimulationRandom(int membraneside){
		Lipid l;
		if(membraneside==0){
			l = createNextExtracellularLipid();
		}
		else{
			l = createNextIntracellularLipid();
		}
		Point3f p=new Point3f(random.getNextInt(dim.width, true),l.getYTranslation(),random.getNextInt(dim.height, true));
		l.setPosition(p);
		l.rotY(random.getNextInt(360, true));
		if(!(intersectsBorders(l))&&!(intersects(l))){
			if(membraneside==0){
				try {
					addExtracellularLipid(l);
				} catch (IllegalOperationException e) {
					e.printStackTrace();
				}
			}else{
				try {
					addIntracellularLipid(l);
				} catch (IllegalOperationException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Works like the random placement, but puts the lipid against one of four edges chosen by r in
	 * quarters: 0..24 at z equal to its radius, 25..49 at z of height minus radius, 50..74 at x
	 * equal to its radius, 75..99 at x of width minus radius; the other coordinate is random. A
	 * lipid of radius 3 on a membrane 100 wide with r at 80 lands at x 97.
	 */
	public void placeNewLipidDuringSimulationBorder(int membraneside){
		Lipid l;
		if(membraneside==0){
			l = createNextExtracellularLipid();
		}
		else{
			l = createNextIntracellularLipid();
		}
		Point3f p;
		
		int r=random.getNextInt(100, true);
		
		if(r<25){
			p = new Point3f(random.getNextInt(dim.width, true),l.getYTranslation(),l.getMaxRadius_XZ());
			l.setPosition(p);
			l.rotY(random.getNextInt(360, true));
			if(!(intersectsBorders(l))&&!(intersects(l))){
				if(membraneside==0){
					try {
						addExtracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}else{
					try {
						addIntracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if(r<50){
			p = new Point3f(random.getNextInt(dim.width, true),l.getYTranslation(),dim.height-l.getMaxRadius_XZ());
			l.setPosition(p);
			l.rotY(random.getNextInt(360, true));
			if(!(intersectsBorders(l))&&!(intersects(l))){
				if(membraneside==0){
					try {
						addExtracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}else{
					try {
						addIntracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}
			}		
		}
		else if(r<75){
			p = new Point3f(l.getMaxRadius_XZ(),l.getYTranslation(),random.getNextInt(dim.height, true));
			l.setPosition(p);
			l.rotY(random.getNextInt(360, true));
			if(!(intersectsBorders(l))&&!(intersects(l))){
				if(membraneside==0){
					try {
						addExtracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}else{
					try {
						addIntracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}
			}		
		}
		else{
			p = new Point3f(dim.width-l.getMaxRadius_XZ(),l.getYTranslation(),random.getNextInt(dim.height, true));
			l.setPosition(p);
			l.rotY(random.getNextInt(360, true));
			if(!(intersectsBorders(l))&&!(intersects(l))){
				if(membraneside==0){
					try {
						addExtracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}else{
					try {
						addIntracellularLipid(l);
					} catch (IllegalOperationException e) {
						e.printStackTrace();
					}
				}
			}		
		}
	}
	
	
	/**
	 * Puts the lipid back to the saved position and rotation. A lipid it swapped places with in
	 * moveMolecule goes back to the place the lipid leaves, else both would share one place.
	 */
	private void putBack(Lipid real, Point3f position, Matrix3f matrix){
		// This must run before the lipid's own restore, since the partner takes the place the
		// lipid holds now.
		if(swapPartner!=null){
			swapPartner.setPosition(new Point3f(real.getPosition()));
			swapPartner.setRotationMatrix(Cm2_Toolkit.copyMatrix(real.getRotationMatrix()));
		}
		real.setPosition(new Point3f(position));
		real.setRotationMatrix(Cm2_Toolkit.copyMatrix(matrix));
	}

	/**
	 * Wraps a uniformly chosen model lipid of the given side in a Lipid tied to this algorithm.
	 * The side must hold at least one lipid, because Random.nextInt throws
	 * IllegalArgumentException for a bound of 0.
	 */
	public Lipid getRandomLipid(int membraneside){
		Lipid l=null;
		if(membraneside==0){
			int r = random.getNextInt(model.getLipidCountExtra(),true);
			l=new Lipid(model.getLipidAtExtra(r),SimulatedAnnealing.this);
		}
		else{
			int r = random.getNextInt(model.getLipidCountIntra(),true);
			l=new Lipid(model.getLipidAtIntra(r),SimulatedAnnealing.this);
		}
		return l;
	}
	
	/**
	 * Tries, in order, a swap with a neighbour, copying a neighbour's rotation, and a random nudge
	 * with rotations; the first two return as soon as they succeed. Both are gated on the nearest
	 * molecule having the same PDB code, case ignored, and on a 5 in 100 draw. The nudge is biased
	 * by pressure and protPressure, each part is undone on intersection, and with nearProtMove set
	 * a final block may change the y translation. swapPartner is reset first so putBack only
	 * undoes a swap from this call.
	 */
	public void moveMolecule(Lipid mol,int membraneside){
		swapPartner=null;

		// Centre of the membrane in x and z; pressure moves are judged by their distance to it.
		Point3f middle=new Point3f(dim.width/2f,0,dim.height/2f);
	// The nearest molecule and the nearest lipid are looked up separately, so the swap partner
	// need not be the molecule whose code was compared.
	if(getNearestMoleculeOnMySide(mol,membraneside).getOriginalMolecule().getPDBcode().equalsIgnoreCase(mol.getOriginalMolecule().getPDBcode())){
			int r = random.getNextInt(100, true);
			if(r<5){
				Lipid near = getNearestLipidOnMySide(mol,membraneside);
				Point3f molPos=new Point3f(mol.getPosition());
				Matrix3f molM=Cm2_Toolkit.copyMatrix(mol.getRotationMatrix());
				Point3f nearPos=new Point3f(near.getPosition());
				Matrix3f nearM=Cm2_Toolkit.copyMatrix(near.getRotationMatrix());
				near.setPosition(new Point3f(molPos));
				near.setRotationMatrix(Cm2_Toolkit.copyMatrix(molM));
				mol.setPosition(new Point3f(nearPos));
				mol.setRotationMatrix(Cm2_Toolkit.copyMatrix(nearM));
				Vector<Molecule> molTests = getMoleculesInRadius(mol, cutoff);
				Vector<Molecule> nearTests = getMoleculesInRadius(near, cutoff);
				// Each lipid is tested against its own neighbourhood; if either collides, both go
				// back.
				if((intersectsMoleculeWithMolecules(mol, molTests)||(intersectsMoleculeWithMolecules(near, nearTests)))){
					near.setPosition(new Point3f(nearPos));
					near.setRotationMatrix(Cm2_Toolkit.copyMatrix(nearM));
					mol.setPosition(new Point3f(molPos));
					mol.setRotationMatrix(Cm2_Toolkit.copyMatrix(molM));
				}
				else{
					// Recording the partner lets putBack undo the swap if the energy test then
					// rejects it.
					swapPartner=near;
					return;
				}
			}
		}
	
	if(getNearestMoleculeOnMySide(mol,membraneside).getOriginalMolecule().getPDBcode().equalsIgnoreCase(mol.getOriginalMolecule().getPDBcode())){
		Molecule near = getNearestMoleculeOnMySide(mol, membraneside);
		int r = random.getNextInt(100, true);
		if(r<5){
			Matrix3f molM=Cm2_Toolkit.copyMatrix(mol.getRotationMatrix());
			// Only the rotation is copied; the position stays.
			mol.setRotationMatrix(Cm2_Toolkit.copyMatrix(near.getRotationMatrix()));
			Vector<Molecule> molTests = getMoleculesInRadius(mol, cutoff);
			
			
			// If the copied rotation collides, the old one returns and the nudge below still runs.
			if(!(intersectsMoleculeWithMolecules(mol, molTests))){
				
				return;
			}
			else{
				mol.setRotationMatrix(Cm2_Toolkit.copyMatrix(molM));
			}
		}
	}
		
		Point3f p=new Point3f(mol.getPosition());
		Point3f oriP=new Point3f(mol.getPosition());
		// The offsets are -0.99..0.99 in each of x and z; p is only a candidate until a rule below
		// accepts it.
		float rx=random.getNextInt(100, false)/100f;
		float rz=random.getNextInt(100, false)/100f;
		p.x+=rx;
		p.z+=rz;
		
		int middleRandom = random.getNextInt(100, true);
			// Pressure alone: a candidate closer to the centre is taken, a farther one only for
			// middleRandom 0..29, so 30 in 100.
			if(pressure&&!protPressure){
				if(distance(p, middle, true)<distance(mol.getPosition(), middle,true)){
					
					mol.setPosition(new Point3f(p));
				}	
				else if(middleRandom<30){
					mol.setPosition(new Point3f(p));
				}			
			}
			// With both biases, middleRandom 0..49 uses the centre rule, whose nested fallback
			// again takes 0..29, and 50..99 uses the protein rule, whose fallback middleRandom
			// 71..99 takes 29 of those 50 draws.
			if(pressure&&protPressure){
				if(middleRandom<50){
					if(distance(p, middle, true)<distance(mol.getPosition(), middle,true)){
						mol.setPosition(new Point3f(p));
					}
					else if(middleRandom<30){
						mol.setPosition(new Point3f(p));
					}
				}
				else{
					
					Protein prot = getNearestProtein(mol);
					// Compares the candidate's distance to the nearest protein with the current
					// one; when no protein is found only the fallback can move the lipid.
					if(prot!=null&&distance(p,prot.getPosition(), true)<distance(mol, prot,true)){
					
						mol.setPosition(new Point3f(p));
					}
					else if(middleRandom>70){
					
					
						mol.setPosition(new Point3f(p));
					}
				}
				
				
			}
			if(protPressure&&!pressure){
				Protein prot = getNearestProtein(mol);
				
				if(prot!=null&&distance(p,prot.getPosition(), true)<distance(mol, prot,true)){
					
					mol.setPosition(new Point3f(p));
				}
				else if(middleRandom<30){
					
					
					mol.setPosition(new Point3f(p));
				}
			}
			// No bias: the candidate is always taken, subject to the intersection check below.
			if(!protPressure&&!pressure){
				mol.setPosition(new Point3f(p));
			}
		
		// Neighbours are collected after the move and serve the position, y-rotation and tilt
		// checks.
		Vector<Molecule> molTests = getMoleculesInRadius(mol, cutoff);

		
			if((intersectsMoleculeWithMolecules(mol, molTests))){
				mol.setPosition(new Point3f(oriP));
			}
			

		// Saved so that a colliding y rotation is undone without losing the nudge.
		Matrix3f m=Cm2_Toolkit.copyMatrix(mol.getRotationMatrix());

mol.rotY(random.getNextInt(360, true));

			if(intersectsMoleculeWithMolecules(mol, molTests)){

				mol.setRotationMatrix(Cm2_Toolkit.copyMatrix(m));
			}


			// m now holds the rotation after the y step, so a failed tilt restores to that.
			m=Cm2_Toolkit.copyMatrix(mol.getRotationMatrix());

// Tilt choice: r1 of 0 (r1/10 below 0.1) tilts about x by -9..9, else r2 of 0 about z by -9..9,
// else r1 in 1..4 about x by -4..4, else r2 in 1..4 about z by -4..4; this amounts to r1 or r2
// below 5, so about 10 moves in 100 tilt.
int r1=random.getNextInt(100, true);
int r2=random.getNextInt(100, true);
int maxRot=10;
if(r1/10f<0.1f){


mol.rotX(random.getNextInt(maxRot, false));
			}
else if(r2/10f<0.1f){


					mol.rotZ(random.getNextInt(maxRot, false));
				}

else if(r1<5f){


	mol.rotX(random.getNextInt(5, false));
				}
			else if(r2<5f){

				mol.rotZ(random.getNextInt(5, false));
			}

				// A colliding tilt undoes both the tilt and the earlier nudge, since the position
				// goes back to oriP.
				if(intersectsMoleculeWithMolecules(mol, molTests)){
					mol.setPosition(new Point3f(oriP));
					mol.setRotationMatrix(Cm2_Toolkit.copyMatrix(m));
				}

			if(nearProtMove){
				Protein prot = getNearestProtein(mol);
				if(prot!=null){
					int rr = random.getNextInt(100, true);
					// 90 in 100 draws enter the y-translation block.
					if(rr<90){

						// height is the lipid's extent in y, from its lowest to its highest atom
						// in the aligned copy.
						Atom[] atoms = mol.getAlignedAtomCopies();
						float minY=10000;
						float maxY=-10000;
						for(int k=0;k<atoms.length;k++){
							Atom atom = atoms[k];
							Point3f po=atom.position;
							minY=Math.min(minY, po.y);
							maxY=Math.max(maxY, po.y);
						}
						
						float height = Math.abs(maxY-minY);
						
						// Inside the protein's xz radius and within nearLipDistFact (2) of its
						// nearest triangle, the y translation is scaled by nearProtYfact while its
						// absolute value is below two thirds of height; e.g. height 30 allows
						// scaling while it is under 20.
						if(distance(mol, prot, true)<=prot.getMaxRadius_XZ()){
							float yTrans=mol.getYTranslation();
							float dis = nearestTrianglePoints(mol, prot);
							if(dis<nearLipDistFact&&Math.abs(mol.getYTranslation())<height-height/3f){
							
								mol.setYTranslation(mol.getYTranslation()*nearProtYfact);
								molTests = getMoleculesInRadius(mol, cutoff);
								if(intersectsMoleculeWithMolecules(mol, molTests)){
									mol.setYTranslation(yTrans);
								}
								return;
							}
						}
						
						// Within the protein radius plus four lipid radii, the lipid takes 0.9
						// times the y translation of its nearest molecule if that is a Lipid;
						// results below height/2 or above two thirds of height are undone, so for
						// height 30 only 15..20 is kept.
						if(distance(mol, prot, true)<=prot.getMaxRadius_XZ()+4*mol.getMaxRadius_XZ()){

							
							Molecule nearMol=getNearestMoleculeOnMySide(mol,membraneside);
							
							if(nearMol instanceof Lipid){
								nearMol=(Lipid) nearMol;
								
								float ytrans=mol.getYTranslation();
								mol.setYTranslation(nearMol.getYTranslation()*nearLipYfact);
					
								if(mol.getYTranslation()<height/2f||mol.getYTranslation()>height-height/3f){
									mol.setYTranslation(ytrans);
								}
								
								molTests = getMoleculesInRadius(mol, cutoff);
								if(intersectsMoleculeWithMolecules(mol, molTests)){
									mol.setYTranslation(ytrans);
								}
								return;
							}
						}
					}
				}
			}

	}
		
		
	/**
	 * Energy is the mean of distance(mol, other, true) over the molecules within cutoff on the
	 * same side; e.g. neighbours at 4, 6 and 8 give 6, so a lower value means a tighter
	 * neighbourhood. With no neighbour b stays 0 and the float division gives NaN; every
	 * comparison with NaN is false, so simulateAnnealingStep then puts the move back.
	 */
	public float energyFunction(Molecule mol,int membraneside){
		float dist=0;
		int b=0;
		Vector<Molecule> mols=getMoleculesInRadiusOnMySide(mol, cutoff,membraneside);
		
		for(int i=0;i<mols.size();i++){
			float f = distance(mol, mols.get(i), true);  
			dist+=f;
			b++;
		}
		dist=dist/(float)b;
		return dist;
	}
    

     /**
      * Fills each active side row by row from the corner of lowest x and z. A row starts with a
      * lipid at x equal to its radius and z equal to the row start plus radius plus 2, nudged off
      * the north and west borders, then lipids are laid eastwards until one touches the east
      * border. A lipid is added only if it hits no protein and no border, but a skipped one still
      * advances the row. Rows continue while the row start is at most the height plus 4.
      */
     public void simpleMode(){
     
    	 // Reads the model and its size again into locals, which shadow the fields inside this
    	 // method.
    	 MembraneModel model=DataPool.getMembraneModel();
         Dimension dim = model.getSize();

         int height = 0;
         Lipid newLip,oldLip;
         if(monUp){
	         while((height)<=(dim.getHeight()+4.0)){
	             if(breake){
	            	 return;
	             }
	             oldLip = null;
	       
	             newLip = createNextExtracellularLipid();
	             newLip.setPosition(new Point3f(newLip.getMaxRadius_XZ(), newLip.getPosition().y, height +newLip.getMaxRadius_XZ() +2));
	             if(intersectsBorders(newLip)){
	            	 if(intersectsBorderNorth(newLip)){
	            		 // Nudging in steps of 0.01 stops at the first position clear of the north
	            		 // border; the west loop then does the same in x.
	            		 while(intersectsBorderNorth(newLip)){
	            			 Point3f p = new Point3f(newLip.getPosition());
	            			 p.z+=0.01f;
	            			 newLip.setPosition(p);
	            		 }
	            	 }
	            	 if(intersectsBorderWest(newLip)){
	            		 while(intersectsBorderWest(newLip)){
	            			 Point3f p = new Point3f(newLip.getPosition());
	            			 p.x+=0.01f;
	            			 newLip.setPosition(p);
	            		 }
	            	 }
	            	
	             }
	             // The row ends with a lipid touching the east border; that lipid is never added,
	             // and its z and radius set where the next row starts.
	             while(!(intersectsBorderEast(newLip))){
	
	                 if(!intersectsWithProteins(newLip) && !intersectsBorders(newLip)) {
	                	
	                	 try {
							addExtracellularLipid(newLip);
						} catch (IllegalOperationException e) {
							e.printStackTrace();
						}
	                 }
	                 oldLip = newLip;
	                 newLip = createNextExtracellularLipid();
	                 Point3f p1 = new Point3f(oldLip.getPosition());
	                 // Centres sit at the two radii plus a gap of 2, e.g. two lipids of radius 4
	                 // at x 4 and 14.
	                 p1.x = p1.x + oldLip.getMaxRadius_XZ() + newLip.getMaxRadius_XZ() + 2;
	                 newLip.setPosition(p1);
	             }
	             // The next row starts at the south edge of this one: the row's centre z plus the
	             // last, unplaced lipid's radius, truncated to int.
	             height = (int)(newLip.getPosition().z+newLip.getMaxRadius_XZ());
	             
	         }
         }
         // height is reset so the intracellular side starts again from the first row.
         height = 0;
         if(monDown){
	         while((height)<=(dim.getHeight()+4.0)){
	
	             if(breake){
	            	 return;
	             }
	             oldLip = null;
	             newLip = createNextIntracellularLipid();
	             newLip.setPosition(new Point3f(newLip.getMaxRadius_XZ(), newLip.getPosition().y, height +newLip.getMaxRadius_XZ() +2));
	             if(intersectsBorders(newLip)){
	            	 if(intersectsBorderNorth(newLip)){
	            		 while(intersectsBorderNorth(newLip)){
	            			 Point3f p = new Point3f(newLip.getPosition());
	            			 p.z+=0.01f;
	            			 newLip.setPosition(p);
	            		 }
	            	 }
	            	 if(intersectsBorderWest(newLip)){
	            		 while(intersectsBorderWest(newLip)){
	            			 Point3f p = new Point3f(newLip.getPosition());
	            			 p.x+=0.01f;
	            			 newLip.setPosition(p);
	            		 }
	            	 }
	            	
	             }
	             while(!(intersectsBorderEast(newLip))){
	
	                 if(!intersectsWithProteins(newLip) && !intersectsBorders(newLip)) {
	                	 try {
							addIntracellularLipid(newLip);
						} catch (IllegalOperationException e) {
							e.printStackTrace();
						}
		                 
	                 }
	                 oldLip = newLip;
	                 newLip = createNextIntracellularLipid();
	                 Point3f p1 = new Point3f(oldLip.getPosition());
	                 p1.x = p1.x + oldLip.getMaxRadius_XZ() + newLip.getMaxRadius_XZ() + 2;
	                 newLip.setPosition(p1);
	             }
	             height = (int)(newLip.getPosition().z+newLip.getMaxRadius_XZ());
	         }
         }
         
     }
 

	
	/**
	 * Copies spinner and slider values into fields after clamping them. The temperatures stay
	 * ordered by mode: when annealing the initial one is at least 1 and the end one below it, when
	 * heating the end one is above it; a violating edit moves the other spinner, whose setValue
	 * fires this method again for that spinner. E.g. annealing with end 38, setting the initial
	 * value to 30 makes the end 29, then initialTemperature 30.
	 */
	@Override
	public void stateChanged(ChangeEvent arg0){

	if (arg0.getSource().equals(intStTries)){
		firstStateTries = intStTries.getValue();
	}
	if(arg0.getSource().equals(initTemp)){
		if(annealing){
			if(((Integer) initTemp.getValue()).intValue()<1){
				initTemp.setValue(new Integer(1));
			}
			if(((Integer) initTemp.getValue()).intValue()<=((Integer) endTemp.getValue()).intValue()){
				endTemp.setValue(new Integer( ((Integer)initTemp.getValue()).intValue()-1));
			}
		}
		else{
			if(((Integer) initTemp.getValue()).intValue()<1){
				initTemp.setValue(new Integer(1));
			}
			if(((Integer) initTemp.getValue()).intValue()>=((Integer) endTemp.getValue()).intValue()){
				endTemp.setValue(new Integer( ((Integer)initTemp.getValue()).intValue()+1));
			}
		}
		// Read after any correction so the field matches what the spinner shows.
		initialTemperature= ((Integer)initTemp.getValue());
	}
	if(arg0.getSource().equals(endTemp)){
		if(annealing){
			if(((Integer) endTemp.getValue()).intValue()<0){
				endTemp.setValue(new Integer(0));
			}
			if(((Integer) endTemp.getValue()).intValue()>=((Integer) initTemp.getValue()).intValue()){
				initTemp.setValue(new Integer( ((Integer)endTemp.getValue()).intValue()+1));
			}
		}
		else{
			if(((Integer) endTemp.getValue()).intValue()<0){
				endTemp.setValue(new Integer(0));
			}
			if(((Integer) endTemp.getValue()).intValue()<=((Integer) initTemp.getValue()).intValue()){
				initTemp.setValue(new Integer( ((Integer)endTemp.getValue()).intValue()-1));
			}
		}
		finaleTemperature= ((Integer)endTemp.getValue());
	}
		if (arg0.getSource().equals(ratio)){
			if(((Integer) ratio.getValue()).intValue()<0){
				ratio.setValue(new Integer(0));
			}
			if(((Integer) ratio.getValue()).intValue()>100){
				ratio.setValue(new Integer(100));
			}
			// E.g. a spinner value of 20 becomes 0.2.
			temperatureLoweringRatio = ((Integer)ratio.getValue()).intValue()/100f;
		}
		if(arg0.getSource().equals(plateau)){
			if(((Integer) plateau.getValue()).intValue()<1){
				plateau.setValue(new Integer(1));
			}
			plateauLength = ((Integer)plateau.getValue());
		}
		if(arg0.getSource().equals(molVars)){
			if(((Integer) molVars.getValue()).intValue()<1){
				molVars.setValue(new Integer(1));
			}
			molVarsPerPlateauStep = ((Integer)molVars.getValue());
		}
		
		if(arg0.getSource().equals(divSpinner)){
			if(((Integer) divSpinner.getValue()).intValue()<1){
				divSpinner.setValue(new Integer(1));
			}
			if(((Integer) divSpinner.getValue()).intValue()>10){
				divSpinner.setValue(new Integer(10));
			}
			div = ((Integer)divSpinner.getValue());
		}
		if(arg0.getSource().equals(cutOffSlider)){
			cutoff =  cutOffSlider.getValue();
		}
		
		
		// Negative seeds become 0; the value is stored as a long and used by the next
		// fillWithLipids.
		if(arg0.getSource().equals(seedSpinner)){
			if(((Integer) seedSpinner.getValue()).intValue()<0){
				seedSpinner.setValue(new Integer(0));
				seed= 0;
			}
			seed = ((Integer)seedSpinner.getValue()).longValue();
		}
		
		if(arg0.getSource().equals(newLipSpinner)){
			if(((Integer) newLipSpinner.getValue()).intValue()<0){
				newLipSpinner.setValue(new Integer(0));
			}
			newLipAddingAttempts =((Integer) newLipSpinner.getValue()).intValue();
		}
		

	}
	
	/**
	 * Each check box either enables its controls and loads their current values, or disables them
	 * and writes fixed values. Those values (div 4, 50 tries, temperatures 42 and 30, step 0.1,
	 * plateau 20 with 100000 moves) differ from several field initialisers, so a run's settings
	 * depend on whether a box was ever toggled.
	 */
	@Override
	public void itemStateChanged(ItemEvent arg0){

	if(arg0.getSource().equals(chkInSt)){
			if(chkInSt.isSelected()) {
				firstState = true;
				lTries.setEnabled(true);
				lTries2.setEnabled(true);
				lTries3.setEnabled(true);
				lTries4.setEnabled(true);
				intStTries.setEnabled(true);
				firstStateTries = intStTries.getValue();
				
				divLabel.setEnabled(true);
				divLabel2.setEnabled(true);
				divSpinner.setEnabled(true);
				div = ((Integer)divSpinner.getValue());
				
			} else {
				firstState = false;
				lTries.setEnabled(false);
				lTries2.setEnabled(false);
				lTries3.setEnabled(false);
				lTries4.setEnabled(false);
				intStTries.setEnabled(false);
				firstStateTries = 50;
				divLabel.setEnabled(false);
				divLabel2.setEnabled(false);
				divSpinner.setEnabled(false);
				div = 4;
			}
		}
		if(arg0.getSource().equals(chkTemp)){
			if (chkTemp.isSelected()==true) {
				temp2.setEnabled(true);				
				initTemp.setEnabled(true);
				initialTemperature = ((Integer)initTemp.getValue()).intValue();
				temp3.setEnabled(true);
				endTemp.setEnabled(true);
				finaleTemperature = ((Integer)endTemp.getValue()).intValue();
				temp4.setEnabled(true);
				ratio.setEnabled(true);
				temperatureLoweringRatio = ((Integer)ratio.getValue()).intValue()/100f;
				anneal.setEnabled(true);
				heat.setEnabled(true);
				annealLabel.setEnabled(true);
				annealLabel2.setEnabled(true);
				// The mode follows the radio buttons only while this box is on; clearing it forces
				// cooling.
				if(anneal.isSelected()){
					annealing = true;
				}
				else{
					annealing = false;
				}
				
			} else {
				temp2.setEnabled(false);
				initTemp.setEnabled(false);
				initialTemperature = 42;
				temp3.setEnabled(false);
				endTemp.setEnabled(false);
				finaleTemperature = 30;
				temp4.setEnabled(false);
				ratio.setEnabled(false);
				temperatureLoweringRatio = 0.1f;
				anneal.setEnabled(false);
				heat.setEnabled(false);
				annealLabel.setEnabled(false);
				annealLabel2.setEnabled(false);
				annealing=true;
			}
		}
		if(arg0.getSource().equals(chkPlat)){
			if (chkPlat.isSelected()==true) {
				plat1.setEnabled(true);				
				plat2.setEnabled(true);
				plateau.setEnabled(true);
				molVars.setEnabled(true);
				plateauLength = ((Integer)plateau.getValue()).intValue();
				molVarsPerPlateauStep = ((Integer)molVars.getValue()).intValue();
			}
			else{
				plat1.setEnabled(false);				
				plat2.setEnabled(false);
				plateau.setEnabled(false);
				molVars.setEnabled(false);
				plateauLength=20;
				molVarsPerPlateauStep=100000;
			}
		}
		if(arg0.getSource().equals(chkNewLips)){
			if(chkNewLips.isSelected()){
				newLips = true;
				newLipNumbPanel.setVisible(true);
			}
			else{
				newLips = false;
				newLipNumbPanel.setVisible(false);
			}
		}
		if(arg0.getSource().equals(chkProtMove)){
			
			if(chkProtMove.isSelected()){
				nearProtMove=true;
			}
			else{
				nearProtMove=false;
			}
			
		}
		if(arg0.getSource().equals(chkPressure)){
			
			if(chkPressure.isSelected()){
				pressure=true;
			}
			else{
				pressure=false;
			}
			
		}
		if(arg0.getSource().equals(chkProtPressure)){
			
			if(chkProtPressure.isSelected()){
				protPressure=true;
			}
			else{
				protPressure=false;
			}
			
		}
	
	}
	/**
	 * anneal and heat set the mode and repair the temperature order for it (end below initial for
	 * cooling, above for heating) before copying both values; the step label text follows the
	 * mode. bi builds both sides, while mono and the extra and intra buttons pick one.
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		if(arg0.getSource().equals(anneal)){
		annealing =true;
		
		if(((Integer)initTemp.getValue()).intValue()<=((Integer)endTemp.getValue()).intValue()){
			endTemp.setValue(new Integer(((Integer)initTemp.getValue()).intValue()-1));
		}
		
		initialTemperature = ((Integer)initTemp.getValue()).intValue();
		if(((Integer)endTemp.getValue()).intValue()>=((Integer)initTemp.getValue()).intValue()){
			initTemp.setValue(new Integer(((Integer)endTemp.getValue()).intValue()+1));
		}
		finaleTemperature=((Integer)endTemp.getValue()).intValue();
		temp4.setText("Change the temperature lowering steps (0.01 per 1):");

		}
		

		
			
		if(arg0.getSource().equals(heat)){
			annealing =false;
			
			if(((Integer)initTemp.getValue()).intValue()>=((Integer)endTemp.getValue()).intValue()){
				endTemp.setValue(new Integer(((Integer)initTemp.getValue()).intValue()+1));
			}
			
			initialTemperature = ((Integer)initTemp.getValue()).intValue();
			if(((Integer)endTemp.getValue()).intValue()<=((Integer)initTemp.getValue()).intValue()){
				initTemp.setValue(new Integer(((Integer)endTemp.getValue()).intValue()-1));
			}
			finaleTemperature=((Integer)endTemp.getValue()).intValue();
			temp4.setText("Change the temperature rising steps (0.01 per 1):     ");

		}
		if(arg0.getSource().equals(bi)){
			monUp=true;
			monDown=true;
			extra.setEnabled(false);
			intra.setEnabled(false);
			lextr.setEnabled(false);
			lintr.setEnabled(false);
			layerRight.setVisible(false);
		}
		if(arg0.getSource().equals(mono)){
			extra.setEnabled(true);
			intra.setEnabled(true);
			lextr.setEnabled(true);
			lintr.setEnabled(true);
			// On switching to a monolayer, the side follows whichever of extra and intra is
			// selected.
			if(extra.isSelected()){
				monUp=true;
				monDown=false;
			}
			else{
				monUp=false;
				monDown=true;
			}
			layerRight.setVisible(true);
		}
		if(arg0.getSource().equals(extra)){
		
			monUp=true;
			monDown=false;
		
		}
		if(arg0.getSource().equals(intra)){
		
			monUp=false;
			monDown=true;
		
		}
	}
	
	
    
    /**
     * Returns a fixed HTML description of the algorithm for the dialog.
     */
    @Override
    public String getFullInformation(){
       			
        String s = "<html>"+
        		"Performs a simulated annealing simulation.<br>"+
        		"<br>"+
        		"This algorithm represents the power of geometrical<br>"+
        		"based membrane simulations. It has been introduced<br>"+
        		"by the diploma thesis of Tobias Brandt in 2008.<br>"+
        		"The main idea is the simulation of a cooling down or<br>"+
        		"heating up process. The results are a more ordered<br>"+
        		"or a more chaotic state. In both cases, the spatial<br>"+
        		"optimization of the lipids is intended.<br>"+
        		"<br>"+
        		"This version contains small corrections by<br>"+
        		"Lukas Hartmann strictly following the original idea<br>" +
        		"of Tobias.<br>"+
        		"<br>"+
        		"The evaluation function is based on geometrical<br>"+
        		"calculations.<br>"+
        		"<br>"+
        		"Author: Tobias Brandt.<br>"+
        		"Version: 1.03<br>"+
        		"</html>";
      
        return "<html>"+
        		"Performs a simulated annealing simulation.<br>"+
        		"<br>"+
        		"This algorithm represents the power of geometrical<br>"+
        		"based membrane simulations. It has been introduced<br>"+
        		"by the diploma thesis of Tobias Brandt in 2008.<br>"+
        		"The main idea is the simulation of a cooling down or<br>"+
        		"heating up process. The results are a more ordered<br>"+
        		"or a more chaotic state. In both cases, the spatial<br>"+
        		"optimization of the lipids is intended.<br>"+
        		"<br>"+
        		"This version contains small corrections by<br>"+
        		"Lukas Hartmann strictly following the original idea<br>" +
        		"of Tobias.<br>"+
        		"<br>"+
        		"The evaluation function is based on geometrical<br>"+
        		"calculations.<br>"+
        		"<br>"+
        		"Author: Tobias Brandt.<br>"+
        		"Version: 1.03<br>"+
        		"</html>";
    }
    

    @Override
    public String getName(){

        return "Simulated Annealing";
    }
    

    @Override
    public String getShortInformation(){

        return "Performs a simulated annealing simulation. (Version 1.03)";
    }
	/**
	 * Builds one "label value" line per setting joined by "\n", with a leading line only when
	 * annealing is deactivated and no final newline. It reads the fields at call time, so it shows
	 * values written by the check boxes and flags changed during fillWithLipids or
	 * simulateAnnealing.
	 */
	@Override
	public String getStringRepresentationOfSetupParameters() {
		
		String s=new String();
		
		if(chkNoSA.isSelected())
			s+="Simulated Annealing DEACTIVATED\n";
		
		s+="Seed "+seed;
		s+="\n";
		s+="First state advanced "+firstState;
		s+="\n";
		s+="Initial state placing grid divisor "+div;
		s+="\n";

		s+="First state better placing "+firstStateTries;
		s+="\n";
		s+="Build extracellular "+monUp;
		s+="\n";
		s+="Build intracellular "+monDown;
		s+="\n";
		s+="Calculation cutoff "+cutoff;
		s+="\n";
		s+="Initial Temperature "+initialTemperature;
		s+="\n";
		s+="Final Temperature "+finaleTemperature;
		s+="\n";
		s+="Temperature Lowering ratio "+temperatureLoweringRatio;
		s+="\n";
		s+="Plateau steps "+plateauLength;
		s+="\n";
		s+="Molecular variations per plateu step "+molVarsPerPlateauStep;
		s+="\n";
		s+="Annealing "+annealing;
		s+="\n";
		s+="Placing new lips "+newLips;
		s+="\n";
		s+="Number of attempts to place new lipids "+newLipAddingAttempts;
		s+="\n";
		s+="Y-Translate lipids near proteins "+nearProtMove;
		s+="\n";
		s+="Algorithm stoped before finishing "+breake;
		s+="\n";
		s+="Pressure "+pressure;
		s+="\n";
		s+="Protein Gravity "+protPressure;
		return s;
	}
	
	/**
	 * Only raises breake; loops finish the current move or placement and then return.
	 */
	@Override
	public void stopAlgorithm() {
		breake=true;
		
	}

	
	/**
	 * Wraps java.util.Random so that each draw reseeds from a chained seed: getNextInt seeds with
	 * the stored value, draws, and stores the generator's next long as the following seed. The
	 * whole sequence thus depends only on the starting seed.
	 */
	private class MyRandom{
		
		long seed;
		Random rand;
		
		public MyRandom(long seed){
			this.seed=seed;
			
			rand=new Random();
			rand.setSeed(seed);
		}
		
		// reseeds before every draw; when absval is false the sign is chosen by the next seed
		public int getNextInt(int scale, boolean absval){
			// Results lie in 0..scale-1, or -(scale-1)..scale-1 when absval is false; scale must
			// be positive, since Random.nextInt throws IllegalArgumentException otherwise.
			rand.setSeed(seed);
			int i = rand.nextInt(scale);
			seed=rand.nextLong();
			if((!absval)&&(seed%2==0)) i=-i;
			return i;
		}
	}
	
	@Override
	public boolean supportsAbsoluteValues(){

		return false;
	}

	@Override
	public boolean supportsMicrodomains(){

		return false;
	}

	@Override
	public boolean overrideExistingLipids() {
		return false;
	}
	@Override
	public Component getRuntimeControlPanel() {
		return null;
	}

}
