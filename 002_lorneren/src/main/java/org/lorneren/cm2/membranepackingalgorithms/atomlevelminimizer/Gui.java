/*
 * Builds the control toolbar for the atom-level minimizer. At construction it loads
 * energy-function plugins from jar files. It then offers a Start button that flips the pause flag,
 * plus three toggles that each open one floating window: settings, energy parameters or
 * statistics. ControlPanel copies its form into algo.myData.settings and picks
 * algo.energies.currentFunction in updateFields. ParameterPanel turns its epsilon and sigma
 * type-by-type matrices into the hash tables of algo.energies and saves or loads them as text
 * files in the workspace directory. MyGraphPanel plots the energy history with timing figures, and
 * anyChanges compares the forms against the values last applied.
 */
package org.lorneren.cm2.membranepackingalgorithms.atomlevelminimizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.lorneren.cm2.membranepackingalgorithm.ConfigIO;
import org.lorneren.cm2.membranepackingalgorithm.EnergyFunction;
import org.lorneren.cm2.membranepackingalgorithm.GraphPanel;
import org.lorneren.cm2.membranepackingalgorithm.ParameterMatrixPanel;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Point2d;

public class Gui extends JToolBar implements ActionListener {
	JCheckBox controlsBtn = new JCheckBox(" Settings ");
	JCheckBox parametersBtn = new JCheckBox(" Energy Function ");
	JCheckBox graphBtn = new JCheckBox(" Statistics ");
	JButton startBtn = new JButton("Start");
	/**
	 * Created once and reused by every statistics window, so its labels and its lastSteps history
	 * carry over from one opening to the next.
	 */
	MyGraphPanel graphPanel = new MyGraphPanel();
	ControlPanel controlPanel;
	ParameterPanel paraPanel = new ParameterPanel();
	private Atom_Level_Minimizer algo;
	/**
	 * -1 means no window is open, 0 settings, 1 energy function and 2 statistics; only
	 * switchToGuiMode assigns it.
	 */
	public int guiMode = -1;
	/**
	 * Holds the one floating window; switchToGuiMode disposes it and builds a new frame on each
	 * mode change.
	 */
	JFrame dialog = new JFrame();

	/**
	 * Plugins are loaded before anything else because the ControlPanel built below creates one
	 * radio button per registered energy function.
	 */
	public Gui(Atom_Level_Minimizer algo) {
		this.algo = algo;

		// ###### load jar files
		File[] allContent = algo.pluginsFile.listFiles();
		// Each jar must contain a class whose name Cm2_Toolkit.getSimpleName derives from the jar
		// file, with a no-argument constructor and of type EnergyFunction; any exception skips
		// just that jar and the loop continues with the next file.
		for (int i = 0; i < allContent.length; i++)
			try {
				if (allContent[i].getName().toLowerCase().endsWith(".jar")) {
					File jarfile = allContent[i];
					URL url = jarfile.toURL();
					// The loader is parented to this class's loader, so the plugin's
					// EnergyFunction resolves to the same type used in the cast below.
					URLClassLoader loader = new URLClassLoader(new URL[] { url }, this.getClass().getClassLoader());

					Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
					addURL.setAccessible(true);
					addURL.invoke(loader, new Object[] { url });

					Class c = Class.forName(Cm2_Toolkit.getSimpleName(jarfile), true, loader);
					EnergyFunction enf = (EnergyFunction) c.newInstance();
					// The order of energyFunctions matters: ControlPanel makes its radio buttons
					// in this order, and updateFields maps button index i back to
					// energyFunctions.get(i).
					algo.energyFunctions.addElement(enf);
					enf.setMembranePackingAlgorithm(algo);
				}
			} catch (Exception error) {
			}

		controlPanel = new ControlPanel();
		setFloatable(false);
		addSeparator();
		addSeparator(new Dimension(5, 0));
		add(startBtn);
		addSeparator(new Dimension(5, 0));
		addSeparator();
		addSeparator(new Dimension(5, 0));
		add(controlsBtn);
		addSeparator(new Dimension(5, 0));
		addSeparator();
		addSeparator(new Dimension(5, 0));
		add(parametersBtn);
		addSeparator(new Dimension(5, 0));
		addSeparator();
		addSeparator(new Dimension(5, 0));
		add(graphBtn);
		add(new JPanel());

		// The three icon files are read from the algorithm's workspace directory; the same files
		// are reused as window icons in switchToGuiMode.
		controlsBtn
				.setIcon(new ImageIcon(algo.getAlgorithm_Directory_In_Workspace().getAbsolutePath() + File.separator + "Icon1.GIF"));
		parametersBtn
				.setIcon(new ImageIcon(algo.getAlgorithm_Directory_In_Workspace().getAbsolutePath() + File.separator + "Icon2.GIF"));
		graphBtn
				.setIcon(new ImageIcon(algo.getAlgorithm_Directory_In_Workspace().getAbsolutePath() + File.separator + "Icon3.GIF"));

		startBtn.addActionListener(this);
		controlsBtn.addActionListener(this);
		parametersBtn.addActionListener(this);
		graphBtn.addActionListener(this);

		// One shared hover adapter darkens a toggle's background on entry; on exit it sets null,
		// so the toggle falls back to its parent's background.
		MouseAdapter ma = new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				((JComponent) e.getSource()).setBackground(getBackground().darker());
			}

