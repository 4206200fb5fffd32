/*
 * Lists the protein, EC sample-lipid and IC sample-lipid types of DataPool's current membrane
 * layer, with one tab per domain, and turns edits in that list into changes on the shared
 * MembraneModel and calls to the MembraneViewListener. updateIt rebuilds every tab from the model
 * and keeps one list panel per tab, in tab order, in lists. Each MicroPanel entry handles its own
 * spinner, remove, colour, popup and drag events. Lipid percentages are stored as integers scaled
 * by ten per decimal place, so the decimal-places spinner and oldDecimalPlaces must stay in step.
 * A listener must be registered before user events arrive, because most handlers call it without a
 * null check.
 */
package org.lorneren.cm2.gui.elements;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.HelpBtn;
import org.lorneren.cm2.interfaces.MembraneViewListener;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;

public class ComponentView extends JPanel implements ChangeListener{

	/*============*
	 * attributes *
	 *============*/
	private MembraneViewListener listener;
	
	/**
	 * These four checkboxes are shown only inside the settings popup. The remove, percentage,
	 * colour and atom-colour code reads their state, and their values are saved under the CV_ keys
	 * by storeCheckBoxValues.
	 */
	private final JCheckBox syncEcIc = new JCheckBox("sync. EC/IC values         ");
	private final JCheckBox absolutevalues = new JCheckBox("use absolute values       ");
	private final JCheckBox autosetpercent = new JCheckBox("auto. adjust percentages");
	private final JCheckBox promptdelete = new JCheckBox("prompt User first           ");
	
	/**
	 * Allows 0 to 3 decimal places, which are the only cases MicroPanel.setNumber handles. With 2
	 * places, a stored lipid percent of 2550 is shown as 25.5.
	 */
	private final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(0, 0, 3, 1);
	private final JSpinner decimalplaces = new JSpinner(spinnerModel);
	
	/**
	 * Holds the decimal-places value the stored percentages are currently scaled for. The decimal
	 * branch of stateChanged compares the new spinner value against it to choose whether to
	 * multiply or divide, and by how much.
	 */
	private int oldDecimalPlaces;

	/**
	 * Added to the toolbar hidden; nothing shown here makes it visible.
	 */
	private final JLabel overallPercentage = new JLabel("Overall LipidPercentage : ");
	
	/**
	 * The header above the tabs. Its domainID is whatever highlightMicroDomain last set, and
	 * getHighlightedDomainID returns it.
	 */
	DomainPanel domainPanel = new DomainPanel();
	
	/**
	 * Tab 0 is always the default area. Each later tab's title carries a micro-domain id, which
	 * stateChanged, select and highlightMicroDomain read back by stripping the html tags.
	 */
	JTabbedPane tab = new JTabbedPane();
	
	private final JToolBar Btnbar;
	private final JButton popUpBtn = new JButton();
	
	/**
	 * The entry currently shown as selected. updateIt uses it to decide whether a rebuilt entry
	 * should start out selected.
	 */
	private MicroPanel selectedPanel = null;
	/**
	 * Holds the tab index from before a rebuild, so updateIt can restore the same tab, clamped to
	 * the new tab count.
	 */
	private int lastindex = 0;
	
	/**
	 * Holds one list panel per tab, in the same order as the tabs, so
	 * lists.elementAt(tab.getSelectedIndex()) is the visible list.
	 */
	Vector<JPanel> lists = new Vector<JPanel>();
	/**
	 * Set to true for the duration of updateIt.
	 */
	private boolean updating = false;
	/**
	 * Set to true while updateIt copies model settings into the controls. MicroPanel.stateChanged
	 * ignores spinner events while it is set, and setPercentages then marks no type as the
	 * reference.
	 */
	private boolean initing = false;
	
