package org.lorneren.cm2.membranepackingalgorithms;

import static org.junit.jupiter.api.Assertions.*;
import static org.lorneren.cm2.ProgramUnderTest.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.functionality3d.IntersectManager;
import org.lorneren.cm2.gui.elements.ComponentView;
import org.lorneren.cm2.pluginmanager.CalculationManager;

/**
 * Each listed packing algorithm run from the main window on a new membrane with sample lipids
 * (POPC 70 %, POPE 30 %) on both sides and a protein, all set up as a user does it: the result
 * holds lipids that intersect nothing and follow the shares of the component view.
 */
public class PackingAlgorithmsTest {

	@BeforeAll
	static void startProgram() throws Exception {
		start();
	}

	@Test
	void linearPlacingFillsRowsWithoutOverlaps() throws Exception {
		newMembrane(60, true);
		startAlgorithm("Linear Algorithm");
		press(window("LinearAlgorithm"), "OK");
		waitForTheEnd(1);
		assertPacked(20);
	}

	@Test
	void randomPlacingShowsItsProgressAndRunsUntilStopped() throws Exception {
		newMembrane(60, true);
		startAlgorithm("Random Placing");
		press(window("Random Placing"), "OK");
		waitFor(() -> lipids(0).size() + lipids(1).size() > 60, "lipids", 120);
		assertNotNull(onEdt(() -> find(frame(), JLabel.class, l -> "Random Placing... Press [STOP] to finish!".equals(l.getText()) && l.isShowing())));
		mousePress(button("STOP"));
		waitForTheEnd(1);
		assertPacked(20);
	}

	@Test
	void distributorPlacesTheCountsSetInItsControlPanel() throws Exception {
		newMembrane(60, true);
		startAlgorithm("Distributor");
		press(window("Distributor v. 1.11"), "OK");
		Window panel = controlPanel();
		// a count of 0 gives an area per lipid of 0, and that a count of 0 again
		assertEquals((Object) 0, onEdt(() -> {
			JSpinner count = all(panel, JSpinner.class).get(0);
			count.setValue(40);
			count.setValue(0);
			return count.getValue();
		}));
		onEdt(() -> {
			Vector<JSpinner> spinners = all(panel, JSpinner.class);
			spinners.get(0).setValue(40);
			spinners.get(2).setValue(40);
			return null;
		});
		// the run enables Apply once it has seen the new counts
		waitFor(() -> find(panel, AbstractButton.class, b -> "Apply Counts".equals(b.getText()) && b.isEnabled()) != null, "Apply Counts enabled", 30);
		press(panel, "Apply Counts");
		waitForTheEnd(1);
		assertEquals(40, lipids(0).size());
		assertEquals(40, lipids(1).size());
		assertPacked(40);
	}

	@Test
	void membraneShifterPutsBackWhatWouldIntersect() throws Exception {
		newMembrane(60, true);
		startAlgorithm("Linear Algorithm");
		press(window("LinearAlgorithm"), "OK");
		waitForTheEnd(1);
		int before = lipids(1).size();
		// the intracellular lipids shifted up into the extracellular ones, with both checks on
		startAlgorithm("Membrane Shifter Tool");
		Window setup = window("Membrane Shifter");
		onEdt(() -> {
			for (AbstractButton b : all(setup, AbstractButton.class))
				if (b.getText() != null && b.getText().contains("intersections")) b.setSelected(true);
				else if ("Extracellular Lipids".equals(b.getText()) || "Proteins".equals(b.getText())) b.setSelected(false);
			all(setup, JSpinner.class).get(0).setValue(5.0);
			return null;
		});
		press(setup, "OK");
		press(window("Intersections"), "OK");
		waitForTheEnd(2);
		assertEquals(before, lipids(1).size());
		assertPacked(20);
	}

