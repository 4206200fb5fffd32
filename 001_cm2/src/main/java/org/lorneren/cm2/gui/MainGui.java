/*
 * Builds and runs the main window: a Swing frame with a menu bar, a toolbar and an InfoNode
 * docking root window that shows the views registered through addView. Callers register views and
 * a GuiListener, then call generateGui, which creates the toolbar and menus, assembles the frame,
 * places the toolbar and restores saved window, theme, lock and recent-file settings from
 * ConfigParser. After that, restoreLayout reads the saved docking layout or falls back to a
 * built-in arrangement of views 0 to 4. Every button and menu item reports to actionPerformed,
 * which either changes theme, layout, lock or toolbar state locally or forwards the request to the
 * listener. When the window closes, the current settings and the docking layout are written back,
 * and the enable methods switch groups of controls as the editor becomes busy or a membrane is
 * loaded.
 */
package org.lorneren.cm2.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.infonode.docking.DockingWindow;
import net.infonode.docking.RootWindow;
import net.infonode.docking.SplitWindow;
import net.infonode.docking.TabWindow;
import net.infonode.docking.View;
import net.infonode.docking.ViewSerializer;
import net.infonode.docking.properties.RootWindowProperties;
import net.infonode.docking.theme.ClassicDockingTheme;
import net.infonode.docking.theme.DockingWindowsTheme;
import net.infonode.docking.theme.GradientDockingTheme;
import net.infonode.docking.theme.ShapedGradientDockingTheme;
import net.infonode.docking.theme.SlimFlatDockingTheme;
import net.infonode.docking.theme.SoftBlueIceDockingTheme;
import net.infonode.docking.util.DockingUtil;
import net.infonode.docking.util.MixedViewHandler;
import net.infonode.docking.util.ViewMap;
import net.infonode.util.Direction;

import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.TestArea;
import org.lorneren.cm2.gui.dialogs.AboutPane;
import org.lorneren.cm2.gui.dialogs.AlgorithmWizzard;
import org.lorneren.cm2.gui.dialogs.HelpDialog;
import org.lorneren.cm2.gui.dialogs.SetUpConnectionsDialog;
import org.lorneren.cm2.interfaces.GuiListener;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;

public class MainGui implements ActionListener, ChangeListener {

	/**
	 * Index in the File menu where recent-file entries are inserted. createMenuBar adds 21 items,
	 * counting separators as items: the six open and save items, a separator, four preview and
	 * output items, a separator, four editing items, a separator, Refresh, two separators and
	 * Exit. Refresh sits at index 17, so index 18 puts the recent files directly below it and
	 * above the two final separators. Adding or removing any File menu item before that point
	 * shifts this position.
	 */
	private final int MENU_POSITION_TO_ADD_USED_FILES = 18;
	
	/**
	 * Package-visible frame that holds the menu bar, the toolbar and the docking root window;
	 * getFrame returns the same instance.
	 */
	JFrame frame = new JFrame();
	/**
	 * Only one of these two closers is registered at a time. setEnabled swaps them so that closing
	 * while the editor is busy asks for confirmation instead of storing settings.
	 */
	private WindowAdapter windowCloserStandard, windowCloserBusy;
	private JMenuBar menuBar;
	private JToolBar toolbar;
	/**
	 * actionPerformed matches these menu items and the buttons below by object identity. Most
	 * actions therefore have one menu field and often a matching toolbar button that route to the
	 * same listener call.
	 */
	private JMenuItem loadDB, newDB,openGlobal,newMembrane,saveMembraneAs, saveImageAs, quicksaveMembrane;
	private JMenuItem loadMembrane, generateMembrane,previewMembrane,previewMembrane2, editAttrs, changeSize;
	private JMenuItem exit, contentsMenuItem, aboutMenuItem, showToolbar, lockgui,proxyItem,openExternal;
	private JMenuItem j3dsettings, appearanceBrightItem, appearanceDarkItem,pluginManager, pdbSettingsItem,refreshItem,testItem;
	private JMenuItem newDomainItem,addMultilayerItem,restoreFromPDBItem, showAlgorithmProtocol;
	/**
	 * Static so that the static setupAnalyzeMembraneButton can reach it. Each MainGui that builds
	 * its menus overwrites this shared reference.
	 */
	private static JMenuItem analyzeMembrane;
	private JButton newMembraneBtn,saveMembraneAsBtn,quicksaveMembraneBtn, saveImageAsBtn,loadMembraneBtn;
	private JButton generateMembraneBtn,previewMembraneBtn,previewMembraneBtn2, editAttrsBtn, changeSizeBtn, pdbSettingsBtn;
	private JButton loadDBBtn, newDBBtn,helpBtn,refreshBtn,newDomainBtn,addMultilayerBtn;
	private static JButton analyzeMembraneBtn;
	private JMenu	viewMenu, selectTheme, helpMenu, databaseMenu, fileMenu, layoutMenu,settingsMenu, extrasMenu,appearanceMenu;
	/**
	 * The stereo checkbox, slider and value label are created hidden in createToolbar. Their
	 * getters let other code show them and read the slider value.
	 */
	private JSlider stereoSlider;
	private JLabel stereoSliderPosition;
	private JCheckBox stereoEnable;
	
	public JCheckBox getStereoEnable() {
		return stereoEnable;
	}

	public void setStereoEnable(JCheckBox stereoEnable) {
		this.stereoEnable = stereoEnable;
	}

	public JLabel getStereoSliderPosition() {
		return stereoSliderPosition;
	}

	public void setStereoSliderPosition(JLabel stereoSliderPosition) {
		this.stereoSliderPosition = stereoSliderPosition;
	}

	public JSlider getStereoSlider() {
		return stereoSlider;
	}

	/**
	 * Docking root window created in buildMainFrame from viewmap. Layouts are applied to it, and
	 * it is serialized to layoutFile on exit.
	 */
	private RootWindow rootwindow;
	/**
	 * Property layer placed over the root window's own properties. The current theme is its super
	 * object, which setTheme swaps. The close, drag, dock and maximize flags set here override the
	 * theme, so locking and disabling close survive a theme change.
	 */
	private final RootWindowProperties rootwinprops = new RootWindowProperties();
	/**
	 * Views are keyed by the order in which they are added, starting at 0. The built-in layouts,
	 * focusView, maximizeView and restoreView all address views by these indexes.
	 */
	private final ViewMap viewmap = new ViewMap();
	/**
	 * The order must match the items of the Select Theme menu, because setTheme moves the check
	 * mark to the item whose index equals the matching entry here.
	 */
	private final String[] THEMES = new String[]{"Shaped Gradient","Gradient","Slim Flat", "Ice", "Classic"};
	public GuiListener listener;
	private boolean isGuilocked = false;
	/**
	 * Name of the theme last applied by setTheme. It is written to the "currenttheme" key on exit
	 * and read back by arrangeGuiSettings.
	 */
	private String currentTheme ="Shaped Gradient";
	/**
	 * File that holds the serialized docking layout. If it is never set, restoreLayout falls back
	 * to the default layout and saving the layout on exit fails with only an error message.
	 */
	private File layoutFile;
	private String defaultTitle;
	/**
	 * False while setEnabled(false) is in force. Clicks on recent-file entries are ignored until
	 * it is true again.
	 */
	private boolean enabled = true;
	
	/**
	 * Keys the view by the current view count, so the first call creates view 0, the next view 1,
	 * and so on. Call order therefore decides which component each layout places where.
	 */
	public void addView(String name, JComponent compo){
		viewmap.addView(viewmap.getViewCount(), new View(name, null, compo));
	}
	
	public void addView(String name, ImageIcon icon, JComponent compo){
		viewmap.addView(viewmap.getViewCount(), new View(name, icon, compo));
	}
	
	/**
	 * The order of these steps matters. createMenuBar sets a tooltip on a toolbar button, so the
	 * toolbar must exist first. buildMainFrame installs the finished menu bar. arrangeGuiSettings
	 * needs the theme and lock menus and the root window. pack comes last so the restored
	 * preferred sizes take effect.
	 */
	public void generateGui(){
		createToolbar();
		createMenuBar();
		buildMainFrame();
		insertToolbar();
		arrangeGuiSettings();
		frame.pack();
	}
	
