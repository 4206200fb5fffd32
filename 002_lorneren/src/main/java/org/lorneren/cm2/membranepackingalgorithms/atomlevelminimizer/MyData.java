/*
 * Holds the minimizer's settings and its working sets. setRelevantMolecules splits the model's
 * molecules into those to move and those to compare against, and expands both into atom lists. It
 * also attaches epsilon and sigma rows to each atom to treat and clears Energies' cached bound, so
 * Energies reads consistent data afterwards. addCurrentEnergyToHistory keeps a sliding window of
 * recent energies.
 */
package org.lorneren.cm2.membranepackingalgorithms.atomlevelminimizer;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.lorneren.cm2.membranepackingalgorithm.Atom;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.lorneren.cm2.membranepackingalgorithm.Protein;

/**
 * Holds GUI settings in inner class CurrentSettings and working data
 * relevant for the calculations in inner class Contents.
 *
 */

public class MyData {
	public CurrentSettings settings;

	public Contents contents;

	public MyData() {
		settings = new CurrentSettings();
		contents = new Contents();
	}

	class CurrentSettings {
		public CurrentSettings() {
		}

		/**
		 * When true, Energies derives a cutoff per pair; when false it uses cutoff for every pair.
		 */
		public boolean AutoCutoff = true;

		public boolean AllLayers = false;

		public boolean alsoProteins = false;

		public boolean alsoUnbonded = false;

		float currentTemparature = 0;

		public int coolingIntervalLength = 0;

		public float coolingRate = 0;

		float currentMovingFactor = 0;

		public float cutoff = 0;

		/**
		 * Enables the x/z periodic images in Energies.
		 */
		public boolean isBoxContinuous = true;

		public float pressureY = 0;

		public float pressureXZ = 0;

		public boolean solidBorders = true;

		/**
		 * Scales the bond-length penalty; zero or below disables it.
		 */
		public float constraintFactor = 0.2f;
		
		public boolean moleculeMovement = true;
		
		/**
		 * Enables the intramolecular overlap penalty.
		 */
		public boolean atomMovement = false;		

		public int addNewLipidsFactor = 0;
	}

	class Contents {
		public Contents() {
		}

		public Molecule[] moleculesToTreat;

		public Molecule[] moleculesToCompare;

		public Atom[] atomsToTreat;

		public Atom[] atomsToCompare;

		public Vector<Double> energyHistory = new Vector<Double>();

		public Double currentFreeEnergy = new Double(0);

		public int step = 0;

		public int stepsSinceLastCooling = 0;

