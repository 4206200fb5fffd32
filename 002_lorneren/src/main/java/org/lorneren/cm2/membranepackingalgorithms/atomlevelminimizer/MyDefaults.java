package org.lorneren.cm2.membranepackingalgorithms.atomlevelminimizer;

import java.util.Hashtable;

/**
 * This class summarizes the default parameters used for packing.
 * 
 *
 */
public class MyDefaults {

	// constants
	public final static double MASTER_SIGMA = 3.0;

	/**
	 * These defaults are doubles, while Energies keeps its own float master values.
	 */
	public final static double MASTER_EPSILON = 1.6;

	/**
	 * Default epsilon values for the elements C, N, O, H and S.
	 * 
	 * @return the hashtable
	 */
	public static Hashtable<String, Hashtable<String, Float>> createDefaultEpsilons() {
		// Each pair is entered in both orders with the same value, so the lookup order does not
		// matter.
		Hashtable<String, Hashtable<String, Float>> hash = new Hashtable<String, Hashtable<String, Float>>();

		Hashtable<String, Float> C = new Hashtable<String, Float>();
		C.put("C", 1.02f);
		C.put("N", 1.58f);
		C.put("O", 1.41f);
		C.put("H", 0.8f);
		C.put("S", 2.18f);
		hash.put("C", C);

		Hashtable<String, Float> N = new Hashtable<String, Float>();
		N.put("C", 1.58f);
		N.put("N", 2.5f);
		N.put("O", 2.22f);
		N.put("H", 1.22f);
		N.put("S", 3.4f);
		hash.put("N", N);

		Hashtable<String, Float> O = new Hashtable<String, Float>();
		O.put("C", 1.41f);
		O.put("N", 2.22f);
		O.put("O", 2.0f);
		O.put("H", 1.17f);
		O.put("S", 3.05f);
		hash.put("O", O);

		Hashtable<String, Float> H = new Hashtable<String, Float>();
		H.put("C", 0.8f);
		H.put("N", 1.22f);
		H.put("O", 1.17f);
		H.put("H", 0.78f);
		H.put("S", 1.72f);
		hash.put("H", H);

		Hashtable<String, Float> S = new Hashtable<String, Float>();
		S.put("C", 2.18f);
		S.put("N", 3.4f);
		S.put("O", 3.05f);
		S.put("H", 1.72f);
		S.put("S", 2.1f);
		hash.put("S", S);

		return hash;
	}

	/**
	 * The sigma of two types is the sum of their van der Waals radii; types
	 * with a negative radius are skipped.
	 * 
	 * @param algo
	 * @return the hashtable of hashtables
	 */
	public static Hashtable<String, Hashtable<String, Float>> createDefaultSigmas(
			Atom_Level_Minimizer algo) {
		// A type with a negative radius gets no row and is left out of every other row, so pairs
		// with it fall back to masterSigma. Example: radii 1.7 and 1.55 give a sigma of 3.25.
		Hashtable<String, Hashtable<String, Float>> hash = new Hashtable<String, Hashtable<String, Float>>();

		String[] types = algo.gui.paraPanel.allTypes;
		for (int i = 0; i < types.length; i++) {
			Hashtable<String, Float> hash2 = new Hashtable<String, Float>();

			float radiusA = algo.getSystemVanDerWaalsRadius(types[i]);
			if (radiusA < 0)
				continue;

			for (int j = 0; j < types.length; j++) {
				float radiusB = algo.getSystemVanDerWaalsRadius(types[j]);
				if (radiusB < 0)
					continue;

				float ret = 1.0f * (radiusA + radiusB);

				hash2.put(types[j], ret);
			}
			hash.put(types[i], hash2);
		}

		return hash;
	}
}
