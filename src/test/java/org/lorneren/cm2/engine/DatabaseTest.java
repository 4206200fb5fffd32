/*
 * Drives the program's database view through its menus, dialogs and table the way a user would,
 * then checks the result both in the view (its codes and the shown file name) and in the XML file
 * read back with DatabaseIO. The tests run in the order of their Order values and share one
 * running program: the database opened in test 6 and the proteins placed there feed tests 7 and 8,
 * which open none of their own. Entry vectors are read by position: index 0 holds the model, 1 the
 * code, 5 the notes and 6 the file path. Type 0 means proteins and 1 lipids, both as tab index and
 * as the first argument of codes, read, select and drag.
 */
package org.lorneren.cm2.engine;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jogamp.java3d.Canvas3D;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lorneren.cm2.ProgramUnderTest;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.gui.elements.ComponentView;
import org.lorneren.cm2.gui.elements.DatabaseView;
import org.lorneren.cm2.gui.elements.StatisticsView;
import org.lorneren.cm2.io.DatabaseIO;

/**
 * The local database (Engine.DatabaseOperations, DatabaseView, DatabaseIO): the default database at the start,
 * new and open, adding, editing and deleting entries, and building a membrane by dragging entries out of it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseTest {

	@Test
	@Order(1)
	void theDefaultDatabaseHoldsTheDefaultPdbFilesAndOpensAtTheStart() throws Exception {
		ProgramUnderTest.start();
		assertEquals(List.of("9HXB"), codes(0));
		assertEquals(List.of("CHOL", "POPC", "POPE"), codes(1));
		Vector<Vector> proteins = new Vector<Vector>(), lipids = new Vector<Vector>();
		DatabaseIO.readDatabase(new File(workspace, "Local_Database/DefaultDataBase.xml"), proteins, lipids);
		// proteins.get(0).get(0) is the model of the first protein entry, and get(6) below is its
		// absolute file path, which must point into the workspace's Pdb_Files folder.
		assertEquals(1, proteins.get(0).get(0), "9HXB holds two models, the first is used");
		assertEquals(new File(workspace, "Pdb_Files/9HXB.pdb").getAbsolutePath(), proteins.get(0).get(6));
		assertEquals(3, lipids.size());
	}

	/**
	 * An empty database is made first, so opening the default one afterwards shows the view
	 * switching files and filling both tabs again.
	 */
	@Test
	@Order(2)
	void newAndOpenShowTheDatabaseAndTheChooserShowsItsCounts() throws Exception {
		ProgramUnderTest.start();
		File mine = new File(workspace, "Local_Database/Mine.xml");
		menu("Database", "New Protein Database");
		choose(mine);
		waitUntil(() -> mine.isFile() && shown("Mine.xml") && codes(0).isEmpty() && codes(1).isEmpty(), "the new empty database");

		menu("Database", "Open Protein Database");
		JFileChooser chooser = chooser();
		File db = new File(workspace, "Local_Database/DefaultDataBase.xml");
		onEdt(() -> {
			chooser.setSelectedFile(db);
			return null;
		});
		// The chooser's accessory keeps the counts of the selected file in a private field read
		// here by reflection; "1" and "3" match the one protein and three lipids checked in test
		// 1.
		Field counts = chooser.getAccessory().getClass().getDeclaredField("str2");
		counts.setAccessible(true);
		assertArrayEquals(new String[] { "1", "3" }, (String[]) counts.get(chooser.getAccessory()));
		// approveSelection is queued rather than run through onEdt, so the test thread goes on at
		// once and waitUntil polls for the outcome.
		SwingUtilities.invokeLater(chooser::approveSelection);
		waitUntil(() -> shown("DefaultDataBase.xml") && codes(1).size() == 3, "the default database");
	}

	@Test
	@Order(3)
	void aFileThatIsNoDatabaseIsReportedAndTheOpenOneStays() throws Exception {
		ProgramUnderTest.start();
		// Kept.xml is open before the bad file is tried, so the later add shows which file stayed
		// open.
		File db = newDatabase("Kept.xml");
		File other = new File(workspace, "Local_Database/Other.xml");
		// Well-formed XML, but with a root element other than the one a database file holds.
		Files.writeString(other.toPath(), "<MEMBRANE/>");
		menu("Database", "Open Protein Database");
		choose(other);
		press(window("Unable to open the Database"), "OK");
		// POPC is added while the protein tab is selected and then appears among the proteins
		// (type 0), so the selected tab decides the entry type.
		tab(0);
		addEntry(pdb("POPC"), "", null);
		waitUntil(() -> codes(0).equals(List.of("POPC")) && shown("Kept.xml"), "the entry in the database kept open");
		// Reading Kept.xml back shows the entry was written to the kept database and not to
		// Other.xml.
		assertEquals(1, read(db, 0).size());
	}

	@Test
	@Order(4)
	void entriesAreAddedEditedAndDeletedAndSaved() throws Exception {
		ProgramUnderTest.start();
		File db = newDatabase("Entries.xml");
		tab(0);
		// The model argument "2" answers the models dialog that 9HXB raises; the other entries
		// pass null since none is expected.
		addEntry(pdb("9HXB"), "bundle", "2");
		// 9HXC comes from the stub server's files outside the workspace, so an entry's file may
		// lie anywhere.
		addEntry(new File("stubs/server/rcsb/files/9HXC.pdb").getAbsoluteFile(), "", null);
		tab(1);
		addEntry(pdb("POPC"), "", null);
		addEntry(pdb("CHOL"), "", null);
		waitUntil(() -> codes(1).size() == 2, "two lipids");
		assertEquals(List.of("9HXB", "9HXC"), codes(0));
		// The view lists the lipids in the order they were added, POPC before CHOL.
		assertEquals(List.of("POPC", "CHOL"), codes(1));
		Vector bundle = read(db, 0).get(0);
		assertEquals(2, bundle.get(0), "the model chosen");
		assertEquals("bundle", bundle.get(5));
		// Besides the file, the chosen model is kept in DatabaseView's static ModelByFile map,
		// keyed by the absolute path of the PDB file.
		assertEquals(2, DatabaseView.ModelByFile.get(pdb("9HXB").getAbsolutePath()));

		// Row 1 of the lipid tab is CHOL, since POPC was added first; its notes are changed to
		// "sterol" through the Edit dialog.
		select(1, 1);
		press(view(DatabaseView.class), "Edit");
		notes(window("Edit Entry"), "sterol");
		// read(db, 1).get(1).get(5) is the notes of the second lipid entry in the saved file, so
		// this waits until the edit reaches the file.
		waitUntil(() -> "sterol".equals(read(db, 1).get(1).get(5)), "the edited notes saved");

		// Row 0 is POPC; the confirmation window is found by the text "Remove POPC".
		select(1, 0);
		press(view(DatabaseView.class), "Delete");
		press(window("Remove POPC"), "Yes");
		// Waits until both the file and the view have lost POPC, leaving CHOL alone.
		waitUntil(() -> read(db, 1).size() == 1 && codes(1).equals(List.of("CHOL")), "POPC deleted");
	}

	@Test
	@Order(5)
	void aFileAlreadyInTheDatabaseIsRefused() throws Exception {
		ProgramUnderTest.start();
		File db = newDatabase("Twice.xml");
		tab(1);
		addEntry(pdb("POPC"), "", null);
		addEntry(pdb("CHOL"), "", null);
		waitUntil(() -> codes(1).size() == 2, "two lipids");

		// Adding a file that an entry already uses raises a message instead of making a second
		// entry.
		press(view(DatabaseView.class), "Add");
		choose(pdb("POPC"));
		press(window("The database already contains"), "OK");
		// the entry dialog refuses choosing the file of another entry, too
		select(1, 1);
		press(view(DatabaseView.class), "Edit");
		Window dialog = window("Edit Entry");
		// The bound method reference evaluates edt(...) at once on the test thread, finding the
		// dialog's button that has an icon, and only doClick is queued to the event thread.
		SwingUtilities.invokeLater(edt(() -> find(dialog, JButton.class, b -> b.getIcon() != null))::doClick);
		choose(pdb("POPC"));
		window("already contains an Entry");
		// The duplicate message leaves Apply disabled, so the edit cannot be stored; Cancel then
		// closes the dialog.
		assertFalse(onEdt(() -> find(dialog, JButton.class, b -> "Apply".equals(b.getText())).isEnabled()));
		press(dialog, "Cancel");
		waitUntil(() -> !dialog.isShowing(), "the dialog closed");
		// Both the view and the file still hold the two lipids in their first order.
		assertEquals(List.of("POPC", "CHOL"), codes(1));
		assertEquals(2, read(db, 1).size());
	}

	@Test
	@Order(6)
	void entriesDraggedOntoTheViewsBuildTheMembrane() throws Exception {
		ProgramUnderTest.start();
		File db = new File(workspace, "Local_Database/Build.xml");
		// Writes the database by hand with entry(): 9HXB with model 1, 9HXC with model 0 and the
		// notes "helixnote", then the two lipids, all inside one DATABASE root element.
		Files.writeString(db.toPath(), "<DATABASE>" + entry("PROTEIN", 1, pdb("9HXB"), "") + entry("PROTEIN", 0,
				new File("stubs/server/rcsb/files/9HXC.pdb").getAbsoluteFile(), "helixnote") + entry("LIPID", 0, pdb("POPC"), "")
				+ entry("LIPID", 0, pdb("CHOL"), "") + "</DATABASE>");
		menu("Database", "Open Protein Database");
		choose(db);
		waitUntil(() -> shown("Build.xml"), "the database");
		MembraneModel model = DataPool.getMembraneModel();
		// The canvas centre is taken once and used for both drops onto the 3D view.
		Point canvas = canvasCentre();

		// a protein dropped on the 3D view is placed there, and its user notes show
		drag(0, "9HXC", canvas);
		waitUntil(() -> model.getProteinCount() == 1, "9HXC placed");
		// A placed protein must appear both as a label in the component view and as a row key of a
		// statistics chart.
		waitUntil(() -> componentViewShows("9HXC") && statisticsShow("9HXC"), "9HXC in the component view and statistics");
		waitUntil(() -> userNotesShown().equals("helixnote"), "the user notes in the properties view");
		// dropped on the component view, at a free random place with the model of its entry
		drag(0, "9HXB", below("Proteins"));
		waitUntil(() -> model.getProteinCount() == 2, "9HXB placed");
		// The protein dropped on the component view takes the model stored in its entry, 1 here,
		// as getModelSet shows.
		Protein_3D bundle = model.getAllProteinsOfType("9HXB", 0, DataPool.getCurrentLayerID())[0];
		assertEquals(1, bundle.getModelSet());
		waitUntil(() -> componentViewShows("9HXB"), "9HXB in the component view");

		// a lipid becomes a sample lipid of the side it is dropped on
		drag(1, "CHOL", canvas);
		// CHOL dropped on the 3D view becomes an extracellular sample lipid, the side looked at;
		// POPC dropped under the IC heading becomes intracellular.
		waitUntil(() -> model.getAllExampleLipidsOfTypeExtra("CHOL", 0, DataPool.getCurrentLayerID()).length == 1, "CHOL on the side looked at");
		waitUntil(() -> componentViewShows("CHOL"), "CHOL in the component view");
		drag(1, "POPC", below("Sample Lipids IC"));
		waitUntil(() -> model.getAllExampleLipidsOfTypeIntra("POPC", 0, DataPool.getCurrentLayerID()).length == 1, "POPC intracellular");
		assertEquals(0, model.getAllExampleLipidsOfTypeExtra("POPC", 0, DataPool.getCurrentLayerID()).length);
		// Sample lipids are not placed lipids, so both lipid counts stay zero.
		assertEquals(0, model.getLipidCountExtra() + model.getLipidCountIntra(), "no lipid is placed");
	}

	@Test
	@Order(7)
	void proteinsDroppedOnASecondaryBilayerStandAtItsHeight() throws Exception {
		// Relies on test 6: the 9HXB placed there on layer 0 gives the reference height, and start
		// is not called here.
		MembraneModel model = DataPool.getMembraneModel();
		float onFirst = model.getAllProteinsOfType("9HXB", -1, 0)[0].getYTranslation();
		menu("File", "Add Secondary Bilayer");
		waitUntil(() -> DataPool.getCurrentLayerID() == 1, "the second layer");
		drag(0, "9HXB", canvasCentre());
		waitUntil(() -> model.getAllProteinsOfType("9HXB", -1, 1).length == 1, "9HXB dropped on the 3D view");
		drag(0, "9HXB", below("Proteins"));
		waitUntil(() -> model.getAllProteinsOfType("9HXB", -1, 1).length == 2, "9HXB dropped on the component view");
		for (Protein_3D protein : model.getAllProteinsOfType("9HXB", -1, 1)) {
			// Each protein on the second layer stands one layer height above the one on the first,
			// within 0.001, wherever it was dropped.
			assertEquals(onFirst + DataPool.getCurrentLayerHeight(), protein.getYTranslation(), 0.001f);
			assertTrue(protein.isPositionInAValidSpace());
		}
	}

	@Test
	@Order(8)
	void aRightClickOnOneOfTheSelectedProteinsActsOnThemAll() throws Exception {
		// start also hands back the Engine, whose membrane view gives access to the 3D selection.
		Engine engine = ProgramUnderTest.start();
		MembraneModel model = DataPool.getMembraneModel();
		// The two 9HXB proteins that test 7 dropped on layer 1.
		Protein_3D[] both = model.getAllProteinsOfType("9HXB", -1, 1);
		// the type chosen in the component view picks its proteins
		pressMouse(onEdt(() -> find(view(ComponentView.class), JLabel.class, l -> "9HXB".equals(l.getText()) && l.isShowing())));
		waitUntil(() -> engine.membraneview.getMembrane3D().getSelectedMolecules().containsAll(List.of(both)), "both picked");
		// The count is read once both are picked, since the menu item's text carries it: with two
		// selected the item reads "Remove 2 Molecules".
		int selected = onEdt(() -> engine.membraneview.getMembrane3D().getSelectedMolecules().size());
		// A right click (button 3) on the screen point of one picked protein opens the canvas
		// menu.
		clickCanvas(3, pixelOn(both[0]));
		pressMenuItem("Remove " + selected + " Molecules");
		waitUntil(() -> model.getAllProteinsOfType("9HXB", -1, 1).length == 0, "both removed");
	}

	// ---- driving the database view

	private static File pdb(String code) {
		// PDB files are looked up by code in the workspace's Pdb_Files folder, e.g. "POPC" gives
		// Pdb_Files/POPC.pdb.
		return new File(workspace, "Pdb_Files/" + code + ".pdb");
	}

	private static String entry(String type, int model, File file, String notes) {
		// Builds one entry element, e.g. entry("LIPID", 0, pdb("CHOL"), "") gives a LIPID element
		// with Model="0", Code="CHOL", Notes="" and File set to the CHOL.pdb path; the code is the
		// file name with ".pdb" removed.
		return "<" + type + " Model=\"" + model + "\" Code=\"" + file.getName().replace(".pdb", "") + "\" Notes=\"" + notes
				+ "\" File=\"" + file + "\"/>";
	}

	/** Database > New Protein Database, a new file in the workspace's database folder. */
	private static File newDatabase(String name) throws Exception {
		File db = new File(workspace, "Local_Database/" + name);
		menu("Database", "New Protein Database");
		choose(db);
		// The shown name together with two empty tabs tells that the new file is the open one.
		waitUntil(() -> shown(name) && codes(0).isEmpty() && codes(1).isEmpty(), "the new database " + name);
		return db;
	}

	/** The Add button, the file, the entry dialog with its notes, and the model choice if one is asked. */
	private static void addEntry(File file, String notes, String model) throws Exception {
		press(view(DatabaseView.class), "Add");
		choose(file);
		notes(window("Edit Entry"), notes);
		if (model != null) {
			// The model dialog is found by the text "models." and answered with the given value
			// through its combo box.
			Window ask = window("models.");
			onEdt(() -> {
				find(ask, JComboBox.class, c -> true).setSelectedItem(model);
				return null;
			});
			press(ask, "OK");
		}
		// The code is the file name without ".pdb"; the wait accepts it in either tab, as the
		// entry's type follows the selected tab.
		String code = file.getName().replace(".pdb", "");
		waitUntil(() -> codes(0).contains(code) || codes(1).contains(code), code + " added");
	}

	private static void notes(Window dialog, String notes) throws Exception {
		onEdt(() -> {
			// The first text area find returns takes the notes; an empty string is set and applied
			// as well.
			find(dialog, JTextArea.class, t -> true).setText(notes);
			return null;
		});
		press(dialog, "Apply");
	}

	private static <T extends Component> T view(Class<T> type) {
		// The first component of the given type in the main frame; going through edt lets this run
		// from the test thread and from waitUntil conditions alike.
		return edt(() -> find(frame(), type, c -> true));
	}

	private static JTable table(int type) throws Exception {
		return onEdt(() -> {
			JTabbedPane tabs = find(view(DatabaseView.class), JTabbedPane.class, c -> true);
			// Each tab of the database view holds a scroll pane whose viewport shows the entry
			// table, the tab index being the entry type.
			return (JTable) ((JScrollPane) tabs.getComponentAt(type)).getViewport().getView();
		});
	}

	private static void tab(int type) throws Exception {
		onEdt(() -> {
			find(view(DatabaseView.class), JTabbedPane.class, c -> true).setSelectedIndex(type);
			return null;
		});
	}

	private static void select(int type, int row) throws Exception {
		// The tab is chosen first, so the table of that type is the showing one when its row is
		// selected.
		tab(type);
		JTable table = table(type);
		onEdt(() -> {
			table.setRowSelectionInterval(row, row);
			return null;
		});
	}

	private static List<String> codes(int type) {
		return edt(() -> {
			List<String> codes = new ArrayList<String>();
			// Index 1 of each entry vector is its code, taken in the order the view lists entries.
			for (Vector entry : view(DatabaseView.class).getEntries(type))
				codes.add((String) entry.get(1));
			return codes;
		});
	}

	private static boolean shown(String databaseName) {
		// The open database is shown by a label whose text equals its file name exactly.
		return edt(() -> find(view(DatabaseView.class), JLabel.class, l -> databaseName.equals(l.getText())) != null);
	}

	private static Vector<Vector> read(File db, int type) {
		Vector<Vector> proteins = new Vector<Vector>(), lipids = new Vector<Vector>();
		try {
			// Reads the whole file into two lists; any failure becomes an AssertionError, so the
			// lambdas in waitUntil conditions that call this need not declare exceptions.
			DatabaseIO.readDatabase(db, proteins, lipids);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return type == 0 ? proteins : lipids;
	}


	// ---- dragging, as the mouse does it: press on the entry's row, drag to the point, release there

	private static void drag(int type, String code, Point screen) throws Exception {
		tab(type);
		JTable table = table(type);
		Point from = onEdt(() -> {
			// The row is the index of the code in the view's list; the press goes to the centre of
			// that row's column-1 cell.
			Rectangle r = table.getCellRect(codes(type).indexOf(code), 1, true);
			return new Point((int) r.getCenterX(), (int) r.getCenterY());
		});
		Point to = onEdt(() -> {
			// The target comes in screen coordinates and is converted into the table's, since
			// every event of the drag goes to the table even where the point lies outside it.
			Point p = new Point(screen);
			SwingUtilities.convertPointFromScreen(p, table);
			return p;
		});
		// The sequence is press, a 5-pixel move up, a jump to the target, one more pixel right,
		// and the release at that last point, with button 1 held until the release.
		mouse(table, MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(table, MouseEvent.MOUSE_DRAGGED, new Point(from.x, from.y - 5), InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		mouse(table, MouseEvent.MOUSE_DRAGGED, to, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		mouse(table, MouseEvent.MOUSE_DRAGGED, new Point(to.x + 1, to.y), InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
		mouse(table, MouseEvent.MOUSE_RELEASED, new Point(to.x + 1, to.y), 0, MouseEvent.BUTTON1);
	}

	private static void mouse(JTable table, int id, Point p, int modifiers, int button) throws Exception {
		// Each event is queued and an empty onEdt call follows, so it has been dispatched before
		// the 200 ms pause starts.
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1,
				false, button)));
		onEdt(() -> null);
		Thread.sleep(200);
	}

	/** A screen point inside the component view's list part that starts with this heading. */
	private static Point below(String heading) throws Exception {
		return onEdt(() -> {
			// The heading must be a showing label of the component view.
			JLabel l = find(view(ComponentView.class), JLabel.class, c -> heading.equals(c.getText()) && c.isShowing());
			Point p = l.getLocationOnScreen();
			// 20 pixels right of the label's left edge and 25 below its bottom, e.g. a
			// 16-pixel-high label at (300, 200) on screen gives (320, 241).
			return new Point(p.x + 20, p.y + l.getHeight() + 25);
		});
	}

	private static Point canvasCentre() throws Exception {
		return onEdt(() -> {
			// The centre of the first Canvas3D in the main frame, in screen coordinates.
			Canvas3D c = find(frame(), Canvas3D.class, x -> true);
			Rectangle r = new Rectangle(c.getLocationOnScreen(), c.getSize());
			return new Point((int) r.getCenterX(), (int) r.getCenterY());
		});
	}

	private static boolean componentViewShows(String code) {
		// Any component-view label whose text contains the code counts, so "9HXB" also matches
		// longer texts holding it.
		return edt(() -> find(view(ComponentView.class), JLabel.class, l -> l.getText() != null && l.getText().contains(code)) != null);
	}

	private static boolean statisticsShow(String code) {
		return edt(() -> {
			List<ChartPanel> charts = new ArrayList<ChartPanel>();
			// Every ChartPanel below the statistics view is gathered, then each chart's category
			// dataset is searched for the code as a row key; the cast expects a CategoryPlot in
			// each chart there.
			collect(view(StatisticsView.class), charts);
			for (ChartPanel c : charts)
				if (((CategoryPlot) c.getChart().getPlot()).getDataset().getRowKeys().contains(code)) return true;
			return false;
		});
	}

	private static void collect(Container in, List<ChartPanel> charts) {
		for (Component c : in.getComponents()) {
			if (c instanceof ChartPanel) charts.add((ChartPanel) c);
			// A ChartPanel is a Container too, so the walk also descends into it.
			if (c instanceof Container) collect((Container) c, charts);
		}
	}

	/** The "User Notes" the properties view paints, or "" when it shows none. */
	private static String userNotesShown() {
		return edt(() -> propertiesShown(9));
	}

	/** Runs call on the event thread, also from there (the conditions of waitUntil run on it). */
	private static <T> T edt(java.util.concurrent.Callable<T> call) {
		try {
			// Checked exceptions from call, and those onEdt passes on, come out as AssertionError.
			return SwingUtilities.isEventDispatchThread() ? call.call() : onEdt(call);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
