package org.lorneren.cm2.functionality3d;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.interfaces.MembraneViewListener;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

/**
 * Handles picking and dragging of molecules in the 3D canvas.
 */
public class PickNDragManager implements MouseListener, MouseMotionListener, KeyListener {

	/** The currently selected molecule(s).
	 * Only the first element is used for dragging.
	 */
	private final Vector<Molecule_3D> selected = new Vector<Molecule_3D>();

	//The lights
	private final PointLight light1;
	private final PointLight light2;
	private final PointLight light3;

	private MembraneViewListener listener;
	private final Canvas3D canvas;
	private final CameraMode camera;
	private final IntersectManager intersector;
	private final PickCanvas pickcanvas;
	private boolean moving = false;
	private boolean isActive = true;
	private boolean draggingAllowed = true;
	private final Hud hud;
	private Point3f oldPosition;

	private boolean maypick = true;
	private boolean mayDrag = true;




	/**
	 * Constructor
	 * @param canvas
	 * @param intersector
	 * @param cameraMode
	 * @param myPick
	 * @param light1
	 * @param light2
	 * @param light3
	 * @param hud
	 */
	public PickNDragManager(Canvas3D canvas,IntersectManager intersector, CameraMode cameraMode, PickCanvas myPick, PointLight light1, PointLight light2, PointLight light3, Hud hud) {
		this.canvas = canvas;
		camera = cameraMode;
		this.intersector = intersector;
		pickcanvas = myPick;
		this.canvas.addMouseListener(this); //To recieve MouseReleased, MousePressed
		this.canvas.addMouseMotionListener(this); //to recieve MouseMoved
		this.canvas.addKeyListener(this);

		this.hud = hud;

		// Set up pick canvas
		pickcanvas.setTolerance(0.5f);
		pickcanvas.setMode(PickCanvas.GEOMETRY);

		this.light1 = light1;
		this.light2 = light2;
		this.light3 = light3;
	}




	/**
	 * Returns the selected molecule(s)
	 * @return
	 */
	public Vector<Molecule_3D> getSelected() {return selected;}




	/**
	 * Seletion By Code.
	 * Only Proteins have a code/domainID-tupel, so you can only
	 * select Proteins by this way.
	 * @param code
	 * @param domainID
	 */
	public void selectByCode(String code, int domainID) {
		MembraneModel model = DataPool.getMembraneModel();
		selected.clear();
		if (code != null) {
			// Proteins are matched on both PDB code and domain ID, so several domains of one code
			// are not all selected.
			for (int i = 0; i < model.getProteinCount(); i++)
				if (model.getProteinAt(i).getPDBcode().equals(code) && model.getProteinAt(i).getDomainID() == domainID)
					selected.add(model.getProteinAt(i));
		}

		// The listener must already be set through addMembraneViewListener. A null code or no
		// matching protein reports null.
		if (selected.size() > 0) listener.pickMolecules(selected.toArray(new Protein_3D[0]));
		else listener.pickMolecules(null);

	}




	/** Handles the selection of a picked molecule.
	 * If nothing (or a lipid while lipid picking is disabled) was picked,
	 * only the micro domain at the mouse position is highlighted.
	 */
	private void handleObjectSelection(PickResult MyPickResult, MouseEvent event, boolean multi) {

		// The plane height is the current layer height, which calculateLocation scales by 0.01.
		// The picked point is in world units.
		Point3f p = calculateLocation(event.getX(), event.getY(),DataPool.getCurrentLayerHeight());

		// Every picked object is expected to be a Shape3D; the cast throws otherwise. Picking a
		// lipid counts as picking nothing while lipid picking is off.
		if (MyPickResult == null || (((Shape3D)MyPickResult.getObject()).getUserData() instanceof Lipid_3D && ! DataPool.J3DSettings.lipidPicking)) {

			//No molecule was picked - only show current Domain
			p.scale(100);
			int domainID = DataPool.getMembraneModel().getMicroDomainAtPoint(new Point((int)p.x, (int)p.z), DataPool.getCurrentLayerID());
			listener.highlightMicroDomain(domainID);

			listener.pickMolecules(null);

			return;
		}

		// Shapes whose user data is not a molecule are ignored and leave the selection unchanged.
		if ( ! (((Shape3D)MyPickResult.getObject()).getUserData() instanceof Molecule_3D)) return;

		final Molecule_3D Picked = (Molecule_3D) ((Shape3D)MyPickResult.getObject()).getUserData();

		selected.clear();
		selected.add(Picked); //only ONE molecule is selected

		// The Thread is only used as a Runnable; invokeLater runs its run() on the event dispatch
		// thread. The selection is read when run() executes, not when it is queued.
		SwingUtilities.invokeLater(new Thread() {

			public void run() {
				listener.pickMolecules((selected.toArray(new Molecule_3D[0])));
				listener.highlightMicroDomain(Picked.getDomainID());
			}

		});

	}



