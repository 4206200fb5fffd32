package org.lorneren.cm2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.engine.StartMain;

/**
 * The program as a user starts it (StartMain, under Xvfb), in a fresh home folder with its workspace set, and the
 * means to drive its windows: menus, dialogs, buttons and file choosers. One program per test JVM.
 */
public final class ProgramUnderTest {
	public static Path home;
	public static File workspace;
	private static Engine engine;
	public static final Vector<Throwable> uncaught = new Vector<Throwable>();

	/** Starts the program once, with the given command line; later calls return the running one. */
	public static synchronized Engine start(String... args) throws Exception {
		if (engine != null) return engine;
		freshHome(true);
		StartMain.startMain(args);
		return running();
	}

	/** A new home folder for the program, with or without its workspace set in the settings. */
	public static void freshHome(boolean withWorkspace) throws Exception {
		home = Files.createTempDirectory("cm2home");
		workspace = home.resolve("workspace").toFile();
		Path settings = Files.createDirectories(home.resolve("Cm2/cm2settings"));
		if (withWorkspace) {
			workspace.mkdirs();
			Files.writeString(settings.resolve("config.xml"), "<CM2_CONFIG><workspace val=\"" + workspace + "\"/></CM2_CONFIG>");
		}
		System.setProperty("user.home", home.toString());
	}

	/** Waits until the started program shows its main window. */
	public static Engine running() throws Exception {
		waitUntil(() -> StartMain.getLastLaunchedEngine() != null && frame(StartMain.getLastLaunchedEngine()).isShowing(), "the main window");
		engine = StartMain.getLastLaunchedEngine();
		return engine;
	}

	public static JFrame frame() {
		return frame(engine);
	}

	private static JFrame frame(Engine e) {
		return e.membraneOperations.getMainFrame();
	}

	/** Chooses a menu item of the main window, e.g. menu("File", "Save Membrane Model As..."), without waiting for it. */
	public static void menu(String... path) throws Exception {
		JMenuItem item = onEdt(() -> {
			Component[] level = frame().getJMenuBar().getComponents();
			JMenuItem found = null;
			for (String name : path) {
				found = null;
				for (Component c : level)
					if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) found = (JMenuItem) c;
				if (found == null) throw new AssertionError("no menu item " + name);
				if (found instanceof JMenu) level = ((JMenu) found).getMenuComponents();
			}
			return found;
		});
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Waits for a shown window whose title, or whose text somewhere, contains text. */
	public static Window window(String text) throws Exception {
		AtomicReference<Window> found = new AtomicReference<Window>();
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (title(w).contains(text) || holdsText(w, text))) found.set(w);
			return found.get() != null;
		}, "a window with " + text);
		return found.get();
	}

	/** Presses the button with that text (or tooltip) in the container, on the event thread, without waiting for it. */
	public static void press(Container in, String text) throws Exception {
		AbstractButton b = onEdt(() -> find(in, AbstractButton.class, c -> text.equals(c.getText()) || text.equals(c.getToolTipText())));
		if (b == null) throw new AssertionError("no button " + text + " in " + in);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Answers the file chooser that is showing with the given file. */
	public static void choose(File file) throws Exception {
		JFileChooser chooser = chooser();
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Waits for a shown file chooser. */
	public static JFileChooser chooser() throws Exception {
		AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && chooser.get() == null) chooser.set(find(w, JFileChooser.class, c -> true));
			return chooser.get() != null;
		}, "a file chooser");
		return chooser.get();
	}

	/** Collects what the program's threads throw and don't catch (ThreadDeath ends a thread the program stops). */
	public static void catchUncaught() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (e instanceof ThreadDeath) return;
			uncaught.add(e);
			e.printStackTrace();
		});
	}

	public static void waitUntil(BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) throw failure.get();
		return result.get();
	}

	public static <T extends Component> T find(Component in, Class<T> type, java.util.function.Predicate<T> test) {
		if (type.isInstance(in) && test.test(type.cast(in))) return type.cast(in);
		if (in instanceof Container)
			for (Component c : ((Container) in).getComponents()) {
				T t = find(c, type, test);
				if (t != null) return t;
			}
		return null;
	}

	private static String title(Window w) {
		String t = w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
		return t == null ? "" : t;
	}

	private static boolean holdsText(Window w, String text) {
		return find(w, javax.swing.JLabel.class, l -> l.getText() != null && l.getText().contains(text)) != null
				|| find(w, javax.swing.text.JTextComponent.class, l -> l.getText() != null && l.getText().contains(text)) != null;
	}

	/**
	 * Starts the program once with a membrane file made from a test resource beside this class (@WORKSPACE@ = its
	 * workspace) and the options.
	 */
	public static synchronized Engine startWithMembrane(String resource, String... options) throws Exception {
		if (engine != null) return engine;
		// Java 3D's own asserts fail now and then while picking; the program runs without -ea
		ClassLoader.getSystemClassLoader().setPackageAssertionStatus("org.jogamp", false);
		freshHome(true);
		Path file = home.resolve(resource);
		Files.writeString(file, new String(ProgramUnderTest.class.getResourceAsStream(resource).readAllBytes()).replace("@WORKSPACE@", workspace.toString()));
		String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = file.toString();
		StartMain.startMain(args);
		return running();
	}

	/** The pixel of the 3D view's canvas that shows a point of the membrane (model units). */
	public static java.awt.Point pixel(float x, float y, float z) throws Exception {
		org.jogamp.java3d.Canvas3D canvas = engine.membraneview.getMembrane3D().getCanvas();
		return onEdt(() -> {
			org.jogamp.java3d.Transform3D toPlate = new org.jogamp.java3d.Transform3D();
			canvas.getVworldToImagePlate(toPlate);
			org.jogamp.vecmath.Point3d p = new org.jogamp.vecmath.Point3d(x * .01, y * .01, z * .01);
			toPlate.transform(p);
			org.jogamp.vecmath.Point2d px = new org.jogamp.vecmath.Point2d();
			canvas.getPixelLocationFromImagePlate(p, px);
			return new java.awt.Point((int) px.x, (int) px.y);
		});
	}
}
