/*
 * Tests the File menu's membrane features on one program instance, started with a membrane file
 * built here. membrane() and molecule() write membrane XML into a temporary directory, open()
 * loads it through the menu and file chooser, and generate() exports PDB files with chosen area
 * and layer. Assertions read the live model from DataPool, the written files and Swing components
 * found by all(). After each test, closeDialogs disposes leftover windows and waits until the
 * program is idle. Tests that change output settings reset the DataPool fields in finally, because
 * the next test reuses the same program.
 */
package org.lorneren.cm2.io;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.jogamp.vecmath.Point3f;
import org.lorneren.cm2.ProgramUnderTest;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.gui.MyFCAccessory;
import org.lorneren.cm2.gui.MylFCAccessoryForGenerating;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.gui.elements.DatabaseView;
import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * Membrane files from the File menu: the shipped PDB files and mass table, a new membrane, molecules read from PDB
 * files, membrane XML saved and loaded, the PDB export with its settings, the rebuild from an export, preview,
 * attributes, size, image and Jmol. The program starts with a small membrane made here on its command line: 9HXB,
 * POPC and CHOL on the extracellular side (POPC also in the second layer), POPE on the intracellular side, a
 * rectangular micro domain over the right half, an elliptic and a polygonal one in the second layer.
 */
class MembraneFilesTest {

