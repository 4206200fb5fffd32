package org.lorneren.cm2.io.ppe.transform.xml;

import java.io.File;
import java.io.InputStream;

/**
 * Turns the XML data of an online protein database into the local mif file, using the
 * configuration statements found under confkey in ppe.conf.
 */
public interface XMLCustomizer
{
	public void customizeThisFile( File xmlFile, String confkey );

	public void customizeThisFile( InputStream instream, String confkey );
}