	@Test
	void simulatedAnnealingPacksWithoutOverlaps() throws Exception {
		newMembrane(60, true);
		startAlgorithm("Simulated Annealing");
		Window setup = window("Simulated Annealing");
		onEdt(() -> {
			SimulatedAnnealing sa = (SimulatedAnnealing) CalculationManager.getAlgo();
			for (AbstractButton b : all(setup, AbstractButton.class))
				if (b.getText() != null && (b.getText().contains("plateau Settings") || b.getText().contains("end temperature"))) b.doClick();
			sa.molVars.setValue(300);
			sa.ratio.setValue(100);
			return null;
		});
		press(setup, "OK");
		waitForTheEnd(1);
		assertPacked(20);
	}

	@Test
	void theWandererRookiePacksWithoutOverlaps() throws Exception {
		newMembrane(60, true);
		startAlgorithm("The Wanderer Rookie");
		press(window("The Wanderer Rookie"), "OK");
		waitForTheEnd(1);
		assertPacked(20);
	}

	@Test
	void vesicleBuilderBuildsAVesicleOfTheCustomCountsAndASecondRunKeepsItsLipids() throws Exception {
		newMembrane(150, true);
		startAlgorithm("Vesicle Builder");
		Window setup = window("Vesicle Builder v. 1.11 build 30.05.2015");
		press(setup, "<html><b>go PRO!</b></html>");
		press(setup, "custom lipid number");
		onEdt(() -> {
			Vector<JSpinner> spinners = all(setup, JSpinner.class);
			for (int i = 0; i < 3; i++)
				spinners.get(i).setValue(60);
			spinners.get(3).setValue(60);
			spinners.get(4).setValue(30);
			// above the membrane plane, away from the protein
			spinners.get(6).setValue(100.0);
			return null;
		});
		VesicleBuilder builder = onEdt(() -> (VesicleBuilder) CalculationManager.getAlgo());
		press(setup, "OK");
		waitForTheEnd(1);
		assertEquals(60, lipids(0).size());
		assertEquals(30, lipids(1).size());
		assertPacked(30);
		// the area per lipid protocol (on in the pro mode): its intracellular rows give the inner surface
		Window protocol = window("Area per Lipid Type Approximation");
		String text = onEdt(() -> find(protocol, JTextArea.class, t -> true).getText());
		assertTrue(text.contains("Lipids IC\t(vesicle surface area " + builder.areaEllipsoid_IC + " "), text);
		assertTrue(builder.areaEllipsoid_IC < builder.areaEllipsoid_EC);
		press(protocol, "OK");
		assertTrue(DataPool.getMembraneModel().getAlgorithmStringRepresentation().contains("Selected Domain / Layer     : -1 / 0"));

		// a second run on the layer, which keeps the lipids that are there: at its first failed try
		// it goes on to the hybrid phase, where the user schedules approach, shake and twist alone
		List<Lipid_3D> first = List.copyOf(lipids(0));
		List<String> places = first.stream().map(l -> l.getPosition().toString()).toList();
		startAlgorithm("Vesicle Builder");
		Window again = window("Vesicle Builder v. 1.11 build 30.05.2015");
		onEdt(() -> {
			Vector<JSpinner> spinners = all(again, JSpinner.class);
			for (int i = 0; i < 3; i++)
				spinners.get(i).setValue(60);
			spinners.get(6).setValue(100.0);
			// the max number of failed tries, 2000 at first
			spinners.stream().filter(sp -> sp.getValue().equals(2000)).findFirst().get().setValue(1);
			return null;
		});
		press(again, "OK");
		Window scheduler = controlPanel();
		Set<String> shown = ConcurrentHashMap.newKeySet();
		waitUntil(() -> {
			JLabel info = find(frame(), JLabel.class, l -> l.getText() != null && l.getText().contains(" Phase"));
			if (info != null) info.addPropertyChangeListener("text", e -> shown.add((String) e.getNewValue()));
			return info != null;
		}, "the phase the run is in");
		press(scheduler, "Manual: ");
		press(scheduler, "Add new Lipids");
		waitFor(() -> shown.contains("Hybrid Phase: Shake / Twist"), "a round that approached, shook and twisted", 120);
		mousePress(button("STOP"));
		waitForTheEnd(2);
		assertEquals(places, first.stream().map(l -> l.getPosition().toString()).toList());
		assertTrue(lipids(0).containsAll(first));
	}

