package org.lorneren.cm2.io.ppe.network.http;

import java.net.URL;
import java.util.ArrayList;

/**
 * Base of the HTTP connections to the online protein databases. Keeps the port configuration
 * read from ppe.conf (protocol, host, port, path and, for PDBTM, the authorization) and the URL
 * built from it.
 */
public abstract class Connection
{
	private ArrayList<String> list;
	private URL url;

	public ArrayList<String> getList()
	{
		return( list );
	}

	public void setList( ArrayList<String> list )
	{
		this.list = list;
	}

	public URL getUrl()
	{
		return( url );
	}

	public void setUrl( URL url )
	{
		this.url = url;
	}
}
