package org.lorneren.cm2.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;
import org.lorneren.cm2.dataobjects.Molecule_3D;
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

	public static void setAllCapabilitysForBranchGroup(BranchGroup group) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setAllCapabilitysForShape3D(Shape3D shape) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setAllCapabilitysForTransformGroup(TransformGroup group) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void setRenderingAttributes(Appearance appearance) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Extracts a jar, given as a file path or as a resource on the class path, into the target directory. */
	public static void extractFromJar(String jarName, String targetDir) throws IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Compiles a Java source file and packs the resulting classes into the jar file. */
	public static void compressToJar(File source, File jar) throws Exception {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void copyFile(File source, File target) throws IOException {
		throw new UnsupportedOperationException("skeleton");
	}

	/** Deletes the contents of dir recursively, and dir itself when deleteItself is set. */
	public static void deleteDir(File dir, boolean deleteItself) {
		throw new UnsupportedOperationException("skeleton");
	}

	/** The file name without its extension, e.g. "POPC" for POPC.pdb. */
	public static String getSimpleName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String convertFileSizeToString(long size) {
		throw new UnsupportedOperationException("skeleton");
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

	public static String convertAtomNameToElementName(String atomName) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String createCurrentDate() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static int[] calcPercentages(int reference, int[] percents) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static Vector<Object> fromArrayToVector(Object[] array) {
		Vector<Object> v = new Vector<Object>();
		for (int i = 0; i < array.length; i++) v.addElement(array[i]);
		return v;
	}

	public static Color getRandomProteinColor() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static String showInputDialog(JFrame parent, String message, String title, String[] choices, String[] exclusions, String initial) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void complain(String message, String title) {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void complainInternet() {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void complainXML(String fileName) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static void openWebPageOnSystemBrowser(String url) {
		throw new UnsupportedOperationException("skeleton");
	}

	public static boolean amIRunningOnWebstart() {
		return System.getProperty("javawebstart.version") != null;
	}

	/** Draws the small pictures of molecules shown in the views. */
	public static class Membrane_Image2D_Generator {

		public static BufferedImage createImage(Molecule_3D mol, int width, int height) {
			throw new UnsupportedOperationException("skeleton");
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
