package org.lorneren.cm2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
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

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.picking.PickTool;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.engine.StartMain;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.gui.elements.PropertiesView;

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

	/** The rows the properties view paints in its part i (4 the membrane's file, 9 the user notes), "" for none (run on the event thread). */
	@SuppressWarnings("unchecked")
	public static String propertiesShown(int part) throws ReflectiveOperationException {
		java.lang.reflect.Field parts = PropertiesView.class.getDeclaredField("wrappers");
		parts.setAccessible(true);
		Object wrapper = ((Object[]) parts.get(find(frame(), PropertiesView.class, v -> true)))[part];
		if (wrapper == null) return "";
		java.lang.reflect.Field rows = wrapper.getClass().getField("rows");
		rows.setAccessible(true);
		return String.join(" ", (Vector<String>) rows.get(wrapper));
	}

	/** Collects what the program's threads throw and don't catch (ThreadDeath ends a thread the program stops). */
	public static void catchUncaught() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (e instanceof ThreadDeath) return;
			uncaught.add(e);
			e.printStackTrace();
		});
	}

	/** Whether a status dialog shows: the program is still loading, saving or exporting (run on the event thread). */
	public static boolean busy() {
		for (Window w : Window.getWindows())
			if (w instanceof StatusDialog && w.isShowing()) return true;
		return false;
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

	/** Settings > Connection: the manual proxy proxy.invalid:3128 and the APL@Voro link, confirmed with Ok. */
	public static void setProxyAndAplVoro(String aplVoroLink) throws Exception {
		menu("Settings", "Connection");
		Window dialog = window("Connection Settings");
		onEdt(() -> {
			find(dialog, javax.swing.JRadioButton.class, r -> "Manual proxy configuration".equals(r.getText())).doClick();
			find(dialog, javax.swing.JTextField.class, f -> "Enter Proxy Domain".equals(f.getToolTipText())).setText("proxy.invalid");
			find(dialog, javax.swing.JTextField.class, f -> "Enter Portnumber".equals(f.getToolTipText())).setText("3128");
			find(dialog, javax.swing.JTextField.class, f -> "The Execution Path for APL@Voro".equals(f.getToolTipText())).setText(aplVoroLink);
			return null;
		});
		press(dialog, "Ok");
	}

	/** Clicks the 3D view's canvas at the pixel with the button (1 or 3), as the window system delivers it. */
	public static void clickCanvas(int button, Point p) throws Exception {
		Canvas3D canvas = engine.membraneview.getMembrane3D().getCanvas();
		int down = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
			MouseEvent e = new MouseEvent(canvas, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? down : 0, p.x, p.y, 1, false, button);
			SwingUtilities.invokeLater(() -> canvas.dispatchEvent(e));
			Thread.sleep(150);
		}
		onEdt(() -> null);
	}

	/** A canvas pixel near the molecule's centre where the molecule is drawn (its shape can be thin). */
	public static Point pixelOn(Molecule_3D m) throws Exception {
		Canvas3D canvas = engine.membraneview.getMembrane3D().getCanvas();
		Point centre = pixel(m.getX(), m.getYTranslation(), m.getZ());
		PickCanvas pick = new PickCanvas(canvas, engine.membraneview.getMembrane3D().getMainBranchGroup());
		pick.setMode(PickTool.GEOMETRY);
		pick.setTolerance(0.5f);
		for (int r = 0; r <= 40; r += 2)
			for (int dx = -r; dx <= r; dx += 2)
				for (int dy = -r; dy <= r; dy += 2) {
					pick.setShapeLocation(centre.x + dx, centre.y + dy);
					PickResult hit = pick.pickClosest();
					if (hit != null && ((Shape3D) hit.getObject()).getUserData() == m) return new Point(centre.x + dx, centre.y + dy);
				}
		throw new AssertionError("no pixel shows " + m.getPDBcode());
	}

	/** Presses the mouse on a component as a click does. */
	public static void pressMouse(java.awt.Component c) throws Exception {
		SwingUtilities.invokeLater(() -> {
			for (java.awt.event.MouseListener l : c.getMouseListeners())
				l.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			for (java.awt.event.MouseListener l : c.getMouseListeners())
				l.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		onEdt(() -> null);
		Thread.sleep(300);
	}

	/** Chooses the item of the popup menu that is showing. */
	public static void pressMenuItem(String text) throws Exception {
		AtomicReference<JMenuItem> item = new AtomicReference<JMenuItem>();
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && item.get() == null) item.set(find(w, JMenuItem.class, i -> text.equals(i.getText()) && i.isShowing()));
			return item.get() != null;
		}, "the menu item " + text);
		SwingUtilities.invokeLater(item.get()::doClick);
	}
}
