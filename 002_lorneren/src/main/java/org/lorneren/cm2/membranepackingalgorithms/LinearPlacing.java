/*
 * Fills the extracellular and then the intracellular layer of the membrane model with lipids laid
 * out in rows running west to east, each row lying further south (at larger z) than the one
 * before. fillWithLipids runs simpleMode unless hardcheck is set. simpleMode spaces lipids by
 * their XZ radii plus a gap of 2 and skips any that hit proteins or borders. hardMode builds
 * extracellular rows by nudging each lipid in steps of cor until it touches borders, proteins or
 * earlier lipids, using three vectors for the current row and the two rows before it, which are
 * shifted at the end of each row. Every lipid gets a Y rotation from getRandomNumber according to
 * modus, which the checkboxes set through itemStateChanged.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Point3f;

/**
 * This class provides an algorithm to fill the upper and lower side of the
 * membrane
 */
public class LinearPlacing extends MembranePackingAlgorithm implements ItemListener, ChangeListener {

	/**
	 * if set - the experimental hard mode is used instead of the simple mode
	 */
	private boolean hardcheck = false;
	/**
	 * Rotation
	 */
	private int modus = 0;

	/**
	 * Set by stopAlgorithm and read by simpleMode at the start of each row, so a row already being
	 * filled runs to its end before the method returns.
	 */
	boolean breake = false;

	/**
	 * chk1 to chk4 are the rotation choices, kept mutually exclusive by itemStateChanged; chk
	 * switches hardcheck and enables or greys slider1 and det.
	 */
	private JCheckBox chk, chk1, chk2, chk3, chk4;
	private JSlider slider1;
	private JLabel det;
	/**
	 * Step length for the nudging loops of the hard-mode helpers; stateChanged sets it to the
	 * slider value divided by 1000, e.g. 25 gives 0.025. Most loops stop after about 1000 steps,
	 * so at the default 0.01 a lipid moves at most about 10 units in one search.
	 */
	private float cor = 0.01f;

	/**
	 * Lipids placed in the row being built; the collision checks of setLeftRight and setFirstRow
	 * test only against these.
	 */
	Vector<Molecule> testLipsNew = new Vector<Molecule>();
	/**
	 * Lipids of the previous row and of the row before it; a new row is pushed south until it is
	 * clear of both.
	 */
	Vector<Molecule> testLipsOld = new Vector<Molecule>();
	Vector<Molecule> testLipsOldOld = new Vector<Molecule>();

	/**
	 * Construct Gui for choosing settings by user
	 */
	@Override
	public boolean buildAndShowGui() {
		// The panel holds one checkbox per rotation mode. Their order maps to modus 0 to 3 in
		// itemStateChanged.
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(new BoxLayout(mainpanel, BoxLayout.Y_AXIS));

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
		panel2.setBorder(BorderFactory.createEtchedBorder());
		JPanel panel3 = new JPanel();
		panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
		chk1 = new JCheckBox();
		chk1.addItemListener(this);
		// Selecting after the listener is attached runs itemStateChanged, which sets modus to 0.
		// On the first build chk2 to chk4 are still null at that moment, which the null test there
		// allows for.
		chk1.setSelected(true);
		panel3.add(chk1);
		panel3.add(new JLabel(
				"<html>Activate for rotating lipids along the Y-Axis in 1 degree steps<br> (1,2,3....360)</html>"));

		JPanel panel4 = new JPanel();
		panel4.setLayout(new BoxLayout(panel4, BoxLayout.X_AXIS));
		chk2 = new JCheckBox();
		chk2.addItemListener(this);
		chk2.setSelected(false);
		panel4.add(chk2);
		panel4.add(new JLabel(
				"<html>Activate for rotating lipids along the Y-Axis in 45 degree steps<br>(0,45,90...315,360</html>"));

		JPanel panel5 = new JPanel();
		panel5.setLayout(new BoxLayout(panel5, BoxLayout.X_AXIS));
		chk3 = new JCheckBox();
		chk3.addItemListener(this);
		chk3.setSelected(false);
		panel5.add(chk3);
		panel5.add(new JLabel(
				"<html>Activate for rotating lipids along the Y-Axis in 90 degree steps<br>(90,180,270,360)</html>"));

		JPanel panel6 = new JPanel();
		panel6.setLayout(new BoxLayout(panel6, BoxLayout.X_AXIS));
		chk4 = new JCheckBox();
		chk4.addItemListener(this);
		chk4.setSelected(false);
		panel6.add(chk4);
		panel6.add(new JLabel("Activate for no rotation"));

		panel2.add(panel3);
		panel2.add(panel4);
		panel2.add(panel5);
		panel2.add(panel6);

		mainpanel.add(panel2);

		// The result of popUpGUI is passed straight back to the caller.
		return MembranePackingAlgorithmGUI.popUpGUI(mainpanel, "LinearAlgorithm", "Choose settings for calculation");
	}

	/**
	 * Fill the Membrane according to users choice
	 */
	@Override
	public void fillWithLipids() {
		// hardcheck starts false, so simpleMode is used unless chk has been ticked.
		if (!hardcheck)
			simpleMode();
		else
			hardMode();
	}

