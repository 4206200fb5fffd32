/*
 * Builds a flat grid of lines at height zero, spanning the membrane model's width and depth in
 * world units, to serve as a coordinate raster. The constructor prepares one group and one shape
 * and picks a color; setRasterVisible then detaches the group from its parent, rebuilds or drops
 * the lines and attaches the group again.
 */
package org.lorneren.cm2.functionality3d;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Creates a coordinate raster
 */
public class Raster {
	
	BranchGroup branchGroup = new BranchGroup();	
	Shape3D shape = new Shape3D();	
	private Appearance appear;
	private Color3f color;
	
	
	public Raster() {
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(branchGroup);	
		Cm2_Toolkit.setAllCapabilitysForShape3D(shape);
		
		// The color is read only when the lines are rebuilt, so a later setColor takes effect on
		// the next visible rebuild.
		if (DataPool.J3DSettings.bright_appearance)	color =  new Color3f(CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_BRIGHT.getRGBColorComponents(null));		
		else color = new Color3f(CM2_CONSTANTS.J3D.COLOR_COORDINATEBARS_DARK.getRGBColorComponents(null));
		// The raster never shows up in pick results, so clicks pass through it.
		shape.setPickable(false);
		
	}
	
	
	/**
	 * Removes and recreates all coordinate bars. To be sure that 
	 * changed dimensions of the membrane model are considered.
	 * @param visible
	 */
	public void setRasterVisible(boolean visible) {		
		// The group must already hang under a BranchGroup, since it is taken off and put back on
		// that same parent.
		BranchGroup parent = (BranchGroup) branchGroup.getParent();		
		parent.removeChild(branchGroup);
		shape.removeAllGeometries();
				
		if (visible) {	
			// Model sizes are scaled by 0.01 into world units; a width of 250 gives W = 2.5.
			float W = DataPool.getMembraneModel().getSize().width*.01f;
			float H = DataPool.getMembraneModel().getSize().height*.01f;			
			appear = new Appearance();
			appear.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);			
			ColoringAttributes ca = new ColoringAttributes(color, ColoringAttributes.SHADE_GOURAUD);
			appear.setColoringAttributes(ca);			
			Cm2_Toolkit.setRenderingAttributes(appear);					
			shape.setAppearance(appear);			
			LineArray pla;
			
			//lines in y which are parallel to lines in xz plane
			
			float c;
			// Lines are 0.1 world units apart; with W = 2.5 the first loop makes 26 lines, the
			// extra 0.001 letting the last one at W survive rounding from adding 0.1f over and
			// over.
			float step = .1f;
			for (c = 0; c <= W + 0.001f; c+=step) {
				Point3f[] plaPts = new Point3f[2];
				plaPts[0] = new Point3f(c, 0, 0); 
				plaPts[1] = new Point3f(c, 0, H);
				pla = new LineArray(2, LineArray.COORDINATES);			
				pla.setCoordinates(0, plaPts);
				pla.setCapability(LineArray.ALLOW_INTERSECT);
				shape.addGeometry(pla);
			}			
			// The second set runs along x, one line per z step, so the two sets cross as a grid.
			for (c = 0; c <= H + 0.001f; c+=step) {
				Point3f[] plaPts = new Point3f[2];
				plaPts[0] = new Point3f(0, 0, c); 
				plaPts[1] = new Point3f(W, 0, c);				
				pla = new LineArray(2, LineArray.COORDINATES);
				pla.setCoordinates(0, plaPts);
				pla.setCapability(LineArray.ALLOW_INTERSECT);
				shape.addGeometry(pla);
			}		
			
			if (shape.getParent() == null)  branchGroup.addChild(shape);			
		} else {
			if (shape.getParent() == branchGroup) branchGroup.removeChild(shape);
		}
		// The group is put back in both cases; when hidden it stays attached but empty.
		parent.addChild(branchGroup);
	}
	
	
	public BranchGroup getBranchGroup() {return branchGroup;}
	

	public void setColor(Color3f color) {this.color = color;}





}
