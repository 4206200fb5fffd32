package org.lorneren.cm2.io.ppe.network.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.lorneren.cm2.io.ppe.toolbox.ConfParser;
import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * HTTP connection to the OPM database.
 */
public class OPMConnection
	extends Connection
{
/**
* Stores the total count of the proteins stored into the OPM database.
*/
	private String countOfOpm;

	/**************************************************
	*	 Constructors   					  		  *
	**************************************************/

/**
* The standard constructor. Gets the configuration information about the connection by parsing the ppe.conf file on the ppeIO.SETTINGS_DIR by using the class org.lorneren.cm2.io.ppe.toolbox.ConfParser. The write access permission of the file is NOT necessary.
*/
	public OPMConnection()
	{
		// Starts as "0" so getCountOfOPM returns a numeric string, not null, until setCountOfOPM
		// is called.
		countOfOpm = "0";
		try
		{
			// The list holds the lines of the "&_OPM" port block in the order protocol, host,
			// port, path, matching the URL constructor arguments below.
			ConfParser confparser = new ConfParser();
			setList( confparser.parseForPortConfig( "&_OPM" ) );
			// The readers are closed as soon as the block has been read, because this parser
			// instance is not used again.
			confparser.freeSpace();
			confparser = null;
			// Integer.parseInt throws NumberFormatException for a non-numeric port. The generic
			// catch below handles it, and setUrl is then never called.
			setUrl( new URL( (String)getList().get(0),
							 (String)getList().get(1),
							 Integer.parseInt( (String)getList().get(2) ),
							 (String)getList().get(3) ) );
		}
		catch( MalformedURLException e )
		{
			// Failures are reported here rather than thrown, so construction always completes.
			System.out.println( ">> MalformedURLException at OPMConnection(): " );
			e.printStackTrace();
			Cm2_Toolkit.complainInternet();
		}
		catch( Exception e )
		{
			System.err.println( ">> Exception at OPMConnection(): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
	}

/**************************************************
*	 Public Methods								  	  *
**************************************************/

/** Returns the total count of the proteins stored into the OPM database.
*/
	public String getCountOfOPM()
	{
		return( countOfOpm );
	}

/**
* Sets the total count of the proteins stored into the OPM database.
* 
* @param	count the total count of the proteins stored into the OPM database.
*/
	public void setCountOfOPM( String count )
	{
		countOfOpm = count;
	}

/**************************************************
*	 Private Methods							  	  *
**************************************************/

/** Fetches the data from the webserver at the URL given by input parameter and returns its first line as a String. 
*	In case of an exception, the complainInternet method of the class org.lorneren.cm2.misc.Cm2_Toolkit will be invoked, and the method will return null.
*
*	@param	tempurl the URL which gives the address of data.
*	@return the first line of the data on the specified address as a String, or null
*/
	private String getBody( URL tempurl )
	{
		String body = null;
		StringBuilder allLines;
		try
		{
			//opens up a HttpURLConnection
			HttpURLConnection con = (HttpURLConnection)tempurl.openConnection();
			con.connect();
			//gets the body via an InputStreamReader and a BufferedReader
			Reader instream = new InputStreamReader( con.getInputStream() );
			BufferedReader input = new BufferedReader( instream );
			// Only this first line is returned. It is null when the response body is empty.
			body = input.readLine();
			allLines = new StringBuilder();
			String thisLine;
			while( ( thisLine = input.readLine() ) != null )
			{
				allLines.append( thisLine );
			}
			//all streams and the connection to the webserver must be closed
			instream.close();
			input.close();
			con.disconnect();
			return( body );
		}
		catch( IOException e )
		{
			System.out.println( ">> IOException at getBody(URL): " );
			e.printStackTrace();
			Cm2_Toolkit.complainInternet();
		}
		catch( Exception e )
		{
			System.err.println( ">> Exception at getBody(URL): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
		// This is reached only after one of the catches above has reported the failure.
		return( null );
	}

/**
* This method will be used while checking the number of the proteins in the opm database
*
* @return the whole text data in the OPM database as a String
*/
	public String getWholeDocument()
	{
		String docLine;
		// Starts as "" so a failed fetch returns an empty string, not null, unlike getBody.
		String wholeDocument = "";
		StringBuilder wholeDocumentBuilder;
		HttpURLConnection con = null;
		BufferedReader input = null;
		try
		{
			// No explicit connect() is made, because getInputStream() opens the connection itself.
			con = (HttpURLConnection)this.getUrl().openConnection();		
			input = new BufferedReader( new InputStreamReader( con.getInputStream() ));
			wholeDocumentBuilder = new StringBuilder();
			while( ( docLine = input.readLine() ) != null )
			{
				// Lines are appended without separators. For example, a body of "12\n34" yields
				// "1234".
				wholeDocumentBuilder.append( docLine );				
			}
			wholeDocument = wholeDocumentBuilder.toString();
		}
		catch( IOException e )
		{
			System.err.println( ">> IOException at getWholeDocument(): " );
			e.printStackTrace();
			Cm2_Toolkit.complainInternet();
		}
		catch( Exception e )
		{
			System.err.println( ">> Exception at getWholeDocument(): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
		finally
		{
			//all streams and the connection to the webserver must be closed
			try
			{
				if( input != null )
				{
					input.close();
				}
			}
			catch( IOException e )
			{
				System.err.println( ">> IOException at getWholeDocument(): " );
				e.printStackTrace();
			}
			if( con != null )
			{
				con.disconnect();
			}
		}
		return( wholeDocument );
	}

/**
* This method fetches the xml data from the OPM database and returns it as an InputStream.<br>
* In case of an exception, the complainInternet method of the class org.lorneren.cm2.misc.Cm2_Toolkit will be invoked, and the method will return null.
* 
* @return	the XML data of the OPM database as an InputStream.<br>
*/
	public InputStream getInputStreamFromXML()
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection)this.getUrl().openConnection();
			con.connect();
			// The caller owns the returned stream and must close it. The connection is not
			// disconnected here.
			return( con.getInputStream() );
		}
		catch( MalformedURLException e )
		{
			System.out.println( ">> MalformedURLException at getInputStreamFromXML(): " );
			System.out.println( e );
			Cm2_Toolkit.complainInternet();
		}
		catch( IOException e )
		{
			System.out.println( ">> IOException at getInputStreamFromXML(): " );
			System.out.println( e );
			Cm2_Toolkit.complainInternet();
		}
		catch( Exception e )
		{
			System.err.println( ">> Exception at getInputStreamFromXML(): " );
			System.err.println( e );
			Cm2_Toolkit.complainInternet();
		}
		return( null );
	}
}
