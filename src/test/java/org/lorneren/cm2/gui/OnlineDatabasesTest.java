/*
 * Drives the program's online database features against a local python http.server that serves the
 * STUBS directory on a port picked at start-up. startServerAndProgram writes a config.xml that
 * points every RCSB and OPM link at that server, starts the program, then rewrites the PDBTM and
 * OPM port in the installed ppe.conf. The tests open the download browser through the menu and
 * check the entries list, the downloaded files, the database file, the update lists and the
 * placement of an OPM protein. All tests share the static port, server process, server log and
 * engine. The stopped-server test kills the server and starts it again on the same port in its
 * finally block.
 */
package org.lorneren.cm2.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.StartMain;
import org.lorneren.cm2.io.ppe.toolbox.PPE_CONSTANTS;
import org.lorneren.cm2.misc.ConfigParser;

/**
 * Database > Search and Download Pdb's, the PDBTM and OPM updates and the placing of an OPM protein, against the
 * stand-in server of stubs/ on a free port of this machine (the settings point every link at it), and the same with
 * the server stopped.
 */
class OnlineDatabasesTest {
	/**
	 * Root directory of the HTTP server; tests also read its files to compare with what the
	 * program downloads or writes.
	 */
	private static final Path STUBS = Path.of("stubs/server").toAbsolutePath();
	/**
	 * Chosen once, so a restarted server still matches the links in config.xml and ppe.conf.
	 */
	private static int port;
	/**
	 * The currently running server process; each startServer call replaces it.
	 */
	private static Process server;
	private static org.lorneren.cm2.engine.Engine engine;
	/**
	 * Every server run appends its output here, so request lines pile up across restarts; the
	 * search test reads it to see which URLs were asked for.
	 */
	private static Path serverLog;

