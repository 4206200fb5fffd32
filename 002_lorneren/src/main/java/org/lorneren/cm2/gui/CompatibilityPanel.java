/*
 * Shows one radio button per included compatibility entry, labelled with its application name, and
 * marks each with a green or a warning icon. update walks the buttons and passes each label to the
 * subclass's checkCompatibility. A null answer counts as compatible, and any other string becomes
 * the warning tooltip. getToolText is a helper a subclass can use for that answer: it looks the
 * entry up by name, compares the current export settings with the entry's requirements and returns
 * an HTML list of the mismatches, or null when there are none.
 */
package org.lorneren.cm2.gui;

import java.awt.Component;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.io.Compatibility;
import org.lorneren.cm2.misc.Cm2_IconDepot;

public abstract class CompatibilityPanel extends JPanel{

	private static final long serialVersionUID = 1L;
	/**
	 * Read once when the panel is built, so the buttons reflect the list as it stood then;
	 * getToolText reads the constant afresh on each call.
	 */
	Compatibility[] comps = CM2_CONSTANTS.IO.INCLUDED_COMPATIBILITIES;
	ImageIcon green = Cm2_IconDepot.getSpecifiedIcon("Generate_Green");
	ImageIcon warning = Cm2_IconDepot.getSpecifiedIcon("Warning");




	/**
	 * Every button starts with the green icon and no tooltip until update runs.
	 */
	public CompatibilityPanel(){

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		for(int i = 0; i < comps.length; i++){

			JRadioButton btn = new JRadioButton(comps[i].getApplicationName());
			btn.setFont(btn.getFont().deriveFont( btn.getFont().getSize2D() + 3f));
			btn.setFocusPainted(false);
			btn.setFocusable(false);
			btn.setFont(btn.getFont().deriveFont(9f));
			btn.setIconTextGap(5);
			btn.setIcon(green);

			this.add(btn);
		}

		// The glue is not a JRadioButton, so update skips it.
		this.add(Box.createHorizontalGlue());
	}




	/**
	 * Requires proper setting of CM2_CONSTANTS.IO.INCLUDED_COMPATIBILITIES
	 */
	public void update(){

		// Buttons are matched to entries only by their label text, which is the application name.
		for(int i = 0; i < this.getComponentCount(); i++){

			Component c = this.getComponent(i);

			if(! (c instanceof JRadioButton))
				continue;

			JRadioButton b = (JRadioButton) c;

			String tooltext = this.checkCompatibility(b.getText());

			if(tooltext == null){
				b.setIcon(green);
				b.setToolTipText("<html>" +b.getText() + " should work fine<br>with the current configuration</html>");
			}
			else{
				b.setIcon(warning);
				b.setToolTipText(tooltext);
			}

		}
	}

	/**
	 * Has to be implemented for each GUI individually
	 */
	public abstract String checkCompatibility(String name);

