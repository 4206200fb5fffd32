/*
 * Each test drives the running program only through its windows, with the helpers of
 * ProgramUnderTest, and loads the membrane file written in the set-up again, so every test works
 * on a new model. Editors are opened by menu and popup choices, and located by their window title
 * and the MoleculeEditor listening on their canvas. Atoms and particles are clicked at the pixel
 * where the molecule's transform and the canvas projection place them. A click is made only after
 * a test pick at that pixel returns the same object. The after-each step closes any editor a
 * failed test leaves open, because the main window stays locked while one is open.
 */
package org.lorneren.cm2.coarsegrainsupport;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Particle;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * The molecule editor on the protein and the sample lipid of a loaded membrane: opened from the 3D view's menu and
 * from the component view, coarse-graining and conformation, profiles saved (a reserved name refused), loaded and
 * applied to the membrane, which keeps them through saving and loading.
 */
class MoleculeEditorTest {
	/**
	 * One running program per test JVM: start() returns the same engine on every call after the
	 * first.
	 */
	static Engine engine;
	static File membrane;

	@BeforeAll
	static void startWithAMembraneOfAProteinAndALipid() throws Exception {
		engine = start();
		membrane = new File(workspace, "Membrane_Files/editor.Cm2");
		// One protein, 9HXB model 1, placed at (100, 100) in a 200 by 200 membrane, and one sample
		// lipid, POPC model 0, under EXAMPLE_EX with quantity 100.
		Files.writeString(membrane.toPath(), "<CM2_MEMBRANE_DESCRIPTION>\n<MEMBRANE_ATTRIBUTES Width=\"200\" Height=\"200\" />\n"
				+ "<PROTEINS><INSTANCE><ATTR Id=\"0\" />" + instance("9HXB", 1) + "<ATTR Pos_X=\"100\" Pos_Z=\"100\" /></INSTANCE></PROTEINS>\n"
				+ "<EXAMPLE_EX><INSTANCE>" + instance("POPC", 0) + "<ATTR Quantity=\"100\" /></INSTANCE></EXAMPLE_EX>\n</CM2_MEMBRANE_DESCRIPTION>\n");
	}

	private static String instance(String code, int model) {
		// Builds the attributes that the protein and the lipid share, with the PDB path in the
		// workspace's Pdb_Files folder. Id and position are added only around the protein.
		return "<ATTR PdbFile=\"" + new File(workspace, "Pdb_Files/" + code + ".pdb") + "\" /><ATTR Translation=\"0\" /><ATTR Color=\"-32561\" />"
				+ "<ATTR UseAtomColors=\"true\" /><ATTR Model=\"" + model + "\" /><ATTR DomainID=\"0\" /><ATTR LayerID=\"0\" />";
	}

	@Test
	void theEditorShowsACopyOfTheMoleculeFromThe3DViewMenuAndFromTheComponentView() throws Exception {
		MembraneModel model = load(membrane);
		Protein_3D protein = model.getProteinAt(0);
		MoleculeEditor editor = openFrom3DView(protein);
		// The editor gets its own molecule object, so its changes do not reach the membrane until
		// a profile is applied.
		assertNotSame(protein, editor.currentMolecule);
		assertNotNull(protein.getBranchGroup().getParent(), "the membrane keeps its molecule on screen");
		assertEquals(4, editor.currentMolecule.getRenderMode());
		// Rendering in the new window settles after it opens, so this polls until a pick at some
		// atom's pixel returns that atom.
		waitUntil(() -> !visible(editor, List.of(editor.currentMolecule.atoms), 1).isEmpty(), "atoms of 9HXB in the editor's view");
		assertFalse(onEdt(MoleculeEditorTest::loadingEnabled), "the main window waits while the editor is open");
		exit(editor);
		waitUntil(MoleculeEditorTest::loadingEnabled, "the main window back");

		MoleculeEditor lipidEditor = openFromComponentView("POPC");
		assertEquals("POPC", lipidEditor.currentMolecule.getPDBcode());
		waitUntil(() -> !visible(lipidEditor, List.of(lipidEditor.currentMolecule.atoms), 1).isEmpty(), "atoms of POPC in the editor's view");
		exit(lipidEditor);
	}

