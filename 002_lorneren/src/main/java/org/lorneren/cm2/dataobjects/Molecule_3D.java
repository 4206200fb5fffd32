/*
 * Holds one molecule's PDB metadata, its local atom and triangle coordinates, and a Java3D subtree
 * of branchGroup, then transformgroup, then the surface shape, an info group and any atom, bond or
 * selection-box groups added later. Alignment is kept as a rotation matrix plus a position whose y
 * mirrors yTranslation. Setters clear the cached aligned data, and getters rebuild it through
 * realignTPs. Coarse-graining replaces entries of atoms by Particle objects, while allAtomsSorted
 * keeps every atom and updateAllBonds derives activeConstraints from originalConstraints. Scene
 * edits usually detach branchGroup from its parent, change the children and then re-attach it.
 */
package org.lorneren.cm2.dataobjects;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.lorneren.cm2.coarsegrainsupport.MoleculeProfile;
import org.lorneren.cm2.coarsegrainsupport.Molecule_Profile_IO;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.functionality3d.Atom_Creator_3D;
import org.lorneren.cm2.functionality3d.SelectionBox;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Billboard;
import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.behaviors.mouse.MouseRotate;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector3f;

/** The abstract super class of all molecules (Protein_3D or Lipid_3D).
 *
 */
public abstract class Molecule_3D {

	public Molecule teporaryMolecule = null;

	private String title;
	/**
	 * PDBcode is also the key into DataPool.moleculeSources, so every molecule with the same code
	 * shares one source string.
	 */
	private String PDBcode,date,header,author;

	/**
	 * Interned absolute path, used as the key into DataPool.moleculesPdbFiles; getPDBFile resolves
	 * the File through that map.
	 */
	private String pdbFile;

	/**
	 * In the same units as atom positions; move and realignTPs scale it by 0.01 where scene units
	 * are needed. Its y is kept equal to yTranslation.
	 */
	private Point3f position = new Point3f();

	/**
	 * Stays null until setColor is called; copy checks for this.
	 */
	private Color color;
	/**
	 * Applied to local coordinates before the position is added. The getter returns a copy, while
	 * the setter stores the given reference.
	 */
	private Matrix3f rotationMatrix;
	/**
	 * setPosition(x, z) takes y from here, and setYTranslation writes it back into position.y, so
	 * the two stay equal.
	 */
	private float yTranslation = 0;
	/**
	 * This class only stores, returns and copies the PDBTM values; they start as 0 and a unit
	 * matrix.
	 */
	private float pdbtmTranslation = 0;
	private Matrix3f pdbtmRotation = Cm2_Toolkit.createAUnitMatrix();


	/** The local (pdb) atom coordinates, ignoring additional alignment information (rotation/translation). */
	private Point3f[] trianglePoints;
	
	/** The atomic mass, as determined by the DataPool's AtomValues. Do not add manually, but call getAtomicMass,
	 * which will calculate it, if necessary. */
	private float atomicMass = -1;

	/** The currently selected model index. */
	private int currentModelIndex=-1;

	/** This molecule's aligned triangle points. */
	private Point3f[] alignedTPs=null;

	/**
	 * Copies of the entries of atoms, created in realignTPs and reused while non-null. Code that
	 * replaces the atoms array sets this back to null so the lengths match again.
	 */
	private Atom_3D[] alignedAtoms=null;;

	/**
	 * Box around the aligned atom centres, scaled by 0.01; rebuilt on every realignTPs.
	 */
	private BoundingBox alignedBounds;


	/**
	 * Starts as an empty array, so getChainCount returns 0 before setChainIDs is called.
	 */
	private String[] chainIDs=new String[0];
	private int domainID=0;

	/**
	 * Dirty flag for the cached preview images; set by alignment and geometry changes and cleared
	 * by repaintImages.
	 */
	boolean needToRecalculateImages=true;

	/**
	 * copy reads its three dimensions, so it must be set before a molecule is copied.
	 */
	private Box unrotatedBounds = null;

	/** The current top-level atoms; coarse-grained atoms are replaced by their particles. */
	public Atom_3D[] atoms = null;

	/**
	 * Every atom, including those hidden inside particles. Profile positions, copy and
	 * applyProfile all use indices into this array.
	 */
	public Atom_3D[] allAtomsSorted = null;

	/**
	 * Starts at -1; getAlignedGeometricBounds pads the box by this value times 0.01 when the
	 * collision settings ask for it.
	 */
	public float maxAtomRadius=-1;

	private int modelcount = 0;

	public MouseRotate behavior;

	private int layerID = 0;

	/**
	 * Final child of branchGroup. Its transform comes from move, and it holds the shape, the info
	 * group, atom ball groups, selection boxes and bond groups.
	 */
	private final TransformGroup transformgroup = new TransformGroup();

	/**
	 * Reused by move for each update; setTransform replaces it with the caller's object, which
	 * later move calls then modify.
	 */
	Transform3D t3D = new Transform3D(); 

	/**
	 * Top node that gets attached to a parent. Several methods detach it before changing children
	 * and re-attach it afterwards.
	 */
	private final BranchGroup branchGroup = new BranchGroup();

	private final Shape3D shape = new Shape3D();

	/**
	 * Created lazily by getActiveConstraints and replaced by updateAllBonds. Several methods read
	 * it directly, so it must be non-null by the time they run.
	 */
	private Vector<Constraint_3D> activeConstraints = null;

	/**
	 * Bonds between entries of allAtomsSorted; updateAllBonds maps each one onto the current
	 * top-level atoms and particles.
	 */
	public Constraint_3D[] originalConstraints = null; 

	public Vector<Particle> currentCGParticles = new Vector<Particle>();

	/**
	 * 0 draws the surface shape. Modes 1, 2 and 4 draw atom balls, and modes 3 and 4 attach bond
	 * groups.
	 */
	private int renderMode = 0;

	/**
	 * True means valid. While false, a SelectionBox of mode 1 is attached to transformgroup.
	 */
	private boolean positionisinavalidspace =true;

	/**
	 * While true, a SelectionBox of mode 0 is attached to transformgroup.
	 */
	private boolean isPicked =false;

	private boolean isTransparent = false;

	/**
	 * Cache filled by repaintImages: the large image is 50 by 60 and the small one is the large
	 * scaled to 30 by 30.
	 */
	private Image smallImage,largeImage;

	public Point3f positionAfterReading=null;

	/**
	 * A second set of atoms, read from the second array that readModel returns; it is shown as
	 * balls only through displayOPMAtoms.
	 */
	public Atom_3D[] opmAtoms=new Atom_3D[0];

	private boolean isDisplayingOPMAtoms=false;;

	private boolean useAtomColors=true;;

	public int terCount =0;

	/**
	 * Profile name passed to Molecule_Profile_IO.readProfile by copy and
	 * getOriginalAllAtomConstraintLengths, and set by applyProfile.
	 */
	private String currentProfileName="Default Profile";;

	/**
	 * Emptied and refilled by displayAdditionalInformation with the bond-length labels around one
	 * atom.
	 */
	public final TransformGroup additionalAtomInfoTG = new TransformGroup();

	private float originalHeight;


	/** Calls the <code>Shape3D</code>'s appearance-setup and loads necessary settings from the <code>J3DSettings</code>.
	 */
	public Molecule_3D() {

		// Starts unrotated, so aligned coordinates equal local ones plus the position.
		this.rotationMatrix = Cm2_Toolkit.createAUnitMatrix();

		// Capabilities have to be set before the nodes go live, or later changes to children and
		// transforms would be refused.
		Cm2_Toolkit.setAllCapabilitysForShape3D(this.shape);
		Cm2_Toolkit.setAllCapabilitysForTransformGroup(transformgroup);
		Cm2_Toolkit.setAllCapabilitysForTransformGroup(additionalAtomInfoTG);
		Cm2_Toolkit.setAllCapabilitysForBranchGroup(branchGroup);

		// The molecule is stored as user data so that a picked shape or group leads back to this
		// object.
		this.shape.setUserData(this);
		this.branchGroup.setUserData(this);


		transformgroup.addChild(shape);
		transformgroup.addChild(additionalAtomInfoTG);
		// t3D is still the identity here; move fills it in later.
		transformgroup.setTransform(t3D);

		branchGroup.addChild(transformgroup);

		final Appearance appear = new Appearance();
		final PolygonAttributes pattrib = new PolygonAttributes();
		pattrib.setPolygonMode(DataPool.J3DSettings.polygon_mode);
		// Culling is off so both sides of each triangle render, whatever the winding.
		pattrib.setCullFace(PolygonAttributes.CULL_NONE);
		appear.setPolygonAttributes(pattrib);

		Cm2_Toolkit.setRenderingAttributes(appear);

		final Material mat = new Material();
		mat.setLightingEnable(true);
		appear.setMaterial(mat);

		this.shape.setAppearance(appear);

		// These capabilities allow setColor to change the material and allow colour and
		// transparency changes after the shape is live.
		appear.setCapability(Appearance.ALLOW_MATERIAL_READ);
		appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appear.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		appear.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
		appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
		appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

		// Needed because setRenderMode, updateAtomColors and setTransparent switch the polygon
		// mode while the shape may be live.
		appear.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
		pattrib.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
		mat.setCapability(Material.ALLOW_COMPONENT_READ);

		this.shape.setPickable(true);

		// instanceof already sees the subclass inside this constructor, so proteins and lipids get
		// their own shininess setting.
		if(this instanceof Protein_3D) mat.setShininess(DataPool.J3DSettings.shininess_proteins);
		else mat.setShininess(DataPool.J3DSettings.shininess_lipids);
	}