	/**
	 * Shipped PDB files, resolved against the working directory; molecule() looks up bare codes
	 * such as POPC here.
	 */
	static final Path PDB = Path.of("002_lorneren/src/main/jars/defaultpdbfiles").toAbsolutePath();
	/**
	 * Created once for the whole class; every membrane, export and image goes here, so each test
	 * uses its own file names.
	 */
	static Path dir;
	static File fixture;
	/**
	 * Captured right after start, before any test loads something else; the save/load test checks
	 * them.
	 */
	static MembraneModel atStart;
	static File fileAtStart;
	static Engine engine;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("membranefiles");
		// The fixture is written before the program starts, and its path is passed as the
		// command-line argument.
		fixture = membrane("start.Cm2");
		engine = ProgramUnderTest.start(fixture.getPath());
		atStart = DataPool.getMembraneModel();
		fileAtStart = DataPool.getCurrentMembraneFile();
	}

	/** A test that failed leaves no dialog behind for the next. */
	@AfterEach
	void closeDialogs() throws Exception {
		// Runs on the event thread and disposes every showing window except the main frame and
		// StatusDialog windows.
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w != frame() && w.isShowing() && !(w instanceof StatusDialog)) w.dispose();
			return null;
		});
		waitUntil(() -> !busy(), "the end of the last action");
	}

	@Test
	void theDefaultPdbFilesAndTheMassTableShipWithTheProgram() throws Exception {
		// Each shipped file must be in the workspace's Pdb_Files folder and under 100000 bytes.
		for (String name : new String[] { "9HXB", "POPC", "POPE", "CHOL" }) {
			File f = new File(workspace, "Pdb_Files/" + name + ".pdb");
			assertTrue(f.isFile() && f.length() < 100000, f.getPath());
		}
		// Carbon and phosphorus must match their standard atomic weights to within 1e-4.
		assertEquals(12.011f, DataPool.AtomValues.getMassValue("C"), 1e-4);
		assertEquals(30.974f, DataPool.AtomValues.getMassValue("P"), 1e-4);
	}

	@Test
	void aNewMembraneModelShowsAnEmptyMembraneOfItsSize() throws Exception {
		discardable(() -> menu("File", "New Membrane Model"));
		Window dialog = window("Create a new Membrane...");
		onEdt(() -> {
			// Spinner editors also contain editable JTextFields, so they are excluded; fields 0
			// and 1 are then header and code, in component order.
			List<JTextField> fields = all(dialog, JTextField.class, f -> f.isEditable() && !(f.getParent() instanceof JSpinner.DefaultEditor));
			fields.get(0).setText("EMPTY MEMBRANE");
			fields.get(1).setText("emp1");
			List<JSpinner> sizes = all(dialog, JSpinner.class, s -> true);
			// Spinner 0 is the width and spinner 1 the height.
			sizes.get(0).setValue(300);
			sizes.get(1).setValue(150);
			return null;
		});
		press(dialog, "Create");
		// The code was typed as "emp1" and comes back upper case.
		waitUntil(() -> "EMP1".equals(model().getCode()), "the new membrane");
		assertEquals(new java.awt.Dimension(300, 150), model().getSize());
		assertEquals("EMPTY MEMBRANE", model().getHeader());
		assertTrue(model().isEmpty());
		// the membrane's outline in the 3D view
		assertEquals(new java.awt.Rectangle(-1, -1, 302, 152), engine.membraneview.getMembrane3D().defaultArea.geoObject.getBounds());
	}

	@Test
	void lipidsAndProteinsDraggedFromTheDatabaseAreReadUpright() throws Exception {
		// A separate file keeps the drops away from the fixture model.
		open(membrane("drag.Cm2"));
		// Table 1 holds lipids; the drop point is just below the "Sample Lipids EC" label.
		dragFromDatabase(1, "CHOL", label("Sample Lipids EC"));
		waitUntil(() -> model().getAllExampleLipidsOfTypeExtra("CHOL", 0, 0).length == 1, "the sample lipid");
		Lipid_3D chol = model().getAllExampleLipidsOfTypeExtra("CHOL", 0, 0)[0];
		assertEquals(23, chol.atoms.length);
		assertTrue(chol.getTitle().contains("STEROL"));
		assertEquals(3, chol.atoms[1].currentNeighbors.size(), "CONECT 2 1 3 4");
		// O3 and C25 are taken after the molecule's own rotation. The head atom must lie more than
		// 15 above the tail, so the lipid was stored upright.
		float[] head = turned(chol, "O3"), tail = turned(chol, "C25");
		assertTrue(head[1] - tail[1] > 15, "the head is up: " + Arrays.toString(head) + " " + Arrays.toString(tail));

		dragFromDatabase(0, "9HXB", label("Proteins"));
		// The membrane already holds one 9HXB, so the dropped protein is the second one, at index
		// 1.
		waitUntil(() -> model().getProteinCount() == 2, "the second protein");
		Protein_3D protein = model().getProteinAt(1);
		assertEquals(440, protein.atoms.length);
		assertEquals(1, protein.getModelSet());
		assertEquals(2, protein.getModelcount());
		assertEquals(4, protein.getChainIDs().length);
		assertEquals(5811.4f, protein.getAtomicMass(), 0.1f, "the sum of its elements' masses (CA is carbon, not calcium)");
		assertTrue(protein.getTitle().contains("FOUR HELIX BUNDLE"));
		assertFalse(protein.atoms[1].currentNeighbors.isEmpty());
		// Compares the bounding-box sizes along x, y and z. The y extent must be more than twice
		// each of the other two.
		float[] extent = extent(protein.getAtoms(true, false));
		assertTrue(extent[1] > 2 * extent[0] && extent[1] > 2 * extent[2], "the helices stand upright: " + Arrays.toString(extent));
	}

	@Test
	void aMembraneSavedAndLoadedComesBackWithTheAccessorysCountsAndAQuickloadLink() throws Exception {
		// the file named on the command line
		assertEquals(fixture, fileAtStart);
		// Order is proteins, extracellular lipids, intracellular lipids, extracellular and
		// intracellular examples, as the default membrane() XML lays them out.
		assertEquals(List.of(1, 3, 1, 1, 1), counts(atStart));
		assertEquals("TB01", atStart.getCode());
		assertEquals(2, atStart.getLayerCount());
		assertEquals(3, atStart.countMicroDomains());

		File first = membrane("first.Cm2");
		// A copy is loaded so that saving never overwrites the fixture.
		open(first);
		List<String> before = positions(model());
		menu("File", "Save Membrane Model As...");
		File saved = new File(dir.toFile(), "saved.Cm2");
		choose(saved);
		waitUntil(saved::isFile, "the saved file");
		assertEquals(saved, DataPool.getCurrentMembraneFile());
		assertTrue(onEdt(() -> propertiesShown(4)).contains("saved.Cm2"), "the properties view shows the new file");
		// The modification time is set to 0, so the wait for a time above 0 proves the file was
		// written again; the same check follows the overwrite question.
		saved.setLastModified(0);
		menu("File", "Save Membrane Model");
		waitUntil(() -> saved.lastModified() > 0, "the file saved again");
		saved.setLastModified(0);
		menu("File", "Save Membrane Model As...");
		choose(saved);
		// Saving under an existing name asks first; OK overwrites.
		press(window("already exists"), "OK");
		waitUntil(() -> saved.lastModified() > 0, "the file overwritten");

		discardable(() -> menu("File", "New Membrane Model"));
		press(window("Create a new Membrane..."), "Create");
		// A new membrane has no file yet, which is how its creation is detected.
		waitUntil(() -> DataPool.getCurrentMembraneFile() == null, "the new membrane");
		MembraneModel empty = model();
		menu("File", "Load Membrane Model");
		JFileChooser chooser = chooser();
		// Selecting the file makes the accessory fill its values, read through shown(). The wait
		// lasts until the counts appear in that text.
		onEdt(() -> {
			chooser.setSelectedFile(saved);
			return null;
		});
		MyFCAccessory accessory = onEdt(() -> find(chooser, MyFCAccessory.class, a -> true));
		waitUntil(() -> String.join("|", shown(accessory)).contains("Proteins: 1\nLipids Extra: 3\nLipids Intra: 1"), "the counts");
		assertTrue(Arrays.asList(shown(accessory)).contains("TB01"));
		// Queued on the event thread without waiting for it; loaded() then polls until the model
		// changes.
		SwingUtilities.invokeLater(chooser::approveSelection);
		loaded(empty, saved);
		// Equal code, layer, domain, place and rotation for every molecule proves the save and
		// load round trip.
		assertEquals(before, positions(model()));
		assertEquals("TWO LAYERS, THREE DOMAINS", model().getTitle());
		assertEquals(100f, model().getLayerByID(1).getYHeight());
		// The domain shapes and the second layer's height come back exactly as written in
		// membrane().
		assertEquals(new java.awt.Rectangle(60, 0, 60, 100), model().getMicroDomain(0).geoObject);
		assertEquals(new java.awt.geom.Ellipse2D.Double(0, 60, 40, 40), model().getMicroDomain(1).geoObject);
		assertArrayEquals(new int[] { 0, 10, 0 }, Arrays.copyOf(((java.awt.Polygon) model().getMicroDomain(2).geoObject).xpoints, 3));
		assertEquals(1, model().getMicroDomain(2).layerId);

		MembraneModel again = model();
		// The File menu gains an item named after the saved file; choosing it loads the membrane
		// again as a new model.
		menu("File", saved.getName());
		loaded(again, saved);
		assertEquals(before, positions(model()));
	}

	@Test
	void aMembraneWithBadEntriesLoadsWhatItCanAndABadSizeNothing() throws Exception {
		Files.writeString(dir.resolve("BROKEN.pdb"), "HEADER    LIPID                                   17-DEC-26   BROK\nNOT A PDB LINE\nEND\n");
		String none = "1 0 0 0 1 0 0 0 1";
		// The protein has no Id, one lipid path starts with "/" and so is used as given with .pdb
		// appended, and another lipid points to a file with no atom records.
		File bad = membrane("bad.Cm2", 100, molecule(null, "9HXB", 50, 50, 0, none, 0, 0),
				molecule(null, "/nowhere/GONE", 5, 5, 13, none, 0, 0) + molecule(null, dir.resolve("BROKEN") + "", 15, 5, 13, none, 0, 0));
		MembraneModel before = model();
		discardable(() -> menu("File", "Load Membrane Model"));
		choose(bad);
		Window warning = window("seem to be invalid");
		String text = onEdt(() -> texts(warning));
		press(warning, "OK");
		assertTrue(text.contains("PROTEINS_ENTRY 1 - No Id found"), text);
		assertTrue(text.contains("LIPIDS_EXTRA_ENTRY 3 - An Error occured while reading") && text.contains("GONE.pdb"), text);
		assertTrue(text.contains("BROKEN.pdb") && text.contains("No Atoms found"), text);
		// The load still goes ahead; the bad entries are dropped, leaving the same counts as the
		// fixture.
		loaded(before, bad);
		assertEquals(List.of(1, 3, 1, 1, 1), counts(model()));

		// A height of 10 is rejected with an error, and the old model stays in place, same object.
		File tooSmall = membrane("small.Cm2", 10, "", "");
		MembraneModel kept = model();
		discardable(() -> menu("File", "Load Membrane Model"));
		choose(tooSmall);
		Window error = window("Unable to open the Membrane!");
		assertTrue(onEdt(() -> texts(error)).contains("Membrane Size is outside valid range!"));
		press(error, "OK");
		waitUntil(() -> !busy(), "the end of loading");
		assertSame(kept, model());
	}

	@Test
	void thePdbExportWritesTheMembraneOneDomainOrOneLayerAsTheOutputSettingsSay() throws Exception {
		open(membrane("export.Cm2"));
		File whole = generate("whole.pdb", 0, 0);
		// Sum of the atoms of 9HXB, POPC, CHOL, the second POPC and POPE: 440 + 38 + 23 + 38 + 35
		// = 574. The example lipids are not exported.
		assertEquals(440 + 38 + 23 + 38 + 35, atoms(whole).size());
		assertTrue(Files.readString(whole.toPath()).contains("\nCONECT"));
		List<String> lines = Files.readAllLines(whole.toPath());
		String master = lines.stream().filter(l -> l.startsWith("MASTER")).findFirst().get();
		// Columns 7 to 15 of the MASTER record hold the REMARK count, which must equal the number
		// of REMARK lines.
		assertEquals(lines.stream().filter(l -> l.startsWith("REMARK")).count(), Long.parseLong(master.substring(6, 15).trim()), "MASTER's REMARK count");
		String topology = Files.readString(dir.resolve("whole/topol.top"));
		// The topology lists molecule blocks in export order with their counts; the two POPC of
		// the extracellular side come first.
		assertTrue(topology.contains("POP              2\nCHO              1\nPOP              1"), topology);
		assertTrue(Files.readString(dir.resolve("whole/whole.aplvoro")).startsWith("Lipids = PPC, CHL, PPE"));

		// the micro domain: the POPC and POPE on the right half
		List<float[]> domain = atoms(generate("domain.pdb", 2, 0));
		// Area index 2 and layer index 0; chosen keeps the labels the boxes showed.
		assertEquals("Domain 1 (Layer 1)|All Layers", chosen);
		// Only the POPC at x 80 and the POPE at x 90 carry domain 1, so 38 + 35 atoms.
		assertEquals(38 + 35, domain.size());
		// The domain starts at x 60; 55 leaves room for atoms that reach a little left of their
		// molecule's centre.
		assertTrue(domain.stream().allMatch(a -> a[0] > 55), "right half");
		// the second layer: its POPC, moved down to height 0
		List<float[]> layer = atoms(generate("layer.pdb", 0, 2));
		// The second layer holds only the POPC at y 113 in layer 100, so its 38 atoms move down to
		// between 0 and 30.
		assertEquals("Whole Membrane|Layer 2  (y = 100.0)", chosen);
		assertEquals(38, layer.size());
		assertTrue(layer.stream().allMatch(a -> a[1] > 0 && a[1] < 30), "at height 0");

		menu("Settings", "Output Settings");
		Window settings = window("Options concerning the contents of the output file");
		AbstractButton chimera = onEdt(() -> find(settings, AbstractButton.class, b -> b.getText().startsWith("Chimera")));
		String tip = onEdt(chimera::getToolTipText);
		// Before the options change, the Chimera choice carries no "Requires" warning.
		assertTrue(tip == null || !tip.contains("Requires"), tip);
		// Each press toggles or selects one option; it turns off the topology and APL@Voro files
		// that the first export wrote.
		for (String option : new String[] { "Serials for both PROTEIN and LIPID atoms. Complete CONECTs possible", "To center by defined bounds",
				"To the bottom (only positive y-values)", "Swap Y/Z axis", "Write additional GROMACS topology files",
				"Write additional APL@Voro config file", "No Chains at all. No secondary structure possible" })
			press(settings, option);
		waitUntil(() -> chimera.getToolTipText().contains("Requires protein-only atom serials"), "Chimera's warning");
		press(settings, "Ok");
		// Output settings live in static DataPool fields shared with later tests, so they are
		// reset even when an assertion fails.
		try {
			List<float[]> atoms = atoms(generate("moved.pdb", 0, 0));
			// Centred on the 120-wide membrane, x starts near -60.
			assertEquals(-60, min(atoms, 0), 12);
			assertTrue(max(atoms, 0) < 60 && min(atoms, 1) > -50 && max(atoms, 1) < 50);
			// the membrane's height is the file's z, its lowest atom at 0
			assertEquals(0, min(atoms, 2), 0.001);
			// With both extra outputs turned off, no "moved" folder is created.
			assertFalse(dir.resolve("moved").toFile().exists());
			String moved = Files.readString(dir.resolve("moved.pdb"));
			assertTrue(moved.contains("ATOM    575") && moved.contains("ATOM      1  N   ALA     1"), "serials for all, no chains");
		} finally {
			DataPool.CoordinateTransformationSettings.shiftXZ = 0;
			DataPool.CoordinateTransformationSettings.shiftY = 0;
			DataPool.CoordinateTransformationSettings.swapYZ = false;
			DataPool.LimitationSettings.exportTopology = true;
			DataPool.LimitationSettings.exportAPLVoro = true;
			DataPool.LimitationSettings.atomserials = 1;
			DataPool.LimitationSettings.chains = 1;
		}
	}

	@Test
	void chainsForAllMoleculesAreWrittenWhenTheLettersRunOut() throws Exception {
		// 100 lipids of one chain each (POPC in chain A): more than the 52 letters, and MOL_IDs past 99
		Files.writeString(dir.resolve("CHN.pdb"), Files.readString(PDB.resolve("POPC.pdb")).replaceAll("(?m)^(HETATM.{15}) ", "$1A"));
		String lipids = "";
		// Lipids are set on a 9-column grid, 12 apart: x runs 5 to 101 and z 5 to 137, which fits
		// the height of 140.
		for (int i = 0; i < 100; i++)
			lipids += molecule(null, dir.resolve("CHN").toString(), 5 + i % 9 * 12, 5 + i / 9 * 12, 13, "1 0 0 0 1 0 0 0 1", 0, 0);
		open(membrane("chains.Cm2", 140, "", lipids));
		menu("Settings", "Output Settings");
		Window settings = window("Options concerning the contents of the output file");
		press(settings, "Chains for both PROTEIN and LIPID atoms. Full secondary structure possible");
		press(settings, "Ok");
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		try {
			File pdb = generate("chains.pdb", 0, 0);
			// The 574 atoms of the base membrane plus 100 lipids of 38 atoms each.
			assertEquals(440 + 38 + 23 + 38 + 35 + 100 * 38, atoms(pdb).size());
			// 26 upper-case and 26 lower-case letters, then a blank once they run out.
			assertChains(pdb, letters + letters.toLowerCase());
			List<String> molIds = Files.readAllLines(pdb.toPath()).stream().filter(l -> l.startsWith("COMPND") && l.contains("MOL_ID:"))
					.map(l -> l.substring(l.indexOf("MOL_ID:") + 7, l.indexOf(';')).trim()).toList();
			// MOL_IDs must number 1 to 101 without gaps.
			assertEquals(101, molIds.size());
			for (int i = 0; i < molIds.size(); i++)
				assertEquals(i + 1 + "", molIds.get(i));
			// without case sensitive chain IDs
			menu("Settings", "Output Settings");
			settings = window("Options concerning the contents of the output file");
			// Turning case-sensitive IDs off leaves only the 26 capitals before the blank.
			press(settings, "Allow case sensitive Chain ID's");
			press(settings, "Ok");
			assertChains(generate("capitals.pdb", 0, 0), letters);
		} finally {
			DataPool.LimitationSettings.chains = 1;
			DataPool.LimitationSettings.caseSensitiveChainIds = true;
		}
	}

	@Test
	void coordinatesNearZeroAreWrittenAsPlainNumbers() throws Exception {
		// a lipid of three atoms in a line, placed at x = 0.0005
		Files.writeString(dir.resolve("NEAR.pdb"), "HEADER    LIPID                                   17-DEC-26   NEAR\n"
				+ "HETATM    1  C1  NER     1      -1.000   0.000   0.000  1.00  0.00           C\n"
				+ "HETATM    2  C2  NER     1       0.000   0.000   0.000  1.00  0.00           C\n"
				+ "HETATM    3  C3  NER     1       1.000   0.000   0.000  1.00  0.00           C\nEND\n");
		// The middle atom sits at x 0.0005, the outer two near -1 and +1.
		open(membrane("near.Cm2", 100, "", molecule(null, dir.resolve("NEAR").toString(), 0.0005f, 50, 13, "1 0 0 0 1 0 0 0 1", 0, 0)));
		// At least one x read from columns 31 to 38 must be under 0.001 in size.
		assertTrue(atoms(generate("near.pdb", 0, 0)).stream().anyMatch(a -> Math.abs(a[0]) < 0.001f), "an x below 0.001");
	}

	/** The chain IDs of the ATOM lines and those that COMPND lists are the letters and a blank once they ran out. */
	static void assertChains(File pdb, String letters) throws Exception {
		java.util.Set<Character> atoms = new java.util.TreeSet<Character>(), compnd = new java.util.TreeSet<Character>(), expected = new java.util.TreeSet<Character>();
		// Expected set is the given letters plus a blank.
		for (char c : (letters + " ").toCharArray())
			expected.add(c);
		for (String l : Files.readAllLines(pdb.toPath()))
			if (l.startsWith("ATOM") || l.startsWith("HETATM")) atoms.add(l.charAt(21));
			else if (l.startsWith("COMPND") && l.contains("CHAIN: ")) for (String id : l.substring(l.indexOf("CHAIN: ") + 7, l.indexOf(';')).split(", "))
				compnd.add(id.charAt(0));
		assertEquals(expected, atoms);
		assertEquals(expected, compnd);
	}

	@Test
	void aMembraneIsRebuiltFromItsOwnExport() throws Exception {
		open(membrane("rebuild.Cm2"));
		MembraneModel original = model();
		File pdb = generate("rebuild.pdb", 0, 0);
		// the PDB file is asked for first, then whether the edited membrane may go
		discardable(() -> {
			menu("File", "Rebuild Membrane Model from PDB File");
			choose(pdb);
		});
		// Waits until the model is a new object and the program is idle; the rebuilt membrane has
		// no file.
		waitUntil(() -> model() != original && !busy(), "the rebuilt membrane");
		assertNull(DataPool.getCurrentMembraneFile());
		// Molecule places, size, title, layers and domains must match the membrane that was
		// exported.
		assertEquals(positions(original), positions(model()));
		assertEquals(original.getSize(), model().getSize());
		assertEquals("TWO LAYERS, THREE DOMAINS", model().getTitle());
		assertEquals(2, model().getLayerCount());
		assertEquals(3, model().countMicroDomains());
		// the rebuilt membrane has no file yet: saving asks for one
		menu("File", "Save Membrane Model");
		File saved = new File(dir.toFile(), "rebuilt.Cm2");
		choose(saved);
		waitUntil(() -> saved.equals(DataPool.getCurrentMembraneFile()), "the saved membrane");
		// The saved XML keeps the code the export carried.
		assertTrue(Files.readString(saved.toPath()).contains("PdbCode=\"TB01\""));

		MembraneModel rebuilt = model();
		discardable(() -> {
			menu("File", "Rebuild Membrane Model from PDB File");
			// A plain shipped PDB file holds no membrane description, so the program refuses and
			// keeps the current model.
			choose(PDB.resolve("9HXB.pdb").toFile());
		});
		press(window("carries no membrane model"), "OK");
		assertSame(rebuilt, model());
	}

	@Test
	void previewAttributesSizeAndImageOfTheMembrane() throws Exception {
		File file = membrane("attributes.Cm2");
		open(file);
		menu("File", "Preview Membrane as Pdb File");
		// The preview window is titled after the temporary PDB file it shows.
		Window preview = window("tempfile.pdb");
		String text = onEdt(() -> find(preview, JTextComponent.class, t -> true).getText());
		onEdt(() -> {
			preview.dispose();
			return null;
		});
		assertTrue(text.startsWith("HEADER    TEST BILAYER") && text.contains("\nATOM      1  N   ALA A   1"), text.substring(0, 200));

		menu("File", "Edit Attributes");
		Window attributes = window("Manage Pdb Title Section");
		// Editable fields in component order: header, code, date.
		List<JTextField> fields = onEdt(() -> all(attributes, JTextField.class, f -> f.isEditable()));
		onEdt(() -> {
			fields.get(0).setText("RENAMED BILAYER");
			fields.get(1).setText("RB02");
			fields.get(2).setText("32-XYZ-26");
			return null;
		});
		press(attributes, "Apply Changes");
		// An impossible date is rejected with a message, and the same date with a lower-case month
		// is then accepted; it is saved upper case.
		press(window("Invalid Date"), "OK");
		onEdt(() -> {
			fields.get(2).setText("17-dec-26");
			return null;
		});
		press(attributes, "Apply Changes");
		waitUntil(() -> "RB02".equals(model().getCode()), "the new attributes");

		// a smaller size leaves molecules outside; closing the question keeps them and the size
		List<Integer> before = onEdt(() -> List.of(model().getSize().width, model().getAllMoleculesInMembrane().length));
		changeSize(30, 30);
		Window outside = window("Reducing the membrane size");
		onEdt(() -> {
			outside.dispatchEvent(new WindowEvent(outside, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitUntil(() -> !outside.isShowing(), "the question closed");
		assertEquals(before, onEdt(() -> List.of(model().getSize().width, model().getAllMoleculesInMembrane().length)));

		changeSize(150, 120);
		waitUntil(() -> model().getSize().width == 150, "the new size");
		menu("File", "Save Membrane Model");
		// The edited flag drops once the save has finished.
		waitUntil(() -> !DataPool.getMembraneHasBeenEditedAgain(), "the saved membrane");
		String xml = Files.readString(file.toPath());
		assertTrue(xml.contains("Header=\"RENAMED BILAYER\"") && xml.contains("PdbCode=\"RB02\"") && xml.contains("Date=\"17-DEC-26\""));
		assertTrue(xml.contains("Width=\"150\" Height=\"120\""));
		String pdb = Files.readString(generate("attributes.pdb", 0, 0).toPath());
		assertTrue(pdb.startsWith("HEADER    RENAMED BILAYER                         17-DEC-26   RB02"), pdb.substring(0, 80));
		// The export carries the membrane's size in its text, like the XML.
		assertTrue(pdb.contains("Width=\"150\" Height=\"120\""));

		menu("File", "Save Membrane Image As...");
		File image = new File(dir.toFile(), "membrane.jpg");
		choose(image);
		waitUntil(() -> image.length() > 0, "the image");
		// A length above 0 can be seen while the file is still being written; the pause gives the
		// write time to finish before reading.
		Thread.sleep(500);
		BufferedImage read = ImageIO.read(image);
		// The image is as wide as the 3D view.
		assertEquals(engine.membraneview.getMembrane3D().getWidth(), read.getWidth());
	}

	@Test
	void jmolShowsThePreviewOfTheMembrane() throws Exception {
		open(membrane("jmol.Cm2"));
		File jar = new File(home.toFile(), "Cm2/jmol/Jmol.jar");
		// The installed Jmol jar must contain its application class.
		assertTrue(new java.util.zip.ZipFile(jar).getEntry("org/openscience/jmol/app/Jmol.class") != null);
		menu("File", "Preview Membrane in Jmol");
		waitUntil(() -> jmol().isPresent(), "Jmol");
		ProcessHandle viewer = jmol().get();
		try {
			// Jmol is started as a child process with the temp PDB file as an argument.
			assertTrue(Arrays.asList(viewer.info().arguments().get()).contains(new File(home.toFile(), "Cm2/temp/tempfile.pdb").getPath()));
			Thread.sleep(3000);
			// Still alive after 3 s means Jmol did not exit on start.
			assertTrue(viewer.isAlive(), "Jmol runs");
		} finally {
			viewer.destroy();
			// Waits up to 10 s for the viewer to end, so no process outlives the test.
			viewer.onExit().get(10, TimeUnit.SECONDS);
		}
	}

	// ------------------------------------------------------------------ the membrane files made here

	static File membrane(String name) throws Exception {
		// Default height 100 with no extra molecules.
		return membrane(name, 100, "", "");
	}

	/** A membrane file of 120 x height Angstrom with the molecules above plus more. */
	static File membrane(String name, int height, String moreProteins, String moreLipids) throws Exception {
		// Row-major 3x3 matrices, each the transpose of the other: quarter turns about x in
		// opposite directions.
		String up = "1 0 0 0 0 1 0 -1 0", down = "1 0 0 0 0 -1 0 1 0";
		// Width is fixed at 120. The extracellular lipids sit at y 13, the second-layer POPC at
		// 113 (layer height 100 plus 13), and the intracellular POPE at -13. The POPC at x 80 and
		// the POPE carry domain 1.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CM2_MEMBRANE_DESCRIPTION>\n"
				+ "<MEMBRANE_ATTRIBUTES Header=\"TEST BILAYER\" />\n<MEMBRANE_ATTRIBUTES PdbCode=\"TB01\" />\n"
				+ "<MEMBRANE_ATTRIBUTES Title=\"TWO LAYERS, THREE DOMAINS\" />\n<MEMBRANE_ATTRIBUTES Width=\"120\" Height=\"" + height + "\" />\n"
				+ "<MICRODOMAINS><Domain Id=\"1\" LayerId=\"0\" Geom=\"Rectangular\" x=\"60\" y=\"0\" width=\"60\" height=\"100\" />"
				+ "<Domain Id=\"2\" LayerId=\"1\" Geom=\"Ellipse\" x=\"0\" y=\"60\" width=\"40\" height=\"40\" />"
				+ "<Domain Id=\"3\" LayerId=\"1\" Geom=\"Polygon\" Coords=\"0 0 10 0 0 10 \" /></MICRODOMAINS>\n"
				+ "<LAYERS><Layer Id=\"0\" Y_Val=\"0.0\" /><Layer Id=\"1\" Y_Val=\"100.0\" /></LAYERS>\n"
				+ "<PROTEINS>" + molecule("1", "9HXB", 30, 40, 0, down, 0, 0) + moreProteins + "</PROTEINS>\n"
				+ "<LIPIDS_EXTRA>" + molecule(null, "POPC", 80, 20, 13, up, 1, 0) + molecule(null, "CHOL", 10, 80, 13, up, 0, 0)
				+ molecule(null, "POPC", 20, 20, 113, up, 0, 1) + moreLipids + "</LIPIDS_EXTRA>\n"
				+ "<LIPIDS_INTRA>" + molecule(null, "POPE", 90, 70, -13, down, 1, 0) + "</LIPIDS_INTRA>\n"
				+ "<EXAMPLE_EX>" + molecule(null, "POPC", 0, 0, 0, up, 0, 0) + "</EXAMPLE_EX>\n"
				+ "<EXAMPLE_IN>" + molecule(null, "POPE", 0, 0, 0, down, 0, 0) + "</EXAMPLE_IN>\n</CM2_MEMBRANE_DESCRIPTION>\n";
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), xml);
		return file;
	}

	/** One molecule: a PDB file of the project (or a path without .pdb), its place, turn, domain and layer. */
	static String molecule(String id, String pdb, float x, float z, float y, String matrix, int domain, int layer) {
		// A null id leaves out the Id attribute. Paths starting with "/" are used as given, others
		// are resolved in PDB, and .pdb is appended either way. Translation carries the height y,
		// and the model number is 1 only for 9HXB.
		return "<INSTANCE>" + (id == null ? "" : "<ATTR Id=\"" + id + "\" />") + "<ATTR PdbFile=\"" + (pdb.startsWith("/") ? pdb : PDB.resolve(pdb))
				+ ".pdb\" /><ATTR Translation=\"" + y + "\" /><ATTR Pos_X=\"" + x + "\" Pos_Z=\"" + z + "\" /><ATTR Matrix3f=\"" + matrix
				+ "\" /><ATTR Model=\"" + (pdb.equals("9HXB") ? 1 : 0) + "\" /><ATTR DomainID=\"" + domain + "\" /><ATTR LayerID=\"" + layer
				+ "\" /><ATTR Quantity=\"50\" /></INSTANCE>\n";
	}

	// ------------------------------------------------------------------ driving

	static MembraneModel model() {
		return DataPool.getMembraneModel();
	}

	/** Does what opens the menu item, confirming that an edited membrane may be dropped. */
	static void discardable(ThrowingRunnable action) throws Exception {
		// The edited flag is read before the action, since the "has been changed" question appears
		// during it.
		boolean edited = DataPool.getMembraneHasBeenEditedAgain();
		action.run();
		if (edited) press(window("has been changed"), "OK");
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	/** File > Load Membrane Model with the file. */
	static void open(File file) throws Exception {
		MembraneModel before = model();
		discardable(() -> menu("File", "Load Membrane Model"));
		choose(file);
		loaded(before, file);
	}

	static void loaded(MembraneModel before, File file) throws Exception {
		// Done when the model object is replaced, the current file is the given one and the
		// program is idle.
		waitUntil(() -> model() != before && file.equals(DataPool.getCurrentMembraneFile()) && !busy(), "the membrane " + file.getName());
	}

	/** File > Change Size with the new width and height, accepted. */
	static void changeSize(int width, int height) throws Exception {
		menu("File", "Change Size");
		Window size = window("Redefine Membrane Bounds");
		onEdt(() -> {
			List<JSpinner> spinners = all(size, JSpinner.class, s -> true);
			spinners.get(0).setValue(width);
			spinners.get(1).setValue(height);
			return null;
		});
		press(size, "Accept");
	}

	/** The area and layer chosen in the last export. */
	static String chosen;

	/** File > Generate the PDB File As... into dir, with the area and layer of the accessory's choices. */
	static File generate(String name, int area, int layer) throws Exception {
		// The accessory's combo box 0 picks the area and box 1 the layer; chosen records their
		// labels for the assertions.
		File file = dir.resolve(name).toFile();
		menu("File", "Generate the PDB File As...");
		JFileChooser chooser = chooser();
		onEdt(() -> {
			List<JComboBox> boxes = all(find(chooser, MylFCAccessoryForGenerating.class, a -> true), JComboBox.class, b -> true);
			boxes.get(0).setSelectedIndex(area);
			boxes.get(1).setSelectedIndex(layer);
			chosen = boxes.get(0).getSelectedItem() + "|" + boxes.get(1).getSelectedItem();
			return null;
		});
		choose(file);
		waitUntil(() -> file.isFile() && !busy(), "the PDB file " + name);
		return file;
	}


	/** Drags the database entry with that code (table 0 proteins, 1 lipids) to the screen point, as the mouse does. */
	static void dragFromDatabase(int type, String code, Point target) throws Exception {
		JTable table = onEdt(() -> {
			DatabaseView view = find(frame(), DatabaseView.class, v -> true);
			// Selects the proteins or lipids tab first, then takes the table that is showing.
			find(view, JTabbedPane.class, t -> true).setSelectedIndex(type);
			return find(view, JTable.class, t -> t.isShowing());
		});
		onEdt(() -> {
			// The last matching row wins; the code is in column 1.
			int row = -1;
			for (int r = 0; r < table.getRowCount(); r++)
				if (code.equals(table.getValueAt(r, 1))) row = r;
			Point start = table.getCellRect(row, 1, true).getLocation(), end = new Point(target);
			// The drop point is given on screen and converted into the table's coordinates.
			SwingUtilities.convertPointFromScreen(end, table);
			long now = System.currentTimeMillis();
			// Press, drag and release are dispatched straight to the table with the same
			// timestamp, so no real mouse is needed.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, start.x + 5, start.y + 5, 1, false, MouseEvent.BUTTON1));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, end.x, end.y, 0, false, MouseEvent.NOBUTTON));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, now, 0, end.x, end.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/** A point on the screen just below the showing label with that text. */
	static Point label(String text) throws Exception {
		return onEdt(() -> {
			JLabel l = find(frame(), JLabel.class, c -> text.equals(c.getText()) && c.isShowing());
			Point p = l.getLocationOnScreen();
			// 10 pixels right of the label's left edge and 10 below its bottom.
			return new Point(p.x + 10, p.y + l.getHeight() + 10);
		});
	}

	static Optional<ProcessHandle> jmol() {
		// A child process counts as Jmol if its arguments mention Jmol.jar; processes whose
		// arguments cannot be read are skipped.
		return ProcessHandle.current().children().filter(p -> p.info().arguments().map(a -> String.join(" ", a).contains("Jmol.jar")).orElse(false)).findFirst();
	}

	// ------------------------------------------------------------------ looking

	static <T extends Component> List<T> all(Component in, Class<T> type, java.util.function.Predicate<T> test) {
		// Depth-first over the component tree, the root included, so list positions follow
		// component order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(in) && test.test(type.cast(in))) found.add(type.cast(in));
		if (in instanceof Container)
			for (Component c : ((Container) in).getComponents())
				found.addAll(all(c, type, test));
		return found;
	}

	static String texts(Window w) {
		StringBuilder s = new StringBuilder();
		for (JLabel l : all(w, JLabel.class, l -> l.getText() != null))
			s.append(l.getText()).append('\n');
		return s.toString();
	}

	/** The values the file chooser's accessory shows. */
	static String[] shown(MyFCAccessory accessory) {
		try {
			// Reads the private str2 field by reflection; null gives an empty array.
			java.lang.reflect.Field f = MyFCAccessory.class.getDeclaredField("str2");
			f.setAccessible(true);
			String[] values = (String[]) f.get(accessory);
			return values == null ? new String[0] : values;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static List<Integer> counts(MembraneModel m) {
		return List.of(m.getProteinCount(), m.getLipidCountExtra(), m.getLipidCountIntra(), m.getExampleLipidsCountExtra(), m.getExampleLipidsCountIntra());
	}

	/** Code, layer, domain and place of every molecule, rounded to 0.01 Angstrom. */
	static List<String> positions(MembraneModel m) {
		List<String> list = new ArrayList<String>();
		for (Molecule_3D mol : m.getAllMoleculesInMembrane()) {
			Point3f p = mol.getPosition();
			// Places use two decimals, so differences below 0.005 do not count.
			list.add(String.format("%s %d %d %.2f %.2f %.2f %s", mol.getPDBFile().getName(), mol.getLayerID(), mol.getDomainID(), p.x, p.y, p.z, mol.getRotationMatrix()));
		}
		return list;
	}

	/** The atom with that name, turned as the molecule is (Angstrom). */
	static float[] turned(Molecule_3D mol, String name) {
		for (Atom_3D a : mol.atoms)
			if (a.name.equals(name)) {
				// Turns a copy of the atom's position, leaving the atom itself unchanged.
				Point3f p = Cm2_Toolkit.transformToNewPoint(mol.getRotationMatrix(), new Point3f(a.position));
				return new float[] { p.x, p.y, p.z };
			}
		throw new AssertionError(name);
	}

	static float[] extent(Atom_3D[] atoms) {
		// Starts from ±1e9; an empty array gives -2e9 on every axis.
		float[] min = { 1e9f, 1e9f, 1e9f }, max = { -1e9f, -1e9f, -1e9f };
		for (Atom_3D a : atoms) {
			float[] p = { a.position.x, a.position.y, a.position.z };
			for (int i = 0; i < 3; i++) {
				min[i] = Math.min(min[i], p[i]);
				max[i] = Math.max(max[i], p[i]);
			}
		}
		return new float[] { max[0] - min[0], max[1] - min[1], max[2] - min[2] };
	}

	/** The coordinates of the ATOM/HETATM records of a PDB file. */
	static List<float[]> atoms(File pdb) throws Exception {
		List<float[]> list = new ArrayList<float[]>();
		for (String l : Files.readAllLines(pdb.toPath()))
			if (l.startsWith("ATOM") || l.startsWith("HETATM"))
				list.add(new float[] { Float.parseFloat(l.substring(30, 38)), Float.parseFloat(l.substring(38, 46)), Float.parseFloat(l.substring(46, 54)) });
		return list;
	}

	static float min(List<float[]> atoms, int axis) {
		// An empty list gives 1e9, and max below gives -1e9.
		float m = 1e9f;
		for (float[] a : atoms) m = Math.min(m, a[axis]);
		return m;
	}

	static float max(List<float[]> atoms, int axis) {
		float m = -1e9f;
		for (float[] a : atoms) m = Math.max(m, a[axis]);
		return m;
	}
}