	@Test
	void atomLevelMinimizerFillsAndMinimizesWithinSolidBordersAndKeepsItsSettings() throws Exception {
		newMembrane(60, true);
		startAlgorithm("Atom Level Minimizer");
		press(window("No Molecules in Model"), "OK");
		Window panel = controlPanel();
		// the energy function's parameter matrix holds the atom types of the membrane
		press(panel, " Energy Function ");
		Window energy = window("Energy Function");
		List<String> types = onEdt(() -> {
			JTable matrix = find(energy, JTable.class, t -> true);
			Vector<String> v = new Vector<String>();
			for (int i = 0; i < matrix.getColumnCount(); i++)
				v.add(matrix.getColumnName(i));
			return v;
		});
		assertTrue(types.containsAll(List.of("C", "N", "O", "P")), types.toString());
		press(panel, " Settings ");
		Window options = window("Options");
		onEdt(() -> {
			find(options, JSlider.class, c -> true).setValue(1);
			find(options, JCheckBox.class, c -> c.getText().contains("Solid Borders")).setSelected(true);
			find(options, JCheckBox.class, c -> c.getText().contains("Periodic Borders")).setSelected(false);
			find(options, JRadioButton.class, c -> c.getText().contains("only complete Molecules")).setSelected(true);
			// the largest moves (the maximal moving factor, 0.75 by default)
			find(options, JTextField.class, c -> "0.75".equals(c.getText())).setText("1.0");
			// the lowest temperature, kept for the whole run: the default 25 accepts overlaps now and
			// then, as annealing does, and a run stopped early may end with one
			find(options, JTextField.class, c -> String.valueOf(c.getToolTipText()).startsWith("<html>Current Temperature")).setText("0.1");
			find(options, JTextField.class, c -> String.valueOf(c.getToolTipText()).startsWith("<html>The length of one interval")).setText("9999999");
			return null;
		});
		press(panel, "Start");
		waitFor(() -> lipids(0).size() > 25 && lipids(1).size() > 25, "lipids", 180);
		Thread.sleep(20000);
		mousePress(button("STOP"));
		waitForTheEnd(1);
		assertPacked(25);
		// the next run starts with the settings of this one
		startAlgorithm("Atom Level Minimizer");
		press(controlPanel(), " Settings ");
		Window restored = window("Options");
		assertEquals(1, (int) onEdt(() -> find(restored, JSlider.class, c -> true).getValue()));
		assertTrue(onEdt(() -> find(restored, JCheckBox.class, c -> c.getText().contains("Solid Borders")).isSelected()
				&& !find(restored, JCheckBox.class, c -> c.getText().contains("Periodic Borders")).isSelected()
				&& find(restored, JRadioButton.class, c -> c.getText().contains("only complete Molecules")).isSelected()));
		mousePress(button("STOP"));
		waitForTheEnd(2);
	}

	@Test
	void aRunInTheBackgroundReturnsToTheWindowFromItsProtocol() throws Exception {
		newMembrane(60, true);
		try {
			startAlgorithm("Linear Algorithm", "Background-Start", "Show Protocol");
			press(window("LinearAlgorithm"), "OK");
			Window protocol = waitForWindow("Protocol | Return to MembraneEditor?");
			assertTrue(DataPool.J3DSettings.isInSystemTray);
			assertTrue(onEdt(() -> !frame().isVisible() || frame().getExtendedState() == Frame.ICONIFIED));
			press(protocol, "Yes");
			waitFor(() -> !DataPool.J3DSettings.isInSystemTray, "the return from the tray", 30);
			waitForTheEnd(1);
			assertTrue(onEdt(() -> frame().isShowing() && frame().getExtendedState() == Frame.NORMAL));
			assertPacked(20);
		} finally {
			DataPool.AlgorithmSettings.startInBackground = false;
			DataPool.AlgorithmSettings.showProtocol = false;
		}
	}

