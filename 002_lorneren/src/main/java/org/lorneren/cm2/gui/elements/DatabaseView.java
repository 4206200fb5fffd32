/*
 * Shows the local database as two read-only tables in tabs, proteins as type 0 and lipids as type
 * 1, and passes user actions to one DatabaseViewListener. The rows are the models' own data
 * Vectors, so getEntries, getSelectedEntry and the drag row hand out the row objects themselves,
 * and replaceEntry and removeEntry find rows with Vector.equals. Selection changes and tab
 * switches go through reportSelection, which reports only for the table in front. A drag is
 * remembered on mouse press, reported as started on the first drag event and finished on release.
 * The handlers call the listener directly, so addDatabaseViewListener must come before any user
 * action.
 */
package org.lorneren.cm2.gui.elements;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;
import javax.swing.table.DefaultTableModel;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.MyFCAccessory;
import org.lorneren.cm2.interfaces.DatabaseViewListener;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.misc.Cm2_IconDepot;

/**
 * The view of the local database: a protein table and a lipid table (type 0 and 1). Each row is
 * an entry Vector as DatabaseIO describes it. Selecting, adding, editing, deleting and dragging
 * entries are passed to the DatabaseViewListener.
 */
public class DatabaseView extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The model number chosen for a PDB file with several models, by absolute path.
	 */
	public static HashMap<String, Integer> ModelByFile = new HashMap<String, Integer>();

	/**
	 * The column order matches the entry indices 0 to 6, so column 0 is the model number, column 1
	 * the code and column 6 the file path read by toFile.
	 */
	private static final Vector<String> COLUMNS = new Vector<String>(Arrays.asList(
			"Model", "Code", "Header", "Description", "Source", "Notes", "File"));

	private DatabaseViewListener listener;
	private final JTabbedPane tab = new JTabbedPane();
	private final JTable[] tables = new JTable[2];
	private final DefaultTableModel[] models = new DefaultTableModel[2];
	private final JLabel name = new JLabel("", JLabel.LEADING);
	private final JButton addBtn = new JButton("Add");
	private final JButton editBtn = new JButton("Edit");
	private final JButton deleteBtn = new JButton("Delete");
	/** The row a drag starts from, and whether the drag has been reported */
	private Vector dragRow;
	/**
	 * Keeps DnDStarted to one call per press: a press followed by three drag events gives one
	 * DnDStarted and three DnDEventOccured calls.
	 */
	private boolean dragging = false;

	public DatabaseView() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		String[] titles = { "Proteins", "Lipids" };
		String[] icons = { "CV_Prot", "CV_LipEC" };
		for (int t = 0; t < 2; t++) {
			// The loop index is copied into a final variable so the listeners below can capture
			// it.
			final int type = t;
			models[t] = new DefaultTableModel(COLUMNS, 0) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			final JTable table = new JTable(models[t]);
			tables[t] = table;
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getTableHeader().setReorderingAllowed(false);
			table.getColumnModel().getColumn(0).setMaxWidth(50);
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Adjusting events are skipped so one finished selection is reported once.
					if (!e.getValueIsAdjusting())
						reportSelection(type);
				}
			});
			MouseAdapter ma = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!isEnabled())
						return;
					int row = table.rowAtPoint(e.getPoint());
					// The row Vector itself is kept, not its index; showPopup reads it right after
					// this line.
					dragRow = (row < 0) ? null : (Vector) models[type].getDataVector().get(row);
					dragging = false;
					// Selecting the row first makes the reported selection match the row the popup
					// acts on.
					if (row >= 0 && SwingUtilities.isRightMouseButton(e)) {
						table.setRowSelectionInterval(row, row);
						showPopup(e);
					}
					// The first click of a double click has already selected the row that the
					// listener edits.
					if (row >= 0 && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)
						listener.userClickedEditEntry();
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (dragRow == null || !SwingUtilities.isLeftMouseButton(e))
						return;
					if (!dragging) {
						dragging = true;
						setCursor(Cm2_IconDepot.DNDCursor);
						// Index 1 of the entry is the PDB code.
						listener.DnDStarted((String) dragRow.get(1), toFile(dragRow), type);
					}
					listener.DnDEventOccured(screenPoint(e));
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (dragging) {
						dragging = false;
						setCursor(Cursor.getDefaultCursor());
						listener.DnDFinished(screenPoint(e));
					}
					// Cleared on every release, so a new drag needs a new press on a row.
					dragRow = null;
				}
			};
			table.addMouseListener(ma);
			table.addMouseMotionListener(ma);
			table.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Delete works only while the panel is enabled, like the mouse handling.
					if (e.getKeyCode() == KeyEvent.VK_DELETE && isEnabled())
						listener.userClickedDeleteEntry();
				}
			});
			tab.addTab(titles[t], Cm2_IconDepot.getSpecifiedIcon(icons[t]), new JScrollPane(table));
		}
		tab.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Reports the selection of the table now in front, or a null file if it has none.
				reportSelection(getTableOnFrontIndex());
			}
		});
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any source other than the add and edit buttons is the delete button.
				if (e.getSource() == addBtn)
					listener.userClickedAddEntry();
				else if (e.getSource() == editBtn)
					listener.userClickedEditEntry();
				else
					listener.userClickedDeleteEntry();
			}
		};
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		JButton[] btns = { addBtn, editBtn, deleteBtn };
		String[] tips = { "Add a Pdb file to the database", "Edit the selected entry", "Remove the selected entry from the database" };
		for (int i = 0; i < btns.length; i++) {
			btns[i].addActionListener(al);
			btns[i].setToolTipText(tips[i]);
			bar.add(btns[i]);
		}
		bar.add(Box.createHorizontalGlue());
		bar.add(name);
		name.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		add(tab);
		add(bar);
	}

	/**
	 * Also switches the tables and buttons, so no entry can be changed or dragged meanwhile.
	 */
	@Override
	public void setEnabled(boolean b) {
		// The mouse and key handlers check this panel's enabled state, so disabling it also stops
		// drags and the Delete key.
		super.setEnabled(b);
		tab.setEnabled(b);
		tables[0].setEnabled(b);
		tables[1].setEnabled(b);
		addBtn.setEnabled(b);
		editBtn.setEnabled(b);
		deleteBtn.setEnabled(b);
	}

	public void addDatabaseViewListener(DatabaseViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 0 if the protein table is in front, 1 if the lipid table is.
	 */
	public int getTableOnFrontIndex() {
		return tab.getSelectedIndex();
	}

	public void setTableOnFront(int type) {
		tab.setSelectedIndex(type);
	}

	/**
	 * The rows of the table of the given type (the table's own data).
	 */
	public Vector<Vector> getEntries(int type) {
		return models[type].getDataVector();
	}

	/**
	 * Replaces the rows of both tables.
	 */
	public void setEntries(Vector<Vector> proteins, Vector<Vector> lipids) {
		// Both tables are cleared first; addEntry also records each entry's model number.
		models[0].setRowCount(0);
		models[1].setRowCount(0);
		for (int i = 0; i < proteins.size(); i++)
			addEntry(proteins.get(i), 0);
		for (int i = 0; i < lipids.size(); i++)
			addEntry(lipids.get(i), 1);
	}

	public void addEntry(Vector entry, int type) {
		models[type].addRow(entry);
		storeModel(entry);
	}

	/**
	 * Puts entry in the place of old, or at the end of the other table if type differs.
	 */
	public void replaceEntry(Vector old, Vector entry, int type) {
		// indexOf compares element by element, so the first equal row matches. If old is not in
		// the table of type, it is taken out of whichever table holds it and entry is appended to
		// the type table, without a selection report.
		int index = models[type].getDataVector().indexOf(old);
		if (index < 0) {
			removeEntry(old);
			addEntry(entry, type);
			return;
		}
		models[type].getDataVector().set(index, entry);
		// Setting the data vector directly sends no table event, so the row is repainted by hand.
		models[type].fireTableRowsUpdated(index, index);
		storeModel(entry);
		// The selected row may now have another file, so the selection is reported again.
		reportSelection(type);
	}

	public void removeEntry(Vector entry) {
		for (int t = 0; t < 2; t++) {
			// Removes at most the first equal row from each table.
			int index = models[t].getDataVector().indexOf(entry);
			if (index >= 0)
				models[t].removeRow(index);
		}
	}

	/**
	 * The selected row of the table in front, or null.
	 */
	public Vector getSelectedEntry() {
		int type = getTableOnFrontIndex();
		int row = tables[type].getSelectedRow();
		// The view row is used as the model row because no sorter is installed on the tables.
		return (row < 0) ? null : (Vector) models[type].getDataVector().get(row);
	}

	/**
	 * Shows the name of the open database file.
	 */
	public void setDatabaseName(String name) {
		this.name.setText(name);
	}

	/**
	 * Lets the user choose a PDB file, starting at init or, if it is null, in the default PDB
	 * directory. Returns null on cancel.
	 */
	public File askPDBFile(File init) {
		JFileChooser fc = new JFileChooser();
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Directories stay visible for navigation; the extension check ignores case.
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".pdb");
			}

			@Override
			public String getDescription() {
				return ".pdb";
			}
		});
		fc.setFileView(new FileView() {
			@Override
			public Icon getIcon(File f) {
				return f.isDirectory() ? null : Cm2_IconDepot.getSpecifiedIcon("FC_Pdb_Ok");
			}
		});
		fc.setAccessory(new MyFCAccessory(fc, 2, "Pdb Info"));
		// Selecting a file also opens the chooser in that file's directory.
		if (init != null)
			fc.setSelectedFile(init);
		else
			fc.setCurrentDirectory(DataPool.IO.DEFAULTPDBDIRECTORY);
		fc.setDialogTitle("Choose a Pdb File");
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			return fc.getSelectedFile();
		return null;
	}

	/**
	 * The model of the PDB file to use: 0 if the file holds at most one model, else the MODEL
	 * number the user chooses (the first one if he cancels).
	 */
	public int chooseModel(File file) {
		Vector<String> numbers = new Vector<String>();
		try {
			// On an IOException the list stays empty and the method returns 0.
			String[] lines = new PdbReader_3D().readFile(file);
			for (int i = 0; i < lines.length; i++)
				if (lines[i].startsWith("MODEL"))
					numbers.add(lines[i].substring(5).trim());
		} catch (IOException e) {
		}
		// A file with zero or one MODEL record needs no choice.
		if (numbers.size() < 2)
			return 0;
		Object choice = JOptionPane.showInputDialog(this, file.getName() + " holds " + numbers.size()
				+ " models.\nWhich one shall be used?", "Choose a Model", JOptionPane.QUESTION_MESSAGE, null,
				numbers.toArray(), numbers.get(0));
		// Cancel yields null, so the first listed number is used.
		return Integer.parseInt((String) (choice == null ? numbers.get(0) : choice));
	}

	private void storeModel(Vector entry) {
		// For example an entry with model 3 and path "a/b.pdb" stores 3 under the absolute path of
		// a/b.pdb; model 0 stores nothing.
		if (entry.get(6) != null && entry.get(0) != null && (Integer) entry.get(0) > 0)
			ModelByFile.put(new File((String) entry.get(6)).getAbsolutePath(), (Integer) entry.get(0));
	}

	private void reportSelection(int type) {
		// Events from the table behind the front one are ignored.
		if (type != getTableOnFrontIndex())
			return;
		Vector row = getSelectedEntry();
		listener.userSelectedEntry(row == null ? null : toFile(row), type);
	}

	private void showPopup(MouseEvent e) {
		// dragRow holds the pressed row because mousePressed sets it before calling this.
		final File file = toFile(dragRow);
		JPopupMenu pop = new JPopupMenu();
		JMenuItem show = new JMenuItem("Show Pdb File");
		show.setEnabled(file != null);
		show.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				DataPool.openPdbFileBrowser(file);
			}
		});
		pop.add(show);
		pop.show(e.getComponent(), e.getX(), e.getY());
	}

	private static File toFile(Vector row) {
		// A null path gives a null file, which disables "Show Pdb File" and is reported as such to
		// the listener.
		return (row.get(6) == null) ? null : new File((String) row.get(6));
	}

	private static Point screenPoint(MouseEvent e) {
		Point p = e.getPoint();
		// The point is converted in place to screen coordinates, so the listener can compare it
		// with components outside this table.
		SwingUtilities.convertPointToScreen(p, e.getComponent());
		return p;
	}
}