	@Test
	void tailAtomsOfTheLipidBecomeAParticleWithItsPropertiesTheLipidTurnsAndTheMembraneLipidTakesTheProfile() throws Exception {
		MembraneModel model = load(membrane);
		MoleculeEditor editor = openFromComponentView("POPC");
		Molecule_3D lipid = editor.currentMolecule;
		int atoms = lipid.atoms.length;
		List<Atom_3D> tail = new ArrayList<Atom_3D>(List.of(lipid.atoms));
		waitUntil(() -> {
			// Sorts by descending screen y, so the atoms drawn lowest come first: an atom at y=120
			// comes before one at y=80. The order is recomputed on each poll because the view may
			// still be changing.
			tail.sort((a, b) -> pixelOf(editor, b).y - pixelOf(editor, a).y);
			return visible(editor, tail, 4).size() == 4;
		}, "the lipid in view");
		// visible must run on the event thread, so the list is taken again through onEdt before
		// clicking.
		for (Atom_3D atom : onEdt(() -> visible(editor, tail, 4)))
			click(editor, atom);
		int grouped = onEdt(() -> editor.currentlySelected.size());
		assertEquals(4, grouped, "the lowest atoms of the tail selected");
		press(editor.mainFrame, "Combine to Particle");
		answerParticleDialog("TAIL", null);
		waitUntil(() -> lipid.currentCGParticles.size() == 1, "the particle");
		Particle particle = lipid.currentCGParticles.firstElement();
		// The grouped atoms are replaced by one particle: with 50 atoms and 4 grouped, 47 remain.
		assertEquals(atoms - grouped + 1, lipid.atoms.length);
		assertEquals("TAIL", particle.particleIdentifier);

		click(editor, particle);
		assertEquals(List.of(particle), onEdt(() -> new ArrayList<Atom_3D>(editor.currentlySelected)), "the particle is picked by a click");
		press(editor.mainFrame, "Edit Identifiers");
		// Leaves the identifier field as it is and sets only the name, so the particle's
		// identifier must stay TAIL.
		answerParticleDialog(null, "TL");
		waitUntil(() -> "TL".equals(particle.name), "the new atom name");
		assertEquals("TAIL", particle.particleIdentifier);

		onEdt(() -> { editor.tabbed.setSelectedIndex(MoleculeEditor.MODE_CONFORMATION); return null; });
		// The expected top view is the display's initial rotation turned 90 degrees about X. Front
		// View must return exactly to the initial rotation, within 1e-5.
		Matrix3f top = Cm2_Toolkit.copyMatrix(editor.display.initialRotationMatrix);
		Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem(top, 90);
		press(editor.mainFrame, "Top View");
		waitUntil(() -> lipid.getRotationMatrix().epsilonEquals(top, 1e-5f), "the molecule seen from the top");
		press(editor.mainFrame, "Front View");
		waitUntil(() -> lipid.getRotationMatrix().epsilonEquals(editor.display.initialRotationMatrix, 1e-5f), "the molecule seen from the front");

		press(editor.mainFrame, "Save and Apply");
		// Save and Apply asks for a name, then for the targets. After Ok the editor closes by
		// itself, and the membrane's sample lipid carries the profile.
		answer("Enter a new Name", "tail", "OK");
		answer("Apply Conformation to...", null, "Ok");
		waitUntil(() -> !editor.mainFrame.isShowing(), "the editor closed");
		Lipid_3D sample = model.getExampleLipidAtExtra(0);
		assertEquals("tail", sample.getCurrentProfileName());
		assertEquals(1, sample.currentCGParticles.size());
		assertEquals("TL", sample.currentCGParticles.firstElement().name);
	}

