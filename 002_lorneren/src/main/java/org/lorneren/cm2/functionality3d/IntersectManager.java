/*
 * Detects collisions of a 3D molecule with the rectangular membrane boundary and with other
 * molecules held in the shared membrane model from DataPool. Molecule checks run in two stages. A
 * coarse pass keeps candidates whose axis-aligned bounds, optionally widened, overlap. A fine pass
 * then confirms each candidate by atom distances and/or triangle meshes, as chosen by the global
 * J3DSettings flags. Confirmed partners go into one instance field that each list check clears
 * first, so getCollisionObjects must be read after a check and before the next one. The mesh tests
 * rely on one ray–triangle routine, used both for edge crossings and for a six-ray containment
 * test.
 */
package org.lorneren.cm2.functionality3d;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.Vector;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.engine.DataPool;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

public class IntersectManager {
	/**
	 * These constants equal the slot indices filled by intercects_Molecule_Border_In_Detail: z <= 0
	 * is north, x beyond the width is east, z beyond the height is south, and x <= 0 is west.
	 */
	public static final int BORDER_NORTH = 0;
	public static final int BORDER_EAST = 1;
	public static final int BORDER_SOUTH = 2;
	public static final int BORDER_WEST = 3;
	public static final int BORDER_MAX_Y = 4;//sky
	public static final int BORDER_MIN_Y = 5;//earth
	/**
	 * Partners confirmed by the last check; the list checks clear it, and
	 * intersectsMoleculeAnyMolecules replaces it with the hits merged from its passes.
	 */
	private Vector<Molecule_3D> collisionObjects = new Vector<Molecule_3D>();
	/**
	 * The six unit axis vectors (+x, -x, +z, -z, +y, -y), used as ray directions by the
	 * containment test.
	 */
	public static final Vector3d[] possibleDirections = new Vector3d[]{new Vector3d(1,0,0),new Vector3d(-1,0,0),new Vector3d(0,0,1),new Vector3d(0,0,-1),new Vector3d(0,1,0),new Vector3d(0,-1,0)};

	/**
	 * 
	 * @param mol
	 * @param membraneSize
	 * @return true if intersect, false if not
	 */
	public boolean intercects_Molecule_Border(Molecule_3D mol, Dimension membraneSize) {
		// The membrane size is scaled by 0.01, so a 800x600 membrane gives width 8.0 and height
		// 6.0. Only a molecule strictly inside x in (0,width), z in (0,height) and y in (-10,100)
		// counts as not hitting; touching a bound, such as upper.x == 8.0, is a hit.
		float width = membraneSize.width*0.01F;
		float height = membraneSize.height*0.01F;
		
		Point3f lower = mol.getLower(false);
		Point3f upper = mol.getUpper(false);

        if ((lower.x > 0) && ((upper.x < width)) && (lower.z > 0) && ((upper.z < height)) && (lower.y > -10) && ((upper.y < 100)))
        	return false;
        
        return true;
	}
	/**
	 * 
	 * @param mol
	 * @return true if intersect, false if not
	 */
	public boolean intercects_Molecule_Sky(Molecule_3D mol) {
		// A hit when the top of the molecule reaches y = 100 or above.
		Point3f upper = mol.getUpper(false);

        if (upper.y < 100) return false;
        
        return true;
	}
	/**
	 * 
	 * @param mol
	 * @return true if intersect, false if not
	 */
	public boolean intercects_Molecule_Earth(Molecule_3D mol) {
		// A hit when the bottom of the molecule reaches y = -10 or below.
		Point3f lower = mol.getLower(false);

        if (lower.y > -10) return false;
        
        return true;
	}

