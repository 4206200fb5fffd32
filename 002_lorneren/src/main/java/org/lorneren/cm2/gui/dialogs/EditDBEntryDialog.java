/*
 * Shows one database row in a modal dialog, lets the user attach a structure file to it, and on
 * Apply writes the shown values back into the same row vector. askParameters builds the
 * components, copies row slots 1 to 6 into labels and a notes area through refreshLabels, and
 * sizes them through pack. It then blocks in setVisible until a button or Escape disposes the
 * dialog. Choosing a file reads its attributes with PdbReader_3D into the row, then refreshLabels
 * re-checks the file and duplicates and pack re-sizes. The row is changed in place, and slot 0 is
 * never touched here.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.lorneren.cm2.interfaces.EditDBEntryDialogListener;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.misc.Cm2_IconDepot;

public class EditDBEntryDialog extends javax.swing.JDialog implements
		ActionListener {

	/**
	 * Row being edited; slots 1 to 6 feed the Pdb Code, Header, Discription, Source, Notes and
	 * File panels in that order.
	 */
	private Vector rowdata;
	public final int APPROVE = 1;
	public final int CANCEL = 2;
	/**
	 * Only Apply sets this to APPROVE, so Cancel, Escape or closing the window all leave CANCEL
	 * for askParameters to return.
	 */
	private int out = CANCEL;
	private JScrollPane scroll;
	private JButton cancelBtn, okBtn, choose;
	private JPanel buttonbar;
	private JLabel tf1, tf2, tf3, tf4;
	private JTextArea tf5;
	private JLabel tf6;
	private JLabel message, message2;
	private JPanel ground1, ground2, ground3, ground4, ground5, ground6,
			ground7, mground1, mground2, superground, radioPanel;
	private final EditDBEntryDialogListener listener;
	private JRadioButton radio1, radio2;
	/**
	 * Path held in slot 6 when the dialog opened; refreshLabels compares against it so the entry's
	 * own file is not flagged as a duplicate.
	 */
	private String selectedcode;

	public EditDBEntryDialog(EditDBEntryDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Because the dialog is modal, setVisible(true) at the end blocks until dispose, so the
	 * returned value reflects how the dialog was closed.
	 */
	public int askParameters(Vector row) {

		rowdata = row;

		tf1 = new JLabel();
		tf2 = new JLabel();
		tf3 = new JLabel();
		tf4 = new JLabel();
		tf5 = new JTextArea();
		tf6 = new JLabel();
		message = new JLabel();
		message2 = new JLabel();

		ground1 = new JPanel();
		ground2 = new JPanel();
		ground3 = new JPanel();
		ground4 = new JPanel();
		ground5 = new JPanel();
		ground6 = new JPanel();
		ground7 = new JPanel();
		mground1 = new JPanel();
		mground2 = new JPanel();
		buttonbar = new JPanel();

		choose = new JButton();
		okBtn = new JButton("Apply");
		cancelBtn = new JButton("Cancel");

		scroll = new JScrollPane(tf5);
		superground = new JPanel();
		radioPanel = new JPanel();

		radio1 = new JRadioButton("Protein");
		radio2 = new JRadioButton("Lipid");
		// Front table index 0 preselects Protein and any other index Lipid; getSelectedType maps
		// the choice back to 0 or 1.
		if (listener.getTableOnFrontIndex() == 0) {
			radio1.setSelected(true);
		} else {
			radio2.setSelected(true);
		}

		setModal(true);
		setTitle("Edit Entry");
		superground.setLayout(new BoxLayout(superground, BoxLayout.Y_AXIS));

		ground7.setLayout(new BoxLayout(ground7, BoxLayout.Y_AXIS));

		getContentPane().add(superground);

		superground.add(radioPanel);

		superground.add(ground1);
		superground.add(ground2);
		superground.add(ground3);
		superground.add(ground4);
		superground.add(ground5);
		superground.add(ground6);
		superground.add(ground7);
		superground.setBorder(BorderFactory.createEtchedBorder());

		tf5.setLineWrap(false);

		choose.setIcon(Cm2_IconDepot.getSpecifiedIcon("Folder_Plain"));

		radioPanel.setBorder(BorderFactory.createTitledBorder("Category"));
		ground1.setBorder(BorderFactory.createTitledBorder("Pdb Code"));
		ground2.setBorder(BorderFactory.createTitledBorder("Header"));
		ground3.setBorder(BorderFactory.createTitledBorder("Discription"));
		ground4.setBorder(BorderFactory.createTitledBorder("Source"));
		ground5.setBorder(BorderFactory.createTitledBorder("Notes"));
		ground6.setBorder(BorderFactory.createTitledBorder("File"));

		tf5.setBorder(BorderFactory.createLoweredBevelBorder());
		message.setBorder(BorderFactory.createLineBorder(Color.orange));
		message2.setBorder(BorderFactory.createLineBorder(Color.red));

		choose.addActionListener(this);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		ButtonGroup bg = new ButtonGroup();
		bg.add(radio1);
		bg.add(radio2);

		radioPanel.add(radio1);
		radioPanel.add(radio2);

		buttonbar.add(okBtn);
		buttonbar.add(cancelBtn);
		buttonbar.add(choose);

		ground1.add(tf1);
		ground2.add(tf2);
		ground3.add(tf3);
		ground4.add(tf4);
		ground5.add(scroll);
		ground6.add(tf6);
		mground1.add(message);
		mground2.add(message2);
		ground7.add(mground1);
		ground7.add(mground2);
		superground.add(buttonbar);

		tf1.setFont(new Font("Arial", Font.PLAIN, 13));
		tf2.setFont(new Font("Arial", Font.PLAIN, 13));
		tf3.setFont(new Font("Arial", Font.PLAIN, 13));
		tf4.setFont(new Font("Arial", Font.PLAIN, 13));
		tf5.setFont(new Font("Arial", Font.PLAIN, 13));
		tf6.setFont(new Font("Arial", Font.PLAIN, 13));
		message.setFont(new Font("Arial", Font.PLAIN, 12));
		message2.setFont(new Font("Arial", Font.PLAIN, 12));

		// Escape in the notes area closes without changing out or the row, the same outcome as
		// Cancel.
		KeyAdapter kl = new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					EditDBEntryDialog.this.dispose();
				}
			}
		};
		tf5.addKeyListener(kl);

		addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				requestFocus();
			}
		});

		// Captured before refreshLabels so the duplicate test compares against the original path,
		// not one chosen later.
		selectedcode = (String) rowdata.get(6);
		refreshLabels();
		pack();

		Dimension dim = getToolkit().getScreenSize();
		setLocation(dim.width / 2 - this.getWidth() / 2, dim.height / 2
				- this.getHeight() / 2);

		tf5.requestFocus();
		setVisible(true);

		return out;
	}

	/**
	 * Copies row slots into the widgets, then sets the warnings and the Apply state. Messages and
	 * Apply are reset first, so each call judges only the current row.
	 */
	private void refreshLabels() {

		okBtn.setEnabled(true);

		message.setText("");
		message2.setText("");

		message.setVisible(false);
		message2.setVisible(false);

		if (rowdata.get(1) != null) {
			tf1.setText((String) rowdata.get(1));
		} else {
			tf1.setText(null);
		}

		if (rowdata.get(2) != null) {
			tf2.setText((String) rowdata.get(2));
		} else {
			tf2.setText(null);
		}

		// The label renders HTML, so newlines become <br> and Apply reverses it: "A\nB" shows as
		// "<html>A<br>B</html>" and is saved back as "A\nB".
		if (rowdata.get(3) != null) {
			String titles = (String) rowdata.get(3);
			tf3.setText("<html>" + titles.replaceAll("\n", "<br>") + "</html>");
		} else {
			tf3.setText(null);
		}

		if (rowdata.get(4) != null) {
			tf4.setText((String) rowdata.get(4));
		} else {
			tf4.setText(null);
		}

		if (rowdata.get(5) != null) {
			tf5.setText((String) rowdata.get(5));
		} else {
			tf5.setText(null);
		}

		if (rowdata.get(6) != null) {
			tf6.setText((String) rowdata.get(6));
		} else {
			tf6.setText(null);
		}

		// A null, unreadable or non-regular file gets the orange file warning; only with a usable
		// file is a missing code reported.
		if (tf6.getText() == null || !(new File(tf6.getText()).canRead())
				|| !(new File(tf6.getText()).isFile())) {
			message.setText("Please select a valid File for this Entry");
			message.setVisible(true);
		} else {
			if (tf1.getText() == null) {
				message.setText("<html>A proper Pdb-Code has not been found in the File!<br>Using the name of the file instead");
				message.setVisible(true);
			}
		}

		// Disables Apply when the database already holds this file, unless it resolves to the same
		// absolute file as selectedcode. Example: opened with a.pdb, choosing a.pdb again keeps
		// Apply enabled; choosing a b.pdb the database already contains disables it.
		if (listener != null && tf6.getText() != null
				&& listener.dbContainsPdbFile(new File(tf6.getText()))
				&& (selectedcode == null || !new File(selectedcode).getAbsoluteFile().equals(
						new File(tf6.getText()).getAbsoluteFile()))) {
			message2.setText("The Database already contains an Entry that has this ID!");
			message2.setVisible(true);
			okBtn.setEnabled(false);
		}

	}

	/**
	 * Gives the labels one shared width and hides panels whose label text is null, then lets
	 * JDialog.pack lay out. Run after refreshLabels, since sizes depend on the current texts.
	 */
	public void pack() {

		ground1.setVisible(true);
		ground2.setVisible(true);
		ground3.setVisible(true);
		ground4.setVisible(true);

		JLabel[] labels = new JLabel[] { tf1, tf2, tf3, tf4, tf6, message,
				message2 };

		// Clearing each preferred size makes getPreferredSize measure the text again; the widest
		// label, but at least 300 pixels, becomes the common width.
		int prefw = 300;
		for (int i = 0; i < labels.length; i++) {
			labels[i].setPreferredSize(null);
			prefw = Math.max(prefw, labels[i].getPreferredSize().width);
		}

		radio1.setPreferredSize(new Dimension(prefw / 3, 20));

		if (tf1.getText() != null) {
			tf1.setPreferredSize(new Dimension(prefw, 22));
		} else {
			ground1.setVisible(false);
		}

		if (tf2.getText() != null) {
			tf2.setPreferredSize(new Dimension(prefw, 22));
		} else {
			ground2.setVisible(false);
		}

		// Height is 22 pixels per <br>-separated piece: "<html>A<br>B</html>" splits into two,
		// giving 44.
		if (tf3.getText() != null) {
			String[] lines = tf3.getText().split("<br>");
			tf3.setPreferredSize(new Dimension(prefw, 22 * lines.length));
		} else {
			ground3.setVisible(false);
		}

		if (tf4.getText() != null) {
			tf4.setPreferredSize(new Dimension(prefw, 22));
		} else {
			ground4.setVisible(false);
		}

		scroll.setPreferredSize(new Dimension(prefw, 75));
		tf6.setPreferredSize(new Dimension(prefw, 22));

		// An empty message still splits into one piece, so the height is at least 20; the two-line
		// code hint gets 40.
		String[] messageLines = message.getText().split("<br>");
		message.setPreferredSize(new Dimension(prefw, 20 * messageLines.length));
		message2.setPreferredSize(new Dimension(prefw, 20));

		super.pack();
	}

	public Vector getResultingRowdata() {
		return rowdata;
	}

	public int getSelectedType() {
		if (radio1.isSelected()) {
			return 0;
		} else {
			return 1;
		}
	}

	// ------------------------------------------- ACTION LISTENING
	public void actionPerformed(ActionEvent event) {
		// The chooser starts at the current path only when it names an existing regular file;
		// otherwise the listener gets null.
		if (event.getSource() == choose) {
			File init;
			if (tf6.getText() != null) {
				init = new File(tf6.getText());
			} else {
				init = null;
			}
			if (init != null && !init.isFile()) {
				init = null;
			}
			File file;
			if (init != null) {
				file = listener.askPDBFile(init.getAbsoluteFile());
			} else {
				file = listener.askPDBFile(null);
			}

			if (file != null) {
				PdbReader_3D reader;
				try {
					reader = new PdbReader_3D();
					PdbReader_3D.PdbAttributes attrs = reader
							.readAttributes(file);

					rowdata.set(1, attrs.getCode());
					rowdata.set(2, attrs.getHeader());
					rowdata.set(3, attrs.getTitles());
					rowdata.set(4, attrs.getSpecies());
					rowdata.set(6, file.getPath());

				} catch (IOException e) {
					rowdata.set(1, null);
					rowdata.set(2, null);
					rowdata.set(3, null);
					rowdata.set(4, null);
					rowdata.set(6, file.getPath());
				}

				refreshLabels();
				pack();
			}
		}
		// Only the notes area is editable; the description loses its HTML wrapper. out is set
		// before dispose so askParameters returns APPROVE once setVisible unblocks.
		if (event.getSource() == okBtn) {
			rowdata.set(1, tf1.getText());
			rowdata.set(2, tf2.getText());
			if (tf3.getText() != null) {
				rowdata.set(3, tf3.getText().replaceAll("<br>", "\n")
						.replaceAll("<html>", "").replaceAll("</html>", ""));
			} else {
				rowdata.set(3, null);
			}
			rowdata.set(4, tf4.getText());
			rowdata.set(5, tf5.getText());
			rowdata.set(6, tf6.getText());

			out = APPROVE;
			dispose();
		}
		if (event.getSource() == cancelBtn) {
			dispose();
		}
	}
}
