package org.lorneren.cm2.membranepackingalgorithm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A settings file of its own, kept like the program's config file: each key holds a list of values
 */
public class ConfigIO {

	private static final String ROOT_ELEMENT = "CONFIG";

	private Hashtable<String, Vector<String>> hash = new Hashtable<String, Vector<String>>();
	private File file;
	private boolean correctlyInitialized = false;

	public void setConfigFile(File file) {
		this.file = file;
	}

	/**
	 * appends the value to the key's list
	 */
	public void addValue(String key, String value) {
		if (hash.get(key) == null)
			hash.put(key, new Vector<String>());
		hash.get(key).addElement(value);
	}

	/**
	 * @throws Exception for a key without values
	 */
	public String[] getValue(String key) throws Exception {
		String[] values = hash.get(key).toArray(new String[0]);
		if (values.length < 1)
			throw new Exception("no value for " + key);
		return values;
	}

	public boolean isCorrectlyInitialized() {
		return correctlyInitialized;
	}

	/**
	 * writes the keys in alphabetical order: one value as attribute <code>val</code>, several as
	 * <code>val_i</code> children
	 */
	public void writeDataToDisc() throws Exception {
		if (file.getParentFile() != null && !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
			throw new IOException("cannot create " + file.getParent());
		Vector<String> keys = new Vector<String>(hash.keySet());
		Collections.sort(keys);
		Element root = new Element(ROOT_ELEMENT);
		for (int i = 0; i < keys.size(); i++) {
			Element element = new Element(keys.get(i));
			Vector<String> values = hash.get(keys.get(i));
			if (values.size() == 1)
				element.setAttribute(new Attribute("val", values.get(0)));
			else
				for (int j = 0; j < values.size(); j++)
					element.addContent(new Element("val_" + j).setText(values.get(j)));
			root.addContent(element);
		}
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		FileOutputStream out = new FileOutputStream(file);
		try {
			outputter.output(new Document(root), out);
		} finally {
			out.close();
		}
	}

	/**
	 * replaces the values by those of the file
	 * @throws Exception if the file cannot be read, is no such settings file or holds no key
	 */
	public void readDataFromDisc() throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = builder.build(file).getRootElement();
		if (!root.getName().equals(ROOT_ELEMENT))
			throw new IOException("not a settings file: " + file);
		Hashtable<String, Vector<String>> newHash = new Hashtable<String, Vector<String>>();
		List<?> children = root.getChildren();
		for (int i = 0; i < children.size(); i++) {
			Element element = (Element) children.get(i);
			Vector<String> values = new Vector<String>();
			List<?> subchildren = element.getChildren();
			if (subchildren.isEmpty() && element.getAttributeValue("val") != null)
				values.addElement(element.getAttributeValue("val"));
			for (int j = 0; j < subchildren.size(); j++)
				values.addElement(((Element) subchildren.get(j)).getText());
			newHash.put(element.getName(), values);
		}
		if (newHash.isEmpty())
			throw new IOException("no values in " + file);
		hash = newHash;
		correctlyInitialized = true;
	}
}
