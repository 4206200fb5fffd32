package org.lorneren.cm2.membranepackingalgorithm;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A settings file of its own, kept like the program's config file: each key holds a list of values
 */
public class ConfigIO {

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

	public void writeDataToDisc() throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public void readDataFromDisc() throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}
}