	@Test
	void aProteinProfileIsSavedLoadedAndAppliedAndTheMembraneKeepsItWhenSavedAndLoaded() throws Exception {
		MembraneModel model = load(membrane);
		MoleculeEditor editor = openFrom3DView(model.getProteinAt(0));
		Molecule_3D copy = editor.currentMolecule;
		waitUntil(() -> visible(editor, List.of(copy.atoms), 3).size() == 3, "the protein in view");
		for (Atom_3D atom : onEdt(() -> visible(editor, List.of(copy.atoms), 3)))
			click(editor, atom);
		press(editor.mainFrame, "Combine to Particle");
		answerParticleDialog("CG1", null);
		waitUntil(() -> copy.currentCGParticles.size() == 1, "the particle");
		int members = copy.currentCGParticles.firstElement().includedAtoms.size();
		String element = copy.currentCGParticles.firstElement().element;
		assertFalse(element.isEmpty());

		press(editor.mainFrame, "Save Only");
		// Confirming the name field without typing brings the refusal of the reserved "Default
		// Profile", then the name is asked for again.
		answer("Enter a new Name", null, "OK");
		answer("\"Default Profile\" cannot be used.", null, "OK");
		answer("Enter a new Name", "cg", "OK");
		// Profiles are stored under Pdb_Profiles/<code>/Model_<model>/<name>.cm2mp. Model_1
		// matches the model index given to 9HXB in the membrane file.
		File profile = new File(workspace, "Pdb_Profiles/9HXB/Model_1/cg.cm2mp");
		waitUntil(profile::isFile, "the profile file");
		assertTrue(Files.readString(profile.toPath()).contains("PARTICLE\nCG1\n"));

		pickProfile(editor, "Default Profile");
		// Choosing Default Profile removes every particle, and atoms again holds as many entries
		// as allAtomsSorted.
		waitUntil(() -> copy.currentCGParticles.isEmpty() && copy.atoms.length == copy.allAtomsSorted.length, "all atoms back");
		pickProfile(editor, "cg");
		waitUntil(() -> copy.currentCGParticles.size() == 1, "the particle loaded");
		Particle loaded = copy.currentCGParticles.firstElement();
		click(editor, loaded);
		assertEquals(List.of(loaded), onEdt(() -> new ArrayList<Atom_3D>(editor.currentlySelected)), "the loaded particle is picked by a click");

		press(editor.mainFrame, "Apply Profile");
		answer("Do you want to apply Conformation?", null, "Yes");
		// Applying copies the profile to the membrane's protein, named cg, with the same number of
		// included atoms as in the editor.
		waitUntil(() -> "cg".equals(model.getProteinAt(0).getCurrentProfileName()), "the membrane's protein with the profile");
		assertEquals(members, model.getProteinAt(0).currentCGParticles.firstElement().includedAtoms.size());
		press(editor.mainFrame, "Suspend Particle");
		waitUntil(() -> copy.currentCGParticles.isEmpty() && copy.atoms.length == copy.allAtomsSorted.length, "the particle suspended in the editor");
		// Suspending the particle in the editor changes only the editor's copy; the protein in the
		// membrane keeps its particle.
		assertEquals(1, model.getProteinAt(0).currentCGParticles.size(), "the membrane keeps what was applied");
		exit(editor);

		File saved = new File(workspace, "Membrane_Files/profiled.Cm2");
		menu("File", "Save Membrane Model As...");
		choose(saved);
		// The edited flag clears when the save finishes, so the file exists and is complete before
		// it is loaded.
		waitUntil(() -> saved.isFile() && !DataPool.getMembraneHasBeenEditedAgain(), "the saved membrane");
		Protein_3D reloaded = load(saved).getProteinAt(0);
		assertEquals("cg", reloaded.getCurrentProfileName());
		assertEquals(1, reloaded.currentCGParticles.size());
		assertEquals(members, reloaded.currentCGParticles.firstElement().includedAtoms.size());
		assertEquals("CG1", reloaded.currentCGParticles.firstElement().particleIdentifier);
		// the editor works on a copy, whose particle keeps its element
		MoleculeEditor again = openFrom3DView(reloaded);
		// The reloaded protein is opened again to check that the particle's element survives
		// saving and loading.
		assertEquals(element, again.currentMolecule.currentCGParticles.firstElement().element);
		exit(again);
	}

