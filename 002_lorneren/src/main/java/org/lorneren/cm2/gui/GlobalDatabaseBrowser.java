/*
 * Builds a Swing window that searches a local entries file of PDB structures, lists the matches in
 * a sortable table and downloads PDB or OPM files for the selected row into an incoming folder.
 * The constructor lays out the panels, restores the search history and incoming folder through
 * ConfigParser, and offers to fetch the entries file if it is missing. Long work runs on
 * background threads: performUpdate copies the remote entries list into contentsFile through
 * updateEntriesFile and readwrite, performSearch hands contentsFile to a Searcher whose callbacks
 * fill the table, and performDownload streams one file through downLoad. The streamreader and
 * filewriter fields are shared by these transfers and by their cancel handlers, and enable(false)
 * greys out the buttons that start them while work runs. Selecting a row sets code, fills the link
 * fields and starts an ImageThread preview; closing writes the combo history back to the config
 * and notifies the DatabaseViewListener.
 */
package org.lorneren.cm2.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.gui.dialogs.StatusDialog;
import org.lorneren.cm2.interfaces.DatabaseViewListener;
import org.lorneren.cm2.interfaces.SearchListener;
import org.lorneren.cm2.io.FileIOHandler;
import org.lorneren.cm2.io.ppe.toolbox.PPEUpdater;
import org.lorneren.cm2.io.ppe.toolbox.PPE_CONSTANTS;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;

/**
 * local interface to the RCSB website <br>
 */