	/**
	 * Returns an empty array when the molecule is fully inside. Otherwise the array has six slots,
	 * where slot i holds i when border i is crossed (see the BORDER_ constants) and -1 otherwise.
	 * For example, lower.x = -0.2 with all else inside gives [-1,-1,-1,3,-1,-1].
	 */
	public int[] intercects_Molecule_Border_In_Detail(Molecule_3D mol, Dimension membraneSize) {
		float width = membraneSize.width*0.01F;
		float height = membraneSize.height*0.01F;
		
		Point3f lower = mol.getLower(false);
		Point3f upper = mol.getUpper(false);

        if ((lower.x > 0) && ((upper.x < width)) && (lower.z > 0) && ((upper.z < height)) && (lower.y > -10) && ((upper.y < 100)))
        	return new int[0];
        
        Vector<Integer> results = new Vector<Integer>();
        // setSize fills six null slots so that set(i, i) can address each border; trimToSize only
        // drops spare capacity and keeps all six slots.
        results.setSize(6);

		if (lower.x <= 0) results.set(3,3);
		if (lower.z <= 0) results.set(0,0);
		if (upper.x >= width) results.set(1,1);
		if (upper.z >= height) results.set(2,2);
		if (upper.y >= 100) results.set(4,4);
		if (lower.y <= -10) results.set(5,5);

		results.trimToSize();
		Integer[] integers = results.toArray(new Integer[0]);
		int[] retval = new int[integers.length];
		
		for (int i = 0; i < integers.length; i++) {
			// Slots left null by the tests above become -1.
			if (integers[i] != null) retval[i] = integers[i];
			else retval[i] = -1;
		}
        
        return retval;
	}

	/**
	 * With breakAfterFirstHit false, the molecule check still runs after a border hit so that
	 * collisionObjects is filled; the result is true if either check hit.
	 */
	public boolean intercectsBorderOrAnyMolecule(Molecule_3D mol, boolean breakAfterFirstHit) {		
		boolean borderHit = true;
		//check for border intersection
		borderHit = this.intercects_Molecule_Border(mol, DataPool.getMembraneModel().getSize());
		
		if ((breakAfterFirstHit) && (borderHit) == true) return true;
		
		//check for molecule intersection
		return intersectsMoleculeAnyMolecules(mol, breakAfterFirstHit) || borderHit;
	}

	/**
	 * Same as the overload above, but the molecule pass skips pairs already recorded in
	 * hashMol2MolID, with molID as this molecule's index.
	 */
	public boolean intercectsBorderOrAnyMolecule(Molecule_3D mol, int molID, boolean breakAfterFirstHit, HashSet<String> hashMol2MolID) {		
		boolean borderHit = true;
		//check for border intersection
		borderHit = this.intercects_Molecule_Border(mol, DataPool.getMembraneModel().getSize());
		
		if ((breakAfterFirstHit) && (borderHit) == true) return true;
		
		//check for molecule intersection
		return intersectsMoleculeAnyMolecules(mol, molID, breakAfterFirstHit, hashMol2MolID) || borderHit;
	}

	/**
	 * Only proteins are tested here. A border hit returns true at once and leaves collisionObjects
	 * empty.
	 */
	public boolean intercectsWithBorderOrAnyProtein(Molecule_3D mol, boolean breakAfterFirstHit) {		
		boolean intersects = false;
		int l;
		collisionObjects.clear();
		//check for border intersection
		intersects = this.intercects_Molecule_Border(mol, DataPool.getMembraneModel().getSize());
		if (intersects) return true;
		//check for molecule intersection (only with proteins)
		if ((!DataPool.J3DSettings.atomCollisionCheck) && (!DataPool.J3DSettings.shapeCollisionCheck)) return false;
	
		//check for intersections with proteins
		Vector<Molecule_3D> collidedRaw = new Vector<Molecule_3D>();
		
		if (!intersects) {
			//build list of possible intersects
			Molecule_3D tmP;
			MembraneModel model = DataPool.getMembraneModel();
			l = model.getProteinCount();
			BoundingBox bb = mol.getAlignedGeometricBounds();
			BoundingBox bbTemp;
			//execute check
			bb = this.getExtendedBoundingBox(bb);
			for (int i=0;i<l;i++) {
				tmP = model.getProteinAt(i);
				// Identity comparison keeps the molecule from colliding with itself when it is
				// part of the protein list.
				if (tmP == mol) continue;
				bbTemp = tmP.getAlignedGeometricBounds();
				if (this.getExtendedBoundingBox(bbTemp).intersect(bb)) collidedRaw.add(tmP);
			}
		}
		l = collidedRaw.size();
		
		//intersection test..
		boolean b;
		for (int i=0;i<l;i++) {
			// && binds tighter than ||, so this reads (atom check on and atoms touch) or (shape
			// check on and meshes touch); a hit from the atom test skips the mesh test.
			b = (DataPool.J3DSettings.atomCollisionCheck) && (this.intersectsAtoms(mol,collidedRaw.get(i))) || 
			(DataPool.J3DSettings.shapeCollisionCheck) && (this.intersects_Molecule_Molecule_Detailed(mol,collidedRaw.get(i)));
			if (b) {
				collisionObjects.add(collidedRaw.get(i));
				intersects = true;
				if (breakAfterFirstHit) return intersects;
			}
		}
		
		return intersects;
	}	

