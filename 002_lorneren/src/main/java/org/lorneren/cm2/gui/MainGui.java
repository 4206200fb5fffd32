/*
 * Builds and runs the main application window: a frame that holds an InfoNode docking root window
 * of registered views, a toolbar and a menu bar. User commands arrive at actionPerformed and
 * stateChanged and are mostly forwarded to a GuiListener. Theme, layout, lock, border and toolbar
 * choices are handled locally. Callers register views with addView and set the membrane view
 * listener before generateGui, which builds the toolbar, menus and frame in a fixed order and then
 * applies the settings stored in ConfigParser. When the window closes, the window geometry, theme,
 * toolbar position, lock state and quickload history go back to ConfigParser, and the docking
 * layout is serialized to the file given by setLayoutFile, which restoreLayout reads back.
 * setEnabled switches between a normal mode and a busy mode that disables most controls and swaps
 * the close handler.
 */
package org.lorneren.cm2.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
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
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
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
import net.infonode.docking.util.PropertiesUtil;
import net.infonode.docking.util.ViewMap;
import net.infonode.gui.shaped.border.ShapedBorder;
import net.infonode.tabbedpanel.titledtab.TitledTabBorderSizePolicy;
import net.infonode.util.Direction;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.TestArea;
import org.lorneren.cm2.gui.dialogs.AboutPane;
import org.lorneren.cm2.gui.dialogs.AlgorithmWizzard;
import org.lorneren.cm2.gui.dialogs.HelpDialog;
import org.lorneren.cm2.gui.dialogs.SetUpConnectionsDialog;
import org.lorneren.cm2.interfaces.GuiListener;
import org.lorneren.cm2.interfaces.MembraneViewListener;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;

/**
 * MainGui is the single ActionListener and ChangeListener for every toolbar button and menu item
 * it creates. actionPerformed therefore identifies a control by comparing the event source with
 * the stored fields. Most branches just forward to guiListener, while theme, layout, toolbar,
 * border and lock choices are handled inside this class.
 */
public class MainGui implements ActionListener, ChangeListener{
	/**
	 * Index in the File menu where quickload entries are inserted. Counting the items
	 * createMenuBar adds, separators included, positions 0 to 17 run from New Membrane Model to
	 * Refresh Geometry. An insert at 18 therefore lands directly below Refresh Geometry and above
	 * the two separators that precede Exit. Adding or removing a File menu item above that point
	 * shifts this number.
	 */
	private final int MENU_POSITION_TO_ADD_USED_FILES = 18;
	
	JFrame frame = new JFrame();
	/**
	 * Only one of these two listeners is registered on the frame at a time: buildMainFrame
	 * registers the standard one and setEnabled swaps them. Because the default close operation is
	 * DO_NOTHING_ON_CLOSE, closing the window does only what the registered listener does.
	 */
	private WindowAdapter windowCloserStandard, windowCloserBusy;
	
	private JMenuBar menuBar;	
	private JToolBar toolbar;
	
	private JMenuItem loadDB, newDB, openGlobal, newMembrane, saveMembraneAs, saveImageAs, quicksaveMembrane,
				loadMembrane, generateMembrane, previewMembrane, previewMembrane2, editAttrs, changeSize, exit, contentsMenuItem, aboutMenuItem, 
				showToolbar, showBordersAndTitles, lockgui, proxyItem, openExternal, j3dsettings, appearanceBrightItem, appearanceDarkItem, pluginManager, 
				pdbSettingsItem, refreshItem, testItem, newDomainItem, addMultilayerItem, restoreFromPDBItem, showAlgorithmProtocol;
	/**
	 * Mirrors whether borders and titles are shown, because the menu item is a plain JMenuItem
	 * with a check icon rather than a check box; actionPerformed toggles from this value and
	 * storeCurrentGuiSettings persists it.
	 */
	private boolean showBordersAndTitlesIsSelected = false;
	/**
	 * Static, like analyzeMembraneBtn below, so the static setupAnalyzeMembraneButton can reach
	 * it; both refer to the controls of the most recently built instance.
	 */
	private static JMenuItem analyzeMembrane;
	/**
	 * Toolbar buttons; most share their action with a menu item of similar name, and
	 * actionPerformed treats each such pair as one command.
	 */
	private JButton newMembraneBtn, saveMembraneAsBtn, quicksaveMembraneBtn, saveImageAsBtn, loadMembraneBtn, generateMembraneBtn, previewMembraneBtn, 
					previewMembraneBtn2, editAttrsBtn, changeSizeBtn, pdbSettingsBtn, loadDBBtn, newDBBtn, helpBtn, refreshBtn, newDomainBtn, addMultilayerBtn;
	private static JButton analyzeMembraneBtn;
	

	/**
	 * Top-level menus and submenus. setEnabled switches databaseMenu, viewMenu, settingsMenu,
	 * extrasMenu and helpMenu as whole menus but leaves fileMenu enabled.
	 */
	private JMenu viewMenu,	selectTheme, helpMenu, databaseMenu, fileMenu, layoutMenu, settingsMenu, extrasMenu, appearanceMenu;

	/**
	 * Accessors expose the stereo controls to the rest of the program, which can read and change
	 * them once createToolbar has built them.
	 */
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
	 * The stereo controls are created hidden in createToolbar, and the check box is also disabled
	 * there; other code enables and shows them through the getters.
	 */
	private JSlider stereoSlider;
	private JLabel stereoSliderPosition;
	private JCheckBox stereoEnable;
	

	private RootWindow rootWindow;
	/**
	 * A property layer of its own, placed between the root window's properties and the theme's.
	 * setTheme swaps this layer's super object, and lockGui and buildMainFrame set flags on the
	 * layer itself, so those flags keep their values across theme changes.
	 */
	private final RootWindowProperties rootwinprops = new RootWindowProperties();
	/**
	 * Built once by initilizeBorderlessLayout and added to or removed from the root window's
	 * properties as a super object by toggleAllTitlesAndBorders.
	 */
	private RootWindowProperties hideTabTitleStyleProperties;
	/**
	 * Views get consecutive ids from 0 in the order addView is called; the layouts in doLayout and
	 * several public methods use the fixed ids 0 to 4.
	 */
	private final ViewMap viewmap = new ViewMap();
	
	/**
	 * Order matters: createMenuBar adds one Select Theme item per entry in this order, and
	 * setTheme relies on item i matching THEMES[i] when it sets the check icons. Each name must
	 * also be one that createDWTheme recognizes.
	 */
	private final String [] THEMES = new String []{
			"Shaped Gradient",
			"Gradient",
			"Slim Flat",
			"Ice",
			"Classic",
		};

	/**
	 * Receives nearly all user commands; most dispatch branches check it for null, so actions
	 * taken without a listener are ignored.
	 */
	public GuiListener guiListener;
	/**
	 * Used without null checks by showBordersAndTitles and by the stereo popup, so it has to be
	 * set through addMembraneViewListener before generateGui runs arrangeGuiSettings.
	 */
	private MembraneViewListener membraneViewListener;
	private boolean isGuilocked = false;
	/**
	 * Persisted under the "currenttheme" key; setTheme updates it only when the name is
	 * recognized.
	 */
	private String currentTheme = THEMES[0];
	/**
	 * Set by setLayoutFile; restoreLayout reads it, and storeCurrentGuiSettings writes the
	 * serialized docking layout to it when the window closes.
	 */
	private File layoutFile;
	private String defaultTitle;
	/**
	 * False while the busy mode set by setEnabled(false) is active; quickload clicks are ignored
	 * then.
	 */
	private boolean enabled = true;

	/**
	 * The new view's id is the current view count, so the first registered view gets 0, the second
	 * 1, and so on. Registration order therefore decides which component ends up where in the
	 * layouts built by doLayout.
	 */
	public void addView(String name, JComponent compo){
		viewmap.addView(viewmap.getViewCount(), new View(name, null, compo));
	}
	
	public void addView(String name, ImageIcon icon, JComponent compo){
		viewmap.addView(viewmap.getViewCount(), new View(name, icon, compo));
	}
	
