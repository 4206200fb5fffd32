package org.lorneren.cm2.io;

/**
 * What a program that reads the exported PDB files requires of the PDB output settings. Each
 * answer is boxed: null means the program has no requirement for that setting. The codes of the
 * Integer answers are those of DataPool.LimitationSettings and CoordinateTransformationSettings.
 */
public abstract class Compatibility {

	public abstract String getApplicationName();

	public abstract Boolean adoptTitleSections();

	public abstract Boolean assignResSeqNumbers();

	public abstract Boolean atomserials_All99999();

	public abstract Boolean atomserials_RestartNumberingWith0();

	public abstract Boolean caseSensitiveChainIds();

	public abstract Integer requiredAtomserials();

	public abstract Integer requiredChains();

	public abstract Integer shiftXZ();

	public abstract Integer shiftY();

	public abstract Boolean sortByType();

	public abstract Boolean swapYZ();

	public abstract Boolean writeReverseParsingInfo();

	/**
	 * A further note about the program, or null.
	 */
	public abstract String remark();
}