	/**
	 * Listener for view
	 * @param listener
	 */
	public void addMembraneViewListener(MembraneViewListener listener) {
		this.listener = listener;
	}






	/** mouseClicked
	 * If the left mouse button hits empty space, the selection is cleared
	 * and only the micro domain at the mouse position is highlighted.
	 */
	public void mouseClicked(MouseEvent event) {
		if (! isActive) return;
		pickcanvas.setShapeLocation(event);
		try {
			PickResult MyPickResult = pickcanvas.pickClosest();

			// Clicks that hit something are handled in mouseReleased; here only empty space is
			// handled.
			if (MyPickResult != null) return;

			if (event.getButton() != MouseEvent.BUTTON1) return; // only Left mouse button vor Selection

			//Deselect all

			selected.clear(); //first remove everything from the selected vector
			handleObjectSelection(null, event, false);

		} catch (Throwable t) {return;}
	} //mouseClicked







	public void mouseEntered(MouseEvent event) {

	}

	public void mouseExited(MouseEvent event) {
	}

	public void mouseReleased(MouseEvent event) {
		if (! isActive) return;

		// Dragging is rearmed and camera control restored, because mouseDragged disables the
		// camera while moving.
		mayDrag = true;
		camera.setEnabled(true);

		// HUD buttons
		final int bt = hud.getButton(event.getPoint());
		// A release on a HUD button is consumed and does no picking.
		if (bt != -1) {
			camera.forwardButton(bt, selected.isEmpty() ? null : selected.firstElement());
			return;
		}

		if (! isActive) return;

		pickcanvas.setShapeLocation(event);

		PickResult MyPickResult = pickcanvas.pickClosest(); //when clicked on nothing, this is NULL

		if (MyPickResult == null) {
			moving = false;
			return;
		} //End of IF nothing picked
		//else: something was picked => continue with selection method


		if (maypick) {

			// A left release that ends a drag must not reselect, so this runs only when not
			// moving.
			if (event.getButton() == MouseEvent.BUTTON1 && ! moving) {

				selected.clear();

				//Double click
				if (event.getClickCount()>1)
					handleObjectSelection(MyPickResult, event, true);
				else
					handleObjectSelection(MyPickResult, event, false);

			}


			// Exact equality: Ctrl+left matches only when no other modifier is held. Ctrl+left
			// also passes the BUTTON1 branch above first.
			if (event.getButton() == MouseEvent.BUTTON3 || event.getModifiers() == MouseEvent.CTRL_MASK + MouseEvent.BUTTON1_MASK ) {

				if (MyPickResult == null) return;
				if ( ! selected.contains(((Shape3D)MyPickResult.getObject()).getUserData())) {
					selected.clear();
					handleObjectSelection(MyPickResult, event, false);
				}

				// The popup only opens when the pick yielded a molecule.
				if (selected.isEmpty()) return;


				JPopupMenu pop = listener.createCanvasPopUpMenu();
				pop.show(canvas, event.getX(), event.getY());

			}
		} //maypicking

		// The rest only applies to the release that ends a drag; only the left button commits the
		// move.
		if (! moving) return;

		//Left Mouse and moving == finished
		if (event.getButton() == MouseEvent.BUTTON1) finishMoving();

		moving = false;

	}