	/**
	 * The order of steps matters. createToolbar must run before createMenuBar, which sets a
	 * tooltip on addMultilayerBtn. buildMainFrame needs the finished menu bar, and
	 * arrangeGuiSettings needs the root window, the theme menu and the membrane view listener.
	 * arrangeGuiSettings can call toggleAllTitlesAndBorders, which reads view 1, so views should
	 * already be registered through addView.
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
	 * Reads the first value of "toolbar_Orientation". A missing key or any other exception puts
	 * the toolbar at the top, and so does an unrecognized value such as the "UNDEFINED" that
	 * storeCurrentGuiSettings can write. EAST and WEST also switch the toolbar to vertical
	 * orientation.
	 */
	private void insertToolbar(){
		String str;
		try{str = ConfigParser.getValue("toolbar_Orientation")[0];} catch (Exception e) {frame.getContentPane().add(toolbar, BorderLayout.NORTH);return;}
		if (str.equals("NORTH")){frame.getContentPane().add(toolbar, BorderLayout.NORTH);}
		else if (str.equals("SOUTH")){frame.getContentPane().add(toolbar, BorderLayout.SOUTH);}
		else if (str.equals("EAST")){toolbar.setOrientation(JToolBar.VERTICAL);frame.getContentPane().add(toolbar, BorderLayout.EAST);}
		else if (str.equals("WEST")){toolbar.setOrientation(JToolBar.VERTICAL);frame.getContentPane().add(toolbar, BorderLayout.WEST);}
		else{frame.getContentPane().add(toolbar, BorderLayout.NORTH);};
	}
	
	/**
	 * Ids at or past the view count are ignored instead of being looked up.
	 */
	public void focusView(int index){
		if (viewmap.getViewCount() <= index){ return;}
		viewmap.getView(index).restoreFocus();
	}
	