	/**
	 * Returns null when no entry has this name or when every checked setting agrees, which fits
	 * what update treats as compatible. Each requirement read from the entry may be null, meaning
	 * that setting is unconstrained and is skipped; non-null values are unboxed for comparison.
	 */
	public String getToolText(String name, int requiredAtomserials, int requiredChains, boolean caseSensitiveChainIds, boolean assignResSeqNumbers, boolean atomserials_All99999, boolean atomserials_RestartNumberingWith0, boolean adoptTitleSections, boolean swapYZ, int shiftXZ, int shiftY, boolean sortByType, boolean writeReverseParsingInfo){
		

		
		Compatibility c = null;

		for(int i = 0; i < CM2_CONSTANTS.IO.INCLUDED_COMPATIBILITIES.length; i++){
			if(CM2_CONSTANTS.IO.INCLUDED_COMPATIBILITIES[i].getApplicationName().equals(name)){
				c = CM2_CONSTANTS.IO.INCLUDED_COMPATIBILITIES[i];
				break;
			}
		}

		if(c == null){
			return null;
		}

		Vector<String> out = new Vector<String>();

		if(c.requiredAtomserials() != null){
			// For example, a required value of 1 against a current setting of 0 adds the
			// protein-only message; the message always describes the required value, not the
			// current one.
			if(requiredAtomserials != c.requiredAtomserials()){

				if(c.requiredAtomserials() == 0){
					out.add("Requires complete atom serials");
				}
				else if(c.requiredAtomserials() == 1){
					out.add("Requires protein-only atom serials");
				}
				else{
					out.add("Atom serials not allowed");
				}
			}
		}

		if(c.requiredChains() != null){
			if(requiredChains != c.requiredChains()){

				if(c.requiredChains() == 0){
					out.add("Requires complete chain-ID's");
				}
				else if(c.requiredChains() == 1){
					out.add("Requires protein-only chain-ID's");
				}
				else{
					out.add("Chain-ID's not allowed");
				}
			}
		}

		if(c.caseSensitiveChainIds() != null){
			if(caseSensitiveChainIds != c.caseSensitiveChainIds()){
				if(c.caseSensitiveChainIds()){
					out.add("Requires support of case-sensitive chain-ID's");
				}
				else{
					out.add("Case-sensitive chain-ID's not allowed");
				}
			}
		}

		if(c.assignResSeqNumbers() != null){
			if(assignResSeqNumbers != c.assignResSeqNumbers()){
				if(c.assignResSeqNumbers()){
					out.add("Requires sequential resSeq's for each molecule");
				}
				else{
					out.add("Overwriting of resSeq's forbidden");
				}
			}
		}

		// These overflow messages are only produced when the current atom-serial setting is 2. If
		// the entry wants All99999 false, the wording follows the entry's restart requirement and
		// falls back to starting over at 1 when that is null.
		if(c.atomserials_All99999()!= null){
			if(atomserials_All99999 != c.atomserials_All99999()){
				if(requiredAtomserials == 2){
					if(c.atomserials_All99999()){
						out.add("Requires all remaining atomserials to be 99999");
					}
					else{
						if(c.atomserials_RestartNumberingWith0() != null && c.atomserials_RestartNumberingWith0()){
							out.add("Requires counting of atomserials greater than 99999 to start over at 0");
						}
						else{
							out.add("Requires counting of atomserials greater than 99999 to start over at 1");
						}
					}
				}
			}
		}

		// Skips the restart message if the block above already added it.
		if(c.atomserials_RestartNumberingWith0()!= null){
			// Catches the case where All99999 agrees but the restart rule differs.
			if(atomserials_RestartNumberingWith0!= c.atomserials_RestartNumberingWith0()){
				if(requiredAtomserials == 2){
					if(c.atomserials_RestartNumberingWith0()){
						if(!out.contains("Requires counting of atomserials greater than 99999 to start over at 0"))
							out.add("Requires counting of atomserials greater than 99999 to start over at 0");
					}
					else{

						if(!out.contains("Requires counting of atomserials greater than 99999 to start over at 1"))
							out.add("Requires counting of atomserials greater than 99999 to start over at 1");
					}
				}
			}
		}

		if(c.adoptTitleSections() != null){
			if(adoptTitleSections != c.adoptTitleSections()){
				if(c.adoptTitleSections()){
					out.add("Adoption of title sections required");
				}
				else{
					out.add("Adoption of title sections may cause problems");
				}
			}
		}

		if(c.sortByType() != null){
			if(sortByType!= c.sortByType()){
				if(c.sortByType()){
					out.add("Requires to sort the molecules by their type");
				}
				else{
					out.add("Requires to sort the molecules by the membrane side");
				}
			}
		}

		if(c.writeReverseParsingInfo() != null){
			if(writeReverseParsingInfo!= c.writeReverseParsingInfo()){
				if(c.writeReverseParsingInfo()){
					out.add("Requires to enable reverse parsing");
				}
				else{
					out.add("Requires to disable reverse parsing");
				}
			}
		}

		if(c.swapYZ() != null){
			if(swapYZ != c.swapYZ()){
				if(c.swapYZ()){
					out.add("Requires to swap the Y and Z Axis");
				}
				else{
					out.add("Requires the original Y and Z Axis");
				}
			}
		}

		if(c.shiftXZ() != null){
			if(shiftXZ != c.shiftXZ()){

				if(c.shiftXZ() == 0){
					out.add("No further XZ-transformation allowed");
				}
				else if(c.shiftXZ() ==1){
					out.add("Requires XZ-transformation to physical center");
				}
				else{
					out.add("Requires XZ-transformation to the bottom");
				}
			}
		}

		if(c.shiftY() != null){
			if(shiftY != c.shiftY()){

				if(c.shiftY() == 0){
					out.add("No further Y-transformation allowed");
				}
				else if(c.shiftY() ==1){
					out.add("Requires Y-transformation to physical center");
				}
				else{
					out.add("Requires Y-transformation to the bottom");
				}
			}
		}


		// The remark is appended only when at least one mismatch was found, so it never makes a
		// compatible entry look incompatible.
		if(out.isEmpty()){
			return null;
		}
		else{


			if(c.remark() != null){
				out.add(c.remark());
			}

			String s = "";

			// Two messages A and B become "-A<br>-B<br>" inside the html wrapper.
			for(int i = 0; i < out.size(); i++){
				s += "-" + out.get(i) + "<br>";
			}

			return "<html>Possible incompatibilities:<br><br>" + s + "</html>";
		}
	}
}
