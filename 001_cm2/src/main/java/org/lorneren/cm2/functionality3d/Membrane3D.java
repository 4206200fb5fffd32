/*
 * A Swing panel that hosts a Java 3D canvas and renders the membrane model: proteins and lipids,
 * coordinate bars, raster, microdomains, a gradient background and lights. The constructor builds
 * one scene graph. basementBranchGroup holds mainBranchGroup (molecules, bars, raster, domains),
 * publicBranchGroup, the background and the lights. It then wires the camera, intersection,
 * pick-and-drag, HUD and microdomain managers around the shared canvas and PickCanvas. Edits go to
 * DataPool's MembraneModel and are mirrored by attaching or detaching each molecule's branch
 * group, after which the registered listener refreshes the other views. After every frame,
 * postRender draws the HUD and checks the eye height to switch between normal and below-water
 * ("wet") lighting and backgrounds.
 */
package org.lorneren.cm2.functionality3d;

import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.io.File;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PointLight;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.engine.Engine;
import org.lorneren.cm2.gui.MyGradientBufferedImage;
import org.lorneren.cm2.interfaces.MembraneViewListener;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.lorneren.cm2.misc.ConfigParser;

public class Membrane3D extends JPanel
{
	private static final long serialVersionUID=1L;
	private Canvas3D canvas;
	private final SimpleUniverse universe;
	
	// managers	
	private final CameraMode cameraMode;
	/**
	 * Used by addANewProteinAtRandomPosition to reject positions that overlap the border or
	 * another protein, and shared with the pick-and-drag manager.
	 */
	public final IntersectManager intersector;
	private final PickNDragManager PNDmanager;
	private final MicroDomainManager MDmanager;
	
	/**
	 * Drawn onto the canvas after each rendered frame by the overridden postRender.
	 */
	public Hud hud;

	// group names
	public static final int EXTRA=0,INTRA=1,FREE=-1; 

	/** all objects being concerned with the membrane model, except protein examples, are stored here (not the background image!)*/
	private final BranchGroup mainBranchGroup; 
	/** holds the main branch group and all other stuff*/
	private final BranchGroup basementBranchGroup; 
	/** all protein example objects are added here*/
	public final BranchGroup publicBranchGroup; 
	
	// bars
	private final CoordinateBar coordinateBar;
	private final Raster raster;
	private final PickCanvas MyPick;

	/**
	 * Remember the last requested visibility so rebuilds can re-apply it; both start true and may
	 * be overridden from the configuration in the constructor.
	 */
	public boolean axisVisible=true, rasterVisible=true;
	
	// lights
	private final PointLight light1,light2,light3;
	// ambient light
	private final AmbientLight ambientLight;
	
	// the background
	public final Background background;
	/**
	 * The image component last handed to the background; it is replaced whenever the appearance,
	 * uniform setting or wet state changes.
	 */
	private ImageComponent2D ic;

	/**
	 * Only one listener is kept; clearLipids, clearAll, DnDFinished and updateAfterLayerChange
	 * call it directly, so addMembraneViewListener must have been called first.
	 */
	private MembraneViewListener listener;
	// Images
	public final MyGradientBufferedImage BIdark=new MyGradientBufferedImage(new Color(53,56,53),new Color(5,10,5),0);
	public final MyGradientBufferedImage BIbright=new MyGradientBufferedImage(new Color(255,255,255),new Color(225,230,230),0);
	private final MyGradientBufferedImage BIbright_Wet=new MyGradientBufferedImage(new Color(245,245,255),new Color(210,210,255),0);
	private final MyGradientBufferedImage BIdark_Wet=new MyGradientBufferedImage(new Color(50,45,70),new Color(15,10,20),0);
	