	/**
	 * Elements that are not Molecule_3D are skipped. All confirmed partners are gathered into
	 * collisionObjects unless breakAfterFirstHit stops at the first one.
	 */
	public boolean intersectsMoleculeMoleculesVector(Molecule_3D mol, Vector<?> molecules, boolean breakAfterFirstHit) {
		boolean intersects = false;
		collisionObjects.clear();
		if ((!DataPool.J3DSettings.atomCollisionCheck) && (!DataPool.J3DSettings.shapeCollisionCheck)) return false;
		
		int l;
		//check for intersections with molecules
		Vector<Molecule_3D> collidedRaw = new Vector<Molecule_3D>();
		
				
		//build list of possible intersects
		Molecule_3D tmP;
		l = molecules.size();
		BoundingBox bb = mol.getAlignedGeometricBounds();
		BoundingBox bbTemp;
		//execute check
		bb = this.getExtendedBoundingBox(bb);
		for (int i=0;i<l;i++) {
			if (molecules.get(i) instanceof Molecule_3D) {
				tmP = (Molecule_3D)molecules.get(i);
				if (tmP == mol) continue;
				bbTemp = tmP.getAlignedGeometricBounds();
				if (this.getExtendedBoundingBox(bbTemp).intersect(bb)) collidedRaw.addElement(tmP);
			}
		}
		l = collidedRaw.size();
		
		//intersection test..
		boolean b;
		for (int i=0;i<l;i++) {
			b = (DataPool.J3DSettings.atomCollisionCheck) && (this.intersectsAtoms(mol,collidedRaw.get(i))) || 
			(DataPool.J3DSettings.shapeCollisionCheck) && (this.intersects_Molecule_Molecule_Detailed(mol,collidedRaw.get(i)));				
			
			if (b) {
				collisionObjects.addElement(collidedRaw.get(i));
				intersects = true;
				if (breakAfterFirstHit) return intersects;
			}
		}	
		
		return intersects;
	}	

	/**
	 * The caller owns hashMol2MolIDs and keeps it across calls. A pair key is recorded before any
	 * test, so a pair is examined at most once per list in either order, whether or not it
	 * collided.
	 */
	public boolean intersectsMoleculeMoleculesVector(Molecule_3D mol, int molNumber, Vector<?> molecules, boolean breakAfterFirstHit, HashSet<String> hashMol2MolIDs) {
		boolean intersects = false;
		collisionObjects.clear();
		if ((!DataPool.J3DSettings.atomCollisionCheck) && (!DataPool.J3DSettings.shapeCollisionCheck)) return false;
		
		int l;
		//check for intersections with molecules
		Vector<Molecule_3D> collidedRaw = new Vector<Molecule_3D>();
		
				
		//build list of possible intersects
		Molecule_3D tmP;
		l = molecules.size();
		BoundingBox bb = mol.getAlignedGeometricBounds();
		BoundingBox bbTemp;
		//execute check
		bb = this.getExtendedBoundingBox(bb);
		// An index is only unique within its own list, so each key also names the list.
		String list = System.identityHashCode(molecules)+":";
		for (int i=0;i<l;i++) {
			if (molecules.get(i) instanceof Molecule_3D) {
				//skip pairs that have already been checked
				if (hashMol2MolIDs.contains(list+molNumber+"_"+i) || hashMol2MolIDs.contains(list+i+"_"+molNumber)) continue;
				hashMol2MolIDs.add(list+molNumber+"_"+i);
				tmP = (Molecule_3D)molecules.get(i);
				// The key is recorded before this self test, so the entry for the molecule's own
				// index is also stored.
				if (tmP == mol) continue;
				bbTemp = tmP.getAlignedGeometricBounds();
				if (this.getExtendedBoundingBox(bbTemp).intersect(bb)) collidedRaw.addElement(tmP);
			}
		}
		l = collidedRaw.size();
		
		//intersection test..
		boolean b;
		for (int i=0;i<l;i++) {			
			b = (DataPool.J3DSettings.atomCollisionCheck) && (this.intersectsAtoms(mol,collidedRaw.get(i))) || 
			(DataPool.J3DSettings.shapeCollisionCheck) && (this.intersects_Molecule_Molecule_Detailed(mol,collidedRaw.get(i)));				
			
			if (b) {
				collisionObjects.addElement(collidedRaw.get(i));
				intersects = true;
				if (breakAfterFirstHit) return intersects;
			}
		}	
		
		return intersects;
	}	

