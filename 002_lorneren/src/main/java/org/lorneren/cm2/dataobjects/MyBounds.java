/*
 * Computes an axis-aligned bounding box from 3D points, taken from a point array, an atom array or
 * an atom vector, all of which feed one init routine. The box stores its lower and upper corners,
 * its center and its extent on each axis. normalize and scale then change the box in place, and
 * copy gives an independent duplicate.
 */
package org.lorneren.cm2.dataobjects;

import java.util.Vector;

import org.jogamp.vecmath.Point3f;

/*
 * <p>Title: LorneRen</p>
 * 
 * <p>Description: Editor for Biological Membranes</p>
 *
 */
public class MyBounds {

	/**
	 * Holds the per-axis minimum after init. upper holds the maximum.
	 */
	public Point3f lower;
	public Point3f upper;
	public Point3f center;
	/**
	 * Equals upper minus lower on each axis. Both normalize and scale keep this true.
	 */
	public float widthX;
	public float widthY;
	public float widthZ;

	public MyBounds() {
		lower = new Point3f();
		upper = new Point3f();
		center = new Point3f();
		widthX = 0f;
		widthY = 0f;
		widthZ = 0f;
	}

	public MyBounds(Point3f[] allPoints) {
		init(allPoints);
	}

	/**
	 * Only the position of each atom is read. A null atom in the array throws a
	 * NullPointerException here.
	 */
	public MyBounds(Atom_3D[] allPoints) {
		Point3f[] p = new Point3f[allPoints.length];
		for (int i = 0; i < p.length; i++)
			p[i] = allPoints[i].position;
		init(p);
	}

	public MyBounds(Vector<Atom_3D> allPoints) {
		Point3f[] p = new Point3f[allPoints.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = allPoints.get(i).position;
		init(p);
	}

	/**
	 * Each axis starts at plus or minus 1000000 and narrows to the real min and max. With no
	 * points, lower stays at 1000000, upper stays at -1000000 and every width becomes -2000000.
	 */
	private void init(Point3f[] points) {
		float maxx = -1000000f;
		float maxy = -1000000f;
		float maxz = -1000000f;
		float minx = 1000000f;
		float miny = 1000000f;
		float minz = 1000000f;
		int l = points.length;
		for (int i = 0; i < l; i++) {
			Point3f p = points[i];
			minx = Math.min(minx, p.x);
			miny = Math.min(miny, p.y);
			minz = Math.min(minz, p.z);
			maxx = Math.max(maxx, p.x);
			maxy = Math.max(maxy, p.y);
			maxz = Math.max(maxz, p.z);
		}
		lower = new Point3f(minx, miny, minz);
		upper = new Point3f(maxx, maxy, maxz);
		// Gives the midpoint of each axis. For example, x from 2 to 6 gives 2 + 4/2 = 4.
		float cx = minx + (maxx - minx) / 2f;
		float cy = miny + (maxy - miny) / 2f;
		float cz = minz + (maxz - minz) / 2f;
		center = new Point3f(cx, cy, cz);
		widthX = maxx - minx;
		widthY = maxy - miny;
		widthZ = maxz - minz;
	}

	/**
	 * Moves the box so its center sits at the origin. For example, lower (0,0,0) and upper (4,2,6)
	 * with center (2,1,3) become (-2,-1,-3) and (2,1,3). The widths stay the same.
	 */
	public void normalize() {
		lower = new Point3f(lower.x - center.x, lower.y - center.y, lower.z - center.z);
		upper = new Point3f(upper.x - center.x, upper.y - center.y, upper.z - center.z);
		center = new Point3f();
	}

	/**
	 * Point3f.scale changes the existing points in place, so any holder of lower, upper or center
	 * sees the new values.
	 */
	public void scale(float scale) {
		upper.scale(scale);
		lower.scale(scale);
		center.scale(scale);
		widthX = widthX * scale;
		widthY = widthY * scale;
		widthZ = widthZ * scale;
	}

	/**
	 * Makes new Point3f copies, so scaling or normalizing either box later leaves the other
	 * unchanged.
	 */
	public MyBounds copy() {
		MyBounds ret = new MyBounds();
		ret.lower = new Point3f(lower);
		ret.upper = new Point3f(upper);
		ret.center = new Point3f(center);
		ret.widthX = widthX;
		ret.widthY = widthY;
		ret.widthZ = widthZ;
		return ret;
	}

}