	/**
	 * Wires up the frame: close handling, the docking root window built from the registered views,
	 * the starting theme, the menu bar, and the borderless property set that
	 * toggleAllTitlesAndBorders uses later.
	 */
	private void buildMainFrame(){	
		// Closing is left entirely to the window listeners, so windowCloserStandard can save
		// settings first and windowCloserBusy can ask before exiting.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		windowCloserStandard = new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		    	// Settings are written before the listener exits the application, so the stored
		    	// window geometry and layout match the frame as it is still shown.
		    	storeCurrentGuiSettings();
		    	if (guiListener != null) {
		    		guiListener.exitApplication();
		    	}
		    }
		};
		
		// used while an algorithm runs: asks before exiting and discards all changes
		windowCloserBusy = new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		    	int val = JOptionPane.showOptionDialog(frame, 
		    			"CmME is busy!\nAn algorithm is running or a molecule is aligned!\nIf you exit now, ALL changes will be lost!\nAre you sure you want to exit anyway?", 
		    			"CmME is busy!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
		    			null,
		    			new String[]{"Yes, exit CmME", "No, continue the work"},
		    			null);
		    	// showOptionDialog returns the index of the chosen option, so 0 is the first
		    	// button. Choosing the second button, or closing the dialog (which returns -1),
		    	// leaves the application running. This exit path skips storeCurrentGuiSettings.
		    	if (val == 0){
		    		System.exit(0);
		    	}
		    }
		};

		frame.addWindowListener(windowCloserStandard);
		frame.setIconImage(Cm2_IconDepot.getSpecifiedIcon("Cm2_Icon").getImage());

		// Views that belong to the view map are written and restored through it. Any other view
		// goes through this serializer, which writes nothing and restores none, so a stored layout
		// can only bring back views registered with addView.
		MixedViewHandler handler = new MixedViewHandler(viewmap, new ViewSerializer(){
			public View readView(ObjectInputStream in) throws IOException{
				return null;
			}
			
			public void writeView(View view, ObjectOutputStream out) throws IOException{
				
			}
		});

		// The views in viewmap become available to the root window here; their arrangement is set
		// later by restoreLayout or doLayout.
		rootWindow = DockingUtil.createRootWindow(viewmap, handler, true);

		// Shaped Gradient, the theme named by THEMES[0], is installed as the starting theme;
		// arrangeGuiSettings later replaces it through setTheme with the stored theme.
		rootwinprops.addSuperObject(new ShapedGradientDockingTheme().getRootWindowProperties());		
		// Links rootwinprops into the root window's property chain, so later changes made on
		// rootwinprops (theme, lock flags, close flag) take effect on the live window.
		rootWindow.getRootWindowProperties().addSuperObject(rootwinprops);

		// Views cannot be closed by the user, which keeps every id used by doLayout and focusView
		// present in the window tree.
		rootwinprops.getDockingWindowProperties().setCloseEnabled(false);
		// Enables the window bar along the bottom edge of the root window.
		rootWindow.getWindowBar(Direction.DOWN).setEnabled(true);
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(rootWindow, BorderLayout.CENTER);
		// Must run here because arrangeGuiSettings can reach toggleAllTitlesAndBorders, which adds
		// hideTabTitleStyleProperties and would otherwise receive null.
		initilizeBorderlessLayout();
	}
	
	/**
	 * Builds the toolbar and then wires icons, listeners and tooltips. The buttons are created
	 * first because createMenuBar and enableMembraneButtons refer to them.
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

		// The stereo check box starts disabled, unchecked and hidden; it only matters where it is
		// added to the toolbar below.
		stereoEnable = new JCheckBox("Stereo");
		stereoEnable.setEnabled(false);
		stereoEnable.setSelected(false);
		stereoEnable.setVisible(false);
		stereoEnable.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				
				
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// Runs on every click, left or right, before the popup logic, so the listener sees
				// the selection state the click left behind.
				guiListener.userChangedStereoEnable(stereoEnable.isSelected());
				// a single right click opens the stereo mode popup
				if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
					
					// Stereo is switched off before the popup opens. Choosing any entry below
					// turns it back on with the chosen setting, and dismissing the popup leaves it
					// off.
					if(stereoEnable.isSelected()){
						stereoEnable.setSelected(false);
						membraneViewListener.validateStereoMode(stereoEnable.isSelected());
					}
					// A new popup is built on each right click, so its labels reflect the modes
					// membraneViewListener reports at that moment.
					JPopupMenu menu = new JPopupMenu();
					
					JMenu select3DModeMenu = new JMenu("3D Stereo Modes");
					// The entry that matches the currently reported mode is wrapped in square
					// brackets as a marker. Every entry sets its mode, checks the box and then
					// calls validateStereoMode with the box's new state.
					select3DModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_LEFT ? "[Over-Under (Top: Left)]" : "Over-Under (Top: Left)")) {
						private static final long serialVersionUID = 5695992038250333959L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_LEFT);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					select3DModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_RIGHT ? "[Over-Under (Top: Right)]" : "Over-Under (Top: Right)")) {
						private static final long serialVersionUID = -9009447816939075517L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_RIGHT);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					select3DModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_LEFT ? "[Side-by-Side (Left: Left)]" : "Side-by-Side (Left: Left)")) {
						private static final long serialVersionUID = 1765580847696298180L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_LEFT);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					select3DModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_RIGHT ? "[Side-by-Side (Left: Right)]" : "Side-by-Side (Left: Right)")) {
						private static final long serialVersionUID = -7180474433811527676L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_RIGHT);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					menu.add(select3DModeMenu);
					
					// The scaling and auto-focus submenus follow the same pattern as the mode
					// submenu: the current value is bracketed, and a choice sets the value,
					// selects the box and validates.
					JMenu select3DScalingModeMenu = new JMenu("3D Stereo Scaling Modes");
					select3DScalingModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewScalingMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__NORMAL ? "[Normal Scaling]" : "Normal Scaling")) {
						private static final long serialVersionUID = 7721755229291842324L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewScalingMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__NORMAL);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					select3DScalingModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewScalingMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__DOUBLE ? "[Double Scaling]" : "Double Scaling")) {
						private static final long serialVersionUID = 7966112838755270918L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewScalingMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__DOUBLE);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					menu.add(select3DScalingModeMenu);
					
					JMenu select3DAutoFocusModeMenu = new JMenu("3D Stereo Auto Focus Modes");
					select3DAutoFocusModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewAutoFocusMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_AUTOFOCUS__FIX ? "[Fix Focus]" : "Fix Focus")) {
						private static final long serialVersionUID = 8125759614796087936L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewAutoFocusMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_AUTOFOCUS__FIX);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					select3DAutoFocusModeMenu.add(new AbstractAction((membraneViewListener.getStereoViewAutoFocusMode() == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_AUTOFOCUS__AUTO ? "[Auto Focus]" : "Auto Focus")) {
						private static final long serialVersionUID = 6436006372106316143L;

						@Override
						public void actionPerformed(ActionEvent e) {
							membraneViewListener.setStereoViewAutoFocusMode(CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_AUTOFOCUS__AUTO);
							stereoEnable.setSelected(true);
							membraneViewListener.validateStereoMode(stereoEnable.isSelected());
						}
					});
					menu.add(select3DAutoFocusModeMenu);
					
					
					
					// The popup is placed at the click point, relative to the check box.
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		
		// The range is 0 to 50, starting at 5; with a major tick spacing of 30, ticks are painted
		// only at 0 and 30.
		stereoSlider = new JSlider(0, 50, 5);
		stereoSlider.setPaintTicks(true);
		stereoSlider.setMajorTickSpacing(30);
		
		stereoSliderPosition = new JLabel();
		// The starting text is the literal 0.005 formatted with three decimals; the decimal
		// separator follows the default locale.
		stereoSliderPosition.setText(String.format("%.3f", 0.005));
		
		

		stereoSlider.setVisible(false);
		stereoSliderPosition.setVisible(false);
		
		
		// Separators given a Dimension add fixed gaps of that width, while the argument-less
		// separators add the look and feel's separator line between groups of buttons.
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(newMembraneBtn);
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(loadMembraneBtn);
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(saveMembraneAsBtn);
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(quicksaveMembraneBtn);
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(saveImageAsBtn);
		toolbar.addSeparator(new Dimension(10,0));
		toolbar.add(refreshBtn);
		toolbar.addSeparator(new Dimension(15,0));
		
		toolbar.addSeparator();
		toolbar.addSeparator(new Dimension(15,0));
		toolbar.add(newDBBtn);
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(loadDBBtn);
		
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
		
		toolbar.addSeparator(new Dimension(25,0));
		toolbar.add(previewMembraneBtn);
		toolbar.addSeparator(new Dimension(5,0));
		toolbar.add(previewMembraneBtn2);
		toolbar.addSeparator(new Dimension(8,0));
		toolbar.add(analyzeMembraneBtn);
		
		
		toolbar.addSeparator(new Dimension(20,0));
		toolbar.add(generateMembraneBtn);
		
		toolbar.addSeparator(new Dimension(15,0));
		toolbar.addSeparator();

		// The three stereo controls are added only when the os.name property does not contain "Mac
		// OS X"; on such systems they exist but are never placed in the toolbar.
		if(!System.getProperty("os.name").toString().contains("Mac OS X")){
			toolbar.add(stereoEnable);
			toolbar.add(stereoSlider);
			toolbar.add(stereoSliderPosition);
		}

		// The empty JPanel takes up the remaining space, pushing the help button to the far end of
		// the toolbar.
		toolbar.add(new JPanel());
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
		
		
		
		// Every toolbar button reports to actionPerformed on this instance. The stereo check box
		// is registered too, and the slider reports through stateChanged instead.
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
		
		// Tooltip indexes refer to the table in getTooltip. Menu items for the same action use the
		// same index, so a button and its menu item show the same text.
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
	 * Builds the menus. Theme and layout entries are not stored in fields; they carry a component
	 * name, "theme" or "layout", that actionPerformed uses to recognize them, and their text is
	 * passed on as the theme or layout key.
	 */
	private void createMenuBar(){
		menuBar = new JMenuBar();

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
		
		
		// Menu items reuse the tooltip indexes of the matching toolbar buttons.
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
		testItem.setToolTipText("<html>Executes the code in the test class. This button is<br>only available when the test class is active</html>");
		showAlgorithmProtocol.setToolTipText(getTooltip(29));
		addMultilayerItem.setToolTipText("Add a secondary bilayer to the model");
		addMultilayerBtn.setToolTipText("Add a secondary bilayer to the model");
		restoreFromPDBItem.setToolTipText("Restore a membrane model from an already generated pdb file");
		
		generateMembrane = new JMenuItem("Generate the PDB File As...");
		generateMembrane.setToolTipText(getTooltip(6));
		
		exit = new JMenuItem("Exit");
		exit.setToolTipText(getTooltip(9));

		// The number and order of the items added to fileMenu up to refreshItem determine
		// MENU_POSITION_TO_ADD_USED_FILES.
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
		
		// Quickload entries are inserted between refreshItem and this separator.
		fileMenu.addSeparator();

		fileMenu.addSeparator();
		fileMenu.add(exit);
		
		// The menu bar ends up ordered File, Database, Gui, Settings, Extras, Help.
		menuBar.add(fileMenu);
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
		viewMenu = new JMenu("Gui");

		selectTheme = new JMenu("Select Theme");
		layoutMenu = new JMenu("Restore Layout");
		// The item texts double as keys for doLayout. "Cm2.1 Classic" and "Widescreen" select
		// their own layouts, and any other text, including this first entry, selects the default
		// layout.
		layoutMenu.add(new JMenuItem("Modern (default)"));
		layoutMenu.add(new JMenuItem("Widescreen"));
		layoutMenu.add(new JMenuItem("Cm2.1 Classic"));

		showToolbar = new JMenuItem("Show Toolbar");
		showToolbar.setToolTipText(getTooltip(10));
		showBordersAndTitles = new JMenuItem("Show Borders");
		showBordersAndTitles.setToolTipText(getTooltip(32));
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
		viewMenu.add(showBordersAndTitles);
		viewMenu.add(lockgui);
		
		
		menuBar.add(viewMenu);
		settingsMenu = new JMenu("Settings");
		menuBar.add(settingsMenu);
		
		proxyItem = new JMenuItem("Connection");
		settingsMenu.add(proxyItem);
		
		extrasMenu = new JMenu("Extras");

		openExternal = new JMenuItem("Open External");
		j3dsettings = new JMenuItem("3D Settings");
		
		settingsMenu.add(j3dsettings);
		extrasMenu.add(showAlgorithmProtocol);
		extrasMenu.add(openExternal);
		
		// The test class entry is left out of the menu when amIRunningOnWebstart returns true, but
		// the item is still created and still wired below.
		if(!Cm2_Toolkit.amIRunningOnWebstart()){
			extrasMenu.add(testItem);
		}
		menuBar.add(extrasMenu);
		
		openExternal.addActionListener(this);
		testItem.addActionListener(this);
		
		openExternal.setToolTipText("Open any Pdb file on your disc using the Molecule View");
		
		j3dsettings.addActionListener(this);
		
		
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
		
		
		

		helpMenu = new JMenu("Help");
		contentsMenuItem = new JMenuItem("Contents");
		contentsMenuItem.setFont(contentsMenuItem.getFont().deriveFont(Font.BOLD, contentsMenuItem.getFont().getSize()));
		aboutMenuItem = new JMenuItem("About Cm2");
		contentsMenuItem.setToolTipText(getTooltip(7));
		aboutMenuItem.setToolTipText(getTooltip(16));
		helpMenu.add(contentsMenuItem);
		helpMenu.add(aboutMenuItem);
		menuBar.add(helpMenu);
		
		// Items are added in THEMES order, which setTheme relies on when it treats item i as
		// THEMES[i].
		for (int i = 0 ; i < THEMES.length ; i ++) {
			JMenuItem item = new JMenuItem(THEMES[i]);
			item.addActionListener(this);
			item.setName("theme");
			item.setToolTipText(getTooltip(12));
			selectTheme.add(item);
		}
		

		
		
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
		showBordersAndTitles.addActionListener(this);
		lockgui.addActionListener(this);
		proxyItem.addActionListener(this);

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
		
		// Installs the keyboard shortcuts; setEnabled later removes most of them during busy mode
		// and reinstalls them afterwards.
		activateAccelerators(true);
		
		// The layout items get their "layout" name here, which is how actionPerformed tells them
		// apart from other menu items.
		for (int i = 0; i < layoutMenu.getItemCount(); i++) {
			layoutMenu.getItem(i).setName("layout");
			layoutMenu.getItem(i).addActionListener(this);
			layoutMenu.getItem(i).setToolTipText(getTooltip(14));
		}
	}

	/**
	 * true assigns the shortcuts, and false clears the ones listed in the else branch. F11 on the
	 * first layout entry restores the default layout after a confirmation, and F12 toggles the
	 * lock.
	 */
	private void activateAccelerators(boolean set){
		if (set){
			saveMembraneAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
			saveImageAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK));
			loadMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));
			restoreFromPDBItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
			newMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
			quicksaveMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));

			generateMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK));
			analyzeMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK));
			exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
			editAttrs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
			refreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK));
			previewMembrane.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
			// The database entries use Shift with N and L, while the membrane entries use Ctrl
			// with the same letters.
			newDB.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.SHIFT_MASK));
			loadDB.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.SHIFT_MASK));
			changeSize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
			contentsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			openGlobal.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			j3dsettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
			pdbSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
			openExternal.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
			newDomainItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK));
			addMultilayerItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK));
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
	 * Applies the persisted settings once the frame is built: window geometry, theme, toolbar
	 * visibility, borders, lock, quickload history and editor appearance. It then disables the
	 * membrane and save controls. Each setting falls back to a default when its entry is missing
	 * or unreadable.
	 */
	private void arrangeGuiSettings(){
		// restore the last window geometry only if the screen size is unchanged
		try{
			// Both screen dimensions are compared, so a change in either the width or the height
			// discards the stored geometry.
			if (Integer.parseInt(ConfigParser.getValue("last_screenSize")[0])==((int)frame.getToolkit().getScreenSize().width)
					&& Integer.parseInt(ConfigParser.getValue("last_screenSize")[1])==((int)frame.getToolkit().getScreenSize().height)){
				int x = Integer.parseInt(ConfigParser.getValue("last_windowLocation")[0]);
				int y = Integer.parseInt(ConfigParser.getValue("last_windowLocation")[1]);
				// A stored location beyond the screen's width or height throws into the fallback
				// below.
				if (x > (frame.getToolkit().getScreenSize().width) || y > (frame.getToolkit().getScreenSize().height)) throw new Exception();
				frame.setLocation(x, y);
				x = Integer.parseInt(ConfigParser.getValue("last_windowSize")[0]);
				y = Integer.parseInt(ConfigParser.getValue("last_windowSize")[1]);
				// The stored size is the root window's size, the same quantity
				// storeCurrentGuiSettings writes, so it is applied to rootWindow rather than to
				// the frame. A zero or oversized value goes to the fallback.
				if (x > (frame.getToolkit().getScreenSize().width) || y > (frame.getToolkit().getScreenSize().height) || x==0 || y==0) throw new Exception();
				rootWindow.setPreferredSize(new Dimension(x,y));
			}else{
				throw new Exception();
			}}catch (Exception e){
				Dimension screensize = frame.getToolkit().getScreenSize();
				Dimension prefSize = new Dimension((int)(screensize.width*1.0), (int)(screensize.height*1.0));
				prefSize.height = prefSize.height - screensize.height/35;
				frame.setPreferredSize(prefSize);
				frame.setLocation( (screensize.width - prefSize.width) / 2 , 0);
			}

		try{
			// An unknown stored name raises no exception here; setTheme just ignores it, and the
			// starting theme stays.
			setTheme(ConfigParser.getValue("currenttheme")[0]);
		}catch(Exception e){
			setTheme(THEMES[0]);
		}
		
		try{
			showToolbar(Boolean.parseBoolean(ConfigParser.getValue("showToolbar")[0])); 
		}catch(Exception e){
			showToolbar(true);
		}
		// A missing entry shows borders and titles, so the borderless properties are not applied
		// by default.
		try{
			showBordersAndTitles(Boolean.parseBoolean(ConfigParser.getValue("showBordersAndTitles")[0]));
		}catch(Exception e){
			showBordersAndTitles(true);
		}
		try{
			lockGui(Boolean.parseBoolean(ConfigParser.getValue("lockGui")[0]));
		}catch(Exception e){
			lockGui(false);
		}
		
		// A missing "Last_Used_Projects" entry yields an empty history instead of an error.
		String [] lastones;
		try{
			lastones = ConfigParser.getValue("Last_Used_Projects");
		}catch(Exception e){
			lastones = new String[0];
		}
		// Entries are added from the fourth down to the first because each addQuickloadLink
		// inserts at the top of the quickload block. For stored order a, b, c this adds c, then b
		// above it, then a above both, so the menu again reads a, b, c. Files that no longer exist
		// are skipped.
		for (int i = Math.min(lastones.length, 4) - 1 ; i >= 0 ; i --){
			if (new File(lastones[i]).exists() && i < 4){ addQuickloadLink(new File(lastones[i]));}
		}
		
		
		// Sets the check icons from the current appearance flag without notifying guiListener.
		setEditorAppearanceCheckHooks(DataPool.J3DSettings.bright_appearance);
		
		
		// The membrane and save controls start disabled. With false, enableMembraneButtons also
		// hides the analyze entries when no execution link is configured.
		enableMembraneButtons(false);
		enableSaveButtons(false);
	}
	
	/**
	 * Puts the check-on icon on the active appearance item and the check-off icon on the other.
	 */
	private void setEditorAppearanceCheckHooks(boolean bright_appearance){
		if (bright_appearance){
			appearanceDarkItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
			appearanceBrightItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
		}else{
			appearanceDarkItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
			appearanceBrightItem.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
		}
	}
	
	/**
	 * Any failure while reading layoutFile, including a missing, null or unreadable file, falls
	 * back to the default layout without a confirmation dialog and then focuses view 1.
	 */
	public void restoreLayout(){
		try{
			doLayout(layoutFile);
		} catch (Throwable e){
			doLayout("", false);
			focusView(1);
		}
	}
	
	/**
	 * Writes the GUI state back into ConfigParser, deleting each key's old values first because
	 * addValue appends. Two-value keys get width then height (or x then y), matching the [0] and
	 * [1] reads in arrangeGuiSettings. The docking layout is then serialized to layoutFile.
	 */
	private void storeCurrentGuiSettings(){
		ConfigParser.deleteAllAt("showToolbar");
		ConfigParser.addValue("showToolbar", ""+toolbar.isVisible());
		
		// The orientation is updated only while the toolbar is visible, so a hidden toolbar keeps
		// its last stored position.
		if(toolbar.isVisible()) {
			ConfigParser.deleteAllAt("toolbar_Orientation");
			String tborient = "UNDEFINED";
			Container cp = frame.getContentPane();
			// With more than one component in the content pane, the toolbar sits at the top-left
			// corner only when docked north or west, and its orientation then tells which of the
			// two. A single component, for example while the toolbar floats in its own window,
			// gives UNDEFINED, which insertToolbar reads as north.
			if(cp.getComponentCount() > 1){
				if(cp.getComponentAt(0, 0) == toolbar) {
					if (toolbar.getOrientation() == JToolBar.HORIZONTAL){
						tborient = "NORTH";
					}else{
						tborient = "WEST";
					}
				}else {
					if (toolbar.getOrientation() == JToolBar.HORIZONTAL){
						tborient = "SOUTH";
					}else{
						tborient = "EAST";
					}
				}
			}else {
				tborient = "UNDEFINED";
			}

			ConfigParser.addValue("toolbar_Orientation", tborient);
		}
		
		ConfigParser.deleteAllAt("showBordersAndTitles");
		ConfigParser.addValue("showBordersAndTitles", ""+showBordersAndTitlesIsSelected);
		ConfigParser.deleteAllAt("lockGui");
		ConfigParser.addValue("lockGui", ""+isGuilocked);
		ConfigParser.deleteAllAt("currenttheme");
		ConfigParser.addValue("currenttheme", currentTheme);
		ConfigParser.deleteAllAt("last_screenSize");
		ConfigParser.deleteAllAt("last_windowSize");
		ConfigParser.deleteAllAt("last_windowLocation");
		ConfigParser.addValue("last_screenSize", ""+frame.getToolkit().getScreenSize().width);
		ConfigParser.addValue("last_screenSize", ""+frame.getToolkit().getScreenSize().height);
		ConfigParser.addValue("last_windowSize", ""+rootWindow.getWidth());
		ConfigParser.addValue("last_windowSize", ""+rootWindow.getHeight());
		ConfigParser.addValue("last_windowLocation", ""+frame.getLocation().x);
		ConfigParser.addValue("last_windowLocation", ""+frame.getLocation().y);
		ConfigParser.deleteAllAt("Last_Used_Projects");
		// The history is taken from the current quickload menu order, top entry first, so the most
		// recent entry is stored first.
		File[] lastones = getQuickLoadHistory();
		for (int i = 0 ; i < lastones.length ; i ++){
			ConfigParser.addValue("Last_Used_Projects", lastones[i].toString());
		}
		
		// Missing parent directories are created. If that fails, the IOException goes to the catch
		// below and the layout is not saved.
		try{
			if(!layoutFile.exists()){
				File tmp = new File(layoutFile.getParent());
				if (!tmp.isDirectory()){
					if (tmp.mkdirs() == false){
						throw new IOException();
					}
				}
			}
			// The layout is serialized into memory first, so the file is opened only after
			// serialization has succeeded.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			rootWindow.write(out, true);
			out.close();

			FileOutputStream fos = new FileOutputStream(layoutFile);
			fos.write(bos.toByteArray());
			fos.close();
		} catch (Exception e) {
			System.err.println("Error while saving the Gui's Layout!");
		}
		

	}


	
	/**
	 * A name that createDWTheme does not know leaves everything unchanged, including the check
	 * icons and currentTheme.
	 */
	private void setTheme(String name){
		DockingWindowsTheme dwt = createDWTheme(name);
		if(dwt != null){
			// The previous theme layer is removed before the new one is added, so one theme feeds
			// rootwinprops at a time.
			rootwinprops.removeSuperObject();
			rootwinprops.addSuperObject(dwt.getRootWindowProperties());
		
			for (int i = 0 ; i< THEMES.length ; i++){
				if(THEMES[i].equals(name)){
					selectTheme.getItem(i).setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
				}else selectTheme.getItem(i).setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
			}
			
			// currentTheme is recorded only after a successful switch, so storeCurrentGuiSettings
			// always persists a recognized name.
			currentTheme = name;
		}
	}
	/**
	 * Maps a THEMES name to a new theme instance; any other string gives null.
	 */
	private DockingWindowsTheme createDWTheme(String name){
		if (name.equals("Slim Flat"))  return new SlimFlatDockingTheme();
		if (name.equals("Gradient"))   return new GradientDockingTheme();
		if (name.equals("Shaped Gradient"))  return new ShapedGradientDockingTheme();
		if (name.equals("Ice"))   	   return new SoftBlueIceDockingTheme();
		if (name.equals("Classic"))	   return new ClassicDockingTheme();
		return null;
	}
	
	/**
	 * The lock state lives on rootwinprops, so it applies to every view. Closing is already
	 * disabled in buildMainFrame and is not touched here.
	 */
	private void lockGui(boolean bool){
		isGuilocked = bool;
		// Each flag is the inverse of the lock, so unlocking re-enables drag, minimize, restore,
		// maximize, undock and dock together.
		rootwinprops.getDockingWindowProperties().setDragEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setMinimizeEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setRestoreEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setMaximizeEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setUndockEnabled(!bool);
		rootwinprops.getDockingWindowProperties().setDockEnabled(!bool);
		if(isGuilocked) 
			lockgui.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
		else 
			lockgui.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off")); 
	}
	
	/**
	 * Also called from outside this class; the menu check icon follows the argument.
	 */
	public void showToolbar(boolean bool){
		toolbar.setVisible(bool); 
		if(bool) 
			showToolbar.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
		else showToolbar.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
	}

	/**
	 * When borders are shown, the membrane view's toolbars are made non-floatable; when they are
	 * hidden, the toolbars are made floatable.
	 */
	public void showBordersAndTitles(boolean bool){
        toggleAllTitlesAndBorders(bool);
        showBordersAndTitlesIsSelected = bool;
		if(bool) 
			showBordersAndTitles.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_On"));
		else showBordersAndTitles.setIcon(Cm2_IconDepot.getSpecifiedIcon("Check_Off"));
		
		membraneViewListener.makeToolbarsFloatable(!bool);
	}
	
	/**
	 * Throws on a missing or unreadable file and on bad stream content; restoreLayout catches
	 * this.
	 */
	private void doLayout(File layoutfile) throws IOException{
			FileInputStream fis = new FileInputStream(layoutfile);
			// The buffer size comes from the file length read before the loop, so only that many
			// bytes are read even if the file grows in the meantime.
			byte[] bytes = new byte[(int)layoutfile.length()];
			
			// read until the buffer is full or the stream ends
			int numRead = 0;
			for (int offset = 0; offset < bytes.length && ((numRead = fis.read(bytes,offset,bytes.length-offset)) >= 0); offset += numRead);			
			fis.close();

			// Deserialization rebuilds the window tree from the stored view ids, so the views must
			// already be in viewmap under the same ids.
			rootWindow.read(new ObjectInputStream(new ByteArrayInputStream(bytes)));
	}
	
	/**
	 * theme carries the text of the chosen layout item. askAgain set to true shows a yes/no dialog
	 * first, while false applies the layout at once.
	 */
	private void doLayout(String theme, boolean askAgain){
		int val;

		// All three branches repeat the same confirmation step; only the window tree they install
		// differs.
		if(theme.equals("Cm2.1 Classic")){

			if(askAgain){
				val = JOptionPane.showConfirmDialog(frame,
						"Do you really want to discard your current view setting?",
						"Reset Layout?",
						JOptionPane.YES_NO_OPTION);
			}else{
				val = JOptionPane.YES_OPTION;
			}

			// Answering no, or closing the dialog, keeps the current layout.
			if(val == JOptionPane.YES_OPTION){
				// Classic layout: view 0 gets about 22.6% on one side of the split, views 1 to 4
				// share the rest as tabs of a TabWindow, and view 1 is focused.
				rootWindow.setWindow(new SplitWindow(true, 0.2262324F,
						viewmap.getView(0), new TabWindow(new DockingWindow [] {viewmap.getView(1),	 	 
							viewmap.getView(2), viewmap.getView(3),	viewmap.getView(4)})));
				viewmap.getView(1).restoreFocus();
			}


		}else if(theme.equals("Widescreen")){
			
			if(askAgain){
				val = JOptionPane.showConfirmDialog(frame,
						"Do you really want to discard your current view setting?",
						"Reset Layout?",
						JOptionPane.YES_NO_OPTION);
			}else{
				val = JOptionPane.YES_OPTION;
			}

			if(val == JOptionPane.YES_OPTION){
				// Widescreen layout: the outer split gives 0.667 to the pair of views 0 and 2,
				// with view 0 taking about 16% of that pair. The remaining third is split 0.444
				// between the pair of views 4 and 3 and view 1 alone. No view is focused
				// afterwards.
				rootWindow.setWindow(
						new SplitWindow(true, 
								0.667364F,
								new SplitWindow(true, 
										0.1595912F,
										viewmap.getView(0),
										viewmap.getView(2)),
										new SplitWindow(false, 0.44386694F, 
												new SplitWindow(true, 
														0.49525318F, 
														viewmap.getView(4), 
														viewmap.getView(3)),
														viewmap.getView(1))));
			}

		}else{
			if(askAgain){
				val = JOptionPane.showConfirmDialog(frame,
						"Do you really want to discard your current view setting?",
						"Reset Layout?",
						JOptionPane.YES_NO_OPTION);
			}else{
				val = JOptionPane.YES_OPTION;
			}

			if(val == JOptionPane.YES_OPTION){
				// Default layout: the outer split gives 78% to the first group and 22% to view 1.
				// Inside the first group, 80% goes to views 0 and 2, and 20% goes to views 3 and
				// 4, divided 45/55. View 0 thus gets 0.78 × 0.8 × 0.2, about 12.5% of the area,
				// next to view 2, which sits alone as a tab.
				rootWindow.setWindow(new SplitWindow(false, 0.78F,
						new SplitWindow(true, 0.8F,
								new SplitWindow(true, 0.2F,
										viewmap.getView(0),
										new TabWindow(new DockingWindow [] {viewmap.getView(2)})),
										new SplitWindow(false, 0.45F,
												viewmap.getView(3),
												viewmap.getView(4))),
												viewmap.getView(1)));
				// Focus is requested for view 2 and then for view 3, so view 3's request is the
				// last one made.
				viewmap.getView(2).restoreFocus();
				viewmap.getView(3).restoreFocus();
			}

		}
	}
	
	/**
	 * Only stores the reference; nothing is read or written until restoreLayout runs or the window
	 * closes.
	 */
	public void setLayoutFile(File file) {
		layoutFile = file;
	}
	
	/**
	 * false leaves the image-save entries as they are; only true enables them.
	 */
	public void enableSaveButtons(boolean bool){
		saveMembraneAs.setEnabled(bool);
		if (bool) {saveImageAs.setEnabled(bool);}
		saveMembraneAsBtn.setEnabled(bool);
		if (bool) {saveImageAsBtn.setEnabled(bool);}
		quicksaveMembrane.setEnabled(bool);
		quicksaveMembraneBtn.setEnabled(bool);
	}

	/**
	 * Toggles the model-related controls. The analyze entries follow bool only when DataPool holds
	 * a non-empty execution link. With a null or empty link they are disabled and hidden, and only
	 * setupAnalyzeMembraneButton shows them again.
	 */
	public void enableMembraneButtons(boolean bool){		
		generateMembrane.setEnabled(bool); 
		generateMembraneBtn.setEnabled(bool);
		editAttrsBtn.setEnabled(bool);
		changeSize.setEnabled(bool);
		loadDBBtn.setEnabled(bool);
		newDBBtn.setEnabled(bool);
		previewMembraneBtn.setEnabled(bool);
		previewMembraneBtn2.setEnabled(bool);
		
		// Null and empty links are handled alike: both the analyze menu item and the analyze
		// button are disabled and hidden.
		if (DataPool.APLVoroSettings.aplVoroExecutionLink != null){
			if (!DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
				analyzeMembrane.setEnabled(bool);
				analyzeMembraneBtn.setEnabled(bool);
			}else{
				analyzeMembrane.setEnabled(false);
				analyzeMembraneBtn.setEnabled(false);
				
				analyzeMembrane.setVisible(false);
				analyzeMembraneBtn.setVisible(false);
			}
		}else{
			analyzeMembrane.setEnabled(false);
			analyzeMembraneBtn.setEnabled(false);
			
			analyzeMembrane.setVisible(false);
			analyzeMembraneBtn.setVisible(false);
		}
		editAttrs.setEnabled(bool);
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
	 * Replaces any earlier listener; only one is kept.
	 */
	public void addGuiListener(GuiListener listener){
		guiListener = listener;
	}
	public void addMembraneViewListener(MembraneViewListener listener){
		membraneViewListener = listener;
	}
	
	
	
	/**
	 * Returns the text at index which from a fixed table of 33 entries; any value below 0 or above
	 * 32 returns "NO TOOLTIP FOUND!". For example, getTooltip(17) gives the quicksave text used by
	 * both quicksave controls. The table is rebuilt on every call.
	 */
	public String getTooltip(int which){
		String[] tooltips = {"Create a new Membrane", "Open an existing Membrane...", "Save the current Membrane as...", "Create a new Database",
				"Open a Database...", "@deprecated: Save the current Database as...", "Generates a PDB-File of the current Membrane", "Open the Help Contents", "Toolbar",
				"Exit the Application", "Toggles the Toolbar On/Off", "Freezes the Window Layout, so that it cannot be adjusted accidently", "Select a Docking Window Theme",
				"@deprecated: Toggle a View On/Off", "Restore to a predefined Layout", "Show an Introduction", "Show the Credits and some Facts",
				"Quicksave the current Membrane", "Preview the current Membrane in Jmol", "PDB Attributes", "Add or change a MembranePackingAlgorithm Plug-In", 
				"Change the Size of the current Membrane", "Set up some parameters concerning the pdb Format", "Reload all 3D Objects in the Membrane", 
				"Define a new Microdomain", "Toggle the Stereo Mode On/Off", "Toggle the FullScreen Mode On/Off", "Change the Eye Distance for the Stereo Mode",
				"Preview the current Membrane's textual contents", "Show the Algorithm Protocol", "Make a Screenshot of the current screen and save is as a JPG file",
				"Analyze the current Membrane in APL@Voro", "Show Borders and Titles (deactivate this in StereoView mode)"};

		if (which < 0 || which >= tooltips.length) return "NO TOOLTIP FOUND!";
		return tooltips[which];
	}
	
	
	/**
	 * Dispatches by event source. The exit, quickload and named-item checks are independent ifs,
	 * so an event that matches one of them still continues into the else-if chain afterwards;
	 * within that chain, a source matches at most one branch.
	 */
	@Override
	public void actionPerformed(final ActionEvent event) {
		if (event.getSource() == exit){
			// Same order as windowCloserStandard: settings are saved first, then the exit is
			// requested.
			storeCurrentGuiSettings();
			if(guiListener != null) guiListener.exitApplication();
		}
		// Quickload items are MyMenuItem instances rather than fields, so they are recognized by
		// their type.
		if (event.getSource() instanceof MyMenuItem){
			if (guiListener != null){
				File file = ((MyMenuItem)event.getSource()).getFile();
				// Quickload clicks are dropped while setEnabled(false) is in effect, on top of
				// those items being disabled.
				if (isEnabled()){
					guiListener.userChoseQuickLoadMembrane(file);
				}
			}
		}
		if (event.getSource() instanceof JMenuItem){
			JMenuItem item = (JMenuItem)event.getSource();

			// Only theme and layout items have a name set in this class, so other menu items,
			// quickload entries included, pass through this check.
			if (item.getName() != null){
				if (item.getName().equals("theme")) this.setTheme(item.getText());
				else if (item.getName().equals("layout")) this.doLayout(item.getText(), true);
			}			
		}
		// These three toggle from the state kept in this class rather than from the item, because
		// they are plain menu items with check icons.
		if (event.getSource() == showToolbar){ this.showToolbar(!toolbar.isVisible()); }
		else if (event.getSource() == showBordersAndTitles) { 
			this.showBordersAndTitles(!showBordersAndTitlesIsSelected); 
		}
		else if (event.getSource() == lockgui){this.lockGui(!isGuilocked);}
		
		else if (event.getSource() == newMembrane || event.getSource() == newMembraneBtn){
			if(guiListener != null) guiListener.userChoseNewMembrane();
		}else if (event.getSource() == loadMembrane || event.getSource() == loadMembraneBtn){
			if(guiListener != null) guiListener.userChoseLoadMembrane();
		}
		else if (event.getSource() == quicksaveMembrane || event.getSource() == quicksaveMembraneBtn){
			if(guiListener != null) guiListener.userChoseQuickSaveMembrane();
		}
		else if (event.getSource() == saveMembraneAs || event.getSource() == saveMembraneAsBtn){
			if(guiListener != null) guiListener.userChoseSaveMembrane();
		}else if (event.getSource() == saveImageAs || event.getSource() == saveImageAsBtn){
			if(guiListener != null) guiListener.userChoseSaveImage();
		}else if (event.getSource() == newDB || event.getSource() == newDBBtn){
	
			if(guiListener != null) guiListener.userChoseNewDB();
		}else if (event.getSource() == loadDB || event.getSource() == loadDBBtn){
					
			if(guiListener != null) guiListener.userchoseLoadDB();
		}else if (event.getSource() == openGlobal){
			if(guiListener != null) guiListener.userClickedOpenRCSB();
		}
		else if (event.getSource() == proxyItem) { 
			// The connection dialog is opened even when guiListener is null and receives whatever
			// listener is currently set.
			new SetUpConnectionsDialog(guiListener).setVisible(true);
		}
		else if (event.getSource() == openExternal) {
			if(guiListener != null) guiListener.userClickedOpenExternal();
		}
		else if ( event.getSource() == testItem ){
			try {
				// Exceptions from the test code are printed and otherwise ignored, so the GUI
				// keeps running.
				TestArea.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (event.getSource() == generateMembraneBtn || event.getSource() == generateMembrane ){
			if(guiListener != null) guiListener.userChoseGeneratePDBFile(null);
		}else if (event.getSource() == editAttrs || event.getSource() == editAttrsBtn) {
			if (guiListener != null) guiListener.popUpAttrsDialog();
		}else if (event.getSource() == changeSize || event.getSource() == changeSizeBtn) {
			// The toolbar button passes its on-screen position, while the menu item passes null.
			Point location = null;
			if (event.getSource() == changeSizeBtn) {
				location = changeSizeBtn.getLocationOnScreen();
			}
			if (guiListener != null) guiListener.popUpChangeSize(location);
		}else if (event.getSource() == pdbSettingsItem || event.getSource() == pdbSettingsBtn) {
			guiListener.userClickedOpenRestrictionDialog();
		}
else if (event.getSource() == refreshBtn || event.getSource() == refreshItem) {
				if (guiListener != null) guiListener.reloadGeometry();
		}else if (event.getSource() == newDomainBtn || event.getSource() ==  newDomainItem) {
				if (guiListener != null) guiListener.startDomainMode(null);
		}else if (event.getSource() == addMultilayerBtn || event.getSource() ==  addMultilayerItem) {
				if (guiListener != null) guiListener.addMultilayerPressed();
		}else if (event.getSource() == restoreFromPDBItem) {
			if (guiListener != null) guiListener.restoreMembraneFromPDBPressed();
		}
		else if (event.getSource() == previewMembrane || event.getSource() == previewMembraneBtn) {
			// The two preview entries share one listener method and are told apart by the
			// arguments 0 and 1.
			if (guiListener != null) guiListener.userChosePreviewMembrane(0);
		}
		else if (event.getSource() == previewMembrane2 || event.getSource() == previewMembraneBtn2) {
			if (guiListener != null) guiListener.userChosePreviewMembrane(1);
		}
		else if (event.getSource() == analyzeMembrane || event.getSource() == analyzeMembraneBtn) {
			if (guiListener != null) guiListener.userChoseAnalyzeMembrane();
		}
		else if (event.getSource() == helpBtn || event.getSource() == contentsMenuItem){
			new HelpDialog().popupHelp();
		}else if (event.getSource() == aboutMenuItem){
			new AboutPane();
		}else if (event.getSource() == pluginManager){
			new AlgorithmWizzard(guiListener.getPluginManager(), null);
		}else if(event.getSource() == showAlgorithmProtocol){
			if(guiListener != null) guiListener.userChoseShowTimeProtocol();
		}else if(event.getSource() == appearanceDarkItem){
			// The listener is told first, and the check icons are updated whether or not a
			// listener is set.
			if (guiListener != null) guiListener.userClickedEditorMode(false);
			setEditorAppearanceCheckHooks(false);
		}else if(event.getSource() == appearanceBrightItem){
			if (guiListener != null) guiListener.userClickedEditorMode(true);
			setEditorAppearanceCheckHooks(true);
		}else if(event.getSource() == j3dsettings){
			if (guiListener != null) guiListener.userClicked3DSettings(null);
		}
	}
	
	/**
	 * A JSlider fires change events while the knob is dragged as well as on release, so the
	 * listener is called for each intermediate value; events from other sources are ignored.
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == stereoSlider){ 
			if (guiListener != null) guiListener.userChangedStereoSlider();
		}
	}

	
	/**
	 * The new entry is created before the search, so the same fresh item serves both when a
	 * duplicate is moved and when a new file is added. Files are compared by their path strings,
	 * so two different spellings of one path count as different files.
	 */
	public void addQuickloadLink(File file){
		int mymenuitemcount = 0;
		final int toinsert = MENU_POSITION_TO_ADD_USED_FILES;
		MyMenuItem item = new MyMenuItem(file);
		item.addActionListener(this);
		
		// an already listed file is moved to the top of the list
		for (int i = 0 ; i < fileMenu.getItemCount() ; i ++){
			if (fileMenu.getItem(i) instanceof MyMenuItem){				
				MyMenuItem myitem = ((MyMenuItem)fileMenu.getItem(i));
				if (myitem.getFile().getPath().equals(file.getPath())){
					fileMenu.remove(i);
					// Example: with A, B, C listed, adding B again removes the old B and inserts
					// the new one on top, giving B, A, C. The count check below is skipped because
					// the total did not grow.
					fileMenu.insert(item,toinsert);
					return;
				}
			}
		}

		fileMenu.insert(item,toinsert);
		// keep at most four quickload entries
		for (int i = 0 ; i < fileMenu.getItemCount() ; i ++){
			if (fileMenu.getItem(i) instanceof MyMenuItem){
				mymenuitemcount ++;
				if (mymenuitemcount > 4){
					// Entries are counted in menu order, so the ones further down are dropped.
					// Example: with A, B, C, D listed, adding E gives E, A, B, C, D, and the fifth
					// entry, D, is removed.
					fileMenu.remove(i);
				}
			}
		}
	}

	
	/**
	 * Starts at the insert position, because quickload entries are inserted at or below it.
	 */
	public void activateQuickloadLinks(boolean activate){
		for (int i = MENU_POSITION_TO_ADD_USED_FILES ; i < fileMenu.getItemCount() ; i ++){
			if (fileMenu.getItem(i) instanceof MyMenuItem){
				fileMenu.getItem(i).setEnabled(activate);
			}
		}
	}
	
	/**
	 * Collects entries top to bottom; separators come back from getItem as null and fail the
	 * instanceof test.
	 */
	private File[] getQuickLoadHistory(){
		Vector<File> v = new Vector<File>();
 		for (int i = 0 ; i < fileMenu.getItemCount() ; i ++){
			if (fileMenu.getItem(i) instanceof MyMenuItem){				
				v.add(((MyMenuItem)fileMenu.getItem(i)).getFile());
			}
		}
		return v.toArray(new File[0]);
	} 
	
	public JFrame getFrame(){
		return this.frame;
	}
	

	/**
	 * Quickload menu entry: shows the file name next to a membrane icon and keeps the full File
	 * for the listener.
	 */
	private class MyMenuItem extends JMenuItem{
		private final File file;
		
		public MyMenuItem(File file){
			this.setIcon(Cm2_IconDepot.getSpecifiedIcon("FC_Membrane"));
			this.file = file;
			this.setText(file.getName());
		}
		
		public File getFile(){
			return this.file;
		}
		
	}

	/**
	 * A null title restores the one given to setDefaultTitle.
	 */
	public void setMainFrameTitle(String title) {
		if(title != null) frame.setTitle(title);
		else frame.setTitle(defaultTitle);
	}


	public void setDefaultTitle(String applTitle) {
		defaultTitle = applTitle;		
	}

	/**
	 * True when no view other than the given one is currently showing. With five views and view 2,
	 * it checks views 0, 1, 3 and 4. The given view is not checked, so the result is also true
	 * when nothing is showing.
	 */
	public boolean isMaximized(int view) {
		for(int i = 0 ; i < viewmap.getViewCount() ; i ++){
			if (i == view) continue;
			if (viewmap.getView(i).isShowing()) return false;
		}
		return true;
	}

	/**
	 * Ids follow addView order; ids outside the view map are not checked here, nor in restoreView
	 * below.
	 */
	public void maximizeView(int view) {
		viewmap.getView(view).maximize();
	}
	
	public void restoreView(int view) {
		viewmap.getView(view).restore();
	}

	/**
	 * Unlike enableMembraneButtons, this method sets the refresh controls from whether DataPool's
	 * membrane model is empty, regardless of bool.
	 */
	public void enableGenerateButton (boolean bool){
		generateMembrane.setEnabled(bool);
		generateMembraneBtn.setEnabled(bool);
		
		previewMembrane.setEnabled(bool);
		previewMembrane2.setEnabled(bool);
		previewMembraneBtn.setEnabled(bool);
		previewMembraneBtn2.setEnabled(bool);
		
		if (DataPool.APLVoroSettings.aplVoroExecutionLink != null){
			if (!DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
				analyzeMembrane.setEnabled(bool);
				analyzeMembraneBtn.setEnabled(bool);
			}else{
				analyzeMembrane.setEnabled(false);
				analyzeMembraneBtn.setEnabled(false);
				
				analyzeMembrane.setVisible(false);
				analyzeMembraneBtn.setVisible(false);
			}
		}else{
			analyzeMembrane.setEnabled(false);
			analyzeMembraneBtn.setEnabled(false);
			
			analyzeMembrane.setVisible(false);
			analyzeMembraneBtn.setVisible(false);
		}
		
		if (DataPool.getMembraneModel().isEmpty()){
			refreshBtn.setEnabled(false);
			refreshItem.setEnabled(false);
		}else{
			refreshBtn.setEnabled(true);
			refreshItem.setEnabled(true);
		}
	}
	
	/**
	 * Switches busy mode. false disables most menu items and buttons, the other top-level menus,
	 * the quickload entries and the shortcuts, and installs windowCloserBusy; true reverses this.
	 * The File menu itself stays enabled, so its disabled entries remain visible.
	 */
	public void setEnabled(boolean b){
		enabled = b;
		activateAccelerators(b);
		newMembrane.setEnabled(b);
		saveMembraneAs.setEnabled(b);
		quicksaveMembrane.setEnabled(b);
		// Image saving is only ever enabled here, never disabled.
		if (b) {saveImageAs.setEnabled(b);}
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
		if (b) {saveImageAsBtn.setEnabled(b);}
		quicksaveMembraneBtn.setEnabled(b);
		loadMembraneBtn.setEnabled(b);
		generateMembraneBtn.setEnabled(b);
		previewMembraneBtn.setEnabled(b);
		previewMembraneBtn2.setEnabled(b);
		if (DataPool.APLVoroSettings.aplVoroExecutionLink != null){
			if (!DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
				analyzeMembrane.setEnabled(b);
				analyzeMembraneBtn.setEnabled(b);
			}else{
				analyzeMembrane.setEnabled(false);
				analyzeMembraneBtn.setEnabled(false);
				
				analyzeMembrane.setVisible(false);
				analyzeMembraneBtn.setVisible(false);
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
		
		// Whole menus are switched here, except the File menu, whose entries are switched one by
		// one above.
		databaseMenu.setEnabled(b);
		viewMenu.setEnabled(b);
		settingsMenu.setEnabled(b);
		extrasMenu.setEnabled(b);
		helpMenu.setEnabled(b);
		// Affects only the quickload entries currently in the File menu; entries added later start
		// enabled.
		activateQuickloadLinks(b);
		exit.setEnabled(b);
		
		
		// Removing a listener that is not registered does nothing, so the first swap works even
		// though buildMainFrame registered only windowCloserStandard.
		if(b){
			frame.removeWindowListener(windowCloserBusy);
			frame.addWindowListener(windowCloserStandard);
		}else{
			frame.removeWindowListener(windowCloserStandard);
			frame.addWindowListener(windowCloserBusy);
		}
	}
	
	public boolean isEnabled(){
		return enabled;
	}

	
	/**
	 * Checks the installed look and feel: returns true when its name contains "ravengraphite",
	 * ignoring case.
	 */
	public static boolean isDark(){
		if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().toLowerCase().contains("ravengraphite")){
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing when DataPool.useSystemLookandFeel is set. If the dark skin class cannot be
	 * installed, the system look and feel is tried, and a failure there is ignored. Only
	 * components whose UI is installed afterwards take on the new look.
	 */
	public static void setDarkLookAndFeel(){
		if (DataPool.useSystemLookandFeel) return;
		try {
			javax.swing.UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceRavenGraphiteLookAndFeel");
		} catch (Exception e) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e1) { }
		}
	}
	
	/**
	 * Same fallback chain as setDarkLookAndFeel, with the bright skin class.
	 */
	public static void setBrightLookAndFeel(){
		if (DataPool.useSystemLookandFeel) return;
		try {
			javax.swing.UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceNebulaLookAndFeel");
		} catch (Exception e) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e1) { }
		}
	}	
	
	
	/**
	 * The only place that makes the analyze entries visible again after enableMembraneButtons,
	 * enableGenerateButton or setEnabled hid them. It reads static fields, so an instance must
	 * have run createToolbar and createMenuBar first.
	 */
	public static void setupAnalyzeMembraneButton(){
				
		if (DataPool.APLVoroSettings.aplVoroExecutionLink != null){
			if (!DataPool.APLVoroSettings.aplVoroExecutionLink.isEmpty()){
				analyzeMembrane.setEnabled(true);
				analyzeMembraneBtn.setEnabled(true);
				
				analyzeMembrane.setVisible(true);
				analyzeMembraneBtn.setVisible(true);
			}else{
				analyzeMembrane.setEnabled(false);
				analyzeMembraneBtn.setEnabled(false);
				
				analyzeMembrane.setVisible(false);
				analyzeMembraneBtn.setVisible(false);
			}
		}else{
			analyzeMembrane.setEnabled(false);
			analyzeMembraneBtn.setEnabled(false);
			
			analyzeMembrane.setVisible(false);
			analyzeMembraneBtn.setVisible(false);
		}
	}
	
	/**
	 * Prepares, but does not apply, a property set that hides view title bars, tab texts and tab
	 * buttons and removes borders and insets; toggleAllTitlesAndBorders adds it as a super object.
	 */
	public void initilizeBorderlessLayout(){
    	hideTabTitleStyleProperties = PropertiesUtil.createTitleBarStyleRootWindowProperties();

    	// Empty borders and zero insets on the root component, on tab content panels and, further
    	// down, on the window area remove the edges drawn around views.
    	hideTabTitleStyleProperties.getComponentProperties().setBorder(BorderFactory.createEmptyBorder());
    	hideTabTitleStyleProperties.getComponentProperties().setInsets(new Insets(0,0,0,0));

    	hideTabTitleStyleProperties.getTabWindowProperties().getTabbedPanelProperties().getContentPanelProperties().getComponentProperties().setBorder(
    	                BorderFactory.createEmptyBorder());

    	hideTabTitleStyleProperties.getTabWindowProperties().getTabbedPanelProperties().getContentPanelProperties().getComponentProperties().setInsets(
    	                new Insets(0, 0, 0, 0));
    	
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabbedPanelProperties().setShadowBlendAreaSize(0);
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getTitledTabProperties().getNormalProperties().setDirection(Direction.LEFT);
    	// Tab text is hidden and its gap to the title component is set to zero.
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getTitledTabProperties().getNormalProperties().setTextVisible(false);
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getTitledTabProperties().getNormalProperties().setTextTitleComponentGap(0);
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getNormalButtonProperties().getCloseButtonProperties().setVisible(false);
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getNormalButtonProperties().getDockButtonProperties().setVisible(false);
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getNormalButtonProperties().getMinimizeButtonProperties().setVisible(false);
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getNormalButtonProperties().getRestoreButtonProperties().setVisible(false);
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getNormalButtonProperties().getUndockButtonProperties().setVisible(false);
        
    	hideTabTitleStyleProperties.getTabWindowProperties().getTabProperties().getTitledTabProperties().setBorderSizePolicy(TitledTabBorderSizePolicy.INDIVIDUAL_SIZE);
    	
    	// The gap between a view's title bar and its content is set to zero, and the title itself
    	// is hidden.
    	hideTabTitleStyleProperties.getViewProperties().getViewTitleBarProperties().setContentTitleBarGap(0);
    	hideTabTitleStyleProperties.getViewProperties().getViewTitleBarProperties().getNormalProperties().setTitleVisible(false);
    	
    	
    	// Hides the view title bar entirely, not just its title text.
    	hideTabTitleStyleProperties.getViewProperties().getViewTitleBarProperties().setVisible(false);
    	
    	hideTabTitleStyleProperties.getWindowAreaProperties().setBorder(BorderFactory.createEmptyBorder());
    	hideTabTitleStyleProperties.getWindowAreaProperties().setInsets(new Insets(0,0,0,0));
	}
	
	/**
	 * false layers the borderless properties over the current ones and gives view 1's parent
	 * window a border that draws nothing visible; true removes that layer again.
	 */
	public void toggleAllTitlesAndBorders(boolean showTitles){
		
		if (!showTitles){
			rootWindow.getRootWindowProperties().addSuperObject(hideTabTitleStyleProperties);
			// View 1 must already sit inside a parent window at this point.
			viewmap.getView(1).getWindowParent().setBorder(new TabComponentNoBorder());
			viewmap.getView(1).getWindowParent().getInsets().set(0, 0, 0, 0);
		}else{
			rootWindow.getRootWindowProperties().removeSuperObject(hideTabTitleStyleProperties);
		}
	}
	
	 /**
	  * Border with zero insets, set on view 1's parent window when titles and borders are hidden.
	  */
	 public class TabComponentNoBorder implements ShapedBorder{
	    	public Insets getBorderInsets(Component c) {
	            return new Insets(0,0,0,0);
	        }
	        
	        public boolean isBorderOpaque() {
	            return true;
	        }       
	        /**
	         * Draws the zero-size shape from getShape with a black stroke of width 0, which covers
	         * at most a single pixel at (x, y).
	         */
	        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
	            Graphics2D g2d = (Graphics2D) g;	        
	            Shape shape = getShape(c, x, y, width, height);
	            g2d.setColor(Color.BLACK);
	            g2d.setStroke(new BasicStroke(0));
	            g2d.draw(shape);
	        }
	        /**
	         * Returns a rounded rectangle with width, height and arcs of 0 at (x, y); the width
	         * and height arguments are not used.
	         */
	        public Shape getShape(Component component, int x, int y, int width, int height) {
	            RoundRectangle2D border = new RoundRectangle2D.Double(x, y, 0, 0, 0, 0);       
	            return border;
	        }
	    }
	
}
