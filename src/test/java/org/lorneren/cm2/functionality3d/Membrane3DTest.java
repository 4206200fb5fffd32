/*
 * Drives the 3D view of a small loaded membrane with synthesized mouse events, the HUD, menus and
 * dialogs, then checks the Java 3D scene, the selection and the membrane model. The tests share
 * one program started once in start and run by their Order values, not in the order written: the
 * HUD test runs first while the protein still exists, the next one removes it, and later tests
 * work on the eight lipids, microdomains and a second layer. Each test ends by checking that
 * uncaught, filled after catchUncaught, stayed empty.
 */
package org.lorneren.cm2.functionality3d;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.infonode.docking.View;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.gui.elements.MembraneView;
import org.lorneren.cm2.gui.elements.PropertiesView;

/**
 * The 3D view of a small membrane (a protein and eight lipids): picking, dragging, the canvas menu,
 * the HUD, 3D settings and stereo, microdomains and a secondary bilayer. Mouse events go to the
 * canvas as the window system delivers them.
 */
@TestMethodOrder(OrderAnnotation.class)
class Membrane3DTest {

	/**
	 * The running engine, its 3D membrane and its canvas, set once before all tests and shared by
	 * them.
	 */
	static Engine engine;
	static Membrane3D m3d;
	static Canvas3D canvas;

	@BeforeAll
	static void start() throws Exception {
		engine = startWithMembrane("Small.Cm2");
		m3d = engine.membraneview.getMembrane3D();
		canvas = m3d.getCanvas();
		catchUncaught();
		// A one-second pause after loading, before the first event.
		Thread.sleep(1000);
	}

	static MembraneModel model() {
		return DataPool.getMembraneModel();
	}

	static Point pixelOf(Molecule_3D m) throws Exception {
		// The screen point is found from the molecule's X, its Y translation and its Z.
		return pixel(m.getX(), m.getYTranslation(), m.getZ());
	}

	/** A mouse event on the canvas, handled before this returns (unless it opens a modal dialog). */
	static void mouse(int id, int button, Point p) throws Exception {
		int down = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		// Pressed and dragged events carry the down mask of their button, released and clicked
		// ones none; button 1 is the left button and any other counts as the right, e.g. a right
		// drag carries BUTTON3_DOWN_MASK with NOBUTTON.
		int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? down : 0;
		MouseEvent e = new MouseEvent(canvas, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false,
				id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button);
		// The event is queued and only a 150 ms pause follows, not a wait on the event thread, so
		// a handler that blocks in a modal dialog does not hold up the test.
		SwingUtilities.invokeLater(() -> canvas.dispatchEvent(e));
		Thread.sleep(150);
	}

	/** Drags with the left button in small steps, so the dragged molecule stays under the pointer. */
	static void drag(Point from, Point to) throws Exception {
		// Step i of 20 moves i/20 of the way with integer division, e.g. from x 100 to 160 the
		// steps go 103, 106 and so on, the last landing exactly on the target.
		for (int i = 1; i <= 20; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, 1, new Point(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20));
	}

