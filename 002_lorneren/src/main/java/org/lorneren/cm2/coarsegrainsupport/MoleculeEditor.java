/*
 * Runs a Swing window with a 3D canvas and two tabbed control panels in which one molecule's atoms
 * are grouped into coarse-grain particles or moved into a new conformation, then saved as a named
 * profile and applied to matching molecules of the membrane. Mouse and key events on the canvas
 * drive a shared selection (currentlySelected plus an optional joint). updateSelection mirrors
 * that selection as marker geometry, and the active control panel reads it through
 * updateComponents. The tab index doubles as the mode: switchToMode resets the selection and
 * repoints controlPanel, so the tabs must stay in the order of the MODE constants. Each move first
 * pushes a snapshot of all atom positions onto a bounded history for undo. The changed flag drives
 * the toolbar buttons and decides whether treatCurrent asks for a new name.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Constraint_3D;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.MyBounds;
import org.lorneren.cm2.dataobjects.Particle;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.functionality3d.Atom_Creator_3D;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class MoleculeEditor implements MouseListener, MouseMotionListener, KeyListener{

	/**
	 * Mode values equal tab indices, because switchToMode looks up the control panel with
	 * tabbed.getComponentAt(mode); tab 0 must be the granularity panel and tab 1 the conformation
	 * panel.
	 */
	public static final int MODE_GRANULARITY = 0;
	public static final int MODE_CONFORMATION = 1;
	
	int mode = MODE_GRANULARITY;
	/**
	 * startRotating and startTranslating set this when Shift or Ctrl is pressed, finishMoving
	 * clears it on release, and mouseMoved dispatches on it.
	 */
	int moving = 0; //0=no, 1=rotating, 2=translating

	Molecule_3D currentMolecule; //3D instances
	/**
	 * In granularity mode this holds only Particles or only plain atoms, as mayCurrentlyPickThis
	 * enforces. Its first element decides which kind it holds, and combineCurrentSelection uses
	 * that to choose between split and combine.
	 */
	Vector<Atom_3D> currentlySelected = new Vector<Atom_3D>();
	/**
	 * Pivot for rotations, chosen with the right button in conformation mode; the click and
	 * rubber-band paths keep it out of currentlySelected.
	 */
	Atom_3D  currentJoint = null;
	
	/**
	 * The initial frame size is 60% of the screen in each direction, e.g. 1152 x 648 on a 1920 x
	 * 1080 screen. A third of frameW is the minimum width of the canvas and of the tab pane.
	 */
	int frameW =(int)( Toolkit.getDefaultToolkit().getScreenSize().width*0.6 );
	int frameH =(int)( Toolkit.getDefaultToolkit().getScreenSize().height*0.6 );
	
	Point previousMousePos = null;	
	
	MoleculeEditorToolbar toolbarProfile = new MoleculeEditorToolbar(this);
	
	JTabbedPane tabbed = new JTabbedPane();
	
	/**
	 * Cleared on the first keyPressed and set again on any keyReleased. Auto-repeated presses of a
	 * held Shift or Ctrl therefore do not call startRotating or startTranslating again and push
	 * extra history snapshots.
	 */
	boolean canpresskey = true;

	/**
	 * Positions of all atoms in allAtomsSorted order, taken once after the constructor has applied
	 * any requested profile; undoConformation(false) restores them.
	 */
	public Point3f[] initialPoints;
	
	/**
	 * Non-null only between editMembers and recombineEditedMembers. While it is set, particles
	 * cannot be picked and the last remaining selected atom cannot be deselected.
	 */
	public Particle particleExtending = null;
	
	JFrame mainFrame = new JFrame(){
		 
		private static final long serialVersionUID = 1L;
		// Showing the editor disables the membrane operations. Hiding it, as cancelCurrent and
		// applyCurrent do, enables them again.
		@Override
		public void setVisible(boolean b) {
			super.setVisible(b);
			engine.membraneOperations.setAllEnabled(!b);
		}
	};
	
	JPanel mainPanel = new JPanel(){
		 
		private static final long serialVersionUID = 1L;
		// Recomputes the canvas size on every layout from the current frame height, keeping 60
		// pixels for the toolbars, so the 3D canvas follows frame resizing.
		@Override
		public void doLayout() {
			display.canvas.setMinimumSize(new Dimension( (frameW/3), (mainFrame.getHeight()-60) ));
			display.canvas.setPreferredSize(new Dimension((mainFrame.getSize().width-frameW/3), (mainFrame.getHeight()-60)));
			super.doLayout();
		}		
	};
	
	public Vector<Object[]> logs = new Vector<Object[]>(){
		 
		private static final long serialVersionUID = 1L;

		// Keeps at most five entries by dropping the oldest before adding, so a sixth log entry
		// evicts the first.
		@Override
		public synchronized void addElement( Object[] obj)
		{
			if(size()==5)
				removeElementAt(0);
			super.addElement(obj);
			this.trimToSize();
		}
	};

	public Vector<Point3f[]> history = new Vector<Point3f[]>(){
		 
		private static final long serialVersionUID = 1L;

		// Caps the undo history at 50 snapshots by dropping the oldest when full, so undo can
		// reach back at most 50 moves.
		@Override
		public synchronized void addElement( Point3f[] obj)
		{
			if(size()==50)
				removeElementAt(0);
			super.addElement(obj);
			this.trimToSize();
		}
	};

	ControlPanel controlPanel;
	Display display;
	/**
	 * Decides whether the toolbar's apply button is shown at all.
	 */
	public boolean applyAble;
	
	public Engine engine;

	/**
	 * Current rubber-band rectangle in canvas pixels while the mouse moves with Alt held; null
	 * when no rubber-band selection is in progress.
	 */
	private Rectangle rubberband = null;
	
	/**
	 * @param mol the Molecule_3D instance to be edited; will be used as the current Molecule.
	 * @param currentProfile The profile that is currently applied to mol or null if no profile has been applied.
	 * @param standardStereoValue the eye distance used for the stereo view
	 */
	public MoleculeEditor( Molecule_3D mol, boolean applyable, Engine engine, String currentProfile, Double standardStereoValue)
	{	
		//build screen
		this.engine = engine;
		applyAble = applyable;
		
		// If the 3D display cannot be created, the error is shown and the constructor returns
		// before the frame is built or shown.
		try{
			display = new Display(this);
			// The stereo eye distance is split symmetrically about the origin on the x axis, e.g.
			// 0.06 puts the eyes at x = -0.03 and x = 0.03.
			Point3d left = new Point3d(-standardStereoValue/2, 0, 0);
			Point3d right = new Point3d(standardStereoValue/2, 0, 0);
			display.setEyePosition(left, right );
		}
		catch(Throwable e){
			
			JOptionPane.showMessageDialog(null, "The following Error occured:\n"+e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		
		mainFrame.setAlwaysOnTop(true);
		

		mainFrame.getContentPane().add(toolbarProfile, BorderLayout.NORTH);
		mainFrame.getContentPane().add(mainPanel, BorderLayout.CENTER);
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		mainFrame.getContentPane().add(toolbar, BorderLayout.SOUTH);
		
		toolbarProfile.applyBtn.setVisible(applyable);

		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.X_AXIS));


		tabbed.setMinimumSize(new Dimension( (frameW/3), (mainFrame.getHeight()-60) ));
		tabbed.setPreferredSize(new Dimension((mainFrame.getSize().width-frameW/3), (mainFrame.getHeight()-60)));
		
		JSplitPane displayAndTabbedSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, display.canvas, tabbed);
		displayAndTabbedSplitPane.setOneTouchExpandable(true);
		displayAndTabbedSplitPane.setDividerLocation(mainFrame.getSize().width-frameW/3);
		mainPanel.add(displayAndTabbedSplitPane);
		
		tabbed.addTab("Coarse Grain", Cm2_IconDepot.getSpecifiedIcon("CG_Granularity"), new GranularityPanel(this));
		tabbed.addTab("Edit Conformation", Cm2_IconDepot.getSpecifiedIcon("CG_Conformation"), new ConformationPanel(this));
		
		// Registered after both tabs exist, so the selection made by the first addTab never
		// reaches switchToMode. From then on, each tab change resets the selection and repoints
		// controlPanel to the selected panel.
		tabbed.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent e) {
				switchToMode(tabbed.getSelectedIndex());
				tabbed.getSelectedIndex();
			}
		});
		
		mainFrame.setLocationByPlatform(true);
		
		addListeners();
		
		mainFrame.setSize(new Dimension(frameW, frameH));
		mainFrame.setIconImage( Cm2_IconDepot.getSpecifiedIcon("Cm2_Icon").getImage());
		display.startDisplayOfMolecule(mol);
		mol.move();
		mainFrame.setVisible(true);
		display.setUpCamera();
		mainFrame.setTitle("Molecule Editor - "+mol.getPDBcode()+" / Model "+mol.getModelSet()+" - "+mol.getCurrentProfileName());
		
		// A requested profile is loaded only if it differs from the one the molecule already
		// carries. This happens before initialPoints is taken, so undoing to the initial state
		// returns to the loaded profile's conformation.
		if(currentProfile != null && !currentProfile.equals(mol.getCurrentProfileName())) {
			setProfile(currentProfile);
		}
				
		// This call is what first assigns controlPanel; setProfile above runs before it and relies
		// on updateSelection skipping a null panel.
		this.switchToMode(mode);
		
		
		String[] names = Molecule_Profile_IO.getAllProfileNames(currentMolecule, currentMolecule.getPDBcode());
		toolbarProfile.setComboBoxData(names, currentMolecule.getCurrentProfileName());
		
		// Each Point3f is copied so that later changes to an atom's position object cannot alter
		// the snapshot.
		Point3f[] prevPoints = new Point3f[currentMolecule.allAtomsSorted.length];
		for(int i = 0; i < currentMolecule.allAtomsSorted.length; i++){
			Atom_3D atom = (Atom_3D) currentMolecule.allAtomsSorted[i];
			prevPoints[i] = new Point3f(atom.position);
		}
		
		
		
		initialPoints = prevPoints;
		
		display.makeAllPickable(true);
		// Constraints are updated once, after the atom positions are final.
		for(int i = 0;i < currentMolecule.getActiveConstraints().size(); i++){
			((Constraint_3D) currentMolecule.getActiveConstraints().get(i)).update();
		}
		
		
		// Loading a profile and setting up the view are not edits, so the editor starts unchanged,
		// which also hides the save-as button.
		setChanged(false);
	}

	private void addListeners() {

		display.canvas.addMouseListener(this);
		display.canvas.addMouseMotionListener(this);
		display.canvas.addKeyListener(this);
	}
	
	
	
	/**
	 * Decides whether pickedAtom may join or leave the selection. An empty selection accepts
	 * anything, so the first pick fixes whether the selection holds particles or atoms. With log
	 * set, a rejected mix is reported to the control panel; clicks log, while hover and
	 * rubber-band checks pass false.
	 */
	private boolean mayCurrentlyPickThis(Atom_3D pickedAtom, boolean log){

		
		//outside of granularity mode, anything may be picked
		if(mode == MODE_GRANULARITY){
			//currently editing extension list
			if(particleExtending!=null){

				//may not select a particle when currently editing extensions
				if(pickedAtom instanceof Particle)
					return false;

				//if the picked atom is the only one still selected,
				//it may not be deselected
				//(at least one single atom must remain in the particle)
				if(currentlySelected.size()==1
						&& currentlySelected.contains(pickedAtom))
					return false;
			}

			if(currentlySelected.isEmpty())
				return true;
			
			if(currentlySelected.firstElement() instanceof Particle){
				//selection contains particles
				//can't mix
				if(pickedAtom instanceof Particle)
					return true;
				
				if(log)
					controlPanel.log("Cannot mix Particles and Atoms!",1);
				return false;
			}
			else{
				//cannot mix
				if(pickedAtom instanceof Particle){
					if(log)
						controlPanel.log("Cannot mix Particles and Atoms!",1);
					return false;
				}
				
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Mirrors currentlySelected and currentJoint into the scene graph. Each atom's branch group
	 * holds its ball plus marker children whose first child is a Box. Markers are removed from
	 * unselected atoms and a green one is added to selected atoms. The joint gets an orange
	 * marker, and marker boxes of polygon mode 2 are removed from every other atom. Atoms without
	 * a branch group are skipped.
	 */
	public void updateSelection(){

		Atom_3D[] atoms = currentMolecule.atoms; 
		
		for(int i=0;i<atoms.length;i++){

			if(atoms[i].branchGroup==null)
				continue;

			//remove the selection marker from unselected atoms, add it to selected ones
			if(!currentlySelected.contains(atoms[i])){
				
				
				for(int j=0;j<atoms[i].branchGroup.numChildren();j++){
					TransformGroup tr = (TransformGroup) atoms[i].branchGroup.getChild(j);

					if(tr.getChild(0) instanceof Box){
						// The branch group is detached from its parent while the marker child is
						// removed and then re-attached, so the removal happens while the group is
						// not live.
						Node n = (Node) atoms[i].branchGroup.getParent();
						TransformGroup p = (TransformGroup) n;
						p.removeChild(atoms[i].branchGroup);
						atoms[i].branchGroup.removeChild(tr);
						p.addChild(atoms[i].branchGroup);

					}
				}
			}
			else{
				
				// A selected atom without a marker has only its ball, so a second child means a
				// marker is already present and none is added twice.
				if(atoms[i].branchGroup.numChildren()<2){
						Atom_Creator_3D.addBalls(currentMolecule, new Atom_3D[]{atoms[i]}, false, Color.GREEN,
								currentMolecule.getRenderMode()!=2?0:1, false);
				}
				
			}
			
			//if the current joint, draw spotlight around it
			if(atoms[i]!=currentJoint){
				for(int j=0;j<atoms[i].branchGroup.numChildren();j++){
					TransformGroup tr = (TransformGroup) atoms[i].branchGroup.getChild(j);

					if(tr.getChild(0) instanceof Box){
						Box b = (Box) tr.getChild(0);
						if(b.getAppearance().getPolygonAttributes().getPolygonMode()==2){
							Node n = (Node) atoms[i].branchGroup.getParent();
							TransformGroup p = (TransformGroup) n;
							p.removeChild(atoms[i].branchGroup);
							atoms[i].branchGroup.removeChild(tr);
							p.addChild(atoms[i].branchGroup);
							
						}
					}
				}
				
			}
			else{

				// Particles carry one child more than atoms, so the joint marker is added only
				// when a particle has fewer than three children or an atom fewer than two.
				if(atoms[i].branchGroup.numChildren() < (atoms[i]instanceof Particle ? 3 : 2)){

					Atom_3D[] jointarray = {atoms[i]};

					Atom_Creator_3D.addBalls(currentMolecule, jointarray, false, Color.orange, currentMolecule.getRenderMode()!=2?0:1, false);

				}

			}
			
			
			
		}

		
		// controlPanel is still null while the constructor runs setProfile.
		if(controlPanel!=null)
			controlPanel.updateComponents();
	}

	/**
	 * Changing the mode discards the selection and the joint, so a selection allowed in one mode
	 * is not carried into the other. The log text is then replaced with the new mode's
	 * instructions.
	 */
	void switchToMode(int mode){

		this.mode = mode;

		currentlySelected.clear();
		currentJoint=null;
		updateSelection();
		((ControlPanel)tabbed.getComponentAt(mode)).updateTextArea();

		controlPanel = ((ControlPanel)tabbed.getComponentAt(mode));

		controlPanel.clearLogs();

		currentJoint = null;
		
		if(mode == MODE_GRANULARITY){
									
			controlPanel.log("Select Atoms to combine",0);
		}
		else if(mode == MODE_CONFORMATION){
									
			controlPanel.log("Select Atoms to move",0);
			controlPanel.log("Select an Atom to serve as a Center Point\n if you want to use the Rotate Operation",0);
			
						
		}
		
		controlPanel.updateComponents();
		display.canvas.repaint();

	}

	/**
	 * A left click toggles the picked atom in the selection, and a double click on empty space
	 * clears the selection. A right click, only in conformation mode, toggles the picked atom as
	 * the joint, and a double click on empty space clears it. A single click on empty space
	 * changes nothing.
	 */
	public void mouseClicked(MouseEvent me){

		if(me.getButton()==MouseEvent.BUTTON1){
			Sphere pick = display.pick(me);

			if(pick!=null || me.getClickCount()>=2){

				if(pick==null)
					currentlySelected.clear();
				else{

					Atom_3D pickedAtom = (Atom_3D) pick.getUserData();

					// Left-clicking the current joint does nothing, which keeps the joint out of
					// the selection.
					if(currentJoint==pickedAtom)
						return;

					if(!mayCurrentlyPickThis(pickedAtom, true))
						return;

					if(currentlySelected.contains(pickedAtom))
						currentlySelected.removeElement(pickedAtom);
					else{

						currentlySelected.addElement(pickedAtom); 
					}
				}
			}
		}
		//the third button selects the center point for rotations
		else if(me.getButton()==MouseEvent.BUTTON3){
			
			if(mode != MODE_CONFORMATION)
				return;

			Sphere pick= display.pick(me);

			if(pick!=null || me.getClickCount()>=2){

				if(pick==null)
					currentJoint = null;
				else{
					Atom_3D pickedAtom = (Atom_3D) pick.getUserData();

					// An atom that is already selected cannot become the joint.
					if(currentlySelected.contains(pickedAtom))
						return;

					if(currentJoint==pickedAtom)
						currentJoint = null;
					else
						currentJoint = pickedAtom;
					
				}
			}
		}

		updateSelection();
	}

	/**
	 * Works on rubberband as it was when Alt was released. If every pick is already selected or is
	 * the joint, the picks are removed, so a second sweep over the same area deselects it.
	 * Otherwise each pick except the joint is added: the first one unconditionally when the
	 * selection is empty, the rest only if mayCurrentlyPickThis allows them, without logging. E.g.
	 * with nothing selected, sweeping over atoms A and B selects both; sweeping over them again
	 * removes both.
	 */
	public void handleRubberBandSelection(){
		
		Sphere[] picks = display.pickRubberBand(rubberband);
		
		// An empty sweep leaves the selection untouched.
		if(picks.length<1){
			return;
		}
		
		boolean allAlreadySelected = true;
		
		for(int i=0;i<picks.length; i++){
			Atom_3D pickedAtom = (Atom_3D) picks[i].getUserData();
			if(pickedAtom!=currentJoint && !currentlySelected.contains(pickedAtom)){
				allAlreadySelected = false;
				break;
			}
		}
		
		if(allAlreadySelected){
			for(int i=0;i<picks.length; i++){
				Atom_3D pickedAtom = (Atom_3D) picks[i].getUserData();
				currentlySelected.removeElement(pickedAtom);
			}
		}
		else{
			for(int i=0;i<picks.length; i++){
				
				Atom_3D pickedAtom = (Atom_3D) picks[i].getUserData();
				
				if(pickedAtom==currentJoint)
					continue;
				
				if(currentlySelected.isEmpty()){
					currentlySelected.addElement(pickedAtom);
				}
				else{
					if(mayCurrentlyPickThis(pickedAtom,false))
						currentlySelected.addElement(pickedAtom);
				}
			}
		}
		
		controlPanel.updateComponents();
		updateSelection();
		
	}

	public void mouseEntered(MouseEvent me) {

		// Seeds previousMousePos, which mouseMoved needs for its first delta. It also gives the
		// canvas keyboard focus so Shift, Ctrl and Alt reach the key handlers.
		previousMousePos = me.getPoint();	
		
		display.canvas.requestFocus();
	}

	public void mouseExited(MouseEvent me) {}

	public void mousePressed(MouseEvent me) {}

	public void mouseReleased(MouseEvent me) {
		if(me.getButton()!=MouseEvent.BUTTON1)
			return;
	}
	
	

	public void mouseDragged(MouseEvent arg0) {}
	
	/**
	 * Scales mouse deltas before rotateCurrent uses them, e.g. a 10-pixel move becomes 5.
	 * translateCurrent normalizes the delta, so there only its direction matters.
	 */
	final float sensitivity = 0.5f;
	
	/**
	 * Corner where the current rubber band was started; the rectangle always spans from here to
	 * the cursor.
	 */
	Point initRb = null;

	/**
	 * Mouse movement without dragging drives all interaction here. While Shift or Ctrl is held, it
	 * rotates or translates the selection by the delta since the previous event; with Alt alone,
	 * it grows the rubber band. In every case it then updates the HUD label and cursor for the
	 * atom under the pointer.
	 */
	public void mouseMoved(MouseEvent me) {
		
		float x = me.getX()-previousMousePos.x;
		float y = me.getY()-previousMousePos.y;

		x *= sensitivity;
		y *= sensitivity;

		if(moving==1)//rotate
			rotateCurrent(x,y);
		else if(moving==2)//translate
			translateCurrent(x,y);
			
		//moving with ALT held spans the rubberband selection
		else if(me.getModifiers() == MouseEvent.ALT_MASK){
			
			// The first movement with Alt starts the rubber band at the cursor and disables the
			// molecule's mouse behavior until Alt is released.
			if(rubberband==null){
				rubberband = new Rectangle(me.getX(), me.getY(), 0, 0);
				currentMolecule.getMouseBehavior().setEnable(false);
				
				initRb = new Point(rubberband.x, rubberband.y);
			}
				
			
			// Normalizes the rectangle so its origin is the smaller coordinate of start and
			// cursor. Starting at (100,100) and moving to (60,130) gives origin (60,100) and size
			// 40 x 30.
			Point rebsP = new Point(me.getX()>=initRb.x?initRb.x:initRb.x - (initRb.x-me.getX()),
					me.getY()>=initRb.y?initRb.y:initRb.y - (initRb.y-me.getY()));
			
			Dimension rebs = new Dimension(Math.abs(initRb.x-me.getX()),
					Math.abs(initRb.y-me.getY()));
			
			rubberband = new Rectangle(rebsP.x, rebsP.y, rebs.width, rebs.height);
			display.setRubberband(rubberband);
		}

		// Updated on every event, including during rotation and translation, so each delta covers
		// only the movement since the previous event.
		previousMousePos = me.getPoint();

		Sphere pick = display.pick(me);

		// With nothing under the pointer, the HUD label is cleared unless a move is in progress,
		// and the granularity cursor is reset.
		if(pick==null){
			if(moving<1)
				display.hud.atCursor = null;
			display.updateCanvas();
				
			if(mode == MODE_GRANULARITY)
				display.switchCursor(0);
			
			return;
		}
		
		Atom_3D pickedAtom = (Atom_3D) pick.getUserData();

		if(moving<1)
			display.hud.atCursor = pickedAtom;
		display.updateCanvas();

		// The picking cursor is shown only over an atom that could actually be added to the
		// selection.
		if(!mayCurrentlyPickThis(pickedAtom,false))
			return;
		
		if(mode == MODE_GRANULARITY)
			display.switchCursor(1);
		
	}

	public void keyTyped(KeyEvent e) {}

	public void keyPressed(KeyEvent arg0) {
		if(!canpresskey)
			return;
		canpresskey = false;
		
		// Shift begins a rotation and Ctrl a translation; each start method checks its own
		// preconditions and may leave moving at 0.
		if(arg0.getKeyCode()==KeyEvent.VK_SHIFT)
			startRotating();
		else if(arg0.getKeyCode()==KeyEvent.VK_CONTROL)
			startTranslating();
		
	}
	
	/**
	 * Releasing Alt completes a rubber-band selection only if one was started. Releasing Shift or
	 * Ctrl ends any move, whichever key began it.
	 */
	public void keyReleased(KeyEvent arg0) {
		canpresskey = true;
		
		if(arg0.getKeyCode()==KeyEvent.VK_ALT){
			
			if(this.rubberband!=null){
				currentMolecule.getMouseBehavior().setEnable(true);
				handleRubberBandSelection();
				this.rubberband = null;
				this.initRb = null;
				display.setRubberband(rubberband);
			}
		}
		
		else if(arg0.getKeyCode()==KeyEvent.VK_SHIFT)
			finishMoving();
		else if(arg0.getKeyCode()==KeyEvent.VK_CONTROL)
			finishMoving();
	}

	/**
	 * A selection of particles is split back into atoms. A selection of atoms becomes one new
	 * particle once the granularity panel's input dialog accepts it. The changed flag is set on
	 * every path past the empty check, including a declined dialog.
	 */
	public void combineCurrentSelection(){

		if(currentlySelected.isEmpty())
			return;

		if(currentlySelected.firstElement() instanceof Particle){
			//split mode

			for(int i=0;i<currentlySelected.size();i++)
				currentMolecule.restoreFromCoarseGrain( 
						(Particle) currentlySelected.get(i) );

			controlPanel.log((currentlySelected.size()>1 ? 
					currentlySelected.size()+" Particles suspended" :"Particle suspended"),0);

			currentlySelected.clear();

			display.makeAllPickable(true);

			controlPanel.updateComponents();
			updateSelection();
		}
		else{
			//combine mode

			Atom_3D[] atoms = (Atom_3D[]) currentlySelected.toArray(new Atom_3D[0]); 
			Particle newParticle = new Particle(atoms);

			if(((GranularityPanel)controlPanel).askForInput(newParticle, null, null, null, null)){

				currentMolecule.coarseGrain(newParticle);

				currentlySelected.clear();

				display.makeAllPickable(true);

				controlPanel.updateComponents();
				updateSelection();

				controlPanel.log("Particle created",0);

				// The molecule's particle list is searched by identifier, and the colour chosen in
				// the dialog is copied onto matching entries before the atom colours are
				// refreshed.
				for(int i = 0; i< currentMolecule.currentCGParticles.size(); i++){
					if(currentMolecule.currentCGParticles.get(i).particleIdentifier.equals(newParticle.particleIdentifier)){
						currentMolecule.currentCGParticles.get(i).color = newParticle.color;
					}
				}

				currentMolecule.updateAtomColors();
				setChanged(true);
				

			}

		}
		setChanged(true);
	}
	
	/**
	 * Saves the current conformation and optionally applies it.
	 * @param saveAsNew - saves the changes into a new profile.
	 * @param apply applies the stored profile to the molecules of the membrane. 
	 */
	public void treatCurrent(boolean saveAsNew, boolean apply){
		
		// Without saveAsNew, or when nothing has changed, the current profile name is kept and the
		// profile is saved under it again.
		String name = currentMolecule.getCurrentProfileName();
		if(saveAsNew && changed){			
			String[] choices = Molecule_Profile_IO.getAllProfileNames(currentMolecule, currentMolecule.getPDBcode());
			
			String[] exclusions = new String[]{"Default Profile"};
			name = Cm2_Toolkit.showInputDialog(mainFrame, "Enter a new Name or choose an existing one",
					"Enter a name", choices, exclusions, name);
			
		}
		
		// A cancelled or empty name aborts without saving.
		if(name==null || name.length()<1)
			return;
		
		currentMolecule.setCurrentProfileName(name);
		
		boolean saved = true;
		try {
			// The default profile is never written. Its name is still set and, with apply,
			// applyCurrent still runs.
			if(!name.equals("Default Profile")){
				Molecule_Profile_IO.saveProfile(currentMolecule, name);
				controlPanel.log("Profile successfully stored",0);
			}
			// Applying returns at once, skipping the combo box, title and changed-flag updates
			// below. applyCurrent reads the profile back from storage, so it must run after the
			// save.
			if(apply){
				applyCurrent();
				return;
			}
		} catch (Exception e2){
			JOptionPane.showMessageDialog(mainFrame,
					"Saving Failed!\n\nReason:\n" + e2.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);

			controlPanel.log("Saving failed!",1);
			// A failed save keeps the changed flag set, so the unsaved state stays visible.
			saved = false;
		}

		
		String[] names = Molecule_Profile_IO.getAllProfileNames(currentMolecule, currentMolecule.getPDBcode());
		
		toolbarProfile.setComboBoxData(names, currentMolecule.getCurrentProfileName());
				
		mainFrame.setTitle("Molecule Editor - "+currentMolecule.getPDBcode()+" / Model "+currentMolecule.getModelSet()+" - "+currentMolecule.getCurrentProfileName());
		
		display.canvas.repaint();
		if(saved)
			setChanged(false);
	}
	
	/**
	 * Loads a profile by name, reading the default profile through a separate call, and replaces
	 * the molecule's grouping and conformation with it. On a read error the molecule is left
	 * unchanged. Otherwise the selection and its markers are cleared before the profile is
	 * applied.
	 */
	public void setProfile(String selectedProfile) {
		
		MoleculeProfile profile;
		try {
			if(selectedProfile.equals("Default Profile"))

				profile = Molecule_Profile_IO
						.readDefaultProfile(currentMolecule);
			else
				profile = Molecule_Profile_IO.readProfile(currentMolecule,
						selectedProfile, currentMolecule.getPDBcode());

		} catch (Exception e2) {
			JOptionPane.showMessageDialog(mainFrame,
					"Loading Failed!\n\nReason:\n" + e2.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);
			e2.printStackTrace();
			return;
		}

		currentlySelected.clear();
		updateSelection();
		
		currentMolecule.applyProfile(profile);
		
		currentMolecule.updateVisualAtomPositionsOnly();
		// applyProfile builds the particles and their freed atoms as in the membrane (mode 4 balls
		// unpickable), so they are made pickable like after every other rebuild here.
		display.makeAllPickable(true);
		
		mainFrame.setTitle("Molecule Editor - "+currentMolecule.getPDBcode()+" / Model "+currentMolecule.getModelSet()+" - "+currentMolecule.getCurrentProfileName());
		
		setChanged(false);
		
	}
	/**
	 * Reads the profile saved under the molecule's current name and applies it to molecules built
	 * from the same PDB file. For a protein, all matching molecules in its domain and layer are
	 * used, and a dialog decides whether positions are included. For a lipid, the user picks sides
	 * and member kinds, and the editor closes before anything is applied.
	 */
	public void applyCurrent(){
		
		MoleculeProfile profile;
		try{
			
			profile = Molecule_Profile_IO.readProfile(currentMolecule,
					currentMolecule.getCurrentProfileName(), currentMolecule
							.getPDBcode());

		} catch (Exception e2) {
			JOptionPane.showMessageDialog(mainFrame,
					"Operation Failed!\n\nReason:\n" + e2.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);

			e2.printStackTrace();
			return;
		}

		MembraneModel model = DataPool.getMembraneModel();

		Vector<Molecule_3D> temp = new Vector<Molecule_3D>();
		if(currentMolecule instanceof Protein_3D){
			Molecule_3D[] toApplyTo = model.getAllMoleculesInMembrane(currentMolecule.getDomainID(), currentMolecule.getLayerID());
			
			
			for(int i=0;i<toApplyTo.length;i++){
				if(toApplyTo[i].getPDBFile().equals(currentMolecule.getPDBFile()))
					temp.addElement(toApplyTo[i]);
			}
			toApplyTo = temp.toArray(new Molecule_3D[0]);

			// Any answer other than No, including closing the dialog, keeps the conformation in
			// the profile.
			int val = JOptionPane.showConfirmDialog(null, "Do you want to apply Conformation?", "Apply Profile", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			
			if(val==JOptionPane.NO_OPTION){
				//want only to apply granularity? empty out profile.positions
				profile.positions = new Point3f[0];
			}
			// Resetting these makes applyProfile ask at most once per apply whether hidden atoms
			// should be realigned.
			asked = false;
			rotateCoarseGrainMembers = false;
			applyProfile(toApplyTo, profile);
			
		}else{
			Lipid_3D lip = (Lipid_3D)currentMolecule;
			// Four groups are collected: example and live lipids on the extra and intra sides,
			// each reduced to those sharing this lipid's PDB file. temp is cleared after each
			// group so the groups do not mix.
			Molecule_3D[] ec = model.getAllExampleLipidsExtraInDomain(lip.getDomainID(), lip.getLayerID());
			Molecule_3D[] ic = model.getAllExampleLipidsIntraInDomain(lip.getDomainID(), lip.getLayerID());
			Molecule_3D[] liveonesEC = model.getAllLipidsExtraInDomain(lip.getDomainID(), lip.getLayerID());
			Molecule_3D[] liveonesIC = model.getAllLipidsIntraInDomain(lip.getDomainID(), lip.getLayerID());
			
			for(int i=0;i<ec.length;i++){
				if(ec[i].getPDBFile().equals(lip.getPDBFile()))
					temp.addElement(ec[i]);
			}
			ec = temp.toArray(new Molecule_3D[0]);
			temp.clear();
			for(int i=0;i<ic.length;i++){
				if(ic[i].getPDBFile().equals(lip.getPDBFile()))
					temp.addElement(ic[i]);
			}
			ic = temp.toArray(new Molecule_3D[0]);
			temp.clear();
			for(int i=0;i<liveonesEC.length;i++){
				if(liveonesEC[i].getPDBFile().equals(lip.getPDBFile()))
					temp.addElement(liveonesEC[i]);
			}
			liveonesEC = temp.toArray(new Molecule_3D[0]);
			temp.clear();
			for(int i=0;i<liveonesIC.length;i++){
				if(liveonesIC[i].getPDBFile().equals(lip.getPDBFile()))
					temp.addElement(liveonesIC[i]);
			}
			liveonesIC = temp.toArray(new Molecule_3D[0]);
			temp.clear();

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));

			final JCheckBox cbTemplate = new JCheckBox("Lipid Template");
			final JCheckBox cbActual = new JCheckBox("Actual Lipids");
			final JCheckBox cbExtra = new JCheckBox("EXTRA");
			final JCheckBox cbIntra = new JCheckBox("INTRA");

			JPanel membersPanel = new JPanel();
			membersPanel.add(cbTemplate);
			membersPanel.add(cbActual);
			membersPanel.setBorder(BorderFactory.createTitledBorder("Members"));

			JPanel sidePanel = new JPanel();
			sidePanel.add(cbExtra);
			sidePanel.add(cbIntra);
			sidePanel.setBorder(BorderFactory.createTitledBorder("Membrane Side"));

			panel.add(sidePanel);
			panel.add(membersPanel);

			// A checkbox is hidden when the groups it governs are empty; e.g. with no intra lipids
			// of this type, only EXTRA shows. Hidden boxes keep their default state but then
			// affect only empty groups.
			if(ec.length<1 && liveonesEC.length<1)
				cbExtra.setVisible(false);
			if(ic.length<1 && liveonesIC.length<1)
				cbIntra.setVisible(false);
			if(ec.length<1 && ic.length<1)
				cbTemplate.setVisible(false);
			if(liveonesEC.length<1 && liveonesIC.length<1)
				cbActual.setVisible(false);

			cbExtra.setSelected(true);
			cbIntra.setSelected(true);
			cbTemplate.setSelected(true);

			cbActual.setSelected(false);

			// The dialog is modal, so setVisible blocks until Ok or the close button disposes it.
			// Either way, the apply steps below run with the boxes as they are.
			final JDialog dia = new JDialog();

			JPanel panel2 = new JPanel();
			JButton ok = new JButton("Ok");
			panel2.add(ok);

			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dia.dispose();
				}
			});

			dia.setTitle("Apply Conformation to...");
			dia.getContentPane().add(panel, BorderLayout.NORTH);
			dia.getContentPane().add(panel2, BorderLayout.SOUTH);

			dia.setLocationRelativeTo(toolbarProfile.applyBtn);
			dia.setAlwaysOnTop(true);
			dia.setModal(true);
			dia.pack();
			dia.toFront();
			dia.setVisible(true);

			// The editor window closes before the profile is applied, which also re-enables the
			// membrane operations through the frame's setVisible override.
			mainFrame.setVisible(false);
			mainFrame.dispose();

			// positions is emptied per group and restored from this backup after each call. A
			// group gets the conformation only when both its side box and its member box are
			// ticked. E.g. EXTRA and Lipid Template ticked with Actual Lipids unticked gives the
			// extra templates the conformation and the live extra lipids only the grouping. Every
			// group gets the grouping.
			Point3f[] backup = profile.positions;

			if(!cbExtra.isSelected() || !cbTemplate.isSelected()){
				//wont apply conformation to the extra templates
				profile.positions = new Point3f[0];
			}
			applyProfile(ec, profile);
			profile.positions = backup;
			if(!cbExtra.isSelected() || !cbActual.isSelected()){
				//wont apply conformation to the actual extra lipids
				profile.positions = new Point3f[0];
			}
			applyProfile(liveonesEC, profile);
			profile.positions = backup;
			if(!cbIntra.isSelected() || !cbTemplate.isSelected()){
				//wont apply conformation to the intra templates
				profile.positions = new Point3f[0];
			}
			applyProfile(ic, profile);
			profile.positions = backup;
			if(!cbIntra.isSelected() || !cbActual.isSelected()){
				//wont apply conformation to the actual intra lipids
				profile.positions = new Point3f[0];
			}
			applyProfile(liveonesIC, profile);
			profile.positions = backup;

			asked = false;
			rotateCoarseGrainMembers = false;
		}
	}


	/**
	 * Closes the window without saving; the membrane operations are re-enabled through the frame's
	 * setVisible override.
	 */
	public void cancelCurrent(){

		mainFrame.setVisible(false);
		mainFrame.dispose();
	}


	/**
	 * Rotation works only on the conformation tab and needs both a joint and a selection. Before
	 * it starts, a copy of all positions is pushed onto history, so one undo reverts the whole
	 * move. The molecule's mouse behavior is disabled so the pointer moves the atoms rather than
	 * the view.
	 */
	private void startRotating(){
		if(tabbed.getSelectedIndex()<1)
			return;
		if(currentJoint==null || currentlySelected.isEmpty())
			return;
		
		Point3f[] prevPoints = new Point3f[currentMolecule.allAtomsSorted.length];
		for(int i = 0; i < currentMolecule.allAtomsSorted.length; i++){
			Atom_3D atom = (Atom_3D) currentMolecule.allAtomsSorted[i];
			prevPoints[i] = new Point3f(atom.position);
		}

		history.addElement(prevPoints);
		controlPanel.updateComponents();

		currentMolecule.getMouseBehavior().setEnable(false);

		moving = 1;
	}

	/**
	 * Same steps as startRotating, but no joint is required.
	 */
	private void startTranslating(){
		
		if(tabbed.getSelectedIndex()<1)
			return;
		if(currentlySelected.isEmpty())
			return;
		
		Point3f[] prevPoints = new Point3f[currentMolecule.allAtomsSorted.length];
		for(int i = 0; i < currentMolecule.allAtomsSorted.length; i++){
			Atom_3D atom = (Atom_3D) currentMolecule.allAtomsSorted[i];
			prevPoints[i] = new Point3f(atom.position);
		}

		history.addElement(prevPoints);
		controlPanel.updateComponents();
		
		currentMolecule.getMouseBehavior().setEnable(false);

		moving = 2;
	}

	/**
	 * Ends a move started by either key; the changed flag is set even if the mouse never moved.
	 */
	private void finishMoving(){
		if(moving==0)
			return;
		moving = 0;

		currentMolecule.getMouseBehavior().setEnable(true);
		setChanged(true);

		if(tabbed.getSelectedIndex()<1)
			return;
	}
	
	/**
	 * Turns the mouse delta into a rotation about the X axis (from y) and the Y axis (from x) and
	 * applies it around the joint. Positions are local, so each one is taken into world space with
	 * the molecule's rotation matrix, rotated about the joint's world position, and brought back
	 * with the inverse. E.g. with an identity matrix, a joint at (1,0,0) and an atom at (2,0,0),
	 * the offset (1,0,0) is rotated and the joint position added back.
	 */
	private synchronized void rotateCurrent(float x, float y){
		
		Matrix3f rotationRelative = Cm2_Toolkit.createAUnitMatrix();
		
		Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem(rotationRelative, y);
		Cm2_Toolkit.rotate_Y_Axis_Of_CoordinateSystem(rotationRelative, x);

		

		//collect all affected particles together with their atoms
		Vector<Atom_3D> toRotate = new Vector<Atom_3D>();
		for(int i=0;i<currentlySelected.size(); i++){
			Atom_3D atom = (Atom_3D) currentlySelected.get(i);
			toRotate.addElement(atom);
			
			// A particle's included atoms move with it, so they keep their place relative to the
			// particle when it is split again.
			if(atom instanceof Particle){
				Particle p = (Particle) atom;
				for(int j=0;j<p.includedAtoms.size(); j++){
					toRotate.addElement(p.includedAtoms.get(j));
				}
			}
		}

		Point3f ref = new Point3f( currentJoint.position);

		//get position of the reference point relative to world
		ref = Cm2_Toolkit.transformToNewPoint(currentMolecule.getRotationMatrix(), ref);


		//rotate atom positions and apply change to atoms
		Point3f[] points = new Point3f[toRotate.size()];

		Matrix3f revMatrix = Cm2_Toolkit.copyMatrix(currentMolecule.getRotationMatrix());
		revMatrix.invert();

		for (int i=0; i<points.length; i++) {

			Atom_3D atom = toRotate.get(i);
			
			//get absolute positions
			points[i] = new Point3f(atom.position);
			points[i] = Cm2_Toolkit.transformToNewPoint(currentMolecule.getRotationMatrix(), points[i]);

			//do rotation
			points[i].sub(ref);
			points[i] = Cm2_Toolkit.transformToNewPoint(rotationRelative, points[i]);
			points[i].add(ref);

			//convert back to local coordinates
			points[i] = Cm2_Toolkit.transformToNewPoint(revMatrix, points[i]);

			//apply new position
			atom.position = points[i];
		}

		currentMolecule.updateVisualAtomPositionsOnly();		
	}



	/**
	 * Moves the selection by a fixed step in the direction of the mouse delta. The step length is
	 * the eye distance divided by 12, independent of mouse speed; e.g. an eye 24 units from the
	 * origin gives steps of 2. The step is added in world space and converted back with the
	 * inverse rotation matrix, as in rotateCurrent.
	 */
	private synchronized void translateCurrent(float x, float y){
		//collect all affected particles together with their atoms
		Vector<Atom_3D> toRotate = new Vector<Atom_3D>();
		for(int i=0;i<currentlySelected.size(); i++){
			Atom_3D atom = (Atom_3D) currentlySelected.get(i);
			toRotate.addElement(atom);
			
			if(atom instanceof Particle){
				Particle p = (Particle) atom;
				for(int j=0;j<p.includedAtoms.size(); j++){
					toRotate.addElement(p.includedAtoms.get(j));
				}
			}
		}

		//invert y...
		y = -y;

		//turn -0 into 0
		if(Math.abs(y) == 0) y = 0; 

		//get translation vector
		Vector3f vDirection = new Vector3f(x,y,0);
		// A zero delta normalizes to NaN components, which the check below catches before any atom
		// moves.
		vDirection.normalize();

		Vector3f camPos = new Vector3f(display.getCurrentEyePosition());
		vDirection.scale( camPos.length() / 12) ;

		//no movement (zero vector normalized)
		if(vDirection.toString().contains("NaN"))
			return;

		Matrix3f revMatrix = Cm2_Toolkit.copyMatrix(currentMolecule.getRotationMatrix());
		revMatrix.invert();

		//translate atom positions and apply change to atoms
		Point3f[] points = new Point3f[toRotate.size()];
		for (int i=0; i<points.length; i++) {
			Atom_3D atom = toRotate.get(i);
			
			//get absolute positions
			points[i] = new Point3f(atom.position);
			points[i] = Cm2_Toolkit.transformToNewPoint(currentMolecule.getRotationMatrix(), points[i]);

			//do translation relative to the current view
			points[i].add(vDirection);

			//convert back to local coordinates
			points[i] = Cm2_Toolkit.transformToNewPoint(revMatrix, points[i]);

			//apply new position
			atom.position = points[i];
		}

		currentMolecule.updateVisualAtomPositionsOnly();		
	}
	
	/**
	 * With fromHistory false, this restores initialPoints and drops the whole history. With true,
	 * it pops the latest snapshot and does nothing when history is empty. Both paths that restore
	 * positions mark the editor changed.
	 */
	public void undoConformation(boolean fromHistory){

		Point3f[] prevPoints;
		
		if(!fromHistory){
			prevPoints = initialPoints;
			history.clear();
		}
		else{
		
			if(history.size()<=0)return;

			prevPoints = history.lastElement();

			history.removeElement(prevPoints);
		}
		
		setAtomPositions( prevPoints);
		
		if(!fromHistory)
			controlPanel.log("Initial Conformation restored!",0);
		
		
		setChanged(true);
	}
	
	/**
	 * Restores the default profile's positions without changing the grouping. History is cleared,
	 * so undo cannot return past this point. On a read error nothing changes and the changed flag
	 * is not set.
	 */
	public void setDefaultConformation() {

		MoleculeProfile profile;
		try {

			profile = Molecule_Profile_IO
					.readDefaultProfile(currentMolecule);

			//set to oldest state
			history.clear(); 

			setAtomPositions( profile.positions);

			controlPanel.log("Default Conformation restored!",0);

		} catch (Exception e2) {
			JOptionPane.showMessageDialog(mainFrame,
					"Loading Failed!\n\nReason:\n" + e2.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);
			
			e2.printStackTrace();
			
			controlPanel.log("Loading failed!",1);
			return;
		}

		setChanged(true);
	}
	
	/**
	 * prevPoints must hold a position for each entry of allAtomsSorted, in the same order, as the
	 * snapshots taken in this class do. The Point3f objects are assigned, not copied. The move
	 * methods here replace positions rather than changing them in place, which keeps stored
	 * snapshots intact.
	 */
	private void setAtomPositions(Point3f[] prevPoints) {
		
		for(int i = 0; i < currentMolecule.allAtomsSorted.length; i++){
			Atom_3D atom = (Atom_3D) currentMolecule.allAtomsSorted[i];
			atom.position = prevPoints[i];
		}

		// Particle positions are derived rather than snapshotted. A particle with several atoms
		// moves to the centre of its atoms' bounds; a single-atom particle gets a copy of its
		// atom's position. A particle with no included atoms would throw NoSuchElementException
		// from firstElement.
		for(int i = 0; i < currentMolecule.currentCGParticles.size(); i++){
			Particle p = currentMolecule.currentCGParticles.get(i);
			//recalc the particle position
			if(p.includedAtoms.size()>1){
				MyBounds mb = new MyBounds(
						p.includedAtoms.toArray(new Atom_3D[0]));
				p.position = mb.center;
			}
			else
				p.position = new Point3f(p.includedAtoms.firstElement().position);
		}
		
		currentMolecule.updateVisualAtomPositionsOnly();
		controlPanel.updateComponents();
		
	}

	/**
	 * Requires the first selected element to be a Particle. The particle is split and its atoms
	 * become the selection, so members can be added or removed. The tabs and save buttons stay
	 * disabled until recombineEditedMembers.
	 */
	public void editMembers(){

		Particle p = (Particle) currentlySelected.firstElement();

		particleExtending = p;

		currentlySelected.clear();
		
		currentMolecule.restoreFromCoarseGrain(p);
		
		controlPanel.log("Choose new Members...",0);

		for(int i=0; i<p.includedAtoms.size(); i++){
			currentlySelected.addElement(p.includedAtoms.get(i));
		}

		display.makeAllPickable(true);
		controlPanel.updateComponents();
		updateSelection();

		tabbed.setEnabled(false);
		
		toolbarProfile.saveAsBtn.setEnabled(false);
		toolbarProfile.applyBtn.setEnabled(false);
	}

	/**
	 * With applied set, the particle takes the current selection as its members; otherwise it
	 * keeps its old ones. Either way it is grouped again and left selected, and the controls
	 * disabled by editMembers are enabled again.
	 */
	public void recombineEditedMembers(boolean applied){

		if(applied){
			particleExtending.set(currentlySelected.toArray(new Atom_3D[0]));
		
			setChanged(true);
			controlPanel.log("Particle changed",0);
		}
		
		currentlySelected.clear();
		
		currentMolecule.coarseGrain(particleExtending);

		currentlySelected.addElement(particleExtending);

		particleExtending = null;

		display.makeAllPickable(true);
		controlPanel.updateComponents();
		updateSelection();

		tabbed.setEnabled(true);
		
		toolbarProfile.saveAsBtn.setEnabled(true);
		toolbarProfile.applyBtn.setEnabled(true);
	}


	boolean changed = false;
	/**
	 * While changed, the apply button saves before applying and the save-as button is shown.
	 */
	public void setChanged(boolean changed){
		this.changed = changed;

		if(changed)
			toolbarProfile.applyBtn.setText("Save and Apply");
		else
			toolbarProfile.applyBtn.setText("Apply Profile");
		
		toolbarProfile.saveAsBtn.setVisible(changed);
	}
	
	/**
	 * These hold the user's answer across the molecules of one apply; applyCurrent resets them
	 * before and after.
	 */
	boolean asked = false;
	boolean rotateCoarseGrainMembers = false;
	/**
	 * Applies profile to each molecule in turn, detaching its branch group from the parent during
	 * the rebuild and re-attaching it after updateGeometry. The first molecule with a particle of
	 * more than one atom triggers the question about realigning hidden atoms, and the answer then
	 * holds for every later molecule. When fast transitions are enabled, the membrane display is
	 * undocked around the loop; all views are refreshed at the end.
	 */
	public void applyProfile(Molecule_3D[] molsToApplyTo, MoleculeProfile profile){
		
		if(DataPool.J3DSettings.enableFastTransitions)
			engine.membraneview.getMembrane3D().dockScreen(false);
		

		for(int i = 0; i < molsToApplyTo.length; i++){
			Molecule_3D mol = molsToApplyTo[i];


			
			BranchGroup parent = (BranchGroup) mol.getBranchGroup().getParent();
			if(parent!=null)
				parent.removeChild(mol.getBranchGroup());

			for(int j = 0; j < mol.currentCGParticles.size(); j++){


				if(!asked && mol.currentCGParticles.get(j).includedAtoms.size()>1){
					asked = true;

					int val = JOptionPane.showConfirmDialog(null, "Do you want to adapt Atoms that included by Coarse-Crain-Particles\n" +
							"to the Particle Alignment? The Group of Atoms will be rotated\n" +
							"in order to regain the original Bond Lengths.\n\n", 
							"Adapt Hidden Atoms",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

					if(val==JOptionPane.YES_OPTION)
						rotateCoarseGrainMembers = true;

				}		
			}

			// A failure while realigning hidden atoms is printed, and the profile is still applied
			// to that molecule.
			try{
				if(rotateCoarseGrainMembers)
					mol.rotateCoarseGrainMembers();
			}
			catch(Exception e){
				e.printStackTrace();
			}

			mol.applyProfile(profile);

			mol.updateGeometry();
			
			if(parent!=null)
				parent.addChild(mol.getBranchGroup());
		}
		
		if(DataPool.J3DSettings.enableFastTransitions)
			engine.membraneview.getMembrane3D().dockScreen(true);
		
		
		engine.membraneOperations.refreshViews(true, true, false, true, true, true, true);
	}
	
	public Display getDisplay()
	{
		return display;
	}
	
}
