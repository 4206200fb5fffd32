/*
 * Shows a membrane model as an interactive Java3D scene inside a Swing panel and keeps that scene
 * in step with the model held by DataPool. The constructor reads display flags, creates the main
 * canvas, builds the scene graph and makes it live, then wires the camera, intersection,
 * pick-and-drag, HUD and micro-domain managers to the canvas. The graph is a root "basement" group
 * holding the main group (molecules, default area, axis bar, raster), a public group, the
 * background and the lights. Stereo runs either as quad-buffered stereo on one canvas or as a
 * second canvas laid out beside or below the first. Adding, random placement, clearing,
 * drag-and-drop and full rebuilds each update both the model and the main group, and the canvas
 * fields and stereo flags are static, so every instance shares them.
 */
package org.lorneren.cm2.functionality3d;

import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.universe.ConfiguredUniverse;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.io.File;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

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

/**
 * Swing panel that hosts the Java3D canvases; clearLipids, clearAll, DnDFinished and
 * updateAfterLayerChange call the listener directly, so addMembraneViewListener must run before
 * any of them.
 */
public class Membrane3D extends JPanel{

	private static final long   serialVersionUID = 1L;

	/**
	 * Main canvas, shared statically; with side-by-side or over-under stereo it renders the left
	 * eye, because setStereoView gives it the LEFT_EYE_VIEW policy.
	 */
	public static Canvas3D      membraneUniverseCanvas;

	/**
	 * Right-eye canvas, created on the first call to setStereoView and reused afterwards; it is
	 * only shown while side-by-side or over-under stereo is on.
	 */
	public static Canvas3D      membraneUniverseCanvasRight;

	/**
	 * Created in the constructor on the single canvas when quad-buffered stereo exists, otherwise
	 * created once inside setStereoView with both canvases.
	 */
	private ConfiguredUniverse  membraneConfiguredUniverse;

	/** Set once drawing the HUD on the right canvas has failed.
	 *  This variable is static to indicate a global problem.
	 *  */
	public static boolean       graphics2DDeactivator = false;

	/**
	 * Camera, intersection, pick-and-drag and micro-domain managers all receive the main canvas;
	 * the pick-and-drag manager also gets the camera, the lights and the HUD, so it is built after
	 * them.
	 */
	private final CameraMode           cameraMode;

	public final IntersectManager      intersector;

	private final PickNDragManager     PNDmanager;

	private final MicroDomainManager   MDmanager;

	/**
	 * Assigned only after the graph is live, so frames rendered while it is still null draw no
	 * HUD; the main canvas catches that failure and carries on.
	 */
	public Hud                 hud;

	public final static int    EXTRA = 0;

	public final static int    INTRA = 1;

	/**
	 * Mode value that setViewByMode tests; for it, dragging is allowed unless
	 * forbidDraggingInFreeLookMode is set, and every other mode always allows dragging.
	 */
	public final static int    FREE = -1;

	/**
	 * Holds the molecules, the default area, the axis bar and the raster; detaching this one group
	 * from the basement removes all of them from the live scene at once, as dockScreen and
	 * repaintByMembraneModel do.
	 */
	private final BranchGroup  mainBranchGroup;  // the scene graph itself

	/**
	 * Root group handed to the universe; it holds the main and public groups, the background and
	 * all four lights.
	 */
	private final BranchGroup  basementBranchGroup;

	/**
	 * As a sibling of mainBranchGroup, this group stays live when dockScreen(false) detaches the
	 * main group.
	 */
	public  final BranchGroup  publicBranchGroup; // for external managers to attach their branchgroups

	private final CoordinateBar        coordinateBar;  

	private final Raster               raster;

	/**
	 * Picks only inside mainBranchGroup, so the background, lights and public group can never be
	 * hit; the HUD and the pick-and-drag manager share this one instance.
	 */
	private final PickCanvas   MyPick;
	
	
	
	// FLAGS:

	public boolean axisVisible = true;

	public boolean rasterVisible = true;

	/**
	 * light1 is full white, while light2 and light3 are half grey and are always switched together
	 * through the light2 setting.
	 */
	private final PointLight   light1;
	private final PointLight   light2;
	private final PointLight   light3;

	/**
	 * Its colour follows DataPool.J3DSettings.ambientlight and turns bluish while the camera is
	 * below the membrane plane (see manipulateAmbience).
	 */
	private final AmbientLight ambientLight;


	public final Background    background;

	/**
	 * Background image currently in use; each appearance change builds a new one from one of the
	 * eight gradient images below.
	 */
	private ImageComponent2D ic;

	/**
	 * Single listener (the main screen); a later call to addMembraneViewListener replaces it.
	 */
	private MembraneViewListener listener;

	private  boolean isQuadBufferedStereoAvailable = false;

	/**
	 * Static, so every instance reports the same state through isStereoViewActive().
	 */
	private static boolean isStereoViewActive = false;

	/**
	 * True while stereo is switched on, so leaving stereo can undo the DOUBLE scaling
	 * that entering stereo applied.
	 */
	private static boolean wasStereoViewActive = false;

	/**
	 * Read by setStereoView both to choose the layout and, when stereo ends, to choose which
	 * screen axis to halve, using the value current at that call.
	 */
	public int stereoViewMode = CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__STANDARD;

	public int stereoViewScalingMode = CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__STANDARD;

	public int stereoViewAutoFocusMode = CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_AUTOFOCUS__STANDARD;

	/**
	 * The eight gradient images are built once and reused; the bright/dark setting, the uniform
	 * flag and notWet pick one of them as the background, and the uniform ones use the same colour
	 * at both ends.
	 */
	public final MyGradientBufferedImage BIdark =
			new MyGradientBufferedImage(  // --- Background image dark
					new Color(53,56,53),
					new Color(  5, 10,  5), 0);

	public final MyGradientBufferedImage BIbright =
			new MyGradientBufferedImage(  // --- Background image bright
					new Color(255,255,255),
					new Color(225,230,230), 0);

	private final MyGradientBufferedImage BIbright_Wet =
			new MyGradientBufferedImage(  // --- Background image wet bright
					new Color(245,245,255),
					new Color(210,210,255), 0);

	private final MyGradientBufferedImage BIdark_Wet =
			new MyGradientBufferedImage(  // --- Background image wet dark
					new Color(50, 45, 70),
					new Color(15, 10, 20), 0);

	public final MyGradientBufferedImage BIdarkUni =
			new MyGradientBufferedImage(  // --- Background image uniform dark
					new Color(0,0,0),
					new Color(0,0,0), 0);

	public final MyGradientBufferedImage BIbrightUni =
			new MyGradientBufferedImage(  // --- Background image uniform bright
					new Color(255,255,255),
					new Color(255,255,255), 0);

	private final MyGradientBufferedImage BIbrightUni_Wet =
			new MyGradientBufferedImage(  // --- Background image uniform bright wet
					new Color(255,255,255),
					new Color(255,255,255), 0);