	/*==============*
	 * constructors *
	 *==============*/
	public ComponentView(){
		// The domain header and tabs are stacked above the toolbar.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		Btnbar = new JToolBar();
		Btnbar.setFloatable(false);


        // These are defaults only. The config values read further down overwrite each one that is
        // present and parseable.
        syncEcIc.setSelected(true);
        absolutevalues.setSelected(false);
        autosetpercent.setSelected(true);
        promptdelete.setSelected(true);
        decimalplaces.setValue(0);
        
        syncEcIc.setToolTipText("Synchronizes both EC/IC lipid types when editing");
        absolutevalues.setToolTipText("Uses absolute values for lipid types instead of percentages");
        autosetpercent.setToolTipText("Compounds the other percentages to an overall of 100% automatically");
        promptdelete.setToolTipText("Always prompt user when attempting to remove a type");
        decimalplaces.setToolTipText("Define the number of decimal places used for lipid percentage");
        
        decimalplaces.setFocusable(true);
        
        // Preferred, maximum and minimum size are all pinned to a width of 50, so the box layout
        // cannot stretch the spinner.
        decimalplaces.setPreferredSize(new Dimension(50,decimalplaces.getPreferredSize().height));
        decimalplaces.setMaximumSize(new Dimension(50,decimalplaces.getPreferredSize().height));
        decimalplaces.setMinimumSize(new Dimension(50,decimalplaces.getPreferredSize().height));
        
        // Absolute counts make auto-adjusting and decimals meaningless, so both are disabled. If
        // this view is already registered on the spinner, setValue(0) first runs stateChanged,
        // which scales the stored percentages back to whole numbers using the previous
        // oldDecimalPlaces. oldDecimalPlaces is then forced to 0.
        absolutevalues.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				autosetpercent.setEnabled(!absolutevalues.isSelected());
				decimalplaces.setEnabled(!absolutevalues.isSelected());
				decimalplaces.setValue(0);
				decimalplaces.revalidate();
				oldDecimalPlaces = 0;
				setComputeAbsoluteValues(absolutevalues.isSelected());
			}});

		

	        // Each click builds a new undecorated, always-on-top dialog but reuses the same
	        // checkbox and spinner instances. A Swing component has only one parent, so adding
	        // them here moves them out of any earlier popup.
	        popUpBtn.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					
					final JDialog pop = new JDialog();
					JPanel popuppanel = new JPanel();
					JPanel outerOne = new JPanel();
					
					pop.getContentPane().add(outerOne);
					outerOne.add(popuppanel);
					
					JLabel l0 = new JLabel("Distribution Mode", SwingConstants.LEADING);
					JLabel l1 = new JLabel("When Remove was Pressed", SwingConstants.LEADING);
					JLabel l2 = new JLabel("When Lipids were Modified", SwingConstants.LEADING);
					JLabel l3 = new JLabel("Change Decimal Places", SwingConstants.LEADING);
					
					popuppanel.add(l0);popuppanel.add(absolutevalues);
					popuppanel.add(l1);popuppanel.add(promptdelete);
					popuppanel.add(l2);popuppanel.add(autosetpercent);popuppanel.add(syncEcIc);
					popuppanel.add(l3);popuppanel.add(decimalplaces);
					
					// Records the current decimal places, so that a change made in the popup is
					// rescaled from this value.
					try {
						oldDecimalPlaces = Integer.parseInt(decimalplaces.getValue().toString());
					} catch (Exception e) {
						oldDecimalPlaces=0;
					}
					
					// Darkens the popup by 20 per colour channel. If a channel would drop below 0,
					// the Color constructor throws, the exception is swallowed, and the default
					// background stays.
					try {
						outerOne.setBackground(new Color(
								outerOne.getBackground().getRed()-20,
								outerOne.getBackground().getGreen()-20,
								outerOne.getBackground().getBlue()-20));
						popuppanel.setBackground(outerOne.getBackground());
					} catch (Exception e) {}
					
					// The popup closes when focus moves to anything other than its own controls.
					// The spinner is checked through its editor's first child because that text
					// field is what receives focus. When the popup closes, the listener detaches
					// itself from every control, so listeners do not pile up across later popups.
					FocusListener fl = new FocusListener(){

						@Override
						public void focusGained(FocusEvent arg0) {}

						@Override
						public void focusLost(FocusEvent arg0) {
							if (arg0.getOppositeComponent() != promptdelete &&
									arg0.getOppositeComponent() != syncEcIc &&
									arg0.getOppositeComponent() != absolutevalues &&
									arg0.getOppositeComponent() != autosetpercent &&
									arg0.getOppositeComponent() != decimalplaces.getEditor().getComponent(0)){
								pop.dispose();
								promptdelete.removeFocusListener(this);
								absolutevalues.removeFocusListener(this);
								autosetpercent.removeFocusListener(this);
								syncEcIc.removeFocusListener(this);
								decimalplaces.getEditor().getComponent(0).removeFocusListener(this);
							}

							// Runs on every focus loss, including moves between the popup's own
							// controls. It reapplies the spinner step to the lipid entries of the
							// visible tab only.
							JPanel listpanel = lists.elementAt(tab.getSelectedIndex());
							for(int i=0;i<listpanel.getComponentCount();i++){
								Component c = listpanel.getComponent(i);
								if(c instanceof MicroPanel){
									MicroPanel mp = (MicroPanel)c;
									if(mp.mol instanceof Lipid_3D){
										// The step becomes 10 to the power of minus the decimal
										// places; for example, 2 places gives a divisor of 100 and
										// a step of 0.01. If the spinner value is not an Integer,
										// the divisor falls back to 1.
										try {
											mp.setSpinnerDivisor(
													(int)Math.pow(10, (Integer)decimalplaces.getValue()));
										} catch (Exception e) {
											mp.setSpinnerDivisor(1);
										}
									}
								}
							}
							
						}
						
					};
					
					promptdelete.addFocusListener(fl);
					absolutevalues.addFocusListener(fl);
					autosetpercent.addFocusListener(fl);
					syncEcIc.addFocusListener(fl);
					decimalplaces.getEditor().getComponent(0).addFocusListener(fl);
					
					promptdelete.setBackground(popuppanel.getBackground());
					absolutevalues.setBackground(popuppanel.getBackground());
					autosetpercent.setBackground(popuppanel.getBackground());
					syncEcIc.setBackground(popuppanel.getBackground());
					decimalplaces.setBackground(popuppanel.getBackground());
					
					popuppanel.setBorder(
							BorderFactory.createTitledBorder(
							BorderFactory.createEtchedBorder(), "Settings"));
					outerOne.setBorder(BorderFactory.createEtchedBorder());
					
					popuppanel.setPreferredSize(new Dimension(160,255));
					
					pop.setUndecorated(true);
					pop.setAlwaysOnTop(true);
					pop.pack();
					// Places the popup just right of the button, with its bottom edge level with
					// the button's bottom. For example, a button at (10,400) that is 30 by 25,
					// with a popup 280 high, puts the popup at (40,145).
					Point btnp = popUpBtn.getLocationOnScreen();
					pop.setLocation(btnp.x+popUpBtn.getWidth(),btnp.y+popUpBtn.getHeight()-pop.getHeight());
					pop.setVisible(true);
				}
	        });
	        
	        popUpBtn.setToolTipText("Table Settings");
	        popUpBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_Settings"));
	        Btnbar.add(popUpBtn);
	        
	        // An empty panel that takes up the space between the settings button and the label and
	        // help button.
	        Btnbar.add(new JPanel());
			
			overallPercentage.setVisible(false);
			Btnbar.add(overallPercentage);
			
	        Btnbar.addSeparator();
	        Btnbar.add(new HelpBtn(this));
	        
	        
	        // All five controls get a plain 10-point font built from syncEcIc's font name.
	        syncEcIc.setFont(new Font(syncEcIc.getFont().getFontName(), Font.PLAIN, 10));
	        absolutevalues.setFont(new Font(syncEcIc.getFont().getFontName(), Font.PLAIN, 10));
	        autosetpercent.setFont(new Font(syncEcIc.getFont().getFontName(), Font.PLAIN, 10));
	        promptdelete.setFont(new Font(syncEcIc.getFont().getFontName(), Font.PLAIN, 10));
	        decimalplaces.setFont(new Font(syncEcIc.getFont().getFontName(), Font.PLAIN, 10));
	        
	        // Each saved setting is read in its own try block, so a missing or unparseable key
	        // keeps the default above and does not stop the others from loading.
	        try {
				syncEcIc.setSelected(Boolean.parseBoolean(ConfigParser.getValue("CV_syncEcIc")[0]));
			} catch (Exception e) {}
	        try {
				absolutevalues.setSelected(Boolean.parseBoolean(ConfigParser.getValue("CV_absolutevalues")[0]));
			} catch (Exception e) {}
	        try {
	        	autosetpercent.setSelected(Boolean.parseBoolean(ConfigParser.getValue("CV_autosetpercent")[0]));
	        	// Depends on absolutevalues having been loaded just before, so these reads must
	        	// stay in this order.
	        	autosetpercent.setEnabled(!absolutevalues.isSelected());
				decimalplaces.setEnabled(!absolutevalues.isSelected());
			} catch (Exception e) {}
	        try {
				// Reads the same key that storeCheckBoxValues writes.
				promptdelete.setSelected(Boolean.parseBoolean(ConfigParser.getValue("CV_promtdelete")[0]));
			} catch (Exception e) {}
			try {
				decimalplaces.setValue(Integer.parseInt(ConfigParser.getValue("CV_decimalplaces")[0]));
				// Keeps oldDecimalPlaces equal to the loaded value, so the first change in the
				// spinner rescales from the right base.
				oldDecimalPlaces = Integer.parseInt(decimalplaces.getValue().toString());
			} catch (Exception e) {}
	        
	        
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
		p.add(domainPanel);
		p.add(tab);
		p.setBorder(BorderFactory.createEtchedBorder());
		
		add(p);
		add(Btnbar);
		
		// Tabs sit on the left and scroll, instead of wrapping, when there are many domains.
		tab.setTabPlacement(JTabbedPane.LEFT);
		tab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		
		// The view starts disabled; its owner is expected to enable it once a membrane is
		// available.
		setEnabled(false);
	}
	



	/*===========*
	 * accessors *
	 *===========*/
	@Override
	public void setEnabled(boolean b) {
		// Enabling reaches the tab pane, the settings button, the domain buttons and the entries
		// of the visible tab only. Entries on other tabs keep their state.
		super.setEnabled(b);
		tab.setEnabled(b);
		popUpBtn.setEnabled(b);
		domainPanel.setEnabled(b);
		JScrollPane scroll = (JScrollPane)tab.getSelectedComponent();
		// When no tab is selected, scroll is null, the viewport call throws, and the method
		// returns after the components above have been updated.
		try {
			JPanel listpanel = (JPanel)scroll.getViewport().getComponent(0);
			for(int i=0;i<listpanel.getComponentCount();i++){
				Component c = listpanel.getComponent(i);
				if(c instanceof MicroPanel){
					MicroPanel mp = (MicroPanel)c;
					mp.setEnabled(b);
				}
			}
		} catch (Exception e) {
			return;
		}
	}
	
	public void addMembraneViewListener(MembraneViewListener listener){
		// Replaces any previously registered listener.
		this.listener = listener;
	}
	
	/**
	 * Each key is cleared before it is written. The constructor reads element 0 of each key back,
	 * so the value written here is the one used on the next start.
	 */
	public void storeCheckBoxValues(){
		ConfigParser.deleteAllAt("CV_syncEcIc");
		ConfigParser.addValue("CV_syncEcIc", syncEcIc.isSelected()+"");
		ConfigParser.deleteAllAt("CV_absolutevalues");
		ConfigParser.addValue("CV_absolutevalues", absolutevalues.isSelected()+"");
		ConfigParser.deleteAllAt("CV_autosetpercent");
		ConfigParser.addValue("CV_autosetpercent", autosetpercent.isSelected()+"");
		ConfigParser.deleteAllAt("CV_promtdelete");
		ConfigParser.addValue("CV_promtdelete", promptdelete.isSelected()+"");
		ConfigParser.deleteAllAt("CV_decimalplaces");
		ConfigParser.addValue("CV_decimalplaces", decimalplaces.getValue()+"");
	}
	
	/**
	 * use this method to set right percentages of lipids depending
	 * on wether autopercentages are enabled correctly
	 * @param mode 1 for EC, 2 for IC
	 * @param newval new value from GUI
	 * @param code type code
	 * @param domainID the domain id the type resides in
	 */
	public void setPercentages(int mode,int newval,String code,int domainID){
		// Fetches the first example lipid of the given type on side 1 or side 2 of the current
		// layer. Any other mode returns with nothing changed. These mode values match
		// MicroPanel.LIPID_EC and LIPID_IC, which stateChanged passes straight through.
		MembraneModel model = DataPool.getMembraneModel();
		int layerID = DataPool.getCurrentLayerID();
		Lipid_3D lip;
		try {
			if(mode == 1){
				lip = model.getAllExampleLipidsOfTypeExtra(code, domainID, layerID)[0];
			}
			else if(mode == 2){
				lip = model.getAllExampleLipidsOfTypeIntra(code, domainID, layerID)[0];
			}else{
				return;
			}
		} catch (Exception e) {
			return;
		}
		// auto manage percents and !absolutevalues?
		if(autosetpercent.isSelected() && !absolutevalues.isSelected()){
			String[] types;
			if(mode == 1){
				types = model.getAllExampleLipidTypesExtraInDomain(domainID, layerID);
			}else{
				types = model.getAllExampleLipidTypesIntraInDomain(domainID, layerID);
			}
			int[] olds = new int[types.length];
			// Stays at -1 when the code is not among the types, or while initing is set, and is
			// passed to Cm2_Toolkit.calcPercentages unchanged.
			int reference = -1;
			for(int i=0; i<types.length; i++){
				Lipid_3D current = null;
				try {
					if(mode == 1){
						current = model.getAllExampleLipidsOfTypeExtra(types[i],domainID,layerID)[0];
					}else if(mode == 2){
						current = model.getAllExampleLipidsOfTypeIntra(types[i],domainID,layerID)[0];
					}else{
						return;
					}
				} catch (Exception e) {
					return;
				}
				// The edited type contributes newval instead of its stored percent; every other
				// type contributes its current stored percent. The match is on the exact code,
				// case included.
				if(current.getPDBcode().equals(code) && !initing){
					reference = i;
					olds[i] = newval;
				}else{
					olds[i] = current.getPercent();
				}
			}
			// The result is read by the same index as types, so it must have the same length and
			// order.
			int[] newPercents = Cm2_Toolkit.calcPercentages(reference, olds);
			
			// Looks each type up again and writes its new share. The edited flag is set only if at
			// least one type exists.
			for(int i=0; i<types.length; i++){
				Lipid_3D current = null;
				try {
					if(mode == 1){
						current = model.getAllExampleLipidsOfTypeExtra(types[i],domainID,layerID)[0];
					}else if(mode == 2){
						current = model.getAllExampleLipidsOfTypeIntra(types[i],domainID,layerID)[0];
					}else{
						return;
					}
				} catch (Exception e) {
					return;
				}
				current.setPercent(newPercents[i]);
				DataPool.setMembraneHasBeenEditedAgain(true);
			}
			
		} else {
			// Without auto-adjust, or in absolute mode, only the edited type's percent changes.
			lip.setPercent(newval);
			DataPool.setMembraneHasBeenEditedAgain(true);
		}
		
	}
	
	/**
	 * The checkbox is set with this view's change listener detached. Re-adding it is harmless,
	 * because stateChanged reacts only to the tab pane and the decimal spinner.
	 */
	public void setComputeAbsoluteValues(boolean computeAbsoluteValues) {
		absolutevalues.removeChangeListener(this);
		absolutevalues.setSelected(computeAbsoluteValues);
		absolutevalues.addChangeListener(this);
		// update components
		DataPool.getMembraneModel().setComputeAbsoluteValues(computeAbsoluteValues);
		// Walks every entry in every tab, not just the visible one, and resets each lipid entry's
		// number from the model.
		for(JPanel listpanel : lists)
		for(int i=0;i<listpanel.getComponentCount();i++){
			Component c = listpanel.getComponent(i);
			if(c instanceof MicroPanel){
				MicroPanel mp = (MicroPanel)c;
				if(mp.mol instanceof Lipid_3D){
					// Counts placed lipids of this type on the entry's side, against all placed
					// lipids on that side in the same domain and layer.
					Lipid_3D[] molsOfTypeOneSide =
						mp.type==1?
								DataPool.getMembraneModel().getAllLipidsOfTypeExtra(mp.mol.getPDBcode(),
										mp.mol.getDomainID(), mp.mol.getLayerID())
								:
									DataPool.getMembraneModel().getAllLipidsOfTypeIntra(mp.mol.getPDBcode(),
											mp.mol.getDomainID(), mp.mol.getLayerID());

					Lipid_3D[] allMolsOneSide =
						mp.type==1?
								DataPool.getMembraneModel().getAllLipidsExtraInDomain(
										mp.mol.getDomainID(), mp.mol.getLayerID())
								:
									DataPool.getMembraneModel().getAllLipidsIntraInDomain(
											mp.mol.getDomainID(), mp.mol.getLayerID());
				// In absolute mode the entry gets the raw count. In percentage mode it gets the
				// integer share: for example, 30 of 120 gives 3000/120 = 25. A side with no lipids
				// divides by 1, so the share is 0.
				mp.setComputeAbsoluteValues(computeAbsoluteValues,
						computeAbsoluteValues?
								molsOfTypeOneSide.length
								: (molsOfTypeOneSide.length*100)/(allMolsOneSide.length<=0?1:allMolsOneSide.length));
				// The % sign is shown only in percentage mode.
				mp.percentlabel.setVisible(!computeAbsoluteValues);
				mp.revalidate();
				}
			}
		}
	}
	
	public boolean getComputeAbsoluteValues(){
		return this.absolutevalues.isSelected();
	}
	
	public void updateSpinner(){
		// Gives the step divisor, for example 10 for 1 decimal place. The method needs a selected
		// tab, since elementAt(-1) throws.
		int spinnerDivisor = (int)Math.pow(10, (Integer)decimalplaces.getValue());
		JPanel listpanel = lists.elementAt(tab.getSelectedIndex());
		for(int i=0;i<listpanel.getComponentCount();i++){
			Component c = listpanel.getComponent(i);
			if(c instanceof MicroPanel){
				MicroPanel mp = (MicroPanel)c;
				if(mp.mol instanceof Lipid_3D){
					mp.setSpinnerDivisor(spinnerDivisor);
				}
			}
		}
	}
	
	/**
	 * Rebuilds every tab from the model. It first syncs the settings controls, then recreates one
	 * list panel per domain of the current layer, and finally restores the previously open tab.
	 */
	private synchronized void updateIt(){
		updating = true;
		MembraneModel model = DataPool.getMembraneModel();

		// With a membrane file loaded, the model's mode and decimal places win and are copied into
		// the controls. Without one, the checkbox mode is pushed into the model instead.
		if(DataPool.getCurrentMembraneFile() != null){
			initing =true;
			// The spinner is set with this view detached, so loading the model's value does not
			// trigger a rescale of the percentages.
			decimalplaces.removeChangeListener(this);
			if(model.getComputeAbsoluteValues()){
				// Absolute mode always uses 0 decimal places, whatever the model stores.
				decimalplaces.setValue(0);
				oldDecimalPlaces = 0;
			} else {
				this.decimalplaces.setValue(model.getDecimalPlaces());
				oldDecimalPlaces = model.getDecimalPlaces();
			}
			decimalplaces.addChangeListener(this);
			decimalplaces.revalidate();
			this.absolutevalues.removeChangeListener(this);
			this.absolutevalues.setSelected(model.getComputeAbsoluteValues());
			autosetpercent.setEnabled(!absolutevalues.isSelected());
			decimalplaces.setEnabled(!absolutevalues.isSelected());
			// This runs while lists still holds the panels from the previous build, because lists
			// is cleared only afterwards. It therefore updates the model flag and those old
			// entries.
			setComputeAbsoluteValues(absolutevalues.isSelected());
			this.absolutevalues.addChangeListener(this);		
			initing = false;
		}
		else{
			model.setComputeAbsoluteValues(absolutevalues.isSelected());
			decimalplaces.addChangeListener(this);
		}
		
		// The selected index is captured before removeAll, and the tab listener is detached, so
		// removing and re-adding tabs does not send highlight requests to the listener.
		lists.clear();
		lastindex = tab.getSelectedIndex();
		tab.removeChangeListener(this);
		tab.removeAll();
		int layerID = DataPool.getCurrentLayerID();
		Vector<JScrollPane> scrollpanes = new Vector<JScrollPane>();
		Vector<MicroDomain_3D> micros = new Vector<MicroDomain_3D>();
		// Pass 0 is always the default area, with domain id 0. Pass d from 1 on is micro domain
		// d-1, and it is included only when that domain lies on the current layer. The lists panel
		// is keyed by the domain's own id, not by d.
		for(int d = 0;d<model.countMicroDomains()+1;d++){
			if(d <=  0 || model.getMicroDomain(d-1).layerId==layerID){
				MicroDomain_3D currentMicroDomain = null;
				if(d > 0){
					currentMicroDomain = model.getMicroDomain(d-1);
					micros.addElement(currentMicroDomain);
				}
				JPanel listpanel = new JPanel();
				lists.add(listpanel);
				JScrollPane scrlist = new JScrollPane(listpanel);
				scrollpanes.add(scrlist);
				listpanel.setLayout(new BoxLayout(listpanel, BoxLayout.Y_AXIS));
				tab.setFont(tab.getFont().deriveFont(Font.BOLD));
				
				String[] Ptypes =
					model.getAllProteinTypesInDomain((d<1?0:
						currentMicroDomain.id), layerID);
				String[] ECtypes =
					model.getAllExampleLipidTypesExtraInDomain((d<1?0:
						currentMicroDomain.id), layerID);
				String[] ICtypes =
					model.getAllExampleLipidTypesIntraInDomain((d<1?0:
						currentMicroDomain.id), layerID);
				
				JPanel p1 = new JPanel();
				p1.setLayout(new BoxLayout(p1,BoxLayout.X_AXIS));
				JLabel l1 = new JLabel("Proteins");
				l1.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_Prot"));
				l1.setIconTextGap(5);
				p1.add(l1);
				p1.add(Box.createHorizontalGlue());
				p1.setBorder(BorderFactory.createRaisedBevelBorder());
				listpanel.add(p1);
				// Adds one entry per protein type, built from that type's first protein, with the
				// count of proteins of that type as its number.
				for(int i=0;i<Ptypes.length;i++){
					Protein_3D[] prots =
						model.getAllProteinsOfType(Ptypes[i],
								(d<1?0:currentMicroDomain.id), layerID);
					MicroPanel mp = new MicroPanel(prots[0], MicroPanel.PROTEIN);
					mp.setNumber(prots.length);
					listpanel.add(mp);
					// A protein entry is selected again if the listener's current selection
					// contains any protein of that type, but only when some entry was selected
					// before the rebuild.
					if(selectedPanel != null && arrayContains(prots,
							listener.getCurrentSelection())){
						mp.setSelected(true);
					}
				}
				listpanel.add(Box.createVerticalGlue());
				
				JPanel p2 = new JPanel();
				p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
				JLabel l2 = new JLabel("Sample Lipids EC");
				l2.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_LipEC"));
				l2.setIconTextGap(5);
				p2.add(l2);
				p2.add(Box.createHorizontalGlue());
				p2.setBorder(BorderFactory.createRaisedBevelBorder());
				listpanel.add(p2);
				// Adds one entry per EC lipid type, with the first example lipid's stored percent
				// (scaled by the decimal places) as its number.
				for(int i=0;i<ECtypes.length;i++){
					Lipid_3D[] lips =
						model.getAllExampleLipidsOfTypeExtra(ECtypes[i],
								(d<1?0:currentMicroDomain.id), layerID);
					MicroPanel mp = new MicroPanel(lips[0], MicroPanel.LIPID_EC);
					mp.setNumber(lips[0].getPercent());
					listpanel.add(mp);
					// A lipid entry is selected again when the previously selected entry had the
					// same domain, code and side.
					if(selectedPanel != null &&
							selectedPanel.domainID == (d<1?0:
								currentMicroDomain.id)
							&& selectedPanel.mol.getPDBcode().equals(
									mp.mol.getPDBcode()) &&
									selectedPanel.type == MicroPanel.LIPID_EC){
						mp.setSelected(true);
					}
				}
				listpanel.add(Box.createVerticalGlue());
				
				JPanel p3 = new JPanel();
				p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
				JLabel l3 = new JLabel("Sample Lipids IC");
				l3.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_LipIC"));
				l3.setIconTextGap(5);
				p3.add(l3);
				p3.add(Box.createHorizontalGlue());
				p3.setBorder(BorderFactory.createRaisedBevelBorder());
				listpanel.add(p3);
				for(int i=0;i<ICtypes.length;i++){
					Lipid_3D[] lips =
						model.getAllExampleLipidsOfTypeIntra(ICtypes[i],
								(d<1?0:currentMicroDomain.id), layerID);
					MicroPanel mp = new MicroPanel(lips[0], MicroPanel.LIPID_IC);
					mp.setNumber(lips[0].getPercent());
					listpanel.add(mp);
					if(selectedPanel != null &&
							selectedPanel.domainID == (d<1?0:
								currentMicroDomain.id)
							&& selectedPanel.mol.getPDBcode().equals(
									mp.mol.getPDBcode()) &&
									selectedPanel.type == MicroPanel.LIPID_IC){
						mp.setSelected(true);
					}
				}
				listpanel.add(Box.createVerticalGlue());
			}
		}
		
		// The default tab's title is the word DEFAULT with one letter per line. Each other tab
		// shows its domain id: for domain 3 the title is "<html><br>3<br></html>", which strips to
		// "3".
		for(int i=0;i<scrollpanes.size();i++){
			if(i==0){
				tab.addTab("<html>D<br>E<br>F<br>A<br>U<br>L<br>T</html>", scrollpanes.get(i));
			}
			else{
				tab.addTab("<html><br>"+micros.get(i-1).id+"<br></html>", scrollpanes.get(i));
			}
		}
		
		// At least one tab always exists, because the default area is always added, so the clamp
		// to the last index is never negative.
		if(lastindex < tab.getTabCount()){
			tab.setSelectedIndex(lastindex);
		} else {
			tab.setSelectedIndex(tab.getTabCount()-1);
		}
		
		// The listener is re-attached only after the selection is restored, so restoring it does
		// not fire a highlight.
		tab.addChangeListener(this);

		// When only the default tab exists, domain 0 is highlighted directly, since no tab change
		// will report it.
		if(tab.getTabCount()<=1)
			highlightMicroDomain(0);
		
		updating = false;
	}
	
	public synchronized void upDateAll(){
		// The Thread object is never started. invokeLater calls its run method on the event
		// dispatch thread after the pending events.
		Thread t = new Thread(){
			public void run(){
				updateIt();
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		SwingUtilities.invokeLater(t);
	}
	
	private boolean arrayContains(Protein_3D[] prots,
			Vector<Molecule_3D> vector) {
		// A null selection counts as no match; otherwise the check is whether the selection holds
		// any protein of the array.
		if(vector == null)
			return false;
		for(int i=0;i<prots.length;i++){
			if(vector.contains(prots[i]))
				return true;
		}
		return false;
	}

	/**
	 * Runs later on the event dispatch thread, so an updateIt in progress has finished before
	 * the tabs are touched.
	 */
	public synchronized void highlightMicroDomain(final int domainID){
		Thread t = new Thread(){
			public void run(){
				// Takes the tab pane's first change listener, which is this view once updateIt has
				// run, and detaches it. This keeps the programmatic tab switch from echoing back
				// to the listener. At least one change listener must be registered, or the index
				// throws.
				ChangeListener cl = tab.getChangeListeners()[0];
				tab.removeChangeListener(cl);
				if(domainID>=1){
					// Selects the tab whose stripped title equals the id. If none matches, the
					// current tab stays selected, but the header below is still set to the
					// requested id.
					for(int i=0;i<tab.getTabCount();i++){
						if(tab.getTitleAt(i).
								replaceAll("<html>", "").replaceAll("</html>", "").replaceAll("<br>", "").
								equals(domainID+"")){
							tab.setSelectedIndex(i);
						}
					}
				}
				else{
					tab.setSelectedIndex(0);
				}
				tab.addChangeListener(cl);
				
				domainPanel.setDomain(domainID);
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		SwingUtilities.invokeLater(t);
	}

	public int getHighlightedDomainID(){
		return domainPanel.domainID;
	}
	
	@Override
	public void doLayout() {
		// The toolbar gets a fixed height of 25 and the tabs get the rest; a view 400 high gives
		// the tabs 375.
		Btnbar.setPreferredSize(new Dimension(getWidth(),25));
		tab.setPreferredSize(new Dimension(getWidth(),getHeight()-25));
		super.doLayout();
	}
	
	/*================*
	 * public methods *
	 *================*/
	public void select(Molecule_3D mol, int type){
		// Any previous selection is cleared first, so passing null only deselects.
		if(selectedPanel != null){
			if(selectedPanel.isSelected)
				selectedPanel.setSelected(false);
			selectedPanel = null;
		}
		if(mol == null)
			return;
		// If the open tab belongs to another domain, the listener is asked to highlight the
		// molecule's domain. On the default tab the title does not parse, and the molecule's domain
		// is sent as well.
		try{
			String s = tab.getTitleAt(tab.getSelectedIndex());
			s = s.replaceAll("<html>", "").replaceAll("</html>", "").replaceAll("<br>", "").trim();
			if(Integer.parseInt(s) != mol.getDomainID()){
				listener.highlightMicroDomain(mol.getDomainID());
			}
		}
		catch (Exception e){
			listener.highlightMicroDomain(mol.getDomainID());
		}
		JScrollPane scroll = (JScrollPane)tab.getSelectedComponent();
		JPanel listpanel = (JPanel)scroll.getViewport().getComponent(0);
		// Marks the entry in the visible tab whose side or type matches and whose code matches,
		// ignoring case, and unselects every other entry there.
		for(int i=0;i<listpanel.getComponentCount();i++){
			Component c = listpanel.getComponent(i);
			if(c instanceof MicroPanel){
				MicroPanel mp = (MicroPanel)c;
				if(mp.type == type && mp.mol.getPDBcode().equalsIgnoreCase(mol.getPDBcode())){
					mp.setSelected(true);
					selectedPanel = mp;
				}
				else{
					if(mp.isSelected)
						mp.setSelected(false);
				}
			}
		}
		
		// An empty rectangle at the origin scrolls just far enough to bring the entry's top-left
		// corner into view.
		if(selectedPanel != null)
			selectedPanel.scrollRectToVisible(new Rectangle(0,0,0,0));
	}
	
	/*==================*
	 * private elements *
	 *==================*/
	/**
	 * panel that appears in molecule list (holds picture of molecule, name
	 * and number and part of the DNDBridge)
	 */
	class MicroPanel extends JPanel implements MouseListener, ChangeListener,
											ActionListener, MouseMotionListener{
		private static final long serialVersionUID = 1L;
		/**
		 * LIPID_EC and LIPID_IC are 1 and 2, the same values setPercentages takes as its mode.
		 */
		public static final int PROTEIN = 0;
		public static final int LIPID_EC = 1;
		public static final int LIPID_IC = 2;
		
		/**
		 * Copied from the molecule when the entry is built; all model lookups for this entry use
		 * it with the current layer.
		 */
		public int domainID;
		public int type;
		public Molecule_3D mol;
		private boolean isSelected = false;
		/**
		 * Holds the last value handed to setNumber, stored unscaled.
		 */
		public double number=0;
		
		JLabel textlabel = new JLabel("" , SwingConstants.LEADING);
		JLabel numberlabel = new JLabel();
		JLabel percentlabel = new JLabel("%");
		/**
		 * Paints a vertical gradient from the molecule colour toward the default panel colour. It
		 * ends at one and a half times the height, so the bottom edge only gets about two thirds
		 * of the way there.
		 */
		private final JPanel north
			= new JPanel(){
			@Override
			public void paintComponent(Graphics g){
				BufferedImage bi = new BufferedImage(getWidth(),getHeight(), BufferedImage.TYPE_INT_BGR);
				Graphics2D g2 = bi.createGraphics();
				GradientPaint gp = new GradientPaint(0,0,getBackground(),0,
						getHeight()+getHeight()/2, new JPanel().getBackground());
				g2.setPaint(gp);
				Rectangle2D r = new Rectangle2D.Double(0,0,getWidth(),getHeight());
				g2.fill(r);
				g.drawImage(bi, 0, 0, null);
			}
		};
		private final JToolBar south = new JToolBar();
		/**
		 * The upper bound is chosen at creation: Integer.MAX_VALUE for absolute counts, 100 for
		 * percentages. setComputeAbsoluteValues changes it when the mode is switched.
		 */
		private final SpinnerNumberModel spinnerModel =
			new SpinnerNumberModel(0.0,0.0,
					(getComputeAbsoluteValues()?Integer.MAX_VALUE:100),1);
		private final JSpinner spinner = new JSpinner(spinnerModel);	
		private final JButton removeBtn = new JButton();
		private final JButton popupBtn = new JButton(">");
		/**
		 * These menu items are created anew each time showPopup runs and stay null until the first
		 * popup, so actionPerformed compares the event source against the latest set.
		 */
		private JMenuItem rotateBtn,
			colorBtn,
			atomColorBtn,
			profileBtn;
		
		/**
		 * Holds the last drag position, so repeated drag events at the same point are not
		 * forwarded.
		 */
		private Point lastPoint = new Point();
		public MicroPanel(Molecule_3D mol, int type){
			MembraneModel model = DataPool.getMembraneModel();

			// Codes longer than seven characters are passed through Cm2_Toolkit.extendRight with
			// 7, and "..." is appended.
			this.textlabel.setText(mol.getPDBcode().length()>7?
					Cm2_Toolkit.extendRight(mol.getPDBcode(), 7)+"...":
						mol.getPDBcode());
			this.domainID = mol.getDomainID();
			this.type = type;
			this.mol = mol;
			this.textlabel.setIconTextGap(5);
			this.north.setBackground(mol.getColor());
			
			// The border is drawn in the tab's background colour, so an unselected entry looks
			// borderless until it is hovered or selected.
			this.setBorder(BorderFactory.createLineBorder(tab.getBackground(), 3));
			
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			
			this.textlabel.addMouseListener(this);
			this.north.addMouseListener(this);

			this.textlabel.addMouseMotionListener(this);
			this.north.addMouseMotionListener(this);
			
			add(this.north);
			add(this.south);
		
			this.north.setLayout(new BoxLayout(this.north, BoxLayout.X_AXIS));
			this.south.setLayout(new BoxLayout(this.south, BoxLayout.X_AXIS));

			this.north.add(this.textlabel);
			this.north.add(Box.createHorizontalGlue());
			this.north.add(this.numberlabel);
			
			this.south.setFloatable(false);
			this.south.add(this.spinner);
			this.south.add(percentlabel);
			this.south.add(this.removeBtn);
			this.south.add(this.popupBtn);
			this.south.add(Box.createHorizontalGlue());

			this.removeBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_remove"));
			this.removeBtn.setToolTipText("Remove this type");
			this.popupBtn.setToolTipText("Options...");
			this.popupBtn.setPreferredSize(new Dimension(15,this.removeBtn.getPreferredSize().height));
			
			if(this.mol instanceof Lipid_3D){
				this.spinner.setToolTipText("Adjust percentages");
			}else{
				this.spinner.setToolTipText("Change count");
			}
			// The model's decimal places set the spinner step; for example, 2 gives a divisor of
			// 100 and a step of 0.01.
			setSpinnerDivisor((int)Math.pow(10, model.getDecimalPlaces()));
			this.spinner.setFont(this.spinner.getFont().deriveFont(this.spinner.getFont().getSize2D()+3));
			this.spinner.setFont(this.spinner.getFont().deriveFont(Font.BOLD));
			this.numberlabel.setFont(this.numberlabel.getFont().deriveFont(this.numberlabel.getFont().getSize2D()+2));
			this.textlabel.setFont(this.textlabel.getFont().deriveFont(this.textlabel.getFont().getSize2D()+1));
			
			this.textlabel.setForeground(Color.black);
			this.numberlabel.setForeground(Color.black);
			
			this.numberlabel.setBorder(BorderFactory.createRaisedBevelBorder());
			
			this.spinner.setPreferredSize(
					new Dimension(60,this.spinner.getPreferredSize().height));
			this.spinner.setMaximumSize(
					new Dimension(70,this.spinner.getPreferredSize().height));
			this.spinner.setMinimumSize(
					new Dimension(70,this.spinner.getPreferredSize().height));
			
			this.spinner.addChangeListener(this);
			this.removeBtn.addActionListener(this);
			this.popupBtn.addActionListener(this);
			
			this.removeBtn.setOpaque(false);
			this.popupBtn.setOpaque(false);
			
			// Applies the collapsed, unselected look. A newly built entry is enabled, so the
			// disabled check inside does not skip this call.
			setSelected(false);
		}
		
		
		public void setSelected(boolean b){
			// A disabled entry ignores selection changes entirely.
			if(!isEnabled())
				return;
			isSelected  = b;
			// Unselected: the entry shows the small image and the number label, and the panel
			// itself listens for mouse events so hovering and pressing anywhere reach it.
			if(!b){
				this.addMouseListener(this);
				this.textlabel.setIcon(new ImageIcon(this.mol.getImageSmall()));
				this.numberlabel.setVisible(true);
				this.south.setVisible(false);
				this.setBorder(BorderFactory.createLineBorder(tab.getBackground(), 3));
				// The % label is shown only for lipids in percentage mode.
				if(type != PROTEIN && !getComputeAbsoluteValues()){
					percentlabel.setVisible(true);
				}else{
					percentlabel.setVisible(false);
				}
				this.textlabel.setToolTipText(null);
				this.north.setToolTipText(null);
			}
			else{
				// Selected: the panel-level mouse listener is removed, while the label and header
				// keep theirs. The spinner and buttons appear with the large image, and lipids get
				// a drag hint tooltip.
				this.removeMouseListener(this);
				this.numberlabel.setVisible(false);
				this.south.setVisible(true);
				this.textlabel.setIcon(new ImageIcon(this.mol.getImageLarge()));
				if(this.mol instanceof Lipid_3D){
					this.textlabel.setToolTipText("<html><font color=\"FFC800\">Hold down left mousebutton " +
					"to drag an instance into the membrane!</font></html>");
					this.north.setToolTipText("<html><font color=\"FFC800\">Hold down left mousebutton " +
							"to drag an instance into the membrane!</font></html>");
				}
				this.setBorder(BorderFactory.createLineBorder(CM2_CONSTANTS.MOLECULE_DEFAULTS.HIGLIGHTING_COLOR_DARK, 3));
				// Scrolls the expanded entry into view inside the tab's scroll pane.
				scrollRectToVisible(getBounds());
			}
		}
		
		public void setEnabled(boolean b){
			super.setEnabled(b);
			this.spinner.setEnabled(b);
			this.removeBtn.setEnabled(b);
			this.popupBtn.setEnabled(b);
			// Enabling attaches this entry to every mouse source it uses, and disabling detaches
			// all of them, so a disabled entry reacts to neither hover nor press.
			if(b){
				this.textlabel.addMouseListener(this);
				this.north.addMouseListener(this);
				
				this.textlabel.addMouseMotionListener(this);
				this.north.addMouseMotionListener(this);
				
				this.numberlabel.addMouseListener(this);
				this.addMouseListener(this);
			}
			else{
				this.textlabel.removeMouseListener(this);
				this.north.removeMouseListener(this);
				
				this.textlabel.removeMouseMotionListener(this);
				this.north.removeMouseMotionListener(this);

				this.numberlabel.removeMouseListener(this);
				this.removeMouseListener(this);				
			}
		}
		
		private void showPopup(Component invoker, Point position){
			// Builds a new menu on every call. The alignment item is added only for lipids, and
			// the atom-colour item's text and icon depend on the molecule's current atom-colour
			// flag.
			JPopupMenu pop = new JPopupMenu();
			this.profileBtn = new JMenuItem("Select Profile");
			this.colorBtn = new JMenuItem("Change Color");
			this.atomColorBtn = new JMenuItem(mol.isUsingAtomColors()?"Use actual Color":"Use Atom Colors");
			this.rotateBtn = new JMenuItem("Change default Alignment");
			pop.add(profileBtn);
			pop.add(colorBtn);
			pop.add(atomColorBtn);
			if(mol instanceof Lipid_3D){
				pop.add(rotateBtn);
			}
			pop.setBackground(mol.getColor());
			
			this.rotateBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_alignLipid"));
			this.colorBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_changeColor"));
			this.profileBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("CG_Manage_Profiles"));
			if(mol.isUsingAtomColors())
				this.atomColorBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_useColor"));
			else
				this.atomColorBtn.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_useAtomColors"));
			this.rotateBtn.setToolTipText("Edit the default alignment if this type");
			this.colorBtn.setToolTipText("Change the color that represents this type");
			this.atomColorBtn.setToolTipText(mol.isUsingAtomColors()?
					"Use the actual color chosen for atomic view modes":
						"Use the original atom colouring for atomic view modes");
			this.profileBtn.setToolTipText("Set or Edit the Molecule Profile of this type");
			
			this.rotateBtn.addActionListener(this);
			this.colorBtn.addActionListener(this);
			this.atomColorBtn.addActionListener(this);
			this.profileBtn.addActionListener(this);
			
			pop.show(invoker, position.x, position.y);
		}
		
		/** gets called when the remove or options button is hit
		 * or one of the popup items. */
		public void actionPerformed(ActionEvent arg0) {
			int layerID = DataPool.getCurrentLayerID();

			// This is a separate if rather than part of the chain, but a popup-button event
			// matches none of the later branches.
			if(arg0.getSource() == this.popupBtn){
				showPopup(this.popupBtn,
						new Point(this.popupBtn.getWidth()/2,this.popupBtn.getHeight()/2));
			}

			// remove btn
			if(arg0.getSource() == this.removeBtn){
				if(promptdelete.isSelected()){
					String category;
					if(type == PROTEIN)
						category = "Protein";
					else
						category = "Lipid";
					if(JOptionPane.showConfirmDialog(this.removeBtn,
							"Are you sure?","Removing "+category,JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION){
						return;
					}
				}
				String code = this.mol.getPDBcode();
				// The proteins are removed from the 3D view through the listener before they are
				// deleted from the model, and the axis visibility is reapplied after each
				// deletion.
				if(type == PROTEIN){
					Protein_3D[] mols = DataPool.getMembraneModel().getAllProteinsOfType(code,this.domainID, layerID);
					listener.removeProteinsFrom3D(mols);
					for(int i=0;i<mols.length;i++){
						DataPool.getMembraneModel().deleteProtein(mols[i]);
						listener.setShowAxis(listener.areAxisVisible());
					}
				}
				else if(type == LIPID_EC){
					// Deletes every EC example lipid of this type in the domain; with sync on, the
					// IC ones of the same code are deleted too.
					Lipid_3D[] mols = DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(code, this.domainID, layerID);
					for(int i=0;i<mols.length;i++){
						DataPool.getMembraneModel().deleteExampleLipidExtra(mols[i]);
					}
					if(syncEcIc.isSelected()){
						Lipid_3D[] mols2 =
							DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(code, this.domainID, layerID);
						for(int j=0;j<mols2.length;j++){
							DataPool.getMembraneModel().deleteExampleLipidIntra(mols2[j]);
						}
					}
					
					// set new percent automatically
					String[] lips =
						DataPool.getMembraneModel().getAllExampleLipidTypesExtraInDomain(domainID, layerID);
					if(lips.length > 0){
						String newcode = lips[0];
						int newval = DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(newcode, domainID, layerID)[0].getPercent();
						if(autosetpercent.isSelected() && !absolutevalues.isSelected()){
							setPercentages(1,newval,newcode, domainID);
						}
					}
					if(syncEcIc.isSelected()){
						lips = DataPool.getMembraneModel().getAllExampleLipidTypesIntraInDomain(domainID, layerID);
						if(lips.length > 0){
							String newcode = lips[0];
							int newval = DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(newcode, domainID, layerID)[0].getPercent();
							if(autosetpercent.isSelected() && !absolutevalues.isSelected()){
								setPercentages(2,newval,newcode, domainID);
							}
						}						
					}
				}
				else{
					// This branch mirrors the EC branch with the sides swapped: IC is deleted and
					// redistributed first, then EC when sync is on.
					Lipid_3D[] mols = DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(code, this.domainID, layerID);
					for(int i=0;i<mols.length;i++){
						DataPool.getMembraneModel().deleteExampleLipidIntra(mols[i]);
					}
					if(syncEcIc.isSelected()){
						Lipid_3D[] mols2 =
							DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(code, this.domainID, layerID);
						for(int j=0;j<mols2.length;j++){
							DataPool.getMembraneModel().deleteExampleLipidExtra(mols2[j]);
						}
					}
					// set new percent automatically
					String[] lips =
						DataPool.getMembraneModel().getAllExampleLipidTypesIntraInDomain(domainID,layerID);
					if(lips.length > 0){
						String newcode = lips[0];
						int newval = DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(newcode, domainID, layerID)[0].getPercent();
						if(autosetpercent.isSelected() && !absolutevalues.isSelected()){
							setPercentages(2,newval,newcode, domainID);
						}
					}
					if(syncEcIc.isSelected()){
						lips = DataPool.getMembraneModel().getAllExampleLipidTypesExtraInDomain(domainID, layerID);
						if(lips.length > 0){
							String newcode = lips[0];
							int newval = DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(newcode, domainID, layerID)[0].getPercent();
							if(autosetpercent.isSelected() && !absolutevalues.isSelected()){
								setPercentages(1,newval,newcode, domainID);
							}
						}						
					}
				}
				// Domains are reorganised and the views refreshed after every kind of removal.
				DataPool.getMembraneModel().organizeDomains();
				listener.refreshViews(true, true, true, false, false, true, true);
			}

			// change color btn
			else if(arg0.getSource() == this.colorBtn){
				// The OK listener sets x to 1. This Point serves as a mutable flag because the
				// anonymous listener can only capture a final local.
				final Point pointAsBoolean = new Point(0,0);
				JColorChooser colorChooser = new JColorChooser();
				JDialog dialog = JColorChooser.createDialog(null,
	                "Pick a Color",
	                true,  //modal
	                colorChooser,
	                new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							pointAsBoolean.x=1;
						}
					},
	                null);
				colorChooser.setColor(mol.getColor());
				// The dialog is modal, so this call blocks until it closes. If it is cancelled or
				// closed, x stays 0 and nothing changes.
				dialog.setVisible(true);
				Color newColor = colorChooser.getColor();
				if(pointAsBoolean.x == 0)
					return;

				if(!newColor.equals(mol.getColor())){

					String code = null;
					// Atom colours are recomputed for every recoloured molecule only when the
					// overall render mode is neither 0 nor 3.
					boolean atomicRenderMode = DataPool.J3DSettings.overallRenderMode != 0 && DataPool.J3DSettings.overallRenderMode != 3;
					listener.dockScreen(false);
					code = mol.getPDBcode();
					Molecule_3D[] mols;
					
					// Recolouring covers up to four groups: placed molecules of this type and
					// side, then the other side's placed lipids when sync is on, then this side's
					// example lipids, then the other side's example lipids when sync is on.
					// Proteins use only the first group.
					if(type == PROTEIN){
						mols = DataPool.getMembraneModel().getAllProteinsOfType(code,this.domainID, layerID);
					}
					else if(type == LIPID_EC){
						mols = DataPool.getMembraneModel().getAllLipidsOfTypeExtra(code, this.domainID, layerID);
					}
					else{
						mols = DataPool.getMembraneModel().getAllLipidsOfTypeIntra(code, this.domainID, layerID);
					}
					for(int i=0;i<mols.length;i++){
						mols[i].setColor(newColor);
						if(atomicRenderMode){
							mols[i].updateAtomColors();
						}
					}
					Molecule_3D[] mols2;
					if(type == LIPID_EC && syncEcIc.isSelected()){
						mols2 = DataPool.getMembraneModel().getAllLipidsOfTypeIntra(code, this.domainID, layerID);
					}
					else if(type == LIPID_IC && syncEcIc.isSelected()){
						mols2 = DataPool.getMembraneModel().getAllLipidsOfTypeExtra(code, this.domainID, layerID);
					}
					else{
						mols2 = null;
					}
					if(mols2 != null){
						for(int i=0;i<mols2.length;i++){
							mols2[i].setColor(newColor);
							if(atomicRenderMode){
								mols2[i].updateAtomColors();
							}
						}
					}
					
					Molecule_3D[] mols3;
					if(type == LIPID_EC){
						mols3 = DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(code, this.domainID, layerID);
					}
					else if(type == LIPID_IC){
						mols3 = DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(code, this.domainID, layerID);
					}
					else{
						mols3 = null;
					}
					if(mols3 != null){
						for(int i=0;i<mols3.length;i++){
							mols3[i].setColor(newColor);
							if(atomicRenderMode){
								mols3[i].updateAtomColors();
							}
						}
					}
					
					Molecule_3D[] mols4;
					if(type == LIPID_EC && syncEcIc.isSelected()){
						mols4 =
							DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(code, this.domainID, layerID);
					}
					else if(type == LIPID_IC && syncEcIc.isSelected()){
						mols4 =
							DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(code, this.domainID, layerID);
					}
					else{
						mols4 = null;
					}
					if(mols4 != null){
						for(int i=0;i<mols4.length;i++){
							mols4[i].setColor(newColor);
							if(atomicRenderMode){
								mols4[i].updateAtomColors();
							}
						}
					}
					
					listener.dockScreen(true);
					listener.refreshViews(true, false, false, true, false, false, true);
					DataPool.setMembraneHasBeenEditedAgain(true);
				}
			}

			// change atom color btn
			else if(arg0.getSource() == this.atomColorBtn){
				// Each molecule's atom-colour flag is flipped on its own, so molecules that had
				// different flags still differ afterwards. The groups covered are the same four as
				// for recolouring.
				listener.dockScreen(false);
				String code = null;
				code = this.mol.getPDBcode();
				Molecule_3D[] mols;
				if(type == PROTEIN){
					mols = DataPool.getMembraneModel().getAllProteinsOfType(code,this.domainID, layerID);
				}
				else if(type == LIPID_EC){
					mols = DataPool.getMembraneModel().getAllLipidsOfTypeExtra(code, this.domainID, layerID);
				}
				else{
					mols = DataPool.getMembraneModel().getAllLipidsOfTypeIntra(code, this.domainID, layerID);
				}
				for(int i=0;i<mols.length;i++){
					mols[i].setUseAtomColors(!mols[i].isUsingAtomColors());
					mols[i].updateAtomColors();
				}
				Molecule_3D[] mols2;
				if(type == LIPID_EC && syncEcIc.isSelected()){
					mols2 = DataPool.getMembraneModel().getAllLipidsOfTypeIntra(code, this.domainID, layerID);
				}
				else if(type == LIPID_IC && syncEcIc.isSelected()){
					mols2 = DataPool.getMembraneModel().getAllLipidsOfTypeExtra(code, this.domainID, layerID);
				}
				else{
					mols2 = null;
				}
				if(mols2 != null){
					for(int i=0;i<mols2.length;i++){
						mols2[i].setUseAtomColors(!mols2[i].isUsingAtomColors());
						mols2[i].updateAtomColors();
					}
				}
				
				Molecule_3D[] mols3;
				if(type == LIPID_EC){
					mols3 = DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(code, this.domainID, layerID);
				}
				else if(type == LIPID_IC){
					mols3 = DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(code, this.domainID, layerID);
				}
				else{
					mols3 = null;
				}
				if(mols3 != null){
					for(int i=0;i<mols3.length;i++){
						mols3[i].setUseAtomColors(!mols3[i].isUsingAtomColors());
						mols3[i].updateAtomColors();
					}
				}
				
				Molecule_3D[] mols4;
				if(type == LIPID_EC && syncEcIc.isSelected()){
					mols4 =
						DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(code, this.domainID, layerID);
				}
				else if(type == LIPID_IC && syncEcIc.isSelected()){
					mols4 =
						DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(code, this.domainID, layerID);
				}
				else{
					mols4 = null;
				}
				if(mols4 != null){
					for(int i=0;i<mols4.length;i++){
						mols4[i].setUseAtomColors(!mols4[i].isUsingAtomColors());
						mols4[i].updateAtomColors();
					}
				}
				
				listener.dockScreen(true);
				listener.refreshViews(true, false, false, true, false, false, true);
				DataPool.setMembraneHasBeenEditedAgain(true);
			}
			
			// rotate btn
			else if(arg0.getSource() == this.rotateBtn){
				String code = null;
				code = this.mol.getPDBcode();
				Lipid_3D lip;
				// Uses the first example lipid of the side and passes 0 for EC and 1 for IC. This
				// item exists only on lipid entries; a type with no example lipid makes the index
				// 0 access throw.
				if(type == LIPID_EC){
					lip = DataPool.getMembraneModel().getAllExampleLipidsOfTypeExtra(code, this.domainID, layerID)[0];
					listener.alignExampleLipid(lip,0);
				}
				else{
					lip = DataPool.getMembraneModel().getAllExampleLipidsOfTypeIntra(code, this.domainID, layerID)[0];
					listener.alignExampleLipid(lip,1);
				}
			}
			// profile btn
			else if (arg0.getSource() == this.profileBtn){
				listener.openMoleculeEditorFromCV(mol);
			}
		}
	
		/**
		 * re-converts one decimal number to an integer.
		 * @param percent value to be converted
		 * @return integer value.
		 */
		private int convertPercentage(double percent){
			// Converts by splitting the decimal string rather than by arithmetic. In percentage
			// mode, the fraction is padded with zeros to the decimal places and the first n
			// fraction digits are joined to the integer part, so 25.5 with 2 places gives 2550.
			// Extra digits are cut off, not rounded, so 25.567 gives 2556. Otherwise only the
			// integer part is kept, so 12.0 gives 12.
			String ganzeZahl;
			String oldval = String.valueOf(percent);
			if (type != PROTEIN && !getComputeAbsoluteValues()) {
				int k=0;
				while(oldval.charAt(k)!='.' && k!=oldval.length())
					k++;
				if(k==0) return (int)percent;
				ganzeZahl = oldval.substring(0,k);	
				int n = (Integer)decimalplaces.getValue();
				int m = oldval.substring(k+1).length();
				if(n>m){
					for (int i = 0; i<n-m; i++){
						oldval+='0';
					}
				}

				if(Integer.parseInt(decimalplaces.getValue().toString())>=1){
					String decimalVal = decimalplaces.getValue().toString();
					ganzeZahl = ganzeZahl+oldval.substring(k+1, k+1+Integer.parseInt(decimalVal));
				}
			} else {
				ganzeZahl = oldval.substring(0, oldval.indexOf("."));
			}

			return Integer.parseInt(ganzeZahl);
		}

		public void setSpinnerDivisor(int divisor){
			// only percentage lipids get a fractional step size
			if(type == PROTEIN || getComputeAbsoluteValues())
				return;
			
			double stepSize;
			// A divisor of 10 gives a step of 0.1.
			stepSize = 1.0/(double)divisor;

			((SpinnerNumberModel)this.spinner.getModel())
				.setStepSize(stepSize);
		}
		
		/**
		 * Reads the spinner value by parsing its text form as a double.
		 */
		public double getSpinnerValue(){
			return Double.parseDouble(this.spinner.getValue().toString());
		}

		/** gets called when spinner is used */
		public void stateChanged(ChangeEvent arg0) {
			// Ignores spinner events fired while updateIt is syncing the controls.
			if(initing)
				return;
			
			// Compares the scaled spinner value against the model. For proteins the model value is
			// the count of that type; for lipids it is the first example lipid's stored percent.
			// If they are equal, nothing happens.
			int newval = convertPercentage(
					Double.parseDouble(this.spinner.getValue().toString()));
			MembraneModel model = DataPool.getMembraneModel();
			int layerID = DataPool.getCurrentLayerID();
			int oldval;
			if(type == PROTEIN){
				oldval = model.getAllProteinsOfType(mol.getPDBcode(), domainID, layerID).length;
			}
			else if(type == LIPID_EC){
				oldval = model.getAllExampleLipidsOfTypeExtra(mol.getPDBcode(), domainID, layerID)[0].getPercent();
			}
			else{
				oldval = model.getAllExampleLipidsOfTypeIntra(mol.getPDBcode(), domainID, layerID)[0].getPercent();
			}
			if(oldval == newval){
				return;
			}
			int diff = newval-oldval;
			int addedOnes = -1;
			if(diff < 0){
				diff *= -1;
				// The spinner minimum is 0, so the difference never exceeds the current count.
				// Each pass re-queries the list, so an already deleted protein is never picked
				// again and the list never runs empty.
				if(type == PROTEIN){
					Vector<Protein_3D> prots2delete = new Vector<Protein_3D>();
					for(int i=0;i<diff;i++){
						Protein_3D[] prots =
							model.getAllProteinsOfType(mol.getPDBcode(), domainID, layerID);
						Protein_3D prot2delete =
							prots[new Random().nextInt(prots.length)];
						prots2delete.add(prot2delete);
						model.deleteProtein(prot2delete);
					}
					listener.removeProteinsFrom3D(prots2delete.toArray(new Protein_3D[0]));
					DataPool.getMembraneModel().organizeDomains();
					listener.refreshViews(true, true, false, true, false, true, false);
					listener.setShowAxis(listener.areAxisVisible());
					listener.selectProteinsByCode(mol.getPDBcode(),domainID);
				}
				else if(type > PROTEIN){
					// Lipids on either side go through setPercentages. With sync on, the other
					// side gets the same value, and then every lipid entry of the visible tab is
					// refreshed.
					setPercentages(type, newval, mol.getPDBcode(), domainID);
					if(type == LIPID_EC && syncEcIc.isSelected()){
						setPercentages(LIPID_IC, newval, mol.getPDBcode(), domainID);
					}
					else if(type == LIPID_IC && syncEcIc.isSelected()){
						setPercentages(LIPID_EC, newval, mol.getPDBcode(), domainID);
					}
					upDatePercentagesOnly();
				}
			}
			else{
				if(type == PROTEIN){
					// Proteins are added one at a time, with the axes hidden during the loop. The
					// loop stops at the first placement the listener reports as failed, and
					// addedOnes holds the number actually placed.
					addedOnes = 0;
					boolean axiswerevisible = listener.areAxisVisible();
					if(axiswerevisible)
						listener.setShowAxis(false);
					for(;addedOnes<diff;addedOnes++){
						Protein_3D tmp = model.getAllProteinsOfType(mol.getPDBcode(), domainID, layerID)[0];
						// prefer the model number remembered for this file, if any
						int modelnumber = tmp.getModelSet();
						try{
							modelnumber = DatabaseView.ModelByFile.get(tmp.getPDBFile().getAbsolutePath()).intValue();
						}catch(Exception e){}
						if(!listener.addANewProteinAtRandomPosition(this.mol.getPDBcode(), tmp.getPDBFile().getPath(), modelnumber, domainID)){
							break;
						}
					}
					DataPool.getMembraneModel().organizeDomains();
					if(axiswerevisible)
						listener.setShowAxis(true);
					listener.refreshViews(true, true, false, true, false, true, false);
					listener.selectProteinsByCode(mol.getPDBcode(),domainID);
				}
				else if(type > PROTEIN){
					setPercentages(type,newval,mol.getPDBcode(), domainID);
					if(type == LIPID_EC && syncEcIc.isSelected()){
						setPercentages(LIPID_IC,newval,mol.getPDBcode(), domainID);
					}
					else if(type == LIPID_IC && syncEcIc.isSelected()){
						setPercentages(LIPID_EC,newval,mol.getPDBcode(), domainID);
					}
					upDatePercentagesOnly();
				}
			}
			// addedOnes stays -1 unless proteins were being added, so the warning appears only
			// when an increase placed fewer proteins than requested.
			if(type == PROTEIN && addedOnes < diff && addedOnes > -1){
				JOptionPane.showMessageDialog(null, "Unable to place the requested Number of Proteins\n" +
						"\nAbsolute Number of Proteins Added: "+addedOnes, "Adding Interrupted",JOptionPane.WARNING_MESSAGE);
			}
		}
		
		public void setNumber(double number){
			this.number = new Double(number);
			// The entry is detached from its own spinner while the value is set, so showing a
			// number does not count as a user edit.
			this.spinner.removeChangeListener(this);
			
			// Proteins and absolute counts are shown as they are. In percentage mode the stored
			// integer is divided by ten per decimal place: 2550 with 2 places shows 25.5 in the
			// spinner and "25.5 %" in the label.
			if(type == PROTEIN || getComputeAbsoluteValues()){
				spinner.setValue(number);
				this.numberlabel.setText(convertPercentage(number)+" ");
			} else if(Integer.parseInt(decimalplaces.getValue().toString()) == 0){
				spinner.setValue(number);
				this.numberlabel.setText(convertPercentage(number) + " %");
			} else if(Integer.parseInt(decimalplaces.getValue().toString()) == 1){
				spinner.setValue(number/10.);
				this.numberlabel.setText(number/10. + " %");
			} else if(Integer.parseInt(decimalplaces.getValue().toString()) == 2){
				spinner.setValue(number/100.);
				this.numberlabel.setText(number/100. + " %");
			} else if(Integer.parseInt(decimalplaces.getValue().toString()) == 3){
				spinner.setValue(number/1000.);
				this.numberlabel.setText(number/1000. + " %");
			}
			this.spinner.addChangeListener(this);
		}

		public void setComputeAbsoluteValues(boolean computeAbsoluteValues,
				double number){
			// The switch to absolute values lifts the spinner limit, and the lipid's stored percent
			// is overwritten with the count truncated at the '.'. The switch back (a panel whose
			// limit is not 100) sets the limit to 100 again and stores the type's share instead.
			if(computeAbsoluteValues){
				((SpinnerNumberModel)spinner.getModel()).setMaximum(Double.MAX_VALUE);
				setNumber(number);
				if(mol instanceof Lipid_3D){
					((Lipid_3D)mol).setPercent(new Integer( (String.valueOf(number)).substring(0, (String.valueOf(number)).indexOf(".") )));
				}
			} else if(!((SpinnerNumberModel)spinner.getModel()).getMaximum().equals(100.0)){
				((SpinnerNumberModel)spinner.getModel()).setMaximum(100.0);
				setNumber(number);
				if(mol instanceof Lipid_3D){
					((Lipid_3D)mol).setPercent(new Integer( (String.valueOf(number)).substring(0, (String.valueOf(number)).indexOf(".") )));
				}
			}
		}
		
		// MOUSELISTENER METHODS
		public void mouseClicked(MouseEvent arg0) {
		}

		/**
		 * While the entry is unselected, hovering draws the border in the molecule colour.
		 * updateColors calls this with null, which works because the event is never read.
		 */
		public void mouseEntered(MouseEvent arg0) {
			if(!this.isSelected)
				this.setBorder(BorderFactory.createLineBorder(mol.getColor(), 3));
		}

		public void mouseExited(MouseEvent arg0) {
			if(!this.isSelected)
				this.setBorder(BorderFactory.createLineBorder(tab.getBackground(), 3));
		}

		/**
		 * Any press on an unselected entry asks the listener to select it, and a right-click also
		 * opens the options menu.
		 */
		public void mousePressed(MouseEvent arg0) {

			if(!this.isSelected)
				listener.selectFromCV(this.mol,this.type);

			if(arg0.getButton() == MouseEvent.BUTTON3){
				showPopup(arg0.getComponent(),arg0.getPoint());
			}
			
			if(this.mol instanceof Protein_3D)
				return;
			// A left press on the label or header starts the drag timer unless the modifiers equal
			// exactly left button plus Ctrl. Proteins never start a drag.
			if(arg0.getSource() == this.textlabel || arg0.getSource() == this.north){
				if(arg0.getButton() == MouseEvent.BUTTON1
						&& arg0.getModifiers() != (MouseEvent.BUTTON1_MASK|MouseEvent.CTRL_MASK)){
					startDragTimer(arg0,this.mol);
				}
			}
			
		}

		public void mouseReleased(MouseEvent arg0) {
			if(this.mol instanceof Protein_3D)
				return;
			if(arg0.getSource() == this.textlabel || arg0.getSource() == this.north){
				if(arg0.getButton() == MouseEvent.BUTTON1
						&& arg0.getModifiers() != (MouseEvent.BUTTON1_MASK|MouseEvent.CTRL_MASK)){
					// Releasing the left button ends any drag and reports it as not cancelled,
					// even when the timer had not yet activated the drag.
					quitDnd(false);
				}
			}
		}
		
		public void mouseDragged(MouseEvent arg0) {
			if(this.mol instanceof Protein_3D)
				return;
			
			// Drag events count only after the timer has handed a molecule to DataPool.DNDBridge,
			// and a repeated position is skipped.
			if(DataPool.DNDBridge.getCurrentMolecule() == null)
				return;
			
			if(arg0.getPoint().equals(lastPoint))
				return;
			
			lastPoint = arg0.getPoint();
			Point loc = arg0.getPoint();
			// The point is converted to screen coordinates before it is forwarded, because the
			// listener places the molecule relative to the screen rather than this entry.
			SwingUtilities.convertPointToScreen(loc, (Component)arg0.getSource());
			
			listener.DnDEventOccured(loc);
		
		}

		public void mouseMoved(MouseEvent e) {
		}
	}
	
	/**
	 * Any timer still running is stopped before a new one starts. The cast to Lipid_3D relies on
	 * the caller having already returned for proteins.
	 */
	private void startDragTimer(MouseEvent arg0, Molecule_3D mol) {
		if(dndThread != null && dndThread.isAlive())
			dndThread.stop();
		
		dndThread = new DNDThread((Lipid_3D)mol);
		dndThread.start();
		
	}

	// delays activation of drag&drop after the mouse was pressed
	DNDThread dndThread;
	/**
	 * Waits 800 ms after a press and then switches the cursor and activates DataPool.DNDBridge
	 * with the lipid. A release within that time stops the thread first, so no drag begins.
	 */
	private class DNDThread extends Thread{
		private final Lipid_3D currentLipid;
		public DNDThread(final Lipid_3D lip){
			currentLipid = lip;
		}
		public void run(){
			try {
				Thread.sleep(800);
				setCursor(Cm2_IconDepot.DNDCursor);
				DataPool.DNDBridge.activate(currentLipid);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Restores the default cursor in every case. Once any timer thread has been created, it stops
	 * it, reports the end of the drag to the listener and deactivates the bridge.
	 */
	private void quitDnd(boolean cancelled) {
		setCursor(Cursor.getDefaultCursor());
		if(dndThread == null)
			return;
		dndThread.stop();
		listener.DNDFinished(cancelled);
		DataPool.DNDBridge.deactivate();
	}

	
	/**
	 * The header above the tabs shows which domain is highlighted. Its change and remove buttons
	 * appear only for micro domains and pass the model domain at index domainID-1, which relies on
	 * micro domain id n sitting at index n-1.
	 */
	private class DomainPanel extends JToolBar{
		JLabel label = new JLabel("",SwingConstants.LEADING);
		JToolBar btnpanel = new JToolBar();
		JButton change = new JButton();
		JButton remove = new JButton();
		int domainID = 0;
		public DomainPanel(){
			setFloatable(false);
			setOrientation(JToolBar.VERTICAL);
			change.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_changeArea"));
			remove.setIcon(Cm2_IconDepot.getSpecifiedIcon("CV_remove"));
			
			btnpanel.setFloatable(false);
			change.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					listener.startDomainChange(DataPool.getMembraneModel().getMicroDomain(domainID-1));
				}}
			);
			remove.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					listener.removeMicroDomain(DataPool.getMembraneModel().getMicroDomain(domainID-1));
				}}
			);
			add(label);
			label.setFont(label.getFont().deriveFont(label.getFont().getSize2D()+2));
			btnpanel.add(change);
			btnpanel.add(remove);
			btnpanel.setBorder(BorderFactory.createEtchedBorder());
			add(Box.createVerticalStrut(btnpanel.getPreferredSize().height));
			add(Box.createHorizontalGlue());
			add(btnpanel);
			btnpanel.setVisible(false);
		}
		public void setDomain(int domainID) {
			this.domainID = domainID;
			// Ids above 0 are micro domains; 0 and below show the default area and hide the
			// buttons.
			if(domainID > 0){
				label.setText("Micro Domain "+domainID);
				btnpanel.setVisible(true);
			}
			else{
				label.setText("Default Area");
				btnpanel.setVisible(false);
			}
		}
		/**
		 * Only the two buttons change state; the toolbar itself keeps its own enabled state.
		 */
		public void setEnabled(boolean b) {
			change.setEnabled(b);
			remove.setEnabled(b);
		}
	}


	public void stateChanged(ChangeEvent arg0) {
		if(arg0.getSource() == tab){
			// With no tab selected the view reports domain 0. Otherwise the stripped tab title is
			// parsed as the domain id, and the default tab's title fails to parse and also reports
			// 0.
			if(tab.getSelectedIndex()<0){
				listener.highlightMicroDomain(0);
				return;
			}
			String s = tab.getTitleAt(tab.getSelectedIndex());
			try{
				s = s.replaceAll("<html>", "").replaceAll("</html>", "").replaceAll("<br>", "").trim();
				listener.highlightMicroDomain(Integer.parseInt(s));
			}
			catch (Exception e){
				listener.highlightMicroDomain(0);
			}
		}
		
		// Changing the decimal places rescales every non-zero stored percentage by one factor of
		// ten per decimal place changed. For example, 25 at 0 places becomes 250 at 1 place, and 250 goes back to
		// 25. The direction comes from comparing against oldDecimalPlaces, so that field must hold
		// the previous spinner value when this runs.
		if (arg0.getSource() == decimalplaces){
			DataPool.getMembraneModel().setDecimalPlaces(Integer.parseInt(decimalplaces.getValue().toString()));
			// The factor is ten per decimal place of difference in either direction: going from 3
			// places to 1 gives 100.
			int scale = (int)Math.pow(10, Math.abs(Integer.parseInt(decimalplaces.getValue().toString())-oldDecimalPlaces));
			// Lipids of the current layer are rescaled through the entries of every tab, and each
			// entry's display is refreshed. Percents of 0 stay 0, and scaling down divides as
			// integers, so 2555 going from 2 places to 0 becomes 25.
			for(int a = 0; a<tab.getTabCount();a++){
				JPanel listpanel = lists.elementAt(a);
				for(int i=0;i<listpanel.getComponentCount();i++){
					Component c = listpanel.getComponent(i);
					if(c instanceof MicroPanel){
						MicroPanel mp = (MicroPanel)c;
						if(mp.mol instanceof Lipid_3D){
							if(((Lipid_3D)mp.mol).getPercent()!=0){
								if (oldDecimalPlaces<Integer.parseInt(decimalplaces.getValue().toString())){
										((Lipid_3D)mp.mol).setPercent(((Lipid_3D)mp.mol).getPercent()*scale);
								} else if (oldDecimalPlaces>Integer.parseInt(decimalplaces.getValue().toString())){
										((Lipid_3D)mp.mol).setPercent(((Lipid_3D)mp.mol).getPercent()/scale);
								} 
							}
							mp.setNumber(((Lipid_3D)mp.mol).getPercent());
						}
					}
				}
			}
			MembraneModel model = DataPool.getMembraneModel();
			int layerID = DataPool.getCurrentLayerID();
			Vector<Lipid_3D> lipidsExtra = model.getAllExampleLipidsExtra();
			for (Lipid_3D lipid : lipidsExtra){
				// The current layer was handled through the entries above, so it is skipped here
				// and not scaled twice. Example lipids of every other layer are rescaled directly.
				if (lipid.getLayerID()==layerID || lipid.getPercent()==0) {
					continue;
				}
				if (oldDecimalPlaces<Integer.parseInt(decimalplaces.getValue().toString())){
						lipid.setPercent(lipid.getPercent()*scale);
					} else if (oldDecimalPlaces>Integer.parseInt(decimalplaces.getValue().toString())){
						lipid.setPercent(lipid.getPercent()/scale);
					}
			}
		
			Vector<Lipid_3D> lipidsIntra = model.getAllExampleLipidsIntra();
			for (Lipid_3D lipid : lipidsIntra){
				if (lipid.getLayerID()==layerID || lipid.getPercent()==0) {
					continue;
				}
				if (oldDecimalPlaces<Integer.parseInt(decimalplaces.getValue().toString())){
						lipid.setPercent(lipid.getPercent()*scale);
					} else if (oldDecimalPlaces>Integer.parseInt(decimalplaces.getValue().toString())){
						lipid.setPercent(lipid.getPercent()/scale);
					}
			}
			// Records the new value as the base for the next change.
			oldDecimalPlaces = Integer.parseInt(decimalplaces.getValue().toString());
		}
	}


	private void upDatePercentagesOnly() {
		// Refreshes only the lipid entries of the visible tab from their stored percents, then
		// resyncs oldDecimalPlaces with the spinner.
		JPanel listpanel = lists.elementAt(tab.getSelectedIndex());
		for(int i=0;i<listpanel.getComponentCount();i++){
			Component c = listpanel.getComponent(i);
			if(c instanceof MicroPanel){
				MicroPanel mp = (MicroPanel)c;
				if(mp.mol instanceof Lipid_3D){
					mp.setNumber(((Lipid_3D)mp.mol).getPercent());
				}
			}
		}
		oldDecimalPlaces = Integer.parseInt(decimalplaces.getValue().toString());
	}

	public void updateColors() {
		// Reapplies the hover border to every entry of the visible tab, which redraws unselected
		// entries in their possibly changed molecule colour. Any exception, such as no tab being
		// selected, is ignored.
		try {
			JPanel listpanel = lists.elementAt(tab.getSelectedIndex());
			for(int i=0;i<listpanel.getComponentCount();i++){
				Component c = listpanel.getComponent(i);
				if(c instanceof MicroPanel){
					MicroPanel mp = (MicroPanel)c;
					mp.mouseEntered(null);
				}
			}
		} catch (Exception e) {
		}
	}
}
