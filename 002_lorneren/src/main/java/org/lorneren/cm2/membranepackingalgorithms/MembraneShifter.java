/*
 * Shifts extracellular lipids, intracellular lipids and proteins by an X, Y and Z offset the user
 * chooses. buildAndShowGui must run first. It asks whether to limit the work to the selected area,
 * builds a dialog with offset spinners, molecule-type boxes and intersection options, and copies
 * the choices into fields once the dialog is confirmed. fillWithLipids then reads those fields and
 * the live spinners and moves each chosen molecule. It moves a molecule back when an enabled check
 * reports an intersection, and counts each such revert. The TOP, CENTER and BOTTOM presets fill
 * the Y spinner from the Y translations of the molecule types ticked at click time.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.lorneren.cm2.membranepackingalgorithm.Protein;
import org.jogamp.vecmath.Point3f;

public class MembraneShifter extends MembranePackingAlgorithm
{
	/**
	 * These flags stay false until buildAndShowGui returns true, when they are copied from the
	 * dialog's check boxes; fillWithLipids reads only these copies.
	 */
	private boolean shiftExtraLipids;
	private boolean shiftIntraLipids;
	private boolean shiftProteins;
	private boolean checkMoleculeIntersections;
	private boolean checkBorderIntersections;
	/**
	 * Created in buildAndShowGui and then read again for every molecule in fillWithLipids and in
	 * the parameter summary, so those calls need the dialog to have been built.
	 */
	private JSpinner membraneShiftValueSpinner = null;
	private JLabel membraneShiftValueSpinnerLabel = new JLabel("<html>&nbsp;Angstrom&nbsp;&nbsp;&nbsp;Presets:&nbsp;</html>");
	private JSpinner membraneXShiftValueSpinner = null;
	private JSpinner membraneZShiftValueSpinner = null;
	
	/**
	 * Counts the molecules whose move was reverted, summed over all three molecule groups and
	 * reported at the end of the run.
	 */
	private int intersectionCounter = 0;
	/**
	 * Stays -1 unless the user agrees to restrict the work to the selected area; the same value is
	 * passed to every lipid and protein lookup here and in fillWithLipids.
	 */
	private int userSelectedDomain = -1;
	
	@Override
	public boolean buildAndShowGui()
	{
		// The question is asked only when an area is selected; answering no leaves
		// userSelectedDomain at -1.
		if(getSelectedArea() != -1)
		{
			int confirmResult = JOptionPane.showConfirmDialog(null, "You have currently selected a particular area."+
					"\nDo you want to consider this area only?\n", "Selected Area", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE); 
			if(confirmResult == JOptionPane.YES_OPTION)
				userSelectedDomain = this.getSelectedArea();
		}
		
		// layer 0: extracellular side, layer 1: intracellular side
		final Vector<Lipid> finalLipsExtra = getAllLipidsInDomain(userSelectedDomain, 0);
		final Vector<Lipid> finalLipsIntra = getAllLipidsInDomain(userSelectedDomain, 1);
		// These lists are captured once, before the dialog opens, and the preset buttons compute
		// from them; fillWithLipids fetches fresh lists instead.
		final Vector<Protein> finalProteins = getAllProteinsInDomain(userSelectedDomain);
		
		final JCheckBox checkBoxExtraLipids = new JCheckBox("Extracellular Lipids");
		final JCheckBox checkBoxIntraLipids = new JCheckBox("Intracellular Lipids");
		final JCheckBox checkBoxProteins = new JCheckBox("Proteins");
		
		// control panel
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
		
		JPanel panelSpinner = new JPanel();
		panelSpinner.setLayout(new BoxLayout(panelSpinner, BoxLayout.X_AXIS));
		panelSpinner.setBackground(Color.GRAY);
		panelSpinner.add(new JLabel("<html>&nbsp;Y-Shift&nbsp;</html>"));
		// Starts at 0 with range -10000 to 10000 and step 1; the X and Z spinners use the same
		// bounds, which are also quoted in the final intersection message.
		membraneShiftValueSpinner = new JSpinner(new SpinnerNumberModel(0.0d, -10000.0d, 10000.0d, 1.0d));
		membraneShiftValueSpinner.setMaximumSize(new Dimension(60, 50));
		membraneShiftValueSpinner.setMinimumSize(new Dimension(60, 50));
		panelSpinner.add(membraneShiftValueSpinner);
		panelSpinner.add(membraneShiftValueSpinnerLabel);
		
		JButton buttonMinValue = new JButton("TOP");
		buttonMinValue.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// 10000 marks "no value yet", and the equality test lets the first Y translation
				// be taken even if it exceeds 10000. With Y values 3, -2 and 7 the minimum is -2,
				// so the spinner is set to 2, which would bring that molecule to Y 0. With no
				// ticked or present molecules the spinner gets -10000.
				float minValue = 10000.0f;
				
				if(checkBoxExtraLipids.isSelected() && finalLipsExtra != null)
					for(Lipid l : finalLipsExtra)
						if(minValue > l.getYTranslation() || minValue == 10000.0f)
							minValue = l.getYTranslation();
	
				if(checkBoxIntraLipids.isSelected() && finalLipsIntra != null)
					for(Lipid l : finalLipsIntra)
						if(minValue > l.getYTranslation() || minValue == 10000.0f)
							minValue = l.getYTranslation();
	
				if(checkBoxProteins.isSelected() && finalProteins != null)
					for(Protein p : finalProteins)
						if(minValue > p.getYTranslation() || minValue == 10000.0f)
							minValue = p.getYTranslation();
				
				membraneShiftValueSpinner.setValue(Double.valueOf(-minValue));
			}
		});
		panelSpinner.add(buttonMinValue);
			
		JButton buttonMedianValue = new JButton("<html><font color=\"5555FF\">CENTER</font><html>");
		buttonMedianValue.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The value built here is a sum and then an arithmetic mean: for Y values 4, 6 and
				// 11 the sum is 21, the mean is 7, and the spinner gets -7.
				float medianValue = 0.0f;
				int moleculeCount = 0;
				
				if(checkBoxExtraLipids.isSelected() && finalLipsExtra != null)
					for(Lipid l : finalLipsExtra)
					{
						medianValue += l.getYTranslation();
						moleculeCount++;
					}
	
				if(checkBoxIntraLipids.isSelected() && finalLipsIntra != null)
					for(Lipid l : finalLipsIntra)
					{
						medianValue += l.getYTranslation();
						moleculeCount++;
					}
	
				if(checkBoxProteins.isSelected() && finalProteins != null)
					for(Protein p : finalProteins)
					{
						medianValue += p.getYTranslation();
						moleculeCount++;
					}
				
				// A zero sum covers the case where nothing was counted, so there is no division by
				// zero; a zero sum over counted molecules also gives 0, the same as the mean.
				if(medianValue!=0.0f)
					membraneShiftValueSpinner.setValue(Double.valueOf(-medianValue/moleculeCount));
				else
					membraneShiftValueSpinner.setValue(Double.valueOf(0.0d));
			}
		});
		panelSpinner.add(buttonMedianValue);
		
		JButton buttonMaxValue = new JButton("BOTTOM");
		buttonMaxValue.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Mirrors TOP with -10000 as the "no value yet" mark: for Y values 3, -2 and 7 the
				// maximum 7 gives a spinner value of -7; with nothing counted the spinner gets
				// 10000.
				float maxValue = -10000.0f;
				
				if(checkBoxExtraLipids.isSelected() && finalLipsExtra != null)
					for(Lipid l : finalLipsExtra)
						if(maxValue < l.getYTranslation() || maxValue == -10000.0f)
							maxValue = l.getYTranslation();
	
				if(checkBoxIntraLipids.isSelected() && finalLipsIntra != null)
					for(Lipid l : finalLipsIntra)
						if(maxValue < l.getYTranslation() || maxValue == -10000.0f)
							maxValue = l.getYTranslation();
	
				if(checkBoxProteins.isSelected() && finalProteins != null)
					for(Protein p : finalProteins)
						if(maxValue < p.getYTranslation() || maxValue == -10000.0f)
							maxValue = p.getYTranslation();
				
				membraneShiftValueSpinner.setValue(Double.valueOf(-maxValue));
			}
		});
		panelSpinner.add(buttonMaxValue);
		
		JPanel panelMolecules = new JPanel();
		panelMolecules.setLayout(new BoxLayout(panelMolecules, BoxLayout.X_AXIS));
		JLabel applyToMoleculesLabel = new JLabel("<html>&nbsp;Apply to this molecules:&nbsp;</html>"); 
		panelMolecules.add(applyToMoleculesLabel);
		// All three types start ticked, and they must be ticked before the doClick below so that
		// the initial center uses every type.
		checkBoxExtraLipids.setSelected(true);
		panelMolecules.add(checkBoxExtraLipids);
		checkBoxIntraLipids.setSelected(true);
		panelMolecules.add(checkBoxIntraLipids);
		checkBoxProteins.setSelected(true);
		panelMolecules.add(checkBoxProteins);
		
		JPanel panelIntersections = new JPanel();
		panelIntersections.setLayout(new BoxLayout(panelIntersections, BoxLayout.X_AXIS));
		JLabel intersectionsLabel = new JLabel("<html>&nbsp;Do not move molecules with&nbsp;</html>"); 
		panelIntersections.add(intersectionsLabel);
		JCheckBox checkBoxMoleculeIntersections = new JCheckBox("molecule intersections");
		// Both options start off, so by default only intersectsEarthOrSky can revert a move.
		checkBoxMoleculeIntersections.setSelected(false);
		panelIntersections.add(checkBoxMoleculeIntersections);
		JCheckBox checkBoxBorderIntersections = new JCheckBox("border intersections");
		checkBoxBorderIntersections.setSelected(false);
		panelIntersections.add(checkBoxBorderIntersections);

		JPanel panelXZSpinner = new JPanel();
		panelXZSpinner.setLayout(new BoxLayout(panelXZSpinner, BoxLayout.X_AXIS));
		panelXZSpinner.setBackground(Color.GRAY);
		panelXZSpinner.add(new JLabel("<html>&nbsp;X-Shift&nbsp;</html>"));
		membraneXShiftValueSpinner = new JSpinner(new SpinnerNumberModel(0.0d, -10000.0d, 10000.0d, 1.0d));
		membraneXShiftValueSpinner.setMaximumSize(new Dimension(60, 50));
		membraneXShiftValueSpinner.setMinimumSize(new Dimension(60, 50));
		panelXZSpinner.add(membraneXShiftValueSpinner);
		panelXZSpinner.add(new JLabel("<html>&nbsp;Z-Shift&nbsp;</html>"));
		membraneZShiftValueSpinner = new JSpinner(new SpinnerNumberModel(0.0d, -10000.0d, 10000.0d, 1.0d));
		membraneZShiftValueSpinner.setMaximumSize(new Dimension(60, 50));
		membraneZShiftValueSpinner.setMinimumSize(new Dimension(60, 50));
		panelXZSpinner.add(membraneZShiftValueSpinner);
		
		controlPanel.add(panelSpinner);
		controlPanel.add(Box.createVerticalStrut(10));
		controlPanel.add(panelMolecules);
		controlPanel.add(Box.createVerticalStrut(10));
		controlPanel.add(panelIntersections);
		controlPanel.add(Box.createVerticalStrut(10));
		controlPanel.add(panelXZSpinner);
		
		// Fills the Y spinner with the negated mean before the dialog is shown.
		buttonMedianValue.doClick();
		
		// If the dialog is not confirmed, the method returns false without copying any choice into
		// the fields.
		boolean returnValue = MembranePackingAlgorithmGUI.popUpGUI(controlPanel, "Membrane Shifter", "Change the Y-Translation of Molecules");

		if(returnValue==false)
			return false;
		
		// Only the check boxes are copied here; the spinners are not copied and are read live
		// later.
		shiftExtraLipids = checkBoxExtraLipids.isSelected();
		shiftIntraLipids = checkBoxIntraLipids.isSelected();
		shiftProteins = checkBoxProteins.isSelected();
		checkMoleculeIntersections = checkBoxMoleculeIntersections.isSelected();
		checkBorderIntersections = checkBoxBorderIntersections.isSelected();
		
		return true;
	}

	/**
	 * Package-private flag tested by the loop in fillWithLipids; stopAlgorithm sets it, and the
	 * loop also sets it after one pass, so the body runs at most once.
	 */
	boolean stop = false;

	@Override
	public void fillWithLipids() throws Exception
	{
		while(!stop)
		{
			// shift extracellular lipids
			setDisplayedProgress(0);
			displayInformation("Shift the extracellular side.");
			// Layer 0 is the extracellular side, as in buildAndShowGui; a null list skips this
			// group.
			Vector<Lipid> lipsExtra = getAllLipidsInDomain(userSelectedDomain, 0);
			if(shiftExtraLipids && lipsExtra != null)
			{
				for(Lipid l : lipsExtra)
				{
					// The new Y is the current Y translation plus the Y spinner, while the new X
					// and Z start from the position; each spinner value is a Double turned into a
					// float through its text. With X 1, Y -5 and Z 0, a lipid at (10, 8, 3) moves
					// to (11, 3, 3).
					l.setPosition(new Point3f(l.getPosition().x+Float.parseFloat(membraneXShiftValueSpinner.getValue().toString()), 
											          l.getYTranslation()+Float.parseFloat(membraneShiftValueSpinner.getValue().toString()), 
											          l.getPosition().z+Float.parseFloat(membraneZShiftValueSpinner.getValue().toString())));

					// undo the shift if the moved molecule intersects
					if((checkBorderIntersections ? this.intersectsBorders(l) : intersectsEarthOrSky(l)) || (checkMoleculeIntersections && this.intersects(l)))
					{
						// Subtracting the same spinner values restores the previous position. One
						// of intersectsBorders or intersectsEarthOrSky always runs, chosen by the
						// border option, while molecule intersections are tested only when that
						// option is on.
						l.setPosition(new Point3f(l.getPosition().x-Float.parseFloat(membraneXShiftValueSpinner.getValue().toString()), 
												  l.getYTranslation()-Float.parseFloat(membraneShiftValueSpinner.getValue().toString()), 
										          l.getPosition().z-Float.parseFloat(membraneZShiftValueSpinner.getValue().toString())));
						intersectionCounter++;
					}
				}
			}
			
			// shift intracellular lipids
			setDisplayedProgress(30);
			displayInformation("Shift the intracellular side.");
			// Layer 1 gets the same shift and revert as the extracellular pass.
			Vector<Lipid> lipsIntra = getAllLipidsInDomain(userSelectedDomain, 1);
			if(shiftIntraLipids && lipsIntra != null)
			{
				for(Lipid l : lipsIntra)
				{
					l.setPosition(new Point3f(l.getPosition().x+Float.parseFloat(membraneXShiftValueSpinner.getValue().toString()), 
					                          l.getYTranslation()+Float.parseFloat(membraneShiftValueSpinner.getValue().toString()), 
					                          l.getPosition().z+Float.parseFloat(membraneZShiftValueSpinner.getValue().toString())));
					
					// undo the shift if the moved molecule intersects
					if((checkBorderIntersections ? this.intersectsBorders(l) : intersectsEarthOrSky(l)) || (checkMoleculeIntersections && this.intersects(l)))
					{
						l.setPosition(new Point3f(l.getPosition().x-Float.parseFloat(membraneXShiftValueSpinner.getValue().toString()), 
						                          l.getYTranslation()-Float.parseFloat(membraneShiftValueSpinner.getValue().toString()), 
						                          l.getPosition().z-Float.parseFloat(membraneZShiftValueSpinner.getValue().toString())));
						intersectionCounter++;
					}					
				}
			}
			
			// shift proteins
			setDisplayedProgress(60);
			displayInformation("Shift proteins.");
			// Proteins are fetched by domain alone, without a layer, and are moved and reverted
			// like the lipids.
			Vector<Protein> proteins = getAllProteinsInDomain(userSelectedDomain);
			if(shiftProteins && proteins != null)
			{
				for(Protein p : proteins)
				{
					p.setPosition(new Point3f(p.getPosition().x+Float.parseFloat(membraneXShiftValueSpinner.getValue().toString()), 
							  p.getYTranslation()+Float.parseFloat(membraneShiftValueSpinner.getValue().toString()), 
							  p.getPosition().z+Float.parseFloat(membraneZShiftValueSpinner.getValue().toString())));

					// undo the shift if the moved molecule intersects
					if((checkBorderIntersections ? this.intersectsBorders(p) : intersectsEarthOrSky(p)) || (checkMoleculeIntersections && this.intersects(p)))
					{
						p.setPosition(new Point3f(p.getPosition().x-Float.parseFloat(membraneXShiftValueSpinner.getValue().toString()), 
												  p.getYTranslation()-Float.parseFloat(membraneShiftValueSpinner.getValue().toString()), 
												  p.getPosition().z-Float.parseFloat(membraneZShiftValueSpinner.getValue().toString())));
						intersectionCounter++;
					}
				}
			}
			
			displayInformation("Finished.");
			setDisplayedProgress(100);
			// Setting stop ends the while loop after this single pass.
			stop = true;
			
			// Shown only when at least one move was reverted; the count covers lipids and proteins
			// together.
			if(intersectionCounter>0)
				JOptionPane.showMessageDialog(null, intersectionCounter+" Molecules could not be shifted due intersections.\nThe limits of the Y-Shift are +/-"+10000.0f, "Intersections", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public String getFullInformation()
	{
		return	"<html>"+
				"This algorithm shifts molecules in the Y-direction.<br>"+
				"Intra-, Extracellular Lipids or Proteins may be chosen<br>"+
				"and the Algorithm may check for other molecule or<br>"+
				"border intersections. Intersecting molecules are<br>"+
				"not shifted, if this option is activated.<br>"+
				"<br>"+
				"There are three presets to shift the molecules to the<br>"+
				"center, top or bottom. The center value is <br>"+
				"automatically set for the Y-Shift. This values are<br>"+
				"based only on the molecule types selected before!<br>"+
				"<br>"+
				"Hint 1: Please be aware that it may make sense to<br>"+
				"deactivate the proteins before computing the center<br>"+
				"of a protein containing lipid layer.<br>"+
				"<br>"+
				"Hint 2: This tool especially may make sense if you<br>"+
				"re-import a membrane which has been simulated<br>"+
				"outside of the MembraneEditor. For this purpose the<br>"+
				"intersection checking modes should be deactivated,<br>"+
				"because usually many re-imported molecules intersect.<br>"+
				"<br>"+
				"Author: Jane Doe<br>"+
				"Version: 1.1"+
				"</html>";
	}

	@Override
	public String getName()
	{
		return "Membrane Shifter Tool";
	}

	@Override
	public Component getRuntimeControlPanel()
	{
		// The tool offers no controls while it runs.
		return null;
	}

	@Override
	public String getShortInformation()
	{
		return "Changes the Y-Translation of molecule types. (Version 1.1)";
	}

	@Override
	public String getStringRepresentationOfSetupParameters()
	{
		// Reads the spinners directly, so buildAndShowGui must have created them; the flags show
		// the values from the last confirmed dialog.
		return "Shift values: \n"+
			   " Y "+membraneShiftValueSpinner.getValue().toString()+"\n"+
			   " X "+membraneXShiftValueSpinner.getValue().toString()+"\n"+
			   " Z "+membraneZShiftValueSpinner.getValue().toString()+"\n"+
   			   "Shift extracellular lipids: "+shiftExtraLipids+"\n"+
			   "Shift intracellular lipids: "+shiftIntraLipids+"\n"+
			   "Shift proteins: "+shiftProteins+"\n"+
			   "Check molecule intersections: "+checkMoleculeIntersections+"\n"+
			   "Check border intersections: "+checkBorderIntersections+"\n"+
			   "Selected Layer/Domain: "+userSelectedDomain+"/"+getCurrentLayerID();
	}

	@Override
	public boolean overrideExistingLipids()
	{
		return false;
	}

	@Override
	public void stopAlgorithm()
	{
		// If this is set before fillWithLipids starts, the whole pass is skipped; once a pass has
		// begun, the loop still finishes it.
		stop = true;
	}

	@Override
	public boolean supportsAbsoluteValues()
	{
		return true;
	}

	@Override
	public boolean supportsMicrodomains()
	{
		return true;
	}
}