	private final MyGradientBufferedImage BIdarkUni_Wet =
			new MyGradientBufferedImage(  // --- Background image uniform dark wet
					new Color(0,0,0),
					new Color(0,0,0), 0);
	
	/**
	 * False while the camera eye is below the membrane plane (y < 0); it selects the _Wet images,
	 * the wet axis colours and the bluish ambient light.
	 */
	private boolean notWet = true;

	/**
	 * A micro domain covering the whole membrane; setShowRaster resizes it and its highlight state
	 * decides whether it is attached to mainBranchGroup.
	 */
	public MicroDomain_3D defaultArea = null; // area covering the whole membrane

	//****************************************************************************
	//****************************************************************************
	/** 
	 * The 3D membrane panel constructor
	 */ 

	public Membrane3D(){

		// A missing key, an empty value array or any other failure keeps the default true;
		// parseBoolean gives false for any text other than "true" (any letter case).
		try {
			axisVisible =  Boolean.parseBoolean( ConfigParser.getValue( "ShowAxis3D" )[ 0 ] );
		} catch (Exception e) {}
		try {
			rasterVisible =  Boolean.parseBoolean( ConfigParser.getValue( "ShowRaster3D" )[ 0 ] );
		} catch (Exception e) {}

		// Tells AWT not to clear heavyweight components such as Canvas3D before painting them.
		System.setProperty("sun.awt.noerasebackground", "true");  // speeds up drawing? Not tested

		GraphicsConfiguration config = null;

		// *****************************************
		// *** Get the preferred graphics configuration for the default screen
		config = SimpleUniverse.getPreferredConfiguration();	  
		  
		System.setProperty("sun.awt.noerasebackground", "true");  // speeds up drawing?

		try{
			// Overridden so that after each frame the HUD is drawn as a 2D overlay and the wet/dry
			// check runs again; unlike the right canvas, HUD failures here are ignored without a
			// message and do not set graphics2DDeactivator.
			membraneUniverseCanvas = new Canvas3D(config) {
				private static final long serialVersionUID = 1L;
				@Override
				public void postRender() {
					super.postRender();

					// draw the hud upon Java3D visuals with this method
					try {
						hud.drawHud(membraneUniverseCanvas.getGraphics2D());
						membraneUniverseCanvas.getGraphics2D().flush(true); 
					} catch (Throwable z) {}
					manipulateAmbience();
				}
			};
		} catch (Throwable e) {
			// Without a working canvas the panel cannot exist, so the program shows a dialog and
			// ends with exit status 0.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "The following Error occured:\n" + e.getMessage() + "\n\n" +
					"Maybe your video driver is not working properly or\n "+
					"Java3D was not installed correctly to your machine.\n\n" +
					"Hint: If this happens during the initial installation process,\n"+
					"this might be a known Java WebStart bug applying to some \n" +
					"special Java distributions.\n" +
					"Close this program now and check, if the Icon of this program \n" +
					"was already installed to your desktop.\n"+					
					"If so, double-click this icon, then the error might be solved.\n\n"+
					"If the error persists, please try another Java distribution or \n"+
					"check the forum at http://forum.example", "ERROR", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		
		// print out Java3D information						
		System.out.println("\nJava3D version: " +  SimpleUniverse.getProperties().get("j3d.version"));
		// Only prints a hint; the view is built the same way whatever version is found.
		if (!SimpleUniverse.getProperties().get("j3d.version").toString().contains("1.5.2") && 
				!SimpleUniverse.getProperties().get("j3d.version").toString().contains("1.6")&&
				!SimpleUniverse.getProperties().get("j3d.version").toString().contains("1.7")) {
			System.out.println("Java3D version "+SimpleUniverse.getProperties().get("j3d.version").toString()+ " detected.\n"+
					" For HUD support, please install Java 3D version 1.5.2+ and use OpenGL mode (Standard).\n" +
					" Otherwise, deactivate the HUD in menu GUI -> HUD -> OFF");
		}
		
		System.out.println();

		// On Mac OS X neither branch runs, so isQuadBufferedStereoAvailable keeps its default
		// false and Engine is not told whether stereo is available.
		if (System.getProperties().get("os.name").toString().contains("Mac OS X")) {
			System.out.println("The Mac OS X version does not support Stereo View by now.");
		}else if (membraneUniverseCanvas.getStereoAvailable()) {
			isQuadBufferedStereoAvailable = true;
			Engine.setStereoAvailable(true);
			System.out.println("Quadro Stereo 3D enabled.\n Please use the StereoView window to adjust the settings.\n");
			System.out.println("StereoView enabled.\n Please use the StereoView window to adjust the settings.\n");			
		}else{
			isQuadBufferedStereoAvailable = false;
			Engine.setStereoAvailable(false);
			System.out.println("Quadro Stereo 3D disabled.\n If you have a compatible stereo device like the\n nVidia Quadro cards and installed an actual driver,\n please activate stereo in your graphic driver settings.");
			System.out.println("\nStereo 3D View enabled.\n Please use the side-by-side stereo option\n if you have a Stereo 3D-compatible monitor.\n");
		}

		// With quad-buffered stereo the single canvas gets the universe; otherwise
		// setStereoView(false) creates the right canvas, lays out the main canvas alone and builds
		// the universe on both canvases.
		if(isQuadBufferedStereoAvailable){
			setLayout(new BorderLayout());
			add("Center", membraneUniverseCanvas);
			membraneConfiguredUniverse = new ConfiguredUniverse(membraneUniverseCanvas); // a universe to run Java3D
		}else{
			setStereoView(false);
		}

		// Re-adding a component that is already in this panel moves it; under BorderLayout with no
		// constraint it goes to the center again.
		add(membraneUniverseCanvas);

		VirtualUniverse.setJ3DThreadPriority(Thread.MAX_PRIORITY);

		mainBranchGroup = new BranchGroup();
		basementBranchGroup = new BranchGroup();
		publicBranchGroup = new BranchGroup();
		// Sets the capabilities needed to add, remove and detach children after the graph is live;
		// they must be set before addBranchGraph, since most capabilities cannot change on live
		// nodes.
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(mainBranchGroup);
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(basementBranchGroup);
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(publicBranchGroup);
		
		// Highlighting attaches the area's branch to mainBranchGroup and un-highlighting detaches
		// it; the parent checks stop a second add, which Java3D rejects for a node that already
		// has a parent.
		defaultArea = new MicroDomain_3D(){
			@Override
			public void setHighlighted(boolean highlighted) {
				if(highlighted){
					if( (BranchGroup)branch.getParent() == null ) mainBranchGroup.addChild(branch);
					super.setHighlighted(highlighted);
				}else{
					if( (BranchGroup)branch.getParent() != null ) mainBranchGroup.removeChild(branch);
					super.setHighlighted(highlighted);
				}
			}
		};
		defaultArea.setGeometryType(0);
		// Attached only while the managers are built; the end of the constructor detaches it
		// again.
		mainBranchGroup.addChild(defaultArea.branch);

		basementBranchGroup.addChild(mainBranchGroup);
		basementBranchGroup.addChild(publicBranchGroup);


		//============================================================================
		//===== Create the background ===============================================
		// Set up the background
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);
		// Every setImage first resets the colour to the default Swing panel background, so when
		// noBackground is set the image is cleared and that plain colour shows instead.
		background = new Background() {
			@Override
			public void setImage(ImageComponent2D image) {
				super.setColor(new Color3f(new JPanel().getBackground().getRGBColorComponents(null)));
				if(DataPool.J3DSettings.noBackground) super.setImage(null);
				else super.setImage(image);
			}
		};
		background.setImageScaleMode(Background.SCALE_FIT_ALL);
		background.setCapability(Background.ALLOW_IMAGE_WRITE);
		// The gradient images are built by field initializers before this body runs, so the first
		// image is the dark (or dark uniform) one; setBrightEditorAppearance later replaces it on
		// the event thread.
		if (BIdark!=null) {
			ic = new ImageComponent2D(ImageComponent.FORMAT_RGB,
					(DataPool.J3DSettings.uniformBackground)? BIdarkUni : BIdark);
		} else if (BIbright!=null) {
			ic = new ImageComponent2D(ImageComponent.FORMAT_RGB, 
					(DataPool.J3DSettings.uniformBackground)? BIbrightUni : BIbright);
		}
		if (ic!=null) {
			background.setImage(ic);
			background.setImageScaleMode(Background.SCALE_FIT_ALL);
			background.setCapability(Background.ALLOW_IMAGE_WRITE);
		}
		// Needed because the overridden setImage also calls setColor, and both image and colour
		// change after the background is live.
		background.setCapability(Background.ALLOW_COLOR_WRITE);
		background.setApplicationBounds(sphere);
		basementBranchGroup.addChild(background);



		// Create the point lights and the ambient light
		light1 = new PointLight();
		light2 = new PointLight();
		light3 = new PointLight();
		ambientLight = new AmbientLight();

		// Set the light colors
		Color3f light1Color    = new Color3f(1.0f, 1.0f, 1.0f);
		Color3f light2Color    = new Color3f(0.5f, 0.5f, 0.5f);
		Color3f ambientColor = new Color3f(DataPool.J3DSettings.ambientlight, DataPool.J3DSettings.ambientlight, DataPool.J3DSettings.ambientlight);

		light1.setColor(light1Color);
		light2.setColor(light2Color);
		light3.setColor(light2Color);
		ambientLight.setColor(ambientColor);
		BoundingSphere lightBounds = new BoundingSphere(
				new Point3d(0.0d, 0.0d, 0.0d), 100000.0d);
		light1.setInfluencingBounds(lightBounds);
		light2.setInfluencingBounds(lightBounds);
		light3.setInfluencingBounds(lightBounds);
		ambientLight.setInfluencingBounds(lightBounds);
		// State and position writes let the lights be switched and moved after the graph is live.
		light1.setCapability(PointLight.ALLOW_STATE_WRITE);
		light1.setCapability(PointLight.ALLOW_POSITION_WRITE);
		light2.setCapability(PointLight.ALLOW_STATE_WRITE);
		light2.setCapability(PointLight.ALLOW_POSITION_WRITE);
		light3.setCapability(PointLight.ALLOW_STATE_WRITE);
		light3.setCapability(PointLight.ALLOW_POSITION_WRITE);
		ambientLight.setCapability(AmbientLight.ALLOW_COLOR_WRITE);
		ambientLight.setCapability(AmbientLight.ALLOW_STATE_WRITE);
		light1.setEnable(DataPool.J3DSettings.light1);
		light2.setEnable(DataPool.J3DSettings.light2);
		light3.setEnable(DataPool.J3DSettings.light2);

		// Each point light sits in its own BranchGroup under the basement.
		BranchGroup light1IndirectBG = new BranchGroup();
		BranchGroup light2IndirectBG = new BranchGroup();
		BranchGroup light3IndirectBG = new BranchGroup();

		light1IndirectBG.addChild(light1);
		light2IndirectBG.addChild(light2);
		light3IndirectBG.addChild(light3);
		basementBranchGroup.addChild(light1IndirectBG);
		basementBranchGroup.addChild(light2IndirectBG);
		basementBranchGroup.addChild(light3IndirectBG);
		basementBranchGroup.addChild(ambientLight);



		// Both create their own groups, which are attached under mainBranchGroup just below, so
		// dockScreen and picking treat them like the molecules.
		coordinateBar = new CoordinateBar();

		raster = new Raster();


		//************************************************************************
		//************************************************************************    

		// and put everything below this branch group for public access.

		mainBranchGroup.addChild(coordinateBar.getBranchGroup());
		mainBranchGroup.addChild(raster.getBranchGroup());

		// Posts the background change to the Swing event thread and returns before the colour step
		// if DataPool has no membrane model yet.
		setBrightEditorAppearance(DataPool.J3DSettings.bright_appearance);

		// Makes the whole basement graph live; every capability above must already be set at this
		// point.
		membraneConfiguredUniverse.addBranchGraph(basementBranchGroup);
		MyPick = new PickCanvas(membraneUniverseCanvas,mainBranchGroup);

		// **************************************************************************
		// Initialize the behavioral scene managers

		cameraMode = new CameraMode(membraneUniverseCanvas, membraneConfiguredUniverse);
		intersector = new IntersectManager();
		hud = new Hud(membraneUniverseCanvas, MyPick);
		PNDmanager = new PickNDragManager(membraneUniverseCanvas, 
				intersector, cameraMode, MyPick, light1, light2, light3, hud);
		hud.setPickNDragManager(PNDmanager);
		MDmanager = new MicroDomainManager(membraneUniverseCanvas, mainBranchGroup, 
				PNDmanager, defaultArea);

		membraneConfiguredUniverse.getCanvas().getView().setSceneAntialiasingEnable(DataPool.J3DSettings.antialiasing);

		// detach the default area from the scene graph again
		if((BranchGroup)defaultArea.branch.getParent() != null ) ((BranchGroup)defaultArea.branch.getParent()).removeChild(defaultArea.branch);
		setVisible(true);
	}

