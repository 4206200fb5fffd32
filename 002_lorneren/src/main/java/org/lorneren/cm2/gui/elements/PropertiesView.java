/*
 * Displays details about a PDB entry, selected molecules, a lipid template or the current membrane
 * in a header strip with a mode title above a scrollable body. Each public show method sets the
 * shared mode, the current molecules and the membrane flag, then calls showIt. showIt fills a
 * twelve-slot array of word-wrapped text blocks, collects file size and geometry figures, and sets
 * the body's preferred height from an estimate. The inner panels then paint only from that shared
 * state during Swing repaints, so showIt must run before a paint can show new data. Both listeners
 * must be registered before membrane info or entries with a PDB file are shown, because header
 * painting, body painting and the user-note lookup call them.
 */
package org.lorneren.cm2.gui.elements;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.interfaces.DatabaseViewListener;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.misc.Cm2_IconDepot;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Matrix3f;

/**
 * The properties view to display PDB file and membrane file information.
 */
public class PropertiesView extends JPanel 
{
	/**
	 * Molecules last passed in; updateCurrentView shows the first one again. It is null for file
	 * entries, membrane info and cleared views.
	 */
	private Molecule_3D currentMolecules[];
	
	/**
	 * True only after showMembraneInfo; every other show or clear method resets it to false.
	 */
	boolean isMembraneAttrsShowing=false;
	
	/**
	 * Display modes. showIt stores one in mode and both inner panels branch on it; ENTRYP and
	 * ENTRYL are protein and lipid file entries, and NEUTRAL is a file of any other type.
	 */
	private final int MINFO=0;
	private final int ENTRYP=1;
	private final int ENTRYL=7;
	private final int SSELECT=2;
	private final int MSELECT=3;
	private final int LIPID=4;
	private final int ERR=5;
	private final int OFF=6;
	private final int NEUTRAL=8;
	
