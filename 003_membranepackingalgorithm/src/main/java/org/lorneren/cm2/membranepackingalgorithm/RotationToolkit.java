package org.lorneren.cm2.membranepackingalgorithm;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;

import org.lorneren.cm2.misc.Cm2_Toolkit;

/**
 * This class consists exclusively of Tools for different rotations, especially within a matrix.
 * 
 */
public class RotationToolkit {
	
	/**
	 * Makes an independent copy of a passed matrix.
	 * 
	 * @param matrix
	 * @return independent, identical copy of original
	 */
	public static Matrix3f copyMatrix (Matrix3f matrix) {
		// Delegates to Cm2_Toolkit with no checks of its own, so null input and how deep the copy
		// goes depend on that method.
		return Cm2_Toolkit.copyMatrix (matrix);
	}
	
	/**
	 * Creates a default unit matrix, which is a matrix with no transformations at all
	 * @return identity matrix
	 */
	public static Matrix3f createAUnitMatrix () {
		return Cm2_Toolkit.createAUnitMatrix ();
	}

	/**
	 * Applies the rotations stored in a matrix on a point (vector) to compute the point's position in the rotated
	 * framework.  
	 * 
	 * @param matrix input
	 * @param point input
	 * @return transformed point
	 */
	public static Point3f transformToNewPoint (Matrix3f matrix, Point3f point) { 
		// Both arguments are passed on unchanged, so the order in which matrix and point are
		// combined is set by Cm2_Toolkit.
		return Cm2_Toolkit.transformToNewPoint (matrix, point);
	}
	
	/**
	 * Rotates the x-axis of a passed coordinate system.
	 * 
	 * @param matrix coordinate system
	 * @param angle input
	 */
	public static void rotate_X_Axis_Of_CoordinateSystem (Matrix3f matrix, float angle) {
		// Nothing is returned, so the rotation can reach the caller only through the passed
		// matrix. The angle is handed on as is, in whatever unit Cm2_Toolkit expects.
		Cm2_Toolkit.rotate_X_Axis_Of_CoordinateSystem (matrix, angle);
	}
	
	/**
	 * Rotates the y-axis of a passed coordinate system.
	 * 
	 * @param matrix coordinate system
	 * @param angle input
	 */
	public static void rotate_Y_Axis_Of_CoordinateSystem (Matrix3f matrix, float angle) {
		Cm2_Toolkit.rotate_Y_Axis_Of_CoordinateSystem (matrix, angle);
	}
	
	/**
	 * Rotates the z-axis of a passed coordinate system.
	 * 
	 * @param matrix coordinate system
	 * @param angle input
	 */
	public static void rotate_Z_Axis_Of_CoordinateSystem (Matrix3f matrix, float angle) {
		Cm2_Toolkit.rotate_Z_Axis_Of_CoordinateSystem (matrix, angle);
	}
	
	/**
	 * Rotates a coordinate system along the x Axis.
	 * 
	 * @param matrix coordinate system
	 * @param angle input
	 */
	public static void rotate_X_Axis_Matrix (Matrix3f matrix, float angle) {	
		// This family calls Cm2_Toolkit methods separate from the _Of_CoordinateSystem ones, so a
		// change to one family leaves the other as it is.
		Cm2_Toolkit.rotate_X_Axis_Matrix (matrix, angle);
	}
	
	/**
	 * Rotates a coordinate system along the y Axis.
	 * 
	 * @param matrix coordinate system
	 * @param angle input
	 */
	public static void rotate_Y_Axis_Matrix (Matrix3f matrix, float angle) {	
		Cm2_Toolkit.rotate_Y_Axis_Matrix (matrix, angle);
	}
	
	/**
	 * Rotates a coordinate system along the z Axis.
	 * 
	 * @param matrix coordinate system
	 * @param angle input
	 */
	public static void rotate_Z_Axis_Matrix (Matrix3f matrix, float angle) {
		Cm2_Toolkit.rotate_Z_Axis_Matrix (matrix, angle);	
	}
}