	@Test
	void theProtocolOfARunIsShownSavedAndLoadedWithTheMembrane() throws Exception {
		// the run fills the secondary bilayer (the Linear Algorithm asks for sample lipids in the first one, too)
		newMembrane(60, true);
		menu("File", "Add Secondary Bilayer");
		waitFor(() -> DataPool.getCurrentLayerID() == 1, "the second layer", 10);
		addSampleLipids();
		File xvg = new File(workspace, "run.xvg"), saved = new File(workspace, "run.Cm2");
		try {
			startAlgorithm("Linear Algorithm", "Show Protocol");
			press(window("LinearAlgorithm"), "OK");
			press(waitForWindow("Protocol"), "Save Run Time Protocol (.xvg)");
			choose(xvg);
			waitFor(() -> xvg.length() > 0, "the time protocol", 30);
			press(waitForWindow("Protocol"), "Okay");
			waitForTheEnd(1);
		} finally {
			DataPool.AlgorithmSettings.showProtocol = false;
		}
		int total = lipids(0).size() + lipids(1).size();
		List<String> rows = Files.readAllLines(xvg.toPath());
		assertEquals("0", rows.get(0).split(" ")[1]);
		assertEquals("" + total, rows.get(rows.size() - 1).split(" ")[1]);
		// the statistics count the placed lipids
		assertEquals(total, onEdt(() -> {
			ChartPanel chart = find(frame(), ChartPanel.class, c -> "Number of EC+IC Lipids Absolute".equals(c.getChart().getTitle().getText()));
			CategoryDataset data = chart.getChart().getCategoryPlot().getDataset();
			int sum = 0;
			for (int r = 0; r < data.getRowCount(); r++)
				for (int c = 0; c < data.getColumnCount(); c++)
					if (data.getValue(r, c) != null) sum += data.getValue(r, c).intValue();
			return sum;
		}));
		menu("Extras", "Show Protocol");
		Window shown = window("Algorithm Protocol");
		String text = onEdt(() -> {
			JTextPane pane = find(shown, JTextPane.class, c -> true);
			return pane.getDocument().getText(0, pane.getDocument().getLength()).replace('\u00a0', ' ');
		});
		for (String part : new String[] { "Linear Algorithm", "rotation: 0", "Status", "completed", "Starting Date", "Finishing Date", "ms]" })
			assertTrue(text.contains(part), part + " in " + text);
		assertTrue(text.matches("(?s).*Layer ID *: 2\\s.*"), "the layer as the layer choice names it: " + text);
		press(shown, "Close");
		menu("File", "Save Membrane Model As...");
		choose(saved);
		waitFor(() -> saved.length() > 0 && !DataPool.getMembraneHasBeenEditedAgain(), "the saved membrane", 30);
		newMembrane(60, false);
		menu("File", "Load Membrane Model");
		Window confirm = waitForWindow("Confirm", "Open Membrane");
		if (title(confirm).equals("Confirm")) press(confirm, "OK");
		choose(saved);
		waitFor(() -> "Linear Algorithm".equals(DataPool.getMembraneModel().getAlgorithmName()) && !busy(), "the loaded membrane", 60);
		MembraneModel loaded = DataPool.getMembraneModel();
		assertEquals(new LinearPlacing().getShortInformation(), loaded.getAlgorithmDescription());
		assertTrue(loaded.getAlgorithmStringRepresentation().contains("rotation: 0"));
		assertEquals(1, protocols());
	}

	@Test
	void anAlgorithmStartedWithoutSampleLipidsIsRefused() throws Exception {
		newMembrane(60, false);
		startAlgorithm("Linear Algorithm");
		press(window("Missing Lipids"), "OK");
		startAlgorithm("Random Placing");
		press(window("There are no Sample Lipids that could be placed."), "OK");
		waitFor(() -> showingButton("Algorithm") != null, "the membrane view", 30);
		assertEquals(0, protocols());
		assertTrue(lipids(0).isEmpty() && lipids(1).isEmpty());
	}

