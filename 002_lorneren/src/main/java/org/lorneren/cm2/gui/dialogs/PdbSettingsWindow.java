/*
 * Presents a non-resizable window for choosing how PDB output is written, and keeps those choices
 * in the static settings of DataPool. Construction builds three columns side by side. setUpButtons
 * then copies the current DataPool values into the radio buttons, check boxes and combo boxes
 * before the window is shown. Most controls are then wired to the compatibility panel, whose check
 * reads the live selections and passes them to getToolText as small integer codes and flags. Ok
 * writes every selection back into DataPool, refreshes the views when a membrane model exists and
 * disposes the window; Cancel disposes without writing anything.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.gui.CompatibilityPanel;
import org.lorneren.cm2.gui.HelpBtn;
import org.lorneren.cm2.misc.Cm2_IconDepot;

/**
 * This "options" window allows the user to modify the PDB settings of Lorneren
 * 
 * @structure One object of this class will project a frame to the world, that allows
 *            to define some settings for the pdb output. It will then modify the
 *            corresponding values in the data pool.
 */
public class PdbSettingsWindow extends JFrame implements ActionListener {
	
	private final static long serialVersionUID = 1L;
	
	/**
	 * Used at a single point: refreshing the views after Ok has stored new settings.
	 */
	private final Engine.MembraneOperations operations;
	
	// Buttons
	JButton ok = new JButton("Ok");
	/**
	 * Both buttons route to this window's actionPerformed, which tells them apart by comparing the
	 * event source by reference.
	 */
	JButton cancel = new JButton("Cancel");
	
	// Panels
	NumberingPanel npanel = new NumberingPanel();
	/**
	 * Created as field initializers ahead of cpanel, whose compatibility check reads controls of
	 * both panels through the enclosing window.
	 */
	TransformationsPanel tpanel = new TransformationsPanel();
	MyCompatibilityPanel cpanel = new MyCompatibilityPanel();
	
	/**
	 * Holds the atom serial and chain ID restrictions: three button groups of three radios each,
	 * plus the case sensitivity check box. The window reads and writes these controls directly by
	 * field name.
	 */
	private class NumberingPanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		// subcontrols
		
		// Restrictions
		JRadioButton radio1 = new JRadioButton();
		/**
		 * radio1 to radio3 choose the atom serial mode, which Ok stores as 0, 1 or 2 in that
		 * order.
		 */
		JRadioButton radio2 = new JRadioButton();
		JRadioButton radio3 = new JRadioButton();
		
		/**
		 * radio4 to radio6 choose the chain mode, which Ok stores as 0, 1 or 2 in that order.
		 */
		JRadioButton radio4 = new JRadioButton();
		JRadioButton radio5 = new JRadioButton();
		JRadioButton radio6 = new JRadioButton();
		JCheckBox check = new JCheckBox();		
		
		/**
		 * radio7 to radio9 choose how unnumbered atoms get serials. Ok stores radio7 as all99999
		 * and radio9 as restartNumberingWith0, so radio8 is the case where both flags are false.
		 */
		JRadioButton radio7 = new JRadioButton();
		JRadioButton radio8 = new JRadioButton();
		JRadioButton radio9 = new JRadioButton();
		
		
		JPanel restrictionsPanel = new JPanel();