		/**
		 * Every molecule is added to the compare list, but only some are treated. Proteins are
		 * treated only when alsoProteins is set. Proteins and lipids are taken from all layers, or
		 * from the given layer, where domain -1 accepts any domain. Other molecule kinds are only
		 * compared.
		 */
		public void setRelevantMolecules(Molecule[] mols, int layer,
				int domain, Atom_Level_Minimizer algo) {
			Vector<Molecule> molsToTreat = new Vector<Molecule>();
			Vector<Molecule> molsToCompare = new Vector<Molecule>();

			boolean hydros = false;

			for (int i = 0; i < mols.length; i++) {
				// take protein molecules if selected
				molsToCompare.addElement(mols[i]);
				if (mols[i] instanceof Protein) {
					if (settings.alsoProteins) {
						if (settings.AllLayers) {
							molsToTreat.addElement(mols[i]);
						} else if (mols[i].getLayerID() == layer) {
							if (domain == -1
									|| mols[i].getDomainIdentifier() == domain)
								molsToTreat.addElement(mols[i]);
						}
					}

				}
				// take lipid molecules of the selected layer and domain
				else if (mols[i] instanceof Lipid) {
					if (settings.AllLayers) {
						molsToTreat.addElement(mols[i]);
					} else if (mols[i].getLayerID() == layer) {
						if (domain == -1
								|| mols[i].getDomainIdentifier() == domain)
							molsToTreat.addElement(mols[i]);
					}
				}
			}

			moleculesToTreat = molsToTreat.toArray(new Molecule[0]);
			moleculesToCompare = molsToCompare.toArray(new Molecule[0]);

			// Atoms come from getAlignedAtomCopies. Treated atoms without bonds are dropped unless
			// alsoUnbonded is set.
			Vector<Atom> toTreat = new Vector<Atom>();
			Vector<Atom> toCompare = new Vector<Atom>();

			for (int i = 0; i < moleculesToTreat.length; i++) {
				Atom[] atoms = moleculesToTreat[i].getAlignedAtomCopies();
				for (int j = 0; j < atoms.length; j++) {
					// unbonded atoms only if selected
					if (settings.alsoUnbonded) {
						toTreat.addElement(atoms[j]);
					} else if (atoms[j].bonds.length > 0) {
						toTreat.addElement(atoms[j]);
					}
				}
			}
			for (int i = 0; i < moleculesToCompare.length; i++) {
				Atom[] atoms = moleculesToCompare[i].getAlignedAtomCopies();
				for (int j = 0; j < atoms.length; j++) {
					toCompare.addElement(atoms[j]);
				}
			}

			atomsToTreat = toTreat.toArray(new Atom[0]);
			atomsToCompare = toCompare.toArray(new Atom[0]);

			// The custom function is told about the new compare set. The next line dereferences
			// algo.energies unconditionally, so it must already exist.
			if (algo.energies != null && algo.energies.currentFunction != null) {
				algo.energies.currentFunction.MembersUpdated(atomsToCompare);
			}
			algo.energies.lowestValue = null;

			// Each treated atom gets {epsilon row, sigma row}, matching the indices Energies
			// reads. A row is null when its key has no table entry, and Energies then falls back
			// to the master values. hasHydrogens records whether any treated atom is an "H".
			for (int i = 0; i < atomsToTreat.length; i++) {
				if (atomsToTreat[i].getElement().equals("H"))
					hydros = true;

				Hashtable<String, Float> h1 = algo.energies.hashEpsilon
						.get(atomsToTreat[i].getParameterKey());
				Hashtable<String, Float> h2 = algo.energies.hashSigma
						.get(atomsToTreat[i].getParameterKey());
				atomsToTreat[i].setUserData(new Hashtable[] { h1, h2 });
			}

			algo.hasHydrogens = hydros;
		}

		public Double[] getEnergyHistory() {
			return energyHistory.toArray(new Double[0]);
		}

		/**
		 * Collects the distinct type keys from the sample lipids and the model molecules: the
		 * particle ID for coarse-grain atoms and the element otherwise. A Hashtable serves as a
		 * set, and the keys are returned sorted alphabetically.
		 */
		public String[] getAllDifferentParticleTypesInMembrane(
				Atom_Level_Minimizer algo) {
			Lipid[] lips = algo.getAllSampleLipidsInModel();
			Molecule[] mols = algo.getAllMoleculesInCurrentModel();

			Hashtable<String, String> hash = new Hashtable<String, String>();
			for (int a = 0; a < lips.length; a++) {
				for (int i = 0; i < lips[a].getOriginalAtoms().length; i++) {
					if (lips[a].getOriginalAtoms()[i]
							.isCoarseGrainParticle()) {
						hash.put(lips[a].getOriginalAtoms()[i].getParticleID(),
								"");
					} else {
						hash.put(lips[a].getOriginalAtoms()[i].getElement(), "");
					}
				}
			}

			for (int a = 0; a < mols.length; a++) {
				for (int i = 0; i < mols[a].getOriginalAtoms().length; i++) {
					if (mols[a].getOriginalAtoms()[i]
							.isCoarseGrainParticle()) {
						hash.put(mols[a].getOriginalAtoms()[i].getParticleID(),
								"");
					} else {
						hash.put(mols[a].getOriginalAtoms()[i].getElement(), "");
					}
				}
			}
			Enumeration<String> en = hash.keys();
			Vector<String> elements = new Vector<String>();
			while (en.hasMoreElements()) {
				elements.addElement(en.nextElement());
			}

			Collections.sort(elements);

			return elements.toArray(new String[0]);

		}

		/**
		 * Advances the step counter and caps the history at 75 entries by dropping the oldest.
		 */
		public void addCurrentEnergyToHistory(Double currentFreeEnergy) {
			step++;
			this.currentFreeEnergy = currentFreeEnergy;
			energyHistory.addElement(currentFreeEnergy);
			if (energyHistory.size() > 75) {
				energyHistory.remove(0);
				energyHistory.trimToSize();
			}

		}

	}

}