	/**
	 * A thin wrapper over the list check, using every protein of the model.
	 */
	public boolean intersectsMoleculeAnyProtein(Molecule_3D mol, boolean breakAfterFirstHit) {
		MembraneModel model = DataPool.getMembraneModel();
		return this.intersectsMoleculeMoleculesVector(mol, model.getAllProteins(), breakAfterFirstHit);
	}	

	/**
	 * Passes run in the order proteins, outer lipids, inner lipids. Each pass clears
	 * collisionObjects, so its hits are copied into coll before the next pass, and coll becomes
	 * the field at the end. On an early return, the field holds only that pass's hits.
	 */
	public boolean intersectsMoleculeAnyMolecules(Molecule_3D mol, boolean breakAfterFirstHit) {
		MembraneModel model = DataPool.getMembraneModel();
		boolean a = false;
		boolean b = false;
		boolean c = false;
		Vector<Molecule_3D> coll = new Vector<Molecule_3D>();
		
		//first check for proteins
		a = this.intersectsMoleculeMoleculesVector(mol, model.getAllProteins(), breakAfterFirstHit);
		for (int i=0;i<this.collisionObjects.size();i++) coll.addElement(this.collisionObjects.get(i));
		if ((a) && (breakAfterFirstHit)) return true;

		//then check for lipids outside
		b = this.intersectsMoleculeMoleculesVector(mol, model.getAllLipidsExtra(), breakAfterFirstHit);
		for (int i=0;i<this.collisionObjects.size();i++) coll.addElement(this.collisionObjects.get(i));
		if ((b) && (breakAfterFirstHit)) return true;
		
		//then check for lipids inside
		c = this.intersectsMoleculeMoleculesVector(mol, model.getAllLipidsIntra(), breakAfterFirstHit);
		for (int i=0;i<this.collisionObjects.size();i++) coll.addElement(this.collisionObjects.get(i));
		this.collisionObjects = coll;
		
		return ((a) || (b) || (c));
	}	

	/**
	 * Same passes as the overload above, sharing one pair-key set across all three lists.
	 */
	public boolean intersectsMoleculeAnyMolecules(Molecule_3D mol, int molNumber, boolean breakAfterFirstHit, HashSet<String> hashMol2MolIds) {
		MembraneModel model = DataPool.getMembraneModel();
		boolean a = false;
		boolean b = false;
		boolean c = false;
		Vector<Molecule_3D> coll = new Vector<Molecule_3D>();
		
		//first check for proteins
		a = this.intersectsMoleculeMoleculesVector(mol, molNumber, model.getAllProteins(), breakAfterFirstHit, hashMol2MolIds);
		for (int i=0;i<this.collisionObjects.size();i++) coll.addElement(this.collisionObjects.get(i));
		if ((a) && (breakAfterFirstHit)) return true;

		//then check for lipids outside
		b = this.intersectsMoleculeMoleculesVector(mol, molNumber, model.getAllLipidsExtra(), breakAfterFirstHit, hashMol2MolIds);
		for (int i=0;i<this.collisionObjects.size();i++) coll.addElement(this.collisionObjects.get(i));
		if ((b) && (breakAfterFirstHit)) return true;
		
		//then check for lipids inside
		c = this.intersectsMoleculeMoleculesVector(mol, molNumber, model.getAllLipidsIntra(), breakAfterFirstHit, hashMol2MolIds);
		for (int i=0;i<this.collisionObjects.size();i++) coll.addElement(this.collisionObjects.get(i));
		this.collisionObjects = coll;
		
		return ((a) || (b) || (c));
	}	