	// ----- the user's steps -----

	/**
	 * File > New Membrane Model (size x size Angstrom), the protein 9HXB dropped from the database
	 * on the component view and, if wanted, the sample lipids POPC and POPE dropped on both sides
	 * of it, POPC set to 70 %.
	 */
	public static void newMembrane(int size, boolean withSamples) throws Exception {
		menu("File", "New Membrane Model");
		Window w = waitForWindow("Confirm", "Create a new Membrane...");
		if (title(w).equals("Confirm")) {
			press(w, "OK");
			w = window("Create a new Membrane...");
		}
		Window dialog = w;
		onEdt(() -> {
			Vector<JTextField> fields = all(dialog, JTextField.class);
			fields.get(0).setText("Test");
			fields.get(1).setText("TEST");
			for (JSpinner s : all(dialog, JSpinner.class))
				s.setValue(size);
			return null;
		});
		press(dialog, "Create");
		waitFor(() -> !dialog.isShowing() && DataPool.getMembraneModel().getSize().width == size, "the new membrane", 30);
		drop("9HXB", below("Proteins"));
		waitFor(() -> DataPool.getMembraneModel().getProteinCount() == 1, "the protein", 30);
		if (withSamples) addSampleLipids();
	}

	/** The sample lipids POPC and POPE dropped on both sides of the current layer, POPC set to 70 %. */
	static void addSampleLipids() throws Exception {
		for (String code : new String[] { "POPC", "POPE" }) {
			drop(code, below("Sample Lipids EC"));
			drop(code, below("Sample Lipids IC"));
		}
		int layer = DataPool.getCurrentLayerID();
		waitFor(() -> DataPool.getMembraneModel().getAllExampleLipidsIntraInDomain(0, layer).length == 2, "the sample lipids", 30);
		// the percentage of the extracellular POPC (the other side follows, synchronised)
		onEdt(() -> {
			for (JSpinner sp : all(find(frame(), ComponentView.class, c -> true), JSpinner.class)) {
				Container panel = SwingUtilities.getAncestorOfClass(JPanel.class, SwingUtilities.getAncestorOfClass(JToolBar.class, sp));
				if (panel != null && find(panel, JLabel.class, l -> l.getText() != null && l.getText().contains("POPC")) != null) {
					sp.setValue(70.0);
					break;
				}
			}
			return null;
		});
		waitFor(() -> DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra("POPC", 0, layer)[0].getPercent() == 70, "the percentages", 10);
	}

	/** The Algorithm button of the membrane view: the algorithm chosen in the wizard, the options ticked, started. */
	public static void startAlgorithm(String name, String... options) throws Exception {
		press(frame(), "Algorithm");
		Window wizard = window("Run a Membrane Algorithm");
		for (String option : options)
			press(wizard, option);
		onEdt(() -> {
			JTable table = find(wizard, JTable.class, t -> true);
			for (int i = 0; i < table.getRowCount(); i++)
				if (name.equals(table.getValueAt(i, 0))) {
					// as a click does it: the selection is made while the value is adjusting
					table.getSelectionModel().setValueIsAdjusting(true);
					table.setRowSelectionInterval(i, i);
					table.getSelectionModel().setValueIsAdjusting(false);
				}
			return null;
		});
		press(wizard, "Start");
	}