	/**
	 * Places the toolbar from the first value of "toolbar_Orientation". A missing key or any
	 * lookup error falls back to the top edge, as does any value other than the four edge names.
	 */
	private void insertToolbar() {
		String str;
		try{
			str = ConfigParser.getValue("toolbar_Orientation")[0];
		} catch (Exception e){
			frame.getContentPane().add(toolbar, BorderLayout.NORTH);
			return;
		}
		
		if(str.equals("NORTH"))
			frame.getContentPane().add(toolbar, BorderLayout.NORTH);
		else if(str.equals("SOUTH"))
			frame.getContentPane().add(toolbar, BorderLayout.SOUTH);
		else if(str.equals("EAST")){
			// A toolbar docked on a side edge is turned vertical so its buttons stack instead of
			// stretching the frame.
			toolbar.setOrientation(SwingConstants.VERTICAL);
			frame.getContentPane().add(toolbar, BorderLayout.EAST);
		}else if(str.equals("WEST")){
			toolbar.setOrientation(SwingConstants.VERTICAL);
			frame.getContentPane().add(toolbar, BorderLayout.WEST);
		} else
			frame.getContentPane().add(toolbar, BorderLayout.NORTH);
	}

	/**
	 * An index at or past the view count is silently ignored. A negative index is passed on to the
	 * view map unchecked.
	 */
	public void focusView(int index){
		if(viewmap.getViewCount()<=index){
			return;
		}
		viewmap.getView(index).restoreFocus();
	}
	