	public Molecule_3D[] getCollisionObjects() {
		// Returns a fresh array, so later checks that clear or replace the field do not change it.
		return collisionObjects.toArray(new Molecule_3D[0]);
	}

	/**
	 * First, each molecule keeps only triangles whose box overlaps the other molecule's bounds.
	 * Next, each list keeps only triangles whose box overlaps some kept box of the other list.
	 * Then edges of each side are cast against the other side's triangles. When every triangle of
	 * one side passed the first filter, that side's center is also tested for containment in the
	 * other's full mesh.
	 */
	private boolean intersects_Molecule_Molecule_Detailed(Molecule_3D first, Molecule_3D second) {
		Point3f[] new1 =  first.getAlignedTrianglePoints();
		Point3f[] new2 =  second.getAlignedTrianglePoints();
		
		Vector<Triangle> TRS1 = new Vector<Triangle>();
		Vector<Triangle> TRS2 = new Vector<Triangle>();
		
		int l1,l2;
		Point3f p1;
		Point3f p2;
		Point3f p3;
		Point3d[] A;
		Point3d lower,upper;
		int c = -1;
		int i,j;
		BoundingBox bb = second.getAlignedGeometricBounds();
		// Triangle points come in groups of three, and c walks them in order; leftover points
		// beyond a multiple of three are ignored.
		l1 = new1.length/3;
		for (i=0;i<l1;i++) {
			c++;
			p1 = new1[c];
			c++;
			p2 = new1[c];
			c++;
			p3 = new1[c];
			A = new Point3d[]{new Point3d(p1),new Point3d(p2),new Point3d(p3)};
			lower = new Point3d(A[0]);
			upper = new Point3d(A[0]);
			for (j=0;j<3;j++) {
				lower.x = Math.min(lower.x,A[j].x);
				lower.y = Math.min(lower.y,A[j].y);
				lower.z = Math.min(lower.z,A[j].z);
				upper.x = Math.max(upper.x,A[j].x);
				upper.y = Math.max(upper.y,A[j].y);
				upper.z = Math.max(upper.z,A[j].z);				
			}
			if (bb.intersect(new BoundingBox(lower,upper))) {
				TRS1.add(new Triangle(p1,p2,p3,lower,upper));				
			}
		}

		l2 = new2.length/3;
		c = -1;
		bb = first.getAlignedGeometricBounds();
		for (i=0;i<l2;i++) {
			c++;
			p1 = new2[c];
			c++;
			p2 = new2[c];
			c++;
			p3 = new2[c];
			A = new Point3d[]{new Point3d(p1),new Point3d(p2),new Point3d(p3)};
			lower = new Point3d(A[0]);
			upper = new Point3d(A[0]);
			for (j=0;j<3;j++) {
				lower.x = Math.min(lower.x,A[j].x);
				lower.y = Math.min(lower.y,A[j].y);
				lower.z = Math.min(lower.z,A[j].z);
				upper.x = Math.max(upper.x,A[j].x);
				upper.y = Math.max(upper.y,A[j].y);
				upper.z = Math.max(upper.z,A[j].z);				
			}
			if (bb.intersect(new BoundingBox(lower,upper))) {
				TRS2.add(new Triangle(p1,p2,p3,lower,upper));
			}
		}
		
		//do triangle BB intersect test for TRS1
		Vector<Triangle> TRS1temp = new Vector<Triangle>();
		// s1 records how many triangles survived the bounds filter, before the pairwise filter
		// below shrinks TRS1; s1 == l1 later means all of them did.
		int s1 = TRS1.size();
		int l;
		Triangle t;
		l = TRS1.size();
		for (i=0;i<l;i++) {
			t = TRS1.get(i);
			for (j=0;j<TRS2.size();j++) {
				if (t.boundingbox.intersect(TRS2.get(j).boundingbox)) {
					TRS1temp.addElement(t);
					break;
				}
			}
		}
		// TRS2 is filtered against this already-reduced TRS1, not the original list.
		TRS1 = TRS1temp;
		//do triangle BB intersect test for TRS2
		Vector<Triangle> TRS2temp = new Vector<Triangle>();
		int s2 = TRS2.size();
		l = TRS2.size();
		for (i=0;i<l;i++) {
			t = TRS2.get(i);
			for (j=0;j<TRS1.size();j++) {
				if (t.boundingbox.intersect(TRS1.get(j).boundingbox)) {
					TRS2temp.addElement(t);
					break;
				}
			}
		}
		TRS2 = TRS2temp;
		
		Triangle[] trarray = TRS1.toArray(new Triangle[0]);
		int l3 = trarray.length;
		int l4 = TRS2.size();
		// The other side's kept triangles are flattened into nine floats each (a, b, c as x, y, z)
		// for intersects_Triangle_Shape.
		float[] tar = new float[l4*9];
		
		c = -1;
		for (i=0;i<l4;i++) {
			t = TRS2.get(i);
			c++;
			tar[c] = (float)t.a.x;
			c++;					
			tar[c] = (float)t.a.y;
			c++;					
			tar[c] = (float)t.a.z;
			c++;					
			tar[c] = (float)t.b.x;
			c++;					
			tar[c] = (float)t.b.y;
			c++;					
			tar[c] = (float)t.b.z;
			c++;					
			tar[c] = (float)t.c.x;
			c++;					
			tar[c] = (float)t.c.y;
			c++;					
			tar[c] = (float)t.c.z;
		}
		//check for intersections of first with second or vise versa
		for (i=0;i<l3;i++) if (this.intersects_Triangle_Shape(trarray[i],tar)) return true;
		
		//check for complete  inclusion of first in second
		if (s1 == l1) {
			// The hull takes every point of the second molecule, three floats per point, so
			// consecutive nine-float groups match its triangles.
			l4 = new2.length;
			float[] hull = new float[l4*3];
			c = -1;
			for (i=0;i<l4;i++) {
				c++;
				hull[c] =  new2[i].x;
				c++;					
				hull[c] =  new2[i].y;
				c++;					
				hull[c] =  new2[i].z;
			}
			if (this.isCompletelyInside(first, hull)) return true;
		}
		
		// Second pass with the roles swapped: edges of the second molecule against the first
		// molecule's kept triangles.
		trarray = TRS2.toArray(new Triangle[0]);
		l3 = trarray.length;
		l4 = TRS1.size();
		tar = new float[l4*9];
		
		c = -1;
		for (i=0;i<l4;i++) {
			t = TRS1.get(i);
			c++;
			tar[c] = (float)t.a.x;
			c++;					
			tar[c] = (float)t.a.y;
			c++;					
			tar[c] = (float)t.a.z;
			c++;					
			tar[c] = (float)t.b.x;
			c++;					
			tar[c] = (float)t.b.y;
			c++;					
			tar[c] = (float)t.b.z;
			c++;					
			tar[c] = (float)t.c.x;
			c++;					
			tar[c] = (float)t.c.y;
			c++;					
			tar[c] = (float)t.c.z;
		}
		//check for intersections of first with second or vise versa
		for (i=0;i<l3;i++) if (this.intersects_Triangle_Shape(trarray[i],tar)) return true;
		
		//check for complete  inclusion of second in first
		if (s2 == l2) {
			l4 = new1.length;
			float[] hull = new float[l4*3];
			c = -1;
			for (i=0;i<l4;i++) {
				c++;
				hull[c] =  new1[i].x;
				c++;					
				hull[c] =  new1[i].y;
				c++;					
				hull[c] =  new1[i].z;
			}
			if (this.isCompletelyInside(second, hull)) return true;
		}
		
		return false;
	}	