	/** Calculates the location of a given mouse-drag event, intersecting it
	 * with the plane Y = Yobject
	 */
	public Point3f calculateLocation(int mouseX, int mouseY, float Yobject) {
		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(mouseX, mouseY,mouse_pos);
		Transform3D motion = new Transform3D();
		canvas.getImagePlateToVworld(motion);
		motion.transform(eye_pos);
		motion.transform(mouse_pos);
		Vector3d direction = new Vector3d(mouse_pos);
		direction.sub(eye_pos);
		float camX = (float) eye_pos.x; //camera
		float camY = (float) eye_pos.y; //camera
		float camZ = (float) eye_pos.z; //camera
		float dirX = (float) direction.x; //vector from camera to mouseposition on screen
		float dirY = (float) direction.y; //vector from camera to mouseposition on screen
		float dirZ = (float) direction.z; //vector from camera to mouseposition on screen

		float y = Yobject*.01f;

		float r = (y - camY) / dirY; //ratio r with: camY + r * dirY == y
		float finalX = camX + r * dirX; //calculate at what point the vector was crossing the plane
		float finalZ = camZ + r * dirZ; //calculate at what point the vector was crossing the plane
		return new Point3f(finalX, y, finalZ);
	}



	public void mousePressed(MouseEvent event) {

		// HUD buttons
		final int bt = hud.getButton(event.getPoint());
		// HUD buttons are forwarded even while inactive, and picking continues afterwards.
		if (bt != -1) { camera.forwardButton(bt, hud.currentMoleculeAligning); }

		// Cleared again by mouseDragged, so a release after a drag does not pick.
		maypick = true;

		if (! isActive) return;

		pickcanvas.setShapeLocation(event);
		PickResult MyPickResult;
		try {
			MyPickResult = pickcanvas.pickClosest();
		} catch(Throwable t) {System.out.println("Error caught at MousePressed, PNDManager"); return;}


		// Dragging needs an existing selection and a hit under the cursor.
		if (MyPickResult == null || selected.isEmpty()) {
			mayDrag = false;
			return; //empty space clicked, do nothing
		}

		//only the selected molecule may be dragged
		if (((Shape3D)MyPickResult.getObject()).getUserData() != selected.firstElement()) mayDrag = false;
		else mayDrag = true;
	}


	/** Forward the mouse event to Hud
	 *
	 */
	public void mouseMoved(MouseEvent event) {
		hud.forwardMouseEvent(event);
	}


	//drag the selected molecule
	public void mouseDragged(MouseEvent event) {
		// Runs before the isActive check, so lights follow the camera even when inactive.
		maypick = false;
		updateLights();
		if (! isActive) return;

		if (! draggingAllowed || ! mayDrag) return;
		// Exact equality: only the plain left button, with no modifier keys, drags.
		if (event.getModifiers() != MouseEvent.BUTTON1_MASK) return;
		if (selected.isEmpty()) return;

		//Save position in case it has to be repaired later on
		if (! moving) oldPosition = new Point3f(selected.firstElement().getPosition());


		pickcanvas.setShapeLocation(event);
		PickResult MyPickResult = pickcanvas.pickClosest();
		if (MyPickResult == null) return;
		// moving turns true once the cursor is over the selected molecule. It is not reset here if
		// the cursor leaves it.
		if (((Shape3D)MyPickResult.getObject()).getUserData() == selected.firstElement()) moving = true;

		// The camera is disabled so the drag moves the molecule instead of the view; mouseReleased
		// enables it again.
		camera.setEnabled(false);
		if (moving) moveIt(event);
	}



	public void updateLights() {
		// All three lights are repositioned if either of the first two settings is on.
		if (! DataPool.J3DSettings.light1 && ! DataPool.J3DSettings.light2) return;

		Point3f eye_pos = CameraMode.getCurrentEyePosition();

		light1.setPosition(eye_pos);

		// Eye (2,3,5) puts light2 at (2,-3,5) and light3 at (-2,0,5).
		Point3d pos2 = new Point3d(eye_pos.x, -eye_pos.y, eye_pos.z);
		Point3d pos3 = new Point3d(-eye_pos.x, 0, eye_pos.z);

		light2.setPosition(new Point3f(pos2));
		light3.setPosition(new Point3f(pos3));

	}



