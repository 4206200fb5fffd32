/*
 * Starts the program in separate JVMs, each with a temporary home folder, and reads back what it
 * reports: the child prints lines prefixed "STATE " and the parent compares them, in order, with
 * the expected text. Settings stored by one child run are seen by the next run on the same home,
 * which is how values are followed across starts and across -reset. Each child must end with exit
 * code 0 within 90 seconds; otherwise the test fails with the states it had printed.
 */
package org.lorneren.cm2.engine;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.JTree;

import net.infonode.docking.View;

import org.junit.jupiter.api.Test;
import org.lorneren.cm2.ProgramUnderTest;

/**
 * The start options and what the program keeps between starts, each start in a JVM of its own: -help, the
 * layout, theme, toolbar, lock and connection settings stored on Exit and back at the next start, -reset.
 */
class StartOptionsTest {

	/** Runs Child in a JVM of its own with the home folder, a mode and the program's options; returns what it printed. */
	static Vector<String> child(Path home, String mode, String... options) throws Exception {
		Vector<String> command = new Vector<String>();
		// The child runs with the same java and class path as the tests, starting Child's main
		// with the home folder and mode ahead of the program's options.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Child.class.getName());
		command.add(home.toString());
		command.add(mode);
		for (String o : options) command.add(o);
		File log = Files.createTempFile("child", ".log").toFile();
		// Standard error is merged into the log file, so STATE lines are sought in everything the
		// child wrote.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(90, TimeUnit.SECONDS);
		// A child still running after 90 seconds is killed; ended stays false, so the assertion
		// below fails before exitValue is asked for.
		if (!ended) p.destroyForcibly();
		Vector<String> state = new Vector<String>();
		// Keeps the text after "STATE " on each line holding it, e.g. "STATE toolbar false" gives
		// "toolbar false"; the Vector's toString then joins them as "[toolbar false, ...]".
		for (String line : Files.readAllLines(log.toPath()))
			if (line.contains("STATE ")) state.add(line.substring(line.indexOf("STATE ") + 6));
		assertTrue(ended && p.exitValue() == 0, mode + " " + state);
		return state;
	}

	@Test
	void helpShowsTheManualAlone() throws Exception {
		// A fresh home without settings; the test also checks that -help leaves no config.xml
		// behind.
		Path home = Files.createTempDirectory("cm2home");
		Vector<String> state = child(home, "help", "-help");
		assertEquals("[rows 9, welcome true, engine null, main window false]", state.toString());
		assertFalse(Files.exists(home.resolve("Cm2/cm2settings/config.xml")));
	}

	/** A home folder whose settings name its workspace. */
	static Path home() throws Exception {
		Path home = Files.createTempDirectory("cm2home");
		File workspace = home.resolve("workspace").toFile();
		workspace.mkdirs();
		Path settings = Files.createDirectories(home.resolve("Cm2/cm2settings"));
		// A config.xml naming the workspace, so a start with this home does not ask for one.
		Files.writeString(settings.resolve("config.xml"), "<CM2_CONFIG><workspace val=\"" + workspace + "\"/></CM2_CONFIG>");
		return home;
	}

	@Test
	void aFileThatIsNoMembraneIsReportedAndANewMembraneOpens() throws Exception {
		Path home = home();
		Path file = Files.writeString(home.resolve("notes.Cm2"), "no membrane");
		// The file argument holds no membrane: the child answers the error message, then reports
		// the window title and an empty membrane model.
		assertEquals("[reported, title LorneRen MembraneEditor Version 2.2.2_3beta02, empty true]", child(home, "bad", file.toString()).toString());
	}

	@Test
	void layoutThemeToolbarLockAndConnectionAreStoredOnExitAndResetDeletesThem() throws Exception {
		Path home = home();
		Path settings = home.resolve("Cm2/cm2settings");

		// The "change" run alters layout, theme, toolbar, lock, proxy and analysis link, then
		// exits; config.xml and layout.bin are checked afterwards.
		child(home, "change");
		String config = Files.readString(settings.resolve("config.xml"));
		for (String stored : new String[] { "<currenttheme val=\"Ice\"", "<showToolbar val=\"false\"", "<lockGui val=\"true\"",
				"<proxy_Use val=\"true\"", "proxy.invalid", "AplVoro.java" })
			assertTrue(config.contains(stored), stored + " in " + config);
		assertTrue(Files.isRegularFile(settings.resolve("layout.bin")));

		// A second start on the same home must show every changed setting again.
		assertEquals("[toolbar false, locked true, widescreen true, proxy true [proxy.invalid], analyze true]", child(home, "show").toString());
		assertTrue(Files.readString(settings.resolve("config.xml")).contains("<currenttheme val=\"Ice\""));

		// -reset: the workspace is asked for again, everything else is as at the first start
		assertEquals("[toolbar true, locked false, widescreen false, proxy false [], analyze false]", child(home, "show", "-reset").toString());
		// After -reset the default theme is stored again.
		assertTrue(Files.readString(settings.resolve("config.xml")).contains("<currenttheme val=\"Shaped Gradient\""));
		// no APL@Voro link was set, so the next start offers no analysis either
		assertTrue(child(home, "show").toString().endsWith("analyze false]"));
	}