	private boolean intersects_Triangle_Shape(Triangle triangle, float[] array) {
		// Pairing A[j] with B[j] gives the three edges a→b, b→c and c→a.
		Point3d[] A = new Point3d[]{triangle.a,triangle.b,triangle.c};
		Point3d[] B = new Point3d[]{triangle.b,triangle.c,triangle.a};
		// An edge of the triangle that pierces a triangle of the other shape is a hit; the caller
		// tests the other shape's edges in its second pass.
		for (int i = 0; i + 8 < array.length; i += 9) {
			Point3d p = new Point3d(array[i], array[i+1], array[i+2]);
			Point3d q = new Point3d(array[i+3], array[i+4], array[i+5]);
			Point3d r = new Point3d(array[i+6], array[i+7], array[i+8]);
			for (int j = 0; j < 3; j++) {
				Vector3d edge = new Vector3d();
				edge.sub(B[j], A[j]);
				double t = rayHitsTriangle(A[j], edge, p, q, r);
				// The edge is cast as a ray of its own length, so 0 <= t <= 1 means the crossing
				// lies on the segment itself.
				if (t >= 0 && t <= 1) return true;
			}
		}
		return false;
	}

	/**
	 * Distance along dir (in units of its length) at which the ray from origin meets the triangle
	 * pqr, or -1 when it misses it.
	 */
	private static double rayHitsTriangle(Point3d origin, Vector3d dir, Point3d p, Point3d q, Point3d r) {
		// Solves origin + t·dir = p + u·(q−p) + v·(r−p). A det near zero means the ray runs
		// parallel to the plane, and u, v outside the triangle reject the hit. Example: origin
		// (0,0,0), dir (0,0,1), p (-1,-1,2), q (1,-1,2), r (-1,1,2) gives det -4, u 0.5, v 0.5, t
		// 2.
		Vector3d e1 = new Vector3d(), e2 = new Vector3d(), h = new Vector3d(), s = new Vector3d(), qv = new Vector3d();
		e1.sub(q, p);
		e2.sub(r, p);
		h.cross(dir, e2);
		double det = e1.dot(h);
		if (Math.abs(det) < 1e-12) return -1;
		s.sub(origin, p);
		double u = s.dot(h) / det;
		if (u < 0 || u > 1) return -1;
		qv.cross(s, e1);
		double v = dir.dot(qv) / det;
		if (v < 0 || u + v > 1) return -1;
		double t = e2.dot(qv) / det;
		// Hits behind the origin are reported as misses.
		return t < 0 ? -1 : t;
	}