public class GlobalDatabaseBrowser implements ActionListener,
        ListSelectionListener {

    /**
     * Anonymous frame subclass whose dispose also calls System.gc, asking for a collection once
     * the window's resources are released.
     */
    private final JFrame frame = new JFrame() {

        private static final long serialVersionUID = 1L;

        @Override
        public void dispose() {

            super.dispose();
            System.gc();
        }
    };
    private final JSplitPane split = new JSplitPane();
    /**
     * MyJTable gives every rendered cell a wrapped HTML tooltip built from the cell text.
     */
    private final MyJTable table = new MyJTable();
    private final JPanel ground = new JPanel();
    // p1000 contains the search results
    private final JPanel p1 = new JPanel(); // search and radiobuttons
    private final JPanel p2 = new JPanel(); // contents and opm panels
    private final JPanel p3 = new JPanel(); // Link and Folder panels
    private final JPanel p4 = new JPanel(); // Download panel
    private final JPanel p11 = new JPanel(); // searchfield panel
    private final JPanel p12 = new JPanel(); // radiobuttons panel
    private final JPanel p21 = new JPanel(); // contents and opm panels
    private final JPanel p31 = new JPanel(); // Link Panel
    private final JPanel p32 = new JPanel(); // OPM Link Panel
    private final JPanel p33 = new JPanel(); // Folder Panel
    private final JPanel p41 = new JPanel(); // Download Panel
    // buttons
    private final JButton btn1 = new JButton("Search"); // start searching
    private final JRadioButton rbOr = new JRadioButton("OR");
    private final JRadioButton rbAnd = new JRadioButton("AND");
    private final JButton btn2 = new JButton("Update PDB");
    private final JButton btn3 = new JButton("Download PDB");
    /**
     * Has no text; the constructor gives it the Folder_Plain icon, and actionPerformed opens a
     * directory chooser for the incoming folder.
     */
    private final JButton btn4 = new JButton();
    private final JButton btn5 = new JButton("Close"); // Close Database
    private final JButton btn6 = new JButton("Update PDBTM");
    private final JButton btn7 = new JButton("Update OPM");
    private final JButton btn8 = new JButton("Download OPM");
    // Text components
    private final JComboBox combo1 = new JComboBox(); // search text field
    /**
     * Final and assigned once in the constructor, wrapping the table; pack sizes it from the
     * screen.
     */
    private final JScrollPane scroll1;
    private final JTextField tf1 = new JTextField(); // link field
    private final JTextField tf2 = new JTextField(); // opm link field
    private final JTextField tf3 = new JTextField(); // browse field
    /**
     * Labelled "add to Database" and selected by default; when selected, a finished download is
     * passed to listener.addEntryToDB.
     */
    private final JCheckBox check1 = new JCheckBox();
    private final JLabel l1 = new JLabel(); // pdb contents filename
    private final JLabel l2 = new JLabel(); // pdbtm contents filename
    private final JLabel l3 = new JLabel(); // opm contents filename
    private final JLabel l4 = new JLabel(); // last modified pdb contents
    private final JLabel l5 = new JLabel(); // last modified pdbtm contents
    private final JLabel l6 = new JLabel(); // last modified opm contents
    /**
     * l7 stays empty and l8 shows "Info & Citations:"; both fill cells in the last row of the
     * contents grid.
     */
    private final JLabel l7 = new JLabel();
    private final JLabel l8 = new JLabel();
    /**
     * Left side of the split pane, stacking the results scroll pane above the status bar panel
     * p1001.
     */
    private final JPanel p1000 = new JPanel();
    /**
     * Status line under the results: shows the search hint, the running match and compared-entry
     * counts, or "No Matches Found".
     */
    private final JLabel tablebar = new JLabel("", JLabel.LEADING);
    private final JPanel p1001 = new JPanel();
    /**
     * Set through setDatabaseViewListener; windowClosing skips the close callback when it is null.
     */
    private DatabaseViewListener listener;
    /**
     * Stays null when the configured entries URL cannot be parsed, in which case updateEntriesFile
     * fails to connect and its message shows "Blank" as the link.
     */
    private URL rcsbEntriesLink;
    /**
     * Both download links are templates in which valueChanged replaces #PDBCODE# with the selected
     * row's code.
     */
    private String rcsbDownloadLink;
    private String opmDownloadLink;
    private File contentsFile = CM2_CONSTANTS.IO.ENTRIES_FILE;
    /**
     * Path of contentsFile plus "_backup"; holds the previous entries file during an update so a
     * failed or cancelled update can put it back.
     */
    private File contentsBackupFile;
    private final DefaultComboBoxModel combomodel = new DefaultComboBoxModel();
    /**
     * Shared by the update and download threads and their Cancel handlers, which all close
     * whatever these two fields hold when work ends.
     */
    private BufferedReader streamreader = null; // reads the contents or files
    private BufferedWriter filewriter = null;
    /**
     * Flips after every header click and decides the direction of the next sort, including where
     * MyColumnSorter places empty or unparsable dates.
     */
    private boolean sortUpwards = true;
    private final JPanel picpanel = new JPanel();
    private final JLabel piclabel = new JLabel();
    private final JButton openBrowser = new JButton();
    /**
     * The running search thread, reassigned for each search so the Stop handler can stop it.
     */
    Thread t = null; // search Thread
    /**
     * PDB code of the selected row: set by valueChanged, cleared when a search starts, and read by
     * the open-browser button and ImageThread.
     */
    private Object code;
    /**
     * The most recent preview loader; updateImage stops it before starting a new one.
     */
    ImageThread imageThread;

    /**
     * instantiates the window
     */
    public GlobalDatabaseBrowser(String searchString, String searchTitle) {

        // set default contents path
        setContentsFile(CM2_CONSTANTS.IO.ENTRIES_FILE);
        // Hands labels l2 and l3, which sit beside l1 in the contents grid, to PPEUpdater for the
        // PDBTM and OPM databases.
        PPEUpdater.setContentsFile(PPE_CONSTANTS.DB.PDBTM, l2);
        PPEUpdater.setContentsFile(PPE_CONSTANTS.DB.OPM, l3);
        // Must run after setContentsFile above, since it calls updateLastModified, which reads
        // contentsFile's modification time.
        doSettings();
        frame.setIconImage(Cm2_IconDepot.getSpecifiedIcon("DB_Rcsb").getImage());
        // searchTitle is appended as given, so the caller supplies any separator in front of it.
        frame.setTitle("Download a PDB"+searchTitle);
        frame.addWindowListener(createWindowListener());
        JScrollPane scrollmain = new JScrollPane(split);
        scrollmain.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollmain.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        frame.getContentPane().add(scrollmain);
        // Scrollpane initialized one time only
        scroll1 = new JScrollPane(table);
        // prepare pane layout
        split.setLeftComponent(p1000);
        // The left side holds the results table and the right side the control column, which the
        // user can resize through the divider.
        split.setRightComponent(ground);
        split.setEnabled(true);
        ground.setLayout(new BoxLayout(ground, BoxLayout.Y_AXIS));
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
        p3.setLayout(new BoxLayout(p3, BoxLayout.Y_AXIS));
        p4.setLayout(new BoxLayout(p4, BoxLayout.Y_AXIS));
        p1000.setLayout(new BoxLayout(p1000, BoxLayout.Y_AXIS));
        // Four rows of three cells filled in add order: btn2, btn6, btn7; then l1 to l3; then l4
        // to l6; then l7, l8 and a help button, so each column groups one database's button, file
        // name and date.
        p21.setLayout(new GridLayout(4, 3));
        combo1.setFont(new Font(combo1.getFont().getFontName(), Font.PLAIN,
                combo1.getFont().getSize() + 3));
        tf1.setFont(new Font(tf1.getFont().getFontName(), Font.ITALIC, tf1
                .getFont().getSize()));
        tf2.setFont(tf1.getFont());
        tf3.setFont(tf1.getFont());
        // Shrinks btn2's font by one point.
        btn2.setFont(new Font(btn2.getFont().getFontName(), Font.PLAIN, btn2
                .getFont().getSize() - 1));
        // Reads btn2's font after it was shrunk, so btn6 and btn7 end up one point smaller still:
        // for a 12-point default, btn2 gets 11 and btn6 and btn7 get 10.
        btn6.setFont(new Font(btn2.getFont().getFontName(), Font.PLAIN, btn2
                .getFont().getSize() - 1));
        btn7.setFont(new Font(btn2.getFont().getFontName(), Font.PLAIN, btn2
                .getFont().getSize() - 1));
        // radiobuttons
        ButtonGroup bg = new ButtonGroup();
        // The group lets only one of AND and OR be selected at a time.
        bg.add(rbAnd);
        bg.add(rbOr);
        // OR is the default; rbOr.isSelected() is the flag handed to Searcher.startSearching.
        rbOr.setSelected(true);
        // adding panels
        p1000.add(scroll1);
        // p1001 holds only tablebar and sits under the results table.
        p1000.add(p1001);
        p1001.add(tablebar);
        // The right side stacks, from top to bottom: contents grid, search controls, preview, an
        // empty spacer, link fields, download row and the close row.
        ground.add(p2);
        ground.add(p1);
        ground.add(picpanel);
        ground.add(new JPanel());
        ground.add(p3);
        ground.add(p4);
        JPanel pp = new JPanel();
        pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
        ground.add(pp);
        pp.add(Box.createHorizontalGlue());
        pp.add(btn5);
        pp.add(Box.createHorizontalGlue());
        pp.add(new HelpBtn(this));
        pp.add(Box.createHorizontalStrut(5));
        // Preview Panel
        picpanel.setLayout(new BoxLayout(picpanel, BoxLayout.Y_AXIS));
        // jpl and jpl2 are FlowLayout wrappers that keep the picture label and the browser button
        // at their preferred sizes inside the vertical box.
        JPanel jpl = new JPanel();
        JPanel jpl2 = new JPanel();
        jpl.add(piclabel);
        jpl2.add(openBrowser);
        picpanel.add(jpl);
        picpanel.add(jpl2);
        // Stays disabled until valueChanged has a code to open; a new search disables it again.
        openBrowser.addActionListener(this);
        openBrowser.setEnabled(false);
        openBrowser.setToolTipText("Display more information about this type at the RCSB homepage");
        picpanel.setBorder(BorderFactory.createTitledBorder("Preview"));
        piclabel.setBorder(BorderFactory.createEtchedBorder());
        // Toolkit.createImage loads the RCSB icon from the cm2images folder under
        // FileIOHandler.home.
        openBrowser.setIcon(new ImageIcon(Toolkit
                .getDefaultToolkit()
                .createImage(
                        FileIOHandler.home + "cm2images" + File.separator
                                + "RCSB_Icon.JPG")));
        p11.add(combo1);
        p11.add(btn1);
        p1.add(p11);
        p1.add(p12);
        p12.add(rbAnd);
        p12.add(rbOr);
        p21.add(btn2);
        p21.add(btn6);
        p21.add(btn7);
        p21.add(l1);
        p21.add(l2);
        p21.add(l3);
        p21.add(l4);
        p21.add(l5);
        p21.add(l6);
        p21.add(l7);
        p21.add(l8);
        p21.add(new HelpBtn(this));
        l7.setText("");
        l8.setText("Info & Citations:");
        p2.add(p21);
        p31.add(tf1);
        p32.add(tf2);
        p33.add(tf3);
        p3.add(p31);
        p3.add(p32);
        p3.add(p33);
        p33.add(btn4);
        p41.add(btn3);
        p41.add(btn8);
        p41.add(check1);
        p4.add(p41);
        // adding listeners
        btn1.addActionListener(this);
        // All buttons share actionPerformed, which dispatches on the event source.
        btn2.addActionListener(this);
        btn3.addActionListener(this);
        btn4.addActionListener(this);
        btn5.addActionListener(this);
        btn6.addActionListener(this);
        btn7.addActionListener(this);
        btn8.addActionListener(this);
        // initial field conditions
        combo1.setEditable(true);
        // The editable combo lets the user type new terms; actionPerformed keeps the typed and
        // chosen terms in combomodel as history.
        combo1.setMaximumRowCount(8);
        combo1.setModel(combomodel);
        tf1.setEditable(false);
        tf2.setEditable(false);
        tf3.setEditable(false);
        btn4.setIcon(Cm2_IconDepot.getSpecifiedIcon("Folder_Plain"));
        btn1.setToolTipText("Start a search on the terms you entered");
        btn2.setToolTipText("<html>Updates the entries file that is used for searching.<br>This may take a few seconds!</html>");
        btn3.setToolTipText("Download the PDB file for the selected match");
        btn4.setToolTipText("Change the directory for incoming files");
        btn6.setToolTipText("<html>Updates the entries file that is used for the PDBTM matrices.<br>This may take a few seconds!</html>");
        btn7.setToolTipText("<html>Updates the entries file that is used for the OPM data.<br>This may take a few seconds!</html>");
        btn8.setToolTipText("Download the OPM file for the selected match");
        combo1.setToolTipText("<html>Enter a search term here or select a previous one.<br>You can enter multiple terms by dividing them with [space].<br>The logic operation used then is AND</html>");
        check1.setToolTipText("<html>If true, file gets added to the current local database<br>when the download is finished</html>");
        scroll1.setBorder(BorderFactory.createTitledBorder("Search Results"));
        // initial column names
        table.setModel(new DefaultTableModel() {

            // Cells are never editable, so a double-click is not taken as the start of an edit and
            // reaches the mouse listener, which starts a download.
            @Override
            public boolean isCellEditable(int row, int column) {

                return false;
            }
        });
        // With Engine.getMRNA() non-null an eighth "E.C." column is added; the width setup further
        // down repeats the same test before touching column 7.
        if (Engine.getMRNA() != null)
            ((DefaultTableModel) table.getModel())
                    .setColumnIdentifiers(new String[]{"Code", "PDBTM", "OPM",
                            "Header", "Description", "Species", "Date", "E.C."});
        else
            ((DefaultTableModel) table.getModel())
                    .setColumnIdentifiers(new String[]{"Code", "PDBTM", "OPM",
                            "Header", "Description", "Species", "Date"});
        // With auto-resize off, the large preferred widths set below exceed the viewport and give
        // a horizontal scroll bar instead of squeezed columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With reordering off, view and model column indices stay equal, which the header sorter
        // and the fixed renderers for columns 1 and 2 both rely on.
        table.getTableHeader().setReorderingAllowed(false); // columns cannot be reordered
        // One listener type serves both header and table; mouseClicked tells them apart by event
        // source.
        table.getTableHeader().addMouseListener(createMouseListener());
        table.addMouseListener(createMouseListener());
        // icon renderers for the PDBTM and OPM columns
        for (int i = 0; i < table.getColumnCount(); i++) {
            // Runs after the identifiers are set, so the loop covers seven or eight columns, with
            // icon renderers on 1 and 2 and default renderers on the rest.
            if (i == 1)
                table.getColumnModel().getColumn(1)
                        .setCellRenderer(new TableCellRenderer() {

                            @Override
                            public Component getTableCellRendererComponent(
                                    JTable table, Object value,
                                    boolean isSelected, boolean hasFocus,
                                    int row, int column) {

                                JLabel label = new JLabel();
                                // Shows the icon only when the cell's text is "true" and otherwise
                                // an empty label, so the raw value never appears in this column.
                                if (table.getValueAt(row, column).toString()
                                        .equals("true"))
                                    label.setIcon(Cm2_IconDepot
                                            .getSpecifiedIcon("DB_PDBTM"));
                                return label;
                            }
                        });
            else if (i == 2)
                table.getColumnModel().getColumn(2)
                        .setCellRenderer(new TableCellRenderer() {

                            @Override
                            public Component getTableCellRendererComponent(
                                    JTable table, Object value,
                                    boolean isSelected, boolean hasFocus,
                                    int row, int column) {

                                JLabel label = new JLabel();
                                if (table.getValueAt(row, column).toString()
                                        .equals("true"))
                                    label.setIcon(Cm2_IconDepot
                                            .getSpecifiedIcon("DB_OPM"));
                                return label;
                            }
                        });
            else
                table.getColumnModel().getColumn(i)
                        .setCellRenderer(new DefaultTableCellRenderer());
        }
        // titles and borders
        p1.setBorder(BorderFactory.createTitledBorder("Search"));
        // Titled borders group the right-hand panels visually.
        p2.setBorder(BorderFactory.createTitledBorder("Contents"));
        p4.setBorder(BorderFactory.createTitledBorder("Download"));
        tablebar.setText("In order to search, enter one or more terms into the search Box");
        combo1.setBorder(BorderFactory.createLoweredBevelBorder());
        p31.setBorder(BorderFactory.createTitledBorder("PDB Download Link"));
        p32.setBorder(BorderFactory.createTitledBorder("OPM Download Link"));
        p33.setBorder(BorderFactory.createTitledBorder("Incoming Folder"));
        check1.setText("add to Database");
        // New downloads are added to the local database unless the user clears this box.
        check1.setSelected(true);
        // Sizes the components from the screen and centres the frame before the column widths
        // below are applied.
        pack();// set dimensions
        table.getColumnModel().getColumn(0).setPreferredWidth(50); // code
        table.getColumnModel().getColumn(1).setPreferredWidth(35); // pdbtm
        table.getColumnModel().getColumn(2).setPreferredWidth(35); // opm
        table.getColumnModel().getColumn(3).setPreferredWidth(250); // header
        table.getColumnModel().getColumn(4).setPreferredWidth(600); // description
        table.getColumnModel().getColumn(5).setPreferredWidth(400); // species
        table.getColumnModel().getColumn(6).setPreferredWidth(50); // date
        // Column 7 exists only when the E.C. column was added above.
        if (Engine.getMRNA() != null)
            table.getColumnModel().getColumn(7).setPreferredWidth(50); // E.C.
        // Shown before the missing-file prompt, so the confirmation dialog has a visible parent.
        frame.setVisible(true);
        // Offers to fetch the entries file when it is missing; YES returns 0, which starts
        // performUpdate.
        if (!contentsFile.exists())
            if (JOptionPane.showConfirmDialog(frame,
                    "The file that contains the entries is missing or does not exist yet.\n"
                            + "This file is needed for the search function.\n\n"
                            + "Do you want to download it now?",
                    "No Contents-File found",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE) == 0)
                performUpdate();
        // An empty string or the literal text "null" means no initial search; otherwise the term
        // is placed in the combo and the Search button is clicked, running the same path as a user
        // search.
        if (!searchString.isEmpty() && !searchString.equals("null")) {
            combo1.setSelectedItem(searchString);
            btn1.doClick();
        }
    }

    // window adjustments
    private void pack() {

        // All sizes come from the screen size; for a 1920 x 1080 screen, x = 1440 and y =
        // (int)(1080 * 0.9375) = 1012.
        Dimension screen = frame.getToolkit().getScreenSize();
        int x = (int) (screen.width * 0.75);
        int y = (int) (screen.height * 0.75 * 1.25);
        // With those numbers the results pane prefers 1440 - 288 = 1152 by 1012 - 253 = 759
        // pixels.
        scroll1.setPreferredSize(new Dimension(x - x / 5, y - (y / 4)));
        // The status bar is three quarters of x wide, 1080 pixels for the example screen, and 10
        // pixels high.
        tablebar.setPreferredSize(new Dimension(x - x / 4, 10));
        combo1.setPreferredSize(new Dimension(x / 5, 25));
        tf1.setPreferredSize(new Dimension(x / 4, 20));
        tf2.setPreferredSize(new Dimension(x / 4, 20));
        // The folder field is shortened by the folder button's width plus 2 pixels so field and
        // button together match the 360-pixel link fields of the example.
        tf3.setPreferredSize(new Dimension(x / 4 - btn4.getPreferredSize().width
                - 2, 20));
        // Fixed preview box sizes; the picture label inside is 5 pixels narrower than the titled
        // panel.
        picpanel.setPreferredSize(new Dimension(240 - 35, 200 + 60)); // width
        // height
        piclabel.setPreferredSize(new Dimension(240 - 40, 200)); // width and
        // height
        frame.pack();
        // Centres the packed frame on the screen.
        frame.setLocation(screen.width / 2 - (frame.getWidth() / 2), screen.height
                / 2 - (frame.getHeight() / 2));
    }

    /**
     * Reads each column's current width in column-model order so a table refresh can put them
     * back.
     */
    private int[] getColumnSizes() {

        TableColumnModel model = table.getColumnModel();
        int[] sizes = new int[model.getColumnCount()];
        // One entry per column, so the array length equals the current column count.
        for (int i = 0; i < model.getColumnCount(); i++)
            sizes[i] = model.getColumn(i).getWidth();
        return sizes;
    }

    /**
     * Applies the saved widths as preferred widths; the array must not be longer than the column
     * model.
     */
    private void setColumnSizes(int[] sizes) {

        TableColumnModel model = table.getColumnModel();
        for (int i = 0; i < sizes.length; i++)
            if (model.getColumn(i) != null)
                model.getColumn(i).setPreferredWidth(sizes[i]);
    }

    // listener
    public void setDatabaseViewListener(DatabaseViewListener listener) {

        // The listener is notified on close and is asked about duplicates and handed new files by
        // performDownload.
        this.listener = listener;
    }

    /**
     * Supplies the frame's close handler, also called directly with a null event by the Close
     * button.
     */
    private WindowListener createWindowListener() {

        return new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {

                // Replaces the stored history with the combo's current entries in list order, most
                // recent first, so doSettings restores the same order next time.
                ConfigParser.deleteAllAt("search_strings");
                for (int i = 0; i < combomodel.getSize(); i++)
                    ConfigParser.addValue("search_strings",
                            combomodel.getElementAt(i).toString());
                // Tells the owner that the window is going away; nothing is sent when no listener
                // was set.
                if (listener != null)
                    listener.userClosesGlobalDBView();
            }
        };
    }

    /**
     * Handles header clicks, which sort the table, and table clicks, which enable the OPM download
     * and start downloads on double-click.
     */
    private MouseListener createMouseListener() {

        return new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // sort algorithm
                if (e.getSource() instanceof JTableHeader
                        && e.getSource() == table.getTableHeader()) {
                    // left button
                    if (e.getButton() != MouseEvent.BUTTON1)
                        return;
                    // columnAtPoint gives a view index, which equals the model index because
                    // reordering is disabled.
                    int colnumber = table.getTableHeader().columnAtPoint(
                            e.getPoint());
                    // Sorts the model's own row vector in place; each row is a Vector, as
                    // MyColumnSorter expects.
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Vector data = ((DefaultTableModel) table.getModel())
                            .getDataVector();
                    // no sorting by date if there are more than 500 entries
                    if (!(colnumber == 6 && ((DefaultTableModel) table
                            .getModel()).getRowCount() > 500))
                        Collections.sort(data, new MyColumnSorter(colnumber,
                                sortUpwards));
                    // The user's widths are saved before the table refresh and restored after
                    // it.
                    int[] colsizes = getColumnSizes();
                    ((DefaultTableModel) table.getModel())
                            .fireTableDataChanged();
                    // Restores the widths saved just before the refresh.
                    setColumnSizes(colsizes);
                    // Flipped on every header click, whatever the column, so each click reverses
                    // the direction of the next one.
                    sortUpwards = !sortUpwards;
                }
                // mouselistener on table
                if (e.getSource() instanceof JTable) {
                    JTable table = (JTable) e.getSource();
                    // left
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // The OPM download button follows the OPM flag of the selected row each
                        // time the user left-clicks the table.
                        btn8.setEnabled(table.getValueAt(table.getSelectedRow(),
                                2).toString().equals("true"));
                        // double clicked
                        if (e.getClickCount() > 1) {
                            // opm
                            if (table.getSelectedColumn() == 2) {
                                // A double-click on the OPM column downloads the OPM file only
                                // when that row has one; a double-click anywhere else downloads
                                // the PDB file.
                                if (table
                                        .getValueAt(table.getSelectedRow(), 2)
                                        .toString().equals("true"))
                                    performDownload(true);
                            } else
                                performDownload(false);
                        }
                    }
                }
            }
        };
    }

    // private methods
    private void doSettings() {

        // A malformed entries URL is ignored and leaves rcsbEntriesLink null.
        try {
            rcsbEntriesLink = new URL(DataPool.InternetSettings.rcsbentriesLink);
        } catch (Throwable t) {
        }
        // Both download templates are copied once here, so later changes in DataPool do not reach
        // an open window.
        rcsbDownloadLink = DataPool.InternetSettings.rcsbdownloadLink;
        opmDownloadLink = DataPool.InternetSettings.opmdownloadLink;
        // Starts from an empty history when the config has no search_strings entry or reading it
        // fails.
        String[] strings = new String[0];
        try {
            strings = ConfigParser.getValue("search_strings");
        } catch (Throwable t) {
        }
        // The stored history fills the combo in stored order.
        for (int i = 0; i < strings.length; i++)
            combomodel.addElement(strings[i]);
        // Registered here once; enable removes it and re-adds it only when enabling, so it is
        // never registered twice.
        combo1.addActionListener(this);
        // Fills the three date labels of the contents grid.
        updateLastModified();
        // get incoming directory
        try {
            // The first stored value is used; a missing value, a missing path or a plain file all
            // end in the catch, which falls back to the default incoming directory.
            File filepath = new File(ConfigParser
                    .getValue("incoming_Pdb_directory")[0]);
            if (!(filepath.exists() && filepath.isDirectory()))
                throw new Exception();
            tf3.setText(filepath.getPath());
            tf3.setToolTipText(filepath.getPath());
        } catch (Exception e1) {
            // The field text is set only when the default directory exists; the tooltip is set
            // either way.
            if (DataPool.IO.DEFAULTINCOMINGDIRECTORY.exists())
                tf3.setText(DataPool.IO.DEFAULTINCOMINGDIRECTORY.getPath());
            tf3.setToolTipText(DataPool.IO.DEFAULTINCOMINGDIRECTORY.getPath());
        }
    }

    /**
     * Sets the entries file and derives its backup path; callable from outside, in which case
     * later updates and searches use the new file.
     */
    public void setContentsFile(File file) {

        contentsFile = file;
        // Example: entries.idx gives a backup named entries.idx_backup in the same folder.
        contentsBackupFile = new File(file.getPath() + "_backup");
        // The label shows the file name and full path tooltip when the file exists, otherwise "-"
        // with the tooltip left unchanged.
        if (contentsFile.exists()) {
            l1.setText(contentsFile.getName());
            l1.setToolTipText(contentsFile.getAbsolutePath());
        } else
            l1.setText("-");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Builds the RCSB info page by putting the selected code into rcsbLink; nothing opens when
        // no row was selected.
        if (e.getSource() == openBrowser) {
            if (code != null)
                Cm2_Toolkit
                        .openWebPageOnSystemBrowser(DataPool.InternetSettings.rcsbLink
                                .replaceAll("#PDBCODE#", (String) code));
        }
        if (e.getSource() == btn1) { // search
            // A null item, an empty item or an empty string each abort before anything is
            // disabled.
            if (combo1.getSelectedItem() == null)
                return;
            if (combo1.getSelectedItem().toString().length() < 1)
                return;
            String searchstring = combo1.getSelectedItem().toString();
            if (searchstring.length() < 1)
                return;
            // we can disable all buttons, search will enable them again or not
            enable(false);
            // Moves a repeated term to the top instead of adding it twice.
            int indexof = combomodel.getIndexOf(searchstring);
            if (indexof != -1) { // combobox already contains string --> move it to the top
                combomodel.removeElementAt(indexof);
                combomodel.insertElementAt(searchstring, 0);
                combomodel.setSelectedItem(searchstring);
            } else {
                // Caps the history: at 16 entries the last is dropped before inserting, and at 15
                // the insert brings it to 16, so the list never exceeds 16.
                if (combomodel.getSize() > 15)
                    combomodel.removeElementAt(combomodel.getSize() - 1); // number of history elements on combobox
                combomodel.insertElementAt(searchstring, 0);
                combomodel.setSelectedItem(searchstring);
            }
            // performSearch re-enables the controls on each of its exit paths, balancing the
            // enable(false) above.
            performSearch(searchstring);
        }
        if (e.getSource() == btn2) { // update pdb
            performUpdate();
        }
        if (e.getSource() == btn3) { // download pdb
            performDownload(false);
        }
        if (e.getSource() == btn4) { // choose directory
            // The chooser accepts only directories and starts in the configured folder, or in the
            // default folder when the configured one is unusable.
            final JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(false);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setAcceptAllFileFilterUsed(false);
            try {
                File filepath = new File(ConfigParser
                        .getValue("incoming_Pdb_directory")[0]);
                if (!(filepath.exists() && filepath.isDirectory()))
                    throw new Exception();
                fc.setCurrentDirectory(filepath.getAbsoluteFile());
            } catch (Exception e1) {
                if (DataPool.IO.DEFAULTINCOMINGDIRECTORY.exists())
                    fc.setCurrentDirectory(DataPool.IO.DEFAULTINCOMINGDIRECTORY
                            .getAbsoluteFile());
            }

            fc.setDialogTitle("Change Incoming Folder");
            int val = fc.showOpenDialog(frame);
            // On approval the stored folder is replaced, not appended, and the field shows the new
            // path.
            if (val == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                ConfigParser.deleteAllAt("incoming_Pdb_directory");
                ConfigParser.addValue("incoming_Pdb_directory", file.getPath());
                tf3.setText(file.getPath());
                tf3.setToolTipText(file.getPath());
            }
        }
        if (e.getSource() == btn5) {
            // Runs the close handler first, since dispose alone does not fire windowClosing, so
            // the history is saved and the listener told before the frame goes.
            frame.getWindowListeners()[0].windowClosing(null);
            frame.dispose();
        }
        if (e.getSource() == btn6) {
            // The PDBTM update runs only when PPEUpdater reports one is due, otherwise a message
            // says it is not needed.
            if (PPEUpdater.lookUpForUpdates(PPE_CONSTANTS.DB.PDBTM)) {
                PPEUpdater.makeUpdate(PPE_CONSTANTS.DB.PDBTM);
                updateLastModified();
            } else
                JOptionPane.showMessageDialog(null,
                        "PDBTM Update is not necessary.", "PDBTM Update",
                        JOptionPane.PLAIN_MESSAGE);
        }
        if (e.getSource() == btn7) {
            // Same flow for OPM, but no message appears when no update is due.
            if (PPEUpdater.lookUpForUpdates(PPE_CONSTANTS.DB.OPM)) {
                PPEUpdater.makeUpdate(PPE_CONSTANTS.DB.OPM);
                updateLastModified();
            }
        }
        if (e.getSource() == btn8)
            performDownload(true);
    }

    /**
     * updates the contentsfile of the rcsb.org server
     */
    private void performUpdate() {

        // The Cancel button is handed to the status dialog so the user can stop the update.
        final JButton cncl = new JButton("Cancel");
        final StatusDialog dia = new StatusDialog(cncl, true);
        // Worker thread: runs the transfer, closes the shared streams, re-enables the controls,
        // then keeps or rolls back the entries file.
        final Thread t = new Thread() {

            @Override
            public void run() {

                // True only when connecting, backing up and copying all succeeded.
                boolean done = updateEntriesFile(dia);
                try {
                    if (streamreader != null)
                        streamreader.close();
                    if (filewriter != null)
                        filewriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog is closed and controls re-enabled whether or not the update
                // succeeded.
                dia.dispose();
                enable(true);
                if (done) {
                    // On success the backup is dropped and the label and date refreshed; the
                    // modification time is set to now so the shown date is when this update ended.
                    contentsBackupFile.delete();
                    l1.setText(contentsFile.getName());
                    l1.setToolTipText(contentsFile.getAbsolutePath());
                    contentsFile.setLastModified(System.currentTimeMillis());
                    updateLastModified();
                } else {
                    // On failure the partly written file is replaced by the backup, when one was
                    // made.
                    if (contentsBackupFile.exists()) {
                        contentsFile.delete();
                        contentsBackupFile.renameTo(contentsFile);
                    }
                }
            }
        };
        // Cancel stops the worker, closes the streams so the partial file is released, and
        // restores the backup as on failure.
        cncl.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                t.stop();
                try {
                    if (streamreader != null)
                        streamreader.close();
                    if (filewriter != null)
                        filewriter.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (contentsBackupFile.exists()) {
                    contentsFile.delete();
                    contentsBackupFile.renameTo(contentsFile);
                }
                dia.dispose();
                enable(true);
            }
        });
        // Controls are disabled before the worker starts; every end of the worker or of Cancel
        // re-enables them.
        enable(false);
        // Low priority keeps the copy from competing with the user interface thread.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Toggles the search, update and download controls as a group while background work runs.
     */
    private void enable(boolean enabled) {

        btn1.setEnabled(enabled);
        btn2.setEnabled(enabled);
        btn3.setEnabled(enabled);
        btn6.setEnabled(enabled);
        btn7.setEnabled(enabled);
        btn8.setEnabled(enabled);
        combo1.setEnabled(enabled);
        check1.setEnabled(enabled);
        // Removing first and re-adding only when enabled keeps at most one registration of this
        // listener on the combo.
        combo1.removeActionListener(this);
        if (enabled)
            combo1.addActionListener(this);
    }

    /**
     * Opens the remote entries list, backs up the current file and copies the list line by line;
     * returns false after showing an error dialog on any failure.
     */
    private boolean updateEntriesFile(final StatusDialog dia) {

        // Cleared first so the cleanup in performUpdate closes nothing left from an earlier
        // transfer.
        streamreader = null;
        filewriter = null;
        dia.setProgress("Establishing Connection...", 0, true);
        // build readers
        try {
            // Throwable is caught so a null link fails here with a connection message too.
            streamreader = new BufferedReader(new InputStreamReader(
                    rcsbEntriesLink.openStream()));
        } catch (Throwable t) {
            JOptionPane
                    .showMessageDialog(
                            frame,
                            "Problems occured while trying to establish connection to the following link:\n\n"
                                    + ((rcsbEntriesLink != null) ? rcsbEntriesLink
                                    .toExternalForm() : "Blank")
                                    + "\n"
                                    + "Please check the connection on your computer\n"
                                    + "and Settings -> Connection in CmME.\nProbably the Proxy settings are wrong.\n\nReason:\n"
                                    + t.toString(), "Connection Failed",
                            JOptionPane.ERROR_MESSAGE);
            // Returns before any backup is made, so the current entries file stays untouched.
            return false;
        }
        try {
            // Creates missing parent folders of the entries file; a failed mkdirs becomes an
            // IOException reported below.
            if (contentsFile.getParent() != null) {
                File tmp = new File(contentsFile.getParent());
                if (!tmp.exists())
                    if (!tmp.mkdirs())
                        throw new IOException("The directory " + tmp.getPath()
                                + " cannot be created!");
            }
            // The old file is renamed to the backup path after deleting any earlier backup, so the
            // rename can succeed; a failed rename aborts before writing.
            if (contentsFile.exists()) { // backup contents file
                contentsBackupFile.delete();
                if (!contentsFile.renameTo(contentsBackupFile))
                    throw new IOException("The old file is protected");
            }
            // FileWriter creates a new, empty entries file at the original path.
            filewriter = new BufferedWriter(new FileWriter(contentsFile));
            // read and write
            readwrite(dia, null);
        } catch (Throwable e) {
            // Reports the failure; performUpdate then restores the backup, if one was made.
            JOptionPane.showMessageDialog(frame,
                    "Cannot write the file\n" + contentsFile.getPath()
                            + "\n\nReason:\n" + e.toString(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Reached only after readwrite has copied every line.
        return true;
    }

    /**
     * Copies streamreader into filewriter line by line, updating the dialog as it goes; a null
     * dest means an entries update, otherwise dest is the download target.
     */
    private void readwrite(StatusDialog dia, File dest) throws Throwable {

        // Stays -1 when the total count cannot be found, and the progress then shows "?".
        int size = -1;
        if (dest == null) {
            // read the total number of entries from the rcsb home page, on the host of the
            // info page link (Settings > Connection)
            try {
                // The absolute path replaces the path of rcsbLink while keeping its host, so the
                // count is read from that host's home page.
                BufferedReader buff = new BufferedReader(
                        new InputStreamReader(
                                new URL(new URL(DataPool.InternetSettings.rcsbLink), "/pdb/home/home.do")
                                        .openStream()));
                String ln;
                do {
                    ln = buff.readLine();
                    if (ln == null)
                        break;
                    // The first line holding both "there are" and "Structures" is split on spaces,
                    // and the third token is taken as the count.
                    if (ln.contains("there are") && ln.contains("Structures")) {
                        String[] strings = ln.trim().split(" ");
                        try {
                            // For a line reading "there are 12345 Structures" this gives 12345;
                            // text that is not a number leaves size at -1.
                            size = Integer.parseInt(strings[2].trim());
                        } catch (Exception e) {
                        }
                        break;
                    }
                } while (true);
                // Only the count page is closed here; the transfer streams stay open for the
                // caller to close.
                buff.close();
            } catch (Throwable e) {
                // Any failure fetching the count leaves progress without a total but does not stop
                // the copy.
                size = -1; // size stays unknown
            }
        }
        String line;
        int counter = 0;
        // lines starts at 1 and grows with every read, so it runs one above the number of lines
        // written.
        int lines = 1;
        // counter must exceed the limit, so progress refreshes every 251 reads for updates and
        // every 101 for downloads.
        int limit = (dest == null) ? 250 : 100; // every "limit" run displays
        // progress
        do {
            // readLine drops the line ending and newLine writes the platform's, so copied files
            // use local line endings.
            line = streamreader.readLine();
            lines++;
            counter++;
            // End of stream is the only normal exit; read or write errors propagate to the caller.
            if (line == null) {
                break;
            }
            filewriter.write(line);
            filewriter.newLine();
            if (counter > limit) {
                counter = 0;
                if (dest == null) {
                    if (size > 0) {
                        int value = (int) (100f / size * lines);
                        dia.setProgress(
                                "<html>Updating...<br><br>Completed: "
                                        + lines
                                        + " of "
                                        + size
                                        + " entries"
                                        + "<br></html>"
                                , value, true);
                    } else
                        dia.setProgress("<html>Updating...<br><br>Completed: "
                                + lines + " of " + "?" + " entries"
                                + "<br></html>", 0, true);
                } else
                    dia.setProgress(
                            "<html>Downloading<br><br>"
                                    + dest.getName()
                                    + "<br><br>Completed: "
                                    + Cm2_Toolkit
                                    .convertFileSizeToString(dest.length())
                                    + "<br> <br> </html>", 0, true);
            }
        } while (true);
    }

    /**
     * actually scans the local contentsfile
     */
    private void performSearch(final String searchstring) {

        // With no entries file the search is replaced by a prompt: YES starts an update, NO only
        // re-enables the controls.
        if (!contentsFile.exists()) {
            if (JOptionPane
                    .showConfirmDialog(frame,
                            "The file that contains the entries is missing or does not exist yet.\n"
                                    + "This file is needed for the search function.\n\n"
                                    + "Do you want to download it now?",
                            "No Contents-File found", JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE) == 0)
                performUpdate();
            else
                enable(true);
            // Returns in both prompt cases, so no search runs on a missing file.
            return;
        }
        // The Searcher reads contentsFile and reports matches and progress through the listener
        // added below.
        final Searcher searcher = new Searcher();
        JButton stop = new JButton("Stop");
        // The Stop button is handed to the status dialog so the user can end the search.
        final StatusDialog dialog = new StatusDialog(stop, true);
        // Worker thread: clears the previous results and preview, sizes the file, runs the search
        // and restores the controls.
        t = new Thread() {

            @Override
            public void run() {

                tf1.setText("");
                tf1.setToolTipText("");
                tf2.setText("");
                tf2.setToolTipText("");
                openBrowser.setEnabled(false);
                // Clearing code keeps the browser button and preview from pointing at a row of the
                // old results.
                code = null;
                piclabel.setIcon(null);
                DefaultTableModel model = (DefaultTableModel) table.getModel();
                // Drops all rows of the previous search before new matches arrive.
                model.setRowCount(0);
                int length = 0;
                try {
                    // length must be above zero for the search to run; an empty or unreadable file
                    // shows the error dialog and skips the search.
                    searcher.prepareLength();
                    length = searcher.length;
                    if (length < 1)
                        throw new Exception("File seems to be empty");
                } catch (Exception e1) {
                    JOptionPane.showMessageDialog(frame,
                            "Unable to read the entries file.\n\n" + "Reason:\n"
                                    + e1.toString() + "\n\n"
                                    + "Please restore this file first", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                if (length > 0) {
                    dialog.setProgress("Searching ( 0 / " + length + " )", 0,
                            true);
                    try {
                        // The OR radio button decides how multiple terms are combined.
                        searcher.startSearching(searchstring, rbOr.isSelected());
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(frame,
                                "An Error occured during search.\n"
                                        + "The entries file is probably malformed\n"
                                        + "Reason:\n" + ex.toString() + "\n\n",
                                "Error", JOptionPane.ERROR_MESSAGE);
                        searcher.close();
                    }
                }
                // These steps run whether the search finished, found nothing or failed.
                enable(true);
                dialog.dispose();
                searcher.close();
                // add listener again
                table.getSelectionModel().addListSelectionListener(
                        getListSelectionListener());
                // Leaves the last match count in the status bar when there were matches.
                if (((DefaultTableModel) table.getModel()).getRowCount() < 1)
                    tablebar.setText("No Matches Found");
            }
        };
        // Stop ends the worker, restores the controls and listener, and closes the dialog on the
        // event thread.
        stop.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                t.stop();
                enable(true);
                searcher.close();
                // add listener again
                table.getSelectionModel().addListSelectionListener(
                        getListSelectionListener());
                SwingUtilities.invokeLater(new Thread() {

                    @Override
                    public void run() {

                        dialog.dispose();
                    }
                });
            }
        });
        // Controls stay disabled until the worker or Stop re-enables them.
        enable(false);
        searcher.addSearchListener(new SearchListener() {

            // Last finished row reported by rowFinished, shown next to the match count.
            int finishedrows = 0;

            @Override
            public void matchFound(final Vector<String> rowdata) {

                try {
                    // invokeAndWait adds the row on the event thread and waits, so the row count
                    // read just after includes the new match.
                    SwingUtilities.invokeAndWait(new Thread() {

                        @Override
                        public void run() {

                            ((DefaultTableModel) table.getModel()).addRow(rowdata);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                tablebar.setText(((DefaultTableModel) table.getModel()).getRowCount()
                        + " Matches found            " + finishedrows
                        + " compared Entries");
            }

            @Override
            public void rowFinished(int finishedIndex) {

                // The dialog's progress value is the finished index times searcher.step.
                int progress = (int) (finishedIndex * searcher.step);
                dialog.setProgress("Searching ( " + finishedIndex + " / "
                        + searcher.length + " )", progress, true);
                finishedrows = finishedIndex;
            }
        });
        // The file must be set before the worker starts, since prepareLength reads it.
        searcher.setFile(contentsFile);
        dialog.setProgress("Determining Length", 0, true);
        // Selection events are ignored while rows are added; the worker or Stop registers this
        // listener again.
        table.getSelectionModel().removeListSelectionListener(this);
        // Low priority keeps the scan from competing with the user interface thread.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Returns this window, so adding and removing the selection listener refer to the same object.
     */
    private ListSelectionListener getListSelectionListener() {

        return this;
    }

    /**
     * Sorter for header clicks that uses ColumnSorter's order for every column except 6, which it
     * orders as a date.
     */
    private class MyColumnSorter extends ColumnSorter {

        public MyColumnSorter(int colIndex, boolean ascending) {

            super(colIndex, ascending);
        }

        @Override
        public int compare(Object firstObject, Object secondObject) {

            // The inherited comparison runs first and is returned as is for all columns other than
            // 6.
            int returnvalue = super.compare(firstObject, secondObject);
            if (colIndex != 6)
                return returnvalue; // only the date column has to be sorted here
            // Rows arrive as Vectors from the model's data vector.
            Vector objvectorA = (Vector) firstObject;
            Vector objvectorB = (Vector) secondObject;
            Object objectA = objvectorA.get(colIndex);
            Object objectB = objvectorB.get(colIndex);
            // Empty strings count as missing dates.
            if (objectA instanceof String)
                if (((String) objectA).length() < 1)
                    objectA = null;
            if (objectB instanceof String)
                if (((String) objectB).length() < 1)
                    objectB = null;
            // empty values go last
            if (objectA == null && objectB == null)
                return 0;
            // A missing date sorts after a present one when sortUpwards is true and before it when
            // false.
            if (objectA == null)
                if (sortUpwards)
                    return 1;
                else
                    return -1;
            if (objectB == null)
                if (sortUpwards)
                    return -1;
                else
                    return 1;
            // actual sorting here for Date only: column 6
            SimpleDateFormat f = new SimpleDateFormat("MMddyyyy");
            // Dates like 03/15/98 become 031598 before the year is widened.
            String stringA = ((String) objectA).replace("/", "");
            String stringB = ((String) objectB).replace("/", "");
            // expand the two-digit year
            int intA = Integer.parseInt(stringA.substring(
                    stringA.length() - 2, stringA.length()));
            // The last two characters are read as the two-digit year.
            int intB = Integer.parseInt(stringB.substring(
                    stringB.length() - 2, stringB.length()));
            // Years below 10 get their leading zero back, so 05 stays 05 and not 5.
            String yearA;
            if (intA < 10)
                yearA = "0" + intA;
            else
                yearA = "" + intA;
            String yearB;
            if (intB < 10)
                yearB = "0" + intB;
            else
                yearB = "" + intB;
            // Two-digit years 71 to 99 get the 19 prefix and all others 20: 031598 becomes
            // 03151998 and 070405 becomes 07042005.
            if (intA < 100 && intA > 70)
                stringA = stringA.substring(0, stringA.length() - 2) + "19"
                        + yearA;
            else
                stringA = stringA.substring(0, stringA.length() - 2) + "20"
                        + yearA;
            if (intB < 100 && intB > 70)
                stringB = stringB.substring(0, stringB.length() - 2) + "19"
                        + yearB;
            else
                stringB = stringB.substring(0, stringB.length() - 2) + "20"
                        + yearB;
            // The widened string is parsed with the MMddyyyy pattern.
            Date dA;
            try {
                dA = (Date) f.parseObject(stringA);
            } catch (ParseException e) {
                // An unparsable first date is placed like a missing one.
                if (sortUpwards)
                    return 1;
                else
                    return -1;
            }
            Date dB;
            try {
                dB = (Date) f.parseObject(stringB);
            } catch (ParseException e) {
                if (sortUpwards)
                    return -1;
                else
                    return 1;
            }
            // Equal dates keep their relative order.
            if (dA.equals(dB))
                return 0;
            boolean beforedB = dA.before(dB);
            // With sortUpwards true, an earlier date returns 1 and sorts later, so newer dates
            // come first; with false, older dates come first.
            if (sortUpwards && beforedB)
                return 1;
            else if (!sortUpwards && beforedB)
                return -1;
            else if (sortUpwards && !beforedB)
                return -1;
            else
                return 1;
        }
    }

    /**
     * JTable whose rendered cells carry the cell text as a wrapped HTML tooltip.
     */
    private class MyJTable extends JTable {

        @Override
        public Component prepareRenderer(TableCellRenderer renderer,
                                         int rowIndex, int vColIndex) {

            Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
            // A null cell gets an empty tooltip.
            if (getValueAt(rowIndex, vColIndex) != null) {
                JComponent jc = (JComponent) c;
                String tooltext = (String) getValueAt(rowIndex, vColIndex);
                // wrap the tooltip after about 50 characters
                int counter = 0;
                // counter counts characters since the last break; once above 50, the next space
                // gets a br tag inserted in front of it and counting restarts.
                for (int i = 0; i < tooltext.length(); i++) {
                    if (++counter > 50)
                        if (tooltext.charAt(i) == ' ') {
                            // For a 120-character description the first break goes before the
                            // first space after character 51, and the next about 50 characters
                            // later.
                            String prefix = tooltext.substring(0, i);
                            String postfix = tooltext.substring(i);
                            tooltext = prefix + "<br>" + postfix;
                            counter = 0;
                        }
                }
                // The html wrapper makes Swing render the br tags as line breaks in the tooltip.
                tooltext = "<html>" + tooltext + "</html>";
                jc.setToolTipText(tooltext);
            } else
                ((JComponent) c).setToolTipText("");
            return c;
        }
    }

    // download
    private boolean downLoad(final StatusDialog dia, URL url, File file) {

        // Cleared so the caller's cleanup closes only streams opened for this download.
        streamreader = null;
        filewriter = null;
        dia.setProgress("Establishing Connection...", 0, true);
        // build readers
        try {
            // A failed connect shows the link and reason and returns false before the target file
            // is created.
            streamreader = new BufferedReader(new InputStreamReader(
                    url.openStream()));
        } catch (Throwable t) {
            JOptionPane
                    .showMessageDialog(
                            frame,
                            "Problems occured while trying to establish connection to the following link:\n\n"
                                    + url.toExternalForm()
                                    + "\n\nReason:\n" + t.toString(),
                            "Connection Failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try {
            // FileWriter creates or empties the target; readwrite with a non-null file shows
            // download progress.
            filewriter = new BufferedWriter(new FileWriter(file));
            // read and write
            readwrite(dia, file);
        } catch (Throwable t) {
            // Write errors are reported here; performDownload then deletes the partial file.
            JOptionPane.showMessageDialog(frame,
                    "Cannot write the file\n" + file.getPath()
                            + "\n\nReason:\n" + t.toString(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // True only after the whole stream was copied.
        return true;
    }

    /**
     * May download a .pdb from rcsb.org
     */
    private void performDownload(boolean opmDownload) {

        // Nothing happens when the link field checked here is empty.
        if (opmDownload) {
            if (tf1.getText().length() < 1)
                return;
        } else if (tf2.getText().length() < 1)
            return;
        URL url;
        try {
            // The OPM link comes from tf2 and the PDB link from tf1; a malformed link shows an
            // error and stops.
            url = new URL((opmDownload) ? tf2.getText() : tf1
                    .getText());
        } catch (MalformedURLException e) {
            JOptionPane.showMessageDialog(frame,
                    "The URL\n\n"
                            + ((opmDownload) ? tf2.getText()
                            : tf1.getText())
                            + "\n\nis invalid!" + "\n\nReason:\n"
                            + e.toString(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The file is named after the code in column 0 of the selected row.
        int row = table.getSelectedRow();
        Object code = ((DefaultTableModel) table.getModel()).getValueAt(row, 0);
        // Target path is the incoming folder, the code, _OPM for OPM files, and .pdb: code 1ABC in
        // /data/in gives /data/in/1ABC_OPM.pdb.
        final File file = new File(tf3.getText() + File.separator + code
                + ((opmDownload) ? "_OPM" : "") + ".pdb");
        // check database for duplicate
        if (!(file.exists())
                && !(!opmDownload && listener.dbContainsCode(code))
                && !(opmDownload && listener
                .dbContainsCode(code + "_OPM"))) {
            // cancel button and status dialog
            JButton cncl = new JButton("Cancel");
            // The Cancel button is handed to the status dialog so the user can stop the download.
            final StatusDialog dia = new StatusDialog(cncl, false);
            // Worker thread: downloads, closes the shared streams, re-enables the controls, then
            // keeps or deletes the file.
            final Thread t = new Thread() {

                @Override
                public void run() {

                    boolean done = downLoad(dia, url, file);
                    try {
                        if (streamreader != null)
                            streamreader.close();
                        if (filewriter != null)
                            filewriter.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    dia.dispose();
                    enable(true);
                    // A finished file goes to the local database only while the add box is
                    // checked; a failed one is deleted.
                    if (done) {
                        if (check1.isSelected())
                            listener.addEntryToDB(file); // add to db via listener
                    } else
                        file.delete();
                }
            };
            // Cancel stops the worker, closes the streams and deletes the partial file.
            cncl.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {

                    t.stop();
                    try {
                        if (streamreader != null)
                            streamreader.close();
                        if (filewriter != null)
                            filewriter.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    file.delete();
                    dia.dispose();
                    enable(true);
                }
            });
            // Controls stay disabled until the worker or Cancel re-enables them.
            enable(false);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } else
            JOptionPane.showMessageDialog(frame,
                    "You already have such a file!",
                    "File already exists", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reacts to a settled selection by building the download links and starting the preview for
     * the selected code.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {

        // Skips events fired while the selection is still changing.
        if (e.getValueIsAdjusting())
            return;
        // No selected row, a null code and an empty code each leave the fields unchanged.
        int row = table.getSelectedRow();
        if (row == -1)
            return;
        code = ((DefaultTableModel) table.getModel()).getValueAt(row, 0);
        if (code == null)
            return;
        if (((String) code).length() < 1)
            return;
        // The RCSB link gets the code as stored, while the OPM link gets it lowercased: 1ABC
        // becomes 1abc.
        String link = rcsbDownloadLink.replaceAll("#PDBCODE#", (String) code);
        tf1.setText(link);
        tf1.setToolTipText(link);
        String opmLink = opmDownloadLink.replaceAll("#PDBCODE#",
                code.toString().toLowerCase());
        tf2.setText(opmLink);
        tf2.setToolTipText(opmLink);
        // The browser button becomes usable once code holds a value.
        openBrowser.setEnabled(true);
        // Replaces any preview load still running for the previous row.
        updateImage();
    }

    // loads the preview image of the selected code
    class ImageThread extends Thread {

        /**
         * Public so updateImage can close the stream of a loader it stops.
         */
        public InputStream str;

        @Override
        public void run() {

            // Reads code when the thread runs and clears the preview when there is none.
            if (code == null) {
                piclabel.setIcon(null);
                return;
            }
            try {
                // The image URL uses the lowercased code in rcsbimageLink.
                URL url = new URL(DataPool.InternetSettings.rcsbimageLink
                        .replaceAll("#PDBCODE#", ((String) code).toLowerCase()));
                str = url.openStream();
                BufferedImage img;
                // ImageIO.read returns null for data it cannot decode, and the previous icon is
                // then left in place.
                img = ImageIO.read(str);
                if (img != null) {
                    // Scaled to the label's current size, which pack sets to 200 by 200.
                    Image finalimage = img.getScaledInstance(
                            piclabel.getSize().width, piclabel.getSize().height,
                            Image.SCALE_DEFAULT);
                    piclabel.setIcon(new ImageIcon(finalimage));
                }
                str.close();
            } catch (Throwable t) {
                // Any failure clears the preview and closes the stream if it was opened.
                piclabel.setIcon(null);
                try {
                    str.close();
                } catch (Throwable e) {
                }
                // do nothing
            }
        }
    }

    /**
     * Stops a loader still running, closes its stream, then starts a new loader for the current
     * code, so only the latest selection loads.
     */
    private void updateImage() {

        if (imageThread != null && imageThread.isAlive()) {
            imageThread.stop();
            try {
                if (imageThread != null && imageThread.str != null)
                    imageThread.str.close();
            } catch (Throwable e) {
            }
        }
        imageThread = new ImageThread();
        imageThread.start();
    }

    /**
     * Writes the last-change dates of the PDB, PDBTM and OPM entries files into the three date
     * labels.
     */
    private void updateLastModified() {

        try {
            // PDB
            long lastModified;
            // File.lastModified gives 0 for a missing file, which the check below turns into "-".
            long lPDB = contentsFile.lastModified();
            long lPDBTM = PPEUpdater.lastModified(PPE_CONSTANTS.DB.PDBTM);
            long lOPM = PPEUpdater.lastModified(PPE_CONSTANTS.DB.OPM);
            // One pass per database: the first switch picks the time, the second picks the
            // matching label.
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        lastModified = lPDB;
                        break;
                    case 1:
                        lastModified = lPDBTM;
                        break;
                    case 2:
                        lastModified = lOPM;
                        break;
                    default:
                        lastModified = 0;
                        break;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(lastModified);
                String day = cal.get(Calendar.DATE) + "";
                // Calendar months start at 0, so 1 is added.
                String month = cal.get(Calendar.MONTH) + 1 + "";
                // Single-digit days and months get a leading zero, so day 5 becomes 05.
                if (day.length() < 2)
                    day = "0" + day;
                if (month.length() < 2)
                    month = "0" + month;
                // The date is written day.month.year with dots.
                String datestring = day + "." + month + "."
                        + cal.get(Calendar.YEAR);
                // Times of 0 or less show "-" instead of a date.
                if (lastModified < 1)
                    datestring = "-";
                switch (i) {
                    case 0:
                        l4.setText(datestring);
                        break;
                    case 1:
                        l5.setText(datestring);
                        break;
                    case 2:
                        l6.setText(datestring);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // On any error only the PDB label is set to "-".
            l4.setText("-");
        }
    }
}
