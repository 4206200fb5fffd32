package org.lorneren.cm2.membranepackingalgorithm;

import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A square table of parameter values, one row and one column per header
 */
public class ParameterMatrixPanel extends JPanel {

	public String[] headers;
	public JTable table;

	/**
	 * the table with empty cells, in a scroll pane whose row header lists the headers
	 */
	public ParameterMatrixPanel(String[] headers, TableCellRenderer cellRenderer, TableCellEditor cellEditor) {
		this.headers = headers;
		table = new JTable(new DefaultTableModel(headers, headers.length));
		table.setDefaultRenderer(Object.class, cellRenderer);
		table.setDefaultEditor(Object.class, cellEditor);
		table.getTableHeader().setReorderingAllowed(false);

		JList<String> rowHeader = new JList<String>(headers);
		rowHeader.setFixedCellHeight(table.getRowHeight());
		rowHeader.setBackground(table.getTableHeader().getBackground());
		JScrollPane scroll = new JScrollPane(table);
		scroll.setRowHeaderView(rowHeader);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(scroll);
	}

	public JTable getTable() {
		return table;
	}
}