	/**
	 * Only the center of the inner molecule's box is tested, not its whole shape.
	 */
	private boolean isCompletelyInside(Molecule_3D inner, float[] TRARouter) {
		Point3f upperInner = inner.getUpper(false);
		Point3f lowerInner = inner.getLower(false);
		float WXinner = Math.abs(upperInner.x-lowerInner.x);
		float WYinner = Math.abs(upperInner.y-lowerInner.y);
		float WZinner = Math.abs(upperInner.z-lowerInner.z);
		
		//center of the inner shape
		Point3d innerCenter = new Point3d(upperInner.x-WXinner/2,upperInner.y-WYinner/2,upperInner.z-WZinner/2);
		
		return isCompletelyInside(innerCenter, TRARouter);
	}

	/**
	 * The point lies inside the outer shape when a ray in every one of the possible directions
	 * meets one of its triangles (three points, nine floats, each).
	 */
	public boolean isCompletelyInside(Point3d inner, float[] TRARouter) {
		// The loop stops at the first direction whose ray meets no triangle, so an empty triangle
		// array returns false.
		boolean allRaysHit = true;
		int l = possibleDirections.length;
		for (int d = 0; d < l && allRaysHit; d++) {
			boolean hit = false;
			for (int i = 0; i + 8 < TRARouter.length && !hit; i += 9) {
				hit = rayHitsTriangle(inner, possibleDirections[d], new Point3d(TRARouter[i], TRARouter[i+1], TRARouter[i+2]),
						new Point3d(TRARouter[i+3], TRARouter[i+4], TRARouter[i+5]), new Point3d(TRARouter[i+6], TRARouter[i+7], TRARouter[i+8])) >= 0;
			}
			allRaysHit = hit;
		}
		return allRaysHit;
	}