	/** Drags the database entry with the code from the database view and releases it at the screen point. */
	static void drop(String code, Point target) throws Exception {
		onEdt(() -> {
			JTable table = find(frame(), JTable.class, t -> t.getColumnCount() > 1 && rowOf(t, code) >= 0);
			Point p = table.getCellRect(rowOf(table, code), 1, true).getLocation();
			p.translate(5, 5);
			Point t = new Point(target);
			SwingUtilities.convertPointFromScreen(t, table);
			long now = System.currentTimeMillis();
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, t.x, t.y, 1, false, 0));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, now, 0, t.x, t.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/** A point on the screen just below the label with the text (in the component view). */
	static Point below(String label) throws Exception {
		return onEdt(() -> {
			JLabel l = find(frame(), JLabel.class, c -> label.equals(c.getText()) && c.isShowing());
			Point p = l.getLocationOnScreen();
			p.translate(10, l.getHeight() + 10);
			return p;
		});
	}

	static AbstractButton button(String text) throws Exception {
		return onEdt(() -> showingButton(text));
	}

	static AbstractButton showingButton(String text) {
		return find(frame(), AbstractButton.class, b -> b.getText() != null && text.equals(b.getText().trim()) && b.isShowing());
	}

	/** The algorithm's control panel, opened with the button beside STOP. */
	static Window controlPanel() throws Exception {
		mousePress(onEdt(() -> find(frame(), AbstractButton.class, b -> "Show Control Panel".equals(b.getToolTipText()))));
		return window("Control Panel");
	}

	/** The STOP button listens to the mouse press, not to actions. */
	static void mousePress(Component c) throws Exception {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
	}

	/** The run has ended when its protocol is added to the membrane and the view shows its toolbar again. */
	public static void waitForTheEnd(int runs) throws Exception {
		waitFor(() -> protocols() == runs && showingButton("Algorithm") != null, "the end of the run", 300);
	}

	/** The number of runs in the protocol of the membrane. */
	public static int protocols() {
		String s = DataPool.getMembraneModel().getAlgorithmStringRepresentation();
		return s == null ? 0 : s.split("Finishing Date").length - 1;
	}

	// ----- the result -----

	static Vector<Lipid_3D> lipids(int side) {
		MembraneModel model = DataPool.getMembraneModel();
		return side == 0 ? model.getAllLipidsExtra() : model.getAllLipidsIntra();
	}

	/**
	 * At least min lipids per side, none of them intersects a molecule or the borders (the 3D
	 * view's collision check), and per side POPC and POPE follow the shares of 70 and 30 %.
	 */
	static void assertPacked(int min) throws Exception {
		onEdt(() -> {
			IntersectManager check = new IntersectManager();
			for (int side = 0; side < 2; side++) {
				int popc = 0, n = lipids(side).size();
				for (Lipid_3D l : lipids(side)) {
					int on = side;
					assertFalse(check.intercectsBorderOrAnyMolecule(l, true), () -> l.getPDBcode() + " at " + l.getPosition() + " on side " + on + " intersects "
							+ (check.intercects_Molecule_Border(l, DataPool.getMembraneModel().getSize()) ? "the borders" : "the molecule at " + check.getCollisionObjects()[0].getPosition()));
					if (l.getPDBcode().equals("POPC")) popc++;
				}
				assertTrue(n >= min, n + " lipids on side " + side);
				assertEquals(0.7 * n, popc, 2.0, popc + " POPC of " + n + " on side " + side);
			}
			return null;
		});
	}

	// ----- helpers -----

	static int rowOf(JTable t, String code) {
		for (int i = 0; i < t.getRowCount(); i++)
			if (code.equals(t.getValueAt(i, 1))) return i;
		return -1;
	}

	public static <T extends Component> Vector<T> all(Component in, Class<T> type) {
		Vector<T> v = new Vector<T>();
		if (type.isInstance(in)) v.add(type.cast(in));
		if (in instanceof Container)
			for (Component c : ((Container) in).getComponents())
				v.addAll(all(c, type));
		return v;
	}

	static String title(Window w) {
		String t = w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null;
		return t == null ? "" : t;
	}

	/** The first shown window titled with one of the titles. */
	public static Window waitForWindow(String... titles) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				for (String t : titles)
					if (w.isShowing() && title(w).equals(t)) found[0] = w;
			return found[0] != null;
		}, "a window", 60);
		return found[0];
	}

	public static void waitFor(BooleanSupplier condition, String what, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(200);
		}
	}
}
