/*
 * Runs a simulated-annealing refinement of an existing membrane at atom level, moving whole lipids
 * or single atoms and keeping or undoing each move by energy. buildAndShowGui loads the relevant
 * molecules into myData.contents, builds the GUI and sets the solid-border box. fillWithLipids
 * then loops. Each step polls pause/stop, cools the temperature, optionally inserts a new lipid,
 * and picks one of three move kinds. After each move it re-evaluates energies through Energies and
 * accepts or reverts via stateOk. Atom positions are edited through the public position field
 * during a step and pushed back with setPosition when a step is kept and when the run ends.
 */
package org.lorneren.cm2.membranepackingalgorithms.atomlevelminimizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.lorneren.cm2.membranepackingalgorithm.Atom;
import org.lorneren.cm2.membranepackingalgorithm.AutoBox;
import org.lorneren.cm2.membranepackingalgorithm.EnergyFunction;
import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MicroDomain;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.lorneren.cm2.membranepackingalgorithm.RotationToolkit;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class Atom_Level_Minimizer extends MembranePackingAlgorithm
{

	/**
	 * Shared run state: contents holds the molecules and atoms being treated, the energy history
	 * and currentFreeEnergy, while settings holds temperature, cooling, move kinds, pressure and
	 * border options read by every step.
	 */
	MyData myData = new MyData();
	Energies energies;
	Gui gui;
	boolean hasHydrogens = false;

	File pluginsFile;

	/**
	 * Set only by stopAlgorithm; every inner loop checks it so a stop ends the current step early
	 * and the main loop breaks at its next pause check.
	 */
	private boolean stopAlgorithm = false;
	/**
	 * Starts true so the first pause(true) call waits until the user presses Start; the GUI
	 * presumably flips it to resume or pause.
	 */
	public boolean pauseAlgorithm = true;
	/**
	 * Time of the last completed step; pause subtracts paused time from it, and stopAlgorithm
	 * reports it as the starting time.
	 */
	long timeTaken = 0;
	long timeInit = 0;

	public Vector<EnergyFunction> energyFunctions = new Vector<EnergyFunction>();

	/**
	 * Box used for solid-border clamping and as the pressure target; x and z span the membrane
	 * size while y comes from the atoms, set in buildAndShowGui.
	 */
	AutoBox bounds;
	/**
	 * Accumulated energy of all treated atoms, computed once when the run first leaves the start
	 * pause.
	 */
	double initialValue = 0;

	/**
	 * Selected microdomain ID when the user limits the run to it, or -1 for the whole membrane; 0
	 * appears to mean the bulk area in fillWithAnotherLipid.
	 */
	int area = -1;

	/**
	 * Prepares a run and returns true. It creates the EnergyFunctions folder, asks about a
	 * selected area, loads the molecules, builds the GUI panels and computes the bounds box. It
	 * must run before fillWithLipids, which reads gui, energies and bounds.
	 */
	public boolean buildAndShowGui()
	{

		this.setStartInBackgroundAllowed(false);

		// The folder is created here if missing, so energy function plugins have a fixed place
		// under the algorithm's workspace directory.
		this.pluginsFile = new File(this.getAlgorithm_Directory_In_Workspace().getAbsolutePath() + File.separator + "EnergyFunctions");

		if (!this.pluginsFile.exists())
		{
			this.pluginsFile.mkdirs();
		}

		// getSelectedArea returns -1 when nothing is selected; only a Yes answer narrows area,
		// otherwise it stays -1 and the whole model is used.
		if (this.getSelectedArea() != -1)
		{
			// area is selected
			int val = JOptionPane.showConfirmDialog(null, "You have currently selected a particular area\nDo you want to consider this area only?\n",
					"Selected Area", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (val == JOptionPane.YES_OPTION)
			{
				this.area = this.getSelectedArea();
			}
		}

		this.energies = new Energies(this);
		// Relevant molecules must be loaded before particle types are collected, because the
		// parameter matrices below are built from those types.
		myData.contents.setRelevantMolecules(this.getAllMoleculesInCurrentModel(), this.getCurrentLayerID(), this.area, this);
		String[] types = myData.contents.getAllDifferentParticleTypesInMembrane(this);
		int atoms = this.countTotalLipidsThatAreAdded();
		if (atoms < 1)
		{
			JOptionPane
					.showMessageDialog(
							null,
							"This algorithm is meant to performs refinements on existing membranes! You\ncan, however use the 'Add Lipids' option in order to insert Lipids, but make\nsure to have a high setting chosen for this, at least at the beginning!",
							"No Molecules in Model", JOptionPane.WARNING_MESSAGE);
		}

		this.gui = new Gui(this);

		// Order matters: the matrices are sized from the types first, both default sets fill them,
		// and previously stored values then overwrite the defaults.
		gui.paraPanel.buildParameterMatrices(types);
		gui.paraPanel.fillWithDefaults(0);
		gui.paraPanel.fillWithDefaults(1);
		gui.paraPanel.fillWithPreviousValues();

		gui.controlPanel.fillWithDefaults();
		gui.controlPanel.restoreSettings();
		gui.controlPanel.updateFields();

		// AutoBox is first fitted to atomsToCompare, then x and z are widened to the full
		// membrane, so only the y extent still comes from the atoms.
		this.bounds = new AutoBox(this.myData.contents.atomsToCompare);
		this.bounds.lower = new Point3f(0, this.bounds.lower.y, 0);
		this.bounds.upper = new Point3f(this.getMembraneSize().width, this.bounds.upper.y, this.getMembraneSize().height);
		// Integer division on the membrane size: a width of 101 gives a center x of 50. The center
		// y is 0 and is replaced per layer when pressure targets all layers.
		this.bounds.center = new Point3f(this.getMembraneSize().width / 2, 0, this.getMembraneSize().height / 2);

		// With a restricted area, the all-layers option is forced off and locked, so new lipids
		// only go into the current layer.
		if (this.area != -1)
		{
			this.gui.controlPanel.cbAllLayers.setSelected(false);
			this.gui.controlPanel.cbAllLayers.setEnabled(false);
		}

		return true;
	}

	/**
	 * Blocks the algorithm thread until the user resumes or stops, updating the Start/Resume/Pause
	 * button and enabling the control panels only while paused. With atStart true it also computes
	 * the initial energies before returning. Time spent here is removed from the run timers.
	 */
	private void pause(boolean atStart) throws InterruptedException
	{

		long entranceTime = System.currentTimeMillis();
		boolean hasbeenPaused = false;

		// The button text shows the action available: Start or Resume while paused, Pause while
		// running.
		if (this.pauseAlgorithm)
		{
			if (atStart)
			{
				this.gui.startBtn.setText("Start");
				this.gui.startBtn.setEnabled(true);
				hasbeenPaused = true;
			}
			else
			{
				this.gui.startBtn.setForeground(Color.green.darker());
				this.gui.startBtn.setText("Resume");
				this.gui.startBtn.setEnabled(true);
				hasbeenPaused = true;
			}
		}
		else
		{
			this.gui.startBtn.setForeground(Color.yellow.darker());
			this.gui.startBtn.setText("Pause");
			this.gui.startBtn.setEnabled(true);
		}
		this.gui.controlsBtn.setEnabled(this.pauseAlgorithm);
		this.gui.parametersBtn.setEnabled(this.pauseAlgorithm);
		// Polls every 300 ms instead of waiting on a lock, calling dock() on each pass, so
		// pauseAlgorithm and stopAlgorithm written by the GUI thread are picked up here.
		while (true)
		{
			dock();

			// When running resumes, any open controls or parameters panel is closed with a
			// simulated click, so settings cannot be edited while the loop is moving atoms.
			if (!this.pauseAlgorithm)
			{
				if (this.gui.controlsBtn.isSelected())
				{
					this.gui.controlsBtn.doClick();
				}
				if (this.gui.parametersBtn.isSelected())
				{
					this.gui.parametersBtn.doClick();
				}
			}
			this.gui.controlsBtn.setEnabled(this.pauseAlgorithm);
			this.gui.parametersBtn.setEnabled(this.pauseAlgorithm);

			// A stop also releases the wait, so stopAlgorithm works even while paused.
			if (!this.pauseAlgorithm || this.stopAlgorithm)
			{

				// On the first start the settings and energy parameters are read from the GUI,
				// molecules are reloaded, and each atom's energy is stored. Their sum becomes the
				// first history entry, which later steps compare against.
				if (atStart)
				{
					this.gui.controlPanel.updateFields();
					this.gui.paraPanel.updateEnergies();
					this.myData.contents.setRelevantMolecules(this.getAllMoleculesInCurrentModel(), this.getCurrentLayerID(), area, this);

					// calculate initial energy
					double en = 0;
					for (int i = 0; i < myData.contents.atomsToTreat.length && !this.stopAlgorithm; i++)
					{
						en = energies.totalEnergy(myData.contents.atomsToTreat[i]);
						en += energies.totalInternalEnergy(myData.contents.atomsToTreat[i]);
						myData.contents.atomsToTreat[i].setEnergy(en);
						initialValue += en;
					}
					this.myData.contents.addCurrentEnergyToHistory(this.initialValue);

					if (this.gui.guiMode == 2)
					{
						this.gui.graphPanel.setValues(this.myData.contents.getEnergyHistory(), this.myData.contents.step);
					}
				}

				// reinitiate
				if (hasbeenPaused)
				{
					// Settings, parameters or the model may have changed while paused, so they are
					// re-read, and the cached lowest energy value is cleared to be recomputed.
					this.gui.controlPanel.updateFields();
					this.gui.paraPanel.updateEnergies();
					this.myData.contents.setRelevantMolecules(this.getAllMoleculesInCurrentModel(), this.getCurrentLayerID(), area, this);
					this.energies.lowestValue = null;
				}

				// Shifting both timers forward by the paused duration keeps elapsed time limited
				// to actual running time.
				long pauseT = System.currentTimeMillis() - entranceTime;
				this.timeInit -= pauseT;
				this.timeTaken -= pauseT;
				return;
			}

			Thread.sleep(300);
		}
	}

	/**
	 * Main annealing loop. It waits for Start, seeds the random generator, then repeats: pause
	 * check, cooling, optional lipid insertion, one move kind, and accept or revert. It ends on
	 * stop or when the temperature reaches zero, then pushes final positions to the model and
	 * stores the GUI settings.
	 */
	public void fillWithLipids() throws Exception
	{
		this.pause(true);
		if (this.stopAlgorithm)
		{
			return;
		}

		this.timeTaken = System.currentTimeMillis();
		this.timeInit = System.currentTimeMillis();

		// Set Seed
		String text = this.gui.controlPanel.seedField.getText();
		// The seed field is locked once the run starts, so the seed in use stays visible.
		this.gui.controlPanel.seedField.setEnabled(false);
		text = text.trim();
		// A non-empty seed is hashed from its characters: each char is added, and every second
		// char also adds its difference to the previous char plus (1000 - i) * 3. For "ab": 97,
		// then 98 + (1 + 999 * 3) gives 3193.
		if (text.length() >= 1)
		{
			long seed = 0;
			boolean toggl = false;
			for (int i = 0; i < text.length(); i++)
			{
				seed += (long) text.charAt(i);
				if (toggl)
				{
					seed += (long) (text.charAt(i) - text.charAt(i - 1) + (1000 - i) * 3);
				}
				toggl = !toggl;
			}
			this.random.setSeed(seed);
		}
		else
		{
			// An empty seed field gives a fresh unpredictable seed, so runs are not repeatable.
			this.random.setSeed(new SecureRandom().nextLong());
		}

		Loop: while (true)
		{

			// check for user intervention
			this.pause(false);

			if (this.stopAlgorithm)
			{
				break Loop;
			}

			// temperature cooling
			this.myData.contents.stepsSinceLastCooling += 1;
			// The counter is incremented before the strict comparison, so the temperature drops
			// once every coolingIntervalLength + 1 steps. With an interval of 10 it drops on the
			// 11th step. Reaching zero or below ends the run.
			if (this.myData.contents.stepsSinceLastCooling > this.myData.settings.coolingIntervalLength)
			{
				this.myData.contents.stepsSinceLastCooling = 0;
				this.myData.settings.currentTemparature -= this.myData.settings.coolingRate;
				if (this.myData.settings.currentTemparature <= 0)
				{
					break Loop;
				}
				this.gui.controlPanel.tfTemp.setText(this.myData.settings.currentTemparature + "");
			}

			// Only the first five characters are shown, for example 12.345678 becomes "12.34".
			String temp = this.myData.settings.currentTemparature + "";
			if (temp.length() > 5)
			{
				temp = temp.substring(0, 5);
			}
			this.displayInformation("Current Temperature: " + temp);

			// add free lipids, if wanted
			this.fillWithAnotherLipid();

			// With no molecules to treat there is nothing to move, so the step is skipped but
			// still loops, and lipid insertion may fill the model later.
			if (this.myData.contents.moleculesToTreat.length < 1)
			{
				continue Loop;
			}

			int M = 0;

			// M picks the move kind: 0 moves whole molecules, 1 moves atoms one by one with
			// individual checks, and 2 moves a batch of atoms checked only as a whole. Enabling
			// both options draws uniformly from all three.
			if (this.myData.settings.moleculeMovement && this.myData.settings.atomMovement)
			{
				int[] r = { 0, 1, 2 };
				M = r[this.random.nextInt(r.length)];
			}
			else if (this.myData.settings.moleculeMovement)
			{
				M = 0;
			}
			else
			// This is: atom movement
			{
				int[] r = { 1, 2 };
				M = r[this.random.nextInt(r.length)];
			}

			// Molecule move: shuffle, move the first Ml molecules one at a time with a
			// per-molecule acceptance test, then run one global test over all atoms if any move
			// was kept.
			if (M == 0)
			{
				/* A) Move Lipids! */

				// randomize: 1) molecules
				Vector<Molecule> shuffledList = new Vector<Molecule>();
				for (int i = 0; i < this.myData.contents.moleculesToTreat.length; i++)
				{
					shuffledList.addElement(this.myData.contents.moleculesToTreat[i]);
				}
				// Shuffling with the seeded generator keeps runs repeatable while letting
				// different molecules be first on each step.
				Collections.shuffle(shuffledList, this.random.getRandom());
				this.myData.contents.moleculesToTreat = shuffledList.toArray(new Molecule[0]);

				// randomly decide, how many molecules to treat - lower value =
				// higher chance, but compensate by division-random
				int Ml = (this.myData.contents.moleculesToTreat.length / 4) / (this.random.nextInt(3) + 1);
				// The cap is a quarter of the molecules divided by 1 to 3, at least 1, and nextInt
				// then gives 0 to cap-1. With 20 molecules the cap is 5, 2 or 1, so 0 to 4
				// molecules move.
				if (Ml < 1)
				{
					Ml = 1;
				}
				Ml = this.random.nextInt(Ml);

				double[] oldEnergies = new double[this.myData.contents.atomsToTreat.length];
				for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
				{
					oldEnergies[i] = this.myData.contents.atomsToTreat[i].getEnergy();
				}

				// Backups are indexed like the first Ml entries of moleculesToTreat, which the
				// revert loop after the global test relies on.
				Point3f[] backupMoleculePositions = new Point3f[Ml];
				Matrix3f[] backupRotations = new Matrix3f[Ml];
				// Temperature enters stateOk squared, so halving the temperature makes uphill
				// moves far less likely.
				float tempSquared = this.myData.settings.currentTemparature * this.myData.settings.currentTemparature;
				boolean anyChanges = false;

				for (int i = 0; i < Ml && !this.stopAlgorithm; i++)
				{
					Molecule current = this.myData.contents.moleculesToTreat[i];

					// backup clearly
					backupMoleculePositions[i] = current.getPosition();
					// The rotation matrix is copied because moveMolecule rotates the molecule
					// afterwards, and the backup must not follow those changes.
					backupRotations[i] = this.copyMatrix(current.getRotationMatrix());
					this.moveMolecule(current);

					// calculate energies
					double oldEnergy = 0;
					double newEnergy = 0;
					for (int j = 0; j < current.getOriginalAtoms().length; j++)
					{
						oldEnergy += current.getOriginalAtoms()[j].getEnergy();
					}

					// Adding |lowest| once per atom shifts each sum by the same amount per atom
					// counted. The old total carries it for every atom, and each new partial sum
					// for the atoms summed so far.
					double lowest = Math.abs(this.energies.getLowestValuePossibleMultiplied());
					double oldTotalEnergy = oldEnergy + (current.getOriginalAtoms().length * lowest);
					// One random number serves every check of this molecule, so the thermal
					// threshold stays fixed while the running sum grows.
					double r = this.random.nextDouble();

					double[] newEnergies = new double[current.getOriginalAtoms().length];

					boolean changed = true;

					// Each prefix of the new per-atom energies is tested against the full old
					// total, and the first failing prefix rejects the whole move without
					// evaluating the rest.
					for (int j = 0; j < current.getOriginalAtoms().length; j++)
					{
						double ene = this.energies.totalEnergy(current.getOriginalAtoms()[j]);
						ene += this.energies.totalInternalEnergy(current.getOriginalAtoms()[j]);
						newEnergies[j] = ene;
						newEnergy += ene;

						double en = newEnergy + ((j + 1) * lowest);

						// perform check
						boolean acceptAnyways = false;
						acceptAnyways = this.stateOk(oldTotalEnergy, en, tempSquared, r, (current.getOriginalAtoms().length));

						if (!acceptAnyways)
						{
							changed = false;
							break;
						}
					}

					// On acceptance the new per-atom energies are stored; on rejection position
					// and rotation are restored and the old energies stay valid.
					if (changed)
					{
						anyChanges = true;
						for (int j = 0; j < current.getOriginalAtoms().length; j++)
						{
							current.getOriginalAtoms()[j].setEnergy(newEnergies[j]);
						}
					}
					else
					{
						// switch back
						current.setPosition(backupMoleculePositions[i]);
						current.setRotationMatrix(backupRotations[i]);
					}

				}

				// Kept molecule moves also shift neighbours' energies, so the whole system is
				// re-evaluated against currentFreeEnergy before the step is committed.
				if (anyChanges)
				{
					// it has been worth to check
					double[] newEnergies = new double[this.myData.contents.atomsToTreat.length];

					double lowest = Math.abs(this.energies.getLowestValuePossibleMultiplied());
					double totalEnergy = 0;

					double oldTotalEnergy = this.myData.contents.currentFreeEnergy + (this.myData.contents.atomsToTreat.length * lowest);

					boolean change = true;
					double r = this.random.nextDouble();
					AtomLoop: for (int i = 0; i < this.myData.contents.atomsToTreat.length && !this.stopAlgorithm; i++)
					{
						double ene = this.energies.totalEnergy(this.myData.contents.atomsToTreat[i]);
						ene += this.energies.totalInternalEnergy(this.myData.contents.atomsToTreat[i]);
						totalEnergy += ene;
						newEnergies[i] = ene;

						double en = totalEnergy + ((i + 1) * lowest);

						boolean acceptAnyways = false;
						acceptAnyways = this.stateOk(oldTotalEnergy, en, tempSquared, r, (this.myData.contents.atomsToTreat.length));

						if (!acceptAnyways)
						{
							change = false;
							break AtomLoop;
						}
					}

					// On acceptance the molecules are already in place; only the history and
					// stored energies are updated.
					if (change)
					{
						// leave as it is...
						// it has already been moved
						this.myData.contents.addCurrentEnergyToHistory(totalEnergy);

						// update database
						for (int j = 0; j < this.myData.contents.atomsToTreat.length; j++)
						{
							this.myData.contents.atomsToTreat[j].setEnergy(newEnergies[j]);
						}
					}
					else
					{
						// switch back
						for (int i = 0; i < Ml; i++)
						{
							// Reverts every molecule tried this step, including ones rejected
							// earlier, which already hold their backup state.
							Molecule current = this.myData.contents.moleculesToTreat[i];
							current.setPosition(backupMoleculePositions[i]);
							current.setRotationMatrix(backupRotations[i]);
						}
						this.myData.contents.addCurrentEnergyToHistory(this.myData.contents.currentFreeEnergy);
					}

				}
				else
				{
					// With nothing kept the unchanged energy is still recorded, so the history
					// gets one entry per step.
					this.myData.contents.addCurrentEnergyToHistory(this.myData.contents.currentFreeEnergy);
				}

			}
			else if (M == 1)
			{
				/* B) Move Atoms! */

				// randomize order of atoms
				Vector<Atom> shuffledList = new Vector<Atom>();

				// Single atom moves: shuffle all atoms, move a random number of them, each checked
				// against the energies of the atoms it affected, then re-check the whole system.
				for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
				{
					shuffledList.addElement(this.myData.contents.atomsToTreat[i]);
				}
				Collections.shuffle(shuffledList, this.random.getRandom());
				this.myData.contents.atomsToTreat = shuffledList.toArray(new Atom[0]);

				// positions must be backed up also !!
				Point3f[] backupAtomPositions = new Point3f[this.myData.contents.atomsToTreat.length];
				// Per-atom backups allow a full revert if the global check fails, even after
				// several individual moves were kept.
				for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
				{
					backupAtomPositions[i] = this.myData.contents.atomsToTreat[i].getPosition();
				}

				// more atoms moved at once, compared to mol.Movement
				int Ml = this.myData.contents.atomsToTreat.length;
				// Any count from 0 to all atoms minus one can be moved, unlike the capped molecule
				// count.
				Ml = this.random.nextInt(Ml);

				float tempSquared = this.myData.settings.currentTemparature * this.myData.settings.currentTemparature;
				boolean anyChanges = false;
				AtomMoveLoop: for (int i = 0; i < Ml && !this.stopAlgorithm; i++)
				{
					Atom current = this.myData.contents.atomsToTreat[i];

					// With advanced true, 6 in 10 moves are plain translations rather than 8 in
					// 10, so rotations of chain ends happen more often than in move kind 2.
					PositionChange posChange = this.moveAtom(current, true);
					// Clamping happens before energies are computed, so the tested state is the
					// one that stays if accepted.
					this.doBorderCutoff(posChange.effectedAtoms);
					if (this.stopAlgorithm)
					{
						break AtomMoveLoop;
					}

					// calculate energy
					double en = 0;
					double oldEnergy = 0;

					double[] newEnergies = new double[posChange.effectedAtoms.length];
					boolean changed = true;
					double lowest = Math.abs(this.energies.getLowestValuePossibleMultiplied());
					double r = this.random.nextDouble();

					for (int j = 0; j < posChange.effectedAtoms.length; j++)
					{
						oldEnergy += posChange.effectedAtoms[j].getEnergy();
					}

					// The offset is applied once for all affected atoms in the old sum, while the
					// new side adds it per atom inside the loop.
					oldEnergy += posChange.effectedAtoms.length * lowest;

					for (int j = 0; j < posChange.effectedAtoms.length; j++)
					// only check effected atoms
					{
						// calculate
						double singleEn = this.energies.totalEnergy(posChange.effectedAtoms[j]);
						singleEn += this.energies.totalInternalEnergy(posChange.effectedAtoms[j]);
						newEnergies[j] = singleEn;
						en += singleEn;

						// decide
						boolean acceptAnyways = false;
						acceptAnyways = this.stateOk(oldEnergy, en + ((j + 1) * lowest), tempSquared, r, (posChange.effectedAtoms.length));

						if (!acceptAnyways)
						{
							changed = false;
							break;
						}

					}

					if (changed)
					{
						// update energies
						for (int j = 0; j < posChange.effectedAtoms.length; j++)
						{
							posChange.effectedAtoms[j].setEnergy(newEnergies[j]);
						}
						anyChanges = true;
					}
					else
					{
						// Rejection restores only this move's atoms from oldOnes, which moveAtom
						// recorded before moving them.
						for (int j = 0; j < posChange.effectedAtoms.length; j++)
						{
							posChange.effectedAtoms[j].position = posChange.oldOnes[j];
						}
					}
				}

				// Same global test as in molecule moves, comparing all atom energies against
				// currentFreeEnergy.
				if (anyChanges)
				{
					double[] newEnergies = new double[this.myData.contents.atomsToTreat.length];

					double lowest = Math.abs(this.energies.getLowestValuePossibleMultiplied());

					double totalEnergy = 0;
					double oldTotalEnergy = this.myData.contents.currentFreeEnergy + (this.myData.contents.atomsToTreat.length * lowest);

					boolean change = true;
					double r = this.random.nextDouble();
					for (int i = 0; i < this.myData.contents.atomsToTreat.length && !this.stopAlgorithm; i++)
					{
						double ene = this.energies.totalEnergy(this.myData.contents.atomsToTreat[i]);
						ene += this.energies.totalInternalEnergy(this.myData.contents.atomsToTreat[i]);
						totalEnergy += ene;
						newEnergies[i] = ene;

						double en = totalEnergy + ((i + 1) * lowest);

						boolean acceptAnyways = false;
						acceptAnyways = this.stateOk(oldTotalEnergy, en, tempSquared, r, (this.myData.contents.atomsToTreat.length));

						if (!acceptAnyways)
						{
							change = false;
							break;
						}
					}

					if (!change)
					{
						// Restores all atoms from the backups taken at the start of this step,
						// undoing individually accepted moves as well.
						if (this.myData.settings.atomMovement)
						{
							for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
							{
								Atom current = this.myData.contents.atomsToTreat[i];
								current.position = backupAtomPositions[i];
							}
						}
						this.myData.contents.addCurrentEnergyToHistory(this.myData.contents.currentFreeEnergy);
					}
					else
					{
						this.myData.contents.addCurrentEnergyToHistory(totalEnergy);

						for (int j = 0; j < this.myData.contents.atomsToTreat.length; j++)
						{
							this.myData.contents.atomsToTreat[j].setEnergy(newEnergies[j]);
						}

						// store all atom changes in PDB exchange structure
						for (int j = 0; j < this.myData.contents.atomsToTreat.length; j++)
						{
							// Kept atom positions are written back through setPosition so the
							// molecule data outside this class sees the new coordinates.
							this.myData.contents.atomsToTreat[j].setPosition(this.myData.contents.atomsToTreat[j].getPosition());
							this.myData.contents.atomsToTreat[j].position = this.myData.contents.atomsToTreat[j].getPosition();
						}

						// Write current state to system
						if (isInSystemTray())
						{
							// When running from the system tray, molecule geometry is refreshed
							// and wrapped into the box after each kept step. Otherwise this is
							// done only at the end of the run.
							for (int i = 0; i < this.myData.contents.moleculesToTreat.length; i++)
							{
								this.myData.contents.moleculesToTreat[i].updateGeometry();
								this.shift(this.myData.contents.moleculesToTreat[i]);
								if (this.stopAlgorithm)
								{
									break;
								}
							}
						}

					}

				}
				else
				{
					// no changes found
					this.myData.contents.addCurrentEnergyToHistory(this.myData.contents.currentFreeEnergy);
				}

			}
			else if (M == 2)
			{
				/* C) Move Atoms! */

				// randomize order of atoms
				Vector<Atom> shuffledList = new Vector<Atom>();

				// Batch atom move: unlike kind 1, the atoms are moved without individual checks,
				// and only the whole-system energy decides.
				for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
				{
					shuffledList.addElement(this.myData.contents.atomsToTreat[i]);
				}
				Collections.shuffle(shuffledList, this.random.getRandom());
				this.myData.contents.atomsToTreat = shuffledList.toArray(new Atom[0]);

				// positions must be backed up also !!
				Point3f[] backupAtomPositions = new Point3f[this.myData.contents.atomsToTreat.length];
				for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
				{
					backupAtomPositions[i] = this.myData.contents.atomsToTreat[i].getPosition();
				}

				// more atoms moved at once, compared to mol.Movement
				int Al = (this.myData.contents.atomsToTreat.length / 6) / (this.random.nextInt(5) + 1);
				// The cap is a sixth of the atoms divided by 1 to 5, at least 1, and nextInt gives
				// 0 to cap-1. With 300 atoms the cap is 50, 25, 16, 12 or 10.
				if (Al < 1)
				{
					Al = 1;
				}
				Al = this.random.nextInt(Al);

				for (int i = 0; i < Al && !this.stopAlgorithm; i++)
				{

					Atom current = this.myData.contents.atomsToTreat[i];

					// With advanced false, 8 in 10 moves are simple translations of the single
					// atom.
					PositionChange posChange = this.moveAtom(current, false);

					this.doBorderCutoff(posChange.effectedAtoms);
					if (this.stopAlgorithm)
					{
						break;
					}

				}

				// All atoms are re-evaluated even though only a few moved, because neighbour
				// energies change too.
				double[] newEnergies = new double[this.myData.contents.atomsToTreat.length];

				double lowest = Math.abs(this.energies.getLowestValuePossibleMultiplied());
				double totalEnergy = 0;

				double oldTotalEnergy = this.myData.contents.currentFreeEnergy + (this.myData.contents.atomsToTreat.length * lowest);

				boolean change = true;
				double r = this.random.nextDouble();
				float tempSquared = this.myData.settings.currentTemparature * this.myData.settings.currentTemparature;
				for (int i = 0; i < this.myData.contents.atomsToTreat.length && !this.stopAlgorithm; i++)
				{
					double ene = this.energies.totalEnergy(this.myData.contents.atomsToTreat[i]);
					ene += this.energies.totalInternalEnergy(this.myData.contents.atomsToTreat[i]);
					totalEnergy += ene;
					newEnergies[i] = ene;

					double en = totalEnergy + ((i + 1) * lowest);

					boolean acceptAnyways = false;
					acceptAnyways = this.stateOk(oldTotalEnergy, en, tempSquared, r, (this.myData.contents.atomsToTreat.length));

					if (!acceptAnyways)
					{
						change = false;
						break;
					}

				}

				// Rejection restores every atom from the step's backup.
				if (!change)
				{

					// Move back
					for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
					{
						Atom current = this.myData.contents.atomsToTreat[i];
						current.position = backupAtomPositions[i];
					}

					this.myData.contents.addCurrentEnergyToHistory(this.myData.contents.currentFreeEnergy);
				}
				else
				{
					this.myData.contents.addCurrentEnergyToHistory(totalEnergy);

					for (int j = 0; j < this.myData.contents.atomsToTreat.length; j++)
					{
						this.myData.contents.atomsToTreat[j].setEnergy(newEnergies[j]);
					}

					// store all atom changes in PDB exchange structure
					for (int j = 0; j < this.myData.contents.atomsToTreat.length; j++)
					{
						this.myData.contents.atomsToTreat[j].setPosition(this.myData.contents.atomsToTreat[j].getPosition());
						this.myData.contents.atomsToTreat[j].position = this.myData.contents.atomsToTreat[j].getPosition();
					}

					// Write current state to system
					if (isInSystemTray())
					{
						for (int i = 0; i < this.myData.contents.moleculesToTreat.length; i++)
						{
							this.myData.contents.moleculesToTreat[i].updateGeometry();
							this.shift(this.myData.contents.moleculesToTreat[i]);
							if (this.stopAlgorithm)
							{
								break;
							}
						}
					}

				}
			}

			// Only graph mode shows the history, so updating it elsewhere is skipped.
			if (this.gui.guiMode == 2)
			{
				this.gui.graphPanel.setValues(this.myData.contents.getEnergyHistory(), this.myData.contents.step);
			}

			// Recording the step time lets stopAlgorithm report when the last step finished.
			this.timeTaken = System.currentTimeMillis();
		}

		// update global atom list
		for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
		{
			// After the loop the working positions are committed to the model, covering steps
			// whose changes were not yet written back.
			this.myData.contents.atomsToTreat[i].setPosition(this.myData.contents.atomsToTreat[i].position);
		}

		// update global molecule list
		for (int i = 0; i < this.myData.contents.moleculesToTreat.length; i++)
		{
			// Molecules are rebuilt from their atoms and then wrapped into the box if it is
			// periodic.
			this.myData.contents.moleculesToTreat[i].updateGeometry();
			this.shift(this.myData.contents.moleculesToTreat[i]);
		}

		// Settings are saved before the dialog closes so the next run can restore them.
		this.gui.paraPanel.storeValues();
		this.gui.controlPanel.storeSettings();
		this.gui.dialog.dispose();

	}

	/**
	 * In a continuous box, moves a molecule that left the x or z range back by one box length on
	 * that axis. For example, with width 100, x = 103 becomes 3 and x = -2 becomes 98. The y axis
	 * is never wrapped, and nothing changes when the box is not continuous.
	 */
	private void shift(Molecule molecule)
	{
		Dimension box = this.getMembraneSize();
		if (this.myData.settings.isBoxContinuous)
		{
			// shift border-crossers into the other direction
			Vector3f add = new Vector3f();
			boolean overBorder = false;
			if (molecule.getPosition().x > box.width)
			{
				add.add(new Vector3f(-box.width, 0f, 0f));
				overBorder = true;
			}
			else if (molecule.getPosition().x < 0f)
			{
				add.add(new Vector3f(box.width, 0f, 0f));
				overBorder = true;
			}
			if (molecule.getPosition().z > box.height)
			{
				add.add(new Vector3f(0f, 0f, -box.height));
				overBorder = true;
			}
			else if (molecule.getPosition().z < 0f)
			{
				add.add(new Vector3f(0f, 0f, box.height));
				overBorder = true;
			}
			// Both axes are applied in one setPosition so a corner crossing moves the molecule
			// once.
			if (overBorder)
			{
				// shift globally
				Point3f p = molecule.getPosition();
				p.add(add);
				molecule.setPosition(p);
			}
		}
	}

	/**
	 * Metropolis-style test. Lower energy is always accepted; otherwise the move is accepted when
	 * r < exp(((old - new) / loopedAtoms) / T²). Example: old 100, new 110, 5 atoms, T = 2 gives
	 * exp(-2 / 4) ≈ 0.61, so r = 0.5 accepts and r = 0.7 rejects.
	 */
	private boolean stateOk(double oldState, double newState, float tempSquared, double r, int loopedAtoms)
	{
		if (newState < oldState)
		{
			// This energy is smaller than the
			// last

			return true;
		}
		else
		{
			// no thermal acceptance without temperature
			if (tempSquared <= 0)
			{
				return false;
			}
			// Dividing by the atom count turns the difference into a per-atom value, so large
			// molecules are not penalised for their size.
			double diff = oldState - newState;
			diff /= loopedAtoms;
			if (r < Math.exp(diff / (tempSquared)))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Randomly translates and rotates a molecule, with an optional pull toward the box center from
	 * pressure. In a solid box the translation is reverted when the molecule crosses the borders.
	 */
	private void moveMolecule(Molecule current)
	{

		Point3f oldPosition = current.getPosition();

		// Each axis gets a step of up to currentMovingFactor with a random sign, so steps shrink
		// when that factor is lowered.
		float moveX = this.myData.settings.currentMovingFactor * this.random.nextFloat();
		if (this.random.nextBoolean())
		{
			moveX = -moveX;
		}
		float moveY = this.myData.settings.currentMovingFactor * this.random.nextFloat();
		if (this.random.nextBoolean())
		{
			moveY = -moveY;
		}

		float moveZ = this.myData.settings.currentMovingFactor * this.random.nextFloat();
		if (this.random.nextBoolean())
		{
			moveZ = -moveZ;
		}

		// The offset is added to the point obtained from getPosition, which is applied with
		// setPosition only after the rotations.
		oldPosition.add(new Vector3f(moveX, moveY, moveZ));

		/** PRESSURE **/
		if ((this.myData.settings.pressureXZ != 0 || this.myData.settings.pressureY != 0))
		{
			// Pressure adds a pull toward the box center, scaled separately for x/z and y by the
			// same random factor. With all layers enabled the target y is the molecule's own layer
			// height, so layers are not pulled together.
			Vector3f dest;
			if (this.myData.settings.AllLayers)
			{
				dest = new Vector3f(this.bounds.center);
				dest.y = this.getLayerByLayerID(current.getLayerID()).getYHeight();
			}
			else
			{
				dest = new Vector3f(this.bounds.center);
			}
			dest.sub(current.getPosition());
			dest.normalize();
			double r = this.random.nextDouble();

			dest.x = (float) (dest.x * (this.myData.settings.pressureXZ * r));
			dest.z = (float) (dest.z * (this.myData.settings.pressureXZ * r));
			dest.y = (float) (dest.y * (this.myData.settings.pressureY * r));
			oldPosition.add(dest);
		}

		// Despite its name, newMatrix holds the rotation from before this move and is used to
		// revert it.
		Matrix3f newMatrix = this.copyMatrix(current.getRotationMatrix());

		// Tilts around x and z are limited to three times the moving factor, while the y rotation
		// below can be any angle about half the time.
		current.rotX(this.myData.settings.currentMovingFactor * this.random.nextFloat() * (this.random.nextBoolean() ? 1 : -1) * 3);
		current.rotZ(this.myData.settings.currentMovingFactor * this.random.nextFloat() * (this.random.nextBoolean() ? 1 : -1) * 3);
		// one axis should be widely untouched in order to preserve
		// alignment
		// with the surface

		if (this.random.nextBoolean())
		{
			current.rotY(this.random.nextInt(360) + this.random.nextFloat());
		}

		// store values: the turned matrix is the new one, the copy taken before turning the old one
		Point3f old1 = current.getPosition();
		// old1 and old2 hold the state after rotation but before the translation is applied; the
		// translated position is set next.
		Matrix3f old2 = this.copyMatrix(current.getRotationMatrix());

		// move
		current.setPosition(oldPosition);
		current.setRotationMatrix(old2);

		// solid borders: revert if the borders are crossed
		if (this.myData.settings.solidBorders)
		{
			// A border crossing sets old1 as the position and the copy taken before rotating as
			// the matrix.
			if (this.intersectsBorders(current))
			{
				current.setPosition(old1);
				current.setRotationMatrix(newMatrix);
			}
		}
	}

	/**
	 * Moves one atom, or a small bonded group around it, by translation or rotation, and returns
	 * the moved atoms with their prior positions so the caller can revert. With advanced true,
	 * rotations are tried more often.
	 */
	private PositionChange moveAtom(Atom current, boolean advanced)
	{
		boolean translate = false; // false = rotate

		Vector<Atom> effectedAtoms = new Vector<Atom>();
		// Draws 0 to 9: below 6 (advanced) or 8 gives a plain translation of the single atom.
		if (this.random.nextInt(10) < (advanced ? 6 : 8))
		{
			translate = true;
			effectedAtoms.addElement(current);
		}
		else
		{
			/*** COMPLEX ROTATIONAL and TRANSLATIONAL MOVEMENTS of ATOMS ***/
			if (current.bonds.length < 1)
			{
				// An unbonded atom cannot be rotated about, so it is translated.
				translate = true;
			}
			// For an atom with one bond, half the time its neighbour becomes the pivot instead.
			if (current.bonds.length == 1)
			{
				if (this.random.nextBoolean())
				{
					current = current.bonds[0].neigbor;
				}
			}
			if (current.bonds.length < 2)
			{
				translate = true;
			}
			else
			{
				// Atoms with two or more bonds translate or rotate with equal chance.
				translate = this.random.nextBoolean();
			}

			effectedAtoms.addElement(current);
			// Translation carries along neighbours with at most one bond, so terminal atoms move
			// with the atom they hang on.
			if (translate)
			{
				// bonded neighbours with at most one bond are moved along
				for (int i = 0; i < current.bonds.length; i++)
				{
					Atom other = current.bonds[i].neigbor;
					if (other.bonds.length < 2)
					{
						effectedAtoms.addElement(other);
					}
				}
			}
			else
			{
				// collect the chain ends that rotate around the current atom
				for (int i = 0; i < current.bonds.length; i++)
				{
					Atom other = current.bonds[i].neigbor;
					this.fillOthers(current, other, effectedAtoms);
				}

				// With only the pivot collected there is nothing to rotate, so the move becomes a
				// translation.
				if (effectedAtoms.size() < 2)
				{
					translate = true;
				}
			}

		}

		PositionChange posChange = new PositionChange();
		posChange.effectedAtoms = effectedAtoms.toArray(new Atom[0]);
		// Old positions are stored before any change; index i in oldOnes belongs to index i in
		// effectedAtoms.
		posChange.oldOnes = new Point3f[posChange.effectedAtoms.length];
		for (int i = 0; i < posChange.effectedAtoms.length; i++)
		{
			posChange.oldOnes[i] = posChange.effectedAtoms[i].getPosition();
		}

		if (translate)
		{
			float moveX = this.myData.settings.currentMovingFactor * this.random.nextFloat();
			if (this.random.nextBoolean())
			{
				moveX = -moveX;
			}
			float moveY = this.myData.settings.currentMovingFactor * this.random.nextFloat();
			if (this.random.nextBoolean())
			{
				moveY = -moveY;
			}

			float moveZ = this.myData.settings.currentMovingFactor * this.random.nextFloat();
			if (this.random.nextBoolean())
			{
				moveZ = -moveZ;
			}

			// Every affected atom gets the same offset, so bond lengths within the group are kept.
			Vector3f move = new Vector3f(moveX, moveY, moveZ);

			// included pressure
			if ((this.myData.settings.pressureXZ != 0 || this.myData.settings.pressureY != 0))
			{
				Vector3f dest;
				if (this.myData.settings.AllLayers)
				{
					dest = new Vector3f(this.bounds.center);
					dest.y = this.getLayerByLayerID(current.getParentalMolecule().getLayerID()).getYHeight();
				}
				else
				{
					dest = new Vector3f(this.bounds.center);
				}
				// The pressure direction is taken from the pivot atom, and uses the parent
				// molecule's layer height when all layers are targeted.
				dest.sub(current.position);
				dest.normalize();
				double r = this.random.nextDouble();

				dest.x = (float) (dest.x * (this.myData.settings.pressureXZ * r));
				dest.z = (float) (dest.z * (this.myData.settings.pressureXZ * r));
				dest.y = (float) (dest.y * (this.myData.settings.pressureY * r));
				move.add(dest);
			}

			// Each affected atom's position field is shifted in place; setPosition is not called
			// here.
			for (int i = 0; i < posChange.effectedAtoms.length; i++)
			{
				// relative movement
				posChange.effectedAtoms[i].position.add(move);
			}

		}
		else
		/* rotation */
		{
			// Each axis turns by a random angle below 3 with random sign, applied to a unit
			// matrix, so the result is a relative rotation.
			Matrix3f matrix = RotationToolkit.createAUnitMatrix();

			// (=angle because relative to unit matrix)
			// do at a smaller scale, atoms can be less 'nervous'
			int max = 3;
			RotationToolkit.rotate_X_Axis_Matrix(matrix, (this.random.nextInt(max) + this.random.nextFloat())
					* (this.random.nextBoolean() ? 1 : -1));
			RotationToolkit.rotate_Y_Axis_Matrix(matrix, (this.random.nextInt(max) + this.random.nextFloat())
					* (this.random.nextBoolean() ? 1 : -1));
			RotationToolkit.rotate_Z_Axis_Matrix(matrix, (this.random.nextInt(max) + this.random.nextFloat())
					* (this.random.nextBoolean() ? 1 : -1));

			for (int i = 0; i < posChange.effectedAtoms.length; i++)
			{
				// The pivot itself is skipped; every other atom is rotated about the pivot by
				// shifting to the origin, transforming, and shifting back.
				if (posChange.effectedAtoms[i] == current)
				{
					continue;
				}

				posChange.effectedAtoms[i].position.sub(current.position);
				posChange.effectedAtoms[i].position = RotationToolkit.transformToNewPoint(matrix, posChange.effectedAtoms[i].position);
				posChange.effectedAtoms[i].position.add(current.position);
			}

		}
		return posChange;
	}

	/**
	 * Follows an unbranched chain from first through second and collects it if it ends in a
	 * terminal atom. It returns true and adds the terminal atom first, then each chain atom while
	 * unwinding. A branch with more than two bonds returns false and adds nothing from that path.
	 */
	private boolean fillOthers(Atom first, Atom second, Vector<Atom> effectedAtoms)
	{
		// An atom with fewer than two bonds is a chain end and is collected.
		if (second.bonds.length < 2)
		{
			effectedAtoms.addElement(second);
			return true;
		}
		else if (second.bonds.length == 2)
		{
			// Picks the bond whose neighbour is not the atom just came from, which continues the
			// chain.
			int i = 0;
			for (i = 0; i < 2; i++)
			{
				// find the neighbour that is not the previous atom
				if (second.bonds[i].neigbor != first)
				{
					break;
				}
			}
			// Both bonds lead back to first, so there is no onward path.
			if (i >= 2)
			{
				return false;
			}
			// The middle atom is added only if the rest of the chain succeeded, so partial chains
			// are never collected.
			if (this.fillOthers(second, second.bonds[i].neigbor, effectedAtoms))
			{
				effectedAtoms.addElement(second);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * In case borders are set solid, introduce borders here
	 * 
	 * @param effectedAtoms
	 *            the atoms to clamp into the bounds
	 */
	public void doBorderCutoff(Atom[] effectedAtoms)
	{
		// Without solid borders, atoms may leave the box.
		if (!this.myData.settings.solidBorders)
		{
			return;
		}

		// Clamps x and z into [0, upper], and y into [lower.y, upper.y] taken from the atoms at
		// setup. For example, with upper.x 100, x = 104 becomes 100.
		for (int i = 0; i < effectedAtoms.length; i++)
		{

			// upper x
			if (effectedAtoms[i].position.x > this.bounds.upper.x)
			{
				effectedAtoms[i].position.x = this.bounds.upper.x;
			}
			else if (effectedAtoms[i].position.x < 0)
			{
				effectedAtoms[i].position.x = 0;
			}

			// upper z
			if (effectedAtoms[i].position.z > this.bounds.upper.z)
			{
				effectedAtoms[i].position.z = this.bounds.upper.z;
			}
			else if (effectedAtoms[i].position.z < 0)
			{
				effectedAtoms[i].position.z = 0;
			}

			// digest y
			if (effectedAtoms[i].position.y > this.bounds.upper.y)
			{
				effectedAtoms[i].position.y = this.bounds.upper.y;
			}
			else if (effectedAtoms[i].position.y < this.bounds.lower.y)
			{
				effectedAtoms[i].position.y = this.bounds.lower.y;
			}
		}
	}

	public String getFullInformation()
	{
		// The text uses \n and is converted to HTML by replacing each newline with a br tag inside
		// an html wrapper.
		return "<html>" + ("\nA <b>Simulated Annealing</b> algorithm that operates\nexplicitly at atom level. For energy evaluation,\n"
				+ " choose between the Lennard Jones 12-6 \npotential or between a simpler method that\ncalculates "
				+ "average distances only.\n\nChoosing the LJ potential requires you to specify\nthe two functional "
				+ "parameters, \u03b5 and \u03c3 for \neach element or Coarse Grain Particle well.\n(The most common elements"
				+ " already have \ndefault values).\n\nThe runtime of this depends critically on the  \n setup values"
				+ " and the number of atoms in the\nmembrane. Generating an acceptable result,\nhowever, will take some time."
				+ "\n\nImportant Note: This algorithm cannot substitute\na molecular dynamic simulation with Gromacs, \nCHARMM, or "
				+ "similar packages. This algorithm\nwas written to test the single atom handling\nof the MembraneEditor."
				+ " Therefore, it is\nexperimental.\n\n\nFunctioning: State change through random\natom movement, followed"
				+ " by the principles of\nSimulated Annealing\n\nOrientation: Atom Level\n"
				+ "Speed: Average-Slow\nBiological correctness: Moderate\n\n" + "Author: Jordan Sample\nVersion: 1.01").replaceAll("\n", "<br>") + "</html>";

	}

	public String getName()
	{
		return "Atom Level Minimizer";
	}

	public Component getRuntimeControlPanel()
	{
		return this.gui;
	}

	public String getShortInformation()
	{
		return "Atom Level Simulated Annealing Algorithm (Version 1.01)";
	}

	public String getStringRepresentationOfSetupParameters()
	{
		// Returns null, so no setup parameters are reported.
		return null;
	}

	public void stopAlgorithm()
	{
		// Clearing the pause flag lets a paused pause() loop see the stop and return.
		this.pauseAlgorithm = false;
		this.stopAlgorithm = true;

		// Reports the last step time, or the current time if no step has run yet.
		this.setStartingTime(this.timeTaken == 0 ? System.currentTimeMillis() : this.timeTaken);
	}

	public boolean overrideExistingLipids()
	{
		return false;
	}

	public boolean supportsAbsoluteValues()
	{
		return false;
	}

	public boolean supportsMicrodomains()
	{
		return true;
	}

	/* METHODS FOR INSERTING NEW LIPIDS */

	public void fillWithAnotherLipid()
	{
		// check
		int attempts = this.myData.settings.addNewLipidsFactor;
		// Tries up to addNewLipidsFactor random placements of a new lipid, each accepted only if
		// it ends with no vdW overlaps after some random moves. A zero or negative factor disables
		// insertion. Success reloads the molecules and recomputes all energies and
		// currentFreeEnergy.
		if (attempts < 1)
		{
			return;
		}

		// Pushes current working positions into the model first, so the overlap tests below see
		// up-to-date atoms. A stop or pause returns at once.
		for (int i = 0; i < this.myData.contents.atomsToTreat.length; i++)
		{
			this.myData.contents.atomsToTreat[i].setPosition(this.myData.contents.atomsToTreat[i].position);
			if (this.stopAlgorithm || this.pauseAlgorithm)
			{
				return;
			}
		}

		boolean success = false;

		AttemptsLoop: for (int i = 0; i < attempts; i++)
		{
			// Picks extracellular or intracellular lipid creation with equal chance.
			boolean toggle = this.random.nextBoolean();

			if (this.stopAlgorithm || this.pauseAlgorithm)
			{
				return;
			}

			Point2f p = this.createRandomXZPosition(new Rectangle(0, 0, this.getMembraneSize().width, this.getMembraneSize().height));

			int layerID;
			// The layer is random across all layers, or the current one when all layers is off.
			if (this.myData.settings.AllLayers)
			{
				layerID = this.createRandomLayerID();
			}
			else
			{
				layerID = this.getCurrentLayerID();
			}
			// Domain 0 is the bulk; any other ID makes the lipid come from that microdomain's
			// creator.
			int domainID = this.getMicroDomainAtPoint(p, layerID);
			Lipid newOne;

			// With a selected area, a random point outside that area ends all remaining attempts,
			// not just this one.
			if (this.area == -1)
			{
				if (domainID == 0)
				{
					// create outside this microdomain
					newOne = toggle ? this.createNextExtracellularLipid(layerID) : this.createNextIntracellularLipid(layerID);
				}
				else
				{
					// create inside microdomain
					MicroDomain micro = this.getMicroDomain(domainID);
					newOne = toggle ? micro.createNextExtracellularLipid() : micro.createNextIntracellularLipid();
				}
			}
			else
			{
				// selected area
				if (domainID == 0 && this.area == 0) // case bulk
				{
					newOne = toggle ? this.createNextExtracellularLipid(layerID) : this.createNextIntracellularLipid(layerID);
				}
				else if (this.area > 0 && domainID == this.area) // case specific
																	// microdomain
				{
					MicroDomain micro = this.getMicroDomain(domainID);
					newOne = toggle ? micro.createNextExtracellularLipid() : micro.createNextIntracellularLipid();
				}
				else
				{
					// dont do anything
					break AttemptsLoop;
				}
			}
			// Random y rotation before placing, so new lipids have no fixed orientation.
			newOne.rotY(this.random.nextInt(360));

			// shift by the largest van der Waals radius

			float max = 0;
			// The lipid is moved away from the membrane center by its largest vdW radius: upward
			// for side 0, downward otherwise.
			for (int a = 0; a < newOne.getOriginalAtoms().length; a++)
			{
				max = Math.max(newOne.getOriginalAtoms()[a].getVanDerWaalsRadiusInAngstrom(), max);
			}
			if (newOne.getMembraneSide() == 0)
			{
				newOne.setPosition(new Point3f(p.x, newOne.getPosition().y + max, p.y));
			}
			else
			{
				newOne.setPosition(new Point3f(p.x, newOne.getPosition().y - max, p.y));
			}

			// move the molecule randomly
			this.moveMolecule(newOne);

			// Up to a third of the atoms may overlap before an attempt is dropped, for example 10
			// for a 30-atom lipid. Integer division gives 0 for fewer than 3 atoms.
			int limit = newOne.getOriginalAtoms().length / 3;

			int intersections = this.getIntersections(newOne, limit);
			// Over the limit the attempt is dropped without refinement.
			if (intersections > limit)
			{
				// discard throughly, old has been better than this new
				continue AttemptsLoop;
			}
			else if (intersections == 0)
			{

				success = true;

				// Perfect Score! (implies(intersections == 0))
				try
				{
					// An IllegalOperationException from the add is caught and ignored; molecules
					// are reloaded in either case.
					if (newOne.getMembraneSide() == 0)
					{
						this.addExtracellularLipid(newOne);
					}
					else
					{
						this.addIntracellularLipid(newOne);
					}
				}
				catch (IllegalOperationException e1)
				{
				}
				// Reloading updates moleculesToTreat and atomsToCompare, so later attempts test
				// against the newly added lipid.
				this.myData.contents.setRelevantMolecules(this.getAllMoleculesInCurrentModel(), this.getCurrentLayerID(), this.area, this);
			}
			else
			{

				int lowest = intersections;

				// Up to limit extra random moves try to remove the remaining overlaps. A move that
				// does not increase the count is kept and restarts the counter at 1, so the search
				// runs while it keeps improving or tying.
				a: for (int a = 0; a < limit; a++)
				{
					// try to reduce the intersections by further random moves
					Matrix3f oldM = RotationToolkit.copyMatrix(newOne.getRotationMatrix());
					Point3f oldP = newOne.getPosition();

					// move randomly
					this.moveMolecule(newOne);

					int inter = this.getIntersections(newOne, limit);
					// A worse state reverts to the position and the copied matrix from before the
					// move.
					if (inter > lowest)
					{
						// too bad
						newOne.setPosition(oldP);
						newOne.setRotationMatrix(oldM);
					}
					else
					{
						// new and better state
						lowest = inter;
						a = 0; // restart counter

						if (lowest == 0)
						{
							success = true;
							// successfully done
							try
							{
								if (newOne.getMembraneSide() == 0)
								{
									this.addExtracellularLipid(newOne);
								}
								else
								{
									this.addIntracellularLipid(newOne);
								}
							}
							catch (IllegalOperationException e)
							{
							}
							this.myData.contents.setRelevantMolecules(this.getAllMoleculesInCurrentModel(), this.getCurrentLayerID(), this.area,
									this);
							break a;
						}
					}
				}
			}
		}

		// After any insertion every atom's energy is recalculated, and the total becomes the new
		// currentFreeEnergy baseline for the acceptance tests.
		if (success)
		{
			double total = 0;
			for (int j = 0; j < this.myData.contents.atomsToTreat.length && !this.stopAlgorithm; j++)
			{
				double ene = this.energies.totalEnergy(this.myData.contents.atomsToTreat[j]);
				double internal = this.energies.totalInternalEnergy(this.myData.contents.atomsToTreat[j]);
				total += ene + internal;
				this.myData.contents.atomsToTreat[j].setEnergy(ene + internal);
			}

			// update current free energy
			this.myData.contents.currentFreeEnergy = total;

			// Only graph mode shows the history, so the graph is refreshed just there.
			if (this.gui.guiMode == 2)
			{
				this.gui.graphPanel.setValues(this.myData.contents.getEnergyHistory(), this.myData.contents.step);
			}
		}

	}

	/**
	 * Counts atom pairs closer than a slightly enlarged sum of vdW radii between the new lipid and
	 * other molecules. It returns the lipid's atom count, which exceeds the limit, as soon as the
	 * limit is passed or the lipid hits a border or protein. Periodic images near the box edges
	 * are checked too when the box is continuous.
	 */
	private int getIntersections(Lipid newOne, int limit)
	{

		// Fast loop
		if (this.myData.settings.solidBorders)
		{
			// Border and protein hits skip the pairwise loop and return the full atom count, which
			// callers treat as over the limit.
			if (this.intersectsBorders(newOne))
			{
				return newOne.getOriginalAtoms().length;
			}
		}
		if (this.intersectsWithProteins(newOne))
		{
			return newOne.getOriginalAtoms().length;
		}
		Dimension box = this.getMembraneSize();
		// slow loop
		int intersections = 0;
		for (int a = 0; a < newOne.getOriginalAtoms().length; a++)
		{
			Atom current = newOne.getOriginalAtoms()[a];

			Point3f second = null;
			Point3f third = null;

			// In a continuous box, an atom within 10 of the upper x or z edge gets an image
			// shifted down by the box size (second). An atom within 10 of the lower edge gets one
			// shifted up (third). Either can be null.
			if (this.myData.settings.isBoxContinuous)
			{
				// shift border-crossers into the other direction
				Vector3f add = new Vector3f();
				boolean overBorder = false;
				if (current.position.x + 10 > box.width)
				{
					add.add(new Vector3f(-box.width, 0f, 0f));
					overBorder = true;
				}
				if (current.position.z + 10 > box.height)
				{
					add.add(new Vector3f(0f, 0f, -box.height));
					overBorder = true;
				}
				if (overBorder)
				{
					second = new Point3f(current.position); // copy constr.
					second.add(add);
				}

				add = new Vector3f();
				overBorder = false;
				if (current.position.x - 10 < 0f)
				{
					add.add(new Vector3f(box.width, 0f, 0f));
					overBorder = true;
				}
				if (current.position.z - 10 < 0f)
				{
					add.add(new Vector3f(0f, 0f, box.height));
					overBorder = true;
				}
				if (overBorder)
				{
					third = new Point3f(current.position); // copy constr.
					third.add(add);
				}
			}

			for (int i = 0; i < this.myData.contents.atomsToCompare.length; i++)
			{
				Atom b = this.myData.contents.atomsToCompare[i];

				// Atoms of the same molecule never count as overlaps.
				if (b.getParentalMolecule() == current.getParentalMolecule())
				{
					continue;
				}

				// A 10-unit cube around the atom is tested first to skip the distance computation
				// for far atoms.
				if (b.position.x < current.position.x - 10)
				{
					continue;
				}
				if (b.position.x > current.position.x + 10)
				{
					continue;
				}
				if (b.position.z < current.position.z - 10)
				{
					continue;
				}
				if (b.position.z > current.position.z + 10)
				{
					continue;
				}
				if (b.position.y < current.position.y - 10)
				{
					continue;
				}
				if (b.position.y > current.position.y + 10)
				{
					continue;
				}

				float distance = current.position.distance(b.position);
				float r0 = current.getVanDerWaalsRadiusInAngstrom() + b.getVanDerWaalsRadiusInAngstrom();
				// The radius sum is enlarged by half of 12.24%: radii 1.7 and 1.5 give 3.2 + 0.196
				// ≈ 3.396.
				r0 = r0 + ((r0 * 1.1224f) - r0) / 2;
				if (distance < r0)
				{
					intersections++;
				}

				// Counting stops once over the limit, since the caller only needs to know the
				// limit was passed.
				if (intersections > limit)
				{
					// too bad...
					return newOne.getOriginalAtoms().length;
				}

				// shift periodic
				if (second != null)
				{
					// The image positions reuse the same 10-unit cube filter and enlarged radius
					// sum as the real position.
					if (b.position.x < second.x - 10)
					{
						continue;
					}
					if (b.position.x > second.x + 10)
					{
						continue;
					}
					if (b.position.z < second.z - 10)
					{
						continue;
					}
					if (b.position.z > second.z + 10)
					{
						continue;
					}
					if (b.position.y < second.y - 10)
					{
						continue;
					}
					if (b.position.y > second.y + 10)
					{
						continue;
					}

					distance = b.position.distance(second);
					if (distance < r0)
					{
						intersections++;
					}

					if (intersections > limit)
					{
						// too bad...
						return newOne.getOriginalAtoms().length;
					}
				}

				if (third != null)
				{

					if (b.position.x < third.x - 10)
					{
						continue;
					}
					if (b.position.x > third.x + 10)
					{
						continue;
					}
					if (b.position.z < third.z - 10)
					{
						continue;
					}
					if (b.position.z > third.z + 10)
					{
						continue;
					}
					if (b.position.y < third.y - 10)
					{
						continue;
					}
					if (b.position.y > third.y + 10)
					{
						continue;
					}

					distance = b.position.distance(third);
					if (distance < r0)
					{
						intersections++;
					}
					if (intersections > limit)
					{
						// too bad...
						return newOne.getOriginalAtoms().length;
					}

				}
			}
		}

		// The count is at most limit here, and zero means the placement is free of overlaps.
		return intersections;
	}

	// intern class container
	private class PositionChange
	{
		/**
		 * Index-aligned with oldOnes: oldOnes[i] is the position effectedAtoms[i] had before the
		 * move, used for reverting.
		 */
		Atom[] effectedAtoms;
		Point3f[] oldOnes;
	}

}
