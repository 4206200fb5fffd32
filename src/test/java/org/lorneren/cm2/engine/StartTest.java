/*
 * Checks the first start in the test's own JVM and File > Exit in a separate one, reading
 * config.xml and layout.bin from the home that the child prints.
 */
package org.lorneren.cm2.engine;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.infonode.docking.View;

import org.junit.jupiter.api.Test;
import org.lorneren.cm2.ProgramUnderTest;

/** The start: the first start asks for the workspace, the main window shows its views, File > Exit ends it. */
class StartTest {

	@Test
	void firstStartAsksForTheWorkspaceAndShowsTheMainWindowWithItsViews() throws Exception {
		freshHome(false);
		StartMain.startMain(new String[0]);
		// The first start asks for a workspace; once answered, the program fills it with PDB files
		// and the default database.
		choose(workspace);
		running();
		for (String view : new String[] { "Components", "Database", "Membrane", "Properties", "Statistics" })
			assertNotNull(onEdt(() -> find(frame(), View.class, v -> view.equals(v.getTitle()))), view);
		assertTrue(new File(workspace, "Pdb_Files/POPC.pdb").isFile());
		assertTrue(new File(workspace, "Local_Database/DefaultDataBase.xml").isFile());
	}

	@Test
	void exitClosesTheProgramAndStoresItsSettingsAndLayout() throws Exception {
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Exit.class.getName()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
		String line, home = null;
		// Reads the child's output to its end, which comes once the child has closed it, keeping
		// the folder from the "HOME " line.
		while ((line = out.readLine()) != null)
			if (line.startsWith("HOME ")) home = line.substring(5);
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
		Path settings = Path.of(home, "Cm2/cm2settings");
		String config = Files.readString(settings.resolve("config.xml"));
		assertTrue(config.contains("<workspace") && config.contains("<Mouse_Sensitivity"), config);
		assertTrue(Files.isRegularFile(settings.resolve("layout.bin")));
	}

	/** The program in a JVM of its own, left through File > Exit. */
	public static class Exit {
		public static void main(String[] args) throws Exception {
			ProgramUnderTest.start();
			System.out.println("HOME " + ProgramUnderTest.home);
			menu("File", "Exit");
			// If Exit has not ended the JVM within 30 seconds, exit code 3 fails the parent's
			// check for 0.
			Thread.sleep(30000);
			System.exit(3);
		}
	}
}
