/*
 * Computes the energies the atom-level minimizer works with. calculateTotalEnergy sums pair
 * energies between one atom and every atom in the owning minimizer's compare list. It uses either
 * a Lennard-Jones term, with per-type epsilon and sigma rows stored in the atom's user data, or
 * the pluggable function in currentFunction. In a continuous box it also evaluates up to two
 * copies of the atom shifted across the x and z box edges. totalInternalEnergy adds bond-length
 * and overlap penalties within the atom's own molecule. getLowestValuePossibleMultiplied caches a
 * lower bound that setRelevantMolecules clears whenever the atom sets change.
 */
package org.lorneren.cm2.membranepackingalgorithms.atomlevelminimizer;

import java.awt.Dimension;
import java.util.Hashtable;

import org.lorneren.cm2.membranepackingalgorithm.Atom;
import org.lorneren.cm2.membranepackingalgorithm.EnergyFunction;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * The class calculating all energies.
 *
 */

public class Energies {
	/**
	 * Pair tables indexed by one parameter key and then the other. setRelevantMolecules copies
	 * each treated atom's row into its user data, with the epsilon row at index 0 and the sigma
	 * row at index 1.
	 */
	public Hashtable<String, Hashtable<String, Float>> hashEpsilon = new Hashtable<String, Hashtable<String, Float>>();
	public Hashtable<String, Hashtable<String, Float>> hashSigma = new Hashtable<String, Hashtable<String, Float>>();
	/**
	 * Fallback epsilon, and below it fallback sigma, used whenever a pair lookup throws or finds
	 * no entry.
	 */
	public float masterEpsilon = 2.0f;
	public float masterSigma = 2.0f;

	private Atom_Level_Minimizer algo;

	/**
	 * When non-null, this function replaces the Lennard-Jones path and the bonded-neighbour skip,
	 * and totalInternalEnergy then returns 0.
	 */
	public EnergyFunction currentFunction = null;

	public Energies(Atom_Level_Minimizer algo) {
		this.algo = algo;
	}

