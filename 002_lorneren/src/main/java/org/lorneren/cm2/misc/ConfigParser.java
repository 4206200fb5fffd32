/*
 * Keeps user settings as a static map from key to a list of string values and saves it to, or
 * loads it from, one XML file chosen with setConfigFile. That file must be set before either disc
 * call. Keys become element names under a CM2_CONFIG root, so each key must be a legal XML name or
 * writing fails. A single value is saved as a val attribute, and several values as val_0, val_1
 * and so on child elements, both of which the reader turns back into lists. Loading succeeds at
 * most once; later calls do nothing, so reading again does not discard values added in memory.
 */
package org.lorneren.cm2.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.lorneren.cm2.gui.ColumnSorter;
import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ConfigParser {

	private static Hashtable<String,Vector<String>> hash = new Hashtable<String,Vector<String>>();
	private static File file;
	private static boolean hasbeencorrectlyinitialized = false;
	private static final String rootElementName = "CM2_CONFIG";
	final static Format format = Format.getPrettyFormat();
	final static String comment = "This is the config file used to keep some user defined Values.\n\n\n";

	public static void addValue(String key, String value){
		Vector<String> vec = new Vector<String>();
		if(hash.get(key) != null){
			vec = hash.get(key);
		}
		vec.addElement(value);
		hash.put(key,vec);
	}
	
	/**
	 * An absent key fails at vec.size() and a key with an empty list throws explicitly, so callers
	 * must catch an exception in both cases.
	 */
	public static String[] getValue(String key) throws Exception{
		Vector<String> vec = hash.get(key);
		String[] str = new String[vec.size()];
		for (int i = 0; i < vec.size(); i++) {
			str[i] = vec.get(i);
		}
		if(str.length < 1){
			throw new Exception();
		}
		return str;
	}
	
	public static void deleteAllAt(String key){
		if(hash.get(key) != null){
			hash.remove(key);
		}
	}
	
	public static void writeDataToDisc() throws Exception{
		// Only when the file is missing does it create the parent folder; a failing mkdirs ends
		// the save before any XML is built.
		if(!file.exists()){
			File tmp = new File(file.getParent());
			if(!tmp.isDirectory()){
				if(!tmp.mkdirs()){
					throw new IOException();
				}
			}
		}

		/*wrap each key in its own vector so the keys can be sorted alphabetically with the ColumnSorter*/
		Vector<Vector<String>> keyList = new Vector<Vector<String>>();
		Enumeration en = hash.keys();
		while(en.hasMoreElements()){
			String string = (String)en.nextElement();
			Vector<String> v = new Vector<String>();
			v.add(string);
			keyList.add(v);
		}
		Collections.sort(keyList, new ColumnSorter(0, true));
		
		Document doc = new Document();
		Element rootelement = new Element(rootElementName);
		for(int i = 0; i < keyList.size(); i++){
			Element mainelement = new Element(keyList.get(i).get(0));
			
			Vector<String> values = hash.get(keyList.get(i).get(0));
			// A list with zero values also takes this branch and writes a bare element, which
			// loads back as an empty list that getValue rejects.
			if(values.size() != 1){
				for(int j = 0; j < values.size();j++){
					Element subelement = new Element("val_"+j);
					subelement.addContent(values.get(j));//sets the content of the text of the element
					mainelement.addContent(subelement);
				}
			}else{
				//store a single value as attribute
				Attribute att = new Attribute("val",values.get(0));
				mainelement.setAttribute(att);
			}
			rootelement.addContent(mainelement);
		}
		doc.setRootElement(rootelement);

		Comment cmt = new Comment(comment); 
		// The comment is placed at index 0 so it appears before the root element in the written
		// file.
		doc.getContent().add(0,cmt);
		
		XMLOutputter outputter = new XMLOutputter();
		outputter.setFormat( format );
		FileOutputStream output = new FileOutputStream(file);
		try {
			outputter.output(doc, output);
		} finally {
			output.close();
		}
	}
	
	public static void readDataFromDisc() throws Exception{
		// After one successful load this whole block is skipped, so the file is parsed only until
		// it yields data.
		if(!hasbeencorrectlyinitialized){//first time ever it was tried
			Hashtable<String,Vector<String>> newHash = new Hashtable<String,Vector<String>>();
			SAXBuilder b = new SAXBuilder();
			//the config file needs no DOCTYPE, so external entities are not allowed
			b.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = b.build(file);
			Element rootelement = doc.getRootElement();
			// A wrong root name throws before the map is touched, so the data already in memory is
			// kept.
			if(!rootelement.getName().equals(rootElementName)){
				/*File is corrupt*/
				throw new IOException();
			}else{
				List children = rootelement.getChildren();
				for(int i = 0; i < children.size(); i++){
					if(children.get(i) instanceof Element){
						Vector<String> vec = new Vector<String>();
						Element mainelement = (Element)children.get(i);
						List subchildren = mainelement.getChildren();
						// An element with no children and a val attribute loads as a one-value
						// list; any other element loads each child's text in order, so an empty
						// element gives an empty list.
						if(subchildren.size() == 0 && mainelement.getAttributeValue("val")!=null){
							vec.add(mainelement.getAttributeValue("val"));
						}else{
							for(int j = 0; j < subchildren.size(); j++){
								Element subelement = (Element)subchildren.get(j);
								vec.add(subelement.getValue());
							}
						}
						newHash.put(mainelement.getName(), vec);
					}
				}
				// A file with no key elements counts as a failure and leaves the flag false, so a
				// later call tries again.
				if(newHash.isEmpty()){
					throw new IOException();
				}
				hash = newHash;//overwrite the old data, this only happens if the IO was successful
				hasbeencorrectlyinitialized = true;
			}
			
		}
	}
	
	public static boolean isCorrectlyInitialized(){
		return hasbeencorrectlyinitialized;
	}
	
	public static void setConfigFile(File confile){
		file = confile;
	}

	public static File getConfigFile(){
		return file;
	}
}
