package org.lorneren.cm2.io.ppe.network.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.lorneren.cm2.io.ppe.toolbox.ConfParser;
import org.lorneren.cm2.io.ppe.toolbox.PPE_CONSTANTS;
import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * HTTP connection to the PDB-TM database.
 */
public class PdbTMConnection
	extends Connection
{
	/**************************************************
	*	 Constructors							      *
	**************************************************/

/**
* The standard constructor. Gets the configuration information about the connection by parsing the ppe.conf file on the ppeIO.SETTINGS_DIR by using the class org.lorneren.cm2.io.ppe.toolbox.ConfParser. The write access permission on the file is NOT necessary.<br>
* <br>
* The required file may look like that;<br>
* ----------><br>
* &amp;_PDBTM:<br>
* &amp;_PORT_CONFIG:<br>
* http<br>
* 203.0.113.10<br>
* 80<br>
* /cm2/pdbtm/<br>
* AUTHORIZATION_PLACEHOLDER<br>
* ---->
*/
	public PdbTMConnection()
	{
		// Failures are reported, not thrown, so the object always exists even when its URL was
		// never set.
		try
		{
			ConfParser confparser = new ConfParser();
			setList( confparser.parseForPortConfig( "&_PDBTM" ) );
			confparser.freeSpace();
			confparser = null;			
			//gets the url object with the necessary protocol, host, port and document relative path
			//as attributes
			setUrl( new URL( (String)getList().get(0),
							 (String)getList().get(1),
							 Integer.parseInt( (String)getList().get(2) ),
							 (String)getList().get(3) ) );
		}
		catch( MalformedURLException e )
		{
			System.err.println( ">> MalformedURLException at PDBTMConnection(): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
		catch( Exception e )
		{
			System.err.println( ">> Exception at PDBTMConnection(): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
	}

/**************************************************
*	 Methods									      *
**************************************************/

/**
 * Returns the count of the total number of proteins in PDB (Table PDB all).
 * @return the number of proteins in PDB (Table PDB all) as a String
 */
  public String getCountOfPdbAll()
 {
 	String countOfPDBAll = null;
 	try
	{
		// The relative name is resolved against the base URL. With a base path of "/cm2/pdbtm/"
		// this gives "/cm2/pdbtm/count_all.txt". Without the trailing slash, "pdbtm" would be
		// replaced instead.
		URL tempurl = new URL( this.getUrl(), "count_all.txt" );
		// getBody reports its own failures and returns null, so the catches below cover only
		// building the URL.
		countOfPDBAll = getBody( tempurl );
	}
	catch( MalformedURLException e )
	{
		System.err.println( ">> MalformedURLException at getCountOfPdbAll(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();
	}
	catch( Exception e )
	{
		System.err.println( ">> Exception at getCountOfPdbAll(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();
	}
	return( countOfPDBAll );
  }

/**
 * Returns the count of the total number of all proteins in PDB-TM.
 * @return the number of proteins in PDB-TM as a String.
 */
  public String getCountOfPdbTM()
 {
 	String countOfPDBTM = null;
 	try
	{ 
		// The base path must end in "/" for the same reason as in getCountOfPdbAll.
		URL tempurl = new URL( this.getUrl(), "count_tm.txt" );
		countOfPDBTM = getBody( tempurl );
	}
	catch( MalformedURLException e )
	{
		System.err.println( ">> MalformedURLException at getCountOfPdbTM(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();
	}
	catch( Exception e )
	{
		System.err.println( ">> Exception at getCountOfPdbTM(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();			
	}
	return( countOfPDBTM );
  }
 	 
 /**
  * Returns the count of the total number of Alpha Polytopic proteins in PDB-TM.
  * @return the number of Alpha Polytopic proteins in PDB-TM as a String.
  */
  public String getCountOfPdbTMalpha()
 {
 	String countOfPDBTMa = null;
 	try
	{ 
		// The base path must end in "/" for the same reason as in getCountOfPdbAll.
		URL tempurl = new URL( this.getUrl(), "count_tma.txt" );
		countOfPDBTMa = getBody( tempurl );
	}
	catch( MalformedURLException e )
	{
		System.err.println( ">> MalformedURLException at getCountOfPdbTMalpha(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();
	}
	catch( Exception e )
	{
		System.err.println( ">> Exception at getCountOfPdbTMalpha(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();			
	}
	return( countOfPDBTMa );
  }
 	 
  /**
  * Returns the count of the total number of Beta Polytopic proteins in PDB-TM.
  * @return the number of Beta Polytopic proteins in PDB-TM as a String.
  */
  public String getCountOfPdbTMbeta()
{
 	String countOfPDBTMb = null;
	try
	{
		// The base path must end in "/" for the same reason as in getCountOfPdbAll.
		URL tempurl = new URL( this.getUrl(), "count_tmb.txt" );
		countOfPDBTMb = getBody( tempurl );
	}
	catch( MalformedURLException e )
	{
		System.err.println( ">> MalformedURLException at getCountOfPdbTMbeta(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();
	}
	catch( Exception e )
	{
		System.err.println( ">> Exception at getCountOfPdbTMbeta(): " );
		System.err.println( e );
		Cm2_Toolkit.complainInternet();			
	}
	return( countOfPDBTMb );
}

	/**************************************************
	*	 Private Methods							  *
	**************************************************/

/** Fetches the data from the webserver at the URL given as parameter and returns its first line as a String. 
*	In case of an exception, the complainInternet method of the class org.lorneren.cm2.misc.Cm2_Toolkit will be invoked, and the method will return null.
*
*	@param	tempurl the URL which gives the address of data.
*	@return the first line of the data on the specified address as a String, or null.
*/
	private String getBody( URL tempurl )
	{
		String body = null;
		try
		{
			//opens up a HttpURLConnection
			HttpURLConnection con = (HttpURLConnection)tempurl.openConnection();
			con.setDoInput( true );
			//sets the authorization header from the configuration
			con.setRequestProperty( "Authorization", (String)this.getList().get(4) );
			con.connect();
			//gets the body via an InputStreamReader and a BufferedReader
			Reader instream = new InputStreamReader( con.getInputStream() );
			BufferedReader input = new BufferedReader( instream );
			// Only the first line is read, because the count files are expected to hold a single
			// value. It is null for an empty body.
			try
			{
				body = input.readLine();
			}
			finally
			{
				//all streams and the connection to the webserver must be closed
				instream.close();
				input.close();
				con.disconnect();
			}
			return( body );
		}
		catch( IOException e )
		{
			System.err.println( ">> IOException at getBody(URL): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
		catch( Exception e )
		{
			System.err.println( ">> Exception at getBody(URL): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
		return( null );
	}

/**************************************************
	 *	Public Methods  Using PDB_TM XML Data To Extract Information	   *
	 **************************************************/
	
/**
* This method fetches the xml data from the PDB-TM database and returns it as an InputStream.<br>
* In case of an exception, the complainInternet method of the class org.lorneren.cm2.misc.Cm2_Toolkit will be invoked, and the method will return null.
* 
* @return	the XML data of the PDB-TM database as an InputStream.<br>
*/
	public InputStream getInputStreamFromXML()
	{
		try
		{
			// Resolves to "pdbtmall" inside the configured base directory, so the base path must
			// end in "/".
			URL tempurl = new URL( this.getUrl(), "pdbtmall" );
			HttpURLConnection con = (HttpURLConnection)tempurl.openConnection();
			con.setDoInput( true );
			con.setRequestProperty( "Authorization", (String)this.getList().get(4) );
			con.connect();
			// The caller owns the returned stream and must close it.
			return( con.getInputStream() );
		}
		catch(MalformedURLException e)
		{
			System.err.println(">> MalformedURLException at getInputStreamFromXML(): ");
			System.err.println(e);
			Cm2_Toolkit.complainInternet();
		}
		catch(IOException e)
		{
			System.err.println(">> IOException at getInputStreamFromXML(): ");
			System.err.println(e);
			Cm2_Toolkit.complainInternet();
		}
		catch(Exception e)
		{
			System.err.println(">> Exception at getInputStreamFromXML(): ");
			System.err.println(e);
			Cm2_Toolkit.complainInternet();
		}
		return( null );
	}
	
/**
* Fetches the xml data from PDB_TM database and stores it into a local file.<br>
* Only the first xml declaration line is kept.<br>
* In case of an exception, returns null.
*
* @return	the pdbtmall.xml file
*/
	public File storeXMLOfPdbTM()
	{
		File xmlFile;
		PrintWriter writer = null;
		Reader instream = null;
		BufferedReader input = null;
		HttpURLConnection con = null;
		String tempLine = null;
		try
		{
			URL tempurl = new URL( this.getUrl(), "pdbtmall" );
			//gets the xml via an InputStreamReader and a BufferedReader
			con = (HttpURLConnection)tempurl.openConnection();
			con.setDoInput( true );
			con.setRequestProperty( "Authorization", (String)this.getList().get(4) );
			con.connect();
			instream = new InputStreamReader( con.getInputStream() );
			input = new BufferedReader( instream );
			//prepares the file to which the xml data will be saved
			xmlFile = new File( PPE_CONSTANTS.IO.SETTINGS_DIR, "pdbtmall.xml" );
			if( xmlFile.exists() )
			{
				xmlFile.delete();
				xmlFile.createNewFile();
			}
			writer = new PrintWriter( new FileWriter( xmlFile ) );
			// Only the first line containing "?xml" is written. For example, the lines "<?xml?>",
			// "<a/>", "<?xml?>", "<b/>" are written as "<?xml?>", "<a/>", "<b/>". Any later line
			// containing "?xml" anywhere is dropped as well.
			int xmlTagCount = 0;
			while( ( tempLine = input.readLine() ) != null )
			{
				if( tempLine.contains( "?xml" ) && xmlTagCount == 0 )
				{
					writer.println( tempLine );
					xmlTagCount++;
				}
				// The two conditions never both hold for one line, so no line is written twice.
				if( !tempLine.contains( "?xml" ) )
				{
					writer.println( tempLine );
				}
			}
			//the streams must be closed, and after that, all the reference variables must be released
			instream.close();
			input.close();
			writer.close();
			con.disconnect();
			instream = null;
			input = null;
			writer = null;
			con = null;
		}
		catch( MalformedURLException e )
		{
			System.err.println( ">> MalformedURLException at storeXMLOfPdbTM(): " );
			System.err.println( e );
			// Every failure reports the file name and returns null instead of the File.
			Cm2_Toolkit.complainXML( "pdbtmall.xml" );
			return( null );
		}
		catch( IOException e )
		{
			System.err.println( ">> IOException at storeXMLOfPdbTM(): " );
			System.err.println( e );
			Cm2_Toolkit.complainXML( "pdbtmall.xml" );
			return( null );
		}
		catch( Exception e )
		{
			System.err.println( ">> Exception at storeXMLOfPdbTM(): " );
			System.err.println( e );
			Cm2_Toolkit.complainXML( "pdbtmall.xml" );
			return( null );
		}
		finally
		{
			//releases whatever is still open when the download or the file creation fails
			if( writer != null )
			{
				writer.close();
			}
			try
			{
				if( input != null )
				{
					input.close();
				}
			}
			catch( IOException e )
			{
				System.err.println( ">> IOException at storeXMLOfPdbTM(): " );
				System.err.println( e );
			}
			if( con != null )
			{
				con.disconnect();
			}
		}
		return( xmlFile );
	}
}
