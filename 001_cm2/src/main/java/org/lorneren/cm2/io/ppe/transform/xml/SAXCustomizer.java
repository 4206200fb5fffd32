package org.lorneren.cm2.io.ppe.transform.xml;

import java.io.File;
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

/**
 * A SAX handler that copies the configured elements and attributes of an XML source into a .mif
 * file. The output has one PPE root and an ENTRY for each occurrence of the first configured
 * element.
 */
public class SAXCustomizer extends DefaultHandler implements XMLCustomizer {

	private Connection con;

	/*
	 * Parser
	 */
	private SAXParser parser;

	/*
	 * MIF File, that should be written.
	 */
	private File mifile;
	private File mifileBackup;

	/*
	 * XMLStreamWriter, XMLOutputFactory and FileOutputStream
	 */
	private XMLOutputFactory factory;
	private XMLStreamWriter streamwriter;
	private FileOutputStream outputStream;

	/*
	 * Variables that will be needed by the parser
	 */
	private String confkey;
	private ArrayList<String> list;
	private boolean needsOneSpecialAttribute = false;
	private boolean hasOneSpecialAttribute = false;
	private String actualTag = "";
	private String actualTagValue = "";
	private boolean isCharSet = false;
	private boolean isHTMLSet = false;

	private String wholeDocument;

	private int database = 0;

	private InputStream instream = null;

