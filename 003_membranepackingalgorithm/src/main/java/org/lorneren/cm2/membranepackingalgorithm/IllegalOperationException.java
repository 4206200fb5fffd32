package org.lorneren.cm2.membranepackingalgorithm;

/**
 * Thrown when an algorithm asks for an operation the membrane does not allow
 */
public class IllegalOperationException extends Exception {

	public IllegalOperationException(String message) {
		super(message);
	}
}
