/*
 * Exercises the running program's plug-in manager dialog through statically imported UI helpers.
 * One test checks which included algorithms are listed and what the info panel shows for a
 * selection. The other compiles a small algorithm into a jar, imports it and checks the plug-in
 * file. It then reloads that file with a fresh PluginManager and runs the algorithm on a new
 * membrane. The program is started once for both tests, so they share its settings, workspace and
 * plug-in list.
 */
package org.lorneren.cm2.pluginmanager;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;
import static org.lorneren.cm2.membranepackingalgorithms.PackingAlgorithmsTest.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;

/**
 * Settings > Manage Plug-In Algorithms: the included algorithms with their information, and a
 * user's algorithm imported from a jar, kept in the plug-in file, listed at the next start and run.
 */
class PluginManagerTest {

	/**
	 * Expected order of the first rows; the comparison takes a prefix, so rows after these eight
	 * are not checked.
	 */
	static final List<String> LISTED = Arrays.asList("Atom Level Minimizer", "Distributor", "Linear Algorithm", "Membrane Shifter Tool",
			"Random Placing", "Simulated Annealing", "The Wanderer Rookie", "Vesicle Builder");

	@BeforeAll
	static void startProgram() throws Exception {
		start();
	}

	@Test
	void theManagerListsTheIncludedAlgorithmsThatHaveAClass() throws Exception {
		menu("Settings", "Manage Plug-In Algorithms");
		Window manager = window("Manage Membrane Algorithms");
		// The always-true predicate takes the first JTable found in the window.
		JTable table = onEdt(() -> find(manager, JTable.class, t -> true));
		assertEquals(LISTED, onEdt(() -> names(table).subList(0, LISTED.size())));
		select(table, "Linear Algorithm");
		assertEquals("org.lorneren.cm2.membranepackingalgorithms.LinearPlacing", onEdt(() -> find(manager, JTextField.class, t -> true).getText()));
		assertNotNull(onEdt(() -> find(manager, JLabel.class, l -> l.getText() != null && l.getText().contains("linear way"))));
		// the arrow key moves the info panel along with the selection
		onEdt(() -> {
			// A raw VK_DOWN press moves the selection from Linear Algorithm to the next row,
			// Membrane Shifter Tool, and the class field must follow it.
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		assertEquals("Membrane Shifter Tool", onEdt(() -> table.getValueAt(table.getSelectedRow(), 0)));
		assertEquals("org.lorneren.cm2.membranepackingalgorithms.MembraneShifter", onEdt(() -> find(manager, JTextField.class, t -> true).getText()));
		// listed without a class: skipped
		List<String> included = Arrays.asList(CM2_CONSTANTS.ALGORITHMS.INCLUDED_ALGORITHMS);
		// These two are named in INCLUDED_ALGORITHMS but have no class, so the manager leaves them
		// out, which is why LISTED lacks them.
		for (String missing : new String[] { "AdvancedRandomPlacing", "IntersectionDeleter" }) {
			assertTrue(included.contains("org.lorneren.cm2.membranepackingalgorithms." + missing));
			assertThrows(ClassNotFoundException.class, () -> Class.forName("org.lorneren.cm2.membranepackingalgorithms." + missing));
		}
		// built but in no list
		for (String[] unlisted : new String[][] { { "SimpleAlgorithm", "Random Positioning" }, { "Tetris", "Flow Line Algorithm" } }) {
			// These classes exist but are not in INCLUDED_ALGORITHMS and are absent from the
			// table, so being built is not enough to be listed.
			assertNotNull(Class.forName("org.lorneren.cm2.membranepackingalgorithms." + unlisted[0]));
			assertFalse(included.contains("org.lorneren.cm2.membranepackingalgorithms." + unlisted[0]));
			assertFalse(onEdt(() -> names(table)).contains(unlisted[1]));
		}
		press(manager, "Close");
	}

	@Test
	void aUsersAlgorithmIsImportedKeptForTheNextStartAndRun() throws Exception {
		File jar = userAlgorithmJar();
		menu("Settings", "Manage Plug-In Algorithms");
		Window manager = window("Manage Membrane Algorithms");
		press(manager, "Add...");
		choose(jar);
		JTable table = onEdt(() -> find(manager, JTable.class, t -> true));
		// Import is checked by polling the table for the name that the jar's class returns from
		// getName, not for the jar's file name.
		waitFor(() -> names(table).contains("User Algo"), "the user's algorithm in the list", 30);
		press(manager, "Close");
		waitFor(() -> !manager.isShowing(), "the manager to close", 10);
		// The plug-in file keeps the display name and the jar's absolute path.
		String kept = Files.readString(home.resolve("Cm2/cm2settings/plugins.txt"));
		assertTrue(kept.contains("<Name>User Algo") && kept.contains("<File>" + jar.getAbsolutePath()), kept);
		// the next start reads the plug-in file
		PluginManager next = new PluginManager();
		// A fresh manager after init stands in for the next start, so the imported entry must come
		// back from the plug-in file.
		next.init();
		Plugin user = next.plugins.stream().filter(p -> "User Algo".equals(p.getName())).findFirst().get();
		assertEquals(".jar", user.getType());
		assertEquals("Ready", user.getState());
		// run from the membrane view: its files (not its classes) go to its folder in the workspace
		newMembrane(60, false);
		startAlgorithm("User Algo");
		waitForTheEnd(1);
		assertTrue(DataPool.getMembraneModel().getAlgorithmStringRepresentation().contains("<b>User Algo</b>"));
		// Running puts the jar's non-class entries, content unchanged, into
		// Algorithm_Settings/<name> in the workspace.
		assertEquals("user settings", Files.readString(workspace.toPath().resolve("Algorithm_Settings/User Algo/user.txt")));
		assertFalse(new File(workspace, "Algorithm_Settings/User Algo/UserAlgo.class").exists());
	}

	/** UserAlgo.jar: the class UserAlgo (named like the jar), a settings file and a manifest. */
	static File userAlgorithmJar() throws Exception {
		Path dir = Files.createTempDirectory("useralgo");
		Path source = dir.resolve("UserAlgo.java");
		Files.writeString(source, "import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;\n"
				+ "public class UserAlgo extends MembranePackingAlgorithm {\n"
				+ "public String getName() { return \"User Algo\"; }\n"
				+ "public String getShortInformation() { return \"a user's algorithm\"; }\n"
				+ "public String getFullInformation() { return \"A user's algorithm.\"; }\n"
				+ "public String getStringRepresentationOfSetupParameters() { return \"none\"; }\n"
				+ "public boolean buildAndShowGui() { return true; }\n"
				+ "public java.awt.Component getRuntimeControlPanel() { return null; }\n"
				+ "public void fillWithLipids() { displayInformation(\"User Algo\"); }\n"
				+ "public void stopAlgorithm() {}\n"
				+ "public boolean overrideExistingLipids() { return false; }\n"
				+ "public boolean supportsAbsoluteValues() { return true; }\n"
				+ "public boolean supportsMicrodomains() { return true; }\n}\n");
		// javac gets the test class path so MembranePackingAlgorithm resolves. A result of 0 means
		// it compiled. The class has no package, so it lands as UserAlgo.class at the folder's top
		// level.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
		Manifest manifest = new Manifest();
		// Without a manifest version the main attributes are not written, and the jar would carry
		// an empty manifest.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		File jar = dir.resolve("UserAlgo.jar").toFile();
		// Closing the stream at the end of the block finishes the jar before its file is returned.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("UserAlgo.class"));
			out.write(Files.readAllBytes(dir.resolve("UserAlgo.class")));
			out.putNextEntry(new JarEntry("user.txt"));
			out.write("user settings".getBytes());
		}
		return jar;
	}

	static Vector<String> names(JTable table) {
		// Column 0 holds the display names, read in row order, so list indexes equal row numbers.
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < table.getRowCount(); i++)
			v.add((String) table.getValueAt(i, 0));
		return v;
	}

	/** Selects the row as a click does (while the selection is adjusting). */
	static void select(JTable table, String name) throws Exception {
		onEdt(() -> {
			int row = names(table).indexOf(name);
			// Turning adjusting on and then off sends listeners an adjusting change followed by
			// the final one, as a mouse press and release do.
			table.getSelectionModel().setValueIsAdjusting(true);
			table.setRowSelectionInterval(row, row);
			table.getSelectionModel().setValueIsAdjusting(false);
			return null;
		});
	}
}