	/**
	 * Standard Constructor. Creates a parser. Creates the needed MIF-Files. Creates a XMLStreamWriter
	 * and a FileOutputStream.
	 */
	public SAXCustomizer(int database, Connection con) {

		this.database = database;
		this.con = con;

		// For any other database value, or when an exception is caught, parser and streamwriter
		// stay null.
		try {
			//pdbtm.mif file creation, XMLStreamWriter and FileOutputStream creation.
			if(database == PPE_CONSTANTS.DB.PDBTM) {
				//Start the creation of the SAXParser
				SAXParserFactory factory = SAXParserFactory.newInstance();
				//No external entities are resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newSAXParser();

				mifile = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "pdbtm.mif");
				mifileBackup = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "pdbtm.mif_backup");

				// The copy must happen before line 94 truncates mifile; the old timestamp is kept
				// on the backup.
				Cm2_Toolkit.copyFile(mifile, mifileBackup);
				mifileBackup.setLastModified(mifile.lastModified());

				//Creation of the XML writing tools
				this.factory = XMLOutputFactory.newInstance();
				outputStream = new FileOutputStream(mifile);
				streamwriter = this.factory.createXMLStreamWriter(outputStream);
			} else if(database == PPE_CONSTANTS.DB.OPM) {
				//Start the creation of the SAXParser
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Stops the parser from loading the external DTD.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				//No external entities are resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser = factory.newSAXParser();

				mifile = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "opm.mif");
				mifileBackup = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "opm.mif_backup");

				Cm2_Toolkit.copyFile(mifile, mifileBackup);
				mifileBackup.setLastModified(mifile.lastModified());

				//Creation of the XML writing tools
				this.factory = XMLOutputFactory.newInstance();
				outputStream = new FileOutputStream(mifile);
				streamwriter = this.factory.createXMLStreamWriter(outputStream);

				// The con argument is replaced for OPM.
				con = new OPMConnection();
				// HTML descriptions are cut from this string, fetched once here, not from the
				// parsed stream. endElement narrows it in place, so each cut starts from the
				// previous result.
				wholeDocument = ((OPMConnection) con).getWholeDocument();
			}

		} catch (ParserConfigurationException e) {
			System.err.println(">> ParserConfigurationException at SAXCustomizer(): ");
			e.printStackTrace();
		} catch (SAXException e) {
			System.err.println(">> SAXException at SAXCustomizer(): ");
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(">> IOException at PdbTMCustomizer(): ");
			e.printStackTrace();
		} catch (XMLStreamException e) {
			System.err.println(">> XMLStreamException at PdbTMCustomizer(): ");
			e.printStackTrace();
		}
	}

	/**
	 * All the customizing stuff sorted in an own method.
	 */
	@Override
	public void customizeThisFile(File xmlFile, String key) {
		try {
			// startDocument reads confkey, so it must be set before parse.
			this.confkey = key;
			parser.parse(xmlFile, this);

		} catch (SAXException e) {
			System.err.println(">> SAXException at customizeThisFile(File): ");
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(">> IOException at customizeThisFile(File): ");
			e.printStackTrace();
		}
	}

	@Override
	public void customizeThisFile(InputStream instream, String key) {
		try {
			this.instream = instream;
			this.confkey = key;
			// The stream is kept so closeStreams can close it; its toString() serves as the system
			// ID.
			parser.parse(instream, this, instream.toString());

		} catch (SAXException e) {
			System.err.println(">> SAXException at customizeThisFile(InputStream): ");
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(">> IOException at customizeThisFile(InputStream): ");
			e.printStackTrace();
		}
	}

	/**
	 * Is called on the start of the Document.
	 * It parses the configuration for the given key and saves the needed values.
	 * It also tries to write the start of the XML Document.
	 */
	@Override
	public void startDocument() {
		try {
			//The ConfParser gets created and started for creating the List of Elements
			ConfParser confparser = new ConfParser();
			// startElement and endElement use this list and fail while it is null.
			list = confparser.parseForElements(confkey);

			confparser.freeSpace();

			//Okay, now I start with the MIF's document
			streamwriter.writeStartDocument();
			// The PPE root is closed by writeEndDocument, which closes all still open elements.
			streamwriter.writeStartElement("PPE");
		} catch (XMLStreamException e) {
			System.err.println(">> XMLStreamException at startDocument(): ");
			e.printStackTrace();
		}

	}

	/**
	 * Is called when the parser encounters the start of an element.
	 *
	 * Searches for a matching qName element in the configuration list.
	 * When an element matches, the list of attributes will be observed and each tag saved in the configuration object
	 * gets written as an attribut to the MIF element in the XML Document.
	 *
	 * The method also checks if this element has got a special attribute, defined in the configuration;
	 * when this is the case, the method will search at all attributes of this elements and compares them with this special attribute.
	 * when this special attribute isn't existing, nothing will be written to the XML File.
	 *
	 * The method also states when a HTML Text body for the descriptions will come.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		try {
			/*
			 * The element's qName needs to be in the configuration file to be parsed and customized.
			 */
			if(list.contains(qName)) {

				//Creating the tokenizer and setting up
				//some variables.
				String token = null;
				actualTag = qName;

				//Checks if this element has one special attribute
				String listentry1 = list.get(list.indexOf(qName) + 1);

				StringTokenizer tokenizer1 = new StringTokenizer(listentry1);

				// A configuration entry is whitespace-separated. Each "<" is followed by an
				// attribute spec, either name or name="value", and "[" ends the list. Without "["
				// nextToken() throws NoSuchElementException. The spec sits right after the element
				// name in list, so a name may not be the last entry.
				while(!(token = tokenizer1.nextToken()).equals("[")) {
					if(token.equals("<")) {
						token = tokenizer1.nextToken();
						actualTag = qName;
						actualTagValue = token; //For the OPM HTML Document. Later on the cutting of the
												//whole String it is need to know which tag has to be searched for

						token = token.replace("\"", "");

						String value = "";

						// With quotes stripped, type="alpha" becomes token "type" and value
						// "alpha". StringTokenizer splits on whitespace, so a value cannot hold a
						// space.
						if(token.contains("=")) {
							value = token.substring(token.indexOf("=") + 1);
							token = token.substring(0, token.indexOf("="));

							needsOneSpecialAttribute = true;
						}

						if(needsOneSpecialAttribute) {
							for(int countUp = 0; countUp < attributes.getLength(); countUp++) {
								if(attributes.getQName(countUp).equals(token) && attributes.getValue(countUp).equals(value)) {
									hasOneSpecialAttribute = true;
								}
							}
						}
					}
				}

				/*
				 * Checks if the Tag has a special attribute
				 * and if this Tag actually lacks this attribute.
				 */
				if(needsOneSpecialAttribute && !(needsOneSpecialAttribute && hasOneSpecialAttribute)) {
					return;
				}

				/*
				 * If the element is the first, a <ENTRY>-tag needs to be written.
				 */
				if(list.indexOf(qName) == 0) {
					streamwriter.writeStartElement("ENTRY");
				}

				streamwriter.writeStartElement(qName);

				/*
				 * Doing some tokenizing stuff for looking,
				 * which attributes of the XML File the program
				 * needs to write to the new XML according to the
				 * configuration.
				 */
				String listentry2 = list.get(list.indexOf(qName) + 1);

				StringTokenizer tokenizer2 = new StringTokenizer(listentry2);

				while(!(token = tokenizer2.nextToken()).equals("[")) {
					if(token.equals("<")) {
						token = tokenizer2.nextToken();
						token = token.replace("\"", "");

						String value = "";

						if(token.contains("=")) {
							value = token.substring(token.indexOf("=") + 1);

							token = token.substring(0, token.indexOf("="));
						}

						// An empty value copies any attribute with this name; a non-empty value
						// requires an exact match. Attributes must be written before any
						// characters of this element.
						for(int countUp = 0; countUp < attributes.getLength(); countUp++) {
							if((value.isEmpty() && attributes.getQName(countUp).equals(token))
									|| (!value.isEmpty() && attributes.getQName(countUp).equals(token) && attributes.getValue(countUp).equals(value))) {
								streamwriter.writeAttribute(token, attributes.getValue(countUp));
							}
						}
					}
				}

				/*
				 * If the tokenizer reaches this half brace sign,
				 * the tokenizer needs to take the next integer
				 * (zero, one or two), because these states if
				 * this element has got any characters
				 * or HTML sourcetext.
				 */
				token = tokenizer2.nextToken();

				if(token.equals("1")) {
					isCharSet = true;
					return;
				} else if(token.equals("2")) {
					isHTMLSet = true;
				}
			}
		} catch(XMLStreamException e) {
			System.err.println(">> XMLStreamException at startElement(): ");
			System.err.println(e);
		}
	}

	/**
	 * Checks if the actual tag contains characters in it.
	 * Prints out these characters or not.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			if(isCharSet) {
				streamwriter.writeCharacters(ch, start, length);
			}
		} catch (XMLStreamException e) {
			System.err.println(">> XMLStreamException at characters(): ");
			System.err.println(e);
		}
	}

	/**
	 * Closes the tags and checks if a special tag has been closed.
	 * In this case, all semaphores gets lowered again.
	 * Also, when HTML content is needed, all not-compatibles get deleted.
	 * (XHTML compatible standard !!)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		try {
			/*
			 * Closes the tag
			 */
			if(list.contains(qName) && (!needsOneSpecialAttribute
					|| (needsOneSpecialAttribute && hasOneSpecialAttribute))) {

				/*
				 * If the element is the first, a </ENTRY>-tag needs to be written.
				 */
				if(list.indexOf(qName) == 0) {
					streamwriter.writeEndElement();
				}

				// For OPM the element stays open here; the HTML branch below writes two end tags
				// instead.
				if(database != PPE_CONSTANTS.DB.OPM) {
					streamwriter.writeEndElement();
				}

			}

			//Just lower all semaphores again.
			//Might be needed later when another tag is coming.
			if(list.contains(qName)) {
				needsOneSpecialAttribute = false;
				hasOneSpecialAttribute = false;
			}
		} catch (XMLStreamException e) {
			System.err.println(">> XMLStreamException at endElement(): ");
			e.printStackTrace();
		}

		/*
		 * If the char set has been set, the isCharSet bool will be false again.
		 */
		if(isCharSet) {
			isCharSet = false;
		}

		/*
		 * When this is the point in which one element with a HTML
		 * description ends, the body of the description will be printed
		 * to the MIF.
		 */
		if(isHTMLSet) {
			// Keeps the text after the first "actualTag actualTagValue" match, skipping the tag,
			// the value and two more characters: a space and the one after the value. With tag
			// "td" and an 8-character value, the text starts 12 characters after the match. The
			// closing "</" + actualTag must follow, or substring(0, -1) throws. The text from there
			// on is kept for the next HTML element.
			wholeDocument = wholeDocument.substring(wholeDocument.indexOf(new StringBuilder(actualTag).append(" ").append(actualTagValue).toString()) + actualTag.length() + actualTagValue.length() + 2, wholeDocument.length());
			int posOfActualClosingTag = wholeDocument.indexOf(new StringBuilder("</").append(actualTag).toString());
			String restOfDocument = wholeDocument.substring(posOfActualClosingTag);
			wholeDocument = wholeDocument.substring(0, posOfActualClosingTag);

			// Lowercasing comes before the patterns, so <BR> and <H2> also match. "." does not
			// match a newline, so a heading is removed only when it lies on one line.
			wholeDocument = wholeDocument.toLowerCase();

			//Replaces line breaks, deletes headings and numbered paragraphs
			wholeDocument = wholeDocument.replaceAll("<br />", "\n").replaceAll("<br/>", "\n").replaceAll("<br>", "\n");
			wholeDocument = wholeDocument.replaceAll("<h\\d>.*</h\\d>", "");
			wholeDocument = wholeDocument.replaceAll("<p\\d>.*</p\\d>", "");

			//Last little cleaning before the wholeDocument will be written to the XML :)
			wholeDocument = wholeDocument.replaceAll("\"", "");
			// With spaces removed, only newlines and tabs are left as separators, so each line
			// becomes one token below.
			wholeDocument = wholeDocument.replaceAll(" ", "");
			wholeDocument = wholeDocument.trim();

			/*
			 * Well, I write the data as characters into the XML.
			 * It doesn't really fit to the rest of the mif structure,
			 * Because it hasn't got for example a beginning <HtmlDescription>-tag.
			 *
			 * But hey, It's cool. I just use the already written
			 * structure (<enty uniqID="54242spdfg54sd2f784" />).
			 * Maybe this will be changed somewhen, but this quick-and-dirty solution will do it at the moment...
			 */
			String opmEntries = "";
			if(database == PPE_CONSTANTS.DB.OPM) {
				StringTokenizer wholeDocumentTokenizer = new StringTokenizer(wholeDocument);

				String actualLine = "";
				try {
					// Closes two open elements so that the ENTRY elements below are written
					// outside them.
					streamwriter.writeEndElement();
					streamwriter.writeEndElement();
				} catch (XMLStreamException e1) {
					e1.printStackTrace();
				}
				// The token holding "pdbentries" gives the count: "pdbentries12" yields "12".
				// Every other token becomes one ENTRY/opm element with that ID.
				while(wholeDocumentTokenizer.hasMoreTokens() && (actualLine = wholeDocumentTokenizer.nextToken()) != "\n") {
					try {
						if(actualLine.contains("pdbentries")) {
							opmEntries = actualLine.replace("pdbentries", "");
						} else {
							streamwriter.writeStartElement("ENTRY");
								streamwriter.writeStartElement("opm");
									streamwriter.writeAttribute("ID", actualLine);
								streamwriter.writeEndElement();
							streamwriter.writeEndElement();
						}
					} catch (XMLStreamException e) {
						e.printStackTrace();
					}
				}

				// a block without the count keeps the one found before
				if(!opmEntries.isEmpty())
					((OPMConnection) con).setCountOfOPM(opmEntries);
			} else {
				try {
					streamwriter.writeCharacters(wholeDocument);
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}

			//At the end of this, isHTMLSet will be lowered again.
			//This is important, because the HTML will come on one tag
			//and there shouldn't be confused with the tags next to it.
			wholeDocument = restOfDocument;
			isHTMLSet = false;
		}
	}

	/**
	 * Tries to write the end tag of this XML document.
	 * See Description for <code>startDocument()</code>
	 */
	@Override
	public void endDocument() {
		try {
			streamwriter.writeEndDocument();
			streamwriter.flush();
			streamwriter.close();

			//Deleting the mifile backup; the pdbtm one only on a completed pdbtm parse.
			File mifileBackupNew = new File(PPE_CONSTANTS.IO.SETTINGS_DIR, "pdbtm.mif_backup");

			if(database == PPE_CONSTANTS.DB.PDBTM && mifileBackupNew.exists()) {
				mifileBackupNew.delete();
			}

			if(mifileBackup != null && mifileBackup.exists()) {
				mifileBackup.delete();
			}
		} catch (XMLStreamException e) {
			System.err.println(">> XMLStreamException at endDocument(): ");
			e.printStackTrace();
		}

	}

	/**
	 * Closes all still opened streams.
	 */
	public void closeStreams() {
		try {
			if(streamwriter != null) {
				// Also writes the document end, so output from an interrupted parse is still
				// closed.
				streamwriter.writeEndDocument();
				streamwriter.close();
			}
		} catch(Exception e) {
			System.err.println("Error closing writer.");
		}

		try {
			if(outputStream != null) {
				outputStream.close();
				outputStream.flush();
			}
		} catch(Exception e) {
			System.err.println("Error closing outstream.");
		}

		try {
			if(instream != null) {
				instream.close();
			}
		} catch(Exception e) {
			System.err.println("Error closing instream.");
		}
	}
}
