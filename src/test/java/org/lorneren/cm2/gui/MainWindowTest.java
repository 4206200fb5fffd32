/*
 * Drives the running main window through one ordered run of GUI tests that share a single started
 * program and its membrane model, so each test starts from the state the earlier ones left behind.
 * The @BeforeAll start loads the membrane file once, and the Order annotations fix the sequence;
 * the exit test relies on the membrane having been edited, for example by the lipid removal in the
 * components test. The helpers find views, menu items and chart values by their visible text. Most
 * checks wait for the asynchronous GUI to reach an expected state, and most tests end by asserting
 * that the uncaught list is empty.
 */
package org.lorneren.cm2.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.infonode.docking.TabWindow;
import net.infonode.docking.View;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.functionality3d.Membrane3D;
import org.lorneren.cm2.gui.elements.PropertiesView;
import org.lorneren.cm2.io.FileIOHandler;

/**
 * The main window started with a small membrane file and the platform look and feel: its views and
 * menus, the component, properties and statistics views, the connection settings, APL@Voro, the
 * external PDB view, the test class, help, about and exit.
 */
@TestMethodOrder(OrderAnnotation.class)
class MainWindowTest {

	/**
	 * The engine returned by the start, kept so tests can reach its membrane view directly.
	 */
	static Engine engine;

	@BeforeAll
	static void start() throws Exception {
		// The second argument asks for the platform look and feel, which the first test confirms
		// through DataPool.useSystemLookandFeel.
		engine = startWithMembrane("Small.Cm2", "-system_L&F");
		catchUncaught();
		// A fixed pause gives the window time to come up before the first test touches it.
		Thread.sleep(1000);
	}

	/**
	 * Read from DataPool on every call rather than held in a field, so each assertion sees the
	 * model as it is at that moment.
	 */
	static MembraneModel model() {
		return DataPool.getMembraneModel();
	}

	static View view(String title) throws Exception {
		// The title must match exactly, and the search runs through onEdt with the frame as its
		// root.
		return onEdt(() -> find(frame(), View.class, v -> title.equals(v.getTitle())));
	}

