/*
 * Builds and rebuilds a Java 3D coordinate frame for the membrane model: box-shaped rails along X,
 * Y and Z, end markers, axis names and numbered tick labels. The constructor puts a fixed
 * transform group under the root group. setBarsVisible detaches the root from its parent, empties
 * and refills a second group with markers and labels, and sizes the rails from the model's width
 * and height and from the Y span of all proteins and lipids. It then reattaches the root. The end
 * markers share the rails' appearance, and addMyTextNode hangs each label under a billboard so it
 * keeps facing the viewer.
 */
package org.lorneren.cm2.functionality3d;

import java.awt.Font;
import java.util.Iterator;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

public class CoordinateBar
	{

	/**
	 * Used as the rails' ambient color and as the text color of every label; setColor only stores
	 * it, so it shows after the next setBarsVisible(true).
	 */
	Color3f color;
	/**
	 * Root handed out by getBranchGroup; it must hang under a BranchGroup before setBarsVisible
	 * runs, because that method casts and detaches its parent.
	 */
	BranchGroup branchGroup = new BranchGroup();
	/**
	 * Holds the end markers and all labels; it is emptied and refilled on every setBarsVisible
	 * call.
	 */
	BranchGroup branchGroup2 = new BranchGroup();
	/**
	 * Parent of the rail shape; its transform shifts only the rails, not the markers or labels.
	 */
	TransformGroup transformGroup = new TransformGroup();
	Shape3D shape = new Shape3D();
	/**
	 * End markers, replaced on each visible rebuild: index 0 ends X, 1 ends +Y, 2 ends Z, 3 ends
	 * -Y.
	 */
	Primitive[] Cxyz = new Primitive [4];
	/**
	 * Stays null until the first setBarsVisible(true), so getAppearance returns null before that.
	 */
	private Appearance appear;

	
	public CoordinateBar()
		{
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(branchGroup);
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(branchGroup2);
		Cm2_Toolkit.setAllCapabilitysForShape3D(shape);
		Cm2_Toolkit.setAllCapabilitysForTransformGroup(transformGroup);
		shape.setPickable(false);
		
		// The color is chosen once per instance from the setting current at construction.
		if (DataPool.J3DSettings.bright_appearance)
			color = new Color3f(CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_BRIGHT.getRGBColorComponents(null));
		else
			color = new Color3f(CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_DARK.getRGBColorComponents(null));
		
		// The shape and branchGroup2 are attached later, by setBarsVisible(true).
		branchGroup.addChild(transformGroup);
		}
	
	public synchronized void setBarsVisible(boolean b)
		{
		// Java 3D lets only a BranchGroup be added to a live group, so the whole subtree is taken
		// out of the scene before TransformGroups are added and the shape is changed, and it is
		// put back at the end.
		BranchGroup parent = ((BranchGroup)branchGroup.getParent());
		parent.removeChild(branchGroup);
		
	     // Old markers and labels are dropped so repeated calls don't stack copies.
	     Iterator<?> en = branchGroup2.getAllChildren();
		while (en.hasNext()) {
			Object o = en.next();
			if (o instanceof Node) {
				branchGroup2.removeChild((Node) o);
			}
		}
		
		if (b)
			{
			MembraneModel model = DataPool.getMembraneModel();
			float X = model.getSize().width;
			float Z = model.getSize().height;
			// Both limits start at 0, so the Y rail always spans the origin (minY <= 0 <= maxY),
			// even when the model has no molecules.
			float maxY = 0;
			float minY = 0;
			// Rail thickness 0.015 and label offset -0.15, both in scene units.
			float widthOfBars = 15.0f/1000.0f;
			float textDist = -15.0f/100.0f;
			
			Layer currentLayer = DataPool.getCurrentLayer();
			
			int aktPrMolId = 0; if (currentLayer != null) aktPrMolId = currentLayer.getLayerId();
			
			//Proteine
			int count = model.getProteinCount();
	        for (int i=0;i<count;i++)
	        	{
	    		Molecule_3D mol = model.getProteinAt(i); 
	    		Point3f lower = mol.getLower(false);
	    		Point3f upper = mol.getUpper(false);
	    		maxY = Math.max(upper.y,maxY);
	    		minY = Math.min(lower.y,minY);
	        	}
			
			//Lipide
			count = model.getLipidCountExtra();
	        for (int i=0;i<count;i++)
	        	{
	    		Molecule_3D mol = model.getLipidAtExtra(i); 
	    		Point3f lower = mol.getLower(false);
	    		Point3f upper = mol.getUpper(false);
	    		maxY = Math.max(upper.y,maxY);
	    		minY = Math.min(lower.y,minY);
	        	}
	        
			count = model.getLipidCountIntra();
	        for (int i=0;i<count;i++)
	        	{
	    		Molecule_3D mol = model.getLipidAtIntra(i); 
	    		Point3f lower = mol.getLower(false);
	    		Point3f upper = mol.getUpper(false);
	    		maxY = Math.max(upper.y,maxY);
	    		minY = Math.min(lower.y,minY);
	        	}
	        
			// Tick counts: X and Z in whole hundreds of model size, Y in whole scene units; e.g.
			// width 450 gives cX 4, maxY 2.37 gives 237/100 = 2, minY -1.5 gives -150/100 = -1.
			int cX = (int)X / 100, cmaxY=(int)(maxY / 0.01f) / 100, cminY = (int)(minY / 0.01f) / 100, cZ = (int)Z / 100;
			
			// Scales size to scene units, so 450 becomes 4.5 and one scene unit stands for 100
			// size units, which the tick labels rely on.
			X = X * 0.01f;
			Z = Z * 0.01f;
			
			//Balken
				X += widthOfBars*4;
				Z += widthOfBars*4;
				
		//QuadArray Schienen
		Point3f[] points = new Point3f[48];
		
		// Four quads (sides of a thin box) per rail: indices 0-15 X, 16-31 Z, 32-47 Y.
		int index = 0;
		
		//X-Achse
		points[index++] = new Point3f(0.0f, 0.0f, 0.0f);
		points[index++] = new Point3f(X, 0.0f, 0.0f);
		points[index++] = new Point3f(X, 0.0f, widthOfBars);
		points[index++] = new Point3f(0.0f, 0.0f, widthOfBars);
		
		points[index++] = new Point3f(0.0f, 0.0f, widthOfBars);
		points[index++] = new Point3f(X, 0.0f, widthOfBars);
		points[index++] = new Point3f(X, widthOfBars, widthOfBars);
		points[index++] = new Point3f(0.0f, widthOfBars, widthOfBars);
		
		points[index++] = new Point3f(0.0f, widthOfBars, widthOfBars);
		points[index++] = new Point3f(X, widthOfBars, widthOfBars);
		points[index++] = new Point3f(X, widthOfBars, 0.0f);
		points[index++] = new Point3f(0.0f, widthOfBars, 0.0f);
		
		points[index++] = new Point3f(0.0f, 0.0f, 0.0f);
		points[index++] = new Point3f(0.0f, widthOfBars, 0.0f);
		points[index++] = new Point3f(X, widthOfBars, 0.0f);
		points[index++] = new Point3f(X, 0.0f, 0.0f);
		
		//Z-Achse
		points[index++] = new Point3f(0.0f, 0.0f, 0.0f);
		points[index++] = new Point3f(0.0f, 0.0f, Z);
		points[index++] = new Point3f(0.0f, widthOfBars, Z);
		points[index++] = new Point3f(0.0f, widthOfBars, 0.0f);
		
		points[index++] = new Point3f(0.0f, 0.0f, 0.0f);
		points[index++] = new Point3f(widthOfBars, 0.0f, 0.0f);
		points[index++] = new Point3f(widthOfBars, 0.0f, Z);
		points[index++] = new Point3f(0.0f, 0.0f, Z);
		
		points[index++] = new Point3f(widthOfBars, 0.0f, 0.0f);
		points[index++] = new Point3f(widthOfBars, widthOfBars, 0.0f);
		points[index++] = new Point3f(widthOfBars, widthOfBars, Z);
		points[index++] = new Point3f(widthOfBars, 0.0f, Z);
		
		points[index++] = new Point3f(0.0f, widthOfBars, 0.0f);
		points[index++] = new Point3f(0.0f, widthOfBars, Z);
		points[index++] = new Point3f(widthOfBars, widthOfBars, Z);
		points[index++] = new Point3f(widthOfBars, widthOfBars, 0.0f);
		
		//Y-Achse
		
		points[index++] = new Point3f(0.0f, maxY, 0.0f);
		points[index++] = new Point3f(0.0f, minY, 0.0f);
		points[index++] = new Point3f(widthOfBars, minY, 0.0f);
		points[index++] = new Point3f(widthOfBars, maxY, 0.0f);
		
		points[index++] = new Point3f(0.0f, maxY, 0.0f);
		points[index++] = new Point3f(0.0f, maxY, widthOfBars);
		points[index++] = new Point3f(0.0f, minY, widthOfBars);
		points[index++] = new Point3f(0.0f, minY, 0.0f);
		
		points[index++] = new Point3f(0.0f, maxY, widthOfBars);
		points[index++] = new Point3f(widthOfBars, maxY, widthOfBars);
		points[index++] = new Point3f(widthOfBars, minY, widthOfBars);
		points[index++] = new Point3f(0.0f, minY, widthOfBars);
		
		points[index++] = new Point3f(widthOfBars, maxY, widthOfBars);
		points[index++] = new Point3f(widthOfBars, maxY, 0.0f);
		points[index++] = new Point3f(widthOfBars, minY, 0.0f);
		points[index++] = new Point3f(widthOfBars, minY, widthOfBars);
		
		QuadArray geo = new QuadArray(points.length,QuadArray.COORDINATES | QuadArray.NORMALS | QuadArray.COLOR_4);
		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
        gi.setCoordinates(points);
        geo.setCoordinates(0,points);
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(gi);
        // One flat normal per quad of the rail geometry.
        Vector3f e1 = new Vector3f(), e2 = new Vector3f(), n = new Vector3f();
        // Each quad gets the normalized cross product of its first two edges; for the first X quad
        // e1 = (X,0,0), e2 = (X,0,w), so n = (0,-X*w,0), which normalizes to (0,-1,0).
        for (int q = 0; q < points.length; q += 4)
        	{
        	e1.sub(points[q+1], points[q]);
        	e2.sub(points[q+2], points[q]);
        	n.cross(e1, e2);
        	// A degenerate quad, such as a Y rail whose maxY and minY are both 0, gives a zero
        	// vector, which is kept as is rather than normalized.
        	if (n.lengthSquared() > 0f) n.normalize();
        	if (q >= 32) n.negate(); // the Y rail's quads are wound inward
        	for (int v = q; v < q + 4; v++)
        		geo.setNormal(v, n);
        	}
        geo.setCapability(QuadArray.ALLOW_INTERSECT);

        shape.setGeometry(geo);
		
		appear = new Appearance();
		
            PolygonAttributes pattrib=new PolygonAttributes();
            pattrib.setPolygonMode(PolygonAttributes.POLYGON_FILL);
            // With culling off both sides of every quad are drawn, whatever its winding.
            pattrib.setCullFace(PolygonAttributes.CULL_NONE);
            appear.setPolygonAttributes(pattrib);

            Material mat = new Material();
            mat.setLightingEnable(true);
            mat.setShininess(50);
            // Only the ambient color is set; the other material colors keep their Material
            // defaults.
            mat.setAmbientColor(color);
            appear.setMaterial(mat);
            Cm2_Toolkit.setRenderingAttributes(appear);
            
            appear.setCapability(Appearance.ALLOW_MATERIAL_READ);
            appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
            appear.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
            appear.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
            
        shape.setAppearance(appear);
		
        //Koordinatenpunkte-Anhänger: cones at the ends of X, +Y and Z, a cylinder at -Y
        for (int i=0;i<Cxyz.length;i++)
        	{
            TransformGroup tr = new TransformGroup();
            Transform3D trans = new Transform3D();
            Matrix3f m = Cm2_Toolkit.createAUnitMatrix();
            // Cones have radius 0.025 and height 0.05; the -Y marker is a flat cylinder 0.01 high.
            Cxyz[i] = i != 3 ? new Cone(0.024999999f, 0.049999997f, 1, appear):
            	new Cylinder(0.024999999f, 0.01f, 1, appear);
            // Each marker sits just past its rail's end, shifted by half a rail width so it is
            // centred on the rail; the casts match the ternary above, with Cone for 0-2 and
            // Cylinder for 3.
            if (i==0) trans.setTranslation(new Vector3f(X+((Cone)Cxyz[i]).getHeight()/2f - widthOfBars,0.00f,0.f - widthOfBars/2f));
            else if (i==1) trans.setTranslation(new Vector3f(0.0f - widthOfBars/2f,maxY+((Cone)Cxyz[i]).getHeight()/2f - widthOfBars/2f,0.f - widthOfBars/2f));
            else if (i==2) trans.setTranslation(new Vector3f(0.0f - widthOfBars/2f,0.0f,Z+((Cone)Cxyz[i]).getHeight()/2f - widthOfBars));
            else if (i==3) trans.setTranslation(new Vector3f(0.0f - widthOfBars/2f,minY-((Cylinder)Cxyz[i]).getHeight()/2f - widthOfBars/2f,0.f - widthOfBars/2f));
            
            // Java 3D builds Cone and Cylinder along the Y axis, so the +Y cone keeps the unit
            // matrix and the other markers are turned by the given degrees.
            if (i==0) Cm2_Toolkit.rotate_Z_Axis_Of_CoordinateSystem(m,-90);
            else if (i==2) Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem(m,90);
            else if (i==3) Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem(m,180);
            
            Cxyz[i].setPickable(false);
            tr.addChild(Cxyz[i]);
            branchGroup2.addChild(tr);

            // setRotation keeps the translation already in trans.
            trans.setRotation(m);
            
            tr.setTransform(trans);
        	}
        
        // Axis names sit 0.3 beyond each rail end or Y limit.
        addMyTextNode("+X",new Point3f(X+0.3f,0f,0f),color,new Font("Arial", Font.BOLD, 35));
        addMyTextNode("+Y",new Point3f(0f,maxY+0.3f,0f),color,new Font("Arial", Font.BOLD, 35));
        addMyTextNode("-Y",new Point3f(0f,minY-0.3f,0f),color,new Font("Arial", Font.BOLD, 35));
        addMyTextNode("+Z",new Point3f(0f,0f,Z+0.3f),color,new Font("Arial", Font.BOLD, 35));
        
        //Markierungen
      //X-Achse
        float step = 1f;
        int pos = 0;
        // One label per whole 100 of size: width 450 gives labels 100 to 400 at x = 1 to 4, offset
        // by textDist in Z.
        for (int i=0; i < cX ;i++)
        	{
        	pos+=100;
        	addMyTextNode(""+pos,new Point3f(step*(i+1),0f,textDist),color,new Font("Arial", Font.BOLD, 25));
        	}
      //Z-Achse
        pos = 0;
        for (int i=0; i < cZ ;i++)
        	{
        	pos+=100;
        	addMyTextNode(""+pos,new Point3f(textDist,0f,step*(i+1)),color,new Font("Arial", Font.BOLD, 25));
        	}
      //Y-Achse
        pos = 0;
        for (int i=0; i < cmaxY ;i++)
        	{
        	pos+=100;
        	addMyTextNode(""+pos,new Point3f(textDist,step*(i+1),textDist),color,new Font("Arial", Font.BOLD, 25));
        	}
        
        pos = 0;
        // cminY is zero or negative, so it is negated for the count; labels read -100, -200 and go
        // down from y = -1.
        for (int i=0; i < cminY*-1;i++)
        	{
        	pos += 100;
        	addMyTextNode(""+pos*-1,new Point3f(textDist,step*(i+1)*-1f,textDist),color,new Font("Arial", Font.BOLD, 25));
        	}
        
        	// The shape's parent works as the flag for whether the rails and branchGroup2 are
        	// mounted, so they are attached only once.
        	if (shape.getParent() == null)
        		{
        		transformGroup.addChild(shape);
            	branchGroup.addChild(branchGroup2);
        		}
        	
        	
            Transform3D owntrans = new Transform3D();
            // Shifts the rails by (-w, -w/2, -w), placing the box around the axis lines that the
            // markers and labels use.
            owntrans.setTranslation(new Vector3f((-widthOfBars),(-widthOfBars/2f),(-widthOfBars)));
            transformGroup.setTransform(owntrans);
			}
		else
			{
			// Hiding unmounts the rails and the now empty label group but keeps them for the next
			// rebuild.
			if (shape.getParent() == transformGroup)
				{
				transformGroup.removeChild(shape);
				branchGroup.removeChild(branchGroup2);;
				}
			}
		
		// Reattaches the root to the same parent it was taken from at the start.
		parent.addChild(branchGroup);
		}

	/**
	 * Adds a label centred on position to branchGroup2, using font name, size and style.
	 */
	private void addMyTextNode(String text,Point3f position, Color3f color,Font font)
		{
		Text2D textX = new Text2D( text, color, font.getFontName() , font.getSize() , font.getStyle() );
		TransformGroup objScale = new TransformGroup();
		TransformGroup objTrans = new TransformGroup();
		TransformGroup billTrans = new TransformGroup();
		billTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		billTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
		branchGroup2.addChild(objTrans);
		Transform3D t3d = new Transform3D();
		
		objScale.addChild(billTrans);
		billTrans.addChild(textX);
		
		BoundingBox textB = (BoundingBox) textX.getBounds();
		Point3d upper = new Point3d();
		textB.getUpper(upper);
		
		// Rotation point is half the text's upper bound, used as the label's centre.
		Point3f rotationPt=new Point3f((float)(0+upper.x/2), (float)(0+upper.y/2), (float)(0+upper.z/2));
		// A 100000 radius keeps the billboard active from practically anywhere in the scene.
		BoundingSphere bounds = new BoundingSphere(new Point3d(rotationPt), 100000);
		Billboard bill = new Billboard(billTrans);
		bill.setSchedulingBounds(bounds);
		bill.setAlignmentMode(Billboard.ROTATE_ABOUT_POINT);
		
		objTrans.addChild(bill);
		bill.setRotationPoint(rotationPt);
		
		// Subtracts the same half-bound so the label's centre, not its corner, lands on position.
		t3d.setTranslation(new Vector3f((float)(position.x-upper.x/2), (float)(position.y-upper.y/2), (float)(position.z-upper.z/2)));
		objScale.setTransform(t3d);
		branchGroup2.addChild(objScale);
		}
	
	/**
	 * The caller attaches this node once; setBarsVisible then keeps it under that same parent.
	 */
	public BranchGroup getBranchGroup(){return this.branchGroup;}
	
	/**
	 * Shared by the rails and the end markers, so changing its material changes both.
	 */
	public Appearance getAppearance()
		{
		return this.appear;
		}
	
	/**
	 * Not applied to existing nodes; the next setBarsVisible(true) uses it.
	 */
	public void setColor(Color3f color)
	{
		this.color = color;
	}
	}
