/*
 * Draws a dotted wireframe box around a molecule's unrotated bounds, centered on the origin of its
 * own group, in one of two modes. In PICKED mode the box is pickable, carries the molecule as user
 * data and adds three axis lines with billboarded X, Y and Z labels; in INVALID_POSITION mode it
 * is red, thicker and slightly larger with no axes. Each edge or axis is a separate two-point
 * LineArray on a single Shape3D, and the labels sit under a second group nested in the returned
 * group.
 */
package org.lorneren.cm2.functionality3d;

import java.awt.Color;
import java.awt.Font;

import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * This class draws a wireframe box which is used as selection and move indicator.
 */
public class SelectionBox{
	
	/**
	 * The mode controls color, line width, box size, pickability and whether axes and labels are
	 * drawn.
	 */
	public static final int PICKED = 0;
	public static final int INVALID_POSITION = 1;
	
	Shape3D shape = new Shape3D();	
	BranchGroup branchGroup = new BranchGroup();
	BranchGroup branchGroup2 = new BranchGroup();
	Color color;
	
	public int mode;

	
	/**
	 * Creates a selection box in the given mode
	 * @param mol
	 * @param mode
	 */
	public SelectionBox(Molecule_3D mol, int mode) {
		
		this.mode = mode; 
		
		if (DataPool.J3DSettings.bright_appearance) color = Color.GREEN.darker().darker();
		else color = Color.GREEN;
		
		// Red overrides the green chosen just above, whichever appearance setting is on.
		if (mode == INVALID_POSITION) color = Color.red;
		
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(branchGroup);	
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(branchGroup2);	
		Cm2_Toolkit.setAllCapabilitysForShape3D(shape);	
		// Only a PICKED box can be hit by picking, and the molecule set as its user data is what a
		// pick on it yields.
		shape.setPickable(mode == PICKED);
		shape.setUserData(mol);	
		// The group carries this box as user data, so code holding the node can get back to the
		// box.
		branchGroup.setUserData(this);
		
		
		
		Appearance appearance = new Appearance();    			
    	ColoringAttributes coloringAttrs = new ColoringAttributes(new Color3f(color.getRGBColorComponents(null)), ColoringAttributes.SHADE_GOURAUD);
    	// Dotted lines, 4 wide when invalid and 2 when picked, make the two modes easy to tell
    	// apart.
    	appearance.setColoringAttributes(coloringAttrs);
    	LineAttributes la = new LineAttributes();
    	la.setLinePattern( LineAttributes.PATTERN_DOT);
    	if (mode == INVALID_POSITION) la.setLineWidth(4.0f); else la.setLineWidth(2.0f);
    	PolygonAttributes polyattrs = new PolygonAttributes();
    	polyattrs.setPolygonMode(PolygonAttributes.POLYGON_LINE);
    	appearance.setPolygonAttributes(polyattrs);
    	appearance.setLineAttributes(la);
    	Cm2_Toolkit.setRenderingAttributes(appearance);        	
    	shape.setAppearance(appearance); 
		
		// Without bounds the method ends here and the group stays empty: no shape and no label
		// group are added.
		if (mol.getUnrotatedBounds() == null) return;
		
		// Half extents put the corners at plus and minus each value; an x-dimension of 2.0 gives
		// corners at x = -1.0 and 1.0.
		float x = mol.getUnrotatedBounds().getXdimension()/2;
		float y = mol.getUnrotatedBounds().getYdimension()/2;
		float z = mol.getUnrotatedBounds().getZdimension()/2;
		
		// An invalid box grows by 0.01 per side, so those corners move out to plus and minus 1.01.
		if (mode == INVALID_POSITION) {
			x+=.01f;
			y+=.01f;
			z+=.01f;
		}
		
		// Axis lines stick out past the box faces by this amount, and labels sit at twice it.
		float over = 0.099999994f; //overlapping of the coordinate axes

		//vertices of the cube
		Point3f[][] allVertices;

		// Twelve slots hold the box edges; PICKED mode needs three more for the axes, and the
		// array must match exactly, since every slot becomes a line.
		if (mode == PICKED) allVertices = new Point3f[15][2]; else allVertices = new Point3f[12][2];
		
		int c = 0;

		// The first four edges close the bottom face at -y, the next four the top face at +y, and
		// the last four join them vertically.
		allVertices[c++] = new Point3f[] { new Point3f(-x, -y, -z),
				new Point3f(x, -y, -z) }; // (1) L1
		allVertices[c++] = new Point3f[] { new Point3f(-x, -y, -z),
				new Point3f(-x, -y, z) }; // (2) L1
		allVertices[c++] = new Point3f[] { new Point3f(x, -y, z),
				new Point3f(x, -y, -z) }; // (3) L1
		allVertices[c++] = new Point3f[] { new Point3f(x, -y, z),
				new Point3f(-x, -y, z) }; // (4) L1
		allVertices[c++] = new Point3f[] { new Point3f(-x, y, -z),
				new Point3f(x, y, -z) }; // (5) L2
		allVertices[c++] = new Point3f[] { new Point3f(-x, y, -z),
				new Point3f(-x, y, z) }; // (6) L2
		allVertices[c++] = new Point3f[] { new Point3f(x, y, z),
				new Point3f(x, y, -z) };// (7) L2
		allVertices[c++] = new Point3f[] { new Point3f(x, y, z),
				new Point3f(-x, y, z) };// (8) L2
		allVertices[c++] = new Point3f[] { new Point3f(-x, -y, -z),
				new Point3f(-x, y, -z) };// (9) L3
		allVertices[c++] = new Point3f[] { new Point3f(x, -y, -z),
				new Point3f(x, y, -z) }; // (10) L3
		allVertices[c++] = new Point3f[] { new Point3f(-x, -y, z),
				new Point3f(-x, y, z) };// (11) L3
		allVertices[c++] = new Point3f[] { new Point3f(x, -y, z),
				new Point3f(x, y, z) }; // (12) L3
		
		
		if (mode == PICKED) {
			allVertices[c++] = new Point3f[] {new Point3f(0,0,0), new Point3f(x
					+ over, 0, 0)};    		 // (13) X-achse
			allVertices[c++] = new Point3f[] {new Point3f(0,0,0), new Point3f(0, y
					+ over, 0) };   // (14) Y-achse
			allVertices[c++] = new Point3f[] {new Point3f(0,0,0),new Point3f(0, 0, z
					+ over) };  // (15) Z-achse
			addMyTextNode("X", new Point3f(x+over+over, 0, 0), new Color3f(color.getRGBColorComponents(null)),
					new Font("Arial", Font.BOLD, 17));
			addMyTextNode("Y", new Point3f(0, y+over+over, 0), new Color3f(color.getRGBColorComponents(null)),
					new Font("Arial", Font.BOLD, 17));
			addMyTextNode("Z", new Point3f(0, 0, z + over +over), new Color3f(color.getRGBColorComponents(null)),
					new Font("Arial", Font.BOLD, 17));
		}
		// The label group is added in both modes; in INVALID_POSITION mode it stays empty.
		branchGroup.addChild(branchGroup2);
		
		for (int i = 0; i < allVertices.length; i++) {
			LineArray pla = new LineArray(2, LineArray.COORDINATES);
			pla.setCoordinates(0, allVertices[i]);
			shape.addGeometry(pla);
			pla.setCapability(LineArray.ALLOW_INTERSECT);
		}
	
		
		
		branchGroup.addChild(shape);
		
	}
	
	
	/**
	 * Adds a string to the node
	 * @param text
	 * @param position
	 * @param color
	 * @param font
	 */
	private void addMyTextNode(String text, Point3f position, Color3f color,
			Font font) {
		// The label is built from the font's name, size and style rather than from the Font object
		// itself.
		Text2D textX = new Text2D(text, color, font.getFontName(), font.getSize(), font.getStyle());
		TransformGroup objScale = new TransformGroup();
		TransformGroup objTrans = new TransformGroup();
		TransformGroup billTrans = new TransformGroup();
		billTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		billTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		branchGroup2.addChild(objTrans);
		Transform3D t3d = new Transform3D();

		objScale.addChild(billTrans);
		billTrans.addChild(textX);
		// The text's local bounds are used both for the pivot of the billboard and to center the
		// label on the requested position.
		BoundingBox textB = (BoundingBox) textX.getBounds();
		Point3d upper = new Point3d();
		textB.getUpper(upper);
		// The pivot is the middle of the text's bounding box, so the label turns about its own
		// center as it faces the viewer.
		Point3f rotationPt = new Point3f((float)(0 + upper.x / 2),
				(float) (0 + upper.y / 2), (float) (0 + upper.z / 2));
		// The huge radius keeps the billboard behavior scheduled wherever the viewer is.
		BoundingSphere bounds = new BoundingSphere(new Point3d(
				rotationPt), 100000);
		Billboard bill = new Billboard(billTrans);
		bill.setSchedulingBounds(bounds);
		bill.setAlignmentMode(Billboard.ROTATE_ABOUT_POINT);
		objTrans.addChild(bill);
		bill.setRotationPoint(rotationPt);
		// Shifting by half the text size puts the text's center, not its corner, on the given
		// position.
		t3d.setTranslation(new Vector3f((float) (position.x - upper.x / 2),
				(float) (position.y - upper.y / 2), (float) (position.z - upper.z / 2)));
		objScale.setTransform(t3d);
		branchGroup2.addChild(objScale);

	}
		
		
	
	/**
	 * The returned node is the outer group, holding both the line shape and the label group.
	 */
	public Node getBranchGroup() {return branchGroup;}
	
	
	
	
	

}