	public final MyGradientBufferedImage BIdarkUni=new MyGradientBufferedImage(new Color(0,0,0),new Color(0,0,0),0);
	public final MyGradientBufferedImage BIbrightUni=new MyGradientBufferedImage(new Color(255,255,255),new Color(255,255,255),0);
	private final MyGradientBufferedImage BIbrightUni_Wet=new MyGradientBufferedImage(new Color(255,255,255),new Color(255,255,255),0);
	private final MyGradientBufferedImage BIdarkUni_Wet=new MyGradientBufferedImage(new Color(0,0,0),new Color(0,0,0),0);
	
	
	/**
	 * True while the eye is at or above y=0; manipulateAmbience flips it, and the appearance
	 * methods read it to pick the wet or normal images.
	 */
	private boolean notWet=true;
	
	
	/**
	 * when nothing is defined, the first microdomain will be this one.
	 */
	public MicroDomain_3D defaultArea=null;
	
	
	/**
	 * Builds the complete scene graph and all managers; the order matters because the hud, pick
	 * canvas and pick-and-drag manager are created from objects made earlier.
	 */
	public Membrane3D()
	{
		// A missing key or unparsable value throws, is ignored, and leaves the default of true.
		try{this.axisVisible=Boolean.parseBoolean(ConfigParser.getValue("ShowAxis3D")[0]);}catch(Exception ex){}
		
		try{this.rasterVisible=Boolean.parseBoolean(ConfigParser.getValue("ShowRaster3D")[0]);}catch(Exception ex){}
		
		
		try
		{
			// The canvas subclass hooks postRender, which Java 3D calls after each frame is
			// rendered, to paint the HUD in 2D over the 3D image.
			canvas=new Canvas3D(SimpleUniverse.getPreferredConfiguration())
				{
					private static final long serialVersionUID=1L;
					public void postRender()
					{
						super.postRender();
						try
						{
							// hud is only assigned near the end of the constructor, so early
							// frames, or any drawing error, throw here and are swallowed so
							// rendering keeps going.
							hud.drawHud(Membrane3D.this.canvas.getGraphics2D());
							canvas.getGraphics2D().flush(true);
						}
						catch(Throwable t){}
						// Runs every frame, but it does work only when the eye crosses the water
						// level.
						manipulateAmbience();
					}
				};
		}
		catch(Throwable ex)
		{
			// The program exits after the dialog, so the rest of the constructor can rely on
			// canvas existing.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null,
					"The following Error occured:\n"
					+ex.getMessage()+"\n\n"
					+"Maybe your video driver is not working properly or\n "
					+"Java3D was not installed correctly to your machine.\n\n"
					+"Hint: If this happens during the initial installation process,\n"
					+"this might be a known Java WebStart bug applying to some \n"
					+"special Java distributions.\n"
					+"Close this program now and check, if the Icon of this program \n"
					+"was already installed to your desktop.\n"
					+"If so, double-click this icon, then the error might be solved.\n\n"
					+"If the error persists, please try another Java distribution or \n"
					+"check the forum at http://forum.example",
					"ERROR",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		System.out.println();
		// The stereo capability of this canvas is published to Engine so other parts of the
		// program can offer or hide stereo view.
		if(canvas.getStereoAvailable())
		{
			Engine.setStereoAvailable(true);
			System.out.println("StereoView enabled.\n Please use the StereoView window to adjust the settings.\n");
		}
		else
		{
			Engine.setStereoAvailable(false);
			System.out.println("StereoView disabled.\n If you have a compatible stereo device like the\n nVidia Quadro FX cards and installed an actual driver,\n please add to your VM arguments:\n -Dj3d.stereo=PREFERRED\n and enable stereo at your graphic driver.\n");
		}
		
		
		
		add(canvas);
		universe=new SimpleUniverse(canvas);
		// Sets the thread priority for all Java 3D threads, not only for this universe.
		VirtualUniverse.setJ3DThreadPriority(10);
		
		mainBranchGroup=new BranchGroup();
		basementBranchGroup=new BranchGroup();
		publicBranchGroup=new BranchGroup();
		
		// All three groups get children added and removed after they become live, so their
		// capabilities are set before addBranchGraph.
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(mainBranchGroup);
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(basementBranchGroup);
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(publicBranchGroup);
		
		// The default area is drawn only while highlighted: highlighting attaches its branch to
		// mainBranchGroup, and unhighlighting removes it. The parent checks keep a branch from
		// being added twice, which Java 3D rejects.
		defaultArea=new MicroDomain_3D()
		{
			@Override
			public void setHighlighted(boolean b)
			{
				if(b)
				{
					if((BranchGroup)branch.getParent()==null)mainBranchGroup.addChild(branch);
					super.setHighlighted(b);
				}
				else
				{
					if((BranchGroup)branch.getParent()!=null)mainBranchGroup.removeChild(branch);
					super.setHighlighted(b);
				}
			}
		}; 
		defaultArea.setGeometryType(0);
		// Attached here and detached again at the end of the constructor, so the default area
		// starts hidden until it is highlighted.
		mainBranchGroup.addChild(defaultArea.branch);
		
		// mainBranchGroup is a direct child of basementBranchGroup so dockScreen and
		// repaintByMembraneModel can detach and reattach it alone.
		basementBranchGroup.addChild(mainBranchGroup);
		basementBranchGroup.addChild(publicBranchGroup);
		
		BoundingSphere worldBounds=new BoundingSphere(new Point3d(0,0,0),100000);
		// Every image change also resets the fill colour to the default Swing panel background;
		// with noBackground set, the image is cleared and only that colour shows.
		background=new Background()
		{
			@Override
			public void setImage(ImageComponent2D i)
			{
				super.setColor(new Color3f(new JPanel().getBackground()));
				if(DataPool.J3DSettings.noBackground)super.setImage(null);
				else
				{
					super.setImage(i);
				}
			}
		};
		background.setImageScaleMode(3);
		background.setCapability(15);
		
		// Initial dark image; setBrightEditorAppearance below replaces it later on the Swing event
		// thread according to the saved appearance.
		if(BIdark!=null)
		{
			ic=new ImageComponent2D(1,DataPool.J3DSettings.uniformBackground?BIdarkUni:BIdark);
		}
		else if(BIbright!=null)
		{
			ic=new ImageComponent2D(1,DataPool.J3DSettings.uniformBackground?BIbrightUni:BIbright);
		}

		if(ic!=null)
		{
			background.setImage(ic);
			background.setImageScaleMode(3);
			background.setCapability(15);
		}
		background.setCapability(17);
		background.setApplicationBounds(worldBounds);
		// The background lives under basementBranchGroup, not mainBranchGroup, so it stays visible
		// while mainBranchGroup is detached.
		basementBranchGroup.addChild(background);
		
		// set up light (key light)
		light1=new PointLight();
		// fill light 1
		light2=new PointLight();
		// fill light 2
		light3=new PointLight();
		// ambient light
		ambientLight=new AmbientLight();
		// color settings 
		Color3f lightColor=new Color3f(1.0f,1.0f,1.0f);
		// Both fill lights run at half the key light's intensity.
		Color3f lightColor2=new Color3f(0.5f,0.5f,0.5f);
		// Grey ambient light whose three channels all equal the configured ambientlight value.
		Color3f ambientColor=new Color3f(DataPool.J3DSettings.ambientlight,DataPool.J3DSettings.ambientlight,DataPool.J3DSettings.ambientlight);
		
		light1.setColor(lightColor);
		light2.setColor(lightColor2);
		light3.setColor(lightColor2);
		ambientLight.setColor(ambientColor);
		
		// A sphere of radius 100000 around the origin, so the lights affect every object in the
		// scene.
		BoundingSphere bounds=new BoundingSphere(new Point3d(0,0,0),100000);
		light1.setInfluencingBounds(bounds);
		light2.setInfluencingBounds(bounds);
		light3.setInfluencingBounds(bounds);
		ambientLight.setInfluencingBounds(bounds);
		
		light1.setCapability(13);
		light1.setCapability(19);
			
		light2.setCapability(13);
		light2.setCapability(19);
		
		light3.setCapability(13);
		light3.setCapability(19);
		
		ambientLight.setCapability(15);
		ambientLight.setCapability(13);
		
		light1.setEnable(DataPool.J3DSettings.light1);
		light2.setEnable(DataPool.J3DSettings.light2);
		// The second fill light follows the light2 setting too; setEnableLight2 also switches both
		// together.
		light3.setEnable(DataPool.J3DSettings.light2);
		
		// Each point light sits in its own branch group below basementBranchGroup.
		BranchGroup lbg1=new BranchGroup();
		BranchGroup lbg2=new BranchGroup();
		BranchGroup lbg3=new BranchGroup();
		
		lbg1.addChild(light1);
		lbg2.addChild(light2);
		lbg3.addChild(light3);
		basementBranchGroup.addChild(lbg1);
		basementBranchGroup.addChild(lbg2);
		basementBranchGroup.addChild(lbg3);
		
		basementBranchGroup.addChild(ambientLight);
		
		// axis bars and raster
		coordinateBar=new CoordinateBar();
		raster=new Raster();
		
		mainBranchGroup.addChild(coordinateBar.getBranchGroup());
		mainBranchGroup.addChild(raster.getBranchGroup());
		
		// The image swap is queued for the Swing event thread; without a loaded membrane model the
		// bar colours are left unchanged here.
		setBrightEditorAppearance(DataPool.J3DSettings.bright_appearance);

		// From here on the scene is live, so every later structural change depends on the
		// capabilities set above.
		universe.addBranchGraph(basementBranchGroup);

		// Picking is limited to mainBranchGroup, so the background, lights and publicBranchGroup
		// examples cannot be picked.
		MyPick=new PickCanvas(canvas,mainBranchGroup);
		
		// some objects
		cameraMode=new CameraMode(canvas,universe);
		
		intersector=new IntersectManager();
		// The hud is created before PNDmanager because the manager takes it, and it then receives
		// the manager back through setPickNDragManager.
		hud=new Hud(canvas,MyPick);
		PNDmanager=new PickNDragManager(canvas,intersector,cameraMode,MyPick,light1,light2,light3,hud);
		hud.setPickNDragManager(PNDmanager);
		// MDmanager gets the default area so it can work with it when no microdomain is defined.
		MDmanager=new MicroDomainManager(canvas,mainBranchGroup,PNDmanager,defaultArea);
		
		universe.getCanvas().getView().setSceneAntialiasingEnable(DataPool.J3DSettings.antialiasing);
		

		// detach the default area initially
		if((BranchGroup)defaultArea.branch.getParent()!=null)((BranchGroup)defaultArea.branch.getParent()).removeChild(defaultArea.branch);
		
		setVisible(true);
	}
	
	
	
	/**
	 * Replaces any previous listener and forwards the new one to the camera and pick-and-drag
	 * managers.
	 */
	public void addMembraneViewListener(MembraneViewListener l)
	{
		listener=l;
		cameraMode.addMembraneViewListener(l);
		PNDmanager.addMembraneViewListener(l);
	}

	
	public SimpleUniverse getUniverse(){return universe;}

	
	
	
	/** add molecule to 3d world*/
	public void addMolecule(Molecule_3D mol, boolean rebuildAxis)
	{
		// The molecule is positioned before its branch group is attached. The branch group must
		// have no parent yet, which is why DnDEventOccured checks before calling this.
		mol.move();
		mainBranchGroup.addChild(mol.getBranchGroup());
		
		if(rebuildAxis)
		{
			setShowAxis(axisVisible);
		}
		mol.setRenderMode(DataPool.J3DSettings.overallRenderMode);
	}

	
	/**
	 * Adds a new protein object. 
	 * If the model is already part of the membrane model,
	 * then a deep copy is created. Else, read from file.
	 */
	public boolean addANewProteinAtRandomPosition(String code,String file, int modelnumber,int domainID)
	{
		// Scans the model for a protein already built from the same file and model number; with no
		// proteins the loop does not run, and the file is read instead.
		MembraneModel model=DataPool.getMembraneModel();
		Protein_3D P=null;
		for(int i=0;i<model.getProteinCount();i++)
		{
			P=(Protein_3D)model.getFirstMoleculeThatHasFile(new File(file),0,modelnumber);
			if(P!=null)break;
		}
		
		if(P!=null)
		{
			// An existing protein is reused through a copy, so the placed object is separate from
			// the one already in the model.
			P=(Protein_3D)P.copy(false,true);
		}
		else
		{
			try
			{
				// On any read error a dialog is shown and false is returned, with nothing added to
				// the model or scene.
				PdbReader_3D reader=new PdbReader_3D();
				P=reader.readProtein(new File(file),modelnumber,null);
				P.setPDBcode(code);
				P.setColor(Cm2_Toolkit.getRandomProteinColor());
			}
			catch(Exception e)
			{
				
				JOptionPane.showMessageDialog(null,"An Error occured during reading!\nReason:\n\n"+e.getMessage(),"ERROR", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// The ID is assigned for both the copied and the freshly read protein.
		P.setID(DataPool.getNextFreeProteinId());
		// With automatic placement on, OPM alignment is used when OPM atoms exist, otherwise the
		// PDBTM rotation and translation; with it off the protein keeps a unit rotation.
		if(DataPool.J3DSettings.enablePPEAutomatic)
		{
			if(P.opmAtoms.length>0)
			{
				DataPool.getMifHandler().applyOPMAlignmentTo(P);
			}
			else
			{
				P.setRotationMatrix(P.getPDBTMRotation());
				P.setYTranslation(P.getPDBTMTranslation());
			}
		}
		else P.setRotationMatrix(Cm2_Toolkit.createAUnitMatrix());
		
		MicroDomain_3D micro;
		Rectangle dim;
		// domainID is one-based here: 0 or below means the whole membrane, and for example
		// domainID 3 selects getMicroDomain(2).
		if(domainID>0)
		{
			micro=model.getMicroDomain(domainID-1);
			dim=micro.getBoundingBox();
		}
		else 
		{
			// For the whole membrane the candidate area is the full model rectangle starting at
			// the origin.
			dim=new Rectangle(0,0,model.getSize().width,model.getSize().height);
			micro=null;
		}
		
		double H=dim.getHeight(); 
		double W=dim.getWidth(); 
		
		// try 200 times to find a valid position
		for(int j=0;j<200;j++)
		{
			// One of up to 200 tries: x lies in [0,W) and z in [0,H). A width or height below 1
			// makes nextInt throw.
			int xpos=new Random().nextInt((int)W);
			int zpos=new Random().nextInt((int)H);
			
			// Whole-membrane placement rejects points inside any microdomain. For a 100x100 model
			// with a domain covering 0..50 on both axes, (20,30) is skipped and (70,30) is tried.
			if(micro==null)
			{
				boolean b=false;
				for(int i=0;i<model.countMicroDomains();i++)
				{
					if(new Area(model.getMicroDomain(i).geoObject).contains(new Point(xpos,zpos)))
					{
						b=true;break;
					}
				}
				if(b)continue;
			}
			else
			{
				// Domain placement shifts the random point into the bounding box and then rejects
				// points outside the domain shape. For a box at x=40, y=10, the random pair (5,7)
				// becomes (45,17).
				xpos+=dim.x; zpos+=dim.y;
				if(!new Area(micro.geoObject).contains(new Point(xpos,zpos)))
					continue;
			}

			P.setPosition(xpos,zpos);
			// The first position free of border and protein overlaps wins; the protein is attached
			// in 3D without an axis rebuild and added to the model on the current layer.
			if(!intersector.intercectsWithBorderOrAnyProtein(P,true))
			{
				// WE FOUND ONE!
				addMolecule(P,false);
				model.addProtein(P,DataPool.getCurrentLayerID());
				return true;
			}
		}
		
		// IF WE REACH THIS, WE DIDNT FIND ANY PLACE
		return false;
	}

	
	
	/**
	 * Empties the vector returned by the pick-and-drag manager's getSelected.
	 */
	public void clearSelection()
	{
		PNDmanager.getSelected().clear();
	}
	
	/**
	 * With fast transitions on, mainBranchGroup is detached during the bulk removal and reattached
	 * afterwards. Lipids are detached in 3D first and then deleted from the model, using arrays
	 * fetched before any deletion.
	 */
	public void clearLipids(int domainID, int layerID)
	{
		if(DataPool.J3DSettings.enableFastTransitions)dockScreen(false);
		MembraneModel model=DataPool.getMembraneModel();
		Lipid_3D[] lipsEx=model.getAllLipidsExtraInDomain(domainID,layerID);
		Lipid_3D[] lipsIn=model.getAllLipidsIntraInDomain(domainID,layerID);
		removeMoleculesFrom3D(lipsEx);
		removeMoleculesFrom3D(lipsIn);

		for(int i=0;i<lipsEx.length;i++)
		{
			model.deleteLipidExtra(lipsEx[i]);
		}
		for(int i=0;i<lipsIn.length;i++)
		{
			model.deleteLipidIntra(lipsIn[i]);
		}
		listener.setShowAxis(listener.areAxisVisible());
		listener.refreshViews(false,true,false,true,true,true);
		if(DataPool.J3DSettings.enableFastTransitions)dockScreen(true);
	}
	
	/**
	 * A negative layerID clears every layer; otherwise only molecules whose layer ID matches are
	 * removed.
	 */
	public void clearAll(boolean clearProteins, boolean clearLipidsInMembrane, boolean clearSampleLipids, int layerID)
	{
		MembraneModel model=DataPool.getMembraneModel();

		if(clearLipidsInMembrane)
		{
			if(DataPool.J3DSettings.enableFastTransitions)dockScreen(false);
			// Matches are collected first and deleted afterwards, so deleting never shifts the
			// indices the scan is still using.
			Vector<Lipid_3D> toremove=new Vector<Lipid_3D>();
			for(int i=0;i<model.getLipidCountExtra();i++)
			{
				Lipid_3D lip=model.getLipidAtExtra(i);
				if(layerID<0 || lip.getLayerID()==layerID)toremove.addElement(lip);
			}
			removeMoleculesFrom3D(toremove.toArray(new Lipid_3D[0]));
			for(int i=0;i<toremove.size();i++) model.deleteLipidExtra(toremove.get(i));

			toremove=new Vector<Lipid_3D>();
			for(int i=0;i<model.getLipidCountIntra();i++)
			{
				Lipid_3D lip=model.getLipidAtIntra(i);
				if(layerID<0 || lip.getLayerID()==layerID)toremove.addElement(lip);
			}
			removeMoleculesFrom3D(toremove.toArray(new Lipid_3D[0]));
			for(int i=0;i<toremove.size();i++) model.deleteLipidIntra(toremove.get(i));
			
			if(DataPool.J3DSettings.enableFastTransitions)dockScreen(true);
		}
		
		if(clearProteins)
		{
			Vector<Protein_3D> toremove=new Vector<Protein_3D>();
			for(int i=0;i<model.getProteinCount();i++)
			{
				Protein_3D prot=model.getProteinAt(i);
				if(layerID<0 || prot.getLayerID()==layerID)toremove.addElement(prot);
			}
			
			removeMoleculesFrom3D(toremove.toArray(new Protein_3D[0]));
			for(int i=0;i<toremove.size();i++)model.deleteProtein(toremove.get(i));
		}
		
		if(clearSampleLipids)
		{
			Vector<Lipid_3D> toremove=new Vector<Lipid_3D>();
			for(int i=0;i<model.getExampleLipidsCountExtra();i++)
			{
				Lipid_3D lip=model.getExampleLipidAtExtra(i);
				if(layerID<0 || lip.getLayerID()==layerID)toremove.addElement(lip);
			}

			// Example lipids are only deleted from the model; this method detaches no branch group
			// for them.
			for(int i=0;i<toremove.size();i++) model.deleteExampleLipidExtra(toremove.get(i));

			toremove=new Vector<Lipid_3D>();
			for(int i=0;i<model.getExampleLipidsCountIntra();i++)
			{
				Lipid_3D lip=model.getExampleLipidAtIntra(i);
				if(layerID<0 || lip.getLayerID()==layerID)toremove.addElement(lip);
			}
			for(int i=0;i<toremove.size();i++) model.deleteExampleLipidIntra(toremove.get(i));
		}

        // Domains are reorganized after the deletions, then every view is refreshed.
        listener.setShowAxis(listener.areAxisVisible());
		DataPool.getMembraneModel().organizeDomains();
		listener.refreshViews(true,true,true,true,true,true);
	}
	
	public Vector<Molecule_3D> getSelectedMolecules()
	{
		return PNDmanager.getSelected();
	}
	
	/** remove an array of molecules*/
	public void removeMoleculesFrom3D(Molecule_3D[] mols)
	{
		// Detaching a protein re-applies the axis and raster settings; an array holding only
		// lipids leaves them as they are.
		boolean rebuildaxis=false;
		for(int i=0;i<mols.length;i++)
		{
			if(mols[i] instanceof Protein_3D)rebuildaxis=true;
			mainBranchGroup.removeChild(mols[i].getBranchGroup());
		}
		if(rebuildaxis)
		{
			setShowAxis(axisVisible);
			setShowRaster(rasterVisible);
		}
	}


	
	/** completly re-paint the view according to some new membrane model*/
	public void repaintByMembraneModel(MembraneModel model)
	{
		// remove the whole mainBranchGroup
		basementBranchGroup.removeChild(mainBranchGroup);

		// remove all molecule branch groups
		{
			// Only children whose user data is a Molecule_3D are removed; bars, raster and domain
			// shapes stay in the group.
			Enumeration<?> en=mainBranchGroup.getAllChildren();
			while(en.hasMoreElements())
			{
				Object o=en.nextElement();
				if(o instanceof BranchGroup && ((BranchGroup)o).getUserData() instanceof Molecule_3D)mainBranchGroup.removeChild((BranchGroup)o);
			}
		}
		Molecule_3D[] mols;
		Protein_3D protS;
		Lipid_3D lipEx,lipIn;
		
		// re-add all proteins
		for(int i=0;i<model.getProteinCount();i++)
		{
			// Molecules are rebuilt while mainBranchGroup is detached: proteins first, then
			// extra-side lipids, then intra-side lipids.
			protS=model.getProteinAt(i);
			addMolecule(protS,false);
		}
		// finally, re-add all lipids again
		for(int i=0;i<model.getLipidCountExtra();i++)
		{
			lipEx=model.getLipidAtExtra(i);
			addMolecule(lipEx,false);
		}
		for(int i=0;i<model.getLipidCountIntra();i++)
		{
			lipIn=model.getLipidAtIntra(i);
			addMolecule(lipIn,false);
		}
		// Domain display, axis and raster are restored before the group goes live again.
		getMicroDomainManager().updateDisplayOfMicroDomains();

		
		setShowAxis(axisVisible);
		setShowRaster(rasterVisible);
		
		// Reattaching makes the rebuilt group live again in one step.
		basementBranchGroup.addChild(mainBranchGroup);

		// Atom positions are refreshed only after reattachment, for every molecule the model
		// reports as being in the membrane.
		mols=model.getAllMoleculesInMembrane();
		for(int i=0;i<mols.length;i++)
		{
			mols[i].updateVisualAtomPositionsOnly();
		}
	}
	
	/**
	 * Disabling also hides the canvas. On a stereo-capable canvas the listener is asked to show
	 * the stereo view, and any exception, for example from a missing listener, is ignored.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		canvas.setEnabled(b);
		canvas.setVisible(b);
		if(canvas.getStereoAvailable())
		{
			try{this.listener.showStereoView();}catch(Exception ex){}
		}
		if(b)
		{
			MembraneModel model=DataPool.getMembraneModel();
			if(model==null)return;
		}
	}
	
	/**
	 * Keeps the canvas size equal to the panel's preferred size.
	 */
	@Override
	public void setPreferredSize(Dimension d)
	{
		super.setPreferredSize(d);
		canvas.setSize(d);
	}
	
	/**
	 * While the panel is disabled the call is ignored completely, and the requested value is not
	 * even stored.
	 */
	public synchronized void setShowAxis(boolean b)
	{
		if(!isEnabled())return;
		
		axisVisible=b;
		
		coordinateBar.setBarsVisible(b);
	}
	
	/**
	 * Besides toggling the raster, this rebuilds the default area one unit larger than the
	 * membrane on every side; a 200x100 membrane gives Rectangle(-1,-1,202,102). It needs a loaded
	 * membrane model.
	 */
	public void setShowRaster(boolean b)
	{
		if(!isEnabled())return;
		
		// The default area is resized before rasterVisible is stored, so a disabled panel returns
		// early and changes neither.
		defaultArea.geoObject=new Rectangle(-1,-1,DataPool.getMembraneModel().getSize().width+2,DataPool.getMembraneModel().getSize().height+2);
		defaultArea.updateShape3D();
		
		rasterVisible=b;
		raster.setRasterVisible(b);
	}
	
	public boolean areAxisVisible()
	{
		return axisVisible;
	}

	public boolean isRasterVisible()
	{
		return rasterVisible;
	}
	
	/**
	 * Sets the grey level directly without storing it; manipulateAmbience later rebuilds the
	 * colour from DataPool.J3DSettings.ambientlight when the eye crosses the water level.
	 */
	public void setAmbientBrightness(float f)
	{
		Color3f color=new Color3f(f,f,f);
		ambientLight.setColor(color);
	}


	/**
	 * The pick-and-drag manager is told after each light change so it can update its own use of
	 * the lights.
	 */
	public void setEnableLight1(boolean b)
	{
		light1.setEnable(b);
		this.getPickNDragManager().updateLights();
	}
	
	public void setEnableLight2(boolean b)
	{
		light2.setEnable(b);
		light3.setEnable(b);
		this.getPickNDragManager().updateLights();
	}
	
	/**
	 * The background image depends on three choices: bright or dark, wet or not, and uniform or
	 * gradient. The swap runs later on the Swing event thread and only prints exceptions. This is
	 * also called from the render thread through manipulateAmbience.
	 */
	public void setBrightEditorAppearance(final boolean bright_App)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					if(bright_App)
					{
						ic=new ImageComponent2D(
								1, 
								(notWet)?
										(DataPool.J3DSettings.uniformBackground?BIbrightUni:BIbright):
										(DataPool.J3DSettings.uniformBackground?BIbrightUni_Wet:BIbright_Wet));
						if(ic!=null)background.setImage(ic);
					}
					else
					{
						ic=new ImageComponent2D(
								1, 
								(notWet)?
										(DataPool.J3DSettings.uniformBackground?BIdarkUni:BIdark):
										(DataPool.J3DSettings.uniformBackground?BIdarkUni_Wet:BIdark_Wet));
						if(ic!=null)background.setImage(ic);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		// Bar and raster colours are updated only when a membrane model exists.
		if(DataPool.getMembraneModel()==null)return;
		
		Color3f color;
		// The bar colour follows the stored bright_appearance setting and notWet.
		if(DataPool.J3DSettings.bright_appearance)
		{
			color=new Color3f(notWet?CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_BRIGHT:CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_BRIGHT_WET);
		}
		else
		{
			color=new Color3f(notWet?CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_DARK:CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_DARK_WET);
		}
		coordinateBar.setColor(color);
		raster.setColor(color);
		
		setShowAxis(axisVisible);
		setShowRaster(rasterVisible);
	}
	
	/**
	 * Unlike setBrightEditorAppearance, this swaps the image immediately on the calling thread.
	 * Uniformity comes from the argument, and bright or dark comes from the stored setting.
	 */
	public void setUniformBackground(boolean uniform)
	{
		if(DataPool.J3DSettings.bright_appearance)
		{
			ic=new ImageComponent2D(
				1, 
				(notWet)?
				(uniform?this.BIbrightUni:this.BIbright):
				(uniform?this.BIbrightUni_Wet:this.BIbright_Wet));
			if(ic!=null)background.setImage(ic);
		}
		else
		{
			ic=new ImageComponent2D(
				1, 
				(notWet)?
				(uniform?this.BIdarkUni:this.BIdark):
				(uniform?this.BIdarkUni_Wet:this.BIdark_Wet));
			if(ic!=null)background.setImage(ic);
		}
	}
	
	public CameraMode getCamera(){return cameraMode;}
	
	/**
	 * Selection by code is delegated entirely to the pick-and-drag manager.
	 */
	public void selectByCode(String code,int domainID)
	{
		PNDmanager.selectByCode(code,domainID);
	}
	
	/** use this like the DnDTriggeredMouseMoved method from the MembraneEditor*/
	public void DnDEventOccured(Point loc)
	{
		// loc is in screen coordinates; nothing happens unless the drag-and-drop bridge holds a
		// molecule.
		if(DataPool.DNDBridge.getCurrentMolecule()==null)return;
		
		// The canvas bounds in screen coordinates, so they can be compared directly with loc.
		Rectangle b=new Rectangle(canvas.getLocationOnScreen().x,canvas.getLocationOnScreen().y,canvas.getWidth(),canvas.getHeight()); 
		if(b.contains(loc))
		{
			if(DataPool.DNDBridge.getCurrentMolecule().getBranchGroup().getParent()==null)
				addMolecule(DataPool.DNDBridge.getCurrentMolecule(),false);
			// convertPointFromScreen rewrites the caller's Point in place to canvas coordinates
			// before the move.
			SwingUtilities.convertPointFromScreen(loc,canvas);
			
			PNDmanager.moveDNDObject(DataPool.DNDBridge.getCurrentMolecule(),loc);
		}
		else
		{
			// On leaving the canvas an attached molecule is detached and replaced in the bridge by
			// a copy flagged as not validly placed, so the next entry into the canvas attaches the
			// copy.
			if(DataPool.DNDBridge.getCurrentMolecule().getBranchGroup().getParent()!=null)
			{
				removeMoleculesFrom3D(new Molecule_3D[]{DataPool.DNDBridge.getCurrentMolecule()});
				if(DataPool.DNDBridge.getCurrentMolecule() instanceof Protein_3D)
					DataPool.DNDBridge.overwriteCurrentMolecule(DataPool.DNDBridge.getCurrentMolecule().copy(true,true)); 
				else
					DataPool.DNDBridge.overwriteCurrentMolecule(DataPool.DNDBridge.getCurrentMolecule().copy(true,false)); 
				// The validity flag is cleared on the replacement copy, not on the detached
				// original.
				DataPool.DNDBridge.getCurrentMolecule().setPositionIsInAValidSpace(false);
			}
		}
		
	}//DnDEventOccured
	
	
	
	public void DnDFinished(boolean cancelled)
	{
		if(DataPool.DNDBridge.getCurrentMolecule()==null)return;
		
		// The drop is checked at the molecule's x and z on the current layer; a negative domain ID
		// means the point is outside the membrane.
		int domainID=DataPool.getMembraneModel().getMicroDomainAtPoint(
				new Point((int)DataPool.DNDBridge.getCurrentMolecule().getX(),(int)DataPool.DNDBridge.getCurrentMolecule().getZ()),DataPool.getCurrentLayerID());
		// An invalid drop shows a dialog and is turned into a cancel. Lipids must also land in the
		// domain they are associated with.
		if(domainID<0 && !cancelled)
		{
			javax.swing.JOptionPane.showMessageDialog(this,"The center point of the molecule must\nbe placed inside membrane bounds!","Illega Position",javax.swing.JOptionPane.ERROR_MESSAGE);
			cancelled=true;
		}
		else if(DataPool.DNDBridge.getCurrentMolecule() instanceof Lipid_3D && domainID!=DataPool.DNDBridge.getCurrentMolecule().getDomainID() && !cancelled) 
		{
			javax.swing.JOptionPane.showMessageDialog(this,"The lipid can only be placed\ninside its associated area!","Illega Position",javax.swing.JOptionPane.ERROR_MESSAGE);
			cancelled=true;
		}
		// Liveness is read before removal, since detaching makes the branch group no longer live.
		boolean live=DataPool.DNDBridge.getCurrentMolecule().getBranchGroup().isLive();
		removeMoleculesFrom3D(new Molecule_3D[]{DataPool.DNDBridge.getCurrentMolecule()});
		// The molecule is always detached first; only an accepted live drop adds it to the model,
		// by type and membrane side, and then re-attaches it with an axis rebuild.
		if(!cancelled && live)
		{
			Molecule_3D mol=DataPool.DNDBridge.getCurrentMolecule();
			if(mol instanceof Protein_3D)
			{
				DataPool.getMembraneModel().addProtein((Protein_3D)mol,DataPool.getCurrentLayerID());
			}
			else
			{
				if(((Lipid_3D)mol).getMembraneSide()==EXTRA)DataPool.getMembraneModel().addLipidExtra((Lipid_3D)mol,((Lipid_3D)mol).getDomainID(),DataPool.getCurrentLayerID());
				else DataPool.getMembraneModel().addLipidIntra((Lipid_3D)mol,((Lipid_3D)mol).getDomainID(),DataPool.getCurrentLayerID());
			}
			addMolecule(mol,true);
			// refresh image and atom count:
			DataPool.setMembraneHasBeenEditedAgain(true);
			DataPool.getMembraneModel().organizeDomains();
			listener.refreshViews(true,true,true,true,true,true);
			listener.pickMolecules(new Molecule_3D[]{mol});
		}
		// The bridge is deactivated whether the drop was accepted or cancelled.
		DataPool.DNDBridge.deactivate();
			
	}//DnDFinished
	
	
	
	
	
	public Canvas3D getCanvas()
	{
		return canvas;
	}
	
	public PickNDragManager getPickNDragManager()
	{
		return this.PNDmanager;
	}
	
	public Hud getHud(){return hud;}
		
	 /**
	  * The camera is switched first, then dragging is set: in FREE mode it depends on
	  * forbidDraggingInFreeLookMode, and in every other mode it is allowed.
	  */
	 public void setViewByMode(int mode, Point3f center)
	 {
		 cameraMode.setViewByMode(mode, center);
		 if(mode==FREE)
		 { 
			 if(!DataPool.J3DSettings.forbidDraggingInFreeLookMode) PNDmanager.allowDragging(true);
			 else PNDmanager.allowDragging(false);
		 }
		 else PNDmanager.allowDragging(true);

		 // Lights are updated on a separate thread after a 100 ms pause; an interrupt skips the
		 // update.
		 Thread t=new Thread()
		 {
			 public void run()
			 {
				 try{Thread.sleep(100);}catch(InterruptedException ex){return;}
				 PNDmanager.updateLights();
			 }
		 };
		 t.start();
	 }
	 
	 
	 public MicroDomainManager getMicroDomainManager(){return this.MDmanager;}
	 

	/**
	 * Detaches or reattaches mainBranchGroup so bulk edits happen while it is not live. The call
	 * does nothing when isScreenDocked already equals b.
	 */
	public synchronized void dockScreen(boolean b)
	{
		if(DataPool.J3DSettings.isScreenDocked==b)return;
		if(b)
		{
			if(mainBranchGroup.getParent()==null)basementBranchGroup.addChild(mainBranchGroup);
		}
		else
		{
			if(mainBranchGroup.getParent()==basementBranchGroup)
			{
				try
				{
					// If detach throws a NullPointerException, the method returns without updating
					// isScreenDocked.
					mainBranchGroup.detach();
				}
				catch(java.lang.NullPointerException e){return;}
			}
		}
		DataPool.J3DSettings.isScreenDocked=b;
	}
	
	public IntersectManager getIntersectManager()
	{
		return this.intersector;
	}
	
	
	public void updateAfterLayerChange()
	{
		listener.pickMolecules(null);
		listener.highlightMicroDomain(-1);
        
        MembraneModel model=DataPool.getMembraneModel();
		MicroDomain_3D md;
		
		// Layer 0 is used when no current layer is set.
		int layerId=0;
		if(DataPool.getCurrentLayer()!=null)layerId=DataPool.getCurrentLayer().getLayerId();
		if(axisVisible)this.setShowAxis(true);
		if(rasterVisible)this.setShowRaster(true);
		
		// Only microdomains whose layerId equals the current layer stay enabled; all others are
		// disabled.
		for(int i=0;i<model.countMicroDomains();i++)
		{
			md=model.getMicroDomain(i);
			if(md.layerId==layerId)md.setEnabled(true);
			else md.setEnabled(false);
		}

		listener.updateMicroDomainsIn3D();
	}
	
	public BranchGroup getMainBranchGroup()
	{
		return mainBranchGroup;
	}
	
	public BranchGroup getBasementBranchGroup()
	{
		return basementBranchGroup;
	}

	/**
	 * Runs after every frame. notWet works as a latch, so colours and images change only when the
	 * eye crosses y=0 in either direction.
	 */
	private void manipulateAmbience()
	{
		Point3f eye=CameraMode.getCurrentEyePosition();
		// Below the water level the ambient light is tinted towards blue.
		if(eye.y<0)//change background under water level
		{
			if(!notWet)return;
			notWet=false;
			float orig=DataPool.J3DSettings.ambientlight;
			// Dim settings get extra blue, so 0.1 becomes (0.1,0.1,0.25); brighter settings lose
			// red and green instead, so 0.5 becomes (0.4,0.4,0.5).
			if(orig<0.2f)ambientLight.setColor(new Color3f(new Color(
					DataPool.J3DSettings.ambientlight,
					DataPool.J3DSettings.ambientlight,
					DataPool.J3DSettings.ambientlight+0.15f)));
			else ambientLight.setColor(new Color3f(new Color(
					DataPool.J3DSettings.ambientlight-0.1f,
					DataPool.J3DSettings.ambientlight-0.1f,
					DataPool.J3DSettings.ambientlight)));
			setBrightEditorAppearance(DataPool.J3DSettings.bright_appearance);
		}
		else //restore
		{
			if(notWet)return;
			notWet=true;
			// Above the water level the plain grey from the settings is restored, and the normal
			// images are queued.
			ambientLight.setColor(new Color3f(new Color(
					DataPool.J3DSettings.ambientlight,
					DataPool.J3DSettings.ambientlight,
					DataPool.J3DSettings.ambientlight)));
			setBrightEditorAppearance(DataPool.J3DSettings.bright_appearance);
			 
		}
		
	}
	
	

}