			public void mouseExited(MouseEvent e) {
				((JComponent) e.getSource()).setBackground(null);
			}
		};

		graphBtn.addMouseListener(ma);
		parametersBtn.addMouseListener(ma);
		controlsBtn.addMouseListener(ma);

		startBtn.setFont(startBtn.getFont().deriveFont(Font.BOLD, 16));
		startBtn.setForeground(Color.green.darker());
	}// constructor

	/**
	 * Routes the four toolbar buttons; each toggle maps its selected state to its own mode and its
	 * deselected state to -1.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == startBtn) {
			// Start flips algo.pauseAlgorithm on each press and shows "Wait..." with the button
			// disabled, so repeated presses cannot queue up here.
			algo.pauseAlgorithm = !algo.pauseAlgorithm;
			startBtn.setForeground(null);
			startBtn.setText("Wait...");
			startBtn.setEnabled(false);

			// doClick on a selected toggle unselects it and fires this method again, which calls
			// switchToGuiMode(-1) and closes the settings or energy window before the run changes
			// state.
			if (controlsBtn.isSelected())
				controlsBtn.doClick();
			if (parametersBtn.isSelected())
				parametersBtn.doClick();

			// Modes -1, 0 and 1 lose their window here, while the statistics window (mode 2) stays
			// open so progress stays visible.
			if (guiMode < 2) {
				dialog.dispose();
			}

			// The system tray is used only when this press left the algorithm running and the
			// background option is chosen.
			if (!algo.pauseAlgorithm && algo.isStartInBackgroundSelected()) {
				algo.sendToSystemTray();
			}
		}

		if (e.getSource() == graphBtn) {
			switchToGuiMode(graphBtn.isSelected() ? 2 : -1);
		}

		if (e.getSource() == parametersBtn) {
			switchToGuiMode(parametersBtn.isSelected() ? 1 : -1);
		}

		if (e.getSource() == controlsBtn) {
			switchToGuiMode(controlsBtn.isSelected() ? 0 : -1);
		}
	}// actionPerformed

	/**
	 * Resets all three toggles so that afterwards only the one for guiModeNumber is selected (none
	 * for -1). The listeners are detached during the reset and reattached afterwards. Then it
	 * disposes the current frame and, unless the mode is -1, builds a fresh frame for the new
	 * mode.
	 */
	private void switchToGuiMode(int guiModeNumber) {
		guiMode = guiModeNumber;

		controlsBtn.removeActionListener(this);
		graphBtn.removeActionListener(this);
		parametersBtn.removeActionListener(this);
		controlsBtn.setSelected(false);
		graphBtn.setSelected(false);
		parametersBtn.setSelected(false);

		if (guiModeNumber == 0)
			controlsBtn.setSelected(true);
		else if (guiModeNumber == 1)
			parametersBtn.setSelected(true);
		else if (guiModeNumber == 2)
			graphBtn.setSelected(true);

		controlsBtn.addActionListener(this);
		graphBtn.addActionListener(this);
		parametersBtn.addActionListener(this);
		dialog.removeAll();

		// Detaches the first registered window listener, which for frames built here is the
		// closing adapter added below.
		if (dialog.getWindowListeners().length > 0)
			dialog.removeWindowListener(dialog.getWindowListeners()[0]);
		dialog.dispose();
		// Mode -1 only closes: the toggles are already cleared and no new frame is made.
		if (guiModeNumber == -1)
			return;

		dialog = new JFrame();
		// Closing the window from its title bar goes through switchToGuiMode(-1), so the toggles
		// and guiMode match the screen again.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				switchToGuiMode(-1);
			}
		});

		// Pushes the current form values into algo before any window opens; this also sets
		// algo.energies.currentFunction and the enabled state of parametersBtn, which the energy
		// branch below depends on.
		controlPanel.updateFields();

		if (guiModeNumber == 2) {// statistics
			dialog.setIconImage(new ImageIcon(algo.getAlgorithm_Directory_In_Workspace().getAbsolutePath() + File.separator + "Icon3.GIF")
					.getImage());
			// The graph takes the toolbar's current width and a fixed height of 270 pixels.
			graphPanel.setPreferredSize(new Dimension(this.getSize().width, 270));
			dialog.getContentPane().add(graphPanel);
			dialog.setTitle("Statistics");
		} else if (guiModeNumber == 1) {// energy function
			dialog.setIconImage(new ImageIcon(algo.getAlgorithm_Directory_In_Workspace().getAbsolutePath() + File.separator + "Icon2.GIF")
					.getImage());
			// Sized to the tab pane plus a 5-pixel margin each way and 30 extra pixels of height.
			paraPanel.setPreferredSize(new Dimension(paraPanel.tab.getPreferredSize().width + 5, paraPanel.tab.getPreferredSize().height + 5 + 30));

			// With Lennard-Jones chosen, the epsilon and sigma matrices are shown; otherwise the
			// selected plugin's own GUI component fills the window.
			if (controlPanel.rbLJ.isSelected()) {
				paraPanel.setPreferredSize(new Dimension(paraPanel.tab.getPreferredSize().width + 5, paraPanel.tab.getPreferredSize().height + 5 + 30));

				dialog.getContentPane().add(paraPanel);
			} else {
				if (algo.energies.currentFunction == null || algo.energies.currentFunction.getGui() == null)
					dialog.dispose();
				else
					dialog.getContentPane().add(algo.energies.currentFunction.getGui());
			}

			dialog.setTitle("Energy Function");
		} else if (guiModeNumber == 0) {// settings
			dialog.setIconImage(new ImageIcon(algo.getAlgorithm_Directory_In_Workspace().getAbsolutePath() + File.separator + "Icon1.GIF")
					.getImage());
			dialog.getContentPane().add(controlPanel);
			dialog.setTitle("Options");
		}// else if

		dialog.pack();
		// Places the window directly above the toolbar: its bottom edge sits at the toolbar's top
		// on screen, which needs the toolbar to be showing.
		dialog.setLocation(this.getLocationOnScreen().x, this.getLocationOnScreen().y - dialog.getSize().height);
		dialog.setVisible(true);

		if (guiModeNumber == 2) {
			// The chart is filled only after the window is visible, with the current energy
			// history and step count.
			graphPanel.setValues(algo.myData.contents.getEnergyHistory(), algo.myData.contents.step);
		}
	}// switchTo

	/**
	 * Statistics view: a single free-energy series from GraphPanel plus six value labels;
	 * setValues is its only update path.
	 */
	class MyGraphPanel extends GraphPanel {
		private static final long serialVersionUID = 1L;
		JLabel l1 = new JLabel();// energy function
		JLabel l2 = new JLabel();// value on start
		JLabel l3 = new JLabel();// current value
		JLabel l4 = new JLabel();// elapsed time
		JLabel l5 = new JLabel();// last step
		JLabel l6 = new JLabel();// estimated time

		/**
		 * Rolling window of at most 30 recent cycle durations in seconds, averaged to estimate
		 * time per remaining step.
		 */
		private Vector<Float> lastSteps = new Vector<Float>();

		public MyGraphPanel() {
			super("Statistics", "Steps", "Current State", new String[] { "Free Energy", "" }, new Color[] { Color.orange, Color.green });

			JPanel p1 = new JPanel();
			JPanel p2 = new JPanel();
			JPanel p3 = new JPanel();

			chartPanel.setDomainZoomable(false);
			this.add(p1);
			// A two-column grid: the left column shows the energy labels and the right column the
			// timing labels.
			p1.setLayout(new GridLayout(0, 2));
			p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
			p3.setLayout(new BoxLayout(p3, BoxLayout.Y_AXIS));
			p1.add(p2);
			p1.add(p3);

			JLabel l11 = new JLabel("Energy Mode");
			JLabel l22 = new JLabel("Initial Value");
			JLabel l33 = new JLabel("Current Value");
			JLabel l44 = new JLabel("Time Elapsed");
			JLabel l55 = new JLabel("Last Cycle");
			JLabel l66 = new JLabel("Estimated Completion");

			JPanel p11 = new JPanel();
			JPanel p22 = new JPanel();
			JPanel p33 = new JPanel();
			JPanel p44 = new JPanel();
			JPanel p55 = new JPanel();
			JPanel p66 = new JPanel();

			p11.setLayout(new BoxLayout(p11, BoxLayout.X_AXIS));
			p22.setLayout(new BoxLayout(p22, BoxLayout.X_AXIS));
			p33.setLayout(new BoxLayout(p33, BoxLayout.X_AXIS));
			p44.setLayout(new BoxLayout(p44, BoxLayout.X_AXIS));
			p55.setLayout(new BoxLayout(p55, BoxLayout.X_AXIS));
			p66.setLayout(new BoxLayout(p66, BoxLayout.X_AXIS));

			p11.add(l11);
			p11.add(Box.createHorizontalGlue());
			p11.add(l1);

			p22.add(l22);
			p22.add(Box.createHorizontalGlue());
			p22.add(l2);

			p33.add(l33);
			p33.add(Box.createHorizontalGlue());
			p33.add(l3);

			p44.add(l44);
			p44.add(Box.createHorizontalGlue());
			p44.add(l4);

			p55.add(l55);
			p55.add(Box.createHorizontalGlue());
			p55.add(l5);

			p66.add(l66);
			p66.add(Box.createHorizontalGlue());
			p66.add(l6);

			p2.add(Box.createVerticalGlue());
			p2.add(p11);
			p2.add(Box.createVerticalGlue());
			p2.add(p22);
			p2.add(Box.createVerticalGlue());
			p2.add(p33);
			p2.add(Box.createVerticalGlue());

			p3.add(Box.createVerticalGlue());
			p3.add(p44);
			p3.add(Box.createVerticalGlue());
			p3.add(p55);
			p3.add(Box.createVerticalGlue());
			p3.add(p66);
			p3.add(Box.createVerticalGlue());

			l11.setFont(this.getFont().deriveFont(Font.BOLD));
			l22.setFont(this.getFont().deriveFont(Font.BOLD));
			l33.setFont(this.getFont().deriveFont(Font.BOLD));
			l44.setFont(this.getFont().deriveFont(Font.BOLD));
			l55.setFont(this.getFont().deriveFont(Font.BOLD));
			l66.setFont(this.getFont().deriveFont(Font.BOLD));

			p11.setBorder(BorderFactory.createLoweredBevelBorder());
			p22.setBorder(BorderFactory.createLoweredBevelBorder());
			p33.setBorder(BorderFactory.createLoweredBevelBorder());
			p44.setBorder(BorderFactory.createLoweredBevelBorder());
			p55.setBorder(BorderFactory.createLoweredBevelBorder());
			p66.setBorder(BorderFactory.createLoweredBevelBorder());
		}// constructor

		/**
		 * Builds one series of length+1 points. Before step 75, x equals the index; from step 75
		 * on, x is shifted by step-75. For example, with step 200 and 75 entries, x runs from 125
		 * to 199. Null history entries become NaN y values, and one extra NaN point is appended at
		 * the next x.
		 */
		public void setValues(Double[] energyHistory, int step) {
			Point2d[] values = new Point2d[energyHistory.length + 1];

			for (int i = 0; i < energyHistory.length; i++) {
				if (energyHistory[i] != null)
					values[i] = new Point2d((step < 75 ? i : (step - 75) + i), energyHistory[i]);
				else
					values[i] = new Point2d((step < 75 ? i : (step - 75) + i), Double.NaN);
			}
			values[energyHistory.length] = new Point2d((step < 75 ? energyHistory.length : (step - 75) + energyHistory.length), Double.NaN);

			// The title shows the current temperature on every call, even before timing has
			// started.
			dialog.setTitle("Statistics  [Current Temp: " + algo.myData.settings.currentTemparature + "]");
			this.setData(new Point2d[][] { values });

			// A zero timeInit means no timing has been recorded, so only the chart and title
			// change and the labels keep their earlier text.
			if (algo.timeInit == 0)
				return;

			// energy model
			if (algo.energies.currentFunction == null)
				l1.setText("Lennard Jones 12-6 Potential V(ε)");
			else if (algo.energies.currentFunction != null && algo.energies.currentFunction.getButtonName() != null)
				l1.setText(algo.energies.currentFunction.getButtonName());
			else
				l1.setText("Custom");

			// initial value
			l2.setText(new StringBuilder().append((long) algo.initialValue).toString());

			// current value
			if (algo.myData.contents.currentFreeEnergy != null)
				l3.setText(new StringBuilder().append((long) algo.myData.contents.currentFreeEnergy.longValue()).toString());
			else
				l3.setText("No Data");

			// totaltime runs from algo.timeInit; lastStep runs from algo.timeTaken to now and is
			// shown as the last cycle's duration.
			long current = System.currentTimeMillis();
			long totaltime = current - algo.timeInit;
			long lastStep = current - algo.timeTaken;

			// time elapsed
			int seconds = (int) totaltime / 1000;

			// Under a minute prints "N s"; otherwise the time is split into hours, minutes and
			// seconds. For example, 3725 s gives h=1, leaving 125, then m=2, leaving 5, so "1 h, 2
			// m, 5 s".
			if (seconds < 60)
				l4.setText(new StringBuilder().append(seconds).append(" s").toString());
			else {
				int h = (int) ((float) seconds / 3600);
				seconds = seconds - (h * 3600);
				int m = (int) ((float) seconds / 60);
				seconds = seconds - (m * 60);
				if (h > 0)
					l4.setText(new StringBuilder().append(h).append(" h, ").append(m).append(" m, ").append(seconds).append(" s").toString());
				else if (m > 0)
					l4.setText(new StringBuilder().append(m).append(" m, ").append(seconds).append(" s").toString());
			}

			// last cycle
			float seconds2 = (float) lastStep / 1000;
			// Append first, then drop the oldest entry, so the average covers at most the 30
			// latest cycles.
			lastSteps.addElement(seconds2);
			if (lastSteps.size() > 30)
				lastSteps.removeElementAt(0);

			float estimated = 0;
			for (int i = 0; i < lastSteps.size(); i++)
				estimated = estimated + lastSteps.get(i);
			// The list was just appended to, so its size is at least 1 and the division is
			// defined.
			estimated = estimated / lastSteps.size();

			l5.setText(new StringBuilder().append(seconds2).append("  s").toString());

			// estimated completion
			if (algo.myData.settings.currentTemparature > 0) {
				// Remaining steps are estimated as temperature / coolingRate * intervalLength
				// minus the steps already taken in this interval. For example, 25 / 0.2 * 5 = 625,
				// minus 3 gives 622. At 0.5 s average per step that is 311 s, shown as "5 m, 11
				// s".
				int steps2Do = (int) (algo.myData.settings.currentTemparature / algo.myData.settings.coolingRate * algo.myData.settings.coolingIntervalLength);
				steps2Do = steps2Do - algo.myData.contents.stepsSinceLastCooling;
				estimated = estimated * steps2Do;
				int seconds3 = (int) estimated;
				// Uses the same formatting as the elapsed time: 311 s leaves h=0, so the minute
				// branch prints "5 m, 11 s".
				if (seconds3 < 60)
					l6.setText(new StringBuilder().append(seconds3).append(" s").toString());
				else {
					int h = (int) ((float) seconds3 / 3600);
					seconds3 = seconds3 - (h * 3600);
					int m = (int) ((float) seconds3 / 60);
					seconds3 = seconds3 - (m * 60);
					if (h > 0)
						l6.setText(new StringBuilder().append(h).append(" h, ").append(m).append(" m, ").append(seconds3).append(" s").toString());
					else if (m > 0)
						l6.setText(new StringBuilder().append(m).append(" m, ").append(seconds3).append(" s").toString());
				}
			} else
				l6.setText(" - ");
		}// setValues
	}// inner class

	/**
	 * Panel index 0 always holds epsilon and index 1 sigma; every method here relies on that
	 * order. It stays empty until buildParameterMatrices is called.
	 */
	class ParameterPanel extends JPanel {
		MyParameterMatrixPanel[] panels = new MyParameterMatrixPanel[2];
		String[] allTypes;
		JTabbedPane tab = new JTabbedPane();

		public ParameterPanel() {
		}// constructor

		/**
		 * Gives each matrix its own renderer and editor, sets the master defaults (1.6 for
		 * epsilon, 3.0 for sigma) and adds one tab per matrix in epsilon-then-sigma order.
		 */
		public void buildParameterMatrices(String[] types) {
			allTypes = types;

			for (int i = 0; i < panels.length; i++)
				panels[i] = new MyParameterMatrixPanel(types, new MyTableCellRenderer(), new MyTableCellEditor());

			// The master field's tooltip calls it the substitute for blank cells; updateEnergies
			// scales the epsilon master by 1/1000 and stores the sigma master unscaled.
			panels[0].masterTF.defaultValue = new Double(1.6);
			panels[1].masterTF.defaultValue = new Double(3.0f);
			panels[0].masterTF.setText("1.6");
			panels[1].masterTF.setText("3.0");

			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			this.add(tab);

			tab.addTab("<html><b><big><big>ε</big></big></b><br>Pair Energies kJ/Mol</html>", panels[0]);
			tab.addTab("<html><b><big><big>σ</big></big></b><br> aka <i>r0</i>, Å values</html>", panels[1]);
		}// buildParameterMatrices

		/**
		 * Adds a button row and the master value field below the inherited type-by-type table.
		 */
		class MyParameterMatrixPanel extends ParameterMatrixPanel implements ActionListener {
			MyNumberTextField masterTF = new MyNumberTextField(0, 1000000, 1, new Double(3.0f), false);
			JButton defaultBtn = new JButton("Known Defaults");
			JButton testBtn = new JButton("Calculate Current Energy");

			public MyParameterMatrixPanel(String[] headers, TableCellRenderer cellRenderer, TableCellEditor cellEditor) {
				super(headers, cellRenderer, cellEditor);

				JPanel p1 = new JPanel();
				JLabel l1 = new JLabel("Master Value: ");

				p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
				p1.add(Box.createHorizontalStrut(5));
				p1.add(defaultBtn);
				p1.add(Box.createHorizontalStrut(5));
				p1.add(testBtn);
				p1.add(Box.createHorizontalGlue());
				p1.add(Box.createVerticalStrut(30));
				p1.add(l1);
				p1.add(masterTF);
				p1.add(Box.createHorizontalStrut(5));

				masterTF.setMinimumSize(new Dimension(100, 20));
				masterTF.setMaximumSize(new Dimension(100, 20));
				masterTF.setPreferredSize(new Dimension(100, 20));
				masterTF.setToolTipText("<html>Substitutional Value for all blank Fields</html>");

				defaultBtn.addActionListener(this);
				testBtn.addActionListener(this);
				this.add(p1);
			}// constructor

			/**
			 * "Known Defaults" fills the matrix of the currently selected tab. "Calculate Current
			 * Energy" applies the forms, rebuilds the atom set and sums, for each atom in
			 * atomsToTreat, its total energy plus its internal energy.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == defaultBtn) {
					fillWithDefaults(tab.getSelectedIndex());
				} else if (e.getSource() == testBtn) {
					// Goes through algo.gui so that both the settings and the matrix hashes are
					// current before the energy is computed.
					algo.gui.controlPanel.updateFields();
					algo.gui.paraPanel.updateEnergies();
					// Rebuilds atomsToTreat from the current model, layer and area, so the sum
					// reflects the present state.
					algo.myData.contents.setRelevantMolecules(algo.getAllMoleculesInCurrentModel(), algo.getCurrentLayerID(), algo.area, algo);

					double value = 0;
					for (int i = 0; i < algo.myData.contents.atomsToTreat.length; i++) {
						double en = algo.energies.totalEnergy(algo.myData.contents.atomsToTreat[i]);
						en = en + algo.energies.totalInternalEnergy(algo.myData.contents.atomsToTreat[i]);
						value = value + en;
					}

					// The cast truncates toward zero, for example -1234.9 shows as -1234.
					JOptionPane.showMessageDialog(testBtn, "The current Free Energy Value is:\n\n " + ((int) value) + "\n",
							"Results", JOptionPane.INFORMATION_MESSAGE);
				}// else if

			}// actionPerformed
		}// inner class

		/**
		 * One JLabel instance is reused for every cell. Cells where row > column (row-1 >= column)
		 * are darkened and all others brightened; for example, (2,1) is dark and (1,1) is bright.
		 */
		class MyTableCellRenderer extends JLabel implements TableCellRenderer {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				if (value != null)
					setText(value.toString());
				else
					setText("");
				setFont(table.getFont().deriveFont(Font.BOLD));
				setHorizontalAlignment(JLabel.CENTER);
				// Indexes allTypes by row and column, so the table must be square with one row and
				// one column per type.
				setToolTipText("<html><b>" + allTypes[column] + " - " + allTypes[row] + "</b></html>");
				setOpaque(true);

				if (row - 1 >= column)
					setBackground(table.getBackground().darker());
				else
					setBackground(table.getBackground().brighter());

				return this;
			}// getTableCellRendererComponent
		}// inner class

		/**
		 * Makes a new number field for each edit and returns its text, so edited cells hold
		 * Strings while loaded or default cells hold Floats; updateEnergies and anyChanges parse
		 * via toString and accept both.
		 */
		class MyTableCellEditor extends AbstractCellEditor implements TableCellEditor {
			MyNumberTextField tf;

			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				tf = new MyNumberTextField(0, 1000000, 1, null, true);
				if (value != null)
					tf.setText(value.toString());
				else
					tf.setText("");

				ParameterPanel.this.setFont(table.getFont().deriveFont(Font.ITALIC, table.getFont().getSize() + 1));
				ParameterPanel.this.setBorder(BorderFactory.createLoweredBevelBorder());

				tf.setHorizontalAlignment(JLabel.CENTER);
				tf.setOpaque(true);
				tf.setBackground(table.getBackground().brighter());
				tf.setToolTipText("<html><b>" + allTypes[column] + " - " + allTypes[row] + "</b></html>");

				return tf;
			}// getTableCellEditorComponent

			public Object getCellEditorValue() {
				return tf.getText();
			}// getCellEditorValue
		}// inner class

		/**
		 * Looks up hash[row type][column type] for each cell. A missing row table or missing entry
		 * throws inside the try (including null Float unboxing), and that cell keeps its current
		 * value.
		 */
		public void fillWithDefaults(int index) {
			Hashtable<String, Hashtable<String, Float>> hash = null;

			if (index == 0)
				hash = MyDefaults.createDefaultEpsilons();
			else
				hash = MyDefaults.createDefaultSigmas(algo);

			JTable table = panels[index].getTable();
			float f;

			for (int i = 0; i < panels[index].headers.length; i++) {
				for (int j = 0; j < panels[index].headers.length; j++) {
					try {
						f = hash.get(panels[index].headers[i]).get(panels[index].headers[j]);
						table.setValueAt(f, i, j);
					} catch (Exception e) {
					}
				}// for j
			}// for i
		}// fillWithDefaults

		/**
		 * Reads LJ_Parameter/Epsilon_<type>.txt and Sigma_<type>.txt, one file per row type, with
		 * lines of the form "columnType=value". It also reads the first line of MASTER_Epsilon.txt
		 * or MASTER_Sigma.txt into the master field. Unreadable files are skipped.
		 */
		public void fillWithPreviousValues() {
			File base = algo.getAlgorithm_Directory_In_Workspace();
			base = new File(base.getAbsolutePath() + File.separator + "LJ_Parameter");
			BufferedReader br;
			File input;
			String s;
			Hashtable<String, Float> hash;

			for (int t = 0; t < panels.length; t++) {
				for (int i = 0; i < panels[t].headers.length; i++) {
					input = new File(base.getAbsolutePath() + File.separator + (t == 0 ? "Epsilon_" : "Sigma_") + panels[t].headers[i] + ".txt");
					if (input.canRead()) {
						br = null;
						try {
							br = new BufferedReader(new FileReader(input));
							hash = new Hashtable<String, Float>();

							while (true) {
								s = br.readLine();
								if (s == null)
									break;
								try {
									// The split is at the last '=', so "C=0.25" gives key "C" and
									// value "0.25". A line without '=' makes substring(0, -1)
									// throw, and that line is skipped.
									int split = s.lastIndexOf("=");
									String val = s.substring(split + 1).trim();
									String key = s.substring(0, split).trim();
									// The text "null", as written by storeValues for empty cells,
									// becomes the sentinel -1.
									if (!val.equals("null"))
										hash.put(key, Float.parseFloat(val));
									else
										hash.put(key, -1f);
								} catch (Exception e) {
								}
							}// while

							br.close();

							for (int j = 0; j < panels[t].headers.length; j++) {
								// Column types absent from the file leave their cells untouched.
								if (hash.get(panels[t].headers[j]) != null) {
									// The sentinel clears the cell; a stored value of exactly -1
									// is treated the same way.
									if (hash.get(panels[t].headers[j]) == -1)
										panels[t].table.setValueAt(null, i, j);
									else
										panels[t].table.setValueAt(hash.get(panels[t].headers[j]), i, j);
								}// if
							}// for j
						} catch (Exception e) {
							// Cells are set only after the whole file is read, so a failure while
							// reading leaves that row unchanged and just closes the reader.
							if (br != null)
								try {
									br.close();
								} catch (IOException e2) {
								}
						}
					}// if
				}// for i

				// A missing master file raises FileNotFoundException, an IOException caught below,
				// and the master field keeps its text.
				br = null;
				try {
					br = new BufferedReader(new FileReader(new File(base.getAbsolutePath() + File.separator + "MASTER_"
							+ (t == 0 ? "Epsilon" : "Sigma") + ".txt")));
					s = br.readLine();
					if (s != null)
						panels[t].masterTF.setText(s);
					br.close();
				} catch (IOException e2) {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e3) {
						}
					}
				}
			}// for t
		}// fillWithPreviousValues

		/**
		 * Mirror of fillWithPreviousValues: it creates LJ_Parameter if needed and writes one file
		 * per row type with "columnType=value" lines. Empty cells are written as "null" by
		 * StringBuilder.append, which round-trips to an empty cell. A file that fails to write is
		 * closed and skipped.
		 */
		public void storeValues() {
			File base = algo.getAlgorithm_Directory_In_Workspace();
			base = new File(base.getAbsolutePath() + File.separator + "LJ_Parameter");
			base.mkdirs();
			BufferedWriter bw;
			File output;
			Object value;

			for (int t = 0; t < panels.length; t++) {
				JTable table = panels[t].getTable();

				for (int i = 0; i < panels[t].headers.length; i++) {
					output = new File(base.getAbsolutePath() + File.separator + (t == 0 ? "Epsilon_" : "Sigma_") + panels[t].headers[i] + ".txt");
					bw = null;

					try {
						bw = new BufferedWriter(new FileWriter(output));
						for (int j = 0; j < panels[t].headers.length; j++) {
							value = table.getValueAt(i, j);
							bw.write(new StringBuilder().append(panels[t].headers[j]).append("=").append(value).toString());
							bw.newLine();
						}
						bw.close();
					} catch (Exception e) {
						if (bw != null)
							try {
								bw.close();
							} catch (IOException e1) {
							}
					}
				}// for i

				bw = null;

				try {
					bw = new BufferedWriter(new FileWriter(new File(base.getAbsolutePath() + File.separator + "MASTER_"
							+ (t == 0 ? "Epsilon" : "Sigma") + ".txt")));
					// The master text is written raw with no newline; readLine on load returns it
					// whole.
					bw.write(panels[t].masterTF.getText());
					bw.close();
				} catch (IOException e2) {
					if (bw != null) {
						try {
							bw.close();
						} catch (IOException e3) {
						}
					}
				}
			}// for t
		}// storeValues

		/**
		 * For each row type, builds a new column-type map from the parseable cells and replaces
		 * that row in hashEpsilon or hashSigma. Blank or unparseable cells are left out, so their
		 * lookups return null. The epsilon master is divided by 1000 ("1.6" becomes 0.0016), and
		 * an unparseable master keeps its previous value.
		 */
		public void updateEnergies() {
			Hashtable<String, Float> hash;
			Object value;

			for (int t = 0; t < panels.length; t++) {
				JTable table = panels[t].getTable();

				for (int i = 0; i < panels[t].headers.length; i++) {
					hash = new Hashtable<String, Float>();

					for (int j = 0; j < panels[t].headers.length; j++) {
						value = table.getValueAt(i, j);
						if (value != null) {
							try {
								hash.put(panels[t].headers[j], Float.parseFloat(value.toString()));
							} catch (Exception e) {
							}
						}
					}

					if (t == 0)
						algo.energies.hashEpsilon.put(panels[t].headers[i], hash);
					else
						algo.energies.hashSigma.put(panels[t].headers[i], hash);
				}// for i

				try {
					if (t == 0)
						algo.energies.masterEpsilon = Float.parseFloat(panels[t].masterTF.getText()) / 1000f;
					else
						algo.energies.masterSigma = Float.parseFloat(panels[t].masterTF.getText());
				} catch (Exception e) {
				}
			}// for t
		}// updateEnergies

		/**
		 * Reports true if any cell differs from the applied hash. A difference means one side is
		 * empty, the parsed values differ, or the text does not parse. It needs a hash row for
		 * every type, as updateEnergies creates; a missing row makes get return null and the next
		 * get throws.
		 */
		public boolean anyChanges() {
			boolean change = false;
			Object value;
			Float f;

			for (int t = 0; t < panels.length; t++) {
				JTable table = panels[t].getTable();

				for (int i = 0; i < panels[t].headers.length; i++) {
					for (int j = 0; j < panels[t].headers.length; j++) {

						value = table.getValueAt(i, j);
						f = (t == 0 ? algo.energies.hashEpsilon : algo.energies.hashSigma).get(panels[t].headers[i]).get(panels[t].headers[j]);

						// Both sides empty counts as unchanged.
						if (f != null || value != null) {
							if (f != null && value == null)
								change = true;
							else if (f == null && value != null)
								change = true;
							else {
								try {
									// Float.equals compares the parsed values, so a stored 0.25
									// matches a cell "0.25", and a Float cell matches through its
									// own toString.
									if (!f.equals(Float.parseFloat(value.toString())))
										change = true;
								} catch (NumberFormatException e) {
									change = true;
								}
							}
						}
					}// for j
				}// for i

				try {
					// The epsilon master is compared after the same 1/1000 scaling used by
					// updateEnergies.
					if (Float.parseFloat(panels[0].masterTF.getText()) / 1000f != algo.energies.masterEpsilon)
						change = true;
				} catch (NumberFormatException e) {
					change = true;
				}
				// The sigma master is compared as text with the stored float's string form: a
				// stored 3.0 matches "3.0" but not "3".
				if (!panels[1].masterTF.getText().equals(new StringBuilder().append(algo.energies.masterSigma).toString()))
					change = true;
			}// for t

			return change;
		}// anyChanges
	}// parameter panel

	/**
	 * Settings form: updateFields is its path into algo.myData.settings and the chosen energy
	 * function, and storeSettings and restoreSettings keep it in config.txt via ConfigIO.
	 */
	class ControlPanel extends JPanel {
		/**
		 * One radio button per plugin, in the same index order as algo.energyFunctions.
		 */
		private final Vector<JRadioButton> EnergyBtns = new Vector<JRadioButton>();

		Atom_Level_Minimizer algo;
		MyNumberTextField tfTemp = new MyNumberTextField(0.1, 100, 1, new Double(25d), false);
		MyNumberTextField tfInterval = new MyNumberTextField(1, 9999999, 0, new Double(5), false);
		MyNumberTextField tfCoolingRate = new MyNumberTextField(0.1, 10, 1, new Double(0.2d), false);
		public JTextField seedField = new JTextField();
		JCheckBox cbAllLayers = new JCheckBox("  Atoms of all Layers");
		JCheckBox cbProteins = new JCheckBox("  Atoms of Proteins");
		JCheckBox cbUnbonded = new JCheckBox("  Unbonded single Atoms");
		MyNumberTextField tfConstraints = new MyNumberTextField(0, 1, 1, new Double(1.0), false);
		MyNumberTextField tfMovingRate = new MyNumberTextField(1E-4, 1, 1, new Double(0.75), false);
		JRadioButton rbMoveMolecules = new JRadioButton("  Move only complete Molecules");
		JRadioButton rbMoveAtoms = new JRadioButton("  Move Atoms only");
		JRadioButton rbMoveBoth = new JRadioButton("  Move Molecules and Atoms");
		JSlider slAddNew = new JSlider();
		MyNumberTextField tfPressureY = new MyNumberTextField(-1, 1, 1, new Double(0.1), false);
		MyNumberTextField tfPressureXZ = new MyNumberTextField(-1, 1, 1, new Double(0), false);
		JCheckBox cbSolidBorders = new JCheckBox("  Enable Solid Borders");
		JRadioButton rbLJ = new JRadioButton("  Lowest Free Energy by Lennard Jones Potential");
		MyNumberTextField tfCutoff;
		JCheckBox cbAutoCutoff = new JCheckBox("  Auto Cutoff");
		JCheckBox cbContinuous = new JCheckBox("  Periodic Borders (aka Simulation Box)");
		JButton defaultBtn = new JButton("Restore Defaults");

		public ControlPanel() {
			this.algo = Gui.this.algo;
			// The upper bound is half the smaller membrane dimension, for example 30 for a 100 by
			// 60 membrane; the same bound appears in the range label.
			tfCutoff = new MyNumberTextField(0.5, Math.min(algo.getMembraneSize().width, algo.getMembraneSize().height) / 2, 1, new Double(8), false);

			// Rejects any insertion that would push the text past 20 characters, and rejects it
			// whole rather than truncating: 18 typed characters plus a 5-character paste inserts
			// nothing.
			seedField.setDocument(new PlainDocument() {
				public void insertString(int offset, String s, AttributeSet attributeset) throws BadLocationException {
					if ((new StringBuilder().append(seedField.getText()).append(s).toString().length()) > 20)
						return;
					else
						super.insertString(offset, s, attributeset);
				}// inserstring
			});

			seedField.setFont(seedField.getFont().deriveFont(16f));
			seedField
					.setToolTipText("<html>Seed used by the Random of by this Algorithm. The characters you type in here<br>determine the exact sequence, leading to a same result everytime assuming that<br>all parameters, including the initial Membrane state, are the same.<br>A blank field will create a random seed.</html>");

			slAddNew.setValue(0);
			slAddNew.setMaximum(10);
			slAddNew.setMinimum(0);
			slAddNew.setSnapToTicks(true);
			slAddNew.setPaintTicks(true);
			slAddNew.setPaintLabels(true);
			slAddNew.setMajorTickSpacing(1);

			// The labels show the cube of the slider position (2 shows 8, 5 shows 125);
			// updateFields stores that cube times 100.
			Hashtable<Integer, JLabel> prec = new Hashtable<Integer, JLabel>();
			prec.put(new Integer(0), new JLabel("off"));
			prec.put(new Integer(1), new JLabel("1"));
			prec.put(new Integer(2), new JLabel("8"));
			prec.put(new Integer(5), new JLabel("125"));
			prec.put(new Integer(8), new JLabel("512"));
			prec.put(new Integer(10), new JLabel("1000"));
			slAddNew.setLabelTable(prec);

			MyPanel P1 = new MyPanel("Simulated Annealing", 0);
			P1.add(Box.createVerticalStrut(20));
			P1.addIt(new JLabel("  Current Temperature: "), tfTemp, new JLabel("(0.1<=x<=100)"));
			P1.addIt(new JLabel("  Cooling Rate: "), tfCoolingRate, new JLabel("(0.1<=x<=10)"));
			P1.addIt(new JLabel("  Interval Length: "), tfInterval, new JLabel("(1<=x<=∞)"));
			P1.add(Box.createVerticalStrut(20));

			MyPanel P2 = new MyPanel("Random Atom Movement", 0);
			MyPanel p1 = new MyPanel("Internal Bonds", 1);
			p1.addIt(new JLabel("  Constraint Hardness: "), tfConstraints, new JLabel("(0.0<=x<=1.0)"));
			P2.add(Box.createVerticalStrut(20));
			P2.add(p1);
			P2.add(Box.createVerticalStrut(20));
			MyPanel p6 = new MyPanel("Random Placing of Atoms", 1);
			p6.addIt(new JLabel("  Max. Moving Factor: "), tfMovingRate, new JLabel("(0.001<=x<=1.0)"));
			P2.add(Box.createVerticalStrut(20));
			P2.add(p6);
			P2.add(Box.createVerticalStrut(20));
			p6.add(Box.createVerticalStrut(5));
			p6.addSingle(rbMoveBoth);
			p6.addSingle(rbMoveMolecules);
			p6.addSingle(rbMoveAtoms);

			MyPanel p2 = new MyPanel("Simulated Pressure", 1);
			p2.addIt(new JLabel("  From Sides: "), tfPressureXZ, new JLabel("(-1.0<=x<=1.0)"));
			p2.addIt(new JLabel("  From Top/Bottom: "), tfPressureY, new JLabel("(-1.0<=x<=1.0)"));

			P2.add(p2);
			P2.add(Box.createVerticalStrut(20));

			MyPanel p3 = new MyPanel("Borders", 1);
			p3.addSingle(cbSolidBorders);
			P2.add(p3);
			P2.add(Box.createVerticalStrut(20));

			MyPanel P3 = new MyPanel("  Active Members", 0);
			MyPanel p4 = new MyPanel("  Involved Atoms", 1);
			p4.addSingle(cbAllLayers);
			p4.addSingle(cbProteins);
			p4.addSingle(cbUnbonded);
			P3.add(Box.createVerticalStrut(20));
			P3.add(p4);
			P3.add(Box.createVerticalStrut(20));

			// rbLJ and every plugin button share this group, so only one energy function can be
			// selected.
			ButtonGroup bg = new ButtonGroup();
			bg.add(rbLJ);

			MyPanel P4 = new MyPanel("  Energy Function", 0);
			MyPanel p5 = new MyPanel("  Value to Pursuit", 1);
			p5.addSingle(rbLJ);

			for (int i = 0; i < algo.energyFunctions.size(); i++) {
				EnergyFunction en = algo.energyFunctions.get(i);
				JRadioButton rb = new JRadioButton(new StringBuilder().append(en.getButtonName()).toString());
				rb.setToolTipText(en.getTooltip());
				bg.add(rb);
				EnergyBtns.addElement(rb);
				p5.addSingle(rb);
			}

			P4.add(Box.createVerticalStrut(20));
			P4.add(p5);
			P4.add(Box.createVerticalStrut(20));

			MyPanel p7 = new MyPanel("  Cutoff Settings", 1);
			p7.addIt(new JLabel("  Fixed Cutoff Distance: "), tfCutoff, new JLabel("(0.5<=x<="
					+ (Math.min(algo.getMembraneSize().width, algo.getMembraneSize().height)) / 2 + ")"));
			p7.addSingle(cbAutoCutoff);
			p7.addSingle(cbContinuous);

			P4.add(Box.createVerticalStrut(20));
			P4.add(p7);
			P4.add(Box.createVerticalStrut(20));

			MyPanel P5 = new MyPanel("Random", 0);
			P5.addIt(new JLabel("  Random Seed: "), seedField, new JLabel("(any String)"));
			MyPanel P6 = new MyPanel("Lipid Filling", 0);
			P6.addIt(new JLabel("  Number of Attempts: "), slAddNew, new JLabel());

			JPanel left = new JPanel();
			left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));

			JPanel right = new JPanel();
			right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));

			// The left column stacks annealing and movement; the right stacks members, energy
			// function and lipid filling, then glue, the seed, and a row with the defaults button.
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			left.add(P1);
			left.add(P2);

			right.add(P3);
			right.add(P4);
			right.add(P6);
			right.add(Box.createVerticalGlue());
			right.add(P5);

			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			right.add(p);

			p.add(Box.createHorizontalGlue());
			p.add(Box.createVerticalStrut(35));
			p.add(defaultBtn);

			this.add(left);
			this.add(right);

			seedField.setMinimumSize(new Dimension(130, 25));
			seedField.setMaximumSize(new Dimension(130, 25));
			seedField.setPreferredSize(new Dimension(130, 25));
			// The three movement modes are mutually exclusive.
			ButtonGroup bg2 = new ButtonGroup();
			bg2.add(rbMoveBoth);
			bg2.add(rbMoveMolecules);
			bg2.add(rbMoveAtoms);

			tfTemp.setFixedSize(40, 25);
			tfInterval.setFixedSize(40, 25);
			tfCoolingRate.setFixedSize(40, 25);
			tfConstraints.setFixedSize(40, 25);
			tfMovingRate.setFixedSize(40, 25);
			tfPressureY.setFixedSize(40, 25);
			tfPressureXZ.setFixedSize(40, 25);
			tfCutoff.setFixedSize(40, 25);

			tfTemp
					.setToolTipText("<html>Current Temperature for the System. The Temperature effects the probability<br>of accepting states that are worse. The temperature decreases by the<br>cooling Rate during runtime</html>");
			tfInterval.setToolTipText("<html>The length of one interval. Defines the number of changes in the membrane state<br>before the temperature decreases</html>");
			tfCoolingRate.setToolTipText("<html>The lowering rate of the temperature at the end of one Interval</html>");

			cbAllLayers.setToolTipText("<html>If true, all Atoms in all Layers will be moved</html>");
			cbProteins.setToolTipText("<html>If true, Atoms of Proteins will also be moved</html>");
			cbUnbonded
					.setToolTipText("<html>If true, then all unbonded Atoms will be moved. Otherwise, they will<br>remain at theiroriginal Position.</html>");

			rbMoveBoth.setToolTipText("<html>Try to move the entire Molecules first, then move their Atoms</html>");
			rbMoveMolecules.setToolTipText("<html>Move entire Molecules only. Does not change their conformation</html>");
			rbMoveAtoms.setToolTipText("<html>Move Atoms only</html>");

			tfConstraints
					.setToolTipText("<html>Internal Covalent Bonds are simulated by constraints in order to keep a molecule<br>in one piece. The Value 1 will effect a total strength, while 0 will turn contraints off.</html>");
			tfMovingRate
					.setToolTipText("<html>The maximum distance an Atom can be randomly moved at one step (Angstrom)<br>at Temperature >10. Below this temperature, this value will be scaled down continuously.</html>");

			tfPressureY.setToolTipText("<html>Simulated Pressure on all Atoms to the Y-Plane</html>");
			tfPressureXZ.setToolTipText("<html>Simulated Pressure on all Atoms from all four sides</html>");
			cbSolidBorders.setToolTipText("<html>Prevents atoms to leave the specified Membrane Bounds</html>");

			// energy function
			rbLJ
					.setToolTipText("<html>Uses the Lennard Jones<sup>12-6</sup> Potential in order to evaluate the current state.<br>The proper Parameters must be set in the Parameter Table</html>");
			tfCutoff.setToolTipText("<html>A fixed cutoff radius for the Energy Function</html>");
			cbAutoCutoff
					.setToolTipText("<html>If true, a Cutoff specified for each differet pair of Elements will<br>be calculated and used</html>");
			cbContinuous
					.setToolTipText("<html>If true, atoms on the other side will also be takes into account by the Energy Function</html>");

			slAddNew
					.setToolTipText("<html>This Algorithm can try to add new Lipids at the beginnign of each step in order to close appearing gaps.<br>This slider modifies the number of attempts for this.</html>");

			// A chosen auto cutoff disables the fixed cutoff field, and unchecking it re-enables
			// the field.
			cbAutoCutoff.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (cbAutoCutoff.isSelected())
						tfCutoff.setEnabled(false);
					else
						tfCutoff.setEnabled(true);
				}
			});

			// Auto cutoff is offered only with Lennard-Jones: choosing a plugin both clears and
			// disables it.
			rbLJ.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (rbLJ.isSelected())
						cbAutoCutoff.setEnabled(true);
					else {
						cbAutoCutoff.setEnabled(false);
						cbAutoCutoff.setSelected(false);
					}
				}// actionPerformed
			});

			defaultBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fillWithDefaults();
				}
			});

			// With fewer than two layers, or with no proteins, the matching option is cleared and
			// disabled because it cannot apply.
			if (algo.getLayerCount() < 2) {
				cbAllLayers.setSelected(false);
				cbAllLayers.setEnabled(false);
			}
			if (algo.getAllProteins().size() < 1) {
				cbProteins.setSelected(false);
				cbProteins.setEnabled(false);
			}
		}// constructor

		/**
		 * Numbers are parsed before saving, so "5" for temperature is stored as "5.0". A field
		 * that does not parse throws NumberFormatException out of this method before anything is
		 * written; a write failure is ignored.
		 */
		public void storeSettings() {
			ConfigIO io = new ConfigIO();
			File base = algo.getAlgorithm_Directory_In_Workspace();
			base = new File(base.getAbsolutePath() + File.separator + "config.txt");
			io.setConfigFile(base);

			io.addValue("seed", new StringBuilder().append(seedField.getText()).toString());
			io.addValue("temp", new StringBuilder().append((Double.parseDouble(tfTemp.getText()))).toString());
			io.addValue("coolingInt", new StringBuilder().append((Integer.parseInt(tfInterval.getText()))).toString());
			io.addValue("coolingRate", new StringBuilder().append((Double.parseDouble(tfCoolingRate.getText()))).toString());
			io.addValue("movingRate", new StringBuilder().append((Double.parseDouble(tfMovingRate.getText()))).toString());
			io.addValue("cutoff", new StringBuilder().append((Double.parseDouble(tfCutoff.getText()))).toString());
			io.addValue("constraints", new StringBuilder().append((Double.parseDouble(tfConstraints.getText()))).toString());
			io.addValue("pressureY", new StringBuilder().append((Double.parseDouble(tfPressureY.getText()))).toString());
			io.addValue("pressureXZ", new StringBuilder().append((Double.parseDouble(tfPressureXZ.getText()))).toString());
			io.addValue("allLayers", new StringBuilder().append((cbAllLayers.isSelected())).toString());
			io.addValue("proteins", new StringBuilder().append((cbProteins.isSelected())).toString());
			io.addValue("unbonded", new StringBuilder().append((cbUnbonded.isSelected())).toString());
			io.addValue("solid", new StringBuilder().append((cbSolidBorders.isSelected())).toString());
			io.addValue("autoCutoff", new StringBuilder().append((cbAutoCutoff.isSelected())).toString());
			io.addValue("continuous", new StringBuilder().append((cbContinuous.isSelected())).toString());
			io.addValue("addNew", new StringBuilder().append((slAddNew.getValue())).toString());
			io.addValue("moveAtoms", new StringBuilder().append((rbMoveAtoms.isSelected())).toString());
			io.addValue("moveMolecules", new StringBuilder().append((rbMoveMolecules.isSelected())).toString());
			io.addValue("moveBoth", new StringBuilder().append((rbMoveBoth.isSelected())).toString());

			try {
				io.writeDataToDisc();
			} catch (Exception e) {
			}
		}// storeSettings

		/**
		 * A read failure or a file that ConfigIO does not report as correctly initialized leaves
		 * every field as it is. Otherwise each key is restored on its own, so a missing or
		 * malformed entry affects only its field.
		 */
		public void restoreSettings() {
			ConfigIO io = new ConfigIO();
			File base = algo.getAlgorithm_Directory_In_Workspace();
			base = new File(base.getAbsolutePath() + File.separator + "config.txt");
			io.setConfigFile(base);

			try {
				io.readDataFromDisc();
			} catch (Exception e) {
				return;
			}

			if (!io.isCorrectlyInitialized())
				return;

			try {
				seedField.setText(io.getValue("seed")[0]);
			} catch (Exception e) {
			}
			try {
				tfInterval.setText(io.getValue("coolingInt")[0]);
			} catch (Exception e) {
			}
			try {
				tfCoolingRate.setText(io.getValue("coolingRate")[0]);
			} catch (Exception e) {
			}
			try {
				tfMovingRate.setText(io.getValue("movingRate")[0]);
			} catch (Exception e) {
			}
			try {
				tfCutoff.setText(io.getValue("cutoff")[0]);
			} catch (Exception e) {
			}
			try {
				tfConstraints.setText(io.getValue("constraints")[0]);
			} catch (Exception e) {
			}
			try {
				tfPressureY.setText(io.getValue("pressureY")[0]);
			} catch (Exception e) {
			}
			try {
				tfPressureXZ.setText(io.getValue("pressureXZ")[0]);
			} catch (Exception e) {
			}
			try {
				cbAllLayers.setSelected(Boolean.parseBoolean(io.getValue("allLayers")[0]));
			} catch (Exception e) {
			}
			try {
				cbProteins.setSelected(Boolean.parseBoolean(io.getValue("proteins")[0]));
			} catch (Exception e) {
			}
			try {
				cbUnbonded.setSelected(Boolean.parseBoolean(io.getValue("unbonded")[0]));
			} catch (Exception e) {
			}
			try {
				cbSolidBorders.setSelected(Boolean.parseBoolean(io.getValue("solid")[0]));
			} catch (Exception e) {
			}
			try {
				cbAutoCutoff.setSelected(Boolean.parseBoolean(io.getValue("autoCutoff")[0]));
			} catch (Exception e) {
			}
			try {
				cbContinuous.setSelected(Boolean.parseBoolean(io.getValue("continuous")[0]));
			} catch (Exception e) {
			}
			try {
				slAddNew.setValue(Integer.parseInt(io.getValue("addNew")[0]));
			} catch (Exception e) {
			}
			try {
				rbMoveAtoms.setSelected(Boolean.parseBoolean(io.getValue("moveAtoms")[0]));
			} catch (Exception e) {
			}
			try {
				rbMoveBoth.setSelected(Boolean.parseBoolean(io.getValue("moveBoth")[0]));
			} catch (Exception e) {
			}
			try {
				rbMoveMolecules.setSelected(Boolean.parseBoolean(io.getValue("moveMolecules")[0]));
			} catch (Exception e) {
			}
		}// restoreSettings

		/**
		 * Copies the form into algo.myData.settings; any numeric field that does not parse throws
		 * NumberFormatException out of this method.
		 */
		public void updateFields() {
			algo.myData.settings.currentTemparature = Float.parseFloat(tfTemp.getText());
			algo.myData.settings.coolingIntervalLength = Integer.parseInt(tfInterval.getText());
			algo.myData.settings.coolingRate = Float.parseFloat(tfCoolingRate.getText());
			algo.myData.settings.currentMovingFactor = Float.parseFloat(tfMovingRate.getText());
			algo.myData.settings.cutoff = Float.parseFloat(tfCutoff.getText());

			algo.myData.settings.AllLayers = cbAllLayers.isSelected();
			algo.myData.settings.alsoProteins = cbProteins.isSelected();
			algo.myData.settings.alsoUnbonded = cbUnbonded.isSelected();

			algo.myData.settings.constraintFactor = Float.parseFloat(tfConstraints.getText());
			algo.myData.settings.pressureY = Float.parseFloat(tfPressureY.getText());
			algo.myData.settings.pressureXZ = Float.parseFloat(tfPressureXZ.getText());
			algo.myData.settings.solidBorders = cbSolidBorders.isSelected();

			algo.myData.settings.AutoCutoff = cbAutoCutoff.isSelected();
			algo.myData.settings.isBoxContinuous = cbContinuous.isSelected();
			algo.myData.settings.moleculeMovement = rbMoveMolecules.isSelected();
			algo.myData.settings.atomMovement = rbMoveAtoms.isSelected();
			// The slider value is cubed and scaled, so position 5 gives 5*5*5*100 = 12500 and
			// position 0 gives 0.
			algo.myData.settings.addNewLipidsFactor = slAddNew.getValue() * slAddNew.getValue() * slAddNew.getValue() * 100;

			// "Molecules and Atoms" sets both movement flags, overriding the two single-mode flags
			// set just above.
			if (rbMoveBoth.isSelected()) {
				algo.myData.settings.moleculeMovement = true;
				algo.myData.settings.atomMovement = true;
			}

			// Lennard-Jones sets currentFunction to null; otherwise the plugin at the selected
			// button's index is used, and with no button selected the previous function stays.
			if (!rbLJ.isSelected()) {
				for (int i = 0; i < EnergyBtns.size(); i++) {
					if (EnergyBtns.get(i).isSelected())
						algo.energies.currentFunction = algo.energyFunctions.get(i);
				}
			} else
				algo.energies.currentFunction = null;

			// The energy toggle is enabled only when there is something to show: the matrices for
			// Lennard-Jones, or a plugin's own GUI.
			if (rbLJ.isSelected()
					|| (algo.energies.currentFunction != null && algo.energies.currentFunction.getGui() != null))
				parametersBtn.setEnabled(true);
			else
				parametersBtn.setEnabled(false);
		}// updateFields

		/**
		 * Resets every control to the same values the fields are created with, and selects
		 * Lennard-Jones, auto cutoff, periodic borders and combined movement.
		 */
		public void fillWithDefaults() {
			tfTemp.setText("25.0");
			tfInterval.setText("5");
			tfCoolingRate.setText("0.20");
			cbAllLayers.setSelected(false);
			cbProteins.setSelected(false);
			cbUnbonded.setSelected(false);
			tfConstraints.setText("1");
			tfMovingRate.setText("0.75");
			tfPressureY.setText("0.1");
			tfPressureXZ.setText("0");
			cbSolidBorders.setSelected(false);
			rbLJ.setSelected(true);
			tfCutoff.setText("8");
			cbAutoCutoff.setSelected(true);
			cbContinuous.setSelected(true);
			rbMoveBoth.setSelected(true);
			slAddNew.setValue(0);
		}// fillWithDefaults

		/**
		 * Type 0 draws a bold titled border; type 1 adds a plain heading row; a null text or any
		 * other type gives an unadorned vertical panel.
		 */
		class MyPanel extends JPanel {
			public MyPanel(String text, int type) {

				this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				if (text != null && type == 0) {
					this.setBorder(BorderFactory.createTitledBorder(null, text, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
							getFont().deriveFont(Font.BOLD, 14)));
				} else if (text != null && type == 1) {
					JPanel p = new JPanel();
					this.add(p);
					p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
					JLabel l = new JLabel(" " + text);
					p.add(l);
					l.setFont(this.getFont().deriveFont(Font.PLAIN, 14f));
					p.add(Box.createVerticalStrut(10));
				}
			}// constructor

			/**
			 * Puts the label (200 px preferred width), the input and an optional unit on one row.
			 * A non-null unit must be a JLabel, since it is cast to one to set its italic font.
			 */
			public void addIt(JComponent label, JComponent input, JComponent unit) {
				JPanel p = new JPanel();
				this.add(p);
				p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
				p.add(label);
				label.setPreferredSize(new Dimension(200, 30));
				p.add(Box.createHorizontalGlue());
				p.add(input);
				if (unit != null) {
					p.add(Box.createHorizontalStrut(5));
					p.add(unit);
					((JLabel) unit).setFont(this.getFont().deriveFont(Font.ITALIC));
					unit.setPreferredSize(new Dimension(100, 30));
				}// if
			}// addIt

			/**
			 * Puts one component on its own row at a preferred width of 280 px, with glue that
			 * keeps it at the left.
			 */
			public void addSingle(JComponent component) {
				JPanel p = new JPanel();
				this.add(p);
				p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
				p.add(component);
				component.setPreferredSize(new Dimension(280, 30));
				p.add(Box.createHorizontalGlue());
			}// addSingle
		}// inner class

		/**
		 * Compares only cutoff, constraint hardness, auto cutoff and periodic borders with the
		 * last applied settings, using exact float equality; a field that does not parse throws.
		 */
		public boolean anyRelevantChangesToFF() {
			if (algo.myData.settings.cutoff != Float.parseFloat(tfCutoff.getText())
					|| algo.myData.settings.constraintFactor != Float.parseFloat(tfConstraints.getText())
					|| algo.myData.settings.AutoCutoff != cbAutoCutoff.isSelected()
					|| algo.myData.settings.isBoxContinuous != cbContinuous.isSelected())
				return true;
			else
				return false;
		}// anyRelevantChangesToFF
	}// inner class

	/**
	 * Evaluates the settings check first; paraPanel.anyChanges runs only when the settings report
	 * no change.
	 */
	public boolean anyChanges() {
		if (!controlPanel.anyRelevantChangesToFF() && !paraPanel.anyChanges())
			return false;
		else
			return true;
	}// anyChanges
}// class
