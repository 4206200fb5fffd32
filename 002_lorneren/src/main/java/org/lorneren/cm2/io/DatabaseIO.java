package org.lorneren.cm2.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes the local database file (XML). An entry is a row Vector as the DatabaseView
 * and EditDBEntryDialog use it: 0 model number (Integer, 0 for a file with one model), 1 PDB
 * code, 2 header, 3 description, 4 source, 5 user notes, 6 file path (Strings, each may be null).
 */
public class DatabaseIO {

	private static final String ROOT = "DATABASE";
	/** Element names of the entry types: 0 protein, 1 lipid */
	private static final String[] TYPES = { "PROTEIN", "LIPID" };
	/** Attribute names of the entry elements 1 to 6 */
	private static final String[] FIELDS = { "Code", "Header", "Description", "Source", "Notes", "File" };

	/**
	 * Fills proteins and lipids with the entries of the file.
	 */
	public static void readDatabase(File file, Vector<Vector> proteins, Vector<Vector> lipids) throws IOException, JDOMException {
		Element root = readRoot(file);
		for (int t = 0; t < TYPES.length; t++) {
			List<Element> elements = root.getChildren(TYPES[t]);
			for (Element e : elements) {
				Vector<Object> entry = new Vector<Object>();
				try {
					entry.add(Integer.valueOf(e.getAttributeValue("Model")));
				} catch (NumberFormatException ex) {
					entry.add(0);
				}
				for (int i = 0; i < FIELDS.length; i++)
					entry.add(e.getAttributeValue(FIELDS[i]));
				(t == 0 ? proteins : lipids).add(entry);
			}
		}
	}

	/**
	 * Writes the entries to the file, replacing it.
	 */
	public static void writeDatabase(File file, Vector<Vector> proteins, Vector<Vector> lipids) throws IOException {
		Element root = new Element(ROOT);
		for (int t = 0; t < TYPES.length; t++) {
			for (Vector entry : (t == 0 ? proteins : lipids)) {
				Element e = new Element(TYPES[t]);
				e.setAttribute("Model", entry.get(0) + "");
				for (int i = 0; i < FIELDS.length; i++)
					if (entry.get(i + 1) != null)
						e.setAttribute(FIELDS[i], (String) entry.get(i + 1));
				root.addContent(e);
			}
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		} finally {
			out.close();
		}
	}

	/**
	 * The number of protein entries and of lipid entries in the file.
	 */
	public static int[] readPreview(File file) throws IOException, JDOMException {
		Element root = readRoot(file);
		return new int[] { root.getChildren(TYPES[0]).size(), root.getChildren(TYPES[1]).size() };
	}

	/**
	 * A new entry for the PDB file, filled from its attributes (model 0, no notes).
	 */
	public static Vector createEntry(File file) {
		Vector<Object> entry = new Vector<Object>();
		entry.setSize(7);
		entry.set(0, 0);
		try {
			PdbReader_3D.PdbAttributes attrs = new PdbReader_3D().readAttributes(file);
			entry.set(1, attrs.getCode());
			entry.set(2, attrs.getHeader());
			entry.set(3, attrs.getTitles());
			entry.set(4, attrs.getSpecies());
		} catch (IOException e) {
		}
		entry.set(6, file.getPath());
		return entry;
	}

	/**
	 * Writes a database of the PDB files in the directory: a file whose HEADER classification
	 * names a lipid becomes a lipid entry, any other a protein entry; a file with several models
	 * uses its first.
	 */
	public static void createDatabase(File file, File pdbDirectory) throws IOException {
		Vector<Vector> proteins = new Vector<Vector>();
		Vector<Vector> lipids = new Vector<Vector>();
		File[] pdbs = pdbDirectory.listFiles();
		if (pdbs != null)
			Arrays.sort(pdbs);
		for (int i = 0; pdbs != null && i < pdbs.length; i++) {
			if (!pdbs[i].getName().toLowerCase().endsWith(".pdb"))
				continue;
			Vector entry = createEntry(pdbs[i]);
			if (new PdbReader_3D().checkForModels(pdbs[i]))
				entry.set(0, 1);
			if (entry.get(2) != null && ((String) entry.get(2)).toUpperCase().contains("LIPID"))
				lipids.add(entry);
			else
				proteins.add(entry);
		}
		writeDatabase(file, proteins, lipids);
	}

	private static Element readRoot(File file) throws IOException, JDOMException {
		SAXBuilder sb = new SAXBuilder();
		// do not resolve external entities
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Element root = sb.build(file).getRootElement();
		if (!root.getName().equals(ROOT))
			throw new JDOMException("No Database found!");
		return root;
	}
}
