/*
 * Toolbar for a MoleculeEditor that forwards its clicks to the editor: Apply Current Profile, Save
 * Only and Exit each call one editor method. The profile combo calls setProfile with the chosen
 * name. setComboBoxData refills the combo without firing that call.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class MoleculeEditorToolbar extends JToolBar implements ActionListener
{
	private static final long serialVersionUID = 1L;
	
	JButton saveAsBtn;
	JButton applyBtn;
	JButton exitBtn;
	
	/**
	 * Holds the profile list, whose first entry is always "Default Profile"; it is not editable.
	 */
	JComboBox combo;
	
	private MoleculeEditor editor;
	
	public MoleculeEditorToolbar(MoleculeEditor moleculeEditor)
	{
		super();
		
		saveAsBtn = new JButton("Save Only");
		applyBtn = new JButton("Apply Current Profile");
		exitBtn = new JButton("Exit");
		
		combo = new JComboBox();
		
		editor = moleculeEditor;
		
		this.setFloatable(false);
		combo.setEditable(false);
		
		applyBtn.addActionListener(this);
		saveAsBtn.addActionListener(this);
		exitBtn.addActionListener(this);
		
		Font font = this.getFont().deriveFont(15f);
		Font font2 = this.getFont().deriveFont(12f);
		saveAsBtn.setFont(font2);
		applyBtn.setFont(font.deriveFont(Font.BOLD));
		combo.getEditor().getEditorComponent().setFont(font.deriveFont(Font.BOLD));
		exitBtn.setFont(font);
		
		this.addSeparator(new Dimension(5, 0));
		this.addSeparator();
		this.addSeparator(new Dimension(10, 0));
		this.add(applyBtn);
		this.addSeparator(new Dimension(10, 0));
		this.addSeparator();
		this.addSeparator(new Dimension(20, 0));
		
		JLabel label = new JLabel("Current Profile: ");
		label.setFont(font2);
		
		this.addSeparator(new Dimension(5, 0));
		this.add(label);
		this.add(combo);
		this.addSeparator(new Dimension(5, 0));
		this.addSeparator();
		this.addSeparator(new Dimension(10, 0));
		this.add(saveAsBtn);
		this.addSeparator(new Dimension(10, 0));
		this.addSeparator();
		// The empty panel takes up the spare toolbar width, pushing Exit toward the right end.
		this.add(new JPanel());
		this.addSeparator();
		this.addSeparator(new Dimension(5, 0));
		this.add(exitBtn);
		this.addSeparator(new Dimension(5, 0));
		this.addSeparator();
		
		this.addSeparator(new Dimension(5, 0));
		
		combo.setFont(combo.getFont().deriveFont(combo.getFont().getSize2D() + 2));
		
		// Equal preferred, minimum and maximum sizes hold the combo at 200 by 25 pixels.
		combo.setPreferredSize(new Dimension(200, 25));
		combo.setMaximumSize(new Dimension(200, 25));
		combo.setMinimumSize(new Dimension(200, 25));
		
		this.setBorder(BorderFactory.createEtchedBorder());
	}
	
	/**
	 * The listener is removed while the items are rebuilt, so clearing, adding and selecting do
	 * not call editor.setProfile. The match index is shifted by one for the default entry, e.g.
	 * data {"A","B"} with "B" selects index 2. With no match, the default entry is selected, and
	 * with duplicates the last match wins.
	 */
	public void setComboBoxData(String[] data, String selection)
	{
		// if selection is null, Default Profile will be selected
		
		combo.removeActionListener(this);
		
		combo.removeAllItems();
		combo.addItem("Default Profile");
		int selInd = 0;
		
		if(data != null)
		{
			for(int i = 0; i < data.length; i++)
			{
				combo.addItem(data[i]);
				
				if(data[i].equals(selection))
				{
					selInd = i + 1;
				}
			}
		}
		
		combo.setSelectedIndex(selInd);
		
		combo.addActionListener(this);
	}

	/**
	 * Save Only and Apply differ only in treatCurrent's second argument. The combo passes its
	 * selected text, which can be "Default Profile".
	 */
	public void actionPerformed(ActionEvent event)
	{
		if(event.getSource() == saveAsBtn)
		{
			editor.treatCurrent(true, false);
		}
		if(event.getSource() == applyBtn)
		{	
			editor.treatCurrent(true, true);
		}
		if(event.getSource() == combo)
		{
			editor.setProfile((String)combo.getSelectedItem());
		}
		if(event.getSource() == exitBtn)
		{
			editor.cancelCurrent();
		}
	}
	
}
