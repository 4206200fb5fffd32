/*
 * Builds and drives a Java 3D view for an interactive molecule editor. The constructor wires a
 * canvas whose postRender paints a 2D heads-up display, a gradient or plain background, a point
 * light and an ambient light, a pick canvas over the main branch group, and the view's clip
 * settings. startDisplayOfMolecule attaches the editor's molecule and mouse translate, zoom and
 * rotate behaviors that write position and rotation back into it. pick and pickRubberBand turn
 * screen positions into Sphere nodes, while the inner Hud reads the atom under the cursor, the
 * rubberband rectangle and the editor mode. setUpCamera reads editor.currentMolecule, so a
 * molecule must be set first, as startDisplayOfMolecule does.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Particle;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.gui.MyGradientBufferedImage;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.J3DGraphics2D;
import org.jogamp.java3d.PhysicalBody;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.behaviors.mouse.MouseRotate;
import org.jogamp.java3d.utils.behaviors.mouse.MouseTranslate;
import org.jogamp.java3d.utils.behaviors.mouse.MouseZoom;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class Display {
	Canvas3D canvas;
	PickCanvas pickCanvas;
	SimpleUniverse universe;
	BranchGroup mainBranchGroup = new BranchGroup();
	Background background = new Background();
	/**
	 * The two gradient images are the background choices; the constructor picks one from
	 * DataPool.J3DSettings.bright_appearance.
	 */
	public final MyGradientBufferedImage BIdark = new MyGradientBufferedImage(new Color(53, 56, 53), new Color(5, 10, 5), 0);
	public final MyGradientBufferedImage BIbright = new MyGradientBufferedImage(new Color(255, 255, 255), new Color(225, 230, 230), 0);
	private ImageComponent2D ic;
	PointLight light1 = new PointLight();
	AmbientLight ambientLight = new AmbientLight();
	/**
	 * A sphere of radius 100000 around the origin serves as the application, influencing and
	 * scheduling bounds for the background, both lights and all three mouse behaviors, so none of
	 * them acts on anything outside it.
	 */
	final BoundingSphere worldBounds = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0);

	MoleculeEditor editor;
	Hud hud = new Hud();
	public Matrix3f initialRotationMatrix;

	public Display(MoleculeEditor editor) {
		this.editor = editor;
		// The canvas subclass draws the HUD over every rendered frame, and flush(true) pushes the
		// 2D drawing to the screen. Any Throwable is printed, so a HUD error does not escape the
		// render callback.
		canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration()) {
			private static final long serialVersionUID = 1L;
			@Override
			public void postRender() {
				super.postRender();
				try {
					hud.drawHud(canvas.getGraphics2D());
					canvas.getGraphics2D().flush(true);
				} catch (Throwable e) {
					System.out.println(e);
				}
			}
		};
		// Capabilities are set here because Java 3D rejects capability changes once the group goes
		// live at addBranchGraph below.
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(mainBranchGroup);
		universe = new SimpleUniverse(canvas);

		// Each setImage call first resets the fill color from a fresh JPanel's background color.
		// When noBackground is set it drops the image, so only that color shows.
		background = new Background() {
			@Override
			public void setImage(ImageComponent2D ic) {
				super.setColor(new Color3f(new JPanel().getBackground().getRGBColorComponents(null)));
				if (DataPool.J3DSettings.noBackground) {
					super.setImage(null);
				} else {
					super.setImage(ic);
				}
			}
		};

		background.setImageScaleMode(Background.SCALE_FIT_ALL);
		background.setCapability(Background.ALLOW_IMAGE_WRITE);
		if (ic != null) {
			background.setImage(ic);
			background.setImageScaleMode(Background.SCALE_FIT_ALL);
			background.setCapability(Background.ALLOW_IMAGE_WRITE);
		}
		// ImageComponent2D wraps the gradient chosen by brightness. The overridden setImage may
		// still discard it.
		if (DataPool.J3DSettings.bright_appearance) {
			ic = new ImageComponent2D(1, BIbright);
			if (ic != null) {
				background.setImage(ic);
			}
		} else {
			ic = new ImageComponent2D(1, BIdark);
			if (ic != null) {
				background.setImage(ic);
			}
		}
		// Color write, together with image write, lets the overridden setImage change both after
		// the scene is live.
		background.setCapability(Background.ALLOW_COLOR_WRITE);
		background.setApplicationBounds(worldBounds);
		mainBranchGroup.addChild(background);

		Color3f lightColor = new Color3f(1.0f, 1.0f, 1.0f);

		Color3f ambientColor = new Color3f(1.0f, 1.0f, 1.0f);

		light1.setColor(lightColor);
		ambientLight.setColor(ambientColor);

		light1.setInfluencingBounds(worldBounds);
		ambientLight.setInfluencingBounds(worldBounds);

		light1.setCapability(PointLight.ALLOW_STATE_WRITE);
		light1.setCapability(PointLight.ALLOW_POSITION_WRITE);

		ambientLight.setCapability(AmbientLight.ALLOW_COLOR_WRITE);
		ambientLight.setCapability(AmbientLight.ALLOW_STATE_WRITE);

		light1.setEnable(true);
		// The point light sits in its own branch group at (-10, 50, -50), with state and position
		// left writable.
		BranchGroup lbg1 = new BranchGroup();
		lbg1.addChild(light1);
		light1.setPosition(new Point3f(-10.0f, 50.0f, -50.0f));
		mainBranchGroup.addChild(lbg1);

		mainBranchGroup.addChild(ambientLight);

		// Picking covers only mainBranchGroup. A tolerance of 0 makes PickCanvas pick along a ray
		// through the pixel instead of a cone.
		pickCanvas = new PickCanvas(canvas, mainBranchGroup);
		pickCanvas.setTolerance(0.0f);

		universe.getCanvas().getView().setSceneAntialiasingEnable(DataPool.J3DSettings.antialiasing);

		universe.addBranchGraph(mainBranchGroup);

		// Clip policies and distances come from shared constants and apply to the universe's
		// viewer view.
		universe.getViewer().getView().setFrontClipPolicy(CM2_CONSTANTS.J3D.VIEW_FRONT_CLIP_POLICY);
		universe.getViewer().getView().setBackClipPolicy(CM2_CONSTANTS.J3D.VIEW_BACK_CLIP_POLICY);
		universe.getViewer().getView().setFrontClipDistance(CM2_CONSTANTS.J3D.VIEW_FRONT_CLIP_DISTANCE);
		universe.getViewer().getView().setBackClipDistance(CM2_CONSTANTS.J3D.VIEW_BACK_CLIP_DISTANCE);

		universe.getViewer().getView().setSceneAntialiasingEnable(DataPool.J3DSettings.antialiasing);
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Moves the view platform along z to twice the diagonal of the molecule's bounding box and
	 * keeps the rest of the current transform. For example, lower (0,0,0) and upper (3,4,0) give
	 * dist 5, so the camera sits at z = 10.
	 */
	void setUpCamera() {
		Transform3D home = new Transform3D();
		TransformGroup homeTG = universe.getViewingPlatform().getViewPlatformTransform();
		homeTG.getTransform(home);
		Point3f lower = editor.currentMolecule.getLower(false);
		Point3f upper = editor.currentMolecule.getUpper(false);
		float dist = lower.distance(upper);
		Vector3f v = new Vector3f(0.0f, 0.0f, dist * 2.0f);
		home.setTranslation(v);
		homeTG.setTransform(home);
	}

	/**
	 * Stores the molecule and a copy of its rotation matrix, then detaches its shape from its
	 * transform group and adds its branch group to the live main group. The three behaviors all
	 * drive the molecule's own transform group.
	 */
	void startDisplayOfMolecule(final Molecule_3D mol) {
		editor.currentMolecule = mol;
		initialRotationMatrix = Cm2_Toolkit.copyMatrix(mol.getRotationMatrix());

		editor.currentMolecule.setRenderMode(4);
		editor.currentMolecule.getTransformGroup().removeChild(editor.currentMolecule.getShape());
		mainBranchGroup.addChild(editor.currentMolecule.getBranchGroup());

		// Translate and zoom both report the translation part of the new transform, so the
		// molecule's stored position follows the scene graph.
		MouseTranslate mousetrans = new MouseTranslate() {
			public void transformChanged(Transform3D transform) {
				Vector3f vec = new Vector3f();
				transform.get(vec);
				editor.currentMolecule.setPosition(new Point3f(vec));
			}
		};

		// Behavior nodes are made unpickable so picks return only geometry.
		mousetrans.setPickable(false);
		mousetrans.setTransformGroup(editor.currentMolecule.getTransformGroup());
		BranchGroup bg2 = new BranchGroup();
		bg2.addChild(mousetrans);
		editor.currentMolecule.getTransformGroup().addChild(bg2);
		mousetrans.setEnable(true);
		// A behavior is only scheduled while its bounds intersect the view's activation volume, so
		// worldBounds keeps it active anywhere in the scene.
		mousetrans.setSchedulingBounds(worldBounds);
		// The factors scale mouse motion: 0.005 for translation, 0.02 for zoom and 0.01 for
		// rotation.
		mousetrans.setFactor(0.005);

		MouseZoom mousezoom = new MouseZoom() {
			public void transformChanged(Transform3D transform) {
				Vector3f vec = new Vector3f();
				transform.get(vec);
				editor.currentMolecule.setPosition(new Point3f(vec));
			}
		};

		mousezoom.setPickable(false);
		mousezoom.setTransformGroup(editor.currentMolecule.getTransformGroup());

		BranchGroup bg3 = new BranchGroup();
		bg3.addChild(mousezoom);
		editor.currentMolecule.getTransformGroup().addChild(bg3);
		mousezoom.setEnable(true);
		mousezoom.setSchedulingBounds(worldBounds);
		mousezoom.setFactor(0.02);

		// Rotation reports the 3x3 rotation part of the transform. Its setEnable override also
		// switches translate and zoom, so the rotate behavior handed to the molecule through
		// setMouseBehavior acts as one switch for all mouse navigation.
		MouseRotate mouserot = new MouseRotate() {
			public void transformChanged(Transform3D transform) {
				Matrix3f matrix = new Matrix3f();
				transform.get(matrix);
				editor.currentMolecule.setRotationMatrix(matrix);
			}

			// enabling or disabling rotation also toggles translation and zoom
			@Override
			public void setEnable(boolean b) {
				super.setEnable(b);
				mousetrans.setEnable(b);
				mousezoom.setEnable(b);
			}
		};

		mouserot.setPickable(false);
		mouserot.setTransformGroup(editor.currentMolecule.getTransformGroup());

		BranchGroup bg = new BranchGroup();
		bg.addChild(mouserot);
		editor.currentMolecule.getTransformGroup().addChild(bg);
		editor.currentMolecule.setMouseBehavior(mouserot);
		mouserot.setEnable(true);
		mouserot.setSchedulingBounds(worldBounds);
		mouserot.setFactor(0.01);
	}

	/**
	 * Only atoms whose 3D object is a Sphere change pickability. Other shapes keep their current
	 * setting.
	 */
	void makeAllPickable(boolean b) {
		Atom_3D[] atoms = editor.currentMolecule.atoms;
		for (int i = 0; i < atoms.length; i++) {
			if (atoms[i].object_3D instanceof Sphere) {
				Sphere sp = (Sphere) atoms[i].object_3D;
				sp.setPickable(b);
			}
		}
	}

	/**
	 * Returns the sphere hit closest to the viewer at the event's location. It returns null when
	 * nothing is hit or when the hit primitive is not a Sphere, which includes a null primitive.
	 */
	Sphere pick(MouseEvent event) {

		pickCanvas.setShapeLocation(event);
		PickResult pickresult = pickCanvas.pickClosest();
		if (pickresult == null) {
			return null;
		} else {
			Primitive prim = (Primitive) pickresult.getNode(PickResult.PRIMITIVE);
			if (!(prim instanceof Sphere)) {
				return null;
			}
			Sphere sp = (Sphere) prim;
			return sp;
		}
	}

	/**
	 * Samples the rectangle every 4 pixels. A 10x6 rectangle at (0,0) probes x = 0, 4, 8 and y =
	 * 0, 4, six picks in all. pickAll returns every hit along each ray, so spheres hidden behind
	 * others are also collected. contains drops duplicates and keeps first-hit order, and an empty
	 * rectangle yields an empty array.
	 */
	Sphere[] pickRubberBand(Rectangle rubberband) {
		java.util.Vector<Sphere> ret = new java.util.Vector<Sphere>();
		int west = rubberband.x, north = rubberband.y, east = rubberband.x + rubberband.width, south = rubberband.y + rubberband.height;
		// sample the rectangle on a 4-pixel grid
		for (int i = west; i < east; i += 4) {
			for (int j = north; j < south; j += 4) {
				pickCanvas.setShapeLocation(i, j);
				PickResult[] pickresult = pickCanvas.pickAll();
				if (pickresult != null) {
					for (int k = 0; k < pickresult.length; k++) {
						Primitive prim = (Primitive) pickresult[k].getNode(PickResult.PRIMITIVE);
						if (prim instanceof Sphere) {
							Sphere sp = (Sphere) prim;
							if (!ret.contains(sp)) {
								ret.addElement(sp);
							}
						}
					}
				}
			}
		}
		return ret.toArray(new Sphere[] {});
	}

	/**
	 * Mode 0 means the default cursor, 1 the hand cursor, and any other value the move cursor.
	 */
	int cursorMode = 0;

	/**
	 * Returns early when the mode is unchanged, so setCursor runs only on a real change.
	 */
	public void switchCursor(int mode) {
		if (cursorMode == mode) {
			return;
		}
		cursorMode = mode;
		if (mode == 0) {
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else if (mode == 1) {
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			canvas.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}
	}

	/**
	 * Holds the state the overlay draws from: the atom under the cursor and the rubberband
	 * rectangle, which setRubberband sets and null hides.
	 */
	class Hud {
		Atom_3D atCursor = null;
		Font font1 = new Font("Arial", Font.BOLD, 12);
		Font font2 = new Font("Arial", Font.PLAIN, 12);
		Font font3 = new Font("Arial", Font.PLAIN, 10);
		Font font4 = new Font("Arial", Font.PLAIN, 9);
		public Rectangle rubberband = null;

		public void drawHud(J3DGraphics2D g) {
			int H = canvas.getHeight();
			Color fg = DataPool.J3DSettings.bright_appearance ? Color.black : Color.white;
			if (rubberband != null) {
				g.setColor(Color.green);
				g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
			}
			g.setColor(fg);
			// The status strip is the bottom 20 pixels: the left box spans 0 to 80 and holds the
			// color dot and type label, the middle box spans 80 to 150 and holds the name, and the
			// right box runs from 150 to ext. With H = 400 the top line is at y = 380.
			int prefH = H - 20;
			g.drawLine(0, prefH, 150, prefH);
			int ext, pos1, pos2, start1, start2;
			g.drawLine(150, prefH, 150, H);
			g.drawLine(80, prefH, 80, H);
			if (atCursor != null) {
				g.setFont(font1);
				g.setColor(atCursor.color);
				g.fillOval(8, H - 15, 10, 10);
				g.setColor(fg);
				g.setFont(font3);
				g.drawString("Name:", 85, H - 6);
				g.setFont(font2);
				g.drawString("" + atCursor.name, 118, H - 5);
				if (atCursor instanceof Particle) {
					// Right box width follows the ID text: a 40 px text gives ext = 40 + 29 + 150
					// = 219. The atom branch uses 55, so 40 px gives 245. With nothing under the
					// cursor, ext is fixed at 223. The text is measured with the HUD's own graphics: a
					// Swing component made on the render thread deadlocks with the event thread.
					ext = g.getFontMetrics(font2).stringWidth("" + ((Particle) atCursor).particleIdentifier) + 29 + 150;
					g.setColor(atCursor.color);
					g.drawOval(5, H - 18, 16, 16);
					g.setColor(fg);
					g.drawLine(150, prefH, ext, prefH);
					g.drawLine(ext, prefH, ext, H);
					g.setFont(font1);
					g.drawString("Particle", 28, H - 5);
					g.setFont(font3);
					g.drawString("ID:", 155, H - 6);
					g.setFont(font2);
					g.drawString("" + ((Particle) atCursor).particleIdentifier, 174, H - 5);
				} else {
					g.setFont(font1);
					g.drawString("Atom", 31, H - 5);
					ext = g.getFontMetrics(font2).stringWidth("" + atCursor.residueName) + 55 + 150;
					g.drawLine(150, prefH, ext, prefH);
					g.drawLine(ext, prefH, ext, H);
					g.setFont(font3);
					g.drawString("Residue:", 155, H - 6);
					g.setFont(font2);
					g.drawString("" + atCursor.residueName, 200, H - 5);
				}
			} else {
				ext = 223;
				g.drawLine(150, prefH, ext, prefH);
				g.drawLine(ext, prefH, ext, H);
			}
			g.setColor(fg);
			// Key hints use two columns, labels at x = 5 and descriptions at x = 100, in rows 15
			// pixels apart from y = 15. Mode 0 draws two rows and mode 1 draws five with a joint
			// or four without, and in each case both columns advance equally. Any other mode draws
			// no hints.
			start1 = 5;
			start2 = 100;
			pos1 = 15;
			pos2 = 15;
			if (editor.mode == 0) {
				g.setFont(font3);
				g.drawString("Left Click", start1, pos1);
				pos1 += 15;
				g.setFont(font4);
				g.drawString("Select/Deselect", start2, pos2);
				pos2 += 15;
				g.drawString("ALT & Move  :", start1, pos1);
				pos1 += 15;
				g.drawString("Rubberband Selection", start2, pos2);
				pos2 += 15;
			} else if (editor.mode == 1) {
				g.setFont(font3);
				g.drawString("Left Click", start1, pos1);
				pos1 += 15;
				g.drawString("Right Click", start1, pos1);
				pos1 += 15;
				g.drawString("ALT & Move  :", start1, pos1);
				pos1 += 15;
				if (editor.currentJoint != null) {
					g.drawString("SHIFT & Move", start1, pos1);
					pos1 += 15;
					g.drawString("CTRL & Move", start1, pos1);
					pos1 += 15;
				} else {
					g.drawString("CTRL & Move", start1, pos1);
					pos1 += 15;
				}
				g.setFont(font4);
				g.drawString("Select/Deselect", start2, pos2);
				pos2 += 15;
				g.drawString("Select/Deselect Rotation Center", start2, pos2);
				pos2 += 15;
				g.drawString("Rubberband Selection", start2, pos2);
				pos2 += 15;
				if (editor.currentJoint != null) {
					g.drawString("Rotate Selection around Center Point", start2, pos2);
					pos2 += 15;
					g.drawString("Translate Selection", start2, pos2);
					pos2 += 15;
				} else {
					g.drawString("Translate Selection", start2, pos2);
					pos2 += 15;
				}
			}
			// The deselect hint goes 10 pixels below the last label row, for example at y = 55 in
			// mode 0, where pos1 ends at 45.
			if (!editor.currentlySelected.isEmpty()) {
				g.setFont(font3);
				g.drawString("Doubleclick nowhere to Deselect All", start1, pos1 + 10);
			}
		}
	}

	public void setRubberband(Rectangle rubberband) {
		hud.rubberband = rubberband;
	}

	/**
	 * Maps the center eye from image-plate coordinates into the virtual world. updateCanvas uses
	 * the length of this point, its distance from the origin.
	 */
	public Point3f getCurrentEyePosition() {
		Point3d eye_pos = new Point3d();
		canvas.getCenterEyeInImagePlate(eye_pos);
		Transform3D motion = new Transform3D();
		canvas.getImagePlateToVworld(motion);
		motion.transform(eye_pos);
		return new Point3f(eye_pos);
	}

	/**
	 * Sets both eye positions on the physical body of the canvas's view.
	 */
	public void setEyePosition(Point3d leftEye, Point3d rightEye) {
		PhysicalBody pBody = canvas.getView().getPhysicalBody();
		pBody.setLeftEyePosition(leftEye);
		pBody.setRightEyePosition(rightEye);
	}

	/**
	 * The atom whose extra information was last shown, so updateCanvas can skip showing it again
	 * while the cursor stays on that atom.
	 */
	Atom_3D currentInfo = null;

	/**
	 * In mode 1 while not moving, an unchanged non-null atom only repaints the HUD when a
	 * rubberband is active. Otherwise the new atom is recorded and its information shown, scaled
	 * by eye distance. While moving, the information is shown on every call. Any other mode always
	 * repaints the HUD.
	 */
	public void updateCanvas() {
		if (editor.mode == 1) {
			// A null atom never matches the currentInfo check, so with nothing under the cursor
			// the information call runs again each time.
			if (editor.moving < 1) {
				if (currentInfo != null && hud.atCursor == currentInfo) {
					if (hud.rubberband != null) {
						canvas.postRender();
					}
					return;
				}
				currentInfo = hud.atCursor;
				editor.currentMolecule.displayAdditionalInformation(hud.atCursor, new Vector3f(getCurrentEyePosition()).length());
			} else {
				editor.currentMolecule.displayAdditionalInformation(hud.atCursor, new Vector3f(getCurrentEyePosition()).length());
			}

			if (hud.rubberband != null) {
				canvas.postRender();
			}
		} else {
			canvas.postRender();
		}
	}
}
