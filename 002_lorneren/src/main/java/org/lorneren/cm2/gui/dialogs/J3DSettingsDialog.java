/*
 * Builds a non-modal, always-on-top dialog with three tabs of 3D options and keeps it in step with
 * the static fields of DataPool.J3DSettings. The constructor copies each stored setting into its
 * control first and only then registers the dialog as listener, so loading values writes nothing
 * back. After that, actionPerformed and stateChanged map each event source to one setting: they
 * write the new value into DataPool.J3DSettings and, for many controls, also push it at once to
 * the Engine.J3DOperations object or to the membrane model. The Defaults button resets only the
 * tab that is currently selected.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.gui.HelpBtn;
import org.lorneren.cm2.misc.Cm2_IconDepot;

/*##############################################################################
##  CLASS J3DSettingsDialog
##    opens a dialog which allows the user to manipulate some 3D settings.
##    e.g. the precision of the object creation procedure.
##############################################################################*/

public class J3DSettingsDialog      extends    JDialog
                                  implements ActionListener,
                                             ChangeListener {
	/**
	 * Outer container; it is wrapped in a scroll pane so a small screen can still reach every
	 * control.
	 */
	JPanel main = new JPanel();
	/**
	 * Its selected index (0 geometry, 1 appearance, 2 controls) decides which group the Defaults
	 * button resets.
	 */
	public JTabbedPane tab = new JTabbedPane();
	/**
	 * main2 and main4 fill the second and third tabs; main3 sits inside main2 below the light
	 * settings.
	 */
	JPanel main2,main3,main4;
  
	/**
	 * Paints its own title plus the legend for the " *" marker that the panel classes append to
	 * performance-relevant headers; it has no sizing children, so its height comes from the strut
	 * added in the constructor.
	 */
	JPanel header = new JPanel() {
			public void paintComponent(Graphics g) {
				g.setFont(new Font("Serif",Font.PLAIN,18));
				g.setColor(getForeground());
				g.drawString("Options for 3D Mode",2,22);
				g.setColor(getForeground().darker());
				g.drawString("*",3,49);
				g.setFont(new Font("Serif",Font.PLAIN,13));
				g.drawString("may effect performance",15,46);
			}
	};
	JPanel btnbar = new JPanel();    //   the button panel
	JButton close = new JButton("Close");
	
	/**
	 * Receives live changes such as lights, mouse speed, antialiasing and view refreshes; it is
	 * also used to centre the dialog when no location is given.
	 */
	private final Engine.J3DOperations j3d;
	
	/**
	 * Builds the whole dialog, loads every control from DataPool.J3DSettings, wires the listeners,
	 * places the window and finally shows it, so a caller only has to construct it. A non-null
	 * location sets the top-centre point of the window.
	 */
	public J3DSettingsDialog(Engine.J3DOperations j3doperations,Point location) {
		
  	super();
  	j3d = j3doperations;

  	//initialize GUI
  	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
  	main2 = new JPanel();
  	main3 = new JPanel();  	
  	main4 = new JPanel();
  	// Looks up the window icon from the shared icon depot by its key.
  	setIconImage(Cm2_IconDepot.getSpecifiedIcon("MV_Detail").getImage());
  	setTitle("3D Settings");
  	setAlwaysOnTop(true);
  	
  	JScrollPane scrollMain = new JScrollPane(main);
  	scrollMain.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  	scrollMain.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

  	main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
  	// BoxLayout ignores the string constraints, so only the order of these three add calls stacks
  	// header, tabs and button bar from top to bottom.
  	main.add(header, "North");
  	main.add(tab, "Center");
    main.add(btnbar, "South");
    getContentPane().add(scrollMain);

    close.addActionListener(this);
    // The 40-pixel strut gives the custom-painted header its height; without it the panel would
    // collapse and the drawn text would be clipped.
    header.add(Box.createVerticalStrut(40));


    btnbar.setLayout(new BoxLayout(btnbar, BoxLayout.X_AXIS));
    btnbar.add(Box.createHorizontalGlue());
    // defaultBtn and main1 are declared below the constructor, but field initializers run right
    // after super(), so both already exist here.
    btnbar.add(defaultBtn);
    btnbar.add(Box.createHorizontalStrut(10));
    btnbar.add(close);
    btnbar.add(Box.createHorizontalGlue());
    // Glue on both sides of Defaults and Close centres them, leaving the help button at the right
    // edge.
    btnbar.add(new HelpBtn(this));
    btnbar.add(Box.createHorizontalStrut(5));
    
    JPanel p1 = new JPanel();
    p1.setLayout(new BoxLayout(p1,BoxLayout.X_AXIS));
    
    JPanel p2 = new JPanel();
    p2.setLayout(new BoxLayout(p2,BoxLayout.X_AXIS));
    
    p1.add(main2);
    // The 300-pixel strut widens the tab content to the right of the settings column, here and in
    // p2.
    p1.add(Box.createHorizontalStrut(300));
    p2.add(main4);
    p2.add(Box.createHorizontalStrut(300));
  
    tab.addTab("Geometric Detail", main1);
    tab.addTab("Appearance", p1);
    tab.addTab("Controls & Performance", p2);
                                             
    main2.setLayout(new BoxLayout(main2, BoxLayout.Y_AXIS));
    main3.setLayout(new BoxLayout(main3, BoxLayout.Y_AXIS));
    main4.setLayout(new BoxLayout(main4, BoxLayout.Y_AXIS));
    // Three rows by two columns hold exactly the six panels added below, in row order: the info
    // text, precision, the shape switcher, minimum precision, the atom spinner and the vertices
    // slider.
    main1.setLayout(new GridLayout(3,2));

    // The group makes Filled and Wireframe mutually exclusive, as g3 does for automatic versus
    // custom detail.
    ButtonGroup g2 = new ButtonGroup();
    g2.add(filledradio); g2.add(wireframeradio);
    
    ButtonGroup g3 = new ButtonGroup();
    g3.add(rbDetail1);
    g3.add(rbDetail2);    
    
    JPanel infopanel1 = new JPanel();
    JLabel infolabel1 = new JLabel("<html>Set up parameters used when a 3D object are created. NOTE:<br>These settings do not only affect the rendering performance,<br>they also play a major role at the collision detection, meaning<br>that higher settings increase the correctness and minimize<br>overlaps between molecules while lower settings speed up the <br>collision detection significantly. <br>To avoid overlapping of molecules, <font color=\"FFC800\">Shape and Atom Collision</font><br>must be activated. Deactivating Shape Collision will enable<br>Molecules to overlap, increase the performance and increase<br>the molecules/space ratio.<br>In order to apply any changes for already constructed objects<br>and to check the collision detection, use the <font color=\"00AA00\">Refresh Geometry</font><br>Button located in the toolbar.</html>.");
    main1.add(infopanel1);
    infopanel1.setLayout(new BoxLayout(infopanel1,BoxLayout.X_AXIS));
    infopanel1.add(Box.createHorizontalStrut(5));
    infopanel1.add(infolabel1);
    infopanel1.add(Box.createHorizontalStrut(5));    
    MySwitcherPanel msp = new MySwitcherPanel("Shape Collision and Construction", "<html>Activate the Shape Collision to use the mesh for collision detection.<br>Choose wether the precision of the surfaces creation should be<br>handled automatically or not. Choosing custom detail settings<br>will enable you to set up the parameters manually and will usually<br>increase the performance. Automatic Detail Settings ensure that<br>the shape wraps really all atoms, but maybe less convenient<br>on older machines or if completeness is less important.</html>", rbDetail1,rbDetail2,true);
    // Switching the content panel to a vertical layout stacks the shape checkbox above the two
    // detail radio buttons.
    msp.cp.setLayout(new BoxLayout(msp.cp,BoxLayout.Y_AXIS));
    shapesCollisions.setForeground(Color.ORANGE);
    // Index 0 puts the checkbox in front of the radio buttons that the switcher panel already
    // added.
    msp.cp.add(shapesCollisions,0);    
    main1.add(new MySliderPanel("Precision Modifier","<html>The dependency between the size of a molecule<br>and the number of levels used while constructing<br>a 3D object in vertical order</html>",precslider, true, null, new JLabel("Levels x (height/100)")));
    main1.add(msp);
    
    main1.add(new MySliderPanel("Min. Precision","<html>Ensures that all molecules have at least a minimum<br>detail, e.g. when one is very small</html>",minprecslider, true, null, new JLabel("Levels                        ")));   
    
    MySpinnerPanel mp = new MySpinnerPanel("Atom Collision", "<html>Enable this option in order to respect all outer atoms and their<br>radiuses at collision detection. If activated, use the slider to set<br>an additional minimal distance between the atoms. This distance<br>is added to each side of an atom. If absolute is checked, the value<br>is used as standard diameter value for each atom.</html>", atomDistances, true, null, new JLabel("<html>&nbsp;angstrom</html>"));
    // Both inserts go to index 0, so the final row reads atom collision, absolute, spinner, then
    // the angstrom label.
    mp.cp.add(atomDistancesAbsolute,0);
    atomsCollisions.setForeground(Color.ORANGE);
    mp.cp.add(atomsCollisions,0);   
    main1.add(mp);  
    
    main1.add(new MySliderPanel("Number of Vertices","<html>The number of vertices that are taken into account<br>for an object; the higher the value, the more<br>vertices per level will be used</html>",verticesslider,true,null,new JLabel("Vertices per Level       ")));    
	  
    main2.add(new MySliderPanel("Brightness Ambient Light","<html>The overall brightness of all<br>visible objects in the view</html>",ambientslider, false, new JLabel("-"), new JLabel("+")));
    main2.add(new MySwitcherPanel("Directional Lights","<html>Toggle the 2 additional light sources on/off</html>", light1check,light2check,true)); 
    main2.add(main3);
    main3.add(new MySliderPanel("Shininess Proteins","<html>The intensity of light reflection<br>on protein surfaces</html>",shinprotslider, false, new JLabel("-"), new JLabel("+")));
    main3.add(new MySliderPanel("Shininess Lipids","<html>The intensity of light reflection<br>on lipid surfaces</html>",shinlipslider, false, new JLabel("-"), new JLabel("+")));
    main3.add(new MySwitcherPanel("Polygon Mode", "<html>The 2 possible modes for displaying the objects:<br>- With a closed surface (Filled), or <br>- With a mesh-like surface (Wireframe)</html>", filledradio,wireframeradio,true));
    MySwitcherPanel msViz = new MySwitcherPanel("Visualization", null, antialiasing,uniformBackground, true);
    // Inserting at index 0 twice yields the order show all layers, parallel projection,
    // antialiasing, uniform background.
    msViz.cp.add(parallelProjection,0);
    msViz.cp.add(showAllMultilayers,0);
    main3.add(msViz);
    
    
    main4.add(new MySliderPanel("Mouse Sensitivity","<html>The mouse sensitivity while looking around<br>in the 3D view.</html>", mousesen, false, new JLabel("-"), new JLabel("+")));
    main4.add(new MySwitcherPanel("Dragging of Proteins", "<html>Capabiltity to move proteins while using the<br>Free-Look mode. Disabling will avoid any<br>unintended displacements in Free-Look mode.</html>", disableDragging, null, false));
    main4.add(new MySwitcherPanel("PPE Automatic Protein Placement", "<html>The Protein Placement Expansion (PPE) is able to <br />place proteins automatically which are found in the PDBTM <br/>(Protein Data Bank of Transmembrane Proteins) as well as proteins<br/>downloaded from the OPM (Orientation of Proteins in Membranes)<br />database. If this is switched off, you have to align the proteins<br/>after you placed them into the membrane by using the <br/>according buttons in the Align Molecule mode.</html>", enablePPEAutomatic, null, false));
    main4.add(new MySwitcherPanel("Fast Transitions", "<html>If this is activated, the 3D view may be faster in highlighting<br />updating the view, if you are chaning e.g. the microdomains <br />or the membrane layer. <br />If you have actual hardware, you should switch this off,<br />because the transitions will be more smooth.</html>", enableFastTransitions, null, false));
    main4.add(new MySwitcherPanel("Atom Performance Mode", "<html>If this option is activated, ca. 50 % more atoms can be shown in the 3D view.<br />But atom-based algorithms such as the Atom Level Minimizer as well as the <br />Molecule Editor will not work correctly in this mode. Please restart the <br />program if you change this setting.</html>", enableAtomPerformanceMode, null, false));
    main4.add(Box.createVerticalGlue());
    // Slider values are ten times the stored precision modifier, so 10..170 covers modifiers 1.0
    // to 17.0.
    precslider.setMinimum(10);
    precslider.setMaximum(170);
    Hashtable prec = new Hashtable();
    prec.put(new Integer(10), new JLabel("10"));
    prec.put(new Integer(30), new JLabel("30"));
    prec.put(new Integer(50), new JLabel("50"));
    prec.put(new Integer(70), new JLabel("70"));
    prec.put(new Integer(90), new JLabel("90"));
    prec.put(new Integer(110), new JLabel("110"));
    prec.put(new Integer(130), new JLabel("130"));
    prec.put(new Integer(150), new JLabel("150"));
    prec.put(new Integer(170), new JLabel("170"));
    precslider.setLabelTable(prec);
    precslider.setPaintLabels(true);
    precslider.setPaintTicks(true);
    precslider.setMajorTickSpacing(1);
    precslider.setSnapToTicks(false);
    // Minimum precision is stored as an integer level count from 2 to 10, one labelled tick per
    // level.
    minprecslider.setMinimum(2);
    minprecslider.setMaximum(10);
    minprecslider.setSnapToTicks(true);
    Hashtable mprec = new Hashtable();
    mprec.put(new Integer(2), new JLabel("2"));
    mprec.put(new Integer(3), new JLabel("3"));
    mprec.put(new Integer(4), new JLabel("4"));
    mprec.put(new Integer(5), new JLabel("5"));
    mprec.put(new Integer(6), new JLabel("6"));
    mprec.put(new Integer(7), new JLabel("7"));
    mprec.put(new Integer(8), new JLabel("8"));
    mprec.put(new Integer(9), new JLabel("9"));
    mprec.put(new Integer(10), new JLabel("10"));
    minprecslider.setLabelTable(mprec);
    minprecslider.setPaintLabels(true);
    minprecslider.setPaintTicks(true);
    minprecslider.setMajorTickSpacing(1);
    // The vertices slider also stores its value unscaled; the labelled values are 4 and then 10 to
    // 60 in steps of 10.
    verticesslider.setMinimum(4);
    verticesslider.setMaximum(60);
    Hashtable vert = new Hashtable();
    vert.put(new Integer(4), new JLabel("4"));
    vert.put(new Integer(10), new JLabel("10"));
    vert.put(new Integer(20), new JLabel("20"));
    vert.put(new Integer(30), new JLabel("30"));
    vert.put(new Integer(40), new JLabel("40"));
    vert.put(new Integer(50), new JLabel("50"));
    vert.put(new Integer(60), new JLabel("60"));
    
    verticesslider.setLabelTable(vert);
    verticesslider.setPaintLabels(true);
    verticesslider.setPaintTicks(true);
    verticesslider.setSnapToTicks(true);
    verticesslider.setMajorTickSpacing(1);
    Hashtable adtab = new Hashtable();
    adtab.put(new Integer(0), new JLabel("0"));
    adtab.put(new Integer(10), new JLabel("1"));
    adtab.put(new Integer(20), new JLabel("2"));
    adtab.put(new Integer(30), new JLabel("3"));
    adtab.put(new Integer(40), new JLabel("4"));
    adtab.put(new Integer(50), new JLabel("5"));

    // This slider keeps the inner-atom removal factor between 30 and 80; stateChanged copies its
    // value unscaled.
    leaveOutAtomsFactor.setInverted(false);
    leaveOutAtomsFactor.setMinimum(30);
    leaveOutAtomsFactor.setMaximum(80);
    
    leaveOutAtomsFactor.setMajorTickSpacing(1);
    
    // A 9-point font keeps the dense tick labels of the three geometry sliders from crowding each
    // other.
    Font f = getFont().deriveFont((float)9.);
    Enumeration<JLabel> en1 = prec.elements();
    while (en1.hasMoreElements())
      (en1.nextElement()).setFont(f);
    Enumeration<JLabel> en2 = mprec.elements();
    while (en2.hasMoreElements())
      (en2.nextElement()).setFont(f);
    Enumeration<JLabel> en3 = vert.elements();
    while (en3.hasMoreElements())
      (en3.nextElement()).setFont(f);

    // Loading values happens before any listener is registered, so these setValue and setSelected
    // calls do not trigger the write-back handlers. Example: a stored modifier of 8.0 puts the
    // slider at 80.
    precslider.setValue((int)(DataPool.J3DSettings.precision_modifier*10));
    minprecslider.setValue(DataPool.J3DSettings.minprecision);
    verticesslider.setValue(DataPool.J3DSettings.numberofvertices);
    // Going through the string keeps the digits the float prints: 0.3f becomes 0.3 instead of the
    // widened 0.30000001192092896.
    atomDistances.setValue(new Double(DataPool.J3DSettings.minatomdistance+""));
    atomDistancesAbsolute.setSelected(DataPool.J3DSettings.atomDistanceAbsolute);
    leaveOutAtomsFactor.setValue(DataPool.J3DSettings.removeInnerAtomsFactor);

    light1check.setSelected(DataPool.J3DSettings.light1);
    light2check.setSelected(DataPool.J3DSettings.light2);
    ambientslider.setMinimum(0);
    ambientslider.setMaximum(100);
    // Ambient light is stored as a fraction from 0 to 1 and shown as a percentage, e.g. 0.8
    // becomes 80.
    ambientslider.setValue((int)(DataPool.J3DSettings.ambientlight*100));
    shinprotslider.setMinimum(0);
    shinprotslider.setMaximum(90);
    shinlipslider.setMinimum(0);
    shinlipslider.setMaximum(90);
    // Inverted sliders put their maximum at the left, so low shininess values sit near the "+"
    // label on the right.
    shinprotslider.setInverted(true);
    shinlipslider.setInverted(true);
    shinprotslider.setValue(DataPool.J3DSettings.shininess_proteins);
    shinlipslider.setValue(DataPool.J3DSettings.shininess_lipids);
    mousesen.setMinimum(10);
    mousesen.setMaximum(40);
    // Mouse sensitivity factors 1.0 to 4.0 map to slider values 10 to 40.
    mousesen.setValue((int)(DataPool.J3DSettings.mouseFactor*10));
    disableDragging.setSelected(DataPool.J3DSettings.forbidDraggingInFreeLookMode);
    
    antialiasing.setSelected(DataPool.J3DSettings.antialiasing);
    parallelProjection.setSelected(DataPool.J3DSettings.parallelProjection);    
    showAllMultilayers.setSelected(DataPool.J3DSettings.showAllMultiLayers);
    uniformBackground.setSelected(DataPool.J3DSettings.uniformBackground);
        
    enablePPEAutomatic.setSelected(DataPool.J3DSettings.enablePPEAutomatic);
    // Listener registration starts only after all values above are loaded; the remaining loads for
    // filled/wireframe follow before the slider listeners attach.
    enablePPEAutomatic.addActionListener(this);    
    disableDragging.addActionListener(this);
    enableFastTransitions.setSelected(DataPool.J3DSettings.enableFastTransitions);
    enableFastTransitions.addActionListener(this);    
    enableAtomPerformanceMode.setSelected(DataPool.J3DSettings.enableAtomPerformanceMode);
    enableAtomPerformanceMode.addActionListener(this);    
    antialiasing.addActionListener(this);
    parallelProjection.addActionListener(this);    
    showAllMultilayers.addActionListener(this);
    uniformBackground.addActionListener(this);    
    mousesen.addChangeListener(this);    
    // polygon mode 2 = filled, 1 = wireframe
    filledradio.setSelected(DataPool.J3DSettings.polygon_mode == 2);
    wireframeradio.setSelected(DataPool.J3DSettings.polygon_mode == 1);
    precslider.addChangeListener(this);
    minprecslider.addChangeListener(this);
    verticesslider.addChangeListener(this);
    defaultBtn.addActionListener(this);
    light1check.addActionListener(this);
    light2check.addActionListener(this);
    filledradio.addActionListener(this);
    wireframeradio.addActionListener(this);
    ambientslider.addChangeListener(this);
    shinprotslider.addChangeListener(this);
    shinlipslider.addChangeListener(this);
    rbDetail1.addActionListener(this);
    rbDetail2.addActionListener(this);
    shapesCollisions.addActionListener(this);
    atomDistances.addChangeListener(this);
    atomDistancesAbsolute.addActionListener(this);
    leaveOutAtomsFactor.addChangeListener(this);
    atomsCollisions.addActionListener(this);

    pack();
    pack();
    header.repaint();
    
    // Centres the dialog horizontally on the given point with its top edge at that point; e.g.
    // width 600 at x 1000 puts the left edge at 700.
    if(location != null) setLocation(location.x-getWidth()/2, location.y);
    else setLocationRelativeTo(j3d.getRealtiveComponent());
    
    // doClick fires a real action event now that listeners exist: in automatic mode
    // actionPerformed resets the three geometry sliders to 80, 4 and 10, their change events write
    // those values into DataPool, and the sliders are disabled; in custom mode they stay enabled
    // with the stored values.
    if(DataPool.J3DSettings.automaticDetailSettings) rbDetail1.doClick(); else rbDetail2.doClick();
    
    // setSelected does not fire action events, so these three calls update the boxes without
    // showing the confirmation prompt or refreshing views.
    if(DataPool.J3DSettings.shapeCollisionCheck) shapesCollisions.setSelected(true); else shapesCollisions.setSelected(false);
    if(DataPool.J3DSettings.atomDistanceAbsolute) atomDistancesAbsolute.setSelected(true); else atomDistancesAbsolute.setSelected(false);
    if(DataPool.J3DSettings.atomCollisionCheck) atomsCollisions.setSelected(true); else {
      atomsCollisions.setSelected(false);
      // Without atom collision the minimum distance and its absolute flag have no effect, so they
      // start disabled, matching what the atom collision handler does later.
      atomDistances.setEnabled(false);
      atomDistancesAbsolute.setEnabled(false);
    }
    
    // The window is shown only after everything is loaded and placed, so the user never sees the
    // unloaded state.
    setVisible(true);

	}
	
	/*##### method actionPerformed #################################################### 
  	description: This method is called if the user triggers any kind of action on
               one of the GUI components.
     parameters: event - this object provides the information about the event that
                         has been triggered
	################################################################################*/
	public void actionPerformed(ActionEvent event) {
	   
    // Automatic mode forces the fixed slider values 80, 4 and 10 (modifier 8.0, 4 levels, 10
    // vertices); the slider listeners store them, and the sliders are editable only in custom
    // mode.
    if((event.getSource() == rbDetail1) || (event.getSource() == rbDetail2)) {
      if(rbDetail1.isSelected()) {
        precslider.setValue(80); minprecslider.setValue(4); verticesslider.setValue(10);
      }
      precslider.setEnabled(rbDetail2.isSelected());
      minprecslider.setEnabled(rbDetail2.isSelected());
      verticesslider.setEnabled(rbDetail2.isSelected());;
      DataPool.J3DSettings.automaticDetailSettings = rbDetail1.isSelected();
    }
    if(event.getSource() == shapesCollisions) {
      DataPool.J3DSettings.shapeCollisionCheck = shapesCollisions.isSelected();
      // When this uncheck would leave both collision modes off, the user must confirm; on cancel
      // both the stored flag and the checkbox go back to on, and setSelected fires no second
      // event.
      if((!shapesCollisions.isSelected())&&(!atomsCollisions.isSelected())) {
        if(JOptionPane.showConfirmDialog(this, "<html>Neither <font color=\"FFC800\">Atom nor Shape Collision</font> will be activated.<br><br>This means that the algorithms will not work properly and may not<br>stop automatically. You should activate at least one Collision Mode!<br><br>Do you wish to proceed anyway and deactivate all Collision Modes?</html>", "Confirm", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
          DataPool.J3DSettings.shapeCollisionCheck = true;
          shapesCollisions.setSelected(true);
        }
      }
      // Only the last refresh flag is set, the same call used after every collision-related change
      // in this class.
      j3d.refreshViews(false,false,false,false,false,true);
    }
    if(event.getSource() == atomsCollisions) {
      DataPool.J3DSettings.atomCollisionCheck = atomsCollisions.isSelected();
      if((!shapesCollisions.isSelected())&&(!atomsCollisions.isSelected())) {
        if(JOptionPane.showConfirmDialog(this, "<html>Neither <font color=\"FFC800\">Atom nor Shape Collision</font> will be activated.<br><br>This means that the algorithms will not work properly and may not<br>stop automatically. You should activate at least one Collision Mode!<br><br>Do you wish to proceed anyway and deactivate all Collision Modes?</html>", "Confirm", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
          DataPool.J3DSettings.atomCollisionCheck = true;
          atomsCollisions.setSelected(true);
        }
      }
      // The distance spinner and absolute checkbox follow the final atom collision state,
      // including a state restored by a cancelled confirmation.
      atomDistances.setEnabled(atomsCollisions.isSelected());
      atomDistancesAbsolute.setEnabled(atomsCollisions.isSelected());
      j3d.refreshViews(false,false,false,false,false,true);
    }
    if(event.getSource() == atomDistancesAbsolute) {
      DataPool.J3DSettings.atomDistanceAbsolute = atomDistancesAbsolute.isSelected();
      j3d.refreshViews(false,false,false,false,false,true);
    }
    // Closing goes through the overridden dispose below.
    if(event.getSource() == close)
      dispose();
    if(event.getSource() == defaultBtn) {
      // Geometry defaults: sliders go to 80, 4 and 10 and are disabled, both collision modes are
      // on, and the absolute flag is off. Collision flags are written to DataPool directly because
      // setSelected fires no action event; the spinner reset to 0.0 also stores 0 through
      // stateChanged when it changes.
      if(tab.getSelectedIndex() == 0) {
        precslider.setValue(80); minprecslider.setValue(4); verticesslider.setValue(10);
        DataPool.J3DSettings.shapeCollisionCheck = true;
        shapesCollisions.setSelected(true);
        DataPool.J3DSettings.atomCollisionCheck = true;
        atomsCollisions.setSelected(true);
        atomDistancesAbsolute.setSelected(false);
        atomDistancesAbsolute.setEnabled(true);
        DataPool.J3DSettings.minatomdistance = 0;
        atomDistances.setValue(0.0);
        DataPool.J3DSettings.atomDistanceAbsolute = false;
        atomDistances.setEnabled(true);
        precslider.setEnabled(false);
        minprecslider.setEnabled(false);
        verticesslider.setEnabled(false);
        rbDetail1.setSelected(true);
        DataPool.J3DSettings.automaticDetailSettings = true;        
      }
      // Appearance defaults use doClick where possible so the normal handlers both store the value
      // and push it to the 3D view; the target state is light1 on, light2 off, filled polygons,
      // and the four visualization boxes off.
      if(tab.getSelectedIndex() == 1) {
        if(light1check.isSelected() == false) light1check.doClick();
        if(light2check.isSelected() == true) light2check.doClick();
        // These setValue calls reach stateChanged only when the value actually changes: ambient 80
        // becomes 0.8, shininess 5 for proteins and 10 for lipids.
        ambientslider.setValue(80);
        shinprotslider.setValue(5);
        shinlipslider.setValue(10);
        filledradio.doClick();
        if(showAllMultilayers.isSelected()) showAllMultilayers.doClick();
        if(parallelProjection.isSelected()) parallelProjection.doClick();
        if(antialiasing.isSelected()) antialiasing.doClick();
        leaveOutAtomsFactor.setValue(30);
        DataPool.J3DSettings.removeInnerAtomsFactor = 30;
        
        if(uniformBackground.isSelected()) uniformBackground.doClick();
      }
      if(tab.getSelectedIndex() == 2) {
        mousesen.setValue(10);
        // Pushed explicitly because setValue fires no change event when the slider already sits at
        // 10, so the engine still gets a factor of 1.0.
        j3d.setMouseSensitivity(mousesen.getValue()/10f);
        // Targets for this tab: dragging allowed, PPE automatic on, fast transitions on, atom
        // performance mode off.
        if(disableDragging.isSelected()) disableDragging.doClick();
        if(!enablePPEAutomatic.isSelected()) enablePPEAutomatic.doClick();
        if(!enableFastTransitions.isSelected()) enableFastTransitions.doClick();
        if(enableAtomPerformanceMode.isSelected()) enableAtomPerformanceMode.doClick();
      }
    }
    
    if(event.getSource() == light1check) {
      DataPool.J3DSettings.light1 = light1check.isSelected();
      j3d.setLight1Enabled(light1check.isSelected());
    }
    if(event.getSource() == light2check) {
      DataPool.J3DSettings.light2 = light2check.isSelected();
      j3d.setLight2Enabled(light2check.isSelected());
    }
    if(event.getSource() == disableDragging) {
      DataPool.J3DSettings.forbidDraggingInFreeLookMode = disableDragging.isSelected();
      j3d.setForbidDraggingInFreeLookMode(disableDragging.isSelected());
    }
    // These three flags are only stored; nothing here pushes them to the engine.
    if(event.getSource() == enablePPEAutomatic) {
      DataPool.J3DSettings.enablePPEAutomatic= enablePPEAutomatic.isSelected();
    }    
    if(event.getSource() == enableFastTransitions) {
      DataPool.J3DSettings.enableFastTransitions = enableFastTransitions.isSelected();
    }
    if(event.getSource() == enableAtomPerformanceMode) {
      DataPool.J3DSettings.enableAtomPerformanceMode = enableAtomPerformanceMode.isSelected();
    }    
    // A failing engine call of any kind, even an Error, switches the option off in both the
    // checkbox and DataPool instead of escaping the event handler. The same pattern is used for
    // the next three options.
    if(event.getSource() == antialiasing) {
      try {
        j3d.setAntialiasingEnabled(antialiasing.isSelected());
        DataPool.J3DSettings.antialiasing = antialiasing.isSelected();
      } catch(Throwable e) {
        antialiasing.setSelected(false);
        DataPool.J3DSettings.antialiasing = false;
      }
    }
    if(event.getSource() == parallelProjection) {
      try {
        // Unlike the other three options, the flag is stored before the engine call, so the catch
        // block is what reverts it on failure.
        DataPool.J3DSettings.parallelProjection = parallelProjection.isSelected();
        j3d.setParallelProjection(parallelProjection.isSelected());
      } catch(Throwable e) {
        parallelProjection.setSelected(false);
        DataPool.J3DSettings.parallelProjection = false;
      }
    }    
    if(event.getSource() == showAllMultilayers) {
      try {
        j3d.showAllMultilayers(showAllMultilayers.isSelected());
        DataPool.J3DSettings.showAllMultiLayers = showAllMultilayers.isSelected();
      } catch(Throwable e) {
        showAllMultilayers.setSelected(false);
        DataPool.J3DSettings.showAllMultiLayers = false;
      }
    }        
    if(event.getSource() == uniformBackground) {
      try {
        j3d.setUniformBackground(uniformBackground.isSelected());
        DataPool.J3DSettings.uniformBackground = uniformBackground.isSelected();
      } catch(Throwable e) {
        uniformBackground.setSelected(false);
        DataPool.J3DSettings.uniformBackground = false;
      }
    }            
    // Stores 2 for filled and 1 for wireframe, then updates the membrane model only if one exists
    // and the mode really changed; e.g. going from 1 to 2 calls setPolygonMode(2), while clicking
    // Filled again returns early.
    if((event.getSource() == filledradio)||(event.getSource() == wireframeradio)) {
      int oldmode = DataPool.J3DSettings.polygon_mode;
      if(filledradio.isSelected() == true) DataPool.J3DSettings.polygon_mode = 2;
      else DataPool.J3DSettings.polygon_mode = 1;
      if(DataPool.getMembraneModel() == null)
        return;
      if(oldmode == DataPool.J3DSettings.polygon_mode)
        return;
      DataPool.getMembraneModel().setPolygonMode(DataPool.J3DSettings.polygon_mode);
    } 
  }

	/**
	 * Handles sliders and the atom distance spinner, scaling slider values back into stored
	 * settings; several sources can share one event handler because each branch checks the event
	 * source.
	 */
	public void stateChanged(ChangeEvent event) {
	  if(event.getSource().equals(atomDistances)) {
      // The spinner value is converted through its string form into a Float, e.g. 0.5 becomes
      // 0.5f, and then the views are refreshed.
      DataPool.J3DSettings.minatomdistance = new Float(atomDistances.getValue().toString());
      j3d.refreshViews(false,false,false,false,false,true);
    }
    // Slider 80 stores a modifier of 8.0; the two integer sliders beside it store their values
    // unchanged.
    if(event.getSource() == precslider) DataPool.J3DSettings.precision_modifier = precslider.getValue()/10f;
    if(event.getSource() == minprecslider) DataPool.J3DSettings.minprecision = minprecslider.getValue();
    if(event.getSource() == ambientslider) {
      float f = ambientslider.getValue()/100f;
      DataPool.J3DSettings.ambientlight = f;
      j3d.setBrightnessForAmbientLight(f);
    }
    if(event.getSource() == verticesslider) DataPool.J3DSettings.numberofvertices = verticesslider.getValue();
    if(event.getSource() == mousesen) {
      DataPool.J3DSettings.mouseFactor = mousesen.getValue()/10f;
      j3d.setMouseSensitivity(mousesen.getValue()/10f);
    }
    // second argument of setShininess: 0 = proteins, 1 = lipids
    if(event.getSource() == shinprotslider) {
      // Comparing with the stored value skips redundant work, e.g. when the constructor load or a
      // default sets the value it already has.
      if(shinprotslider.getValue() != DataPool.J3DSettings.shininess_proteins) {
        DataPool.J3DSettings.shininess_proteins = shinprotslider.getValue();
        if(DataPool.getMembraneModel() != null) DataPool.getMembraneModel().setShininess(shinprotslider.getValue(),0);
      }
    }
    if(event.getSource() == shinlipslider) {
      if(shinlipslider.getValue() != DataPool.J3DSettings.shininess_lipids) {
        DataPool.J3DSettings.shininess_lipids = shinlipslider.getValue();
        if(DataPool.getMembraneModel() != null) DataPool.getMembraneModel().setShininess(shinlipslider.getValue(),1);
      }
    }
    if(event.getSource() == leaveOutAtomsFactor) {
      DataPool.J3DSettings.removeInnerAtomsFactor = leaveOutAtomsFactor.getValue();
    }    
	}

	/**
	 * These controls are created by field initializers, which run before the constructor body that
	 * configures and places them.
	 */
	JSlider precslider = new JSlider();
	JSlider minprecslider = new JSlider();
	JSlider verticesslider = new JSlider();
	JSlider ambientslider = new JSlider();
	JCheckBox light1check = new JCheckBox("Light1");
	JCheckBox light2check = new JCheckBox("Light2");
  JSlider shinprotslider = new JSlider();
	JSlider shinlipslider = new JSlider();
	JRadioButton filledradio = new JRadioButton("Filled");
	JRadioButton wireframeradio = new JRadioButton("Wireframe");
	JButton defaultBtn = new JButton("Defaults");
	JSlider mousesen = new JSlider();
	JCheckBox shapesCollisions = new JCheckBox("Shape Collision");
	/**
	 * Distance from 0.0 to 100.0 in steps of 0.1, starting at 0.0 until the stored value is
	 * loaded.
	 */
	JSpinner atomDistances = new JSpinner(new SpinnerNumberModel(0.0,0.0,100.0,0.1f));
  JCheckBox atomDistancesAbsolute = new JCheckBox("absolute");
  
  JSlider leaveOutAtomsFactor = new JSlider();
  
  JCheckBox atomsCollisions = new JCheckBox("Atom Collision");
                                                 
	/**
	 * Automatic detail fixes the geometry sliders; custom detail lets the user set them.
	 */
	JRadioButton rbDetail1 = new JRadioButton("Automatic Detail Settings");
	JRadioButton rbDetail2 = new JRadioButton("Custom Detail Settings");
	
	JPanel main1 = new JPanel();
	
	JCheckBox disableDragging = new JCheckBox("Disable");
	JCheckBox enablePPEAutomatic = new JCheckBox("Enable PPE Automatic PDB Adjustment");
  JCheckBox enableFastTransitions = new JCheckBox("Enable Fast Transitions");
  JCheckBox enableAtomPerformanceMode = new JCheckBox("Enable Atom Perfomance Mode");		
  JCheckBox antialiasing = new JCheckBox("Antialiasing");        	
  JCheckBox parallelProjection = new JCheckBox("Parallel Projection");        	
  JCheckBox showAllMultilayers = new JCheckBox("Show all layers");        	
  JCheckBox uniformBackground = new JCheckBox("Uniform Background");        	
  
  /*##### class MySliderPanel ######################################################
  	description: Represents an element on a panel with a slider and some descriptive
                 text next to it.
	################################################################################*/
  private class MySliderPanel extends JPanel {
    /**
     * dp holds the description label, and cp holds the control row; cp is public so the dialog can
     * insert extra controls in front of the slider.
     */
    JPanel dp = new JPanel();
    public JPanel cp = new JPanel();
    JLabel dl = new JLabel();
    
    public MySliderPanel(String header,String description,JSlider slider,boolean performance_relevant,JLabel low,JLabel high) {
      setLayout(new javax.swing.BoxLayout(this,BoxLayout.Y_AXIS));
      dp.setLayout(new javax.swing.BoxLayout(dp,BoxLayout.X_AXIS));
      cp.setLayout(new javax.swing.BoxLayout(cp,BoxLayout.X_AXIS));
      setBorder(BorderFactory.createEtchedBorder());
      add(dp);
      add(new JLabel(" "));
      add(cp);
      // The trailing " *" ties this panel to the legend that the header paints.
      if(performance_relevant) header = header+" *";
      dp.add(dl);
      dp.add(new JPanel());
      if(low != null) cp.add(low);
      cp.add(slider);
      if(high != null) cp.add(high);
      setBorder(BorderFactory.createTitledBorder(""));
      // The final border draws the header in a 12-point bold font, using the previous empty-titled
      // border as its base.
      setBorder(BorderFactory.createTitledBorder(getBorder(),header,javax.swing.border.TitledBorder.LEADING,0,getFont().deriveFont(Font.BOLD,12)));
      dl.setText(description);
    }
  }
  
  /**
   * Same layout as MySliderPanel, but for a spinner; it also exposes cp so extra checkboxes can be
   * inserted before the spinner.
   */
  private class MySpinnerPanel extends JPanel {
    JPanel dp = new JPanel();
    public JPanel cp = new JPanel();
    JLabel dl = new JLabel();
    
    public MySpinnerPanel(String header,String description,JSpinner spinner,boolean performance_relevant,JLabel low,JLabel high) {
      setLayout(new javax.swing.BoxLayout(this,BoxLayout.Y_AXIS));
      dp.setLayout(new javax.swing.BoxLayout(dp,BoxLayout.X_AXIS));
      cp.setLayout(new javax.swing.BoxLayout(cp,BoxLayout.X_AXIS));
      setBorder(BorderFactory.createEtchedBorder());
      add(dp);
      add(new JLabel(" "));
      add(cp);
      if(performance_relevant) header = header+" *";
      dp.add(dl);
      dp.add(new JPanel());
      if(low != null) cp.add(low);
      // Fixing the spinner at 60 by 50 keeps BoxLayout from stretching it across the whole row.
      spinner.setMaximumSize(new Dimension(60,50));
      spinner.setMinimumSize(new Dimension(60,50));
      cp.add(spinner);
      if(high != null) cp.add(high);
      setBorder(BorderFactory.createTitledBorder(""));
      setBorder(BorderFactory.createTitledBorder(getBorder(),header,javax.swing.border.TitledBorder.LEADING,0,getFont().deriveFont(Font.BOLD,12)));
      dl.setText(description);
    }
  }  
  /*##### class MySwitcherPanel #################################################### 
  	description: Just like MySliderPanel, this creates some GUI elemnts and places
                 them in a panel - at this point, it uses one or two buttons
                 (e.g. checkboxes) instead of the slider.
	################################################################################*/
  private class MySwitcherPanel extends JPanel {
    JPanel dp = new JPanel();
    public JPanel cp = new JPanel();
    JLabel dl = new JLabel();
    
    /**
     * b2 may be null for a single switch; the glue after the buttons keeps them at the left edge
     * of the row.
     */
    public MySwitcherPanel(String header,String description,AbstractButton b1,AbstractButton b2,boolean performance_relevant) {
      setLayout(new javax.swing.BoxLayout(this,BoxLayout.Y_AXIS));
      dp.setLayout(new javax.swing.BoxLayout(dp,BoxLayout.X_AXIS));
      cp.setLayout(new javax.swing.BoxLayout(cp,BoxLayout.X_AXIS));
      setBorder(BorderFactory.createEtchedBorder());
      add(dp);
      add(new JLabel(" "));
      add(cp);
      dp.add(dl);
      if(performance_relevant) header = header+" *";
      cp.add(b1);
      if(b2 != null) cp.add(b2);
      cp.add(Box.createHorizontalGlue());
      setBorder(BorderFactory.createTitledBorder(""));
      setBorder(BorderFactory.createTitledBorder(getBorder(),header,javax.swing.border.TitledBorder.LEADING,0,getFont().deriveFont(Font.BOLD,12)));
      dl.setText(description);
    }
  }


	/**
	 * Releases the window through the standard dispose, then asks the JVM to run garbage
	 * collection, which is only a request.
	 */
	public void dispose() {
		super.dispose();
		System.gc();
	} 
}