	/**
	 * Fill both layers with lipids in linear way filling between the neighbours
	 */
	public void simpleMode() {
		// height holds the z at which the next row starts; rows keep being added while it is at
		// most the model height plus 4, so the last row may start slightly past the edge.
		MembraneModel model = DataPool.getMembraneModel();
		Dimension dim = model.getSize();
		int height = 0;
		if (hasMembraneAnyExtracellularLipids()) {
			Lipid oldLip = null;
			Lipid newLip;
			while (height <= dim.getHeight() + 4.0) {
				if (breake)
					return;
				// Each row starts from scratch; oldLip only links neighbours inside one row.
				oldLip = null;
				newLip = createNextExtracellularLipid();
				newLip.rotY(this.getRandomNumber(this.modus));
				// The first lipid of a row touches the west side at x = radius and sits 2 below
				// height plus its radius; e.g. height 0 and radius 5 give the centre (5, y, 7).
				newLip.setPosition(
						new Point3f(newLip.getMaxRadius_XZ(), newLip.getPosition().y, height + (newLip.getMaxRadius_XZ())
								+ 2));
				// A lipid that still overlaps the north or west border is walked off it in fixed
				// steps of 0.01, independent of cor.
				if (intersectsBorders(newLip)) {
					if (intersectsBorderNorth(newLip)) {
						while (intersectsBorderNorth(newLip)) {
							Point3f p = new Point3f(newLip.getPosition());
							p.z += 0.01f;
							newLip.setPosition(p);
						}
					}
					if (intersectsBorderWest(newLip)) {
						while (intersectsBorderWest(newLip)) {
							Point3f p = new Point3f(newLip.getPosition());
							p.x += 0.01f;
							newLip.setPosition(p);
						}
					}
				}
				// The row ends with the first candidate that touches the east border; that
				// candidate is never added. A candidate that hits a protein or border is skipped,
				// but still serves as the reference for the next position, so the spacing of the
				// row is kept.
				while (!intersectsBorderEast(newLip)) {
					if (!intersectsWithProteins(newLip) && !intersectsBorders(newLip)) {
						try {
							 this.addExtracellularLipid(newLip);
						} catch (IllegalOperationException e) {
							// A rejected add is only printed; the row continues with the next
							// lipid.
							e.printStackTrace();
						}
					}
					oldLip = newLip;
					newLip = createNextExtracellularLipid();
					newLip.rotY(this.getRandomNumber(this.modus));
					// Copying the previous lipid's point keeps its y and z, so every lipid in a
					// row shares the same depth and z.
					Point3f p1 = new Point3f(oldLip.getPosition());
					// Centres are spaced by both radii plus 2, leaving a gap of 2 in the XZ plane;
					// e.g. previous x 5 with radius 5 and a new radius of 4 give x = 5 + 5 + 4 + 2
					// = 16.
					p1.x = p1.x + (oldLip.getMaxRadius_XZ()) + newLip.getMaxRadius_XZ() + 2;
					newLip.setPosition(p1);
				}
				// The next row starts at the south edge of this one: the row's centre z plus the
				// radius of the last created lipid, truncated to int (its lipids lie 2 further on).
				height = (int) (newLip.getPosition().z + newLip.getMaxRadius_XZ());
			}
		}
		// The intracellular layer is filled the same way from the north edge again. Only the order
		// of positioning and rotating each lipid differs from the extracellular pass.
		height = 0;
		if (hasMembraneAnyIntracellularLipids()) {
			Lipid oldLip = null;
			Lipid newLip;
			while (height <= dim.getHeight() + 4.0) {
				if (breake)
					return;
				oldLip = null;
				newLip = createNextIntracellularLipid();
				newLip.setPosition(
						new Point3f(newLip.getMaxRadius_XZ(), newLip.getPosition().y, height + (newLip.getMaxRadius_XZ())
								+ 2));
				newLip.rotY(this.getRandomNumber(this.modus));
				if (intersectsBorders(newLip)) {
					if (intersectsBorderNorth(newLip)) {
						while (intersectsBorderNorth(newLip)) {
							Point3f p = new Point3f(newLip.getPosition());
							p.z += 0.01f;
							newLip.setPosition(p);
						}
					}
					if (intersectsBorderWest(newLip)) {
						while (intersectsBorderWest(newLip)) {
							Point3f p = new Point3f(newLip.getPosition());
							p.x += 0.01f;
							newLip.setPosition(p);
						}
					}
				}
				while (!intersectsBorderEast(newLip)) {
					if (!intersectsWithProteins(newLip) && !intersectsBorders(newLip)) {
						try {
							 this.addIntracellularLipid(newLip);
						} catch (IllegalOperationException e) {
							e.printStackTrace();
						}
					}
					oldLip = newLip;
					newLip = createNextIntracellularLipid();
					Point3f p1 = new Point3f(oldLip.getPosition());
					p1.x = p1.x + (oldLip.getMaxRadius_XZ()) + newLip.getMaxRadius_XZ() + 2;
					newLip.setPosition(p1);
					newLip.rotY(this.getRandomNumber(this.modus));
				}
				// The next row starts at the last created lipid's z plus its radius, truncated;
				// e.g. z 7.0 and radius 5 give 12.
				height = (int) (newLip.getPosition().z + newLip.getMaxRadius_XZ());
			}
		}
	}

