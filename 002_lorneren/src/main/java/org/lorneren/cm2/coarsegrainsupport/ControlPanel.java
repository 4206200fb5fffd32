package org.lorneren.cm2.coarsegrainsupport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.lorneren.cm2.engine.DataPool;

/**
 * This is an superclass for all control panels. Extending classes can implement
 * different menues that are layered over the other.
 */
public abstract class ControlPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	JPanel componentPanel = new JPanel();

	JLabel logArea = new JLabel();

	JPanel logPanel = new JPanel();

	JPanel headerpanel = new JPanel();

	JLabel headerTitle = new JLabel();

	JLabel headerText = new JLabel();

	/** a reference to the molecule editor (needed for log dialogue) */
	public MoleculeEditor editor;

	/**
	 * 
	 * @param editor
	 *            a reference to the molecule editor (needed for log dialogue)
	 */
	public ControlPanel(MoleculeEditor editor) {
		super();
		this.editor = editor;
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(headerpanel);
		add(componentPanel);
		// Subclasses are expected to add exactly four rows to componentPanel.
		componentPanel.setLayout(new GridLayout(4, 1));

		// The title is bold and 3 points larger than the default label font.
		headerTitle.setFont(headerTitle.getFont().deriveFont(
				Font.BOLD, headerTitle.getFont().getSize2D() + 3));
		headerTitle.setBorder(BorderFactory.createRaisedBevelBorder());
		logArea.setBorder(BorderFactory.createLoweredBevelBorder());
		logPanel.setLayout(new BorderLayout());
		logPanel.add(logArea);
		headerpanel.add(headerTitle, BorderLayout.NORTH);
		headerpanel.add(headerText, BorderLayout.CENTER);

	}

	/**
	 * Add a log entry and refresh log dialogue
	 */
	public void log(String text, int cmode) {
		// Each entry is {String text, Integer cmode}. updateTextArea casts both, so any other
		// types fail there.
		editor.logs.addElement(new Object[] { text, cmode });
		updateTextArea();
	}

	/**
	 * Replace the last log entry
	 */
	public void replaceLastLog(String text, int cmode) {
		// On an empty log, replacing acts as appending.
		if (editor.logs.isEmpty()) {
			editor.logs.addElement(new Object[] { text, cmode });
		} else {
			editor.logs.lastElement()[0] = text;
			editor.logs.lastElement()[1] = cmode;
		}
		updateTextArea();
	}

	/**
	 * Clear all entries in the log dialogue
	 */
	public void clearLogs() {
		editor.logs.clear();
		updateTextArea();
	}

	/**
	 * Update the text area w/ the log array data
	 */
	public void updateTextArea() {
		String message = "";
		String color = null;
		for (int i = 0; i < editor.logs.size(); i++) {
			String text = (String) editor.logs.get(i)[0];
			// cmode 0 is gray (dark gray on a bright appearance) and 1 is red. Any other value
			// keeps the previous entry's color, or none for the first entry.
			if ((Integer) editor.logs.get(i)[1] == 0) {
				color = DataPool.J3DSettings.bright_appearance ? "dark gray"
						: "gray";
			} else {
				int cmode = (Integer) editor.logs.get(i)[1];
				if (cmode == 1) {
					color = "red";
				}
			}
			// The label renders HTML, so newlines become <br> and markup inside the text is
			// rendered too.
			String s = text.replaceAll("\n", "<br>");
			if (color != null) {
				s = "<font color=\"" + color + "\">" + s + "</font>";
			}
			message += "<li>" + s + "</li>";
		}
		message = "<html><ul>" + message + "</ul></html>";
		logArea.setText(message);
	}

	/**
	 * Implements Container
	 */
	@Override
	public void doLayout() {
		// The header is pinned to a quarter of the height, and the header text to a fifth, 40 px
		// narrower. For example, 400x300 gives a 400x75 header and 360x60 text. Sizes are set
		// before super.doLayout() so the BoxLayout uses them.
		headerpanel.setPreferredSize(new Dimension(getSize().width, this
				.getSize().height / 4));
		headerpanel.setMinimumSize(new Dimension(getSize().width, this
				.getSize().height / 4));
		headerpanel.setMaximumSize(new Dimension(getSize().width, this
				.getSize().height / 4));
		headerText.setPreferredSize(new Dimension(
				getSize().width - 40, this.getSize().height / 5));
		headerText.setMinimumSize(new Dimension(
				getSize().width - 40, this.getSize().height / 5));
		headerText.setMaximumSize(new Dimension(
				getSize().width - 40, this.getSize().height / 5));
		super.doLayout();
	}

	/**
	 * forces the panel to update its components
	 */
	abstract void updateComponents();

	/**
	 * A JPanel providing a titled border
	 */
	public class TitledPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public TitledPanel(String title) {
			super();
			// The border title is drawn 2 points larger than the panel's font.
			this.setBorder(BorderFactory.createTitledBorder(null, title,
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, this
							.getFont()
							.deriveFont(
									this.getFont().getSize2D() + 2)));
		}
	}
}