	/**
	 * Hands the same listener to the camera and the pick-and-drag manager so that they report to
	 * the main screen as well.
	 */
	public void addMembraneViewListener(MembraneViewListener listener){
		// This listener is the main screen
		this.listener = listener;

		// Add this listener to innering objects:
		cameraMode.addMembraneViewListener(listener);
		PNDmanager.addMembraneViewListener(listener);
	}
	public SimpleUniverse getUniverse(){
		return membraneConfiguredUniverse;
	}

	/**
	 * Removes every component and lays the canvases out again on each call. With stereo on, the
	 * mode picks side-by-side or over-under placement; in DOUBLE scaling the Screen3D physical
	 * width (side-by-side) or height (over-under) is doubled only when wasStereoViewActive is
	 * false, so repeated calls do not double again. Leaving stereo halves the same axis, e.g. a
	 * width of 0.5 becomes 1.0 on entry and 0.5 again on exit.
	 */
	public void setStereoView(boolean isStereoViewActive) {

		Membrane3D.isStereoViewActive = isStereoViewActive;

		// if the right 3D canvas was not yet created, create it.
		if(membraneUniverseCanvasRight == null){
			try {
				GraphicsConfiguration config = null;
				// *****************************************
				// *** Get the preferred graphics configuration for the default screen
				config = SimpleUniverse.getPreferredConfiguration();	  
				membraneUniverseCanvasRight = new Canvas3D(config) {
					private static final long serialVersionUID = 1L;
					@Override
					public void postRender() {
						super.postRender();

						// draw the hud upon Java3D visuals with this method
						try {
							if (!graphics2DDeactivator) {
								hud.drawHud(getGraphics2D());
								getGraphics2D().flush(true);
							}
						} catch (Throwable z) {
							z.printStackTrace();
							graphics2DDeactivator = true;
							JOptionPane.showMessageDialog(null, "HUD Error. This is a Java3D bug! Your computer runs Java3D version: "+
									SimpleUniverse.getProperties().get("j3d.version")+"\n"+
									"Java3D version 1.5.2 fixes this bug. Please install it.", "HUD Error", JOptionPane.WARNING_MESSAGE);
						}
					}
				};
			} catch (Throwable e) {
				JOptionPane.showMessageDialog(null, "The following Error occured:\n" + e.getMessage() + "\n\n" +
						"May be your video driver is not working properly or"+
						"Java3D is not installed on your machine.", "ERROR", JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			// Runs once, when the right canvas is created, so each canvas renders its own eye.
			membraneUniverseCanvas.setMonoscopicViewPolicy(View.LEFT_EYE_VIEW);
			membraneUniverseCanvasRight.setMonoscopicViewPolicy(View.RIGHT_EYE_VIEW);
		}

		if(isStereoViewActive){
			removeAll();
			membraneUniverseCanvasRight.setVisible(true);
			// In LEFT_LEFT mode the right-eye canvas is added first and so takes the left cell of
			// the grid.
			if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_LEFT){
				setLayout(new GridLayout(1,2));
				if(!wasStereoViewActive && stereoViewScalingMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__DOUBLE)
					membraneUniverseCanvas.getScreen3D().setPhysicalScreenWidth(membraneUniverseCanvas.getScreen3D().getPhysicalScreenWidth()*2);
				add(membraneUniverseCanvasRight);
				add(membraneUniverseCanvas);
			}
			else if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_RIGHT){
				setLayout(new GridLayout(1,2));
				if(!wasStereoViewActive && stereoViewScalingMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__DOUBLE)
					membraneUniverseCanvas.getScreen3D().setPhysicalScreenWidth(membraneUniverseCanvas.getScreen3D().getPhysicalScreenWidth()*2);
				add(membraneUniverseCanvas);
				add(membraneUniverseCanvasRight);
			}
			else if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_LEFT){
				setLayout(new GridLayout(2,1));
				if(!wasStereoViewActive && stereoViewScalingMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__DOUBLE)
					membraneUniverseCanvas.getScreen3D().setPhysicalScreenHeight(membraneUniverseCanvas.getScreen3D().getPhysicalScreenHeight()*2);
				add(membraneUniverseCanvas);
				add(membraneUniverseCanvasRight);
			}
			else if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_RIGHT){
				setLayout(new GridLayout(2,1));
				if(!wasStereoViewActive && stereoViewScalingMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__DOUBLE)
					membraneUniverseCanvas.getScreen3D().setPhysicalScreenHeight(membraneUniverseCanvas.getScreen3D().getPhysicalScreenHeight()*2);
				add(membraneUniverseCanvasRight);
				add(membraneUniverseCanvas);
			}
			// Recorded after doubling so the next off-call knows there is a scaling to undo.
			wasStereoViewActive = true;

