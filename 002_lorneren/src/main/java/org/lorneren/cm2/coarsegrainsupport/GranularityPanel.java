/*
 * Drives coarse-graining edits on a MoleculeEditor. Button clicks go to the editor's combine,
 * edit-members and recombine methods, and updateComponents reshapes labels, visibility and enabled
 * state from editor.currentlySelected and editor.particleExtending. The identifier path works in
 * three steps: askForInput opens a modal dialog and writes the entered values into the first
 * selected particle; actionPerformed copies those values onto every selected particle; it then
 * recolors all particles of the molecule that share the new ID.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Particle;
import org.lorneren.cm2.engine.DataPool;

//Panel for combining atoms into coarse grain particles and editing their identifiers
public class GranularityPanel extends ControlPanel implements ActionListener
{

	ControlPanel.TitledPanel tp1;
	ControlPanel.TitledPanel tp2;
	ControlPanel.TitledPanel tp3;
	
	/**
	 * Identifier display for a single selected particle; updateComponents casts its comp1 to comp3
	 * to JTextField and fills them, so they must be text fields when built with false.
	 */
	ParticlePropertiesPanel ppp;
	
	JButton combine;
	JButton restore;
	JButton editMembers;
	JButton editPropsBtn;
	JButton test;
	
	/**
	 * OK and Discard are shown only while editor.particleExtending is non-null, in place of
	 * editMembers and editPropsBtn; updateComponents switches the two pairs.
	 */
	JButton membersOkBtn;
	JButton membersCancelBtn;
	
	private static final long serialVersionUID = 1L;
	
	public GranularityPanel(MoleculeEditor editor)
	{
		super(editor);
		
		tp1 = new ControlPanel.TitledPanel("Selection");
		
		tp2 = new ControlPanel.TitledPanel("Identificators");
		
		tp3 = new ControlPanel.TitledPanel("");
		
		combine = new JButton("Combine to Particle");
		restore = new JButton("Suspend Particle");
		editMembers = new JButton("Extend / Reduce Members");
		editPropsBtn = new JButton("Edit Identifiers");
		test = new JButton("Test");
		
		membersOkBtn = new JButton("Ok");
		membersCancelBtn = new JButton("Discard");
		
		ppp = new ParticlePropertiesPanel(this.editor, false, null, null, null, null);
		// Pads ppp's second row at index 3 by comp1's width minus comp2, comp3, l3 and 30 pixels,
		// e.g. 200 - (60 + 60 + 20 + 30) = 30; a negative difference gives no positive padding.
		ppp.p2.add(Box.createHorizontalStrut(ppp.comp1.getPreferredSize().width - (ppp.comp2.getPreferredSize().width +
				ppp.comp3.getPreferredSize().width + ppp.l3.getPreferredSize().width + 30)), 3);
		
		this.headerTitle.setText("  Coarse Graining  ");
		this.headerText.setText("<html>This section enables you to modify the Granularity of the " +
				"molecule. Freely define Groups of Atoms and combine them into Coarse Grain-Particles.</html>");
		
		this.componentPanel.add(tp1);
		this.componentPanel.add(tp2);
		this.componentPanel.add(tp3);
		
		tp2.add(ppp, "Center");
		
		tp1.setLayout(new BoxLayout(tp1, BoxLayout.Y_AXIS));
		
		JPanel p1 = new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
		tp1.add(Box.createGlue());
		tp1.add(p1);
		tp1.add(Box.createGlue());
		p1.add(Box.createHorizontalGlue());
		p1.add(combine);
		p1.add(Box.createHorizontalStrut(5));
		p1.add(restore);
		p1.add(Box.createHorizontalGlue());
		
		tp3.setLayout(new BoxLayout(tp3, BoxLayout.Y_AXIS));
		
		JPanel p2 = new JPanel();
		p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
		tp3.add(Box.createGlue());
		tp3.add(p2);
		tp3.add(Box.createGlue());
		p2.add(Box.createHorizontalGlue());
		p2.add(editMembers);
		p2.add(Box.createHorizontalStrut(5));
		p2.add(editPropsBtn);
		// Both button pairs share one row; updateComponents makes only one pair visible at a time.
		p2.add(membersOkBtn);
		p2.add(Box.createHorizontalStrut(5));
		p2.add(membersCancelBtn);
		p2.add(Box.createHorizontalGlue());
		
		
		combine.addActionListener(this);
		restore.addActionListener(this);
		editMembers.addActionListener(this);
		test.addActionListener(this);
		editPropsBtn.addActionListener(this);
		membersOkBtn.addActionListener(this);
		membersCancelBtn.addActionListener(this);
		
		// logPanel is added after the three titled panels, so it sits below them.
		this.componentPanel.add(logPanel);
	}

	/**
	 * Dispatches on the identity of the event source, so each button must keep the same instance
	 * that was registered in the constructor.
	 */
	public void actionPerformed(ActionEvent event)
	{		
		// Both Combine and Suspend go to the same editor call.
		if(event.getSource() == combine || event.getSource() == restore)
		{
			editor.combineCurrentSelection();
		}
		
		else if(event.getSource() == editMembers)
		{	
			editor.editMembers();
		}
		else if(event.getSource() == editPropsBtn)
		{
			// editPropsBtn is only enabled when the first selected object is a Particle, but the
			// loop below casts every selected object, so all of them must be Particles.
			Particle p = (Particle) editor.currentlySelected.firstElement();
			
			// With several particles selected, the dialog starts with no values, so name and
			// element are derived from p's atoms; a single particle pre-fills its own current
			// values. A false return means the user cancelled, and nothing is changed.
			if(editor.currentlySelected.size() > 1)
			{
				if(!askForInput(p, null, null, null, null))
				{
					return;
				}
			}
			else
			{
				if(!askForInput(p, p.particleIdentifier, p.name, p.element, p.color))
				{
					return;
				}
			}
			
			// askForInput has already stored the trimmed input in p; these values are read back so
			// every other selected particle gets the same ID, name, element and color.
			String newID = p.particleIdentifier;
			Color newColor = p.color;
			String newName = p.name;
			String element = p.element;
			
			for(int i = 0; i < editor.currentlySelected.size(); i++)
			{
				Particle otherP = (Particle)editor.currentlySelected.get(i);
				otherP.particleIdentifier = newID;
				otherP.name = newName;
				otherP.element = element;
				otherP.color = newColor;
			}
			
			if(editor.currentlySelected.size() > 1)
			{
				this.log("Strings applied to all", 0);
			}
			else
			{
				this.log("Strings applied", 0);
			}
			
			// Clearing the selection makes updateSelection reset the buttons and fields before the
			// recoloring below.
			editor.currentlySelected.clear();
			editor.updateSelection();
			
			// Every particle of the molecule with the same ID, selected or not, takes p's color,
			// so one ID keeps one color across the molecule.
			for(int i = 0; i < editor.currentMolecule.currentCGParticles.size(); i++)
			{
				if(editor.currentMolecule.currentCGParticles.get(i).particleIdentifier.equals(p.particleIdentifier))
				{
					editor.currentMolecule.currentCGParticles.get(i).color = p.color;
				}
			}
			
			editor.currentMolecule.updateAtomColors();
			editor.setChanged(true);
			
			return;
		}
		else if(event.getSource() == membersOkBtn)
		{
			editor.recombineEditedMembers(true);
		}
		else if(event.getSource() == membersCancelBtn)
		{
			editor.recombineEditedMembers(false);
		}
	}
	
	
	/**
	 * Adds one count per atom element to any counts already in the table, e.g. atoms C, C, O give
	 * {C=2, O=1}; an atom with a null element would throw, because Hashtable rejects null keys.
	 */
	private void fillHash(Hashtable<String, Integer> hashSample, Atom_3D[] included)
	{
		for(int i = 0; i < included.length; i++)
		{
			if(!hashSample.containsKey(included[i].element))
			{
				hashSample.put(included[i].element, 1);
			}
			else
			{
				hashSample.put(included[i].element, hashSample.get(included[i].element) + 1);
			}
		}
	}
	
	/**
	 * Returns the key with the largest count, or null for an empty table. Because the test is >=,
	 * a tie goes to whichever tied key the enumeration yields last.
	 */
	private String getHighest(Hashtable<String, Integer> hash)
	{
		// get highest occuring element
		
		Enumeration<String> en = hash.keys();
		int max = -100000;
		String highest = null;
		while(en.hasMoreElements())
		{
			String key = en.nextElement();
			int n = hash.get(key);
			if(n >= max)
			{
				highest = key;
				max = n;
			}
		}
		return highest;
	}
	
	/**
	 * Has three modes: editing members (the editor has particleExtending set), nothing selected,
	 * and a selection classified only by the type of its first element. The member-edit mode
	 * returns before the identifier fields are cleared.
	 */
	void updateComponents()
	{
		if(editor.particleExtending != null)
		{
			// An empty selection while extending counts as Discard, and the method stops, leaving
			// the rebuilt state to recombineEditedMembers.
			if(editor.currentlySelected.isEmpty())
			{
				// if selection has been reduced to zero, treat as canceling extend operation
				
				editor.recombineEditedMembers(false);
				
				return;
			}
			
			membersOkBtn.setVisible(true);
			membersCancelBtn.setVisible(true);
			
			combine.setEnabled(false);
			restore.setEnabled(false);
			editMembers.setVisible(false);
			editPropsBtn.setVisible(false);
			
			return;
		}
		else
		{
			membersOkBtn.setVisible(false);
			membersCancelBtn.setVisible(false);
			
			editMembers.setVisible(true);
			editPropsBtn.setVisible(true);
		}
		
		((JTextField)ppp.comp1).setText(null);
		((JTextField)ppp.comp2).setText(null);
		((JTextField)ppp.comp3).setText(null);
		
		// With nothing selected, labels return to their defaults and every action is disabled.
		if(editor.currentlySelected.isEmpty())
		{
			combine.setText("Combine to Particle");
			restore.setText("Suspend Particle");
			
			combine.setEnabled(false);
			restore.setEnabled(false);
			editMembers.setEnabled(false);
			editPropsBtn.setEnabled(false);
			
			return;
		}
		else if(editor.currentlySelected.firstElement() instanceof Particle)
		{
			editPropsBtn.setEnabled(true);
			
			// With one particle selected, it can be suspended or have its members edited, and only
			// its non-empty ID, name and element are shown.
			if(editor.currentlySelected.size() < 2)
			{
				restore.setText("Suspend Particle");
				restore.setEnabled(true);
				combine.setEnabled(false);
				editMembers.setEnabled(true);
				
				String pID = ((Particle)editor.currentlySelected.firstElement()).particleIdentifier;
				if(pID != null && pID.length() > 0)
				{
					((JTextField)ppp.comp1).setText(pID);
				}
				if(editor.currentlySelected.firstElement().name != null && editor.currentlySelected.firstElement().name.length() > 0)
				{
					((JTextField)ppp.comp2).setText(editor.currentlySelected.firstElement().name);
				}
				if(editor.currentlySelected.firstElement().element != null && editor.currentlySelected.firstElement().element.length() > 0)
				{
					((JTextField)ppp.comp3).setText(editor.currentlySelected.firstElement().element);
				}
			}
			else 
			{
				// With several particles selected, the plural label is used, and member editing is
				// disabled because it works on one particle.
				restore.setText("Suspend Particles");
				restore.setEnabled(true);
				combine.setEnabled(false);
				editMembers.setEnabled(false);
			}
			
			return;	
		}
		else 
		{
			// The selection holds non-particles (atoms): one atom is wrapped into a particle, and
			// several are combined.
			editPropsBtn.setEnabled(false);
			
			if(editor.currentlySelected.size() < 2)
			{
				combine.setText("Wrap into Particle");
				restore.setEnabled(false);
				combine.setEnabled(true);
				editMembers.setEnabled(false);
				
				ppp.setEnabled(false);
			}
			else 
			{
				combine.setText("Combine to Particle");
				restore.setEnabled(false);
				combine.setEnabled(true);
				editMembers.setEnabled(false);
			}
			
			return;	
		}
	}
	
	/**
	 * Returns true only if all three fields are non-empty after the modal dialog closes. It then
	 * writes the trimmed ID, name and element, and the color button's foreground, into the
	 * particle. Cancel clears the fields, so it returns false. The window close box does nothing,
	 * so only Apply or Cancel can end the dialog.
	 */
	public boolean askForInput(final Particle particle, final String ID, String name, String element, final Color color)
	{
		final JDialog dia = new JDialog();
		JButton okBtn = new JButton("Apply");
		final JButton cancelBtn = new JButton("Cancel");
		JPanel p = new JPanel();
		p.add(okBtn);
		p.add(cancelBtn);
		
		dia.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		ParticlePropertiesPanel ppp = new ParticlePropertiesPanel(editor, true, ID, name, element, color);
		
		JPanel infoP = new JPanel();
		JLabel infoL = new JLabel("<html>Specify the three following fields of this Particle:<br>" +
	
		"<li><b><u>Particle ID:</u></b> An Identifier String for internal use only. Probably<br>" +
		"used by membrane-generating Algorithms in order to access further<br>" +
		"data of behavior (like force field parameters). Multiple Particles<br>" +
		"may have the same ID in order to be grouped into one class. Using<br>" +
		"an Element-Symbol here should make this Particle behave like Atoms<br>" +
		"of the refering Element </li><br>" +
		
		"<li><b><u>Atom Name  :</u></b> The Atom-Name of this Particle that will be written into<br>" +
		"the particular ATOM field in the final Pdb File</li><br>" +
		
		"<li><b><u>Element  :</u></b> The Element Symbol for this Particles Entry in the final <br>" +
		"Pdb File</li><br>" +
		
		"Those three fields are mandatory!<br><br>" +
		
	"</html>");
		infoP.add(infoL, BorderLayout.CENTER);
		ppp.add(infoP, 0);
		ppp.add(Box.createVerticalStrut(10), 8);
		
		// Built with true, the fields are editable combo boxes; input is read through their editor
		// text fields.
		final JTextField tf1 = (JTextField)((JComboBox)ppp.comp1).getEditor().getEditorComponent();
		final JTextField tf2 = (JTextField)((JComboBox)ppp.comp2).getEditor().getEditorComponent();
		final JTextField tf3 = (JTextField)((JComboBox)ppp.comp3).getEditor().getEditorComponent();
		
		final JButton cBtn = ppp.cBtn;
		
		ActionListener ac = new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if(event.getSource() == cancelBtn)
				{
					tf1.setText(null);
					tf2.setText(null);
					tf3.setText(null);
					
					dia.dispose();
				}
				else if(event.getSource() == okBtn)
				{
					dia.dispose();
				}
			}
		};
		
		// Apply is enabled only while all three fields hold text, and this is checked again on
		// each caret update in any field.
		CaretListener cl = new CaretListener()
		{
			public void caretUpdate(CaretEvent e)
			{
				if(tf1.getText() != null && tf1.getText().length() > 0 && 
						tf2.getText() != null && tf2.getText().length() > 0 && 
						tf3.getText() != null && tf3.getText().length() > 0)
				{
					okBtn.setEnabled(true);
				}
				else
				{
					okBtn.setEnabled(false);
				}
			}
		};
		
		okBtn.addActionListener(ac);
		cancelBtn.addActionListener(ac);
		
		tf1.addCaretListener(cl);
		tf2.addCaretListener(cl);
		tf3.addCaretListener(cl);
		
		// Apply starts disabled until the caret listener sees three filled fields.
		okBtn.setEnabled(false);
		
		dia.getContentPane().add(ppp, BorderLayout.CENTER);
		dia.getContentPane().add(p, BorderLayout.SOUTH);
		
		dia.pack();
		ppp.p2.add(Box.createHorizontalStrut(25), 0);
		
		dia.setLocationRelativeTo(this);
		// The dialog is made modal before it is shown, so the setVisible call below blocks this
		// method.
		dia.setModal(true);
		dia.toFront();
		
		// The combo lists are loaded before the fields are set, so the values written below end up
		// in the editors instead of an item picked while the lists were filled.
		String[] names = DataPool.AtomValues.getAllParticleIDsOfMembraneModelSorted();
		for(int i = 0; i < names.length; i++)
		{
			((JComboBox)ppp.comp1).addItem(names[i]);
		}
		names = DataPool.AtomValues.getAllAtomTypesOfMembraneModelSorted();
		for(int i = 0; i < names.length; i++)
		{
			((JComboBox)ppp.comp2).addItem(names[i]);
		}
		names = DataPool.AtomValues.getAllElementsOfMembraneModelSorted();
		for(int i = 0; i < names.length; i++)
		{
			((JComboBox)ppp.comp3).addItem(names[i]);
		}
		
		((JComboBox)ppp.comp1).setMaximumRowCount(((JComboBox)ppp.comp1).getMaximumRowCount() * 2);
		((JComboBox)ppp.comp2).setMaximumRowCount(((JComboBox)ppp.comp2).getMaximumRowCount() * 2);
		((JComboBox)ppp.comp3).setMaximumRowCount(((JComboBox)ppp.comp3).getMaximumRowCount() * 2);
		
		// Without a given name, the element that occurs most often among the particle's atoms is
		// used, e.g. C, C, C, O, O gives "C". With no atoms this is null, the field stays empty,
		// and Apply stays disabled until the user types a name.
		if(name != null)
		{
			tf2.setText(name);
		}
		else
		{
			// get most frequently occuring element
			
			Hashtable<String, Integer> hashSample = new Hashtable<String, Integer>();
			Atom_3D[] included = (Atom_3D[])particle.includedAtoms.toArray(new Atom_3D[0]);
			fillHash(hashSample, included);
			String key = getHighest(hashSample);
			
			tf2.setText(key);
			tf2.selectAll();
			tf1.requestFocus();
		}
		// The element is derived in the same way as the name, from the most frequent atom element.
		if(element != null)
		{
			tf3.setText(element);
		}
		else
		{
			// get most frequently occuring element
			
			Hashtable<String, Integer> hashSample = new Hashtable<String, Integer>();
			Atom_3D[] included = (Atom_3D[])particle.includedAtoms.toArray(new Atom_3D[0]);
			fillHash(hashSample, included);
			String key = getHighest(hashSample);
			
			tf3.setText(key);
			tf3.selectAll();
			tf1.requestFocus();
		}
		// The ID is never derived, so when none is passed the user must type one.
		if(ID != null)
		{
			tf1.setText(ID);
		}
		else
		{
			tf1.setText("");
		}
		
		if(editor.currentlySelected.size() > 1)
		{
			dia.setTitle("Assign ID's to all Selected");
		}
		else
		{
			dia.setTitle("Assing ID's to Selected");
		}
		
		dia.setVisible(true); // blocks until okBtn or cancelBtn pressed and dialog disposed
		
		// Cancel blanked the fields, so this branch is taken on cancel; Apply could only be
		// pressed with all three fields filled.
		if(tf1.getText() == null || tf1.getText().length() <= 0 || 
				tf2.getText() == null || tf2.getText().length() <= 0 || 
				tf3.getText() == null || tf3.getText().length() <= 0)
		{
			return false;
		}
		else
		{
			particle.particleIdentifier = tf1.getText().trim();
			particle.name = tf2.getText().trim();
			particle.element = tf3.getText().trim();
			// The color comes from the color button's foreground, which may differ from the color
			// passed in if the user changed it.
			particle.color = cBtn.getForeground();
			
			return true;
		}
	}
}
