/*
 * Places lipids at random spots and random Y rotations on each membrane side, and keeps only those
 * that overlap neither other molecules nor the borders. buildAndShowGui shows three controls whose
 * change events reach tries, better and firstStateTries only through stateChanged. fillWithLipids
 * runs the extracellular side first and then the intracellular side. When better is set, each
 * candidate is first nudged by testForBetterPosition, whose shifts come from the seeded MyRandom
 * created at the start of fillWithLipids. stopAlgorithm sets a flag that ends fillWithLipids at
 * the next attempt.
 */
package org.lorneren.cm2.membranepackingalgorithms;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Random;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.membranepackingalgorithm.IllegalOperationException;
import org.lorneren.cm2.membranepackingalgorithm.Lipid;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithmGUI;
import org.lorneren.cm2.membranepackingalgorithm.Molecule;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;

/**
 * This algorithm will set molecules randomly on the membrane, optionally minimizing number or size of holes.
 */
class SimpleAlgorithm
	extends MembranePackingAlgorithm
	implements ChangeListener
	{
	
	/**
	 * Multiplier for the number of random placing attempts.
	 */
	public int tries = 1;
	
	
	/**
	 * Defines if the algorithm will try to minimize holes.
	 */
	private boolean better = true;
	
	
	/**
	 * Placing factor control with range 1 to 10; stateChanged copies its value into tries.
	 */
	public JSlider slider;
	
	/**
	 * Control for the shake count, 0 to 10000; stateChanged copies its value into firstStateTries.
	 */
	public JSlider slider2;
	
	/**
	 * Sets how often the algorithm tries to adjust new lipids to existing.
	 */
	int firstStateTries = 50;
	
	
	/**
	 * Recreated with seed 0 at each fillWithLipids call, so the sequence of shake offsets starts
	 * the same on every run, while the placement positions come from unseeded Random instances.
	 */
	private MyRandom random;
	
	/**
	 * Set by stopAlgorithm and polled once per placing attempt in both loops of fillWithLipids.
	 */
	public boolean breake = false;
	
	/**
	 * Pixel width given to the first slider; the second slider gets twice this.
	 */
	private final int width = 370;
	
	/**
	 * Checkbox bound to better through stateChanged.
	 */
	private JCheckBox chk;
	
	
	
	/**
	 * Stacks three rows vertically, each a label plus a control, with blank labels as spacers, and
	 * returns whatever the pop-up helper returns. Every control registers this object as its
	 * ChangeListener, so moving a slider or ticking the box updates the matching field at once.
	 */
	@Override
	public boolean buildAndShowGui()
		{
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS ) );
		
		
		JPanel panel1 = new JPanel();
		panel1.setLayout( new BoxLayout( panel1, BoxLayout.X_AXIS ) );
		slider = new JSlider( JSlider.HORIZONTAL, 1, 10, 1 );
		slider.setSnapToTicks( true );
		slider.setMajorTickSpacing( 1 );
		slider.setSize( new Dimension( width, 50 ) );
		slider.addChangeListener(this);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		panel1.add( new JLabel( "<html>Choose random<br>placing factor:</html>" ) );
		panel1.add( slider );
		
		JPanel panel2 = new JPanel();
		panel2.setLayout( new BoxLayout( panel2, BoxLayout.X_AXIS ) );
		chk = new JCheckBox();
		chk.addChangeListener(this);
		// Selected after the listener is attached, so the resulting change event passes through
		// stateChanged and sets better to true.
		chk.setSelected(true);		
		panel2.add( new JLabel( "Activate for better placing" ) );
		panel2.add( chk );
		
		JPanel panel3 = new JPanel();
		panel3.setLayout( new BoxLayout( panel3, BoxLayout.X_AXIS ) );
		panel3.add( new JLabel( "<html>Number of<br>better placing<br>attempts:</html>" ) );
		slider2 = new JSlider( JSlider.HORIZONTAL, 0, 10000, 2000 );
		slider2.setSize( new Dimension( width * 2, 50 ) );
		slider2.setSnapToTicks( true );
		// Labels appear every 2000 with minor ticks every 1000; snapping moves the value to the
		// nearest tick when dragging ends.
		slider2.setMajorTickSpacing( 2000 );
		slider2.setMinorTickSpacing( 1000 );
		slider2.setPaintLabels( true );
		slider2.setPaintTicks( true );
		slider2.addChangeListener( this );
		panel3.add( slider2 );
		
		mainPanel.add( panel1 );
		mainPanel.add( new JLabel( " " ) );
		mainPanel.add( panel2 );
		mainPanel.add( new JLabel( " " ) );
		mainPanel.add( panel3 );
		mainPanel.add( new JLabel( " " ) );
		return MembranePackingAlgorithmGUI.popUpGUI( mainPanel, "Simple Algorithms choices", "Make your choices" );
		}
	
	
	
	/**
	 * Makes count × tries attempts per side, where count is the membrane width times its height;
	 * for example a 200 by 100 membrane with tries 3 gives 60000 attempts for each side. A side is
	 * skipped entirely when hasMembraneAny…Lipids returns false.
	 */
	@Override
	public void fillWithLipids()
		{
		random = new MyRandom( 0 );
		int count = getMembraneSize().height * getMembraneSize().width;
		MembraneModel model = DataPool.getMembraneModel();
		
		if ( hasMembraneAnyExtracellularLipids() )
			{
			for ( int i = 0 ; i < count * tries ; i ++ )
				{
				if ( this.breake )
					return;
				
				// Each attempt builds a fresh lipid, and one that fails the overlap test is simply
				// not added, so the number placed is at most the attempt count.
				Lipid lip = createNextExtracellularLipid();
				Random rand = new Random();
				// x and z are whole numbers in [0, width) and [0, height) of the model size; the y
				// coordinate of the created lipid is kept.
				int x = rand.nextInt( model.getSize().width );
				int z = rand.nextInt( model.getSize().height );
				Point3f p = lip.getPosition();
				p.x = x;
				p.z = z;
				lip.setPosition( p );
				lip.rotY( rand.nextInt( 360 ) );
				
				// Side code 0 is passed here and 1 in the intracellular loop.
				if ( this.better == true )
					testForBetterPosition( lip, 0 );
				
				// The border check comes after the shake, because testForBetterPosition tests
				// overlap with molecules but not with the borders.
				if (( !this.intersects( lip )) && ( !intersectsBorders( lip ) ) )
					{
					try
						{
						addExtracellularLipid( lip );
						}
					catch ( IllegalOperationException e )
						{
						// A rejected add is printed, and the loop moves on to the next attempt.
						e.printStackTrace();
						}
					}
				}
			}

		
		if ( hasMembraneAnyIntracellularLipids() )
			{
			for ( int i = 0 ; i < count * tries ; i ++ )
				{
				if ( this.breake )
					return;
				
				Lipid lip = createNextIntracellularLipid();
				Random rand = new Random();
				int x = rand.nextInt( model.getSize().width );
				int z = rand.nextInt( model.getSize().height );
				Point3f p = lip.getPosition();
				p.x = x;
				p.z = z;
				lip.setPosition( p );
				lip.rotY( rand.nextInt( 360 ) );
				
				if ( this.better == true )
					testForBetterPosition( lip, 1 );
				
				if (( !this.intersects( lip )) && (( !intersectsBorders( lip )) ))
					{
					try
						{
						addIntracellularLipid( lip );
						}
					catch ( IllegalOperationException e )
						{
						e.printStackTrace();
						}
					}
				}
			}
		// Reached only when the stop flag stayed unset, since a set flag returns earlier.
		displayInformation("TEST");
		}
	
	
	
	/**
	 * Tries up to firstStateTries random shakes, keeping each only if the summed distance to the two nearest molecules
	 * on the same side shrinks and the lipid does not overlap; otherwise position and rotation are
	 * restored. The same lipid is changed in place and returned. Only firstStateTries 0 skips the
	 * shake.
	 */
	public Lipid testForBetterPosition( Lipid lip, int membraneside )
		{
		// This local counter shadows the tries field; the loop runs at most firstStateTries times.
		int tries = 0;
		while ( tries++ < this.firstStateTries )
			{
			getMoleculesInRadiusOnMySide( lip, 30,membraneside );
			Vector<Molecule> exclude = new Vector<Molecule>();
			Molecule mol1 = getNearestMoleculeOnMySide( lip, membraneside);
			
			if ( mol1 != null )
				{
				// d1 and d2 are recomputed on each pass, so an accepted shake becomes the new
				// baseline a later shake must beat.
				float d1 = distance( lip, mol1, true );
				exclude.add( mol1 );
				Molecule mol2 = getNearestMoleculeExceptOnMySide( lip, exclude, membraneside);
				
				if ( mol2 != null )
					{
					float d2 = distance( lip, mol2, true );
					// Copies of position and rotation are taken before the shake so that a
					// rejected move can be undone.
					Point3f p = new Point3f( lip.getPosition() );
					Matrix3f m = Cm2_Toolkit.copyMatrix( (lip.getRotationMatrix() ) );
					shakeMolecule( lip );
					Molecule test1 = getNearestMoleculeOnMySide( lip, membraneside);
					float testD = distance( lip, test1, true );
					Vector<Molecule> testExclude = new Vector<Molecule>();
					testExclude.add( test1 );
					Molecule test2 = getNearestMoleculeExceptOnMySide( lip, testExclude, membraneside);
					float testD2 = distance( lip, test2, true );
					// Accepts only a strict drop in the summed distance without overlap: for d1 4
					// and d2 6, a shake giving 3 and 6.5 (sum 9.5) stays, while one giving 5 and 5
					// (sum 10) is undone.
					if ( testD + testD2 < d1 + d2 && !this.intersects( lip ) )
						{
						continue;
						}
					else
						{
						lip.setPosition( new Point3f( p ) );
						lip.setRotationMatrix( Cm2_Toolkit.copyMatrix( m ) );
						continue;
						}
					}
				else
					{
					// With only one neighbour, the score is the distance to that neighbour alone.
					Point3f p = new Point3f( lip.getPosition() );
					Matrix3f m = Cm2_Toolkit.copyMatrix( (lip.getRotationMatrix() ) );
					shakeMolecule( lip );
					Molecule test1 = getNearestMoleculeOnMySide( lip, membraneside);
					float testD = distance( lip, test1, true );
					Vector<Molecule> testExclude = new Vector<Molecule>();
					testExclude.add( test1 );
					if ( testD < d1 && !this.intersects( lip ) )
						continue;
					else
						{
						lip.setPosition( new Point3f( p ) );
						lip.setRotationMatrix( Cm2_Toolkit.copyMatrix( m ) );
						continue;
						}

					}
				}
			// Reached only when no neighbour exists on this side, which ends the search on the
			// first pass; both other branches continue the loop.
			return lip;
			}
		return lip;
		}
	
	
	
	/**
	 * Moves x and z each by a signed number of hundredths, from -0.99 to 0.99 (a draw of 37 with a
	 * negative sign gives -0.37), and applies rotY with a non-negative angle below 360.
	 */
	public void shakeMolecule( Molecule mol )
		{
		Point3f p = new Point3f( mol.getPosition() );
		p.x += this.random.getNextInt( 100, false ) / (float)100;
		p.z += this.random.getNextInt( 100, false ) / (float)100;
		mol.setPosition( new Point3f( p ) );
		mol.rotY( this.random.getNextInt( 360, true ) );
		}
	
	
	
	@Override
	public String getFullInformation()
		{
		return "<html> The Lipids will be placed at random. <br> You can activate better positioning to minimize holse</html>";
		}
	
	
	
	@Override
	public String getShortInformation()
		{
		return "Random positioning";
		}
	
	
	
	@Override
	public String getName()
		{
		return "Random Positioning";
		}
	
	
	/**
	 * Dispatches on the event source, so one listener serves all three controls; an unrelated
	 * source changes nothing.
	 */
	@Override
	public void stateChanged( ChangeEvent arg )
		{
		if ( arg.getSource().equals( this.slider ) )
			{
			this.tries = this.slider.getValue();
			}
		if ( arg.getSource().equals( this.slider2 ) )
			{
			this.firstStateTries = this.slider2.getValue();
			}
		if ( arg.getSource().equals( this.chk ) )
			{
			if ( this.chk.isSelected() == true )
				this.better = true;
			else
				this.better = false;
			}
		}
	
	
	
	@Override
	public String getStringRepresentationOfSetupParameters()
		{
		String s = "Random placing factor: " + tries + "\n" + 
		"Better placing: " + this.better + "\n" + 
		"better placing amount: " + this.firstStateTries;
		return s;
		}  
	
	
	
	@Override
	public void stopAlgorithm()
		{
		this.breake = true;
		}
	
	
	/**
	 * Keeps its state only in seed: every call reseeds the shared Random from seed, draws one
	 * value and stores the next long as the new seed. Starting from the same seed therefore always
	 * yields the same sequence.
	 */
	private class MyRandom
		{
		long seed;
		
		Random rand;
		
		public MyRandom( long seed )
			{
			this.seed = seed;
			this.rand = new Random();
			this.rand.setSeed( seed );
			}
		
		
		public int getNextInt( int scale, boolean absval )
			{
			this.rand.setSeed( this.seed );
			int i = this.rand.nextInt( scale );
			this.seed = this.rand.nextLong();
			// The result is negated when absval is false and the new seed is even; for example
			// getNextInt(100, false) drawing 37 with an even next seed returns -37, while a draw
			// of 0 stays 0.
			if ( absval != true && this.seed%2 == 0 )
				i = -i;
			return i;
			}
		
		
		/**
		 * Same reseeding and sign scheme as getNextInt, giving a value in [0, 1) that may be
		 * negated.
		 */
		public float getNextFloat( boolean absval )
			{
			this.rand.setSeed( this.seed );
			float f = this.rand.nextFloat();
			this.seed = this.rand.nextLong();
			if ( absval != true && this.seed%2 == 0 )
				f = -f;
			return f;
			}
		
		
		/**
		 * Same scheme again for a double in [0, 1).
		 */
		public double getNextDouble( boolean absval )
			{
			this.rand.setSeed( this.seed );
			double d = this.rand.nextDouble();
			this.seed = this.rand.nextLong();
			if ( absval != true && this.seed%2 == 0 )
				d = -d;
			return d;
			}
		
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
		return false;
		}
	
	
	
	@Override
	public Component getRuntimeControlPanel()
		{
		return null;
		}
	
	}