	final Font font1= new Font("Arial", Font.BOLD, 11);
	final Font font2= new Font("Arial", Font.PLAIN, 10);
	final Font fontheader= new Font("Arial", Font.PLAIN, 15);
	HeaderPanel headerpanel=new HeaderPanel();
	Panel P=new Panel();
	JScrollPane scroll;
	/**
	 * Starts as OFF, so the body stays blank until a show method runs.
	 */
	private int mode=OFF;
	/**
	 * Twelve slots filled by showIt: 0 code, 1 header, 2 title, 3 source, 4 file path, 5 active
	 * model, 6 author, 7 date, 8 instance ID, 9 user notes, 10 atomic mass, 11 profile. A null
	 * slot is skipped both in painting and in the height estimate.
	 */
	private StringWrapper wrappers[];
	/**
	 * Position, height and rotation of a single selection; showIt resets them on every call and
	 * only fills them for SSELECT.
	 */
	private float xcoord;
	private float zcoord;
	private float ytrans;
	private Matrix3f matrix;
	/**
	 * Byte size of the shown molecule's PDB source. filesizemulti is that size times the number of
	 * copies in the membrane, used for multiple selections and lipid templates.
	 */
	private long filesizesingle;
	private int lipidcountExtra;
	private int lipidcountIntra;
	private long filesizemulti;
	/**
	 * Left margin and line height in pixels, shared by the height estimate and the painting code
	 * so the two stay in step.
	 */
	private final int borderL=15;
	private final int rowspace=12;
	/**
	 * Icons for the membrane summary rows. Each has a plain and a "_w" variant, and painting picks
	 * the "_w" one when the bright appearance setting is on; the last three pairs are 24 pixels
	 * wide.
	 */
	private final BufferedImage image1=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image1w=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image2=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image2w=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image3=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image3w=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image4=new BufferedImage(24,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image4w=new BufferedImage(24,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image5=new BufferedImage(24,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image5w=new BufferedImage(24,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image6=new BufferedImage(24,16,BufferedImage.TYPE_INT_ARGB);
	private final BufferedImage image6w=new BufferedImage(24,16,BufferedImage.TYPE_INT_ARGB);
	
	private DatabaseViewListener dblistener;
	private Engine.MembraneOperations melistener;
		
	/**
	 * Construct an empty properties view.
	 */
	public PropertiesView()
	{
		// Header stacked above the scroll pane; doLayout later sizes both to the panel width.
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(headerpanel);
		add(scroll=new JScrollPane(P));
		
		image1.getGraphics().setColor(Color.white);
		image1w.getGraphics().setColor(Color.white);
		
		image2.getGraphics().setColor(Color.white);
		image2w.getGraphics().setColor(Color.white);
		
		image3.getGraphics().setColor(Color.white);
		image3w.getGraphics().setColor(Color.white);
		
		image4.getGraphics().setColor(Color.white);
		image4w.getGraphics().setColor(Color.white);
		
		image5.getGraphics().setColor(Color.white);
		image5w.getGraphics().setColor(Color.white);
		
		image6.getGraphics().setColor(Color.white);
		image6w.getGraphics().setColor(Color.white);
		
		image1.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_Prot").getImage(), 0,0,null);
		image1w.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_Prot_w").getImage(), 0,0,null);

		image2.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipEC").getImage(), 0,0,null);
		image2w.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipEC_w").getImage(), 0,0,null);
		
		// The intracellular lipid icons are drawn 4 pixels higher, so their top 4 pixel rows fall
		// outside the 16 pixel image.
		image3.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipIC").getImage(), 0,-4,null);
		image3w.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipIC_w").getImage(), 0,-4,null);

		image4.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_Area").getImage(), 0,0,null);
		image4w.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_Area_w").getImage(), 0,0,null);
		
		image5.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipECratio").getImage(), 0,0,null);
		image5w.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipECratio_w").getImage(), 0,0,null);
		
		image6.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipICratio").getImage(), 0,0,null);
		image6w.getGraphics().drawImage( Cm2_IconDepot.getSpecifiedIcon("CV_LipICratio_w").getImage(), 0,0,null);
	}
	
	/**
	 * Show file info for given file. 
	 * @param file file to show
	 * @param type type of file
	 */
	public void showProperties(File file, int type)
	{
		isMembraneAttrsShowing=false;
		currentMolecules=null;
		PdbReader_3D reader = new PdbReader_3D();
		// A null file blanks the view without the error message.
		if(file==null)
		{
			clearView(false);
			return;
		}
		else
		{
			try 
			{
				// Only the attribute records are read. They go into a fresh Protein_3D for every
				// type, since showIt only reads its text fields, file and model set in entry
				// modes.
				PdbReader_3D.PdbAttributes attrs=reader.readAttributes(file);
				Molecule_3D molecule=new Protein_3D();
				// This local shadows the field and is handed to showIt. Type 0 maps to a protein
				// entry, 1 to a lipid entry, and any other value to NEUTRAL.
				int mode;
				if(type==0) mode=ENTRYP;
				else if(type==1) mode=ENTRYL;
				else mode=NEUTRAL;
				
				molecule.setPDBFile(file);
				molecule.setDate(attrs.getDate());
				molecule.setTitle(attrs.getTitles());
				molecule.setHeader(attrs.getHeader());
				molecule.setSOURCE(attrs.getSpecies());
				molecule.setAuthor(attrs.getAuthor());
				molecule.setPDBcode(attrs.getCode());
				
				try
				{
					// The model set comes from the database view's map keyed by absolute path. Any
					// exception is ignored, and the molecule keeps whatever model set it already
					// had.
					molecule.setModelSet(DatabaseView.ModelByFile.get(molecule.getPDBFile().getAbsolutePath()));
				}
				catch (Exception e) {}
				
				showIt(molecule,mode);
				
			} 
			catch (IOException e) 
			{
				// A read failure shows "No Data to Display" instead of a blank body.
				clearView(true);
			}
		}
	}
	
	/**
	 * Show information for given molecules.
	 * @param molecules molecules to show
	 */
	public void showProperties(Molecule_3D molecules[])
	{
		isMembraneAttrsShowing=false;
		currentMolecules=molecules;
		// null shows the membrane summary, an empty array blanks the view, one molecule gives
		// SSELECT, and more give MSELECT with text taken from the first molecule only.
		if(molecules==null)
		{
			showMembraneInfo();
			return;
		}
		if(molecules.length==1)
		{
			showIt(molecules[0],SSELECT);
		}
		else if(molecules.length>1)
		{
			showIt(molecules[0],MSELECT);
		}
		else clearView(false);
	}
		
	/**
	 * Show information for given lipid.
	 * @param lipid lipid to show information for
	 */
	public void showLipid(Lipid_3D lipid)
	{
		isMembraneAttrsShowing=false;
		currentMolecules=null;
		// Wrapped in an array so updateCurrentView can show the lipid again.
		currentMolecules=new Lipid_3D[]{(Lipid_3D) lipid};
		showIt(lipid,LIPID);
	}
	
	/**
	 * Show membrane files information.
	 */
	public void showMembraneInfo()
	{
		isMembraneAttrsShowing=true;
		currentMolecules=null;
		showIt(null,MINFO);
	}

	/**
	 * Clears the properties view.
	 * @param error is error ?
	 */
	public void clearView(boolean error)
	{
		isMembraneAttrsShowing=false;
		currentMolecules=null;
		if(error) showIt(null,ERR);
		else showIt(null,OFF);
	}
	
	/**
	 * Rebuilds all display state for a molecule and mode, then asks the body to relayout and
	 * repaint. A block is only created for a non-empty value, and a slot may be filled from the
	 * molecule or from the membrane model depending on the mode.
	 */
	private void showIt(Molecule_3D mol, int mode)
	{

		
		// no info possible without instance
		if(mol==null && (mode==SSELECT || mode==MSELECT || mode==LIPID || mode==ENTRYP || mode==ENTRYL))
		{
			// A null molecule in an entry, selection or lipid mode falls back to the membrane
			// summary, for example when updateCurrentView runs with no stored molecules.
			mode=MINFO;
		}
		
		this.mode=mode;
		// A fresh array on each call keeps blocks from the previous mode out of this one.
		wrappers=new StringWrapper[12];
		xcoord=0;
		zcoord=0;
		ytrans=0;
		matrix=null;
		
		// The header is updated even for OFF, where it paints a plain strip with no title.
		headerpanel.setMode(mode);
		
		if(mode==OFF) 
		{
			P.setVisible(false);
			return;
		}
		
	    P.setVisible(true);
		int minW=190;
		int maxW=600;
		// Wrap width is the scroll width minus 20, clamped to 190..600. A 150-pixel scroll gives
		// 130, raised to 190; a 900-pixel one gives 880, capped at 600.
		int W=scroll.getSize().width-20; // size of wrapper
			 if(W<minW) W=minW;
		else if(W>maxW) W=maxW;
		
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==LIPID) if(mol.getPDBFile()!=null)
		{
			int m;
			// Lookup flag passed to the database: 0 for protein entries and single selections, 1
			// for lipid entries and lipid templates. MSELECT and NEUTRAL never look up notes.
			if(mode==ENTRYP || mode==SSELECT) m=0; else m=1;
			String usercomment = dblistener.retrieveUserCommentFromDB(mol.getPDBFile(),m);
			if(usercomment!=null) wrappers[9]=new StringWrapper(W,"User Notes",usercomment);
		}
	
		if(mode==SSELECT) // only instance in case of protein!
		if(mol instanceof Protein_3D)
		{
			if(((Protein_3D) mol).getID()!=null && ((Protein_3D) mol).getID().length()>0)
			wrappers[8]= new StringWrapper(W,"Instance ID",((Protein_3D) mol).getID());
		}
	
		if(mode==MSELECT) // only instance in case of protein!
		if(mol instanceof Protein_3D)
		{
			// Multiple selections show "Multiple" rather than an ID, and only when the first
			// molecule is a protein.
			wrappers[8]= new StringWrapper(W,"Instance ID","Multiple");		
		}
		
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getPDBcode()!=null && mol.getPDBcode().length()>0)
		{
			wrappers[0]=new StringWrapper(W,"Code",mol.getPDBcode());
		}
	
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getHeader()!=null && mol.getHeader().length()>0)
		{
			wrappers[1]=new StringWrapper(W,"Header",mol.getHeader());
		}
	
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getTitle()!=null && mol.getTitle().length()>0)
		{
			wrappers[2]=new StringWrapper(W,"Title",mol.getTitle());
		}
	
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getSOURCE()!=null && mol.getSOURCE().length()>0)
		{
			wrappers[3]=new StringWrapper(W,"Source",mol.getSOURCE());
		}
		
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getPDBFile()!=null && mol.getPDBFile().length()>0)
		{
			wrappers[4]=new StringWrapper(W,"Pdb File",mol.getPDBFile().getAbsolutePath());
		}
		
		// The active model is left out for MSELECT and NEUTRAL and whenever the value is -1.
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==LIPID)
		if(mol.getModelSet()!=-1)
		{
			wrappers[5]=new StringWrapper(W,"Active Model",mol.getModelSet()+"");
		}
		
		// The profile block appears only when the profile differs from "Default_Profile".
		if(mode==SSELECT || mode==MSELECT || mode==LIPID)
		if(!mol.getCurrentProfileName().equals("Default_Profile"))
		{
			wrappers[11]=new StringWrapper(W,"Current Profile",mol.getCurrentProfileName()+"");
		}
		
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getAuthor()!=null && mol.getAuthor().length()>0)
		{
			wrappers[6]=new StringWrapper(W,"Author",mol.getAuthor());
		}

		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getDate()!=null && mol.getDate().length()>0)
		{
			wrappers[7]=new StringWrapper(W,"Date",mol.getDate());
		}
		
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		if(mol.getAtomicMass()>0)
		{
			float val=mol.getAtomicMass();
			wrappers[10]=new StringWrapper(W,"Atomic Mass (u)",val+"");
		}
		
		// Fetched in every mode but read only in MINFO.
		MembraneModel model = DataPool.getMembraneModel();
		
		if(mode==MINFO) if(model.getCode()!=null && model.getCode().length()>0)
		{
			wrappers[0]=new StringWrapper(W,"Code",model.getCode());
		}
	
		if(mode==MINFO) if(model.getHeader()!=null && model.getHeader().length()>0)
		{
			wrappers[1]=new StringWrapper(W,"Header",model.getHeader());
		}
		
		// The else belongs to the inner test, so "Not yet determined" appears only in MINFO when
		// no membrane file is set.
		if(mode==MINFO)
		if(DataPool.getCurrentMembraneFile() != null) 
		{
			wrappers[4]=new StringWrapper(W,"Pdb File",DataPool.getCurrentMembraneFile().getAbsolutePath());
		}
		else
		{
			wrappers[4]=new StringWrapper(W,"Pdb File","Not yet determined");		
		}
		
		if(mode==MINFO) if(model.getDate()!=null && model.getDate().length()>0)
		{
			wrappers[7]=new StringWrapper(W,"Date",model.getDate());
		}
		
		if(mode==SSELECT)
		{
			xcoord=mol.getX(); zcoord=mol.getZ(); ytrans=mol.getYTranslation();
			matrix=mol.getRotationMatrix();
			
		}
		
		if(mode==ENTRYP || mode==ENTRYL || mode==SSELECT || mode==MSELECT || mode==LIPID || mode==NEUTRAL)
		{
			// If the PDB file can't be read from disk, the size is the sum of the line lengths of
			// the raw data cached in DataPool under its path, without line separators. For
			// example, 100 lines of 80 characters give 8000.
			if(!mol.getPDBFile().canRead())
			{
				String s[]=DataPool.getRawPdbData(mol.getPDBFile().getAbsolutePath());
				
				filesizesingle=0;
				for(int i=0; i<s.length;i++)
					filesizesingle+=s[i].length();
			}
			else filesizesingle=mol.getPDBFile().length();
		}
		
		if(mode==MSELECT) 
		{
			// All proteins sharing the PDB code count; a 50000-byte file with three such proteins
			// gives 150000.
			filesizemulti=filesizesingle*DataPool.getMembraneModel().getProteinsByPDBCode(mol.getPDBcode()).length;
		}
		
		
		
		if(mode==LIPID) 
		{
			// Both leaflets count: 20 extracellular and 30 intracellular copies of a 4000-byte
			// file give 200000.
			lipidcountExtra = DataPool.getMembraneModel().getLipidsByPDBCodeExtra(mol.getPDBcode()).length;
			lipidcountIntra = DataPool.getMembraneModel().getLipidsByPDBCodeIntra(mol.getPDBcode()).length;
			filesizemulti=filesizesingle*(lipidcountExtra+lipidcountIntra);
		}
		
		
		
		// estimate total height
		int H=20;
		
		// Height starts at 20. MINFO adds 116, molecule modes add 30 for the file size block, and
		// SSELECT adds 72 more for geometry. Each block adds 21 plus 12 per row, so SSELECT with
		// blocks of 1 and 3 rows gives 20+30+72+33+57 = 212.
		if(mode==MINFO) 
		{
			H+=80;
			H+=rowspace*3;
		}
		
		if(mode==SSELECT || mode==MSELECT || mode==LIPID || mode==ENTRYP || mode==ENTRYL || mode==NEUTRAL)
			H+=18+rowspace;
		
		if(mode==SSELECT)
			H+=18+rowspace/2+rowspace*4;

		
		for(int i=0; i<wrappers.length;i++) if(wrappers[i]!=null)
		{
			H+=18+3;
			H+=wrappers[i].rows.size()*rowspace;
		}		
		
		// This preferred size drives the scroll pane's scrollbars; its width is the clamped wrap
		// width.
		P.setPreferredSize(new Dimension(W,H));
		P.revalidate();
		P.repaint();

	}
	
	/**
	 * The header gets a fixed 30 pixels of height and the scroll pane the rest minus 35, both as
	 * wide as this panel.
	 */
	public void doLayout()
	{
		super.doLayout();
		headerpanel.setPreferredSize(new Dimension(getWidth(),30));
		scroll.setPreferredSize(new Dimension(getWidth(),getHeight()-35));
	}

	public boolean isMembraneAttrsShowing()
	{
		return isMembraneAttrsShowing;
	}

	public Molecule_3D[] getCurrentMolecules()
	{
		return currentMolecules;
	}

	/**
	 * Paints the title strip. It keeps its own copy of the mode, which showIt sets before the body
	 * is rebuilt.
	 */
	private class HeaderPanel extends JPanel
	{
		private int mode=OFF;
		
		public HeaderPanel()
		{
			
		}
		
		public void setMode(int mode)
		{
			this.mode=mode;
			repaint();
		}
		
		public void paintComponent(Graphics g)
		{
			String string;
			
			if(mode==ENTRYP) 
				string="File Info (PROTEIN)";
			else if(mode==ENTRYL) 
				string="File Info (LIPID)";
			else if(mode==SSELECT) 
				string="Current Selection";
			else if(mode==MSELECT) 
				string="Current Selections";
			else if(mode==LIPID) 
				string="Lipid Template";
			else if(mode==MINFO) 
			{
				// Reads the highlighted domain from the membrane listener on each paint: below
				// zero means all areas, zero the default area, and n microdomain n.
				if(melistener.getHighlightedMicroDomain()<0) 
					string="All Areas";
				else if(melistener.getHighlightedMicroDomain()==0) 
					string="Default Area";
				else 
					string="Microdomain "+melistener.getHighlightedMicroDomain();
			}
			else if(mode==NEUTRAL)
				string="External File";
			else
			{
				// OFF and ERR paint only the default panel background, with no strip or title.
				g.setColor(new JPanel().getBackground());
				g.fillRect(0,0,getWidth(),getHeight());
				return;
			}
			
			g.setColor(getBackground());
			g.fillRect(0,0,getWidth(),getHeight());
			
			
			if(mode==ENTRYP)
			{
				g.setColor(CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_PROTEIN_COLOR);
			}
			else if(mode==SSELECT || mode==MSELECT)
			{
				// Selections use the protein color with green lowered by 10 and blue by 60.
				// Color's constructor throws if a component drops below 0, so the protein default
				// needs at least those values.
				g.setColor(new Color(CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_PROTEIN_COLOR.getRed(),
						CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_PROTEIN_COLOR.getGreen()-10,
						CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_PROTEIN_COLOR.getBlue()-60));
			}
			else if(mode==ENTRYL)
			{
				g.setColor(CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_LIPID_COLOR);
			}
			else if(mode==LIPID)
			{
				// Lipid templates darken the lipid color by 10, 20 and 20, which the same range
				// rule limits.
				g.setColor(new Color(CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_LIPID_COLOR.getRed()-10,
						CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_LIPID_COLOR.getGreen()-20,
						CM2_CONSTANTS.MOLECULE_DEFAULTS.DEFAULT_LIPID_COLOR.getBlue()-20));
			}
			else if(mode==NEUTRAL)
			{
				g.setColor(Color.gray);
			}
			else if(mode==MINFO) 
			{
				g.setColor(new Color(230,230,245));
			}
			 
			// Starts 12 pixels in but is as wide as the panel, so it runs past the right edge and
			// only its left corners show rounded.
			g.fillRoundRect(12,5,getWidth(),getHeight()-10,20,20);
			g.setColor(Color.black);
			g.setFont(fontheader);
			
			// A JLabel in the header font measures the title so it can be centered horizontally,
			// with its baseline at y=22.
			JLabel la=new JLabel(string);
			la.setFont(fontheader);
			Dimension dim=la.getPreferredSize();
			g.drawString(string, getWidth()/2-dim.width/2,22);
			
			
		}
	}
		
	/**
	 * Body panel. It paints from the outer class's fields from top to bottom, with level as the
	 * running baseline.
	 */
	private class Panel extends JPanel
	{
		
		public Panel()
		{
		}
		
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			int level=15;
		
			if(mode==OFF) 
			{
				g.setColor(getBackground());
				g.fillRect(0,0,getWidth(),getHeight());
				return;
			}
			else
			{
				g.setColor(getBackground());
				g.fillRect(0,0,getWidth(),getHeight());
				g.setColor(getForeground());
			}
			
			if(mode==ERR)
			{
				// The error message is centered using a JLabel's preferred width in the default
				// font.
				Dimension dim=new JLabel("No Data to Display").getPreferredSize();
				g.drawString("No Data to Display",getWidth()/2-dim.width/2,getHeight()/2+5);
				return;
			}
			
            if(mode==MINFO)
            {
            	MembraneModel model=DataPool.getMembraneModel();
            	
            	g.setFont(font1);
    			g.drawString("Molecule Counts",borderL-10,level);
    			level+=5;
    			
    			
    			int fontWidth=10;
    			// All counts are limited to the highlighted domain and the current layer.
    			int layerid=DataPool.getCurrentLayerID();
    			int numberOfProteins=model.getAllProteinsInDomain(melistener.getHighlightedMicroDomain(),layerid).length;
    			int numberOfExtraLipids=model.getAllLipidsExtraInDomain(melistener.getHighlightedMicroDomain(),layerid).length;
    			int numberOfIntraLipids=model.getAllLipidsIntraInDomain(melistener.getHighlightedMicroDomain(),layerid).length;
    			
    			// Where is the best place to draw the next column?
    			int xPosOfExtraLipids=borderL+10+((int)(Math.log10(numberOfProteins))+1)*fontWidth;
    			// Columns are spaced by digit count, int(log10(n))+1 digits at 10 pixels each. 123
    			// proteins give 3 digits, putting the extra-lipid column at 15+10+30 = 55; 45
    			// extra lipids then put the intra column at 20+55+20 = 95.
    			int xPosOfIntraLipids=20+xPosOfExtraLipids+((int)(Math.log10(numberOfExtraLipids))+1)*fontWidth;
    			
    			// Icons sit on the first row, and each count is drawn 20 pixels right of its icon
    			// on the next row.
    			g.drawImage( (DataPool.J3DSettings.bright_appearance) ? image1w : image1, borderL-10, level,null);            	
    			g.drawImage( (DataPool.J3DSettings.bright_appearance) ? image2w : image2, xPosOfExtraLipids, level,null);            	
    			g.drawImage( (DataPool.J3DSettings.bright_appearance) ? image3w : image3, xPosOfIntraLipids, level,null);
    			
    			level+=rowspace+1;
    			g.setFont(font2.deriveFont(font2.getSize2D()+1f));
    			g.drawString(numberOfProteins+"",borderL+10,level);
    			g.drawString(numberOfExtraLipids+"",xPosOfExtraLipids+20,level);
    			g.drawString(numberOfIntraLipids+"",xPosOfIntraLipids+20,level);
    			
    			level+=rowspace;

    			level+=10;
    			
    			g.setFont(font1);
    			g.drawString("Areas in Angstrom",borderL-10,level);
    			level+=5;

    			double areaOfAllMicrodomains=0.0d;
    			// The microdomain areas are summed only when the default area is highlighted.
    			if(model.countMicroDomains()>0 && melistener.getHighlightedMicroDomain()==0)
    			{
	    			for(int i=0;i<model.countMicroDomains();i++)
	    				areaOfAllMicrodomains+=model.getMicroDomain(i).getArea();
	    		}
    			
    			//<0: all areas, 0: default area, i: microdomain #i
    			double areaOfSelectedMicrodomain = (melistener.getHighlightedMicroDomain()<1) ?
    					model.getArea()-((melistener.getHighlightedMicroDomain()==0)?areaOfAllMicrodomains:0) :
    						model.getMicroDomain(melistener.getHighlightedMicroDomain()-1).getArea()-areaOfAllMicrodomains;
				// The shown area is the whole model area for all areas, the model area minus every
				// microdomain's area for the default area, and for n the area of microdomain n-1,
				// since the subtracted sum is then zero. A 10000 model with domains of 2000 and
				// 3000 gives 10000, 5000, and 3000 for n=2.
				String areaOfAllMicrodomainsString = new Double(areaOfSelectedMicrodomain).toString();
						
    			// Where is the best place to draw the next column?
    			int xPosOfExtraDensity=borderL+20+((int)(Math.log10(areaOfSelectedMicrodomain))+3)*fontWidth;
    				
    			// Density here is area per lipid, or 0 with no lipids; 5000 over 100 lipids gives
    			// 50.0. Its column sits at 35 plus (int(log10(area))+3)*10, so an area of 5000
    			// gives 95.
    			double lipidDensityExtra = (model.getAllLipidsExtraInDomain(melistener.getHighlightedMicroDomain(),layerid).length!=0)? areaOfSelectedMicrodomain /
    	    			(new Double(model.getAllLipidsExtraInDomain(melistener.getHighlightedMicroDomain(),layerid).length).doubleValue()) : 0;
    			String lipidDensityExtraString = Double.toString(lipidDensityExtra);
    			
    			// The intra column follows the extra density's digit count: a density of 50.0
    			// gives int(1.69)+3 = 4, so 30+95+40 = 165.
    			int xPosOfIntraDensity=30+xPosOfExtraDensity+((int)(Math.log10(lipidDensityExtra))+3)*fontWidth;
    			
    			double lipidDensityIntra =(model.getAllLipidsIntraInDomain(melistener.getHighlightedMicroDomain(),layerid).length!=0)? areaOfSelectedMicrodomain /
	    			(new Double(model.getAllLipidsIntraInDomain(melistener.getHighlightedMicroDomain(),layerid).length).doubleValue()) : 0;
    			String lipidDensityIntraString = Double.toString(lipidDensityIntra);
    			
    			g.drawImage( (DataPool.J3DSettings.bright_appearance) ? image4w : image4, borderL-10, level,null);            	
    			g.drawImage( (DataPool.J3DSettings.bright_appearance) ? image5w : image5, xPosOfExtraDensity, level,null);            	
    			g.drawImage( (DataPool.J3DSettings.bright_appearance) ? image6w : image6, xPosOfIntraDensity, level,null);
    			level+=rowspace+1;
    			// Each value below is cut to at most two decimals by keeping text up to the dot
    			// plus two characters. "50.1234" becomes "50.12", while "50.0" is shorter and
    			// stays whole.
    			g.setFont(font2.deriveFont(font2.getSize2D()+1f));
    			// All areas
    			g.drawString(areaOfAllMicrodomainsString.substring(0, (areaOfAllMicrodomainsString.indexOf(".")+3<areaOfAllMicrodomainsString.length())?(areaOfAllMicrodomainsString.indexOf(".")+3):areaOfAllMicrodomainsString.length() ),borderL+20,level);
    			// ExtraCellular density
    			g.drawString(lipidDensityExtraString.substring(0, (lipidDensityExtraString.indexOf(".")+3<lipidDensityExtraString.length())?(lipidDensityExtraString.indexOf(".")+3):lipidDensityExtraString.length()),xPosOfExtraDensity+30,level);
    			// IntraCellular density
    			g.drawString(lipidDensityIntraString.substring(0, (lipidDensityIntraString.indexOf(".")+3<lipidDensityIntraString.length())?(lipidDensityIntraString.indexOf(".")+3):lipidDensityIntraString.length()),xPosOfIntraDensity+30,level);
    			
    			
    			level+=rowspace;

    			level+=10;
    			
            	g.setFont(font1);
            	g.drawString("Bounds in Angstrom",borderL-10,level);
            	level+=16;
            	g.setFont(font2.deriveFont(font2.getSize2D()+1f));
            	
            	// Bounds come from the whole model for all or default areas, otherwise from the
            	// bounding box of microdomain n-1.
            	if(melistener.getHighlightedMicroDomain()<1)
            	g.drawString(model.getSize().width+" X "+model.getSize().height,borderL,level);
            	else
            	{
            		MicroDomain_3D md = model.getMicroDomain(melistener.getHighlightedMicroDomain()-1);
            		g.drawString(md.getBoundingBox().width+" X "+md.getBoundingBox().height,borderL,level);
            	}
            	level+=rowspace;
    			level+=rowspace/2;
    			
            	g.setFont(font1);
            	g.drawString("Estimated Filesize",borderL-10,level);
            	level+=16;
            	g.setFont(font2.deriveFont(font2.getSize2D()+1f));
            	
            	// The estimated total for the highlighted domain and layer is shown as an upper
            	// bound with "<"; zero or less shows "Not Determined".
            	long size = model.calculateTotalFileSize(melistener.getHighlightedMicroDomain(),layerid);
            	if(size>0) g.drawString("< "+Cm2_Toolkit.convertFileSizeToString(size),borderL,level);
            	else g.drawString("Not Determined",borderL,level);
            	level+=rowspace;
    			level+=rowspace/2;

            }
                        
            int indexes[];
            
            // Order in which slots are painted. Molecule modes start with the instance ID and end
            // with mass, while MINFO, the only other mode that gets this far, starts with the path
            // and never paints slots 8, 10 or 11.
            if(mode==SSELECT || mode==MSELECT || mode==LIPID || mode==ENTRYP || mode==ENTRYL || mode==NEUTRAL)
            indexes=new int[]{8,0,9,4,11,5,1,2,3,6,7,10}; // 1 = header, 7 = date 
            else indexes=new int[]{4,5,0,1,2,3,6,7,9};
            	
            for(int n=0; n<indexes.length;n++)
            {
            	 // When the loop reaches slot 1, the file size block and, for SSELECT, the
            	 // geometry block are drawn before the header block, even if slot 1 is empty.
            	 if(indexes[n]==1) if(mode==SSELECT || mode==MSELECT || mode==LIPID || mode==ENTRYP || mode==ENTRYL || mode==NEUTRAL)
        		 {
        			g.setFont(font1);
                	g.drawString("Filesize",borderL-10,level);
                	level+=16;
                	g.setFont(font2);
    				
                	// The added figure counts copies for multiple selections and both leaflets for
                	// lipid templates, which is the only mode left for the final branch.
                	if(mode==SSELECT || mode==ENTRYP || mode==ENTRYL || mode==NEUTRAL)
                	g.drawString(Cm2_Toolkit.convertFileSizeToString(filesizesingle),borderL,level);
                	else if(mode==MSELECT)
                	g.drawString(Cm2_Toolkit.convertFileSizeToString(filesizesingle)+
                			"  ( Of All: "+Cm2_Toolkit.convertFileSizeToString(filesizemulti)
                			+" )",borderL,level);
                	else
                	g.drawString(Cm2_Toolkit.convertFileSizeToString(filesizesingle)+
                			"  ( In Membrane: "+Cm2_Toolkit.convertFileSizeToString(filesizemulti)
                			+" )",borderL,level);
                	level+=rowspace;
                	level+=rowspace/2;
        		 }
            	 
            	 if(indexes[n]==1) if(mode==SSELECT)
            	 {
     				g.setFont(font1);
                 	g.drawString("Geometry",borderL-10,level);
                 	level+=16;
                 	g.setFont(new Font("Arial",Font.PLAIN,11));
                 	g.drawString("Position",borderL,level);
                 	g.drawString("Rotation",borderL+70,level);
                 	level+=rowspace/2;
                 	g.setFont(new Font("Arial",Font.PLAIN,11));
                 	// Labels are drawn one to three rows below level, while values use level after
                 	// it advances, so each label and value share a baseline.
                 	g.drawString("Pos X",borderL,level+rowspace);
                 	g.drawString("Pos Z",borderL,level+rowspace*2);
                 	g.drawString("Height",borderL,level+rowspace*3);
                 	level+=rowspace;
                 	g.setFont(font2);
                 	g.drawString((int)xcoord+"",borderL+35,level);
                 	g.drawString((int)zcoord+"",borderL+35,level+rowspace);
                 	
                 	// The height keeps one decimal by cutting one character after the dot, so
                 	// "12.345" becomes "12.3"; any exception leaves the full text.
                 	String trans=ytrans+"";
                 	try
                 	{
	                 	int dotIndex=trans.indexOf(".");
	                 	trans=trans.substring(0,dotIndex+2);
                 	} catch(Exception e) {}
                 	
                 	g.drawString(trans,borderL+35,level+rowspace*2);
                 	
                 	if(matrix != null)
                 	{
                 		String m00=matrix.m00+"";
                 		String m10=matrix.m10+"";
                 		String m20=matrix.m20+"";
                 		String m01=matrix.m01+"";
                 		String m11=matrix.m11+"";
                 		String m21=matrix.m21+"";
                 		String m02=matrix.m02+"";
                 		String m12=matrix.m12+"";
                 		String m22=matrix.m22+"";
                 		
                 		// Entries are ordered row by row so the grid reads like the matrix, with
                 		// m00 m01 m02 on top.
                 		String matVal[]=new String[]{m00,m01,m02,m10,m11,m12,m20,m21,m22};
                 		
                 		// Each entry is cut to five characters: "0.70710677" becomes "0.707" and
                 		// "-0.70710677" becomes "-0.70".
                 		for(int i=0; i<matVal.length; i++)
                 			if(matVal[i].length()>5)
                 				matVal[i]=matVal[i].substring(0,5);
                 		
                 		int gap=35;
                 		
                 		// A rounded frame surrounds the grid. Its top and bottom edges are then
                 		// overdrawn in a lighter background color, so mainly the rounded sides
                 		// remain, like brackets.
                 		g.drawRoundRect(borderL+65, level-10, 108, rowspace*3, 15, 15);
                 		g.setColor(getBackground().brighter());
                 		g.drawLine(borderL+70, level-10, borderL+173, level-10);
                 		g.drawLine(borderL+70, level-10+rowspace*3, borderL+173, level-10+rowspace*3);
                 		g.setColor(getForeground());
                 		
                 		g.drawString(matVal[0]+" ",borderL+70,level);
                 		g.drawString(matVal[1]+" ",borderL+70+gap,level);
                 		g.drawString(matVal[2]+" ",borderL+70+gap*2,level);
                 		level+=rowspace;
                 		g.drawString(matVal[3]+" ",borderL+70,level);
                 		g.drawString(matVal[4]+" ",borderL+70+gap,level);
                 		g.drawString(matVal[5]+" ",borderL+70+gap*2,level);
                 		level+=rowspace;
                 		g.drawString(matVal[6]+" ",borderL+70,level);
                 		g.drawString(matVal[7]+" ",borderL+70+gap,level);
                 		g.drawString(matVal[8]+" ",borderL+70+gap*2,level);
                 		level+=rowspace;
                 		
                 		level+=rowspace/2;
                 	}
            	 }
            	 
            	 // Each block paints a bold title, then its rows 12 pixels apart, followed by half
            	 // a row of space.
            	 StringWrapper W = wrappers[indexes[n]];
                 if(W!=null)
                 {
                 	g.setFont(font1);
                 	g.drawString(W.title,borderL-10,level);
                 	level+=15;
                 	
                 	// The date block is drawn 2 points larger than the other values.
                 	if(indexes[n]==7)
                 		g.setFont(font2.deriveFont(font2.getSize2D()+2f));
                 	else
                 		g.setFont(font2);
                 	
                 	for(int i=0; i<W.rows.size();i++)
                 	{
                 		g.drawString(W.rows.get(i),borderL,level);
                 		level+=rowspace;
                 	}
                 	level+=rowspace/2;
                 }
            }
		}
	}
	
	/**
	 * Splits text into words and packs them into rows no wider than the wrap width minus borderR,
	 * measured in the body font. Both painting and the height estimate read rows; empty or
	 * all-whitespace text gives no rows, so the block shows only its title.
	 */
	private class StringWrapper
	{
		public int borderR=10;

		public String title;
		public Vector<String> rows=new Vector<String>();
						
		public StringWrapper(int W, String title, String contents)
		{
			this.title=title;
			
			Vector<String> words=new Vector<String>();
			
			int lastone=0;
			// Whitespace ends a word, which keeps one trailing space if the delimiter was a space.
			// '-', '/', '\\', ',' and the last character end a word that includes that character,
			// so "a-b c" gives "a-", "b " and "c".
			for(int i=0;i<contents.length();i++)
			{
				char c=contents.charAt(i);
				if(c==' '||c=='\n'||c=='\t')
				{
					String sub=contents.substring(lastone,i);
					
					sub=sub.replaceAll(" ","");
					sub=sub.replaceAll("\n","");
					sub=sub.replace("\t","");
					
					if(sub.length()>0)
					{
						if(c==' ') sub+=" ";
						
						words.add(sub);
					}
					
					// lastone points at the delimiter itself, which is stripped from the next
					// piece as whitespace.
					lastone=i;
				}
				
				if(c=='-'||c=='/'||c=='\\'||c==','||i==contents.length()-1)
				{
					String sub=contents.substring(lastone,i+1);
					sub=sub.replaceAll(" ","");
					sub=sub.replaceAll("\n","");
					sub=sub.replace("\t","");
					
				if(sub.length()>0)
				{
				    // A word following one that ends in a comma gets a leading space, so "x,y"
				    // splits into "x," and " y" and joins back as "x, y".
				    if(words.size()>0) if(words.get(words.size()-1).endsWith(",")) sub=" "+sub;
					words.add(sub);
				}
					lastone=i+1;
				}
			}
			
			int index=0;
			// Greedy packing: each word joins the last row if the joined text, measured as a
			// JLabel in font2, is narrower than W-borderR, and otherwise starts a new row. A word
			// wider than the limit still gets its own row and is never split.
			while(index<words.size())
			{
				if(rows.size()==0)
				{
					rows.add(words.get(index));
					index++;
				}
				else 
				{
					JLabel label=new JLabel(rows.get(rows.size()-1)+words.get(index));
					label.setFont(font2);
					if(label.getPreferredSize().width<W-borderR)
					{
						rows.set(rows.size()-1,rows.get(rows.size()-1)+words.get(index));	
						index++;						
					}
					else
					{
						rows.add(words.get(index));
						index++;
					}		
				}
			}
			
			// Removes one leading space left by the comma rule when such a word begins a row.
			for(int i=0; i<rows.size();i++)
			{
				if(rows.get(i).startsWith(" ")) rows.set(i,rows.get(i).replaceFirst(" ",""));
			}
		}
	}

	/**
	 * Runs showIt again with the stored mode and the first current molecule. With no stored
	 * molecules it passes null, so an entry view turns into the membrane summary.
	 */
	public void updateCurrentView()
	{
		if(currentMolecules!=null)
			showIt(currentMolecules[0], this.mode);
		else showIt(null, this.mode);
	}
	
	/**
	 * The highlighted microdomain comes from this listener; it must be set before anything is
	 * painted in MINFO.
	 */
	public void addMembraneListener(Engine.MembraneOperations membraneOperations)
	{
		this.melistener=membraneOperations;
	}
	
	/**
	 * User notes come from this listener; it must be set before any entry, single selection or
	 * lipid with a PDB file is shown.
	 */
	public void addDatabaseViewListener(DatabaseViewListener databaseOperations)
	{
		this.dblistener=databaseOperations;
	}
	
	
}