	@BeforeAll
	static void startServerAndProgram() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed straight away so
		// the server can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		serverLog = Files.createTempFile("standin", ".log");
		startServer();
		freshHome(true);
		String at = "http://localhost:" + port;
		// The program must be running before this step because ppe.conf exists only once it is
		// installed. The text is replaced only where 8000 stands alone on its own line.
		Files.writeString(home.resolve("Cm2/cm2settings/config.xml"), "<CM2_CONFIG><workspace val=\"" + workspace + "\"/>"
				+ "<RCSB_download val=\"" + at + "/rcsb/files/#PDBCODE#.pdb\"/><RCSB_entries val=\"" + at + "/rcsb/entries.idx\"/>"
				+ "<RCSB_images val=\"" + at + "/rcsb/images/#PDBCODE#_bio_r_250.jpg\"/><RCSB_site val=\"" + at
				+ "/rcsb/explore/#PDBCODE#.html\"/><OPM_download val=\"" + at + "/opm/pdb/#PDBCODE#.pdb\"/></CM2_CONFIG>");
		// config.xml is written before the program starts. The #PDBCODE# markers are kept so each
		// link still gets the entry code filled in; only the host part changes to the local
		// server.
		StartMain.startMain(new String[0]);
		engine = running();
		// the PDBTM and OPM blocks of the installed ppe.conf name port 8000
		Path conf = settings("ppe.conf");
		Files.writeString(conf, Files.readString(conf).replace("\n8000\n", "\n" + port + "\n"));
		// Uncaught exceptions are collected from here on; the stopped-server test clears this list
		// and expects it to stay empty.
		catchUncaught();
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@Test
	void searchFindsTheEntriesWithTheirMarksAndDownloadsThemIntoTheDatabase() throws Exception {
		// With the contents file gone, the program asks "No Contents-File found"; answering Yes
		// downloads the list from the server.
		Files.deleteIfExists(CM2_CONSTANTS.IO.ENTRIES_FILE.toPath());
		menu("Database", "Search and Download Pdb's");
		press(window("No Contents-File found"), "Yes");
		// The download counts as finished only when the local file has exactly the stub's length
		// and the wait dialog has closed.
		waitUntil(() -> CM2_CONSTANTS.IO.ENTRIES_FILE.length() == STUBS.resolve("rcsb/entries.idx").toFile().length()
				&& !dialogShowing("Please wait"), "the entries list");
		Window browser = window("Download a PDB");
		// the progress total is asked from the host of the info page link, this machine
		assertTrue(Files.readString(serverLog).contains("GET /pdb/home/home.do"));

		JTable table = search(browser, "helix");
		// Each row is code plus columns 1 and 2 as marks() renders them; the three rows and their
		// flags come from the stub data for "helix".
		assertEquals("[[9HXB, true, true], [9HXC, false, true], [9HXD, false, false]]", onEdt(() -> marks(table)));
		File incoming = DataPool.IO.DEFAULTINCOMINGDIRECTORY;
		// Row 1 is downloaded twice, once as PDB and once as OPM. The OPM copy is stored as
		// 9HXC_OPM.pdb next to the plain file.
		download(browser, table, 1, "Download PDB");
		download(browser, table, 1, "Download OPM");
		download(browser, table, 2, "Download PDB");
		String db = Files.readString(DataPool.IO.Default_DB_File.toPath());
		// Each downloaded file must exist in the incoming directory, and the database file must
		// carry both its code and its full path.
		for (String name : new String[] { "9HXC", "9HXC_OPM", "9HXD" }) {
			assertTrue(new File(incoming, name + ".pdb").isFile(), name);
			assertTrue(db.contains("Code=\"" + name + "\"") && db.contains(new File(incoming, name + ".pdb").getPath()), name);
		}
		// The DUM records show the OPM file was saved as served, membrane marker atoms included.
		assertTrue(Files.readString(incoming.toPath().resolve("9HXC_OPM.pdb")).contains("DUM"));
		// 9HXB is in the database already
		select(table, 0);
		press(browser, "Download PDB");
		press(window("You already have such a file!"), "OK");
		assertFalse(new File(incoming, "9HXB.pdb").exists());

		// If the desktop can open a browser, the program would launch one, so the link button is
		// only pressed when it cannot; then the program shows the page link in a message instead.
		if (!(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))) {
			press(browser, "Display more information about this type at the RCSB homepage");
			press(window("http://localhost:" + port + "/rcsb/explore/9HXB.html"), "OK");
		}
		press(browser, "Close");
		waitUntil(() -> !browser.isShowing(), "the browser closed");
		// After the browser closes, the last search term is stored first in search_strings.
		assertEquals("helix", ConfigParser.getValue("search_strings")[0]);
	}

	@Test
	void updatesWriteTheListsAndAnOpmProteinIsPlacedAtTheMembranesHeight() throws Exception {
		Window browser = openBrowser();
		// Removing the PDBTM list and the update record forces the update to run and write both
		// again.
		Files.delete(settings(PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM));
		Files.delete(settings(PPE_CONSTANTS.IO.UPDATE_FILENAME));
		press(browser, "Update PDBTM");
		// has() returns false while the file is still missing, so the wait can start polling
		// before the update writes anything.
		waitUntil(() -> has(PPE_CONSTANTS.IO.UPDATE_FILENAME, "pdbtm 1") && !dialogShowing("Please wait"), "the PDBTM update");
		assertTrue(Files.readString(settings(PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM)).contains("<pdbtm ID=\"9hxb\">"));
		Files.delete(settings(PPE_CONSTANTS.IO.MIF_FILENAME_OPM));
		press(browser, "Update OPM");
		waitUntil(() -> has(PPE_CONSTANTS.IO.UPDATE_FILENAME, "opm 2") && !dialogShowing("Please wait"), "the OPM update");
		// The OPM update adds its own line and keeps the PDBTM one.
		assertTrue(has(PPE_CONSTANTS.IO.UPDATE_FILENAME, "pdbtm 1"));
		assertTrue(DataPool.getMifHandler().isElementOfPDBTM("9HXB") && !DataPool.getMifHandler().isElementOfPDBTM("9HXC"));
		// The lower-case "9hxc" lookup must still match.
		assertTrue(DataPool.getMifHandler().isElementOfOPM("9HXB") && DataPool.getMifHandler().isElementOfOPM("9hxc")
				&& !DataPool.getMifHandler().isElementOfOPM("9HXD"));
		press(browser, "Close");

		// the dummy atoms of an OPM file mark the membrane, N inside (-15) and O outside (+15); a file that has them
		// the other way round is turned over
		String pdb = Files.readString(STUBS.resolve("opm/pdb/9hxc.pdb"));
		// The marker z values are swapped through a "#" placeholder. Replacing directly would turn
		// both into the same value. Example: -15.000 → # → 15.000 and 15.000 → -15.000. The
		// leading space in " 15.000" stops a match inside a longer number such as 115.000.
		String flipped = pdb.lines().map(l -> l.contains("DUM") ? l.replace("-15.000", "#").replace(" 15.000", "-15.000")
				.replace("#", " 15.000") : l).collect(java.util.stream.Collectors.joining("\n"));
		for (String text : new String[] { pdb, flipped }) {
			// Each variant gets its own temp file, so getFirstMoleculeThatHasFile finds the
			// molecule just added and not the earlier one.
			File opm = Files.createTempFile(workspace.toPath(), "9HXC_OPM", ".pdb").toFile();
			Files.writeString(opm.toPath(), text);
			assertTrue(onEdt(() -> engine.membraneOperations.addANewProteinAtRandomPosition("9HXC_OPM", opm.getPath(), 0, 0)));
			// Each array holds {sum of y, atom count}. The means must be -15 for N and +15 for the
			// rest within 1, for both the original and the flipped file, so the placement corrects
			// the turned-over file.
			float[] n = new float[2], o = new float[2];
			for (Atom_3D a : DataPool.getMembraneModel().getFirstMoleculeThatHasFile(opm, 0, 0).getAlignedOPMAtoms()) {
				// Every atom not named N is counted with O.
				float[] sum = a.name.equals("N") ? n : o;
				sum[0] += a.getPosition().y;
				sum[1]++;
			}
			assertEquals(-15, n[0] / n[1], 1);
			assertEquals(15, o[0] / o[1], 1);
		}
	}

	@Test
	void withTheServerStoppedTheProgramSaysSoAndGoesOn() throws Exception {
		Window browser = openBrowser();
		// Snapshots taken while the server still runs; after each failed action the files must
		// equal them again.
		String update = Files.readString(settings(PPE_CONSTANTS.IO.UPDATE_FILENAME));
		String pdbtm = Files.readString(settings(PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM));
		String opm = Files.readString(settings(PPE_CONSTANTS.IO.MIF_FILENAME_OPM));
		String entries = Files.readString(CM2_CONSTANTS.IO.ENTRIES_FILE.toPath());
		server.destroy();
		// Waiting for the process to end makes sure the port is closed before the first button is
		// pressed.
		server.waitFor();
		try {
			// Only exceptions raised in this test count against the final check.
			uncaught.clear();
			press(browser, "Update PDB");
			press(window("Connection Failed"), "OK");
			waitUntil(() -> !dialogShowing("Please wait"), "the PDB update to end");
			// A failed list update leaves the old entries file untouched.
			assertEquals(entries, Files.readString(CM2_CONSTANTS.IO.ENTRIES_FILE.toPath()));

			// the lookup fails and says so
			press(browser, "Update PDBTM");
			answerConnectionErrorsUntil(() -> dialogShowing("PDBTM Update is not necessary."));
			press(window("PDBTM Update is not necessary."), "OK");
			// an update that runs anyway (no update.txt to compare with) fails, is rolled back and ends
			Files.delete(settings(PPE_CONSTANTS.IO.UPDATE_FILENAME));
			press(browser, "Update PDBTM");
			answerConnectionErrorsUntil(() -> !dialogShowing("Please wait"));
			assertFalse(has(PPE_CONSTANTS.IO.UPDATE_FILENAME, "pdbtm"));
			assertEquals(pdbtm, Files.readString(settings(PPE_CONSTANTS.IO.MIF_FILENAME_PDBTM)));
			// The saved update record is put back so the OPM update has something to compare with,
			// and later tests find it.
			Files.writeString(settings(PPE_CONSTANTS.IO.UPDATE_FILENAME), update);

			press(browser, "Update OPM");
			answerConnectionErrorsUntil(() -> !dialogShowing("Please wait"));
			// A failed OPM update keeps the update record and the OPM list as they were, and 9HXC
			// stays listed.
			assertEquals(update, Files.readString(settings(PPE_CONSTANTS.IO.UPDATE_FILENAME)));
			assertEquals(opm, Files.readString(settings(PPE_CONSTANTS.IO.MIF_FILENAME_OPM)));
			assertTrue(DataPool.getMifHandler().isElementOfOPM("9HXC"));
			// Every connection failure must have been handled inside the program, with no uncaught
			// exception.
			assertEquals("[]", uncaught.toString());
			press(browser, "Close");
		} finally {
			// Restarting in finally keeps the server up for later tests and for stopServer, even
			// if an assertion failed.
			startServer();
		}
	}

	private static void startServer() throws Exception {
		server = new ProcessBuilder("python3", "-m", "http.server", "--directory", STUBS.toString(), "--bind", "127.0.0.1", "" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(serverLog.toFile())).start();
		// Polls the port every 100 ms for up to 20 s. After the deadline the last connection
		// exception is rethrown, and the test fails with it.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Opens the browser with the entries list in place (no question at its start). */
	private static Window openBrowser() throws Exception {
		// With the list already in place, the browser opens without the "No Contents-File found"
		// question.
		Files.copy(STUBS.resolve("rcsb/entries.idx"), CM2_CONSTANTS.IO.ENTRIES_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
		menu("Database", "Search and Download Pdb's");
		return window("Download a PDB");
	}

	private static JTable search(Window browser, String terms) throws Exception {
		// The browser's first JTable holds the matches; it is looked up once and polled below.
		JTable table = onEdt(() -> find(browser, JTable.class, t -> true));
		onEdt(() -> {
			// The editable combo box is the search field; setting its item is enough for the
			// Search button to use the text.
			find(browser, JComboBox.class, c -> c.isEditable()).setSelectedItem(terms);
			return null;
		});
		press(browser, "Search");
		// Waits for exactly three rows, the match count the stub list gives for "helix"; a term
		// with another count would time out here.
		waitUntil(() -> table.getRowCount() == 3 && !dialogShowing("Please wait"), "the matches");
		return table;
	}

	private static void select(JTable table, int row) throws Exception {
		onEdt(() -> {
			table.setRowSelectionInterval(row, row);
			return null;
		});
	}

	/** Downloads the file of a row and adds it to the database with the entry dialog. */
	private static void download(Window browser, JTable table, int row, String button) throws Exception {
		select(table, row);
		press(browser, button);
		// Each download opens the entry dialog; Apply adds the file to the database, and the wait
		// lasts until that dialog is gone.
		press(window("Edit Entry"), "Apply");
		waitUntil(() -> !dialogShowing("Edit Entry"), "the entry added");
	}

	/**
	 * Renders columns 0 to 2 of each row as a list string, the format the search test compares
	 * with.
	 */
	private static String marks(JTable table) {
		Vector<String> rows = new Vector<String>();
		for (int r = 0; r < table.getRowCount(); r++)
			rows.add(Arrays.asList(table.getValueAt(r, 0), table.getValueAt(r, 1), table.getValueAt(r, 2)).toString());
		return rows.toString();
	}

	/** Waits for the no-connection message and answers it, and any message after it, until the condition holds. */
	private static void answerConnectionErrorsUntil(BooleanSupplier done) throws Exception {
		// First waits for the Connection Error message, so a condition already true beforehand
		// cannot end the loop early.
		waitUntil(() -> dialogShowing("Connection Error"), "a no-connection message");
		// Every 300 ms it answers OK on any showing option pane, for up to 30 s. The condition is
		// read on the event thread, and the loop stops once it holds or throws when time runs out.
		long end = System.currentTimeMillis() + 30000;
		while (!onEdt(done::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the program did not go on");
			Window message = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && find(w, javax.swing.JOptionPane.class, p -> true) != null) return w;
				return null;
			});
			if (message != null)
				press(message, "OK");
			Thread.sleep(300);
		}
	}

	/**
	 * A dialog counts if its title or any JLabel inside contains the text, so both titled waits
	 * and plain message texts are found.
	 */
	private static boolean dialogShowing(String text) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof java.awt.Dialog && (((java.awt.Dialog) w).getTitle().contains(text)
					|| find(w, javax.swing.JLabel.class, l -> l.getText() != null && l.getText().contains(text)) != null))
				return true;
		return false;
	}

	private static Path settings(String name) {
		return PPE_CONSTANTS.IO.SETTINGS_DIR.toPath().resolve(name);
	}

	/**
	 * A missing or unreadable settings file counts as not containing the text, rather than failing
	 * the wait.
	 */
	private static boolean has(String settingsFile, String text) {
		try {
			return Files.readString(settings(settingsFile)).contains(text);
		} catch (Exception e) {
			return false;
		}
	}
}