	public void keyPressed(KeyEvent event) {
		if (! isActive) return;
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelDragging();
			return;
		}

	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}




	private void cancelDragging() {
		// Only a running drag has a saved oldPosition to restore.
		if (! moving) return;

		//Reset the old position
		selected.firstElement().setPosition(new Point3f(oldPosition));
		selected.firstElement().move();
		// The restored position is marked valid without a new intersection check.
		selected.firstElement().setPositionIsInAValidSpace(true);
		moving = false;

	}






	/** Do the Moving.
	 * Per Molecules, also all other Molecules have to be checked!
	 */
	private void moveIt(MouseEvent event) {
		// The cursor ray is intersected with the plane at the molecule's own Y translation.
		Point3f newPoint = calculateLocation(event.getX(), event.getY(), selected.firstElement().getYTranslation());
		// Dividing by .01f converts world units to model units, e.g. 1.25 becomes 125.
		selected.firstElement().setPosition(newPoint.x/.01f, newPoint.z/.01f);
		selected.firstElement().move();

		//Is the position valid?
		boolean invalid = intersector.intercectsBorderOrAnyMolecule(selected.firstElement(), true);
		selected.firstElement().setPositionIsInAValidSpace(! invalid);
	}


	/** Finish Moving is called on the mouse release event after dragging
	 *
	 */
	private void finishMoving() {
		if (selected.isEmpty()) return;

		// The center is truncated to int model coordinates. A negative domain ID means it lies
		// outside the membrane.
		final int domainID = DataPool.getMembraneModel().getMicroDomainAtPoint(new Point((int)selected.firstElement().getX(), (int)selected.firstElement().getZ()), DataPool.getCurrentLayerID());
		if (domainID < 0) {
			JOptionPane.showMessageDialog(canvas, "The center point of the molecule must\nbe placed inside membrane bounds!", "Illega Position", JOptionPane.ERROR_MESSAGE);
			cancelDragging();
		} else if (selected.firstElement() instanceof Lipid_3D && domainID != selected.firstElement().getDomainID()) {
			JOptionPane.showMessageDialog(canvas, "The lipid can only be moved\ninside its associated area!", "Illega Position", JOptionPane.ERROR_MESSAGE);
			cancelDragging();
		}

		// This is reached after a cancel too; the molecule then sits at its restored old position.
		selected.firstElement().setPositionIsInAValidSpace(true);
		listener.updateProperties();

		DataPool.setMembraneHasBeenEditedAgain(true);
		DataPool.getMembraneModel().organizeDomains();
		listener.refreshViews(true, false, false, false, false, true, false);
		listener.pickMolecules(new Molecule_3D[]{selected.firstElement()});
		listener.highlightMicroDomain(selected.firstElement().getDomainID());
	}






	public void moveDNDObject(Molecule_3D current, Point loc) {

		Point3f newPoint = calculateLocation((int) loc.getX(), (int) loc.getY(), current.getYTranslation());
		current.setPosition(newPoint.x/.01f, newPoint.z/.01f);

		//Is the position valid?
		boolean invalid = intersector.intercectsBorderOrAnyMolecule(current, true);
		current.setPositionIsInAValidSpace(! invalid);

		current.move();

	}






	/**
	 * Sets the PickingManager to be active or not
	 * @param active
	 */
	public void setActive(boolean active) {
		// While inactive, most handlers return early, but mouseMoved still feeds the HUD and HUD
		// buttons still fire on press.
		isActive = active;
	}


	public void allowDragging(boolean allow) {
		draggingAllowed = allow;
	}






	/** Directly set the selected molecules from the outside
	 *
	 * @param proPicked
	 */
	public void setPickedMolecules(Molecule_3D proPicked[]) {
		selected.clear();
		// A null or empty array just clears the selection; the listener is not notified.
		if (proPicked == null || proPicked.length < 1) return;
		for (int i = 0; i < proPicked.length; i++) selected.add(proPicked[i]);
	}




}
