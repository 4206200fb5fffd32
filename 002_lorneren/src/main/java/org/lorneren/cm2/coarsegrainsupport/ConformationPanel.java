/*
 * Builds the conformation-editing control panel. It stacks a row of undo and reset buttons, a grid
 * of three fixed-camera buttons, an empty panel and the inherited log panel into the parent's
 * four-row component grid. Every button reports to this panel's actionPerformed, which picks the
 * action by event source and calls into the editor's display, current molecule or conformation
 * methods. updateComponents enables the undo button only while the editor's history has entries.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Matrix3f;

public class ConformationPanel extends ControlPanel implements ActionListener {

	/**
	 * Holds the instruction label above a 2x2 grid of camera buttons.
	 */
	TitledPanel tp1 = new TitledPanel("Fixed Camera");

	/**
	 * Nothing is added to this panel here, so it only fills the third row of the component grid.
	 */
	JPanel tp2 = new JPanel();

	TitledPanel tp3 = new TitledPanel("Current Conformation");

	/** Undo Button */
	JButton undoBtn = new JButton("<<Undo");

	/** Reset Button */
	JButton resetInitialBtn = new JButton("Reset to Initial");

	/** Default Button */
	JButton defaultBtn = new JButton("Reset to Default");

	JButton cam1Btn = new JButton("Front View"), cam2Btn = new JButton(
			"Side View"), cam3Btn = new JButton("Top View");

	private static final long serialVersionUID = 1L;

	public ConformationPanel(MoleculeEditor editor) {
		super(editor);

		headerTitle.setText("  Edit Conformation  ");
		headerText
				.setText("<html>Specify the default conformation of a molecule that uses this profile. For this, select multiple Atoms/Particles and move them synchronously "
						+ "by either rotating them around a specified atom (use this to bend strctures) or translating them freely"
						+ "<br> </html>");

		// The parent's GridLayout fills rows in add order, so conformation buttons come first,
		// cameras second, the blank panel third and the log fourth.
		componentPanel.add(tp3);
		componentPanel.add(tp1);
		componentPanel.add(tp2);

		cam1Btn.addActionListener(this);
		cam2Btn.addActionListener(this);
		cam3Btn.addActionListener(this);
		undoBtn.addActionListener(this);
		resetInitialBtn.addActionListener(this);
		defaultBtn.addActionListener(this);

		tp1.setLayout(new BoxLayout(tp1, BoxLayout.PAGE_AXIS));
		JPanel btnPnl = new JPanel();
		JPanel p1 = new JPanel();
		btnPnl.setLayout(new GridLayout(2, 2));
		JLabel l1 = new JLabel("   Switch to a fixed camera position");
		p1.add(l1);
		p1.add(Box.createGlue());
		p1.setLayout(new BoxLayout(p1, BoxLayout.LINE_AXIS));
		tp1.add(p1);
		JPanel p2 = new JPanel();
		p2.setLayout(new BoxLayout(p2, BoxLayout.LINE_AXIS));
		p2.add(Box.createHorizontalGlue());
		p2.add(btnPnl);
		p2.add(Box.createHorizontalGlue());
		tp1.add(p2);
		// The 2x2 grid fills row by row: Top and Side View on the first row, Front View and a
		// blank filler panel on the second.
		btnPnl.add(cam3Btn);
		btnPnl.add(cam2Btn);
		btnPnl.add(cam1Btn);
		btnPnl.add(new JPanel());

		tp3.setLayout(new BoxLayout(tp3, BoxLayout.PAGE_AXIS));
		JPanel btnPnl2 = new JPanel();
		btnPnl2.setLayout(new BoxLayout(btnPnl2, BoxLayout.LINE_AXIS));
		tp3.add(Box.createGlue());
		tp3.add(btnPnl2);
		tp3.add(Box.createGlue());
		btnPnl2.add(Box.createHorizontalGlue());
		btnPnl2.add(undoBtn);
		btnPnl2.add(Box.createHorizontalStrut(5));
		btnPnl2.add(resetInitialBtn);
		btnPnl2.add(Box.createHorizontalStrut(5));
		btnPnl2.add(defaultBtn);
		btnPnl2.add(Box.createHorizontalGlue());

		componentPanel.add(logPanel);
	}

	/**
	 * Implements ActionListener
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == cam1Btn) {
			// Each view is built from the display's initial rotation, not the molecule's current
			// one, so clicking a view button again gives the same view instead of stacking
			// rotations.
			Matrix3f m = Cm2_Toolkit.copyMatrix(editor.display.initialRotationMatrix);
			editor.display.setUpCamera();
			editor.currentMolecule.setRotationMatrix(m);
			editor.currentMolecule.move();
		} else if (event.getSource() == cam2Btn) {
			Matrix3f m = Cm2_Toolkit.copyMatrix(editor.display.initialRotationMatrix);
			editor.display.setUpCamera();

			// Side View is the initial orientation turned 270 degrees about the Y axis.
			Cm2_Toolkit.rotate_Y_Axis_Of_CoordinateSystem(m, 270);
			editor.currentMolecule.setRotationMatrix(m);
			editor.currentMolecule.move();
		} else if (event.getSource() == cam3Btn) {
			Matrix3f m = Cm2_Toolkit.copyMatrix(editor.display.initialRotationMatrix);
			editor.display.setUpCamera();
			// Top View is the initial orientation turned 90 degrees about the X axis.
			Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem(m, 90);
			editor.currentMolecule.setRotationMatrix(m);
			editor.currentMolecule.move();
		} else if (event.getSource() == undoBtn) {
			// Undo and Reset to Initial call the same editor method and differ only in this flag.
			editor.undoConformation(true);
		} else if (event.getSource() == resetInitialBtn) {
			editor.undoConformation(false);
		} else if (event.getSource() == defaultBtn) {
			editor.setDefaultConformation();
		}
	}

	/**
	 * Implements ControlPanel
	 */
	@Override
	void updateComponents() {
		// With an empty history the button is disabled, so Undo cannot be pressed when there is
		// nothing to undo.
		undoBtn.setEnabled(!editor.history.isEmpty());
	}
}
