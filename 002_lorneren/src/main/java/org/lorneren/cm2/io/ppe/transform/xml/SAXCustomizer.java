package org.lorneren.cm2.io.ppe.transform.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.lorneren.cm2.io.ppe.network.http.Connection;
import org.lorneren.cm2.io.ppe.network.http.OPMConnection;
import org.lorneren.cm2.io.ppe.toolbox.ConfParser;
import org.lorneren.cm2.io.ppe.toolbox.PPE_CONSTANTS;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXCustomizer extends DefaultHandler implements XMLCustomizer
{
	private Connection con; // to provide access to special settings -> e.g.:
							// count of opms
	private SAXParser parser;
	private File mifile;
	private File mifileBackup;
	private XMLOutputFactory factory;
	private XMLStreamWriter streamwriter;
	private FileOutputStream outputStream;
	private String confkey;
	/**
	 * Filled in startDocument; the element handlers assume it is non-null.
	 */
	private ArrayList<String> list;// configuration statements for the current confkey
	/**
	 * Cleared in endElement for every configured element, written or rejected.
	 */
	private boolean f_needsOneSpecialAttribute=false; // if false, the writer has to write the element as like it is,
														// else the writer has to check if the element has one special
														// attribute its necessary for the transmisson
	private boolean f_hasOneSpecialAttribute=false; // if false &  f_needsOneSpecialAttribute=true the element even has to be rejected
	private String str_actualTag="";
	private String str_actualTagValue=""; // attribute spec of the actual tag, used to locate it in the whole document
	private boolean f_isCharSet=false;
	private boolean f_isHTMLSet=false;
	/**
	 * Only set for OPM; it holds the whole source page used for text that has no own tag.
	 */
	private String wholeDocument; //for opm
	  private int database = 0;
	  private InputStream instream = null;


	public SAXCustomizer( int database, Connection con ) 
	{
		// necessary for opm for getting count of opm
		this.database = database;
		this.con = con;
		try
		{
			// Any other database value leaves parser, writer and streams null.
			if( database == PPE_CONSTANTS.DB.PDBTM )// pdbtm
			{
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// External entities are switched off so parsing does not fetch other resources.
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = parserFactory.newSAXParser();
				mifile = new File(PPE_CONSTANTS.IO.SETTINGS_DIR,
						"pdbtm.mif");
				mifileBackup = new File(PPE_CONSTANTS.IO.SETTINGS_DIR,
						"pdbtm.mif_backup");
				// The copy must come before the FileOutputStream below, which truncates mifile.
				// The backup is deleted only in endDocument, so it survives a parse that does not
				// finish.
				if(mifile.exists()) Cm2_Toolkit.copyFile(mifile, mifileBackup); //copy original file
				//keep the original file's modification time on the backup
				mifileBackup.setLastModified(mifile.lastModified());
				factory = XMLOutputFactory.newInstance();
				outputStream = new FileOutputStream(mifile);
				streamwriter = factory.createXMLStreamWriter(outputStream);
			}
			else if( database == PPE_CONSTANTS.DB.OPM )// opm
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// OPM input also skips loading an external DTD.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newSAXParser();
				mifile = new File(PPE_CONSTANTS.IO.SETTINGS_DIR,
						"opm.mif");
				mifileBackup = new File(PPE_CONSTANTS.IO.SETTINGS_DIR,
						"opm.mif_backup");
				if(mifile.exists()) Cm2_Toolkit.copyFile(mifile, mifileBackup); //copy original file
				//keep the original file's modification time on the backup
				mifileBackup.setLastModified(mifile.lastModified());
				this.factory = XMLOutputFactory.newInstance();
				outputStream = new FileOutputStream(mifile);
				streamwriter = this.factory.createXMLStreamWriter(outputStream);
				OPMConnection opmCon = new OPMConnection();
				//get the whole document to parse it later for pdbIdCodes which have no own tag
				this.wholeDocument = opmCon.getWholeDocument();
			}
		} 
		catch (FileNotFoundException e)
		{
			System.err.println(">> FileNotFoundException at SAXCustomizer(): ");
			e.printStackTrace();
			System.err.println("-> Original local file does not exist. Maybe a previous update attempt failed." +
					" If the new file will be downloaded correctly now, this error will disappear.");
		}
		catch (ParserConfigurationException e) 
		{
			System.err.println(">> ParserConfigurationException at SAXCustomizer(): ");
			e.printStackTrace();
		} 
		catch (SAXException e)
		{
			System.err.println(">> SAXException at SAXCustomizer(): ");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			System.err.println(">> IOException at PdbTMCustomizer(): ");
			e.printStackTrace();
		}
		catch (XMLStreamException e)
		{
			System.err.println(">> XMLStreamException at PdbTMCustomizer(): ");
			e.printStackTrace();
		}
	}
	@Override
	public void customizeThisFile( File xmlFile, String confkey)
	{	
		try 
		{
			System.out.println("costomize xmlFile "+xmlFile);
			this.confkey = confkey;
			parser.parse(xmlFile, this);
		}
		catch (SAXException e)
		{
			System.err.println(">> SAXException at customizeThisFile(File): ");
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			System.err.println(">> IOException at customizeThisFile(File): ");
			e.printStackTrace();
		}
	}
	
	@Override
	public void customizeThisFile( InputStream instream, String confkey )
	{
		try 
		{
			this.instream = instream;
			this.confkey = confkey;
			System.out.println("instream.toString() "+instream.toString());
			// The stream's toString serves as the system id. The stream is kept so closeStreams
			// can close it.
			parser.parse(instream, this,instream.toString());
		}
		catch (SAXException e)
		{
			System.err.println(">> SAXException at customizeThisFile(InputStream): ");
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			System.err.println(">> IOException at customizeThisFile(InputStream): ");
			e.printStackTrace();
		}		
	}
	@Override
	public void startDocument()
	{
		try
		{
			//parse for elements and subelements with special conditions
			ConfParser confParser = new ConfParser();
			// The configuration is reloaded at the start of every parse, so each customize call
			// uses its own confkey.
			list = confParser.parseForElements(confkey); //configuration list statements
			confParser.freeSpace(); //close scan object
			
			streamwriter.writeStartDocument();
			// PPE is the single root element; writeEndDocument in endDocument closes it along with
			// any element still open.
			streamwriter.writeStartElement("PPE");
		} 
		catch (XMLStreamException e) 
		{
			System.err.println(">> XMLStreamException at startDocument(): ");
			e.printStackTrace();
		}
	}
	@Override
	public void startElement( String uri, String localName, String qName,
			Attributes attributes) 
	{
		try 
		{
			//parse actual element
			if(list.contains(qName))
			{
				
				StringTokenizer elementTokenizer = null; //control what's the actual element
				String token = null;
				str_actualTag = qName;
				// The list holds each element name followed by its spec string. The spec is "<"
				// attribute tokens, then "[", then a 0/1/2 flag, e.g. `< chain="A" [ 1`. The name
				// must not be the last entry, or get throws IndexOutOfBoundsException.
				String subelement = list.get(list.indexOf(qName)+1); // should be <- or [ in db-settings for an element/sub-element
				elementTokenizer = new StringTokenizer(subelement);
				// The spec must contain a "[" token; otherwise nextToken throws
				// NoSuchElementException.
				do //for writing the element name for an startelement method
				{						
					token = elementTokenizer.nextToken();
					if(token.equals("<"))
					{
						String tag_attr = elementTokenizer.nextToken();
						str_actualTag = qName;
						str_actualTagValue = tag_attr; //save tag value
						tag_attr = tag_attr.replace("\"",""); //quotes out
						String attr_value = "";
						
						// With quotes removed, `chain="A"` becomes "chain=A", giving attribute
						// "chain" and required value "A". Without "=", any value of the attribute
						// is accepted.
						if(tag_attr.contains("="))// just like chain="ppeChain.value"
						{
							attr_value = tag_attr.substring(tag_attr.indexOf("=")+1);
							tag_attr = tag_attr.substring(0,tag_attr.indexOf("="));
							f_needsOneSpecialAttribute=true;
						}
						//get attribute values and proof if the value equals the actual value
						if(f_needsOneSpecialAttribute)
						{
							for(int i=0;i<attributes.getLength();i++)
							{
								if(attributes.getQName(i).equals(tag_attr))
								{
									if(attributes.getValue(i).equals(attr_value))//if the attr_value equals with the actual value write this element
									{
										f_hasOneSpecialAttribute=true;
									}
								}
							}
						}
					}
				}
				while(!token.equals("[")); //until token [ is read -> sub-element spec begins

				//element correctness for mif
				if(f_needsOneSpecialAttribute && !(f_needsOneSpecialAttribute&&f_hasOneSpecialAttribute))
				{
					//one special attribute is necessary and the actual value of this attribute does not equal with the value in conf file
					//element does not match to write element this time
				}
				else
				{
					// The first list entry is the head element; each occurrence opens a new ENTRY
					// wrapper.
					if(list.indexOf(qName)==0)//if headelement is found, start streamwriter with ENTRY tag
					{
						streamwriter.writeStartElement("ENTRY");
					}
					streamwriter.writeStartElement(qName);
					//check for attributes
					subelement = list.get(list.indexOf(qName)+1); // should be <- or [ in db-settings for an element/sub-element
					elementTokenizer = new StringTokenizer(subelement);
					do //for writing the element name for an startelement method
					{						
						token = elementTokenizer.nextToken();
						if(token.equals("<"))
						{
							String tag_attr = elementTokenizer.nextToken().replace("\"",""); //quotes out
							String attr_value = "";
							if(tag_attr.contains("="))// just like chain="ppeChain.value"
							{
								attr_value = tag_attr.substring(tag_attr.indexOf("=")+1);
								tag_attr = tag_attr.substring(0,tag_attr.indexOf("="));
							}
							// Only attributes named in the spec are copied. Those with a required
							// value are copied only when the value matches.
							for(int i=0;i<attributes.getLength();i++)
							{
								if(attr_value.isEmpty())
								{
									if(attributes.getQName(i).equals(tag_attr))
									{
										streamwriter.writeAttribute(tag_attr,attributes.getValue(i));
									}
								}
								else // attr_value not empty
								{
									//if the attr_value equals with the actual value write this element
									if(attributes.getQName(i).equals(tag_attr) &&
											attributes.getValue(i).equals(attr_value))
									{
										streamwriter.writeAttribute(tag_attr,attributes.getValue(i));
									}
								}
							}
						}
					}
					while(!token.equals("["));
					
					// 1 copies the element's text via characters(); 2 handles its raw HTML from
					// wholeDocument in endElement.
					String isCharOrHTML = elementTokenizer.nextToken();//can be 0,1 or 2
					if(isCharOrHTML.equals("1"))
					{
						f_isCharSet = true;
					}
					else if(isCharOrHTML.equals("2"))
					{
						f_isHTMLSet = true;
					}
				}
			}
		} 
		catch (XMLStreamException e) 
		{
			System.err.println(">> XMLStreamException at startElement(): ");
			System.err.println(e);
		}
	}
	
	@Override
	public void characters(char [] ch, int start, int length)
	{
		try {
			// Text is copied only between a start tag with flag 1 and the next end tag.
			if( f_isCharSet )
			{
				streamwriter.writeCharacters(ch,start,length);
			}
		} 
		catch (XMLStreamException e)
		{
			System.err.println(">> XMLStreamException at characters(): ");
			System.err.println(e);
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName) 
	{
		try
		{
			if(list.contains(qName))
			{
				//said before we need one attribute for a tag and the value of the attribute is incorrect/not suitable
				if(!(f_needsOneSpecialAttribute) || (f_needsOneSpecialAttribute&&f_hasOneSpecialAttribute))
				{
					// The head element closes its ENTRY wrapper as well as itself.
					if(list.indexOf(qName)==0)//if headelement should be executed
					{
						streamwriter.writeEndElement();//closes actual element (oder an tag)
					}
					// For OPM no end tag is written for the element itself here.
					if(database != PPE_CONSTANTS.DB.OPM )
					{
						streamwriter.writeEndElement();//closes actual element
					}
				}
				f_needsOneSpecialAttribute=false; //needs one special attribute for accept the element
				f_hasOneSpecialAttribute=false; //element has one of it special attributes
			}
		}
		catch (XMLStreamException e)
		{
			System.err.println(">> XMLStreamException at endElement(): ");
			e.printStackTrace();
		}
		if( f_isCharSet )//for characters() method
		{
			f_isCharSet = false;
		}
		// special method for handling html text from entrydescription (or header) title
		if( f_isHTMLSet )//for characters() method
		{
			// Cuts off everything up to and including the opening tag. The +2 covers the space and
			// one closing character. For tag "title" and spec `class="h"` that is 5+9+2 = 16
			// characters from the match start. wholeDocument shrinks with each pass, so later
			// searches start after the previous match.
			wholeDocument = wholeDocument.substring( wholeDocument.indexOf( str_actualTag.toString() +" "+ str_actualTagValue.toString() ) 
					+ str_actualTag.toString().length() + str_actualTagValue.toString().length() +2, wholeDocument.length() );
			//get length until this tag ends or this tag is like </tag>
			int length_of_entry_title_tag = wholeDocument.indexOf( "</" + str_actualTag.toString() );
			String restOfDocument = wholeDocument.substring( length_of_entry_title_tag );
			wholeDocument = wholeDocument.substring( 0, length_of_entry_title_tag );
			
			wholeDocument = wholeDocument.toLowerCase();
			
			wholeDocument = wholeDocument.replaceAll("<br />", "\n");
			wholeDocument = wholeDocument.replaceAll("<br/>", "\n");
			wholeDocument = wholeDocument.replaceAll("<br>", "\n");
			
			// Heading and numbered paragraph blocks are dropped whole. The text is already lower
			// case, so upper-case tags need no extra pattern.
			wholeDocument = wholeDocument.replaceAll("<h\\d>.*</h\\d>", "");
			wholeDocument = wholeDocument.replaceAll("<p\\d>.*</p\\d>", "");
			
			wholeDocument = wholeDocument.replaceAll("\"", "");
			// Spaces are removed so that only line breaks separate tokens below. "PDB entries 12"
			// becomes "pdbentries12".
			wholeDocument = wholeDocument.replaceAll(" ", "");
			
			wholeDocument = wholeDocument.trim();
			
			String countOfOPM = "";
			
			if( database == PPE_CONSTANTS.DB.OPM )
			{
				StringTokenizer pdbIdCodes = new StringTokenizer(wholeDocument);
				String taken_token = "";
				
				//add tags
				try
				{
					// In OPM mode endElement never closes the element itself, so the open header
					// and entry are closed here before the per-code entries are written.
					streamwriter.writeEndElement();//closes header 
					streamwriter.writeEndElement();//closes entry
				}
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
				
				String pdbIdCodeToken = "";//token of pdbIdCode for each element
				//each pdbIdCode has a entry element, because special tag not mandatory
				while( pdbIdCodes.hasMoreTokens() && ( pdbIdCodeToken = pdbIdCodes.nextToken() ) != "\n")
				{
					try
					{
						// After lowercasing and space removal, "pdbentries123" yields the count
						// "123". Every other token becomes its own ENTRY/opm element with that
						// token as ID.
						if(pdbIdCodeToken.contains("pdbentries"))// get count of opm
						{
							taken_token = pdbIdCodeToken.replace("pdbentries", "");
							countOfOPM = taken_token;
						}
						else
						{
							streamwriter.writeStartElement("ENTRY");//start new entry
							streamwriter.writeStartElement("opm");//start element opm
							streamwriter.writeAttribute("ID",pdbIdCodeToken);//token is pdbCode
							streamwriter.writeEndElement();//element opm
							streamwriter.writeEndElement();//element ENTRY
						}
					}
					catch (XMLStreamException e)
					{
						e.printStackTrace();
					}
				}
				// set count of opm to opm con; a block without the count keeps the one found before
				if( !countOfOPM.isEmpty() )
					( (OPMConnection) con ).setCountOfOPM( countOfOPM );
			}
			else
			{
				try
				{
					streamwriter.writeCharacters(wholeDocument);
				} 
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
			}
			wholeDocument = restOfDocument;
			f_isHTMLSet = false;			
		}
			
	}
	@Override
	public void endDocument()
	{
		try 
		{
			streamwriter.writeEndDocument();
			streamwriter.flush();
			streamwriter.close();
			
			// The pdbtm backup is removed only on a completed pdbtm parse.
			File f_backup = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "pdbtm.mif_backup");
			if(database == PPE_CONSTANTS.DB.PDBTM && f_backup.exists())
			{	
				f_backup.delete();
			}
			if(mifileBackup!=null)
			{	
				if(mifileBackup.exists())
				{	
					mifileBackup.delete();
				}
			}
		}
		catch (XMLStreamException e) 
		{
			System.err.println(">> XMLStreamException at endDocument(): ");
			e.printStackTrace();
		}
	}
	
	public void closeStreams()
	{
		try
		{
			if( streamwriter != null)
			{
				// writeEndDocument closes any start tags still open before the writer is closed.
				streamwriter.writeEndDocument();
				streamwriter.close();
			}
		}
		catch( Exception e )
		{
			System.err.println("Error closing writer.");
		}
		try
		{
			if( outputStream != null)
			{
				outputStream.close();
				outputStream.flush();
			}
		}
		catch( Exception e )
		{
			System.err.println("Error closing outstream.");
		}
		try
		{
			if( instream != null)
			{
				instream.close();
			}
		}
		catch( Exception e )
		{
			System.err.println("Error closing instream.");
		}
	}
}
