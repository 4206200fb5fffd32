package org.lorneren.cm2.io.ppe.toolbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * ConfParser includes a keyword based parser for the configuration file.
 * It's used whenever the values of a configuration block must be fetched from the conf file. 
 */
public class ConfParser
{
	/**
	 * Both readers are opened in the constructor and must be released with freeSpace.
	 */
	private Reader reader;
	private BufferedReader confreader;

/**
* The constructor. Initializes the java.io.BufferedReader around the configuration file ppe.conf in the org.lorneren.cm2.io.ppe.toolbox.PPE_CONSTANTS.IO.SETTINGS_DIR path of the org.lorneren.cm2.io.ppe.toolbox.PPE_CONSTANTS class.
*/
	public ConfParser()
	{
		File conffile;
		try
		{
			//prepares the readers
			conffile = new File( PPE_CONSTANTS.IO.SETTINGS_DIR, "ppe.conf" );
			reader = new FileReader( conffile );
			confreader = new BufferedReader( reader );
		}
		catch( FileNotFoundException e )
		{
			// If ppe.conf is missing, confreader stays null, so the parse methods need the file to
			// have been found.
			System.out.println( ">> FileNotFoundException at ConfParser(): " );
			System.out.println( e );
		}
	}

/**************************************************
*	 Public Methods								  *
**************************************************/

/**
* This method parses the lines in the conf file, which follow the tag name given as parameter, and writes the port configuration values into an ArrayList.
*
* @return	the needed values in an ArrayList&lt;String&gt;, or null if the key is not found or an error occurs.
*/
	public ArrayList<String> parseForPortConfig( String key )
	{
		// Expects blocks of the form "---------->", "KEY:", ..., "&_PORT_CONFIG:", values,
		// "---->". Reading only moves forward, so a second call on the same instance finds only
		// keys after the previous match.
		String templine = null;
		ArrayList<String> list = new ArrayList<String>();
		try
		{
			while( ( templine = confreader.readLine() ) != null )
			{
				// Skips to the next block start. The line right after the marker must be the key
				// line.
				while( !templine.equals( "---------->" ) )
				{
					templine = confreader.readLine();
					if( templine == null )
						return( null );
				}
				templine = confreader.readLine();
				if( templine.equals( key + ":" ) )
				{
					while( !templine.equals( "&_PORT_CONFIG:" ) )
					{
						templine = confreader.readLine();
					}
					// Each line up to "---->" is kept verbatim, with no trimming, so the values
					// must have no stray spaces.
					while( !( templine = confreader.readLine() ).equals( "---->" ) )
					{
						list.add( templine );
					}
					list.trimToSize();
					return( list );
				}
			}
			// This is reached when the end of the file comes before the key is found.
			return( null );
		}
		catch( IOException e )
		{
			System.out.println( ">> IOException at parseForPortConfig(String): " );
			System.out.println( e );
		}
		return( null );
	}

/**
* This method parses the lines in the conf file, which contain the values for the tag name given as parameter, and writes the xml configuration values into an ArrayList.
*
* @return	the needed values in an ArrayList&lt;String&gt;, or null if the key is not found or an error occurs.
*/
	public ArrayList<String> parseForElements( String key )
	{
		// Same layout as parseForPortConfig, but the values follow "&_XML_CONFIG:" and end at
		// "/--------->". Reading also continues from where the previous call stopped.
		String templine = null;
		ArrayList<String> list = new ArrayList<String>();
		try
		{
			while( ( templine = confreader.readLine() ) != null )
			{
				while( !templine.equals( "---------->" ) )
				{
					templine = confreader.readLine();
					if( templine == null )
						return( null );
				}
				templine = confreader.readLine();
				if(templine.equals(key + ":"))
				{
					while( !templine.equals( "&_XML_CONFIG:" ) )
					{
						templine = confreader.readLine();
					}
					while( !( templine = confreader.readLine() ).equals( "/--------->" ) )
					{
						list.add( templine );
					}
					list.trimToSize();
					return( list );
				}
			}
			return( null );
		}
		catch( IOException e )
		{
			System.out.println( ">> IOException at parseForElements(String): " );
			System.out.println( e );
		}
		return( null );
	}

/**
* This method is needed to close all the reader objects of this class.
*/
	public void freeSpace()
	{
		try
		{
			// The outer BufferedReader is closed first, and closing it also closes the wrapped
			// FileReader.
			confreader.close();
			reader.close();
		}
		catch( IOException e )
		{
			System.out.println( ">> IOException at closeAllStreams(): " );
			System.out.println( e );
		}
	}
}