			doLayout();

			// Built only once; if the constructor already built one on the single canvas, that
			// universe is kept and the right canvas is not part of it.
			if(membraneConfiguredUniverse == null)
				membraneConfiguredUniverse = new ConfiguredUniverse(new Canvas3D[] {membraneUniverseCanvas, membraneUniverseCanvasRight});

			membraneUniverseCanvas.setMonoscopicViewPolicy(View.LEFT_EYE_VIEW);

		} else {
			removeAll();
			membraneUniverseCanvasRight.setVisible(false);
			setLayout(new BorderLayout());
			add("Center", membraneUniverseCanvas);
			doLayout();
			if(membraneConfiguredUniverse == null) membraneConfiguredUniverse = new ConfiguredUniverse(new Canvas3D[] {membraneUniverseCanvas, membraneUniverseCanvasRight});

			// The halving only happens if stereo was on until this call, which pairs it with the
			// doubling above.
			if(wasStereoViewActive){
				// Halves the axis chosen by the current stereoViewMode and also sets the back clip
				// distance to half of VIEW_BACK_CLIP_DISTANCE; this happens only on this path,
				// when leaving DOUBLE scaling.
				if(stereoViewScalingMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE_SCALING__DOUBLE){
					if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_LEFT)
						membraneUniverseCanvas.getScreen3D().setPhysicalScreenWidth(membraneUniverseCanvas.getScreen3D().getPhysicalScreenWidth()/2);
					else if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__SIDE_BY_SIDE__LEFT_RIGHT)
						membraneUniverseCanvas.getScreen3D().setPhysicalScreenWidth(membraneUniverseCanvas.getScreen3D().getPhysicalScreenWidth()/2);
					else if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_LEFT)
						membraneUniverseCanvas.getScreen3D().setPhysicalScreenHeight(membraneUniverseCanvas.getScreen3D().getPhysicalScreenHeight()/2);
					else if(stereoViewMode == CM2_CONSTANTS.J3D.STEREO_VIEW_MODE__OVER_UNDER__TOP_RIGHT)
						membraneUniverseCanvas.getScreen3D().setPhysicalScreenHeight(membraneUniverseCanvas.getScreen3D().getPhysicalScreenHeight()/2);
					membraneUniverseCanvas.getView().setBackClipDistance(CM2_CONSTANTS.J3D.VIEW_BACK_CLIP_DISTANCE/2.0);
				}
				wasStereoViewActive = false;
			}

			membraneUniverseCanvas.setMonoscopicViewPolicy(View.LEFT_EYE_VIEW);
			membraneUniverseCanvasRight.setMonoscopicViewPolicy(View.RIGHT_EYE_VIEW);
		}

	}
	/**
	 * With quad-buffered hardware only the canvas's own stereo flag changes; otherwise stereo is
	 * done with the two canvases.
	 */
	public void validateStereoMode(boolean stereoEnabled) {
		if(membraneUniverseCanvas.getStereoAvailable())
			membraneUniverseCanvas.setStereoEnable(stereoEnabled);
		else 
			setStereoView(stereoEnabled);
	}
	public static boolean isStereoViewActive(){
		return isStereoViewActive;
	}
	public int getStereoViewMode() {
		return stereoViewMode;
	}

	/**
	 * The three setters only store the value; the layout and scaling change on the next
	 * setStereoView call.
	 */
	public void setStereoViewMode(int stereoViewMode) {
		this.stereoViewMode = stereoViewMode;
	}

	public int getStereoViewScalingMode() {
		return stereoViewScalingMode;
	}

	public void setStereoViewScalingMode(int stereoViewScalingMode) {
		this.stereoViewScalingMode = stereoViewScalingMode;
	}

	public int getStereoViewAutoFocusMode() {
		return stereoViewAutoFocusMode;
	}

	public void setStereoViewAutoFocusMode(int stereoViewAutoFocusMode) {
		this.stereoViewAutoFocusMode = stereoViewAutoFocusMode;
	}

	//****************************************************************************
	//****************************************************************************
	/**
	 * add the 3D Visual of the molecule to the model
	 * @param molecule
	 * @param refreshAxis : if true, the axis is refreshed after adding
	 */

	public void addMolecule(Molecule_3D molecule, boolean refreshAxis){
		// The molecule's branch must not already have a parent, since Java3D rejects a second
		// parent; DnDEventOccured checks this before calling. With refreshAxis the stored axis
		// visibility is applied again.
		molecule.move();
		mainBranchGroup.addChild(molecule.getBranchGroup());    
		if(refreshAxis) setShowAxis(axisVisible);

		// apply the overall render mode to the molecule
		molecule.setRenderMode(DataPool.J3DSettings.overallRenderMode);
	}

	//****************************************************************************
	//****************************************************************************
	/**
	 * add a protein at a random position for which the PDB File has been loaded
	 */
	public boolean addANewProteinAtRandomPosition(String PDBCode, String fileString, int model, int requiredInDomain){
		// Looks for a protein already in the model that was loaded from the same file and model
		// number; if one is found it is copied, otherwise the PDB file is read and the new protein
		// gets the given code and a random colour.
		MembraneModel model3D = DataPool.getMembraneModel();
		Protein_3D memberProtein = null;
		for(int i=0; i<model3D.getProteinCount(); i++){
			memberProtein = (Protein_3D)model3D.getFirstMoleculeThatHasFile(new File(fileString),0,model);
			if(memberProtein != null) break;
		}

		Protein_3D newProtein = null;

		if(memberProtein!=null){
			newProtein = (Protein_3D)memberProtein.copy(false,true);				
		}else{			
			try{
				newProtein = new PdbReader_3D().readProtein(
						new File(fileString), model, null);
				newProtein.setPDBcode(PDBCode);
				newProtein.setColor(Cm2_Toolkit.getRandomProteinColor());
			}catch(Exception e){
				// A read failure shows the reason and returns false before any ID is given out.
				JOptionPane.showMessageDialog(null, "An Error occured during reading!\nReason:\n\n"+e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		newProtein.setID(DataPool.getNextFreeProteinId());

		// With automatic placement, OPM alignment is used when the protein has OPM atoms,
		// otherwise the PDBTM rotation and translation; without it, the rotation is set to the
		// identity and the translation is left unchanged.
		if(DataPool.J3DSettings.enablePPEAutomatic){
			if(newProtein.opmAtoms.length>0){
				DataPool.getMifHandler().applyOPMAlignmentTo(newProtein);
			}else{
				newProtein.setRotationMatrix(newProtein.getPDBTMRotation());
				newProtein.setYTranslation(newProtein.getPDBTMTranslation());
			}
		}else{
			// start the molecule without any rotation
			newProtein.setRotationMatrix(Cm2_Toolkit.createAUnitMatrix());
		}		
		// the protein stands in the plane of the current layer
		newProtein.setYTranslation(newProtein.getYTranslation() + DataPool.getCurrentLayerHeight());

		MicroDomain_3D requiredMicroDomain = null;
		Rectangle R = null;
		// requiredInDomain counts from 1, so 3 selects micro domain index 2; 0 or less means the
		// whole membrane rectangle.
		if(requiredInDomain > 0){
			requiredMicroDomain = model3D.getMicroDomain(requiredInDomain-1);
			R = requiredMicroDomain.getBoundingBox();
		} else {
			R = new Rectangle(0, 0, model3D.getSize().width, model3D.getSize().height);
		}
		double H = R.getHeight();  
		double W = R.getWidth();
		// Up to 200 random points in [0,W) x [0,H); nextInt throws IllegalArgumentException if the
		// width or height is below 1. With a domain whose box is at (100,50) and is 40 wide, x
		// runs over 100..139 after the offset, and points outside the domain shape are retried.
		for (int i = 0; i < 200; i++) {
			int tempX = new Random().nextInt((int) W);
			int tempY = new Random().nextInt((int) H);
			// When placing freely, points inside any micro domain are skipped, so the protein only
			// lands in the part of the membrane not taken by domains.
			if (requiredMicroDomain==null) {
				boolean in = false;
				for (int j = 0; j < model3D.countMicroDomains(); j++) {
					Area microArea = new Area(model3D.getMicroDomain(j).geoObject);
					if (microArea.contains(new Point(tempX, tempY))) {
						in = true;
						break;
					}
				}
				if (in) {
					continue;
				}
			} else {
				tempX += R.x;
				tempY += R.y;
				Area microArea = new Area(requiredMicroDomain.geoObject);
				if (!microArea.contains(new Point(tempX, tempY))) {
					continue;
				}
			}
			newProtein.setPosition(tempX, tempY);
			// The first point where the protein hits neither the border nor another protein wins;
			// it is added to the scene and to the model on the current layer.
			if(!intersector.intercectsWithBorderOrAnyProtein(newProtein, true)){
				addMolecule(newProtein,false);
				model3D.addProtein(newProtein,DataPool.getCurrentLayerID());
				return true;
			}
		}
		// After 200 failed tries the protein is dropped, although it has already used up a protein
		// ID.
		return false;
	}

	//****************************************************************************
	//****************************************************************************
	public void clearSelection(){
		// Clears, in place, the vector the pick-and-drag manager keeps as its selection.
		PNDmanager.getSelected().clear();
	}
	/**
	 * delete all lipids of the given domain and layer from the 3D view and the model
	 */
	public void clearLipids(int domainId, int layerId) {
		// With fast transitions the main group is detached during the bulk removal and re-docked
		// at the end, so the removals act on a group that is not live.
		if (DataPool.J3DSettings.enableFastTransitions){
			dockScreen(false);
		}
		MembraneModel model3D = DataPool.getMembraneModel();
		// Both arrays are fetched before anything is deleted, so the deletions cannot shift what
		// is being iterated; the molecules leave the scene first and the model afterwards.
		Lipid_3D[] allLipidsExtraInDomain = model3D.getAllLipidsExtraInDomain(domainId, layerId);
		Lipid_3D[] allLipidsIntraInDomain = model3D.getAllLipidsIntraInDomain(domainId, layerId);
		removeMoleculesFrom3D(allLipidsExtraInDomain);
		removeMoleculesFrom3D(allLipidsIntraInDomain);
		for(int i=0; i<allLipidsExtraInDomain.length; i++){
			model3D.deleteLipidExtra(allLipidsExtraInDomain[i]);

		}
		for(int i=0; i<allLipidsIntraInDomain.length; i++){
			model3D.deleteLipidIntra(allLipidsIntraInDomain[i]);	
		}
		listener.setShowAxis(listener.areAxisVisible());
		listener.refreshViews(false, true, false, true, true, true, true);
		if (DataPool.J3DSettings.enableFastTransitions) dockScreen(true);
	}

	//****************************************************************************
	//**************************************************************************** 
	//****************************************************************************

	public void clearAll(boolean clearProteins, boolean clearLipids, boolean clearExampleLipids, int layerId){

		MembraneModel model3D = DataPool.getMembraneModel();

		if(clearLipids){
			if (DataPool.J3DSettings.enableFastTransitions){
				dockScreen(false);
			}
			Vector<Lipid_3D> vecLipidToDel = new Vector<Lipid_3D>();
			for(int i=0; i<model3D.getLipidCountExtra(); i++) {
				Lipid_3D lipidAt = model3D.getLipidAtExtra(i);
				if(layerId >= 0 &&  lipidAt.getLayerID() != layerId) continue;
				else vecLipidToDel.addElement(lipidAt);
			}
			removeMoleculesFrom3D(vecLipidToDel.toArray(new Lipid_3D[0]));
			for(int i=0; i<vecLipidToDel.size(); i++){
				model3D.deleteLipidExtra(vecLipidToDel.get(i));
			}
			vecLipidToDel = new Vector<Lipid_3D>();
			for(int i=0; i<model3D.getLipidCountIntra(); i++) {
				Lipid_3D lipidAt = model3D.getLipidAtIntra(i);
				if(layerId >= 0 &&  lipidAt.getLayerID() != layerId) continue;
				else vecLipidToDel.addElement(lipidAt);
			}
			removeMoleculesFrom3D(vecLipidToDel.toArray(new Lipid_3D[0]));
			for(int k=0; k<vecLipidToDel.size(); k++){
				Lipid_3D del = vecLipidToDel.get(k);
				model3D.deleteLipidIntra(del);	
			}
			if (DataPool.J3DSettings.enableFastTransitions) dockScreen(true);
		}
		if(clearProteins){
			Vector<Protein_3D> vecProteinToDel = new Vector<Protein_3D>();
			for(int i=0; i<model3D.getProteinCount(); i++) {
				Protein_3D proteinAt = model3D.getProteinAt(i);
				if(layerId >= 0 && proteinAt.getLayerID() != layerId) continue;
				else vecProteinToDel.addElement(proteinAt);
			}
			removeMoleculesFrom3D(vecProteinToDel.toArray(new Protein_3D[0]));
			for(int j=0; j<vecProteinToDel.size(); j++){
				Protein_3D del = vecProteinToDel.get(j);
				model3D.deleteProtein(del);
			}
		}
		if(clearExampleLipids){
			Vector<Lipid_3D> vecExampleLipidToDel = new Vector<Lipid_3D>();
			for(int i=0; i<model3D.getExampleLipidsCountExtra(); i++) {
				Lipid_3D example_lipidAt = model3D.getExampleLipidAtExtra(i);
				if(layerId < 0 || example_lipidAt.getLayerID() == layerId)
					vecExampleLipidToDel.addElement(example_lipidAt);
			}
			for(int j=0; j<vecExampleLipidToDel.size(); j++){
				Lipid_3D del = vecExampleLipidToDel.get(j);
				model3D.deleteExampleLipidExtra(del);
			}
			vecExampleLipidToDel = new Vector<Lipid_3D>();
			for(int i=0; i<model3D.getExampleLipidsCountIntra(); i++) {
				Lipid_3D example_lipidAt = model3D.getExampleLipidAtIntra(i);
				if(layerId < 0 || example_lipidAt.getLayerID() == layerId)
					vecExampleLipidToDel.addElement(example_lipidAt);
			}
			for(int k=0; k<vecExampleLipidToDel.size(); k++){
				Lipid_3D del = vecExampleLipidToDel.get(k);
				model3D.deleteExampleLipidIntra(del);
			}
		}
		// Re-applies the axis, re-sorts the domains and then refreshes every view.
		listener.setShowAxis(listener.areAxisVisible());
		DataPool.getMembraneModel().organizeDomains();
		listener.refreshViews(true, true, true, true, true, true, true);
	}

	//****************************************************************************
	//****************************************************************************
	// getters and setters:
	//****************************************************************************
	//****************************************************************************

	public Vector<Molecule_3D> getSelectedMolecules(){
		return PNDmanager.getSelected();
	}

	//****************************************************************************
	//****************************************************************************
	// 
	//****************************************************************************
	//****************************************************************************

	public void removeMoleculesFrom3D(Molecule_3D[] army){
		boolean moleculeRemoveInvalidatesAxis = false;
		for(int i=0; i<army.length; i++){
			if(army[i] instanceof Protein_3D) moleculeRemoveInvalidatesAxis = true;
			mainBranchGroup.removeChild(army[i].getBranchGroup());
		}
		if(moleculeRemoveInvalidatesAxis){
			setShowAxis(axisVisible);
			setShowRaster(rasterVisible);
		}
	}

	//****************************************************************************
	//****************************************************************************

	public void repaintByMembraneModel(MembraneModel model3D){

		basementBranchGroup.removeChild(mainBranchGroup);

		Iterator<?> counter = mainBranchGroup.getAllChildren();
		while(counter.hasNext()) {
			Object cursor = counter.next();
			if(!(cursor instanceof BranchGroup)) continue;
			if(((BranchGroup)cursor).getUserData() instanceof Molecule_3D){
				mainBranchGroup.removeChild((BranchGroup)cursor);
			}
		}		

		for(int i=0; i<model3D.getProteinCount(); i++) addMolecule(model3D.getProteinAt(i),false);
		for(int i=0; i<model3D.getLipidCountExtra(); i++) addMolecule(model3D.getLipidAtExtra(i),false);			
		for(int i=0; i<model3D.getLipidCountIntra(); i++) addMolecule(model3D.getLipidAtIntra(i),false);			

		getMicroDomainManager().updateDisplayOfMicroDomains();

		// refresh the axis scale division system and the raster
		setShowAxis(axisVisible);
		setShowRaster(rasterVisible);		

		basementBranchGroup.addChild(mainBranchGroup);

		Molecule_3D[] army = model3D.getAllMoleculesInMembrane();
		for(int i=0; i<army.length; i++) army[i].updateVisualAtomPositionsOnly();
	}

	//****************************************************************************
	//****************************************************************************

	@Override
	public void setEnabled(boolean b){
		super.setEnabled(b);
		membraneUniverseCanvas.setEnabled(b);
		membraneUniverseCanvas.setVisible(b);
		try{listener.showStereoView();}catch(Exception e){}
		if (b && DataPool.getMembraneModel() == null) return;
	}

	//****************************************************************************
	//****************************************************************************

	@Override
	public void setPreferredSize(Dimension d){
		super.setPreferredSize(d);
		membraneUniverseCanvas.setSize(d);
	}

	//****************************************************************************
	//****************************************************************************

	public synchronized void setShowAxis(boolean b){
		if(!this.isEnabled()) return;
		axisVisible = b;
		coordinateBar.setBarsVisible(b);
	}

	//****************************************************************************
	//****************************************************************************

	public void setShowRaster(boolean b) {
		// Needs a model in DataPool. The default area is rebuilt one unit larger than the membrane
		// on every side, e.g. a 100 x 80 membrane gives (-1,-1,102,82).
		if(!this.isEnabled()) return;
		defaultArea.geoObject = new Rectangle(-1, -1, DataPool.getMembraneModel().getSize().width+2, DataPool.getMembraneModel().getSize().height+2);
		defaultArea.updateShape3D();
		rasterVisible = b;
		raster.setRasterVisible(b);
	}

	//****************************************************************************
	//****************************************************************************

	public boolean areAxisVisible() {
		return axisVisible;
	}
	public boolean isRasterVisible() {
		return rasterVisible;
	}

	/**
	 * Not stored anywhere: the next wet/dry switch in manipulateAmbience rebuilds the colour from
	 * DataPool.J3DSettings.ambientlight.
	 */
	public void setAmbientBrightness(float f) {
		Color3f ambientColor = new Color3f(f,f,f);
		ambientLight.setColor(ambientColor);
	}

	public void setEnableLight1(boolean b) {
		light1.setEnable(b);
		// Lets the pick-and-drag manager update the lights after the switch.
		getPickNDragManager().updateLights();
	}

	public void setEnableLight2(boolean b) {
		light2.setEnable(b);
		light3.setEnable(b);
		getPickNDragManager().updateLights();
	}
	/**
	 * The image swap is posted with invokeLater and so runs after this method returns, while the
	 * axis and raster colours change at once. Those colours follow
	 * DataPool.J3DSettings.bright_appearance rather than the argument, and notWet picks the wet
	 * variants for both.
	 */
	public void setBrightEditorAppearance(final boolean bright_App){
		SwingUtilities.invokeLater( new Runnable(){
			@Override
			public void run(){
				try {
			if (bright_App) {
				ic = new ImageComponent2D(ImageComponent.FORMAT_RGB, 
						(notWet) ? 
								((DataPool.J3DSettings.uniformBackground) ? BIbrightUni : BIbright) :
									((DataPool.J3DSettings.uniformBackground) ? BIbrightUni_Wet : BIbright_Wet));
				if (ic!=null) background.setImage(ic);
			} else { 
				ic = new ImageComponent2D(ImageComponent.FORMAT_RGB,
						(notWet) ? 
								((DataPool.J3DSettings.uniformBackground) ? BIdarkUni : BIdark) :
									((DataPool.J3DSettings.uniformBackground) ? BIdarkUni_Wet : BIdark_Wet));
				if (ic!=null) background.setImage(ic);
			}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});

		if (DataPool.getMembraneModel()==null) return;
		///some appearance settings *********************************************************
		Color3f CoordinateBarColor;
		if(DataPool.J3DSettings.bright_appearance){
			CoordinateBarColor = new Color3f((
					(notWet) ? 
							CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_BRIGHT :
								CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_BRIGHT_WET
					).getRGBColorComponents(null));
		}else{
			CoordinateBarColor = new Color3f((
					(notWet) ? 
							CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_DARK : 
								CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_DARK_WET
					).getRGBColorComponents(null));
		}  
		coordinateBar.setColor(CoordinateBarColor);
		raster.setColor(CoordinateBarColor);
		setShowAxis(axisVisible);
		setShowRaster(rasterVisible);
	}


	/**
	 * Runs on the caller's thread and does not store the flag; the next setBrightEditorAppearance
	 * call chooses again from DataPool.J3DSettings.uniformBackground.
	 */
	public void setUniformBackground(boolean uniformBackground){
		if(DataPool.J3DSettings.bright_appearance){
			ic = new ImageComponent2D(ImageComponent.FORMAT_RGB, 
					(notWet) ?
							((uniformBackground)? BIbrightUni : BIbright) :
								((uniformBackground)? BIbrightUni_Wet : BIbright_Wet));
			if (ic!=null) background.setImage(ic);
		}else{
			ic = new ImageComponent2D(ImageComponent.FORMAT_RGB,
					(notWet) ?
							((uniformBackground)? BIdarkUni : BIdark) :
								((uniformBackground)? BIdarkUni_Wet : BIdark_Wet));
			if (ic!=null) background.setImage(ic);			
		}
	}


	public CameraMode getCamera() {
		return cameraMode;
	}

	public void selectByCode(String selCode, int modus) {
		PNDmanager.selectByCode(selCode,modus);
	}

	/**
	 * The point is in screen coordinates. Inside the canvas bounds the dragged molecule is
	 * attached if it is not yet in the scene, and the point is converted in place to canvas
	 * coordinates before the move. Outside the bounds an attached molecule is removed, and the
	 * bridge then holds a copy marked as not in a valid space.
	 */
	public void DnDEventOccured(Point currentPositionOnScreen) {
		if(DataPool.DNDBridge.getCurrentMolecule()==null) return;
		if(new Rectangle(
				membraneUniverseCanvas.getLocationOnScreen().x, 
				membraneUniverseCanvas.getLocationOnScreen().y,
				membraneUniverseCanvas.getWidth(),
				membraneUniverseCanvas.getHeight()).contains(
						currentPositionOnScreen)){ // Position is further on the screen

			if(DataPool.DNDBridge.getCurrentMolecule().getBranchGroup().getParent() == null) // It's not yet on the screen, so add it:
				addMolecule(DataPool.DNDBridge.getCurrentMolecule(),false);
			SwingUtilities.convertPointFromScreen(currentPositionOnScreen, membraneUniverseCanvas);
			PNDmanager.moveDNDObject(DataPool.DNDBridge.getCurrentMolecule(), currentPositionOnScreen);
		}else{ // Position is further outside the screen

			if(DataPool.DNDBridge.getCurrentMolecule().getBranchGroup().getParent() != null){ // It's already on the screen, so remove it
				removeMoleculesFrom3D(new Molecule_3D[]{DataPool.DNDBridge.getCurrentMolecule()});

				if(DataPool.DNDBridge.getCurrentMolecule() instanceof Protein_3D)
					DataPool.DNDBridge.overwriteCurrentMolecule(DataPool.DNDBridge.getCurrentMolecule().copy(true,true));
				else
					DataPool.DNDBridge.overwriteCurrentMolecule(DataPool.DNDBridge.getCurrentMolecule().copy(true,false));

				DataPool.DNDBridge.getCurrentMolecule().setPositionIsInAValidSpace(false);
			}
		}
	}

	// the user releases the mouse over 3D view.
	// Now the atoms can be transferred permanently to the model.
	public void DnDFinished(boolean userDraggingHasBeenCancelled) {

		if(DataPool.DNDBridge.getCurrentMolecule()==null) return;

		int currentAreaID =
				DataPool.getMembraneModel().getMicroDomainAtPoint(
						new Point((int)DataPool.DNDBridge.getCurrentMolecule().getX(),
								  (int)DataPool.DNDBridge.getCurrentMolecule().getZ()),
								  DataPool.getCurrentLayerID());

		if(currentAreaID < 0 && !userDraggingHasBeenCancelled){
			JOptionPane.showMessageDialog(this, "The center point of the molecule must\n"+
					"be placed inside membrane bounds!", "Illega Position", JOptionPane.ERROR_MESSAGE);
			userDraggingHasBeenCancelled = true;
		}else if(DataPool.DNDBridge.getCurrentMolecule() instanceof Lipid_3D && 
				currentAreaID != DataPool.DNDBridge.getCurrentMolecule().getDomainID()){
			if(!userDraggingHasBeenCancelled){
				JOptionPane.showMessageDialog(this, "The lipid can only be placed\n"+
						"inside its associated area!", "Illega Position", JOptionPane.ERROR_MESSAGE);
				userDraggingHasBeenCancelled = true;
			}
		}
		
		// Read before the removal below, which takes the branch out of the live graph.
		boolean moleculeIsLive = DataPool.DNDBridge.getCurrentMolecule().getBranchGroup().isLive();

		removeMoleculesFrom3D(new Molecule_3D[]{DataPool.DNDBridge.getCurrentMolecule()});

		if(!userDraggingHasBeenCancelled && moleculeIsLive){
			// User has not cancelled the Dragging.
			// Now the new molecule must be permanently added to the model.
			// Refresh the axis because protein molecules could have been added:

			Molecule_3D newMol = DataPool.DNDBridge.getCurrentMolecule();
			if(newMol instanceof Protein_3D) DataPool.getMembraneModel().addProtein((Protein_3D)newMol,DataPool.getCurrentLayerID());
			else{
				// Membrane side 0 goes to the extra list; any other value goes to the intra list.
				if(((Lipid_3D)newMol).getMembraneSide()==0)
					DataPool.getMembraneModel().addLipidExtra((Lipid_3D)newMol,((Lipid_3D)newMol).getDomainID(),DataPool.getCurrentLayerID());
				else
					DataPool.getMembraneModel().addLipidIntra((Lipid_3D)newMol,((Lipid_3D)newMol).getDomainID(),DataPool.getCurrentLayerID());
			}
			addMolecule(newMol,true);
			DataPool.setMembraneHasBeenEditedAgain(true);
			DataPool.getMembraneModel().organizeDomains();
			listener.refreshViews(true, true, true, true, true, true, false);
			listener.pickMolecules(new Molecule_3D[]{newMol});
		}
		DataPool.DNDBridge.deactivate();
	}
	public Canvas3D getCanvas(){
		return membraneUniverseCanvas;
	}
	public PickNDragManager getPickNDragManager() {
		return PNDmanager;
	}
	public Hud getHud() {
		return hud;
	}

	public void setViewByMode(int mode, Point3f point){
		cameraMode.setViewByMode(mode,point);
		if(mode == FREE){
			if(!DataPool.J3DSettings.forbidDraggingInFreeLookMode) 
				PNDmanager.allowDragging(true);
			else 
				PNDmanager.allowDragging(false);
		}else PNDmanager.allowDragging(true);
		// update the lights with a short delay, after the camera has changed
		new Thread(){
			@Override
			public void run(){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				PNDmanager.updateLights();
			}
		}.start();
	}
	public MicroDomainManager getMicroDomainManager() {
		return MDmanager;
	}
	/**
	 * Does nothing when the requested state already holds. In atom performance mode undocking
	 * leaves the group attached but still records isScreenDocked as false; a NullPointerException
	 * from detach returns without changing the flag.
	 */
	public synchronized void dockScreen(boolean b){
		if(DataPool.J3DSettings.isScreenDocked == b) return;
		if(b){
			if(mainBranchGroup.getParent()==null) basementBranchGroup.addChild(mainBranchGroup);
		}else{
			if(!DataPool.J3DSettings.enableAtomPerformanceMode){
				if(mainBranchGroup.getParent()==basementBranchGroup){
					try {
						mainBranchGroup.detach();
					} catch (NullPointerException e) {
						return;
					}
				}
			}
		}
		DataPool.J3DSettings.isScreenDocked = b;
	}
	public IntersectManager getIntersectManager() {
		return intersector;
	}
	/**
	 * Clears picks and highlighting, re-applies any visible axis and raster, then enables only the
	 * micro domains of the current layer (layer 0 when there is none) before the listener updates
	 * the domains in 3D.
	 */
	public void updateAfterLayerChange() {
		this.listener.pickMolecules(null);
		this.listener.highlightMicroDomain(-1);
		MembraneModel model = DataPool.getMembraneModel();
		int currentLayerID = 0;
		if (DataPool.getCurrentLayer() != null) currentLayerID = DataPool.getCurrentLayer().getLayerId();
		if(axisVisible) this.setShowAxis(true);
		if(rasterVisible) this.setShowRaster(true);
		for(int i=0; i<model.countMicroDomains(); i++){
			MicroDomain_3D md = model.getMicroDomain(i);
			if(md.layerId == currentLayerID){
				md.setEnabled(true);
			}else{
				md.setEnabled(false);
			}
		}
		this.listener.updateMicroDomainsIn3D();
	}
	public BranchGroup getMainBranchGroup() {
		return mainBranchGroup;
	}
	public BranchGroup getBasementBranchGroup() {
		return basementBranchGroup;
	}
	/**
	 * Called after every frame but acts only when the eye crosses y = 0. Below it the ambient
	 * light turns bluish: a setting of 0.1 gives (0.1,0.1,0.25) and 0.5 gives (0.4,0.4,0.5). Above
	 * it the plain grey returns, and both switches reload the background and colours through
	 * setBrightEditorAppearance.
	 */
	private void manipulateAmbience(){
		if(CameraMode.getCurrentEyePosition().y < 0){
			if(!notWet) return;
			notWet = false;
			if(DataPool.J3DSettings.ambientlight < 0.2f) 
				ambientLight.setColor(new Color3f(new Color(DataPool.J3DSettings.ambientlight, DataPool.J3DSettings.ambientlight, DataPool.J3DSettings.ambientlight+0.15f).getRGBColorComponents(null)));
			else
				ambientLight.setColor(new Color3f(new Color(DataPool.J3DSettings.ambientlight-0.1f, DataPool.J3DSettings.ambientlight-0.1f, DataPool.J3DSettings.ambientlight).getRGBColorComponents(null)));
			this.setBrightEditorAppearance(DataPool.J3DSettings.bright_appearance);
		}else{
			if(notWet) return;
			notWet = true;
			ambientLight.setColor(new Color3f(new Color(DataPool.J3DSettings.ambientlight, DataPool.J3DSettings.ambientlight, DataPool.J3DSettings.ambientlight).getRGBColorComponents(null)));
			this.setBrightEditorAppearance(DataPool.J3DSettings.bright_appearance);
		}
	}
}
