/*
 * Packs lipids in horizontal rows, left to right, on the extracellular side and then on the
 * intracellular side. For each side, setFirstRow lays a row flush against the west and north
 * borders. createRow then lays a row at a given z, slides each lipid west until it touches its row
 * neighbour or the west border, and finally drops each row lipid toward smaller z until it touches
 * other lipids or a protein. testLipsNew holds the kept lipids of the last row, and fillWithLipids
 * reads the z of its first element to choose the next row height. All rotations come from
 * getRandomNumber with modus, which at its value 3 gives 0 degrees.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Random;
import java.util.Vector;

import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.jogamp.vecmath.Point3f;

/**
 * Membrane Packing Algorithm which adds always lines of molecules.
 */
public class Tetris
	extends MembranePackingAlgorithm
	{
	
	/**
	 * Rotation mode passed to getRandomNumber: 0 gives any angle, 1 multiples of 45, 2 multiples
	 * of 90, 3 no rotation.
	 */
	int modus = 3;
	
	/**
	 * Step length for every sliding loop in setFirstRow and createRow; a loop capped at 1000 steps
	 * moves a lipid about 900 units at most.
	 */
	float cor = 0.9f;
	
	/**
	 * Lipids of the current row: setFirstRow fills it, createRow rebuilds it, and fillWithLipids
	 * reads it to get the next row's z.
	 */
	Vector<Molecule> testLipsNew = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld2 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld3 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld4 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld5 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld6 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld7 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld8 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld9 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld10 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld11 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld12 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld13 = new Vector<Molecule>();
	
	Vector<Molecule> testLipsOld14 = new Vector<Molecule>();
	
	
	public Tetris()
		{
		
		}
	
	
	
	@Override
	public boolean buildAndShowGui()
		{
		return true;
		}
	
	
	
	/**
	 * The next z is the truncated z of the row's first kept lipid plus 15 on the extracellular
	 * side, or plus 10 on the intracellular side, or the previous z plus the same step when the
	 * row kept nothing. For example a first lipid settled at z 31.6 gives 31 + 15 = 46. Rows stop
	 * once z reaches the membrane height.
	 */
	@Override
	public void fillWithLipids()
		{
		Dimension dim = getMembraneSize();
		
		int height;
		
		setFirstRow( 0 );
		height = 20;
		while ( height < dim.height )
			{
			createRow( height, 0 );
			height = testLipsNew.isEmpty() ? height + 15 : (int) testLipsNew.firstElement().getPosition().z + 15;
			}
		
		setFirstRow( 1 );
		height = 20;
		while ( height < dim.height )
			{
			createRow( height, 1 );
			height = testLipsNew.isEmpty() ? height + 10 : (int) testLipsNew.firstElement().getPosition().z + 10;
			}
		}
	
	
	
	/**
	 * Places the first row along the north edge. A lipid is put at (r, y, r) for its radius r and
	 * pushed flush against the west and north borders. Each following lipid starts just east of
	 * the previous one and is slid west and north until it touches, and the row ends when a
	 * candidate reaches the east border. mode 0 selects extracellular lipids; any other value
	 * selects intracellular ones.
	 */
	public void setFirstRow( int mode )
		{
		int d;
		Lipid newLip;
		// add first lipid
		if ( mode == 0 )
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		newLip.setPosition( new Point3f( newLip.getMaxRadius_XZ(), newLip.getYTranslation(),
										 newLip.getMaxRadius_XZ() ) );
		newLip.rotY( getRandomNumber( modus ) );
		// A lipid clear of the west border steps west by cor until it touches and then steps back
		// once, ending within cor of the border; otherwise it steps east until clear. Each
		// direction stops after about 1000 steps.
		if ( !intersectsBorderWest( newLip ) )
			{
			d = 0;
			while ( true )
				{
				Point3f p = new Point3f( newLip.getPosition() );
				p.setX( p.x - cor );
				newLip.setPosition( new Point3f( p ) );
				if ( this.intersectsBorderWest( newLip ) )
					{
					Point3f pp = new Point3f( newLip.getPosition() );
					pp.setX( pp.x + cor );
					newLip.setPosition( new Point3f( pp ) );
					break;
					}
				d++;
				if ( d > 1000 ) break;
				}
			}
		else
			{
			d = 0;
			while ( true )
				{
				Point3f p = new Point3f( newLip.getPosition() );
				p.setX( p.x + cor );
				newLip.setPosition( new Point3f( p ) );
				if ( !this.intersectsBorderWest( newLip ) ) break;
				d++;
				if ( d > 1000 ) break;
				}
			}
		// Same flush procedure against the north border, along z.
		if ( !intersectsBorderNorth( newLip ) )
			{
			d = 0;
			while ( true )
				{
				Point3f p = new Point3f( newLip.getPosition() );
				p.setZ( p.z - cor );
				newLip.setPosition( new Point3f( p ) );
				if ( this.intersectsBorderNorth( newLip ) )
					{
					Point3f pp = new Point3f( newLip.getPosition() );
					pp.setZ( pp.z + cor );
					newLip.setPosition( new Point3f( pp ) );
					break;
					}
				d++;
				if ( d > 1000 ) break;
				}
			}
		else
			{
			d = 0;
			while ( true )
				{
				Point3f p = new Point3f( newLip.getPosition() );
				p.setZ( p.z + cor );
				newLip.setPosition( new Point3f( p ) );
				if ( !this.intersectsBorderNorth( newLip ) ) break;
				d++;
				if ( d > 1000 ) break;
				}
			}
		// Only this first lipid gets an overlap check before being added; it becomes the first
		// entry of testLipsNew.
		if ( !intersects( newLip ) )
			{
			if ( mode == 0 )
				{
				try
					{
					addExtracellularLipid( newLip );
					testLipsNew.add( newLip );
					}
				catch ( IllegalOperationException e )
					{
					e.printStackTrace();
					}
				}
			else
				{
				try
					{
					addIntracellularLipid( newLip );
					testLipsNew.add( newLip );
					}
				catch ( IllegalOperationException e )
					{
					e.printStackTrace();
					}
				}
			}
		Lipid o;
		// The lipid looked up by type is given the placed lipid's position and rotation, and then
		// serves as the reference o for where the next lipid starts.
		if ( mode == 0 )
			o = getExtracellularLipidByPDBCode( newLip.getType() );
		else
			o = getIntracellularLipidByPDBCode( newLip.getType() );
		
		o.setPosition( new Point3f( newLip.getPosition() ) );
		o.setRotationMatrix( copyMatrix( newLip.getRotationMatrix() ) );
		
		// new lip
		if ( mode == 0 )
			newLip = createNextExtracellularLipid();
		else
			newLip = createNextIntracellularLipid();
		
		Point3f oP = new Point3f( o.getPosition() );
		// The second lipid starts at x equal to the sum of both radii, so it just touches o if o
		// still sits at x equal to its own radius; for radii 4 and 3 it starts at x 7.
		oP.setX( newLip.getMaxRadius_XZ() + o.getMaxRadius_XZ() );
		oP.setY( newLip.getYTranslation() );
		oP.setZ( newLip.getMaxRadius_XZ() );
		newLip.setPosition( new Point3f( oP ) );
		newLip.rotY( getRandomNumber( modus ) );
		while ( true )
			{
			// The loop ends only when a candidate reaches the east border, and that candidate is
			// not added.
			if ( intersectsBorderEast( newLip ) ) break;
			// An overlapping candidate steps east until clear; a clear one steps west until it
			// overlaps and then moves back one step, leaving a gap of less than cor.
			if ( intersectsMoleculeWithMolecules( newLip, testLipsNew ) )
				{
				d = 0;
				while ( true )
					{
					if ( !this.intersectsMoleculeWithMolecules( newLip, testLipsNew ) ) break;
					d++;
					if ( d > 1000 ) break;
					Point3f p = new Point3f( newLip.getPosition() );
					p.setX( p.x + cor );
					newLip.setPosition( new Point3f( p ) );
					}
				}
			else
				{
				d = 0;
				while ( true )
					{
					d++;
					if ( d > 1000 ) break;
					if ( this.intersectsMoleculeWithMolecules( newLip, testLipsNew ) )
						{
						Point3f pp = new Point3f( newLip.getPosition() );
						pp.setX( pp.x + cor );
						newLip.setPosition( new Point3f( pp ) );
						break;
						}
					Point3f p = new Point3f( newLip.getPosition() );
					p.setX( p.x - cor );
					newLip.setPosition( new Point3f( p ) );
					}
				}
			// The same two-way adjustment is then made against the north border, along z.
			if ( intersectsBorderNorth( newLip ) )
				{
				d = 0;
				while ( true )
					{
					if ( this.intersectsBorderNorth( newLip ) == false ) break;
					d++;
					if ( d > 1000 ) break;
					Point3f p = new Point3f( newLip.getPosition() );
					p.setZ( p.z + cor );
					newLip.setPosition( new Point3f( p ) );
					}
				}
			else
				{
				d = 0;
				while ( true )
					{
					d++;
					if ( d > 1000 ) break;
					Point3f p = new Point3f( newLip.getPosition() );
					p.setZ( p.z - cor );
					newLip.setPosition( new Point3f( p ) );
					if ( this.intersectsBorderNorth( newLip ) )
						{
						Point3f pp = new Point3f( newLip.getPosition() );
						pp.setZ( pp.z + cor );
						newLip.setPosition( new Point3f( pp ) );
						break;
						}
					}
				}
			// Unlike the first lipid, these lipids are added without a final overlap test.
			if ( mode == 0 )
				{
				try
					{
					addExtracellularLipid( newLip );
					testLipsNew.add( newLip );
					}
				catch ( IllegalOperationException e )
					{
					e.printStackTrace();
					}
				}
			else
				{
				try
					{
					addIntracellularLipid( newLip );
					testLipsNew.add( newLip );
					}
				catch ( IllegalOperationException e )
					{
					e.printStackTrace();
					}
				}
			
			if ( mode == 0 )
				o = getExtracellularLipidByPDBCode( newLip.getType() );
			else
				o = getIntracellularLipidByPDBCode( newLip.getType() );
			o.setPosition( new Point3f( newLip.getPosition() ) );
			o.setRotationMatrix( copyMatrix( newLip.getRotationMatrix() ) );
			if ( mode == 0 )
				newLip = createNextExtracellularLipid();
			else
				newLip = createNextIntracellularLipid();
			Point3f oPP = new Point3f( o.getPosition() );
			// The next candidate starts at the reference x plus its own radius, keeping o's y and
			// z.
			oPP.setX( newLip.getMaxRadius_XZ() + o.getPosition().x );
			newLip.setPosition( new Point3f( oPP ) );
			newLip.rotY( getRandomNumber( modus ) );
			}
		}
	
	
	
	/**
	 * Builds one row at z = height. The first lipid is pushed flush with the west border; each
	 * following lipid starts touching the previous one and slides west until it touches the row or
	 * the west border; the row ends at the east border. Afterwards every added lipid is dropped
	 * toward smaller z. On return testLipsNew holds the lipids that were kept, in placement order.
	 */
	public void createRow( int height, int mode )
		{
		// Cleared first, so the caller afterwards sees only this row's kept lipids.
		testLipsNew.clear();
		
		// Holds every lipid added in this row, including ones later removed in the drop phase.
		Vector<Molecule> testMols = new Vector<Molecule>();
		Lipid l;
		if ( mode == 0 )
			l = createNextExtracellularLipid();
		else
			l = createNextIntracellularLipid();
		l.rotY( getRandomNumber( modus ) );
		
		l.setPosition( new Point3f( l.getMaxRadius_XZ(), l.getYTranslation(), height ) );
		
		// Same flush idea as in setFirstRow: step east until clear of the west border, or step
		// west until touching and then back one step.
		if ( intersectsBorderWest( l ) )
			{
			while ( intersectsBorderWest( l ) )
				{
				Point3f p = new Point3f( l.getPosition() );
				p.setX( p.x + cor );
				l.setPosition( new Point3f( p ) );
				}
			}
		else
			{
			while ( !intersectsBorderWest( l ) )
				{
				Point3f p = new Point3f( l.getPosition() );
				p.setX( p.x - cor );
				l.setPosition( new Point3f( p ) );
				}
			Point3f p = new Point3f( l.getPosition() );
			p.setX( p.x + cor );
			l.setPosition( new Point3f( p ) );
			}
		try
			{
			if ( mode == 0 )
				{
				addExtracellularLipid( l );
				}
			else
				{
				addIntracellularLipid( l );
				}
			testMols.add( l );
			}
		catch ( IllegalOperationException e )
			{
			e.printStackTrace();
			}
		// The next start x is the previous x plus the previous radius plus the new radius, so the
		// bounding circles just touch; with x 5 and radii 3 and 4 it starts at 12.
		Point3f p = new Point3f( l.getPosition() );
		p.setX( p.x + l.getMaxRadius_XZ() );
		if ( mode == 0 )
			l = createNextExtracellularLipid();
		else
			l = createNextIntracellularLipid();
		p.setX( p.x + l.getMaxRadius_XZ() );
		l.setPosition( p );
		l.rotY( getRandomNumber( modus ) );
		while ( true )
			{
			int r;
			if ( intersectsBorderEast( l ) ) break;
			// An overlapping candidate moves east until clear; otherwise it slides west until it
			// meets a row lipid or the west border and steps back once. Both moves stop after
			// about 1000 steps.
			if ( intersectsMoleculeWithMolecules( l, testMols ) )
				{
				r = 0;
				while ( true )
					{
					if ( !this.intersectsMoleculeWithMolecules( l, testMols ) ) break;
					Point3f pp = new Point3f( l.getPosition() );
					pp.setX( pp.x + cor );
					l.setPosition( new Point3f( pp ) );
					r++;
					if ( r > 1000 ) break;
					}
				}
			else
				{
				r = 0;
				while ( true )
					{
					if ( this.intersectsMoleculeWithMolecules( l, testMols ) )
						{
						Point3f pp = new Point3f( l.getPosition() );
						pp.setX( pp.x + cor );
						l.setPosition( new Point3f( pp ) );
						break;
						}
					if ( this.intersectsBorderWest( l ) )
						{
						Point3f pp = new Point3f( l.getPosition() );
						pp.setX( pp.x + cor );
						l.setPosition( new Point3f( pp ) );
						break;
						}
					Point3f pp = new Point3f( l.getPosition() );
					pp.setX( pp.x - cor );
					l.setPosition( new Point3f( pp ) );
					r++;
					if ( r > 1000 ) break;
					}
				}
			// Added only if clear of the row; a rejected candidate still sets where the next one
			// starts.
			if ( this.intersectsMoleculeWithMolecules( l, testMols ) == false )
				{
				try
					{
					if ( mode == 0 )
						{
						addExtracellularLipid( l );
						}
					else
						{
						addIntracellularLipid( l );
						}
					testMols.add( l );
					}
				catch ( IllegalOperationException e )
					{
					e.printStackTrace();
					}
				}
			Point3f o = new Point3f( l.getPosition() );
			o.setX( o.x + l.getMaxRadius_XZ() );
			if ( mode == 0 )
				l = createNextExtracellularLipid();
			else
				l = createNextIntracellularLipid();
			o.setX( o.x + l.getMaxRadius_XZ() );
			l.setPosition( new Point3f( o ) );
			l.rotY( getRandomNumber( modus ) );
			}
		// down
		for ( int i = 0 ; i < testMols.size() ; i++ )
			{
			// Drop phase: each row lipid moves toward smaller z in steps of 0.1 until it overlaps
			// a non-row lipid within radius 500 or touches a protein, then moves back one step.
			Lipid v = (Lipid) testMols.get( i );
			// Row lipids are left out of the collision set so that neighbours in the same row
			// cannot stop the drop.
			Vector<Molecule> collLipids = getLipidsInRadiusExcept( v, 500, testMols );
			
			while ( !intersectsMoleculeWithMolecules( v, collLipids ) )
				{
				if ( intersectsWithProteins( v ) ) break;
				Point3f pp = new Point3f( v.getPosition() );
				pp.setZ( pp.z - (float) 0.1 );
				v.setPosition( pp );
				}
			Point3f pp = new Point3f( v.getPosition() );
			pp.setZ( pp.z + (float) 0.1 );
			v.setPosition( pp );
			// A lipid still touching a protein after the step back is removed from the membrane,
			// and only the others enter testLipsNew. Both branches of the mode test remove it the
			// same way.
			if ( intersectsWithProteins( v ) )
				{
				if ( mode == 0 )
					removeLipidsFromMembrane( new Lipid[] { v } );
				else if ( mode == 1 )
					removeLipidsFromMembrane( new Lipid[] { v } );
				}
			else
				testLipsNew.add( v );
			}
		
		}
	
	
	
	/**
	 * Returns an angle in degrees: mode 0 gives any whole angle from 0 to 359, mode 1 one of eight
	 * multiples of 45, mode 2 one of four multiples of 90, and mode 3 or any other value gives 0.
	 * A draw of 0 in modes 1 and 2 keeps the initial 0, so mode 2 drawing 3 gives 270 and drawing
	 * 0 gives 0.
	 */
	public int getRandomNumber( int mode )
		{
		Random rand = new Random();
		int r2;
		int r3;
		int r;
		r = 0;
		if ( mode == 0 ) r = rand.nextInt( 360 );
		else if ( mode == 1 )
			{
			r2 = rand.nextInt( 8 );
			if ( r2 == 1 ) r = 45;
			else if ( r2 == 2 ) r = 90;
			else if ( r2 == 3 ) r = 135;
			else if ( r2 == 4 ) r = 180;
			else if ( r2 == 5 ) r = 225;
			else if ( r2 == 6 ) r = 270;
			else if ( r2 == 7 ) r = 315;
			}
		else if ( mode == 2 )
			{
			r3 = rand.nextInt( 4 );
			if ( r3 == 1 ) r = 90;
			else if ( r3 == 2 ) r = 180;
			else if ( r3 == 3 ) r = 270;
			}
		else if ( mode == 3 ) r = 0;
		return r;
		}
	
	
	
	@Override
	public String getFullInformation()
		{
		return "Adds line by line\n" + "Author: Alex Doe\n" + "Version: 0.91 (Chris Roe: adjustment to new version)\n\n"
				+ "note: this algorithm was only a test,\nso it may not run very fine";
		
		}
	
	
	
	@Override
	public String getName()
		{
		return "Flow Line Algorithm";
		}
	
	
	
	@Override
	public String getShortInformation()
		{
		return "Adds line by line (Version 0.91)";
		}
	
	
	
	/**
	 * Returns null, and buildAndShowGui likewise shows nothing and returns true.
	 */
	@Override
	public String getStringRepresentationOfSetupParameters()
		{
		return null;
		}
	
	
	
	@Override
	public void stopAlgorithm()
		{
		
		}
	
	
	
	@Override
	public boolean supportsAbsoluteValues()
		{
		return false;
		}
	
	
	
	@Override
	public boolean supportsMicrodomains()
		{
		return false;
		}
	
	
	
	@Override
	public boolean overrideExistingLipids()
		{
		return true;
		}
	
	
	
	@Override
	public Component getRuntimeControlPanel()
		{
		return null;
		}
	
	}
