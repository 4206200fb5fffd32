/*
 * Lets the user edit a molecule's 3x3 rotation matrix and Y translation in a modal dialog, by
 * typing the nine matrix values or by converting an axis and angle into them. The constructor
 * loads the molecule's current values, builds the fields and blocks in setVisible until OK or
 * Cancel disposes the window. Caret changes in the fields run caretUpdate, which parses the nine
 * matrix values, reports the first problem in tfinfo and enables OK only when the determinant is
 * within 0.0001 of 1. OK stores the parsed matrix and translation for getNewMatrix and
 * getNewYTranslation.
 */
package org.lorneren.cm2.gui.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix3f;

public class EnterMatrixDialog extends javax.swing.JDialog implements CaretListener, ActionListener{

    private static final long serialVersionUID = 1L;

	JPanel ground2 = new JPanel();

	JButton ok = new JButton("Ok");
	JButton cancel = new JButton("Cancel");
	JButton pdbdefault = new JButton("Set Unit Matrix");
	JButton axisAngleToMatrix = new JButton ("Update Rotation");
	JPanel panelMatrix = new JPanel();
	JPanel panelAxisAngle = new JPanel();
	JTextField []tfMatrix = new JTextField[9];
	JTextField []tfTranslation = new JTextField[1];
	JTextField []tfAxisAngle = new JTextField[4];
	JPanel panelTranslation = new JPanel();

	/**
	 * Stay null and 0.0 unless OK is accepted, so a null matrix means the dialog closed without
	 * applying.
	 */
	Matrix3f retmatrix = null;
	float rettranslation = 0.0f;

	JTextField tfinfo;
	{
		// Border shows error state: red for any non-empty message, none for the empty string
		// caretUpdate sets on a valid matrix.
		tfinfo = new JTextField(){
			@Override
			public void setText(String text) {
				super.setText(text);
				if (text.length() > 0){
					setBorder(BorderFactory.createLineBorder(Color.red));
				}
				else{
					setBorder(null);
				}
			}
		};
	}

	private final Molecule_3D currentMolecule;