		public NumberingPanel() {
			
			setLayout(new BoxLayout(NumberingPanel.this, BoxLayout.Y_AXIS));
			add(restrictionsPanel);
			
			restrictionsPanel.setLayout(new BoxLayout(restrictionsPanel, BoxLayout.Y_AXIS));
			
			// Each ButtonGroup keeps its three radios mutually exclusive; none of them is selected
			// until setUpButtons picks one.
			ButtonGroup bg = new ButtonGroup();
			bg.add(radio1);
			bg.add(radio2);
			bg.add(radio3);
			
			ButtonGroup bg2 = new ButtonGroup();
			bg2.add(radio4);
			bg2.add(radio5);
			bg2.add(radio6);
			
			ButtonGroup bg3 = new ButtonGroup();
			bg3.add(radio7);
			bg3.add(radio8);
			bg3.add(radio9);
			
			// Ties the unnumbered-serial choice to the serial mode. Only while radio3 is selected
			// can radio8 and radio9 be chosen; any other state forces radio7 and greys out the
			// other two.
			ActionListener al = new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (radio3.isSelected()) {
						radio8.setEnabled(true);
						radio9.setEnabled(true);
					}
					else {
						// Selecting radio7 deselects radio8 or radio9 through bg3, so a wrapping
						// choice made under radio3 does not stay selected after switching away
						// from it.
						radio7.setSelected(true);
						radio8.setEnabled(false);
						radio9.setEnabled(false);
					}
				}
			};
			
			// Also registered on the chain radios, where a click simply reapplies the state that
			// matches the current serial choice.
			radio1.addActionListener(al);
			radio2.addActionListener(al);
			radio3.addActionListener(al);
			radio4.addActionListener(al);
			radio5.addActionListener(al);
			radio6.addActionListener(al);
			
			// The outer title uses the panel font in bold, two points larger, to set it apart from
			// the plain titles of the sub-boxes.
			restrictionsPanel.setBorder(
					BorderFactory.createTitledBorder(
							null, "Manage Restrictions", TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION,
							getFont().deriveFont(
									Font.BOLD, getFont().getSize2D() + 2)));
			JPanel subj1 = new JPanel();
			JPanel subj2 = new JPanel();
			subj1.setLayout(new BoxLayout(subj1,BoxLayout.Y_AXIS));
			subj2.setLayout(new BoxLayout(subj2,BoxLayout.Y_AXIS));
			restrictionsPanel.add(subj1);
			restrictionsPanel.add(Box.createVerticalStrut(2));
			restrictionsPanel.add(subj2);
			subj1.setBorder(BorderFactory.createTitledBorder("Atom serial numbers"));
			subj2.setBorder(BorderFactory.createTitledBorder("Chain ID's"));
			
			// The explicit br tags fix the line breaks of this HTML label and so set the preferred
			// width of the whole column.
			JLabel sl1 = new JLabel("<html>In a pdb file, every atom entry must have a unique serial number. Those are required<br>" +
			"in order to associate the atom to other instances in the CONECT Section. Serials are<br>" +
			"located between column 7 and 11, what reduces their maximum value to 99999. This<br>" +
			"number will easily be exceeded in this application.<br>" +
			"If you allow to write more than 99998 atom entries into the file, those exceeding<br>" +
			"the limit will all have the serial number 99999, what makes it impossible to implement<br>" +
			"any CONECTS in the file, plus some readers might be incompatible with this case.<br>" +
			"Choose what atom entries should have consecutive serials and therefore what limits<br>" +
			"you will have when building your membrane</html>");
			
			radio1.setText("Serials for both PROTEIN and LIPID atoms. Complete CONECTs possible");
			radio2.setText("Serials only for PROTEIN atoms. CONECTs only for proteins");
			radio3.setText("No serials at all. No CONECTs");
			
			JLabel sl2 = new JLabel("<html>Each residue chain must have its unique identifier. This has to be a single<br>" +
			"alphabetical character that has its place in column 22. Therefore, the number<br>" +
			"of chains is limited to 26. If you activate case sensitive Chain ID's, this<br>" +
			"number is doubled to 52, but beware: Case sensitive chain ID's is an extended<br>" +
			"Standard and might not be compatible with older readers!<br>" +
			"Choose a restriction for this issue</html>");
			
			radio4.setText("Chains for both PROTEIN and LIPID atoms. Full secondary structure possible");
			radio5.setText("Chains only for PROTEIN atoms. Secondary structure only for proteins");
			radio6.setText("No Chains at all. No secondary structure possible");
			check.setText("Allow case sensitive Chain ID's");
			// The options are drawn in a brighter shade of the panel foreground, while the
			// explanatory labels keep the default colour.
			Color fg = getForeground().brighter();
			radio1.setForeground(fg);
			radio2.setForeground(fg);
			radio3.setForeground(fg);
			radio4.setForeground(fg);
			radio5.setForeground(fg);
			radio6.setForeground(fg);
			check.setForeground(fg);
			
			subj1.add(sl1);
			subj1.add(radio1);
			subj1.add(radio2);
			subj1.add(radio3);
			
			subj2.add(sl2);
			subj2.add(radio4);
			subj2.add(radio5);
			subj2.add(radio6);
			subj2.add(check);
			
			// Subselect 3
			JPanel subj3 = new JPanel();
			subj3.setLayout(new BoxLayout(subj3,BoxLayout.Y_AXIS));
			
			JLabel sl3 = new JLabel("<html>Serials of unnumbered ATOM entries:</html>");
			radio7.setText("Assign \"99999\" to all");
			radio8.setText("Number them from 1 to 99999, then start over again with 1");
			radio9.setText("Number them from 1 to 99999, then start over again with 0 (Gromacs only)");
			radio7.setForeground(fg);
			radio8.setForeground(fg);
			radio9.setForeground(fg);
			
			subj3.add(sl3);
			subj3.add(radio7);
			subj3.add(radio8);
			subj3.add(radio9);
			
			// The unnumbered-serial box is nested under the serial section because its radio8 and
			// radio9 are enabled only while radio3 is selected there.
			subj1.add(Box.createVerticalStrut(5));
			subj1.add(subj3);
			
			
		}
		
	}
	
	/**
	 * Holds the coordinate origin shifts, the remaining output switches and the two ResName combo
	 * boxes. Like NumberingPanel, it exposes its controls as fields that the window reads
	 * directly.
	 */
	private class TransformationsPanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		// subcontrols
		
		// Trafos
		JRadioButton radio1 = new JRadioButton("None");
		/**
		 * radio1 to radio3 map to shiftXZ 0, 1 and 2; radio4 to radio6 map to shiftY 0, 1 and 2.
		 */
		JRadioButton radio2 = new JRadioButton("To physical center");
		JRadioButton radio3 = new JRadioButton("To center by defined bounds");
		
		JRadioButton radio4 = new JRadioButton("None");
		JRadioButton radio5 = new JRadioButton("To physical center");
		JRadioButton radio6 = new JRadioButton("To the bottom (only positive y-values)");
		/**
		 * check holds swapYZ. check2 to check8 map in order to assignResSeqNumbers,
		 * adoptTitleSections, sortByType, reverseParsing, exportTopology, exportAPLVoro and
		 * saveOPMDummyLayersInPDB.
		 */
		JCheckBox check = new JCheckBox("Swap Y/Z axis");
		JCheckBox check2 = new JCheckBox("Assign sequential resSeq's for each molecule");
		JCheckBox check3 = new JCheckBox("Adopt title sections of other molecule members");
		JCheckBox check4 = new JCheckBox("Sort Molecules by Type, not by Membrane Side");
		JCheckBox check5 = new JCheckBox("Write additional information for reverse parsing");
		JCheckBox check6 = new JCheckBox("Write additional GROMACS topology files");
		JCheckBox check7 = new JCheckBox("Write additional APL@Voro config file");
		JCheckBox check8 = new JCheckBox("Write the OPM membrane layer dummy markers");
		
		/**
		 * The item index is the stored position: index 1 to 3 becomes position 1 to 3 and index 0
		 * becomes -1, so the item order must stay as it is.
		 */
		JComboBox comboDomainID2ResName = new JComboBox(new String[]{
				"     Do not write DomainID in ResName (Standard)",
				"     Write DomainID in ResName, start at 1st position",
				"     Write DomainID in ResName, start at 2nd position",
				"     Write DomainID in ResName, start at 3rd position"
		});
		JComboBox comboLayerID2ResName = new JComboBox(new String[]{
				"     Do not write LayerID in ResName (Standard)",
				"     Write LayerID in ResName, start at 1st position",
				"     Write LayerID in ResName, start at 2nd position",
				"     Write LayerID in ResName, start at 3rd position"
		});
		
		JPanel cpPanel = new JPanel();
		JPanel otherPanel = new JPanel();
		JPanel ppePanel = new JPanel();



		public TransformationsPanel() {
			
			setLayout(new BoxLayout(TransformationsPanel.this,BoxLayout.Y_AXIS));
			
			add(cpPanel);
			add(Box.createVerticalStrut(8));
			add(otherPanel);
			add(Box.createVerticalStrut(8));
			add(ppePanel);
			// The trailing glue absorbs extra height, so the three sections stay packed at the top
			// when this column is shorter than its neighbours.
			add(Box.createVerticalGlue());
			
			cpPanel.setLayout(new BoxLayout(cpPanel,BoxLayout.Y_AXIS));
			otherPanel.setLayout(new BoxLayout(otherPanel,BoxLayout.Y_AXIS));
			ppePanel.setLayout(new BoxLayout(ppePanel,BoxLayout.Y_AXIS));
			
			ButtonGroup bg = new ButtonGroup();
			bg.add(radio1);
			bg.add(radio2);
			bg.add(radio3);
			
			ButtonGroup bg2 = new ButtonGroup();
			bg2.add(radio4);
			bg2.add(radio5);
			bg2.add(radio6);
			
			cpPanel.setBorder(
					BorderFactory.createTitledBorder(
							null, "Origin of Coordinates", TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION,
							getFont().deriveFont(
									Font.BOLD, getFont().getSize2D() + 2)));
			
			otherPanel.setBorder(
					BorderFactory.createTitledBorder(
							null, "Other Options", TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION,
							getFont().deriveFont(
									Font.BOLD, getFont().getSize2D() + 2)));
			
			ppePanel.setBorder(
					BorderFactory.createTitledBorder(
							null, "Protein Placement Expansion", TitledBorder.DEFAULT_JUSTIFICATION,
							TitledBorder.DEFAULT_POSITION,
							getFont().deriveFont(
									Font.BOLD, getFont().getSize2D() + 2)));
			
			JPanel subj1 = new JPanel();
			JPanel subj2 = new JPanel();
			
			subj1.setLayout(new BoxLayout(subj1,BoxLayout.Y_AXIS));
			subj2.setLayout(new BoxLayout(subj2,BoxLayout.Y_AXIS));
			
			cpPanel.add(subj1);
			cpPanel.add(subj2);
			
			subj1.setBorder(BorderFactory.createTitledBorder("Planar Shifting"));
			subj2.setBorder(BorderFactory.createTitledBorder("Height Shifting"));
			
			JLabel sl1 = new JLabel("<html>Define the shifting of the center on the XZ plane</html>");
			JLabel sl2 = new JLabel("<html>Define the shifting of the center on the Y Axis</html>");
			
			Color fg = getForeground().brighter();
			
			radio1.setForeground(fg);
			radio2.setForeground(fg);
			radio3.setForeground(fg);
			radio4.setForeground(fg);
			radio5.setForeground(fg);
			radio6.setForeground(fg);
			
			check.setForeground(fg);
			check2.setForeground(fg);
			check3.setForeground(fg);
			check4.setForeground(fg);
			check5.setForeground(fg);
			check6.setForeground(fg);
			check7.setForeground(fg);
			check8.setForeground(fg);
			
			// BoxLayout stretches a child up to its maximum size, so fixing minimum and maximum at
			// 301 by 20 keeps the combo boxes from growing to the column's width.
			Dimension comboDim = new Dimension(301,20);
			
			comboDomainID2ResName.setForeground(fg);
			comboDomainID2ResName.setLayout(new BoxLayout(comboDomainID2ResName, BoxLayout.Y_AXIS));
			comboDomainID2ResName.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			comboDomainID2ResName.setSize(comboDim);
			comboDomainID2ResName.setMinimumSize(comboDim);
			comboDomainID2ResName.setMaximumSize(comboDim);
			
			comboLayerID2ResName.setForeground(fg);
			comboLayerID2ResName.setLayout(new BoxLayout(comboLayerID2ResName, BoxLayout.Y_AXIS));
			comboLayerID2ResName.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			comboLayerID2ResName.setSize(comboDim);
			comboLayerID2ResName.setMinimumSize(comboDim);
			comboLayerID2ResName.setMaximumSize(comboDim);
			
			subj1.add(sl1);
			subj1.add(radio1);
			subj1.add(radio2);
			subj1.add(radio3);
			
			subj2.add(sl2);
			subj2.add(radio4);
			subj2.add(radio5);
			subj2.add(radio6);
			
			JPanel subj3 = new JPanel();
			JPanel subj4 = new JPanel();
			JPanel subj5 = new JPanel();
			JPanel subj6 = new JPanel();
			JPanel subj7 = new JPanel();
			JPanel subj8 = new JPanel();
			
			subj3.setLayout(new BoxLayout(subj3,BoxLayout.Y_AXIS));
			subj4.setLayout(new BoxLayout(subj4,BoxLayout.Y_AXIS));
			subj5.setLayout(new BoxLayout(subj5,BoxLayout.Y_AXIS));
			subj6.setLayout(new BoxLayout(subj6,BoxLayout.Y_AXIS));
			subj7.setLayout(new BoxLayout(subj7,BoxLayout.Y_AXIS));
			subj8.setLayout(new BoxLayout(subj8,BoxLayout.Y_AXIS));
			
			otherPanel.add(Box.createVerticalStrut(5));
			otherPanel.add(subj3);
			otherPanel.add(Box.createVerticalStrut(5));
			otherPanel.add(subj4);
			otherPanel.add(Box.createVerticalStrut(5));
			otherPanel.add(subj5);
			otherPanel.add(Box.createVerticalStrut(5));
			otherPanel.add(subj6);
			otherPanel.add(Box.createVerticalStrut(5));
			otherPanel.add(subj7);
			otherPanel.add(Box.createVerticalStrut(5));
			
			ppePanel.add(Box.createVerticalStrut(5));
			ppePanel.add(subj8);
			ppePanel.add(Box.createVerticalStrut(5));
			
			// Each option sits in its own vertical box followed by glue; subj7 collects the export
			// options and both combo boxes in one stack.
			subj3.add(check);
			subj3.add(Box.createHorizontalGlue());
			subj4.add(check2);
			subj4.add(Box.createHorizontalGlue());
			subj5.add(check3);
			subj5.add(Box.createHorizontalGlue());
			subj6.add(check4);
			subj6.add(Box.createHorizontalGlue());
			subj7.add(check5);
			subj7.add(Box.createHorizontalGlue());
			subj7.add(check6);
			subj7.add(Box.createHorizontalGlue());
			subj7.add(check7);
			subj7.add(Box.createHorizontalGlue());
			subj7.add(comboDomainID2ResName);
			subj7.add(Box.createHorizontalGlue());
			subj7.add(comboLayerID2ResName);
			subj7.add(Box.createHorizontalGlue());
			
			subj8.add(check8);
			subj8.add(Box.createHorizontalGlue());
		}
		
	}
	
	/**
	 * Links the two option panels to the compatibility list. It is registered as a listener on
	 * most of their controls and recomputes the list through update whenever one of them fires.
	 */
	private class MyCompatibilityPanel extends CompatibilityPanel implements ActionListener {
		
		private final static long serialVersionUID = 1L;
		
		public MyCompatibilityPanel () {
			super();
		}
		
		/**
		 * Any registered control change triggers a full update of the compatibility entries.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			update();
		}
		
		/**
		 * Translates the live selections into the same codes that Ok writes to DataPool and hands
		 * them, with the given name, to getToolText. The tool text therefore reflects the settings
		 * that pressing Ok would store.
		 */
		@Override
		public String checkCompatibility(String name) {
			
			// as stays 0 when neither radio2 nor radio3 is selected, which covers radio1. For
			// example, radio3 gives 2, matching atomserials 2.
			int as = 0;
			if (npanel.radio2.isSelected()) {
				as = 1;
			}
			else if (npanel.radio3.isSelected()) {
				as = 2;
			}
			
			// cid follows the same pattern for the chain radios and matches the stored chains
			// value.
			int cid = 0;
			if (npanel.radio5.isSelected()) {
				cid = 1;
			}
			else if (npanel.radio6.isSelected()) {
				cid = 2;
			}
			
			// sXZ and sY mirror shiftXZ and shiftY with the same 0, 1, 2 encoding.
			int sXZ = 0;
			if (tpanel.radio2.isSelected()) {
				sXZ = 1;
			}
			else if (tpanel.radio3.isSelected()) {
				sXZ = 2;
			}
			
			int sY = 0;
			if (tpanel.radio5.isSelected()) {
				sY = 1;
			}
			else if (tpanel.radio6.isSelected()) {
				sY = 2;
			}
			
			// npanel.radio7 and radio9 stand in for all99999 and restartNumberingWith0. check6,
			// check7, check8 and both combo boxes are not passed to getToolText.
			return getToolText(name, as, cid, npanel.check.isSelected(), tpanel.check2.isSelected(), npanel.radio7.isSelected(), npanel.radio9.isSelected(),
						tpanel.check3.isSelected(), tpanel.check.isSelected(), sXZ, sY, tpanel.check4.isSelected(), tpanel.check5.isSelected());
		}
		
	}
	
	/**
	 * Builds and shows the settings window
	 * 
	 * @param membraneOperations used to refresh the views after the settings were applied
	 */
	public PdbSettingsWindow(Engine.MembraneOperations membraneOperations) {
		// The field initializers have already built the three panels by this point. The
		// constructor lays them out, loads the stored settings, shows the window and only then
		// attaches the compatibility listeners.
		super();
		operations = membraneOperations;
		
		// ActionListeners
		ok.addActionListener(PdbSettingsWindow.this);
		cancel.addActionListener(PdbSettingsWindow.this);
		
		// center places the numbering column, the transformation column and the compatibility
		// column side by side.
		JPanel center = new JPanel();
		JPanel bar = new JPanel();
		center.setLayout(new BoxLayout(center,BoxLayout.X_AXIS));
		
		// Right top panel
		JPanel rightone = new JPanel();
		rightone.setLayout(new BoxLayout(rightone,BoxLayout.Y_AXIS));
		rightone.setBorder(
				BorderFactory.createTitledBorder(
						null, "Compatibility", TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION,
						rightone.getFont().deriveFont(
								Font.BOLD, rightone.getFont().getSize2D() + 2)));
		JLabel clabel = new JLabel("<html>A list of known pdb-viewers/tools<br>" +
		"and their compatibilities with the<br>" +
		"current settings.<br>" +
		"<br>" +
		"Roll over an entry for details</html>");
		rightone.add(Box.createVerticalStrut(4));
		rightone.add(clabel);
		rightone.add(Box.createVerticalStrut(10));
		rightone.add(cpanel);
		rightone.add(Box.createVerticalGlue());
		
		center.add(npanel);
		center.add(tpanel);
		center.add(rightone);
		
		
		JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
		JLabel hlabel = new JLabel(" Options concerning the contents of the output file", SwingConstants.LEADING);
		hlabel.setFont(new Font("Serif", Font.PLAIN, 18));
		header.add(hlabel);
		header.add(Box.createHorizontalGlue());
		// The vertical strut keeps the header row at least 40 pixels tall whatever the label size.
		header.add(Box.createVerticalStrut(40));
		
		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main,BoxLayout.Y_AXIS));
		// main uses BoxLayout, which stacks header, center and bar in the order they are added;
		// the BorderLayout constants passed along do not position them.
		main.add(header,BorderLayout.NORTH);
		main.add(center,BorderLayout.CENTER);
		main.add(bar,BorderLayout.SOUTH);
		
		// Scroll bars appear only if the viewport is smaller than the content; pack below sizes
		// the window to fit it.
		JScrollPane scrollMain = new JScrollPane(main);
        scrollMain.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollMain.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        getContentPane().add(scrollMain);
		
		// bar is filled after being added to main; this works because the layout is computed
		// later, at pack.
		bar.setLayout(new BoxLayout(bar,BoxLayout.X_AXIS));
		bar.add(Box.createHorizontalGlue());
		bar.add(ok);
		bar.add(Box.createHorizontalStrut(10));
		bar.add(cancel);
		bar.add(Box.createHorizontalGlue());
		
		// Help button
		HelpBtn hb = new HelpBtn(this);
		// The help button sits to the right of the centred Ok and Cancel pair, after the second
		// glue.
		bar.add(hb);
		
		bar.add(Box.createHorizontalStrut(5));
		
		// Modify buttons due to pre-selections
		setUpButtons();
		
		setTitle("PDB Output Settings");
		setIconImage(Cm2_IconDepot.getSpecifiedIcon("Toolbar_PDBSettings").getImage());
		// pack must come after all additions so that the frame takes the preferred size of the
		// finished layout.
		pack();
		setLocationByPlatform(true);
		
		// Disable resizing
		setResizable(false);
		
		// setVisible is called from the constructor, so creating the object is enough to open the
		// window.
		setVisible(true);
		
		// A focus request succeeds only once the window is displayable, hence it comes after
		// setVisible.
		ok.requestFocusInWindow();
		
		// The compatibility listeners are attached after setUpButtons, so the doClick calls made
		// while loading stored values do not trigger updates. The single update at the end brings
		// the list in line with the loaded state instead.
		npanel.check.addActionListener(cpanel);
		npanel.radio1.addActionListener(cpanel);
		npanel.radio2.addActionListener(cpanel);
		npanel.radio3.addActionListener(cpanel);
		npanel.radio4.addActionListener(cpanel);
		npanel.radio5.addActionListener(cpanel);
		npanel.radio6.addActionListener(cpanel);		
		npanel.radio7.addActionListener(cpanel);
		npanel.radio8.addActionListener(cpanel);
		npanel.radio9.addActionListener(cpanel);		
		
		// check6, check7 and the two combo boxes get no compatibility listener.
		tpanel.check.addActionListener(cpanel);
		tpanel.check2.addActionListener(cpanel);
		tpanel.check3.addActionListener(cpanel);
		tpanel.check4.addActionListener(cpanel);
		tpanel.check5.addActionListener(cpanel);
		tpanel.check8.addActionListener(cpanel);
		tpanel.radio1.addActionListener(cpanel);
		tpanel.radio2.addActionListener(cpanel);
		tpanel.radio3.addActionListener(cpanel);
		tpanel.radio4.addActionListener(cpanel);
		tpanel.radio5.addActionListener(cpanel);
		tpanel.radio6.addActionListener(cpanel);
		
		cpanel.update();
	}
	
	/**
	 * Method is triggered when the user hits any button
	 * @param event
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Only the Ok and Cancel sources are handled; an event from any other source does nothing.
		if(event.getSource() == ok) {
			
			// Warn if DomainID equals LayerID at the same position
			if (tpanel.comboDomainID2ResName.getSelectedIndex() == tpanel.comboLayerID2ResName.getSelectedIndex() && tpanel.comboLayerID2ResName.getSelectedIndex() > 0) {
				// This warning is skipped when both combos are at index 0, since then neither ID
				// is written. showOptionDialog returns the index of the chosen option: 0 for the
				// first string, 1 for the second, and CLOSED_OPTION (-1) if the dialog is closed.
				int val = JOptionPane.showOptionDialog(null, "The position of the DomainID and the LayerID in the ResName record match!\n\n" +
                         "Do you really think this makes sense?\n\n" +
                         "IIt might me better to select only one option and to deactivate the other one or to change one position.\n" +
                         "Remember: in case you are using only a single layer and no domains you should deactivate both options!",
                         "DomainID and LayerID match",  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                         new String[]{"Yes, I know what I am doing!","Stop, let me fix this!"}, null);

				// OK_OPTION is 0, so only the first answer continues. For example, with both
				// combos at index 2 the user picks the second option, val is 1, and the method
				// returns with the window still open and nothing stored.
				if (val != JOptionPane.OK_OPTION) {
					return;
				}
			}
			
			// adaption of data pool values
			// Chisel the complicated radio-net
			if (npanel.radio1.isSelected()) {
				// Nothing reaches DataPool before the warning check above, so backing out of the
				// dialog leaves every stored value untouched. setUpButtons always selects one
				// radio of this group, so the else branch below stands for radio3.
				DataPool.LimitationSettings.atomserials = 0;
			}
			else if (npanel.radio2.isSelected()) {
				DataPool.LimitationSettings.atomserials = 1;
			}
			else {
				DataPool.LimitationSettings.atomserials = 2;
			}
			
			if (npanel.radio4.isSelected()) {
				// The chain mode uses the same 0, 1, 2 encoding, with radio6 as the else branch.
				DataPool.LimitationSettings.chains = 0;
			}
			else if (npanel.radio5.isSelected()) {
				DataPool.LimitationSettings.chains = 1;
			}
			else {
				DataPool.LimitationSettings.chains = 2;
			}
			
			// These flags are copied one to one from their check boxes.
			DataPool.LimitationSettings.caseSensitiveChainIds = npanel.check.isSelected();
			DataPool.LimitationSettings.assignResSeqNumbers = tpanel.check2.isSelected();
			DataPool.LimitationSettings.adoptTitleSections = tpanel.check3.isSelected();
			DataPool.CoordinateTransformationSettings.sortByType = tpanel.check4.isSelected();
			DataPool.LimitationSettings.reverseParsing = tpanel.check5.isSelected();
			DataPool.LimitationSettings.exportTopology = tpanel.check6.isSelected();
			DataPool.LimitationSettings.exportAPLVoro = tpanel.check7.isSelected();
			DataPool.PPESettings.saveOPMDummyLayersInPDB = tpanel.check8.isSelected();
			
			// Both flags come from the same button group, so at most one of them is true; radio8
			// leaves both false.
			DataPool.LimitationSettings.all99999 = npanel.radio7.isSelected();
			DataPool.LimitationSettings.restartNumberingWith0 = npanel.radio9.isSelected();
			
			// Index 0, or -1 when nothing is selected, falls through to -1; only the three
			// positional items produce a position.
			if (tpanel.comboDomainID2ResName.getSelectedIndex() == 1) {
				DataPool.LimitationSettings.domainID2ResNameAtPosition = 1;
			}
			else if (tpanel.comboDomainID2ResName.getSelectedIndex() == 2) {
				DataPool.LimitationSettings.domainID2ResNameAtPosition = 2;
			}
			else if (tpanel.comboDomainID2ResName.getSelectedIndex() == 3) {
				DataPool.LimitationSettings.domainID2ResNameAtPosition = 3;
			}
			else {
				DataPool.LimitationSettings.domainID2ResNameAtPosition = -1;
			}
			
			// Same mapping as the DomainID combo box above.
			if (tpanel.comboLayerID2ResName.getSelectedIndex() == 1) {
				DataPool.LimitationSettings.layerID2ResNameAtPosition = 1;
			}
			else if (tpanel.comboLayerID2ResName.getSelectedIndex() == 2) {
				DataPool.LimitationSettings.layerID2ResNameAtPosition = 2;
			}
			else if (tpanel.comboLayerID2ResName.getSelectedIndex() == 3) {
				DataPool.LimitationSettings.layerID2ResNameAtPosition = 3;
			}
			else {
				DataPool.LimitationSettings.layerID2ResNameAtPosition = -1;
			}
			
			// The transformation radios use the same 0, 1, 2 encoding as the restriction settings.
			if (tpanel.radio1.isSelected()) {
				DataPool.CoordinateTransformationSettings.shiftXZ = 0;
			}
			else if (tpanel.radio2.isSelected()) {
				DataPool.CoordinateTransformationSettings.shiftXZ = 1;
			}
			else {
				DataPool.CoordinateTransformationSettings.shiftXZ = 2;
			}
			
			if (tpanel.radio4.isSelected()) {
				DataPool.CoordinateTransformationSettings.shiftY = 0;
			}
			else if (tpanel.radio5.isSelected()) {
				DataPool.CoordinateTransformationSettings.shiftY = 1;
			}
			else {
				DataPool.CoordinateTransformationSettings.shiftY = 2;
			}
			
			DataPool.CoordinateTransformationSettings.swapYZ = tpanel.check.isSelected();
			
			// Update views if membrane model is present
			if (DataPool.getMembraneModel() != null) {
				// Views are refreshed only when a membrane model exists; with no model loaded, the
				// new settings stay in DataPool.
				operations.refreshViews(false, true, false, false, false, false, true);
			}
			
			// Closes the window; through the override below, this also requests a garbage
			// collection.
			dispose();
		}
		// A separate if rather than an else if; the source cannot equal both buttons, so at most
		// one branch runs.
		if (event.getSource() == cancel) {
			// Close this window
			dispose();
		}
	}
	
	/**
	 * Copies the stored DataPool values into the controls. Values outside the known codes fall to
	 * the last radio of a group, or to index 0 of a combo box. The serial radios are set with
	 * doClick so that the numbering listener runs and enables or disables radio8 and radio9 before
	 * the unnumbered-serial choice is restored.
	 */
	public void setUpButtons() {
		
		// two-selection-double-radio-net
		if (DataPool.LimitationSettings.chains == 0) {
			npanel.radio4.setSelected(true);
		}
		else if (DataPool.LimitationSettings.chains == 1) {
			npanel.radio5.setSelected(true);
		}
		else {
			npanel.radio6.setSelected(true);
		}
		
		if (DataPool.LimitationSettings.caseSensitiveChainIds) {
			// The check box is only ever switched on here; when the stored flag is false it keeps
			// its current state, which is unselected in a fresh window.
			npanel.check.setSelected(true);
		}
		
		if (DataPool.LimitationSettings.atomserials == 0) {
			// doClick selects the radio and fires its action listeners. For radio3 the numbering
			// listener enables radio8 and radio9; for the other radios it forces radio7 and
			// disables them.
			npanel.radio1.doClick();
		}
		else if (DataPool.LimitationSettings.atomserials == 1) {
			npanel.radio2.doClick();
		}
		else {
			npanel.radio3.doClick();
		}
		
		if (DataPool.LimitationSettings.all99999) {
			// This runs after the doClick above, so the stored choice replaces the radio7 default
			// that the listener may have set. Example: atomserials 2 with restartNumberingWith0
			// true enables radio8 and radio9, then selects radio9.
			npanel.radio7.setSelected(true);
		}
		else {
			if (DataPool.LimitationSettings.restartNumberingWith0) {
				// Inside bg3 a setSelected(false) call does not deselect anything; the selection
				// changes through the setSelected(true) on the other radio.
				npanel.radio8.setSelected(false);
				npanel.radio9.setSelected(true);
			}
			else {
				npanel.radio8.setSelected(true);
				npanel.radio9.setSelected(false);
			}
		}
		
		
		// setSelected fires no action event, so no action listener runs for these boxes.
		tpanel.check2.setSelected(DataPool.LimitationSettings.assignResSeqNumbers);
		tpanel.check3.setSelected(DataPool.LimitationSettings.adoptTitleSections);
		tpanel.check4.setSelected(DataPool.CoordinateTransformationSettings.sortByType);
		
		if (DataPool.LimitationSettings.reverseParsing) {
			// Clearing the box first makes doClick always end in the selected state and fire an
			// action event. The box is touched only when the stored flag is true; otherwise it
			// keeps its current state.
			tpanel.check5.setSelected(false);
			tpanel.check5.doClick();
		}
		
		tpanel.check6.setSelected(DataPool.LimitationSettings.exportTopology);
		tpanel.check7.setSelected(DataPool.LimitationSettings.exportAPLVoro);
		
		if (DataPool.CoordinateTransformationSettings.shiftXZ == 0) {
			// Stored shift codes 0 and 1 select the first two radios; any other value selects the
			// third.
			tpanel.radio1.setSelected(true);
		}
		else if (DataPool.CoordinateTransformationSettings.shiftXZ == 1) {
			tpanel.radio2.setSelected(true);
		}
		else {
			tpanel.radio3.setSelected(true);
		}
		
		if (DataPool.CoordinateTransformationSettings.shiftY == 0) {
			tpanel.radio4.setSelected(true);
		}
		else if (DataPool.CoordinateTransformationSettings.shiftY == 1) {
			tpanel.radio5.setSelected(true);
		}
		else {
			tpanel.radio6.setSelected(true);
		}
		
		tpanel.check.setSelected(DataPool.CoordinateTransformationSettings.swapYZ);
		tpanel.check8.setSelected(DataPool.PPESettings.saveOPMDummyLayersInPDB);
		
		if (DataPool.LimitationSettings.domainID2ResNameAtPosition == 1) {
			// Stored positions 1 to 3 select the same index; -1 or any other value selects index
			// 0, the standard item.
			tpanel.comboDomainID2ResName.setSelectedIndex(1);
		}
		else if (DataPool.LimitationSettings.domainID2ResNameAtPosition == 2) {
			tpanel.comboDomainID2ResName.setSelectedIndex(2);
		}
		else if (DataPool.LimitationSettings.domainID2ResNameAtPosition == 3) {
			tpanel.comboDomainID2ResName.setSelectedIndex(3);
		}
		else {
			tpanel.comboDomainID2ResName.setSelectedIndex(0);
		}
		
		if (DataPool.LimitationSettings.layerID2ResNameAtPosition == 1) {
			tpanel.comboLayerID2ResName.setSelectedIndex(1);
		}
		else if (DataPool.LimitationSettings.layerID2ResNameAtPosition == 2) {
			tpanel.comboLayerID2ResName.setSelectedIndex(2);
		}
		else if (DataPool.LimitationSettings.layerID2ResNameAtPosition == 3) {
			tpanel.comboLayerID2ResName.setSelectedIndex(3);
		}
		else {
			tpanel.comboLayerID2ResName.setSelectedIndex(0);
		}
	}
	
	@Override
	public void dispose() {
		// Releases the frame's native resources first, then asks the JVM for a collection;
		// System.gc is only a request, which the JVM may ignore.
		super.dispose();
		
		System.gc();
	}
}
