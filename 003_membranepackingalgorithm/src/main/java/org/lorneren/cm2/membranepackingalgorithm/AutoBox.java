package org.lorneren.cm2.membranepackingalgorithm;

import org.jogamp.vecmath.Point3f;

/**
 * Computes and represents an axis-aligned bounding box
 */
public class AutoBox {
	/**
	 * lower point in space
	 */
	public Point3f lower = new Point3f();
	/**
	 * upper point in space
	 */
	public Point3f upper = new Point3f();
	/**
	 * center point in space
	 */
	public Point3f center = new Point3f();
	/**
	 * absolute width in X direction
	 */
	public float widthX = 0.0f;
	/**
	 * absolute width in Y direction
	 */
	public float widthY = 0.0f;
	/**
	 * absolute width in Z direction
	 */
	public float widthZ = 0.0f;
	
	/**
	 * creates a new empty box instance
	 */
	public AutoBox(){
		
	}
	
	/**
	 * initializes the bounding box from the given array of points.
	 * @param allPoints
	 */
	public AutoBox(Point3f[] allPoints){
		init(allPoints);
	}
	
	/**
	 * initializes the bounding box from the given array of points.
	 * @param allPoints
	 */
	public AutoBox(Atom[] allPoints){
		Point3f[] p = new Point3f[allPoints.length];
		// The atoms' position objects are only read. The box stores new points.
		for (int i = 0; i < p.length; i++) p[i] = allPoints[i].position;
		init(p);
	}
	
	/**
	 * With an empty array the sentinels remain: lower is (1e6,1e6,1e6), upper is (-1e6,-1e6,-1e6)
	 * and every width is -2,000,000.
	 */
	private void init(Point3f[] points){
		float maxx = -1000000.0f;
		float maxy = -1000000.0f;
		float maxz = -1000000.0f;
		float minx = 1000000.0f;
		float miny = 1000000.0f;
		float minz = 1000000.0f;
		
		for (int i = 0, l = points.length; i < l; i++){
			Point3f p = points[i];
			minx = Math.min(minx, p.x);
			miny = Math.min(miny, p.y);
			minz = Math.min(minz, p.z);
			
			maxx = Math.max(maxx, p.x);
			maxy = Math.max(maxy, p.y);
			maxz = Math.max(maxz, p.z);
		}
		
		lower = new Point3f(minx, miny, minz);
		upper = new Point3f(maxx, maxy,	maxz);
		
		// For example, min -4 and max 10 give center 3 and width 14.
		float cx = minx + (maxx - minx) /2.0f;
		float cy = miny + (maxy - miny) /2.0f;
		float cz = minz + (maxz - minz) /2.0f;
		center = new Point3f(cx, cy, cz);
		
		widthX = maxx - minx;
		widthY = maxy - miny;
		widthZ = maxz - minz;
	}
	
	/**
	 * translates this box to center of (0, 0, 0) 
	 */
	public void normalize(){
		// Widths are left unchanged, since a shift keeps the extent.
		lower = new Point3f(lower.x - center.x, lower.y - center.y, lower.z - center.z);
		upper = new Point3f(upper.x - center.x, upper.y - center.y, upper.z - center.z);
		center = new Point3f();
	}
	
	/**
	 * Scales about the origin, so an uncentered box moves. For example, center (2,0,0) scaled by 3
	 * becomes (6,0,0).
	 */
	public void scale(float scale){
		upper.scale(scale);
		lower.scale(scale);
		center.scale(scale);
		
		widthX *= scale;
		widthY *= scale;
		widthZ *= scale;
	}
	
	/**
	 * @return a deep copy of this box
	 */
	public AutoBox copy(){
		AutoBox ret = new AutoBox();
		ret.lower = new Point3f(lower);
		ret.upper = new Point3f(upper);
		ret.center = new Point3f(center);
		ret.widthX = widthX;
		ret.widthY = widthY;
		ret.widthZ = widthZ;
		return ret;
	}
}
