/*
 * Shows the plugin manager's membrane packing algorithms in a modal table dialog and lets the user
 * either manage them (add, restore, remove) or start one. Which of the two it does depends on
 * whether a listener is given. The constructor builds the layout, refreshes the plugin list and
 * fills the table. Selection changes flow through valueChanged into updateComponents, which looks
 * up pluginmanager.plugins by the selected row index, so table rows must stay in the same order as
 * that list. Button clicks are dispatched in actionPerformed. The checkboxes and seed spinner
 * write into DataPool.AlgorithmSettings as soon as they change, and closing the dialog persists
 * the plugin list through writeToDisc.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.interfaces.MembraneViewListener;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.ConfigParser;
import org.lorneren.cm2.pluginmanager.Plugin;
import org.lorneren.cm2.pluginmanager.PluginManager;

public class AlgorithmWizzard extends JDialog implements ActionListener, ListSelectionListener 
{
	private static final long serialVersionUID = 1L;
	public static final int RUN_MODE = 0;
	public static final int MANAGING_MODE = 1;
	/**
	 * Starts as MANAGING_MODE (1); the constructor switches it to RUN_MODE only when a non-null
	 * listener is passed.
	 */
	int mode = 1;
	
	/**
	 * Receives the created algorithm in useSelectedAlgorithm; in managing mode it is null and the
	 * run button is hidden, so that path is not reachable from the UI.
	 */
	MembraneViewListener listener;
	
	JButton runBtn = new JButton("Start");
	JButton closeBtn = new JButton("Close");
	
	JButton addBtn = new JButton("Add...");
	JButton restoreBtn = new JButton("Restore...");
	JButton removeBtn = new JButton("Remove");
	JButton refreshBtn = new JButton("Refresh Table");
	
	MyTable table = new MyTable(); 
	/**
	 * Every cell is read-only; column classes are left at the default, so display depends on the
	 * renderers assigned in the constructor.
	 */
	DefaultTableModel model = new DefaultTableModel()
	{
		private static final long serialVersionUID = 1L;
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override public Class getColumnClass(final int index) 
		{
            return super.getColumnClass(index);
		}
        @Override public boolean isCellEditable(final int row, final int column) 
        {
            return false;
        }
    };
	JPanel mainpanel = new JPanel();
	JPanel left = new JPanel();
	JPanel right = new JPanel();
	JPanel infopanel = new JPanel();
	JPanel namepanel = new JPanel();
	JPanel typepanel = new JPanel();
	JPanel pathpanel = new JPanel();
	JPanel textfieldpanel =  new JPanel();
	
	JLabel namelabel = new JLabel("", SwingConstants.LEADING);
	JLabel typelabel = new JLabel("", SwingConstants.LEADING);
	JTextField pathlabel = new JTextField();
	
	JPanel leftBtnbar = new JPanel();
	JPanel rightBtnbarUpper = new JPanel();
	JPanel rightBtnbarBottom = new JPanel();
	JPanel leftinnerBtnbar = new JPanel();
	
	/**
	 * Holds the selected plugin's information text as HTML so that line breaks and markup render
	 * inside scroll2.
	 */
	JLabel ta = new JLabel("", SwingConstants.LEADING);
	JScrollPane scroll;
	JScrollPane scroll2;
	
	JCheckBox chkStartInBackground = new JCheckBox();
	JCheckBox chkShowProtocol = new JCheckBox();
	JCheckBox chkUniqueRandom = new JCheckBox();
	/**
	 * The long seed is narrowed with intValue to fit the int spinner model, keeping only the low
	 * 32 bits: a stored seed of 4294967301 (2^32 + 5) appears as 5.
	 */
	JSpinner jspUniqueRandomSeed = new JSpinner(new SpinnerNumberModel(new Long(DataPool.AlgorithmSettings.uniqueRandomSeed).intValue(), Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
	
	/**
	 * These icons mark true and false in the three capability columns; a null capability is shown
	 * as "?" text instead.
	 */
	ImageIcon yesIcon = Cm2_IconDepot.getSpecifiedIcon("Generate_Green");
	ImageIcon noIcon = Cm2_IconDepot.getSpecifiedIcon("Generate_Red");
	private final PluginManager pluginmanager;  
	
	/**
	 * 
	 * @param pluginmanager
	 * @param listener	If not null, the RUN_MODE will be active, elsewise the MANAGING_MODE
	 */
	public AlgorithmWizzard(PluginManager pluginmanager, MembraneViewListener listener)
	{
		this.listener = listener;
		this.pluginmanager = pluginmanager;
		
		if(this.listener != null) mode = RUN_MODE; 
		
		// Modal and always-on-top are switched off temporarily around each child dialog opened
		// from here, so those dialogs are not hidden behind this one.
		setModal(true);
		setAlwaysOnTop(true);
		
		runBtn.addActionListener(this);
		closeBtn.addActionListener(this);
		addBtn.addActionListener(this);
		restoreBtn.addActionListener(this);
		removeBtn.addActionListener(this);
		refreshBtn.addActionListener(this);
		
		// Closing through the window frame persists the plugin list just as the Close button does.
		addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		    	pluginmanager.writeToDisc();
		    }
		});
	
		getContentPane().add(mainpanel);
		// The BorderLayout constraints have effect only if mainpanel uses a BorderLayout.
		mainpanel.add(left, BorderLayout.WEST);
		mainpanel.add(right, BorderLayout.EAST);

		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		infopanel.setLayout(new BoxLayout(infopanel, BoxLayout.Y_AXIS));
		leftBtnbar.setLayout(new BoxLayout(leftBtnbar, BoxLayout.X_AXIS));
		leftinnerBtnbar.setLayout(new BoxLayout(leftinnerBtnbar, BoxLayout.X_AXIS));
		rightBtnbarUpper.setLayout(new BoxLayout(rightBtnbarUpper, BoxLayout.X_AXIS));
		rightBtnbarBottom.setLayout(new BoxLayout(rightBtnbarBottom, BoxLayout.X_AXIS));
		
		scroll = new JScrollPane(table);
		scroll2 = new JScrollPane(ta);
		
		left.add(scroll);
		left.add(leftBtnbar);
		leftBtnbar.add(leftinnerBtnbar);
		
		right.add(infopanel);
		right.add(Box.createVerticalGlue());
		right.add(rightBtnbarUpper);
		right.add(Box.createVerticalGlue());
		right.add(rightBtnbarBottom);
		
		infopanel.add(Box.createVerticalGlue());
		infopanel.add(namepanel);
		infopanel.add(Box.createVerticalGlue());
		infopanel.add(typepanel);
		infopanel.add(Box.createVerticalGlue());
		infopanel.add(pathpanel);
		infopanel.add(Box.createVerticalGlue());
		infopanel.add(textfieldpanel);
		infopanel.add(Box.createVerticalGlue());
		
		namepanel.add(namelabel);
		typepanel.add(typelabel);
		pathpanel.add(pathlabel);
		textfieldpanel.add(scroll2);
		
		textfieldpanel.setBorder(BorderFactory.createTitledBorder("Information"));
		
		leftinnerBtnbar.add(addBtn);
		leftinnerBtnbar.add(Box.createHorizontalGlue());
		leftinnerBtnbar.add(restoreBtn);
		leftinnerBtnbar.add(removeBtn);
		
		leftBtnbar.add(Box.createHorizontalStrut(20));
		leftBtnbar.add(refreshBtn);
		
		chkStartInBackground.setSelected(DataPool.AlgorithmSettings.startInBackground);
		// No cancel step exists: each toggle changes the shared settings immediately, and they
		// stay changed even if no algorithm is started.
		chkStartInBackground.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if(chkStartInBackground.isSelected()) 
					DataPool.AlgorithmSettings.startInBackground = true;
				else
					DataPool.AlgorithmSettings.startInBackground = false;
			}
		});	
		
		chkShowProtocol.setSelected(DataPool.AlgorithmSettings.showProtocol);
		chkShowProtocol.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if(chkShowProtocol.isSelected()) 
					DataPool.AlgorithmSettings.showProtocol = true;
				else
					DataPool.AlgorithmSettings.showProtocol = false;
			}
		});	
		
		chkUniqueRandom.setSelected(DataPool.AlgorithmSettings.uniqueRandom);
		chkUniqueRandom.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// The seed can only be edited while unique random is on, and this keeps the
				// spinner's enabled state in step with the setting.
				if(chkUniqueRandom.isSelected()){ jspUniqueRandomSeed.setEnabled(true); DataPool.AlgorithmSettings.uniqueRandom = true;}
				else{ jspUniqueRandomSeed.setEnabled(false); DataPool.AlgorithmSettings.uniqueRandom = false;}
			}
		});	
		
		jspUniqueRandomSeed.setMaximumSize(new Dimension(60,25));
		jspUniqueRandomSeed.setMinimumSize(new Dimension(60,25));
		if(DataPool.AlgorithmSettings.uniqueRandom) jspUniqueRandomSeed.setEnabled(true);
		else jspUniqueRandomSeed.setEnabled(false);
		// The value is set before the change listener is attached, so this initialisation does not
		// write back into the settings.
		jspUniqueRandomSeed.setValue(new Long(DataPool.AlgorithmSettings.uniqueRandomSeed).intValue());
		jspUniqueRandomSeed.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// The spinner holds an Integer; parsing its text widens it back to the long
				// setting.
				DataPool.AlgorithmSettings.uniqueRandomSeed = Long.parseLong(jspUniqueRandomSeed.getValue().toString());
			}
		});
		// The listeners are already attached, so these calls only write the settings' current
		// values back into themselves.
		chkStartInBackground.setSelected(DataPool.AlgorithmSettings.startInBackground);
		chkShowProtocol.setSelected(DataPool.AlgorithmSettings.showProtocol);
		chkUniqueRandom.setSelected(DataPool.AlgorithmSettings.uniqueRandom);
		chkStartInBackground.setVisible(true);
		chkStartInBackground.setText("Background-Start");
		chkStartInBackground.setHorizontalTextPosition(JCheckBox.LEFT);
		chkStartInBackground.setMargin(new Insets(0,0,0,0));
		chkShowProtocol.setVisible(true);
		chkShowProtocol.setText("Show Protocol");
		chkUniqueRandom.setVisible(true);
		chkUniqueRandom.setText("Random Seed");
		jspUniqueRandomSeed.setVisible(true);
		rightBtnbarBottom.add(chkShowProtocol);
		rightBtnbarBottom.add(Box.createHorizontalStrut(10));
		rightBtnbarBottom.add(chkUniqueRandom);
		rightBtnbarBottom.add(Box.createHorizontalStrut(2));
		rightBtnbarBottom.add(jspUniqueRandomSeed);
		rightBtnbarUpper.add(Box.createHorizontalStrut(5));
		rightBtnbarUpper.add(chkStartInBackground);
		rightBtnbarUpper.add(Box.createHorizontalStrut(6));
		rightBtnbarUpper.add(runBtn);
		rightBtnbarUpper.add(Box.createHorizontalGlue());
		rightBtnbarUpper.add(closeBtn);
	
		scroll2.setBorder(BorderFactory.createEmptyBorder());
		scroll2.setBorder(BorderFactory.createEmptyBorder());
		pathlabel.setEditable(false);
		pathlabel.setBackground(right.getBackground());
		pathpanel.setBorder(BorderFactory.createTitledBorder("Filepath"));
		namelabel.setFont(namelabel.getFont().deriveFont(Font.BOLD,namelabel.getFont().getSize2D() + 5));
		typelabel.setFont(typelabel.getFont().deriveFont(Font.PLAIN,typelabel.getFont().getSize2D() + 5));
		runBtn.setFont(runBtn.getFont().deriveFont(Font.BOLD,runBtn.getFont().getSize2D() + 10));
		
		scroll.setPreferredSize(new Dimension(500,520));
		scroll2.setPreferredSize(new Dimension(310,250));
		right.setPreferredSize(new Dimension(330,520));
		pathlabel.setPreferredSize(new Dimension(310,20));
		
		
		table.setModel(model);
		// Column order matters: column 0 (name) is used to restore the selection, columns 1 to 3
		// get the icon renderer, and column 5 (state) drives row colouring in MyTable.
		model.setColumnIdentifiers(new String[]{"<html>Name</html>","<html>Micro<br>Domains</html>","<html>Absolute<br>Values</html>","<html>Overrides<br>Lipids</html>","<html>Type</html>","<html>State</html>"});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setMaxWidth(60);
		table.getColumnModel().getColumn(1).setMinWidth(60);
		table.getColumnModel().getColumn(2).setMaxWidth(60);
		table.getColumnModel().getColumn(2).setMinWidth(60);
		table.getColumnModel().getColumn(3).setMaxWidth(60);
		table.getColumnModel().getColumn(3).setMinWidth(60);
		table.getColumnModel().getColumn(4).setPreferredWidth(30);
		table.getTableHeader().setPreferredSize(new Dimension(0,30));
		table.setColumnSelectionAllowed(false);
		table.getSelectionModel().addListSelectionListener(this);
		// Every column first gets a plain renderer; columns 1 to 3 are then given the shared
		// icon-aware renderer.
		for(int i = 0; i < table.getColumnCount(); i++) table.getColumnModel().getColumn(i).setCellRenderer(new DefaultTableCellRenderer());
		MyTableCellRenderer renderer = new MyTableCellRenderer();
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		table.getColumnModel().getColumn(2).setCellRenderer(renderer);
		table.getColumnModel().getColumn(3).setCellRenderer(renderer);
		
		// The list is refreshed before the first fill so that the table and the plugin indices
		// agree from the start.
		pluginmanager.performUpdate();
		updateTable();
		
		if(mode == MANAGING_MODE)
		{
			setTitle("Manage Membrane Algorithms");
			runBtn.setVisible(false);
		}
		else
		{	
			setTitle("Run a Membrane Algorithm");
			// In run mode the refresh button is moved to the right behind glue, and the add,
			// restore and remove buttons are hidden.
			leftBtnbar.remove(refreshBtn);
			leftBtnbar.add(Box.createHorizontalGlue());
			leftBtnbar.add(refreshBtn);
			leftinnerBtnbar.setVisible(false);
		}	

		// The dialog is packed to the preferred sizes above before resizing is locked.
		pack();
		setResizable(false);
		setLocationByPlatform(true);
		
		// Preselects the algorithm started last. Row i matches plugin i because updateTable adds
		// rows in list order. Any exception, such as a missing config key, simply leaves nothing
		// selected.
		if(mode == RUN_MODE)
		{	
			try
			{
				String previous = ConfigParser.getValue("last_started_algorithm")[0];
				
				for(int i = 0; i < pluginmanager.plugins.size(); i++)
				{
					if(previous.equals(pluginmanager.plugins.get(i).getName())) 
					{
						table.setRowSelectionInterval(i, i);
						updateComponents();
						break;
					}
				}
			}
			catch(Exception e)
			{
				// thats fine too
			}
		}
		// Because the dialog is modal, this call blocks the constructor until the dialog is
		// disposed.
		setVisible(true);
	}
	
	
	/**
	 * Rebuilds every row from pluginmanager.plugins in list order, then reselects the previously
	 * selected row by name. The first row with an equal name wins, and if that name has gone
	 * nothing stays selected. The selection listener is detached while rows are removed and added
	 * so that updateComponents runs once at the end, not for each change.
	 */
	private void updateTable()
	{
		String selectedname = null;
		if(table.getSelectedRow() != -1)
			selectedname = (String)table.getModel().getValueAt(table.getSelectedRow(), 0);
		
		table.getSelectionModel().removeListSelectionListener(this);
		
		while(table.getRowCount() > 0) model.removeRow(0);
		
		for(int i = 0; i < pluginmanager.plugins.size(); i++)
		{
			Plugin plugin = pluginmanager.plugins.get(i);
			
			Vector<Object> rowdata = new Vector<Object>();
			rowdata.add(plugin.getName());
			
			// Capability flags are tri-state Booleans: null becomes "?", true the green icon and
			// false the red one.
			if(plugin.supportsMDs() == null) 
				rowdata.add("?");
			else
				if(plugin.supportsMDs()) 
					rowdata .add(yesIcon);
				else 
					rowdata.add(noIcon);
			
			if(plugin.supportsAbsoluteValues() == null) 
				rowdata.add("?");
			else
				if(plugin.supportsAbsoluteValues()) 
					rowdata .add(yesIcon);
				else 
					rowdata.add(noIcon);
			
			if(plugin.overridesLipids() == null) 
				rowdata.add("?");
			else
				if(plugin.overridesLipids()) 
					rowdata .add(yesIcon);
				else 
					rowdata.add(noIcon);
			
			rowdata.add(plugin.getType());
			rowdata.add(plugin.getState());
			model.addRow(rowdata);
		}
		
		if(selectedname != null)
			for(int i = 0; i < table.getRowCount(); i++) 
			{
				Object value = model.getValueAt(i, 0);
				if(value != null && value.equals(selectedname)) 
				{
					table.setRowSelectionInterval(i, i);
					break;
				}
			}
		
		table.getSelectionModel().addListSelectionListener(this);
		updateComponents();
		
	}
	
	/**
	 * Dispatches on which button fired; restore and remove act on the selected row index, which
	 * updateComponents only enables when a row is selected.
	 */
	public void actionPerformed(ActionEvent event) 
	{
		if(event.getSource() == closeBtn) 
		{
			pluginmanager.writeToDisc();
			dispose();
		
		}
		else if(event.getSource() == runBtn) 
		{
			useSelectedAlgorithm();
		}
		else if(event.getSource() == addBtn)
		{
			MyFileChooser chooser = new MyFileChooser();
			int ret = chooser.showOpenDialog(this);
			// Only an explicit cancel aborts; otherwise the chosen file's parent directory is
			// remembered first.
			if (ret == JFileChooser.CANCEL_OPTION) return;
			
			// Deleting before adding keeps exactly one stored directory entry for the chooser to
			// start in next time.
			ConfigParser.deleteAllAt("last_algorithm_directory");
			ConfigParser.addValue("last_algorithm_directory", new File(chooser.getSelectedFile().getParent()).getAbsolutePath());
			
			File file = chooser.getSelectedFile();
			
			// The error messages from tryToAdd have no parent, so modality and always-on-top are
			// dropped while it runs and restored afterwards.
			setModal(false);
			setAlwaysOnTop(false);
			boolean b = tryToAdd(file);
			setModal(true);
			setAlwaysOnTop(true);
			if(!b) return;
			
			updateTable();
			// A newly added plugin is appended to the end of the list, so its row is the last one.
			table.setRowSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);
			updateComponents();
		}
		else if(event.getSource() == restoreBtn)
		{
			int row = table.getSelectedRow();
			// The plugin to be replaced is taken by the same index as the table row.
			Plugin plugin = pluginmanager.plugins.get(row);
			
			MyFileChooser chooser = new MyFileChooser();
			int ret = chooser.showOpenDialog(this);
			if (ret == JFileChooser.CANCEL_OPTION) return;
			
			ConfigParser.deleteAllAt("last_algorithm_directory");
			ConfigParser.addValue("last_algorithm_directory", new File(chooser.getSelectedFile().getParent()).getAbsolutePath());
			
			File file = chooser.getSelectedFile();
			
			setModal(false);
			setAlwaysOnTop(false);
			boolean b = tryToRestore(plugin, file, row);
			setModal(true);
			setAlwaysOnTop(true);
			if(!b) return;
			
			updateTable();
			updateComponents();
		}
		else if(event.getSource() == removeBtn)
		{
			int row = table.getSelectedRow();
			
			// Removing by row index relies on the rows matching the list order; trimming only
			// shrinks the list's spare capacity.
			pluginmanager.plugins.remove(row);
			pluginmanager.plugins.trimToSize();
			updateTable();
			updateComponents();
		}
		else if(event.getSource() == refreshBtn)
		{
			// Rereads the plugin states, then redraws the rows while keeping the selection by
			// name.
			pluginmanager.performUpdate();
			updateTable();
		}
	}

	/**
	 * Loads the file through the plugin manager and appends the result only if its state is
	 * "Ready", it has a name, and no entry with that name and file exists yet. Each rejection, and
	 * any exception, is reported in an error box. The method returns true only when the plugin was
	 * appended.
	 */
	private boolean tryToAdd(File file) 
	{
		try
		{
			Plugin newplugin = pluginmanager.readToPlugin(file);
			
			if(newplugin.getState() != "Ready")
			{
				JOptionPane.showMessageDialog(null,"The following error occured:\n\n"+newplugin.getInformation(),"ERROR",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if(newplugin.getName() == null)
			{
				JOptionPane.showMessageDialog(null,"The selected algorithm must return an name!","No Name",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if(pluginmanager.isAlreadyIn(newplugin.getName(), file))
			{
				JOptionPane.showMessageDialog(null,"The selected algorithm is already in the list!","No Name",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			pluginmanager.plugins.add(newplugin);			
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null,"The following error occured:\n\n"+e.getMessage(),"ERROR",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}

	/**
	 * Applies the same checks as tryToAdd, but passes the plugin being replaced to the duplicate
	 * check as well. On success it swaps the new plugin into the given list index, so the row
	 * keeps its position.
	 */
	private boolean tryToRestore(Plugin plugin, File file,int index) 
	{
		try
		{
			Plugin newplugin = pluginmanager.readToPlugin(file);
			
			if(newplugin.getState() != "Ready")
			{
				JOptionPane.showMessageDialog(null,"The following error occured:\n\n"+newplugin.getInformation(),"ERROR",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			if(newplugin.getName() == null)
			{
				JOptionPane.showMessageDialog(null,"The selected algorithm must return an name!","No Name",JOptionPane.ERROR_MESSAGE);
				return false;
			}
				
			if(pluginmanager.isAlreadyIn(newplugin.getName(), file, plugin))
			{
				JOptionPane.showMessageDialog(null,"The selected algorithm is already in the list!","No Name",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			pluginmanager.plugins.set(index, newplugin);			
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null,"The following error occured:\n\n"+e.getMessage(),"ERROR",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Colours the whole row red when its State column (index 5) is not "Ready"; setting a null
	 * foreground falls back to the table's default colour.
	 */
	private class MyTable extends JTable
	{
		private static final long serialVersionUID = 1L;

		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) 
		{
			Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
	        
			Object value = getValueAt(rowIndex, 5);
			if (value.equals("Ready")) c.setForeground(null);
			else c.setForeground(Color.red.brighter());
	       
	        return c;
	    }
	}
	
	/**
	 * One instance is shared by columns 1 to 3 and reused for every cell. It shows an icon with no
	 * text, or plain text with no icon, so the previous cell's icon must be cleared each time.
	 */
	private class MyTableCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public void setValue(Object value)
		{
			if(value instanceof ImageIcon)
			{
				setIcon((ImageIcon)value);
				setText("");
			}
			else
			{
				setIcon(null);
				super.setValue(value);
			}
		}
	}
	
	/**
	 * Limits the user to a single file and drops the accept-all filter, so only the filter below
	 * applies. It opens in the directory stored under last_algorithm_directory, and if that entry
	 * cannot be read the chooser's default directory is kept.
	 */
	class MyFileChooser extends JFileChooser
	{
		private static final long serialVersionUID = 1L;
		public MyFileChooser()
		{
			setDialogTitle("Choose your algorithm");
			setMultiSelectionEnabled(false);
			setAcceptAllFileFilterUsed(false);
			
			try
			{
				File lastused = new File(ConfigParser.getValue("last_algorithm_directory")[0]);
				setCurrentDirectory(lastused);
			}
			catch(Exception e)
			{
			}
			
			setFileFilter(new FileFilter()
			{
				@Override public boolean accept(File file)
				{
					// Directories are accepted so the user can navigate; .java sources are offered
					// only when DataPool.iAmWebstart is false, while .jar files are always
					// offered.
					if(file.isDirectory()) return true;
					
					if(!DataPool.iAmWebstart && file.getName().toLowerCase().endsWith(".java")) return true;
					if(file.getName().toLowerCase().endsWith(".jar")) return true;
					
					return false;
				}
				@Override public String getDescription()
				{
					if(DataPool.iAmWebstart) return ".jar";
					return ".java , .jar";
				}
			});
		}
	}

	public void valueChanged(ListSelectionEvent event) 
	{
		// Events fired while a selection is still being dragged are ignored; only the final
		// selection updates the detail panel.
		if(event.getValueIsAdjusting()) return;
		updateComponents();
	}

	/**
	 * Fills the right-hand panel from the selected plugin and enables buttons to match. With no
	 * selection everything is cleared and the restore, remove and run buttons are disabled.
	 */
	private void updateComponents()
	{
		if(table.getSelectedRow() < 0)
		{
			restoreBtn.setEnabled(false);
			removeBtn.setEnabled(false);
			runBtn.setEnabled(false);
			ta.setText("");
			typelabel.setText("");
			pathlabel.setText("");
			namelabel.setText("");
		}
		else
		{
			Plugin selected = pluginmanager.plugins.get(table.getSelectedRow());
			namelabel.setText(selected.getName());
			
			String typeonlabel = "";
			
			String type = selected.getType();
			// An unknown type leaves the type label empty.
			if("Included".equals(type)) typeonlabel = "Included in this application";
			if(".java".equals(type)) typeonlabel = "Uncompiled JAVA file";
			if(".jar".equals(type)) typeonlabel = "JAR file";
			typelabel.setText(typeonlabel);

			// Included plugins show their class path; file plugins show the absolute path of their
			// file, or "-" when there is none.
			if("Included".equals(type)) pathlabel.setText(selected.getJavapath());
			else
			{
				if(selected.getOriginalFile() != null && selected.getOriginalFile().getAbsolutePath().length() >= 1)
					pathlabel.setText(selected.getOriginalFile().getAbsolutePath());
				else pathlabel.setText("-");
			}
			
			if(selected.getInformation() != null && selected.getInformation().length() >= 1)
			{	
				// Plain text is wrapped as HTML and its newlines become line breaks, so "a\nb"
				// turns into "<html>a<br>b</html>". Text that already contains an html tag (in any
				// case) is shown as it is.
				if(!selected.getInformation().toLowerCase().contains("<html>")) 
					ta.setText(("<html>" + selected.getInformation() +  "</html>").replaceAll("\n", "<br>"));
				else ta.setText(selected.getInformation());
			}	
			else ta.setText("<html>(none)</html>");
			
			if("Ready".equals(selected.getState())) 
				runBtn.setEnabled(true);
			else 
				runBtn.setEnabled(false);
			
			// Included plugins cannot be restored or removed; only file-based ones can.
			if("Included".equals(type))
			{
				restoreBtn.setEnabled(false);
				removeBtn.setEnabled(false);
			}
			else
			{
				restoreBtn.setEnabled(true);
				removeBtn.setEnabled(true);
			}
			
		}
	}

	/**
	 * Refreshes the list first so that the current state is used; updateTable reselects by name,
	 * so the row read afterwards still points at the same plugin when it exists. The dialog is
	 * disposed only on success, and on failure it stays open.
	 */
	private void useSelectedAlgorithm() 
	{
		// check list again
		pluginmanager.performUpdate();
		updateTable();
		
		Plugin selected = pluginmanager.plugins.get(table.getSelectedRow());
		
		// Warns whenever absolute values are not explicitly supported (null or false) while the
		// membrane model computes them. The option dialog returns the index of the button pressed:
		// "Stop" is index 1, equal to NO_OPTION, and aborts. Pressing the first button (0) or
		// closing the box (-1) continues.
		if(!Boolean.TRUE.equals(selected.supportsAbsoluteValues()))
		{
			if(DataPool.getMembraneModel().getComputeAbsoluteValues())
			{
				
				int val = JOptionPane.showOptionDialog(this, "This algorithm does not explicitly support the lipid distribution based on absolute values.\nPlease use Percentages instead. Stop now and change the settings in the Component View Properties\nprior starting this algorithm.\n", "WARNING", 0, JOptionPane.WARNING_MESSAGE, null, new String[]{"Ignore Wartning and Continue", "Stop"}, null);
				if(val == JOptionPane.NO_OPTION)
					return; 
			}	
		}
		
		// Recording the name lets the next run-mode dialog preselect this algorithm.
		ConfigParser.deleteAllAt("last_started_algorithm");
		ConfigParser.addValue("last_started_algorithm", selected.getName());
		
		if("Included".equals(selected.getType()))
		{	
			try
			{
				// Included algorithms are created by reflection from their class path with the
				// no-argument constructor, and their settings are written before the list is
				// persisted.
				MembranePackingAlgorithm algo = (MembranePackingAlgorithm)(Class.forName(selected.getJavapath()).newInstance());
				pluginmanager.writeAlgorithmSettings(selected, algo);

				pluginmanager.writeToDisc();
				// The dialog is disposed before calculate is called, so the modal window is gone
				// when the calculation starts.
				dispose();
				listener.calculate(algo);
					
				return;
			}
			catch(Exception e)
			{
				setModal(false);
				setAlwaysOnTop(false);
				// The buttons map to return values, with "Print Stack Trace" at index 0 equal to
				// YES_OPTION.
				int val = JOptionPane.showOptionDialog(this, "An Error occured while performing algorithm!\n\nError Message:\n"+e.toString(), "ERROR",0, JOptionPane.ERROR_MESSAGE, null, new String[]{"Print Stack Trace","Close"}, null);
				if(val == JOptionPane.YES_OPTION) e.printStackTrace();
				setModal(true);
				setAlwaysOnTop(true);
			}
		}
		else if(!"Ready".equals(selected.getState())) {return;}
		else
		{
			try
			{
				// The plugin is reread from its file, so the algorithm is built from the file's
				// current contents rather than the cached entry.
				Plugin newone = pluginmanager.readToPlugin(selected.getOriginalFile());
				MembranePackingAlgorithm algo = pluginmanager.createMembranePackingAlgorithm(newone, newone.getOriginalFile());
				
				// Bei aeltere Plugins, die Algorithmus-Eigenschaften speichern
				if(!newone.isExtendedPlugin())
				{	
					// Only non-extended plugins get settings written from the selected entry;
					// extended ones only have the list persisted.
					pluginmanager.writeAlgorithmSettings(selected, algo);
					pluginmanager.writeToDisc();
				}
				else
				{
					pluginmanager.writeToDisc();
				}
				
				dispose();
				listener.calculate(algo);
					
				return;			
			}
			catch(Exception e)
			{
				setModal(false);
				setAlwaysOnTop(false);
				// As in the included branch, the dialog stays open after the error, and modality
				// is dropped only while the message is shown.
				int val = JOptionPane.showOptionDialog(this, "An Error occured while performing algorithm!\n\nError Message:\n"+e.toString(), "ERROR",JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[]{"Print Stack Trace","Close"}, null);
				if(val == JOptionPane.YES_OPTION) e.printStackTrace();
				setModal(true);
				setAlwaysOnTop(true);
			}
		}
	}
}