	/**
	 * Closing is set to do nothing, so the frame closes only through the registered window
	 * listener. The standard closer stores the GUI settings and then asks the listener to exit. If
	 * no listener is registered, the window stays open after the settings are stored.
	 */
	private void buildMainFrame(){
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		windowCloserStandard = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				storeCurrentGuiSettings();
				if(listener!=null)listener.exitApplication();
			}
		};
		windowCloserBusy = new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Option 0 is "Yes, exit CmME" and ends the JVM at once, without storing settings.
				// Choosing "No" or dismissing the dialog (which returns -1) keeps the application
				// running.
				int val = JOptionPane.showOptionDialog(frame,"CmME is busy!\nAn algorithm is running or a molecule is aligned!\n" +
						"If you exit now, ALL changes will be lost!\nAre you sure you want to exit anyway?", "CmME is busy!",
						  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
						  null, new String[]{"Yes, exit CmME","No, continue the work"}, null);
				if(val == 0)System.exit(0);
			}
		};
		frame.addWindowListener(windowCloserStandard);
		frame.setIconImage(Cm2_IconDepot.getSpecifiedIcon("Cm2_Icon").getImage());
		// The MixedViewHandler handles views held in viewmap. This serializer covers any other
		// view, writing nothing and reading back null, so only map views take part in saved
		// layouts.
		MixedViewHandler handler = new MixedViewHandler(viewmap, new ViewSerializer() {

			public View readView(ObjectInputStream in) throws IOException {
				return null;
			}

			public void writeView(View view, ObjectOutputStream out) throws IOException {
			}
		});
		// The final argument enables the docking library's heavyweight component support.
		rootwindow = DockingUtil.createRootWindow(viewmap, handler,true);
		
		// Starts with the Shaped Gradient theme as the super object of rootwinprops. The stored
		// theme is applied later by arrangeGuiSettings through setTheme, which removes this one
		// first.
		rootwinprops.addSuperObject(new ShapedGradientDockingTheme().getRootWindowProperties());
		rootwindow.getRootWindowProperties().addSuperObject(rootwinprops);
			// Closing is disabled for every docking window, so views can be moved or minimized but
			// never removed from the root window.
			rootwinprops.getDockingWindowProperties().setCloseEnabled(false);
		
		// Enables the window bar on the bottom edge, where minimized views are kept.
		rootwindow.getWindowBar(Direction.DOWN).setEnabled(true);
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(rootwindow, BorderLayout.CENTER);
	}

	/**
	 * Creates every toolbar button, adds them in groups divided by fixed-width spacers and plain
	 * separators, then assigns icons, listeners and tooltips. The stereo checkbox, slider and
	 * label are added hidden and the checkbox disabled, so they take no visible space until shown
	 * elsewhere.
	 */
	private void createToolbar(){
		toolbar = new JToolBar();
		newMembraneBtn = new JButton();
		loadMembraneBtn = new JButton();
		quicksaveMembraneBtn = new JButton();
		saveMembraneAsBtn = new JButton();
		saveImageAsBtn = new JButton();
		generateMembraneBtn = new JButton();
		newDBBtn = new JButton();
		loadDBBtn = new JButton();
		previewMembraneBtn = new JButton();
		previewMembraneBtn2 = new JButton();
		analyzeMembraneBtn = new JButton();
		editAttrsBtn = new JButton();
		changeSizeBtn = new JButton();
		pdbSettingsBtn = new JButton();
		refreshBtn = new JButton();
		helpBtn = new JButton();
		newDomainBtn = new JButton();	
		addMultilayerBtn = new JButton();	
		stereoEnable = new JCheckBox("Stereo");
		stereoEnable.setEnabled(false);
		stereoEnable.setSelected(true);
		stereoEnable.setVisible(false);
		// Slider range is -30 to 30 starting at 0. A major tick spacing of 30 paints ticks at -30,
		// 0 and 30.
		stereoSlider = new JSlider(-30,30, 0);
		stereoSlider.setPaintTicks(true);
		stereoSlider.setMajorTickSpacing(30);
		stereoSliderPosition = new JLabel();
		// The label starts at zero formatted with three decimals, matching the value the slider
		// starts at.
		stereoSliderPosition.setText(String.format("%.3f", 0.0));
		stereoSlider.setVisible(false);
		stereoSliderPosition.setVisible(false);
			
		//Let's start to add Buttons to the ToolBar!
		//Membrane_Group
		//New Membrane
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(newMembraneBtn);
		//Load Membrane
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(loadMembraneBtn);
		//Save Membrane
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(saveMembraneAsBtn);
		//Quicksave Membrane
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(quicksaveMembraneBtn);
        
		//Screenshot
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(saveImageAsBtn);
        
		//REFRESH_GROUP
		toolbar.addSeparator(new Dimension(10,0));
		toolbar.add(refreshBtn);
		
		//DATABASE_GROUP
		toolbar.addSeparator(new Dimension(15,0));
		toolbar.addSeparator();
		toolbar.addSeparator(new Dimension(15,0));
		//New DataBase
		toolbar.add(newDBBtn);
		//Load DataBase
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(loadDBBtn);
		
		//Membrane Manipulating Group
		toolbar.addSeparator(new Dimension(15,0));
		toolbar.addSeparator();         
		toolbar.addSeparator(new Dimension(15,0));
		toolbar.add(editAttrsBtn);
		toolbar.addSeparator(new Dimension(5,0));
        toolbar.add(changeSizeBtn);
        toolbar.addSeparator(new Dimension(5,0));
        toolbar.add(newDomainBtn);
        toolbar.addSeparator(new Dimension(5,0));
        toolbar.add(addMultilayerBtn);
        toolbar.addSeparator(new Dimension(15,0));
		toolbar.addSeparator();         
		toolbar.addSeparator(new Dimension(15,0));
		toolbar.add(pdbSettingsBtn);
		
		//PREVIEW_GROUP
		toolbar.addSeparator(new Dimension(25,0));
		toolbar.add(previewMembraneBtn);
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(previewMembraneBtn2);
		toolbar.addSeparator(new Dimension(8,0));
		toolbar.add(analyzeMembraneBtn);
            
		//GENERATE_GROUP
		toolbar.addSeparator(new Dimension(20,0));
		toolbar.add(generateMembraneBtn);
		
        //Stereo Enable
        toolbar.addSeparator(new Dimension(15,0));
        toolbar.addSeparator();      
        toolbar.add(stereoEnable);
        toolbar.add(stereoSlider);
        toolbar.add(stereoSliderPosition);
        // An empty panel fills the spare width of the toolbar, so the help button that follows
        // sits at the far end.
        toolbar.add(new JPanel());
        
        //HELPBUTTON
		toolbar.addSeparator();
		toolbar.add(helpBtn);
		
		newMembraneBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_NewMembrane"));
		loadMembraneBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_LoadMembrane"));
		quicksaveMembraneBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_QuickSaveMembrane"));
		saveMembraneAsBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_SaveMembraneAs"));
		saveImageAsBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_SaveImageAs"));
		generateMembraneBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_Generate"));
		newDBBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_NewDB"));
		loadDBBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_LoadDB"));
		previewMembraneBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_PreviewMembrane"));
		previewMembraneBtn2.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_PreviewMembrane2"));
		analyzeMembraneBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_AnalyzeMembrane"));
		editAttrsBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_EditAttrs"));
		changeSizeBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_ChangeSize"));
		pdbSettingsBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_PDBSettings"));
		refreshBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Frame_Refresh_Geometry"));
		newDomainBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("MV_NewDomain"));
		helpBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_Help"));
		addMultilayerBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_Multilayer"));
		
		// All buttons share this object as their ActionListener, and actionPerformed tells them
		// apart by source. The slider reports through stateChanged instead.
		newMembraneBtn.addActionListener(this);
		loadMembraneBtn.addActionListener(this);
		quicksaveMembraneBtn.addActionListener(this);
		saveMembraneAsBtn.addActionListener(this);
		saveImageAsBtn.addActionListener(this);
		generateMembraneBtn.addActionListener(this);
		editAttrsBtn.addActionListener(this);
		changeSizeBtn.addActionListener(this);
		pdbSettingsBtn.addActionListener(this);
		previewMembraneBtn.addActionListener(this);
		previewMembraneBtn2.addActionListener(this);
		analyzeMembraneBtn.addActionListener(this);
		newDBBtn.addActionListener(this);
		loadDBBtn.addActionListener(this);
		refreshBtn.addActionListener(this);
		helpBtn.addActionListener(this);
		newDomainBtn.addActionListener(this);
		stereoEnable.addActionListener(this);
		stereoSlider.addChangeListener(this);
		addMultilayerBtn.addActionListener(this);
		
        // The numbers index the array in getTooltip. For example, 17 is the quicksave text and 31
        // the APL@Voro text, so a button and its menu item share the same index.
        newMembraneBtn.setToolTipText(getTooltip(0)); 
        loadMembraneBtn.setToolTipText(getTooltip(1)); 
        quicksaveMembraneBtn.setToolTipText(getTooltip(17)); 
        saveMembraneAsBtn.setToolTipText(getTooltip(2)); 
        saveImageAsBtn.setToolTipText(getTooltip(30)); 
        generateMembraneBtn.setToolTipText(getTooltip(6)); 
        newDBBtn.setToolTipText(getTooltip(3)); 
        loadDBBtn.setToolTipText(getTooltip(4)); 
        helpBtn.setToolTipText(getTooltip(7)); 
        previewMembraneBtn.setToolTipText(getTooltip(18));        
        previewMembraneBtn2.setToolTipText(getTooltip(28));        
        analyzeMembraneBtn.setToolTipText(getTooltip(31));        
        
        editAttrsBtn.setToolTipText(getTooltip(19)); 
        changeSizeBtn.setToolTipText(getTooltip(21)); 
        pdbSettingsBtn.setToolTipText(getTooltip(22)); 
        refreshBtn.setToolTipText(getTooltip(23)); 
        newDomainBtn.setToolTipText(getTooltip(24)); 
        stereoEnable.setToolTipText(getTooltip(25)); 
        stereoSlider.setToolTipText(getTooltip(27)); 
        stereoSliderPosition.setToolTipText(getTooltip(27)); 
     }
	
	/**
	 * Builds the menus, their tooltips, icons, listeners and accelerators. It must run after
	 * createToolbar because it sets the tooltip of addMultilayerBtn, and before buildMainFrame,
	 * which installs the menu bar.
	 */
	private void createMenuBar(){
		menuBar = new JMenuBar();
			//FILE
			fileMenu = new JMenu("File");
				newMembrane = new JMenuItem("New Membrane Model");
				loadMembrane = new JMenuItem("Load Membrane Model");
				restoreFromPDBItem = new JMenuItem("Rebuild Membrane Model from PDB File");
				saveMembraneAs = new JMenuItem("Save Membrane Model As...");
				quicksaveMembrane = new JMenuItem("Save Membrane Model");
				saveImageAs = new JMenuItem("Save Membrane Image As...");
				previewMembrane = new JMenuItem("Preview Membrane in Jmol");
				previewMembrane2 = new JMenuItem("Preview Membrane as Pdb File");
				analyzeMembrane = new JMenuItem("Analyze Membrane with APL@Voro");
				editAttrs = new JMenuItem("Edit Attributes");
                changeSize = new JMenuItem("Change Size");
                pluginManager = new JMenuItem("Manage Plug-In Algorithms");
                pdbSettingsItem = new JMenuItem("Output Settings");
                refreshItem = new JMenuItem("Refresh Geometry");
                newDomainItem = new JMenuItem("New Microdomain");
                testItem = new JMenuItem("Run Test Class");
                addMultilayerItem = new JMenuItem("Add Secondary Bilayer");
                showAlgorithmProtocol = new JMenuItem("Show Protocol");
                
				newMembrane.setToolTipText(getTooltip(0)); 
				loadMembrane.setToolTipText(getTooltip(1)); 
				saveMembraneAs.setToolTipText(getTooltip(2)); 
				saveImageAs.setToolTipText(getTooltip(30)); 
				quicksaveMembrane.setToolTipText(getTooltip(17)); 
				previewMembrane.setToolTipText(getTooltip(18)); 
				previewMembrane2.setToolTipText(getTooltip(28)); 
				analyzeMembrane.setToolTipText(getTooltip(31)); 
				editAttrs.setToolTipText(getTooltip(19)); 
                changeSize.setToolTipText(getTooltip(21)); 
                refreshItem.setToolTipText(getTooltip(23));
                newDomainItem.setToolTipText(getTooltip(24));
                testItem.setToolTipText("<html>Executes the code in the test class. This button is" +
                		"<br>only available when the test class is active</html>");
                showAlgorithmProtocol.setToolTipText(getTooltip(29));
                
                addMultilayerItem.setToolTipText("Add a secondary bilayer to the model");
                addMultilayerBtn.setToolTipText("Add a secondary bilayer to the model");
                restoreFromPDBItem.setToolTipText("Restore a membrane model from an already generated pdb file");
                
                generateMembrane = new JMenuItem("Generate the PDB File As...");
                    generateMembrane.setToolTipText(getTooltip(6)); 
			    exit = new JMenuItem("Exit");
			    	exit.setToolTipText(getTooltip(9)); 
			    // The File menu order fixed here decides where MENU_POSITION_TO_ADD_USED_FILES
			    // lands, so changes must keep Refresh directly above that index.
			    fileMenu.add(newMembrane);
			    fileMenu.add(loadMembrane);
			    fileMenu.add(restoreFromPDBItem);
                fileMenu.add(quicksaveMembrane);
			    fileMenu.add(saveMembraneAs);
			    fileMenu.add(saveImageAs);
			    fileMenu.addSeparator();
			    fileMenu.add(previewMembrane);
			    fileMenu.add(previewMembrane2);  
			    fileMenu.add(analyzeMembrane);
			    fileMenu.add(generateMembrane);  
			    fileMenu.addSeparator();
			    fileMenu.add(editAttrs);
                fileMenu.add(changeSize);
                fileMenu.add(newDomainItem); 
                fileMenu.add(addMultilayerItem);  
                        fileMenu.addSeparator();
                        fileMenu.add(refreshItem);
                        fileMenu.addSeparator();
	                fileMenu.addSeparator();
	                fileMenu.add(exit);
			  menuBar.add(fileMenu);
		    //DATABASE
		    databaseMenu = new JMenu("Database");	
                newDB = new JMenuItem("New Protein Database");
                loadDB = new JMenuItem("Open Protein Database");
                openGlobal = new JMenuItem("Search and Download Pdb's");
                
				newDB.setToolTipText(getTooltip(3)); 
				loadDB.setToolTipText(getTooltip(4)); 
                databaseMenu.add(newDB);
                databaseMenu.add(loadDB);
                databaseMenu.addSeparator();
                databaseMenu.add(openGlobal);
            menuBar.add(databaseMenu);
			
            //VIEW
            viewMenu = new JMenu("Gui");
                // The texts of the Restore Layout items are matched exactly in doLayout.
                // "Widescreen" and "Cm2.1 Classic" select their own arrangements, and "Modern
                // (default)" falls through to the default one.
                selectTheme = new JMenu("Select Theme");
                layoutMenu = new JMenu("Restore Layout");
                layoutMenu.add(new JMenuItem("Modern (default)"));
                layoutMenu.add(new JMenuItem("Widescreen"));
                layoutMenu.add(new JMenuItem("Cm2.1 Classic"));
                showToolbar = new JMenuItem("Show Toolbar");
                showToolbar.setToolTipText(getTooltip(10)); 
                lockgui = new JMenuItem("L O C K");
                lockgui.setToolTipText(getTooltip(11));
                appearanceMenu = new JMenu("Editor Appearance");
                appearanceDarkItem = new JMenuItem("Dark");
                appearanceBrightItem = new JMenuItem("Bright");
                appearanceMenu.add(appearanceDarkItem);
                appearanceMenu.add(appearanceBrightItem);
                viewMenu.add(layoutMenu);
                viewMenu.add(selectTheme);
                viewMenu.add(appearanceMenu);
                viewMenu.addSeparator();
                viewMenu.add(showToolbar);
                viewMenu.add(lockgui);
             menuBar.add(viewMenu); 
                 
			 //SETTINGS
			settingsMenu =  new JMenu("Settings");
			 menuBar.add(settingsMenu);
			 proxyItem = new JMenuItem("Connection");
			 settingsMenu.add(proxyItem);

			 //EXTRAS
			 extrasMenu = new JMenu("Extras");
			 openExternal = new JMenuItem("Open External");
			 
			 j3dsettings = new JMenuItem("3D Settings");
			 settingsMenu.add(j3dsettings);
			 extrasMenu.add(showAlgorithmProtocol);
			 // The test item is still created and wired, but it is only added to the Extras menu
			 // outside Java Web Start.
			 if(!Cm2_Toolkit.amIRunningOnWebstart()){
			    extrasMenu.add(testItem);
			 }
			 menuBar.add(extrasMenu);
			 openExternal.addActionListener(this);
			 testItem.addActionListener(this);
             openExternal.setToolTipText("Open any Pdb file on your disc using the Molecule View");
             j3dsettings.addActionListener(this);
           
           //HELP
           helpMenu = new JMenu("Help");   
                contentsMenuItem = new JMenuItem("Contents");
                    contentsMenuItem.setFont(contentsMenuItem.getFont().deriveFont(Font.BOLD, contentsMenuItem.getFont().getSize()));
                aboutMenuItem = new JMenuItem("About Cm2");
                contentsMenuItem.setToolTipText(getTooltip(7)); 
                aboutMenuItem.setToolTipText(getTooltip(16)); 
                helpMenu.add(contentsMenuItem);
                helpMenu.add(aboutMenuItem);
              menuBar.add(helpMenu);

             
             //sets the icons
             proxyItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Frame_Proxy"));
             j3dsettings.setIcon(Cm2_IconDepot.getSpecifiedIcon("MV_Detail"));
             showAlgorithmProtocol.setIcon(Cm2_IconDepot.getSpecifiedIcon("Frame_Protocol"));
             pluginManager.setIcon(Cm2_IconDepot.getSpecifiedIcon("Frame_PlugInManager"));
             pdbSettingsItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_PDBSettings"));
             pluginManager.setToolTipText(getTooltip(20)); 
             refreshItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Frame_Refresh_Geometry"));
             newDomainItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("MV_NewDomain"));
             settingsMenu.add(pdbSettingsItem);
             settingsMenu.add(pluginManager);
             
             // Each theme item is named "theme" so actionPerformed routes it by name. Its text is
             // passed to setTheme, so it must equal a name accepted by createDWTheme.
             for(int i=0; i<THEMES.length;i++){
            	 JMenuItem item = new JMenuItem(THEMES[i]);
            	 item.addActionListener(this);
            	 item.setName("theme");
            	 item.setToolTipText(getTooltip(12)); 
            	 selectTheme.add(item);
             }
            //add messageListeners 
             pluginManager.addActionListener(this);
             pdbSettingsItem.addActionListener(this);
        	 appearanceDarkItem.addActionListener(this);
        	 appearanceBrightItem.addActionListener(this);
             
             newMembrane.addActionListener(this);
             loadMembrane.addActionListener(this);
             quicksaveMembrane.addActionListener(this);
             saveMembraneAs.addActionListener(this);
             saveImageAs.addActionListener(this);
             generateMembrane.addActionListener(this);
			 previewMembrane.addActionListener(this);
			 previewMembrane2.addActionListener(this);
			 analyzeMembrane.addActionListener(this);
			 editAttrs.addActionListener(this);
			 changeSize.addActionListener(this);
			 refreshItem.addActionListener(this);
			 newDomainItem.addActionListener(this);
			 exit.addActionListener(this);
			 addMultilayerItem.addActionListener(this);
		     restoreFromPDBItem.addActionListener(this);
		     showAlgorithmProtocol.addActionListener(this);
			 
			 newDB.addActionListener(this);
			 loadDB.addActionListener(this);
			 openGlobal.addActionListener(this);
                    
             contentsMenuItem.addActionListener(this);
             aboutMenuItem.addActionListener(this);
           
             showToolbar.addActionListener(this);
             lockgui.addActionListener(this);
             proxyItem.addActionListener(this);
             
             //setting the required icons
             newMembrane.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_NewMembrane"));
             loadMembrane.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_LoadMembrane"));
             quicksaveMembrane.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_QuickSaveMembrane"));
             saveMembraneAs.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_SaveMembraneAs"));
             saveImageAs.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_SaveImageAs"));
             generateMembrane.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_Generate"));
             newDB.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_NewDB"));
             loadDB.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_LoadDB"));
			 previewMembrane.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_PreviewMembrane"));
			 previewMembrane2.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_PreviewMembrane2"));
			 analyzeMembrane.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_AnalyzeMembrane"));
			 editAttrs.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_EditAttrs"));
			 changeSize.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_ChangeSize"));
             openGlobal.setIcon(Cm2_IconDepot.getSpecifiedIcon("DB_Rcsb"));
			 exit.setIcon(Cm2_IconDepot.getSpecifiedIcon("Exit"));
			 addMultilayerItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_Multilayer"));
			 restoreFromPDBItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Toolbar_RestoreMembrane"));
			 
			 // Shortcuts are assigned only after every item they refer to exists, including the
			 // first Restore Layout item.
			 activateAccelerators(true);

			 // The layout items are named "layout" so actionPerformed can hand their text to
			 // doLayout with confirmation.
			 for(int i=0; i< layoutMenu.getItemCount(); i++){
				 layoutMenu.getItem(i).setName("layout");
				 layoutMenu.getItem(i).addActionListener(this);
				 layoutMenu.getItem(i).setToolTipText(getTooltip(14)); 
			 }
		}
	
	/**
	 * Passing true installs the keyboard shortcuts. Passing false removes the ones listed, so
	 * those actions cannot be triggered while setEnabled(false) is in force.
	 */
	private void activateAccelerators(boolean b) {
		if(b){
            saveMembraneAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
            saveImageAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
            loadMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
            restoreFromPDBItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
            newMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
            quicksaveMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
            generateMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK));
            analyzeMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ActionEvent.CTRL_MASK));
            exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
            editAttrs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
	        refreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
	        previewMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
	        // The database actions use Shift with N and L so they do not clash with Ctrl+N (new
	        // membrane) and Ctrl+L (load membrane).
	        newDB.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.SHIFT_MASK));
	        loadDB.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.SHIFT_MASK));
	        changeSize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
	        contentsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
	        openGlobal.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
	        j3dsettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
	        pdbSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
	        openExternal.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
	        newDomainItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
	        addMultilayerItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));
	        // F11 resets the default layout, with confirmation, because the first Restore Layout
	        // item is "Modern (default)".
	        layoutMenu.getItem(0).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
	        lockgui.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
		}else{
            saveMembraneAs.setAccelerator(null);
            loadMembrane.setAccelerator(null);
            newMembrane.setAccelerator(null);
            quicksaveMembrane.setAccelerator(null);
            generateMembrane.setAccelerator(null);
            analyzeMembrane.setAccelerator(null);
            addMultilayerItem.setAccelerator(null);
            refreshItem.setAccelerator(null);
            layoutMenu.getItem(0).setAccelerator(null);
            j3dsettings.setAccelerator(null);
            newDomainItem.setAccelerator(null);
            exit.setAccelerator(null);
            openExternal.setAccelerator(null);
            pdbSettingsItem.setAccelerator(null);
            changeSize.setAccelerator(null);
            newDB.setAccelerator(null);
            loadDB.setAccelerator(null);
            openGlobal.setAccelerator(null);
            editAttrs.setAccelerator(null);
            previewMembrane.setAccelerator(null);
            previewMembrane2.setAccelerator(null);
            lockgui.setAccelerator(null);
		}
		
	}

	/**
	 * Restores window position and size only when the saved screen size equals the current one.
	 * Any missing key, parse failure or rejected value throws into the catch block, which resets
	 * the frame to defaults. Theme, toolbar visibility, lock state and recent files are then
	 * restored one by one, each with its own fallback.
	 */
	private void arrangeGuiSettings() {
		// verify integrity of the configurationFile
		try{
			if(Integer.parseInt(ConfigParser.getValue("last_screenSize")[0])==frame.getToolkit().getScreenSize().width &&
			   Integer.parseInt(ConfigParser.getValue("last_screenSize")[1])==frame.getToolkit().getScreenSize().height){
				int x =Integer.parseInt( ConfigParser.getValue("last_windowLocation")[0]);
				int y =Integer.parseInt( ConfigParser.getValue("last_windowLocation")[1]);
				// Only coordinates beyond the screen width or height are rejected, so a location
				// of 2000,100 on a 1920-pixel-wide screen forces the defaults.
				if(x > frame.getToolkit().getScreenSize().width ||	y > frame.getToolkit().getScreenSize().height)
					throw new Exception();
				frame.setLocation(x,y);
				x = Integer.parseInt(ConfigParser.getValue("last_windowSize")[0]);
				y = Integer.parseInt(ConfigParser.getValue("last_windowSize")[1]);
				// A stored size of zero in either direction is rejected as well as one larger than
				// the screen.
				if(x > frame.getToolkit().getScreenSize().width ||	y > frame.getToolkit().getScreenSize().height || x == 0 || y == 0)
					throw new Exception();
				// The stored size is applied to the root window, not the frame, because
				// storeCurrentGuiSettings saves the root window's width and height.
				rootwindow.setPreferredSize(new Dimension(x,y));
			} else throw new Exception();
		} catch (Exception e){
			//reset the GuiMainSettings to default
			Dimension screensize = frame.getToolkit().getScreenSize();
			// Default size is the full screen width and the screen height minus a 35th. For a
			// 1920×1080 screen this gives 1080/35 = 30, so 1920×1050, placed at x = (1920-1920)/2
			// = 0 on the top edge.
			Dimension prefSize = new Dimension((int)(screensize.width*1.0), (int)(screensize.height*1.0)); 
			prefSize.height-=screensize.height/35;
			frame.setPreferredSize(prefSize);
			frame.setLocation((screensize.width-prefSize.width)/2,0);
		}

		try{
			// An unknown stored name makes setTheme do nothing, leaving the Shaped Gradient theme
			// from buildMainFrame in place with no check mark shown.
			setTheme(ConfigParser.getValue("currenttheme")[0]);
		}catch (Exception e){
			setTheme("Shaped Gradient");
		}
		
		try{
			// Boolean.parseBoolean yields false for anything other than "true" in any case, so an
			// unreadable value hides the toolbar rather than failing.
			showToolbar(Boolean.parseBoolean(ConfigParser.getValue("showToolbar")[0]));
		}catch (Exception e){
			showToolbar(true);
		}
		
		try{
			lockGui(Boolean.parseBoolean(ConfigParser.getValue("lockGui")[0]));
		}catch (Exception e){
			lockGui(false);
		}
		
		//Config Recently USedProjects
		String[] lastones;
		try{
			lastones =ConfigParser.getValue("Last_Used_Projects");
		}catch(Exception e){
			lastones = new String[0];
		}
		// Walks at most the first four saved paths from last to first. Each addQuickloadLink call
		// inserts at the top, so saved entries a, b, c are added as c, b, a and end up in their
		// saved order with a on top. Paths whose files no longer exist are skipped.
		for(int i=Math.min(lastones.length, 4)-1; i >= 0; i--){
			if(new File(lastones[i]).exists() && i < 4){
				addQuickloadLink(new File(lastones[i]));
			}
		}
		setEditorAppearanceCheckHooks(DataPool.J3DSettings.bright_appearance);
		// No membrane is loaded at start-up, so editing, output and save controls begin disabled
		// until other code enables them.
		enableMembraneButtons(false);
		enableSaveButtons(false);
	}
	
	/**
	 * Marks exactly one of the two appearance items with a check icon: Bright when the flag is
	 * true, Dark otherwise.
	 */
	private void setEditorAppearanceCheckHooks(boolean bright_appearance) {
		if(bright_appearance){
			appearanceDarkItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
			appearanceBrightItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
		}else{
			appearanceDarkItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
			appearanceBrightItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
		}
	}
	
	/**
	 * Any failure while reading the saved layout (no file set, missing file, unreadable or
	 * incompatible stream) is caught. The default layout is then applied without asking, because
	 * the empty name matches neither named layout, and view 1 gets the focus.
	 */
	public void restoreLayout() {
		try {
			doLayout(layoutFile);
		} catch (Throwable e) {
			doLayout("", false);
			focusView(1);
		}
	}
	
	public JFrame getFrame(){
		return frame;
	}
	/**********************This method will be called before program termination***************
	 * stores all gui-relevant Settings in the configuration.                                 *
	 ****************************************************************************************/
	private void storeCurrentGuiSettings() {
		// Each key is deleted before its value is added, so stored values replace old ones instead
		// of piling up.
		ConfigParser.deleteAllAt("showToolbar");
		ConfigParser.addValue("showToolbar", toolbar.isVisible()+"");
		// The orientation is only stored while the toolbar is visible. A hidden toolbar keeps the
		// previously stored orientation.
		if(toolbar.isVisible()){
			ConfigParser.deleteAllAt("toolbar_Orientation");
			String tborient = "UNDEFINED";
			Container cp = frame.getContentPane();
			if(cp.getComponentCount()>1){
				// A toolbar found at the content pane's top-left corner must be docked north or
				// west, and one elsewhere south or east. Orientation 0 is
				// SwingConstants.HORIZONTAL, which separates north from west and south from east.
				if(cp.getComponentAt(0, 0)==toolbar){
					if(toolbar.getOrientation() == 0){
						tborient = "NORTH";
					}else{
						tborient = "WEST";
					}
				}else{
					if(toolbar.getOrientation() == 0){
						tborient = "SOUTH";
					}else{
						tborient = "EAST";
					}
				}
			}else{
				// With only one component in the content pane, the toolbar is not docked to the
				// frame. "UNDEFINED" then makes insertToolbar fall back to the top edge on the
				// next start.
				tborient = "UNDEFINED";
			}
			ConfigParser.addValue("toolbar_Orientation", tborient);
		}
		ConfigParser.deleteAllAt("lockGui");
		ConfigParser.addValue("lockGui", isGuilocked+"");
		ConfigParser.deleteAllAt("currenttheme");
		ConfigParser.addValue("currenttheme", currentTheme);
		ConfigParser.deleteAllAt("last_screenSize");
		ConfigParser.deleteAllAt("last_windowSize");
		ConfigParser.deleteAllAt("last_windowLocation");
		// Two-part values are added width before height and x before y, matching the index 0 and
		// index 1 reads in arrangeGuiSettings.
		ConfigParser.addValue("last_screenSize", frame.getToolkit().getScreenSize().width + "");
		ConfigParser.addValue("last_screenSize", frame.getToolkit().getScreenSize().height + "");
		ConfigParser.addValue("last_windowSize", rootwindow.getWidth() + "");
		ConfigParser.addValue("last_windowSize", rootwindow.getHeight() + "");
		ConfigParser.addValue("last_windowLocation", frame.getLocation().x + "");
		ConfigParser.addValue("last_windowLocation", frame.getLocation().y + "");
		ConfigParser.deleteAllAt("Last_Used_Projects");
		// The history comes back in menu order, newest on top, which arrangeGuiSettings rebuilds
		// by inserting from the end of the list.
		File[] lastones = getQuickLoadHistory();
		for(int i=0; i< lastones.length; i++){
			ConfigParser.addValue("Last_Used_Projects", lastones[i] + "");
		}
		
		// The parent directory is created if it is missing, and a failed mkdirs aborts through the
		// catch block. The layout is serialized into memory before the file is opened, so a
		// failure during serialization leaves any existing layout file unchanged. All the
		// ConfigParser values above are already stored by this point.
		try {
			if (!layoutFile.exists()) {
				File tmp = new File(layoutFile.getParent());
				if (!tmp.isDirectory())
					if (!tmp.mkdirs())
						throw new IOException();
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			rootwindow.write(out, true);
			out.close();
			FileOutputStream fos = new FileOutputStream(layoutFile);
			fos.write(bos.toByteArray());
			fos.close();
		} catch (Exception e) {
			System.err.println("Error while saving the Gui's Layout!");
		}
	}
	
    /**
     * Ignores names createDWTheme does not know, leaving theme and check marks unchanged.
     * Otherwise it swaps the super object of rootwinprops, so the lock and close flags set
     * directly on rootwinprops stay in effect. The check mark then moves to the menu item whose
     * index matches the name's position in THEMES.
     */
    private void setTheme(String text) {
		DockingWindowsTheme dwt = createDWTheme(text);
		if(dwt != null){
			rootwinprops.removeSuperObject();
			rootwinprops.addSuperObject(dwt.getRootWindowProperties());
			for(int i=0;i< THEMES.length;i++)
				if(THEMES[i].equals(text)){
					selectTheme.getItem(i).setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
				} else {
					selectTheme.getItem(i).setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
				}
			currentTheme = text;
		}
	}

	/**
	 * Returns null for any name other than the five listed, and callers treat null as "keep the
	 * current theme".
	 */
	private DockingWindowsTheme createDWTheme(String name) {
		if(name.equals("Slim Flat"))
			return new SlimFlatDockingTheme();
		if(name.equals("Gradient"))
			return new GradientDockingTheme();
		if(name.equals("Shaped Gradient"))
			return new ShapedGradientDockingTheme();
		if(name.equals("Ice"))
			return new SoftBlueIceDockingTheme();
		if(name.equals("Classic"))
			return new ClassicDockingTheme();
		return null;
	}

	/**
	 * The flags are set on the shared property layer, so they apply to every docking window at
	 * once. Closing is already disabled in buildMainFrame, so a locked layout cannot be changed
	 * through the docking controls. The check icon on the lock item mirrors the new state.
	 */
	private void lockGui(boolean bool) {
		isGuilocked = bool;
		rootwinprops.getDockingWindowProperties().setDragEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setMinimizeEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setRestoreEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setMaximizeEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setUndockEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setDockEnabled(!bool);
		if (isGuilocked) lockgui.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
		else lockgui.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
	}

	/**
	 * Toggles only visibility. The toolbar's docked edge and orientation are kept while it is
	 * hidden.
	 */
	public void showToolbar(boolean bool) {
		toolbar.setVisible(bool);
		if (bool) showToolbar.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
		else showToolbar.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
	}

	/**
	 * Reads the whole file into a buffer sized from its length. The loop is needed because one
	 * read call may return fewer bytes than asked, and it stops early if the stream ends (read
	 * returns -1). The root window then rebuilds its windows from the serialized layout, resolving
	 * views through viewmap.
	 */
	private void doLayout(File layoutfile) throws IOException {
		FileInputStream fis = new FileInputStream(layoutfile);
		byte [] bytes = new byte[(int)layoutfile.length()];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0)
            offset += numRead;
        fis.close();		
		rootwindow.read(new ObjectInputStream(new ByteArrayInputStream(bytes)));
	}

	/**
	 * Rebuilds the docking arrangement by name. "Cm2.1 Classic" and "Widescreen" have their own
	 * trees, and every other name, including the empty string and "Modern (default)", gives the
	 * default tree. With confirmLayout set, a Yes/No dialog is shown first and only answer 0 (Yes)
	 * replaces the layout. Without it the value is forced to 0 and the layout applies directly.
	 * All three trees expect views 0 to 4 to exist.
	 */
	private void doLayout(String whichone,boolean confirmLayout) {
		if(whichone.equals("Cm2.1 Classic")){
			int val;
			if(confirmLayout)
				val= JOptionPane.showConfirmDialog(frame,"Do you really want to discard your current view setting?", "Reset Layout?", 0);
			else val = 0;
			if(val==0){
				// Classic layout: a left-right split with view 0 taking about 22.6% of the width
				// and views 1 to 4 stacked as tabs on the right. View 1 is then brought to the
				// front.
				rootwindow.setWindow(new SplitWindow(true,
						0.2262324f,viewmap.getView(0),
						new TabWindow(new DockingWindow[] {
								viewmap.getView(1),
								viewmap.getView(2),
								viewmap.getView(3),
								viewmap.getView(4)})));
				viewmap.getView(1).restoreFocus();
			}
			return;
		} 
		if(whichone.equals("Widescreen")){
			int val;
			if(confirmLayout)
				val= JOptionPane.showConfirmDialog(frame,"Do you really want to discard your current view setting?", "Reset Layout?", 0);
			else val = 0;
			if(val==0){
				// Widescreen layout: the left two thirds (0.667) hold view 0 and view 2 side by
				// side, split at 16%. The right third is split top and bottom at 44%, with views 4
				// and 3 side by side above and view 1 below.
				rootwindow.setWindow(new SplitWindow(true,0.667364f,
						new SplitWindow(true,0.1595912f, viewmap.getView(0),viewmap.getView(2)),
						new SplitWindow(false,0.44386694f,new SplitWindow(true,0.49525318f,viewmap.getView(4),viewmap.getView(3)),viewmap.getView(1))));
			}
			return;
		}
		int val;
		if(confirmLayout)
			val= JOptionPane.showConfirmDialog(frame,"Do you really want to discard your current view setting?", "Reset Layout?", 0);
		else val = 0;
		if(val==0){
			// Default layout: a top-bottom split at 78%. The top is split left-right at 80%: its
			// left part holds view 0 beside a tab window with view 2 (split at 20%), and its right
			// part stacks view 3 over view 4. View 1 fills the bottom. Focus is restored on view 2
			// and then view 3, so view 3 ends up focused.
			rootwindow.setWindow(new SplitWindow(false,0.78f,
					new SplitWindow(true,0.8f, new SplitWindow(true,0.2f,
							viewmap.getView(0),
							new TabWindow(new DockingWindow[]{viewmap.getView(2)})),
							new SplitWindow(false,0.45f,viewmap.getView(3),viewmap.getView(4))),viewmap.getView(1)));
			viewmap.getView(2).restoreFocus();
			viewmap.getView(3).restoreFocus();
		}
	}
	
	/**
	 * Must be called before restoreLayout and before the window closes, since both read and write
	 * this file.
	 */
	public void setLayoutFile(File file){
		this.layoutFile = file;
	}

	/**
	 * Passing false disables the membrane save actions but leaves the image save action as it is.
	 * The image save controls are only ever switched on by this method.
	 */
	public void enableSaveButtons(boolean bool) {
			saveMembraneAs.setEnabled(bool);
                if(bool)saveImageAs.setEnabled(bool);
			saveMembraneAsBtn.setEnabled(bool);
                if(bool)saveImageAsBtn.setEnabled(bool);
                quicksaveMembrane.setEnabled(bool);
                quicksaveMembraneBtn.setEnabled(bool);
	}	
	
	/**
	 * Sets the membrane editing and output controls to the given state. The APL@Voro analyze
	 * controls are the exception: when the execution link is null or empty they are disabled and
	 * hidden whatever is passed, and otherwise they follow the flag. This method never makes them
	 * visible again; setupAnalyzeMembraneButton does that.
	 */
	public void enableMembraneButtons(boolean bool) {
		generateMembrane.setEnabled(bool);
        generateMembraneBtn.setEnabled(bool);
        editAttrs.setEnabled(bool);
        editAttrsBtn.setEnabled(bool);
        changeSize.setEnabled(bool);
        loadDBBtn.setEnabled(bool);
        newDBBtn.setEnabled(bool);
        previewMembraneBtn.setEnabled(bool);
        previewMembraneBtn2.setEnabled(bool);
        if(DataPool.APLVoroSettings.aplVoroExecutionLink != null){
        	if(DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
        		analyzeMembrane.setEnabled(false);
                analyzeMembraneBtn.setEnabled(false);
                analyzeMembrane.setVisible(false);
                analyzeMembraneBtn.setVisible(false);
        	}else{
                analyzeMembrane.setEnabled(bool);
                analyzeMembraneBtn.setEnabled(bool);
        	}	
        }else{
            analyzeMembrane.setEnabled(false);
            analyzeMembraneBtn.setEnabled(false);
            analyzeMembrane.setVisible(false);
            analyzeMembraneBtn.setVisible(false);
        }
        editAttrsBtn.setEnabled(bool);
        changeSizeBtn.setEnabled(bool);
        previewMembrane.setEnabled(bool);
        previewMembrane2.setEnabled(bool);
        pdbSettingsBtn.setEnabled(bool);
        refreshBtn.setEnabled(bool);
        refreshItem.setEnabled(bool);
        newDomainBtn.setEnabled(bool);
        newDomainItem.setEnabled(bool);
		addMultilayerItem.setEnabled(bool);
		addMultilayerBtn.setEnabled(bool);
	}	
	/**
	 * Holds a single listener, so a second call replaces the first.
	 */
	public void addGuiListener(GuiListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the tooltip text for an index. The array is rebuilt on every call, and any index
	 * outside 0 to 31 yields the placeholder text instead of throwing.
	 */
	public String getTooltip(int which) {
        String[] tooltips = {
                "Create a new Membrane",
                "Open an existing Membrane...",
                "Save the current Membrane as...",
                "Create a new Database",
                "Open a Database...",
                "@deprecated: Save the current Database as...",
                "Generates a PDB-File of the current Membrane",
                "Open the Help Contents",
                "Toolbar",
                "Exit the Application",
                "Toggles the Toolbar On/Off",
                "Freezes the Window Layout, so that it cannot be adjusted accidently",
                "Select a Docking Window Theme",
                "@deprecated: Toggle a View On/Off",
                "Restore to a predefined Layout",
                "Show an Introduction",
                "Show the Credits and some Facts",
                "Quicksave the current Membrane",
                "Preview the current Membrane in Jmol",
                "PDB Attributes",
                "Add or change a MembranePackingAlgorithm Plug-In",
                "Change the Size of the current Membrane",
                "Set up some parameters concerning the pdb Format",
                "Reload all 3D Objects in the Membrane",
                "Define a new Microdomain",
                "Toggle the Stereo Mode On/Off",
                "Toggle the FullScreen Mode On/Off",
                "Change the Eye Distance for the Stereo Mode",
                "Preview the current Membrane's textual contents",
                "Show the Algorithm Protocol",
                "Make a Screenshot of the current screen and save is as a JPG file",
                "Analyze the current Membrane in APL@Voro"};
        if (which < 0 || which >= tooltips.length) return "NO TOOLTIP FOUND!";
        return tooltips[which];
	}
	
	/**
	 * The first three checks are independent ifs, so an item can pass more than one of them, for
	 * example a theme item also falls through to the identity chain below. Exit stores settings
	 * before asking the listener to end the program. Recent-file entries open their file only
	 * while the GUI is enabled. Most remaining actions are forwarded to the listener only when one
	 * is set.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if(e.getSource()==exit){
			storeCurrentGuiSettings();
			if(listener != null){
				listener.exitApplication();
			}
		}
		if(e.getSource() instanceof MyMenuItem){
			if (listener != null){
				File file = ((MyMenuItem)e.getSource()).getFile();
				if(isEnabled())
					listener.userChoseQuickLoadMembrane(file);
			}
		}
		
		//handles the menu items for the theme modification and the layout choosing
		if (e.getSource() instanceof JMenuItem) {
			// Only items given a name in createMenuBar, "theme" or "layout", are handled here.
			// Unnamed items return null and skip this block.
			JMenuItem item = (JMenuItem) e.getSource();
			if (item.getName() != null){
				if (item.getName().equals("theme")) {
					setTheme(item.getText());
				} else if (item.getName().equals("layout")) {
					doLayout(item.getText(), true);
				}
			}
		}
		
		if(e.getSource() ==showToolbar){
			showToolbar(!toolbar.isVisible());
		} else if(e.getSource() == lockgui){
			lockGui(! isGuilocked);
		} else if(e.getSource() == newMembrane || e.getSource() == newMembraneBtn){ 
			if (listener != null) listener.userChoseNewMembrane();
		} else if(e.getSource() == loadMembrane || e.getSource() == loadMembraneBtn){
			if (listener != null) listener.userChoseLoadMembrane();
		} else if(e.getSource() == quicksaveMembrane || e.getSource() == quicksaveMembraneBtn){
			if (listener != null) listener.userChoseQuickSaveMembrane();
		} else if(e.getSource() == saveMembraneAs || e.getSource() == saveMembraneAsBtn){
			if (listener != null) listener.userChoseSaveMembrane();
        } else if(e.getSource() == saveImageAs || e.getSource() == saveImageAsBtn){
            if (listener != null) listener.userChoseSaveImage();	
		} else if(e.getSource() == newDB  || e.getSource() == newDBBtn){
			if (listener != null) listener.userChoseNewDB();			
		} else if(e.getSource() == loadDB || e.getSource() == loadDBBtn){
			if (listener != null) listener.userchoseLoadDB();
		} else if(e.getSource() ==openGlobal){
			if(listener != null) listener.userClickedOpenRCSB();
		} else if(e.getSource() ==proxyItem){
			// The connection dialog receives the current listener, even if none has been
			// registered yet.
			new SetUpConnectionsDialog(listener).setVisible(true);
		}else if(e.getSource() ==openExternal){
			if(listener != null) listener.userClickedOpenExternal();
		}else if(e.getSource() ==testItem){
			try {
				TestArea.execute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(e.getSource() == showAlgorithmProtocol){
			if(listener != null) listener.userChoseShowTimeProtocol();
		}else if(e.getSource() == appearanceDarkItem){
			if(listener != null) listener.userClickedEditorMode(false);
			setEditorAppearanceCheckHooks(false);
		}else if(e.getSource() == appearanceBrightItem){
			if(listener != null) listener.userClickedEditorMode(true);
			setEditorAppearanceCheckHooks(true);
		}else if(e.getSource() == j3dsettings){
			if(listener != null) listener.userClicked3DSettings(null);
		}else if(e.getSource() == refreshBtn || e.getSource() == refreshItem){
			if(listener != null) listener.reloadGeometry();
		}else if(e.getSource() == newDomainBtn || e.getSource() == newDomainItem) {
			if(listener != null) listener.startDomainMode(null);
		}else if(e.getSource() == addMultilayerBtn || e.getSource() == addMultilayerItem) {
			if(listener != null) listener.addMultilayerPressed();
		}else if(e.getSource() == restoreFromPDBItem) {
			if(listener != null) listener.restoreMembraneFromPDBPressed();
		} else if(e.getSource() == previewMembrane || e.getSource() == previewMembraneBtn){
			if(listener != null) listener.userChosePreviewMembrane(0);
		} else if(e.getSource() == previewMembrane2 || e.getSource() == previewMembraneBtn2){
			if(listener != null) listener.userChosePreviewMembrane(1);
		} else if(e.getSource() == analyzeMembrane || e.getSource() == analyzeMembraneBtn){
			if(listener != null) listener.userChoseAnalyzeMembrane();
		} else if(e.getSource() == editAttrs || e.getSource() == editAttrsBtn){
			if(listener != null) listener.popUpAttrsDialog();
		} else if(e.getSource() == changeSize || e.getSource() == changeSizeBtn){
			// Only the toolbar button passes a screen position, so the resize dialog can open next
			// to it. From the menu the location stays null.
			Point location = null;
			if(e.getSource() == changeSizeBtn) location = changeSizeBtn.getLocationOnScreen();
			if(listener != null) listener.popUpChangeSize(location);
		} else if(e.getSource() == generateMembrane || e.getSource() == generateMembraneBtn){
			if(listener != null) listener.userChoseGeneratePDBFile(null);
		} else if(e.getSource() == contentsMenuItem || e.getSource() == helpBtn){
			new HelpDialog().popupHelp();
		} else if(e.getSource() == aboutMenuItem){
			new AboutPane();
		} else if(e.getSource() == pluginManager){
			// This branch and the remaining ones call the listener directly, so a listener must be
			// registered before these controls are used.
			new AlgorithmWizzard(listener.getPluginManager(),null);
		} else if(e.getSource() == pdbSettingsItem || e.getSource() == pdbSettingsBtn){
			(listener).userClickedOpenRestrictionDialog();
		} else if(e.getSource() == stereoEnable){
			(listener).userChangedStereoEnable(stereoEnable.isSelected());
		} 
	}

	/**
	 * Swing fires change events continuously while the slider is dragged, so the listener is
	 * notified for each intermediate value, not only on release.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if(e.getSource() == stereoSlider && listener != null){
			(listener).userChangedStereoSlider();
		}
	}

	/**
	 * Puts a recent-file entry at the top of the list. If an entry with the same path string
	 * already exists, it is removed and a new one is inserted at the top, which moves the file to
	 * the front without growing the list. Otherwise the new entry is inserted and any entry past
	 * the fourth is removed, so the list holds at most four files.
	 */
	public void addQuickloadLink(File file){
		int mymenuitemcount = 0;
		int toinsert = MENU_POSITION_TO_ADD_USED_FILES;
		MyMenuItem item = new MyMenuItem(file);
		item.addActionListener(this);
		for(int i=0; i < fileMenu.getItemCount(); i++){
			if(fileMenu.getItem(i) instanceof MyMenuItem){
				MyMenuItem myitem = (MyMenuItem) fileMenu.getItem(i);
				if(myitem.getFile().getPath().equals(file.getPath())){
					fileMenu.remove(i);
					fileMenu.insert(item,MENU_POSITION_TO_ADD_USED_FILES);
					return;
				}
			}
		}
		
		fileMenu.insert(item,MENU_POSITION_TO_ADD_USED_FILES);
		
		for(int i=0; i < fileMenu.getItemCount(); i++){
			if(fileMenu.getItem(i) instanceof MyMenuItem){
				mymenuitemcount++;
				if(mymenuitemcount>4)
					fileMenu.remove(i);
			}
		}

	}
	
	/**
	 * Scanning starts at the insertion index because recent-file entries are only ever placed from
	 * there on.
	 */
	public void activateQuickloadLinks(boolean activate) {
		for(int i= MENU_POSITION_TO_ADD_USED_FILES; i < fileMenu.getItemCount(); i++){
			if(fileMenu.getItem(i) instanceof MyMenuItem){
				fileMenu.getItem(i).setEnabled(activate);
			}
		}
	}
	
	

	/**
	 * Collects the files of all recent-file entries in menu order, newest first, for
	 * storeCurrentGuiSettings.
	 */
	private File[] getQuickLoadHistory() {
		Vector<File> v = new Vector<File>();
		for(int i=0; i < fileMenu.getItemCount(); i++)
			if(fileMenu.getItem(i) instanceof MyMenuItem)
				v.add(((MyMenuItem)fileMenu.getItem(i)).getFile());
		return v.toArray(new File[]{});
	}
	
	/**
	 * A null title restores the default title set through setDefaultTitle.
	 */
	public void setMainFrameTitle(String title) {
		if(title != null){
			frame.setTitle(title);
		}else{
			frame.setTitle(defaultTitle);
		}
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	/**
	 * Menu item that remembers the file it opens. Its text shows only the file name, so files with
	 * the same name in different folders look identical in the menu.
	 */
	private class MyMenuItem extends JMenuItem{
		private final File file;
		public MyMenuItem(File file){
			setIcon(Cm2_IconDepot.getSpecifiedIcon("FC_Membrane"));
			this.file = file;
			setText(file.getName());
		}
		
		public File getFile() {return file;}
	}

	/**
	 * True when no view other than the given index is currently showing. For example, with five
	 * views and only view 2 showing, isMaximized(2) is true and isMaximized(1) is false.
	 */
	public boolean isMaximized(int view) {
		for(int i=0;i<viewmap.getViewCount();i++)
			if(i!=view && viewmap.getView(i).isShowing())return false;
		return true;
	}

	/**
	 * Enables or disables the output and preview controls together. Analyze follows the same
	 * APL@Voro link rule as enableMembraneButtons. Refresh ignores the flag and is enabled exactly
	 * when the membrane model is not empty.
	 */
	public void enableGenerateButton(boolean b) {
		generateMembrane.setEnabled(b);
		generateMembraneBtn.setEnabled(b);
		previewMembrane.setEnabled(b);
		previewMembrane2.setEnabled(b);
		previewMembraneBtn.setEnabled(b);
		previewMembraneBtn2.setEnabled(b);
        if(DataPool.APLVoroSettings.aplVoroExecutionLink != null){
        	if(DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
        		analyzeMembrane.setEnabled(false);
                analyzeMembraneBtn.setEnabled(false);
                analyzeMembrane.setVisible(false);
                analyzeMembraneBtn.setVisible(false);
        	}else{
                analyzeMembrane.setEnabled(b);
                analyzeMembraneBtn.setEnabled(b);
        	}	
        }else{
            analyzeMembrane.setEnabled(false);
            analyzeMembraneBtn.setEnabled(false);
            analyzeMembrane.setVisible(false);
            analyzeMembraneBtn.setVisible(false);
        }
		if(DataPool.getMembraneModel().isEmpty()){
			refreshBtn.setEnabled(false);
			refreshItem.setEnabled(false);
		}else{
			refreshBtn.setEnabled(true);
			refreshItem.setEnabled(true);
		}

	}
	
	/**
	 * Switches the whole GUI between idle and busy. Passing false records the state, removes the
	 * shortcuts listed in activateAccelerators, disables nearly every menu and button and
	 * recent-file entry, and installs the confirming close handler. Passing true reverses this and
	 * enables the membrane and save controls regardless of whether a membrane is loaded. The image
	 * save controls are only switched on here, never off.
	 */
	public void setEnabled(boolean b){
		this.enabled = b;
		activateAccelerators(b);
		
		newMembrane.setEnabled(b);
		saveMembraneAs.setEnabled(b);
		quicksaveMembrane.setEnabled(b);
		if(b)saveImageAs.setEnabled(b);
		loadMembrane.setEnabled(b);
		generateMembrane.setEnabled(b);
		previewMembrane.setEnabled(b);
		previewMembrane2.setEnabled(b);
		editAttrs.setEnabled(b);
		changeSize.setEnabled(b);
		refreshItem.setEnabled(b);
		j3dsettings.setEnabled(b);
		pluginManager.setEnabled(b);
		newDomainItem.setEnabled(b);
		addMultilayerItem.setEnabled(b);
		restoreFromPDBItem.setEnabled(b);
		newMembraneBtn.setEnabled(b);
		saveMembraneAsBtn.setEnabled(b);
		if(b)saveImageAsBtn.setEnabled(b);
		quicksaveMembraneBtn.setEnabled(b);
		loadMembraneBtn.setEnabled(b);
		generateMembraneBtn.setEnabled(b);
		previewMembraneBtn.setEnabled(b);
		previewMembraneBtn2.setEnabled(b);
		if(DataPool.APLVoroSettings.aplVoroExecutionLink != null){
        	if(DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
        		analyzeMembrane.setEnabled(false);
                analyzeMembraneBtn.setEnabled(false);
                analyzeMembrane.setVisible(false);
                analyzeMembraneBtn.setVisible(false);
        	}else{
                analyzeMembrane.setEnabled(b);
                analyzeMembraneBtn.setEnabled(b);
        	}	
        }else{
            analyzeMembrane.setEnabled(false);
            analyzeMembraneBtn.setEnabled(false);
            analyzeMembrane.setVisible(false);
            analyzeMembraneBtn.setVisible(false);
        }
		changeSizeBtn.setEnabled(b);
		refreshBtn.setEnabled(b);
		newDomainBtn.setEnabled(b);
		addMultilayerBtn.setEnabled(b);
		loadDBBtn.setEnabled(b);
		newDBBtn.setEnabled(b);
		editAttrsBtn.setEnabled(b);
		pdbSettingsBtn.setEnabled(b);
		databaseMenu.setEnabled(b);
     	viewMenu.setEnabled(b);
     	settingsMenu.setEnabled(b);
    	extrasMenu.setEnabled(b);
    	helpMenu.setEnabled(b);
    	activateQuickloadLinks(b);
    	exit.setEnabled(b);
    	// Removing before adding keeps each closer registered at most once, because removing a
    	// listener that is not registered has no effect. Two calls of setEnabled(true) therefore
    	// still leave a single standard closer.
    	if(b){
    		frame.removeWindowListener(windowCloserBusy);
    		frame.addWindowListener(windowCloserStandard);
    	}else{
    		frame.removeWindowListener(windowCloserStandard);
    		frame.addWindowListener(windowCloserBusy);
    	}
    	
	}

	/**
	 * Maximizes the view at the given index. The index is not range-checked here.
	 */
	public void maximizeView(int i) {
		viewmap.getView(i).maximize();
	}

	/**
	 * Restores a minimized or maximized view at the given index, with no range check.
	 */
	public void restoreView(int i) {
		viewmap.getView(i).restore();
	}

	/**
	 * Returns, whether a dark look and feel is set
	 * @return boolean
	 */
	public static boolean isDark() {
		// Compares the lowercased name of the installed look and feel with the substring. If no
		// look and feel is installed, the result is false.
		if (UIManager.getLookAndFeel() != null) {
			if (UIManager.getLookAndFeel().getName().toLowerCase().contains(
					"ravengraphite")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing when the system look and feel was requested. Otherwise it tries the Substance
	 * dark skin by class name. If that fails, for example because the class is not on the class
	 * path, it falls back to the system look and feel, and a second failure is ignored, leaving
	 * the current one in place.
	 */
	public static void setDarkLookAndFeel() {
		if (DataPool.useSystemLookandFeel) {
			return;
		}
		try {
			UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceRavenGraphiteLookAndFeel");
		} catch (Exception e) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e1) {}
		}
	}

	/**
	 * Same fallback chain as setDarkLookAndFeel, but with the Substance Nebula skin.
	 */
	public static void setBrightLookAndFeel() {
		if (DataPool.useSystemLookandFeel) {
			return;
		}
		try {
			UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceNebulaLookAndFeel");
		} catch (Exception e) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e1) {}
		}
	}

	/**
	 * Works only on the static analyze fields, so it needs a MainGui that has already run
	 * createToolbar and createMenuBar. Unlike the instance methods, it also makes the controls
	 * visible and enabled again once the APL@Voro link is non-empty.
	 */
	public static void setupAnalyzeMembraneButton() {
		if(DataPool.APLVoroSettings.aplVoroExecutionLink != null){
        	if(DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
        		analyzeMembrane.setEnabled(false);
                analyzeMembraneBtn.setEnabled(false);
                analyzeMembrane.setVisible(false);
                analyzeMembraneBtn.setVisible(false);
        	}else{
                analyzeMembrane.setEnabled(true);
                analyzeMembraneBtn.setEnabled(true);
                analyzeMembrane.setVisible(true);
                analyzeMembraneBtn.setVisible(true);
        	}	
        }else{
            analyzeMembrane.setEnabled(false);
            analyzeMembraneBtn.setEnabled(false);
            analyzeMembrane.setVisible(false);
            analyzeMembraneBtn.setVisible(false);
        } 
	}
	
	/**
	 * Reflects the last setEnabled call. It starts as true and is checked before a recent-file
	 * entry is opened.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
	
}