	/**
	 * Sums up the energy between the given atom and all atoms to compare,
	 * including periodic images if the box is continuous.
	 * 
	 * @param ef
	 *            Optionally an EnergyFunction to be used; if null, the
	 *            Lennard-Jones potential is used. The Atom's position is
	 *            restored after the calculation.
	 */
	private float calculateTotalEnergy(Atom a, EnergyFunction ef) {
		boolean continuousBox = algo.myData.settings.isBoxContinuous;
		Dimension box = algo.getMembraneSize();

		float totalEnergy = 0;

		Point3f second = null;
		Point3f third = null;

		float cutoff;

		// With a fixed cutoff the periodic images are built once for all pairs. "second" is the
		// atom shifted back by one box length when it lies within cutoff of an upper edge; with
		// width 100, cutoff 10 and x = 95, its image has x = -5.
		if (continuousBox && algo.myData.settings.AutoCutoff == false) {
			cutoff = algo.myData.settings.cutoff;

			Vector3f add = new Vector3f();
			boolean movedSecond = false;
			if (a.position.x + cutoff > box.width) {
				add.add(new Vector3f(-box.width, 0, 0));
				movedSecond = true;
			}
			if (a.position.z + cutoff > box.height) {
				add.add(new Vector3f(0, 0, -box.height));
				movedSecond = true;
			}
			if (movedSecond) {
				second = new Point3f(a.position);
				second.add(add);
			}

			// "third" mirrors the lower edges: x = 3 with cutoff 10 and width 100 gives x = 103.
			// Both images can exist at once when the cutoff spans more than half the box.
			add = new Vector3f();
			movedSecond = false;
			if (a.position.x - cutoff < 0) {
				add.add(new Vector3f(box.width, 0, 0));
				movedSecond = true;
			}
			if (a.position.z - cutoff < 0) {
				add.add(new Vector3f(0, 0, box.height));
				movedSecond = true;
			}
			if (movedSecond) {
				third = new Point3f(a.position);
				third.add(add);
			}

		}

		for (int i = 0; i < algo.myData.contents.atomsToCompare.length; i++) {
			Atom b = algo.myData.contents.atomsToCompare[i];

			Float r0 = null;

			// With auto cutoff on the Lennard-Jones path, the cutoff is 2.5 times the pair sigma,
			// so sigma 3.0 gives 7.5. A missing user-data row or key throws inside the try, and r0
			// keeps masterSigma.
			if (algo.myData.settings.AutoCutoff) {
				if (ef == null) {
					r0 = masterSigma;
					try {
						Hashtable<String, Float>[] userData = (Hashtable[]) a
								.getUserData();
						Hashtable<String, Float> hash = userData[1];
						r0 = hash.get(b.getParameterKey()).floatValue();
					} catch (Exception e) {
					}
					cutoff = r0 * 2.5f;
				} else {
					cutoff = ef.getCutoff(a, b, algo.myData.settings.cutoff);
				}
			} else {
				cutoff = algo.myData.settings.cutoff;
			}

			// r0 is still null only on the custom-function path or with a fixed cutoff, but the
			// Lennard-Jones call further down needs it in every case.
			if (r0 == null) {
				r0 = masterSigma;
				try {
					Hashtable<String, Float>[] userData = (Hashtable[]) a
							.getUserData();
					Hashtable<String, Float> hash = userData[1];
					r0 = hash.get(b.getParameterKey()).floatValue();
				} catch (Exception e) {
				}
			}

			// An auto cutoff changes from pair to pair, so the images are rebuilt for each b. They
			// are reset first so that images from the previous b are not reused.
			if (continuousBox && algo.myData.settings.AutoCutoff) {
				second = null;
				third = null;

				Vector3f add = new Vector3f();
				boolean movedSecond = false;
				if (a.position.x + cutoff > box.width) {
					add.add(new Vector3f(-box.width, 0, 0));
					movedSecond = true;
				}
				if (a.position.z + cutoff > box.height) {
					add.add(new Vector3f(0, 0, -box.height));
					movedSecond = true;
				}
				if (movedSecond) {
					second = new Point3f(a.position);
					second.add(add);
				}

				add = new Vector3f();
				movedSecond = false;
				if (a.position.x - cutoff < 0) {
					add.add(new Vector3f(box.width, 0, 0));
					movedSecond = true;
				}
				if (a.position.z - cutoff < 0) {
					add.add(new Vector3f(0, 0, box.height));
					movedSecond = true;
				}
				if (movedSecond) {
					third = new Point3f(a.position);
					third.add(add);
				}

			}

			// An atom is never paired with itself.
			if (a != b) {
				// no energy between bonded atoms if NO specific energy function
				if (ef == null) {
					boolean isNeighbor = isNeighbor(a, b);
					if (isNeighbor) {
						continue;
					}
				}

				Float epsilon = null;

				// A cheap per-axis box test skips pairs before the square-root distance is
				// computed.
				if (b.position.x < a.position.x - cutoff
						|| b.position.x > a.position.x + cutoff
						|| b.position.z < a.position.z - cutoff
						|| b.position.z > a.position.z + cutoff
						|| b.position.y < a.position.y - cutoff
						|| b.position.y > a.position.y + cutoff) {
					// DON'T BELONG INTO CUTOFF
				} else {
					float distance = a.position.distance(b.position);

					if (distance > cutoff) {
						totalEnergy += 0;
					} else {

						if (ef == null) {
							// Epsilon comes from user-data row 0, falling back to masterEpsilon.
							// It is scaled by the mean mass when both masses are positive and then
							// multiplied by 4, because calculateLJPotential expects 4ε. For
							// example, 1.02 with masses 12 and 16 gives 1.02·14·4 = 57.12.
							epsilon = masterEpsilon;
							try {
								Hashtable<String, Float>[] userData = (Hashtable[]) a
										.getUserData();
								Hashtable<String, Float> hash = userData[0];
								epsilon = hash.get(b.getParameterKey()).floatValue();
							} catch (Exception e) {
							}
							// scale epsilon by the mean atomic mass
							if (a.getAtomicMass() > 0 && b.getAtomicMass() > 0) {
								epsilon *= (a.getAtomicMass() + b
										.getAtomicMass()) / 2;
							}
							epsilon = epsilon * 4.0f;
							totalEnergy += calculateLJPotential(a.position,
									b.position, r0, distance, epsilon);
						} else {
							totalEnergy += ef.calculateEnergy(a, b,
									algo.myData.settings.constraintFactor,
									distance,
									algo.myData.settings.currentTemparature);
						}
					}
				}

				if (second != null) {
					if (b.position.x < second.x - cutoff
							|| b.position.x > second.x + cutoff
							|| b.position.z < second.z - cutoff
							|| b.position.z > second.z + cutoff
							|| b.position.y < second.y - cutoff
							|| b.position.y > second.y + cutoff) {
						// DON'T BELONG INTO CUTOFF
					} else {
						float distance = second.distance(b.position);

						if (distance > cutoff) {
							totalEnergy += 0;
						} else {
							// The custom function receives atoms rather than points, so the atom's
							// position is swapped to the image for the call and put back
							// afterwards.
							Point3f p = a.getPosition();
							a.position = second;

							if (ef == null) {
								// An epsilon already derived for the primary position of this b is
								// reused; it is computed here only when the primary test never
								// reached that step.
								if (epsilon == null) {
									epsilon = masterEpsilon;
									try {
										Hashtable<String, Float>[] userData = (Hashtable[]) a
												.getUserData();
										Hashtable<String, Float> hash = userData[0];
										epsilon = hash
												.get(b.getParameterKey()).floatValue();
									} catch (Exception e) {
									}
									// scale epsilon by the mean atomic mass
									if (a.getAtomicMass() > 0
											&& b.getAtomicMass() > 0) {
										epsilon *= (a.getAtomicMass() + b
												.getAtomicMass()) / 2;
									}
									epsilon = epsilon * 4.0f;
								}
								totalEnergy += calculateLJPotential(second,
										b.position, r0, distance, epsilon);
							} else {
								totalEnergy += ef
										.calculateEnergy(
												a,
												b,
												algo.myData.settings.constraintFactor,
												distance,
												algo.myData.settings.currentTemparature);
							}
							a.position = p;

						}
					}
				}
				if (third != null) {
					if (b.position.x < third.x - cutoff
							|| b.position.x > third.x + cutoff
							|| b.position.z < third.z - cutoff
							|| b.position.z > third.z + cutoff
							|| b.position.y < third.y - cutoff
							|| b.position.y > third.y + cutoff) {
						// DON'T BELONG INTO CUTOFF
					} else {
						float distance = third.distance(b.position);

						if (distance > cutoff) {
							totalEnergy += 0;
						} else {
							Point3f p = a.getPosition();
							a.position = third;

							if (ef == null) {
								if (epsilon == null) {
									epsilon = masterEpsilon;
									try {
										Hashtable<String, Float>[] userData = (Hashtable[]) a
												.getUserData();
										Hashtable<String, Float> hash = userData[0];
										epsilon = hash
												.get(b.getParameterKey()).floatValue();
									} catch (Exception e) {
									}
									// scale epsilon by the mean atomic mass
									if (a.getAtomicMass() > 0
											&& b.getAtomicMass() > 0) {
										epsilon *= (a.getAtomicMass() + b
												.getAtomicMass()) / 2;
									}
									epsilon = epsilon * 4.0f;
								}
								totalEnergy += calculateLJPotential(third,
										b.position, r0, distance, epsilon);
							} else {
								totalEnergy += ef
										.calculateEnergy(
												a,
												b,
												algo.myData.settings.constraintFactor,
												distance,
												algo.myData.settings.currentTemparature);
							}
							a.position = p;

						}
					}
				}

			}
		}
		return totalEnergy;
	}

