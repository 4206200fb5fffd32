package org.lorneren.cm2.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.SceneGraphObject;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;

/**
 * Static helpers used all over the program: rotations, Java 3D capabilities, files, PDB columns,
 * dates and message dialogs.
 */
public class Cm2_Toolkit {

	/** Month names of the PDB date style DD-MMM-YY. */
	public static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	/** The characters usable as PDB chain IDs, in the order they are handed out. */
	public static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	/** A rotation of the given degrees about the axis 'X', 'Y' or 'Z'. */
	private static Matrix3f rotation(char axis, float degrees) {
		Matrix3f r = new Matrix3f();
		float rad = (float) Math.toRadians(degrees);
		if (axis == 'X') r.rotX(rad);
		else if (axis == 'Y') r.rotY(rad);
		else r.rotZ(rad);
		return r;
	}

	/** Turns the matrix about its own X axis (matrix = matrix * R). The angle is in degrees. */
	public static void rotate_X_Axis_Matrix(Matrix3f matrix, float angle) {
		matrix.mul(rotation('X', angle));
	}

	/** Turns the matrix about its own Y axis (matrix = matrix * R). The angle is in degrees. */
	public static void rotate_Y_Axis_Matrix(Matrix3f matrix, float angle) {
		matrix.mul(rotation('Y', angle));
	}

	/** Turns the matrix about its own Z axis (matrix = matrix * R). The angle is in degrees. */
	public static void rotate_Z_Axis_Matrix(Matrix3f matrix, float angle) {
		matrix.mul(rotation('Z', angle));
	}

	/** Turns the matrix about the X axis of the fixed coordinate system (matrix = R * matrix). The angle is in degrees. */
	public static void rotate_X_Axis_Of_CoordinateSystem(Matrix3f matrix, float angle) {
		matrix.mul(rotation('X', angle), matrix);
	}

	/** Turns the matrix about the Y axis of the fixed coordinate system (matrix = R * matrix). The angle is in degrees. */
	public static void rotate_Y_Axis_Of_CoordinateSystem(Matrix3f matrix, float angle) {
		matrix.mul(rotation('Y', angle), matrix);
	}

	/** Turns the matrix about the Z axis of the fixed coordinate system (matrix = R * matrix). The angle is in degrees. */
	public static void rotate_Z_Axis_Of_CoordinateSystem(Matrix3f matrix, float angle) {
		matrix.mul(rotation('Z', angle), matrix);
	}

	/** Returns matrix * point as a new point; the given point is left unchanged. */
	public static Point3f transformToNewPoint(Matrix3f matrix, Point3f point) {
		Point3f p = new Point3f(point);
		matrix.transform(p);
		return p;
	}

	public static Matrix3f copyMatrix(Matrix3f matrix) {
		return new Matrix3f(matrix);
	}

	public static Matrix3f createAUnitMatrix() {
		Matrix3f m = new Matrix3f();
		m.setIdentity();
		return m;
	}

	/** Sets every capability bit, so the object may be read and changed in every way once it is live. */
	private static void setAllCapabilities(SceneGraphObject object) {
		for (int i = 0; i < 64; i++) object.setCapability(i);
	}

	public static void setAllCapabilitysForBranchGroup(BranchGroup group) {
		setAllCapabilities(group);
	}

	public static void setAllCapabilitysForShape3D(Shape3D shape) {
		setAllCapabilities(shape);
	}

	public static void setAllCapabilitysForTransformGroup(TransformGroup group) {
		setAllCapabilities(group);
	}

	/**
	 * The geometries carry per-vertex colour slots that are never filled (all black); ignoring them
	 * lets the material or colouring attributes of the appearance give the colour.
	 */
	public static void setRenderingAttributes(Appearance appearance) {
		RenderingAttributes attributes = new RenderingAttributes();
		attributes.setIgnoreVertexColors(true);
		appearance.setRenderingAttributes(attributes);
	}

