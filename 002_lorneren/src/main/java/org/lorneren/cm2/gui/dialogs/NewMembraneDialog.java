/*
 * A modal dialog for editing a MembraneModel's header, code and X/Z size, writing the values back
 * to the model only when Create is pressed. popUp builds and shows the dialog, and blocks until it
 * is disposed. actionPerformed handles both buttons and sets the shared field out to APPROVE only
 * on Create. So popUp returns CANCEL after Cancel or after the window is closed. The header and
 * code fields use LimitedDocument, which uppercases typed text and caps its length.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.MembraneModel;

public class NewMembraneDialog extends JDialog implements ActionListener
{
  public static final int APPROVE = 1 ;
  public static final int CANCEL = 2 ;
  
  /**
   * Starts as CANCEL so that closing the window from its frame, which never reaches
   * actionPerformed, reports a cancel.
   */
  private int out = CANCEL;
  
  private JButton cancelBtn, okBtn;
  private JPanel buttonbar;
  private JTextField tf1, tf2;
  private JPanel header1, header2;
  private JLabel lx, lz;
  private JSpinner tfx, tfz;
  private JPanel ground1, ground2, groundxz;
  private JLabel h1, h2;
  
  private final MembraneModel model;


  public NewMembraneDialog(MembraneModel model)
  {
    this.model = model;
  }
  
  /**
   * Builds fresh components on every call and returns APPROVE or CANCEL once the modal dialog is
   * disposed.
   */
  public int popUp()
  {
    setTitle ("Create a new Membrane...");  
    tf1 = new JTextField();
    tf2 = new JTextField();
    tfx = new JSpinner();
    tfz = new JSpinner();
    lx = new JLabel("X");
    lz = new JLabel("  Z");
    ground1= new JPanel(); //the panel where the textfield will be put
    ground2= new JPanel(); //the panel where the textfield will be put
    groundxz= new JPanel(); //the panel where the spinners will be put
    buttonbar = new JPanel();
    header1 = new JPanel();
    header2 = new JPanel();
    
    // Each spinner allows whole numbers from 20 to 10000 in steps of 1, starting at 20 until the
    // model's size is applied below.
    tfx.setModel(new SpinnerNumberModel (20,20,10000,1));
    tfz.setModel(new SpinnerNumberModel (20,20,10000,1));
    
    h1 = new JLabel("Create a new Membrane Model     ",SwingConstants.LEADING);
    h2 = new JLabel("<html>Enter a Pdb-Code, a Header and a Size for the new<br>" +
    				        "Model. These Selections represent only initial<br>" +
    				        "Values and can be changed later at any time<br>",SwingConstants.LEADING);
		header1.add(h1);
		header2.add(h2);
    cancelBtn = new JButton("Cancel");
    okBtn = new JButton("Create");
    // Being modal makes setVisible at the end block until dispose, so the returned out holds what
    // actionPerformed set.
    setModal (true);
    
    //layout
    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
    getContentPane().add (header1);
    getContentPane().add (header2);
    getContentPane().add (ground1);
    getContentPane().add (ground2);
    getContentPane().add (groundxz);
    getContentPane().add (buttonbar);
    buttonbar.add (okBtn);
    buttonbar.add (cancelBtn);
    ground1.setBorder(BorderFactory.createTitledBorder("Header  (max. 40 characters)"));
    ground2.setBorder(BorderFactory.createTitledBorder("Code   (max. 4 characters)"));
    String mm = "( 20 <= X,Z <= 10000 )";
    groundxz.setBorder(BorderFactory.createTitledBorder("Size in angstrom   "+mm));
    
    //listeners
    cancelBtn.addActionListener (this);
    okBtn.addActionListener (this);
    
    //specialities
    ground1.add (tf1);
    ground2.add (tf2);
    groundxz.add (lx);
    groundxz.add (tfx);
    groundxz.add (lz);
    groundxz.add (tfz);
    tf1.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
    tf2.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
    tf1.setPreferredSize(new Dimension(333,tf1.getPreferredSize().height));
    tf2.setPreferredSize(new Dimension(45,tf2.getPreferredSize().height));
    // Header is capped at 40 characters and code at 4, matching the border titles; both are
    // converted to upper case as typed.
    tf1.setDocument(new LimitedDocument(tf1, 40));//limitiere text feld
    tf2.setDocument(new LimitedDocument(tf2, 4));//limitiere text feld
    tfx.setFont(new Font("Arial",Font.PLAIN,13));
    tfz.setFont(new Font("Arial",Font.PLAIN,13));
    h1.setFont(new Font("Serif",Font.PLAIN,18));
    addWindowFocusListener (new WindowFocusListener() {
	    public void windowGainedFocus(WindowEvent e) 	{}
	    // Pulls focus back whenever the dialog loses it, keeping it in front of other windows
	    // while open.
	    public void windowLostFocus(WindowEvent e) { NewMembraneDialog.this.requestFocus(); }
    	});
    pack();
    
    //locating the frame in the dialog center
    Dimension dim = getToolkit().getScreenSize();
    setLocation(dim.width/2 - this.getWidth()/2,dim.height/2 - this.getHeight()/2);
    
    //initialize the spinners with the size of the model
    tfx.setValue(model.getSize().width);
    tfz.setValue(model.getSize().height);

    //filler panels to align the text fields
    JPanel p1 = new JPanel(); ground1.add(p1);
    // Filler width is 340 minus the field width minus 20; for the code field at 45 pixels that
    // gives 340-45-20 = 275.
    p1.setPreferredSize(new Dimension((340 - tf1.getPreferredSize().width - 20),tf1.getPreferredSize().height));
    JPanel p2 = new JPanel(); ground2.add(p2);
    p2.setPreferredSize(new Dimension((340 - tf2.getPreferredSize().width - 20),tf2.getPreferredSize().height));
    
    tf1.requestFocus();
    setResizable(false);
    setVisible(true);
    
    return out;
  }

   /**
    * Returns null instead of throwing if either spinner value cannot be cast to Integer.
    */
   public Dimension getSpinnerValues() {
	Dimension size;
	try {
		size = new Dimension(((Integer) tfx.getValue()).intValue(), ((Integer) tfz.getValue()).intValue());
	} catch (Exception e) {
		size = null;
	}	
	return size;
   }

  
  public void actionPerformed(ActionEvent e) 
  {
    if (e.getSource() == okBtn) 
    {
      model.setHeader(tf1.getText());
      model.setCode(tf2.getText());
	  // A null size leaves the model's existing size unchanged, while header and code are still
	  // written.
	  if (getSpinnerValues() != null) { // otherwise keep the old size of the model
		 model.setSize(getSpinnerValues());
	  }
      // Set before dispose so the blocked popUp call returns APPROVE.
      out = APPROVE;
	  dispose();
    }
    else if (e.getSource() == cancelBtn) 
    {
      dispose();
    }
  }
}
