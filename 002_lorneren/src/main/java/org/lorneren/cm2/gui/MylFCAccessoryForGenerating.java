package org.lorneren.cm2.gui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.lorneren.cm2.engine.DataPool;

/**
 * Accessory of the file chooser of the PDB export: lists the known PDB readers and whether the
 * current output settings (DataPool) suit them.
 */
public class MylFCAccessoryForGenerating extends JPanel {

	private static final long serialVersionUID = 1L;

	public MylFCAccessoryForGenerating() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createTitledBorder(null, "Compatibility", 0, 0,
				getFont().deriveFont(Font.BOLD, getFont().getSize2D() + 2)));
		add(new JLabel("<html>Known pdb-viewers/tools and<br>the current output settings.<br><br>Roll over an entry for details</html>"));
		CompatibilityPanel panel = new CompatibilityPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public String checkCompatibility(String name) {
				return getToolText(name, DataPool.LimitationSettings.atomserials, DataPool.LimitationSettings.chains,
						DataPool.LimitationSettings.caseSensitiveChainIds, DataPool.LimitationSettings.assignResSeqNumbers,
						DataPool.LimitationSettings.all99999, DataPool.LimitationSettings.restartNumberingWith0,
						DataPool.LimitationSettings.adoptTitleSections, DataPool.CoordinateTransformationSettings.swapYZ,
						DataPool.CoordinateTransformationSettings.shiftXZ, DataPool.CoordinateTransformationSettings.shiftY,
						DataPool.CoordinateTransformationSettings.sortByType, DataPool.LimitationSettings.reverseParsing);
			}
		};
		panel.update();
		add(panel);
	}
}