	/**
	 * Unpacks a jar, given as the path of a file or else as the name of a resource on the class
	 * path, into the target directory. Existing files are overwritten. The manifest is read, not
	 * unpacked (PluginManager copies every unpacked file of a plug-in jar into the workspace).
	 */
	public static void extractFromJar(String jarName, String targetDir) throws IOException {
		InputStream in = new File(jarName).isFile() ? new FileInputStream(jarName) : Cm2_Toolkit.class.getClassLoader().getResourceAsStream(jarName);
		if (in == null) throw new FileNotFoundException(jarName);
		ZipInputStream zip = new JarInputStream(in);
		try {
			new File(targetDir).mkdirs();
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Compiles a Java source file against the program's class path and packs the resulting classes
	 * into the jar file. Throws if the source does not compile.
	 */
	public static void compressToJar(File source, File jar) throws Exception {
		File classes = new File(jar.getPath() + "_classes");
		deleteDir(classes, true);
		classes.mkdirs();
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"), source.getPath()) != 0)
			throw new Exception("Could not compile " + source.getName());
		try {
			JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
			try {
				addToJar(out, classes, "");
			} finally {
				out.close();
			}
		} finally {
			deleteDir(classes, true);
		}
	}

	private static void addToJar(JarOutputStream out, File dir, String path) throws IOException {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				addToJar(out, file, path + file.getName() + "/");
			} else {
				out.putNextEntry(new JarEntry(path + file.getName()));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes the contents of dir recursively, and dir itself when deleteItself is set. */
	public static void deleteDir(File dir, boolean deleteItself) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files) {
				if (file.isDirectory()) deleteDir(file, true);
				else file.delete();
			}
		if (deleteItself) dir.delete();
	}

	/** The file name without its extension, e.g. "POPC" for POPC.pdb. */
	public static String getSimpleName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** e.g. "512 Bytes", "1.5 KB", "2.3 MB" */
	public static String convertFileSizeToString(long size) {
		if (size < 1024) return size + " Bytes";
		String[] units = { "KB", "MB", "GB", "TB" };
		double s = size / 1024.0;
		int unit = 0;
		while (s >= 1024 && unit < units.length - 1) {
			s /= 1024;
			unit++;
		}
		return Math.round(s * 10) / 10.0 + " " + units[unit];
	}

	/** Pads s with blanks on the left (right-justified) or cuts it to the given length. */
	public static String extendLeft(String s, int length) {
		while (s.length() < length) s = " " + s;
		return s.substring(0, length);
	}

	/** Pads s with blanks on the right (left-justified) or cuts it to the given length. */
	public static String extendRight(String s, int length) {
		while (s.length() < length) s = s + " ";
		return s.substring(0, length);
	}

	/** The index of c in CHARS, or -1. */
	public static int getCharacterPosOf(char c) {
		for (int i = 0; i < CHARS.length; i++)
			if (CHARS[i] == c) return i;
		return -1;
	}

	/**
	 * The element of a PDB atom name: its first letter (after leading digits, as in "1HB") when that
	 * is an element symbol of one letter, else <code>null</code>. "CA" gives "C", "O12" gives "O".
	 */
	public static String convertAtomNameToElementName(String atomName) {
		String name = atomName.trim().replaceFirst("^[0-9]+", "").toUpperCase();
		if (name.length() < 1 || "HBCNOFPSKVYIWU".indexOf(name.charAt(0)) < 0) return null;
		return name.substring(0, 1);
	}

	/** Today in the PDB header style DD-MMM-YY, e.g. "05-JAN-24". */
	public static String createCurrentDate() {
		Calendar c = Calendar.getInstance();
		return String.format("%02d-%s-%02d", c.get(Calendar.DAY_OF_MONTH), MONTHS[c.get(Calendar.MONTH)], c.get(Calendar.YEAR) % 100);
	}

	/**
	 * New percentages that add up to 100 % (100 * 10^decimal places of the membrane model, the unit
	 * the lipids store). The value at reference (-1: none) is kept, the others share the rest in
	 * proportion to their old values (equally if they were all 0). Without others the reference
	 * gets everything.
	 */
	public static int[] calcPercentages(int reference, int[] percents) {
		int total = 100 * (int) Math.pow(10, DataPool.getMembraneModel().getDecimalPlaces());
		int[] ret = new int[percents.length];
		int rest = total, others = 0, count = 0;
		if (reference >= 0) rest -= ret[reference] = Math.min(percents[reference], total);
		for (int i = 0; i < percents.length; i++)
			if (i != reference) {
				others += percents[i];
				count++;
			}
		if (count == 0) {
			if (reference >= 0) ret[reference] = total;
			return ret;
		}
		int given = 0;
		for (int i = 0; i < percents.length; i++)
			if (i != reference) {
				ret[i] = (int) (others > 0 ? (long) percents[i] * rest / others : rest / count);
				given += ret[i];
			}
		// the rounding remainder, one each to those that got a share
		for (int i = 0; given < rest; i++)
			if (i != reference && (percents[i] > 0 || others == 0)) {
				ret[i]++;
				given++;
			}
		return ret;
	}

	public static Vector<Object> fromArrayToVector(Object[] array) {
		Vector<Object> v = new Vector<Object>();
		for (int i = 0; i < array.length; i++) v.addElement(array[i]);
		return v;
	}

	/** A light colour of random hue. */
	public static Color getRandomProteinColor() {
		return Color.getHSBColor((float) Math.random(), 0.5f, 1f);
	}

	/**
	 * Asks for a name with an editable list of choices (may be <code>null</code>). Excluded names are
	 * not offered and not accepted.
	 * @return the name, or <code>null</code> if cancelled
	 */
	public static String showInputDialog(JFrame parent, String message, String title, String[] choices, String[] exclusions, String initial) {
		List<String> excluded = Arrays.asList(exclusions);
		Vector<String> items = new Vector<String>();
		if (choices != null)
			for (String choice : choices)
				if (!excluded.contains(choice)) items.addElement(choice);
		JComboBox<String> box = new JComboBox<String>(items);
		box.setEditable(true);
		box.setSelectedItem(initial);
		while (JOptionPane.showConfirmDialog(parent, new Object[] { message, box }, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
			String name = String.valueOf(box.getEditor().getItem()).trim();
			if (!excluded.contains(name)) return name;
			JOptionPane.showMessageDialog(parent, "\"" + name + "\" cannot be used.", title, JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}

	public static void complain(String message, String title) {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void complainInternet() {
		complain("The server could not be reached.\nPlease check your internet connection and the proxy settings.", "Connection Error");
	}

	public static void complainXML(String fileName) {
		complain("The file " + fileName + " could not be downloaded and stored.", "XML Error");
	}

	public static void openWebPageOnSystemBrowser(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			complain("The web page\n" + url + "\ncould not be opened.\n\nReason:\n" + e, "Browser Error");
		}
	}

	public static boolean amIRunningOnWebstart() {
		return System.getProperty("javawebstart.version") != null;
	}

	/** Draws the small pictures of molecules shown in the views. */
	public static class Membrane_Image2D_Generator {

		/**
		 * The molecule's atoms as it stands in the membrane (rotated, not moved), seen along -z:
		 * discs of the van der Waals radius in the atom colours (or the molecule colour), far ones
		 * first, scaled to fit on a transparent image.
		 */
		public static BufferedImage createImage(Molecule_3D mol, int width, int height) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Atom_3D[] atoms = mol.atoms;
			Matrix3f matrix = mol.getRotationMatrix();
			final Point3f[] p = new Point3f[atoms.length];
			Integer[] order = new Integer[atoms.length];
			float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
			for (int i = 0; i < atoms.length; i++) {
				p[i] = transformToNewPoint(matrix, atoms[i].position);
				order[i] = i;
				minX = Math.min(minX, p[i].x - atoms[i].radiusVDW);
				maxX = Math.max(maxX, p[i].x + atoms[i].radiusVDW);
				minY = Math.min(minY, p[i].y - atoms[i].radiusVDW);
				maxY = Math.max(maxY, p[i].y + atoms[i].radiusVDW);
			}
			Arrays.sort(order, (a, b) -> Float.compare(p[a].z, p[b].z));
			float scale = Math.min((width - 2) / Math.max(maxX - minX, 0.001f), (height - 2) / Math.max(maxY - minY, 0.001f));
			// centred; the image y axis points down
			float offX = (width - (maxX - minX) * scale) / 2, offY = (height - (maxY - minY) * scale) / 2;
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			for (int i : order) {
				Color c = mol.isUsingAtomColors() ? atoms[i].color : mol.getColor();
				g.setColor(c != null ? c : Color.GRAY);
				float r = Math.max(atoms[i].radiusVDW * scale, 0.5f);
				float x = offX + (p[i].x - minX) * scale, y = offY + (maxY - p[i].y) * scale;
				g.fillOval(Math.round(x - r), Math.round(y - r), Math.max(1, Math.round(2 * r)), Math.max(1, Math.round(2 * r)));
			}
			g.dispose();
			return image;
		}
	}

	/** An algorithm that places nothing itself; it lends its queries on the current membrane to others (MIFHandler). */
	public static class ToolkitMembranePackingAlgorithm extends MembranePackingAlgorithm {

		@Override
		public String getName() { return "Toolkit"; }

		@Override
		public String getShortInformation() { return "Queries on the current membrane"; }

		@Override
		public String getFullInformation() { return getShortInformation(); }

		@Override
		public String getStringRepresentationOfSetupParameters() { return null; }

		@Override
		public boolean buildAndShowGui() { return false; }

		@Override
		public Component getRuntimeControlPanel() { return null; }

		@Override
		public void fillWithLipids() { }

		@Override
		public void stopAlgorithm() { }

		@Override
		public boolean overrideExistingLipids() { return false; }

		@Override
		public boolean supportsAbsoluteValues() { return false; }

		@Override
		public boolean supportsMicrodomains() { return false; }
	}
}