	/** The program in a JVM of its own: args are the home folder, the mode and the program's options. */
	public static class Child {
		public static void main(String[] args) throws Exception {
			Path home = Path.of(args[0]);
			// user.home points at the given folder, so the program's settings land under that
			// home's Cm2/cm2settings.
			System.setProperty("user.home", home.toString());
			ProgramUnderTest.home = home;
			ProgramUnderTest.workspace = home.resolve("workspace").toFile();
			String mode = args[1];
			String[] options = Arrays.copyOfRange(args, 2, args.length);
			StartMain.startMain(options);
			if (mode.equals("help")) {
				Window help = window("Cm2 Helper");
				JTree tree = onEdt(() -> find(help, JTree.class, t -> true));
				JEditorPane page = onEdt(() -> find(help, JEditorPane.class, p -> true));
				// Waits for the manual to have loaded its welcome page before any state is
				// printed.
				waitUntil(() -> page.getPage() != null && page.getPage().getFile().endsWith("welcome.html"), "the welcome page");
				System.out.println("STATE rows " + tree.getRowCount());
				System.out.println("STATE welcome true");
				System.out.println("STATE engine " + StartMain.getLastLaunchedEngine());
				System.out.println("STATE main window " + onEdt(() -> {
					for (Window w : Window.getWindows())
						if (w.isShowing() && w != help && w instanceof JFrame) return true;
					return false;
				}));
				press(help, "Close");
				waitUntil(() -> !help.isDisplayable(), "the manual closed");
				// Help mode ends here with code 0, the only exit code child accepts.
				System.exit(0);
			}
			// With -reset the workspace is asked for again, and the chooser is answered with the
			// same workspace.
			if (Arrays.asList(options).contains("-reset")) choose(ProgramUnderTest.workspace);
			if (mode.equals("bad")) {
				press(window("Unable to open the Membrane"), "OK");
				System.out.println("STATE reported");
			}
			// From here on the main window is up; in bad mode the error message has been answered
			// first.
			running();
			if (mode.equals("bad")) {
				System.out.println("STATE title " + frame().getTitle());
				System.out.println("STATE empty " + DataPool.getMembraneModel().isEmpty());
			}
			// Bad mode has nothing more to do and goes straight to Exit.
			if (mode.equals("bad")) {
			} else if (mode.equals("change")) {
				menu("Gui", "Restore Layout", "Widescreen");
				press(window("discard your current view setting"), "Yes");
				menu("Gui", "Select Theme", "Ice");
				menu("Gui", "Show Toolbar");
				menu("Gui", "L O C K");
				// The analysis link is a command running the stub's source file with java; its
				// path is what the parent then looks for in config.xml.
				setProxyAndAplVoro("java " + new File("stubs/aplvoro/AplVoro.java").getAbsolutePath());
				Thread.sleep(1000);
			} else if (mode.equals("show")) {
				View components = onEdt(() -> find(frame(), View.class, v -> "Components".equals(v.getTitle())));
				View membrane = onEdt(() -> find(frame(), View.class, v -> "Membrane".equals(v.getTitle())));
				View database = onEdt(() -> find(frame(), View.class, v -> "Database".equals(v.getTitle())));
				System.out.println("STATE toolbar " + onEdt(() -> find(frame().getContentPane(), JToolBar.class, t -> t.getParent() == frame().getContentPane()).isVisible()));
				System.out.println("STATE locked " + !components.getWindowProperties().getDragEnabled());
				// Widescreen is judged by position: the Database view starts right of the middle
				// of the Membrane view.
				System.out.println("STATE widescreen " + onEdt(() -> database.getLocationOnScreen().x > membrane.getLocationOnScreen().x + membrane.getWidth() / 2));
				// The proxy state is read both from DataPool and from the proxyHost system
				// property.
				System.out.println("STATE proxy " + DataPool.InternetSettings.proxyuse + " [" + System.getProperty("proxyHost") + "]");
				System.out.println("STATE analyze " + onEdt(() -> {
					JMenu file = (JMenu) frame().getJMenuBar().getComponent(0);
					for (java.awt.Component c : file.getMenuComponents())
						if (c instanceof JMenuItem && "Analyze Membrane with APL@Voro".equals(((JMenuItem) c).getText())) return c.isVisible();
					return false;
				}));
			}
			// Exit should end the JVM with code 0 itself; if it is still alive after 30 seconds,
			// exit code 3 makes child's assertion fail.
			menu("File", "Exit");
			Thread.sleep(30000);
			System.exit(3);
		}
	}
}