	/**
	 * Returns true only when both atoms share a parental molecule and b appears among a's bond
	 * neighbours; b's own bonds are not consulted.
	 */
	private boolean isNeighbor(Atom a, Atom b) {
		// check if they belong to the same molecule
		if (a.getParentalMolecule() != b.getParentalMolecule()) {
			return false;
		}

		// check if they are direct neigbors
		for (int j = 0; j < a.bonds.length; j++) {
			if (a.bonds[j].neigbor == b) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A depth-limited search along bonds. Called with level 0, it checks direct neighbours at
	 * level 1 and recurses until level 5, which returns false. It therefore finds atoms up to four
	 * bonds away.
	 */
	private boolean checkIt(Atom ref, Atom other, int level) {
		level++;
		if (level > 4)
			return false;
		for (int j = 0; j < ref.bonds.length; j++) {
			if (ref.bonds[j].getBondedNeighbor() == other)
				return true;
			if (checkIt(ref.bonds[j].getBondedNeighbor(), other, level))
				return true;
		}
		return false;
	}

	/**
	 * Calculates the Lennard-Jones potential for a given distance between two
	 * atoms.
	 * 
	 * @param r0
	 *            the sigma value
	 * @param distance
	 *            the distance between the atoms
	 * @param epsilonTimes4
	 *            the epsilon value multiplied by 4
	 * @return the potential
	 */
	public float calculateLJPotential(Point3f a, Point3f b, Float r0,
			float distance, float epsilonTimes4) {
		// Computes 4ε[(σ/r)^12 − (σ/r)^6], where term12 is term6 multiplied by term six more
		// times. With σ = 3 and r = 3 the result is 0; the minimum, −epsilonTimes4/4, lies at r ≈
		// 3.37.
		float term = r0 / distance;
		float term6 = term;
		term6 = (float) Math.pow(term6, 6);
		float term12 = term6;
		term12 *= term;
		term12 *= term;
		term12 *= term;
		term12 *= term;
		term12 *= term;
		term12 *= term;

		float chemicalBond = epsilonTimes4 * (term12 - term6);

		return chemicalBond;
	}

	/**
	 * Chooses the custom function when one is set, and otherwise the Lennard-Jones path.
	 */
	public double totalEnergy(Atom atom) {
		if (algo.energies.currentFunction != null) {
			return calculateTotalEnergy(atom, algo.energies.currentFunction);
		} else {
			return calculateTotalEnergy(atom, null);
		}
	}

	public double totalInternalEnergy(Atom atom) {
		if (algo.energies.currentFunction != null) {
			return 0;
		}

		double en = 0;

		// The bond penalty per bond is 1000·2k·(L−L0)²·25/T, with T floored at 0.1. For example, k
		// 0.2, a deviation of 0.5 and T 25 give 1000·0.1·1 = 100. A constraint factor of zero or
		// below skips the penalty entirely.
		if (algo.myData.settings.constraintFactor > 0) {

			// constraint calculations
			for (int i = 0; i < atom.bonds.length; i++) {
				float length = atom.bonds[i].getCurrentLength();
				float origLength = atom.bonds[i].getOriginalLength();

				float d = length - origLength;
				d *= d;

				d *= algo.myData.settings.constraintFactor * 2;

				if (d != Float.NaN) {
					en += 1000
							* d
							* (25 / ((algo.myData.settings.currentTemparature > 0.1f) ? algo.myData.settings.currentTemparature
									: 0.1f));
				}
			}
		}

		// Non-bonded atoms of the same molecule must be at least 2.0 apart if either is
		// coarse-grain, and otherwise 1.3 times the sum of their covalent radii. The first
		// violation adds 2000·(req−d)² and ends the loop, so at most one overlap is charged per
		// call.
		if (algo.myData.settings.atomMovement) {

			Atom[] others = atom.getParentalMolecule().getOriginalAtoms();
			innerLoop: for (int j = 0; j < others.length; j++) {
				if (others[j] == atom) {
					continue;
				}
				// atom penetrations
				boolean isBonded = false;
				for (int k = 0; k < atom.bonds.length; k++) {
					if (atom.bonds[k].neigbor == others[j]) {
						isBonded = true;
						break;
					}
				}
				if (isBonded) {
					continue;
				}

				float distance = others[j].position.distance(atom.position);
				float reqDist;

				if (atom.isCoarseGrainParticle()
						|| others[j].isCoarseGrainParticle()) {
					reqDist = 2.0f;
				} else {
					reqDist = (atom.getCovalentRadiusInAngstrom() + others[j]
							.getCovalentRadiusInAngstrom()) * 1.3f;
				}

				if (distance < reqDist) {
					float diff = (reqDist - distance);
					diff *= diff;
					diff *= 2;

					if (diff != Float.NaN) {
						en += diff * 1000;
					}
					break innerLoop;
				}

			}
		}
		return en;
	}

	/**
	 * Cached bound, cleared by setRelevantMolecules.
	 */
	public Double lowestValue = null;

	/**
	 * On the Lennard-Jones path, each type present must have a row in hashEpsilon. The bound is
	 * minus the largest epsilon found (at least masterEpsilon) times the size of the compare list;
	 * max epsilon 2.5 with 400 atoms gives -1000. With a custom function the cache is not returned
	 * but recomputed on every call.
	 */
	public double getLowestValuePossibleMultiplied() {
		double d;
		if (currentFunction == null) {
			if (lowestValue != null) {
				return lowestValue;
			}

			float max = Float.MIN_VALUE;
			String[] types = algo.myData.contents
					.getAllDifferentParticleTypesInMembrane(algo);
			for (int i = 0; i < types.length; i++) {
				for (int j = 0; j < types.length; j++) {
					Float f = hashEpsilon.get(types[i]).get(types[j]);
					if (f != null) {
						max = Math.max(f, max);
					}
				}
			}
			max = Math.max(masterEpsilon, max);
			
			d = -max;
			 
		} else {
			d = currentFunction.getLowestPossibleReturnValue();
		}
		lowestValue = new Double(d
				* algo.myData.contents.atomsToCompare.length);
		
		return lowestValue;
	}

}