	/** Creates the list if it is <code>null</code>. */
	public Vector<Constraint_3D> getActiveConstraints() {
		// Later calls return the same list until updateAllBonds swaps it for a new one.
		if(activeConstraints==null) activeConstraints = new Vector<Constraint_3D>();
		return activeConstraints;
	}

	/**
	 * Returns the header.
	 * @return String
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * Sets the header.
	 * @param description The header to set
	 */
	public void setHeader(String description) {
		this.header = description;
	}

	/**
	 * Returns the title.
	 * @return String
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 * @param title The title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Returns the author.
	 * @return String
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Sets the author.
	 * @param author The author to set
	 */
	public void setAuthor(String author) {
		this.author = author;
	}
	/**
	 * Returns the live point, so changing it moves the molecule without clearing the aligned
	 * cache.
	 */
	public Point3f getPosition() {
		if(position==null) return null;
		return position;
	}
	/**
	 * -1 is returned when there is no position.
	 */
	public float getX() {
		if(this.position!=null) return this.position.x;
		return -1;
	}
	public float getY() {
		if(this.position!=null) return this.position.y;
		return -1;
	}
	public float getZ() {
		if(this.position!=null) return this.position.z;
		return -1;
	}
	/**
	 * A new point is built with y taken from yTranslation, and the aligned cache is cleared so the
	 * next read realigns.
	 */
	public void setPosition(float x, float z) {
		this.position = new Point3f(x, this.yTranslation, z);
		alignedTPs=null;
	}
	/**
	 * Puts the rotation and the position scaled by 0.01 into the shared transform; a position of
	 * (250, 0, -100) gives a translation of (2.5, 0, -1). Failures are only printed.
	 */
	public void move() {
		t3D.setRotation(this.getRotationMatrix());
		final Point3f pos = new Point3f(this.getPosition());
		pos.scale(.01f);
		t3D.setTranslation(new Vector3f(pos));
		try {
			transformgroup.setTransform(t3D);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void setTransform(Transform3D t3d) {
		this.t3D = t3d;
		transformgroup.setTransform(t3D);
	}

	/**
	 * Returns the date.
	 * @return String
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Sets the date.
	 * @param date The date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Returns the PDBcode.
	 * @return String
	 */
	public String getPDBcode() {
		return PDBcode;
	}

	/**
	 * Sets the PDBcode.
	 * @param bcode The PDBcode to set
	 */
	public void setPDBcode(String bcode) {
		if(bcode==null) this.PDBcode=null;
		else this.PDBcode = bcode;
	}

	/**
	 * Read from the shared map under the current PDB code.
	 */
	public String getSOURCE() {
		return DataPool.moleculeSources.get(PDBcode);
	}

	/** 
	 * @param source The source to set
	 */
	public void setSOURCE(String source) {
		// Overwrites the entry for every molecule that has the same PDB code.
		DataPool.moleculeSources.put(PDBcode, source);
	}

	/**
	 * Returns the PDB file the molecule was loaded from.
	 * @return File
	 */
	public File getPDBFile() {
		return DataPool.moleculesPdbFiles.get(this.pdbFile);
	}

	/**
	 * Sets the unaligned PDBFile. The file
	 * the molecule was loaded from/will create the Shape3D from.
	 * @param pdbFile The PDBFile to set
	 */
	public void setPDBFile(File pdbFile) {
		// The same interned path is kept here and used as the map key, so getPDBFile finds this
		// File again.
		this.pdbFile = pdbFile.getAbsolutePath().intern();
		DataPool.moleculesPdbFiles.put(pdbFile.getAbsolutePath().intern(), pdbFile);
	}

	/** May be <code>null</code>. */
	public Color getColor() {
		return color;
	}

	/** Also sets the shape's ambient color. */
	public void setColor(Color color) {
		// The colour must be non-null, since its components are read before the material's ambient
		// colour is set.
		this.color = color;
		Color3f c3f = new Color3f(color.getRGBColorComponents(null));
		this.shape.getAppearance().getMaterial().setAmbientColor(c3f);
	}

	/** Returns a copy of the rotation matrix. */
	public Matrix3f getRotationMatrix() {
		return new Matrix3f(this.rotationMatrix);
	}

	/**
	 * Sets the rotationMatrix.
	 * @param rotationMatrix The rotationMatrix to set
	 */
	public void setRotationMatrix(Matrix3f rotationMatrix) {
		// The reference is stored without a copy, and the images and aligned cache are marked
		// stale.
		this.rotationMatrix = rotationMatrix;
		needToRecalculateImages=true;
		alignedTPs=null;
	}

	public float getYTranslation() {
		return yTranslation;
	}

	public float getPDBTMTranslation() {
		return new Float(pdbtmTranslation);
	}

	public Matrix3f getPDBTMRotation() {
		return new Matrix3f(this.pdbtmRotation);
	}


	/** Set the new translation along the y-axis. Also affects the position. */
	public void setYTranslation(float translation) {
		// Also updates position.y so that setPosition(x, z) and the aligned data agree.
		this.yTranslation = translation;
		if(this.position!=null) this.position.y = translation;
		alignedTPs=null;

	}

	public void setPDBTMTranslation(float center) {

		// NaN is ignored, and the previous value is kept.
		if(!Float.isNaN(center)) pdbtmTranslation = center;
	}

	public void setPDBTMRotation(Matrix3f rotation) {
		// null is ignored, and the previous matrix is kept.
		if(rotation!=null) this.pdbtmRotation = rotation;
	}

	/**
	 * Builds a new Protein_3D or Lipid_3D with copied metadata, triangle geometry, atoms,
	 * particles and constraints. cloneAlignment also copies rotation and position, and
	 * resetAtomPositions reloads atom positions from the current profile.
	 */
	public Molecule_3D copy(final boolean cloneAlignment,final boolean resetAtomPositions) {

		final Molecule_3D newone;

		if(this instanceof Protein_3D) newone=new Protein_3D();
		else newone=new Lipid_3D();

		newone.setAuthor(this.getAuthor());
		newone.setHeader(this.getHeader());
		newone.setTitle(this.getTitle());
		newone.setDate(this.getDate());
		newone.setSOURCE(this.getSOURCE());
		newone.setPDBFile(this.getPDBFile());
		newone.setPDBcode(this.getPDBcode());
		newone.setModelSet(this.getModelSet());
		newone.setDomainID(this.getDomainID());
		newone.setLayerID(this.getLayerID());
		newone.setModelcount(this.getModelcount());

		// The chain ID array is shared, not copied.
		newone.chainIDs=this.chainIDs;

		// Computes this molecule's mass first if it has not been computed yet.
		newone.setAtomicMass(this.getAtomicMass());
		newone.maxAtomRadius=this.maxAtomRadius;

		newone.terCount = this.terCount;

		newone.setCurrentProfileName(this.getCurrentProfileName());

		newone.setPDBTMTranslation(getPDBTMTranslation());
		newone.setPDBTMRotation(getPDBTMRotation());

		// Only the box dimensions are carried over, with a null appearance.
		newone.setUnrotatedBounds(new Box(this.unrotatedBounds.getXdimension(),this.unrotatedBounds.getYdimension(),this.unrotatedBounds.getZdimension(),null));

		// The y translation is set before setPosition, because setPosition takes its y from
		// yTranslation.
		if (cloneAlignment) 
			newone.setRotationMatrix(Cm2_Toolkit.copyMatrix(this.getRotationMatrix()));
		if (cloneAlignment) 
			newone.setYTranslation(this.getYTranslation());
		if (cloneAlignment) 
			newone.setPosition(this.getX(),this.getZ());


		// The points are copied one by one so the two molecules do not share local geometry.
		final Point3f[] newpoints = new Point3f[this.getOriginalTrianglePoints().length];
		for(int i=0;i<this.getOriginalTrianglePoints().length;i++) newpoints[i]=new Point3f(this.getOriginalTrianglePoints()[i]);
		newone.setTrianglePoints(newpoints);

		// Normals come from NormalGenerator run over the copied points and are written into the
		// array next to the coordinates.
		final TriangleArray geo = new TriangleArray(newpoints.length,GeometryArray.COORDINATES|GeometryArray.NORMALS|GeometryArray.COLOR_3);
		// Use normalgenerator to ensure normals exist
		final GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(newpoints);
		new NormalGenerator().generateNormals(gi);
		geo.setCoordinates(0, newpoints);
		geo.setNormals(0, gi.getNormals());

		// Allows intersection tests against the copied geometry.
		geo.setCapability(TriangleArray.ALLOW_INTERSECT);
		newone.getShape().setGeometry(geo);
		// A deep clone, so recolouring or changing the polygon mode of the copy leaves this
		// molecule's appearance alone.
		newone.getShape().setAppearance((Appearance) this.shape.getAppearance().cloneNodeComponent(true));

		if (this.getColor()!=null) newone.setColor(this.getColor());

		// indexForPDBWriter is borrowed as a temporary map from each original atom to its index,
		// so copied particles and constraints can find the matching copied atom. v lists the
		// originals, and contains is a linear scan.
		final Vector<Atom_3D> v=new Vector<Atom_3D>();
		newone.allAtomsSorted=new Atom_3D[allAtomsSorted.length];
		for(int i=0;i<this.allAtomsSorted.length;i++) {
			v.addElement(allAtomsSorted[i]);
			allAtomsSorted[i].indexForPDBWriter=i;
			newone.allAtomsSorted[i]=allAtomsSorted[i].copy();
		}

		// A top-level entry that is not in allAtomsSorted is taken to be a Particle. It is rebuilt
		// from the copies of its members, and members not found in allAtomsSorted are left out.
		newone.atoms= new Atom_3D[this.atoms.length];
		for(int i=0;i<this.atoms.length;i++) {
			if(!v.contains(this.atoms[i])) {
				final Vector<Atom_3D> w = new Vector<Atom_3D>();
				final Particle p = (Particle) this.atoms[i];
				for(int j=0;j<p.includedAtoms.size();j++) {
					final Atom_3D a=p.includedAtoms.get(j);
					if(v.contains(a)) w.addElement(newone.allAtomsSorted[a.indexForPDBWriter]);
				}
				final Particle newp = new Particle(w.toArray(new Atom_3D[0]));
				newp.color=p.color;
				newp.radiusCov=p.radiusCov; newp.radiusVDW=p.radiusVDW;
				newp.name=p.name; newp.element=p.element;
				newp.particleIdentifier=p.particleIdentifier;
				newp.color=p.color;
				newp.comparator=p.comparator;
				newone.atoms[i]=newp;
				newone.currentCGParticles.addElement(newp);
			} else newone.atoms[i] = newone.allAtomsSorted[this.atoms[i].indexForPDBWriter];
		}
		// Each constraint is rebuilt between the copies found through the temporary indices, so
		// both ends must be in allAtomsSorted.
		newone.originalConstraints = new Constraint_3D[this.originalConstraints.length];
		for(int i=0;i<this.originalConstraints.length;i++) {
			final Atom_3D a =newone.allAtomsSorted[this.originalConstraints[i].atomA.indexForPDBWriter];
			final Atom_3D b =newone.allAtomsSorted[this.originalConstraints[i].atomB.indexForPDBWriter];
			newone.originalConstraints[i] = new Constraint_3D(a,b);
		}
		// The temporary indices are cleared on the original atoms once all mapping is done.
		for(int i=0;i<this.allAtomsSorted.length;i++) {
			this.allAtomsSorted[i].indexForPDBWriter=null;
		}

		if(resetAtomPositions) {
			try {

				// Without a PDB code, the profile is looked up under the simple name of the PDB
				// file.
				String code = this.getPDBcode();
				if(code==null || code.length()<1)  code = Cm2_Toolkit.getSimpleName(this.getPDBFile());
				final MoleculeProfile prof = Molecule_Profile_IO.readProfile(this,currentProfileName,code);
				// Profile points are assigned directly, without copies. Each copied particle is
				// then moved to the centre of its members' bounds. Any failure is printed, and the
				// copied positions remain.
				for(int i=0;i<prof.positions.length;i++) newone.allAtomsSorted[i].position= prof.positions[i];
				for(int i=0;i<newone.currentCGParticles.size();i++) {
					final Particle p=newone.currentCGParticles.get(i);
					final MyBounds mb = new MyBounds(p.includedAtoms.toArray(new Atom_3D[0]));
					p.setPosition(mb.center);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Builds the copy's scene content for this render mode and then its active bonds from the
		// copied constraints.
		newone.setRenderMode(this.renderMode);
		newone.updateAllBonds();

		newone.opmAtoms = new Atom_3D[this.opmAtoms.length];
		for(int i=0;i<this.opmAtoms.length;i++) {
			newone.opmAtoms[i] = this.opmAtoms[i].copy();
		}

		// Subclass fields: a protein's ID, or a lipid's percent and membrane side.
		if(this instanceof Protein_3D) ((Protein_3D)newone).setID(((Protein_3D)this).getID());
		else {
			((Lipid_3D)newone).setPercent(((Lipid_3D)this).getPercent());
			((Lipid_3D)newone).setMembraneSide(((Lipid_3D)this).getMembraneSide());
		}

		if (cloneAlignment) 
			realignTPs();

		return newone;
	}

	/**
	 * Needs a non-null position, whose text forms the tail of the string.
	 */
	public String toString() {
		String type;
		if(this instanceof Protein_3D) type="PROTEIN ";
		else type = "LIPID ";
		String s = type+getPDBcode()+" ; ";
		s=s+this.getPosition().toString();

		return s;
	}

	
	/**
	 * The array is stored as given; getOriginalTrianglePoints returns the same reference.
	 */
	public void setTrianglePoints(Point3f[] points) {
		this.trianglePoints = points;
	}
	public Point3f[] getOriginalTrianglePoints() {
		return this.trianglePoints;
	}

	public void setOriginalHeight(float height) {
		this.originalHeight = height;		
	}
	public float getOriginalHeight() {
		return this.originalHeight;
	}
	
	
	/**
	 * Returns the aligned (rotated and moved) triangle points; no copy is made.
	 * @return Point3f[]
	 */
	public Point3f[] getAlignedTrianglePoints() {
		// The returned array is the cache itself, which later alignment changes replace.
		if(alignedTPs==null) realignTPs();
		return this.alignedTPs;
	}

	/** Returns the aligned copies of the atoms, in the same order as <code>atoms</code>. */
	public Atom_3D[] getAlignedAtoms() {
		if(alignedTPs==null || alignedAtoms==null) realignTPs();
		return this.alignedAtoms;
	}

	/**
	 * Works on a clone so the padding never reaches the cache. For example, with a maxAtomRadius
	 * of 1.8 each face moves out by 0.018 when atomCollisionCheck is on and atomDistanceAbsolute
	 * is off.
	 */
	public BoundingBox getAlignedGeometricBounds() {
		if(alignedTPs==null) realignTPs();
		final BoundingBox bb = (BoundingBox) this.alignedBounds.clone();
		final Point3d upper=new Point3d();
		bb.getUpper(upper);
		final Point3d lower=new Point3d();
		bb.getLower(lower);
		float maxRad = 0;
		if (DataPool.J3DSettings.atomCollisionCheck && !DataPool.J3DSettings.atomDistanceAbsolute) maxRad = maxAtomRadius * 0.01f;
		bb.setUpper(upper.x+maxRad,upper.y+maxRad,upper.z+maxRad);
		bb.setLower(lower.x-maxRad,lower.y-maxRad,lower.z-maxRad);
		return bb;
	}

	/** 
	 * @param scaledToAngstrom Whether the returned bounds should be scaled by 100 back to Angstrom
	 * @return Point3f
	 */
	public Point3f getUpper(boolean scaledToAngstrom) {
		// For example, an upper x of 0.35 in scene units becomes 35 when scaledToAngstrom is true.
		final Point3d p = new Point3d();
		getAlignedGeometricBounds().getUpper(p);
		if(scaledToAngstrom) {
			final Point3f f = new Point3f(p);
			f.scale(100f);
			return f;
		}
		return new Point3f(p);
	}
	/**
	 * Returns the lower.<br>
	 * @param scaledToAngstrom Whether the returned bounds should be scaled by 100 back to Angstrom
	 * @return Point3f
	 */
	public Point3f getLower(boolean scaledToAngstrom) {
		final Point3d p = new Point3d();
		getAlignedGeometricBounds().getLower(p);
		if(scaledToAngstrom) {
			final Point3f f = new Point3f(p);
			f.scale(100f);
			return f;
		}
		return new Point3f(p);
	}

	/**
	 * Calculates aligned points, and local bounds.
	 */
	private void realignTPs()
	{
		// Triangle points are rotated and then shifted by the position scaled by 0.01, so they are
		// held in scene units. Atoms are rotated and shifted by the unscaled position, so they
		// stay in the position's units. With no rotation and a position of (200, 0, 50), an atom
		// at (100, 0, 0) ends at (300, 0, 50) and a triangle point at (1, 0, 0) ends at (3, 0,
		// 0.5).
		Point3f position = new Point3f(getPosition());
		position.scale(.01f);
		final int length=trianglePoints.length;
		this.alignedTPs = new Point3f[length];
		for(int i=0;i<length;i++)
		{
			alignedTPs[i] = Cm2_Toolkit.transformToNewPoint(getRotationMatrix(),new Point3f(trianglePoints[i]));
		}

		// The copies are made only when the cache is empty; afterwards only their positions are
		// rewritten from atoms, index by index.
		if(alignedAtoms==null) {
			alignedAtoms=new Atom_3D[atoms.length];
			for(int i=0;i<atoms.length;i++) alignedAtoms[i] = atoms[i].copy();
		}

		final int length2=alignedAtoms.length;
		for(int i=0;i<length2;i++)
		{
			alignedAtoms[i].position = Cm2_Toolkit.transformToNewPoint(getRotationMatrix(),new Point3f(atoms[i].position));
		}

		for(int i=0;i<length;i++)
		{
			alignedTPs[i] = new Point3f(alignedTPs[i].x+position.x, alignedTPs[i].y+position.y, alignedTPs[i].z+position.z);
		}

		position = getPosition();
		// Starts from plus and minus 1000000, so with no atoms the box keeps a lower corner of
		// 10000 and an upper corner of -10000 after scaling.
		float maxx=-1000000,maxy=-1000000,maxz=-1000000, minx=1000000,miny=1000000,minz=1000000;
		for(int i=0;i<length2;i++)
		{
			alignedAtoms[i].position = new Point3f(alignedAtoms[i].position.x+position.x,alignedAtoms[i].position.y+position.y,alignedAtoms[i].position.z+position.z);
			minx=Math.min(minx,alignedAtoms[i].position.x);
			miny=Math.min(miny,alignedAtoms[i].position.y);
			minz=Math.min(minz,alignedAtoms[i].position.z);
			maxx=Math.max(maxx,alignedAtoms[i].position.x);
			maxy=Math.max(maxy,alignedAtoms[i].position.y);
			maxz=Math.max(maxz,alignedAtoms[i].position.z);
		}
		// Bounds come from atom centres, scaled by 0.01 into the same units as the aligned
		// triangle points.
		minx*=.01f;miny*=.01f;minz*=.01f;maxx*=.01f;maxy*=.01f;maxz*=.01f;

		alignedBounds = new BoundingBox(new Point3d(minx,miny,minz),new Point3d(maxx,maxy,maxz));
		this.needToRecalculateImages=true;
	}
	/** Returns the number of current (top-level) atoms. */
	public int getAtomCount() {
		// Counts top-level entries, so a particle counts once however many atoms it holds.
		return atoms.length;
	}
	/**
	 * @return the currentModelset
	 */
	public int getModelSet() {
		return currentModelIndex;
	}
	/**
	 * @param model the currentModelset to set
	 */
	public void setModelSet(int model) {
		currentModelIndex = model;
	}	

	/**
	 * Calculates aligned points, and local bounds.
	 */
	public void recalculatePoints() {
		realignTPs();
	}

	public int getChainCount() {
		return chainIDs.length;
	}

	public void setChainIDs(Set<String> name) {
		// The IDs keep the set's iteration order.
		chainIDs = name.toArray(new String[0]);
	}
	public String[] getChainIDs() {
		return chainIDs;
	}

	/**
	 * Returns a zero-length array if there are no atoms.
	 * @return Atom_3D[]
	 */
	public Atom_3D[] getAtoms(final boolean aligned, final boolean copy) {
		// An aligned request returns the cached aligned array unless copy is set, and a copy
		// request clones each entry with Atom_3D.copy.
		if(atoms==null) return new Atom_3D[0];
		Atom_3D[] ret;
		if(aligned) {
			if(alignedTPs==null) realignTPs();
			ret = alignedAtoms;
		} else 
			ret=atoms;

		if(copy) {
			final Atom_3D[] newatoms = new Atom_3D[ret.length];
			for(int i=0;i<ret.length;i++) {
				newatoms[i] = ret[i].copy();
			}
			ret=newatoms;
		}

		return ret;
	}

	public void setDomainID(int id) {
		this.domainID = id;
	}
	public int getDomainID() {
		return this.domainID;
	}

	/** Returns the molecule's mass (if needed, calculates it using the AtomValues). */
	public float getAtomicMass() {
		// Any negative value means not yet computed, so a stored 0 is kept as a valid mass.
		if(this.atomicMass<0) this.atomicMass= DataPool.AtomValues.calculateAtomicMass(this);
		return this.atomicMass;
	}	

	/**
	 * Sets the atomicMass.
	 * @param atomicMass The atomicMass to set
	 */
	public void setAtomicMass(float atomicMass) {
		this.atomicMass = atomicMass;
	}

	public void setMouseBehavior(MouseRotate behavior) {
		this.behavior = behavior;
	}

	public MouseRotate getMouseBehavior() {
		return this.behavior;
	}

	public TransformGroup getTransformGroup() {
		return this.transformgroup;
	}

	/** Whether the other molecule is of the same kind (protein or lipid) and has the same PDB code. */
	public boolean equalsType(final Molecule_3D other) {
		// Both molecules must be of the same subclass, and this molecule's PDB code must be
		// non-null for equals to be called.
		if(
				!((this instanceof Protein_3D
						&& other instanceof Protein_3D)
						|| (this instanceof Lipid_3D
								&& other instanceof Lipid_3D))
		) return false;

		if (!getPDBcode().equals(other.getPDBcode())) return false;

		return true;
	}

	/**
	 * Takes the largest distance in the x-z plane from the position to an aligned atom that is
	 * shifted by its covalent radius on both x and z, then scales it by 0.01. With the position at
	 * the origin, an atom at x=3, z=4 with radius 1 gives sqrt(41), about 6.40, so the result is
	 * about 0.064.
	 */
	public float calculateRadius() {
		final Atom_3D[] points = getAlignedAtoms();
		float max=0;
		final Vector2f orig = new Vector2f(this.position.x,this.position.z);
		for(int i=0;i<points.length;i++) {
			final Vector2f v = new Vector2f(points[i].position.x+points[i].radiusCov,points[i].position.z+points[i].radiusCov);
			v.sub(orig);
			max=(float) Math.max(max, Math.abs(v.length()));
		}
		return max*.01f;
	}

	/** @param renderMode If not null, will affect the set mode. 
	 */
	@SuppressWarnings("deprecation")
	public void setRenderMode(final Integer renderMode) {
		// null keeps the current mode and forces a rebuild, while the same mode passed again
		// returns at once.
		if(renderMode!=null&&renderMode==this.renderMode) return;
		if(renderMode!=null)
			this.renderMode = renderMode;

		// The subtree is detached so its children can be changed off the live graph; a failure
		// shows a dialog and the rebuild carries on.
		final Group parent= (Group) branchGroup.getParent();   
		if(parent!=null){ 


			try {
				parent.removeChild(branchGroup);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, "An error occurred: \n" +e.getMessage()+"\nPlease re-open the alignment mode." ,"Error",JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}

		}
		// In performance mode the atom groups are left in place; otherwise they are removed and
		// forgotten so they can be rebuilt.
		if(!DataPool.J3DSettings.enableAtomPerformanceMode) {
			for(int i=0;i<this.atoms.length;i++) {
				if(this.atoms[i].branchGroup!=null) transformgroup.removeChild(this.atoms[i].branchGroup);
				this.atoms[i].branchGroup=null;
			}
		}
		// Removes each child BranchGroup whose first child is a Shape3D, and each Link, clearing
		// earlier per-atom drawing.
		final Iterator<?> en = transformgroup.getAllChildren();
		while(en.hasNext()) {
			Object o = en.next();


			if(o instanceof BranchGroup && 
					((BranchGroup) o).getChild(0) instanceof Shape3D
			) {
				transformgroup.removeChild((BranchGroup) o);
			} else if(o instanceof Link) {
				transformgroup.removeChild((Link) o);
			}
		}

		// Mode 0 shows the surface with the configured polygon mode. Other modes turn the surface
		// into points and let Atom_Creator_3D build the atoms.
		if(this.renderMode==0) {
			shape.getAppearance().getPolygonAttributes().setPolygonMode(DataPool.J3DSettings.polygon_mode);
		} else {

			shape.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_POINT);
			Atom_Creator_3D.setUpMolecule(this,this.renderMode);

			if(!DataPool.J3DSettings.enableAtomPerformanceMode) {
				for(int i=0;i<this.atoms.length;i++) {
					if(atoms[i].branchGroup!=null) transformgroup.addChild(atoms[i].branchGroup);
				}
			}
		}
		// Re-attached only if it had a parent before.
		if(parent!=null) parent.addChild(branchGroup);
	}

	@SuppressWarnings("deprecation")
	public void updateAtomColors() {
		// Works like setRenderMode but always rebuilds the atom groups, whatever the performance
		// setting, and then refreshes every active constraint, which requires activeConstraints to
		// be non-null.
		final Group parent= (Group) branchGroup.getParent();   
		if(parent!=null) parent.removeChild(branchGroup);
		for(int i=0;i<this.atoms.length;i++) {
			if(this.atoms[i].branchGroup!=null) transformgroup.removeChild(this.atoms[i].branchGroup);
			this.atoms[i].branchGroup=null;
		}
		final Iterator<?> en = transformgroup.getAllChildren();
		while(en.hasNext()) {
			Object o = en.next();

			if(o instanceof BranchGroup && 
					((BranchGroup) o).getChild(0) instanceof Shape3D
			) {
				transformgroup.removeChild((BranchGroup) o);
			}
		}

		if(this.renderMode==0) {
			shape.getAppearance().getPolygonAttributes().setPolygonMode(DataPool.J3DSettings.polygon_mode);
		} else {
			shape.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_POINT);
			Atom_Creator_3D.setUpMolecule(this,this.renderMode);
			for(int i=0;i<this.atoms.length;i++) {
				if(this.atoms[i].branchGroup!=null) transformgroup.addChild(this.atoms[i].branchGroup);
			}

		}
		if(parent!=null) parent.addChild(branchGroup);
		for(int i=0;i<activeConstraints.size();i++)	activeConstraints.get(i).update();

	}

	public int getLayerID() {
		return this.layerID;
	}

	public void setLayerID(int id) {
		layerID=id;
	}

	/**
	 * Recentres every atom and particle on the centre of their bounds and rebuilds the shape with
	 * PdbReader_3D.shapeIt. If updatePositionFactor is set, it moves the position by the rotated
	 * centre so atoms keep their world place. With no rotation, a centre of (10, 0, 0) and a
	 * position of (100, 0, 0), the new position is (110, 0, 0), and an atom once at (10, 0, 0) now
	 * sits at local 0, still at world 110.
	 */
	public void updateGeometry(boolean updatePositionFactor) {
		this.needToRecalculateImages=true;
		final Matrix3f oldm = Cm2_Toolkit.copyMatrix(this.getRotationMatrix());
		final MyBounds mybounds = new MyBounds(this.allAtomsSorted);
		Point3f pointToUpdatePositionFactor = new Point3f();
		pointToUpdatePositionFactor.sub(mybounds.center);
		for(int i=0;i<this.allAtomsSorted.length;i++) {
			final Atom_3D a = this.allAtomsSorted[i];
			a.position.sub(mybounds.center);
		}
		// Particles are not in allAtomsSorted, so they are shifted on their own.
		for(int i=0;i<currentCGParticles.size();i++) {
			final Particle p = currentCGParticles.get(i);
			p.position.sub(mybounds.center);
		}
		new PdbReader_3D().shapeIt(this);
		if(updatePositionFactor) {
			final Point3f newPos = new Point3f(this.getPosition());
			pointToUpdatePositionFactor = Cm2_Toolkit.transformToNewPoint(oldm, pointToUpdatePositionFactor);
			newPos.sub(pointToUpdatePositionFactor);
			this.setPosition(newPos);
		}
		// Switching the flag off and on again rebuilds the picking box for the new geometry.
		if(isPicked) {
			setPicked(false);
			setPicked(true);
		}
		// The same off-and-on trick rebuilds the invalid-position box.
		if(!isPositionInAValidSpace()) {
			setPositionIsInAValidSpace(true);
			setPositionIsInAValidSpace(false);
		}
		// Re-applies the saved rotation, which also clears the aligned cache and marks the images
		// stale.
		setRotationMatrix(oldm);
		// The transform is updated only while the group is live.
		if(transformgroup.isLive()) move();

		updateVisualAtomPositionsOnly();

	}

	public void updateGeometry() {
		updateGeometry(true);
	}

	public void updateVisualAtomPositionsOnly() {
		// In the ball modes, each child of an atom's group is a TransformGroup that is moved to
		// the atom position scaled by 0.01. Active and original constraints are refreshed in every
		// mode, so activeConstraints must be non-null.
		if(this.renderMode==1||this.renderMode==4||this.renderMode==2) {
			for(int i=0;i<atoms.length;i++) {
				if(atoms[i].branchGroup!=null) {
					for(int j=0;j<atoms[i].branchGroup.numChildren();j++) {
						final TransformGroup tg = (TransformGroup) atoms[i].branchGroup.getChild(j);
						final Transform3D t3d = new Transform3D();
						final Vector3f v = new Vector3f(atoms[i].position);
						v.scale(.01f);
						t3d.setTranslation(v);
						tg.setTransform(t3d);
					}
				}
			}

		}

		for(int i=0;i<activeConstraints.size();i++) activeConstraints.get(i).update();
		for(int i=0;i<originalConstraints.length;i++) originalConstraints[i].update();

	}

	public int getRenderMode() {
		return renderMode;
	}

	/**
	 * No-op when unchanged. Otherwise it removes any mode-0 SelectionBox and adds a new one only
	 * when picking turns on.
	 */
	public void setPicked(final boolean b) {
		if(b==isPicked) return;
		this.isPicked=b;
		final Iterator<?> en = transformgroup.getAllChildren();
		while(en.hasNext()) {
			final Object o = en.next();
			if(o instanceof BranchGroup) {
				if(((BranchGroup) o).getUserData() instanceof SelectionBox ) {
					// mode 0: picking box
					if(((SelectionBox)((BranchGroup) o).getUserData()).mode==0) {
						transformgroup.removeChild((BranchGroup) o);
					}
				}
			}
		}

		if(b) {
			final SelectionBox box = new SelectionBox(this,0);
			transformgroup.addChild(box.getBranchGroup());
		}
	}


	/** Removes the invalid-position SelectionBox and, if the position is not valid, adds a new one.
	 * @param proteinRedAndTransparent Whether the position is valid. */
	public void setPositionIsInAValidSpace(boolean proteinRedAndTransparent)
	{
		// The parameter means validity: true removes the mode-1 box, and false adds a fresh one.
		// Repeating the current value does nothing.
		if(proteinRedAndTransparent==positionisinavalidspace) return;;
		this.positionisinavalidspace=proteinRedAndTransparent;

		final Iterator<?> en = transformgroup.getAllChildren();{
			while(en.hasNext())
			{
				final Object o = en.next();
				if(o instanceof BranchGroup)
				{
					if(((BranchGroup) o).getUserData() instanceof SelectionBox)
					{
						// mode 1: invalid-position box
						if(((SelectionBox)((BranchGroup) o).getUserData()).mode==1)
						{
							transformgroup.removeChild((BranchGroup) o);
						}
					}
				}
			}
		}
		if(!proteinRedAndTransparent)
		{
			final SelectionBox box = new SelectionBox(this,1);
			transformgroup.addChild(box.getBranchGroup());
		}
	}

	/** Use <code>isPositionInAValidSpace()</code>. */
	@Deprecated
	public boolean isPositionisinavalidspace() {
		return positionisinavalidspace;
	}

	public boolean isPositionInAValidSpace() {
		return positionisinavalidspace;
	}

	public boolean isPicked() {
		return isPicked;
	}

	public void setPickable(boolean pickable)
	{
		this.shape.setPickable(pickable);
	}

	public void setTransparent(boolean b) {
		// A transparent molecule is made unpickable, and an opaque one pickable.
		setTransparent(b,!b);
	}

	public void setTransparent(final boolean transparent, final boolean pickable)
	{
		isTransparent=transparent;
		setPickable(pickable);
		// The flag and pickability are stored in every mode, but the polygon mode is touched only
		// in mode 0, since the other modes already draw the surface as points.
		if(renderMode!=0) return;
		if(this.isTransparent) 
		{
			shape.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_POINT);
		}

		else 
		{
			shape.getAppearance().getPolygonAttributes().setPolygonMode(DataPool.J3DSettings.polygon_mode);
		}

	}

	/**
	 * Turns an aligned position back into local coordinates by subtracting the position and
	 * applying the inverse rotation. With no rotation and a position of (100, 0, 0), a target of
	 * (105, 2, 0) stores (5, 2, 0). atomIndex indexes the top-level atoms, and only constraints
	 * that touch this atom are refreshed.
	 */
	public void applyAtomPosition(int atomIndex, Point3f newPosition) {

		final Atom_3D atom=atoms[atomIndex];

		final Point3f newPositionCP = new Point3f(newPosition);
		newPositionCP.sub(this.getPosition());
		final Matrix3f revMatrix = Cm2_Toolkit.copyMatrix(this.getRotationMatrix());
		revMatrix.invert();
		final Point3f newPoint = Cm2_Toolkit.transformToNewPoint(revMatrix, newPositionCP);

		atom.setPosition(newPoint);

		for(int i=0;i<activeConstraints.size();i++)	{
			final Constraint_3D con=activeConstraints.get(i);
			if(atom==con.atomA||atom==con.atomB) activeConstraints.get(i).update();
		}
		alignedTPs=null;
		needToRecalculateImages=true;

	}

	/**
	 * x and z are set first, then y through setYTranslation; both calls clear the aligned cache.
	 */
	public void setPosition(final Point3f p) {
		setPosition(p.x,p.z);
		setYTranslation(p.y);
	}

	public Shape3D getShape() {
		return shape;
	}

	public BranchGroup getBranchGroup() {
		return branchGroup;
	}

	/**
	 * @return whether the molecule is set to be transparent
	 */
	public boolean isTransparent() {
		return isTransparent;
	}

	public boolean isUsingAtomColors() {
		return useAtomColors;
	}

	public void setUseAtomColors(boolean useAtomColors) {
		this.useAtomColors = useAtomColors;
	}

	public Box getUnrotatedBounds() {
		return unrotatedBounds;
	}

	public void setUnrotatedBounds(Box unrotatedBounds) {
		this.unrotatedBounds = unrotatedBounds;
	}

	public int getModelcount() {
		return modelcount;
	}

	public void setModelcount(int modelcount) {
		this.modelcount = modelcount;
	}

	/**
	 * Reads one model from the raw PDB data and copies its positions into atoms and opmAtoms by
	 * index. Both counts must match the current arrays, otherwise the error is printed and nothing
	 * changes. Lines that fail to parse are skipped before the counts are compared. After a
	 * successful read the geometry is recentred and the model index is recorded.
	 */
	public void changeAndApplyModel(final int newModel, boolean updatePositionFactor) {

		final PdbReader_3D reader = new PdbReader_3D();
		try {
			final String in[][] = reader.readModel(DataPool.getRawPdbData(this.getPDBFile().getAbsolutePath()),newModel);

			final Vector<Atom_3D> normal = new Vector<Atom_3D>();
			final Vector<Atom_3D> opm = new Vector<Atom_3D>();

			// unparsable lines are skipped
			for(int i=0;i<in[0].length;i++)
				try {normal.addElement(new Atom_3D(in[0][i]));} catch (Exception e) {}
			for(int i=0;i<in[1].length;i++)	try {opm.addElement(new Atom_3D(in[1][i]));} catch (Exception e) {}
			if (normal.size()!=this.getAtomCount()) throw new Exception("Orig= " + getAtomCount() + " Lines " + normal.size());
			if (opm.size()!=this.opmAtoms.length) throw new Exception("OrigOPM= " + getAtomCount() +" OPMLines " + opm.size());

			for(int i=0;i<normal.size();i++) this.atoms[i].position=normal.get(i).position;
			for(int i=0;i<opm.size();i++) this.opmAtoms[i].position=opm.get(i).position;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		updateGeometry(updatePositionFactor);
		this.setModelSet(newModel);
	}

	public void changeAndApplyModel(final int newModel) {
		changeAndApplyModel(newModel,true);
	}

	public Image getImageSmall() {
		// Rebuilt when the geometry is flagged stale or nothing is cached yet.
		if(needToRecalculateImages || smallImage==null) {
			repaintImages();
		}
		return smallImage;
	}

	public Image getImageLarge() {
		if(needToRecalculateImages || largeImage==null) repaintImages();
		return largeImage;
	}

	private void repaintImages() {
		largeImage = Cm2_Toolkit.Membrane_Image2D_Generator.createImage(this,50, 60);
		// The small image is scaled from the large one, so both show the same rendering.
		smallImage= largeImage.getScaledInstance(30, 30, Image.SCALE_FAST);
		needToRecalculateImages=false;
	}


	/**
	 * Builds fresh copies on each call, rotated and then shifted by the unscaled position, the
	 * same way as the aligned atoms.
	 */
	public Atom_3D[] getAlignedOPMAtoms() {
		final Atom_3D[] ret = new Atom_3D[opmAtoms.length];
		for(int i=0;i<ret.length;i++) {
			final Atom_3D a = opmAtoms[i].copy();
			a.position = Cm2_Toolkit.transformToNewPoint(this.getRotationMatrix(), a.position);
			a.position.add(this.getPosition());
			ret[i] = a;
		}
		return ret;
	}

	/**
	 * Returns without changes when there are no OPM atoms or the state is unchanged. Groups are
	 * added only when they have no parent, because a Java3D node cannot have two parents.
	 */
	synchronized public void displayOPMAtoms(boolean b) {
		if(opmAtoms.length<1) return;
		if(b==isDisplayingOPMAtoms) return;
		this.isDisplayingOPMAtoms=b;

		final Group parent = (Group) branchGroup.getParent();
		if(parent!=null) parent.removeChild(branchGroup);

		if(!b) {
			for(int i=0;i<opmAtoms.length;i++) {
				if(opmAtoms[i].branchGroup!=null) transformgroup.removeChild(opmAtoms[i].branchGroup);
				opmAtoms[i].branchGroup=null;
			}
		}
		else {
			Atom_Creator_3D.addBalls(this, this.opmAtoms,false, null,0,true);
			for(int i=0;i<opmAtoms.length;i++) {
				if(opmAtoms[i].branchGroup!=null) if(opmAtoms[i].branchGroup.getParent()==null) transformgroup.addChild(opmAtoms[i].branchGroup);
			}
		}
		if(parent!=null) parent.addChild(branchGroup);
	}

	/**
	 * Replaces the particle's members in atoms by the particle itself, placed where its first
	 * member stood, and renumbers comparator to the new indices. Atoms [A, B, C, D] with particle
	 * {B, D} become [A, P, C] with comparators 0, 1 and 2.
	 */
	@SuppressWarnings("deprecation")
	public void coarseGrain(final Particle newParticle) {
		Collections.sort(newParticle.includedAtoms);
		final Vector<Atom_3D> newAtoms = new Vector<Atom_3D>();
		for(int i=0;i<atoms.length;i++) {
			if(!newParticle.includes(atoms[i])) newAtoms.addElement(atoms[i]);
			else if(!newAtoms.contains(newParticle)) {
				newAtoms.addElement(newParticle);
			}
		}
		for(int i=0;i<newAtoms.size();i++) newAtoms.get(i).comparator=i;
		currentCGParticles.addElement(newParticle);

		// In the ball modes, a ball group is built for any entry that lacks one, and every such
		// group is then attached.
		for(int i=0;i<newAtoms.size();i++) {
			if(newAtoms.get(i).branchGroup==null) {
				if(this.renderMode==1||this.renderMode==2) {
					Atom_Creator_3D.addBalls(this, new Atom_3D[]{newAtoms.get(i)}, true, null,this.renderMode==2?1:0,false);
				} else if(this.renderMode==4 ) {
					Atom_Creator_3D.addBalls(this, new Atom_3D[]{newAtoms.get(i)}, false, null,0,false);
				}

				transformgroup.addChild(newAtoms.get(i).branchGroup);
			}
		}
		// Groups of atoms that are no longer top-level are detached and forgotten.
		for(int j=0;j<atoms.length;j++) {
			if(!newAtoms.contains(atoms[j]))
				if(atoms[j].branchGroup!=null) {
					transformgroup.removeChild(atoms[j].branchGroup);
					atoms[j].branchGroup=null;
				}
		}

		// The new array invalidates the aligned copies, so both caches are cleared after the bonds
		// are rebuilt.
		atoms = newAtoms.toArray(new Atom_3D[0]);
		updateAllBonds();
		alignedTPs=null;
		alignedAtoms=null;
		needToRecalculateImages=true;
	}

	/**
	 * Puts the particle's members back in its place, in includedAtoms order, so [A, P, C] with P =
	 * {B, D} becomes [A, B, D, C]. The particle leaves currentCGParticles, its group is detached,
	 * and bonds and constraints are refreshed.
	 */
	@SuppressWarnings("deprecation")
	public void restoreFromCoarseGrain(final Particle oldParticle) {

		final Vector<Atom_3D> newAtoms = new Vector<Atom_3D>();
		for(int i=0;i<atoms.length;i++) {
			if(atoms[i]==oldParticle) 
				for(int j=0;j<oldParticle.includedAtoms.size();j++) newAtoms.addElement(oldParticle.includedAtoms.get(j));
			else newAtoms.addElement(atoms[i]);
		}
		for(int i=0;i<newAtoms.size();i++) newAtoms.get(i).comparator=i;
		currentCGParticles.removeElement(oldParticle);

		for(int i=0;i<newAtoms.size();i++) {
			if(newAtoms.get(i).branchGroup==null) {
				if(this.renderMode==1||this.renderMode==2) {
					Atom_Creator_3D.addBalls(this, new Atom_3D[]{newAtoms.get(i)}, true, null,this.renderMode==2?1:0,false);
				} else if(this.renderMode==4 ) {
					Atom_Creator_3D.addBalls(this, new Atom_3D[]{newAtoms.get(i)}, false, null,0,false);
				}

				transformgroup.addChild(newAtoms.get(i).branchGroup);
			}
		}
		for(int j=0;j<atoms.length;j++) {
			if(!newAtoms.contains(atoms[j]))
				if(atoms[j].branchGroup!=null) {
					transformgroup.removeChild(atoms[j].branchGroup);
					atoms[j].branchGroup=null;
				}
		}

		atoms = newAtoms.toArray(new Atom_3D[0]);
		updateAllBonds();

		for(int i=0;i<activeConstraints.size();i++) activeConstraints.get(i).update();
		alignedTPs=null;
		alignedAtoms=null;
		needToRecalculateImages=true;
	}

	/**
	 * Returns the first particle that includes the atom, or null; the search is linear over
	 * currentCGParticles.
	 */
	public Particle getHostParticle(final Atom_3D atom) {
		for(int i=0;i<this.currentCGParticles.size();i++) {
			final Particle p = this.currentCGParticles.get(i);
			if(p.includes(atom)) return p;
		}
		return null;
	}

	/** Rebuilds the active constraints between the current atoms and particles. */
	@SuppressWarnings("deprecation")
	public void updateAllBonds() {
		// Clears every neighbour list and maps each original bond onto the top level. A bond
		// between two top-level atoms is kept. A bond inside one particle is dropped. Other bonds
		// become new constraints to the host particle or particles, and each original bond yields
		// its own constraint.
		final Vector<Object> v = Cm2_Toolkit.fromArrayToVector(atoms);
		final Vector<Constraint_3D> newC = new Vector<Constraint_3D>();

		for(int i=0;i<this.atoms.length;i++) {
			this.atoms[i].currentNeighbors.clear();
			if(atoms[i] instanceof Particle) {
				final Particle p = (Particle) atoms[i];
				for(int j=0;j<p.includedAtoms.size();j++) {
					p.includedAtoms.get(j).currentNeighbors.clear();
				}
			}
		}

		for(int i=0;i<this.originalConstraints.length;i++) {
			final Atom_3D a = this.originalConstraints[i].atomA;
			final Atom_3D b = this.originalConstraints[i].atomB;
			final boolean isFreeA = v.contains(a);
			final boolean isFreeB = v.contains(b);
			if( isFreeA && isFreeB) {
				newC.addElement(originalConstraints[i]);
				a.currentNeighbors.addElement(b);
				b.currentNeighbors.addElement(a);
			} else if(!isFreeA && !isFreeB) {
				final Particle p = getHostParticle(a);final Particle pp = getHostParticle(b);
				if(p!=pp) {
					newC.addElement(new Constraint_3D(p,pp));
					p.currentNeighbors.addElement(pp); pp.currentNeighbors.addElement(p);
				}
			}
			else if(isFreeA) {
				final Particle p = getHostParticle(b) ;
				newC.addElement(new Constraint_3D(a,p));
				a.currentNeighbors.addElement(p); p.currentNeighbors.addElement(a);
			}
			else {
				final Particle p = getHostParticle(a) ;
				newC.addElement(new Constraint_3D(b,p));
				b.currentNeighbors.addElement(p); p.currentNeighbors.addElement(b);
			}
		}

		for(int i=0;i<this.atoms.length;i++) {
		}


		// Only modes 3 and 4 show bonds. Old groups that are still wanted stay attached, the rest
		// are detached, and new ones are attached if they have no parent. This step needs
		// activeConstraints to be non-null.
		if ((this.renderMode == 4|| this.renderMode == 3)){
			for(int i=0;i<activeConstraints.size();i++) {
				Constraint_3D c = activeConstraints.get(i);
				if(newC.contains(c)) {
					if(c.getBranchGroup().getParent()==null) transformgroup.addChild(c.getBranchGroup());
				} else {
					if(c.getBranchGroup().getParent()!=null) transformgroup.removeChild(c.getBranchGroup());	
				}
			}
			for(int i=0;i<newC.size();i++) {
				Constraint_3D c = newC.get(i);
				if(c.getBranchGroup().getParent()==null) transformgroup.addChild(c.getBranchGroup());	
			}

		}
		activeConstraints=newC;
	}

	public void sortAtoms() {
		// Uses the natural ordering of Atom_3D.
		Arrays.sort(this.atoms);
	}

	public String getCurrentProfileName() {
		return currentProfileName;
	}

	public void setCurrentProfileName(String currentProfileName) {
		this.currentProfileName = currentProfileName;
	}

	/** Restores all atoms and coarse-grains them as specified by the given profile. */
	public void applyProfile(final MoleculeProfile profile) {
		// Resets to every atom with no particles, bonds or their groups, copies the profile
		// positions into allAtomsSorted and rebuilds the bonds. It then coarse-grains each profile
		// particle from its member indices. Profile indices must lie within allAtomsSorted, and
		// activeConstraints must be non-null.
		final Group parent = (Group) branchGroup.getParent();
		if(parent!=null) parent.removeChild(branchGroup);
		this.atoms = new Atom_3D[allAtomsSorted.length];
		for(int i=0;i<allAtomsSorted.length;i++) this.atoms[i] = allAtomsSorted[i];
		for(int i=0;i<activeConstraints.size();i++) {
			final Constraint_3D c = activeConstraints.get(i);
			if(c.getBranchGroup()!=null) transformgroup.removeChild(c.getBranchGroup());
		}
		activeConstraints.clear();
		
		for(int i=0;i<this.currentCGParticles.size();i++) {
			final Particle p = this.currentCGParticles.get(i);
			if(p.branchGroup!=null) transformgroup.removeChild(p.branchGroup);
		}
		this.currentCGParticles.clear();
		setCurrentProfileName(profile.name);
		for(int i=0;i<profile.positions.length;i++) this.allAtomsSorted[i].position=new Point3f(profile.positions[i]);
		updateAllBonds();

		for(int i=0;i<profile.particleIDs.length;i++) {
			final Integer[] indices = profile.particleMemberIndices[i];
			final Atom_3D[] members = new Atom_3D[indices.length];
			for(int j=0;j<indices.length;j++) members[j] = this.allAtomsSorted[indices[j]];
			final Particle newP = new Particle(members);
			newP.name=profile.particleAtomNames[i]; newP.element=profile.particleElementNames[i]; newP.particleIdentifier=profile.particleIDs[i];
			newP.color=profile.colors[i];
			coarseGrain(newP);
		}

		// Builds balls for any top-level entry still without a group and attaches them.
		if (this.renderMode == 1|| this.renderMode == 4 || this.renderMode == 2) {
			final Vector<Atom_3D> newAtoms=new Vector<Atom_3D>(); 
			for(int i=0;i<atoms.length;i++) {
				if(atoms[i].branchGroup==null) newAtoms.addElement(atoms[i]); 
			}
			if(this.renderMode == 4 ) Atom_Creator_3D.addBalls(this, newAtoms.toArray(new Atom_3D[0]),false,null,0,false);
			else Atom_Creator_3D.addBalls(this, newAtoms.toArray(new Atom_3D[0]),true,null,this.getRenderMode()==2?1:0,false);

			for(int i=0;i<newAtoms.size();i++) {
				transformgroup.addChild(newAtoms.get(i).branchGroup);
			}
		}

		this.alignedTPs=null;
		this.alignedAtoms=null;
		this.needToRecalculateImages=true;

		if(parent!=null) parent.addChild(branchGroup);
	}
	
	/**
	 * Labels each active bond that touches the cursor atom with its length cut to two decimals
	 * plus an A, so 1.53217 gives 1.53A. A value such as 1.5 makes substring throw and is kept as
	 * is. A null atom only clears the labels.
	 */
	public void displayAdditionalInformation(final Atom_3D atCursor,final float camDist) {
		additionalAtomInfoTG.removeAllChildren();
		if(atCursor==null) return;
		for(int i=0;i<activeConstraints.size();i++) {
			final Constraint_3D c = activeConstraints.get(i);
			if(atCursor==c.atomA||atCursor==c.atomB) {
				final BranchGroup newBranch = new BranchGroup();
				newBranch.setCapability(BranchGroup.ALLOW_DETACH);

				newBranch.setPickable(false);
				String cL = c.currentLength+"";
				if(cL.contains(".")) try {
					cL= cL.substring(0,cL.indexOf(".")+3);
				} catch (Exception e) {
					//not supposed to happen
				}
				final String text = cL+"A";
				// The text is black on the bright appearance and white otherwise.
				final Color3f fg = new Color3f((DataPool.J3DSettings.bright_appearance?Color.black:Color.white).getRGBColorComponents(null));

				final Text2D textX = new Text2D( text, new Color3f(fg), "Arial", 25, Font.PLAIN );
				
				final TransformGroup objScale = new TransformGroup(); //Modify the scale of the object
				final TransformGroup objTrans = new TransformGroup();
				final TransformGroup billTrans = new TransformGroup();
				billTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				billTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				

				newBranch.addChild(objTrans);

				final Transform3D t3d = new Transform3D();

				objScale.addChild(billTrans); billTrans.addChild(textX);
				// The large scheduling sphere keeps the billboard active wherever the view is.
				BoundingSphere bounds = new BoundingSphere( new Point3d(), 100000 );

				final Billboard bill = new Billboard(billTrans);
				
				bill.setSchedulingBounds(bounds);
				bill.setAlignmentMode(Billboard.ROTATE_ABOUT_POINT);
				objTrans.addChild(bill);

				// Rotate about the bond center
				bill.setRotationPoint(c.centerPoint);

				
				t3d.setTranslation(new Vector3f(c.centerPoint));
				// Below a camera distance of 0.2 the scale is fixed at 0.025; at a distance of 1
				// it is 0.025 + 1/20 = 0.075.
				if(camDist<.2f) t3d.setScale(.025f);
				else t3d.setScale(.025f+ camDist/20);
				objScale.setTransform(t3d);


				newBranch.addChild( objScale);

				additionalAtomInfoTG.addChild( newBranch);

			}
		}
	}

	/** Returns the lengths of the original constraints according to the current profile,
	 * or null if the profile cannot be read or some other error was encountered. */
	@Deprecated
	public float[] getOriginalAllAtomConstraintLenghts() {
		return getOriginalAllAtomConstraintLengths();
	}
	/**
	 * Measures each original bond between the profile positions of its two atoms, found by their
	 * index in allAtomsSorted. An atom not found there gives an index of -1, which throws, and any
	 * exception makes the result null.
	 */
	public float[] getOriginalAllAtomConstraintLengths() {
		MoleculeProfile profile=null;	
		try {
			String  code = this.getPDBcode();
			if(code==null || code.length()<1) code = Cm2_Toolkit.getSimpleName(this.getPDBFile());
			profile= Molecule_Profile_IO.readProfile(this,this.getCurrentProfileName(),code);
			final Constraint_3D[] constr = this.originalConstraints;
			final Vector<Object> v = Cm2_Toolkit.fromArrayToVector(this.allAtomsSorted);
			final float[] ret = new float[constr.length];
			for(int i=0;i<constr.length;i++) {
				final Atom_3D a = constr[i].atomA;
				final Atom_3D b = constr[i].atomB;
				final int indexA=v.indexOf(a);
				final int indexB=v.indexOf(b);
				final Point3f posA =profile.positions[indexA];
				final Point3f posB =profile.positions[indexB];
				ret[i] = posA.distance(posB);
			}

			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	/** Randomly rotates (and, after many failed tries, moves) the members of the coarse-grained particles,
	 * keeping only changes that lower the deviation of the constraint lengths from the current profile. */
	public void rotateCoarseGrainMembers() {
		// Stops when there are no particles or no ideal lengths. The score is the summed absolute
		// difference between current and ideal bond lengths.
		if(this.currentCGParticles.isEmpty()) return;
		final Vector<Particle> toTreat= new Vector<Particle>();
		for(int i=0;i<currentCGParticles.size();i++) toTreat.addElement(currentCGParticles.get(i));
		
		float[] ideals =getOriginalAllAtomConstraintLengths();
		if(ideals==null || ideals.length==0) return;
		float currentDiff=0;
		for(int i=0;i<originalConstraints.length;i++) {
			float newDistance=originalConstraints[i].atomA.position.distance(originalConstraints[i].atomB.position);
			float diff= Math.abs(ideals[i]-newDistance);
			currentDiff+= diff;
		}
		final Random r = new Random();
		final Point3f[] backup = new Point3f[allAtomsSorted.length];
		for(int i=0;i<backup.length;i++) {
			backup[i] = allAtomsSorted[i].getPosition();
		}
		int deadCount=0;
		while(true) {
			Collections.shuffle(toTreat);
			// Picks between 1 and all particles, for example 1 to 3 when there are three.
			int stop= r.nextInt(toTreat.size());
			stop++;
			final Point3f[] backUpParticles = new Point3f[stop];
			for(int a=0;a<stop;a++) {
				Particle p = toTreat.get(a);
				// The particle position is saved before the size check, so the backups line up
				// with toTreat indices 0 to stop-1 even for skipped particles.
				backUpParticles[a]=p.getPosition(); 

				if(p.includedAtoms.size() <2) continue;
				Atom_3D[] included = p.includedAtoms.toArray(new Atom_3D[0]);
				Matrix3f matrix=Cm2_Toolkit.createAUnitMatrix();
				// Members are moved to the particle centre, rotated about the X, Y and Z axes by
				// random signed amounts with a magnitude below 2, and then moved back.
				for(int i=0;i<included.length;i++) included[i].position.sub(p.position);
				float rX = r.nextInt(2) + r.nextFloat();
				rX *=(r.nextBoolean()?-1:1);
				Cm2_Toolkit.rotate_X_Axis_Matrix(matrix,rX);
				float rY = r.nextInt(2) + r.nextFloat();
				rY *=(r.nextBoolean()?-1:1);
				Cm2_Toolkit.rotate_Y_Axis_Matrix(matrix,rY);
				float rZ = r.nextInt(2) + r.nextFloat();
				rZ *=(r.nextBoolean()?-1:1);
				Cm2_Toolkit.rotate_Z_Axis_Matrix(matrix,rZ);
				for(int i=0;i<included.length;i++) included[i].position=Cm2_Toolkit.transformToNewPoint(matrix, included[i].position);
				for(int i=0;i<included.length;i++) included[i].position.add(p.position);
				
				// After more than 50 rejections in a row, members and particle are also shifted by
				// a random amount between -1 and 1 on each axis.
				if(deadCount>50) {
					final float mX=r.nextFloat()*(r.nextBoolean()?-1:1);

					final float mY=r.nextFloat()*(r.nextBoolean()?-1:1);
					final float mZ=r.nextFloat()*(r.nextBoolean()?-1:1);
					final Point3f trans = new Point3f(mX,mY,mZ);
					for(int i=0;i<included.length;i++) {
						included[i].position.add(trans);
					}
					p.position.add(trans);
				}
			}
			float newDiff=0;
			boolean accept=true;
			for(int i=0;i<originalConstraints.length;i++) {


				float newDistance=originalConstraints[i].atomA.position.distance(originalConstraints[i].atomB.position);
				float diff= Math.abs(ideals[i]-newDistance);
				newDiff+= diff;

				// All terms are non-negative, so the loop can stop as soon as the running sum
				// reaches the current score.
				if(newDiff>=currentDiff) {
					accept=false; break;
				}
			}

			// An accepted move becomes the new backup and resets the rejection count. A rejected
			// move restores every atom and each chosen particle's position.
			if(accept) {
				for(int i=0;i<backup.length;i++) backup[i] = allAtomsSorted[i].getPosition();
				deadCount=0;
				currentDiff=newDiff;
			} else {
				for(int i=0;i<backup.length;i++) allAtomsSorted[i].position = new Point3f(backup[i]);
				deadCount++;
				for(int i=0;i<backUpParticles.length;i++) toTreat.get(i).position = new Point3f(backUpParticles[i]);

			}
			// The search ends after 501 rejections in a row.
			if(deadCount>500) break;
		}
	}

}
