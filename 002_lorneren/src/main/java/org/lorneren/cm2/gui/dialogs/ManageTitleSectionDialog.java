/*
 * Modal Swing dialog for editing the PDB title section of the membrane model that DataPool returns
 * when the dialog is constructed. popUp builds the UI. A first tab holds three single-line fields
 * (header, code, date). One EditPane tab is added for each multi-line record, and every field and
 * pane is filled from the model. Apply checks the date, writes every value back to the model and
 * disposes; Discard only disposes. Each EditPane pairs a column-ruled text area with a read-only
 * tag gutter and flags lines that break the column layout. Its MyDocument uppercases all input and
 * copies the current line number onto each new line.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.HelpBtn;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;

public class ManageTitleSectionDialog extends JDialog implements ActionListener {

	private JButton cancelBtn, okBtn;
	private JPanel buttonbar;
	private JPanel header1;
	private JTextField tf1, tf2, tf3;
	/**
	 * Captured once in the constructor, so every later popUp reads from and writes to this same
	 * model instance.
	 */
	private final MembraneModel model;
	private JLabel h1;
	private JPanel ground1, ground2, ground3, ground4, ground;
	private JButton dateBtn;
	private JTabbedPane tab;
	private ImageIcon warningIcon;
	/**
	 * Pixel width shared by the tab contents, the EditPane strips and the spacer panels that push
	 * fields to the left.
	 */
	private final int width = 710;

	private EditPane title;
	private EditPane source;
	private EditPane keywds;
	private EditPane expdta;
	private EditPane author;
	private EditPane jrnl;
	private EditPane remark;

	/**
	 * Only the model is fetched here; no component exists until popUp runs.
	 */
	public ManageTitleSectionDialog() {
		model = DataPool.getMembraneModel();
	}

	/** Pops up the Window */
	public void popUp() {
		setTitle("Manage Pdb Title Section");
		warningIcon = Cm2_IconDepot.getSpecifiedIcon("Warning");
		tf1 = new JTextField();
		tf2 = new JTextField();
		tf3 = new JTextField();

		buttonbar = new JPanel();

		header1 = new JPanel();
		header1.setLayout(new BoxLayout(header1, BoxLayout.X_AXIS));
		h1 = new JLabel(" Manage the title section of the membrane", SwingConstants.LEADING);
		header1.add(h1);
		header1.add(Box.createHorizontalGlue());
		header1.add(Box.createVerticalStrut(40));
		dateBtn = new JButton("Today");
		cancelBtn = new JButton("Discard");
		okBtn = new JButton("Apply Changes");
		tab = new JTabbedPane();

		// Ground
		ground = new JPanel();
		ground1 = new JPanel();
		ground2 = new JPanel();
		ground3 = new JPanel();
		ground4 = new JPanel();
		ground1.setBorder(BorderFactory
				.createTitledBorder("Header  (max. 40 characters)"));
		ground2.setBorder(BorderFactory.createTitledBorder("Code   (max. 4 characters)"));
		// Joins the MONTHS entries with commas and no trailing comma, so a three-entry array A, B,
		// C gives "A,B,C" for the date border title.
		String possiblemonth = "";
		for (int i = 0; i < Cm2_Toolkit.MONTHS.length; i++) {
			possiblemonth = possiblemonth + Cm2_Toolkit.MONTHS[i];
			if (i < Cm2_Toolkit.MONTHS.length - 1)
				possiblemonth = possiblemonth + ",";
		}
		ground3.setBorder(BorderFactory
				.createTitledBorder("Redefine Date   (DD-MMM-YY). Possible month values: {"
						+ possiblemonth + "}"));
		ground1.add(tf1);
		ground2.add(tf2);
		ground3.add(tf3);
		ground3.add(dateBtn);

		ground.add(ground1);
		ground.add(ground2);
		ground.add(ground3);
		ground.add(ground4);

		// Because the dialog is modal, the setVisible(true) at the end of popUp blocks until one
		// of the buttons disposes the window.
		setModal(true);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		ground.setLayout(new BoxLayout(ground, BoxLayout.Y_AXIS));
		getContentPane().add(header1);
		getContentPane().add(tab);
		getContentPane().add(buttonbar);
		buttonbar.setLayout(new BoxLayout(buttonbar, BoxLayout.X_AXIS));
		buttonbar.add(Box.createHorizontalGlue());
		buttonbar.add(okBtn);
		buttonbar.add(Box.createHorizontalStrut(10));
		buttonbar.add(cancelBtn);
		buttonbar.add(Box.createHorizontalGlue());
		buttonbar.add(new HelpBtn(this));
		buttonbar.add(Box.createHorizontalStrut(5));
		dateBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		okBtn.addActionListener(this);
		h1.setFont(new Font("Serif", Font.PLAIN, 18));
		tf1.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
		tf2.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
		tf3.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
		tf1.setPreferredSize(new Dimension(333, tf1.getPreferredSize().height));
		tf2.setPreferredSize(new Dimension(45, tf2.getPreferredSize().height));
		tf3.setPreferredSize(new Dimension(85, tf3.getPreferredSize().height));
		// The documents are installed before the model values are loaded below, because
		// setDocument replaces the field's content and would drop any text set earlier.
		tf1.setDocument(new LimitedDocument(tf1, 40));
		tf2.setDocument(new LimitedDocument(tf2, 4));
		tf3.setDocument(new LimitedDocument(tf3, 9));
		addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				// Whenever the window loses focus it asks for focus back.
				requestFocus();
			}
		});
		tab.addTab("First Row", ground);
		// Now fill in the existing data

		// ----HEADER GROUP-----
		if (model.getHeader() != null)
			tf1.setText(model.getHeader());
		if (model.getCode() != null)
			tf2.setText(model.getCode());
		if (model.getDate() != null)
			tf3.setText(model.getDate());
		// ---------------------

		title = new EditPane("TITLE", "TITLE ", 1);
		tab.addTab(title.tabname, title);
		if (model.getTitle() != null)
			title.setContents(model.getTitle());

		source = new EditPane("SOURCE", "SOURCE", 2);
		tab.addTab(source.tabname, source);
		if (model.getSOURCE() != null)
			source.setContents(model.getSOURCE());

		keywds = new EditPane("KEYWDS", "KEYWDS", 3);
		tab.addTab(keywds.tabname, keywds);
		if (model.getKEYWDS() != null)
			keywds.setContents(model.getKEYWDS());

		expdta = new EditPane("EXPDTA", "EXPDTA", 4);
		tab.addTab(expdta.tabname, expdta);
		if (model.getEXPDTA() != null)
			expdta.setContents(model.getEXPDTA());

		author = new EditPane("AUTHOR", "AUTHOR", 5);
		tab.addTab(author.tabname, author);
		if (model.getAuthor() != null)
			author.setContents(model.getAuthor());

		jrnl = new EditPane("JRNL", "JRNL  ", 6);
		tab.addTab(jrnl.tabname, jrnl);
		if (model.getJRNL() != null)
			jrnl.setContents(model.getJRNL());

		remark = new EditPane("REMARK", "REMARK", 7);
		tab.addTab(remark.tabname, remark);
		if (model.getRemark() != null)
			remark.setContents(model.getRemark());

		// Dummy panel for setting view positions
		JPanel p1 = new JPanel();
		ground1.add(p1);
		p1.setPreferredSize(new Dimension(width - tf1.getPreferredSize().width - 20,
				tf1.getPreferredSize().height));
		JPanel p2 = new JPanel();
		ground2.add(p2);
		p2.setPreferredSize(new Dimension(width - tf2.getPreferredSize().width - 20,
				tf2.getPreferredSize().height));
		JPanel p3 = new JPanel();
		ground3.add(p3);
		p3.setPreferredSize(new Dimension(width - tf3.getPreferredSize().width - 20
				- dateBtn.getPreferredSize().width, tf3.getPreferredSize().height));

		ground4.setPreferredSize(new Dimension(width, 300));

		pack();
		Dimension dim = getToolkit().getScreenSize();
		// Centers the packed dialog on the screen.
		setLocation((int) (dim.width / 2) - (int) (this.getWidth() / 2),
				(int) (dim.height / 2) - (int) (this.getHeight() / 2));
		this.setResizable(false);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okBtn) {
			// The date is uppercased and trimmed before it is checked and stored. Each later
			// failing check overwrites the message, so only the last failure found is reported.
			String date = tf3.getText().toUpperCase().trim();
			String datereport = "";
			try {
				// An empty or short input such as "" or "5-XXX" makes parseInt or the array access
				// throw, and the catch reports "Invalid date format". A date is therefore required
				// to apply any change.
				String[] strings = date.split("-");
				if (Integer.parseInt(strings[0]) > 31 || Integer.parseInt(strings[0]) < 1
						|| Integer.parseInt(strings[2]) > 99
						|| Integer.parseInt(strings[2]) < 0)
					datereport = "Invalid number values";
				if (date.length() != 9)
					datereport = "Invalid date format";
				if (strings[1].length() != 3)
					datereport = "Invalid month";
				boolean in = false;
				for(int i=0; i<Cm2_Toolkit.MONTHS.length; i++)
					if (strings[1].equals(Cm2_Toolkit.MONTHS[i])) { in = true; break; }
				if(!in) datereport = "Invalid month";
			} catch (Exception e) {
				datereport = "Invalid date format";
			}
			if (datereport.length() > 0) {
				JOptionPane.showMessageDialog(this, datereport, "Invalid Date",
						JOptionPane.ERROR_MESSAGE);
				// Returning leaves the dialog open with every edit kept, so the user can correct
				// the date.
				return;
			}

			// Header and code are stored exactly as typed. Blank panes return null from
			// getContents, so clearing a pane stores null.
			model.setHeader(tf1.getText());
			model.setCode(tf2.getText());
			model.setDate(date);
			model.setTitle(title.getContents());
			model.setSOURCE(source.getContents());
			model.setKeywds(keywds.getContents());
			model.setExpdta(expdta.getContents());
			model.setAuthor(author.getContents());
			model.setJrnl(jrnl.getContents());
			model.setRemark(remark.getContents());

			this.dispose();
		}
		if (event.getSource() == cancelBtn) {
			this.dispose();
		}
		if (event.getSource() == dateBtn) {
			tf3.setText(Cm2_Toolkit.createCurrentDate());
		}
	}

	/**
	 * One tab's editor. The fixed gutter shows columns 1-6 and the text area starts at column 7.
	 * The top strip, the ruler and the text area all draw column markers from colpos, shifted by
	 * the horizontal scroll offset.
	 */
	private class EditPane extends JPanel implements CaretListener, ActionListener,
			AdjustmentListener {

		/**
		 * Pixel x positions of the column boundaries after columns 6, 10, 20, 30, ... 80, measured
		 * in the constructor.
		 */
		int[] colpos = new int[9];
		/**
		 * Tab name is the tab heading, tag is displayed before each text in the textarea
		 */
		String tabname, tag;
		private final String[] suggests;
		private final JTextArea tagpane = new JTextArea("      ");
		private final JPanel textpanel = new JPanel();
		/**
		 * Every x position subtracts textpanel.getVisibleRect().x so the warnings stay above the
		 * columns they refer to while scrolling. The format warning takes precedence over the
		 * position warning, and the range warning is drawn near the column 80 boundary.
		 */
		private final JPanel top = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setFont(g.getFont().deriveFont(10.0f));
				int h = this.getHeight();
				if (invalidnumberformat) {
					g.drawImage(warningIcon.getImage(), 60
							- textpanel.getVisibleRect().x, h - 15, null);
					g.drawString("Invalid number format!",
							22 - textpanel.getVisibleRect().x, h - 21);
				} else if (invalidnumberposition) {
					g.drawImage(warningIcon.getImage(), 60
							- textpanel.getVisibleRect().x, h - 15, null);
					g.drawString("Number position not well formed!",
							2 - textpanel.getVisibleRect().x, h - 34);
					g.drawString("Right-justified alignment preferred!",
							2 - textpanel.getVisibleRect().x, h - 21);
				}

				if (eightyplus) {
					g.drawImage(warningIcon.getImage(), 30
							+ colpos[colpos.length - 1] - textpanel.getVisibleRect().x, h - 15,
							null);
					g.drawString("Text out of range!",
							-3 + colpos[colpos.length - 1] - textpanel.getVisibleRect().x,
							h - 21);
				}
			}
		};
		/**
		 * Draws one tick per boundary, fixed labels for the tag and number zones, and the cols
		 * labels, where entry i-1 is placed just left of boundary i plus the gutter width.
		 */
		private final JPanel ruler = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				int h = this.getHeight();
				for (int i = 0; i < colpos.length; i++) {
					g.drawLine(colpos[i] + 1 - textpanel.getVisibleRect().x, h - 6, colpos[i] + 1
							- textpanel.getVisibleRect().x, h);
				}
				g.setFont(g.getFont().deriveFont(9.0f));
				g.drawString("1-6", 17 - textpanel.getVisibleRect().x, h - 3);
				g.drawString("7-10", 57 - textpanel.getVisibleRect().x, h - 3);
				for (int i = 0; i < colpos.length; i++) {
					if (i >= 1) {
						int pos = colpos[i] + tagpane.getWidth() - textpanel.getVisibleRect().x;
						g.drawString(cols[i - 1], pos - 18, h - 3);
					}
				}
			}
		};
		private final JPanel bottom = new JPanel();
		private final JScrollPane scroll;
		private JComboBox suggestionbox;

		/**
		 * Set by caretUpdate from a scan of all lines; updateWarnings and the top strip read them.
		 */
		boolean eightyplus = false, invalidnumberformat = false, invalidnumberposition = false;
		private final int texth = 400;
		private final int rulerh = 10;
		int tabindex;
		String[] cols = { "11-20", "21-30", "31-40", "41-50", "51-60", "61-70", "71-80", "80+" };
		/**
		 * Since the text area begins after the gutter, each boundary is drawn at colpos[i] -
		 * colpos[0]. The line is dotted with a 2-pixel dash every 5 pixels.
		 */
		JTextArea tp = new JTextArea() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				int h = this.getHeight();
				for (int i = 0; i < colpos.length; i++) {
					paintLine(g, colpos[i] - colpos[0], h);
				}
			}

			private void paintLine(Graphics g, int x, int h) {
				for (int i = 0; i < h; i += 5)
					g.drawLine(x, i, x, i + 1);
			}
		};
		private final MyDocument document;

		/**
		 * createSuggests is called with the tab name and returns null for every tab except SOURCE,
		 * EXPDTA and JRNL, so only those three panes get the token combo box.
		 */
		public EditPane(String tabname, String tag, int tabindex) {
			document = new MyDocument(tp);
			this.tabname = tabname;
			this.tag = tag;
			this.tabindex = tabindex;
			this.suggests = createSuggests(tabname);
			tp.setDocument(document);
			scroll = new JScrollPane(textpanel);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			textpanel.setLayout(new BoxLayout(textpanel, BoxLayout.X_AXIS));
			bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
			add(top);
			add(ruler);
			add(scroll);
			add(bottom);
			ruler.setBorder(BorderFactory.createEtchedBorder());
			top.setPreferredSize(new Dimension(width, 45));
			ruler.setPreferredSize(new Dimension(width, rulerh));
			scroll.setPreferredSize(new Dimension(width, texth));
			bottom.setPreferredSize(new Dimension(width, 30));
			tagpane.setMaximumSize(new Dimension(72, texth));
			tagpane.setMinimumSize(new Dimension(72, texth));
			textpanel.add(tagpane);
			textpanel.add(tp);
			tagpane.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
			tp.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
			tagpane.setEditable(false);
			tp.addCaretListener(this);
			scroll.getHorizontalScrollBar().addAdjustmentListener(this);
			scroll.getVerticalScrollBar().addAdjustmentListener(this);
			JLabel l = new JLabel();
			l.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
			// The label text grows by 6, then 4, then 10 characters per step, so colpos holds the
			// widths of 6, 10, 20, ... 80 characters in the field font; this gives 9 boundaries.
			for (int i = 0; i < colpos.length; i++) {
				if (i == 0)
					l.setText(l.getText() + "OOOOOO");
				else if (i == 1)
					l.setText(l.getText() + "OOOO");
				else
					l.setText(l.getText() + "OOOOOOOOOO");
				colpos[i] = l.getPreferredSize().width;
			}
			if (suggests != null) {
				// Index 0 is a placeholder; actionPerformed treats a selection of index 0 as no
				// action.
				DefaultComboBoxModel cm = new DefaultComboBoxModel();
				suggestionbox = new JComboBox(cm);
				cm.addElement("Insert token");
				suggestionbox.addActionListener(this);
				suggestionbox.setFont(CM2_CONSTANTS.GUI_SETTINGS_AND_CONTROLS.FONT_PDB_TEXTFIELDS);
				bottom.add(suggestionbox);
				for (int i = 0; i < suggests.length; i++)
					cm.addElement(suggests[i]);
				JPanel p = new JPanel();
				p.setPreferredSize(new Dimension(width - suggestionbox.getPreferredSize().width,
						bottom.getPreferredSize().height));
				suggestionbox.setMaximumSize(new Dimension(suggestionbox.getPreferredSize().width,
						20));
				suggestionbox.setMinimumSize(new Dimension(suggestionbox.getPreferredSize().width,
						20));
				bottom.add(p);
			}
		}

		/**
		 * An empty value becomes four spaces, which fill the number zone in columns 7-10.
		 */
		public void setContents(String s) {
			if (s.length() < 1)
				tp.setText("    ");
			else
				tp.setText(s);
		}

		/**
		 * Whitespace-only text counts as empty and yields null. Any other text is returned
		 * untrimmed.
		 */
		public String getContents() {
			if (tp.getText().trim().length() < 1)
				return null;
			else
				return tp.getText();
		}

		/**
		 * Shows the warning icon on this pane's tab while any flag is set, and repaints the top
		 * strip so its messages match the flags.
		 */
		private void updateWarnings() {
			if (eightyplus || invalidnumberformat || invalidnumberposition)
				tab.setIconAt(tabindex, warningIcon);
			else
				tab.setIconAt(tabindex, null);
			top.repaint();
		}

		/**
		 * Runs on every caret move and is also called directly, with null, from addToken, so it
		 * must not use the event. It first rebuilds the gutter with one tag per line of text.
		 */
		@Override
		public void caretUpdate(CaretEvent event) {

			// Fill tagpane with one tag per line
			if (tp.getText() == null || tp.getText().length() < 1) {
				tagpane.setText("      ");
				return;
			}
			String tags = "";
			int linecount = tp.getLineCount();
			for (int i = 0; i < linecount; i++) {
				tags = tags + tag;
				if (i < linecount - 1)
					tags = tags + "\n";
			}
			tagpane.setText(tags);

			// Update texts
			eightyplus = false;
			invalidnumberformat = false;
			invalidnumberposition = false;
			String[] all = tp.getText().split("\n");
			if (all.length < 1)
				return;
			for (int i = 0; i < all.length; i++) {
				// 6 gutter columns plus 74 characters reach column 80, so a longer line runs past
				// column 80.
				if (all[i].length() > 74)
					eightyplus = true;
				int m = 4;
				int l = all[i].length();
				// The first four characters form the number zone. A blank zone is accepted. A
				// non-blank zone must parse as an integer and its fourth character must be a
				// digit. For example "  12" passes, while " 12 " or "12" sets the position flag
				// because index 3 is a space or missing.
				String sub = all[i].substring(0, Math.min(4, l));
				String s = sub.trim();
				if (s.length() > 0) {
					// test first zone
					try {
						Integer.parseInt(s); // tests whether the number zone
											// holds an integer
					} catch (Exception e) {
						invalidnumberformat = true;
					}
					if (!invalidnumberformat) {
						try {
							// Try to create an Integer out of the character at
							// the end of the number zone
							new Integer(sub.substring(3, 4));
						} catch (Exception e) {
							invalidnumberposition = true;
							invalidnumberformat = false;
						}
					}
				}
			}
			updateWarnings();
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Resetting the box to index 0 below fires another action event, and this check makes
			// that event do nothing.
			if (suggestionbox.getSelectedIndex() == 0)
				return;
			String s = (String) ((DefaultComboBoxModel) suggestionbox.getModel()).getSelectedItem();
			suggestionbox.setSelectedIndex(0);
			// SOURCE tokens are numbered and get ": " appended, so MOL_ID is inserted as "MOL_ID:
			// ". JRNL tokens pass through extendRight with 7 first. EXPDTA tokens are inserted
			// unchanged.
			if (tabname.equals("SOURCE"))
				addToken(s, true, true);
			else if (tabname.equals("JRNL"))
				addToken(Cm2_Toolkit.extendRight(s, 7), false, false);
			else if (tabname.equals("EXPDTA"))
				addToken(s, false, false);
		}

		/**
		 * Add a token to the textarea on the current caret position.
		 * 
		 * @param token
		 *            The token to insert
		 * @param setnumber
		 *            Decides whether the line is numbered
		 * @param appendquote
		 *            Decides whether a colon is appended in the token
		 */
		private void addToken(String token, boolean setnumber, boolean appendquote) {
			// The token always goes on a new line placed after the line holding the caret.
			int cp = tp.getCaretPosition();

			// find the maximum line number, or index is 1 for a starting number
			int index = 1;// default
			// The starting index is the highest number found in any line's first four characters,
			// with a floor of 1 (0 for REMARK). Lines without a number are skipped by the empty
			// catch.
			if (tabname.equals("REMARK"))
				index = 0;
			String oldtext = tp.getText();
			if (oldtext != null) {
				String[] strings = oldtext.split("\n");
				for (int i = 0; i < strings.length; i++) {
					try {
						String pre = strings[i].substring(0, 4).trim();
						index = Math.max(Integer.parseInt(pre), index);
					} catch (Exception e) {
					}
				}
			}

			// Calculate the string to insert
			String toset = "";
			// Into non-empty text, a numbered token starts a new line whose number is one above
			// that maximum; at 9999 or more the number is replaced by extendLeft("", 4). Empty
			// text gets no newline, only four spaces for the number zone.
			if (oldtext.trim().length() > 0 && setnumber) {
				if (index < 9999)
					toset = "\n" + Cm2_Toolkit.extendLeft("" + (index + 1), 4) + " ";
				else
					toset = "\n" + Cm2_Toolkit.extendLeft("", 4) + " "; // number too large
			} else if (oldtext.trim().length() > 0) // no numbering
				toset = "\n    ";
			else
				toset = "    ";
			if (appendquote)
				token = token + ": ";
			toset = toset + token;

			// insert the string at the index in: search for a newline
			int in;
			// Advances from the caret to the next newline or to the end of the text, which gives
			// the insertion point.
			for (in = cp; in < oldtext.length() && oldtext.charAt(in) != '\n'; in++) {
			}
			String fin = oldtext.substring(0, in) + toset + oldtext.substring(in);

			// Redo numbering
			if (setnumber) {
				String[] strings = fin.split("\n");
				int newindex = 1;
				if (tabname.equals("REMARK"))
					newindex = 0;
				fin = "";
				int previous = -1;
				for (int i = 0; i < strings.length; i++) {
					try {
						String pre = strings[i].substring(0, 4).trim();
						int n = Integer.parseInt(pre);
						if (n != previous) {
							newindex++;
							previous = n;
						} else
							newindex = n;
						if (newindex < 9999)
							strings[i] = Cm2_Toolkit.extendLeft("" + newindex, 4) + strings[i].substring(4);
						else
							strings[i] = Cm2_Toolkit.extendLeft("", 4) + strings[i].substring(4); // number too large
					} catch (Exception e) {
					}
					// Reset string
					if (i < strings.length - 1)
						fin = fin + strings[i] + "\n";
					else
						fin = fin + strings[i];
				}
			}

			// Set text and scroll to beginning
			tp.setText(fin);
			// Refreshes the gutter and the warnings, because setText alone does not move the caret
			// in a way this pane relies on.
			caretUpdate(null);
			// The negative x scrolls back to the left edge so the start of the new line, not just
			// its end, is visible.
			tp.scrollRectToVisible(new Rectangle(-72, tp.getVisibleRect().y, 1, 1));
			tp.requestFocus();
			tp.setCaretPosition(in + toset.length());
		}

		/**
		 * The ruler and the top strip paint using the scroll offset, so they must repaint on each
		 * scrollbar change.
		 */
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			ruler.repaint();
			top.repaint();

			// The following code takes care for repositioning the tagpannel in the case the
			// textarea is scrolled
			if (tp.getPreferredSize().height < texth)
				return;
			tagpane.setMaximumSize(new Dimension(72, tp.getPreferredSize().height));
			tagpane.setMinimumSize(new Dimension(72, tp.getPreferredSize().height));
		}
	}

	/**
	 * Every insertion, including setText and paste, passes through insertString, so the stored
	 * text is always uppercase and contains no tabs.
	 */
	class MyDocument extends PlainDocument {

		private final JTextArea TA;

		public MyDocument(JTextArea tp) {
			TA = tp;
		}

		@Override
		public void insertString(int offset, String str, AttributeSet attributes)
				throws BadLocationException {

			// Find the line the caret is on
			int cp = TA.getCaretPosition();
			String text = TA.getText();
			int pos = 0;
			for (int i = 0; i < text.length() && i < cp; i++) {
				if (text.charAt(i) == '\n')
					pos++;
			}
			// Only act when the character to insert is a '\n'
			// Insert a line number concurrently with the returnkey action
			if (str.equalsIgnoreCase("\n")) {
				try {
					String[] strings = text.split("\n");
					String re = strings[pos].substring(0, 4).trim();
					str = str + Cm2_Toolkit.extendLeft("" + Integer.parseInt(re), 4) + " ";
				} catch (Exception e) {
					str = str + "    ";
				}
				TA.scrollRectToVisible(new Rectangle(-72, TA.getVisibleRect().y, 1, 1));
			}

			// Only put UPPER_CASE characters in the Document
			str = str.toUpperCase();
			str = str.replaceAll("\t", " ");
			super.insertString(offset, str, attributes);
		}
	}

	/**
	 * The suggestion lists are PDB record keywords.
	 */
	private String[] createSuggests(String tabname) {
		String[] s = null;

		if (tabname.equals("SOURCE"))
			s = new String[] { "MOL_ID", "ORGANISM_SCIENTIFIC", "ORGANISM_COMMON", "STRAIN",
					"VARIANT", "SYNTHETIC", "FRAGMENT", "CELL_LINE", "ORGAN", "TISSUE", "CELL",
					"ORGANELLE", "SECRETION", "CELLULAR_LOCATION", "EXPRESSION_SYSTEM",
					"EXPRESSION_SYSTEM_STRAIN", "EXPRESSION_SYSTEM_VARIANT",
					"EXPRESSION_SYSTEM_CELL_LINE", "EXPRESSION_SYSTEM_ORGAN",
					"EXPRESSION_SYSTEM_TISSUE", "EXPRESSION_SYSTEM_CELL",
					"EXPRESSION_SYSTEM_ORGANELLE", "EXPRESSION_SYSTEM_CELLULAR_LOCATION",
					"EXPRESSION_SYSTEM_VECTOR_TYPE", "EXPRESSION_SYSTEM_VECTOR", "OTHER_DETAILS", };
		if (tabname.equals("EXPDTA"))
			s = new String[] { "X-RAY DIFFRACTION", "ELECTRON DIFFRACTION", "ELECTRON MICROSCOPY",
					"CRYO-ELECTRON MICROSCOPY", "FIBER DIFFRACTION", "FLUORESCENCE TRANSFER",
					"NEUTRON DIFFRACTION", "NMR", "THEORETICAL MODEL", "SOLUTION SCATTERING",
					"SOLUTION SCATTERING, THEORETICAL MODEL" };
		if (tabname.equals("JRNL"))
			s = new String[] { "  AUTH", "  TITL", "  EDIT", "  REF", "  PUBL", "  REFN" };
		return s;
	}
}