	/**
	 * Each box is built from getUpper(true)/getLower(true) and widened by minatomdistance on every
	 * side. Only atoms lying inside the other molecule's widened box take part in the pairwise
	 * test.
	 */
	private  boolean intersectsAtoms(Molecule_3D mol1, Molecule_3D mol2) {
		Atom_3D[] a1 = mol1.getAlignedAtoms();
		Atom_3D[] a2 = mol2.getAlignedAtoms();
		int l1,l2;
		
		Point3d upper1 = new Point3d(mol1.getUpper(true));
		Point3d lower1 = new Point3d(mol1.getLower(true));
		
		Point3d upper2 = new Point3d(mol2.getUpper(true));
		Point3d lower2 = new Point3d(mol2.getLower(true));
		
		Point3d toAdd = new Point3d(DataPool.J3DSettings.minatomdistance, DataPool.J3DSettings.minatomdistance, DataPool.J3DSettings.minatomdistance);
		
		upper1.add(toAdd);
		upper2.add(toAdd);
		lower1.sub(toAdd);
		lower2.sub(toAdd);
		BoundingBox bb1 = new BoundingBox(lower1,upper1);
		BoundingBox bb2 = new BoundingBox(lower2,upper2);
		
		l1 = a1.length;
		l2 = a2.length;
		
		Vector<Atom_3D> v1 = new Vector<Atom_3D>();
		Vector<Atom_3D> v2 = new Vector<Atom_3D>();
		
		//do pre-collision-filtering, i.e. elimination of atoms that can not get into touch
		for (int i=0;i<l1;i++) {
			if (bb2.intersect(new Point3d(a1[i].position))) v1.add(a1[i]);
		}
		for (int i=0;i<l2;i++) {
			if (bb1.intersect(new Point3d(a2[i].position))) v2.add(a2[i]);
		}
		
		
		a1 = v1.toArray(new Atom_3D[0]);
		a2 = v2.toArray(new Atom_3D[0]);
		
		l1 = a1.length;
		l2 = a2.length;
		
		
		//do atom distance check
		float dist;
		for (int i=0;i<l1;i++) {
			for (int j=0;j<l2;j++) {
				dist = a1[i].position.distance(a2[j].position);
				// The atoms touch when their distance is at most the sum of their covalent radii
				// plus the minimum distance; radii 0.7 and 0.6 with minimum 0.5 hit at any
				// distance up to 1.8.
				if (dist <= a1[i].radiusCov + a2[j].radiusCov + DataPool.J3DSettings.minatomdistance) return true;
			}
		}
		return false;
	}

	private BoundingBox getExtendedBoundingBox(BoundingBox box) {
		// The box is returned unchanged when the atom check is off or the minimum distance is
		// zero; otherwise a new box is made.
		if (!(DataPool.J3DSettings.atomCollisionCheck && DataPool.J3DSettings.minatomdistance != 0)) return box;
		
		Point3d upper = new Point3d();
		box.getUpper(upper);
		Point3d lower = new Point3d();
		box.getLower(lower);
		BoundingBox bb = new BoundingBox();
		// Half the minimum distance, scaled by 0.01, is added on every side, so 20 widens each
		// face by 0.1.
		float addDist = DataPool.J3DSettings.minatomdistance/2*0.01F;
		bb.setUpper(upper.x + addDist, upper.y + addDist,upper.z + addDist);
		bb.setLower(lower.x - addDist, lower.y - addDist,lower.z - addDist);
		
		return bb;
	}
	
	/**
	 * Holds one mesh triangle in double precision, together with its precomputed box for the
	 * pairwise overlap filter.
	 */
	private class Triangle {
		public Point3d a,b,c;
		public BoundingBox boundingbox;

		public Triangle(Point3f a, Point3f b,Point3f c, Point3d lower, Point3d upper) {
			this.a = new Point3d(a);
			this.b = new Point3d(b);
			this.c = new Point3d(c);
			this.boundingbox = new BoundingBox(lower, upper);
		}
	}
	
}