	/** A failed test leaves no editor open (the main window waits for it). */
	@AfterEach
	void closeEditors() throws Exception {
		// Windows are listed on the event thread; an editor is recognised by its title prefix and
		// closed with its Exit button.
		for (Window w : onEdt(Window::getWindows))
			if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().startsWith("Molecule Editor")) {
				press(w, "Exit");
				waitUntil(() -> !w.isShowing(), "the editor closed");
			}
	}

	/** Loads the membrane file through File > Load Membrane Model and returns the new model. */
	private static MembraneModel load(File file) throws Exception {
		// The model object from before is kept so that the wait can tell when the loaded model has
		// replaced it.
		MembraneModel before = DataPool.getMembraneModel();
		menu("File", "Load Membrane Model");
		// The warning about unsaved changes appears only when the membrane was edited since its
		// last save, and must be confirmed before the file chooser shows.
		if (DataPool.getMembraneHasBeenEditedAgain()) answer("Your current Membrane has been changed", null, "OK");
		choose(file);
		// Waiting for the new model, its single protein and no status dialog ensures that loading
		// has finished.
		waitUntil(() -> DataPool.getMembraneModel() != before && DataPool.getMembraneModel().getProteinCount() == 1 && !busy(), "the membrane " + file.getName());
		return DataPool.getMembraneModel();
	}

	/** Whether File > Load Membrane Model can be chosen. */
	private static boolean loadingEnabled() {
		for (Component menu : frame().getJMenuBar().getComponents())
			if (menu instanceof JMenu && "File".equals(((JMenu) menu).getText()))
				for (Component c : ((JMenu) menu).getMenuComponents())
					if (c instanceof JMenuItem && "Load Membrane Model".equals(((JMenuItem) c).getText())) return c.isEnabled();
		// Fails the test when the menu item cannot be found, rather than reporting it as disabled.
		throw new AssertionError("no File > Load Membrane Model");
	}

	private static MoleculeEditor openFrom3DView(Molecule_3D molecule) throws Exception {
		onEdt(() -> {
			// Picks the molecule as a click on the canvas would, then shows the canvas popup at
			// (300, 300) of the main window, where the editor entry is chosen.
			engine.membraneOperations.pickMolecules(new Molecule_3D[] { molecule });
			engine.membraneOperations.createCanvasPopUpMenu().show(frame(), 300, 300);
			return null;
		});
		pressMenuItem("Edit Molecule Profile...");
		return editor(molecule.getPDBcode());
	}

	/** A right click on the molecule's entry in the component view, then "Select Profile". */
	private static MoleculeEditor openFromComponentView(String code) throws Exception {
		// found and clicked in one step on the event queue, so that what is clicked is what was found
		waitUntil(() -> {
			JLabel entry = find(frame(), JLabel.class, l -> code.equals(l.getText()) && l.isShowing());
			// A right-button press with the popup-trigger flag set, so the component view shows
			// its popup menu.
			if (entry != null) entry.dispatchEvent(new MouseEvent(entry, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1,
					true, MouseEvent.BUTTON3));
			return entry != null;
		}, "the entry " + code);
		pressMenuItem("Select Profile");
		return editor(code);
	}

	private static MoleculeEditor editor(String code) throws Exception {
		Window w = window("Molecule Editor - " + code);
		return onEdt(() -> {
			// The editor is the MouseListener registered on the window's Canvas3D; the result is
			// null if no such listener is found.
			for (MouseListener l : find(w, Canvas3D.class, c -> true).getMouseListeners())
				if (l instanceof MoleculeEditor) return (MoleculeEditor) l;
			return null;
		});
	}

	private static void exit(MoleculeEditor editor) throws Exception {
		press(editor.mainFrame, "Exit");
		waitUntil(() -> !editor.mainFrame.isShowing(), "the editor closed");
	}

	/** Fills the particle dialog (null leaves a field as it is) and applies it. */
	private static void answerParticleDialog(String id, String name) throws Exception {
		Window dialog = window("Specify the three following fields");
		onEdt(() -> {
			List<JTextComponent> fields = fields(dialog);
			// Text fields are counted in the dialog's component order: the first is the
			// identifier, the second the name.
			if (id != null) fields.get(0).setText(id);
			if (name != null) fields.get(1).setText(name);
			return null;
		});
		press(dialog, "Apply");
		waitUntil(() -> !dialog.isShowing(), "the particle dialog closed");
	}

	/** Answers the dialog showing the text, after typing into its text field if typed is given. */
	private static void answer(String text, String typed, String button) throws Exception {
		Window dialog = window(text);
		if (typed != null) onEdt(() -> { fields(dialog).get(0).setText(typed); return null; });
		press(dialog, button);
		waitUntil(() -> !dialog.isShowing(), "the dialog " + text + " closed");
	}

	private static List<JTextComponent> fields(Component in) {
		List<JTextComponent> found = new ArrayList<JTextComponent>();
		// The predicate never matches (add returns true and is negated), so find visits every text
		// component depth-first and each is collected.
		find(in, JTextComponent.class, f -> !found.add(f));
		return found;
	}

	/** Picks a profile in the editor's toolbar. */
	private static void pickProfile(MoleculeEditor editor, String profile) throws Exception {
		JComboBox<?> combo = onEdt(() -> editor.toolbarProfile.combo);
		// Selecting asynchronously lets the combo's listeners load the profile; callers then poll
		// for the result.
		SwingUtilities.invokeLater(() -> combo.setSelectedItem(profile));
	}

	/** Clicks the atom (or particle) where it shows on the editor's canvas, once the canvas shows it there. */
	private static void click(MoleculeEditor editor, Atom_3D atom) throws Exception {
		// Clicking only after a pick at the atom's pixel returns that atom makes sure the click
		// selects it.
		waitUntil(() -> visible(editor, List.of(atom), 1).size() == 1, "the atom " + atom.name + " in view");
		onEdt(() -> {
			Point at = pixelOf(editor, atom);
			Canvas3D c = editor.display.canvas;
			// Only a MOUSE_CLICKED event with button 1 and no modifiers is sent, without press or
			// release.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x, at.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/**
	 * Up to n of the candidates, in their order, that show on the canvas where a click picks them (run on the event
	 * thread). Right after the scene changed, Java 3D may still pick from its former state: then none.
	 */
	private static List<Atom_3D> visible(MoleculeEditor editor, List<Atom_3D> candidates, int n) {
		List<Atom_3D> found = new ArrayList<Atom_3D>();
		try {
			for (Atom_3D atom : candidates) {
				if (found.size() == n) break;
				Point at = pixelOf(editor, atom);
				// Pixels outside the canvas area are skipped, since no pick could reach them
				// there.
				if (!new Rectangle(editor.display.canvas.getSize()).contains(at)) continue;
				// Picks as a mouse move to that pixel would. The hit counts only if the sphere's
				// user data is this same atom.
				Sphere hit = editor.display.pick(new MouseEvent(editor.display.canvas, MouseEvent.MOUSE_MOVED, 0, 0, at.x, at.y, 0, false));
				if (hit != null && hit.getUserData() == atom) found.add(atom);
			}
		} catch (AssertionError | RuntimeException settling) {
			found.clear();
		}
		return found;
	}

	/** Where the atom shows on the editor's canvas (run on the event thread). */
	private static Point pixelOf(MoleculeEditor editor, Atom_3D atom) {
		Transform3D t = new Transform3D();
		editor.currentMolecule.getTransformGroup().getTransform(t);
		// Atom positions are in model units and are scaled by .01 into scene units, the same
		// factor as ProgramUnderTest.pixel: (250, 0, -100) becomes (2.5, 0, -1).
		Point3d p = new Point3d(atom.position);
		p.scale(.01);
		// The molecule's own transform places the atom in the scene, before the canvas projection
		// is applied.
		t.transform(p);
		// Reuses t: getVworldToImagePlate replaces the molecule transform with the canvas
		// projection.
		editor.display.canvas.getVworldToImagePlate(t);
		t.transform(p);
		Point2d px = new Point2d();
		editor.display.canvas.getPixelLocationFromImagePlate(p, px);
		// Rounds to the nearest pixel instead of truncating.
		return new Point((int) Math.round(px.x), (int) Math.round(px.y));
	}
}