	/**
	 * DO NOT USE - STILL IN DEVELOPMENT
	 */
	@Deprecated
	public void hardMode() {
		MembraneModel model = DataPool.getMembraneModel();
		Dimension dim = model.getSize();
		// The first row is built against the north border in the extracellular layer (mode 0); it
		// fills testLipsOld for the rows that follow.
		this.setFirstRow(0);
		// The step is the XZ radius of the first lipid in the previous row, re-read after each row
		// because createRow replaces testLipsOld. The compound assignment truncates to int, e.g. 5
		// + 4.7 gives 9. Vector.firstElement throws on an empty vector, so the previous row must
		// hold at least one lipid.
		for (int height = 5; height <= dim.height; height += testLipsOld.firstElement().getMaxRadius_XZ())
			createRow(height, 0);
	}

	/**
	 * Places the first lipid of a row and returns the next lipid positioned beside it
	 */
	public Lipid slowFirstElement(Lipid newLip, int mode) {
		// A lipid overlapping the west border is stepped east until free. Otherwise it is stepped
		// west until it touches, then moved back one step, so it ends within one cor of the
		// border, at most about 1000 steps either way.
		if (intersectsBorderWest(newLip)) {
			int d = 0;
			while (intersectsBorderWest(newLip)) {
				d++;
				Point3f p = new Point3f(newLip.getPosition());
				p.x += cor;
				newLip.setPosition(new Point3f(p));
				if (d > 1000)
					break;
			}
		} else {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.x -= cor;
				newLip.setPosition(new Point3f(p));
				if (intersectsBorderWest(newLip)) {
					Point3f pp = new Point3f(newLip.getPosition());
					pp.x += cor;
					newLip.setPosition(new Point3f(pp));
					break;
				}
				d++;
			} while (d <= 1000);
		}
		// Vertical placement against anything intersects reports. A free lipid is stepped north
		// (smaller z) until contact and then back one step, while a blocked one is stepped south
		// until free.
		if (!intersects(newLip)) {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.z -= cor;
				newLip.setPosition(new Point3f(p));
				if (intersects(newLip)) {
					Point3f pp = new Point3f(newLip.getPosition());
					pp.z += cor;
					newLip.setPosition(new Point3f(pp));
					break;
				}
				d++;
			} while (d <= 1000);
		} else {
			if (intersects(newLip)) {
				int d = 0;
				while (intersects(newLip)) {
					d++;
					Point3f p = new Point3f(newLip.getPosition());
					p.z += cor;
					newLip.setPosition(new Point3f(p));
					if (d > 1000)
						break;
				}
			}
		}
		// A lipid still overlapping after both searches is only reported and not added; in either
		// case its position still seeds the next lipid.
		if (intersects(newLip) || intersectsBorders(newLip)) {
			System.out.println("INTERSECTS FIRST LIPID IN ROW");
			System.out.println("border" + intersectsBorderWest(newLip));
			System.out.println("lip oben" + intersectsMoleculeWithMolecules(newLip, this.testLipsOld));
			System.out.println("lip ganz oben" + intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld));
		} else if (mode == 0)
			try {
				addExtracellularLipid(newLip);
				this.testLipsNew.add(newLip);
			} catch (IllegalOperationException e1) {
				e1.printStackTrace();
			}
		else
			try {
				addIntracellularLipid(newLip);
				this.testLipsNew.add(newLip);
			} catch (IllegalOperationException e) {
				e.printStackTrace();
			}
		// The returned lipid is centred one radius east of this one, with the same y and z, so it
		// overlaps at first and the row loop pushes it clear.
		Point3f ppp = new Point3f(newLip.getPosition());
		ppp.x += newLip.getMaxRadius_XZ();
		if (mode == 0)
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		newLip.setPosition(new Point3f(ppp));
		System.out.println(newLip.getPosition());
		return newLip;
	}

	/**
	 * Creates a row at the given height, moving each lipid step by step
	 */
	public void slowRow(int height, int mode) {
		// Same row loop as createRow, but it positions each lipid with slowLeftRight, slowUpDown
		// and slowProt, and it leaves the three row vectors as they are at the end.
		System.out.println("begin");
		Lipid newLip;
		if (mode == 0)
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		newLip.setPosition(
				new Point3f(newLip.getMaxRadius_XZ(), newLip.getYTranslation(), newLip.getMaxRadius_XZ() + height));

		Lipid l = slowFirstElement(newLip, mode);

		l.rotY(this.getRandomNumber(this.modus));
		// Counts lipids for the trace output only; it starts at 2 because slowFirstElement has
		// already handled the first one.
		int testCOunt = 2;
		while (!intersectsBorderEast(l)) {
			System.out.println("...............Lip Number : " + testCOunt + " ............");
			testCOunt++;
			System.out.println("leftrigth");
			// The three moves run in a fixed order, and each later move may undo part of an
			// earlier one; only the final state decides whether the lipid is added.
			slowLeftRight(l);
			if ((l.getPosition().x < 0) || (l.getPosition().y < 0) || (l.getPosition().z < 0))
				System.out.println(l.getPosition());
			System.out.println("updown");
			slowUpDown(l);
			if ((l.getPosition().x < 0) || (l.getPosition().y < 0) || (l.getPosition().z < 0))
				System.out.println(l.getPosition());
			System.out.println("prot");
			slowProt(l);
			if ((l.getPosition().x < 0) || (l.getPosition().y < 0) || (l.getPosition().z < 0))
				System.out.println(l.getPosition());
			// A lipid is added only if it is clear of everything intersects checks and of all
			// borders; otherwise the reasons are printed and the lipid is dropped.
			if (!intersects(l) && !intersectsBorders(l)) {
				try {
					if (mode == 0) {
						addExtracellularLipid(l);
						this.testLipsNew.add(l);
					} else {
						addIntracellularLipid(l);
						this.testLipsNew.add(l);
					}
				} catch (IllegalOperationException e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("INTERSECTS");
				System.out.println("prot " + intersectsWithProteins(l));
				System.out.println("oben " + intersectsMoleculeWithMolecules(l, this.testLipsOld));
				System.out.println("links " + intersectsMoleculeWithMolecules(l, this.testLipsNew));
				System.out.println("borders " + intersectsBorders(l));
				System.out.println("old old " + intersectsMoleculeWithMolecules(l, this.testLipsOldOld));
			}
			// The next lipid starts one radius east of the current one, whether or not the current
			// one was added.
			Point3f pp = new Point3f(l.getPosition());
			pp.x += l.getMaxRadius_XZ();
			if (mode == 0)
				l = createNextExtracellularLipid();
			else
				l = createNextIntracellularLipid();
			l.setPosition(new Point3f(pp));
			l.rotY(this.getRandomNumber(this.modus));
			if ((l.getPosition().x < 0) || (l.getPosition().y < 0) || (l.getPosition().z < 0))
				System.out.println(l.getPosition());
		}
	}

	/**
	 * An overlapping lipid moves diagonally south-east by cor in x and z until it is free. A free
	 * one moves west until it hits something or the west border, then steps back once, so it ends
	 * just clear of its west neighbour.
	 */
	public void slowLeftRight(Lipid newLip) {
		if (this.intersects(newLip)) {
			int d = 0;
			do {
				if (this.intersects(newLip) == false)
					return;
				Point3f p = new Point3f(newLip.getPosition());
				p.x += cor;
				p.z += cor;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					return;
			} while (true);
		} else {
			int d = 0;
			do {

				if (this.intersects(newLip) || this.intersectsBorderWest(newLip)) {
					Point3f p = new Point3f(newLip.getPosition());
					p.x += cor;
					newLip.setPosition(new Point3f(p));
					return;
				} else {
					Point3f p = new Point3f(newLip.getPosition());
					p.x -= cor;
					newLip.setPosition(new Point3f(p));
					d++;
				}
			} while (d <= 1000);
		}
	}

	/**
	 * Like slowLeftRight, but a free lipid is slid north instead of west until contact, then moved
	 * back one step.
	 */
	public void slowUpDown(Lipid newLip) {
		if (this.intersects(newLip)) {
			int d = 0;
			do {
				if (this.intersects(newLip) == false)
					return;
				Point3f p = new Point3f(newLip.getPosition());
				p.x += cor;
				p.z += cor;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					return;
			} while (true);
		} else if (!this.intersects(newLip)) {
			int d = 0;
			do {
				if (this.intersects(newLip)) {
					Point3f p = new Point3f(newLip.getPosition());
					p.z += cor;
					newLip.setPosition(new Point3f(p));
					return;
				} else {
					Point3f p = new Point3f(newLip.getPosition());
					p.z -= cor;
					newLip.setPosition(new Point3f(p));
					d++;
				}
			} while (d <= 1000);
		}
	}

	/**
	 * Against proteins it first jumps east in whole units until free (so it may end up to 1 unit
	 * past the protein). It then creeps back west by cor until it touches again and steps back
	 * once. Finally, if anything else overlaps, it moves south by cor until free.
	 */
	public void slowProt(Lipid newLip) {
		if (intersectsWithProteins(newLip)) {
			int d = 0;
			do {
				System.out.println("prot1");
				if (!intersectsWithProteins(newLip))
					break;
				Point3f p = new Point3f(newLip.getPosition());
				p.x += 1;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					break;
			} while (true);
			d = 0;
			do {
				System.out.println("prot2");
				if (intersectsWithProteins(newLip)) {
					Point3f p = new Point3f(newLip.getPosition());
					p.x += cor;
					newLip.setPosition(new Point3f(p));
					break;
				} else {
					Point3f p = new Point3f(newLip.getPosition());
					p.x -= cor;
					newLip.setPosition(new Point3f(p));
					d++;
				}
			} while (d <= 1000);
		}
		if (intersects(newLip)) {
			int d = 0;
			do {
				System.out.println("prot 3");
				if (!intersects(newLip))
					return;
				Point3f p = new Point3f(newLip.getPosition());
				p.z += cor;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					return;
			} while (true);
		}
	}

	/**
	 * Works like slowLeftRight but tests only the current row, testLipsNew, and moves only along
	 * x. The previous rows and proteins are left to setUpProtein.
	 */
	public void setLeftRight(Lipid newLip) {
		if (intersectsMoleculeWithMolecules(newLip, this.testLipsNew)) {
			int d = 0;
			do {
				if (!intersectsMoleculeWithMolecules(newLip, this.testLipsNew))
					return;
				Point3f p = new Point3f(newLip.getPosition());
				p.x += cor;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					return;
			} while (true);
		} else {
			int d = 0;
			do {

				if (intersectsMoleculeWithMolecules(newLip, this.testLipsNew) || intersectsBorderWest(newLip)) {
					Point3f p = new Point3f(newLip.getPosition());
					p.x += cor;
					newLip.setPosition(new Point3f(p));
					return;
				} else {
					Point3f p = new Point3f(newLip.getPosition());
					p.x -= cor;
					newLip.setPosition(new Point3f(p));
					d++;
				}
			} while (d <= 1000);
		}
	}

	/**
	 * Vertical fit against the two previous rows. An overlapping lipid moves south until clear of
	 * both. One clear of them and of proteins moves north until intersects reports contact, then
	 * steps back once.
	 */
	public void setUpNeighbor(Lipid newLip) {
		if (intersectsMoleculeWithMolecules(newLip, this.testLipsOld) ||
				intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld)) {
			int d = 0;
			do {
				if (!intersectsMoleculeWithMolecules(newLip, this.testLipsOld) &&
						!intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld))
					return;
				Point3f p = new Point3f(newLip.getPosition());
				p.z += cor;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					return;
			} while (true);
		} else if (!intersectsMoleculeWithMolecules(newLip, this.testLipsOld) &&
				!intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld) &&
				!intersectsWithProteins(newLip)) {
			int d = 0;
			do {
				if (intersects(newLip)) {
					Point3f p = new Point3f(newLip.getPosition());
					p.z += cor;
					newLip.setPosition(new Point3f(p));
					return;
				} else {
					Point3f p = new Point3f(newLip.getPosition());
					p.z -= cor;
					newLip.setPosition(new Point3f(p));
					++d;
				}
			} while (d <= 1000);
		}
	}

	/**
	 * If the lipid intersects a protein, shift it along the x axis until it is free; then push it
	 * away from the previous rows
	 *
	 * @return true if the lipid intersected a protein and has been shifted
	 */
	public boolean setUpProtein(Lipid newLip) {
		boolean test = false;
		if (intersectsWithProteins(newLip)) {
			int d = 0;
			// The coarse pass moves 1 unit per step, at most 1001 steps, so it clears large
			// proteins quickly. The fine pass then pulls the lipid back west to within one cor of
			// the protein.
			while (intersectsWithProteins(newLip)) {
				Point3f p = new Point3f(newLip.getPosition());
				p.x += 1;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					break;
			}
			d = 0;
			do {
				if (intersectsWithProteins(newLip)) {
					Point3f p = new Point3f(newLip.getPosition());
					p.x += cor;
					newLip.setPosition(new Point3f(p));
					break;
				} else {
					Point3f p = new Point3f(newLip.getPosition());
					p.x -= cor;
					newLip.setPosition(new Point3f(p));
					d++;
				}
			} while (d <= 1000);
			test = true;
		}
		// This runs whether or not a protein was hit, so the return value tells only about the
		// protein shift.
		if (intersectsMoleculeWithMolecules(newLip, this.testLipsOld) ||
				intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld)) {
			int d = 0;
			do {
				if (!intersectsMoleculeWithMolecules(newLip, this.testLipsOld) &&
						!intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld))
					return test;
				Point3f p = new Point3f(newLip.getPosition());
				p.z += cor;
				newLip.setPosition(new Point3f(p));
				d++;
				if (d > 1000)
					return test;
			} while (true);
		}
		return test;
	}

	/**
	 * Places the first lipid of a row next to the previous rows
	 *
	 * @param newLip
	 *            Lipid to place
	 * @param mode
	 *            0 for the extracellular layer, otherwise the intracellular layer
	 * @return next lipid, positioned beside the placed one
	 */
	public Lipid setFirstElementInRow(Lipid newLip, int mode) {
		// Same west-border search as slowFirstElement: step east off the border, or west until
		// touching and back one step.
		if ((intersectsBorderWest(newLip))) {
			int d = 0;
			do {

				if (!intersectsBorderWest(newLip))
					break;
				Point3f p = new Point3f(newLip.getPosition());
				p.x += cor;
				newLip.setPosition(new Point3f(p));
				d++;
			} while (d <= 1000);
		} else {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.x -= cor;
				newLip.setPosition(new Point3f(p));
				if (intersectsBorderWest(newLip)) {
					Point3f pp = new Point3f(newLip.getPosition());
					pp.x += cor;
					newLip.setPosition(new Point3f(pp));
					break;
				}
				d++;
			} while (d <= 1000);
		}
		// Unlike slowFirstElement, the vertical search here tests only the two previous rows, not
		// proteins or the current row.
		if (!intersectsMoleculeWithMolecules(newLip, this.testLipsOld) &&
				!intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld)) {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.z -= cor;
				newLip.setPosition(new Point3f(p));
				if (intersectsMoleculeWithMolecules(newLip, this.testLipsOld) ||
						intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld)) {
					Point3f pp = new Point3f(newLip.getPosition());
					pp.z += cor;
					newLip.setPosition(new Point3f(pp));
					break;
				}
				d++;
			} while (d <= 1000);
		} else {
			if (intersectsMoleculeWithMolecules(newLip, this.testLipsOld) ||
					intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld)) {
				int d = 0;
				do {
					if (!intersectsMoleculeWithMolecules(newLip, this.testLipsOld) &&
							!intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld))
						break;
					Point3f p = new Point3f(newLip.getPosition());
					p.z += cor;
					newLip.setPosition(new Point3f(p));
					d++;
				} while (d <= 1000);
			}
		}
		// The final check uses intersects and all borders, so a lipid that passed the row checks
		// can still be rejected here and is then only reported.
		if (intersects(newLip) || intersectsBorders(newLip)) {
			System.out.println("INTERSECTS FIRST LIPID IN ROW");
			System.out.println("border" + intersectsBorderWest(newLip));
			System.out.println("lip oben" + intersectsMoleculeWithMolecules(newLip, this.testLipsOld));
			System.out.println("lip ganz oben" + intersectsMoleculeWithMolecules(newLip, this.testLipsOldOld));
		} else if (mode == 0)
			try {
				addExtracellularLipid(newLip);
				this.testLipsNew.add(newLip);
			} catch (IllegalOperationException e1) {
				e1.printStackTrace();
			}
		else
			try {
				addIntracellularLipid(newLip);
				this.testLipsNew.add(newLip);
			} catch (IllegalOperationException e) {
				e.printStackTrace();
			}
		// The next lipid is centred one radius east of this one and keeps its y and z.
		Point3f ppp = new Point3f(newLip.getPosition());
		ppp.x += newLip.getMaxRadius_XZ();
		if (mode == 0)
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		newLip.setPosition(new Point3f(ppp));
		return newLip;
	}

	/**
	 * Create the first row along the north border
	 *
	 * @param mode
	 *            0 for the extracellular layer, otherwise the intracellular layer
	 */
	public void setFirstRow(int mode) {
		Lipid oldLip = null;
		Lipid newLip;
		if (mode == 0)
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		// The first lipid starts at its radius from both the west and the north edges, at the
		// layer's Y translation.
		newLip.setPosition(
				new Point3f(newLip.getMaxRadius_XZ(), newLip.getYTranslation(), newLip.getMaxRadius_XZ()));
		newLip.rotY(this.getRandomNumber(this.modus));

		// Fits the lipid to the west border: slide west until touching and back one step, or step
		// east until free, within about 1000 steps.
		if (!intersectsBorderWest(newLip)) {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.x -= cor;
				newLip.setPosition(new Point3f(p));
				if (intersectsBorderWest(newLip)) {
					Point3f pp = new Point3f(newLip.getPosition());
					pp.x += cor;
					newLip.setPosition(new Point3f(pp));
					break;
				}
				d++;
			} while (d <= 1000);
		} else {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.x += cor;
				newLip.setPosition(new Point3f(p));
				d++;
			} while (intersectsBorderWest(newLip) && d <= 1000);
		}

		// The same fit against the north border, moving in z.
		if (!intersectsBorderNorth(newLip)) {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.z -= cor;
				newLip.setPosition(new Point3f(p));

				if (intersectsBorderNorth(newLip)) {
					Point3f pp = new Point3f(newLip.getPosition());
					pp.z += cor;
					newLip.setPosition(new Point3f(pp));
					break;
				}
				d++;
			} while (d <= 1000);
		} else {
			int d = 0;
			do {
				Point3f p = new Point3f(newLip.getPosition());
				p.z += cor;
				newLip.setPosition(new Point3f(p));
				d++;
			} while (intersectsBorderNorth(newLip) && d <= 1000);
		}

		// A lipid that intersects anything is not added; the later lookup by PDB code still takes
		// place.
		if (intersects(newLip));
		else if (mode == 0)
			try {
				addExtracellularLipid(newLip);
				this.testLipsNew.add(newLip);
			} catch (IllegalOperationException e1) {
				e1.printStackTrace();
			}
		else
			try {
				addIntracellularLipid(newLip);
				this.testLipsNew.add(newLip);
			} catch (IllegalOperationException e) {
				e.printStackTrace();
			}
		// The lipid the layer returns for the original molecule's PDB code takes this lipid's
		// position and a copy of its rotation matrix, and then serves as the west neighbour for
		// spacing.
		if (mode == 0)
			oldLip = getExtracellularLipidByPDBCode(newLip.getOriginalMolecule().getPDBcode());
		else
			oldLip = getIntracellularLipidByPDBCode(newLip.getOriginalMolecule().getPDBcode());
		oldLip.setPosition(new Point3f(newLip.getPosition()));
		oldLip.setRotationMatrix(Cm2_Toolkit.copyMatrix(newLip.getRotationMatrix()));
		if (mode == 0)
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		Point3f oP = new Point3f(oldLip.getPosition());
		// The second lipid gets an absolute x of the sum of both radii, its own Y translation and
		// z equal to its radius, i.e. it starts touching the north edge.
		oP.x = newLip.getMaxRadius_XZ() + oldLip.getMaxRadius_XZ();
		oP.y = newLip.getYTranslation();
		oP.z = newLip.getMaxRadius_XZ();
		newLip.setPosition(new Point3f(oP));
		newLip.rotY(this.getRandomNumber(this.modus));
		// Each lipid in the first row is fitted in turn: along x against the lipids already in the
		// row, along z against the north border, then clear of proteins and previous rows through
		// setUpProtein.
		while (!intersectsBorderEast(newLip)) {
			if (intersectsMoleculeWithMolecules(newLip, this.testLipsNew)) {
				int d = 0;
				do {
					d++;
					if (d > 1000)
						break;
					Point3f p = new Point3f(newLip.getPosition());
					p.x += cor;
					newLip.setPosition(new Point3f(p));
				} while (intersectsMoleculeWithMolecules(newLip, this.testLipsNew));
			} else {
				int d = 0;
				do {
					if (intersectsMoleculeWithMolecules(newLip, this.testLipsNew)) {
						Point3f pp = new Point3f(newLip.getPosition());
						pp.x += cor;
						newLip.setPosition(new Point3f(pp));
						break;
					} else {
						Point3f p = new Point3f(newLip.getPosition());
						p.x -= cor;
						newLip.setPosition(new Point3f(p));
						d++;
					}
				} while (d < 1000);
			}
			if (intersectsBorderNorth(newLip)) {
				int d = 0;
				do {
					d++;
					if (d > 1000)
						break;
					Point3f p = new Point3f(newLip.getPosition());
					p.z += cor;
					newLip.setPosition(new Point3f(p));
				} while (intersectsBorderNorth(newLip));
			} else {
				int d = 0;
				do {
					d++;
					Point3f p = new Point3f(newLip.getPosition());
					p.z -= cor;
					newLip.setPosition(new Point3f(p));
					if (intersectsBorderNorth(newLip)) {
						Point3f pp = new Point3f(newLip.getPosition());
						pp.z += cor;
						newLip.setPosition(new Point3f(pp));
						break;
					}
				} while (d < 1000);
			}
			setUpProtein(newLip);
			if (mode == 0)
				try {
					addExtracellularLipid(newLip);
					this.testLipsNew.add(newLip);
				} catch (IllegalOperationException e1) {
					e1.printStackTrace();
				}
			else
				try {
					addIntracellularLipid(newLip);
					this.testLipsNew.add(newLip);
				} catch (IllegalOperationException e) {
					e.printStackTrace();
				}
			if (mode == 0)
				oldLip = getExtracellularLipidByPDBCode(newLip.getOriginalMolecule().getPDBcode());
			else
				oldLip = getIntracellularLipidByPDBCode(newLip.getOriginalMolecule().getPDBcode());
			oldLip.setPosition(new Point3f(newLip.getPosition()));
			oldLip.setRotationMatrix(Cm2_Toolkit.copyMatrix(newLip.getRotationMatrix()));
			if (mode == 0)
				newLip = createNextExtracellularLipid();
			else
				newLip = createNextIntracellularLipid();
			// Later lipids start one new-lipid radius east of the previous centre and keep its y
			// and z; the x fit then pulls them against their west neighbour.
			Point3f oPP = new Point3f(oldLip.getPosition());
			oPP.x = newLip.getMaxRadius_XZ() + oldLip.getPosition().x;
			newLip.setPosition(new Point3f(oPP));
			newLip.rotY(this.getRandomNumber(this.modus));
		}
		// The finished first row becomes the previous row; testLipsOldOld is not changed here.
		this.testLipsOld = (Vector<Molecule>) this.testLipsNew.clone();
		this.testLipsNew.clear();
	}

	/**
	 * Create a new Row at given Height
	 *
	 * @param height
	 *            Height of the row
	 * @param mode
	 *            0 for the extracellular layer, otherwise the intracellular layer
	 */
	public void createRow(int height, int mode) {
		Lipid newLip;
		if (mode == 0)
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		// The row's first lipid starts at its radius from the west edge and height plus its radius
		// in z; slowFirstElement then places it and returns the next one.
		newLip.setPosition(
				new Point3f(newLip.getMaxRadius_XZ(), newLip.getYTranslation(), newLip.getMaxRadius_XZ() + height));
		Lipid l = slowFirstElement(newLip, mode);

		l.rotY(this.getRandomNumber(this.modus));
		int testCOunt = 2;
		while (!intersectsBorderEast(l)) {
			testCOunt++;
			System.out.println("prot");
			// setUpProtein moves the lipid east clear of proteins and south clear of the two
			// previous rows. setLeftRight then pulls it west against the current row.
			setUpProtein(l);
			if ((l.getPosition().x < 0) || (l.getPosition().y < 0) || (l.getPosition().z < 0))
				System.out.println(l.getPosition());
			System.out.println("updown");
			if ((l.getPosition().x < 0) || (l.getPosition().y < 0) || (l.getPosition().z < 0))
				System.out.println(l.getPosition());
			System.out.println("leftrigth");
			setLeftRight(l);
			if ((l.getPosition().x < 0) || (l.getPosition().y < 0) || (l.getPosition().z < 0)) {
			}
			// Only a lipid clear of everything and of all borders is added; otherwise it is
			// reported and dropped, and the row goes on.
			if (!intersects(l) && !intersectsBorders(l)) {
				try {
					if (mode == 0) {
						addExtracellularLipid(l);
						this.testLipsNew.add(l);
					} else {
						addIntracellularLipid(l);
						this.testLipsNew.add(l);
					}
				} catch (IllegalOperationException e) {
					e.printStackTrace();
				}
			} else {
				System.out.println("INTERSECTS");
				System.out.println("prot " + intersectsWithProteins(l));
				System.out.println("oben " + intersectsMoleculeWithMolecules(l, this.testLipsOld));
				System.out.println("links " + intersectsMoleculeWithMolecules(l, this.testLipsNew));
				System.out.println("borders " + intersectsBorders(l));
				System.out.println("old old " + intersectsMoleculeWithMolecules(l, this.testLipsOldOld));
			}
			System.out.println(l.getPosition().z);
			Point3f pp = new Point3f(l.getPosition());
			pp.x += l.getMaxRadius_XZ();
			if (mode == 0)
				l = createNextExtracellularLipid();
			else
				l = createNextIntracellularLipid();
			l.setPosition(new Point3f(pp));
			l.rotY(this.getRandomNumber(this.modus));
		}
		// The rows shift in this order so that testLipsOldOld gets the old previous row before
		// testLipsOld is overwritten. After the shift, testLipsNew starts empty for the next row.
		this.testLipsOldOld = (Vector<Molecule>) this.testLipsOld.clone();
		this.testLipsOld = (Vector<Molecule>) this.testLipsNew.clone();
		this.testLipsNew.clear();
	}

	/**
	 * Internal function translates the choice of the user again to a rotation value (dependent on
	 * the selected check
	 *
	 * @param mode
	 *            Mode selected by user
	 * @return calculated rotation
	 */
	public int getRandomNumber(int mode) {
		// modus 0 draws a whole angle from 0 to 359. Mode 1 draws one of eight multiples of 45,
		// e.g. a draw of 3 gives 135 and 0 gives 0. Mode 2 gives one of 0, 90, 180 and 270. Mode
		// 3, like any other value, gives 0.
		int r = 0;
		if (mode == 0)
			r = this.random.nextInt(360);
		else if (mode == 1) {
			int r2 = this.random.nextInt(8);
			if (r2 == 1)
				r = 45;
			else if (r2 == 2)
				r = 90;
			else if (r2 == 3)
				r = 135;
			else if (r2 == 4)
				r = 180;
			else if (r2 == 5)
				r = 225;
			else if (r2 == 6)
				r = 270;
			else if (r2 == 7)
				r = 315;
		} else if (mode == 2) {
			int r3 = this.random.nextInt(4);
			if (r3 == 1)
				r = 90;
			else if (r3 == 2)
				r = 180;
			else if (r3 == 3)
				r = 270;
		} else if (mode == 3)
			r = 0;
		return r;
	}

	@Override
	public String getFullInformation() {
		String s = "<html>This algorithm orders the lipids in <br>a linear way. Which means that one lipid ist<br>placed beneath the next one on a ~line~</html>";
		return "<html>This algorithm orders the lipids in <br>a linear way. Which means that one lipid ist<br>placed beneath the next one on a ~line~</html>";
	}

	@Override
	public String getName() {
		return "Linear Algorithm";
	}

	@Override
	public String getShortInformation() {
		return "Sorts Lipids linear in rows (Version 1.01)";
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		// The sources are compared with equals, so a null checkbox field simply never matches.
		if(arg0.getSource().equals(chk)) {
			if(chk.isSelected()){
				this.hardcheck=chk.isSelected();
				this.slider1.setEnabled(true);
				this.det.setForeground(Color.BLACK);
			}
			else{
				this.hardcheck=chk.isSelected();
				this.slider1.setEnabled(false);
				this.det.setForeground(Color.GRAY);
			}
		}
		else if(arg0.getSource().equals(chk1)) {
			// Selecting one rotation box clears the other three and sets modus to its index. Each
			// setSelected(false) fires a nested event, which changes nothing because its box is no
			// longer selected.
			if(chk1.isSelected()){
				if(chk2!=null && chk3!=null){
					this.chk2.setSelected(false);
					this.chk3.setSelected(false);
					this.chk4.setSelected(false);
				}
				this.modus=0;
			}
		}
		else if(arg0.getSource().equals(chk2)) {
			if(chk2.isSelected()){
				this.chk1.setSelected(false);
				this.chk3.setSelected(false);
				this.chk4.setSelected(false);
				this.modus=1;
			}
		}
		else if(arg0.getSource().equals(chk3)) {
			if(chk3.isSelected()){
				this.chk1.setSelected(false);
				this.chk2.setSelected(false);
				this.chk4.setSelected(false);
				this.modus=2;
			}
		}
		else if(arg0.getSource().equals(chk4)) {
			if(chk4.isSelected()){
				this.chk1.setSelected(false);
				this.chk2.setSelected(false);
				this.chk3.setSelected(false);
				this.modus=3;
			}
		}
		// If the user clears the selected box, none is left, so chk1 is selected again and modus
		// reset to 0. Exactly one rotation mode stays chosen.
		if (chk1.isSelected()==false && chk2.isSelected()==false && chk3.isSelected()==false && chk4.isSelected()==false){
			chk1.setSelected(true);
			modus=0;
		}
	}

	@Override
	public void stateChanged(ChangeEvent arg0) {
		// A slider value of 0 would give a step of zero, which would leave every nudging loop
		// standing still, so 0.001 is used instead; e.g. a value of 50 gives 0.05.
		if(arg0.getSource().equals(slider1))
			if(slider1.getValue()==0)
				cor=0.001f;
			else cor=(float)slider1.getValue()/1000f;
	}

	@Override
	public String getStringRepresentationOfSetupParameters() {
		// Reports only the rotation mode, e.g. "rotation: 2" for the 90 degree steps.
		return "rotation: " + modus;
	}

	@Override
	public void stopAlgorithm() {
		// simpleMode sees the flag at the start of its next row and returns.
		breake = true;
	}

	@Override
	public boolean supportsAbsoluteValues() {
		return false;
	}

	@Override
	public boolean supportsMicrodomains() {
		return false;
	}

	@Override
	public boolean overrideExistingLipids() {
		return true;
	}

	@Override
	public Component getRuntimeControlPanel() {
		return null;
	}

}
