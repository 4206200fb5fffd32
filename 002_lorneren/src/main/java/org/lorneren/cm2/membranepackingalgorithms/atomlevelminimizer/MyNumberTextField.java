/*
 * A Swing text field that checks its own text against a numeric type and an inclusive range each
 * time the caret moves, showing invalid text in red, and that swaps invalid text for a default
 * value when the text is read or focus is lost. The public isValid flag carries the result of the
 * last check from caretUpdate to getText.
 */
package org.lorneren.cm2.membranepackingalgorithms.atomlevelminimizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class MyNumberTextField extends JTextField implements CaretListener, FocusListener{
	public static final int INTEGER = 0, DOUBLE = 1;
	private static final long serialVersionUID = 1L;
	float lastGood = 0;
	private double min, max;
	private int mode;
	Double defaultValue;
	private boolean mayBeEmpty;
	/**
	 * Starts equal to mayBeEmpty because the field starts empty and no caret event has run yet.
	 */
	public boolean isValid = true;

	public MyNumberTextField(double min, double max, int mode, Double defaultValue, boolean mayBeEmpty) {
		this.min = min;
		this.max = max;
		this.mode = mode;
		this.defaultValue = defaultValue;
		this.mayBeEmpty = mayBeEmpty;
		this.isValid = mayBeEmpty;//at first, if it may be empty, then it is valid
		addCaretListener(this);
		this.addFocusListener(this);
		getText();
	}
	public void caretUpdate(CaretEvent c) {
		try{
			/*makes my text field try to honour the buissnes rules so no input is possible that would make a crash*/
			String toTest = super.getText().trim();
			//is it a number?
			if(toTest.length() < 1){
				if(mayBeEmpty){
					isValid = true;
				}else{
					isValid = false;
				}
			}else{
				try{
					// In INTEGER mode, "3.5" makes the Integer constructor throw, so it is
					// rejected even if it lies within range.
					if(mode == INTEGER){
						Integer foo = new Integer(toTest);
					}
					else{
						Double foo = new Double(toTest);
					}
					double val = (new Double(toTest)).doubleValue();
					//is it in range?
					if(!(val >= min && val <= max)){
						isValid = false;
					}else{
						isValid = true;
					}
				}catch(Exception e2){
					//Not a number
					isValid = false;
				}
			}
			
			if(isValid){
				setForeground(null);
			}else{
				setForeground(Color.red);
			}
			
		}catch(Throwable e){}
	}
	/**
	 * Reading invalid text has a side effect: with a default of 2.7 in INTEGER mode, the field is
	 * rewritten to "2" and "2" is returned; with no default, "" comes back and the bad text stays.
	 */
	public String getText() {
		String toTest = super.getText().trim();
		if(toTest.length() < 1 && mayBeEmpty){
			return "";
		}else if(isValid){
			return toTest;
		}else{
			if(defaultValue != null){
				if(mode == INTEGER){
					setText(""+defaultValue.intValue());
					return ""+defaultValue.intValue();
				}else{
					setText(""+defaultValue.doubleValue());
					return ""+defaultValue.doubleValue();
				}
			}else{
				return "";
			}
		}
	}
	public void focusGained(FocusEvent arg0) {}
	/**
	 * Running getText here replaces invalid input with the default as soon as the user leaves the
	 * field.
	 */
	public void focusLost(FocusEvent arg0) {
		getText();
	}
	public void setFixedSize(int hor, int vert){
		this.setMaximumSize(new Dimension(hor,vert));
		this.setMinimumSize(new Dimension(hor,vert));
		this.setPreferredSize(new Dimension(hor,vert));
	}
}
