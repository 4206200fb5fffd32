package org.lorneren.cm2.membranepackingalgorithm;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A square table of parameter values, one row and one column per header
 */
public class ParameterMatrixPanel extends JPanel {

	public String[] headers;
	public JTable table;

	public ParameterMatrixPanel(String[] headers, TableCellRenderer cellRenderer, TableCellEditor cellEditor) {
		throw new UnsupportedOperationException("skeleton");
	}

	public JTable getTable() {
		return table;
	}
}