	static void click(int button, Point p) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, button, p);
		mouse(MouseEvent.MOUSE_RELEASED, button, p);
		mouse(MouseEvent.MOUSE_CLICKED, button, p);
		// The empty onEdt call returns only after the three queued events have been handled.
		onEdt(() -> null);
	}

	static Transform3D eye() throws Exception {
		return onEdt(() -> {
			Transform3D t = new Transform3D();
			// The eye is the viewing platform's transform; comparing copies before and after shows
			// whether the camera moved.
			m3d.getUniverse().getViewingPlatform().getViewPlatformTransform().getTransform(t);
			return t;
		});
	}

	static boolean hasBox(Molecule_3D m, int mode) {
		// A selection box is a BranchGroup child of the molecule's transform group with a
		// SelectionBox as user data; the tests use mode 0 for the picked state and mode 1 for the
		// intersecting place.
		for (Iterator<?> i = m.getTransformGroup().getAllChildren(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof BranchGroup && ((BranchGroup) o).getUserData() instanceof SelectionBox
					&& ((SelectionBox) ((BranchGroup) o).getUserData()).mode == mode) return true;
		}
		return false;
	}

	static JMenuItem popupItem(String text) throws Exception {
		// The one-element array carries the match out of the lambda; every showing window is
		// searched, as a popup may sit in a window of its own.
		JMenuItem[] item = new JMenuItem[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (item[0] = find(w, JMenuItem.class, i -> text.equals(i.getText()) && i.isShowing())) != null) return true;
			return false;
		}, "the menu item " + text);
		return item[0];
	}

	static void answer(String windowText, String button) throws Exception {
		press(window(windowText), button);
		// The empty onEdt call lets the event thread finish what the button press queued.
		onEdt(() -> null);
	}

	@Test
	@Order(2)
	void moleculesAreDrawnTurnedPickedDraggedAndRemoved() throws Exception {
		// Every molecule of the loaded membrane must have a live branch group, that is, be
		// attached to the scene.
		for (Molecule_3D m : model().getAllMoleculesInMembrane()) assertTrue(m.getBranchGroup().isLive(), m.getPDBcode() + " drawn");
		Protein_3D protein = model().getProteinAt(0);
		Point at = pixelOf(protein);

		// the wheel zooms, a left drag turns, a right drag moves the camera
		Transform3D before = eye();
		// The wheel event is queued before eye() queues its own read, so the read sees the zoom
		// already applied.
		SwingUtilities.invokeLater(() -> canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
				0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2)));
		assertNotEquals(before, eye());
		for (int button : new int[] { 1, 3 }) {
			before = eye();
			// Button 1 and then button 3 each press, drag 40 right and 30 down, and release; each
			// must move the eye.
			mouse(MouseEvent.MOUSE_PRESSED, button, new Point(20, 300));
			mouse(MouseEvent.MOUSE_DRAGGED, button, new Point(60, 330));
			mouse(MouseEvent.MOUSE_RELEASED, button, new Point(60, 330));
			assertNotEquals(before, eye(), "button " + button);
		}
		onEdt(() -> {
			// The view is reset to the top view, so the protein's screen point is computed anew.
			m3d.setViewByMode(Membrane3D.EXTRA, null);
			return null;
		});
		at = pixelOf(protein);

		// a click picks the protein: selection box, properties
		click(1, at);
		waitUntil(() -> m3d.getSelectedMolecules().contains(protein) && hasBox(protein, 0), "the protein picked");
		View properties = onEdt(() -> find(frame(), View.class, v -> "Properties".equals(v.getTitle())));
		// The properties view stops showing the membrane's attributes once a molecule is selected.
		waitUntil(() -> !find(properties, PropertiesView.class, v -> true).isMembraneAttrsShowing(), "its properties");

		// dragged onto a lipid the place shows as invalid; released outside the membrane it is refused
		Point3f home = new Point3f(protein.getPosition());
		Lipid_3D lipid = model().getLipidAtExtra(0);
		mouse(MouseEvent.MOUSE_PRESSED, 1, at);
		// A first drag event without movement, at the pressed point, comes before the stepped
		// drag.
		mouse(MouseEvent.MOUSE_DRAGGED, 1, at);
		// The lipid's point is taken at height 0, the same plane as the point outside.
		Point onLipid = pixel(lipid.getX(), 0, lipid.getZ());
		drag(at, onLipid);
		waitUntil(() -> hasBox(protein, 1), "the intersecting place shown");
		// x = -20 lies outside the membrane; releasing there raises the bounds message, and the
		// protein returns to where it stood.
		Point outside = pixel(-20, 0, lipid.getZ());
		drag(onLipid, outside);
		mouse(MouseEvent.MOUSE_RELEASED, 1, outside);
		answer("inside membrane bounds", "OK");
		waitUntil(() -> protein.getPosition().epsilonEquals(home, 0.01f) && !hasBox(protein, 1), "the protein back in place");

		// the canvas menu enters a rotation and height for it
		click(1, pixel(45, 0, 45));
		// After the click on the empty point (45, 0, 45) clears the selection, a right click on
		// the protein opens the canvas menu.
		click(3, at);
		// popupItem waits for the item on the test thread; only doClick runs later on the event
		// thread.
		SwingUtilities.invokeLater(popupItem("Enter Rotation and Height...")::doClick);
		Window matrix = window("Enter Values");
		// The translation field is the text field whose parent's titled border starts with
		// "Translation".
		JTextField translation = onEdt(() -> find(matrix, JTextField.class, f -> ((JComponent) f.getParent()).getBorder() instanceof TitledBorder
				&& ((TitledBorder) ((JComponent) f.getParent()).getBorder()).getTitle().startsWith("Translation")));
		onEdt(() -> {
			find(matrix, JButton.class, b -> "Set Unit Matrix".equals(b.getText())).doClick();
			translation.setText("abc");
			return null;
		});
		// a height that is no number keeps the dialog open and the protein where it is
		press(matrix, "Ok");
		// A height that is no number must neither throw on the event thread nor close the dialog.
		assertTrue(onEdt(matrix::isShowing) && uncaught.isEmpty(), "the dialog open, no exception");
		onEdt(() -> {
			translation.setText("5");
			return null;
		});
		press(matrix, "Ok");
		// The protein's Y translation becomes 5, and the unit matrix, set before the bad input, is
		// kept as its rotation.
		waitUntil(() -> protein.getYTranslation() == 5f, "the new height");
		Matrix3f unit = new Matrix3f();
		unit.setIdentity();
		assertEquals(unit, protein.getRotationMatrix());

		// and removes it
		click(1, pixel(45, 0, 45));
		click(3, pixelOf(protein));
		SwingUtilities.invokeLater(popupItem("Remove")::doClick);
		// Removal both empties the protein count and detaches its branch group from the scene.
		waitUntil(() -> model().getProteinCount() == 0 && !protein.getBranchGroup().isLive(), "the protein removed");

		// Refresh Geometry draws the membrane anew
		menu("File", "Refresh Geometry");
		// After Refresh Geometry the model holds the eight lipids, and the intracellular ones are
		// live again.
		waitUntil(() -> model().getAllMoleculesInMembrane().length == 8 && model().getLipidAtIntra(0).getBranchGroup().isLive(), "the lipids drawn again");
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(1)
	void hudAlignsTheProteinAndChoosesTheViewAsTheToolbarDoesAlsoWithNothingSelected() throws Exception {
		// Align turns the picked protein with the mouse until Done
		Protein_3D protein = model().getProteinAt(0);
		// Copied, so the comparison after aligning uses the values from before.
		Matrix3f before = new Matrix3f(protein.getRotationMatrix());
		click(1, pixelOf(protein));
		waitUntil(() -> m3d.getSelectedMolecules().contains(protein), "the protein picked");
		// HUD buttons are clicked by position: x = 5 + 3 * 55 + 10 = 180 at y 10, 10 pixels into
		// the fourth 55-pixel slot after a 5-pixel margin; slot 2 (x 125) is the free view and
		// slot 0 (x 15) the top view.
		Point align = new Point(5 + 3 * 55 + 10, 10);
		click(1, align);
		waitUntil(() -> m3d.getHud().currentMoleculeAligning == protein, "aligning");
		Point from = pixelOf(protein);
		// While aligning, a left drag from the protein turns it; the second click on the same
		// button ends aligning.
		mouse(MouseEvent.MOUSE_PRESSED, 1, from);
		drag(from, new Point(from.x + 60, from.y + 40));
		mouse(MouseEvent.MOUSE_RELEASED, 1, new Point(from.x + 60, from.y + 40));
		click(1, align);
		waitUntil(() -> m3d.getHud().currentMoleculeAligning == null, "aligning done");
		assertNotEquals(before, protein.getRotationMatrix());

		click(1, pixel(45, 0, 45));
		waitUntil(() -> m3d.getSelectedMolecules().isEmpty(), "nothing selected");
		MembraneView view = engine.membraneview;
		click(1, new Point(5 + 2 * 55 + 10, 10));
		waitUntil(() -> view.getCameraMode() == Membrane3D.FREE, "the free view");
		Vector<JRadioButton> modes = new Vector<JRadioButton>();
		// The predicate always returns false, as adding to a Vector returns true, so find keeps
		// looking and each radio button it visits is collected in order; the third is the
		// free-view mode.
		onEdt(() -> find(view, JRadioButton.class, b -> !modes.add(b)));
		assertTrue(modes.get(2).isSelected(), "the toolbar shows the free view");
		// With nothing selected the HUD still switches the camera mode.
		click(1, new Point(5 + 10, 10));
		waitUntil(() -> view.getCameraMode() == Membrane3D.EXTRA, "the top view");
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(3)
	void settingsAndStereoChangeThe3DView() throws Exception {
		menu("Settings", "3D Settings");
		Window settings = window("3D Settings");
		onEdt(() -> {
			find(settings, JCheckBox.class, c -> "Parallel Projection".equals(c.getText())).doClick();
			// The slider ranging 10 to 40 sets the mouse factor at a tenth of its value: 25 gives
			// 2.5.
			find(settings, JSlider.class, s -> s.getMinimum() == 10 && s.getMaximum() == 40).setValue(25);
			return null;
		});
		// The projection has changed right after the checkbox click, before the dialog closes.
		assertEquals(org.jogamp.java3d.View.PARALLEL_PROJECTION, canvas.getView().getProjectionPolicy());
		assertEquals(2.5f, DataPool.J3DSettings.mouseFactor, 0.001f);
		onEdt(() -> {
			find(settings, JCheckBox.class, c -> "Parallel Projection".equals(c.getText())).doClick();
			return null;
		});
		press(settings, "Close");

		// stereo: two canvases side by side, the slider sets the eye distance, the menu of the switch the mode
		double[] screen = onEdt(() -> new double[] {canvas.getScreen3D().getPhysicalScreenWidth(), canvas.getScreen3D().getPhysicalScreenHeight()});
		JCheckBox stereo = onEdt(() -> find(frame(), JCheckBox.class, c -> "Stereo".equals(c.getText())));
		onEdt(() -> {
			// The checkbox is toggled, and each of its mouse listeners is also handed a
			// synthesized left click.
			stereo.doClick();
			for (java.awt.event.MouseListener l : stereo.getMouseListeners())
				l.mouseClicked(new MouseEvent(stereo, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		waitUntil(() -> m3d.getComponentCount() == 2, "two canvases");
		JSlider eyes = onEdt(() -> find(frame(), JSlider.class, s -> s.getMaximum() == 50));
		onEdt(() -> {
			eyes.setValue(40);
			return null;
		});
		Point3d right = new Point3d();
		PhysicalBody body = m3d.getUniverse().getViewer().getPhysicalBody();
		body.getRightEyePosition(right);
		// The right eye sits on x at half the slider value divided by STEREOVIEW_SCALE: with 40
		// that is 40 / STEREOVIEW_SCALE / 2.
		assertEquals(40 / CM2_CONSTANTS.J3D.STEREOVIEW_SCALE / 2, right.x, 1e-6);
		onEdt(() -> {
			// A right click handed to the same listeners opens the switch's menu.
			for (java.awt.event.MouseListener l : stereo.getMouseListeners())
				l.mouseClicked(new MouseEvent(stereo, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
			return null;
		});
		SwingUtilities.invokeLater(() -> {
			// popupOf finds the showing popup invoked by the switch; inside its stereo modes
			// submenu the over-under item is clicked and the menu hidden.
			JPopupMenu popup = popupOf(stereo);
			JMenu modes = (JMenu) find(popup, JMenuItem.class, i -> "3D Stereo Modes".equals(i.getText()));
			for (Component c : modes.getMenuComponents())
				if ("Over-Under (Top: Left)".equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
			popup.setVisible(false);
		});
		// Over-under lays out the two canvases in a grid with two rows.
		waitUntil(() -> stereo.isSelected() && m3d.getLayout() instanceof GridLayout && ((GridLayout) m3d.getLayout()).getRows() == 2, "over-under");
		onEdt(() -> {
			stereo.doClick();
			for (java.awt.event.MouseListener l : stereo.getMouseListeners())
				l.mouseClicked(new MouseEvent(stereo, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		waitUntil(() -> m3d.getComponentCount() == 1, "one canvas again");
		// With stereo off, the canvas's screen keeps the physical size from before.
		assertArrayEquals(screen, onEdt(() -> new double[] {canvas.getScreen3D().getPhysicalScreenWidth(), canvas.getScreen3D().getPhysicalScreenHeight()}), 1e-9, "the screen size from before stereo");
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	static JPopupMenu popupOf(Component invoker) {
		for (Window w : Window.getWindows()) {
			JPopupMenu menu = find(w, JPopupMenu.class, p -> p.getInvoker() == invoker && p.isShowing());
			if (menu != null) return menu;
		}
		throw new AssertionError("no menu of " + invoker);
	}

	/** Paints a rectangle from corner a to corner b (model units) on the current layer and presses Done. */
	static void paintRectangle(float ax, float az, float bx, float bz, String title) throws Exception {
		// Corners are projected at the current layer's height, so the clicks land on that layer's
		// plane.
		float y = DataPool.getCurrentLayerHeight();
		Window dialog = window(title);
		// Painting starts once DataPool.drawingDomain is set, and 500 ms more pass before the
		// first corner.
		waitUntil(() -> DataPool.drawingDomain != null, "painting");
		Thread.sleep(500);
		click(1, pixel(ax, y, az));
		// A pointer move to the second corner comes between the two corner clicks.
		mouse(MouseEvent.MOUSE_MOVED, 0, pixel(bx, y, bz));
		click(1, pixel(bx, y, bz));
		press(dialog, "Done");
		waitUntil(() -> DataPool.drawingDomain == null, "painting ended");
	}

	static Rectangle box(MicroDomain_3D d) {
		// The domain's bounds in model units, taken from its geometric shape.
		return d.geoObject.getBounds();
	}

	@Test
	@Order(4)
	void microdomainsArePaintedHighlightedChangedRemovedSavedAndLoaded() throws Exception {
		// cancelled or left empty, no domain is made
		menu("File", "New Microdomain");
		answer("Choose the shape of the new microdomain", "Rectangle");
		// Cancel leaves no domain, and Done with no corner clicked leaves none either.
		press(window("Click two opposite corners"), "Cancel");
		menu("File", "New Microdomain");
		answer("Choose the shape of the new microdomain", "Ellipse");
		press(window("Click two opposite corners"), "Done");
		waitUntil(() -> DataPool.drawingDomain == null, "painting ended");
		assertEquals(0, model().countMicroDomains());

		menu("File", "New Microdomain");
		answer("Choose the shape of the new microdomain", "Rectangle");
		paintRectangle(5, 5, 20, 20, "New Microdomain");
		waitUntil(() -> model().countMicroDomains() == 1, "the new domain");
		MicroDomain_3D domain = model().getMicroDomain(0);
		Rectangle painted = box(domain);
		// Corners (5, 5) and (20, 20) give a box 15 wide centred at x 12.5; the tolerances of 1.5
		// and 2 allow for corners picked through screen pixels.
		assertEquals(new Rectangle(5, 5, 15, 15).getCenterX(), painted.getCenterX(), 1.5);
		assertEquals(15, painted.width, 2);

		// the component view shows it; choosing its tab highlights it
		View components = onEdt(() -> find(frame(), View.class, v -> "Components".equals(v.getTitle())));
		// The component view's tab pane with two tabs; selecting tab 1 highlights domain 1.
		JTabbedPane tabs = onEdt(() -> find(components, JTabbedPane.class, t -> t.getTabCount() == 2));
		onEdt(() -> {
			tabs.setSelectedIndex(1);
			return null;
		});
		waitUntil(() -> engine.membraneOperations.getHighlightedMicroDomain() == 1, "the domain highlighted");

		// changed with its change button, removed with its remove button
		JLabel label = onEdt(() -> find(frame(), JLabel.class, l -> "Micro Domain 1".equals(l.getText()) && l.isShowing()));
		JButton[] buttons = onEdt(() -> {
			Vector<JButton> found = new Vector<JButton>();
			// Collects every button under the label's parent, as in the HUD test: [0] changes the
			// domain, [1] removes it.
			find(label.getParent(), JButton.class, b -> !found.add(b));
			return found.toArray(new JButton[0]);
		});
		SwingUtilities.invokeLater(buttons[0]::doClick);
		paintRectangle(30, 30, 45, 40, "Change Microdomain");
		// Corners 30 and 45 give a centre at x 37.5, and the model still holds the same domain
		// object.
		assertEquals(37.5, box(domain).getCenterX(), 1.5);
		assertEquals(domain, model().getMicroDomain(0));

		File file = new File(workspace, "Membrane_Files/Domains.Cm2");
		menu("File", "Save Membrane Model As...");
		choose(file);
		// Saved once the file exists and the model no longer counts as edited; the bounds at that
		// point are the reference for the reload.
		waitUntil(() -> file.isFile() && !model().getMembraneHasBeenEditedAgain(), "saved");
		Rectangle saved = box(domain);

		SwingUtilities.invokeLater(buttons[1]::doClick);
		waitUntil(() -> model().countMicroDomains() == 0, "the domain removed");
		menu("File", "Load Membrane Model");
		// Loading after the removal first asks about the changed model.
		answer("has been changed", "OK");
		choose(file);
		// busy() must be false too, so the comparison does not run while loading is still under
		// way.
		waitUntil(() -> model().countMicroDomains() == 1 && DataPool.getCurrentMembraneFile() != null && !busy(), "the domain loaded");
		assertEquals(saved, box(model().getMicroDomain(0)));
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(5)
	void aSecondaryBilayerIsAddedShownAndEdited() throws Exception {
		// A lipid of the first layer, used to see that layer hidden and shown again.
		Lipid_3D lipid = model().getLipidAtExtra(0);
		menu("File", "Add Secondary Bilayer");
		waitUntil(() -> model().getLayerCount() == 2 && DataPool.getCurrentLayerID() == 1, "the new layer");
		// The new layer is current and stands at the standard multilayer height.
		assertEquals(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.STANDARD_MULTILAYER_Y_TRANSLATION.floatValue(), DataPool.getCurrentLayerHeight(), 0.001);
		waitUntil(() -> !lipid.getBranchGroup().isLive(), "the other layer's molecules hidden");

		// a microdomain painted on the new layer belongs to it
		menu("File", "New Microdomain");
		answer("Choose the shape of the new microdomain", "Rectangle");
		paintRectangle(10, 10, 30, 30, "New Microdomain");
		waitUntil(() -> model().countMicroDomains() == 2, "the layer's domain");
		// The second domain belongs to layer 1, the current one while it was painted.
		assertEquals(1, model().getMicroDomain(1).layerId);

		// the layer choice shows the first layer again
		JComboBox<?> layers = onEdt(() -> find(engine.membraneview, JComboBox.class, c -> c.getItemCount() == 2));
		// The layer combo box is the one in the membrane view with two items; index 0 brings back
		// the first layer and its molecules.
		onEdt(() -> {
			layers.setSelectedIndex(0);
			return null;
		});
		waitUntil(() -> DataPool.getCurrentLayerID() == 0 && lipid.getBranchGroup().isLive(), "the first layer shown");
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}
}