	/**
	 * Walks the menu bar one path element at a time. At each level the last component whose text
	 * equals the name becomes the match, and if that match is a JMenu its menu components become
	 * the next level, so item("File", "Small.Cm2") finds the File menu and then the quickload
	 * entry inside it.
	 */
	static JMenuItem item(String... path) throws Exception {
		return onEdt(() -> {
			JMenuItem found = null;
			java.awt.Component[] level = frame().getJMenuBar().getComponents();
			for (String name : path) {
				for (java.awt.Component c : level)
					if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) found = (JMenuItem) c;
				// A match that is not a JMenu leaves the level unchanged, so only menus open a
				// deeper level.
				if (found instanceof JMenu) level = ((JMenu) found).getMenuComponents();
			}
			return found;
		});
	}

	/** The values of the statistics chart with this title (on the event thread). */
	static Vector<Number> numbers(String chartTitle) {
		// Takes the first chart whose title starts with the given text, so a prefix such as
		// "Number of EC+IC" is enough.
		ChartPanel panel = find(frame(), ChartPanel.class, p -> p.getChart().getTitle().getText().startsWith(chartTitle));
		CategoryDataset data = panel.getChart().getCategoryPlot().getDataset();
		Vector<Number> values = new Vector<Number>();
		// Cells are flattened row by row in a fixed order, so two vectors taken before and after a
		// change compare cell for cell.
		for (int r = 0; r < data.getRowCount(); r++)
			for (int c = 0; c < data.getColumnCount(); c++) values.add(data.getValue(r, c));
		return values;
	}

	@Test
	@Order(1)
	void theStartOpensTheMembraneFileAndInstallsHelpAndSettings() throws Exception {
		// The expected code and counts are those of the Small.Cm2 membrane loaded at the start.
		assertEquals("TST1", model().getCode());
		assertEquals(1, model().getProteinCount());
		assertEquals(4, model().getLipidCountExtra());
		assertEquals(4, model().getLipidCountIntra());
		// The title is passed as the message so a failure shows the actual text.
		assertTrue(frame().getTitle().endsWith(" - Small.Cm2"), frame().getTitle());
		assertNotNull(item("File", "Small.Cm2"), "the quickload link");
		assertTrue(DataPool.useSystemLookandFeel);
		// the welcome screen is gone, every help page of the contents is there, the settings are installed
		assertFalse(onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w.getClass().getSimpleName().equals("StatusDialog")) return true;
			return false;
		}));
		File help = new File(FileIOHandler.home, "cm2help");
		String contents = Files.readString(help.toPath().resolve("table_of_contents_dev.xml"));
		int pages = 0;
		// Splitting on the attribute prefix leaves the text before the first reference as piece
		// zero, which is skipped. Each later piece begins with a relative file name that ends at
		// the next quote. pages counts every piece, so 10 means nine referenced files, matching
		// the nine rows the help tree shows in the fifth test.
		for (String part : contents.split("file=\"cm2help/")) {
			if (pages++ == 0) continue;
			assertTrue(new File(help, part.substring(0, part.indexOf('"'))).isFile(), part);
		}
		assertEquals(10, pages);
		for (String file : new String[] { "ppe.conf", "pdbtm.mif", "opm.mif", "unified_atomic_mass_units.txt" })
			assertTrue(new File(FileIOHandler.home, "cm2settings/" + file).isFile(), file);
		assertTrue(new File(workspace, "Membrane_Files").isDirectory());
	}

	@Test
	@Order(2)
	void theGuiMenuArrangesTheViewsAndSwitchesToolbarBordersLockAndAppearance() throws Exception {
		View components = view("Components"), membrane = view("Membrane"), properties = view("Properties"), statistics = view("Statistics");
		// Every layout choice asks whether to discard the current setting, and only Yes applies
		// it.
		menu("Gui", "Restore Layout", "Widescreen");
		press(window("discard your current view setting"), "Yes");
		View database = view("Database");
		// widescreen: the database below the statistics right of the membrane view
		waitUntil(() -> database.isShowing() && database.getLocationOnScreen().x > membrane.getLocationOnScreen().x + membrane.getWidth() / 2, "widescreen");
		menu("Gui", "Restore Layout", "Cm2.1 Classic");
		press(window("discard your current view setting"), "Yes");
		waitUntil(() -> membrane.getWindowParent() instanceof TabWindow && membrane.getWindowParent() == properties.getWindowParent(), "classic");
		menu("Gui", "Restore Layout", "Modern (default)");
		// Answering No keeps the classic layout, so after the pause the membrane view still sits
		// in a tab window.
		press(window("discard your current view setting"), "No");
		Thread.sleep(500);
		assertTrue(membrane.getWindowParent() instanceof TabWindow);
		menu("Gui", "Restore Layout", "Modern (default)");
		press(window("discard your current view setting"), "Yes");
		waitUntil(() -> database.isShowing() && database.getLocationOnScreen().x < membrane.getLocationOnScreen().x
				&& properties.getLocationOnScreen().x == statistics.getLocationOnScreen().x, "modern");
		menu("Gui", "Select Theme", "Ice");

		// Only a toolbar placed directly in the content pane counts, which excludes the toolbars
		// inside the views.
		JToolBar toolbar = onEdt(() -> find(frame().getContentPane(), JToolBar.class, t -> t.getParent() == frame().getContentPane()));
		menu("Gui", "Show Toolbar");
		waitUntil(() -> !toolbar.isVisible(), "the toolbar hidden");
		menu("Gui", "Show Toolbar");
		waitUntil(toolbar::isVisible, "the toolbar shown");

		// The entry toggles, so a second call undoes the first; lock disables both dragging and
		// maximizing.
		menu("Gui", "L O C K");
		waitUntil(() -> !components.getWindowProperties().getDragEnabled() && !components.getWindowProperties().getMaximizeEnabled(), "locked");
		menu("Gui", "L O C K");
		waitUntil(() -> components.getWindowProperties().getDragEnabled(), "unlocked");

		// borders and titles: with them the membrane view's toolbar stays put, without them it floats
		JToolBar viewbar = onEdt(() -> find(engine.membraneview, JToolBar.class, t -> true));
		// The starting state is recorded because the test only checks that the toggle flips the
		// setting and then restores it.
		boolean floating = viewbar.isFloatable();
		menu("Gui", "Show Borders");
		waitUntil(() -> viewbar.isFloatable() != floating, "borders switched");
		menu("Gui", "Show Borders");
		waitUntil(() -> viewbar.isFloatable() == floating, "borders back");

		menu("Gui", "Editor Appearance", "Bright");
		waitUntil(() -> DataPool.J3DSettings.bright_appearance, "bright");
		menu("Gui", "Editor Appearance", "Dark");
		waitUntil(() -> !DataPool.J3DSettings.bright_appearance, "dark");
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(3)
	void componentsPropertiesAndStatisticsFollowTheMembrane() throws Exception {
		View components = view("Components");
		PropertiesView properties = onEdt(() -> find(frame(), PropertiesView.class, v -> true));
		assertTrue(properties.isMembraneAttrsShowing());

		// the share of POPC outside is set to 70 %: POPE follows, and POPC inside with it (synchronised sides)
		JLabel popc = onEdt(() -> find(components, JLabel.class, l -> "POPC".equals(l.getText()) && l.isShowing()));
		// Pressing the label opens the type's panel, and its spinner sits two parents above the
		// label.
		pressMouse(popc);
		JSpinner spinner = onEdt(() -> find(popc.getParent().getParent(), JSpinner.class, s -> true));
		onEdt(() -> {
			spinner.setValue(70.0);
			return null;
		});
		waitUntil(() -> model().getAllExampleLipidsOfTypeExtra("POPC", 0, 0)[0].getPercent() == 70
				&& model().getAllExampleLipidsOfTypeExtra("POPE", 0, 0)[0].getPercent() == 30
				&& model().getAllExampleLipidsOfTypeIntra("CHOL", 0, 0)[0].getPercent() == 30, "the shares");
		// Editing a share moves the properties view away from the membrane's attributes.
		waitUntil(() -> !properties.isMembraneAttrsShowing(), "the sample lipid's properties");
		// two decimal places at once: the shares are kept in hundredths of a percent
		press(components, "Table Settings");
		Window table = window("Change Decimal Places");
		JSpinner places = onEdt(() -> find(table, JSpinner.class, s -> true));
		onEdt(() -> {
			places.setValue(2);
			return null;
		});
		waitUntil(() -> model().getAllExampleLipidsOfTypeExtra("POPC", 0, 0)[0].getPercent() == 7000, "the shares in hundredths");
		onEdt(() -> {
			places.setValue(0);
			return null;
		});
		waitUntil(() -> model().getAllExampleLipidsOfTypeExtra("POPC", 0, 0)[0].getPercent() == 70, "the shares in percent again");
		// absolute values on and off again: the counts of the placed lipids (2 of 4) turn back into shares of at most 100 %
		JCheckBox absolute = onEdt(() -> find(table, JCheckBox.class, c -> c.getText().startsWith("use absolute values")));
		SwingUtilities.invokeLater(absolute::doClick);
		// The counts shown on this line follow from the Small.Cm2 layout: 2 of the 4 outer lipids
		// are POPC.
		waitUntil(() -> model().getAllExampleLipidsOfTypeExtra("POPC", 0, 0)[0].getPercent() == 2, "the count");
		SwingUtilities.invokeLater(absolute::doClick);
		// Back to shares, 2 of 4 gives 50, not the 70 set before.
		waitUntil(() -> model().getAllExampleLipidsOfTypeExtra("POPC", 0, 0)[0].getPercent() == 50, "the share");
		// The POPC label is looked up again, and its spinner must cap the share at 100.
		JSpinner share = onEdt(() -> find(find(components, JLabel.class, l -> "POPC".equals(l.getText()) && l.isShowing()).getParent().getParent(), JSpinner.class, s -> true));
		assertEquals(100.0, ((SpinnerNumberModel) share.getModel()).getMaximum());
		onEdt(() -> {
			table.dispose();
			return null;
		});

		// a protein type chosen there is picked in the 3D view
		JLabel protein = onEdt(() -> find(components, JLabel.class, l -> "9HXB".equals(l.getText()) && l.isShowing()));
		pressMouse(protein);
		Membrane3D m3d = engine.membraneview.getMembrane3D();
		// Choosing the protein label selects the model's first protein in the 3D view.
		waitUntil(() -> m3d.getSelectedMolecules().contains(model().getProteinAt(0)), "the protein picked");

		// CHOL inside is removed as a type, after a question
		JLabel chol = onEdt(() -> find(components, JLabel.class, l -> "CHOL".equals(l.getText()) && l.isShowing()));
		pressMouse(chol);
		Container cholPanel = onEdt(() -> find(components, JLabel.class, l -> "CHOL".equals(l.getText()) && l.isShowing()).getParent().getParent());
		JButton remove = onEdt(() -> find(cholPanel, JButton.class, b -> "Remove this type".equals(b.getToolTipText())));
		// doClick opens a modal question, so running it later on the event thread keeps the test
		// thread free to find and answer the window.
		SwingUtilities.invokeLater(remove::doClick);
		Window sure = window("Are you sure?");
		onEdt(() -> {
			// Closing the question without choosing an answer must leave the type in place.
			sure.dispatchEvent(new WindowEvent(sure, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitUntil(() -> !sure.isShowing(), "the question closed");
		// POPC and CHOL are the two inner types still present.
		assertEquals(2, (int) onEdt(() -> model().getAllExampleLipidTypesIntraInDomain(0, 0).length), "closing the question keeps CHOL");
		SwingUtilities.invokeLater(remove::doClick);
		press(window("Are you sure?"), "Yes");
		// With CHOL gone, POPC is the only inner type and takes the whole 100 %.
		waitUntil(() -> model().getAllExampleLipidTypesIntraInDomain(0, 0).length == 1
				&& model().getAllExampleLipidsOfTypeIntra("POPC", 0, 0)[0].getPercent() == 100, "CHOL removed");

		// a click into empty space shows the membrane's properties; removing a lipid changes the statistics
		clickCanvas(1, pixel(48, 0, 48));
		waitUntil(properties::isMembraneAttrsShowing, "the membrane's properties");
		// The chart values are taken before the removal so the update can be detected as any
		// change.
		Vector<Number> before = onEdt(() -> numbers("Number of EC+IC"));
		Lipid_3D lipid = model().getLipidAtExtra(0);
		// The click lands on the first outer lipid's own pixel, and the menu that opens offers
		// Remove.
		clickCanvas(3, pixelOn(lipid));
		pressMenuItem("Remove");
		waitUntil(() -> model().getLipidCountExtra() == 3, "the lipid removed");
		waitUntil(() -> !numbers("Number of EC+IC").equals(before), "the statistics updated");
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(4)
	void connectionSettingsRunAplVoroOnTheExportedMembrane() throws Exception {
		// said receives the program's report, and stand is the source file run in place of the
		// analysis tool.
		File said = new File(home.toFile(), "aplvoro.txt");
		String stand = new File(System.getProperty("user.dir"), "stubs/aplvoro/AplVoro.java").getPath();
		// the stand-in's report goes to a file: sh gets the membrane's files as $0 and $1
		setProxyAndAplVoro("sh -c \"java -Djava.awt.headless=true " + stand + " $0 $1 > " + said + "\"");
		// The connection settings are applied as the standard Java proxy system properties.
		waitUntil(() -> "proxy.invalid".equals(System.getProperty("proxyHost")) && "3128".equals(System.getProperty("proxyPort")), "the proxy set");
		assertTrue(DataPool.InternetSettings.proxyuse);

		JMenuItem analyze = item("File", "Analyze Membrane with APL@Voro");
		assertTrue(onEdt(() -> analyze.isVisible() && analyze.isEnabled()));
		menu("File", "Analyze Membrane with APL@Voro");
		// read returns an empty string when the file cannot be read, so a missing or partly
		// written report just keeps the wait going.
		waitUntil(() -> said.isFile() && said.length() > 0 && read(said).contains("tempfile.aplvoro"), "the stand-in's report");
		String report = read(said);
		assertTrue(report.contains("received 2 file(s)"), report);
		// (?s) lets .* cross line breaks, and the atom count must be at least 1.
		assertTrue(report.matches("(?s).*tempfile\\.pdb: \\d+ lines, [1-9]\\d* atoms.*"), report);

		// without a link there is nothing to analyze with
		menu("Settings", "Connection");
		Window again = window("Connection Settings");
		onEdt(() -> {
			find(again, JRadioButton.class, r -> "Direct connection".equals(r.getText())).doClick();
			find(again, JTextField.class, f -> "The Execution Path for APL@Voro".equals(f.getToolTipText())).setText("");
			return null;
		});
		press(again, "Ok");
		// An empty execution path hides the analysis entry, and the direct connection clears
		// proxySet.
		waitUntil(() -> !analyze.isVisible(), "the item hidden");
		assertEquals("false", System.getProperty("proxySet"));
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	/**
	 * Any exception is turned into an empty string, which callers treat as "not there yet".
	 */
	static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	@Order(5)
	void extrasAndHelpShowAPdbFileTheTestClassTheManualAndAbout() throws Exception {
		menu("Extras", "Open External");
		// The PDB file comes from the workspace and opens in its own window named after the file.
		choose(new File(workspace, "Pdb_Files/9HXB.pdb"));
		Window pdb = window("9HXB.pdb");
		assertTrue(onEdt(() -> find(pdb, JTextArea.class, t -> t.getText().startsWith("HEADER    MEMBRANE PROTEIN")) != null));
		onEdt(() -> {
			pdb.dispose();
			return null;
		});

		// Standard output is captured so the test class's printout can be searched, and the
		// finally block restores it even if the wait fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			menu("Extras", "Run Test Class");
			// The marker alone is not enough: more than six lines must have been printed.
			waitUntil(() -> printed.toString().contains("***TestArea***") && printed.toString().split("\n").length > 6, "the test class");
		} finally {
			System.setOut(out);
		}
		// The printout must include the position of the last inner lipid.
		Lipid_3D last = model().getLipidAtIntra(model().getLipidCountIntra() - 1);
		assertTrue(printed.toString().contains(last.getPosition().toString()), printed.toString());

		menu("Help", "Contents");
		Window help = window("Cm2 Helper");
		JTree tree = onEdt(() -> find(help, JTree.class, t -> true));
		JEditorPane page = onEdt(() -> find(help, JEditorPane.class, p -> true));
		// Nine tree rows match the nine pages counted in the table of contents.
		waitUntil(() -> tree.getRowCount() == 9 && page.getText().contains("Welcome"), "the welcome page");
		onEdt(() -> {
			// Row 2 is the page about the 3D view.
			tree.setSelectionRow(2);
			return null;
		});
		waitUntil(() -> page.getText().contains("The 3D View"), "the page of the 3D view");
		press(help, "Close");

		menu("Help", "About Cm2");
		Window about = window("About");
		assertTrue(onEdt(() -> find(about, javax.swing.text.JTextComponent.class, t -> t.getText().contains("Version 2.2.2")) != null));
		onEdt(() -> {
			about.dispose();
			return null;
		});
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(6)
	void exitAsksBeforeItDropsTheChangedMembrane() throws Exception {
		// The edits from the earlier tests mark the membrane as changed, which is what makes exit
		// ask.
		assertTrue(model().getMembraneHasBeenEditedAgain());
		menu("File", "Exit");
		// Cancel keeps the program running, which the check after the pause confirms.
		press(window("has been changed"), "Cancel");
		Thread.sleep(1000);
		assertTrue(onEdt(() -> frame().isShowing()));
		// closing the window asks once
		SwingUtilities.invokeLater(() -> frame().dispatchEvent(new java.awt.event.WindowEvent(frame(), java.awt.event.WindowEvent.WINDOW_CLOSING)));
		press(window("has been changed"), "Cancel");
		Thread.sleep(1500);
		// After one Cancel, no second window asking about the changed membrane may appear.
		assertFalse(onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JLabel.class, l -> l.getText() != null && l.getText().contains("has been changed")) != null) return true;
			return false;
		}), "asked twice");
		assertTrue(onEdt(() -> frame().isShowing()));
	}
}
