/*
 * Lets the user resize the shared membrane model and shift all of its contents, with each spinner
 * change previewed at once on DataPool's model and the engine's 3D view. The constructor keeps the
 * caller's snapshot of molecule positions, microdomain shapes and membrane size. popUp blocks
 * until the dialog closes and returns APPROVE or CANCEL. Every translation is rebuilt from that
 * snapshot, so offsets never add up. discardChanges puts the snapshot back, and checkAfterwards
 * deals with molecules that cross the new border.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Ellipse2D;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.jogamp.vecmath.Point3f;

public class ChangeSizeDialog extends JDialog implements ActionListener, ChangeListener {
	public static final int APPROVE = 1;
	/**
	 * out starts as CANCEL, so closing the window without pressing Accept returns CANCEL.
	 */
	public final int CANCEL = 2;
	private int out = CANCEL;
	private JButton cancelBtn, okBtn;
	private JPanel buttonbar, header1, header2, header3;
	private JLabel lx, lz, lTransX, lTransZ;
	private JSpinner tfx, tfz, tfTransX, tfTransZ;
	private JPanel groundxy, groundTransxy;
	private JLabel h1;
	private final Point location;
	private Engine engine;
	/**
	 * Entry i must belong to entry i of getAllMoleculesInMembrane, and the array needs at least
	 * that many entries.
	 */
	private Point3f[] oldPositions;
	/**
	 * Entry i holds the shape of microdomain i before any change, with the kind of Shape matching
	 * that domain's geometry code.
	 */
	private Shape[] oldMDGeometries;
	private Dimension oldSize;

	public ChangeSizeDialog(Point locationOnScreen, Engine engine, Point3f[] oldPositions, Shape[] oldMDGeometries, Dimension oldSize) {
		location = locationOnScreen;
		this.engine = engine;
		this.oldPositions = oldPositions;
		this.oldMDGeometries = oldMDGeometries;
		this.oldSize = oldSize;
	}

	public int popUp() {
		setTitle("Redefine Membrane Bounds"); //$NON-NLS-1$
		tfx = new JSpinner();
		tfz = new JSpinner();
		tfTransX = new JSpinner();
		tfTransZ = new JSpinner();
		lx = new JLabel("X"); //$NON-NLS-1$
		lz = new JLabel("  Z"); //$NON-NLS-1$
		lTransX = new JLabel("X"); //$NON-NLS-1$
		lTransZ = new JLabel("  Z"); //$NON-NLS-1$
		groundxy = new JPanel();
		groundTransxy = new JPanel();
		buttonbar = new JPanel();
		header1 = new JPanel();
		header2 = new JPanel();
		header3 = new JPanel();
		// Sizes run from 20 to 10000 in steps of 1, and translations from -1000 to 1000.
		tfx.setModel(new SpinnerNumberModel(20, 20, 10000, 1));
		tfz.setModel(new SpinnerNumberModel(20, 20, 10000, 1));
		tfTransX.setModel(new SpinnerNumberModel(0, -1000, 1000, 1));
		tfTransZ.setModel(new SpinnerNumberModel(0, -1000, 1000, 1));
		h1 = new JLabel("Redefine the Bounds of this Membrane", SwingConstants.LEADING); //$NON-NLS-1$
		JLabel label = new JLabel("20 <= X,Z <= 10000 Angstrom", SwingConstants.LEADING); //$NON-NLS-1$
		JLabel label2 = new JLabel("Translation", SwingConstants.LEADING); //$NON-NLS-1$
		header1.add(h1);
		header2.add(label);
		label.setPreferredSize(new Dimension(250, 30));
		header3.add(label2);
		label2.setPreferredSize(new Dimension(250, 30));
		cancelBtn = new JButton("Cancel"); //$NON-NLS-1$
		okBtn = new JButton("Accept"); //$NON-NLS-1$
		// Because the dialog is modal, setVisible(true) at the end of popUp blocks until
		// actionPerformed disposes the dialog.
		setModal(true);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(header1);
		getContentPane().add(header2);
		getContentPane().add(groundxy);
		getContentPane().add(header3);
		getContentPane().add(groundTransxy);
		getContentPane().add(buttonbar);
		buttonbar.add(okBtn);
		buttonbar.add(cancelBtn);
		cancelBtn.addActionListener(this);
		okBtn.addActionListener(this);
		groundxy.add(lx);
		groundxy.add(tfx);
		groundxy.add(lz);
		groundxy.add(tfz);
		groundTransxy.add(lTransX);
		groundTransxy.add(tfTransX);
		groundTransxy.add(lTransZ);
		groundTransxy.add(tfTransZ);
		tfx.setFont(new Font("Arial", Font.PLAIN, 13)); //$NON-NLS-1$
		tfz.setFont(new Font("Arial", Font.PLAIN, 13)); //$NON-NLS-1$
		tfTransX.setFont(new Font("Arial", Font.PLAIN, 13)); //$NON-NLS-1$
		tfTransZ.setFont(new Font("Arial", Font.PLAIN, 13)); //$NON-NLS-1$
		h1.setFont(new Font("Serif", Font.PLAIN, 18)); //$NON-NLS-1$
		this.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e) {/* nothing */
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				// When the dialog loses window focus, it asks for focus back.
				ChangeSizeDialog.this.requestFocus();
			}
		});
		tfx.setPreferredSize(new Dimension(50, 22));
		tfz.setPreferredSize(new Dimension(50, 22));
		tfTransX.setPreferredSize(new Dimension(50, 22));
		tfTransZ.setPreferredSize(new Dimension(50, 22));
		setResizable(false);
		this.pack();
		if (this.location == null)
			setLocationByPlatform(true);
		else
			setLocation(location);
		// The spinners get their starting values before the change listeners are added, so these
		// setValue calls start no preview.
		tfx.setValue(DataPool.getMembraneModel().getSize().width);
		tfz.setValue(DataPool.getMembraneModel().getSize().height);
		tfTransX.setValue(0);
		tfTransZ.setValue(0);
		// Translation is turned off when there are neither molecules nor microdomains to move.
		if (DataPool.getMembraneModel().getAllMoleculesInMembrane().length < 1 && DataPool.getMembraneModel().countMicroDomains() < 1) {
			tfTransX.setEnabled(false);
			tfTransZ.setEnabled(false);
		}
		tfx.addChangeListener(this);
		tfz.addChangeListener(this);
		tfTransX.addChangeListener(this);
		tfTransZ.addChangeListener(this);
		setVisible(true);
		return out;
	}

	public Dimension getSpinnerValues() {
		Dimension size;
		try {
			// If reading or casting a spinner value throws, the method returns null instead of a
			// size.
			size = new Dimension(((Integer) (tfx.getValue())).intValue(), ((Integer) (tfz.getValue())).intValue());
		} catch (Exception e) {
			size = null;
		}
		return size;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okBtn) {
			// Only the Accept button sets APPROVE, and the return value is read after the modal
			// dialog is disposed.
			out = APPROVE;
			dispose();
		}
		if (e.getSource() == cancelBtn)
			dispose();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// All four spinners are read on each event, but only the branch for the spinner that
		// changed uses its values.
		int w = (int) ((Integer) tfx.getValue()), h = (int) ((Integer) tfz.getValue());
		int x = (int) ((Integer) tfTransX.getValue()), z = (int) ((Integer) tfTransZ.getValue());

		if (e.getSource() == tfx || e.getSource() == tfz) {
			// A size change sets the model size, applies the current axis and raster flags again,
			// and resets the camera through view mode 0.
			DataPool.getMembraneModel().setSize(new Dimension(w, h));
			engine.membraneview.getMembrane3D().setShowAxis(engine.membraneview.getMembrane3D().axisVisible);
			engine.membraneview.getMembrane3D().setShowRaster(engine.membraneview.getMembrane3D().rasterVisible);
			engine.membraneview.getMembrane3D().getCamera().setViewByMode(0, null);
		} else {
			Molecule_3D[] mols = DataPool.getMembraneModel().getAllMoleculesInMembrane();
			for (int i = 0; i < mols.length; i++) {
				// The position is always the snapshot plus the current offset, never the current
				// position plus it. For example, old (5, 2, -3) with x = 10 and z = 4 gives (15,
				// 2, 1), whatever earlier offsets were tried.
				mols[i].setPosition(new Point3f(oldPositions[i].x + x, oldPositions[i].y, oldPositions[i].z + z));
				mols[i].move();
			}
			// Microdomain shapes are 2D, so their y coordinate is moved by the membrane z offset.
			for (int i = 0; i < oldMDGeometries.length; i++) {
				// geometry 0: rectangle, 1: ellipse, otherwise polygon
				if (DataPool.getMembraneModel().getMicroDomain(i).geometry == 0) {
					Rectangle geo = (Rectangle) (oldMDGeometries[i]);
					DataPool.getMembraneModel().getMicroDomain(i).geoObject = new Rectangle(geo.x + x, geo.y + z, geo.width, geo.height);
				} else if (DataPool.getMembraneModel().getMicroDomain(i).geometry != 1) {
					Polygon poly = (Polygon) (oldMDGeometries[i]);
					Polygon newPoly = new Polygon();
					// New coordinate arrays are made so the snapshot polygon is never changed.
					// invalidate then clears the polygon's cached bounds after the direct writes
					// to its coordinate arrays.
					newPoly.xpoints = new int[poly.xpoints.length];
					newPoly.ypoints = new int[poly.ypoints.length];
					newPoly.npoints = poly.npoints;
					for (int j = 0; j < poly.xpoints.length; j++)
						newPoly.xpoints[j] = poly.xpoints[j] + x;
					for (int j = 0; j < poly.ypoints.length; j++)
						newPoly.ypoints[j] = poly.ypoints[j] + z;
					newPoly.invalidate();
					DataPool.getMembraneModel().getMicroDomain(i).geoObject = newPoly;
				} else {
					Ellipse2D.Double geo = (Ellipse2D.Double) oldMDGeometries[i];
					DataPool.getMembraneModel().getMicroDomain(i).geoObject = new Ellipse2D.Double(geo.x + x, geo.y + z, geo.width, geo.height);
				}
				// The domain's 3D shape is refreshed from the geoObject it was just given.
				DataPool.getMembraneModel().getMicroDomain(i).updateShape3D();
			}
		}
	}

	public void discardChanges() {
		// Size, camera, molecule positions and domain shapes are all set back from the snapshot
		// taken in the constructor.
		DataPool.getMembraneModel().setSize(oldSize);
		engine.membraneview.getMembrane3D().setShowAxis(engine.membraneview.getMembrane3D().axisVisible);
		engine.membraneview.getMembrane3D().setShowRaster(engine.membraneview.getMembrane3D().rasterVisible);
		engine.membraneview.getMembrane3D().getCamera().setViewByMode(0, null);
		Molecule_3D[] mols = DataPool.getMembraneModel().getAllMoleculesInMembrane();
		for (int i = 0; i < mols.length; i++) {
			mols[i].setPosition(oldPositions[i]);
			mols[i].move();
		}
		for (int i = 0; i < oldMDGeometries.length; i++) {
			DataPool.getMembraneModel().getMicroDomain(i).geoObject = oldMDGeometries[i];
			DataPool.getMembraneModel().getMicroDomain(i).updateShape3D();
		}
	}

	/**
	 * Finds every molecule that crosses the border at the current size. Returns false only when
	 * the user picks Cancel or closes the prompt.
	 */
	public boolean checkAfterwards() {
		// Each protein, extracellular lipid and intracellular lipid that the intersector finds
		// crossing the border at the model's current size is collected.
		MembraneModel model = DataPool.getMembraneModel();
		Vector<Protein_3D> prots = new Vector<Protein_3D>();
		Vector<Lipid_3D> lipsEC = new Vector<Lipid_3D>();
		Vector<Lipid_3D> lipsIC = new Vector<Lipid_3D>();
		for (int i = 0; i < model.getProteinCount(); i++) {
			Protein_3D mol = model.getProteinAt(i);
			if (engine.membraneview.getMembrane3D().intersector.intercects_Molecule_Border(mol, model.getSize()))
				prots.add(mol);
		}
		for (int i = 0; i < model.getLipidCountExtra(); i++) {
			Lipid_3D mol = model.getLipidAtExtra(i);
			if (engine.membraneview.getMembrane3D().intersector.intercects_Molecule_Border(mol, model.getSize()))
				lipsEC.add(mol);
		}
		for (int i = 0; i < model.getLipidCountIntra(); i++) {
			Lipid_3D mol = model.getLipidAtIntra(i);
			if (engine.membraneview.getMembrane3D().intersector.intercects_Molecule_Border(mol, model.getSize()))
				lipsIC.add(mol);
		}
		if (!prots.isEmpty() || !lipsEC.isEmpty() || !lipsIC.isEmpty()) {
			// The three custom options return their index: 0 for Remove, 1 (NO_OPTION) for Keep
			// and 2 (CANCEL_OPTION) for Cancel, while closing the prompt returns CLOSED_OPTION.
			int val = JOptionPane.showOptionDialog(null,
					"Some molecules will be placed outside the membrane!\nShould molecules outside the membrane bounds be removed?",
					"Reducing the membrane size", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[] { "Remove Outsiders", "Keep Outsiders", "Cancel" },
					null);
			if (val == JOptionPane.CANCEL_OPTION || val == JOptionPane.CLOSED_OPTION)
				return false;
			// Keep Outsiders marks the membrane as edited and leaves every molecule in place.
			if (val == JOptionPane.NO_OPTION) {
				DataPool.setMembraneHasBeenEditedAgain(true);
				if (DataPool.J3DSettings.enableFastTransitions)
					engine.membraneview.getMembrane3D().dockScreen(true);
				return true;
			}
		}
		// This removal path also runs when nothing crosses the border. The lists are then empty
		// and no molecule is removed, but the membrane is still marked as edited and the screen is
		// still docked.
		if (DataPool.J3DSettings.enableFastTransitions)
			engine.membraneview.getMembrane3D().dockScreen(false);
		// Molecules leave the 3D view before they are deleted from the model. With fast
		// transitions on, this happens between dockScreen(false) and dockScreen(true).
		if (!prots.isEmpty())
			engine.membraneview.getMembrane3D().removeMoleculesFrom3D(prots.toArray(new Protein_3D[0]));
		if (!lipsEC.isEmpty())
			engine.membraneview.getMembrane3D().removeMoleculesFrom3D(lipsEC.toArray(new Lipid_3D[0]));
		if (!lipsIC.isEmpty())
			engine.membraneview.getMembrane3D().removeMoleculesFrom3D(lipsIC.toArray(new Lipid_3D[0]));
		for (int i = 0; i < prots.size(); i++)
			model.deleteProtein(prots.get(i));
		for (int i = 0; i < lipsEC.size(); i++)
			model.deleteLipidExtra(lipsEC.get(i));
		for (int i = 0; i < lipsIC.size(); i++)
			model.deleteLipidIntra(lipsIC.get(i));
		DataPool.setMembraneHasBeenEditedAgain(true);
		if (DataPool.J3DSettings.enableFastTransitions)
			engine.membraneview.getMembrane3D().dockScreen(true);
		return true;
	}
}