	/**
	 * Listeners are attached before setVisible because the modal setVisible does not return until
	 * the dialog is disposed; results are read afterwards through the getters.
	 */
	public EnterMatrixDialog(Molecule_3D currentMolecule, Point point){

		this.currentMolecule = currentMolecule;

		Matrix3f matrix = currentMolecule.getRotationMatrix();
		float translation = currentMolecule.getYTranslation();

		float []flsMatrix = new float[]{matrix.m00,matrix.m01,matrix.m02,
										matrix.m10,matrix.m11,matrix.m12,
										matrix.m20,matrix.m21,matrix.m22};
		// Derives axis and angle from the current matrix so both views start consistent.
		AxisAngle4f axisAngle = new AxisAngle4f();
		axisAngle.set(matrix);
		float []flsAxisAngle = new float[]{axisAngle.x,axisAngle.y,axisAngle.z,axisAngle.angle};

		setTitle("Enter Values");
		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));

		panelMatrix.setLayout(new GridLayout(3 , 3));
		// Fields are filled row by row, m00 m01 m02 first. Text over 10 characters is cut, so
		// -0.70710677 shows as -0.7071067.
		for (int i = 0; i < tfMatrix.length; i++){
			tfMatrix[i] = new JTextField();
			tfMatrix[i].addCaretListener(this);
			panelMatrix.add(tfMatrix[i]);
			String toset = ""+flsMatrix[i];
			if (toset.length()>10){
				toset = toset.substring(0,10);
			}
			tfMatrix[i].setText(toset);
			tfMatrix[i].setBorder(BorderFactory.createLoweredBevelBorder());
		}

		panelAxisAngle.setLayout(new GridLayout(1, 4));
		for (int i = 0; i < tfAxisAngle.length; i++){
			tfAxisAngle[i] = new JTextField();
			tfAxisAngle[i].addCaretListener(this);
			panelAxisAngle.add(tfAxisAngle[i]);
			String toset = ""+flsAxisAngle[i];
			if (toset.length()>10){
				toset = toset.substring(0,10);
			}
			tfAxisAngle[i].setText(toset);
			tfAxisAngle[i].setBorder(BorderFactory.createLoweredBevelBorder());			
		}
		panelAxisAngle.add(axisAngleToMatrix);

		tfTranslation[0] = new JTextField();
		tfTranslation[0].setText(""+translation);

		panelMatrix.setPreferredSize(new Dimension(290,75));
		panelAxisAngle.setPreferredSize(new Dimension(290,40));
		tfinfo.setPreferredSize(new Dimension(290,15));
		tfTranslation[0].setPreferredSize(new Dimension(100,20));
		panelMatrix.setBorder(BorderFactory.createTitledBorder("Rotation (Matrix 3x3)"));
		panelAxisAngle.setBorder(BorderFactory.createTitledBorder("Axis Angle (X, Y, Z, Angle in Radians) for Rotation"));
		panelTranslation.setBorder(BorderFactory.createTitledBorder("Translation (Y Axis)"));
		tfTranslation[0].setBorder(BorderFactory.createLoweredBevelBorder());
		tfinfo.setBackground(panelMatrix.getBackground());
		tfinfo.setEditable(false);

		getContentPane().add(panelMatrix);
		getContentPane().add(panelAxisAngle);
		getContentPane().add(ground2);
		getContentPane().add(tfinfo);

		panelTranslation.add(tfTranslation[0]);

		ground2.setLayout(new BoxLayout(ground2,BoxLayout.X_AXIS));
		ground2.add(panelTranslation);
		ground2.add(pdbdefault);
		ground2.add(Box.createHorizontalStrut(10));
		ground2.add(Box.createGlue());
		ground2.add(ok);
		ground2.add(Box.createHorizontalStrut(4));
		ground2.add(cancel);

		pdbdefault.setToolTipText("Use this to restore default rotation (by pdb file)");
		pack();

		// Puts the dialog's bottom edge at point, which needs the height pack just computed.
		setLocation(point.x,point.y-this.getHeight());

		tfTranslation[0].addCaretListener(this);

		tfAxisAngle[0].addCaretListener(this);

		ok.addActionListener(this);
		cancel.addActionListener(this);
		pdbdefault.addActionListener(this);
		axisAngleToMatrix.addActionListener(this);

		setAlwaysOnTop(true);
		setModal(true);
		setVisible(true);
	}

	/**
	 * Stops at the first bad matrix field with a message and OK disabled; only when all nine parse
	 * does it build the matrix and test its determinant. The translation field is not checked
	 * here.
	 */
	public void caretUpdate(CaretEvent event) {
			float fl=0.0f;
			for (int i = 0; i < tfMatrix.length; i++){
			// The listener is attached while fields are still being created in the constructor, so
			// an event can arrive before all nine exist; validation waits until then.
			if (tfMatrix[i] == null)return;
			if (tfMatrix[i].getText() == null){
				ok.setEnabled(false);
				tfinfo.setText("Empty Fields!");
				return;
			}
			try{
				fl=Float.parseFloat(tfMatrix[i].getText());
			}catch(Exception e){
				ok.setEnabled(false);
				tfinfo.setText("Invalid Number Format!");
				return;
				// no number format
			}
			// parseFloat turns positive overflow such as 1e39 into Infinity, the only value above
			// Float.MAX_VALUE, so this catches it.
			if (fl > Float.MAX_VALUE){
				ok.setEnabled(false);
				tfinfo.setText("Too large Numbers!");
				return;
				// too large numbers inserted (to prevent errors)
			}
			if (i == tfMatrix.length - 1 && Math.abs(fl) > 10000 - Math.abs(currentMolecule.getUpper(true).y - currentMolecule.getLower(true).y)
					&& Math.abs(fl) < -1000+ Math.abs(currentMolecule.getUpper(true).y + currentMolecule.getLower(true).y)){
				ok.setEnabled(false);
				tfinfo.setText("Y Translation too extreme!");
				return;
			}
		}

		Matrix3f matrix = new Matrix3f();
		matrix.m00 = Float.parseFloat(tfMatrix[0].getText());
		matrix.m01 = Float.parseFloat(tfMatrix[1].getText());
		matrix.m02 = Float.parseFloat(tfMatrix[2].getText());

		matrix.m10 = Float.parseFloat(tfMatrix[3].getText());
		matrix.m11 = Float.parseFloat(tfMatrix[4].getText());
		matrix.m12 = Float.parseFloat(tfMatrix[5].getText());

		matrix.m20 = Float.parseFloat(tfMatrix[6].getText());
		matrix.m21 = Float.parseFloat(tfMatrix[7].getText());
		matrix.m22 = Float.parseFloat(tfMatrix[8].getText());

		float det = matrix.determinant();

		// The negated <= makes a NaN determinant fail too. Example: the identity has determinant 1
		// and enables OK; doubling its diagonal gives 8 and disables it.
		if (!(Math.abs(det - 1) <= 0.0001)){
			tfinfo.setText("Determinat is != 1");
			ok.setEnabled(false);
		}
		else{
			tfinfo.setText("");
			ok.setEnabled(true);
		}
	}

	public void actionPerformed(ActionEvent event) {
		// A bad translation shows a message and keeps the dialog open. The matrix is parsed again,
		// relying on OK being enabled only when all nine fields parse.
		if (event.getSource() == ok){
			float translation;
			try{
				translation = Float.parseFloat(tfTranslation[0].getText());
			}catch(NumberFormatException e){
				tfinfo.setText("Invalid Number Format!");
				return;
			}
			retmatrix = new Matrix3f();
			retmatrix.m00 = Float.parseFloat(tfMatrix[0].getText());
			retmatrix.m01 = Float.parseFloat(tfMatrix[1].getText());
			retmatrix.m02 = Float.parseFloat(tfMatrix[2].getText());

			retmatrix.m10 = Float.parseFloat(tfMatrix[3].getText());
			retmatrix.m11 = Float.parseFloat(tfMatrix[4].getText());
			retmatrix.m12 = Float.parseFloat(tfMatrix[5].getText());

			retmatrix.m20 = Float.parseFloat(tfMatrix[6].getText());
			retmatrix.m21 = Float.parseFloat(tfMatrix[7].getText());
			retmatrix.m22 = Float.parseFloat(tfMatrix[8].getText());

			rettranslation = translation;
			dispose();
		}
		else if (event.getSource() == cancel){
			dispose();
		}
		else if (event.getSource() == pdbdefault){
			tfMatrix[0].setText("1.0");
			tfMatrix[1].setText("0.0");
			tfMatrix[2].setText("0.0");
			tfMatrix[3].setText("0.0");
			tfMatrix[4].setText("1.0");
			tfMatrix[5].setText("0.0");
			tfMatrix[6].setText("0.0");
			tfMatrix[7].setText("0.0");
			tfMatrix[8].setText("1.0");
			tfAxisAngle[0].setText("0.0");
			tfAxisAngle[1].setText("1.0");
			tfAxisAngle[2].setText("0.0");
			tfAxisAngle[3].setText("0.0");
		}
		else if (event.getSource() == axisAngleToMatrix) {
			AxisAngle4f axisAngle;
			try{
				axisAngle = new AxisAngle4f(Float.parseFloat(tfAxisAngle[0].getText()),Float.parseFloat(tfAxisAngle[1].getText()),Float.parseFloat(tfAxisAngle[2].getText()),Float.parseFloat(tfAxisAngle[3].getText()));
			}catch(NumberFormatException e){
				tfinfo.setText("Invalid Number Format!");
				return;
			}
			Matrix3f matrixFromAxisAngle = new Matrix3f();
			matrixFromAxisAngle.set(axisAngle);
			tfMatrix[0].setText(Float.toString(matrixFromAxisAngle.m00));
			tfMatrix[1].setText(Float.toString(matrixFromAxisAngle.m01));
			tfMatrix[2].setText(Float.toString(matrixFromAxisAngle.m02));
			tfMatrix[3].setText(Float.toString(matrixFromAxisAngle.m10));
			tfMatrix[4].setText(Float.toString(matrixFromAxisAngle.m11));
			tfMatrix[5].setText(Float.toString(matrixFromAxisAngle.m12));
			tfMatrix[6].setText(Float.toString(matrixFromAxisAngle.m20));
			tfMatrix[7].setText(Float.toString(matrixFromAxisAngle.m21));
			tfMatrix[8].setText(Float.toString(matrixFromAxisAngle.m22));
		}
	}

	public Matrix3f getNewMatrix(){
		return retmatrix;
	}
	public float getNewYTranslation(){
		return rettranslation;
	}
}
